/*
 * Serves as the WeChat SDK entry activity and runs one of two kinds of job, chosen by the
 * "weChatLoginType" extra. One kind shares files, a web page or a mini-program card to WeChat; the
 * other is a WeChat OAuth sign-in that ends in login, registration, account binding or a union-ID
 * lookup. Network calls run on a single-thread executor, and their results come back as numbered
 * Messages to WechatHandler, which calls the next step on the main thread. Fields such as unionId,
 * userInfoUrl, appId and appSecret carry data between steps, while done and paused let onResume
 * decide when to close.
 */
package at.obvenor.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.dialog.NameInputDialog;
import at.obvenor.MyApplication;
import at.obvenor.MyloginActivity;
import at.obvenor.R;
import at.obvenor.RegisterActivity;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.Ufrend.ActivityHelper;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageLoader3;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DeviceInfo;
import at.obvenor.http.ShareHelper;
import at.obvenor.http.TokenHelper;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.image.ThumbnailLoader;
import at.obvenor.graphics.BitmapUtil;
import at.obvenor.usetting.FileShareUtil;
import at.obvenor.account.AccountStore;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * WeChat delivers its responses here through handleIntent, which calls onReq or onResp on this
 * IWXAPIEventHandler.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate on the main thread, so the messages posted to it are handled on the main
     * thread; network callbacks post their results here as numbered messages.
     */
    WechatHandler handler;
    Gson gson = new Gson();
    /**
     * Weak self-reference cleared in onDestroy; the registration callback and the single-image
     * share check it so they do nothing once the activity is gone.
     */
    private WeakReference<WXEntryActivity> activityRef;
    /**
     * Single-thread executor, so queued request tasks start in submission order; onDestroy stops
     * it with shutdownNow.
     */
    ExecutorService executor;

    /**
     * Thumbnail cache opened anew by each shareContent call and read by a key derived from the
     * file path for the single-image share.
     */
    DiskBitmapCache imageCache;

    /**
     * User-info request URL built in requestAccessTokenResult with the access token and openid in
     * its query. It is later returned to the caller for an unregistered account, or sent as
     * thirdPartUrl when registering.
     */
    String userInfoUrl = "";
    /**
     * Union ID from the WeChat user-info reply; it identifies the account in the bind, login and
     * registration-check requests.
     */
    String unionId = "";
    String nickname = "";
    String headImgUrl = "";
    /**
     * Set from the registration reply just before the follow-up login is triggered.
     */
    String password = "";

    /**
     * Parsed from the "groupInfo" extra only when that extra is non-empty. Null makes shareContent
     * fall back to the web-page share, while an empty list lets it go on to the file share.
     */
    List<Map<String, Object>> groupInfo = null;
    /**
     * Selects the flow. "shareToWechat" shares; "connectWechat", "registerAndLogin" and
     * "getWechatUnionID" pick what handleUserInfo does; "sendSubscribeMessage" changes how a
     * successful response is handled. It is null when the extra is missing.
     */
    private String loginType = "";
    /**
     * Both are set in requestAuth from the server reply and read by requestAccessToken, so the
     * token request must follow requestAuth.
     */
    private String appId = "";
    private String appSecret = "";
    /**
     * Parallel lists from the intent extras. shareContent reads the cloud name at index 0 to
     * decide the media type and the local path at index 0 to load the file.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    private ArrayList<String> cloudFileNames = new ArrayList<>();

    /**
     * True sends to the Timeline scene (1) and false to a chat session (0). It also picks the
     * web-page thumbnail icon and blocks video sharing.
     */
    private boolean shareTimeline = false;
    private boolean shareMiniProgram = false; // Flag to handle mini-program sharing
    /**
     * Set once a share request has been handed to WeChat or the flow has ended; the next onResume
     * then finishes instead of sharing again.
     */
    private boolean done = false; // Flag to track if a process is done
    private boolean reserved = false;

    /**
     * Set by onPause and cleared at the end of onResume, so onResume can tell a resume after a
     * pause apart from the first resume after onCreate.
     */
    private boolean paused = false; // Flag to track if the activity is paused

    /**
     * Loading dialog reused by several steps; each step that shows one replaces the reference, and
     * error and response paths dismiss it before finishing.
     */
    private LoadingDialog2 progressDialog; // Loading dialog for network requests

    @Override
    public void onCreate(Bundle bundle) {
        // Set status bar color to transparent
        Window w = getWindow();
        w.setStatusBarColor(0);

        super.onCreate(bundle);
        // Stops early only when the SDK object exists and reports WeChat missing; a null api
        // passes here, and requestAuth checks for it again.
        if (MyApplication.api != null && !MyApplication.api.isWXAppInstalled()) {
            ToastUtil.showToast(this, R.string.NotInstalledWeixin, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        ActivityHelper.setup(this);

        // Extras must be read before the loginType check below, and the handler and executor must
        // exist before requestAppSecret, which uses both.
        readIntentExtras();
        activityRef = new WeakReference<>(this);
        handler = new WechatHandler(this);
        executor = Executors.newSingleThreadExecutor();

        // Any non-null type other than "shareToWechat", including an empty one, starts the sign-in
        // chain; sharing itself waits for onResume, which calls shareContent.
        if (loginType != null) {
            if (!loginType.equals("shareToWechat")) {
                requestAppSecret(); // Fetch app secret for login or other operations
            }
        } else {
            finish(); // Finish if no login type is provided
        }
    }

    // Method to handle sharing content
    private void shareContent() {
        // Disk cache to store thumbnails
        imageCache = DiskBitmapCache.create(this, AppPrefs.getCacheFile(this, "thumbnailsOriginal"), 524288000L);

        // No group info available, decide how to share
        if (groupInfo == null) {
            // shareContent checks cases in order. With no group info it shares the download web
            // page. Non-empty group info goes to ShareHelper unless a mini-program was asked for.
            // Otherwise the first file decides between a mini-program card, image, video or audio
            // share. Any other file type leaves done false, so the next onResume runs this method
            // again.
            shareWebpage(); // Share a web page
            return;
        }

        // Group info is available
        if (groupInfo.size() > 0) {
            // Group info and a mini-program card can't be combined. done is set before finish so a
            // pending onResume doesn't share again.
            if (shareMiniProgram) {
                ToastUtil.showToast(getApplicationContext(), getString(R.string.choose_one_or_file), Toast.LENGTH_SHORT);
                done = true;
                finish();
                return;
            }
            // done takes ShareHelper's result, so a false return lets the next onResume try again.
            done = ShareHelper.shareToWeChat(groupInfo, shareTimeline); // Share using group info
            return;
        }

        // Check for mini-program sharing
        if (shareMiniProgram) {
            // A mini-program card carries one file. With exactly one name, the card data is
            // fetched first and sent later by sendMiniProgram on message 7.
            if (cloudFileNames.size() > 1) {
                ToastUtil.showToast(getApplicationContext(), getString(R.string.too_many_files), Toast.LENGTH_SHORT);
                done = true;
                finish();
                return;
            }
            fetchGroupInfo(cloudFileNames.get(0)); // Fetch mini-program info
            return;
        }

        String cloudFileName = cloudFileNames.get(0);
        String filePath = filePaths.get(0); // Get the file path
        // The media type is decided by the first cloud file name only, even when several paths are
        // passed.
        if (MediaFiles.isImageFile(cloudFileName)) {
            // Handle image sharing
            if (filePaths.size() == 1) {
                // Single image sharing
                Bitmap bitmap = this.imageCache.get(CacheKeys.toKey(filePath)); // Get original image bitmap from cache
                // This full decode only proves the file is a readable image. The bitmap is
                // recycled after the message is built and is never sent.
                Bitmap fullBitmap = BitmapFactory.decodeFile(filePath); // Decode the image file to bitmap
                if (fullBitmap == null) {
                    finish();
                    return;
                }
                Bitmap sampledBitmap;
                // If original image is not in cache, create a resized version
                if (bitmap == null) {
                    // Two-pass decode: the first pass with inJustDecodeBounds fills outWidth and
                    // outHeight without pixels, and the sample size is derived from them. For a
                    // 4000x3000 image, 12000000*4/4000000 gives 12, which the decoder rounds down
                    // to the power of two 8. An 800x600 image gives 0, which the decoder treats as
                    // 1.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 1;
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, opt);
                    opt.inSampleSize = ((opt.outHeight * opt.outWidth) * 4) / 4000000;
                    opt.inJustDecodeBounds = false;
                    sampledBitmap = BitmapFactory.decodeFile(filePath, opt);
                    // The thumbnail is read back from the cache rather than taken from
                    // sampledBitmap, so the message uses whatever saveThumbnail stored. If nothing
                    // was stored, the share is abandoned.
                    ImageLoader3.saveThumbnail(filePath, sampledBitmap, this.imageCache);
                    bitmap = this.imageCache.get(CacheKeys.toKey(filePath)); // Retrieve the newly cached original image
                    if (bitmap == null) {
                        finish();
                        return;
                    }
                }
                // The image itself goes by file path; the cached bitmap serves only as the
                // thumbnail.
                WXImageObject imageObject = new WXImageObject();
                imageObject.setImagePath(filePath); // Set the image path
                imageObject.checkArgs();
                WXMediaMessage mediaMessage = new WXMediaMessage();
                mediaMessage.mediaObject = imageObject;
                fullBitmap.recycle();
                mediaMessage.setThumbImage(bitmap); // Set thumbnail image
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("img"); // Build a unique transaction ID
                req.message = mediaMessage;
                req.scene = this.shareTimeline ? 1 : 0; // Set share scene (Timeline or Session)
                // The loading dialog and done are set only when WeChat accepts the request and the
                // activity is still referenced. On return, onResume sees done and finishes.
                if (MyApplication.api.sendReq(req) && this.activityRef.get() != null) {
                    this.progressDialog = new LoadingDialog2(this.activityRef.get(), getString(R.string.request));
                    this.progressDialog.show(); // Show loading dialog
                    this.done = true;
                } else {
                    // A refused request leaves done false, so the share is tried again on the next
                    // onResume.
                    ToastUtil.showToast(this, R.string.NoAuthorize, Toast.LENGTH_SHORT);
                }
            } else {
                // Several images go through FileShareUtil aimed at the WeChat package rather than
                // through the SDK, and the activity finishes at once.
                FileShareUtil.shareImages(this, this.filePaths, "com.tencent.mm", 0, this.shareTimeline);
                finish();
            }
        } else if (MediaFiles.isVideoFile(cloudFileName)) {
            // Handle video sharing
            if (!this.shareTimeline) {
                // Videos go only to a chat session through FileShareUtil, and Timeline is refused
                // with a toast; either way the activity finishes.
                FileShareUtil.shareVideo(this, filePath, "com.tencent.mm");
            } else {
                ToastUtil.showToast(this, R.string.videoCannotToTimeLine, Toast.LENGTH_SHORT);
            }
            finish();
        } else if (MediaFiles.isAudioFile(cloudFileName)) {
            // Handle audio sharing (not currently supported)
            ToastUtil.showToast(this, R.string.cannotShareAudioToWeixin, Toast.LENGTH_SHORT);
            finish();
        }
    }

    // Fetch mini-program info for a given cloud file name
    private void fetchGroupInfo(String cloudFileName) {
        // Asks for the card data of one cloud file. The reply arrives on the handler as message 7
        // and is handled by sendMiniProgram.
        WeixinApi.requestFileInfo(cloudFileName, handler, 7, 0);
    }

    // Share a default web page
    private void shareWebpage() {
        // Shares a fixed download page with a title, description and a bundled icon as thumbnail;
        // done records whether WeChat accepted the request.
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = "https://www.photocloud.example/RecommendedDownload/index.html";
        WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
        mediaMessage.title = getString(R.string.videoPhotoManager);
        mediaMessage.description = getString(R.string.save_videos_to_cloud);
        // Timeline shares use the ico108 drawable and chat shares use icon_logo.
        mediaMessage.thumbData = BitmapUtil.toThumbData(BitmapFactory.decodeResource(getResources(), shareTimeline ? R.drawable.ico108 : R.drawable.icon_logo), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage"); // Build a unique transaction ID
        req.message = mediaMessage;
        req.scene = this.shareTimeline ? 1 : 0; // Set share scene
        this.done = MyApplication.api.sendReq(req);
    }

    // Send mini-program sharing request
    private void sendMiniProgram(String json) {
        // Expects a JSON list whose first item has resultCode "0". fileName names the thumbnail
        // source, webPageUrl and title fall back to defaults, and path and userName default to
        // empty strings. When the list is empty or the code differs, nothing is sent and done
        // stays false.
        List list = JsonParser.parse(json, new Gson());
        String fileName;
        String path;
        String userName;
        String webPageUrl;
        String title;

        if (list.size() > 0) {
            Map map = (Map) list.get(0);
            String resultCode = MapUtil.getString(map, "resultCode", "");
            if (resultCode.equals("0")) {
                // Extract mini-program parameters
                fileName = MapUtil.getString(map, "fileName", "");
                path = MapUtil.getString(map, "path", "");
                userName = MapUtil.getString(map, "userName", "");
                webPageUrl = MapUtil.getString(map, "webPageUrl", "https://www.photocloud.example");
                title = MapUtil.getString(map, "title", getString(R.string.videoPhotoManager));

                WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
                miniProgramObject.miniprogramType = 0;
                miniProgramObject.path = path;
                miniProgramObject.withShareTicket = true;
                miniProgramObject.userName = userName;
                miniProgramObject.webpageUrl = webPageUrl;
                WXMediaMessage mediaMessage = new WXMediaMessage(miniProgramObject);
                mediaMessage.title = title;
                mediaMessage.thumbData = ThumbnailLoader.loadCompressedBytes(fileName, true, 32768L);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage"); // Build a unique transaction ID
                req.message = mediaMessage;
                req.scene = this.shareTimeline ? 1 : 0; // Set share scene
                this.done = MyApplication.api.sendReq(req);
            }
        }
    }

    // Build a transaction string for WeChat API requests
    private String buildTransaction(String type) {
        // Appends the current time in milliseconds to the type, so "img" at 1234567 ms gives
        // "img1234567"; a null type gives the bare number.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // Start WeChat authentication process
    private void requestAuth(String json) {
        // Runs on message 6 with the server's app-secret reply. An empty list returns early,
        // leaving the activity open with the loading dialog still showing.
        List list = JsonParser.parse(json, this.gson);
        if (list.size() == 0) {
            return;
        }
        Map map = (Map) list.get(0);
        // Debug builds pair the debug app ID with the "weixinAppSecretDebug" key, and other builds
        // use "weixinAppSecret". The chosen pair must match, since both go into the token request.
        if (DebugLog.isDebuggable()) {
            appId = "YOUR_WECHAT_DEBUG_APP_ID"; // Development App ID
            appSecret = map.get("weixinAppSecretDebug").toString();
        } else {
            appId = "YOUR_WECHAT_APP_ID"; // Production App ID
            appSecret = map.get("weixinAppSecret").toString();
        }
        if (MyApplication.api == null) {
            ToastUtil.showToast(this, R.string.wx_not_installed, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // The launch intent is passed to handleIntent before the auth request is sent; the reply
        // later arrives through onNewIntent and onResp.
        MyApplication.api.handleIntent(getIntent(), this);
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope lets the later userinfo call return the nickname, avatar and
        // union ID; the state string comes back unchanged in the response.
        req.scope = "snsapi_userinfo"; // Request user info
        req.state = "photocloud";
        MyApplication.api.sendReq(req);
    }

    // Request app secret from server
    private void requestAppSecret() {
        // First step of the sign-in chain. The dialog stays up until a later step dismisses it,
        // and the request runs on the executor.
        this.progressDialog = new LoadingDialog2(this, getString(R.string.loading));
        this.progressDialog.show();
        this.executor.execute(new Runnable() {
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/weChat/weixinAppSecret");
                new AuthHttpClient().request(url, new RequestParams(), new AsyncHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String response = new String(responseBody);
                        // Message 6 hands the raw reply to requestAuth on the main thread.
                        handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 6, response));
                    }

                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (WXEntryActivity.this.progressDialog != null) {
                            WXEntryActivity.this.progressDialog.dismiss();
                        }
                        // Message 0 carries the status code in arg1 and the Throwable in obj; the
                        // handler shows a network error and finishes.
                        handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 0, statusCode, 0, error));
                    }
                });
            }
        });
    }

    // Read additional WeChat settings from intent
    private void readIntentExtras() {
        // Only "shareToWechat" reads further extras. For sign-in types only the type is kept, and
        // an empty or missing type returns at once.
        Intent intent = getIntent();
        this.loginType = intent.getStringExtra("weChatLoginType");
        if (TextUtils.isEmpty(this.loginType)) {
            return;
        }
        if (this.loginType.equals("shareToWechat")) {
            // These replace the empty initial lists and can be null if the extras are absent.
            this.cloudFileNames = intent.getStringArrayListExtra("cloudFileName");
            this.filePaths = intent.getStringArrayListExtra("filePath");
            this.shareMiniProgram = intent.getBooleanExtra("isShareMiniProgram", false);
            this.shareTimeline = intent.getBooleanExtra("shareTimeline", false);
            String groupInfoJson = intent.getStringExtra("groupInfo");
            if (!TextUtils.isEmpty(groupInfoJson)) {
                // The JSON is parsed into a list of maps, which is passed on to ShareHelper as it
                // is.
                this.groupInfo = (List) new Gson().fromJson(groupInfoJson, new TypeToken<List<Map>>() {}.getType());
            }
        }
    }

    // Request access token from WeChat API
    private void requestAccessToken(final Map map) {
        // Exchanges the authorization code for an access token, using appId and appSecret from
        // requestAuth. The map is the Gson form of the WeChat response, and the code lookup falls
        // back to the key "e" when "code" is missing. The reply arrives as message 1.
        this.executor.execute(new Runnable() {
            public void run() {
                RequestParams params = new RequestParams();
                params.put("appid", appId);
                params.put("secret", appSecret);
                Object code = map.get("code");
                if (code == null) {
                    code = map.get("e");
                }
                params.put("code", code.toString());
                params.put("grant_type", "authorization_code");
                new AuthHttpClient().request("https://api.weixin.qq.com/sns/oauth2/access_token", params, new AsyncHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String response = new String(responseBody);
                        handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 1, response));
                    }

                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 0, statusCode, 0, error));
                    }
                });
            }
        });
    }

    /**
     * WeChat returns here with a new intent. Storing it with setIntent keeps getIntent current,
     * and handleIntent then calls onResp or onReq.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        MyApplication.api.handleIntent(intent, this);
    }

    /**
     * A finished share closes the activity. Otherwise a share type runs shareContent on each
     * resume, and a resume that follows a pause while the dialog is still showing finishes the
     * activity. The first resume after onCreate has paused false, so it stays open.
     */
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        if (this.done) {
            finish();
        } else if (this.loginType != null) {
            if (this.loginType.equals("shareToWechat")) {
                shareContent();
            }
            if (this.progressDialog != null && this.progressDialog.isShowing() && this.paused) {
                finish();
            }
            this.paused = false;
        }
    }

    /**
     * Marks the pause so the next onResume can detect a return while the dialog is showing.
     */
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        this.paused = true;
    }

    /**
     * Requests coming from WeChat are not processed: the dialog is dismissed, a fixed toast is
     * shown and the activity finishes.
     */
    public void onReq(BaseReq baseReq) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        Toast.makeText(this, " 错误", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Serialising the response with Gson and reading it back as a Map gives access to subclass
     * fields such as code and action without casting. An empty action is judged by errCode;
     * "confirm" and "cancel" are handled further down, and every non-empty action ends with
     * finish.
     */
    @SuppressLint("StaticFieldLeak")
    public void onResp(BaseResp baseResp) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        String json = this.gson.toJson(baseResp);
        Map map = this.gson.fromJson(json, Map.class);
        String action = MapUtil.getString(map, "action", "");
        if (action.equals("")) {
            switch (baseResp.errCode) {
                // -4 and -2 are the SDK's denied and cancelled codes; both show a toast and
                // finish.
                case -4:
                    ToastUtil.showToast(this, getString(R.string.WeixinAuthFailed), Toast.LENGTH_SHORT);
                    finish();
                    return;
                case -2:
                    ToastUtil.showToast(this, getString(R.string.WeixinAuthCancelled), Toast.LENGTH_SHORT);
                    finish();
                    return;
                case 0:
                    // The hash switch only narrows the choice, and the equals checks decide. A
                    // share finishes, a subscribe flow calls WeixinApi.sendSubscribeMessage and
                    // leaves the activity open, and every other type continues sign-in with the
                    // access-token request.
                    String type = this.loginType;
                    int branch = -1;
                    switch (type.hashCode()) {
                        case -1756568960:
                            if (type.equals("shareToWechat")) {
                                branch = 0;
                                break;
                            }
                            break;
                        case -836626683:
                            if (type.equals("sendSubscribeMessage")) {
                                branch = 1;
                                break;
                            }
                            break;
                    }
                    switch (branch) {
                        case 0:
                            finish();
                            return;
                        case 1:
                            WeixinApi.sendSubscribeMessage();
                            return;
                        default:
                            requestAccessToken(map);
                            return;
                    }
                // Any other errCode shows a generic error and finishes.
                default:
                    ToastUtil.showToast(this, getString(R.string.weixinUnknownError), Toast.LENGTH_SHORT);
                    finish();
                    return;
            }
        }
        if (action.equals("confirm")) {
            // A confirmed subscription calls WeixinApi.requestAccessToken, and a cancelled one
            // shows a toast before the shared finish.
            WeixinApi.requestAccessToken();
        } else if (action.equals("cancel")) {
            ToastUtil.showToast(this, "您取消了发送订阅消息", Toast.LENGTH_SHORT);
        }
        finish();
    }

    /**
     * Stops queued tasks and clears both weak references, so callbacks that still arrive find no
     * activity: the handler drops their messages and the registration callback returns early.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.executor != null) {
            this.executor.shutdownNow();
        }
        if (this.handler != null) {
            this.handler.releaseActivity();
        }
        if (this.activityRef != null) {
            this.activityRef.clear();
        }
    }

    /**
     * Runs on message 1. An errcode key means the token exchange failed, and its errmsg is shown.
     * Otherwise the token and openid are read on the executor, the user-info URL is saved for
     * later steps, and the reply comes back as message 2.
     */
    private void requestAccessTokenResult(String json) {
        final Map map = this.gson.fromJson(json, Map.class);
        if (map.get("errcode") != null) {
            ToastUtil.showToast(this, map.get("errmsg").toString(), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        this.executor.execute(new Runnable() {
            public void run() {
                String accessToken = map.get("access_token").toString();
                String openId = map.get("openid").toString();
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("https://api.weixin.qq.com/sns/userinfo?access_token=");
                urlBuilder.append(accessToken);
                urlBuilder.append("&openid=");
                urlBuilder.append(openId);
                userInfoUrl = urlBuilder.toString();
                RequestParams params = new RequestParams();
                params.put("access_token", accessToken);
                params.put("openid", openId);
                AuthHttpClient authHttpClient = new AuthHttpClient();
                authHttpClient.setTimeout(5, 5000);
                authHttpClient.request("https://api.weixin.qq.com/sns/userinfo", params, new AsyncHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String response = new String(responseBody);
                        handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 2, response));
                    }

                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 0, statusCode, 0, error));
                    }
                });
            }
        });
    }

    /**
     * Runs on message 2. A successful reply must contain unionid, nickname and headimgurl, and the
     * method then branches on loginType. A type outside the three handled here does nothing and
     * leaves the activity open.
     */
    private void handleUserInfo(String json) {
        Map map = gson.fromJson(json, Map.class);
        // 檢查 "errcode" 是否存在，若存在則表示請求出錯
        if (map.get("errcode") != null) {
            // 若有進度對話框則關閉
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtil.showToast(this, map.get("errmsg").toString(), Toast.LENGTH_SHORT);
            finish();
        } else {
            // 成功取得資料，抽取相關的用戶訊息
            unionId = map.get("unionid").toString();
            nickname = map.get("nickname").toString();
            headImgUrl = map.get("headimgurl").toString();
            if (loginType.equals("connectWechat")) {
                // The account to bind comes from the "userName" entry in the "at.obvenor"
                // preferences. An empty name shows a toast, and the activity stays open.
                String userName = this.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "");
                if (!TextUtils.isEmpty(userName)) {
                    this.bindWechatId(unionId, userName);
                } else {
                    ToastUtil.showToast(this, this.getString(R.string.connectFailedDueToAccountID), Toast.LENGTH_SHORT);
                }
            } else if (loginType.equals("registerAndLogin")) {
                // The server login by union ID runs on the executor, and its reply goes to
                // handleLoginResult as message 3.
                executor.execute(new Runnable() {
                    public void run() {
                        // 透過自家 API 進行登入認證
                        String url = ApiUrls.getMainUrl("loginAuthentification");
                        RequestParams params = new RequestParams();
                        params.put("type", String.valueOf(1));
                        params.put("isSkipUniqueId", "Y");
                        params.put("thirdPartID", unionId);
                        params.put("uniqueID", DeviceInfo.getUniqueId(WXEntryActivity.this));
                        AuthHttpClient authHttpClient = new AuthHttpClient();
                        authHttpClient.setTimeout(5, 5000);
                        authHttpClient.request(url, params, new AsyncHttpResponseHandler() {
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                super.onSuccess(statusCode, headers, responseBody);
                                handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 3, new String(responseBody)));
                            }

                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                                handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 0, statusCode, 0, error));
                            }
                        });
                    }
                });
            } else if (loginType.equals("getWechatUnionID")) {
                // Checks whether the union ID is registered and hands it back to the caller,
                // without going through the handler on success.
                executor.execute(new Runnable() {
                    public void run() {
                        String url = ApiUrls.getFallbackUrl("loganalysis/weChat/isWeChatRegistered");
                        RequestParams params = new RequestParams();
                        params.put("weChatId", unionId);
                        new AuthHttpClient().request(url, params, new AsyncHttpResponseHandler() {
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                super.onSuccess(statusCode, headers, responseBody);
                                List list = JsonParser.parse(new String(responseBody), gson);
                                // An empty reply returns without a result or finish, leaving the
                                // activity open.
                                if (list.size() == 0) {
                                    return;
                                }
                                String result = ((Map) list.get(0)).get("result").toString();
                                Intent intent = WXEntryActivity.this.getIntent();
                                // The user-info URL is added only when the result is "N". weChatID
                                // is always added, and the launch intent is returned with
                                // RESULT_OK.
                                if (result.equals("N")) {
                                    intent.putExtra("userInfoUrl", userInfoUrl);
                                }
                                intent.putExtra("weChatID", unionId);
                                WXEntryActivity.this.setResult(RESULT_OK, intent);
                                WXEntryActivity.this.finish();
                            }

                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                                handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 0, statusCode, 0, error));
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Called directly on the main thread, not through the executor. A "Y" result sets
     * connectSuccess true; any other result shows the server's reason and sets it false. Either
     * way the launch intent is returned with RESULT_OK.
     */
    private void bindWechatId(String weChatId, String userName) {
        String url = ApiUrls.getFallbackUrl("loganalysis/bind/bindingWeChatId");
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("weChatId", weChatId);
        AuthHttpClient authHttpClient = new AuthHttpClient();
        authHttpClient.setTimeout(5, 5000);
        authHttpClient.request(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                List list = gson.fromJson(new String(responseBody), List.class);
                if (list.size() == 0) {
                    return;
                }
                String result = ((Map) list.get(0)).get("result").toString();
                Intent intent = WXEntryActivity.this.getIntent();
                if (result.equals("Y")) {
                    ToastUtil.showToast(WXEntryActivity.this, R.string.ConnectSuccess, Toast.LENGTH_SHORT);
                    intent.putExtra("connectSuccess", true);
                } else {
                    String reason = ((Map) list.get(0)).get("reason").toString();
                    ToastUtil.showToast(WXEntryActivity.this, reason, Toast.LENGTH_SHORT);
                    intent.putExtra("connectSuccess", false);
                }
                WXEntryActivity.this.setResult(RESULT_OK, intent);
                WXEntryActivity.this.finish();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 0, statusCode, 0, error));
            }
        });
    }

    /**
     * Static, with a weak reference, so queued messages don't keep a destroyed activity alive.
     * Each message code maps to one step of the chain, and unknown codes are ignored.
     */
    static class WechatHandler extends Handler {
        private WeakReference<WXEntryActivity> activityRef;

        WechatHandler(WXEntryActivity weChatActivity) {
            this.activityRef = new WeakReference<>(weChatActivity);
        }

        /**
         * Called from onDestroy; afterwards handleMessage finds null and drops every message.
         */
        private void releaseActivity() {
            this.activityRef.clear();
        }

        /**
         * 0 is a network failure, 1 the token reply, 2 user info, 3 the server login reply, 5 the
         * trigger to log in after registration, 6 the app-secret reply and 7 the mini-program
         * data.
         */
        public void handleMessage(Message message) {
            super.handleMessage(message);
            WXEntryActivity weChatActivity = this.activityRef.get();
            if (weChatActivity != null) {
                int what = message.what;
                switch (what) {
                    case 0:
                        ApiUrls.showNetworkError(weChatActivity, message.arg1, (Throwable) message.obj);
                        weChatActivity.finish();
                        return;
                    case 1:
                        weChatActivity.requestAccessTokenResult((String) message.obj);
                        return;
                    case 2:
                        weChatActivity.handleUserInfo((String) message.obj);
                        return;
                    case 3:
                        weChatActivity.handleLoginResult((String) message.obj);
                        return;
                    case 5:
                        weChatActivity.loginWithWechat();
                        return;
                    case 6:
                        weChatActivity.requestAuth((String) message.obj);
                        return;
                    case 7:
                        weChatActivity.sendMiniProgram((String) message.obj);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles the result of a wechat login and related actions
     */
    private void handleLoginResult(String jsonString) {
        // Parse the resultString to get the list
        List list = gson.fromJson(jsonString, List.class);
        // Runs on message 3, from either the first login or the login after registration. An empty
        // list returns without finishing.
        if (list.size() == 0) {
            return;
        }

        // Get the resultCode from the first item in the list
        String resultCode = ((Map) list.get(0)).get("resultCode").toString();
        // Code "0" encrypts the password from the reply with AesUtil before AccountStore saves it
        // with the user name. It then stores the token, starts the home screen with isRunService,
        // finishes, and sends message 4 to the login screen's handler when one is set.
        if (resultCode.equals("0")) {
            // Successfully logged in, handle the token and user info
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String username = ((Map) list.get(0)).get("username").toString();
            String password = AesUtil.encrypt(((Map) list.get(0)).get("password").toString());
            new AccountStore(this).saveCredentials(username, password, null, null);
            TokenHelper.saveToken(MapUtil.getString((Map) list.get(0), "token", ""));
            Intent intent = new Intent(this, UHomeActivity.class);
            intent.putExtra("isRunService", true);
            startActivity(intent);
            finish();

            // Handle additional actions, like login callback
            if (MyloginActivity.messageHandler != null) {
                MyloginActivity.messageHandler.sendEmptyMessage(4);
            }
        } else if (resultCode.equals("1")) {
            // Prompt for a user name and register with it
            NameInputDialog nameInputDialog = new NameInputDialog(this);
            // Names that RegisterActivity.isNumeric accepts are rejected with a toast and the
            // dialog stays. The registration sends the saved user-info URL, type "1", the name, an
            // empty password and the device ID.
            nameInputDialog.setSubmitListener(new NameInputDialog.SubmitListener() {
                public void onSubmit(Dialog dialog, String username) {
                    if (RegisterActivity.isNumeric(username)) {
                        ToastUtil.showToast(WXEntryActivity.this, R.string.NotSupportNumberAsName, Toast.LENGTH_SHORT);
                        return;
                    }

                    // Proceed with the registration process using the username
                    progressDialog = new LoadingDialog2(WXEntryActivity.this, WXEntryActivity.this.getString(R.string.submit));
                    progressDialog.show();
                    String registrationUrl = ApiUrls.getMainUrl("registerAuthentification");
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("thirdPartUrl", userInfoUrl);
                    requestParams.put("type", "1");
                    requestParams.put("username", username);
                    requestParams.put("password", "");
                    requestParams.put("uniqueID", DeviceInfo.getUniqueId(MyApplication.getContext()));

                    AuthHttpClient httpClient = new AuthHttpClient();
                    httpClient.setTimeout(5, 20000);
                    httpClient.request(registrationUrl, requestParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                            super.onSuccess(statusCode, headers, responseBytes);
                            // Once onDestroy has cleared the reference, a late reply is ignored.
                            if (activityRef.get() == null) {
                                return;
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            List<Map> responseList = JsonParser.parse(new String(responseBytes), gson);
                            if (responseList.size() == 0) {
                                return;
                            }
                            Map<String, Object> responseMap = responseList.get(0);
                            String resultCode = responseMap.get("resultCode").toString();
                            // Code "0" keeps the returned password and posts message 5, which runs
                            // loginWithWechat, and that reply comes back to handleLoginResult as
                            // message 3. Codes "1" and "3" show toasts, and "2" shows nothing.
                            if (resultCode.equals("0")) {
                                password = responseMap.get("password").toString();
                                handler.sendMessage(Message.obtain(handler, 5));  // registerSuccess
                            } else if (resultCode.equals("1")) {
                                ToastUtil.showToast(WXEntryActivity.this, R.string.userExistErrorRetry, Toast.LENGTH_SHORT);
                            } else if (resultCode.equals("2")) {
                                // No message for this result code
                            } else if (resultCode.equals("3")) {
                                ToastUtil.showToast(WXEntryActivity.this, R.string.uploadtoofast, Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseBytes, throwable);
                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, throwable));  // RequestFailed
                        }
                    });
                }
            });

            // When the name dialog is dismissed, onDialogDismissed closes the progress dialog and
            // finishes the activity.
            nameInputDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
            nameInputDialog.show();
        } else if (resultCode.equals("2")) {
            // Handle incorrect password or username
            ToastUtil.showToast(this, R.string.wrongaccountpsd, Toast.LENGTH_SHORT);
        } else if (resultCode.equals("4")) {
            // Handle incorrect app version
            ToastUtil.showToast(this, R.string.wrongversion, Toast.LENGTH_SHORT);
        } else {
            // General error
            ToastUtil.showToast(this, R.string.wrongdata, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Called when the Name Input Dialog is dismissed.
     * Closes the progress dialog and finishes the activity.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    /**
     * Repeats the login request of the registerAndLogin branch directly on the main thread after
     * registration, using the union ID from handleUserInfo. The reply goes to handleLoginResult as
     * message 3.
     */
    private void loginWithWechat() {
        String url = ApiUrls.getMainUrl("loginAuthentification");
        RequestParams params = new RequestParams();
        params.put("type", "1");
        params.put("isSkipUniqueId", "Y");
        params.put("thirdPartID", unionId);
        params.put("uniqueID", DeviceInfo.getUniqueId(this));
        AuthHttpClient authHttpClient = new AuthHttpClient();
        authHttpClient.setTimeout(5, 5000);
        authHttpClient.request(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 3, new String(responseBody)));
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                handler.sendMessage(Message.obtain(WXEntryActivity.this.handler, 0, statusCode, 0, error));
            }
        });
    }
}
