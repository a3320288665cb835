/*
 * Shows one image, or the text of a scanned code, in a full-screen screen entered through a
 * shared-element transition. onCreate reads the extras and creates the cache folders, pulls Time
 * and User out of the code text, and binds the views. It then branches on comeFromWhere: "0" loads
 * the image named by fileName, and "1" either posts a popup through messageHandler or shows the
 * raw text. loadPhoto reuses the file in bigImageDir only when the server reports the same size,
 * and otherwise downloadPhoto streams a fresh copy into it on a background task. isInsideDir gates
 * both loading and rotating, and the handler reaches the screen through activityRef, which
 * onDestroy clears.
 */
package at.obvenor.Limagegroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.ImageInfoPopup;
import at.obvenor.R;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class LSingleImageShowActivity extends UBaseActivity {
    private LinearLayout scanMsgLayout;
    /**
     * Set at the end of readIntentExtras and read by messageHandler. onDestroy clears it, so a
     * message still queued after destruction gets null and is ignored.
     */
    private WeakReference<LSingleImageShowActivity> activityRef;
    File bigImageDir;
    DiskBitmapCache imageCache;
    File mp4Dir;
    ImageInfoPopup popup;
    File thumbnailDir;
    private RelativeLayout bottomBar;
    private String codeContent = "";
    /**
     * Selects the mode: "0" is image viewing and "1" is scanned text. start always passes "0", and
     * ToolbarToggleListener acts only in mode "0".
     */
    private String comeFromWhere;
    private String fileHash;
    private String reserved;
    /**
     * Replaced in onCreate by the name built from codeContent. It is used as the file name inside
     * bigImageDir, as the server query value, and by onClickRotate.
     */
    private String fileName;
    File gifDir;

    private PhotoView photoView;
    private ProgressBar progressBar;

    private TextView tipText;
    private String time = "";
    private TextView titleText;
    private String user = "";
    private boolean valid;
    private int screenWidth;
    private int screenHeight;
    /**
     * Only ever 0 or 90; onClickRotate flips between them.
     */
    int rotation;
    /**
     * The values 0 and 1 given in the constructor are the what codes that handleMessage tests for.
     */
    private final int MSG_SHOW_POPUP;
    private final int MSG_SHOW_TOAST;
    @SuppressLint("HandlerLeak")
    private Handler messageHandler;

    /**
     * Opens the viewer in image mode. transitionShell is shared under the name tansition_view,
     * which the enter callback in initViews maps to photoView, so both places must use the same
     * string.
     */
    public static void start(Activity activity, String fileName, String codeContent, View transitionShell) {
        Intent intent = new Intent(activity, LSingleImageShowActivity.class);
        intent.putExtra("codeContent", codeContent);
        intent.putExtra("comeFromWhere", "0");
        intent.putExtra("cloudFileName", fileName);
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionShell, "tansition_view").toBundle());
    }

    public LSingleImageShowActivity() {
        this.valid = false;
        this.fileHash = "";
        this.reserved = "";
        this.fileName = "";
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.rotation = 0;
        this.MSG_SHOW_POPUP = 0;
        this.MSG_SHOW_TOAST = 1;
        // A Handler built with no Looper argument binds to the thread that constructs the screen,
        // so handleMessage runs there.
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LSingleImageShowActivity activity = LSingleImageShowActivity.this.activityRef.get();
                if (activity == null) {
                    return;
                }
                // Code 0 builds the info popup centred on the decor view; touches outside it do
                // not dismiss it. Code 1 shows the load-failed toast.
                if (msg.what == 0) {
                    View popupView = LayoutInflater.from(activity).inflate(R.layout.scan_success_dialogview, null);
                    activity.popup = new ImageInfoPopup(popupView, activity, LSingleImageShowActivity.this.fileName, "", false, false);
                    activity.popup.setOutsideTouchable(false);
                    activity.popup.showAtLocation(LSingleImageShowActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    // Dismissing the popup closes the whole screen.
                    activity.popup.setOnDismissListener(() -> finishScreen());
                } else if (msg.what == 1) {
                    ToastUtil.showToast(activity, R.string.toast_load_failed, Toast.LENGTH_SHORT);
                }
            }

            private void finishScreen() {
                LSingleImageShowActivity.this.finish();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shot_imageshow_view);
        applyFullscreen();
        // Order matters. readIntentExtras reads the intent extras and sets activityRef.
        // initViews binds the views that the switch below uses. fileName is derived only
        // after codeContent is read.
        readIntentExtras();
        // True only when all four markers are present and the Time and User values were cut out
        // without error.
        boolean hasExtra = parseCodeContent();
        initViews();
        this.fileName = ShareUrlParser.buildDisplayName(this.codeContent);
        // Any value other than "0" or "1" leaves the views as the layout defines them.
        switch (this.comeFromWhere) {
            case "0":
                this.scanMsgLayout.setVisibility(View.GONE);
                loadPhoto(this.fileName);
                break;
            case "1":
                this.titleText.setText("");
                if (hasExtra) {
                    // The popup is shown 100 ms later through the handler rather than directly
                    // inside onCreate.
                    this.messageHandler.sendEmptyMessageDelayed(0, 100L);
                    break;
                }
                this.scanMsgLayout.setVisibility(View.GONE);
                this.tipText.setText(this.codeContent);
                this.tipText.setTextIsSelectable(true);
                break;
            default:
                break;
        }
        // The bottom bar appears 500 ms after creation; onBackPressed hides it again before
        // leaving.
        this.bottomBar.postDelayed(new Runnable() {
            @Override
            public final void run() {
                LSingleImageShowActivity.this.showBottomBar();
            }
        }, 500L);
    }

    private void showBottomBar() {
        this.bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.activityRef.clear();
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Hidden before super runs, so the bar is already gone when the return transition starts.
        this.bottomBar.setVisibility(View.GONE);
        super.onBackPressed();
    }

    // Extracts the Time and User values when the scanned code has the expected format
    private boolean parseCodeContent() {
        try {
            boolean valid = false;
            // All four markers must appear, but their order is not checked here.
            if (this.codeContent.contains("Time=") && this.codeContent.contains("&Stamp") && this.codeContent.contains("&User=") && this.codeContent.contains("&Other=")) {
                valid = true;
            }
            if (valid) {
                // Example: for "Time=12&Stamp=x&User=ab&Other=y", Time= is at 0 and &Stamp at 7,
                // so time is substring(5,7) = "12". &User= is at 15 and &Other at 23, so user is
                // substring(21,23) = "ab".
                this.time = this.codeContent.substring(this.codeContent.indexOf("Time=") + 5, this.codeContent.indexOf("&Stamp"));
                this.user = this.codeContent.substring(this.codeContent.indexOf("&User=") + 6, this.codeContent.indexOf("&Other"));
            }
            return valid;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initViews() {
        this.photoView = (PhotoView) findViewById(R.id.imageshow_view);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.tipText = (TextView) findViewById(R.id.imageshow_tip);
        this.bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        this.titleText = (TextView) findViewById(R.id.title_txt);
        this.scanMsgLayout = (LinearLayout) findViewById(R.id.scanPicMsg);
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Clearing first leaves photoView as the only shared element for the entering
                // transition.
                sharedElements.clear();
                sharedElements.put("tansition_view", LSingleImageShowActivity.this.photoView);
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        this.codeContent = intent.getStringExtra("codeContent");
        this.comeFromWhere = intent.getStringExtra("comeFromWhere");
        // fileHash is the Other part of the code text, URL-decoded.
        this.fileHash = MessageCodec.urlDecode(ShareUrlParser.parseOther(this.codeContent));
        // Each of the four cache folders is created only when it does not exist yet.
        this.gifDir = AppPrefs.getCacheFile(this, "videoGif");
        if (!this.gifDir.exists()) {
            this.gifDir.mkdirs();
        }
        this.mp4Dir = AppPrefs.getCacheFile(this, "videoMP4");
        if (!this.mp4Dir.exists()) {
            this.mp4Dir.mkdirs();
        }
        this.bigImageDir = AppPrefs.getCacheFile(this, "cloudAlbumImageShowBig");
        if (!this.bigImageDir.exists()) {
            this.bigImageDir.mkdirs();
        }
        this.thumbnailDir = AppPrefs.getCacheFile(this, "thumbnailsOriginal");
        if (!this.thumbnailDir.exists()) {
            this.thumbnailDir.mkdirs();
        }
        this.imageCache = DiskBitmapCache.create(this, this.thumbnailDir, 20971520L);
        this.screenWidth = ImageUtils.getScreenWidth(this);
        this.screenHeight = ImageUtils.getScreenHeight(this);
        this.activityRef = new WeakReference<>(this);
    }

    private void applyFullscreen() {
        // The system UI flags are applied only from API 21 on. They hide both bars with sticky
        // immersive mode and lay the content out behind them.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // API levels 21 and 22 also get a translucent navigation bar flag.
            if (Build.VERSION.SDK_INT < 23) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The fullscreen flags are reapplied on every focus change, so they come back after
        // another window such as the popup has held focus.
        applyFullscreen();
    }

    // Shows the cached image only if its size matches the server's; otherwise downloads it again
    @SuppressLint({"StaticFieldLeak"})
    private void loadPhoto(final String fileName) {
        // This points at the full-size copy in bigImageDir, despite the variable name.
        final File smallImage = new File(this.bigImageDir, fileName);
        // The canonical path must stay under bigImageDir. A name such as "../x" resolves outside
        // it and only sets the failure tip.
        if (!isInsideDir(this.bigImageDir, smallImage)) {
            this.tipText.setText("获取图片失败");
            return;
        }
        if (smallImage.exists()) {
            new SafeAsyncTask<Void, Void, String, LSingleImageShowActivity>(this) {
                @Override
                protected String runInBackground(LSingleImageShowActivity target, Void... params) {
                    // Asks the getSnapshot endpoint for the server's record of this file name.
                    String url = ApiUrls.getMainUrl("getSnapshot");
                    OrderedStringMap query = new OrderedStringMap();
                    query.putEntry("fileName", fileName);
                    return new HttpPoster().post(url, query);
                }

                @Override
                protected void onPostTarget(LSingleImageShowActivity target, String returnStr) {
                    super.onPostTarget(target, returnStr);
                    // On "networkError" nothing is shown and the cached file is kept as is.
                    if (!returnStr.equals("networkError")) {
                        Gson json = new Gson();
                        // The reply must be a JSON array whose first object has fileSize. Gson
                        // reads JSON numbers as Double, so a value like 1234 arrives as "1234.0",
                        // which Double.valueOf accepts.
                        double total = Double.valueOf(((Map) json.fromJson(returnStr, List.class).get(0)).get("fileSize").toString());
                        long preSize = 0;
                        try {
                            InputStream in = new FileInputStream(smallImage);
                            // The local size is taken from available() on a fresh stream over the
                            // cached file.
                            preSize = in.available();
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // On equal sizes the cached file is decoded and shown; if decoding yields
                        // null, the file is deleted and nothing is shown. On different sizes it is
                        // deleted and downloaded again.
                        if (total == preSize) {
                            Bitmap image = BitmapFactory.decodeFile(smallImage.getPath());
                            if (image != null) {
                                LSingleImageShowActivity.this.photoView.setMaximumScale(5.0f);
                                LSingleImageShowActivity.this.photoView.setImageBitmap(image);
                                LSingleImageShowActivity.this.photoView.setOnClickListener(new ToolbarToggleListener());
                                return;
                            }
                            smallImage.delete();
                            return;
                        }
                        smallImage.delete();
                        LSingleImageShowActivity.this.downloadPhoto(fileName, smallImage);
                    }
                }
            }.execute(new Void[0]);
        } else {
            downloadPhoto(fileName, smallImage);
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    private void downloadPhoto(String fileName, final File target) {
        new SafeAsyncTask<Void, Void, File, LSingleImageShowActivity>(this) {
            @Override
            protected void onPreTarget(LSingleImageShowActivity activity) {
                super.onPreTarget(activity);
                LSingleImageShowActivity.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected File runInBackground(LSingleImageShowActivity activity, Void... params) {
                // The file name is appended as a raw query string to the viewSinglePicture URL.
                InputStream input = HttpHelper.openStream(ApiUrls.getMainUrl("viewSinglePicture"), "?fileName=" + fileName);
                if (input == null) {
                    return null;
                }
                FileOutputStream out = null;
                boolean complete = false;
                try {
                    out = new FileOutputStream(target);
                    // Copies in 1024-byte chunks until read returns -1.
                    byte[] buff = new byte[1024];
                    while (true) {
                        int len = input.read(buff, 0, buff.length);
                        if (len == -1) {
                            break;
                        }
                        out.write(buff, 0, len);
                    }
                    out.flush();
                    complete = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed whether or not the copy finished.
                    StreamWriter.closeQuietly(out);
                    StreamWriter.closeQuietly(input);
                }
                // A partly written file is deleted, so only a finished copy stays in bigImageDir.
                if (!complete) {
                    target.delete();
                    return null;
                }
                return target;
            }

            @Override
            protected void onPostTarget(LSingleImageShowActivity activity, File result) {
                super.onPostTarget(activity, result);
                LSingleImageShowActivity.this.progressBar.setVisibility(View.GONE);
                // Any file that exists counts as success. A null result means no stream was
                // opened or the download failed.
                if (result == null || !result.exists()) {
                    LSingleImageShowActivity.this.tipText.setText("获取图片失败");
                    return;
                }
                LSingleImageShowActivity.this.photoView.setMaximumScale(5.0f);
                // The image is loaded from the file's URI rather than from a decoded bitmap.
                LSingleImageShowActivity.this.photoView.setImageURI(Uri.fromFile(result));
                LSingleImageShowActivity.this.photoView.setOnClickListener(new ToolbarToggleListener());
            }
        }.execute(new Void[0]);
    }

    /**
     * Installed on photoView only after an image is shown. Each tap flips the bottom bar between
     * visible and gone.
     */
    class ToolbarToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (LSingleImageShowActivity.this.comeFromWhere.equals("0")) {
                LSingleImageShowActivity.this.bottomBar.setVisibility(LSingleImageShowActivity.this.bottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Each tap decodes the file from disk again and rotates that original by the new angle, so
     * turns do not add up. From 0 the next tap shows 90 degrees, and the tap after that shows the
     * image upright again.
     */
    public void onClickRotate(View v) {
        File file = new File(this.bigImageDir, this.fileName);
        if (isInsideDir(this.bigImageDir, file) && file.exists()) {
            this.rotation = this.rotation == 0 ? 90 : 0;
            Matrix matrix = new Matrix();
            matrix.setRotate(this.rotation);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                Bitmap mb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                this.photoView.setImageBitmap(mb);
            }
        }
    }

    /**
     * Adding the separator stops a sibling like /cache/bigger/x from matching /cache/big. For the
     * same reason, the folder itself fails the test. Failing to resolve a canonical path also
     * returns false.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
