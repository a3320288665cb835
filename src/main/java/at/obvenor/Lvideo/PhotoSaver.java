/*
 * Turns one captured still into a watermarked JPEG under DCIM/Camera, then registers it with the
 * server and uploads it. onPictureTaken decodes the bytes and caps large square frames at 1440. It
 * then runs rotateBitmap, drawWatermark and showPreview in that order, because rotateBitmap sets
 * the rotation field that showPreview reads and drawWatermark sets the fileTimeTag that the file
 * name uses. A photo whose startTime is more than 180000 ms past
 * CameraCaptureActivity.recordStartTime is deleted. Otherwise the file is media-scanned and a
 * snapshot record is posted on EncoderThreadPool. The results travel back as messages to
 * CameraCaptureActivity.cameraHandler.
 */
package at.obvenor.Lvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import at.obvenor.CameraCaptureActivity;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.R;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;

import zxing.qrcode.QrCodeEncoder;

public class PhotoSaver implements Camera.PictureCallback {
    /**
     * Target folder on external storage; onPictureTaken creates it on demand before each save.
     */
    File saveDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/");
    /**
     * Empty until drawWatermark fills it, so the file name built in onPictureTaken depends on the
     * watermark having been drawn first.
     */
    String fileTimeTag = "";
    private int cameraFacing = 0;  //相机前后
    /**
     * Copied from photoInfo.label. It is encoded into the watermark QR code and passed as the code
     * to HttpHelper.uploadFile.
     */
    private String code = "";
    /**
     * Text drawn as the third watermark line, derived from code by ShareUrlParser.parseOther in
     * the constructor.
     */
    private String codeLabel = "";
    /**
     * The values 0, 1 and 2 select cases in rotationForFront/rotationForBack; any other value is
     * used directly as degrees.
     */
    private int orientation = 0;
    private String remark = "";
    private PhotoInfo photoInfo;
    Context context;
    /**
     * Held weakly so this saver does not keep the activity alive; once cleared, uploadPhoto skips
     * the PHOTO_REVIEW message.
     */
    WeakReference<Activity> activityRef;
    private ImageView preview;
    private String location = "";
    private SnapshotCallback listener;
    /**
     * Screen density, used to narrow the location wrap width by 20 density units.
     */
    private float density=0;
    /**
     * Degrees chosen by rotateBitmap for the last photo and reused by showPreview, so it only
     * means something after rotateBitmap has run.
     */
    private int rotation = 0;
    public static interface SnapshotCallback {
    }

    /**
     * Every label-derived field is captured once here, so later changes to photoInfo.label or
     * category are not reflected in code, codeLabel, remark or location.
     */
    public PhotoSaver(Activity activity, int orientation, int cameraFacing, PhotoInfo photoInfo, ImageView preview, SnapshotCallback listener) {
        this.activityRef = new WeakReference(activity);
        this.context = activity;
        this.photoInfo = photoInfo;
        this.code = photoInfo.label;
        this.orientation = orientation;
        this.cameraFacing = cameraFacing;
        this.remark = photoInfo.category;
        this.location = photoInfo.text;
        this.preview = preview;
        this.listener = listener;
        this.codeLabel = ShareUrlParser.parseOther(code);
        this.density = ImageUtils.getDensity(context);
    }

    /**
     * Drops the activity reference; later uploads still run but no longer post PHOTO_REVIEW.
     */
    public void release() {
        if (activityRef != null) {
            activityRef.clear();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        Bitmap originPhoto = null;
        Bitmap photo = null;

        FileOutputStream fos = null;
        File file = null;
        boolean saved = false;
        try {
            // Decodes the full JPEG; the code does not check the result for null before use.
            originPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);
            photo = originPhoto;
            int w = photo.getWidth();
            int h = photo.getHeight();
            // Only square frames wider than 1440 are shrunk, e.g. 2000x2000 becomes 1440x1440; a
            // 1920x1080 frame is left as is.
            if( (w == h)  && (w>1440)){
                photo = Bitmap.createScaledBitmap(photo,1440,1440,false);
            }
            photo = rotateBitmap(photo, orientation);
            photo = drawWatermark(photo);

            // The preview shows the watermarked bitmap before the JPEG is written.
            showPreview(photo);
            // Produces names like "AT" + 14-digit local timestamp + 3 millisecond digits + ".JPG".
            String filename = "AT" + fileTimeTag + ".JPG";
            file = new File(saveDir, filename);
            fos = new FileOutputStream(file);
            // saved reflects whether compress wrote the JPEG at quality 90.
            saved = photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // A failed close also counts as a failed save, so no upload is attempted.
                saved = false;
                e.printStackTrace();
            }
        }
        long startTime = photoInfo.startTime;
        long endTime = CameraCaptureActivity.recordStartTime;

        // Milliseconds from recordStartTime to the photo's startTime; anything over 180000 (three
        // minutes) discards the photo.
        long photoTime = startTime - endTime;
        //与开始时间相差超过三分钟的照片作废
        if (photoTime > 180000) {
            // The file is deleted on this branch even if it was written successfully.
            if (file.exists()) {
                file.delete();
            }
            ToastUtil.showToast(context, R.string.record_photo_invalid, Toast.LENGTH_SHORT);
        } else if (saved) {
            scanMedia(file.getAbsolutePath());
            //照片上传
            final String shotName = file.getPath().substring(file.getPath().indexOf("AT") + 2);
            final String fileName = ShareUrlParser.parseUser(photoInfo.label) + "_" +
                    shotName;

            // fileSize stays 0 if the file is missing or cannot be opened; available() is used as
            // the byte count.
            long fileSize = 0;
            final File savedFile = new File(file.getPath());
            if (savedFile.exists()) {
                try {
                    FileInputStream testInput = new FileInputStream(savedFile);
                    fileSize = testInput.available();
                    testInput.close();
                } catch (IOException e) {

                }
            }
            //防伪标签
            Map antiFake = new HashMap();
            // posX is sent as latitude and posY as longitude, with the coordinate system tagged
            // gcj02.
            antiFake.put("latitude", String.valueOf(photoInfo.posX));
            antiFake.put("longitude", String.valueOf(photoInfo.posY));
            antiFake.put("location", photoInfo.text);
            antiFake.put("coordinate", "gcj02");
            Gson gson = new Gson();
            final String antiFakeJson = gson.toJson(antiFake);
            //三个角度都有效时才附带拍摄参数
            String photoParamsJson = "";
            // A -1000 in any of the three values leaves photoParams as an empty string. The
            // mapping is scaleX to rotationZ, scaleY to rotationX and angle to rotationY.
            if (photoInfo.scaleY != -1000 && photoInfo.angle != -1000 && photoInfo.scaleX != -1000) {
                Map photoParams = new HashMap();
                photoParams.put("rotationZ", String.valueOf(photoInfo.scaleX));
                photoParams.put("rotationX", String.valueOf(photoInfo.scaleY));
                photoParams.put("rotationY", String.valueOf(photoInfo.angle));
                photoParamsJson = gson.toJson(photoParams);
            }
            final String cameraSnapShootParamsJson = photoParamsJson;
            //二维码地址转码

            String orgOtherParam = ShareUrlParser.parseOther(photoInfo.label);
           String uploadOtherParam =  MessageCodec.urlEncode(orgOtherParam);
            // Only the parseOther portion of the label is URL-encoded; the rest of the label is
            // sent unchanged.
            final String imgEmCode = photoInfo.label.replace(orgOtherParam, uploadOtherParam);
            final String imgRemark = MessageCodec.urlEncode(photoInfo.category);
                final com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("fileName", fileName);
                params.put("erCode", imgEmCode);
                params.put("fileSize", String.valueOf(fileSize));
                params.put("remark",imgRemark);

                params.put("antiFake", antiFakeJson);
                params.put("photoParams", cameraSnapShootParamsJson);

                // The snapshot request is issued from a pool thread rather than the camera
                // callback thread.
                EncoderThreadPool.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url = ApiUrls.getMainUrl("addFileSnapshot");
                        AuthHttpClient client = new AuthHttpClient();
                        client.setTimeouts(10, 10000);
                        client.postRequest(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                            // On success the photo info is recorded, REMOVE_FOCUS_VIEW is posted, and then
                            // the file itself goes through uploadPhoto on this callback's thread.
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                super.onSuccess(statusCode, headers, responseBody);
                                DebugLog.logError("sendSnapshotToServe", "success");
                                CodeUtils.uploadPhotoInfo(context,savedFile.getAbsolutePath(), photoInfo);
                                CameraCaptureActivity.cameraHandler.sendEmptyMessage(CameraCaptureActivity.CameraHandler.REMOVE_FOCUS_VIEW);
                                uploadPhoto(savedFile.getPath(),photoInfo);
                            }

                            // On failure the file goes to uploadAndDeleteFile, and VIDEO_MAX_TIMES
                            // carries the HTTP status code in its obj.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                                DebugLog.logError("sendSnapshotToServe", "error");
                                CodeUtils.uploadAndDeleteFile(context,savedFile);
                                // Unlike the success path, the failure path checks cameraHandler
                                // for null before posting.
                                if (CameraCaptureActivity.cameraHandler != null) {
                                    final Message m = Message.obtain(CameraCaptureActivity.cameraHandler,
                                            CameraCaptureActivity.CameraHandler.VIDEO_MAX_TIMES, statusCode);
                                    CameraCaptureActivity.cameraHandler.sendMessage(m);
                                }
                            }
                        });
                    }
                });


        }
        //重启摄像头
        try {
            // Restarts the preview after every capture, whether the photo was saved, discarded or
            // failed.
            camera.stopPreview();
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates a separate copy for display so the saved photo is untouched: the front camera uses
     * rotation + 90 and the back camera uses 90 - rotation. For example, a back-camera rotation of
     * 90 shows at 0 degrees.
     */
    private void showPreview(Bitmap photo) {
        Matrix matrix = new Matrix();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.setRotate(rotation + 90);
        } else {
            matrix.setRotate(90 - rotation);
        }

        Bitmap rotatePhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);
        preview.setImageBitmap(rotatePhoto);
        preview.setVisibility(View.VISIBLE);
    }

    /**
     * Runs MediaScannerConnection.scanFile from SafeAsyncTask's background step; the completion
     * listener only logs the path and the resulting Uri.
     */
    @SuppressLint("StaticFieldLeak")
    private void scanMedia(final String path) {

        new SafeAsyncTask<Void, Void, String, PhotoSaver>(this) {
            @Override
            protected String runInBackground(PhotoSaver outer, Void... params) {

                MediaScannerConnection.scanFile(context, new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            public void onScanCompleted(String path, Uri uri) {
                                android.util.Log.i("ExternalStorage", "Scanned " + path + ":");
                                android.util.Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                return null;
            }
        }.execute();
    }

    /**
     * This is skipped entirely when the "isAutoUpload" preference is false; the default is true. A
     * null parse result returns silently and an empty list posts upload_error. resultCode "0"
     * posts resource_expired, and "1" posts PHOTO_REVIEW with the built file name. "2" or a missing
     * code (default "-1") posts nothing. Exceptions are only logged.
     */
    @SuppressLint("StaticFieldLeak")
    public void uploadPhoto(final String videoPath, final PhotoInfo photoInfo) {
        // Runs on the caller's thread; from onSuccess that is the HTTP callback thread, not the UI
        // thread.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
            boolean isAutoUpdate = sharedPreferences.getBoolean("isAutoUpload", true);
            if (!isAutoUpdate) {
                return;
            }

            Gson gson = new Gson();
            // The "uploading" toast is posted before the upload starts, whatever the outcome.
            CameraCaptureActivity.cameraHandler.sendMessage(
                    Message.obtain(CameraCaptureActivity.cameraHandler, CameraCaptureActivity.CameraHandler.DISPLAY_TOAST,  R.string.uploading_video));
            String uploadUrl = ApiUrls.getMainUrl("uploadFileServlet");
            // The review file name is built from the local path and the user part of code before
            // the upload runs.
            String file_name = ShareUrlParser.buildFileName(videoPath, ShareUrlParser.parseUser(code));
            String uploadResponse = HttpHelper.uploadFile(uploadUrl, code,
                    photoInfo.category, videoPath);
            // The first element of the parsed list carries resultCode.
            List<Map> resultList = JsonParser.parseList(uploadResponse, gson);

            if (resultList == null) return;

            if (resultList.size() == 0) {
                CameraCaptureActivity.cameraHandler.sendMessage(
                        Message.obtain(CameraCaptureActivity.cameraHandler, CameraCaptureActivity.CameraHandler.DISPLAY_TOAST,  R.string.upload_error));
            } else {
                String resultCode = MapUtil.getString(resultList.get(0), "resultCode", "-1");
                if (resultCode.equals("0")) {
                    CameraCaptureActivity.cameraHandler.sendMessage(
                            Message.obtain(CameraCaptureActivity.cameraHandler, CameraCaptureActivity.CameraHandler.DISPLAY_TOAST, R.string.resource_expired));
                } else if (resultCode.equals("1")) {
                    // The review message needs a live activity; if it has been collected or
                    // released, the result is dropped.
                    Activity activity = activityRef.get();
                    if (activity == null) return;
                    CameraCaptureActivity.cameraHandler.sendMessage(
                            Message.obtain(CameraCaptureActivity.cameraHandler, CameraCaptureActivity.CameraHandler.PHOTO_REVIEW,  file_name));

                } else if (resultCode.equals("2")) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks image, then video, then audio by file name; anything unrecognised falls back to the
     * image-failure message.
     */
    public static String getErrorMessage(Context context, String videoName) {
        String error;
        if (MediaFiles.isImageFile(videoName)) {
            error = context.getString(R.string.upload_image_fail);
        } else if (MediaFiles.isVideoFile(videoName)) {
            error = context.getString(R.string.upload_video_fail);
        } else if (MediaFiles.isAudioFile(videoName)) {
            error = context.getString(R.string.upload_audio_fail);
        } else {
            error = context.getString(R.string.upload_image_fail);
        }

        return error;
    }


    /**
     * Stores the chosen angle in the rotation field as a side effect. Front-camera frames are
     * mirrored left-right after rotating, and a null bitmap returns null without touching
     * rotation.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = rotationForFront(w, h, orientation);
        } else {
            rotation = rotationForBack(w, h, orientation);
        }
        matrix.setRotate(rotation);
        //旋转/镜像图片


        Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            newbitmap = mirrorBitmap(newbitmap, 0);
        }
        if (newbitmap.equals(bitmap)) {
            return newbitmap;
        }
        return newbitmap;
    }

    /**
     * All times come from photoInfo.startTime and are formatted in GMT+8, not the device zone.
     * fileTimeTag is yyyyMMddHHmmss plus the last three digits of the millisecond value, e.g. a
     * startTime ending in 123 gives a tag ending in "123".
     */
    private Bitmap drawWatermark(Bitmap photo) {

        SimpleDateFormat simple = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat simple_week = new SimpleDateFormat("EEEE  HH:mm:ss");
        SimpleDateFormat simple_file = new SimpleDateFormat("yyyyMMddHHmmss");
        simple.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        simple_week.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        simple_file.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long currentMillis = photoInfo.startTime;
        String date = simple.format(currentMillis);
        String week = simple_week.format(currentMillis);
        long milliseconds = currentMillis;
        String check_time = String.valueOf(milliseconds);
        String ditance_time = simple_file.format(currentMillis) + check_time.substring(check_time.length() - 3);
        fileTimeTag = ditance_time;
        // Draws onto a new ARGB_8888 canvas of the same size, with the photo copied in first.
        Bitmap output = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap qrCodeBitmap = null;
        try {
            qrCodeBitmap = QrCodeEncoder.encodeSmallQrBitmap(code);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        canvas.drawBitmap(photo, 0, 0, paint);
        // Layout constants are in pixels for a 1080-wide frame and are multiplied by scaleSize.
        int qr = 60;
        int xRelative = 290;
        int line1YRelative = 90;
        int line2YRelative = 154;
        int textHeightRelative = 218;
        // 0x80 alpha gives half-transparent white text.
        int textColor = 0x80FFFFFF;
        paint.setColor(textColor);
        paint.setAntiAlias(true); //去除图片/点 锯齿
        paint.setShadowLayer(3f, 1, 1, Color.DKGRAY);
        // For example, 1080x1920 gives 1.0, a 1440 square gives 1.0, and a 540 square gives 0.5.
        float scaleSize = computeScale(photo.getWidth(), photo.getHeight());
        Bitmap mark = Bitmap.createScaledBitmap(
                qrCodeBitmap, (int) (qrCodeBitmap.getWidth() * scaleSize),
                (int) (qrCodeBitmap.getHeight() * scaleSize), false);

        float textSize = 40 * scaleSize;
        paint.setTextSize(textSize);

        //绘制二维码
        canvas.drawBitmap(mark, qr * scaleSize, qr * scaleSize, null);

        // The three text lines start at x 290, to the right of the QR code drawn at offset 60,
        // with baselines at 90, 154 and 218.
        float xOffsetRelative = xRelative * scaleSize;

        canvas.drawText(date, xOffsetRelative, line1YRelative * scaleSize, paint);
        canvas.drawText(week, xOffsetRelative, line2YRelative * scaleSize, paint);
        canvas.drawText(codeLabel, xOffsetRelative, textHeightRelative * scaleSize, paint);


        // The location and coordinate lines are drawn only when photoInfo.text is non-empty.
        if (!location.equals("")) {
            paint.setTextAlign(Paint.Align.RIGHT);
            int locationTextColor = 0x80FFFFFF;
            paint.setColor(locationTextColor);
            textSize = 36 * scaleSize;
            paint.setTextSize(textSize);
            // Baseline of the bottom location line: height minus 36 units.
            int y = (int) (photo.getHeight() - 6 * scaleSize - 30 * scaleSize);
            float x = photo.getWidth() - 30 * scaleSize;
            // Wraps the location to the photo width less 20 density units.
            List<String> arrayList = ImageUtils.wrapText(location, paint, (int) (photo.getWidth() - density * 20));
            // One line is right-aligned at the right margin. Several lines are left-aligned at 30
            // units, with the last line on the baseline and earlier lines stacked upward 36 units
            // apart.
            if(arrayList.size() <= 1){
                canvas.drawText(location, x , y , paint);
            }else{
                paint.setTextAlign(Paint.Align.LEFT);
                for(int i = (arrayList.size() -1) , j =0; i >= 0; i--,j++){
                    canvas.drawText(arrayList.get(i), 30 * scaleSize , y -j * 36 * scaleSize, paint);
                }
            }

            paint.setTextAlign(Paint.Align.RIGHT);
            textSize = 30 * scaleSize;
            paint.setTextSize(textSize);
            // Places the coordinates above all location lines. For example, at scale 1 with a 1920
            // height and one line, top = 1920 - 9 - 30 - 36 = 1845.
            int top = (int) (photo.getHeight() - 9 * scaleSize - textSize - arrayList.size() * 36 * scaleSize);
            canvas.drawText(formatLocation(photoInfo.posX, photoInfo.posY), photo.getWidth() - 30 * scaleSize, top, paint);
        }
        // No drawing happens between save and restore, so the pair leaves the output unchanged.
        canvas.save();
        canvas.restore();
        return output;
    }

    /**
     * 格式化经纬度
     *
     * @param lat 纬度
     * @param lon 经度
     * @return 经纬度
     */
    public static String formatLocation(double lat, double lon) {
        String latStr;
        String lonStr;
        if (lat >= 0) {
            latStr = lat + "N ";
        } else {
            latStr = lat + "S ";
        }

        if (lon >= 0) {
            lonStr = lon + "E ";
        } else {
            lonStr = lon + "W ";
        }

        return latStr + lonStr;
    }

    /**
     * Flag 0 flips left-right and flag 1 flips top-bottom, with filtering enabled; any other flag
     * returns null.
     */
    public static Bitmap mirrorBitmap(Bitmap bmp, int flag) {

        float[] mValues = null;
        Bitmap bitmap = null;
        switch (flag) {
            //左右对折
            case 0:
                mValues = new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1};
                break;
            //上下对折
            case 1:
                mValues = new float[]{1, 0, 0, 0, -1, 0, 0, 0, 1};
                break;
        }
        if (mValues != null) {
            Matrix mMatrix = new Matrix();
            mMatrix.setValues(mValues);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mMatrix, true);
        }
        return bitmap;
    }

    /**
     * Portrait frames scale by width/1080 and landscape frames by height/1080, e.g. 1920x1080
     * gives 1.0. Squares scale by width/1440 except exactly 540, which uses width/1080 and gives
     * 0.5.
     */
    public static float computeScale(int screenWidth, int screenHeight) {
        final float baseWidth = 1080f;
        int base18 = 540;
        float scale;
        if (screenWidth == screenHeight && screenWidth == base18) {
            scale = screenWidth / baseWidth;
        } else if (screenWidth < screenHeight) {
            scale = screenWidth / baseWidth;
        } else if (screenWidth == screenHeight) {
            scale = screenWidth / 1440f;
        } else {
            scale = screenHeight / baseWidth;
        }
        return scale;
    }

    /**
     * For the front camera, orientation 0 gives 0 for portrait frames and -90 otherwise.
     * Orientation 1 gives -270 for portrait and 0 otherwise, and 2 gives 90 for portrait and 180
     * otherwise.
     */
    private int rotationForFront(int size_x, int size_y, int orientation) {
        int rotation;
        switch (orientation) {
            case 0: // 垂直
                if (size_x < size_y) {
                    rotation = 0;
                } else {
                    rotation = -90;
                }
                break;
            case 1: // 右转90度（水平方向）
                rotation = 0;
                if (size_x < size_y) {
                    rotation = -270;
                }
                break;
            case 2: //180度（垂直方向）
                if (size_x < size_y) {
                    rotation = 90;
                } else {
                    rotation = 180;
                }
                break;
            default:
                rotation = orientation;
                break;
        }
        return rotation;
    }

    /**
     * Matches rotationForFront except in two places: orientation 0 on a landscape frame gives 90,
     * and orientation 2 on a portrait frame gives -90.
     */
    private int rotationForBack(int size_x, int size_y, int orientation) {
        int rotation;
        switch (orientation) {
            case 0: // 垂直
                if (size_x < size_y) {
                    rotation = 0;
                } else {
                    rotation = 90;
                }
                break;
            case 1: // 右转90度（水平方向）
                rotation = 0;
                if (size_x < size_y) {
                    rotation = -270;
                }
                break;
            case 2: //180度（垂直方向）
                if (size_x < size_y) {
                    rotation = -90;
                } else {
                    rotation = 180;
                }
                break;
            default:
                rotation = orientation;
                break;
        }
        return rotation;
    }
}
