/*
 * Main-handler Runnable that shows elapsed recording time in the hint and reposts itself every 500
 * ms, stopping once recording turns false.
 */
package app.speech;

import app.peldator.kidwrite.RecordActivity;

public final class RecordTimer implements Runnable {
    public final RecordActivity activity;
    public RecordTimer(RecordActivity activity){ this.activity=activity; }
    @Override
    public final void run() {
            if (!activity.recording) return;
            // Whole seconds since the start; for example 125000 ms gives 125, shown as "2:05".
            long sec = (android.os.SystemClock.elapsedRealtime() - activity.recordStartTime) / 1000;
            activity.hint.setText(String.format("● 錄影中 %d:%02d　寫完按紅色方塊停止", sec / 60, sec % 60));
            // 錄影中每半秒更新一次時間
            activity.mainHandler.postDelayed(this, 500);
    }
}
