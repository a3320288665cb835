/*
 * Account-settings screen that shows the signed-in user's account name, nickname, area, avatar and
 * VIP badge, and lets the user edit them or log out. onCreate reads the stored credentials from
 * private preferences and decrypts the password. It then seeds the userInfo and headParams maps,
 * wires click handling, fetches the profile from the server and shows the cached avatar. A new
 * avatar comes from a built-in grid or from an album photo cropped to a square; it is saved as a
 * PNG and uploaded on the single-thread executor. Profile edits resend the whole userInfo map, and
 * logout asks the server first, then MessageHandler clears local stores and returns to the login
 * screen.
 */
package at.obvenor.usetting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.database.JointInviteDbHelper;
import at.obvenor.LCustomClass.database.TimeLineDbHelper;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.dialog.NickNameDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.MyApplication;
import at.obvenor.MyloginActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.ConversationDb;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.Ufrend.FriendRequestDb;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.Ufrend.UHeadActivity;
import at.obvenor.Ufrend.VipBadgeUtils;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.http.AuthHttpClient;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Acts as the click listener for every row and icon on the screen and as the selection listener
 * for the avatar grid inside the change-head dialog.
 */
public class UAccountSettingActivity extends UBaseActivity
        implements View.OnClickListener, AvatarAdapter.OnItemSelectedListener {

    private RelativeLayout accountLayout;
    private TextView areaText;
    private String email = "";
    /**
     * Single worker thread, so avatar uploads and the logout request run off the main thread in
     * the order they were submitted; onDestroy shuts it down.
     */
    private ExecutorService executor;
    private GridView headGrid;
    private Bitmap headBitmap;
    private Dialog headDialog;
    private CircleImageView headImage;
    private String nickname = "";
    private String phone = "";
    private String userName = "";
    private String password = "";
    /**
     * Response body of the most recent upload; it is written on the executor thread and must equal
     * successCode for the upload to count as done.
     */
    private String uploadResult = "";

    /**
     * Static index into avatarResIds picked in the grid, with -1 meaning nothing picked; both
     * dialog buttons reset it to -1 so a later dialog starts with no pick.
     */
    public static int selectedHead = -1;
    public static int cameraRequestCode = 1;

    private LinearLayout llArea;
    private ImageView ivBack;
    private Uri pickedImageUri;
    private LoadingDialog2 progressDialog;
    private ImageView ivEditUsername;
    private LinearLayout llQuitToLogin;
    private TextView tvAccount;
    private TextView tvUsername;
    private ImageView ivQrcode;
    private ImageView ivVip;

    private LinearLayout qrLayout;
    private LinearLayout nicknameLayout;
    private SharedPreferences prefs;
    /**
     * The exact text an upload response must match, also shown as a toast when the handler gets
     * message 1.
     */
    private static String successCode = "OK";
    private static String uploadUrl = at.obvenor.Ufrend.ApiUrls.updateHeadPortraitUrl;
    private static String serverUrl = at.obvenor.Ufrend.ApiUrls.smallHeadPortraitUrl;
    /**
     * Target directory for saved avatars; cropImage writes small.jpg into the same directory, and
     * case 69 reads it back from there.
     */
    public static String headCacheDir = "/storage/emulated/0/Android/data/at.obvenor/cache/friendHead";
    /**
     * Set in initUserMaps to "head_" plus the user name, for example "head_amy" for user "amy", so
     * each account overwrites only its own cached file.
     */
    public static String headFileName = "";
    /**
     * Local copy of the profile, keyed by the key* names below; saveUserField serializes the whole
     * map, so every update sends all the fields known so far.
     */
    private Map<String, String> userInfo = new HashMap();
    /**
     * These names serve as JSON field names in userInfo and, after a successful update, as
     * SharedPreferences keys as well.
     */
    private String keyPassword = "password";
    private String keyAddress = "address";
    private String keyGender = "gender";
    private String keyPhone = "phone";
    private String keyLastLogin = "lastlogin";
    private String keyName = "name";
    private String keyNickname = "nickname";
    private String keyUserType = "usertype";
    private String keyEmail = "email";
    private String keyCreateDate = "createDate";
    private String keyStatus = "status";

    /**
     * Created in setupListeners; it carries logout results from the HTTP callbacks back to the
     * main thread.
     */
    private UAccountSettingActivity.MessageHandler handler;

    /**
     * Twelve built-in avatars; grid position n in the dialog maps to avatarResIds[n], which is how
     * selectedHead is turned back into a drawable.
     */
    private static int[] avatarResIds = {
            R.drawable.pic_avatar_female1, R.drawable.pic_avatar_female2, R.drawable.pic_avatar_female3, R.drawable.pic_avatar_female4,
            R.drawable.avatar_female5, R.drawable.avatar_female6, R.drawable.pic_avatar_male1, R.drawable.pic_avatar_male2,
            R.drawable.pic_avatar_male3, R.drawable.pic_avatar_male4, R.drawable.avatar_male5, R.drawable.avatar_male6
    };

    /**
     * Form fields sent with each upload: userName, password and a "compress" flag, which is set to
     * false for built-in avatars and true for cropped photos.
     */
    private Map<String, String> headParams = new HashMap();

    /**
     * Save bitmap to file
     */
    public static File saveBitmap(Bitmap bitmap, String cacheDir, String fileName) throws IOException {
        // mkdirs builds any missing parent folders; if that fails, opening the FileOutputStream
        // throws and the IOException goes to the caller.
        File targetDir = new File(cacheDir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        // An existing file with the same name is overwritten, so each account keeps one cached
        // avatar.
        File outputFile = new File(cacheDir, fileName);
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            // Closing in finally releases the file handle even when compress or flush throws.
            out.close();
        }
        return outputFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        // The executor must exist before any click can reach uploadHeadBitmap or the logout
        // dialog.
        this.executor = Executors.newSingleThreadExecutor();
        // Views are bound first because every later step writes to them; prefs are read before
        // initUserMaps copies them into the maps.
        bindViews();
        loadUserPrefs();
        initUserMaps();
        setupListeners();
        showAccountInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.executor != null) {
            // shutdown accepts no new tasks but lets a queued upload or logout request run to
            // completion.
            this.executor.shutdown();
        }
    }

    private void loadUserPrefs() {
        this.prefs = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        // Falls back to "anyone" when no user is stored, and that value then names the cache file
        // and is sent to the server.
        this.userName = this.prefs.getString("userName", "anyone");
        this.nickname = this.prefs.getString("userNameOther", "");
        this.password = this.prefs.getString("passWord", "");
        this.email = this.prefs.getString("email", "");
        this.phone = this.prefs.getString("phone", "");
        // The stored value is encrypted; from here on the field holds the decrypted password,
        // which getUserInfo and the upload parameters both send.
        this.password = AesUtil.decrypt(this.password);
    }

    private void initUserMaps() {
        this.userInfo.put(this.keyPassword, this.password);
        this.userInfo.put(this.keyPhone, this.phone);
        this.userInfo.put(this.keyName, this.userName);
        this.userInfo.put(this.keyNickname, this.nickname);
        this.userInfo.put(this.keyEmail, this.email);
        this.headParams.put("userName", this.userName);
        this.headParams.put("password", this.password);
        headFileName = "head_" + this.userName;
    }

    /**
     * Shows the locally stored nickname right away; loadUserInfo has already started in
     * setupListeners, and its callback overwrites these views with the server values.
     */
    private void showAccountInfo() {
        new FriendAvatarLoader(this, this.headImage, this.userName, false).load();
        this.tvAccount.setText(this.userName);
        this.tvUsername.setText(this.nickname);
    }

    /**
     * Reached through handler message 4 after the server accepted the logout; it empties the
     * conversation and friend-request stores and deletes an older avatar file before the wider
     * cleanup.
     */
    private void clearLocalData() {
        File oldUserPic = new File("/storage/emulated/0/head/head");
        ConversationDb conversationDb = new ConversationDb(this);
        conversationDb.clearConversations();
        FriendRequestDb friendRequestDb = new FriendRequestDb(getApplicationContext());
        friendRequestDb.clearRequests();
        if (oldUserPic.exists()) {
            oldUserPic.delete();
        }
        returnToLogin();
    }

    private void returnToLogin() {
        // 取消QQ登录
        MyApplication.mTencent.logout(this);
        // 取消注册微信
        MyApplication.api.unregisterApp();

        // Clears the app-wide cached preferences before the databases are emptied one by one.
        AppPrefs.clearAllCaches(this);

        TimeLineDbHelper timeLineDbHelper = new TimeLineDbHelper(this, "atimespace_timeline", null, 2);
        timeLineDbHelper.clearMsgs();

        JointInviteDbHelper jointInviteDbHelper = new JointInviteDbHelper(this, "atimespace_jpublish", null);
        jointInviteDbHelper.clearInvites();

        PictureDbHelper pictureDbHelper = new PictureDbHelper(this);
        pictureDbHelper.deleteAll();

        FileCodeDbHelper fontNameDBHelper = new FileCodeDbHelper(this, "atimespace_codepic", null);
        fontNameDBHelper.clearAll();

        // Stops the chat service so it no longer runs for the account that just logged out.
        Intent chatServiceIntent = new Intent(this, UChatService.class);
        stopService(chatServiceIntent);

        Intent changePasswordIntent = new Intent();
        // Sends the "com.changepassword" action to any receiver registered for it, so other open
        // screens can react to the logout.
        changePasswordIntent.setAction("com.changepassword");
        sendBroadcast(changePasswordIntent);

        Intent loginIntent = new Intent(this, MyloginActivity.class);
        startActivity(loginIntent);
        // Finishing means Back from the login screen does not return to these settings.
        finish();
    }

    private void setupListeners() {
        this.ivBack.setOnClickListener(this);
        this.headImage.setOnClickListener(this);
        this.tvUsername.setOnClickListener(this);
        this.llQuitToLogin.setOnClickListener(this);
        this.llArea.setOnClickListener(this);
        this.ivEditUsername.setOnClickListener(this);
        this.ivQrcode.setOnClickListener(this);
        this.accountLayout.setOnClickListener(this);
        this.nicknameLayout.setOnClickListener(this);
        this.qrLayout.setOnClickListener(this);

        // The profile request starts here, before showAccountInfo runs, and its answer arrives
        // later on the main thread.
        loadUserInfo();
        handler = new UAccountSettingActivity.MessageHandler(this);
        // The VIP level is stored as an int and converted to text for the badge helper.
        VipBadgeUtils.setSmallVipIcon(this.ivVip, String.valueOf(AppPrefs.getUserIntProperty(this, "userVIPLevel")));

    }

    /**
     * Only reached through handler message 2.
     */
    private void showHeadBitmap() {
        headImage.setImageBitmap(headBitmap);
    }

    private void bindViews() {
        this.ivBack = (ImageView)findViewById(R.id.iv_back);
        this.headImage = (CircleImageView)findViewById(R.id.ci_head);
        this.ivQrcode = (ImageView)findViewById(R.id.iv_qrcode);
        this.tvAccount = (TextView)findViewById(R.id.tv_account);
        // This icon has the id tv_username2, which onClick sends to the nickname dialog.
        this.ivEditUsername = (ImageView)findViewById(R.id.tv_username2);
        this.areaText = (TextView)findViewById(R.id.tv_area);
        this.llQuitToLogin = (LinearLayout)findViewById(R.id.ll_quit_to_login);
        this.llArea = (LinearLayout)findViewById(R.id.ll_area);
        this.tvUsername = (TextView)findViewById(R.id.tv_username);
        this.accountLayout = (RelativeLayout)findViewById(R.id.rl_account);
        this.nicknameLayout = (LinearLayout)findViewById(R.id.ll_nickname);
        this.qrLayout = (LinearLayout)findViewById(R.id.ll_qrcode);
        this.ivVip = (ImageView)findViewById(R.id.iv_vip);
    }

    public void uploadHeadBitmap(Bitmap bitmap) throws IOException {
        // The bitmap is written to headCacheDir/headFileName first, because the upload helper
        // sends a file path rather than bitmap data.
        String path = saveBitmap(bitmap, headCacheDir, headFileName).getPath();
        if (path != "") {
            // If the written path is not a regular file, the user sees a toast and nothing is
            // uploaded.
            if (!new File(path).isFile()) {
                Toast.makeText(this, "文件损坏！", Toast.LENGTH_SHORT).show();
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // headParams is read when the task runs, so the "compress" value put just
                        // before this call is the one sent.
                        uploadResult = HttpHelper.uploadFileWithParams(uploadUrl, path, headParams);
                        if (uploadResult.equals(successCode)) {
                            Log.e("updateHead","success");
                            // On success, other screens are flagged to reload the avatar.
                            markHeadUpdated();
                        } else {
                            Log.e("updateHead","success");
                        }
                    }
                };
                executor.execute(runnable);
            }
        }
    }

    private void markHeadUpdated() {
        // Three flags in a separate "updateCache" file tell the album, main and share screens that
        // the avatar changed; apply writes them asynchronously.
        getSharedPreferences("updateCache", MODE_PRIVATE)
                .edit()
                .putBoolean("isUpdateHeadPicAlbum", true)
                .putBoolean("isUpdateHeadPicMain", true)
                .putBoolean("isUpdateHeadPicShare", true).apply();
    }

    private void showHeadDialog() {
        // A new dialog and adapter are built on every open, so no grid state carries over between
        // openings.
        headDialog = new Dialog(this, R.style.dialog3);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_changehead, null);
        this.headGrid = dialogView.findViewById(R.id.gv_head);
        View closeButton = dialogView.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedHead = -1;
                headDialog.cancel();
            }
        });
        // All twelve drawables are decoded on each open, and every status starts at 0, meaning
        // none is marked.
        List<Bitmap> images = new ArrayList();
        List<Integer> imagesStatus = new ArrayList();
        for (int i = 0; i < avatarResIds.length; i++) {
            images.add(BitmapFactory.decodeResource(getResources(), avatarResIds[i]));
            imagesStatus.add(Integer.valueOf(0));
        }
        AvatarAdapter avatarAdapter = new AvatarAdapter(this, images, imagesStatus);
        // The adapter calls onSelected, which records the tapped position in selectedHead.
        avatarAdapter.setOnItemSelectedListener(this);
        this.headGrid.setAdapter(avatarAdapter);
        View buttonConfirmHead = dialogView.findViewById(R.id.btn_head_change);
        View buttonPhotos = dialogView.findViewById(R.id.btn_open_photo);
        buttonConfirmHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm button requires a pick; with -1 it only shows a toast and keeps the
                // dialog open.
                if (selectedHead == -1) {
                    Toast.makeText(getApplicationContext(), "请选择头像", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The drawable is decoded again at full size and shown right away, before the
                // upload has finished.
                Bitmap selectedBmp = BitmapFactory.decodeResource(getResources(), avatarResIds[selectedHead]);
                headImage.setImageBitmap(selectedBmp);
                try {
                    // Built-in avatars are sent with compress=false, while cropped photos in case
                    // 69 use true.
                    headParams.put("compress", String.valueOf(false));
                    uploadHeadBitmap(selectedBmp);
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                selectedHead = -1;
                headDialog.cancel();
            }
        });
        // The album button opens the gallery picker, whose result comes back to onActivityResult
        // as request code 3.
        buttonPhotos.setOnClickListener((View v) -> openAlbum(v));
        this.headDialog.setContentView(dialogView);
        this.headDialog.show();
    }

    private void openAlbum(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 3 is handled in onActivityResult; the head dialog is closed as soon as the
        // picker starts.
        startActivityForResult(intent, 3);
        this.headDialog.cancel();
    }

    /**
     * Crop the picked image into small.jpg in the head cache directory.
     */
    private void cropImage() {
        // Crops the picked image into small.jpg in the same directory as headCacheDir, which is
        // where case 69 of onActivityResult reads it from.
        UCrop u = UCrop.of(this.pickedImageUri, Uri.fromFile(new File("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead", "small.jpg")));

        UCrop.Options uOptions = new UCrop.Options();
        uOptions.setCompressionQuality(90);
        uOptions.setCircleDimmedLayer(true);

        // Square ratio, at most 500x500 pixels, JPEG quality 90; start(this) returns the result
        // under UCrop's request code 69.
        u.withAspectRatio(1.0f, 1.0f).withMaxResultSize(500, 500).withOptions(uOptions).start(this);
    }

    @Override
    public void onClick(View v) {
        // Some cases return and others break, which makes no difference because nothing follows
        // the switch.
        switch (v.getId()) {
            case R.id.ci_head:
                Intent intent = new Intent(UAccountSettingActivity.this, UHeadActivity.class);
                // Request code 5 makes onActivityResult reload the avatar whenever UHeadActivity
                // returns.
                startActivityForResult(intent, 5);
                break;
            case R.id.ll_account:
            // The account row opens the avatar-choice dialog.
            case R.id.rl_account:
                showHeadDialog();
                break;
            case R.id.iv_back:
            case R.id.tv_back:
                finish();
                return;
            case R.id.ll_area:
                showAreaDialog();
                return;
            case R.id.ll_quit_to_login:
                showLogoutDialog();
                break;
            case R.id.ll_nickname:
            case R.id.tv_username:
            case R.id.tv_username2:
                showNicknameDialog();
                return;
            case R.id.iv_qrcode:
            case R.id.ll_qrcode:
                startActivity(new Intent(this, UserQRActivity.class));
                break;
        }
    }

    /**
     * Logging out takes two steps: a confirm dialog, then a server call; only a successful call
     * clears local data.
     */
    private void showLogoutDialog() {
        MessageDialog messageDialog = new MessageDialog(this, R.style.dialog2, this.getString(R.string.str_confirm_quit_account), new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, boolean z) {
                // z is true when the confirm button was pressed; otherwise the dialog just closes.
                if (z) {
                    // Kept in a field so the handler's error case can dismiss it.
                    progressDialog = new LoadingDialog2(UAccountSettingActivity.this, getString(R.string.string_exiting));
                    progressDialog.show();
                    // The executor only starts the request; the client delivers its result through
                    // the callbacks below.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String logoutUrl = ApiUrls.getMainUrl("logoutWithID");
                            RequestParams requestParam = new RequestParams();
                            requestParam.put("userName", userName);
                            new AuthHttpClient().send(logoutUrl, requestParam, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    super.onSuccess(statusCode, headers, responseBody);
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    String ret = new String(responseBody);
                                    // Any successful response, whatever its body, sends message 4,
                                    // which runs clearLocalData and then returnToLogin.
                                    UAccountSettingActivity.this.handler.sendEmptyMessage(4);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                                    super.onFailure(statusCode, headers, errorResponse, error);
                                    // Failure message: what=0, arg1 carries the HTTP status and
                                    // obj the Throwable; the handler dismisses the progress dialog
                                    // and shows the error.
                                    Message msg = Message.obtain(UAccountSettingActivity.this.handler, 0, statusCode, 0, error);
                                    UAccountSettingActivity.this.handler.sendMessage(msg);
                                }
                            });
                        }
                    });
                    dialog.dismiss();
                    return;
                }
                dialog.dismiss();
            }
        }, R.layout.dialog2_2);
        messageDialog.setConfirmText("确定");
        messageDialog.setCancelText("取消");
        messageDialog.show();
    }

    private void showAreaDialog() {
        String text = this.areaText.getText().toString();
        // The "未设置" placeholder shown for an empty area is turned back into "" so it is not
        // prefilled as if it were real text.
        if (text.equals("未设置")) {
            text = "";
        }
        NickNameDialog nickNameDialog = new NickNameDialog(this, text, null);
        nickNameDialog.show();
        nickNameDialog.setHintText(getString(R.string.change_area));
        nickNameDialog.setSubmitListener(new NickNameDialog.OnNickSubmitListener() {
            @Override
            public void onNickSubmitted(String area) {
                // The submitted area is stored under the "address" key and shown in areaText only
                // after the server accepts it.
                saveUserField(keyAddress, area);
            }
        });
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = nickNameDialog.getWindow().getAttributes();
        // Widened to the screen width after show(), because the dialog's window attributes are
        // adjusted only once it is showing.
        attributes.width = defaultDisplay.getWidth();
        nickNameDialog.getWindow().setAttributes(attributes);
    }

    private void showNicknameDialog() {
        // Prefilled from preferences rather than from the view, so the placeholder text is never
        // offered for editing.
        String currentNickname = this.prefs.getString("userNameOther", "");
        NickNameDialog nickNameDialog = new NickNameDialog(this, currentNickname, null);
        nickNameDialog.show();
        nickNameDialog.setSubmitListener(new NickNameDialog.OnNickSubmitListener() {
            @Override
            public void onNickSubmitted(String nickname) {
                SharedPreferences.Editor editor = prefs.edit();
                // Written to "userNameOther" at once; saveUserField writes the "nickname" key
                // separately, and only after the server accepts it.
                editor.putString("userNameOther", nickname);
                editor.apply();
                saveUserField(keyNickname, nickname);
            }
        });
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = nickNameDialog.getWindow().getAttributes();
        attributes.width = defaultDisplay.getWidth();
        nickNameDialog.getWindow().setAttributes(attributes);
    }

    /**
     * Handles the album pick, the crop result, the e-mail result and the head change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String email;
        switch (requestCode) {
            // Request code 1 triggers no action.
            case 1:
                break;
            case 3:
                if (data != null) {
                    // A null result or null URI ends here silently; only a real image is sent on
                    // to the crop screen.
                    this.pickedImageUri = data.getData();
                    if (this.pickedImageUri != null) {
                        cropImage();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                if (data != null) {
                    email = data.getStringExtra("email");
                    // The "email" extra is sent to the server and stored locally only after the
                    // server accepts it.
                    saveUserField(this.keyEmail, email);
                    return;
                }
                return;
            case 5:
                // Reloads the avatar after UHeadActivity closes, whatever its result code.
                new FriendAvatarLoader(this, this.headImage, this.userName).load();
                return;
            case 69:
                // Requires RESULT_OK, so a cancelled crop leaves the current avatar unchanged.
                if (data != null && resultCode == RESULT_OK) {
                    try {
                        // Reads back the crop output that cropImage wrote; an exception from here
                        // on, including one from saving a bitmap that failed to decode, is shown
                        // by the outer catch.
                        Bitmap bitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/small.jpg");
                        headImage.setImageBitmap(bitmap);
                        try {
                            headParams.put("compress", String.valueOf(true));
                            uploadHeadBitmap(bitmap);
                            return;
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), "图片截取不成功！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e2) {
                        Toast.makeText(getApplicationContext(), e2.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    public void loadUserInfo() {
        // Reads the profile with the stored user name and password and fills the account, nickname
        // and area views.
        String url = at.obvenor.LCustomClass.ApiUrls.getMainUrl("getUserInfo.do");
        RequestParams requestParams = new RequestParams();
        String pwd = this.password;
        requestParams.put("userName", this.userName);
        requestParams.put("password", pwd);
        new AuthHttpClient().send(url, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String str) {
                try {
                    // Gson turns the JSON body into a plain Map, so every value is read through
                    // toString.
                    Map userInfoMap = new Gson().fromJson(str, Map.class);
                    String nickVal = "未设置";
                    try {
                        // A missing nickname is tolerated and leaves the placeholder; a missing
                        // phone, email or address throws and ends in the outer catch's toast.
                        nickVal = userInfoMap.get("nickname").toString();
                    } catch (Exception e) {
                    }
                    String phone = userInfoMap.get("phone").toString();
                    String email = userInfoMap.get("email").toString();
                    String address = userInfoMap.get("address").toString();
                    // The raw server values go into userInfo before placeholders replace empty
                    // ones, so later updates send "" and not "未设置".
                    userInfo.put(keyAddress, address);
                    userInfo.put(keyPhone, phone);
                    userInfo.put(keyEmail, email);
                    if (nickVal.equals("")) {
                        nickVal = "未设置";
                    }
                    if (address.equals("")) {
                        address = "未设置";
                    }
                    tvAccount.setText(userName);
                    tvUsername.setText(nickVal);
                    areaText.setText(address);
                } catch (Exception e) {
                    Toast.makeText(UAccountSettingActivity.this, "信息获取失败,密码错误！", Toast.LENGTH_SHORT).show();
                }
            }


            @Override
            public void onFailure(Throwable th) {
                Toast.makeText(UAccountSettingActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
                // If the profile cannot be fetched, the screen closes.
                finish();
            }
        });
    }

    public void saveUserField(final String key, final String value) {
        String str = at.obvenor.LCustomClass.ApiUrls.getMainUrl("updateUserInfo");
        RequestParams requestParams = new RequestParams();
        // Merges the new value into userInfo, then sends the whole map; for example, an address
        // update also resends password, phone, name, nickname and email.
        userInfo.put(key, value);
        requestParams.put("userInfo", new JSONObject(userInfo).toString());
        new AuthHttpClient().send(str, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String str) {
                SharedPreferences.Editor editor = prefs.edit();
                // The field key becomes the preference key, so a nickname update writes "nickname"
                // and an area update writes "address".
                editor.putString(key, value);
                editor.apply();
                refreshField(key, value);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                super.onFailure(statusCode, headers, errorResponse, error);
                String str = errorResponse == null ? "" : new String(errorResponse);
                // On failure, the new value stays in userInfo and is resent with the next update.
                Toast.makeText(UAccountSettingActivity.this, "网络连接失败。数据保存错误！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void refreshField(String key, String value) {
        // Only the nickname gets a success toast; email and phone update fields only, address
        // updates its view, and any other key is ignored.
        if (key.equals(this.keyNickname)) {
            this.tvUsername.setText(value);
            this.nickname = value;
            Toast.makeText(this, "昵称修改成功", Toast.LENGTH_SHORT).show();
        } else if (key.equals(this.keyEmail)) {
            this.email = value;
        } else if (key.equals(this.keyPhone)) {
            this.phone = value;
        } else if (key.equals(this.keyAddress)) {
            this.areaText.setText(value);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSelected(int position) {
        // Called by AvatarAdapter when a grid cell is tapped; the confirm button reads the stored
        // value.
        selectedHead = position;
    }

    // Holds the activity weakly so that pending messages do not leak it.
    static class MessageHandler extends Handler {
        private WeakReference<UAccountSettingActivity> activityRef;

        MessageHandler(UAccountSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UAccountSettingActivity outerThis = activityRef.get();
            // If the activity has already been collected, the message is dropped.
            if (outerThis == null) {
                return;
            }
            // Codes: 0 network error, 1 success toast, 2 show headBitmap, 3 go straight to login,
            // 4 clear local data and then go to login.
            switch (msg.what) {
                case 0:
                    // 网络处理错误
                    if (outerThis.progressDialog != null)
                        outerThis.progressDialog.dismiss();
                    ApiUrls.showNetworkError(outerThis, msg.arg1, (Throwable) msg.obj);
                    break;
                case 1:
                    Toast.makeText(outerThis.getApplicationContext(), successCode, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    outerThis.showHeadBitmap();
                    break;
                case 3:
                    outerThis.returnToLogin();
                    break;
                case 4:
                    outerThis.clearLocalData();
                default:
                    break;

            }
        }
    }
}
