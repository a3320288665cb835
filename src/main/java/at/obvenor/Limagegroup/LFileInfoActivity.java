/*
 * Shows one stored file's details (creator, time, title, editable subtitle and remark, location,
 * and switches for scan permission and public search) and saves changes to the server. Intent
 * extras seed the fields and switch states before the listeners attach. The cover is loaded only
 * after a server check on the file. Each server write goes through executeHttpTask and comes back
 * to ResultHandler as a message code. ResultHandler hands the reply to a handle*Result method,
 * which updates local state and both local databases or rolls the switch back. Subtitle and remark
 * saves set pending flags, and the page closes only once both flags are clear, while a layout
 * listener lifts the page when the keyboard would cover the touched edit box.
 */
package at.obvenor.Limagegroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.map.LMapLocationActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.model.FileInfoRecord;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageLoader2;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 照片信息编辑界面
 */
public class LFileInfoActivity extends UBaseActivity {
    /**
     * Receives the replies for this page on the thread that created it, which is the main thread
     * since it is built from onCreate. It holds the activity only weakly, so a reply arriving
     * after the page is gone keeps nothing alive and is dropped.
     */
    static class ResultHandler extends Handler {
        private WeakReference<LFileInfoActivity> activityRef;
        /**
         * Codes 1 to 4 belong to the finish-button save flow and codes 5 to 8 to the switches; the
         * finish check after the switch relies on this split through msg.what <= msgClearRemark,
         * so any new code must keep to it.
         */
        private final int msgNone = 0;
        private final int msgSubtitleResult = 1;
        private final int msgClearSubtitle = 2;
        private final int msgRemarkResult = 3;
        private final int msgClearRemark = 4;
        private final int msgScanResult = 5;
        private final int msgScanFailed = 6;
        private final int msgPublicResult = 7;
        private final int msgPublicFailed = 8;

        public ResultHandler(LFileInfoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void release() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LFileInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Every reply dismisses the current loading dialog before dispatch, whichever request
            // it answers.
            if (activity.loadingDialog != null) {
                activity.loadingDialog.dismiss();
            }
            switch (msg.what) {
                case msgSubtitleResult:
                    activity.handleSubtitleResult((String) msg.obj);
                    break;
                // A failed subtitle or remark request only clears its pending flag, keeping the
                // old stored text.
                case msgClearSubtitle:
                    activity.subtitleChanged = false;
                    break;
                case msgRemarkResult:
                    activity.handleRemarkResult((String) msg.obj);
                    break;
                case msgClearRemark:
                    activity.remarkChanged = false;
                    break;
                case msgScanResult:
                    activity.dismissLoading();
                    activity.handleScanResult((String) msg.obj);
                    break;
                case msgScanFailed:
                    activity.dismissLoading();
                    // Putting the switch back to the stored value fires ScanSwitchListener again,
                    // whose equality guard then stops it from sending another request.
                    activity.scanSwitch.setChecked(activity.banSweepScan);
                    break;
                case msgPublicResult:
                    activity.dismissLoading();
                    // An empty reply list returns at once, without touching the switch or
                    // publicSearch and without reaching the finish check.
                    List<Map> logs = JsonParser.parseList((String) msg.obj, new Gson());
                    if (logs.size() == 0) {
                        return;
                    }
                    // A missing resultCode defaults to "0", which counts as success.
                    String resultCode = MapUtil.getString(logs.get(0), "resultCode", "0");
                    if (resultCode.equals("0")) {
                        // Success flips the stored flag instead of reading the switch; the switch
                        // already shows the new state, so both agree, and the new value is
                        // mirrored as "Y" or "N" into both local databases.
                        activity.publicSearch = !activity.publicSearch;
                        FileCodeDbHelper dbHelper = new FileCodeDbHelper(activity, "atimespace_codepic", null);
                        dbHelper.updatePublicFlag(activity.cloudFileName, activity.publicSearch ? "Y" : "N");
                        PictureDbHelper pictureDbHelper = new PictureDbHelper(activity);
                        FileInfoRecord info = new FileInfoRecord(activity.cloudFileName, activity.userName, "", "", "", "");
                        info.setPublicFlag(activity.publicSearch ? "Y" : "N");
                        pictureDbHelper.updatePicture(info);
                    } else {
                        // A non-zero code rolls the switch back; the listener's guard ignores that
                        // change.
                        activity.publicSearchSwitch.setChecked(activity.publicSearch);
                    }
                    break;
                case msgPublicFailed:
                    activity.dismissLoading();
                    activity.publicSearchSwitch.setChecked(activity.publicSearch);
                    break;
            }
            // The finish button waits for the subtitle and remark replies; the last one closes the page.
            if (msg.what <= msgClearRemark && !activity.subtitleChanged && !activity.remarkChanged) {
                activity.finish();
            }
        }
    }

    /**
     * The switch is checked when scanning is banned, so the request carries the opposite value:
     * checking it sends isOpenScanPermission "false".
     */
    class ScanSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Programmatic resets to banSweepScan also land here and stop at this check, so a
            // rollback never sends a new request.
            if (isChecked == banSweepScan) return;
            loadingDialog = new LoadingDialog2(LFileInfoActivity.this, getString(R.string.wk_loading));
            loadingDialog.show();
            String url = ApiUrls.getFallbackUrl("loganalysis/updatePictureScanFlag");
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            params.put("fileName", cloudFileName);
            params.put("isOpenScanPermission", String.valueOf(!scanSwitch.isChecked()));
            // The reply returns to resultHandler as msgScanResult or msgScanFailed; banSweepScan
            // itself changes only after the server confirms.
            executeHttpTask(url, params, resultHandler, resultHandler.msgScanResult, resultHandler.msgScanFailed);
        }
    }

    /**
     * Asks for confirmation before changing whether the file is public to search, after first
     * refusing the file types the client does not allow.
     */
    class PublicSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked == publicSearch) return;
            if (MediaFiles.isVideoFile(cloudFileName)) {
                // Videos need a VIP level of at least 2 and audio files are always refused; both
                // refusals force the switch off and send nothing.
                int VIPLevel = AppPrefs.getUserIntProperty(LFileInfoActivity.this, "userVIPLevel");
                if (VIPLevel < 2) {
                    ToastUtil.showToast(LFileInfoActivity.this, R.string.vip2_public_video, Toast.LENGTH_SHORT);
                    buttonView.setChecked(false);
                    return;
                }
            } else if (MediaFiles.isAudioFile(cloudFileName)) {
                ToastUtil.showToast(LFileInfoActivity.this, R.string.no_audio_public_search, Toast.LENGTH_SHORT);
                buttonView.setChecked(false);
                return;
            }
            // The dialog wording follows the stored state, cancel_public when already public and
            // is_public otherwise, with the extra hint only when making the file public.
            MessageDialog dialog = new MessageDialog(LFileInfoActivity.this, R.style.Dialog,
                    getString(publicSearch ? R.string.cancel_public : R.string.is_public),
                    (dialog1, confirm) -> onPublicConfirm(isChecked, buttonView, dialog1, confirm), R.layout.layout_dialog_message);
            dialog.setConfirmText(getString(R.string.confirm));
            if (!publicSearch)
                dialog.setSubContent(R.string.tip_public2search);
            dialog.show();
        }

        /**
         * Confirm sends the requested state isCheck and waits for msgPublicResult; cancel puts the
         * switch back to publicSearch, which the guard above then ignores.
         */
        private void onPublicConfirm(boolean isCheck, CompoundButton buttonView, Dialog dialog, boolean confirm) {
            if (confirm) {
                dialog.dismiss();
                loadingDialog = new LoadingDialog2(LFileInfoActivity.this, getString(R.string.wk_loading));
                loadingDialog.show();
                String url = ApiUrls.getFallbackUrl("loganalysis/updateFilePublicFlag");
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("fileName", cloudFileName);
                params.put("isPublic", String.valueOf(isCheck));
                executeHttpTask(url, params, resultHandler, resultHandler.msgPublicResult, resultHandler.msgPublicFailed);
            } else {
                buttonView.setChecked(publicSearch);
            }
        }
    }

    ConstraintLayout infoRootLayout;
    ImageView thumbView;
    TextView userNameView;
    TextView createTimeView;
    TextView titleView;
    EditText subtitleEdit;
    EditText remarkEdit;
    TextView locationView;
    Switch scanSwitch;
    ConstraintLayout banSweepLayout;
    private Switch publicSearchSwitch;
    /**
     * Disk cache of cover thumbnails, keyed by CacheKeys.keyFor of the cloud file name.
     */
    private DiskBitmapCache imageCache;
    /**
     * Folder for downloaded video preview GIFs; a file already there is reused instead of
     * downloaded again.
     */
    private File videoGifDir;
    private File thumbnailDir;
    private String userName = "";
    /**
     * These defaults are overwritten in readIntentExtras, where a missing string extra yields null
     * rather than the empty string.
     */
    private String cloudFileName = "";
    private String codeContent = "";
    private String filePath = "";
    private String creator = "";
    private String createTime = "";
    private String title = "";
    private String subtitle = "";
    private String remark = "";
    /**
     * True means sweep scanning is banned; it follows the switch only once the server confirms.
     */
    private boolean banSweepScan = false;
    private double latitude = 0;
    private double longitude = 0;
    private String locationStr = "";
    private String coorType = "";
    /**
     * Edit box last touched; the keyboard listener measures against it and does nothing while it
     * is null.
     */
    private EditText focusedEditText;
    private LoadingDialog2 loadingDialog;
    // 输入法框高度
    private int inputHeight = 0;
    // 键盘显示状态
    private boolean keyboardShown = false;
    // 标记简介是否发生变化
    private boolean subtitleChanged = false;
    // 标记备注是否发生变化
    private boolean remarkChanged = false;
    private int locFunInt = 0;
    private int statusBarHeight = 0;
    private boolean publicSearch = false;
    /**
     * Created in initCaches and released in onDestroy.
     */
    private ResultHandler resultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_info);
        // initCaches comes first because it creates resultHandler and reads userName;
        // readIntentExtras must precede initViews so the switches receive their stored state
        // before their listeners attach.
        initCaches();
        readIntentExtras();
        initViews();
        userNameView.setText(creator);
        createTimeView.setText(createTime);
        titleView.setText(title);
        // TextUtils.isEmpty also covers a missing extra; when text is set, the cursor moves to its
        // end.
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleEdit.setText(subtitle);
            subtitleEdit.setSelection(subtitle.length());
        }
        if (!TextUtils.isEmpty(remark)) {
            remarkEdit.setText(remark);
            remarkEdit.setSelection(remark.length());
        }

        loadCover();
        if (!TextUtils.isEmpty(locationStr)) {
            SpannableStringBuilder builder = new SpannableStringBuilder("");
            // Latitude and longitude are joined with no separator, and the address follows on its
            // own line.
            String locationText = "" + latitude + "" + longitude + "\n" + locationStr;
            builder.append(locationText);
            UnderlineSpan underlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // 下划线只覆盖地址之前的部分
            int endIndex = locationText.indexOf(locationStr);
            // Example: latitude 30.5, longitude 120.1 and locationStr "Park" give
            // "30.5120.1\nPark"; indexOf returns 10, so the underline spans the nine coordinate
            // characters and the newline.
            builder.setSpan(underlineSpan, 0, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            locationView.setText(builder);
            // The map page can be opened only when an address was passed in.
            locationView.setOnClickListener(new LocationClickListener());
        }
    }

    /**
     * 读取Intent传入的文件信息
     */
    private void readIntentExtras() {
        // Subtitle arrives URL-encoded and is decoded here, matching the encoding applied when
        // saving in onClick.
        Intent intent = getIntent();
        cloudFileName = intent.getStringExtra("cloudFileName");
        codeContent = intent.getStringExtra("codeContent");
        filePath = intent.getStringExtra("filePath");
        creator = intent.getStringExtra("creator");
        createTime = intent.getStringExtra("createTime");
        title = intent.getStringExtra("title");
        subtitle = intent.getStringExtra("subtitle");
        subtitle = MessageCodec.urlDecode(subtitle);
        remark = intent.getStringExtra("remark");
        locationStr = intent.getStringExtra("locationStr");
        coorType = intent.getStringExtra("coorType");
        // Missing coordinates become 0 and missing flags false.
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        banSweepScan = intent.getBooleanExtra("isBanSweepScan", false);
        publicSearch = intent.getBooleanExtra("isPublicSearch", false);
    }

    private void initViews() {
        infoRootLayout = findViewById(R.id.info_root_cl);
        thumbView = findViewById(R.id.thumb_riv);
        userNameView = findViewById(R.id.userName_tv);
        createTimeView = findViewById(R.id.createTime_tv);
        titleView = findViewById(R.id.title_tv);
        subtitleEdit = findViewById(R.id.subtitle_et);
        subtitleEdit.setOnTouchListener(new SubtitleTouchListener());
        remarkEdit = findViewById(R.id.remark_et);
        remarkEdit.setOnTouchListener(new RemarkTouchListener());
        locationView = findViewById(R.id.location_tv);
        scanSwitch = findViewById(R.id.st_allow_sweep_scan);
        // The state is set before the listener attaches, so this initial setChecked sends no
        // request.
        scanSwitch.setChecked(banSweepScan);
        scanSwitch.setOnCheckedChangeListener(new ScanSwitchListener());
        banSweepLayout = findViewById(R.id.cl_ban_sweep);

        publicSearchSwitch = findViewById(R.id.public_to_search_st);
        publicSearchSwitch.setChecked(publicSearch);
        publicSearchSwitch.setOnCheckedChangeListener(new PublicSwitchListener());
    }

    /**
     * Prepares the two cache folders and a disk bitmap cache capped at 500 × 1024 × 1024 =
     * 524,288,000 bytes. It also loads the signed-in user name and the saved keyboard height (0 if
     * never stored), then registers the keyboard listener and builds the reply handler.
     */
    private void initCaches() {
        Context context = MyApplication.getContext();
        videoGifDir = AppPrefs.getCacheFile(context, "videoGif");
        if (!videoGifDir.exists()) videoGifDir.mkdirs();
        thumbnailDir = AppPrefs.getCacheFile(context, "thumbnailsOriginal");
        if (!thumbnailDir.exists()) thumbnailDir.mkdirs();

        imageCache = DiskBitmapCache.create(context, thumbnailDir, 500 * 1024 * 1024);

        // userName goes into the FileInfoRecord rows written after successful saves.
        SharedPreferences userPrf = context.getSharedPreferences("at.obvenor", Activity.MODE_PRIVATE);
        userName = userPrf.getString("userName", "");

        SharedPreferences prefs = getSharedPreferences("at.inputSetting", Activity.MODE_PRIVATE);
        inputHeight = prefs.getInt("inputHeight", 0);
        registerKeyboardListener();
        statusBarHeight = MyApplication.stateBarHeight;
        resultHandler = new ResultHandler(this);
    }

    /**
     * Errors from dismissing are swallowed, so a reply handled while the window is going away does
     * not crash the page.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) loadingDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * 监听键盘弹出事件
     */
    private void registerKeyboardListener() {
        // Keeps the touched edit box above the keyboard by checking the visible window frame on
        // every layout pass of the decor view.
        keyboardShown = false;
        // 添加layout大小发生改变监听器
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取当前页面窗口的显示范围
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int screenHeight = UiTool.screenHeight(getApplicationContext());
                // Keyboard height is the screen height minus the visible frame, and it counts as
                // shown only above a third of the screen: a 2400-pixel screen with a 1400-pixel
                // frame gives 1000 > 800, so shown.
                int keyboardHeight = screenHeight - (rect.bottom - rect.top);
                // 判断键盘是否显示
                boolean displayed = keyboardHeight > screenHeight / 3;
                if (displayed) {
                    // The shift is the box bottom minus the keyboard top (screen less inputHeight
                    // and statusBarHeight) minus a 10 dp gap. With 2400, 800, 60, density 3 and a
                    // box at y 1500 with height 200, that is 1700 − 1540 − 30 = 130, so the page
                    // moves up 130. The next pass then sees 0 and stops.
                    int[] location = new int[2];
                    // Returning here while no box was touched also skips the keyboardShown update
                    // below.
                    if (focusedEditText == null) return;
                    // 获取编辑框在窗口中的坐标
                    focusedEditText.getLocationInWindow(location);
                    // 编辑框底部超出键盘上沿的距离
                    int distance = location[1] + focusedEditText.getHeight() - (screenHeight - inputHeight - statusBarHeight) - (int) (10 * MyApplication.density);
                    // 判断是否遮挡编辑框
                    if (distance > 0) {
                        // 遮挡编辑，计算需要偏移距离，整个页面向上偏移
                        applyTopMargin(-distance);
                    }
                }
                // 保持和键盘状态同步
                if ((keyboardShown && !displayed) || (!keyboardShown && displayed)) {
                    // Only a change of state acts; when the keyboard hides, the margin goes back
                    // to 0, undoing all accumulated shifts.
                    keyboardShown = displayed;
                    if (!displayed) {
                        applyTopMargin(0);
                    }
                }
            }
        };
        // 绑定到添加layout大小发生改变监听器
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Zero resets the top margin and any other value is added to the current one, so shifts
     * accumulate until reset; the cast needs the root's parent to hand out FrameLayout parameters.
     */
    private void applyTopMargin(int margin) {
        FrameLayout.LayoutParams locParams = (FrameLayout.LayoutParams) infoRootLayout.getLayoutParams();
        if (margin == 0) {
            locParams.topMargin = margin;
        } else {
            locParams.topMargin += margin;
        }
        infoRootLayout.setLayoutParams(locParams);
    }

    /**
     * 根据文件类型加载封面或预览图
     */
    private void loadCover() {
        // Videos get an animated GIF preview, while images and audio get a thumbnail; other file
        // types leave the cover unset.
        if (MediaFiles.isVideoFile(cloudFileName)) {
            downloadGifPreview(cloudFileName);
        } else if (MediaFiles.isImageFile(cloudFileName)) {
            loadThumbnailImage(cloudFileName);
        } else if (MediaFiles.isAudioFile(cloudFileName)) {
            loadThumbnailImage(cloudFileName);
        }
    }

    /**
     * 加载缩率图，缓存中没有时从服务器下载
     */
    @SuppressLint("StaticFieldLeak")
    private void loadThumbnailImage(final String fileName) {
        // The server is asked about the file first: an empty body leads to loading the preview,
        // while any other body shows the cloud placeholder and hides the ban-sweep row.
        String url = ApiUrls.getMainUrl("isFileUploaded");
        RequestParams params = new RequestParams();
        params.put("fileName", fileName);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeouts(5, 5000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                //下面从服务器下载缩率图
                if (new String(responseBody).equals("")) {
                    // The disk cache is checked first; on a miss the thumbnail is loaded in the
                    // background, then stored under the same key and shown.
                    final Bitmap bm = imageCache.get(CacheKeys.keyFor(fileName));
                    if (bm != null) {
                        thumbView.setImageBitmap(bm);
                    } else {
                        new SafeAsyncTask<Void, Void, String, LFileInfoActivity>(LFileInfoActivity.this) {
                            Bitmap thumbnail = null;
                            InputStream inputStream = null;

                            @Override
                            protected String runInBackground(LFileInfoActivity context, Void... params) {
                                thumbnail = ImageLoader2.loadThumbnail(LFileInfoActivity.this, cloudFileName);
                                return null;
                            }

                            @Override
                            protected void onPostTarget(LFileInfoActivity context, String s) {
                                super.onPostTarget(context, s);
                                if (thumbnail != null) {
                                    // A null thumbnail is neither cached nor shown, leaving the
                                    // view unchanged.
                                    imageCache.put(CacheKeys.keyFor(cloudFileName), thumbnail);
                                    thumbView.setImageBitmap(thumbnail);
                                }
                            }
                        }.execute();
                    }
                } else {
                    thumbView.setImageResource(R.drawable.ic_cloud_tip);
                    banSweepLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Request failures show a toast with empty text.
                ToastUtil.showToast(LFileInfoActivity.this, "", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 下载视频播放gif
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadGifPreview(final String fileName) {
        // Same server check as loadThumbnailImage, with the same placeholder outcome for a
        // non-empty body.
        String url = ApiUrls.getMainUrl("isFileUploaded");
        RequestParams params = new RequestParams();
        params.put("fileName", fileName);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeouts(5, 5000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                //下面从服务器下载gif
                if (new String(responseBody).equals("")) {
                    final String fullUrl = ApiUrls.getMainUrl("viewPicture/");
                    // The GIF name drops the last four characters of the file name and adds
                    // ".gif", so "clip.mp4" becomes "clip.gif".
                    final String gifName = fileName.substring(0, fileName.length() - 4) + ".gif";
                    final File gifFile = new File(videoGifDir, gifName);
                    new SafeAsyncTask<Void, Void, String, LFileInfoActivity>(LFileInfoActivity.this) {
                        InputStream inputStream = null;

                        @Override
                        protected String runInBackground(LFileInfoActivity context, Void... params) {
                            // An existing GIF is reused without downloading, and a null stream
                            // ends the task with no file written.
                            if (gifFile.exists()) return "";
                            inputStream = HttpHelper.openStream(fullUrl, gifName);
                            if (inputStream == null) return null;
                            try {
                                FileOutputStream outputStream = new FileOutputStream(gifFile);
                                byte[] data = new byte[1024];
                                int len;
                                // Copies in 1024-byte chunks until read returns -1.
                                while ((len = inputStream.read(data, 0, 1024)) != -1) {
                                    outputStream.write(data, 0, len);
                                }
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed copy deletes the partial file, since the exists check
                                // above would otherwise reuse a broken GIF on the next visit.
                                gifFile.delete();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostTarget(LFileInfoActivity context, String s) {
                            super.onPostTarget(context, s);
                            // The GIF is shown whenever a file exists after the task, whether
                            // cached earlier or just written.
                            if (gifFile.exists())
                                Glide.with(LFileInfoActivity.this).load(gifFile).into(thumbView);
                        }
                    }.execute();
                } else {
                    thumbView.setImageResource(R.drawable.ic_cloud_tip);
                    banSweepLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                ToastUtil.showToast(LFileInfoActivity.this, "", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Back goes through onBackPressed to finishWithResult. The finish button sends only the fields
     * whose text differs from the value received or last saved, then hands over to
     * finishWithResult.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.groupShow_startBar_back:
                onBackPressed();
                break;
            case R.id.creategroup_finisi_btn:
                String sub = subtitleEdit.getText().toString();
                String newRemark = remarkEdit.getText().toString();
                if (!sub.equals(subtitle)) {
                    loadingDialog = new LoadingDialog2(LFileInfoActivity.this, getString(R.string.handling));
                    loadingDialog.show();
                    String url = ApiUrls.getFallbackUrl("loganalysis/addFileSubtitle");
                    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                    params.put("fileName", cloudFileName);
                    // Text is URL-encoded before sending, the counterpart of the decode in
                    // readIntentExtras.
                    params.put("subtitle", MessageCodec.urlEncode(sub));
                    executeHttpTask(url, params, resultHandler, resultHandler.msgSubtitleResult, resultHandler.msgClearSubtitle);
                    // Replies reach the main-thread handler as messages, so they are processed
                    // only after this click returns, when the flag is already set.
                    subtitleChanged = true;
                }
                if (!newRemark.equals(remark)) {
                    String url = ApiUrls.getFallbackUrl("loganalysis/updateFileRemark");
                    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                    params.put("fileName", cloudFileName);
                    params.put("remark", MessageCodec.urlEncode(newRemark));
                    executeHttpTask(url, params, resultHandler, resultHandler.msgRemarkResult, resultHandler.msgClearRemark);
                    remarkChanged = true;
                }
                finishWithResult();
                break;
        }
    }

    /**
     * Clears the pending flag before parsing, so even an empty reply lets the handler's finish
     * check close the page. On success the edited text becomes the stored subtitle and is written
     * to both local databases. The FileInfoRecord carries only name, user and subtitle, with its
     * other fields empty. Any non-zero code only shows a toast.
     */
    @SuppressLint("StaticFieldLeak")
    private void handleSubtitleResult(String json) {
        subtitleChanged = false;
        List<Map> logs = JsonParser.parseList(json, new Gson());
        if (logs.size() == 0) return;
        String resultCode = MapUtil.getString(logs.get(0), "resultCode", "0");
        if (resultCode.equals("0")) {
            subtitle = subtitleEdit.getText().toString();

            FileCodeDbHelper dbHelper = new FileCodeDbHelper(this, "atimespace_codepic", null);
            dbHelper.updateSubtitle(cloudFileName, subtitle);

            PictureDbHelper pictureDbHelper = new PictureDbHelper(this);
            FileInfoRecord info = new FileInfoRecord(cloudFileName, userName, "", "", "", "");
            info.setSubtitle(subtitle);
            pictureDbHelper.updatePicture(info);
        } else {
            ToastUtil.showToast(LFileInfoActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Back never closes the page directly: while a save is pending it only sets the result, and
     * the handler closes the page after the replies.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Subtitle and remark are returned only for fields with a save in flight, carrying the edited
     * text; both switch flags are always returned as last confirmed.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        if (subtitleChanged)
            intent.putExtra("subtitle", subtitleEdit.getText().toString());
        if (remarkChanged)
            intent.putExtra("remark", remarkEdit.getText().toString());
        intent.putExtra("isBanSweepScan", banSweepScan);
        intent.putExtra("isPublicSearch", publicSearch);
        setResult(RESULT_OK, intent);
        // While a subtitle or remark is being saved, the handler closes the page once the replies arrive.
        if (!subtitleChanged && !remarkChanged)
            finish();
    }

    /**
     * banSweepScan takes the switch state only after code "0"; any other code shows a toast and
     * rolls the switch back, and an empty reply leaves both unchanged.
     */
    private void handleScanResult(String json) {
        List<Map> logs = JsonParser.parseList(json, new Gson());
        if (logs.size() == 0) return;
        String resultCode = MapUtil.getString(logs.get(0), "resultCode", "0");
        if (resultCode.equals("0")) {
            banSweepScan = scanSwitch.isChecked();
        } else {
            ToastUtil.showToast(LFileInfoActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
            scanSwitch.setChecked(banSweepScan);
        }
    }

    /**
     * Same steps as handleSubtitleResult, applied to the remark: the flag is cleared first, then
     * on success the text is committed and written to both local databases.
     */
    private void handleRemarkResult(String json) {
        remarkChanged = false;
        List<Map> logs = JsonParser.parseList(json, new Gson());
        if (logs.size() == 0) return;
        String resultCode = MapUtil.getString(logs.get(0), "resultCode", "0");
        if (resultCode.equals("0")) {
            remark = remarkEdit.getText().toString();

            FileCodeDbHelper dbHelper = new FileCodeDbHelper(this, "atimespace_codepic", null);
            dbHelper.updateRemarks(cloudFileName, remark);

            PictureDbHelper pictureDbHelper = new PictureDbHelper(this);
            FileInfoRecord info = new FileInfoRecord(cloudFileName, userName, "", "", "", "");
            info.setRemark(remark);
            pictureDbHelper.updatePicture(info);
        } else {
            ToastUtil.showToast(LFileInfoActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Records which box the keyboard listener should keep visible; returning false lets the
     * EditText still handle the touch itself.
     */
    class SubtitleTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            focusedEditText = subtitleEdit;
            return false;
        }
    }

    /**
     * Same as SubtitleTouchListener, for the remark box.
     */
    class RemarkTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            focusedEditText = remarkEdit;
            return false;
        }
    }

    /**
     * Opens the map page with this file's coordinates, coordinate type, address, path and cloud
     * name.
     */
    class LocationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LFileInfoActivity.this, LMapLocationActivity.class);
            intent.putExtra("filePath", filePath);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("coorType", coorType);
            intent.putExtra("locationStr", locationStr);
            intent.putExtra("cloudFileName", cloudFileName);
            startActivity(intent);
        }
    }

    /**
     * Releasing the handler's reference makes any later reply return early instead of touching a
     * destroyed page.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        resultHandler.release();
    }
}
