/*
 * Turns speech-recognizer callbacks into the activity's sendVoiceResult events. Ready sends
 * listening "1". A partial result sends its top hypothesis. A final result or an error first sends
 * listening "0", then a final text or an error message. The other callbacks do nothing.
 */
package app.speech;

import android.os.Bundle;
import android.speech.RecognitionListener;

import app.peldator.kidwrite.MainActivity;

import java.util.List;

import kotlin.text.StringsKt;

public final class SpeechRecognitionListener implements RecognitionListener {
    public final MainActivity activity;

    public SpeechRecognitionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onBufferReceived(byte[] bArr) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onEvent(int i, Bundle bundle) {
    }

    @Override
    public final void onPartialResults(Bundle bundle) {
        String text = null;
        if (bundle != null) {
            List<String> stringArrayList = bundle.getStringArrayList("results_recognition");
            // Only the first (best) hypothesis is used. A null bundle or a missing or empty list
            // sends no partial event.
            text = stringArrayList == null ? null : stringArrayList.isEmpty() ? null : stringArrayList.get(0);
        }
        if (text != null) {
            this.activity.sendVoiceResult("partial", text);
        }
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
        this.activity.sendVoiceResult("listening", "1");
    }

    @Override
    public final void onRmsChanged(float f) {
    }

    @Override
    public final void onResults(Bundle bundle) {
        String text = null;
        MainActivity mainActivity = this.activity;
        mainActivity.sendVoiceResult("listening", "0");
        if (bundle != null) {
            List<String> stringArrayList = bundle.getStringArrayList("results_recognition");
            text = stringArrayList == null ? null : stringArrayList.isEmpty() ? null : stringArrayList.get(0);
        }
        // A missing result becomes "", so a blank outcome such as " " turns into an error with a
        // retry prompt instead of an empty final result.
        if (text == null) {
            text = "";
        }
        String key;
        if (StringsKt.isBlank(text)) {
            key = "error";
            text = "沒聽清楚，再說一次";
        } else {
            key = "final";
        }
        mainActivity.sendVoiceResult(key, text);
    }

    @Override
    public final void onError(int i) {
        MainActivity mainActivity = this.activity;
        mainActivity.sendVoiceResult("listening", "0");
        // Any code without its own case keeps this generic text, which includes the number. For
        // example, code 3 shows the message with 3 inside it.
        String str = "語音辨識錯誤（" + i + "）";
        // Codes 1 and 2 (network timeout, network) ask the user to type.
        if (i != 1 && i != 2) {
            // Code 5 (client error) still sends an error event, but with an empty message.
            if (i == 5) {
                str = "";
            } else if (i == 6 || i == 7) {
                str = "沒聽到，再按一次說說看";
            } else if (i == 8) {
                str = "忙碌中，再按一次";
            } else if (i == 9) {
                str = "需要麥克風權限";
            }
        } else {
            str = "網路有問題，請用打字";
        }
        mainActivity.sendVoiceResult("error", str);
    }
}
