/*
 * Groups image helpers: QR and barcode decoding with ZXing, display and system-bar measurements,
 * listing marked photos and videos by path, writing bitmaps to files, sorting paths by numbers in
 * their names, and measuring and wrapping text. The three decode entry points share one pattern.
 * Each crops or keeps the bitmap and rescales it to square sizes from 100 to 490 pixels in steps
 * of 10, in some paths also turning each size by 90 and -90 degrees. Every candidate goes to
 * decodeBarcode until one yields text. The collect methods append to the list they are given and
 * return that list.
 */
package at.obvenor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import at.obvenor.Lvideo.PhotoSaver;

@SuppressWarnings("ALL")
public class ImageUtils {
    //sdcard下的缓存目录
    private static String cachePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + "/atimespace_cache/";

    //扫码（一张照片连续尝试识别 尺寸）
    public static String scanQrCode(Bitmap bitmap) {
        String text=null;
        if (bitmap == null) {
            return "";
        }


        //先裁剪


        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //计算缩放比例
        float scale ;
        int cropSize=0;
        // The long side is mapped to 1920 (a square to 1440), and a crop box 60 in from the
        // top-left and 220 across in that mapped frame is converted back to source pixels.
        // Example: 3840x2160 gives scale 0.5, start 120 and crop 440. The short side, mapped the
        // same way, must reach 280 or createBitmap throws.
        if(width>height){
            scale = 1920f/width;
        }else if(width==height){
            scale = 1440f/height;
        }else {
            scale = 1920f/height;
        }

        cropSize = (int)(220/scale);
        int startP =(int)(60/scale);

        Bitmap orginBitmap = Bitmap.createBitmap(bitmap,startP,startP,cropSize,cropSize,null,false);



        //逐步放大尺寸尝试40次
        int scSize=100;
        Bitmap resultBitmap;
        // Each of the 40 sizes, 100 up to 490, is tried upright and turned both ways; the
        // rotations stay square. Nothing found returns null, while a null bitmap returns an empty
        // string.
        for(int i=0;i<40;i++){
            resultBitmap = Bitmap.createScaledBitmap(orginBitmap,scSize,scSize,false);
            Result result = decodeBarcode(resultBitmap);
            if(result!=null){
                return  result.getText();
            }

            //旋转
            Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(resultBitmap,90f);
            //再解结果
            result = decodeBarcode(rotatedBitmap);
            if(result!=null){
                return  result.getText();
            }

            rotatedBitmap = BitmapUtils.rotateBitmap(resultBitmap,-90f);
            //再解结果
            result = decodeBarcode(rotatedBitmap);
            if(result!=null){
                return  result.getText();
            }


            scSize=scSize+10;
        }

        return text;
    }

    public static String decodeQrText(Bitmap bitmap) {

        if (bitmap == null) {
            return "";
        }

        String qrResult = "";
        Result result = null;
        // Only squares under 500 wide are decoded whole and then retried at each size; a 600x600
        // bitmap takes the crop branch.
        if (bitmap.getWidth() == bitmap.getHeight()
                && bitmap.getWidth() < 500) {
            //正方形
            Result squareResult = decodeBarcode(bitmap);
            if (squareResult == null) {
                int newWidth = 100;
                int newHeight = 100;
                for (int i = 0; i < 40; i++) {//尝试
                    Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                    squareResult = decodeBarcode(resizeBmp);
                    if (squareResult != null) {
                        return squareResult.getText();
                    }
                    //旋转
                    Bitmap rotateBitmap = BitmapUtils.rotateBitmap(resizeBmp, 90f);
                    squareResult = decodeBarcode(rotateBitmap);
                    if (squareResult != null) {
                        return squareResult.getText();
                    }
                    Bitmap re3Bitmap = BitmapUtils.rotateBitmap(resizeBmp, -90f);
                    squareResult = decodeBarcode(re3Bitmap);
                    if (squareResult != null) {
                        return squareResult.getText();
                    }
                    newWidth = newWidth + 10;
                    newHeight = newHeight + 10;
                }
            } else {
                return squareResult.getText();
            }
        } else {
            //非正方形 裁剪200*200 缩放100*10递增自适应
            float scaleValue = PhotoSaver.computeScale(bitmap.getWidth(), bitmap.getHeight());
            int x = (int) (60 * scaleValue);
            int y = (int) (60 * scaleValue);
            int whValue = (int) (200 * scaleValue);
            int whValue2 = (int) (200 * scaleValue);
            Bitmap cropBitmap = Bitmap.createBitmap(bitmap, x, y, whValue, whValue2, null, false);
            int newWidth = 100;
            int newHeight = 100;


            // Cropped candidates are tried upright only; if all 40 sizes fail, the whole uncropped
            // bitmap is tried once.
            for (int i = 0; i < 40; i++) {
                Bitmap resizeBmp = Bitmap.createScaledBitmap(cropBitmap, newWidth, newHeight, false);
                result = decodeBarcode(resizeBmp);
                if (result != null) {
                    return result.getText();
                }
                newWidth = newWidth + 10;
                newHeight = newHeight + 10;
            }
            if (result == null) {
                result = decodeBarcode(bitmap);
            }
        }


        // An empty string means nothing decoded, including when the small-square loop ends without
        // a match, since result stays null on that path.
        qrResult = result == null ? "" : result.getText();
        return qrResult;
    }

    /**
     * Same search as decodeQrText, but it returns the ZXing Result or null, and any square,
     * whatever its size, goes to the whole-bitmap path. There is no null check, so bitmap must not
     * be null.
     */
    public static Result decodeQrResult(Bitmap bitmap) {

        Result result = null;
        if (bitmap.getWidth() == bitmap.getHeight()) {
            //正方形
            result = decodeBarcode(bitmap);
            if (result == null) {
                int newWidth = 100;
                int newHeight = 100;
                for (int i = 0; i < 40; i++) {
                    Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                    result = decodeBarcode(resizeBmp);
                    if (result != null) {
                        return result;
                    }
                    //旋转
                    Bitmap rotateBitmap = BitmapUtils.rotateBitmap(resizeBmp, 90f);
                    result = decodeBarcode(rotateBitmap);
                    if (result != null) {
                        return result;
                    }
                    Bitmap re3Bitmap = BitmapUtils.rotateBitmap(resizeBmp, -90f);
                    result = decodeBarcode(re3Bitmap);
                    if (result != null) {
                        return result;
                    }
                    newWidth = newWidth + 10;
                    newHeight = newHeight + 10;
                }
            }
        } else {
            //非正方形 裁剪200*200 缩放100*10递增自适应
            float scaleValue = PhotoSaver.computeScale(bitmap.getWidth(), bitmap.getHeight());
            int x = (int) (60 * scaleValue);
            int y = (int) (60 * scaleValue);
            int whValue = (int) (200 * scaleValue);
            int whValue2 = (int) (200 * scaleValue);
            Bitmap cropBitmap = Bitmap.createBitmap(bitmap, x, y, whValue, whValue2, null, false);
            int newWidth = 100;
            int newHeight = 100;

            for (int i = 0; i < 40; i++) {
                Bitmap resizeBmp = Bitmap.createScaledBitmap(cropBitmap, newWidth, newHeight, false);
                result = decodeBarcode(resizeBmp);
                if (result != null) {
                    return result;
                }
                newWidth = newWidth + 10;
                newHeight = newHeight + 10;
            }
            if (result == null) {
                result = decodeBarcode(bitmap);
            }
        }

        return result;
    }


    /*
 解二维码并返回结果
 */
    private static Result decodeBarcode(Bitmap bitmap) {

        // Copies every pixel into an int array of width*height ARGB values for RGBLuminanceSource,
        // so memory grows with the bitmap area.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width*height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);


        // A fresh MultiFormatReader without hints tries every format it supports, not only QR
        // codes.
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        BinaryBitmap mBitmap = null;

        try {
  
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            mBitmap = new BinaryBitmap(new HybridBinarizer(source));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        Result result = null;
        try {
            // If building the source failed, mBitmap is null and decode throws; that lands in the
            // general catch and ends as a null result, the same as NotFoundException.
            result = multiFormatReader.decode(mBitmap);

        }catch (NotFoundException notf){
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        //解码结果为空（发生异常时）也当做没解到
        if(result==null || result.getText()==null){
            return null;
        }

        return result;
    }


    public static float getDensity(Context context) {
        float density;
        DisplayMetrics metrics = new DisplayMetrics();
        // density is the pixels-per-dp factor, for example 3.0 on an xxhdpi screen.
        density = context.getResources().getDisplayMetrics().density;
        return density;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        int width;
        DisplayMetrics metrics = new DisplayMetrics();
        width = context.getResources().getDisplayMetrics().widthPixels;

        return width;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        int height;
        DisplayMetrics metrics = new DisplayMetrics();
        // Resource metrics can leave out system bars; getRealScreenHeight reads the full physical
        // height instead.
        height = context.getResources().getDisplayMetrics().heightPixels;
        return height;
    }

    /**
     * 获取屏幕真实高度
     */
    public static int getRealScreenHeight(Context context) {
        int height;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // getRealMetrics includes the status and navigation bar areas.
        display.getRealMetrics(metrics);
        height = metrics.heightPixels;

        Log.e("size", " h:" + height);
        return height;
    }

    /**
     * 获取Sdcard目录下的所有目录文件路径
     */
    public static ArrayList<String> listSubfolders(File s) {
        ArrayList<String> r = new ArrayList<String>();

        // s is appended as text to the external storage root, so it must be a path starting with
        // "/", such as new File("/DCIM").
        File f = new File(Environment.getExternalStorageDirectory() + s.getPath());

        if (!f.isDirectory()) {
            return r;
        }

        File[] list = f.listFiles();
        for (int i = 0; i < list.length; i++) {
            // Names starting with "." are skipped as hidden; each kept folder is added with its
            // full path.
            if (!list[i].getName().substring(0, 1).equals(".")) {
                if (new File(list[i].getPath()).isDirectory()) {
                    r.add(list[i].getPath());
                }
            }
        }

        return r;
    }

    //获取文件夹下AT标记的照片
    public static ArrayList<String> collectAtPhotos(File foler, ArrayList<String> at_filelist) {
        if (foler == null || !foler.exists()) {
            return at_filelist;
        }

        File[] arrs = foler.listFiles();
        for (File f : arrs) {
            // The tests run on the full path, not the file name. Only a .jpg or .JPG ending
            // passes, and "AT" anywhere in the path matches, so /CATS/a.jpg is collected. Any path
            // holding a full-width colon is left out.
            if (f.getPath().endsWith(".jpg") && f.toString().contains("AT") && !f.toString().contains("：") || f.getPath().endsWith(".JPG") && f.toString().contains("AT") && !f.toString().contains("：")) {
                at_filelist.add(f.getPath());
            }
        }
        return at_filelist;
    }

    //获取文件夹下AT标记的视频
    public static ArrayList<String> collectAtVideos(File foler, ArrayList<String> at_filelist) {
        if (foler == null || !foler.exists()) {
            return at_filelist;
        }

        File[] arrs = foler.listFiles();
        for (File f : arrs) {
            // The same path-wide test for .mp4 or .MP4, but any "_" anywhere in the path excludes
            // the file.
            if (f.getPath().endsWith(".mp4") && f.toString().contains("AT") && !f.toString().contains("_") || f.getPath().endsWith(".MP4") && f.toString().contains("AT") && !f.toString().contains("_")) {
                at_filelist.add(f.getPath());
            }
        }
        return at_filelist;
    }

    //获取文件夹下GQR标记的照片
    public static ArrayList<String> collectGqrPhotos(File foler, ArrayList<String> at_filelist) {
        if (foler == null || !foler.exists()) {
            return at_filelist;
        }

        File[] arrs = foler.listFiles();
        for (File f : arrs) {
            // Paths with "GQR" anywhere and a .jpg or .JPG ending are added with no exclusion
            // rule, so one path can satisfy several collectors at once.
            if (f.getPath().endsWith(".jpg") && f.toString().contains("GQR") ||  f.getPath().endsWith(".JPG") && f.toString().contains("GQR")) {
                at_filelist.add(f.getPath());
            }
        }
        return at_filelist;
    }

    //获取文件夹下CQR标记的照片
    public static ArrayList<String> collectCqrPhotos(File foler, ArrayList<String> at_filelist) {
        if (foler == null || !foler.exists()) {
            return at_filelist;
        }

        File[] arrs = foler.listFiles();
        for (File f : arrs) {
            if (f.getPath().endsWith(".jpg") && f.toString().contains("CQR") || f.getPath().endsWith(".JPG") && f.toString().contains("CQR") ) {
                at_filelist.add(f.getPath());
            }
        }
        return at_filelist;
    }

    /**
     * 扫描图库系统
     */
    public static void scanMediaFile(final Context context,
                                     String path) {
        // Scanning is asynchronous: the method returns before the scan ends, and the callback only
        // logs. A null MIME type lets the scanner infer it from the extension.
        MediaScannerConnection.scanFile(context,
                new String[]{path},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e("ExternalStorage", "Scanned " + path + ":");
                        Log.e("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    /**
     * 保存图片
     */
    public static void saveJpeg(Bitmap mBitmap, String bitName) {
        // An existing file is deleted first and missing parent folders are created; write errors
        // are logged and not rethrown.
        File f = new File(bitName);
        if (f.exists()) {
            f.delete();
        }
        f.getParentFile().mkdirs();
        try {
            FileOutputStream fOut = new FileOutputStream(f);
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存PNG格式图片
     */
    public static void savePng(Bitmap mBitmap, String bitName) {
        // Unlike saveJpeg, parent folders are not created here, so they must exist. PNG is
        // lossless and ignores the quality value of 90.
        File f = new File(bitName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fOut = new FileOutputStream(f);
            try {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * quality runs from 0 to 100; parent folders must already exist.
     */
    public static void saveJpegWithQuality(Bitmap mBitmap, String bitName, int quality) {
        File f = new File(bitName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fOut = new FileOutputStream(f);
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //获取虚拟按键的高度
    public static int getNavigationBarHeight(Context context) {

        int result = 0;
        // 0 is returned when no bar is detected or the framework has no navigation_bar_height
        // dimension.
        if (hasNavigationBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = true;
        Resources rs = context.getResources();
        // The framework's config_showNavigationBar is the default, overridden by the
        // qemu.hw.mainkeys property: "1" means hardware keys and no bar, while "0" forces a bar.
        // Without that resource, the absence of a permanent menu key counts as a bar.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            boolean showNavigationBar = rs.getBoolean(id);
            String navBarOverride = getSystemProperty();
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            } else {
                hasNavigationBar = showNavigationBar;
            }
            return hasNavigationBar;
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    @SuppressWarnings("rawtypes")
    private static String getSystemProperty() {
        // Reads the hidden SystemProperties.get through reflection. Before KitKat, or on any
        // failure, null comes back and hasNavigationBar keeps the resource value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return null;
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
            getMethod.setAccessible(true);
            return (String) getMethod.invoke(null, "qemu.hw.mainkeys");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = -1;
        try {
            // Looks up the internal status_bar_height resource id by reflection and converts it to
            // pixels; -1 means the lookup failed.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object dimenInstance = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(dimenInstance).toString());
            statusBarHeight = context.getResources()
                    .getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public static Bitmap loadVideoFrame(String videoPath) {
        Bitmap bitmap = null;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            //加载缩略图
            mmr.setDataSource(videoPath);
            // getFrameAtTime takes microseconds, so this asks for a frame at or near the start.
            bitmap = mmr.getFrameAtTime(1);
            // 缩放图片大小
            int videoWidth = bitmap.getWidth();
            int videoHeight = bitmap.getHeight();
            // Scales the frame so its long side is 1300 and keeps the ratio: 1920x1080 becomes
            // 1300x731. If no frame came back, getWidth throws, the catch logs it and null is
            // returned.
            if (Math.max(videoWidth, videoHeight) > 1300) {
                int newHeight;
                int newWidth;
                if (videoWidth > videoHeight) {
                    newHeight = (int) ((float) (videoHeight * 1300) / (float) videoWidth);
                    newWidth = 1300;
                } else {
                    newWidth = (int) ((float) (videoWidth * 1300) / (float) videoHeight);
                    newHeight = 1300;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * The result comes from config_showNavigationBar and the qemu.hw.mainkeys override, read as in
     * hasNavigationBar. If the property lookup throws, false is returned whatever the resource
     * says.
     */
    public static boolean hasNavigationBarOnDevice(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        //长宽高 顶部状态栏+导航
        int screenWidth=dm.widthPixels;
        int screenHeight=dm.heightPixels;
        float density = dm.density;

        int realHeight;
        int realWidth;

        DisplayMetrics metrics=new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {

            display.getRealMetrics(metrics);
        } else{
            try {
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics",DisplayMetrics.class);
                method.invoke(display, metrics);} catch(Exception e) {
                metrics.setToDefaults();e.printStackTrace();}}

        realHeight=metrics.heightPixels;
        realWidth=metrics.widthPixels;

        double sqrt = Math.sqrt(Math.pow(screenWidth,2)+Math.pow(screenHeight, 2));

        //处理没有的情况
        Resources resources= activity.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean showNavigationBar = id > 0 ? resources.getBoolean(id) : true;
        boolean hasNavigationBar = false;
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            } else {
                hasNavigationBar = showNavigationBar;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }
    /**
     * Raw comparator over path strings, sorting newest first by the number between the first "_"
     * and the first ".". "a_456.jpg" sorts before "b_123.jpg". Ties return 0, and an unparsable
     * name counts as 0.
     */
    public static class FileTimeComparator implements Comparator {

        /**
         * Both arguments must be Strings; anything else throws ClassCastException.
         */
        public int compare(Object obj1, Object obj2) {
            String f1 = (String) obj1;
            String f2 = (String) obj2;
            return compareByUnderscoreTime(f1, f2);
        }


        //时间比较器 获取下划线_ 的时间戳 降序
        public int compareByUnderscoreTime(String f1, String f2) {


            long fp1 = 0;
            long fp2 = 0;

            try {
                // The indexes come from the whole string, so with paths a "." or "_" in a folder
                // name shifts the slice. For /a.b/x_5.jpg the end index falls before the start,
                // substring throws and the value is 0. A name with no "_" is read from index 0.
                fp1 = Long.parseLong(f1.substring(f1.indexOf("_") + 1, f1.indexOf(".")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                fp2 = Long.parseLong(f2.substring(f2.indexOf("_") + 1, f2.indexOf(".")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (fp1 > fp2) {
                return -1;
            } else if (fp1 < fp2) {
                return 1;
            } else {
                return 0;
            }

        }
    }

    /**
     * Sorts path strings highest-first by the number after "AT" in the file name, so AT12.jpg
     * comes before AT9.jpg. Ties return 0.
     */
    public static class ATNameComparator implements Comparator {

        public int compare(Object obj1, Object obj2) {
            String f1 = (String) obj1;
            String f2 = (String) obj2;
            return compareByAtNumber(f1, f2);
        }

        //获取AT后面的数字  降序
        public int compareByAtNumber(String f1, String f2) {
            File f = new File(f1);
            File f2f = new File(f2);

            String f1Str = f.getName();
            String f2Str = f2f.getName();


            long fp1 = 0;
            long fp2 = 0;

            try {
                // Only the file name is read. Without "AT", indexOf gives -1 and the slice starts
                // at index 1, so x5.jpg reads 5; an unparsable slice logs and counts as 0.
                fp1 = Long.parseLong(f1Str.substring(f1Str.indexOf("AT") + 2, f1Str.indexOf(".")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                fp2 = Long.parseLong(f2Str.substring(f2Str.indexOf("AT") + 2, f2Str.indexOf(".")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (fp1 > fp2) {
                return -1;
            } else if (fp1 < fp2) {
                return 1;
            } else {
                return 0;
            }

        }
    }


    /**
     * 计算文字宽度
     * @param paint painter
     * @param text 文本
     * @return 文字总宽度
     */
    public static  int  measureTextWidth(Paint paint, String text) {
        // Each character width is rounded up before summing, so the total can exceed
        // Paint.measureText: three glyphs of 10.2 give 33, not 30.6. Null or empty text gives 0.
        if (text == null || text.length() <= 0)
            return 0;

        float[] widths = new float[text.length()];
        paint.getTextWidths(text, widths);

        int textWidth = 0;
        for (float width:widths) {
            textWidth += (int) Math.ceil(width);
        }
        return textWidth;
    }

    /**
     * 文字换行处理
     * @param text 文本
     * @param paint painter
     * @param rectWidth 矩形宽度
     * @return 换行结果
     */
    public static List<String> wrapText(String text, Paint paint, int rectWidth) {
        int count = 0;
        int start = 0;
        int end = 1;
        int temprectlen = 0;
        List<String> lines = new ArrayList<String>();
        // The line count is fixed up front as ceil(total width / rectWidth), so rectWidth must be
        // above 0 and the list always holds exactly lines_w entries. Once the text runs out, the
        // remaining entries are empty strings. Null or empty text gives an empty list.
        int lenText = measureTextWidth(paint, text);
        int lines_w = lenText / rectWidth;
        if (lenText % rectWidth != 0) {
            lines_w += 1;
        }
        for (int i = 0; i < lines_w; i++) {
            temprectlen = 0;
            //逐字加长，直到宽度达到矩形宽度或到达末尾（包含超出的那个字）
            while (temprectlen < rectWidth && end <= text.length()) {
                String m = text.substring(start, end);
                temprectlen = measureTextWidth(paint, m);
                end++;
            }
            // end was incremented once past the last measured substring, so end - 1 is the
            // exclusive end of this line, and the next line starts there.
            count = end - 1;
            lines.add(text.substring(start, count));
            end = count + 1;
            start = count;
        }
        return lines;
    }


    public static String getAppVersion(Context context, boolean isVersionCode) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        String versionName = "";
        String versionCode = "";
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // versionCode is read from the int field. If the package is not found, both values
            // stay empty strings and the chosen one is returned.
            versionCode = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isVersionCode ? versionCode : versionName;
    }
}
