/*
 * Records the shared camera texture into an MP4 on a dedicated looper thread, with every GL, codec
 * and muxer call made on that thread. Callers on other threads only post messages to the handler,
 * which run() creates. startRecording waits for that handler, then queues the start. Each frame
 * message draws into the encoder's input surface and drains finished output into the muxer.
 * stopRecording queues a stop and then a quit, so the file is finished before the looper ends and
 * run() clears the state for the next recording.
 */
package at.obvenor.Lvideo;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import at.obvenor.CameraCaptureActivity;
import at.obvenor.camera2.callback.Callback;

import gles.FullFrameRect;
import gles.Texture2dProgram;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the camera preview of CameraCaptureActivity to an MP4: on its own thread it draws each
 * camera frame (the GL texture CameraRenderer shares with it) into a MediaCodec H.264 encoder's
 * input surface, with the time stamp written over it, while AudioEncoder adds the microphone on the
 * same MediaMuxer. UploadState links the two tracks (AudioEncoder's side): uploading means the
 * audio track is added, paused the video track; whichever comes second starts the muxer and sets
 * cancelled, after which both write samples; finished keeps the audio loop reading. When a
 * recording stops, the FileSavedListener gets the file.
 */
public class TextureMovieEncoder implements Runnable {

    private static final String TAG = "TextureMovieEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
    private static final int MSG_QUIT = 5;

    /** Camera frame time minus System.nanoTime(), so audio and video share one clock. */
    public static long clockOffsetNanos = 0;

    /**
     * Guards ready, running and the handler's publication; startRecording waits on it until run()
     * has created the handler.
     */
    private final Object readyLock = new Object();
    /**
     * Volatile so callers on other threads read the handler without the lock; it is null before
     * run() creates it and after the looper ends.
     */
    private volatile EncoderHandler handler;
    private boolean ready;
    private boolean running;

    /**
     * Passed through as the rotation for both the frame and the text overlay; handleFrameAvailable
     * reads it on each frame.
     */
    private int orientation = 0;
    /**
     * Written directly only while no encoder thread exists; otherwise it changes through
     * MSG_SET_TEXTURE_ID, so it is always set on the thread that draws with it.
     */
    private int textureId;
    private PhotoInfo overlayInfo;
    private FileSavedListener stopListener;

    // encoder thread only
    private EncoderConfig config;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private MediaCodec videoEncoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    private int videoTrackIndex = -1;
    private UploadState trackState;
    private AudioEncoder audioEncoder;
    private FullFrameRect fullScreen;
    private TextOverlay textOverlay;
    private String outputPath;
    private final float[] transform = new float[16];

    /**
     * Settings for one recording; timeOffset is in milliseconds, added to the wall clock for the
     * file name and the stamp, and density scales the text positions.
     */
    public static class EncoderConfig {
        final int width;
        final int height;
        final int bitRate;
        final EGLContext eglContext;
        final float zoom;
        final long timeOffset;
        final float density;

        public EncoderConfig(int width, int height, int bitRate, EGLContext sharedEglContext,
                             float zoom, long timeOffset, float density) {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.eglContext = sharedEglContext;
            this.zoom = zoom;
            this.timeOffset = timeOffset;
            this.density = density;
        }
    }

    public interface FileSavedListener {
        /** The recording is finished and saved at filePath. */
        void onRecordingStopped(String filePath);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setStopListener(FileSavedListener listener) {
        stopListener = listener;
    }

    /** Its text, if any, is written under the time stamp. */
    public void setOverlayInfo(PhotoInfo info) {
        overlayInfo = info;
    }

    /** The encoder thread exists (a recording is running or stopping). */
    public boolean isRunning() {
        synchronized (readyLock) {
            return running;
        }
    }

    /**
     * Same answer as isRunning: true from startRecording until the looper has quit.
     */
    public boolean isRecording() {
        return isRunning();
    }

    /** Starts the encoder thread and a recording with config. Returns at once. */
    public void startRecording(EncoderConfig config) {
        // The running check and the thread start happen under one lock, so two concurrent calls
        // cannot start two threads.
        synchronized (readyLock) {
            if (running) {
                Log.w(TAG, "already running");
                return;
            }
            running = true;
            new Thread(this, TAG).start();
            // wait() releases readyLock so run() can enter, set ready and notify; the loop also
            // covers wakeups that come before ready is true.
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ignored) {
                    // wait again
                }
            }
        }
        // Sent outside the lock; handler is non-null here because ready was set in the same locked
        // block that assigned it.
        handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING, config));
    }

    /** Ends the recording; the file is finished on the encoder thread. */
    public void stopRecording() {
        EncoderHandler h = handler;
        if (h == null) {
            return;
        }
        // The looper handles messages in order, so the stop finishes and saves the file before the
        // quit ends the thread.
        h.sendMessage(h.obtainMessage(MSG_STOP_RECORDING));
        h.sendMessage(h.obtainMessage(MSG_QUIT));
    }

    /** The preview's EGL context was recreated; the encoder shares the new one. */
    public void updateSharedContext(EGLContext sharedContext) {
        EncoderHandler h = handler;
        if (h != null) {
            h.sendMessage(h.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
        }
    }

    public void setTextureId(int id) {
        EncoderHandler h = handler;
        if (h == null) {
            textureId = id;
            return;
        }
        // Packed into arg1, so no object is allocated.
        h.sendMessage(h.obtainMessage(MSG_SET_TEXTURE_ID, id, 0, null));
    }

    /** A new camera frame is in the shared texture. Called on the renderer's thread. */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        EncoderHandler h = handler;
        synchronized (readyLock) {
            // Frames before the thread is ready, or after it has ended, are dropped.
            if (!ready || h == null) {
                return;
            }
        }
        // A new array per frame, because the message is handled later on the encoder thread and
        // the renderer may read the next matrix in the meantime.
        float[] matrix = new float[16];
        surfaceTexture.getTransformMatrix(matrix);
        long timestamp = surfaceTexture.getTimestamp();
        if (timestamp == 0) {
            // The camera has not delivered a real frame yet.
            return;
        }
        // Message args are ints, so the 64-bit time is split: the high 32 bits go in arg1 and the
        // low 32 bits in arg2.
        h.sendMessage(h.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, matrix));
    }

    @Override
    public void run() {
        // The looper must exist before the Handler is built, so that the handler is bound to this
        // thread.
        Looper.prepare();
        synchronized (readyLock) {
            handler = new EncoderHandler(this);
            ready = true;
            readyLock.notifyAll();
        }
        Looper.loop();
        // Runs once the looper quits, after a stop or a failed start; clearing running lets
        // startRecording launch a new thread.
        synchronized (readyLock) {
            ready = running = false;
            handler = null;
        }
    }

    private static class EncoderHandler extends Handler {
        private final TextureMovieEncoder encoder;

        EncoderHandler(TextureMovieEncoder encoder) {
            this.encoder = encoder;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) msg.obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // arg2 is masked because a low half with its top bit set would sign-extend.
                    // For example, 0x180000000 arrives as arg1 = 1 and arg2 = -2147483648; (1 <<
                    // 32) | 0x80000000 gives 0x180000000 again.
                    long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                    encoder.handleFrameAvailable((float[]) msg.obj, timestamp);
                    break;
                case MSG_SET_TEXTURE_ID:
                    encoder.textureId = msg.arg1;
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdateSharedContext((EGLContext) msg.obj);
                    break;
                case MSG_QUIT:
                    Looper myLooper = Looper.myLooper();
                    if (myLooper != null) {
                        myLooper.quit();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleStartRecording(EncoderConfig config) {
        this.config = config;
        // outputPath must be set before prepareEncoder, which opens the muxer on it.
        long now = System.currentTimeMillis() + config.timeOffset;
        outputPath = CameraCaptureActivity.cameraDir + "AT"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(now)) + ".mp4";
        try {
            new File(CameraCaptureActivity.cameraDir).mkdirs();
            // Order matters: the EGL window surface needs the encoder's input surface, drawing
            // setup needs the current EGL context, and audio needs the muxer and trackState.
            prepareEncoder(config);
            prepareEgl(config.eglContext);
            prepareDrawing(config);
            startAudio();
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e);
            releaseAll();
            new File(outputPath).delete();
            outputPath = null;
            Looper myLooper = Looper.myLooper();
            if (myLooper != null) {
                myLooper.quit();
            }
        }
    }

    private void prepareEncoder(EncoderConfig config) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
        // COLOR_FormatSurface means input comes from the Surface created below, not from byte
        // buffers; createInputSurface must be called between configure and start.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        videoEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoTrackIndex = -1;
        // A fresh state per recording, shared with the AudioEncoder that startAudio creates.
        trackState = new UploadState();
    }

    private void prepareEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The version array receives the major version in index 0 and the minor version in index
        // 1.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config that matches all attributes, including the recordable flag.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("no recordable EGL config");
        }
        eglConfig = configs[0];
        createContextAndSurface(sharedContext);
    }

    private void createContextAndSurface(EGLContext sharedContext) {
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing the preview's context makes the camera texture name valid in this context.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        // Frames rendered to this surface feed the video encoder's input.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, inputSurface, surfaceAttribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
        // Makes this context current on the encoder thread, which every later GL call here relies
        // on.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    private void prepareDrawing(EncoderConfig config) {
        // TEXTURE_EXT samples the external camera texture; the zoom and texture size come from the
        // config.
        fullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        fullScreen.setZoom(config.zoom);
        fullScreen.getProgram().setTexSize(config.width, config.height);
        textOverlay = new TextOverlay(config.width, config.height);
        textOverlay.createTexture();
    }

    private void startAudio() {
        // The audio encoder writes to the same muxer and checks the same trackState, so whichever
        // track is added second starts the muxer.
        audioEncoder = new AudioEncoder(muxer, trackState, new Callback() {
            @Override
            public void onComplete() {
                // The audio side started the muxer.
            }

            @Override
            public void onResult(String result) {
            }
        });
        audioEncoder.setRecording(true);
        // Set before the audio thread starts, so its loop is already reading when it first checks.
        trackState.setFinished(true);
        new Thread(audioEncoder, "AudioEncoder").start();
    }

    private void handleUpdateSharedContext(EGLContext sharedContext) {
        // Nothing to rebuild before a recording has set up EGL and the encoder.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || inputSurface == null) {
            return;
        }
        // The surface and context are released from the thread before they are destroyed; then a
        // new pair is made on the same input surface.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        createContextAndSurface(sharedContext);
        // Programs and textures belong to a context, so the frame and text drawers are rebuilt in
        // the new one.
        prepareDrawing(config);
    }

    private void handleFrameAvailable(float[] matrix, long timestampNanos) {
        if (videoEncoder == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        // Drains finished output first, without waiting, so the encoder has room before another
        // frame is queued.
        drainVideo(false);
        // Copied into the reused field, so the message's array is not passed to the drawer.
        System.arraycopy(matrix, 0, transform, 0, 16);
        // CameraCaptureActivity's orientation index (0 portrait, 1 and 2 landscape), as TextOverlay takes it.
        int rotation = orientation;
        fullScreen.drawFrame(textureId, transform, rotation);
        long shown = System.currentTimeMillis() + config.timeOffset;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(shown));
        // Positions scale with density; with density 2 the stamp sits at x = 20, y = 56 and the
        // info text below it at y = 106.
        textOverlay.drawTextMirrored(stamp, (int) (config.density * 10), (int) (config.density * 8 + 40), rotation, false);
        PhotoInfo info = overlayInfo;
        if (info != null && info.text != null && !info.text.isEmpty()) {
            textOverlay.drawTextMirrored(info.text, (int) (config.density * 10), (int) (config.density * 8 + 90), rotation, false);
        }
        // Stamps the frame with the camera's time before the swap hands it to the encoder.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNanos);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private void drainVideo(boolean endOfStream) {
        if (endOfStream) {
            videoEncoder.signalEndOfInputStream();
        }
        // Without end of stream the loop leaves at the first empty poll of up to 10 ms; with it,
        // the loop keeps polling until the buffer flagged as end of stream arrives.
        while (true) {
            int status = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can only be added once the encoder reports its real format. paused
                // marks the video track as added, and the muxer starts here only if the audio
                // track is already added and the muxer is not yet started.
                videoTrackIndex = muxer.addTrack(videoEncoder.getOutputFormat());
                synchronized (trackState) {
                    trackState.setPaused(true);
                    if (trackState.getUploading() && !trackState.getCancelled()) {
                        muxer.start();
                        trackState.setCancelled(true);
                    }
                }
            } else if (status >= 0) {
                ByteBuffer data = videoEncoder.getOutputBuffer(status);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is carried by the output format given to addTrack, so a
                    // size of zero keeps it out of the samples.
                    bufferInfo.size = 0;
                }
                // Samples are written only after the muxer has started; earlier ones are dropped,
                // but their buffers are still released.
                if (bufferInfo.size != 0 && data != null && trackState.getCancelled()) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(videoTrackIndex, data, bufferInfo);
                }
                videoEncoder.releaseOutputBuffer(status, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void handleStopRecording() {
        String path = outputPath;
        boolean written = false;
        try {
            if (audioEncoder != null) {
                // The audio side stops first: its loop stops reading, its remaining output is
                // drained with end of stream, and then it is released.
                trackState.setFinished(false);
                audioEncoder.setRecording(false);
                audioEncoder.drainEncoder(true);
                audioEncoder.stopAndRelease();
            }
            if (videoEncoder != null) {
                drainVideo(true);
            }
            // The file counts as written only if the muxer was started, which is when samples
            // could reach it.
            written = trackState != null && trackState.getCancelled();
        } catch (Exception e) {
            Log.e(TAG, "stop failed: " + e);
        }
        releaseAll();
        // The listener gets the path only when something was written; otherwise the empty file is
        // deleted. With no listener set, the file is left as it is.
        if (path != null && stopListener != null) {
            if (written) {
                stopListener.onRecordingStopped(path);
            } else {
                new File(path).delete();
            }
        }
        outputPath = null;
    }

    private void releaseAll() {
        if (videoEncoder != null) {
            try {
                // stop() can throw if the codec never started; release() runs in either case.
                videoEncoder.stop();
            } catch (Exception ignored) {
                // not started
            }
            videoEncoder.release();
            videoEncoder = null;
        }
        if (muxer != null) {
            try {
                // The muxer is stopped only if it was started, since stopping one that never
                // started is an error.
                if (trackState != null && trackState.getCancelled()) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "muxer stop: " + e);
            }
            muxer.release();
            muxer = null;
        }
        if (fullScreen != null) {
            fullScreen.release(false);
            fullScreen = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before the surface and context are destroyed, and the display
            // is then terminated.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglTerminate(eglDisplay);
        }
        // The handles go back to their NO_ values, so a second call skips the EGL teardown and
        // handleFrameAvailable stops drawing.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        audioEncoder = null;
    }
}
