/*
 * Presents a bottom share sheet that sends an app link, local or cloud files, or group info to
 * in-app friends, WeChat, QQ or Weibo. A constructor fixes the mode (app share, file share or
 * group share). onCreate then builds the views, and bindOptions attaches a ShareOptionListener
 * carrying an option code to each row the content allows, dimming the rest. A click routes the
 * code to shareToWechat, shareToQq or shareToWeibo and then dismisses the sheet. With
 * cloudDownload set, these methods first fetch the files through SinglePictureLoader and finish
 * the share in its callback.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.LALLGroupActivity;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LSelectFriendShareActivity;
import at.obvenor.Lvideo.MediaUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.http.ShareHelper;
import at.obvenor.usetting.FileShareUtil;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.SinglePictureLoader;
import at.obvenor.wxapi.WXEntryActivity;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ShareDialog extends Dialog {
    /**
     * 所在Activity的弱引用
     */
    private WeakReference<Activity> activityRef;
    /**
     * Created anew each time a cloud load starts, and dismissed in the loader callback.
     */
    LoadingDialog2 progressDialog;
    /**
     * Read only by the QQ group listener's onCancel, which stays silent when this equals 5.
     */
    private int dismissCode = 0;
    /**
     * 本地文件路径
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Names of the shared files, kept alongside imagePaths; the first entry's type decides which
     * rows are enabled and how each target sends.
     */
    private ArrayList<String> cloudFileNames = new ArrayList<>();
    /**
     * 二维码图片存放的路径
     */
    private ArrayList<String> qrCodePaths = new ArrayList<>();
    /**
     * Non-null and non-empty switches the sheet to group sharing, and its size chooses between all
     * rows and in-app only.
     */
    private List<Map<String, Object>> groupInfo = null;
    private String userName = "";
    private boolean fullScreen = true;
    /**
     * Set by bindOptions; it makes option 0 hand off to the group activity instead of the friend
     * picker.
     */
    private boolean fromGroup = false;
    /**
     * App分享模式
     */
    private boolean appShare = false;
    /**
     * 小程序分享开关
     */
    private boolean miniProgramShare = false;
    /**
     * When true, the share methods download cloudFileNames first and replace imagePaths with the
     * downloaded paths.
     */
    private boolean cloudDownload = false;
    private TextView titleTv;
    private TextView miniTv;
    private LinearLayout shareMethodLayout;
    private LinearLayout atimespaceLine;
    private LinearLayout wechatFriendLine;
    private LinearLayout wechatTimelineLine;
    private LinearLayout qqLine;
    private LinearLayout qqZoneLine;
    private LinearLayout weiboLine;
    private ImageView wechatIcon;
    private ImageView wechatTimelineIcon;
    private ImageView qqIcon;
    private ImageView qqZoneIcon;
    private ImageView weiboIcon;
    private TextView cancelTv;

    /**
     * 图标缩略图缓存目录
     */
    private File thumbDir;

    /**
     * Stays null if the activity was already gone when initWeiboSdk ran.
     */
    private WbShareHandler shareHandler;

    /**
     * App-share mode, with no files: the sheet shares a download link and the app icon. It also
     * ensures the thumbnail directory exists, because shareToQq writes icon.png there.
     */
    public ShareDialog(Context context, Activity activity) {

        super(context, R.style.shareDialog);
        this.activityRef = new WeakReference<>(activity);
        appShare = true;
        SharedPreferences prefs = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = prefs.getString("userName", "");
        initWeiboSdk();
        thumbDir = AppPrefs.getCacheFile(context, "iconThumb");
        if (!thumbDir.exists()) thumbDir.mkdirs();
    }


    /**
     * File-share constructor. The lists are copied into this dialog's own lists with addAll. clip
     * requests a full-screen window with the status bar hidden, set here because the window is
     * available once super has run.
     */
    public ShareDialog(Context context, Activity activity, ArrayList<String> filePath, ArrayList<String> cloudFileName,
                       boolean clip, boolean cloudDownload) {

        super(context, R.style.shareDialog);
        this.activityRef = new WeakReference<>(activity);
        imagePaths.addAll(filePath);
        this.cloudFileNames.addAll(cloudFileName);
        this.fullScreen = clip;
        this.cloudDownload = cloudDownload;
        if (clip) {
            View decorView = getWindow().getDecorView();
            //隐藏状态栏全屏显示
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        loadUserName();
        initWeiboSdk();
    }


    /**
     * @param activity  当前Activity
     * @param groupInfo 群组信息
     * @param filePath  共享的本地文件路径
     * @param clip      是否全屏显示
     */
    public ShareDialog(Context context, Activity activity, List<Map<String, Object>> groupInfo,
                       ArrayList<String> filePath, ArrayList<String> cloudFileName, boolean clip) {
        // Unlike the file-share constructor, this keeps the caller's list objects themselves, and
        // it reads userName inline.
        super(context, R.style.shareDialog);
        this.activityRef = new WeakReference<>(activity);
        this.imagePaths = filePath;
        this.cloudFileNames = cloudFileName;
        this.fullScreen = clip;
        this.groupInfo = groupInfo;
        if (clip) {
            View decorView = getWindow().getDecorView();
            //隐藏状态栏全屏显示
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        SharedPreferences prefs = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = prefs.getString("userName", "");
        initWeiboSdk();
    }

    /**
     * 读取用户名
     */
    private void loadUserName() {
        SharedPreferences prefs = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = prefs.getString("userName", "");
    }

    /**
     * 初始化微博Sdk
     */
    private void initWeiboSdk() {
        // WbShareHandler is bound to a live activity; without one the SDK is not installed and
        // Weibo sharing has no handler.
        Activity activity = activityRef.get();
        if (activity == null) return;
        String mAppKey = "YOUR_WEIBO_APP_KEY";
        String mRedirectUrl = "https://api.weibo.com/oauth2/default.html";
        String mScope = "all";
        AuthInfo authInfo = new AuthInfo(getContext(), mAppKey, mRedirectUrl, mScope);
        WbSdk.install(getContext(), authInfo);
        shareHandler = new WbShareHandler(activity);
        shareHandler.registerApp();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_bottom_dialog);
        // 设置window属性
        Window window = getWindow();
        // Stretches the sheet to the full screen width and pins it to the bottom edge.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ImageUtils.getScreenWidth(getContext());
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        // initViews must run first, because bindOptions reads the row and icon fields it fills.
        initViews();
        bindOptions();
    }

    /**
     * 不同类型分享绑定点击的分享模式
     */
    private void bindOptions() {
        // The branches are tried in order, so app share wins over everything and group info wins
        // over file types. A row never given a listener does nothing when tapped, and its icon is
        // dimmed to alpha 0.3 to show it.
        if (appShare) {
            bindDefaultOptions();
        } else if (miniProgramShare) {
            bindDefaultOptions();
        } else if (groupInfo != null && groupInfo.size() > 1) {
            bindSingleOptions();
            fromGroup = true;
        } else if (groupInfo != null && groupInfo.size() > 0) {
            bindGroupOptions();
            fromGroup = true;
        } else {
            // ext is the last four characters of the first name, so "trip.jpg" gives ".jpg". Every
            // later name must end with it, or only in-app sharing is offered. A name shorter than
            // four characters makes substring throw, which also falls back to in-app only.
            String ext = "";
            //扩展名判断
            try {
                //判断所有文件扩展名是否一致
                for (int i = 0; i < cloudFileNames.size(); i++) {
                    String cloudFileName = cloudFileNames.get(i);
                    if (i == 0) ext = cloudFileName.substring(cloudFileName.length() - 4);
                    if (i != 0 && !cloudFileName.endsWith(ext)) {
                        //扩展名不同时只支持站内分享
                        bindSingleOptions();
                        return;
                    }
                }
            } catch (Exception e) {
                bindSingleOptions();
                return;
            }
            if (MediaFiles.isImageFile(ext)) {
                bindDefaultOptions();
            } else if (MediaFiles.isVideoFile(ext)) {
                //单文件不支持朋友圈和QQ空间分享，多文件只支持站内分享
                if (cloudFileNames.size() == 1) {
                    atimespaceLine.setOnClickListener(new ShareOptionListener(0));
                    wechatFriendLine.setOnClickListener(new ShareOptionListener(1));
                    wechatTimelineIcon.setAlpha(0.3f);
                    qqLine.setOnClickListener(new ShareOptionListener(3));
                    qqZoneIcon.setAlpha(0.3f);
                    weiboLine.setOnClickListener(new ShareOptionListener(4));
                } else {
                    bindSingleOptions();
                }

            } else if (MediaFiles.isAudioFile(ext)) {
                //单文件支持，限制微信，QQ空间，微博分享
                if (cloudFileNames.size() == 1) {
                    atimespaceLine.setOnClickListener(new ShareOptionListener(0));
                    wechatIcon.setAlpha(0.3f);
                    wechatTimelineIcon.setAlpha(0.3f);
                    qqLine.setOnClickListener(new ShareOptionListener(3));
                    weiboIcon.setAlpha(0.3f);
                    qqZoneIcon.setAlpha(0.3f);
                } else {
                    bindSingleOptions();
                }
            } else if (MediaFiles.isAtgFile(ext)) {
                bindGroupOptions();
                fromGroup = true;
            }
        }
    }

    /**
     * Binds all six codes: 0 in-app, 1 WeChat friend, 2 WeChat timeline, 3 QQ, 5 QQ zone, 4 Weibo.
     */
    private void bindGroupOptions() {
        atimespaceLine.setOnClickListener(new ShareOptionListener(0));
        wechatFriendLine.setOnClickListener(new ShareOptionListener(1));
        wechatTimelineLine.setOnClickListener(new ShareOptionListener(2));
        qqLine.setOnClickListener(new ShareOptionListener(3));
        qqZoneLine.setOnClickListener(new ShareOptionListener(5));
        weiboLine.setOnClickListener(new ShareOptionListener(4));
    }

    /**
     * 只保留站内分享的选项限制
     */
    private void bindSingleOptions() {
        wechatIcon.setAlpha(0.3f);
        wechatTimelineIcon.setAlpha(0.3f);
        qqIcon.setAlpha(0.3f);
        weiboIcon.setAlpha(0.3f);
        qqZoneIcon.setAlpha(0.3f);
        // The in-app row is the only one that gets a listener here.
        atimespaceLine.setOnClickListener(new ShareOptionListener(0));
    }

    /**
     * Same bindings as bindGroupOptions, used for app share and images; fromGroup stays false, so
     * option 0 opens the friend picker.
     */
    private void bindDefaultOptions() {
        atimespaceLine.setOnClickListener(new ShareOptionListener(0));
        wechatFriendLine.setOnClickListener(new ShareOptionListener(1));
        wechatTimelineLine.setOnClickListener(new ShareOptionListener(2));
        qqLine.setOnClickListener(new ShareOptionListener(3));
        qqZoneLine.setOnClickListener(new ShareOptionListener(5));
        weiboLine.setOnClickListener(new ShareOptionListener(4));
    }

    private void initViews() {
        titleTv = findViewById(R.id.share_title_tv);
        miniTv = findViewById(R.id.share_mini_tv);
        shareMethodLayout = findViewById(R.id.ll_share_method);
        atimespaceLine = findViewById(R.id.share_atimespace_line);
        // App share has nothing to send in-app, so the in-app row and the mode switch row are
        // hidden.
        if (appShare) {
            atimespaceLine.setVisibility(View.GONE);
            shareMethodLayout.setVisibility(View.GONE);
        }
        wechatFriendLine = findViewById(R.id.share_wechat_friend_line);
        wechatTimelineLine = findViewById(R.id.share_wechat_timeline_line);
        qqLine = findViewById(R.id.share_qq_line);
        qqZoneLine = findViewById(R.id.share_qq_zone);
        weiboLine = findViewById(R.id.share_weibo_line);
        wechatIcon = findViewById(R.id.wechat_iv);
        wechatTimelineIcon = findViewById(R.id.wechat_timeline_iv);
        qqIcon = findViewById(R.id.qq_iv);
        qqZoneIcon = findViewById(R.id.iv_qq_zone);
        weiboIcon = findViewById(R.id.weibo_iv);
        cancelTv = findViewById(R.id.cancel_tv);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog.this.dismiss();
            }
        });
        // The mode switch works only for file and group shares; both lambdas reuse the context
        // captured here.
        if (!appShare) {
            Context context = getContext();
            miniTv.setOnClickListener(v -> selectMiniProgramMode(context, v));
            titleTv.setOnClickListener(v -> selectNormalMode(context, v));
        }
    }

    /**
     * Leaves only the WeChat friend row visible and sets miniProgramShare, which shareToWechat
     * forwards as isShareMiniProgram. Listeners already bound are kept; only visibility and
     * styling change.
     */
    private void selectMiniProgramMode(Context context, View v) {
        miniTv.setBackground(context.getDrawable(R.color.side_bar_normal_bg));
        miniTv.setTextColor(context.getResources().getColor(R.color.white));
        titleTv.setTextColor(context.getResources().getColor(R.color.colorDrawer));
        titleTv.setBackground(context.getDrawable(R.drawable.program_bg_white));
        qqZoneLine.setVisibility(View.GONE);
        qqLine.setVisibility(View.GONE);
        weiboLine.setVisibility(View.GONE);
        wechatTimelineLine.setVisibility(View.GONE);
        atimespaceLine.setVisibility(View.GONE);
        miniProgramShare = true;
    }

    /**
     * Undoes selectMiniProgramMode: all rows become visible again and miniProgramShare is cleared.
     */
    private void selectNormalMode(Context context, View v) {
        titleTv.setBackground(context.getDrawable(R.color.side_bar_normal_bg));
        titleTv.setTextColor(context.getResources().getColor(R.color.white));
        miniTv.setTextColor(context.getResources().getColor(R.color.colorDrawer));
        miniTv.setBackground(context.getDrawable(R.drawable.files_bg_white));
        qqZoneLine.setVisibility(View.VISIBLE);
        qqLine.setVisibility(View.VISIBLE);
        weiboLine.setVisibility(View.VISIBLE);
        wechatTimelineLine.setVisibility(View.VISIBLE);
        atimespaceLine.setVisibility(View.VISIBLE);
        miniProgramShare = false;
    }

    @Override
    protected void onStop() {
        // Dismissal runs onStop, so the reference is dropped as soon as the sheet closes. Shares
        // already started keep the Activity in a local variable, which their loader callbacks use.
        activityRef.clear();
        super.onStop();
    }

    /**
     * 通过 wxapi.WXEntryActivity 分享到微信
     */
    private void shareToWechat(boolean shareTimelineShare) {
        // Each share method takes the Activity once at the start; a cleared or collected reference
        // turns the call into a no-op.
        Activity activity = activityRef.get();
        if (activity == null) return;
        // App share sends only flags, with no files; WXEntryActivity builds the message from
        // isShareAPP and shareTimeline.
        if (appShare) {
            Intent intent = new Intent(getContext(), WXEntryActivity.class);
            intent.putExtra("weChatLoginType", "shareToWechat");
            intent.putExtra("shareTimeline", shareTimelineShare);
            intent.putExtra("isShareAPP", true);
            getContext().startActivity(intent);
            // Zero enter and exit animations suppress the transition to WXEntryActivity.
            activity.overridePendingTransition(0, 0);
        } else if (cloudDownload) {
            //设置云端加载
            progressDialog = new LoadingDialog2(getContext(), getContext().getString(R.string.sent_start));
            progressDialog.show();
            //云端加载
            SinglePictureLoader singlePictureLoader = SinglePictureLoader.getInstance();
            singlePictureLoader.setListener(sharePictureFiles -> {
                if (progressDialog != null) progressDialog.dismiss();
                if (sharePictureFiles.size() == 0) {
                    ToastUtil.showToast(getContext(), R.string.unable_share, Toast.LENGTH_SHORT);
                    return;
                }
                imagePaths = (ArrayList<String>) sharePictureFiles;
                Intent intent = new Intent(getContext(), WXEntryActivity.class);
                intent.putExtra("weChatLoginType", "shareToWechat");
                intent.putStringArrayListExtra("cloudFileName", cloudFileNames);
                intent.putStringArrayListExtra("filePath", imagePaths);
                intent.putExtra("shareTimeline", shareTimelineShare);
                intent.putExtra("isShareMiniProgram", miniProgramShare);
                // The group maps are serialized to a JSON string, because an Intent extra can't
                // carry the list of maps directly.
                intent.putExtra("groupInfo", new JSONArray(groupInfo).toString());
                getContext().startActivity(intent);
                activity.overridePendingTransition(0, 0);
            });
            singlePictureLoader.loadPictures(cloudFileNames);
        } else {
            // Local files go straight to WXEntryActivity, together with qrCodePaths.
            Intent intent = new Intent(getContext(), WXEntryActivity.class);
            intent.putExtra("weChatLoginType", "shareToWechat");
            intent.putStringArrayListExtra("cloudFileName", cloudFileNames);
            intent.putStringArrayListExtra("filePath", imagePaths);
            intent.putStringArrayListExtra("qrCode", qrCodePaths);
            intent.putExtra("shareTimeline", shareTimelineShare);
            intent.putExtra("isShareMiniProgram", miniProgramShare);
            intent.putExtra("groupInfo", new JSONArray(groupInfo).toString());
            getContext().startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }

    }

    private void shareToQq(boolean Qzone) {
        final Activity activity = activityRef.get();
        if (activity == null) return;
        if (appShare) {
            // The icon is decoded and saved as a PNG only when the cached file is missing; later
            // app shares reuse it from thumbDir.
            File iconFile = new File(thumbDir, "icon.png");
            if (!iconFile.exists()) {
                Bitmap iconBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_logo);
                ImageUtils.savePng(iconBmp, iconFile.getAbsolutePath());
            }
            Bundle params = new Bundle();
            //用于调起本App下载页面
            String landingPage = "https://www.share-app.example/RecommendedDownload/index.html";
            params.putString("targetUrl", landingPage);
            params.putString("title", getContext().getString(R.string.mini_title));
            params.putString("imageLocalUrl", iconFile.getAbsolutePath());
            params.putString("summary", getContext().getString(R.string.mini_des));
            params.putString("appName", activity.getString(R.string.app_name));
            params.putInt("req_type", 1);
            // cflag is 1 for QQ zone and 2 for a plain QQ share; the image shares below use the
            // same mapping.
            params.putInt("cflag", Qzone ? 1 : 2);
            MyApplication.mTencent.shareToQQ(activity, params, null);
        } else if (groupInfo != null && groupInfo.size() > 0) {
            com.tencent.tauth.IUiListener qqListener = new com.tencent.tauth.IUiListener() {
                @Override
                public void onCancel() {
                    if (dismissCode != 5)
                        ToastUtil.showToast(activity.getApplicationContext(), "onCancel", Toast.LENGTH_SHORT);
                }

                @Override
                public void onComplete(Object o) {
                    ToastUtil.showToast(activity.getApplicationContext(), "onComplete", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(com.tencent.tauth.UiError uiError) {
                    ToastUtil.showToast(activity.getApplicationContext(), "onError", Toast.LENGTH_SHORT);
                }
            };
            ShareHelper.shareToQq(activity, groupInfo, qqListener, Qzone);
        } else {
            // Needs at least one entry in both lists. Only the first name decides the content
            // type, and for a single local image the first path is what gets sent.
            String cloudFileName = this.cloudFileNames.get(0);
            String filePath = this.imagePaths.get(0);
            // filePath was read before loading; the callback instead reads imagePaths after
            // replacing it with the downloaded files.
            if (cloudDownload) {
                //设置云端加载
                progressDialog = new LoadingDialog2(getContext(), getContext().getString(R.string.sent_start));
                progressDialog.show();
                //云端加载
                SinglePictureLoader singlePictureLoader = SinglePictureLoader.getInstance();
                singlePictureLoader.setListener(sharePictureFiles -> {
                    if (progressDialog != null) progressDialog.dismiss();
                    if (sharePictureFiles.size() == 0) {
                        ToastUtil.showToast(getContext(), R.string.unable_share, Toast.LENGTH_SHORT);
                        return;
                    }
                    this.imagePaths = (ArrayList<String>) sharePictureFiles;
                    // A single image is sent through the QQ SDK by its local path. Several images,
                    // videos and audio go to the QQ package through FileShareUtil with type 0, 1
                    // and 2. Any other type shares nothing.
                    if (MediaFiles.isImageFile(cloudFileName)) {
                        if (cloudFileNames.size() == 1) {
                            Bundle params = new Bundle();
                            params.putString("imageLocalUrl", imagePaths.get(0));
                            params.putString("appName", MyApplication.getContext().getString(R.string.app_name));
                            params.putInt("req_type", 5);
                            params.putInt("cflag", Qzone ? 1 : 2);
                            MyApplication.mTencent.shareToQQ(activity, params, null);
                        } else {
                            FileShareUtil.shareImages(getContext(), imagePaths, "com.tencent.mobileqq", 0, Qzone);
                        }
                    } else if (MediaFiles.isVideoFile(cloudFileName)) {
                        //通过其他应用分享视频
                        FileShareUtil.shareImages(getContext(), imagePaths, "com.tencent.mobileqq", 1, Qzone);
                    } else if (MediaFiles.isAudioFile(cloudFileName)) {
                        FileShareUtil.shareImages(getContext(), imagePaths, "com.tencent.mobileqq", 2, Qzone);
                    }

                });
                singlePictureLoader.loadPictures(cloudFileNames);
            } else {
                // Same type routing as the cloud callback, using the local paths already held.
                if (MediaFiles.isImageFile(cloudFileName)) {
                    if (cloudFileNames.size() == 1) {
                        Bundle params = new Bundle();
                        params.putString("imageLocalUrl", filePath);
                        params.putString("appName", MyApplication.getContext().getString(R.string.app_name));
                        params.putInt("req_type", 5);
                        params.putInt("cflag", Qzone ? 1 : 2);
                        MyApplication.mTencent.shareToQQ(activity, params, null);
                    } else {
                        FileShareUtil.shareImages(getContext(), this.imagePaths, "com.tencent.mobileqq", 0, Qzone);
                    }
                } else if (MediaFiles.isVideoFile(cloudFileName)) {
                    //通过其他应用分享视频
                    FileShareUtil.shareImages(getContext(), this.imagePaths, "com.tencent.mobileqq", 1, Qzone);
                } else if (MediaFiles.isAudioFile(cloudFileName)) {
                    FileShareUtil.shareImages(getContext(), this.imagePaths, "com.tencent.mobileqq", 2, Qzone);
                }

            }
        }
    }

    private void shareToWeibo() {
        Activity activity = activityRef.get();
        if (activity == null) return;
        if (appShare) {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            // The app icon serves both as the image and as the link card's thumbnail.
            Bitmap iconLowThumb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ico108);
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(iconLowThumb);
            weiboMessage.imageObject = imageObject;
            //分享链接
            WebpageObject webpageObject = new WebpageObject();
            webpageObject.setThumbImage(iconLowThumb);
            webpageObject.actionUrl = "https://www.share-app.example/RecommendedDownload/index.html";
            webpageObject.description = getContext().getString(R.string.mini_des);
            webpageObject.title = getContext().getString(R.string.mini_title);
            weiboMessage.mediaObject = webpageObject;
            weiboMessage.imageObject = imageObject;
            shareHandler.shareMessage(weiboMessage, false);
        } else if (groupInfo != null && groupInfo.size() > 0) {
            // Group shares are built entirely by ShareHelper with this dialog's Weibo handler.
            ShareHelper.shareToWeibo(shareHandler, groupInfo);
        } else {
            // Needs at least one entry in both lists; the first name decides the content type.
            String cloudFileName = cloudFileNames.get(0);
            String imagePath = imagePaths.get(0);
            if (cloudDownload) {
                //设置云端加载
                progressDialog = new LoadingDialog2(getContext(), getContext().getString(R.string.sent_start));
                progressDialog.show();
                //云端加载
                SinglePictureLoader singlePictureLoader = SinglePictureLoader.getInstance();
                singlePictureLoader.setListener(sharePictureFiles -> {
                    if (progressDialog != null) progressDialog.dismiss();
                    if (sharePictureFiles.size() == 0) {
                        ToastUtil.showToast(getContext(), R.string.unable_share, Toast.LENGTH_SHORT);
                        return;
                    }
                    this.imagePaths = (ArrayList<String>) sharePictureFiles;
                    // Takes the first downloaded path, not the local path captured before loading.
                    String imagePath1 = imagePaths.get(0);
                    if (MediaFiles.isImageFile(cloudFileName)) {
                        if (cloudFileNames.size() == 1) {
                            //图片过大时先压缩再分享
                            WeiboMultiMessage weiboDirectShare = new WeiboMultiMessage();
                            ImageObject imageObject1 = new ImageObject();
                            // The sampled bitmap is encoded as JPEG at quality 90 only to measure
                            // its size. Above 400 * 1024 = 409,600 bytes it is saved with
                            // saveShareBitmap and that path is shared; otherwise the original file
                            // is shared. For example, a 600 KB encoding switches to the saved
                            // copy, while a 300 KB one keeps imagePath1.
                            Bitmap thumbBmp = MediaUtils.decodeSampledBitmap(imagePath1);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            boolean oversize = out.toByteArray().length > 400 * 1024;
                            imageObject1.imagePath = oversize ? MediaUtils.saveShareBitmap(getContext(), thumbBmp) : imagePath1;
                            weiboDirectShare.imageObject = imageObject1;
                            // 发送分享数据
                            shareHandler.shareMessage(weiboDirectShare, false);
                        } else {
                            // Several images go to the Weibo package as type 0; false is passed
                            // for the zone flag.
                            FileShareUtil.shareImages(getContext(), this.imagePaths, "com.sina.weibo", 0, false);
                        }
                    } else if (MediaFiles.isVideoFile(cloudFileName)) {
                        // Only a single video is shared; several videos send nothing.
                        if (cloudFileNames.size() == 1) {
                            FileShareUtil.shareVideo(getContext(), imagePath1, "com.sina.weibo");
                        }
                    } else if (MediaFiles.isAudioFile(cloudFileName)) {
                        //微博暂不支持录音分享
                        ToastUtil.showToast(getContext(), R.string.non_weibo_share, Toast.LENGTH_SHORT);
                    }
                });
                singlePictureLoader.loadPictures(cloudFileNames);
            } else {
                // Same size check and routing as the cloud callback, applied to the local
                // imagePath.
                if (MediaFiles.isImageFile(cloudFileName)) {
                    if (cloudFileNames.size() == 1) {
                        WeiboMultiMessage weiboDirectShare = new WeiboMultiMessage();
                        ImageObject imageObject1 = new ImageObject();
                        Bitmap thumbBmp = MediaUtils.decodeSampledBitmap(imagePath);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        boolean oversize = out.toByteArray().length > 400 * 1024;
                        imageObject1.imagePath = oversize ? MediaUtils.saveShareBitmap(getContext(), thumbBmp) : imagePath;
                        weiboDirectShare.imageObject = imageObject1;
                        // 发送分享数据
                        shareHandler.shareMessage(weiboDirectShare, false);
                    } else {
                        FileShareUtil.shareImages(getContext(), this.imagePaths, "com.sina.weibo", 0, false);
                    }
                } else if (MediaFiles.isVideoFile(cloudFileName)) {
                    if (cloudFileNames.size() == 1) {
                        FileShareUtil.shareVideo(getContext(), imagePath, "com.sina.weibo");
                    }
                } else if (MediaFiles.isAudioFile(cloudFileName)) {
                    ToastUtil.showToast(getContext(), R.string.non_weibo_share, Toast.LENGTH_SHORT);
                }
            }
        }
    }


    class ShareOptionListener implements View.OnClickListener {
        /**
         * Codes match bindOptions: 0 in-app, 1 WeChat friend, 2 timeline, 3 QQ, 4 Weibo, 5 QQ
         * zone. Any other value only dismisses the sheet.
         */
        int optionType = 0;

        ShareOptionListener(int optionType) {
            this.optionType = optionType;
        }

        @Override
        public void onClick(View v) {
            switch (optionType) {
                case 0:
                    // A group share from one of the two group activities lets that activity share
                    // its QR code. A null reference fails both instanceof checks and falls through
                    // to the friend picker.
                    if (fromGroup && activityRef.get() instanceof LGroupShowActivity) {
                        LGroupShowActivity lGroupShowActivity = (LGroupShowActivity) activityRef.get();
                        if (lGroupShowActivity != null) lGroupShowActivity.shareQrCodeToFriends();
                    } else if (fromGroup && activityRef.get() instanceof LALLGroupActivity) {
                        LALLGroupActivity alllGroupActivity = (LALLGroupActivity) activityRef.get();
                        if (alllGroupActivity != null) alllGroupActivity.shareQrCode(groupInfo);
                    } else {
                        //站内好友分享
                        Intent intent = new Intent(getContext(), LSelectFriendShareActivity.class);
                        // The friend picker receives the sender's name, a fixed "localPic" type
                        // and both file lists.
                        intent.putExtra("userName", userName);
                        intent.putExtra("type", "localPic");
                        intent.putStringArrayListExtra("cloudFileUrl", cloudFileNames);
                        intent.putStringArrayListExtra("cloudFilePath", imagePaths);
                        getContext().startActivity(intent);
                    }
                    break;
                case 1:
                    shareToWechat(false);
                    break;
                case 2:
                    shareToWechat(true);
                    break;
                case 3:
                    shareToQq(false);
                    break;
                case 4:
                    shareToWeibo();
                    break;
                case 5:
                    shareToQq(true);
                    break;

            }
            // The sheet closes after every option; cloud shares finish later in their loader
            // callbacks.
            dismiss();
        }
    }
}
