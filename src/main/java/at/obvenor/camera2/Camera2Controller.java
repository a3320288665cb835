/*
 * Drives one Camera2 device that feeds a SurfaceTexture preview and a JPEG ImageReader, and turns
 * each still into a watermarked photo that is saved to the camera folder and posted to a server.
 * An open call first picks sizes from the camera's stream configuration map and then opens the
 * device. The device callback builds a session with both surfaces and starts a repeating request,
 * whose autofocus states drive the focus listener. takePicture queues a Place and fires a still
 * capture, and the reader callback queues the JPEG bytes. A single-thread executor pairs the two
 * queues in order, then crops, rotates, watermarks, saves and uploads each frame; onImageData
 * feeds raw pixels into the same save path. A main-looper Handler carries results, toasts and
 * delayed focus resets back to the UI thread using integer message codes.
 */
package at.obvenor.camera2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.Lvideo.PhotoSaver;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import opencvjni.MyJni;

import org.apache.http.Header;

import zxing.qrcode.QrCodeEncoder;

/**
 * Most fields are written by the open calls and session callbacks on the main looper and read
 * later by the executor thread while frames are processed, so their values reflect the most recent
 * open.
 */
public class Camera2Controller {
    private Context context;
    private Handler handler;
    private WeakReference<Activity> activityRef;
    /**
     * A single worker thread runs queued frames one at a time in submission order, which keeps
     * pendingFrames and pendingJpegBytes paired. Once release shuts it down, a later execute call
     * is rejected.
     */
    private ExecutorService executor;
    private SimpleDateFormat dateFormat;
    /**
     * Capabilities of the first AVC encoder found, or null when there is none; in that case
     * isSizeSupportedByAvc accepts every size.
     */
    private MediaCodecInfo.CodecCapabilities avcCapabilities;
    private Typeface labelTypeface;
    private Typeface watermarkTypeface;

    private CameraManager cameraManager;
    private CameraCharacteristics cameraCharacteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Preview request shared by the repeating request, zoom, flash and focus code. Each of them
     * mutates this builder and resubmits it, so a setting made by one carries into the next
     * resubmit.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession.CaptureCallback captureCallback;
    private ImageReader imageReader;
    private Size requestedSize;
    private Size previewSize;
    private SurfaceTexture surfaceTexture;

    /**
     * Facing used by the next open call. switchCamera toggles it, and onTouchZoom and both rotate
     * methods read it.
     */
    private int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    private String cameraId = "";

    private int viewWidth = 0;
    private int viewHeight = 0;

    private float density = 0;

    /**
     * When true, chooseImageSize and choosePreviewSize take sizes matching the view's aspect ratio
     * and processPendingFrame skips cropping. When false, fallback sizes are used and each decoded
     * frame is cropped to the view ratio.
     */
    private boolean sizeMatched = false;
    /**
     * TEMPLATE_PREVIEW also gets a target FPS range in onConfigured; TEMPLATE_RECORD does not.
     */
    private int templateType = CameraDevice.TEMPLATE_PREVIEW;
    private int orientation = 0;
    /**
     * Preview sizes below 300,000 pixels are ignored, and 1,000,000 pixels separates the small
     * capture mode from the ratio capture mode.
     */
    private final int maxPreviewPixels = 1000000;
    private final int minPreviewPixels = 300000;
    /**
     * JPEG size for the ImageReader. openCameraForPreview replaces it through chooseImageSize, and
     * openCameraForCapture replaces it with previewSize.
     */
    private Size captureSize = new Size(1920, 1080);
    private int rotationDegrees = 0;

    /**
     * modeDefault keeps JPEG sizes between 500,000 and 2,500,000 pixels; modeLarge keeps those of
     * at least 2,500,000.
     */
    private final int maxJpegPixels = 2500000;
    private final int minJpegPixels = 500000;

    /**
     * Mode codes passed to the open calls. chooseImageSize and hasMatchingSize act on modeDefault
     * and modeLarge, and chooseCaptureSize acts on modeSmall and modeRatio.
     */
    private final int modeDefault = 0;
    private final int modeSmall = 1;
    private final int modeLarge = 2;
    private final int modeRatio = 3;
    private final int modeFull = 4;
    private final int modeSpecial = 5;

    /**
     * takePicture adds the Place on the caller's thread and the reader callback adds the JPEG on
     * the main looper. The executor removes one of each per frame, so an add to one queue without
     * the matching add to the other shifts every later pairing.
     */
    private Queue<Place> pendingFrames = new ConcurrentLinkedQueue<>();
    private Queue<byte[]> pendingJpegBytes = new ConcurrentLinkedQueue<>();

    private final String mimeType = "video/avc";

    private PreviewListener previewListener;
    private CaptureListener captureListener;

    private float lastTouchDistance = 0f;
    private float zoomStep = 1f;
    /**
     * Zoom values use applyZoom's units: 0 is the full sensor area and maxZoom is the tightest
     * crop the device reports.
     */
    private float maxZoom = 0;
    private float currentZoom = 0;

    /**
     * Starts at -1 so the first AF state reported is dispatched; after that only changes are
     * handled.
     */
    private int lastAfState = -1;
    /**
     * Delay after a tap before message 5 restores continuous autofocus.
     */
    private final int focusTimeoutMs = 4 * 1000;
    private Rect activeArraySize;
    private MeteringRectangle[] meteringRegions = new MeteringRectangle[]{new MeteringRectangle(0, 0, 0, 0, 0)};
    private MeteringRegionMapper meteringHelper;
    private FocusListener focusListener;

    /**
     * Torch state, reapplied whenever a session is configured and on every still capture.
     */
    private boolean flashOn = false;
    private boolean batchMode = false;

    private int hardwareLevel = 0;

    private Range<Long> exposureTimeRange;

    private long startTimeMillis = 0;

    private boolean previewStarted = false;

    public Camera2Controller(Activity activity) {
        // The activity is held only weakly; message 2 checks it and drops the dialog if the
        // activity has been collected.
        activityRef = new WeakReference<>(activity);
        context = activity;
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so listener calls, toasts and the dialog run on the UI thread
        // whichever thread sends the message. Codes: 0 photo saved with its path, 1 toast with a
        // string resource id in obj, 2 failure dialog for a file name, 3 hide focus UI, 4 focus
        // success, 5 restore continuous AF.
        handler = new Handler(Looper.getMainLooper()) {
            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        if (captureListener != null) {
                            captureListener.onPhotoSaved((String) msg.obj);
                        }
                        break;
                    case 1:
                        ToastUtil.showToast(context, (int) msg.obj, Toast.LENGTH_SHORT);
                        break;
                    case 2:
                        Activity activity = activityRef.get();
                        if (activity == null) {
                            break;
                        }
                        try {
                            String fileName = (String) msg.obj;
                            LoadingDialog loadingDialog = new LoadingDialog(activity, activity.getString(R.string.upload_failed), PhotoSaver.getErrorMessage(activity, fileName), null, true);
                            loadingDialog.show();
                        } catch (Exception e) {

                        }
                        break;
                    case 3://隐藏对焦框
                        if (focusListener != null) {
                            focusListener.hideFocusUi();
                        }
                        break;
                    case 4://对焦成功
                        if (focusListener != null) {
                            focusListener.onFocusResult(true);
                        }
                        break;
                    case 5://重置为自动对焦模式
                        Log.e("reset", "重置为自动对焦模式");

                        // This message is posted four seconds after a tap, and the camera may have
                        // closed in the meantime, so the code stops if any piece is gone. An
                        // IllegalStateException from a closed session is swallowed.
                        if (captureSession == null || requestBuilder == null || captureCallback == null || handler == null) {
                            break;
                        }

                        // Puts back the continuous-picture AF, auto exposure and idle trigger that
                        // focusAt replaced with single-shot AF and a START trigger.
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        try {
                            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {

                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Used to build file names. The zone is fixed to GMT+8 so that names do not depend on the
        // device's time zone.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        density = ImageUtils.getDensity(context);

        avcCapabilities = findAvcEncoderCapabilities();

        labelTypeface = Typeface.createFromAsset(context.getAssets(), "DroidSans.ttf");
        // watermarkTypeface is the font drawWatermark paints with.
        watermarkTypeface = Typeface.createFromAsset(MyApplication.getContext().getAssets(), "DroidSansFallback.ttf");
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void openCameraForPreview(int width, int height, int mode) {
        viewWidth = width;
        viewHeight = height;
        templateType = CameraDevice.TEMPLATE_PREVIEW;

        if (cameraManager == null) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
        if (cameraManager == null) {
            return;
        }
        String[] cameraIds;
        try {
            cameraManager.getCameraIdList();
            cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {

                cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                // Cameras that report no facing are skipped.
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == null) {
                    continue;
                }
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                    activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                    SizeF physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    Size pixelArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

                    exposureTimeRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

                    float ratio = (float) height / width;

                    // sizeMatched has to be set before chooseImageSize, which reads it to decide
                    // between ratio-matched and fallback JPEG sizes.
                    sizeMatched = hasSizeMatchingRatio(ratio, mode) && hasMatchingSize(ratio, mode);

                    chooseImageSize(width, height, mode);//图片的最大分辨率

                    // This must run after chooseImageSize, because it reads captureSize to find a
                    // preview of the same shape when no ratio match exists.
                    choosePreviewSize(width, height);//初始预览分辨率

                    // getFpsRange reads cameraId later.
                    cameraId = id;
                    cameraManager.openCamera(id, new CameraStateCallback(), handler);

                    return;
                }
            }
        } catch (CameraAccessException e) {
            ToastUtil.showToast(context, R.string.camera_open_error, Toast.LENGTH_SHORT);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void openCameraForCapture(int width, int height, int mode) {
        viewWidth = width;
        viewHeight = height;
        templateType = CameraDevice.TEMPLATE_RECORD;

        if (cameraManager == null) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
        if (cameraManager == null) {
            return;
        }
        String[] cameraIds;
        try {
            cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {

                cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == null) {
                    continue;
                }
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                    activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                    chooseCaptureSize(width, height, mode);

                    captureSize = previewSize;

                    cameraId = id;
                    cameraManager.openCamera(id, new CameraStateCallback(), handler);

                    return;
                }
            }
        } catch (CameraAccessException e) {
            ToastUtil.showToast(context, R.string.camera_open_error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Closes only the device; captureSession and imageReader are left as they are. Clearing
     * previewStarted lets the next session's first frame call startPreview again. Clearing
     * previewSize makes createPreviewSession return early until an open call picks a new size.
     */
    public void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        previewStarted = false;
        previewSize = null;
    }

    /**
     * Closes session, device and reader, and shuts down the executor. Tasks already submitted
     * still run, but scheduleProcessing or onImageData after this is rejected. Only pending
     * message 4 is removed from the handler.
     */
    public void release() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (handler != null) {
            handler.removeMessages(4);
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Only flips the stored facing; a close and a new open call are needed for the switch to take
     * effect.
     */
    public void switchCamera() {
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
        } else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        }
    }

    public int getLensFacing() {
        return lensFacing;
    }

    /**
     * Uses torch mode, so the light stays on through preview. If there is no session yet it
     * returns before storing the flag, and the value is not applied when a session is configured
     * later.
     */
    public void setFlashEnabled(boolean enabled) {
        if (requestBuilder == null || captureSession == null) {
            return;
        }
        flashOn = enabled;
        if (enabled) {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);

            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);

            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the Place first, then captures one still into the ImageReader; ImageAvailableHandler
     * queues the JPEG and schedules processing, which pairs the heads of both queues. It returns
     * without queuing if there is no device or session. If a CameraAccessException occurs, the
     * Place is removed again so the queues stay aligned.
     */
    public void takePicture(Place place) {
        if (cameraDevice == null || captureSession == null) {
            return;
        }

        pendingFrames.add(place);

        // Also stored in a field; processing reads the value from the Place.
        orientation = place.getType();

        try {
            CaptureRequest.Builder captureRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Targeting the reader surface is accepted only because createPreviewSession
            // configured the session with that surface.
            captureRequest.addTarget(imageReader.getSurface());
            captureRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Copies the preview's crop region so the current zoom also applies to the still.
            Rect cropRegion = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            captureRequest.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

            captureRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getFpsRange());

            int aeMode = flashOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF;
            captureRequest.set(CaptureRequest.FLASH_MODE, aeMode);

            //停止预览
            captureSession.stopRepeating();
            // The repeating preview is stopped for the still and restarted in onCaptureCompleted.
            // With a null handler, the callback runs on the looper of the thread that called
            // takePicture.
            captureSession.capture(captureRequest.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    try {
                        //重启预览
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            pendingFrames.remove(place);
        }
    }

    /**
     * Called from onOpened. Sizes the SurfaceTexture buffer to previewSize and replaces the
     * ImageReader with one of captureSize. Builds the repeating request on the preview surface
     * only, and configures the session with both surfaces so takePicture can target the reader
     * later. Returns early if either size is null, for example after closeCamera cleared
     * previewSize.
     */
    private void createPreviewSession() {
        if (previewSize == null || captureSize == null) {
            return;
        }

        try {
            if (surfaceTexture == null) {
                // This RuntimeException is not among the exceptions caught below, so it propagates
                // out of onOpened. setSurfaceTexture has to be called before an open call.
                throw new RuntimeException("surfaceTexture is null");
            } else {
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }

            if (imageReader != null) {
                imageReader.close();
            }
            // maxImages is 1, so a new image can be acquired only after the previous one is
            // closed; ImageAvailableHandler closes each image right after copying its bytes.
            imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new ImageAvailableHandler(), handler);
            Surface surface = new Surface(surfaceTexture);

            requestBuilder = cameraDevice.createCaptureRequest(templateType);
            requestBuilder.addTarget(surface);

            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(surface);
            surfaces.add(imageReader.getSurface());

            // With a null handler, session callbacks use the current thread's looper. That is the
            // main looper here, because onOpened is delivered on handler.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device can be closed between the configure request and this callback; in
                    // that case the session is not stored.
                    if (cameraDevice == null) {
                        return;
                    }

                    captureSession = session;

                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                    if (templateType == CameraDevice.TEMPLATE_PREVIEW) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getFpsRange());
                    }

                    int mode = flashOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF;
                    requestBuilder.set(CaptureRequest.FLASH_MODE, mode);

                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

                    try {
                        // Created once per session and reused by every later setRepeatingRequest,
                        // so AF tracking and the startPreview notice keep working after zoom,
                        // flash and focus changes.
                        captureCallback = new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                                super.onCaptureStarted(session, request, timestamp, frameNumber);

                                // Fires startPreview only for the first frame after an open;
                                // closeCamera resets the flag.
                                if (previewListener != null && !previewStarted) {
                                    previewStarted = true;
                                    previewListener.startPreview();
                                }
                            }

                            @Override
                            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
                                super.onCaptureProgressed(session, request, partialResult);
                                handleAfState(partialResult);
                            }

                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);
                                handleAfState(result);
                            }
                        };
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    ToastUtil.showToast(context, R.string.create_session_failed, Toast.LENGTH_SHORT);
                }
            }, null);
        } catch (IllegalArgumentException | IllegalStateException | CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ranges for cameraId fresh from the manager. The first range listed is taken as is.
     * A later range replaces it only if its lower bound is at most 15 and it spans more. Example:
     * [15,15], [7,30], [30,30] starts with [15,15] (span 0); [7,30] has lower 7 and span 23, so it
     * wins; [30,30] is skipped for its lower bound of 30. Result: [7,30].
     */
    private Range<Integer> getFpsRange() {
        CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics camCharacteristics = null;
        try {
            camCharacteristics = camManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Range<Integer> result = null;
        Range<Integer>[] ranges = camCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        for (Range<Integer> range : ranges) {
            if (result == null) {
                result = range;
            } else {
                if (range.getLower().intValue() <= 15) {
                    if (range.getUpper() - range.getLower() > result.getUpper() - result.getLower()) {
                        result = range;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Receives both partial and total results, so states are deduplicated through lastAfState and
     * each listener call happens once per change. On a focused state, any pending hide (message 3)
     * is cancelled and posted again 200 ms later, so the focus box stays visible briefly after
     * success. Unfocused states report failure without posting a hide.
     */
    private void handleAfState(CaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

        if (afState != null && lastAfState != afState) {
            lastAfState = afState;

            switch (afState) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    Log.e("AF", "隐藏对焦UI");
                    if (focusListener != null)
                        focusListener.hideFocusUi();
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    Log.e("AF", "自动对焦");
                    if (focusListener != null)
                        focusListener.onAutoFocusStart();
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    Log.e("AF", "对焦成功");
                    handler.removeMessages(3);
                    if (focusListener != null)
                        focusListener.onFocusResult(true);
                    handler.sendEmptyMessageDelayed(3, 200);
                    break;
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    Log.e("AF", "手动对焦");
                    break;
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED://对焦成功
                    Log.e("AF", "对焦成功");
                    handler.removeMessages(3);
                    if (focusListener != null)
                        focusListener.onFocusResult(true);
                    handler.sendEmptyMessageDelayed(3, 200);

                    break;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED://对焦失败

                    Log.e("AF", "对焦失败");
                    if (focusListener != null)
                        focusListener.onFocusResult(false);

                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    Log.e("AF", "对焦失败");
                    if (focusListener != null)
                        focusListener.onFocusResult(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pinch zoom, for the back camera only. On each move the finger distance is compared with the
     * last reference distance. A change larger than currentZoom*9/maxZoom + 1 pixels steps
     * currentZoom by maxZoom*0.02 and resets the reference. Example with maxZoom 4: the step is
     * 0.08, and the threshold is 1 px at zoom 0 and 10 px at zoom 4, so zoom moves slower as it
     * deepens. applyZoom clamps what it applies to 0..maxZoom.
     */
    public void onTouchZoom(MotionEvent event) {

        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The second finger going down sets the starting distance for the following moves.
                lastTouchDistance = getPinchDistance(event);

                break;
            case MotionEvent.ACTION_MOVE:

                float newDist = getPinchDistance(event);

                if (newDist - lastTouchDistance > (currentZoom * 9 / maxZoom) + 1) {
                    if (currentZoom < maxZoom) {
                        currentZoom = (currentZoom + maxZoom * 0.2f / 10);
                    }
                    applyZoom(currentZoom);
                    Log.e("zoomIn", String.valueOf(currentZoom));
                    lastTouchDistance = newDist;
                } else if (lastTouchDistance - newDist > (currentZoom * 9 / maxZoom) + 1) {
                    if (currentZoom > 0) {
                        currentZoom = (currentZoom - maxZoom * 0.2f / 10);
                    }
                    applyZoom(currentZoom);
                    Log.e("zoomOut", String.valueOf(currentZoom));
                    lastTouchDistance = newDist;
                }
                break;
        }
    }

    /**
     * x and y are the touch point; left and top are the view's offset, and touches outside the
     * viewWidth×viewHeight box at that offset are ignored. Message 5 is scheduled four seconds out
     * and any earlier one cancelled, so repeated taps extend the manual-focus window. The metering
     * rectangles are computed from x and y as passed, against a view-sized rectangle.
     */
    public void focusAt(float x, float y, int left, int top) {
        if (x < left || x > (left + viewWidth) || y < top || y > top + viewHeight) return;

        if (requestBuilder == null || captureSession == null) return;

        //重置
        handler.removeMessages(5);
        if (focusListener != null) {
            focusListener.onFocusReset();
        }
        handler.sendEmptyMessageDelayed(5, focusTimeoutMs);

        meteringHelper = new MeteringRegionMapper(cameraCharacteristics, new Rect(0, 0, viewWidth, viewHeight));
        MeteringRectangle[] AfRectangle = {meteringHelper.computeMeteringRectangle(x, y, true)};
        MeteringRectangle[] AeRectangle = {meteringHelper.computeMeteringRectangle(x, y, false)};

        // Switches to single-shot AF on the tapped regions. The repeating request carries the IDLE
        // trigger, and START goes out in one separate capture, so the trigger is sent once rather
        // than with every repeating frame.
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, AeRectangle);
        MeteringRectangle[] meteringRectangles = requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS);
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, AfRectangle);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            return;
        }

        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

        try {
            captureSession.capture(requestBuilder.build(), null, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Interpolates the crop linearly between the full active array (0) and the array divided by
     * maxZoom (maxZoom), keeping it centred. Example: a 4000×3000 array with maxZoom 4 gives a
     * minimum of 1000×750. At 2, cropW = 3000*2/4 = 1500 and cropH = 1125, giving the rect (750,
     * 562, 3250, 2438), about 2500×1876.
     */
    private void applyZoom(float newZoomRation) {

        if (requestBuilder == null || captureSession == null) return;

        float zoomRatio = newZoomRation;
        if (zoomRatio < 0) {
            zoomRatio = 0;
        } else if (zoomRatio > maxZoom) {
            zoomRatio = maxZoom;
        }

        int minW = (int) (activeArraySize.width() / maxZoom);
        int minH = (int) (activeArraySize.height() / maxZoom);

        int difW = activeArraySize.width() - minW;
        int difH = activeArraySize.height() - minH;

        int cropW = (int) (difW * zoomRatio / maxZoom);
        int cropH = (int) (difH * zoomRatio / maxZoom);

        Rect zoomRect = new Rect(cropW / 2, cropH / 2, activeArraySize.width() - cropW / 2, activeArraySize.height() - cropH / 2);

        Log.e("zoomRect", String.valueOf(zoomRect));

        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on handler, because openCamera is passed it. onOpened stores the device and builds
     * the session immediately.
     */
    class CameraStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;

            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            ToastUtil.showToast(context, "open camera error " + error, Toast.LENGTH_SHORT);
            // The device is closed here only for error code 4; for other codes only the toast is
            // shown.
            if (error == 4) {
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
            }
        }
    }

    /**
     * True when any JPEG output exceeds 2,500,000 pixels. Returns false before an open call has
     * set cameraCharacteristics.
     */
    public boolean hasLargeOutputSize() {
        if (cameraCharacteristics == null) {
            return false;
        }
        boolean hasLarge = false;

        StreamConfigurationMap config = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (config != null) {
            Size[] sizes = config.getOutputSizes(ImageFormat.JPEG);
            for (Size imgSize : sizes) {
                imgSize.getWidth();
                imgSize.getHeight();
                if (imgSize.getWidth() * imgSize.getHeight() > maxJpegPixels) {
                    hasLarge = true;
                }
            }
        }

        return hasLarge;
    }

    /**
     * True when any SurfaceTexture size that the AVC encoder accepts has at least 1,000,000
     * pixels. It needs cameraCharacteristics from an earlier open call.
     */
    public boolean hasLargePreviewSize(float ratio) {
        StreamConfigurationMap config = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        boolean hasLarge = false;

        if (config != null) {
            Size[] sizes = config.getOutputSizes(SurfaceTexture.class);
            for (Size size : sizes) {
                if (!isSizeSupportedByAvc(size)) {
                    continue;
                }
                if (size.getWidth() * size.getHeight() >= maxPreviewPixels) {
                    hasLarge = true;
                }
            }
        }

        return hasLarge;
    }

    /**
     * True when any preview size of at least 300,000 pixels has a width/height within 0.1 of
     * ratio.
     */
    private boolean hasSizeMatchingRatio(float ratio, int mode) {
        StreamConfigurationMap config = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (config != null) {
            Size[] picSizes = config.getOutputSizes(SurfaceTexture.class);
            for (Size imgSize : picSizes) {
                if (imgSize.getWidth() * imgSize.getHeight() < minPreviewPixels) {
                    continue;
                }
                if (Math.abs((float) imgSize.getWidth() / imgSize.getHeight() - ratio) < 0.1f) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same filters as chooseImageSize, so sizeMatched becomes true only when
     * chooseImageSize will find a ratio match. modeLarge considers JPEG sizes of at least
     * 2,500,000 pixels, modeDefault those from 500,000 to 2,500,000. Any other mode returns false.
     */
    private boolean hasMatchingSize(float ratio, int mode) {
        StreamConfigurationMap config = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (config != null) {
            Size[] picSizes = config.getOutputSizes(ImageFormat.JPEG);
            if (mode == modeLarge) {
                for (Size imgSize : picSizes) {
                    if (imgSize.getWidth() * imgSize.getHeight() < maxJpegPixels) {
                        continue;
                    }
                    if (Math.abs((float) imgSize.getWidth() / imgSize.getHeight() - ratio) < 0.1f) {
                        return true;
                    }
                }
            } else if (mode == modeDefault) {
                for (Size imgSize : picSizes) {
                    if (imgSize.getWidth() * imgSize.getHeight() > maxJpegPixels) {
                        continue;
                    }

                    if (imgSize.getWidth() * imgSize.getHeight() < minJpegPixels) {
                        continue;
                    }

                    if (Math.abs((float) imgSize.getWidth() / imgSize.getHeight() - ratio) < 0.1f) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Picks the preview size, using ratioMatch when sizeMatched is true and imgRatioMatch
     * otherwise. Only sizes of at least 300,000 pixels are considered.
     */
    private void choosePreviewSize(int viewWidth, int viewHeight) {
        float ratio = (float) viewHeight / viewWidth;

        float captureRatio = (float) captureSize.getWidth() / captureSize.getHeight();

        StreamConfigurationMap config = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (config == null) return;

        Size imgRatioMatch = new Size(0, 0);
        Size ratioMatch = new Size(0, 0);
        Size[] previewSizes = config.getOutputSizes(SurfaceTexture.class);
        for (Size previewSize : previewSizes) {
            if (previewSize.getWidth() * previewSize.getHeight() < minPreviewPixels) {
                continue;
            }
            float thisRatio = (float) previewSize.getWidth() / previewSize.getHeight();
            if (Math.abs(thisRatio - ratio) < 0.1f) {
                // Among sizes within 0.1 of the view ratio, keeps the one whose width is closest
                // to viewHeight, since a landscape sensor width lines up with a portrait view
                // height.
                if (ratioMatch.getWidth() == 0 || Math.abs(previewSize.getWidth() - viewHeight) < Math.abs(ratioMatch.getWidth() - viewHeight)) {
                    ratioMatch = previewSize;
                }
            }
            // imgRatioMatch starts at 0×0, so its distance is viewHeight, and a candidate must be
            // strictly closer than that. Example: viewHeight 1920 with 1920×1080, 1280×720 and
            // 3840×2160 all matching the capture shape gives distances 0, 640 and 1920; 1920×1080
            // wins, and 3840×2160 alone would not beat the initial value.
            if (Math.abs(previewSize.getWidth() - viewHeight) < Math.abs(imgRatioMatch.getWidth() - viewHeight)
                    && Math.abs(thisRatio - captureRatio) < 0.1f) {
                imgRatioMatch = previewSize;
            }
        }

        // When sizeMatched is set, ratioMatch is used even if it stayed 0×0; the log marks that
        // case.
        if (sizeMatched) {
            if (ratioMatch.getWidth() == 0) {
                if (activityRef.get() != null) {
                    Log.e("previewSize", "预览分辨率异常");
                }
            }
            previewSize = ratioMatch;
        } else {
            previewSize = imgRatioMatch;
        }
    }

    /**
     * Picks previewSize from SurfaceTexture sizes and derives sizeMatched from the result, unlike
     * the preview path, where sizeMatched is set beforehand. The ratio-matched size is the widest
     * one within 0.1 of the view ratio. The fallback is the widest size, or the tallest when the
     * ratio is exactly 1.
     */
    private void chooseCaptureSize(int width, int height, int mode) {
        float ratio = (float) height / width;

        StreamConfigurationMap config = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (config == null) return;

        Size imgRatioMatch = new Size(0, 0);
        Size ratioMatch = new Size(0, 0);
        Size[] previewSizes = config.getOutputSizes(SurfaceTexture.class);
        if (mode == modeRatio) {
            for (Size previewSize : previewSizes) {
                // Ratio mode accepts only sizes of at least 1,000,000 pixels that the AVC encoder
                // supports.
                if (!isSizeSupportedByAvc(previewSize)) {
                    continue;
                }
                if (previewSize.getWidth() * previewSize.getHeight() < maxPreviewPixels) {
                    continue;
                }

                float thisRatio = (float) previewSize.getWidth() / previewSize.getHeight();
                if (Math.abs(thisRatio - ratio) < 0.1f) {
                    if (previewSize.getWidth() > ratioMatch.getWidth()) {
                        ratioMatch = previewSize;
                    }
                }
                if (ratio == 1) {
                    if (previewSize.getHeight() > imgRatioMatch.getHeight()) {
                        imgRatioMatch = previewSize;
                    }
                } else {
                    if (previewSize.getWidth() > imgRatioMatch.getWidth()) {
                        imgRatioMatch = previewSize;
                    }
                }
            }
        } else if (mode == modeSmall) {
            // Small mode accepts sizes from 300,000 to 1,000,000 pixels and does not check the
            // encoder.
            for (Size previewSize : previewSizes) {
                if (previewSize.getWidth() * previewSize.getHeight() > maxPreviewPixels) {
                    continue;
                }

                if (previewSize.getWidth() * previewSize.getHeight() < minPreviewPixels) {
                    continue;
                }

                float thisRatio = (float) previewSize.getWidth() / previewSize.getHeight();
                if (Math.abs(thisRatio - ratio) < 0.1f) {
                    if (previewSize.getWidth() > ratioMatch.getWidth()) {
                        ratioMatch = previewSize;
                    }
                }
                if (ratio == 1) {
                    if (previewSize.getHeight() > imgRatioMatch.getHeight()) {
                        imgRatioMatch = previewSize;
                    }
                } else {
                    if (previewSize.getWidth() > imgRatioMatch.getWidth()) {
                        imgRatioMatch = previewSize;
                    }
                }
            }
        }

        if (ratioMatch.getWidth() != 0) {
            previewSize = ratioMatch;
            sizeMatched = true;
        } else {
            previewSize = imgRatioMatch;
            sizeMatched = false;
        }
    }

    //get max captureSize
    private void chooseImageSize(int width, int height, int mode) {
        // In modeLarge it considers sizes of at least 2,500,000 pixels, and in modeDefault sizes
        // from 500,000 to 2,500,000. The ratio match is the widest size within 0.1 of the view
        // ratio; the fallback is the tallest size of any shape.
        float ratio = (float) height / width;

        StreamConfigurationMap config = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (config == null) return;

        Size imgRatioMatch = new Size(0, 0);
        Size ratioMatch = new Size(0, 0);
        Size[] picSizes = config.getOutputSizes(ImageFormat.JPEG);
        if (mode == modeLarge) {
            for (Size imgSize : picSizes) {
                if (imgSize.getWidth() * imgSize.getHeight() < maxJpegPixels) {
                    continue;
                }

                float thisRatio = (float) imgSize.getWidth() / imgSize.getHeight();
                if (Math.abs(thisRatio - ratio) < 0.1f) {
                    if (ratioMatch.getWidth() == 0 || imgSize.getWidth() > ratioMatch.getWidth()) {
                        ratioMatch = imgSize;
                    }
                }
                if (imgRatioMatch.getWidth() == 0 || imgSize.getHeight() > imgRatioMatch.getHeight()) {
                    imgRatioMatch = imgSize;
                }
            }
        } else if (mode == modeDefault) {
            for (Size imgSize : picSizes) {
                if (imgSize.getWidth() * imgSize.getHeight() > maxJpegPixels) {
                    continue;
                }

                if (imgSize.getWidth() * imgSize.getHeight() < minJpegPixels) {
                    continue;
                }

                float thisRatio = (float) imgSize.getWidth() / imgSize.getHeight();
                if (Math.abs(thisRatio - ratio) < 0.1f) {
                    if (ratioMatch.getWidth() == 0 || imgSize.getWidth() > ratioMatch.getWidth()) {
                        ratioMatch = imgSize;
                    }
                }
                if (imgRatioMatch.getWidth() == 0 || imgSize.getHeight() > imgRatioMatch.getHeight()) {
                    imgRatioMatch = imgSize;
                }
            }
        }

        // On the openCameraForPreview path, a true sizeMatched means hasMatchingSize already found
        // a ratio match under the same filters, so ratioMatch is not 0×0 here.
        if (sizeMatched) {
            Log.e("imageSize", "图片分辨率异常");
            captureSize = ratioMatch;
        } else {
            captureSize = imgRatioMatch;
        }
    }

    /**
     * Runs on handler, i.e. the main looper. Copies the single JPEG plane into a new array and
     * closes the image at once, freeing the reader's only slot. It then schedules processing and
     * notifies the capture listener.
     */
    class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Log.e("image", "available");
            Image image = imageReader.acquireNextImage();

            long timestamp = System.currentTimeMillis();

            if (image == null || image.getPlanes()[0] == null) {
                return;
            }

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpegBytes = new byte[buffer.remaining()];
            buffer.get(jpegBytes);
            // The byte array is queued before processing is scheduled, so the executor task finds
            // it when it runs.
            pendingJpegBytes.add(jpegBytes);
            buffer.clear();
            image.close();

            scheduleProcessing();

            if (captureListener != null) {
                captureListener.onFrameCaptured();
            }

        }
    }

    public void setRequestedSize(Size requestedSize) {
        this.requestedSize = requestedSize;
    }

    public boolean isSizeMatched() {
        return sizeMatched;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Returns normalised texture corners in the order top-left, top-right, bottom-left,
     * bottom-right, trimming one axis symmetrically. Example: 1920×1080 with targetAspect 1 takes
     * the first branch, h = 1080/1920 = 0.5625, so top is 0.21875 and bottom 0.78125. For
     * 1080×1920 with targetAspect 1 the else branch gives w = 0.5625 and left 0.21875.
     */
    public static float[] computeCropCoords(int videoWidth, int videoHeight, float targetAspect) {
        float left = 0f;
        float right = 1f;
        float top = 0f;
        float bottom = 1f;

        if ((float) videoWidth / videoHeight > targetAspect) {
            float h = (float) videoHeight * targetAspect / videoWidth;
            top = (1f - h) / 2;
            bottom = top + h;
        } else {
            float w = (float) videoWidth / targetAspect / videoHeight;
            left = (1f - w) / 2;
            right = w + left;
        }

        return new float[]{
                left, top,
                right, top,
                left, bottom,
                right, bottom
        };
    }

    /**
     * Returns a new bitmap with a QR code of the description, the date, weekday and time, and the
     * place name in the top-left corner. When the address is non-empty, it also draws the address
     * and a coordinates line at the bottom right. Times come from place.getTimestamp and are
     * formatted in GMT+8.
     */
    private Bitmap drawWatermark(Bitmap src, Place place) {
        SimpleDateFormat dayFormat, weekFormat, fileFormat;
        dayFormat = new SimpleDateFormat("yyyy年MM月dd日");
        weekFormat = new SimpleDateFormat("EEEE  HH:mm:ss");
        fileFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        dayFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        weekFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        fileFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long l = place.getTimestamp();
        String dayTime = dayFormat.format(l);//时间
        String weekTime = weekFormat.format(l);//星期

        String fileTime = String.valueOf(l);

        fileTime = fileFormat.format(l) + fileTime.substring(fileTime.length() - 3);

        // Drawing goes into a new ARGB_8888 bitmap because a bitmap decoded by BitmapFactory is
        // immutable by default, and Canvas needs a mutable target.
        Bitmap dstBm = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap qrBit = null;
        try {
            qrBit = QrCodeEncoder.encodeSmallQrBitmap(place.getDescription());
        } catch (WriterException e) {
            e.printStackTrace();
        }

        Canvas canvas = new Canvas(dstBm);
        Paint paint = new Paint();

        canvas.drawBitmap(src, 0, 0, paint);

        paint.setColor(0x80ffffff);
        paint.setAntiAlias(true);//抗锯齿
        paint.setShadowLayer(3f, 1f, 1f, 0xff444444);//阴影
        paint.setTypeface(watermarkTypeface);

        // All positions and text sizes below are a 1× layout multiplied by this scale.
        float qrBitScale = PhotoSaver.computeScale(src.getWidth(), src.getHeight());

        qrBit = Bitmap.createScaledBitmap(qrBit, (int) (qrBit.getWidth() * qrBitScale), (int) (qrBit.getHeight() * qrBitScale), false);

        paint.setTextSize(40 * qrBitScale);

        // The QR code sits at (60, 60). Three text lines start at x = 290 with baselines 90, 154
        // and 218, each 64 units apart; at scale 1.5 the first baseline lands at 135.
        canvas.drawBitmap(qrBit, 60 * qrBitScale, 60 * qrBitScale, null);

        canvas.drawText(dayTime, 290 * qrBitScale, 90 * qrBitScale, paint);
        canvas.drawText(weekTime, 290 * qrBitScale, 154 * qrBitScale, paint);
        canvas.drawText(place.getName(), 290 * qrBitScale, 218 * qrBitScale, paint);

        String location = place.getAddress();
        if (!location.equals("")) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(0x80ffffff);
            paint.setTextSize(36 * qrBitScale);
            // A single address line gets its baseline at height − 36×scale, right-aligned 30×scale
            // from the edge; for example 2964 on a 3000-pixel-high image at scale 1. The wrap
            // width is the image width minus 20 density-scaled pixels.
            float captionDisplayHeight = src.getHeight() - 6 * qrBitScale;
            int captionStart = (int) (captionDisplayHeight - 30 * qrBitScale);
            float captionEnd = src.getWidth() - 30 * qrBitScale;
            int captionDisplayWidth = (int) (src.getWidth() - density * 20);
            List<String> lines = ImageUtils.wrapText(location, paint, captionDisplayWidth);
            // A single line is right-aligned at the right margin. Wrapped lines are left-aligned
            // and drawn from the last line upward, 36 pixels times the scale apart.
            if (lines.size() <= 1) {
                canvas.drawText(location, captionEnd, captionStart, paint);
            } else {
                paint.setTextAlign(Paint.Align.LEFT);
                int offset = 0;
                for (int i = lines.size() - 1; i >= 0; --i) {
                    canvas.drawText(lines.get(i), 30 * qrBitScale, captionStart - offset * 36 * qrBitScale, paint);
                    ++offset;
                }
            }

            paint.setTextAlign(Paint.Align.RIGHT);

            float gpsTimeStampWidth = 30 * qrBitScale;
            paint.setTextSize((float) Math.ceil(gpsTimeStampWidth));

            // The coordinates line sits above the address block at height − 9s − 30s − lines×36s.
            // With height 3000, scale 1 and two lines that is 3000 − 9 − 30 − 72 = 2889.
            captionStart = (int) (src.getHeight() - 9 * qrBitScale - gpsTimeStampWidth - lines.size() * 36 * qrBitScale);
            canvas.drawText(PhotoSaver.formatLocation(place.getLatitude(), place.getLongitude()), src.getWidth() - 30 * qrBitScale, captionStart, paint);
        }

        canvas.save();
        canvas.restore();

        return dstBm;
    }

    /**
     * Only portrait or square bitmaps are rotated: orientation 90 becomes 0, 270 becomes 180, 0
     * becomes 270 and 180 becomes 90 degrees. Landscape bitmaps and other orientation values pass
     * through unrotated. Both facing branches apply the same table.
     */
    private Bitmap rotateForPreview(Bitmap srcBm, int orientation) {
        int rotate = 0;
        if (lensFacing == CameraMetadata.LENS_FACING_BACK) {
            if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 90) {
                rotate = 0;
            } else if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 270) {
                rotate = 180;
            } else if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 0) {
                rotate = 270;
            } else if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 180) {
                rotate = 90;
            }
        } else if (lensFacing == CameraMetadata.LENS_FACING_FRONT) {
            if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 90) {
                rotate = 0;
            } else if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 270) {
                rotate = 180;
            } else if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 0) {
                rotate = 270;
            } else if (srcBm.getWidth() <= srcBm.getHeight() && orientation == 180) {
                rotate = 90;
            }
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        return Bitmap.createBitmap(srcBm, 0, 0, srcBm.getWidth(), srcBm.getHeight(), matrix, false);
    }

    /**
     * Back camera: landscape bitmaps are rotated by the orientation itself (0, 90, 180, 270), and
     * portrait ones are not rotated. Front camera: landscape 90 becomes −90, 270 becomes 90, 180
     * stays 180 and 0 stays 0; portrait ones are not rotated. Front-camera results are then
     * mirrored by PhotoSaver.mirrorBitmap.
     */
    private Bitmap rotateForCapture(Bitmap srcBm, int orientation) {
        int rotate = 0;//不需要旋转

        if (lensFacing == CameraMetadata.LENS_FACING_BACK) {
            if (srcBm.getWidth() < srcBm.getHeight() && orientation == 90) {
                rotate = 0;
            } else if (srcBm.getWidth() < srcBm.getHeight() && orientation == 270) {
                rotate = 0;
            } else if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 0) {
                rotate = 0;
            } else if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 180) {
                rotate = 180;
            } else if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 90) {
                rotate = 90;
            } else if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 270) {
                rotate = 270;
            } else if (srcBm.getWidth() < srcBm.getHeight() && orientation == 180) {
                rotate = 0;
            } else if (srcBm.getWidth() < srcBm.getHeight() && orientation == 0) {
                rotate = 0;
            }
        } else if (lensFacing == CameraMetadata.LENS_FACING_FRONT) {
            if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 90) {
                rotate = -90;
            } else if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 270) {
                rotate = 90;
            } else if (srcBm.getWidth() < srcBm.getHeight() && orientation == 0) {
                rotate = 0;
            } else if (srcBm.getWidth() < srcBm.getHeight() && orientation == 180) {
                rotate = 0;
            } else if (srcBm.getWidth() < srcBm.getHeight() && orientation == 90) {
                rotate = 0;
            } else if (srcBm.getWidth() < srcBm.getHeight() && orientation == 270) {
                rotate = 0;
            } else if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 0) {
                rotate = 0;
            } else if (srcBm.getWidth() >= srcBm.getHeight() && orientation == 180) {
                rotate = 180;
            }
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        Bitmap dstBm = Bitmap.createBitmap(srcBm, 0, 0, srcBm.getWidth(), srcBm.getHeight(), matrix, false);

        if (lensFacing == CameraMetadata.LENS_FACING_FRONT) {
            dstBm = PhotoSaver.mirrorBitmap(dstBm, 0);
        }

        return dstBm;
    }

    /**
     * Needs at least two pointers in the event; returns the straight-line distance between
     * pointers 0 and 1.
     */
    public float getPinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * One task per received JPEG, so tasks and queued byte arrays match one for one.
     */
    private void scheduleProcessing() {
        executor.execute(this::processPendingFrame);
    }

    /**
     * Runs on the executor. Returns if no Place is queued; otherwise it removes the head of both
     * queues as a pair, decodes, crops when sizeMatched is false, rotates by the Place's
     * orientation, then saves and uploads.
     */
    private void processPendingFrame() {
        if (pendingFrames.size() <= 0) {
            return;
        }

        Place place = pendingFrames.remove();
        byte[] jpegArray = pendingJpegBytes.remove();

        Bitmap dstBm = BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.length);

        long freeMem = Runtime.getRuntime().freeMemory();
        long maxMem = Runtime.getRuntime().maxMemory();
        long totalMem = Runtime.getRuntime().totalMemory();
        long bitmapMem = dstBm.getByteCount();

        // Crops the frame to the view ratio viewHeight/viewWidth. Landscape example, view
        // 1080×1920 (ratio 1.78): a 4000×3000 frame (1.33) takes the inner else, offset = (3000 −
        // 4000/1.78)/2 = 375, leaving 4000×2250. A 4000×1800 frame (2.22) takes the first branch,
        // offset = (4000 − 1800×1.78)/2 = 400, leaving 3200×1800.
        if (!sizeMatched) {
            float targetRatio = (float) viewHeight / viewWidth;
            if (dstBm.getWidth() > dstBm.getHeight()) {
                if ((float) dstBm.getWidth() / dstBm.getHeight() > targetRatio) {
                    // 同方向同比例更高，切左右
                    int offset = (int) (dstBm.getWidth() - (float) dstBm.getHeight() * targetRatio) / 2;
                    dstBm = Bitmap.createBitmap(dstBm, offset, 0, (int) ((float) dstBm.getHeight() * targetRatio), dstBm.getHeight());
                } else {
                    // 同方向同比例更宽，切上下
                    int offset = (int) ((float) dstBm.getHeight() - (float) dstBm.getWidth() / targetRatio) / 2;
                    if (offset < 0) {
                        ToastUtil.showToast(context, R.string.picture_required, Toast.LENGTH_SHORT);
                    } else { // 面板比图片比例还大
                        dstBm = Bitmap.createBitmap(dstBm, 0, offset, dstBm.getWidth(), (int) ((float) dstBm.getWidth() / targetRatio));
                    }
                }
            } else if (dstBm.getWidth() < dstBm.getHeight()) {
                // Portrait frames keep their full width and crop top and bottom to width ×
                // targetRatio. Example: 3000×4000 with ratio 1.25 gives offset (4000 − 3750)/2 =
                // 125 and a height of 3750. A negative offset shows a toast and leaves the frame
                // uncropped.
                int offset = (int) ((float) dstBm.getHeight() - (float) dstBm.getWidth() * targetRatio) / 2;
                if (offset < 0) {
                    ToastUtil.showToast(context, R.string.picture_required, Toast.LENGTH_SHORT);
                } else { // 面板比图片比例还大
                    dstBm = Bitmap.createBitmap(dstBm, 0, offset, dstBm.getWidth(), (int) ((float) dstBm.getWidth() * targetRatio));
                }

            } else {
                // Square frames use the same formula as the landscape else branch.
                int offset = (int) ((float) dstBm.getHeight() - (float) dstBm.getWidth() / targetRatio) / 2;
                if (offset < 0) {
                    ToastUtil.showToast(context, R.string.picture_required, Toast.LENGTH_SHORT);
                } else { // 面板比图片比例还大
                    dstBm = Bitmap.createBitmap(dstBm, 0, offset, dstBm.getWidth(), (int) ((float) dstBm.getWidth() / targetRatio));
                }
            }
        }

        // Rotation reads the orientation stored in the Place, not the orientation field, so each
        // frame keeps the orientation it was taken with.
        dstBm = rotateForCapture(dstBm, place.getType());

        saveAndUpload(dstBm, place);
    }

    /**
     * Writes the watermarked JPEG, and optionally the plain one, into MediaFiles.cameraDir and
     * registers them with the media scanner. It then posts snapshot metadata and, only if that
     * succeeds, uploads the file through uploadPhoto. Runs on the executor thread.
     */
    private void saveAndUpload(Bitmap dstBm, Place place) {
        long l = place.getTimestamp();

        String fileTime = String.valueOf(l);

        // The name is "AT", then 14 digits of GMT+8 time, then the last three digits of the
        // epoch-millisecond timestamp, then ".JPG"; for a timestamp ending in 456 the name ends
        // "456.JPG".
        String title = "AT" + dateFormat.format(new Date(l)) + fileTime.substring(fileTime.length() - 3) + ".JPG";

        SharedPreferences preferences = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        // When isSaveSrc is true, which is its default, the unwatermarked image is also saved
        // under the same name without the "AT" prefix.
        boolean noSave = preferences.getBoolean("isSaveSrc", true);
        if (noSave) {
            String filename = dateFormat.format(new Date(l)) + fileTime.substring(fileTime.length() - 3) + ".JPG";

            File file = new File(MediaFiles.cameraDir, filename);
            try {
                FileOutputStream fo = new FileOutputStream(file);
                dstBm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ImageUtils.scanMediaFile(context, file.getAbsolutePath());
        }

        // If writing the watermarked file fails, the method returns before any notification or
        // upload.
        Bitmap watermarkBm = drawWatermark(dstBm, place);

        File file = new File(MediaFiles.cameraDir, title);
        try {
            FileOutputStream fo = new FileOutputStream(file);
            watermarkBm.compress(Bitmap.CompressFormat.JPEG, 90, fo);
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        ImageUtils.scanMediaFile(context, file.getAbsolutePath());

        // Message 0 hands the watermarked file's path to onPhotoSaved on the main thread.
        handler.sendMessage(Message.obtain(handler, 0, file.getPath()));

        DebugLog.logError("saveImage", String.valueOf(System.currentTimeMillis() - startTimeMillis));
        String imgTitle = ShareUrlParser.buildDisplayName(place.getDescription());
        long filesize = 0;
        if (file.exists()) {
            try {
                FileInputStream fi = new FileInputStream(file);
                // The file size is taken from available() on a freshly opened stream.
                filesize = fi.available();//文件大小
                fi.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // Edge data comes from canny run on the saved watermarked file, reduced to one bit per
        // pixel at the size toBinaryBits derives from the watermarked bitmap's dimensions.
        byte[] edgeInfo = toBinaryBits(MyJni.canny(file.getAbsolutePath()), watermarkBm.getWidth(), watermarkBm.getHeight());

        String antiFake = "";
        Map<String, String> map = new HashMap<>();
        map.put("latitude", String.valueOf(place.getLatitude()));
        map.put("longitude", String.valueOf(place.getLongitude()));
        map.put("location", place.getAddress());
        map.put("coordinate", "gcj02");
        map.put("edgeVersion", "1");
        Gson gson = new Gson();
        antiFake = gson.toJson(map);

        //照片参数
        String exif = "";

        double[] position = place.getPosition();
        // Photo parameters are sent only when none of the three position values equals -1000;
        // otherwise photoParams is an empty string.
        if (position[0] != -1000 && position[1] != -1000 && position[2] != -1000) {
            Map<String, String> exifMap = new HashMap<>();
            exifMap.put("rotationX", String.valueOf(position[0]));
            exifMap.put("rotationY", String.valueOf(position[1]));
            exifMap.put("rotationZ", String.valueOf(position[2]));
            exifMap.put("corType", "android");
            exifMap.put("orientation", String.valueOf(place.getType()));
            exif = gson.toJson(exifMap);
        }

        // Every occurrence of the place name inside the description is replaced with its
        // URL-encoded form before being sent as erCode.
        String oldPoiName = place.getName();
        String newPoiName = MessageCodec.urlEncode(oldPoiName);
        String newDescription = place.getDescription().replace(oldPoiName, newPoiName);

        RequestParams params = new RequestParams();
        params.put("fileName", imgTitle);
        params.put("erCode", newDescription);
        params.put("fileSize", String.valueOf(filesize));
        params.put("antiFake", antiFake);
        params.put("remark", "");
        params.put("photoParams", exif);
        params.put("edgeInfo", new ByteArrayInputStream(edgeInfo));

        final File finalFile = file;
        final Place finalPlace = place;
        String resultUrl = ApiUrls.getMainUrl("addFileSnapshot");
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(10, 10000);
        // On success the camera info and the file upload follow, passing the current count of
        // queued JPEGs for batch toasts. On failure CodeUtils.uploadAndDeleteFile is called with
        // the file and a toast is posted through message 1.
        client.post(resultUrl, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                DebugLog.logError("sendSnapshotToServe", "success" + imgTitle);
                CodeUtils.uploadCameraInfo(context, finalFile.getAbsolutePath(), finalPlace);
                //上传图片
                uploadPhoto(finalFile.getPath(), finalPlace, batchMode, pendingJpegBytes.size());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                DebugLog.logError("sendSnapshotToServe", "error");

                CodeUtils.uploadAndDeleteFile(context, finalFile);

                Message message = Message.obtain(handler, 1, R.string.upload_error_snapshot);
                handler.sendMessage(message);
            }
        });

    }

    /**
     * Packs a row-major edge map into one bit per pixel for an image scaled so its longer side is
     * 200. Example: 4000×3000 becomes 200×150, or 30,000 bits, which is 3750 bytes plus 2, for
     * 3752 in total. Pixel i goes to byte i/8, bit i%8, least significant first. edgeVector must
     * hold at least newWidth×newHeight entries. When both sides are 200 or less, the sizes stay 0
     * and the result is two zero bytes.
     */
    public static byte[] toBinaryBits(byte[] edgeVector, int imageWidth, int imageHeight) {
        int boundary = 200;
        int newWidth = 0;
        int newHeight = 0;

        if (imageWidth > boundary || imageHeight > boundary) {
            if (imageWidth > imageHeight) {
                newWidth = boundary;
                newHeight = (int) (boundary * ((float) imageHeight / (float) imageWidth));
            } else {
                newHeight = boundary;
                newWidth = (int) (boundary * ((float) imageWidth / (float) imageHeight));
            }
        }

        // one bit per pixel, followed by width and height
        int vectorLength = newWidth * newHeight / 8;
        byte[] binaryBits = new byte[vectorLength + 2];
        int temp = 0;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int index = (y * newWidth + x);
                int index2 = index % 8;
                if (edgeVector[index] != 0) {
                    temp += (1 << index2);
                }
                // Writes the byte when it is full, or at the final pixel so a partial last byte is
                // kept.
                if (index2 == 7 || (y == newHeight - 1 && x == newWidth - 1)) {
                    binaryBits[index / 8] = (byte) temp;
                    temp = 0;
                }
            }
        }

        // The sides are stored as single bytes; since neither exceeds 200, they read back
        // correctly when treated as unsigned.
        binaryBits[vectorLength] = (byte) newWidth;
        binaryBits[vectorLength + 1] = (byte) newHeight;

        return binaryBits;
    }

    /**
     * Entry point for raw pixels instead of a JPEG. It stores the orientation in the field and
     * queues decodeAndSave on the same executor, so it is ordered with JPEG frames. The buffer is
     * read later on that thread, so it has to keep its contents until then.
     */
    public void onImageData(ByteBuffer buffer, int width, int height, Place place) {
        orientation = place.getType();

        executor.execute(() -> decodeAndSave(width, height, buffer, place));
    }

    /**
     * Reads the buffer as width×height ARGB_8888 pixels and flips the result vertically with
     * scale(1, −1). It rotates using the orientation field rather than the Place, then takes the
     * same save and upload path without the sizeMatched crop.
     */
    private void decodeAndSave(int width, int height, ByteBuffer buffer, Place place) {
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasBitmap.copyPixelsFromBuffer(buffer);

        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);

        Bitmap bitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, width, height, matrix, false);

        bitmap = rotateForPreview(bitmap, orientation);

        saveAndUpload(bitmap, place);
    }

    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    /**
     * Skipped when isAutoUpload is false (it defaults to true). Uploads the file with the
     * description and reads resultCode from the first element of the returned JSON list,
     * defaulting to "-1". "0" is success, "1" opens the failure dialog for the built file name,
     * and "2" shows the no-QR-code toast. A null list returns silently; an empty list or any
     * exception shows upload_failed.
     */
    private void uploadPhoto(String filePath, Place place, boolean isBatch, int pendingJpeg) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
            boolean isAutoUpload = preferences.getBoolean("isAutoUpload", true);
            if (!isAutoUpload) {
                return;
            }

            if (!isBatch) {
                handler.sendMessage(Message.obtain(handler, 1, R.string.upload_photo));
            } else {
                // In batch mode the hint appears when exactly two JPEGs are still queued, and the
                // completion toast appears only when none remain.
                if (pendingJpeg == 2) {
                    handler.sendMessage(Message.obtain(handler, 1, R.string.upload_picture_hint));
                }
            }
            String url = ApiUrls.getMainUrl("uploadFileServlet");
            String qrcode = ShareUrlParser.parseUser(place.getDescription());
            String fileName = ShareUrlParser.buildFileName(filePath, qrcode);
            String result = HttpHelper.uploadFile(url, place.getDescription(), "", filePath);
            Gson gson = new Gson();
            List<Map> list = JsonParser.parseList(result, gson);
            if (list == null) {
                return;
            } else if (list.size() == 0) {
                handler.sendMessage(Message.obtain(handler, 1, R.string.upload_failed));
            } else {
                String resultCode = MapUtil.getValue(list.get(0), "resultCode", "-1");
                if (resultCode.equals("0")) {
                    if (!isBatch) {
                        handler.sendMessage(Message.obtain(handler, 1, R.string.upload_photo_success));
                    } else {
                        if (pendingJpeg == 0) {
                            handler.sendMessage(Message.obtain(handler, 1, R.string.upload_complete));
                        }
                    }
                } else if (resultCode.equals("1")) {
                    handler.sendMessage(Message.obtain(handler, 2, fileName));
                } else if (resultCode.equals("2")) {
                    handler.sendMessage(Message.obtain(handler, 1, R.string.no_qrcode));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendMessage(Message.obtain(handler, 1, R.string.upload_failed));
        }
    }

    /**
     * Walks MediaCodecList in its order and returns the capabilities of the first encoder that
     * lists video/avc, compared case-insensitively; returns null if there is none.
     */
    private MediaCodecInfo.CodecCapabilities findAvcEncoderCapabilities() {
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return info.getCapabilitiesForType(mimeType);
                }
            }
        }
        return null;
    }

    /**
     * Asks the encoder whether it accepts a video format of this size.
     */
    private boolean isSizeSupportedByAvc(Size size) {
        if (avcCapabilities == null) {
            return true;
        }

        MediaFormat format = MediaFormat.createVideoFormat(mimeType, size.getWidth(), size.getHeight());
        return avcCapabilities.isFormatSupported(format);
    }

    public void setPreviewListener(PreviewListener listener) {
        this.previewListener = listener;
    }

    /**
     * startPreview is called once per session, on the first frame that starts after an open.
     */
    public interface PreviewListener {
        void startPreview();
    }

    public void setCaptureListener(CaptureListener listener) {
        this.captureListener = listener;
    }

    /**
     * onFrameCaptured runs on the main looper after each JPEG is queued. onPhotoSaved receives the
     * watermarked file's path through message 0.
     */
    public interface CaptureListener {
        void onFrameCaptured();

        void onPhotoSaved(String filepath);
    }

    public void setFocusListener(FocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Called on the main thread. onFocusReset fires on each accepted tap, onAutoFocusStart on
     * passive scanning, onFocusResult on focused or unfocused states, and hideFocusUi on the
     * inactive state and through message 3.
     */
    public interface FocusListener {
        void onFocusReset();

        void onFocusResult(boolean success);

        void onAutoFocusStart();

        void hideFocusUi();
    }
}
