/*
 * Records a video clip from a front or back camera with Camera2 and MediaRecorder, then finishes
 * with a result code for the caller. onCreate builds the whole screen in code, lists usable
 * cameras and asks for permissions, while onResume and onPause open and close the camera through
 * openCamera2 and closeCamera. openCamera2 sets videoSize and sensorOrientation, which
 * updatePreviewSize, createRecorder and createCaptureSession then read, so it must run before
 * them. The recording and resumed flags and the nullable cameraDevice, captureSession,
 * mediaRecorder and outputFd fields are shared state that stopRecording, cancelRecording,
 * releaseRecorder and failAndFinish reset on the way out.
 */
package app.peldator.kidwrite

import app.speech.CameraComparator
import app.speech.CameraStateCallback
import app.speech.LayoutChangeListener
import app.speech.RecordCallable
import app.speech.RecordClickListener
import app.speech.RecordInfoListener
import app.speech.RecordStarter
import app.speech.RecordSurfaceCallback
import app.speech.RecordTask
import app.speech.RecordTimer
import app.speech.RecorderFactory
import app.speech.SystemBarsHelper
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.min

/**
 * 錄影 Activity，錄完後把 Intent 的 data 連同 result 回傳給呼叫者。
 */
class RecordActivity : Activity() {

    lateinit var root: FrameLayout
    lateinit var preview: SurfaceView
    lateinit var hint: TextView
    lateinit var recInner: View
    lateinit var flipBtn: Button

    /**
     * Held as lazy<Any>, so the system service is only fetched on first use, and getCameraManager
     * casts it back on each call.
     */
    val cameraManagerProvider = lazy<Any> {
        getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /**
     * onCreate reads the key "cam" from these preferences to pick the starting camera.
     */
    @JvmField val prefsProvider = lazy<Any> {
        getSharedPreferences("prefs", MODE_PRIVATE)
    }

    /**
     * Holds front and back camera ids in CameraComparator order. cameraIndex points into this
     * list, and onCreate makes sure the list is non-empty before using it.
     */
    @JvmField var cameraIds: List<String> = emptyList()
    @JvmField var cameraIndex = 0
    @JvmField var cameraDevice: CameraDevice? = null
    @JvmField var captureSession: CameraCaptureSession? = null
    @JvmField var mediaRecorder: MediaRecorder? = null
    @JvmField var outputFd: ParcelFileDescriptor? = null
    /**
     * openCamera2 replaces this with the chosen capture size, and the recorder size, the bitrate
     * and the preview aspect all derive from it.
     */
    @JvmField var videoSize = Size(1280, 720)
    /**
     * Holds degrees in 0..359. The value is used as the recorder orientation hint and also decides
     * whether updatePreviewSize swaps the frame to portrait.
     */
    var sensorOrientation = 0

    /**
     * Camera open callbacks, session callbacks and the delayed tasks posted in this class are all
     * delivered on the main looper through this handler.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField var cameraReady = false
    @JvmField var pendingSize: Size? = null
    /**
     * True only between onResume and onPause, so a permission grant opens the camera only while
     * the Activity is in the foreground.
     */
    @JvmField var resumed = false

    @JvmField var recording = false
    @JvmField var starting = false
    /**
     * Holds an elapsedRealtime timestamp. stopRecording treats a clip shorter than 1000 ms from
     * this moment as too short.
     */
    @JvmField var recordStartTime = 0L
    /**
     * Removed from mainHandler whenever recording stops or is cancelled, so it cannot fire
     * afterwards.
     */
    @JvmField val stopRunnable = RecordTimer(this)

    fun getCameraManager(): CameraManager = cameraManagerProvider.value as CameraManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        preview = SurfaceView(this).apply {
            holder.addCallback(RecordSurfaceCallback(this@RecordActivity))
        }
        // Starts at 1x1 pixels until updatePreviewSize resizes it to the camera frame's aspect
        // once root has been measured.
        root.addView(preview, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))

        hint = TextView(this).apply {
            text = "把方格本、手和筆都放進畫面，準備好按紅色圓圈"
            textSize = 20f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(18).toFloat()
                setColor(0x99000000.toInt())
            }
            setPadding(dpToPx(18), dpToPx(8), dpToPx(18), dpToPx(8))
        }
        root.addView(hint, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.TOP
        ).apply { topMargin = dpToPx(16) })

        recInner = View(this)
        val recordOuter = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dpToPx(6), Color.WHITE)
                setColor(0x44000000)
            }
            addView(recInner, FrameLayout.LayoutParams(dpToPx(68), dpToPx(68), Gravity.CENTER))
            setOnClickListener(RecordClickListener(0, this@RecordActivity))
        }
        root.addView(recordOuter, FrameLayout.LayoutParams(
            dpToPx(96), dpToPx(96), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply { bottomMargin = dpToPx(24) })

        root.addView(createButton("取消", RecordCallable(this, 2)), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.START
        ).apply { setMargins(dpToPx(24), 0, 0, dpToPx(40)) })

        flipBtn = createButton("換鏡頭", RecordCallable(this, 3))
        root.addView(flipBtn, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END
        ).apply { setMargins(0, 0, dpToPx(24), dpToPx(40)) })

        // Needs recInner attached with FrameLayout params and flipBtn already created, so it comes
        // after both views are built.
        setRecordingUi(false)
        root.addOnLayoutChangeListener(LayoutChangeListener(this))
        setContentView(root)

        // The system bars are hidden on Android R and later, while earlier versions leave them as
        // they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                SystemBarsHelper.setSwipeTransientBars(it)
                it.hide(WindowInsets.Type.systemBars())
            }
        }

        // Only front and back lenses are kept. If querying the camera service throws, the list
        // becomes empty and the Activity ends through failAndFinish.
        cameraIds = try {
            getCameraManager().cameraIdList.filter { id ->
                val facing = getCameraManager().getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING)
                facing == CameraCharacteristics.LENS_FACING_FRONT ||
                        facing == CameraCharacteristics.LENS_FACING_BACK
            }.sortedWith(CameraComparator(this))
        } catch (e: Exception) {
            emptyList()
        }
        if (cameraIds.isEmpty()) {
            failAndFinish()
            return
        }

        val savedCamId = (prefsProvider.value as SharedPreferences).getString("cam", null)
        // indexOfFirst gives -1 when the saved id is absent or no longer listed, and in that case
        // the first camera in sorted order is used.
        cameraIndex = cameraIds.indexOfFirst { it == savedCamId }.let { if (it < 0) 0 else it }
        // Switching cameras has no use with a single camera, so the button is hidden in that case.
        flipBtn.visibility = if (cameraIds.size > 1) View.VISIBLE else View.GONE

        val needed = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Uses request code 1. Once CAMERA is granted, the camera is opened from
        // onRequestPermissionsResult or from onResume.
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        openCamera2()
    }

    override fun onPause() {
        // Cleared before closing, so a permission result that arrives while paused does not reopen
        // the camera.
        resumed = false
        // closeCamera sends a running recording through stopRecording, so a long enough clip is
        // still returned; onResume opens the camera again.
        closeCamera()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only CAMERA is checked here, so a denied microphone permission does not stop the camera
        // from opening.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (resumed) openCamera2()
        } else {
            hint.text = "需要相機權限才能錄影"
            // After a denial, the message stays on screen for 1500 ms before RecordTask runs.
            mainHandler.postDelayed(RecordTask(this, 1), 1500)
        }
    }

    fun openCamera2() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // cameraReady must be true before opening. A non-null cameraDevice means the camera is
        // already open, so repeated onResume or permission callbacks do not open it twice.
        if (!cameraReady || cameraDevice != null) return
        val cameraId = cameraIds[cameraIndex]
        try {
            val characteristics = getCameraManager().getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: run {
                failAndFinish()
                return
            }
            // 只用 Preview 和 MediaRecorder 都支援的尺寸
            val previewSizes = map.getOutputSizes(SurfaceHolder::class.java).toSet()
            // Sizes are capped at 1920x1080 and must also be preview outputs, so one session can
            // feed both surfaces at the same size.
            val videoSizes = map.getOutputSizes(MediaRecorder::class.java)
                .filter { it in previewSizes && it.width <= 1920 && it.height <= 1080 }

            // The preference order is exactly 1920x1080, then the largest 16:9 size, then the
            // largest size of any shape. For example, 1280x720 counts as 16:9 because 1280*9 =
            // 11520 = 720*16.
            val chosen = videoSizes.firstOrNull { it.width == 1920 && it.height == 1080 }
                ?: videoSizes.filter { it.width * 9 == it.height * 16 }.maxByOrNull { it.width * it.height }
                ?: videoSizes.maxByOrNull { it.width * it.height }
                ?: run {
                    failAndFinish()
                    return
                }
            videoSize = chosen

            val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val isFront = characteristics.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_FRONT
            val rotation = when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // Front lenses add the display rotation and back lenses subtract it, wrapped into
            // 0..359. A back sensor at 90 with the screen at ROTATION_90 gives (90 - 90 + 360) %
            // 360 = 0, and a front sensor at 270 with ROTATION_90 gives (270 + 90) % 360 = 0.
            sensorOrientation =
                if (isFront) (sensor + rotation) % 360 else (sensor - rotation + 360) % 360

            // Makes the preview surface buffers match videoSize, so the preview and recorder
            // outputs share the same dimensions.
            @Suppress("DEPRECATION")
            preview.holder.setFixedSize(videoSize.width, videoSize.height)
            updatePreviewSize()
            // The outcome of the open arrives later on mainHandler through CameraStateCallback,
            // and any exception thrown here ends the Activity.
            getCameraManager().openCamera(cameraId, CameraStateCallback(this), mainHandler)
        } catch (e: Exception) {
            failAndFinish()
        }
    }

    fun closeCamera() {
        if (recording) stopRecording()
        // Errors while closing are ignored, and both fields are nulled regardless, so openCamera2
        // can run again afterwards.
        try { captureSession?.close() } catch (e: Exception) { }
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
    }

    fun updatePreviewSize() {
        val containerW = root.width
        val containerH = root.height
        if (containerW == 0 || containerH == 0) return
        // With the sensor turned 90 or 270 degrees the frame is portrait, so width and height are
        // swapped before fitting.
        val frameW = if (sensorOrientation % 180 != 0) videoSize.height else videoSize.width
        val frameH = if (sensorOrientation % 180 != 0) videoSize.width else videoSize.height
        // Fits the whole frame inside root. For example, with root at 1080x2340 and a swapped
        // 1080x1920 frame, scale = min(1.0, 1.21875) = 1.0, giving 1080x1920.
        val scale = min(containerW / frameW.toFloat(), containerH / frameH.toFloat())
        val width = (frameW * scale).toInt()
        val height = (frameH * scale).toInt()
        val params = preview.layoutParams as FrameLayout.LayoutParams
        // The layout params are reassigned only when the size changes, which avoids requesting a
        // new layout on every layout pass.
        if (params.width != width || params.height != height) {
            params.width = width
            params.height = height
            preview.layoutParams = params
        }
    }

    fun createRecorder(withAudio: Boolean): MediaRecorder? {
        // From Android S the recorder comes from RecorderFactory, and older versions use the
        // deprecated no-argument constructor.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RecorderFactory.createMediaRecorder(this)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            // MediaRecorder needs its sources set before the output format, and the format set
            // before the file, encoders and size. prepare must come last.
            if (withAudio) recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            // outputFd must already be open here. If it is null, the !! throws, and the catch
            // below turns that into a released recorder and a null result.
            recorder.setOutputFile(outputFd!!.fileDescriptor)
            // Uses 10 Mbps for 1920-wide video and 6 Mbps for anything smaller.
            recorder.setVideoEncodingBitRate(if (videoSize.width >= 1920) 10_000_000 else 6_000_000)
            recorder.setVideoFrameRate(30)
            recorder.setVideoSize(videoSize.width, videoSize.height)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            if (withAudio) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setAudioSamplingRate(44100)
                recorder.setAudioEncodingBitRate(96_000)
            }
            recorder.setOrientationHint(sensorOrientation)
            recorder.setMaxDuration(MAX_RECORD_MS)
            recorder.setOnInfoListener(RecordInfoListener(this))
            recorder.prepare()
            recorder
        } catch (e: Exception) {
            // A recorder that failed in any setter or in prepare is released here, so callers get
            // either a prepared recorder or null.
            recorder.release()
            null
        }
    }

    fun createCaptureSession() {
        val device = cameraDevice ?: return
        val recorder = mediaRecorder
        // The recorder surface is added only while a recorder exists, so after stopRecording
        // releases it the new session carries only the preview.
        val targets = listOf(preview.holder.surface, recorder?.surface).filterNotNull()
        try {
            // A camera device keeps one active session at a time, so the old session is closed
            // before a new one is requested.
            captureSession?.close()
        } catch (e: Exception) { }
        captureSession = null
        try {
            // Session setup completes asynchronously in RecordStarter, which receives the device,
            // recorder and target list captured here.
            @Suppress("DEPRECATION")
            device.createCaptureSession(targets, RecordStarter(this, device, recorder, targets), mainHandler)
        } catch (e: Exception) {
            failAndFinish()
        }
    }

    fun stopRecording() {
        if (!recording) return
        // Cleared before any other step, so a second call, for example from closeCamera, returns
        // at the guard above.
        recording = false
        mainHandler.removeCallbacks(stopRunnable)
        try {
            // Camera frames stop reaching the recorder surface before the recorder itself is
            // stopped, and errors at this step are ignored.
            captureSession?.stopRepeating()
            captureSession?.abortCaptures()
        } catch (e: Exception) { }
        var stopOk = true
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, and
            // that case is handled like a too-short clip.
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            stopOk = false
        }
        releaseRecorder()
        setRecordingUi(false)
        // A clip counts only if stop succeeded and at least 1000 ms passed since recordStartTime.
        // A 700 ms tap, for example, falls into the retry branch.
        if (stopOk && SystemClock.elapsedRealtime() - recordStartTime >= 1000) {
            // 已錄到檔案，把 Uri 回傳給呼叫者
            setResult(Activity.RESULT_OK, Intent().setData(intent.data))
            finish()
        } else {
            hint.text = "太短了，再錄一次"
            // Rebuilds a session for the preview alone, skipped when the camera is gone or the
            // Activity is finishing.
            if (cameraDevice != null && !isFinishing) createCaptureSession()
        }
    }

    fun cancelRecording() {
        if (recording) {
            recording = false
            mainHandler.removeCallbacks(stopRunnable)
            // Stop errors are ignored here because no result is returned for this clip.
            try { mediaRecorder?.stop() } catch (e: RuntimeException) { }
            releaseRecorder()
        }
        // Runs whether or not a recording was active, so this path always ends with
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun releaseRecorder() {
        // The recorder is released before its output descriptor is closed. Both fields become
        // null, so a second call does nothing.
        mediaRecorder?.release()
        mediaRecorder = null
        outputFd?.close()
        outputFd = null
    }

    fun failAndFinish() {
        // Returns early once finishing, so repeated calls set the result only once.
        if (isFinishing) return
        releaseRecorder()
        // RESULT_FIRST_USER lets the caller tell a failure apart from RESULT_OK and
        // RESULT_CANCELED.
        setResult(Activity.RESULT_FIRST_USER)
        finish()
    }

    fun setRecordingUi(isRecording: Boolean) {
        // While recording, the red inner shape shrinks from a 68 dp circle to a 40 dp rounded
        // square inside the 96 dp ring.
        recInner.background = GradientDrawable().apply {
            setColor(0xFFE53935.toInt())
            if (isRecording) cornerRadius = dpToPx(10).toFloat() else shape = GradientDrawable.OVAL
        }
        (recInner.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.width = dpToPx(if (isRecording) 40 else 68)
            params.height = params.width
            recInner.layoutParams = params
        }
        // Camera switching is blocked during recording, and the button is dimmed to 40% opacity to
        // show that.
        flipBtn.isEnabled = !isRecording
        flipBtn.alpha = if (isRecording) 0.4f else 1f
    }

    fun createButton(text: String, action: () -> Any): Button = Button(this).apply {
        this.text = text
        textSize = 20f
        setTextColor(Color.WHITE)
        isAllCaps = false
        background = GradientDrawable().apply {
            cornerRadius = dpToPx(28).toFloat()
            setColor(0xAA333333.toInt())
            setStroke(dpToPx(2), 0x88FFFFFF.toInt())
        }
        setPadding(dpToPx(22), dpToPx(10), dpToPx(22), dpToPx(10))
        setOnClickListener(RecordClickListener(1, action))
    }

    override fun onBackPressed() {
        // Back cancels instead of doing the default finish, so a running recording is stopped
        // first and the result is RESULT_CANCELED.
        cancelRecording()
    }

    /**
     * The result is truncated toward zero, so 18 dp at density 2.625 is 47.25 px and becomes 47.
     */
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    companion object {
        // Equals 600000 ms, which is ten minutes. It is passed to setMaxDuration, and reaching the
        // limit is reported to RecordInfoListener.
        private const val MAX_RECORD_MS = 10 * 60 * 1000
    }
}
