/*
 * Feeds scripted sound to the app's AudioRecord reads: each read is one chunk, the chunk counter
 * picks loud or quiet from the script, and samples alternate between plus and minus the level so
 * their RMS equals it. Installing the instance as Robolectric's source makes it apply to every
 * later read in the test; opened lets another thread wait until the app reads.
 */
package app.peldator.kidwrite;

import java.util.concurrent.CountDownLatch;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test helper: plays the microphone through Robolectric's AudioRecord shadow, in 50 ms chunks of
 * 800 samples. Quiet chunks have an RMS of 50, loud ones 4000; after the script it stays quiet.
 */
public final class Mic implements ShadowAudioRecord.AudioRecordSource {
    private final int[] script;
    private final long delayMs;
    private int chunk;
    /** Counted down at the first read, once the app is listening. */
    public final CountDownLatch opened = new CountDownLatch(1);

    private Mic(long delayMs, int... script) {
        this.delayMs = delayMs;
        this.script = script;
    }

    /** script: pairs of (loud? 1 : 0, chunks). */
    public static Mic play(int... script) {
        Mic mic = new Mic(0, script);
        ShadowAudioRecord.setSource(mic);
        return mic;
    }

    /** Always loud, 5 ms a read, so a test can act while the app listens. */
    public static Mic slow() {
        // Integer.MAX_VALUE loud chunks never run out in a test.
        Mic mic = new Mic(5, 1, Integer.MAX_VALUE);
        ShadowAudioRecord.setSource(mic);
        return mic;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        opened.countDown();
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // An interrupted slow read returns no samples.
                return 0;
            }
        }
        int at = chunk++;
        boolean loud = false;
        // Walks the (loud, length) pairs: with script 0,2,1,3, chunk 3 passes the first pair (3 ≥
        // 2, leaving 1) and lands in the second, so it is loud. Past the script's end loud stays
        // false.
        for (int i = 0; i < script.length; i += 2) {
            if (at < script[i + 1]) {
                loud = script[i] == 1;
                break;
            }
            at -= script[i + 1];
        }
        for (int i = 0; i < size; i++) data[offset + i] = (short) ((i % 2 == 0 ? 1 : -1) * (loud ? 4000 : 50));
        return size;
    }
}
