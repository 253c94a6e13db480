/*
 * Records 16 kHz mono 16-bit speech from the microphone, ends the recording on silence, wraps the
 * samples in a WAV header and POSTs them to the server's /stt endpoint, returning the JSON "text"
 * field. The whole pipeline runs inside one blocking transcribe call, which invokes progress once
 * recording starts and callback before the upload. Setting cancelled from another thread stops the
 * read loop and makes the call return an empty string.
 */
package app.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SpeechToText {

  /**
   * Volatile so a write from another thread reaches the loop; transcribe resets it on entry, so a
   * cancel set before the call has no effect.
   */
  @Volatile var cancelled = false

  fun transcribe(
    progress: () -> Unit,
    callback: () -> Unit,
  ): String {
    cancelled = false

    val sampleRate = 16000

    // 開麥
    val bufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val recorder = AudioRecord(
      MediaRecorder.AudioSource.VOICE_RECOGNITION,
      sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      maxOf(bufSize, sampleRate)
    )
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      throw IllegalStateException("麥克風打不開")
    }

    val pcmChunks = ByteArrayOutputStream()
    // 800 samples at 16000 Hz is 50 ms, matching chunkMs; 1600 bytes holds them little-endian.
    val chunkShorts = ShortArray(800)
    val chunkBuf = ByteBuffer.allocate(1600).order(ByteOrder.LITTLE_ENDIAN)

    val chunkMs = 50
    val initMs = 400
    val multiplier = 3.0
    val initialStartMs = 6000
    val silenceStopMs = 900
    val maxRecMs = 10000

    recorder.startRecording()
    progress()

    var timeMs = 0
    var noise = 300.0
    var started = false
    var silentMs = 0

    try {
      while (!cancelled) {
        val rd = recorder.read(chunkShorts, 0, chunkShorts.size)
        // A negative count is an error code: the microphone is gone, so reading again can't help.
        if (rd < 0) throw IllegalStateException("麥克風讀取失敗（$rd）")
        // A zero-sample read is skipped without advancing timeMs.
        if (rd <= 0) continue

        chunkBuf.clear()
        var sum = 0.0
        for (j in 0 until rd) {
          chunkBuf.putShort(chunkShorts[j])
          sum += chunkShorts[j].toDouble() * chunkShorts[j]
        }
        pcmChunks.write(chunkBuf.array(), 0, rd * 2)

        // RMS amplitude of the chunk.
        val amp = Math.sqrt(sum / rd)
        timeMs += chunkMs

        // The first 400 ms (8 chunks) only raise the noise floor, which starts at 300.
        if (timeMs <= initMs) {
          noise = maxOf(noise, amp)
          continue
        }

        // A noise floor of 300 gives a threshold of 900; any louder chunk counts as speech and
        // resets the silence count.
        val threshold = noise * multiplier
        if (amp > threshold) {
          silentMs = 0
          started = true
        } else {
          silentMs += chunkMs
        }

        // Ends after 900 ms of silence following speech, after 6 s if no speech began, or at 10 s
        // regardless.
        if (started && silentMs >= silenceStopMs) break
        if (!started && timeMs >= initialStartMs) break
        if (timeMs >= maxRecMs) break
      }
    } finally {
      // Runs even when a read throws, so the microphone is always released.
      recorder.stop()
      recorder.release()
    }

    if (!started || cancelled) return ""

    // 組 WAV
    callback()
    val pcmData = pcmChunks.toByteArray()
    val wav = ByteBuffer.allocate(44 + pcmData.size).order(ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".toByteArray())
    // The RIFF size excludes its first 8 bytes: the 44-byte header minus 8 is 36, plus the data.
    wav.putInt(36 + pcmData.size)
    wav.put("WAVE".toByteArray())
    wav.put("fmt ".toByteArray())
    wav.putInt(16); wav.putShort(1); wav.putShort(1)
    // Byte rate is 16000 × 2 = 32000; block align is 2 bytes and samples are 16 bits.
    wav.putInt(sampleRate); wav.putInt(sampleRate * 2)
    wav.putShort(2); wav.putShort(16)
    wav.put("data".toByteArray()); wav.putInt(pcmData.size)
    wav.put(pcmData)
    val wavBytes = wav.array()

    // 上傳
    val url = URL(AppUtils.serverBase() + "/stt")
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      doOutput = true
      connectTimeout = 10000
      readTimeout = 30000
    }
    conn.setFixedLengthStreamingMode(wavBytes.size)
    conn.setRequestProperty("Content-Type", "audio/wav")
    conn.outputStream.use { it.write(wavBytes) }

    val code = conn.responseCode
    // The stream may be null, so body can be null.
    val body = (if (code < 400) conn.inputStream else conn.errorStream)
      ?.use { it.bufferedReader().readText() }

    if (code != 200) throw IllegalStateException("辨識失敗（$code）")
    // optString yields an empty string when "text" is absent.
    return JSONObject(body ?: "").optString("text")
  }
}
