/*
 * Finishes text-to-speech setup after the engine reports status 0 (SUCCESS). It chooses Taiwan
 * Chinese, or generic Chinese if that is unavailable, and a rate of 0.95 (5% below normal). It
 * then marks speech ready and plays any text queued before setup finished.
 */
package app.speech;

import android.speech.tts.TextToSpeech;

import app.peldator.kidwrite.MainActivity;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onInit(int i) {
        if (i == 0) {
            MainActivity mainActivity = this.activity;
            TextToSpeech textToSpeech = mainActivity.tts;
            // Without an engine, nothing changes and ttsReady stays false, so ttsOk keeps
            // reporting false.
            if (textToSpeech != null) {
                // A negative result means the language data is missing or unsupported, so generic
                // Chinese is used instead.
                if (textToSpeech.setLanguage(Locale.TAIWAN) < 0) {
                    textToSpeech.setLanguage(Locale.CHINESE);
                }
                textToSpeech.setSpeechRate(0.95f);
                mainActivity.ttsReady = true;
                String text = mainActivity.pendingSpeak;
                if (text != null) {
                    // Clear pendingSpeak before speaking so queued text plays only once.
                    mainActivity.pendingSpeak = null;
                    mainActivity.speak(text);
                }
            }
        }
    }
}
