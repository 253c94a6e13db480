/*
 * Hosts the app in a WebView that loads bundled asset pages, and connects the page to native
 * speech recognition, text-to-speech and video capture. The page calls native code through a
 * JsBridge registered as "Android". Native results go back through sendVoiceResult, which
 * evaluates window.onVoice(key, value) in the page. Voice input uses the platform SpeechRecognizer
 * when the default recognition service is unset or starts with "com.google."; otherwise it starts
 * an ActivityTask thread, guarded by the listening flag. Video capture takes two onActivityResult
 * steps: a recordRequestCode result of 1 launches the system camera into a new MediaStore entry,
 * and the capture result passes the file to a VideoTask thread.
 */
package app.peldator.kidwrite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.speech.ActivityTask;
import app.speech.InsetsPaddingListener;
import app.speech.JsBridge;
import app.speech.PageLoadClient;
import app.speech.RecordTask;
import app.speech.SpeechRecognitionListener;
import app.speech.SpeechToText;
import app.speech.SystemBarsHelper;
import app.speech.TtsInitListener;
import app.speech.AppUtils;
import app.speech.VideoTask;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Set once in onCreate; sendVoiceResult and onDestroy throw if it is still unset.
     */
    public WebView web;
    public SpeechRecognizer recognizer;
    public TextToSpeech tts;
    /**
     * speak calls the engine only when this is true; until then text is parked in pendingSpeak.
     */
    public boolean ttsReady;
    /**
     * Holds one string only, so a second call to speak before TTS is ready replaces the first.
     */
    public String pendingSpeak;
    /**
     * Volatile so that writes from another thread are seen on the main thread; startVoiceInput
     * sets it before starting ActivityTask, so repeated taps start one thread.
     */
    public volatile boolean listening;
    /**
     * The MediaStore entry handed to the camera as its output; it lives from launching the camera
     * until the capture result arrives, where it is read and cleared.
     */
    public Uri videoUri;
    public FrameLayout root;
    public String lastVoiceText = "";   // 最近一次辨識出的文字
    /**
     * Marks that the pending permission request came from startVoiceInput, so the permission
     * result either retries voice input or reports the failure to the page.
     */
    public boolean waitingMicPermission;
    public final SpeechToText speechToText = new SpeechToText();
    public final int videoCaptureRequestCode = 7;
    public final int recordRequestCode = 8;
    /**
     * Orientation 2 is ORIENTATION_LANDSCAPE; below API 30 only the background colour changes.
     * Called from onCreate and again on every configuration change.
     */
    public final void applySystemBarsForOrientation() {
            boolean land = getResources().getConfiguration().orientation == 2;
            root.setBackgroundColor(land ? -1812 : -19129);
            if (Build.VERSION.SDK_INT < 30) return;
            WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) return;
            if (land) {
                // In landscape the bars are hidden but can be swiped back temporarily; portrait
                // shows them again.
                SystemBarsHelper.setSwipeTransientBars(c);
                c.hide(WindowInsets.Type.systemBars());
            } else {
                c.show(WindowInsets.Type.systemBars());
            }
    }
    public final void sendVoiceResult(String key, String value) {
            WebView webview = this.web;
            if (webview != null) {
                // JSONObject.quote turns both strings into quoted JavaScript literals, so quotes
                // or newlines in recognised text cannot break the script, and the window.onVoice
                // guard skips the call if the page has not defined it.
                webview.evaluateJavascript("window.onVoice && window.onVoice(" + JSONObject.quote(key) + ", " + JSONObject.quote(value) + ")", null);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
    }
    public final Uri createVideoUri() {
            // RELATIVE_PATH needs API 29, so older devices get null and the camera is launched
            // without an output URI.
            if (Build.VERSION.SDK_INT < 29) return null;
            try {
                android.content.ContentValues cv = new android.content.ContentValues();
                // The millisecond timestamp keeps each recording's file name distinct.
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, "kidwrite_" + System.currentTimeMillis() + ".mp4");
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/寫字小教練");
                return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            } catch (Exception e) {
                // Any failure to create the entry yields null, the same as the pre-29 case.
                return null;
            }
    }
    /**
     * Returns 0 when the descriptor cannot be opened, is null or fails; callers treat a size of 0
     * or less as no usable video.
     */
    public final long getVideoSize(Uri uri) {
            try {
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return 0;
                long size;
                try {
                    size = pfd.getStatSize();
                } catch (Throwable th) {
                    try {
                        // Rethrows after closing the descriptor with the failure attached; an
                        // Exception then becomes 0 in the outer catch, while an Error propagates.
                        throw th;
                    } finally {
                        AppUtils.closeQuietly(pfd, th);
                    }
                }
                AppUtils.closeQuietly(pfd, null);
                return size;
            } catch (Exception e) {
                return 0;
            }
    }
    public final void speak(String text) {
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech == null || !this.ttsReady) {
                this.pendingSpeak = text;
                return;
            }
            // Queue mode 0 is QUEUE_FLUSH, so new text interrupts whatever is being spoken; the
            // nanoTime suffix gives each utterance its own ID.
            textToSpeech.speak(text, 0, null, "u" + System.nanoTime());
    }
    public final void startVoiceInput() {
            // 0 is PERMISSION_GRANTED; the request's outcome arrives in onRequestPermissionsResult
            // with request code 1.
            if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                waitingMicPermission = true;
                requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1);
                return;
            }
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech != null) {
                // Stops any speech in progress before listening begins.
                textToSpeech.stop();
            }
            if (SpeechRecognizer.isRecognitionAvailable(this)) {
                String secure = Settings.Secure.getString(getContentResolver(), "voice_recognition_service");
                String defaultService = secure == null ? "" : secure;
                // An empty setting (no value or a null read) or a "com.google." service selects
                // the platform recognizer; other services, or recognition being unavailable, fall
                // through to the ActivityTask path below.
                if (defaultService.length() == 0 || defaultService.startsWith("com.google.")) {
                    SpeechRecognizer sr = this.recognizer;
                    if (sr == null) {
                        // The recognizer is created once and reused, while a fresh listener is
                        // attached on every call.
                        sr = SpeechRecognizer.createSpeechRecognizer(this);
                        this.recognizer = sr;
                    }
                    sr.setRecognitionListener(new SpeechRecognitionListener(this));
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    // Requests Traditional Chinese (zh-TW), partial results as speech comes in,
                    // and only the single best final result.
                    intent.putExtra("android.speech.extra.LANGUAGE", "zh-TW");
                    intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
                    intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                    sr.startListening(intent);
                    return;
                }
            }
            if (!this.listening) {
                this.listening = true;
                new Thread(new ActivityTask(this,0)).start();
            }
    }
    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // resultCode 1 is RESULT_FIRST_USER; on this request code it means "open the system
            // camera". Any entry left over from an earlier attempt is deleted first.
            if (requestCode == this.recordRequestCode && resultCode == 1) {
                Uri orphan = this.videoUri;
                if (orphan != null && Intrinsics.areEqual(orphan.getScheme(), "content")) {
                    getContentResolver().delete(orphan, null, null);
                }
                // A videoQuality extra of 1 asks the camera for high quality.
                Intent video = new Intent("android.media.action.VIDEO_CAPTURE").putExtra("android.intent.extra.videoQuality", 1);
                Intrinsics.checkNotNullExpressionValue(video, "putExtra(...)");
                Uri uri = createVideoUri();
                this.videoUri = uri;
                if (uri != null) {
                    video.putExtra("output", uri);
                    // Flags 3 grant both read and write URI permission, so the camera app can
                    // write into the MediaStore entry.
                    video.addFlags(3);
                }
                try {
                    startActivityForResult(video, this.videoCaptureRequestCode);
                } catch (Exception e) {
                    sendVoiceResult("video", "error:這台平板找不到相機 App");
                }
                return;
            }
            // Handles the camera's result, and any recordRequestCode result other than 1.
            if (requestCode == this.videoCaptureRequestCode || requestCode == this.recordRequestCode) {
                Uri uri = this.videoUri;
                this.videoUri = null;
                // -1 is RESULT_OK; any other code deletes the unused entry and reports "cancel".
                if (resultCode != -1) {
                    if (uri != null && Intrinsics.areEqual(uri.getScheme(), "content")) {
                        getContentResolver().delete(uri, null, null);
                    }
                    sendVoiceResult("video", "cancel");
                } else {
                    Uri got = null;
                    if (data != null) {
                        Uri uri2 = data.getData();
                        got = uri2;
                    }
                    // A URI returned by the camera wins; otherwise the entry is used only if it
                    // holds bytes. For example, with no data returned but 2 MB written into
                    // videoUri, got becomes videoUri.
                    if (got == null) {
                        if (uri == null || getVideoSize(uri) <= 0) {
                            got = null;
                        } else {
                            got = uri;
                        }
                    }
                    if (got == null) {
                        sendVoiceResult("video", "error:錄好了但拿不到影片檔，請跟爸爸媽媽說");
                    } else {
                        // When the camera saved elsewhere and left the entry empty, the entry is
                        // deleted so no zero-length file remains.
                        if (uri != null && !Intrinsics.areEqual(got, uri) && Intrinsics.areEqual(uri.getScheme(), "content") && getVideoSize(uri) <= 0) {
                            getContentResolver().delete(uri, null, null);
                        }
                        // Reports "0" to the page before VideoTask starts on its own thread with
                        // the chosen URI.
                        sendVoiceResult("video", "0");
                        new Thread(new VideoTask(this, got, 2)).start();
                    }
                }
            }
    }
    @Override // android.app.Activity, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
            Intrinsics.checkNotNullParameter(newConfig, "newConfig");
            super.onConfigurationChanged(newConfig);
            applySystemBarsForOrientation();
    }
    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 128 is FLAG_KEEP_SCREEN_ON.
            getWindow().addFlags(128);
            WebView.setWebContentsDebuggingEnabled(true);
            this.web = new WebView(this);
            WebView webView = this.web;
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                WebView webView2 = this.web;
                if (webView2 != null) {
                    webView2.getSettings().setDomStorageEnabled(true);
                    WebView webView3 = this.web;
                    if (webView3 != null) {
                        webView3.getSettings().setTextZoom(100);
                        WebView webView4 = this.web;
                        if (webView4 != null) {
                            // Lets page media play without a user gesture.
                            webView4.getSettings().setMediaPlaybackRequiresUserGesture(false);
                            WebView webView5 = this.web;
                            if (webView5 != null) {
                                // 2 is OVER_SCROLL_NEVER.
                                webView5.setOverScrollMode(2);
                                // An optional "text" extra from the launching intent is handed to
                                // PageLoadClient, null when absent.
                                String autoText = getIntent().getStringExtra("text");
                                WebView webView6 = this.web;
                                if (webView6 != null) {
                                    webView6.setWebViewClient(new PageLoadClient(autoText, this));
                                    WebView webView7 = this.web;
                                    if (webView7 != null) {
                                        webView7.setWebChromeClient(new WebChromeClient());
                                        WebView webView8 = this.web;
                                        if (webView8 != null) {
                                            webView8.addJavascriptInterface(new JsBridge(this), "Android");
                                            this.root = new FrameLayout(this);
                                            WebView webView9 = this.web;
                                            if (webView9 != null) {
                                                this.root.addView(webView9);
                                                if (Build.VERSION.SDK_INT >= 35) {
                                                    // The insets listener is attached only on API 35 and
                                                    // above; older releases get no padding from it.
                                                    this.root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
                                                }
                                                setContentView(this.root);
                                                // Runs after root exists, because it sets root's
                                                // background colour.
                                                applySystemBarsForOrientation();
                                                WebView webView10 = this.web;
                                                if (webView10 != null) {
                                                    webView10.loadUrl("file:///android_asset/web/index.html");
                                                    // TTS is created after the page starts loading;
                                                    // readiness is reported through TtsInitListener.
                                                    this.tts = new TextToSpeech(this, new TtsInitListener(this));
                                                    return;
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("web");
                                                    throw null;
                                                }
                                            } else {
                                                Intrinsics.throwUninitializedPropertyAccessException("web");
                                                throw null;
                                            }
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("web");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("web");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("web");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("web");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
    }
    @Override // android.app.Activity
    public void onDestroy() {
            // Releases the recognizer, the TTS engine and the WebView before super.onDestroy, and
            // nulls the first two so later calls see them as gone.
            SpeechRecognizer speechRecognizer = this.recognizer;
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
            this.recognizer = null;
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            this.tts = null;
            WebView webView = this.web;
            if (webView != null) {
                webView.destroy();
                super.onDestroy();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
    }
    @Override // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            Intrinsics.checkNotNullParameter(results, "grantResults");
            super.onRequestPermissionsResult(requestCode, permissions, results);
            // Retries voice input only when the request came from startVoiceInput and the first
            // result is granted; the flag is cleared afterwards, since with permission now held
            // the retry does not set it again.
            if (this.waitingMicPermission && results.length != 0 && results[0] == 0) {
                startVoiceInput();
                this.waitingMicPermission = false;
            } else {
                if (this.waitingMicPermission) {
                    // A denial, or an empty result array, is reported to the page only when the
                    // request came from voice input.
                    sendVoiceResult("error", "沒有麥克風權限，請用打字");
                }
                this.waitingMicPermission = false;
            }
    }
    @Override // android.app.Activity
    public void onStop() {
            super.onStop();
            // Skipped when no update URL is set, or when the stop is only a configuration change
            // such as rotation.
            if (AppUtils.updateUrl == null || isChangingConfigurations()) return;
            Context ctx = getApplicationContext();
            // Posts RecordTask on the main looper after 3000 ms with the application context, so
            // the task does not hold this activity.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                    new RecordTask(ctx,3), 3000);
    }
}
