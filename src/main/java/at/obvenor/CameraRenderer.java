/*
 * Renders the camera preview through OpenGL ES and drives a movie encoder from the same GL thread.
 * onSurfaceCreated builds the full-frame drawer, the external camera texture and its
 * SurfaceTexture, hands that SurfaceTexture to the activity's handler, and prepares the QR overlay
 * and text overlay textures. Each onDrawFrame latches the newest camera image and reconciles the
 * externally set recording flag with the record state, starting, resuming or stopping the encoder
 * as needed. It then forwards the frame to the encoder and draws the camera image, the QR overlay
 * and the date, weekday and time text. Setters such as setPreviewSize, setRecording and
 * applySettings only store values that a later frame picks up.
 */
package at.obvenor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.Lvideo.OverlayRenderer2;
import at.obvenor.Lvideo.PhotoInfo;
import at.obvenor.Lvideo.TextOverlay;
import at.obvenor.Lvideo.TextureMovieEncoder;
import at.obvenor.util.ImageUtils;

import com.google.zxing.WriterException;

import gles.FullFrameRect;
import gles.Texture2dProgram;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import zxing.qrcode.QrCodeEncoder;

class CameraRenderer
        implements GLSurfaceView.Renderer
{
    /**
     * STOPPED means no encoder session is running, ONGOING means the encoder runs with this
     * renderer's context, and RESUMED means the encoder was already recording when the surface was
     * created and still needs the new shared EGL context.
     */
    private static final int RECORD_STOPPED = 0;
    private static final int RECORD_ONGOING = 1;
    private static final int RECORD_RESUMED = 2;

    private CameraCaptureActivity.CameraHandler handler;
    private FullFrameRect eglHelper;
    private final float[] transformMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private TextureMovieEncoder recorder;
    private int cameraTexture;
    private int recordState;
    private boolean recording;
    private int pendingStage;
    private boolean sizeChanged;
    private int previewWidth;
    private int previewHeight;
    private int appliedFilter;
    private int filterMode;
    private Date currentDate;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat weekdayFormat;
    private SimpleDateFormat timeFormat;
    private TextOverlay textOverlay;
    private int overlayTexture;
    private int displayMode = 0;
    private int orientation = 1;
    private int rotation = 0;               // passed to the overlay and text drawing
    private String filename = "default";
    Bitmap qrBitmap;
    private float zoom = 1.0f;
    /**
     * Milliseconds added to the system clock for every drawn time and for the duration check;
     * being static, a value set by applySettings also applies to renderers created later.
     */
    private static long timeOffset;

    private final int maxBitmapBytes = 3 * 1024 * 1024;
    private OverlayRenderer2 overlayRenderer;
    private float density = 0.0f;
    private float scale = 0.0f;
    private String subtitle = "";
    private Bitmap overlayBitmap = null;
    private boolean timestampSet = false;

    public CameraRenderer(CameraCaptureActivity.CameraHandler rh, TextureMovieEncoder tme, float density_) {
        handler = rh;
        recorder = tme;
        // The -1 values are sentinels: with no preview size, onDrawFrame skips drawing, and
        // appliedFilter -1 differs from filterMode 0, so the first drawn frame runs updateFilter.
        cameraTexture = -1;
        recordState = -1;
        recording = false;
        pendingStage = -1;
        sizeChanged = false;
        previewHeight = -1;
        previewWidth = -1;
        appliedFilter = -1;
        filterMode = 0;
        density = density_;
        currentDate = new Date(System.currentTimeMillis() + timeOffset);// date
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        weekdayFormat = new SimpleDateFormat("EEEE     ");
        timeFormat = new SimpleDateFormat("HH:mm:ss    ");
        // All three formats use a fixed GMT+8 zone, so the overlay text does not follow the device
        // time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        weekdayFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }
    public void setDisplayMode(int mode) {
        displayMode = mode;
    }
    public void setRotation(int rot) {
        rotation = rot;
    }
    /**
     * Resetting the preview size to -1 makes onDrawFrame skip drawing until setPreviewSize is
     * called again.
     */
    public void release() {
        if (surfaceTexture != null) {
            Log.d("main", "renderer pausing -- releasing SurfaceTexture");
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (eglHelper != null) {
            eglHelper.release(false);
            eglHelper = null;
        }
        previewWidth = -1;
        previewHeight = -1;
    }
    public void setRecording(boolean isRecording) {
        DebugLog.logError("main", "changeRecordingState: was " + recording + " now " + isRecording);
        recording = isRecording;
    }
    public void setZoom(float zoom) {
        this.zoom = zoom;
        // eglHelper is created in onSurfaceCreated, so this must not be called before the surface
        // exists.
        eglHelper.setZoom(zoom);
    }
    public void setRecordState(int state) {
        recordState = state;
    }
    public void updateFilter() {
        Log.d("main", "Updating filter to " + filterMode);
        Texture2dProgram.ProgramType programType;
        // Set program type
        if (filterMode == 0) {
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
        }
        else {
            // Only mode 0 is defined; any other value ends the frame with an exception.
            throw new RuntimeException("Unknown filter mode " + filterMode);
        }
        // Switch the program if its type differs
        if (programType != eglHelper.getProgram().getProgramType()) {
            eglHelper.changeProgram(new Texture2dProgram(programType));// draw from TEXTURE_EXT(surfaceTexture)
            // The new program has not received the preview size yet, so the size block in
            // onDrawFrame runs on this same frame.
            sizeChanged = true;
        }
        appliedFilter = filterMode;
    }
    public void setPreviewSize(int width, int height)
    {
        Log.d("main", "setCameraPreviewSize");
        previewWidth = width;
        previewHeight = height;
        // The flag lets the next drawn frame pass the new size to the shader program through
        // setTexSize.
        sizeChanged = true;
    }
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d("main", "onSurfaceCreated");
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        // When the encoder is still recording as the surface is recreated, RESUMED makes the next
        // frame give it the new shared context instead of starting a second recording.
        recording = recorder.isRecording();
        if (recording) {
            recordState = RECORD_RESUMED;
        }
        else {
            recordState = RECORD_STOPPED;
        }

        // Set up the full-frame drawer and the SurfaceTexture that receives camera frames.
        eglHelper = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));// default filter
        cameraTexture = eglHelper.createTextureObject();
        surfaceTexture = new SurfaceTexture(cameraTexture);
        handler.sendMessage(handler.obtainMessage(CameraCaptureActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, surfaceTexture));// hand the SurfaceTexture to the activity

        try {
            // If encoding throws, qrBitmap keeps its previous value (null on first creation) and
            // overlayBitmap is left unset.
            qrBitmap = QrCodeEncoder.encodeQrWithCaption(this.filename, this.density);
            overlayBitmap = createLabelBitmap("示例路1号", this.density);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Both overlays take the preview size as it stands now, which is -1 if setPreviewSize has
        // not yet run; scale is that width relative to 1080, e.g. 720 gives about 0.667.
        overlayRenderer = new OverlayRenderer2(previewWidth, previewHeight);
        overlayTexture = overlayRenderer.createTexture(qrBitmap);

        textOverlay = new TextOverlay(previewWidth, previewHeight);
        textOverlay.createTexture();
        scale = previewWidth / 1080.0f;
    }
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.d("main", "onSurfaceChanged " + width + "x" + height);
        GLES20.glViewport(0, 0, width, height);
    }
    @Override
    public void onDrawFrame(GL10 unused)
    {
        // Must run first on the GL thread, because the timestamp, transform matrix and drawing all
        // read the frame this call latches.
        surfaceTexture.updateTexImage();// update the texture
        if (timestampSet == false && surfaceTexture.getTimestamp() != 0L) {
            // The difference between the camera timestamp and System.nanoTime is stored once, on
            // the first frame with a nonzero timestamp, in the encoder's static clockOffsetNanos.
            TextureMovieEncoder.clockOffsetNanos = surfaceTexture.getTimestamp() - System.nanoTime();
            timestampSet = true;
        }

        if (recording)                  // The start/stop/ resume of encoder is controlled by recording state
        {
            switch (recordState)
            {
                case RECORD_RESUMED: {
                    Log.d("main", "RESUME recording");
                    recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                    recordState = RECORD_ONGOING;// transfer to RECORD_ONGOING
                    break;
                }

                case RECORD_STOPPED: {
                    // The encoder always gets a fixed 1280x720 size regardless of the preview
                    // size, plus the current zoom, time offset and density.
                    Log.d("main", "START recording");
                    // Start the encoder with the current EGL context.
                    recorder.startRecording(new TextureMovieEncoder.EncoderConfig(
                            1280,
                            720,
                            maxBitmapBytes,
                            EGL14.eglGetCurrentContext(),
                            zoom,
                            timeOffset,
                            density));
                    try
                    {
                        // The QR code is rebuilt at each start so it shows any filename applied
                        // through applySettings since the surface was created.
                        qrBitmap = QrCodeEncoder.encodeQrWithCaption(filename, density);            // with filename
                        overlayTexture = overlayRenderer.createTexture(qrBitmap);
                    }
                    catch (WriterException e)
                    {
                        e.printStackTrace();
                    }
                    recordState = RECORD_ONGOING;// transfer to RECORD_ONGOING
                    break;
                }

                case RECORD_ONGOING:
                    break;
                default: {
                    // Only the three record states are valid here; any other value throws.
                    throw new RuntimeException("unknown status " + recordState);
                }
            }
        }
        else
        {
            switch (recordState)
            {
                case RECORD_ONGOING:
                case RECORD_RESUMED: {
                    DebugLog.logError("main", "STOP recording");
                    // Both ONGOING and RESUMED stop the encoder, so turning recording off before a
                    // resume completes still ends the session.
                    recorder.stopRecording();
                    recordState = RECORD_STOPPED;
                    break;
                }
                case RECORD_STOPPED:
                    break;
                default: {
                    throw new RuntimeException("unknown status " + recordState);
                }
            }
        }
        // Pass the camera frame to the encoder.
        recorder.setTextureId(cameraTexture);
        // The frame goes to the encoder every time, even when not recording and before the preview
        // size is known.
        recorder.onFrameAvailable(surfaceTexture);

        //
        // Draw the video frame.
        //
        if (previewWidth <= 0 || previewHeight <= 0)
        {
            // The encoder has already received this frame; only on-screen drawing is skipped.
            Log.i("main", "Drawing before incoming texture size set; skipping");
            return;
        }
        if (appliedFilter != filterMode) // filter mode changed
        {
            updateFilter();
        }
        if (sizeChanged)
        {
            eglHelper.getProgram().setTexSize(previewWidth, previewHeight);// pass the preview size to the program
            sizeChanged = false;
        }
        surfaceTexture.getTransformMatrix(transformMatrix);
        // The SurfaceTexture's matrix maps the camera image's orientation and crop onto the
        // full-frame quad.
        eglHelper.drawFrame(cameraTexture, transformMatrix, 0);// draw the camera frame to the screen

        // Drawn after the camera frame so the QR code lies on top of it.
        overlayRenderer.drawByOrientation(overlayTexture, rotation);
        long timestamp = System.currentTimeMillis() + timeOffset;
        // Uses the same offset clock as the displayed time, measured from the activity's
        // recordStartTime.
        long duration = timestamp - CameraCaptureActivity.recordStartTime;
        // 180000 ms is 3 minutes. Past that, FINISH_ACTIVITY is sent on every frame, not just once.
        if(duration > 180000L){
            handler.sendEmptyMessage(CameraCaptureActivity.CameraHandler.FINISH_ACTIVITY);
        }

        currentDate.setTime(timestamp);
        // Positions scale with density: with density 3 the time goes to (430, 114), the weekday to
        // (290, 114), and the date to x 290 at a fixed y of 50.
        textOverlay.drawText(timeFormat.format(currentDate), (int)(density*10+400), (int)(density*8+90),rotation,false);
        textOverlay.drawText(weekdayFormat.format(currentDate), (int)(density*10+260), (int)(density*8+90),rotation,false);
        textOverlay.drawText(dateFormat.format(currentDate), (int)(density*10+260), 50,rotation,false);
    }
    private Bitmap createLabelBitmap(String text, float density) {
        // The label is the screen width minus 10 dp, and 24 dp high; e.g. density 2 on a
        // 1080-pixel screen gives 1060x48.
        int Width = ImageUtils.getScreenWidth(MyApplication.getActivity().getApplicationContext()) - (int)(10 * density);
        float size = density * 24;
        int Height = (int) size;
        Bitmap bitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Every pixel is set to fully transparent so only the icon and text show over the video.
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                pixels[y * w + x] = 0x00000000;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        // The icon is scaled to a square as high as the label and drawn at the left edge; the text
        // starts at x = size, just right of it.
        Bitmap newBitmap_1 = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(MyApplication.getActivity().getResources(),
                        R.drawable.position), Height, Height,  false);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(newBitmap_1, 0, 0, paint);

        paint.setAntiAlias(true);// 设置抗锯齿
        paint.setShadowLayer(3, 1, 1, Color.DKGRAY);// 设置阴影
        paint.setTextSize(40);
        paint.setColor(Color.WHITE);
        // The baseline is 35 + (size - 40) / 2, so with size 48 it sits at y 39, roughly centring
        // the 40-pixel text.
        canvas.drawText(text, size, 35 + (size - 40) / 2, paint);
        canvas.save();
        canvas.restore();
        return bitmap;
    }
    public void applySettings(PhotoInfo photoInfo) {
        filename = photoInfo.label;
        // endTime becomes the static clock offset, shifting every time drawn and the duration
        // check of all renderers.
        timeOffset = photoInfo.endTime;
        subtitle = photoInfo.text;
        recorder.setOverlayInfo(photoInfo);
    }
    public TextureMovieEncoder getRecorder() {
        return recorder;
    }
}
