/*
 * Shows a popup with details about one photo, short video or audio file, which may be a cloud file
 * or a file on the phone. Each showAtLocation or reload works out the file's path and cloud name,
 * then hands both to QrDecoder. The decode callback fills the views from the decoded code content:
 * file number, time, title, creator and remark. It also starts server requests for the thumbnail
 * or GIF preview, location, scan permission and scan count, and each response updates shared
 * fields and views when it arrives. Inner click listeners open the viewer, player, map or edit
 * screens, or toggle public visibility against the server and the local databases.
 */
package at.obvenor.LCustomClass.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.QrDecoder;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.LMyConstraintLayout;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.AudioPlayerActivity;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.Limagegroup.LFileInfoActivity;
import at.obvenor.Limagegroup.LNewVideoPlayActivity;
import at.obvenor.Limagegroup.LSingleImageShowActivity;
import at.obvenor.Limagegroup.map.LMapLocationActivity;
import at.obvenor.Limagegroup.map.geo.MapPoint;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.display.DensityUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.model.FileInfoRecord;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 图片信息Popup
 */
public class ImageInfoPopup extends PopupWindow {

    /**
     * Given in dp and turned into pixels with DensityUtil.dp2px, then used as left and right
     * padding on the public icon when the caller can edit.
     */
    private final int defaultPadding = 15;

    /**
     * loadMapInfo fills latitude, longitude, coorType and locationStr from the snapshot response.
     * When latitude and longitude are both 0, the location row stays hidden. openFileInfo and
     * MapClickListener pass all four on.
     */
    double latitude = 0;
    double longitude = 0;
    String coorType = "";
    String locationStr = ""; // 具体地点
    /**
     * Directory behind imageCache. initDirs creates it if it is missing before the cache is built.
     */
    private File thumbnailDir;
    DiskBitmapCache imageCache;
    /**
     * For a cloud file this is the server name. For a local file, showAtLocation and reload
     * replace it with a name built by ShareUrlParser.buildFileName, so every later request uses a
     * cloud-style name in both cases.
     */
    String cloudFileName = "";
    File cacheGifDir;
    private String filePath = "";
    /**
     * Decides whether filePath is rewritten to the cloud cache copy and whether otherInfoTv shows
     * size, resolution and duration.
     */
    private boolean isCloudFile = true; // 是否是云相册文件
    /**
     * Read from shared preferences in initDirs. It is compared with the creator parsed from the
     * code content to decide whether the file belongs to the current user.
     */
    String userName = "";
    private boolean canEdit = false; // 能否编辑

    Context context;
    /**
     * Set in showAtLocation and read by the GIF task in loadImage, so Glide is given the Activity
     * only while it still exists. dismiss clears it.
     */
    WeakReference<Activity> activityRef; // 当前Activity的弱引用
    boolean showEditControls = false;

    // 作者
    String creatorName = "";

    /**
     * Holds the raw time first. fillInfo then replaces it with the formatted date and time, and
     * that formatted form is sent to the edit screen.
     */
    private String createTime = "";           // 创建时间
    private String title = "";                // 标题
    private String remark = "";               // 备注
    /**
     * Decoded QR content. The file number, time, creator and title are all parsed from it, and it
     * goes to the viewer, audio player and edit screens.
     */
    private String codeContent = "";          // 嵌入的防伪码内容
    /**
     * "Y" means public. Every check in this class compares against "Y", so any other value is
     * treated as private.
     */
    private String publicFlag = "";           // 是否公开
    private String subtitle = "";             // 对标题的修饰语
    /**
     * Set by setBanSweepScan or overwritten by the loadScanPermission response, whichever comes
     * last. It is only read when building the edit intent.
     */
    private boolean banSweepScan = false;     // 隐藏不给扫描
    /**
     * Display string chosen by showCreator, for example "nickname(user)". It is sent to the edit
     * screen.
     */
    private String creator = "";              // 创建人

    /**
     * Camera parameters extracted in loadMapInfo and passed to the map screen.
     */
    private String photoParams = "";          // 拍摄参数

    /**
     * True from onPreTarget to onPostTarget of downloadAndPlay. While it is true,
     * ImageClickListener ignores taps on audio so a second download is not started.
     */
    private boolean loading = false;          // 是否正在下载文件(显示进度条)

    private int maxHeight = 200;              // 最大高度

    // 编辑信息按钮
    private ImageView editInfoIv;
    // 公开图标
    ImageView changePublicIv;
    // 加载进度条
    ProgressBar progressBar;

    private TextView createTimeTv;
    private TextView creatorTitleTv;
    private TextView creatorTv;
    private LMyConstraintLayout locationLayout;
    private TextView locationTv;
    private TextView remarkTitleTv;
    private TextView remarkTv;
    private TextView titleTv;
    private TextView otherInfoTv;
    ImageView thumbImage;
    TextView thumbTipTv;
    private TextView scanCountTv;
    private TextView fileNameTv;
    private TextView fileNameTipTv;

    /**
     * All four listeners are optional. Each place that calls one checks it for null first.
     */
    private FilePublicListener filePublicListener;
    private EditInfoListener editInfoListener;
    private ShowListener showListener;
    private LayoutChangeListener layoutChangeListener;

    /**
     * 显示公开状态监听
     */
    public interface FilePublicListener {
        /**
         * 修改文件可公开状态
         *
         * @param publicFlag Y/N
         */
        void changeFilePublic(String publicFlag);
    }

    /**
     * 编辑文件信息监听
     */
    public interface EditInfoListener {
        /**
         * Receives the intent built by openFileInfo. The popup never starts it itself, so the
         * listener decides how the edit screen is opened.
         */
        void editFileInfo(Intent intent);
    }

    /**
     * 显示前回调
     */
    public interface ShowListener {
        /**
         * Called by showAtLocation after the views have been reset and before the QR decode
         * starts.
         */
        void onShow();
    }

    /**
     * A value set here can be replaced later when the loadScanPermission response arrives.
     */
    public void setBanSweepScan(boolean banSweepScan) {
        this.banSweepScan = banSweepScan;
    }

    /**
     * 布局改变监听
     */
    public interface LayoutChangeListener {
        /**
         * 布局改变监听
         *
         * @param viewHeight 内容view高度
         */
        void layoutChange(int viewHeight);
    }

    /**
     * @param contentView      内容view
     * @param context          上下文
     * @param cloudFileName    云文件名(为空时表示本地文件)
     * @param filePath         文件路径
     * @param isAdmin          是否能编辑
     * @param showEditControls 是否显示下面的编辑控件
     */
    public ImageInfoPopup(View contentView, Context context,
                          String cloudFileName, String filePath, boolean isAdmin, boolean showEditControls) {
        // Width matches the parent and height wraps the content. onLayoutChanged reports the
        // measured height to layoutChangeListener.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        this.context = context;
        this.cloudFileName = cloudFileName;
        canEdit = isAdmin;
        this.filePath = filePath;
        this.showEditControls = showEditControls;
        // isCloudFile starts true and is cleared here for a local file; reload sets it again from
        // the cloud name.
        if (TextUtils.isEmpty(this.cloudFileName)) {
            isCloudFile = false;
        }

        // The content view must contain all these ids. showAtLocation also casts it to
        // LMyConstraintLayout, so the root has to be that type.
        progressBar = contentView.findViewById(R.id.imageViewLoading);
        creatorTitleTv = contentView.findViewById(R.id.creator_title_tv);
        creatorTv = contentView.findViewById(R.id.creator_tv);
        createTimeTv = contentView.findViewById(R.id.createTimeTextView);
        titleTv = contentView.findViewById(R.id.titleTextView);
        remarkTitleTv = contentView.findViewById(R.id.remark_title_tv);
        remarkTv = contentView.findViewById(R.id.remark_tv);
        locationTv = contentView.findViewById(R.id.locationTextView);
        locationLayout = contentView.findViewById(R.id.locationLayout);
        otherInfoTv = contentView.findViewById(R.id.other_info_tv);
        if (!isCloudFile) { // 如果只是浏览手机上的照片,不从云相册安全模式进来的,需要显示大小等信息
            otherInfoTv.setVisibility(View.VISIBLE);
        }
        thumbImage = contentView.findViewById(R.id.imageViewThumb);
        thumbTipTv = contentView.findViewById(R.id.thumb_tip_tv);
        editInfoIv = contentView.findViewById(R.id.edit_info_iv);
        changePublicIv = contentView.findViewById(R.id.change_public_iv);
        scanCountTv = contentView.findViewById(R.id.scan_count_tv);
        // Applies the dp padding only when editing is allowed. Nothing here removes it again.
        if (isAdmin) {
            int hPadding = DensityUtil.dp2px(context, defaultPadding);
            changePublicIv.setPadding(hPadding, 0, hPadding, 0);
        }

        fileNameTv = contentView.findViewById(R.id.file_name_tv);
        fileNameTipTv = contentView.findViewById(R.id.file_name_tip_tv);

        // Must run in the constructor. imageCache, cacheGifDir and userName are all read later by
        // reload, showAtLocation and the load callbacks.
        initDirs();
    }

    /**
     * 重新加载图片信息
     *
     * @param cloudFileName    云文件名
     * @param filePath         文件路径
     * @param isAdmin          是否能编辑
     * @param showEditControls 是否显示下面的编辑控件
     */
    public void reload(String cloudFileName, String filePath, boolean isAdmin, boolean showEditControls) {
        // Same steps as showAtLocation, but it does not reset the text views or the listener
        // callbacks. The decode result is handled inline the same way onLoaded handles it.
        this.cloudFileName = cloudFileName;
        canEdit = isAdmin;
        this.filePath = filePath;
        this.showEditControls = showEditControls;
        // Unlike the constructor, this sets the flag both ways, so one popup can switch between
        // cloud and local files.
        isCloudFile = !TextUtils.isEmpty(this.cloudFileName);

        if (!isCloudFile) { // 如果只是浏览手机上的照片,不从云相册安全模式进来的,需要显示大小等信息
            otherInfoTv.setVisibility(View.VISIBLE);
        }
        if (isAdmin) {
            int hPadding = DensityUtil.dp2px(context, defaultPadding);
            changePublicIv.setPadding(hPadding, 0, hPadding, 0);
        }

        // The public icon and scan count are hidden until an upload check shows the file is on the
        // server and edit controls are wanted.
        changePublicIv.setVisibility(View.GONE);
        scanCountTv.setVisibility(View.GONE);

        if (isCloudFile) {
            String cacheParentPath = AppPrefs.getCacheFile(MyApplication.getContext(),
                    "cloudAlbumImageShow").getPath();
            // The cloud copy is read from "<cloudAlbumImageShow cache>/cache_<key>", where the key
            // comes from CacheKeys.keyFor(cloudFileName). Both the parameter and the field are
            // assigned, so QrDecoder and later requests use the cached path.
            filePath = this.filePath = String.format("%s/cache_%s", cacheParentPath, CacheKeys.keyFor(this.cloudFileName));
        } else {
            // For a local file, the cloud-style name is built from the path and the current user,
            // so server lookups can use it.
            String fileName = ShareUrlParser.buildFileName(filePath, userName);
            this.cloudFileName = fileName;
        }
        // The callback runs the same fill sequence as onLoaded. A failed decode shows a toast and
        // leaves the views as they were.
        new QrDecoder(MyApplication.getContext(), filePath, this.cloudFileName, result -> {
            if (!result.getSuccess()) {
                ToastUtil.showToast(context, R.string.popup_qr_decode_failed, Toast.LENGTH_SHORT);
                return;
            }

            codeContent = result.getContent(); // 二维码内容
            subtitle = result.getSubtitle();
            publicFlag = result.getFilePublic();

            showFileName(result.getContent());
            fillInfo(result.getContent(), this.cloudFileName);
            loadCreator(result.getContent());
            if (this.cloudFileName != null) {
                // Files are routed by type. Videos go to loadImage for a GIF preview. Images and
                // audio go to loadVideoCover for a thumbnail. Other types get no preview request.
                if (MediaFiles.isVideoFile(this.cloudFileName)) { // 如果是微视频
                    loadImage(this.cloudFileName);
                } else if (MediaFiles.isImageFile(this.cloudFileName)) { // 图像文件
                    loadVideoCover(this.cloudFileName);
                } else if (MediaFiles.isAudioFile(this.cloudFileName)) { // 语音文件
                    loadVideoCover(this.cloudFileName);
                }
            }
            // 加载位置信息
            loadMapInfo(this.cloudFileName);
            // (编辑)点击事件
            bindEditClick();
            // 更新公开标志
            updatePublicIcon();
        });
    }

    /**
     * 显示文件名信息
     *
     * @param codeContent 二维码内容
     */
    private void showFileName(String codeContent) {
        try {
            // Both parts come from the decoded content. Any exception from parsing or from the
            // substring below lands in the catch.
            String stamp = ShareUrlParser.parseStamp(codeContent);
            String time = ShareUrlParser.parseTime(codeContent);
            // The last six characters of the 14-digit time that fillInfo slices are hour, minute
            // and second. The displayed name is the stamp followed by those six digits. A time
            // shorter than six characters throws, and the catch below then clears the name view.
            String lastSix = time.substring(time.length() - 6);
            // Example: stamp "AB12" and time "12345678901234" give "AB12901234", the stamp
            // followed by the last six time digits.
            String fileName = stamp + lastSix;
            fileNameTv.setText(fileName);
            fileNameTipTv.setText(R.string.popup_file_number_label);
        } catch (Exception e) {
            // Only the name is cleared. The tip label keeps whatever text it had before.
            fileNameTv.setText("");
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // An exception from the base show is swallowed, so the reset and the decode below still
        // run.
        try {
            super.showAtLocation(parent, gravity, x, y);
        } catch (Exception e) {

        }
        // Captured on every show, so the GIF task in loadImage sees the Activity that is current
        // at that moment.
        activityRef = new WeakReference<>(MyApplication.getActivity());

        // 重置为默认内容
        changePublicIv.setVisibility(View.GONE);
        // The views are cleared before the new decode starts, so the previous file's data is not
        // shown while the requests for this file are still pending.
        scanCountTv.setVisibility(View.GONE);
        createTimeTv.setText("");
        titleTv.setText("");
        thumbImage.setImageBitmap(null);
        locationLayout.setVisibility(View.GONE);
        remarkTitleTv.setVisibility(View.GONE);
        remarkTv.setVisibility(View.GONE);
        otherInfoTv.setText("");

        // Runs after the reset, so the listener sees empty views.
        if (showListener != null) {
            showListener.onShow();
        }

        if (isCloudFile) {
            String cacheParentPath = AppPrefs.getCacheFile(MyApplication.getContext(),
                    "cloudAlbumImageShow").getPath();
            // For a cloud file, the filePath field is rewritten to the cache copy on every show,
            // whatever path the constructor received.
            filePath = String.format("%s/cache_%s", cacheParentPath, CacheKeys.keyFor(cloudFileName));
        } else {
            String fileName = ShareUrlParser.buildFileName(filePath, userName);
            cloudFileName = fileName;
        }
        // Decoding is asynchronous and onLoaded fills the views when it finishes. After this call,
        // each layout pass of the content view reports its height through onLayoutChanged.
        new QrDecoder(MyApplication.getContext(), filePath, cloudFileName, result -> onLoaded(result));

        ((LMyConstraintLayout) getContentView()).setLayoutSucCallback(
                (w, h) -> onLayoutChanged(w, h));
    }

    /**
     * 二维码解析结果处理
     *
     * @param result 解析结果
     */
    private void onLoaded(QrDecoder.QrResult result) {
        // On failure nothing is filled, so the views stay as showAtLocation cleared them.
        if (!result.getSuccess()) {
            ToastUtil.showToast(context, R.string.popup_qr_decode_failed, Toast.LENGTH_SHORT);
            return;
        }

        // These must be stored before fillInfo runs, because fillInfo reads subtitle to build the
        // title and the upload checks read publicFlag.
        codeContent = result.getContent(); // 二维码内容
        subtitle = result.getSubtitle();
        publicFlag = result.getFilePublic();

        // fillInfo sets creatorName, which the not-uploaded branches of the thumbnail requests
        // compare with userName. fillInfo returns before setting it when the content has no
        // "Time".
        showFileName(result.getContent());
        fillInfo(result.getContent(), cloudFileName);
        loadCreator(result.getContent());
        // Without a cloud name, no preview request is made and the thumbnail stays cleared.
        if (cloudFileName != null) {
            if (MediaFiles.isVideoFile(cloudFileName)) { // 如果是微视频
                loadImage(cloudFileName);
            } else if (MediaFiles.isImageFile(cloudFileName)) { // 图像文件
                loadVideoCover(cloudFileName);
            } else if (MediaFiles.isAudioFile(cloudFileName)) { // 语音文件
                loadVideoCover(cloudFileName);
            }
        }

        // 加载位置信息
        loadMapInfo(cloudFileName);
        // (编辑)点击事件
        bindEditClick();
        // 更新公开标志
        updatePublicIcon();
    }

    /**
     * The width is dropped and only the content height is forwarded to the listener.
     */
    private void onLayoutChanged(int w, int h) {
        if (layoutChangeListener != null) {
            layoutChangeListener.layoutChange(h);
        }
    }

    /**
     * 编辑点击事件
     */
    private void bindEditClick() {
        // Rebound on each load, so the listener reads the fields of the file loaded last.
        editInfoIv.setOnClickListener(v -> openFileInfo(v));
    }

    /**
     * 打开编辑页面
     *
     * @param v 被点击的view
     */
    private void openFileInfo(View v) {
        // Gathers every field filled by the decode, fillInfo, loadCreator and loadMapInfo. Values
        // whose requests have not answered yet are sent as they stand, for example a latitude of
        // 0.
        Intent intent = new Intent(context, LFileInfoActivity.class);
        intent.putExtra("cloudFileName", cloudFileName);
        intent.putExtra("codeContent", codeContent);
        intent.putExtra("filePath", filePath);
        intent.putExtra("creator", creator);
        intent.putExtra("createTime", createTime);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("remark", remark);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("locationStr", locationStr);
        intent.putExtra("coorType", coorType);
        intent.putExtra("isBanSweepScan", banSweepScan);
        // True only when publicFlag is exactly "Y".
        intent.putExtra("isPublicSearch", publicFlag.equals("Y"));

        // With no listener set, tapping edit does nothing.
        if (editInfoListener != null) {
            editInfoListener.editFileInfo(intent);
        }
    }

    /**
     * 更新可公开图标
     */
    private void updatePublicIcon() {
        // Any flag other than "Y" shows the private icon.
        if (!publicFlag.equals("Y")) {
            changePublicIv.setImageResource(R.mipmap.file_private_icon);
        } else {
            changePublicIv.setImageResource(R.mipmap.file_public_icon);
        }
        // Only users who can edit get the toggle. Whether the icon is visible is decided in
        // loadVideoCover and loadImage.
        if (canEdit) {
            changePublicIv.setOnClickListener(new PublicToggleListener());
        }
    }

    /**
     * 加载图片文件或音频文件的缩略图
     *
     * @param fileName 文件名
     */
    @SuppressLint("StaticFieldLeak")
    private void loadVideoCover(String fileName) {
        // Asks the server whether the file is uploaded. If it is, the thumbnail comes from
        // imageCache, or from ImageLoader2 on a miss, and the public icon and scan count are
        // shown. If not, a placeholder is shown.
        String url = ApiUrls.getMainUrl("isFileUploaded");
        RequestParams param = new RequestParams();
        param.put("fileName", fileName);
        AuthHttpClient client = new AuthHttpClient();
        // Up to 5 retries with a timeout of 5000, as the client interprets them.
        client.setMaxRetriesAndTimeout(5, 5000);
        client.request(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String result = new String(responseBody);
                // Only a body of exactly "Y" counts as uploaded. Any other body takes the
                // placeholder branch.
                if (result.equals("Y")) { // 已经上传
                    // 先从缓存中加载
                    Bitmap bitmap = imageCache.get(CacheKeys.keyFor(fileName));
                    // On a cache hit, the thumbnail and tap handlers are set right away and the
                    // progress bar is hidden.
                    if (bitmap != null) { // 缓存命中
                        thumbImage.setImageBitmap(bitmap);
                        thumbImage.setOnClickListener(new ImageClickListener(fileName));
                        thumbTipTv.setOnClickListener(new ImageClickListener(fileName));
                        thumbTipTv.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } else { // 缓存没有命中
                        // On a cache miss, the thumbnail is loaded by SafeAsyncTask on a
                        // background thread, and the UI is updated in onPostTarget.
                        new SafeAsyncTask<Void, Void, String, ImageInfoPopup>(ImageInfoPopup.this) {
                            Bitmap cachedBitmap = null;
                            InputStream inputStream = null;

                            @Override
                            protected String runInBackground(ImageInfoPopup target, Void... arg0) {
                                // 加载缩略图
                                cachedBitmap = ImageLoader2.loadThumbnail(context, cloudFileName);
                                // The string result is not used. The bitmap reaches onPostTarget
                                // through the cachedBitmap field of the task.
                                return null;
                            }

                            @Override
                            protected void onPostTarget(ImageInfoPopup target, String result) {
                                super.onPostTarget(target, result);

                                // If no bitmap was loaded, the thumbnail stays empty and has no
                                // tap handler, but the progress bar is still hidden.
                                if (cachedBitmap != null) {
                                    // Stored under the key for cloudFileName, while the lookup
                                    // above uses fileName. When called from onLoaded these are the
                                    // same name.
                                    imageCache.put(CacheKeys.keyFor(cloudFileName), cachedBitmap);
                                    thumbImage.setImageBitmap(cachedBitmap);
                                    thumbImage.setOnClickListener(new ImageClickListener(fileName));
                                    thumbTipTv.setOnClickListener(new ImageClickListener(fileName));
                                    thumbTipTv.setVisibility(View.VISIBLE);
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        }.execute();
                    }

                    // Audio files never show the public icon, but their scan count is still
                    // requested. loadScanCount does nothing unless the file is public.
                    if (showEditControls) {
                        if (!MediaFiles.isAudioFile(fileName)) {
                            changePublicIv.setVisibility(View.VISIBLE);
                        }
                        loadScanCount();
                    }

                } else {
                    // A file that is not uploaded gets the placeholder image and no tap handler.
                    thumbImage.setImageResource(R.mipmap.thumb_missing_placeholder);
                    progressBar.setVisibility(View.GONE);

                    // 自己的文件未上传时加载位置信息
                    if (creatorName.equals(userName)) {
                        // For the current user's own file that is not uploaded, the location is
                        // requested again using this file name.
                        loadMapInfo(fileName);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                // On a network failure the bar is hidden and a toast is shown. The thumbnail stays
                // empty.
                progressBar.setVisibility(View.GONE);
                ToastUtil.showToast(context, "网络异常", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 初始化目录
     */
    private void initDirs() {
        // gif 缓存目录
        Context context = MyApplication.getContext();
        // GIF previews downloaded by loadImage are stored here, and a file that already exists is
        // reused without downloading it again.
        cacheGifDir = AppPrefs.getCacheFile(context, "videoGif");
        if (!cacheGifDir.exists()) {
            cacheGifDir.mkdirs();
        }
        // Initialize DiskBitmapCache
        thumbnailDir = AppPrefs.getCacheFile(context, "thumbnailsOriginal");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }
        // The third argument is passed to DiskBitmapCache.create unchanged.
        imageCache = DiskBitmapCache.create(context, thumbnailDir, 524288000L);
        // userName defaults to "" when it is not stored, so no parsed creator of a non-empty name
        // matches it.
        SharedPreferences sharedPref = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = sharedPref.getString("userName", "");
    }

    /**
     * 设置图片相关信息
     *
     * @param filename 防伪图片内容(包括时间和作者)
     * @param fileName 文件名(未使用)
     */
    private void fillInfo(String filename, String fileName) {
        // Content without "Time" is not parsed. Creator name, time, title, remark, file details
        // and scan permission are then all left unset.
        if (!filename.contains("Time")) {
            return;
        }
        // creatorName is the account parsed from the content, used for the ownership checks. The
        // displayed creator is set separately by loadCreator.
        creatorName = ShareUrlParser.parseUser(filename);
        String t = ShareUrlParser.parseOther(filename);
        createTime = ShareUrlParser.parseTime(filename);
        // Needs at least 14 characters. Example: "12345678901234" becomes "1234年56月78日90:12:34".
        createTime = createTime.substring(0, 4) + "年" + createTime.substring(4, 6) + "月" + createTime.substring(6, 8)
                + "日" + createTime.substring(8, 10) + ":" + createTime.substring(10, 12) + ":"
                + createTime.substring(12, 14);
        createTimeTv.setText(createTime);

        try {
            // The title is URL-decoded as UTF-8. If decoding fails, the raw text is kept.
            title = URLDecoder.decode(t, "UTF-8");
        } catch (Exception e) {
            title = t;
        }
        String sub = MessageCodec.urlDecode(subtitle);
        if (!TextUtils.isEmpty(sub)) {
            sub = "[" + sub + "]";
        }
        // Example: title "T" with subtitle "S" shows "T[S]". An empty subtitle adds nothing.
        String fullTitle = title + sub;
        titleTv.setText(fullTitle);

        // 如果创建者为自己，显示编辑按钮
        if (userName.equals(creatorName) && canEdit) {
            // The edit button is only made visible here. This method does not hide it.
            editInfoIv.setVisibility(View.VISIBLE);
        }

        if (canEdit) { // 如果有编辑权限
            // 加载备注信息
            Map<String, String> record = CodeUtils.loadCodeRecord(context, cloudFileName);
            // The remark comes from the locally stored code record for cloudFileName, read with
            // the "file_remarks" key.
            remark = (String) record.get("file_remarks");

            if (!TextUtils.isEmpty(remark)) {
                // Remarks longer than 10 characters are cut to their first 7 plus an expand label.
                // Example: a 12-character remark shows 7 characters, then "...  展开▼". A remark of
                // exactly 10 characters is shown in full.
                if (remark.length() > 10) {
                    //根据字符字数分成2部分
                    String note = remark.substring(0, 7);
                    remarkTv.setText(note + "..." + "  展开▼"); //设置默认部分
                    remarkTv.setOnClickListener(new ExpandRemarkListener(remark)); //设置点击全文监听
                } else { // 否则直接设置文字
                    remarkTv.setText(remark);
                }
                remarkTitleTv.setVisibility(View.VISIBLE);
                remarkTv.setVisibility(View.VISIBLE);
            } else {
                remarkTitleTv.setVisibility(View.GONE);
                remarkTv.setVisibility(View.GONE);
            }
        }

        if (!isCloudFile) { // 如果只是浏览手机上的照片,不从云相册安全模式进来的,需要显示大小等信息
            try {
                // IOException is only logged, and the details line stays empty.
                showFileDetails();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 获取是否禁止扫描
        loadScanPermission(cloudFileName);
    }

    /**
     * 获取是否禁止扫描
     *
     * @param fileName 云文件名
     */
    private void loadScanPermission(String fileName) {
        // Asks the server whether scanning of this file is banned, and stores the answer in
        // banSweepScan when it arrives.
        String url = ApiUrls.getFallbackUrl("loganalysis/getPictureScanPermission");
        RequestParams param = new RequestParams();
        param.put("fileName", fileName);
        AuthHttpClient client = new AuthHttpClient();
        client.request(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String s = new String(responseBody);
                List<Map> list = JsonParser.parseList(s, new Gson());
                // An empty list leaves banSweepScan unchanged.
                if (list.size() == 0) { // 如果服务器没有响应
                    return;
                }
                Map data = list.get(0);
                String resultCode = MapUtil.getString(data, "resultCode", "100");
                // A missing resultCode is read as "100". Codes "0" and "100" allow scanning, and
                // any other code, for example "1", sets the ban.
                banSweepScan = !resultCode.equals("0") && !resultCode.equals("100");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * 显示图片、微视频文件或音频文件的文件大小、分辨率、时长等信息
     *
     * @throws IOException IO异常
     */
    private void showFileDetails() throws IOException {
        // The branch is chosen by the extension of filePath. Anything that is not an image goes
        // through MediaMetadataRetriever.
        if (MediaFiles.isImageFile(filePath)) { //如果是图像文件
            ExifInterface exifInterface = new ExifInterface(filePath);
            String make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);             // 设备制造商
            String model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);           // 设备型号
            String height = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);   // 图像高度
            String width = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);     // 图像宽度
            String solution = "";
            // Resolution is added only when the EXIF height exists. Images print height X width,
            // while videos below print width X height.
            if (height != null) {
                solution = "，分辨率: " + height + "X" + width;
            }

            // Integer division to KB. Example: 2048000 bytes give 2000 KB, which is at least 1024,
            // so 2000/1024 = 1.953125 prints "大小: 1.95M". 1023 KB stays "1023K".
            long size = getFileSize(filePath) / 1024;  // 文件大小(KB)
            String content;
            if (size < 1024) {
                content = "大小: " + size + "K" + solution;
            } else {
                double d = (size * 1.0 / 1024);
                DecimalFormat df = new DecimalFormat(".##");
                content = "大小: " + df.format(d) + "M" + solution;
            }
            otherInfoTv.setText(content);
        } else { //如果是微视频文件、音频文件
            // A media file that does not exist leaves the details line empty.
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(filePath);
            //高度
            String height = metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            //宽度
            String width = metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            //日期
            String date = metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            //时长(ms)
            String duration = metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            //类型
            String genre = metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Released right after the metadata is read. The duration string in milliseconds is
            // then cut to whole seconds, so 65432 gives 65.
            metadataRetriever.release();
            //时长(秒)
            String second = String.valueOf(Integer.parseInt(duration) / 1000);
            // 文件大小
            int fileSize = 0;
            //获取文件大小
            try (FileInputStream fis = new FileInputStream(file)) {
                // The size is taken from available() on a fresh stream. If the file cannot be
                // opened, it stays 0.
                fileSize = fis.available();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Bytes become megabytes with two decimals. Example: 3145728 bytes give "3.00".
            float fSize = ((float) fileSize) / 1024 / 1024;
            DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
            String p = decimalFormat.format(fSize);//format 返回的是字符串

            String solution = "";
            if (width != null) {
                solution = "分辨率: " + width + "X" + height + "，";
            }
            String str = "大小: " + p + "M，" + solution + "时长: " + second + "秒";
            otherInfoTv.setText(str);
        }
    }

    /**
     * 设置图片副标题
     *
     * @param subtitle 图片添加副标题后的标题
     */
    public void setSubtitle(String subtitle) {
        // A null subtitle is ignored. An empty one removes the bracketed part and leaves only the
        // title.
        if (subtitle == null) {
            return;
        }
        this.subtitle = subtitle;
        String sub = MessageCodec.urlDecode(this.subtitle);
        if (!TextUtils.isEmpty(sub)) {
            sub = "[" + sub + "]";
        }
        String fullTitle = title + sub;
        titleTv.setText(fullTitle);
    }

    /**
     * 设置备注信息
     *
     * @param remark 备注文字
     */
    public void setRemark(String remark) {
        // Ignored when null or when the user cannot edit. Otherwise the same 10/7 truncation as
        // fillInfo applies, and an empty remark hides both remark views.
        if (remark == null) {
            return;
        }
        if (!canEdit) { // 如果没有编辑权限，不显示
            return;
        }
        this.remark = remark;
        if (!TextUtils.isEmpty(this.remark)) {
            if (this.remark.length() > 10) { //如果字符>10
                //根据字符字数分成2部分
                String note = this.remark.substring(0, 7);
                remarkTv.setText(note + "..." + "  展开▼"); //设置默认部分
                remarkTv.setOnClickListener(new ExpandRemarkListener(this.remark)); //设置点击全文监听
            } else { // 否则直接设置文字
                remarkTv.setText(this.remark);
            }
            remarkTitleTv.setVisibility(View.VISIBLE);
            remarkTv.setVisibility(View.VISIBLE);
        } else {
            remarkTitleTv.setVisibility(View.GONE);
            remarkTv.setVisibility(View.GONE);
        }
    }

    /**
     * 设置文件是否可公开
     *
     * @param isPublic 是否可公开
     */
    public void setPublic(boolean isPublic) {
        // Changes only local state and the icon, without contacting the server, then notifies
        // filePublicListener. Making the file public also requests the scan count, which now
        // passes the "Y" check.
        if (isPublic) {
            publicFlag = "Y";
            changePublicIv.setImageResource(R.mipmap.file_public_icon);
            loadScanCount();
        } else {
            publicFlag = "N";
            changePublicIv.setImageResource(R.mipmap.file_private_icon);
            scanCountTv.setVisibility(View.GONE);
        }
        if (filePublicListener != null) {
            filePublicListener.changeFilePublic(publicFlag);
        }
    }

    // 获取文件大小
    public long getFileSize(String filePath) {
        // Returns the byte count reported by available(). A missing file or an IOException gives
        // 0.
        File f = new File(filePath);
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                int size = fis.available(); // 文件大小
                return size;
            } catch (IOException e) {

            }
        }
        return 0;
    }

    /**
     * 加载位置信息
     *
     * @param fileName 云文件名
     */
    final void loadMapInfo(String fileName) {
        // Requests the snapshot for the file and parses from it the location text, the coordinates
        // and the camera parameters. It can run more than once per show, and each response
        // overwrites the location fields.
        String url = ApiUrls.getMainUrl("getSnapshot");
        RequestParams param = new RequestParams();
        param.put("fileName", fileName);
        AuthHttpClient client = new AuthHttpClient();
        client.setMaxRetriesAndTimeout(5, 5000);
        client.request(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String str = new String(responseBody);

                // 调用静态方法解析字符串
                SpannableStringBuilder bdr = CodeUtils.buildAntiFakeSpan(str);
                // The coordinates and place are stored even when the row is hidden, so the edit
                // screen receives them either way.
                MapPoint point = CodeUtils.parseAntiFakeLocation(str);
                latitude = point.latitude;
                longitude = point.longitude;
                coorType = point.description;
                locationStr = point.name;

                // 没有定位信息，隐藏地图View
                if (bdr.toString().equals("") || (latitude == 0 && longitude == 0)) {
                    // The location row is hidden when the built text is empty or when both
                    // coordinates are exactly 0.
                    locationLayout.setVisibility(View.GONE);
                } else {
                    locationLayout.setVisibility(View.VISIBLE);
                    locationTv.setText(bdr);
                    // The map opens only from a row with a location.
                    locationLayout.setOnClickListener(new MapClickListener());
                }

                // 设置相机参数
                photoParams = CodeUtils.extractPhotoParams(str);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                // Failure shows a toast. The location row keeps its previous visibility.
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 加载创建者名字
     */
    private void loadCreator(String filename) {
        // Prefers the friend display name. If none is found, the nickname is requested from the
        // server.
        String user = ShareUrlParser.parseUser(filename);
        FriendDbHelper friendDb = new FriendDbHelper(context);
        // 查找好友显示名
        String name = friendDb.getDisplayName(user);
        // getDisplayName returning the user id itself means there is no friend entry.
        if (name.equals(user)) { // 没有找到好友名称，那就从服务端查询
            String url = ApiUrls.getFallbackUrl("loganalysis/user/getNickname");
            RequestParams param = new RequestParams();
            param.put("userName", user);
            AuthHttpClient client = new AuthHttpClient();
            client.request(url, param, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    String s = new String(responseBody);
                    List<Map> list = JsonParser.parseList(s, new Gson());
                    if (list.size() == 0) { // 如果服务器没有响应
                        showCreator(user);
                        return;
                    }
                    try {
                        // A missing nickname key throws in toString and falls back to the bare
                        // user id in the catch.
                        String nickname = list.get(0).get("nickname").toString();
                        showCreator(nickname + "(" + user + ")");
                    } catch (Exception e) {
                        showCreator(user);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // Network failure shows the bare user id.
                    showCreator(user);
                }
            });
        } else { // 如果找到了名称，后面用括号附上id
            showCreator(name + "(" + user + ")");
        }
    }

    private void showCreator(String name) {
        // Stored for openFileInfo. The label says "audio creator" only when cloudFileName is an
        // audio file.
        creator = name;
        if (MediaFiles.isAudioFile(cloudFileName)) { // 语音
            creatorTitleTv.setText(R.string.popup_creator_audio);
        } else { // 其他
            creatorTitleTv.setText(R.string.popup_creator);
        }
        creatorTv.setText(name);
    }

    /**
     * 加载微视频文件
     *
     * @param fileName 微视频文件名
     */
    @SuppressLint("StaticFieldLeak")
    private void loadImage(String fileName) {
        // Used for video files. If the file is uploaded, its GIF preview is downloaded into
        // cacheGifDir and shown with Glide, edit controls and scan count are shown, and the
        // location is loaded. Otherwise a placeholder is shown.
        String url = ApiUrls.getMainUrl("isFileUploaded");
        RequestParams param = new RequestParams();
        param.put("fileName", fileName);
        AuthHttpClient client = new AuthHttpClient();
        client.setMaxRetriesAndTimeout(5, 5000);
        client.request(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String result = new String(responseBody);
                if (result.equals("Y")) { // 已经上传
                    final String GIF_URL = ApiUrls.getMainUrl("viewPicture/");
                    // The last four characters are replaced with ".gif", so "clip.mp4" becomes
                    // "clip.gif".
                    final String gifName = fileName.substring(0, fileName.length() - 4) + ".gif";

                    // 下载 gif 文件到缓存目录并显示
                    File gifFile = new File(cacheGifDir, gifName);
                    new SafeAsyncTask<Void, Void, String, ImageInfoPopup>(ImageInfoPopup.this) {
                        InputStream inputStream = null;

                        @Override
                        protected String runInBackground(ImageInfoPopup target, Void... arg0) {
                            // An existing cached GIF skips the download.
                            if (gifFile.exists()) { // 本地缓存已存在
                                return "";
                            } else {
                                // 下载 gif 文件，可能会阻塞
                                inputStream = HttpHelper.openStream(GIF_URL, gifName);
                                // If no stream is opened, nothing is written, and onPostTarget
                                // shows nothing unless an old file exists.
                                if (inputStream == null) {
                                    return null;
                                }

                                FileOutputStream outputStream = null;
                                try {
                                    outputStream = new FileOutputStream(gifFile);
                                    byte[] buffer = new byte[1024];
                                    int readBytes;
                                    while ((readBytes = inputStream.read(buffer, 0, 1024)) != -1) {
                                        outputStream.write(buffer, 0, readBytes);
                                    }
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    // A failed write deletes the partial GIF, so the next show
                                    // downloads it again.
                                    e.printStackTrace();
                                    StreamWriter.closeQuietly(outputStream);
                                    gifFile.delete();
                                } finally {
                                    // The input stream is closed on every path after it was
                                    // opened.
                                    StreamWriter.closeQuietly(inputStream);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostTarget(ImageInfoPopup target, String result) {
                            super.onPostTarget(target, result);
                            // The GIF is shown only if it now exists on disk and the Activity from
                            // showAtLocation is still alive.
                            if (gifFile.exists()) {
                                // 显示 gif 缩略图
                                Activity activity = activityRef.get();
                                if (activity != null) {
                                    try {
                                        Glide.with(activity)
                                                .load(gifFile)
                                                .into(thumbImage);
                                        thumbImage.setOnClickListener(new ImageClickListener(fileName));
                                        thumbTipTv.setOnClickListener(new ImageClickListener(fileName));
                                        thumbTipTv.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The bar is hidden whether or not the preview was shown.
                            progressBar.setVisibility(View.GONE);
                        }
                    }.execute();

                    // Uploaded videos show the public icon when edit controls are wanted. The
                    // location is then requested again for this file name.
                    if (showEditControls) {
                        changePublicIv.setVisibility(View.VISIBLE);
                        loadScanCount();
                    }

                    // 加载位置等信息
                    loadMapInfo(fileName);
                } else { // 没有上传
                    // For a video that is not uploaded, the location is reloaded only when it is
                    // the current user's own file.
                    thumbImage.setImageResource(R.mipmap.thumb_missing_placeholder);
                    progressBar.setVisibility(View.GONE);

                    // 自己的文件未上传时加载位置信息
                    if (creatorName.equals(userName)) {
                        loadMapInfo(fileName);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                progressBar.setVisibility(View.GONE);
                ToastUtil.showToast(context, "网络异常", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 加载扫描数
     */
    final void loadScanCount() {
        // Only public files have a scan count.
        if (!publicFlag.equals("Y")) {
            return;
        }
        // The userName parameter is the owner prefix parsed from the cloud name, not the current
        // user.
        String creator = ShareUrlParser.parseTypePrefix(cloudFileName);
        String url = ApiUrls.getFallbackUrl("loganalysis/getPictureScanCount");
        RequestParams param = new RequestParams();
        param.put("fileName", cloudFileName);
        param.put("userName", creator);
        AuthHttpClient client = new AuthHttpClient();
        client.request(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String s = new String(responseBody);
                List<Map> list = JsonParser.parseList(s, new Gson());
                if (list.size() == 0) { // 如果服务器没有响应
                    return;
                }
                Map data = list.get(0);
                // A missing resultCode counts as failure here ("1"), and the reason is shown as a
                // toast.
                String resultCode = MapUtil.getString(data, "resultCode", "1");
                if (resultCode.equals("0")) {
                    String scanCount = MapUtil.getString(data, "scanCount", "0");
                    // Decimals are dropped, so "12.0" shows as 12.
                    if (scanCount.contains(".")) {
                        scanCount = scanCount.substring(0, scanCount.indexOf("."));
                    }
                    scanCountTv.setText(context.getString(R.string.popup_scan_count) + " " + scanCount);
                    scanCountTv.setVisibility(View.VISIBLE);
                } else { // 查询失败
                    String reason = MapUtil.getString(data, "reason", "network error");
                    ToastUtil.showToast(context, reason, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * 播放音频文件
     *
     * @param filePath 播放文件路径
     */
    private void openAudio(String filePath) {
        // Starts the audio player with the local path and the decoded code content.
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra("codeContent", codeContent);
        intent.putExtra("filePath", filePath);
        context.startActivity(intent);
    }

    /**
     * 下载并播放音频文件
     *
     * @param fileName 云文件名
     * @param dirPath  保存目录
     * @param saveName 保存文件名
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadAndPlay(String fileName, String dirPath, String saveName) {
        // Downloads the file to dirPath/saveName on a background thread, adds it to the media
        // library, then plays it. The loading flag and progress bar span the whole download.
        new SafeAsyncTask<Void, Void, String, ImageInfoPopup>(ImageInfoPopup.this) {
            String VIEW_SINGLE_MPICTURE = ApiUrls.getMainUrl("viewSinglePicture");
            String URI = "?fileName=";

            @Override
            protected void onPreTarget(ImageInfoPopup target) {
                super.onPreTarget(target);

                // Set before the background work starts, so taps during the download are ignored.
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String runInBackground(ImageInfoPopup target, Void... arg0) {
                // 下载文件，可能会阻塞
                InputStream inputStream = HttpHelper.openStream(VIEW_SINGLE_MPICTURE, URI + fileName);
                // With no stream, null is returned and nothing is played.
                if (inputStream == null) {
                    return null;
                }

                // 创建保存目录
                File file = new File(dirPath);
                // The target directory is created if it is missing.
                if (!file.exists()) {
                    file.mkdirs();
                }

                // 保存到本地
                File savedFile = new File(file, saveName);
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(savedFile);
                    byte[] buffer = new byte[1024];
                    int readBytes;
                    while ((readBytes = inputStream.read(buffer, 0, 1024)) != -1) {
                        outputStream.write(buffer, 0, readBytes);
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    StreamWriter.closeQuietly(outputStream);
                    // A failed write removes the partial file and returns null, so no player
                    // opens.
                    savedFile.delete();
                    return null;
                } finally {
                    StreamWriter.closeQuietly(inputStream);
                }

                // 刷新系统媒体库
                ImageUtils.scanMediaFile(context, savedFile.getPath());

                // The returned path is what onPostTarget plays.
                return savedFile.getPath();
            }

            @Override
            protected void onPostTarget(ImageInfoPopup target, String path) {
                super.onPostTarget(target, path);

                // Cleared on success and failure alike, so audio can be tapped again.
                progressBar.setVisibility(View.GONE);
                loading = false;

                // 播放语音
                if (path != null) {
                    openAudio(path);
                }
            }
        }.execute();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // activityRef is assigned in showAtLocation. Clearing it drops the Activity that the
        // pending GIF task would hand to Glide.
        activityRef.clear();
    }

    /**
     * The listener is told the new flag by setPublic and by a successful server toggle.
     */
    public void setFilePublicListener(FilePublicListener filePublicListener) {
        this.filePublicListener = filePublicListener;
    }

    public void setEditInfoListener(EditInfoListener editInfoListener) {
        this.editInfoListener = editInfoListener;
    }

    public void setShowListener(ShowListener showListener) {
        this.showListener = showListener;
    }

    public void setLayoutChangeListener(LayoutChangeListener layoutChangeListener) {
        this.layoutChangeListener = layoutChangeListener;
    }

    /**
     * 可公开点击事件
     */
    class PublicToggleListener implements View.OnClickListener {
        /**
         * Videos need a VIP level of at least 2, and audio can never be made public. Other files
         * go to a confirm dialog that sends the opposite of the current flag to the server.
         */
        @Override
        public void onClick(View view) {
            if (MediaFiles.isVideoFile(cloudFileName)) { // 如果是微视频文件
                // VIP等级不足不允许修改
                int userVipLevel = AppPrefs.getUserIntProperty(context, "userVIPLevel");
                // Example: level 1 shows the VIP toast and stops, while level 2 continues.
                if (userVipLevel < 2) {
                    ToastUtil.showToast(context, R.string.popup_public_video_vip2, Toast.LENGTH_SHORT);
                    return;
                }
            } else if (MediaFiles.isAudioFile(cloudFileName)) { // 如果是音频文件
                ToastUtil.showToast(context, R.string.popup_audio_cannot_public, Toast.LENGTH_SHORT);
                return;
            }
            String forbidden;
            // The confirm text depends on the current flag: "make public" when it is not "Y",
            // otherwise "cancel public".
            if (!publicFlag.equals("Y")) {
                forbidden = context.getString(R.string.popup_confirm_make_public);
            } else {
                forbidden = context.getString(R.string.popup_confirm_cancel_public);
            }
            MessageDialog dialog = new MessageDialog(context,
                    R.style.dialog_message_theme, forbidden, new MessageDialog.OnDialogClickListener() {
                @Override
                public void onClick(Dialog dlg, boolean confirm) {
                    if (confirm) {
                        // 关闭对话框
                        dlg.dismiss();
                        // 执行修改公开操作
                        progressBar.setVisibility(View.VISIBLE);
                        String url = ApiUrls.getFallbackUrl("loganalysis/updateFilePublicFlag");
                        RequestParams param = new RequestParams();
                        param.put("fileName", cloudFileName);
                        // The request asks for the opposite of the current state. The flag itself
                        // changes only after a successful reply.
                        if (publicFlag.equals("Y")) {
                            param.put("isPublic", "false");
                        } else {
                            param.put("isPublic", "true");
                        }
                        AuthHttpClient client = new AuthHttpClient();
                        client.request(url, param, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                super.onSuccess(statusCode, headers, responseBody);
                                progressBar.setVisibility(View.GONE);
                                String s = new String(responseBody);
                                List<Map> list = JsonParser.parseList(s, new Gson());
                                // An empty response hides the bar but changes nothing.
                                if (list.size() == 0) { // 如果服务器没有响应
                                    return;
                                }
                                Map data = list.get(0);
                                // A missing resultCode is read as "0" and treated as success.
                                String resultCode = MapUtil.getString(data, "resultCode", "0");
                                if (resultCode.equals("0")) { // 修改成功
                                    if (publicFlag.equals("Y")) {
                                        publicFlag = "N";
                                        changePublicIv.setImageResource(R.mipmap.file_private_icon);
                                    } else {
                                        publicFlag = "Y";
                                        changePublicIv.setImageResource(R.mipmap.file_public_icon);
                                    }
                                    // 更新二维码表中的可公开
                                    String tableName = "atimespace_codepic";
                                    // The new flag is written to the local code table and the
                                    // picture database, so they match the server.
                                    FileCodeDbHelper fileCodeDb = new FileCodeDbHelper(context, tableName, null);
                                    fileCodeDb.updatePublicFlag(cloudFileName, publicFlag);
                                    // 更新图片库中的是否公开
                                    PictureDbHelper pictureDb = new PictureDbHelper(context);
                                    // Only the cloud name, the user and the public flag are filled
                                    // in. The other fields of the record are empty strings.
                                    FileInfoRecord record = new FileInfoRecord(
                                            cloudFileName, userName, "", "", "", "");
                                    record.setPublicFlag(publicFlag);
                                    pictureDb.updatePicture(record);
                                    // 提示信息
                                    ToastUtil.showToast(context, R.string.popup_public_changed, Toast.LENGTH_SHORT);
                                    // 回调刷新数据
                                    if (filePublicListener != null) {
                                        // The listener receives the flag after it has flipped.
                                        filePublicListener.changeFilePublic(publicFlag);
                                    }
                                } else { // 向服务器请求失败
                                    ToastUtil.showToast(context, R.string.popup_network_error, Toast.LENGTH_SHORT);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                                progressBar.setVisibility(View.GONE);

                                ToastUtil.showToast(context, R.string.popup_network_error, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            }, R.layout.dialog_message_common);
            dialog.setConfirmText(context.getString(R.string.dialog_confirm_word));
            // The extra detail text appears only when the file is about to become public.
            if (!publicFlag.equals("Y")) {
                dialog.setSubContent(R.string.popup_public_extra_detail);
            }
            dialog.show();
        }
    }

    /**
     * 扩展备注的点击事件
     */
    class ExpandRemarkListener implements View.OnClickListener {
        /**
         * Switches remarkTv between the full remark and the 7-character preview. It is only bound
         * when the remark is longer than 10 characters, so the substring always has enough
         * characters.
         */
        boolean expanded = false;
        String text;

        public ExpandRemarkListener(String remark) {
            text = remark;
        }

        @Override
        public void onClick(View v) {
            // The first tap shows the full text, and the next one goes back to the preview.
            if (!expanded) {
                remarkTv.setText(text);
                expanded = true;
            } else {
                String note = text.substring(0, 7);
                remarkTv.setText(note + "..." + "  展开▼");
                expanded = false;
            }
        }
    }

    /**
     * 图片的点击事件
     */
    class ImageClickListener implements View.OnClickListener {

        /**
         * Opens the file shown in the thumbnail. Images open the image viewer, videos open the
         * player, and audio is played locally or downloaded first.
         */
        String fileName;

        public ImageClickListener(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onClick(View v) {
            // The tapped name is checked as image and then as video. Every other type, including
            // audio, takes the last branch.
            if (MediaFiles.isImageFile(fileName)) { // 如果是图像文件
                // 显示原始图片
                Intent intent = new Intent(context, LSingleImageShowActivity.class);
                intent.putExtra("codeContent", codeContent);
                intent.putExtra("comeFromWhere", "0");
                intent.putExtra("cloudFileName", fileName);
                context.startActivity(intent);
                // The popup is closed only for images.
                dismiss();
            } else if (MediaFiles.isVideoFile(fileName)) { // 如果是微视频文件
                File localFile = ShareUrlParser.getLocalFile(cloudFileName); // 查找本地文件
                String creator = ShareUrlParser.parseTypePrefix(cloudFileName);
                // 调用微视频播放页面
                Intent intent = new Intent(context, LNewVideoPlayActivity.class);
                // The local file is used only when the owner prefix of the name equals the current
                // user and the file exists. Otherwise the player gets a server URL ending in the
                // cloud name.
                if (creator.equals(userName) && localFile.exists()) {
                    intent.putExtra("url", localFile.getPath());
                } else {
                    String url = "https://www.media-host.example:8081/loganalysis/view/" + cloudFileName;
                    intent.putExtra("url", url);
                }
                context.startActivity(intent);
            } else { // 语音
                // A tap during a running download is ignored.
                if (loading) { // 正在下载中，点击加载语音无效
                    return;
                }
                // Own audio files live under the app's recordings or camera directory with an "AT"
                // name. Files from other users are cached under videoMP4 with their cloud name.
                if (creatorName.equals(userName)) {
                    String cloudName = fileName;
                    String filename = ShareUrlParser.parseSuffix(cloudName);
                    String fileName;
                    String dirPath;
                    if (MediaFiles.isVideoFile(cloudName)) { // 如果是微视频
                        fileName = "AT" + filename + ".MP4";
                        dirPath = MediaFiles.cameraDir;
                    } else { // 语音
                        fileName = "AT" + filename + ".m4a";
                        dirPath = MediaFiles.recordingsDir;
                    }
                    // If the file is already on disk, it plays at once. Otherwise downloadAndPlay
                    // saves it under the same name first.
                    File file = new File(dirPath, fileName);
                    if (file.exists()) { // 查看是否已经在本地，如果是直接播放本地
                        openAudio(file.getPath());
                    } else { // 语音不在本地，需要下载
                        downloadAndPlay(cloudName, dirPath, fileName);
                    }
                } else { // 对于不属于自己的
                    String cloudName = fileName;
                    String dirPath = AppPrefs.getCacheFile(context, "videoMP4").getPath();
                    File file = new File(dirPath, cloudName);
                    if (file.exists()) { // 查看是否已经在缓存中，如果是直接播放本地
                        openAudio(file.getPath());
                    } else { // 语音不在缓存中，需要下载到缓存目录
                        downloadAndPlay(cloudName, dirPath, cloudName);
                    }
                }
            }
        }
    }

    /**
     * 打开地图点击事件
     */
    class MapClickListener implements View.OnClickListener {
        /**
         * Opens the map screen with the coordinates from loadMapInfo. Cloud files are identified
         * by cloud name and local files by path.
         */
        @Override
        public void onClick(View v) {
            // 组织数据
            Intent intent = new Intent(context, LMapLocationActivity.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("coorType", coorType);
            intent.putExtra("locationStr", locationStr);
            // 设置数据(如果是云端文件，就是云文件名，否则是文件路径)
            if (isCloudFile) {
                intent.putExtra("cloudFileName", cloudFileName);
            } else {
                intent.putExtra("filePath", filePath);
            }
            // The camera parameters are sent whether or not loadMapInfo has filled them yet.
            intent.putExtra("photoParams", photoParams);

            context.startActivity(intent);
        }
    }
}
