/*
 * Static helpers for the background tasks: the version check and the upload talk to the server
 * given by serverBase, and the install path downloads an APK to cacheDir/update.apk, then streams
 * it into a PackageInstaller session. Both transfers go through copy, which turns byte counts into
 * whole-percent progress callbacks. updateUrl is the one shared state, written by the update check
 * and read when the download starts, possibly on different threads, hence volatile.
 */
package app.speech;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import app.peldator.kidwrite.InstallReceiver;
import app.peldator.kidwrite.MainActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kotlin.Unit;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;

import kotlin.text.Charsets;

/**
 * Shared helpers: the server base, the pending update, stream helpers, the video upload and the
 * update download and install.
 */
public final class AppUtils {
    /** URL of a newer APK found by the update check; null while none is pending. */
    public static volatile String updateUrl;

    private AppUtils() {
    }

    /** The server base, from the setting kidwrite.server. */
    public static String serverBase() {
        // The property is read on every call, so a change takes effect at the next request.
        return System.getProperty("kidwrite.server", "https://speech.example/dl/YOUR_ACCESS_TOKEN");
    }

    public static String readText(Reader reader) throws IOException {
        // Reads to the end of the stream and returns everything; closing the reader stays with the
        // caller.
        return TextStreamsKt.readText(reader);
    }

    /**
     * Closes c. A close failure is added to cause as suppressed, or thrown when there is no cause.
     */
    public static void closeQuietly(Closeable c, Throwable cause) throws IOException {
        try {
            c.close();
        } catch (IOException e) {
            // The first failure is the one the caller sees: a close error never hides cause.
            if (cause == null) throw e;
            cause.addSuppressed(e);
        }
    }

    /** POSTs the video with its text to /video. Blocks; throws on any failure. */
    public static void uploadVideo(MainActivity activity, Uri uri, String text, Function1<Integer, Unit> progress) throws IOException {
        // A size of zero or less counts as unknown and selects chunked streaming below.
        long size = activity.getVideoSize(uri);
        // The text travels URL-encoded as UTF-8 in the query string, so the body is the raw video
        // alone.
        HttpURLConnection conn = (HttpURLConnection) new URL(serverBase() + "/video?text="
                + URLEncoder.encode(text, Charsets.UTF_8.name())).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "video/mp4");
        // A known size is sent as a fixed Content-Length so the body streams without being
        // buffered in memory; otherwise chunk length 0 takes the connection's default chunk size.
        if (size > 0) conn.setFixedLengthStreamingMode(size);
        else conn.setChunkedStreamingMode(0);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = conn.getOutputStream()) {
            // Percentages come from size, so an unknown size means no progress calls.
            copy(in, out, size, progress);
        }
        // Asked only after both streams are closed, which ends the request body; a status other
        // than 200 becomes an IOException after the connection is dropped.
        int code = conn.getResponseCode();
        conn.disconnect();
        if (code != 200) throw new IOException("HTTP " + code);
    }

    /**
     * Downloads the APK at url to cacheDir/update.apk, then commits it in a PackageInstaller
     * session whose status goes to InstallReceiver. Throws on any failure.
     */
    public static void downloadInBackground(Context ctx, String url, Function1<Integer, Unit> progress) throws IOException {
        File apk = new File(ctx.getCacheDir(), "update.apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        // Checked before the file is opened, so a failed request leaves any earlier update.apk as
        // it was.
        int code = conn.getResponseCode();
        if (code != 200) throw new IOException("HTTP " + code);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            // The content length is -1 when the server sends none, and copy then reports no
            // progress.
            copy(in, out, conn.getContentLengthLong(), progress);
        }
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The installer adds its status extras to the broadcast, so the intent must be mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            RecorderFactory.configureSessionParams(params);
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The session id also serves as the PendingIntent request code below, so each session gets
        // its own broadcast.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The whole file is declared by its length and copied without progress; fsync puts the
            // bytes on disk before commit.
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                copy(in, out, 0, null);
                session.fsync(out);
            }
            Intent status = new Intent(ctx, InstallReceiver.class);
            // commit returns at once; the outcome arrives later as a broadcast to InstallReceiver.
            session.commit(PendingIntent.getBroadcast(ctx, sessionId, status, flags).getIntentSender());
        }
    }

    /** Copies in to out, reporting each new percent of total when total is known. */
    private static void copy(InputStream in, OutputStream out, long total, Function1<Integer, Unit> progress) throws IOException {
        // Reads up to 64 KiB at a time; out is neither flushed nor closed here.
        byte[] buf = new byte[65536];
        long done = 0;
        int last = -1;
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null && total > 0) {
                // Example with full reads: total 200000 gives 32, 65, 98 and 100 after 65536,
                // 131072, 196608 and 200000 bytes. A repeated percent is not reported again, and
                // last starting at -1 lets a first 0 through.
                int percent = (int) (done * 100 / total);
                if (percent != last) progress.invoke(last = percent);
            }
        }
    }
}
