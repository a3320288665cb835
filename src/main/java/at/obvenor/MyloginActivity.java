/*
 * Login screen that sends the user straight to the home screen when a saved account or guest
 * account exists. Otherwise it offers password, guest, QQ, Weibo and WeChat login. The password,
 * QQ and Weibo paths all end in performLogin, which posts to the authentication endpoint and then
 * does one of four things: stores the encrypted password and token and signals success through
 * messageHandler, shows an error, opens a phone-binding dialog, or opens a nickname registration
 * dialog that calls performLogin again. The third-party callbacks set loginType, qqOpenId,
 * weiboUid and thirdPartUrl before performLogin reads them. The screen also measures the soft
 * keyboard height, saves it on destroy, and slides between a main panel and an account-login
 * panel.
 */
package at.obvenor;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.dialog.NameInputDialog;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.account.AccountStore;
import at.obvenor.common.AppConfig;
import at.obvenor.common.DialogUtil;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.http.TokenHelper;
import at.obvenor.usetting.HelpActivity;
import at.obvenor.util.DeviceInfo;
import at.obvenor.util.ImageUtils;
import at.obvenor.wxapi.WXEntryActivity;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyloginActivity extends AppCompatActivity {

    /**
     * Preferences file "at.inputSetting", opened in initInputHeight; saveInputHeight writes
     * through it, so onDestroy depends on onCreate having reached initInputHeight.
     */
    private SharedPreferences prefs;
    private TextView forgetPasswordView;
    private RelativeLayout loginLayout;
    private LinearLayout accountLoginLine;
    /**
     * Status bar height in pixels, read by reflection in initInputHeight; stays 0 if that lookup
     * throws, in which case the measured keyboard height also includes the status bar.
     */
    private int statusBarHeight;
    /**
     * Last known soft keyboard height in pixels; it starts from the saved value, or 3/8 of the
     * screen height when nothing is saved (a 2400 px screen gives 900).
     */
    private int inputHeight;
    /**
     * Whether the layout listener last saw the keyboard open; it is only flipped on an open/closed
     * transition.
     */
    private boolean keyboardShown;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Shared by performLogin, which replaces it on each attempt, and by messageHandler, which
     * creates it lazily for code 3 and shows the result text in it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Spinner for guest, QQ, WeChat and registration flows; closed by dismissProgress or by the
     * tail of messageHandler.
     */
    private LoadingDialog2 progressDialog;

    private final int defaultCode = 0;
    /**
     * Login type codes sent as the "type" request parameter; performLogin and showRegisterDialog
     * compare loginType against them to pick the third-party branches.
     */
    private final String typeNormal = "0";
    private final String typeFirst = "1";
    private final String typeQq = "2";
    private final String typeWeibo = "3";

    private EditText userNameEdit;
    private EditText passwordEdit;

    String tempString = "";
    /**
     * A single listener instance is used both by Tencent.login and by
     * Tencent.onActivityResultData, so QQ results from either path reach handleQqLogin.
     */
    IUiListener qqListener = new QqLoginListener();
    /**
     * Requested together with request code 100 by requestPermissions.
     */
    private String[] permissions = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    AccountStore userStore;
    private String savedUserName;
    private String savedPassword;

    /**
     * Filled by initDeviceId; onCreate runs that before initUserData so the autoLogin thread and
     * later requests see the real value.
     */
    private String uniqueId = ""; // 本机唯一标识码。
    private String qqOpenId = ""; // qq用户ID。
    private String thirdPartUrl = ""; // QQ或微博登录请求第三方信息的链接。
    private String weiboUid = ""; // 微博登录用户uid.
    /**
     * Set to QQ or Weibo by their callbacks and reset to normal by onClickLogin; performLogin and
     * the registration request read it.
     */
    private String loginType = typeNormal; // 登录类型。默认普通登录。

    private AuthInfo authInfo;
    private SsoHandler ssoHandler;
    private Oauth2AccessToken weiboToken;

    /**
     * One worker thread, so guest login requests run one after another; shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler built in initHandler; codes are 0 error, 1 success, 2 reason in obj, 3
     * empty fields, 4 finish, 5 guest response in obj, 6 network error.
     */
    public static Handler messageHandler; // 消息处理。
    private WeakReference<MyloginActivity> weakActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mylogin);

        // Order matters: the status bar views need the content view, messageHandler and uniqueId
        // must exist before initUserData, because autoLogin may start a request and finish the
        // activity at once, and the Weibo SDK is ready before any click.
        initStatusBar();
        requestPermissions();
        initViews();
        initHandler();
        initDeviceId();
        initUserData();
        initInputHeight();
        initWeiboSdk();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Baidu Mobile Stats session tracking, paired with the onPause call.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * On Lollipop and later the content is drawn under a transparent status bar, so two spacer
     * views are sized to the status bar height to keep both panels below it.
     */
    private void initStatusBar() {
        // 设置状态栏透明。
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        int statusBarHeight = ImageUtils.getStatusBarHeight(this);

        View statusBarView = findViewById(R.id.sys_statue_bar_view);
        // The casts require the spacer's parent to be a RelativeLayout here and a LinearLayout
        // below; any other parent type throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusBarView.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBarView.setLayoutParams(layoutParams);

        View statusBarView2 = findViewById(R.id.sys_statue_bar_view2);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) statusBarView2.getLayoutParams();
        layoutParams2.height = statusBarHeight;
        statusBarView2.setLayoutParams(layoutParams2);
    }

    private void initWeiboSdk() {
        // 微博授权登录。
        authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html", "all");
        // Registers the app key, redirect URL and "all" scope; ssoHandler is later used by
        // onClickWeiboLogin and by onActivityResult for the authorization callback.
        WbSdk.install(this, authInfo);
        ssoHandler = new SsoHandler(this);
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // The no-argument Handler binds to the main looper because it is created in onCreate, so
        // network callbacks can post here to touch views.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String msgTitle = "";
                String msgDetail = "";
                // Each case fills msgTitle and msgDetail for the common tail below; codes 4, 5 and
                // 6 leave both empty.
                switch (msg.what) {
                    case 1:
                        // 登录成功。
                        msgTitle = "登录成功";
                        try {
                            // Waits half a second on the main thread before closing the loading
                            // dialog, then opens the home screen with isRunService and closes this
                            // screen.
                            Thread.sleep(500);
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(MyloginActivity.this, UHomeActivity.class);
                        intent.putExtra("isRunService", true);
                        startActivity(intent);
                        finish();
                        break;
                    case 0:
                        // 登录异常。
                        msgTitle = "登录失败";
                        msgDetail = "登录异常，请稍后再试！";
                        break;
                    case 2:
                        // 账户密码错误或者账户已在其它设备登录。
                        String reason = (String) msg.obj;
                        if (reason.equals("1")) {
                            msgTitle = "登录失败";
                            msgDetail = "错误的用户名或密码！请重新输入。";
                        } else if (reason.equals("2")) {
                            msgTitle = "登录失败";
                            msgDetail = "此账户已经在另外一个设备上登录。";
                        }
                        break;
                    case 3:
                        // 用户名或密码为空。
                        msgTitle = "登录失败";
                        msgDetail = "请输入用户名和密码！";
                        // Creates the dialog when no login has been attempted yet, so the common
                        // tail has a dialog in which to show the empty-field message.
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(MyloginActivity.this, "", "", new LoadingDialog.OnConfirmListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        loadingDialog.show();
                        break;
                    case 4:
                        finish();
                        break;
                    case 5:
                        String result = (String) msg.obj;
                        Gson gson = new Gson();
                        // Guest login response: the first element's guestName becomes the saved
                        // guest account and its token is stored; the home screen opens even for an
                        // empty list, and this activity is not finished.
                        List<Map> mapList = JsonParser.parseList(result, gson);
                        if (mapList.size() > 0) {
                            String username = MapUtil.getString(mapList.get(0), "guestName", "");
                            String token = MapUtil.getString(mapList.get(0), "token", "");
                            saveUserName(username);
                            TokenHelper.saveToken(token);
                        }
                        startActivity(new Intent(MyloginActivity.this, UHomeActivity.class));
                        break;
                    case 6:
                        // Shows a network error toast, then falls through to default.
                        ToastUtil.showToast(MyloginActivity.this, getString(R.string.str_net_work_errors), Toast.LENGTH_SHORT);
                    default:
                        break;
                }
                // Runs for every code: shows the title and detail in loadingDialog when one exists
                // and cancels the spinner, which is how the guest login spinner closes.
                if (loadingDialog != null) {
                    loadingDialog.showMessage(msgTitle, msgDetail);
                }
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        };
        weakActivity = new WeakReference<>(this);
    }

    private void saveUserName(String username) {
        // Stored as the guest account that autoLogin reads back through getGuestAccount on the
        // next launch.
        new AccountStore(this).saveGuestAccount(username);
    }

    private void initInputHeight() {
        prefs = getSharedPreferences("at.inputSetting", MODE_PRIVATE);
        // A saved height from an earlier session wins; otherwise 3/8 of the screen height is the
        // estimate until the keyboard is measured.
        this.inputHeight = prefs.getInt("inputHeight", UiTool.screenHeight(getApplicationContext()) * 3 / 8);

        try {
            // Reads the platform's internal status_bar_height resource id by reflection; any
            // failure is caught and statusBarHeight keeps 0.
            Class<?> sClass = Class.forName("com.android.internal.R$dimen");
            Object dimens = sClass.newInstance();
            int heightId = Integer.parseInt(sClass.getField("status_bar_height").get(dimens).toString());
            statusBarHeight = getResources().getDimensionPixelSize(heightId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        keyboardShown = false;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // On each layout pass the hidden height is the screen height minus the visible
                // window frame height; the keyboard counts as open when more than a third of the
                // screen is hidden. Example: screen 2400, visible 1400, hidden 1000 > 800, so
                // open, and with a 80 px status bar inputHeight becomes 920.
                Rect visibleRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                int screenHeight = UiTool.screenHeight(getApplicationContext());
                int visibleHeight = visibleRect.bottom - visibleRect.top;
                int inputAreaHeight = screenHeight - visibleHeight;
                boolean isOpen = inputAreaHeight > (screenHeight / 3);
                if (isOpen) {
                    inputHeight = inputAreaHeight - statusBarHeight;
                }
                // keyboardShown is only updated on an open/closed transition, so repeated layout
                // passes with the same state change nothing.
                if ((keyboardShown && !isOpen) || (!keyboardShown && isOpen)) {
                    keyboardShown = isOpen;
                    if (isOpen) {
                        inputHeight = inputAreaHeight - statusBarHeight;
                    }
                }
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void removeLayoutListener() {
        // Stops keyboard measurement; called when the password field gains focus, so inputHeight
        // keeps the value measured before that.
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    private void saveInputHeight() {
        // apply writes asynchronously; called from onDestroy so the next launch starts from the
        // last measured height.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("inputHeight", inputHeight);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        saveInputHeight();
        // shutdown lets an already queued guest login run but makes the executor reject new tasks.
        executor.shutdown();
        super.onDestroy();
    }

    private void initViews() {
        userNameEdit = findViewById(R.id.editTextName);
        passwordEdit = findViewById(R.id.editTextPass);
        // Focus on the password field stops the keyboard height measurement.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    removeLayoutListener();
                }
            }
        });

        TextView tvAgreement = findViewById(R.id.userAgreement_tv);
        String content = getString(R.string.msg_use_instruction);
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        // Clickable part of the usage notice that opens HelpActivity with the user agreement type
        // and its page URL.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 跳转协议页面。
                Intent intent = new Intent(MyloginActivity.this, HelpActivity.class);
                intent.putExtra("type", "userAgreement");
                intent.putExtra("url", "https://www.vendor.example/productManual/Agreement.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in bold serif with the app's accent text color and no underline.
                ds.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
                ds.setColor(getResources().getColor(R.color.app_text_color2));
                ds.setUnderlineText(false);
            }
        };
        // msg_use_instruction must contain str_app_user_agreement; the span covers its first
        // occurrence, and if it is absent indexOf gives -1 and setSpan rejects the range.
        ssb.setSpan(clickableSpan, content.indexOf(getString(R.string.str_app_user_agreement)),
                content.indexOf(getString(R.string.str_app_user_agreement)) + getString(R.string.str_app_user_agreement).length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvAgreement.setText(ssb);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        forgetPasswordView = findViewById(R.id.forget_password_tv);
        // setFlags replaces all paint flags with underline plus anti-aliasing.
        forgetPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        loginLayout = findViewById(R.id.login_rl);
        accountLoginLine = findViewById(R.id.account_login_line);
        accountLoginLine.setVisibility(View.VISIBLE);

        // The account panel starts one screen width to the right, off-screen; onAccountSlide and
        // onBackSlide move it and loginLayout by this distance.
        translateDistance = ImageUtils.getScreenWidth(this);
        accountLoginLine.setTranslationX(translateDistance);
    }

    private void requestPermissions() {
        // 请求授权。
        for (String permission : permissions) {
            int hasPermission = ContextCompat.checkSelfPermission(this, permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                break;
            }
        }
    }

    /**
     * 读取已保存的账户并尝试自动登录。
     */
    private void initUserData() {
        // Loads the saved user name and encrypted password before the automatic login check.
        userStore = new AccountStore(this);
        savedUserName = userStore.getUserName();
        savedPassword = userStore.getPassWord();
        autoLogin();
    }

    // 若已经登录过，自动重复登录。
    private void autoLogin() {
        // The stored password is AES-encrypted by performLogin on success, so it is decrypted here
        // before being sent again.
        String decryptedPassword = AesUtil.decrypt(savedPassword);
        // With a saved user name, the login is repeated on a background thread while the home
        // screen opens and this activity finishes immediately, without waiting for the reply.
        if (!savedUserName.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String loginURL = ApiUrls.getMainUrl("loginWithID");
                    OrderedStringMap loginParam = new OrderedStringMap();
                    loginParam.putEntry("userName", savedUserName);
                    loginParam.putEntry("password", decryptedPassword);
                    loginParam.putEntry("uniqueID", uniqueId);

                    HttpPoster httpPoster = new HttpPoster();
                    String resultContent = httpPoster.post(loginURL, loginParam);
                    // HttpPoster returns the text "networkError" on failure; any other reply is
                    // parsed as a JSON array, and an empty array ends the thread.
                    if (!resultContent.trim().equals("networkError")) {
                        Gson gsonResult = new Gson();
                        List result = gsonResult.fromJson(resultContent, List.class);
                        if (result.isEmpty()) {
                            return;
                        }
                        String login_result = String.valueOf(((Map) result.get(0)).get("result"));
                        String reason = String.valueOf(((Map) result.get(0)).get("reason"));
                        String loginPassword = String.valueOf(((Map) result.get(0)).get("password"));

                        // String.valueOf on a missing key gives "null", so this detects a reply
                        // without a result field; only reason "2" acts, broadcasting
                        // "moreDeviceLogin" for any listening receiver.
                        if (!login_result.equals("null")) {
                            if (reason.equals("2")) {
                                // 已经在其它设备上登录
                                Intent intent = new Intent();
                                intent.setAction("moreDeviceLogin");
                                sendBroadcast(intent);
                            }
                        }
                    }
                }
            }).start();
            Intent intent = new Intent(this, UHomeActivity.class);
            intent.putExtra("isRunService", true);
            startActivity(intent);
            finish();
        } else {
            // Without a saved account, an existing guest name also opens the home screen, but this
            // activity is not finished, so back returns here.
            String username = new AccountStore(this).getGuestAccount();
            if (!username.equals("")) {
                Intent intent = new Intent(this, UHomeActivity.class);
                intent.putExtra("isRunService", true);
                startActivity(intent);
            }
        }
    }

    /**
     * 游客登录。
     */
    public void loginNoname(View view) {
        // Guest login runs on the executor; messageHandler codes 5 or 6 report the outcome, and
        // the handler's tail cancels this spinner.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog2(this);
        }
        progressDialog.show();
        executor.execute(() -> guestLogin());
    }

    private void guestLogin() {
        AuthHttpClient client = new AuthHttpClient();
        // Fully qualified because a different ApiUrls class is imported for the other endpoints.
        String url = at.obvenor.Ufrend.ApiUrls.guestLoginAuthUrl;
        RequestParams param = new RequestParams();
        param.put("uniqueId", uniqueId);
        client.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // The raw body is decoded with the platform default charset and passed as the
                // message object for code 5.
                String result = new String(responseBody);
                messageHandler.sendMessage(Message.obtain(messageHandler, 5, result));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                messageHandler.sendEmptyMessage(6);
            }
        });
    }

    public void onClickRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onClickForget(View view) {
        Intent intent = new Intent(this, ForgetpassActivity.class);
        // isLogin false is passed to the password reset screen.
        intent.putExtra("isLogin", false);
        startActivity(intent);
    }

    public void onClickEditUserName(View view) {
        EditText editTextName = findViewById(R.id.editTextName);
        UiTool.showKeyboard(this, editTextName);
    }

    public void onClickEditPassword(View view) {
        UiTool.showKeyboard(this, passwordEdit);
        // Opening the password field also stops keyboard height measurement.
        removeLayoutListener();
    }

    /**
     * 点击软件其它区域时，键盘自动收起。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by a child view reach here; each press hides the keyboard, and
        // every event is reported as handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
        return true;
    }

    /**
     * 普通登录。
     */
    public void onClickLogin(View view) {
        EditText userNameText = findViewById(R.id.editTextName);
        EditText passwordText = findViewById(R.id.editTextPass);

        String username = userNameText.getText().toString();
        String password = passwordText.getText().toString();
        // The user name is lowercased before sending, so "Alice" and "alice" log in as the same
        // account.
        username = username.toLowerCase();

        // Either field empty sends code 3, which shows the empty-field message instead of
        // contacting the server.
        if (!username.equals("") && !password.equals("")) {
            loginType = typeNormal;
            performLogin(username, password, false);
        } else {
            messageHandler.sendEmptyMessage(3);
        }
    }

    /**
     * For third-party types isSkipUniqueId is always sent as "Y"; only normal login uses the flag,
     * which is true only after phone verification. QQ, Weibo and registration call this with empty
     * name and password, and the server identifies the user by thirdPartID instead.
     */
    private void performLogin(String username, String password, final boolean isSkipUniqueId) {
        // 登录验证。
        loadingDialog = new LoadingDialog(this, "", "", new LoadingDialog.OnConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                dialog.dismiss();
            }
        });
        loadingDialog.show();
        loadingDialog.showLoading("登录中...");

        String url = ApiUrls.getMainUrl("loginAuthentification");
        RequestParams param = new RequestParams();
        param.put("type", loginType);
        if (!loginType.equals(typeNormal)) {
            param.put("isSkipUniqueId", "Y");
        } else {
            param.put("isSkipUniqueId", isSkipUniqueId ? "Y" : "N");
        }
        param.put("username", username);
        param.put("password", password);
        param.put("uniqueID", DeviceInfo.getUniqueId(this));
        if (loginType.equals(typeQq)) {
            // QQ登录。
            param.put("thirdPartID", qqOpenId);
        } else if (loginType.equals(typeWeibo)) {
            // 微博登录。
            param.put("thirdPartID", weiboUid);
        }

        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(5, 5000);
        client.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String responseStr = new String(responseBody);
                Gson gson = new Gson();
                List<Map> mapList = JsonParser.parseList(responseStr, gson);
                // Only the first element of the reply array is read; an empty array just closes
                // the dialog.
                if (mapList.size() == 0) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    return;
                }
                Map map = mapList.get(0);
                // resultCode 0 success, 1 unknown user, 2 phone verification needed, 3 logged in
                // elsewhere, 4 package expired, anything else a generic error.
                String resultCode = map.get("resultCode").toString();
                String errorMsg = "";
                if (resultCode.equals("0")) {
                    String password = map.get("password").toString();
                    String username = map.get("username").toString();
                    // The server-returned name and password are saved with the password
                    // AES-encrypted, which lets autoLogin reuse them on the next launch; message 1
                    // then opens the home screen.
                    String encryptedPassword = AesUtil.encrypt(password);
                    new AccountStore(MyloginActivity.this).saveCredentials(username, encryptedPassword, null, null);
                    TokenHelper.saveToken(MapUtil.getString(mapList.get(0), "token", ""));
                    messageHandler.sendEmptyMessage(1);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } else {
                    if (resultCode.equals("1")) {
                        // For normal login an unknown user is an error; for QQ or Weibo it opens
                        // the nickname dialog to register the third-party account.
                        if (loginType.equals(typeNormal)) {
                            // 登录：用户不存在。
                            errorMsg = getString(R.string.str_login_exception_no_name);
                        } else if (loginType.equals(typeQq) || loginType.equals(typeWeibo)) {
                            // QQ或微博第三方登录，提示该用户注册。
                            loadingDialog.dismiss();
                            showRegisterDialog();
                        }
                    } else if (resultCode.equals("2")) {
                        // 用户手机验证。
                        errorMsg = getString(R.string.str_login_exception_need_verify_phone);
                        // The token is also saved for code 2, before the phone-binding flow
                        // continues.
                        TokenHelper.saveToken(MapUtil.getString(mapList.get(0), "token", ""));
                    } else if (resultCode.equals("3")) {
                        errorMsg = getString(R.string.str_login_exception_login_elsewhere);
                    } else if (resultCode.equals("4")) {
                        errorMsg = getString(R.string.str_user_package_expired);
                    } else {
                        errorMsg = getString(R.string.str_untichelp_error2);
                    }
                    // Code 2 hands the server-returned name and password to the binding dialog;
                    // every other code shows errorMsg inside loadingDialog.
                    if (resultCode.equals("2")) {
                        String phone = map.get("username").toString();
                        String password = map.get("password").toString();
                        showBindPhoneDialog(phone, password);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.showMessage(getString(R.string.str_login_error), errorMsg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ApiUrls.showNetworkError(MyloginActivity.this, statusCode, error);
            }
        });
    }

    // 显示绑定提示框。
    private void showBindPhoneDialog(String username, String password) {
        // Confirm opens BandPhoneActivity with request code 0; a RESULT_OK from it makes
        // onActivityResult log in again with isSkipUniqueId true using the text fields.
        MessageDialog messageDialog = new MessageDialog(this, R.style.messageDialogStyle,
                getString(R.string.str_login_exception_need_verify_phone), new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                dialog.dismiss();
                if (confirm) {
                    Intent intent = new Intent(MyloginActivity.this, BandPhoneActivity.class);
                    intent.putExtra("type", "typeVerify");
                    intent.putExtra("userName", username);
                    intent.putExtra("password", password);
                    startActivityForResult(intent, 0);
                }
            }
        }, R.layout.dialog_remove_admin);
        messageDialog.setConfirmText(getString(R.string.str_dialog_cansol));
        messageDialog.setCancelText(getString(R.string.str_not_now));
        // Any exception from show is swallowed, so in that case the dialog just does not appear.
        try {
            messageDialog.show();
        } catch (Exception e) {

        }
    }

    private void showRegisterDialog() {
        // 创建一个对话框。
        NameInputDialog namePopDialog = new NameInputDialog(this);
        namePopDialog.setSubmitListener(new NameInputDialog.SubmitListener() {
            @Override
            public void onSubmit(Dialog dialog, String nickname) {
                if (RegisterActivity.isNumeric(nickname)) {
                    ToastUtil.showToast(MyloginActivity.this, R.string.str_numeric_nickname, Toast.LENGTH_SHORT);
                } else {
                    progressDialog = new LoadingDialog2(MyloginActivity.this, getString(R.string.str_dialog_registing));
                    progressDialog.show();

                    // 注册用户。
                    String userRegisterURL = ApiUrls.getMainUrl("registerAuthentification");
                    RequestParams param = new RequestParams();
                    param.put("thirdPartUrl", thirdPartUrl);
                    param.put("type", loginType);
                    param.put("username", nickname);
                    param.put("uniqueID", uniqueId);
                    param.put("password", "");

                    AuthHttpClient client = new AuthHttpClient();
                    client.setTimeout(5, 20 * 1000);
                    client.post(userRegisterURL, param, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            String responseStr = new String(responseBody);

                            dismissProgress();

                            Gson gson = new Gson();
                            List mapList = JsonParser.parseList(responseStr, gson);
                            if (mapList.size() == 0) {
                                return;
                            }
                            Map map = (Map) mapList.get(0);
                            String resultCode = map.get("resultCode").toString();
                            // Code 0 means the account now exists, so performLogin runs again with
                            // the same loginType and thirdPartID; code 1 means the name is taken,
                            // 3 shows another toast, and 2 does nothing.
                            if (resultCode.equals("0")) {
                                performLogin("", "", false);
                            } else if (resultCode.equals("1")) {
                                ToastUtil.showToast(MyloginActivity.this, R.string.already_exists, Toast.LENGTH_SHORT);
                            } else if (!resultCode.equals("2")) {
                                if (resultCode.equals("3")) {
                                    ToastUtil.showToast(MyloginActivity.this, R.string.str_exception_elsewhere2, Toast.LENGTH_SHORT);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            dismissProgress();
                            ApiUrls.showNetworkError(MyloginActivity.this, statusCode, error);
                        }
                    });
                }
            }
        });
        namePopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the nickname dialog also closes any registration spinner.
                dismissProgress();
            }
        });
        namePopDialog.show();
    }

    private void dismissProgress() {
        // Exceptions from dismiss are swallowed, so it can be called whether or not the spinner is
        // still attached.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    // 设备ID。
    private void initDeviceId() {
        String imei = DeviceInfo.getDeviceId(this);
        String mac = DeviceInfo.getMacAddress();
        // Joins model, MAC and device id with "!" separators, e.g. model "X1", MAC "m", id "i"
        // gives "!X1!m!i".
        uniqueId = "!" + Build.MODEL + "!" + mac + "!" + imei;
    }

    // 微信登录。
    public void onClickWeichatLogin(View view) {
        // 启动微信登录界面。
        Intent intent = new Intent(this, WXEntryActivity.class);
        // Request code 1 lets onActivityResult close the spinner when the WeChat screen returns;
        // overridePendingTransition(0, 0) removes the switch animation.
        intent.putExtra("weChatLoginType", "registerAndLogin");
        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes 11101 and 10102 go to the Tencent SDK with qqListener, every
        // result goes to the Weibo SsoHandler, code 1 is the WeChat return, and code 0 with
        // RESULT_OK is the phone-binding return.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            dismissProgress();
        }
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String name = userNameEdit.getText().toString();
            String psd = passwordEdit.getText().toString();
            performLogin(name, psd, true);
        }
    }

    // qq登录。
    public void onClickQQLogin(View view) {
        progressDialog = new LoadingDialog2(this, getString(R.string.str_dialog_loging));
        progressDialog.show();

        // A valid cached QQ session is loaded and handled at once; otherwise the SDK login screen
        // runs and reports to qqListener.
        if (!MyApplication.mTencent.isSessionValid()) {
            MyApplication.mTencent.login(this, "all", qqListener, true);
        } else {
            JSONObject json = MyApplication.mTencent.loadSession(AppConfig.appId);
            handleQqLogin(json);
        }
    }

    /**
     * A null or empty JSON reply is shown as a failure; otherwise the reply goes to handleQqLogin,
     * while errors and cancellation show a tip and close the spinner.
     */
    private class QqLoginListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (null == response) {
                DialogUtil.showAlert(MyloginActivity.this, "返回为空", "登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                DialogUtil.showAlert(MyloginActivity.this, "返回为空", "登录失败");
                return;
            }
            handleQqLogin(jsonResponse);
        }

        @Override
        public void onError(UiError uiError) {
            String errorMsg = getString(R.string.str_fetch_user_info_error) + uiError.errorDetail;
            DialogUtil.showTip(MyloginActivity.this, errorMsg);
            DialogUtil.dismissTip();
            dismissProgress();
        }

        @Override
        public void onCancel() {
            DialogUtil.showTip(MyloginActivity.this, getString(R.string.str_login_cancelled));
            DialogUtil.dismissTip();
            dismissProgress();
        }
    }

    /**
     * Needs access_token, expires_in and openid all non-empty; it then configures the shared
     * Tencent instance, builds the profile URL for registration, switches loginType to QQ and logs
     * in by openid. A missing key throws, is caught, and ends in the failure toast.
     */
    public void handleQqLogin(JSONObject jsonResponse) {
        dismissProgress();
        try {
            String accessToken = jsonResponse.getString("access_token");
            String expires = jsonResponse.getString("expires_in");
            qqOpenId = jsonResponse.getString("openid");

            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(qqOpenId)) {
                // 设置access_token
                MyApplication.mTencent.setAccessToken(accessToken, expires);
                MyApplication.mTencent.setOpenId(qqOpenId);
                // 请求第三方信息的地址。
                thirdPartUrl = "https://graph.qq.com/user/get_user_info?access_token="
                        + accessToken + "&oauth_consumer_key="
                        + AppConfig.appId + "&openid="
                        + qqOpenId + "&format=json";
                loginType = typeQq;
                performLogin("", "", false);
                return;
            }
        } catch (Exception e) {

        }
        ToastUtil.showToast(MyloginActivity.this, R.string.str_get_tencent_oauth_failed, Toast.LENGTH_SHORT);
    }

    class WeiboLoginListener implements WbAuthListener {
        @Override
        public void onSuccess(Oauth2AccessToken answer) {
            // A valid token is saved by AccessTokenKeeper, then the profile URL, Weibo type and
            // uid are set before performLogin, which sends the uid as thirdPartID.
            weiboToken = answer;
            if (weiboToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(MyloginActivity.this, weiboToken);
                thirdPartUrl = "https://api.weibo.com/2/users/show.json?source=YOUR_WEIBO_APP_KEY&access_token="
                        + weiboToken.getToken() + "&uid=" + weiboToken.getUid();
                loginType = typeWeibo;
                weiboUid = weiboToken.getUid();
                performLogin("", "", false);
            } else {
                // For an invalid session the "code" value from the response bundle, when present,
                // is appended to the failure message.
                String code = weiboToken.getBundle().getString("code");
                String message = getString(R.string.str_weibo_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(MyloginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void cancel() {
            Log.e("e", "e");
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {

        }
    }

    // 微博登录。
    public void onClickWeiboLogin(View view) {
        // The authorization result comes back through onActivityResult, where
        // ssoHandler.authorizeCallBack passes it to this listener.
        ssoHandler.authorize(new WeiboLoginListener());
    }

    @Override
    public Resources getResources() {
        // Forces fontScale to 1 on every call, so text sizes ignore the system font size setting.
        Resources res = super.getResources();// 禁止应用字体大小随系统设置改变。
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A translation of exactly 0 means the main panel is showing, so back leaves the screen;
        // otherwise the panels slide back over ANIM_DURATION milliseconds.
        if (loginLayout.getTranslationX() == 0) {
            super.onBackPressed();
        } else {
            // 账号登录界面已经显示，按返回键切换到登录主页面。
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
            valueAnimator.setDuration(ANIM_DURATION);
            valueAnimator.addUpdateListener(valueAnimator1 -> onBackSlide(valueAnimator1));
            valueAnimator.start();
        }
    }

    private int ANIM_DURATION = 300;
    /**
     * Set to the screen width in initViews; both slide methods multiply by it.
     */
    private int translateDistance = 0; // 平移距离。
    private void onBackSlide(ValueAnimator valueAnimator) {
        // The value goes from 1 to 0: at 1 loginLayout is at -distance and the account panel at 0,
        // at 0 the reverse. Example: distance 1080 and value 0.5 put them at -540 and 540.
        float curValue = (float) valueAnimator.getAnimatedValue();
        loginLayout.setTranslationX(-curValue * translateDistance);
        accountLoginLine.setTranslationX((1 - curValue) * translateDistance);
    }

    // 展示账号登录界面。
    public void onClickShowAccountLogin(View view) {
        // Animates the value from 0 to 1, moving loginLayout off to the left while the account
        // panel slides in from the right.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(ANIM_DURATION);
        valueAnimator.addUpdateListener(valueAnimator1 -> onAccountSlide(valueAnimator1));
        valueAnimator.start();
    }

    private void onAccountSlide(ValueAnimator valueAnimator) {
        // Same formula as onBackSlide; only the animation direction differs, so both panels always
        // stay exactly one screen width apart.
        float curValue = (float) valueAnimator.getAnimatedValue();
        loginLayout.setTranslationX(-curValue * translateDistance);
        accountLoginLine.setTranslationX((1 - curValue) * translateDistance);
    }
}
