package app.peldator.kidwrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.AudioRecord;

import app.speech.SpeechToText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The app's own recorder: when it counts as speech, and the WAV it posts. */
@RunWith(RobolectricTestRunner.class)
public class SpeechToTextTest {
    private HttpServer http;
    private final List<byte[]> posted = new ArrayList<>();
    private int status = 200;
    private int stages;
    private final Function0<Unit> stage = () -> { stages++; return Unit.INSTANCE; };

    @Before
    public void startServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/dl/stt", ex -> {
            posted.add(ex.getRequestBody().readAllBytes());
            byte[] json = "{\"text\":\"好\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, json.length);
            ex.getResponseBody().write(json);
            ex.close();
        });
        http.start();
        System.setProperty("kidwrite.server", "http://127.0.0.1:" + http.getAddress().getPort() + "/dl");
    }

    @After
    public void stopServer() {
        http.stop(0);
        System.clearProperty("kidwrite.server");
    }

    @Test
    public void postsA16kMonoWavOfWhatItHeard() {
        Mic.play(0, 8, 1, 10);
        assertEquals("好", new SpeechToText().transcribe(stage, stage));
        assertEquals(2, stages);
        // 8 quiet + 10 loud chunks, then 18 quiet ones end it: 36 chunks of 1600 bytes.
        int data = 36 * 1600;
        byte[] body = posted.get(0);
        ByteBuffer wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + data, body.length);
        assertEquals("RIFFWAVEfmt data", new String(body, 0, 4) + new String(body, 8, 8) + new String(body, 36, 4));
        // RIFF size, fmt size, PCM, mono, rate, byte rate, block align, bits, data size, first loud sample
        assertEquals(List.of(36 + data, 16, 1, 1, 16000, 32000, 2, 16, data, 4000), List.of(wav.getInt(4), wav.getInt(16),
                (int) wav.getShort(20), (int) wav.getShort(22), wav.getInt(24), wav.getInt(28), (int) wav.getShort(32),
                (int) wav.getShort(34), wav.getInt(40), (int) wav.getShort(44 + 8 * 1600)));
    }

    @Test
    public void speechDecision() {
        // Silence for 6 s: nothing is posted.
        Mic.play();
        assertEquals("", new SpeechToText().transcribe(stage, stage));
        // Loud within the first 400 ms only raises the noise floor, so the same level later is not speech.
        Mic.play(1, Integer.MAX_VALUE);
        assertEquals("", new SpeechToText().transcribe(stage, stage));
        assertEquals(0, posted.size());
        assertEquals(2, stages);
        // Speech that never pauses is cut at 10 s.
        Mic.play(0, 8, 1, Integer.MAX_VALUE);
        new SpeechToText().transcribe(stage, stage);
        assertEquals(44 + 200 * 1600, posted.get(0).length);
    }

    @Test
    public void failuresThrow() {
        status = 500;
        Mic.play(0, 8, 1, 2);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new SpeechToText().transcribe(stage, stage));
        assertEquals("辨識失敗（500）", e.getMessage());
        // A read error from the microphone ends listening instead of reading again.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int reads;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                assertEquals("read again after an error", 1, ++reads);
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        assertThrows(IllegalStateException.class, () -> new SpeechToText().transcribe(stage, stage));
    }
}
