/*
 * Runs the account registration screen. The user types a user name and a password twice, and must
 * also authorize a WeChat, QQ or Weibo account before the form can be sent. Each authorization
 * callback stores that provider's ID, sets loginType and fills thirdPartyUrl. onClickRegister
 * checks the fields locally, and submitRegistration posts them together with thirdPartyUrl. When
 * the server accepts, loginWithThirdParty logs in at once with the same provider ID, saves the
 * credentials and token, and opens the home screen. Separately, the user name is forced to lower
 * case while typing, and when the field loses focus the server is asked whether the name is free;
 * that answer comes back through ActivityHandler as message 2.
 */
package at.obvenor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.account.AccountStore;
import at.obvenor.common.AppConfig;
import at.obvenor.common.DialogUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.http.TokenHelper;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.usetting.HelpActivity;
import at.obvenor.util.DeviceInfo;
import at.obvenor.wxapi.WXEntryActivity;

import com.google.gson.Gson;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity
extends UBaseActivity {
    /**
     * True while the first password field shows plain text; onCLickShowPW1 flips it on each tap.
     */
    private boolean passwordVisible = false;
    /**
     * Same flag as passwordVisible, for the confirmation field, flipped by onCLickShowPW2.
     */
    private boolean confirmPasswordVisible = false;
    private boolean thirdPartyUnbound = false;
    /**
     * Profile URL of the account authorized most recently, sent as thirdPartUrl at registration.
     * An empty value means no usable authorization, and onClickRegister then refuses to submit.
     * Every authorize click resets it, so a URL from an earlier provider is never paired with the
     * new loginType.
     */
    private String thirdPartyUrl = "";
    private String wechatUnionId = "";
    /**
     * Provider code sent as "type": "1" is WeChat, "2" is QQ and "3" is Weibo, set by the matching
     * authorize click. It is also used by loginWithThirdParty to pick the ID field.
     */
    private String loginType = "1";
    /**
     * QQ openid read in onQqTokenReceived and sent as thirdPartID when logging in with type "2".
     */
    private String qqOpenId = "";
    /**
     * Weibo uid taken from the access token in WeiboAuthListener and sent when logging in with
     * type "3".
     */
    private String weiboUid = "";
    EditText usernameEdit;
    EditText passwordEdit;
    EditText confirmPasswordEdit;
    ImageView passwordMatchIcon;
    TextView agreementText;
    TextView usernameTipText;
    ImageView usernameStatusIcon;
    private ImageView wechatIcon;
    private ImageView qqIcon;
    private ImageView weiboIcon;
    private OkHttpClient httpClient;
    /**
     * Receives the name-availability answer (what 2) from the focus listener's network callback,
     * and applies it to the views.
     */
    private ActivityHandler handler;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    String placeholderText = "";
    private final int maxLength = 15;
    /**
     * Shared by onClickRegister and PasswordWatcher, so the submit check and the match icon use
     * the same minimum of 6.
     */
    private final int minPasswordLength = 6;
    /**
     * A single dialog shared by registration and login: it shows a loading state first, then
     * showTip turns it into a message. showTip dereferences it, so it must have been created
     * before any tip is shown.
     */
    private LoadingDialog progressDialog;
    private LoadingDialog2 qqLoadingDialog;
    /**
     * Lower-cased user name seen at the last edit; UsernameWatcher compares lengths against it to
     * tell deletions from insertions.
     */
    String previousUsername = "";
    Gson gson = new Gson();
    /**
     * Passed both to the QQ login call and to Tencent.onActivityResultData, so both paths end in
     * the same callbacks.
     */
    IUiListener qqAuthListener = new QqLoginListener();
    /**
     * Held as a field so the bind-check callback can still read the token and uid after onSuccess
     * has returned.
     */
    private Oauth2AccessToken weiboToken;
    private SsoHandler ssoHandler;

    /**
     * Matches the whole string against zero or more digits. "123456" gives true and "abc123" gives
     * false; the empty string also gives true, because zero digits match.
     */
    public static boolean isNumeric(String text) {
        Matcher matcher = Pattern.compile("[0-9]*").matcher(text);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.user_register);
        this.initPreferences();
        this.initViews();
        // The Tencent instance lives in a static field of the application, so it is created only
        // on the first visit and reused afterwards.
        if (MyApplication.mTencent == null) {
            MyApplication.mTencent = Tencent.createInstance(AppConfig.QQ_APP_ID, this);
        }
        // Registers the Weibo app settings, then builds the SsoHandler that onClickWeiboAuthorize
        // uses and that onActivityResult feeds with results.
        WbSdk.install(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "all"));
        this.ssoHandler = new SsoHandler(this);
    }

    private void initPreferences() {
        this.preferences = this.getSharedPreferences("at.obvenor", MODE_PRIVATE);
        this.preferencesEditor = this.preferences.edit();
    }

    private void initViews() {
        this.usernameEdit = (EditText)this.findViewById(R.id.editTextName);
        this.passwordEdit = (EditText)this.findViewById(R.id.editTextPass);
        this.confirmPasswordEdit = (EditText)this.findViewById(R.id.editTextPass2);
        this.passwordMatchIcon = (ImageView)this.findViewById(R.id.isPassword2Right_iv);
        this.agreementText = (TextView)this.findViewById(R.id.userAgreement_tv);
        this.usernameTipText = (TextView)this.findViewById(R.id.username_tip_tv);
        this.usernameStatusIcon = (ImageView)this.findViewById(R.id.is_userName_useful_iv);
        this.wechatIcon = (ImageView)this.findViewById(R.id.wechat_iv);
        this.qqIcon = (ImageView)this.findViewById(R.id.qq_iv);
        this.weiboIcon = (ImageView)this.findViewById(R.id.weibo_iv);
        // The handler is created after the views are bound, because it later updates
        // usernameTipText and usernameStatusIcon through the activity.
        this.httpClient = new OkHttpClient();
        this.handler = new ActivityHandler(this);
        // Lower-casing runs on every edit; the availability check runs only when focus changes;
        // the match icon follows only the confirmation field.
        this.usernameEdit.addTextChangedListener(new UsernameWatcher());
        this.usernameEdit.setOnFocusChangeListener(new UsernameFocusListener());
        this.confirmPasswordEdit.addTextChangedListener(new PasswordWatcher());
        String agreement = this.getString(R.string.userAgreementText);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(agreement);
        // Clicking the span opens HelpActivity with type "userAgreement" and the agreement page
        // URL. updateDrawState draws the link in bold serif, in the theme colour and without an
        // underline.
        ClickableSpan clickableSpan = new ClickableSpan(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, HelpActivity.class);
                intent.putExtra("type", "userAgreement");
                intent.putExtra("url", "https://www.camera-vendor.example/productManual/Agreement.html");
                RegisterActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
                textPaint.setColor(RegisterActivity.this.getResources().getColor(R.color.apptheme_default));
                textPaint.setUnderlineText(false);
            }
        };
        // Only the clickable part of the agreement text opens the agreement page
        spannableStringBuilder.setSpan(clickableSpan, agreement.indexOf(this.getString(R.string.userAgreementTextClick)), agreement.indexOf(this.getString(R.string.userAgreementTextClick)) + this.getString(R.string.userAgreementTextClick).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        this.agreementText.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView does not deliver clicks to the ClickableSpan.
        this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Finishing returns to whichever activity started this screen.
     */
    public void gotoLogin(View view) {
        this.finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
        return true;
    }

    /**
     * Shows the "registering" loading dialog first. Each failed check then turns that dialog into
     * a message and stops. Checks run in a fixed order: reserved name, length under 6, digits
     * only, password under 6, mismatch, missing authorization. Example: "123456" passes the length
     * check but fails isNumeric; password "abc12" (length 5) fails before the two fields are
     * compared.
     */
    public void onClickRegister(View view) {
        String username = this.usernameEdit.getText().toString();
        String password = this.passwordEdit.getText().toString();
        String confirmPassword = this.confirmPasswordEdit.getText().toString();
        this.progressDialog = new LoadingDialog(this, "", "", new LoadingDialog.OnConfirmListener(){

            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                dialog.dismiss();
            }
        });
        this.progressDialog.show();
        this.progressDialog.showLoading("\u6ce8\u518c\u4e2d");
        // One fixed name is rejected outright, before any other rule is checked.
        if (username.equals("anyone")) {
            this.showTip("\u63d0\u793a", "\u6b64\u7528\u6237\u540d\u4e0d\u53ef\u7528");
            return;
        }
        if (username.length() < 6) {
            this.showTip("\u63d0\u793a", this.getString(R.string.username_less_8));
            return;
        }
        if (RegisterActivity.isNumeric(username)) {
            this.showTip("\u63d0\u793a", "\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7eaf\u6570\u5b57");
            return;
        }
        if (password.length() < this.minPasswordLength) {
            this.showTip("\u63d0\u793a", "\u5bc6\u7801\u957f\u5ea6\u5e94\u5927\u4e8e6\u4f4d");
            return;
        }
        if (!password.equals(confirmPassword)) {
            this.showTip("\u63d0\u793a", "\u4e24\u6b21\u5bc6\u7801\u586b\u5199\u4e0d\u76f8\u540c");
            return;
        }
        // Reached only when every field is valid; registration still needs a third-party
        // authorization that set thirdPartyUrl.
        if (TextUtils.isEmpty(this.thirdPartyUrl)) {
            this.showTip(this.getString(R.string.tip), this.getString(R.string.thirdPartyTip));
            return;
        }
        // Sends whichever provider was authorized last, because each authorize click overwrites
        // loginType.
        this.submitRegistration(this.loginType);
    }

    /**
     * Replaces the loading indicator of the current progressDialog with a title and message,
     * instead of opening a new dialog.
     */
    private void showTip(String title, String message) {
        this.progressDialog.showMessage(title, message);
    }

    /**
     * Posts the form together with thirdPartyUrl and the device's unique ID. The result code from
     * the first element of the JSON list decides between auto-login and an error tip. The provider
     * type is captured as final so the callback logs in with the same type that was registered.
     */
    private void submitRegistration(final String type) {
        String url = ApiUrls.getMainUrl("registerAuthentification");
        String username = this.usernameEdit.getText().toString();
        // Reads the confirmation field; onClickRegister has already checked that it equals the
        // password.
        String password = this.confirmPasswordEdit.getText().toString();
        RequestParams params = new RequestParams();
        params.put("thirdPartUrl", this.thirdPartyUrl);
        params.put("type", type);
        params.put("username", username);
        params.put("uniqueID", DeviceInfo.getUniqueId(MyApplication.getContext()));
        params.put("password", password);
        AuthHttpClient authHttpClient = new AuthHttpClient();
        // Allows up to 5 retries with a 20000 ms timeout; the later login call uses 5000 ms.
        authHttpClient.setMaxRetriesAndTimeout(5, 20000);
        authHttpClient.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // An empty reply list ends handling here, so the dialog keeps showing its loading
                // state.
                List list = JsonParser.parseList(new String(responseBody), RegisterActivity.this.gson);
                if (list.size() == 0) {
                    return;
                }
                String resultCode = ((Map)list.get(0)).get("resultCode").toString();
                int resultIndex = -1;
                // For a one-character string the hash code equals the character code: "0" is 48,
                // "1" is 49 and "2" is 50. The equals check confirms the exact text, and any other
                // code leaves resultIndex at -1, which shows the generic failure message.
                switch (resultCode.hashCode()) {
                    case 48: {
                        if (!resultCode.equals("0")) break;
                        resultIndex = 0;
                        break;
                    }
                    case 49: {
                        if (!resultCode.equals("1")) break;
                        resultIndex = 1;
                        break;
                    }
                    case 50: {
                        if (!resultCode.equals("2")) break;
                        resultIndex = 2;
                        break;
                    }
                }
                switch (resultIndex) {
                    case 0: {
                        // Registration succeeded; it chains straight into a third-party login with
                        // the same type, which also replaces the progress dialog.
                        RegisterActivity.this.loginWithThirdParty(type);
                        break;
                    }
                    case 1: {
                        // The chosen user name is already registered.
                        RegisterActivity.this.showTip(RegisterActivity.this.getString(R.string.prompt), RegisterActivity.this.getString(R.string.username_registered));
                        break;
                    }
                    case 2: {
                        // The third-party account is rejected as not unique.
                        RegisterActivity.this.showTip(RegisterActivity.this.getString(R.string.prompt), RegisterActivity.this.getString(R.string.thirdPartyNotUnique));
                        break;
                    }
                    default: {
                        RegisterActivity.this.showTip(RegisterActivity.this.getString(R.string.prompt), RegisterActivity.this.getString(R.string.register_failure));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBody, throwable);
                // Shows a network error tip in the dialog, and also passes the status and
                // exception to ApiUrls.showNetworkError.
                RegisterActivity.this.showTip(RegisterActivity.this.getString(R.string.net_error), RegisterActivity.this.getString(R.string.socket_exciption));
                ApiUrls.showNetworkError(RegisterActivity.this, statusCode, throwable);
            }
        });
    }

    // "N": the user name is not registered yet, "Y": it is already taken
    private void updateUsernameStatus(String answer) {
        // Any other answer keeps the previous text and icon but still makes both visible.
        if (answer.equals("N")) {
            this.usernameTipText.setText(R.string.tip_userName_useful);
            this.usernameStatusIcon.setImageResource(R.drawable.correct);
        } else if (answer.equals("Y")) {
            this.usernameTipText.setText(R.string.username_registered);
            this.usernameStatusIcon.setImageResource(R.drawable.uncorrect);
        }
        this.usernameTipText.setVisibility(View.VISIBLE);
        this.usernameStatusIcon.setVisibility(View.VISIBLE);
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    /**
     * Hidden text switches to a visible password and visible text switches back. The icon is
     * updated to show the action the next tap will take.
     */
    public void onCLickShowPW1(View view) {
        ImageView imageView = (ImageView)view;
        if (this.passwordVisible) {
            this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageDrawable(this.getDrawable(R.drawable.register_icon_visible));
            this.passwordVisible = false;
        } else {
            this.passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageDrawable(this.getDrawable(R.drawable.register_icon_invisible));
            this.passwordVisible = true;
        }
        // Moves the cursor back to the end after the input type has been changed.
        this.passwordEdit.setSelection(this.passwordEdit.getText().toString().length());
    }

    public void onCLickShowPW2(View view) {
        ImageView imageView = (ImageView)view;
        if (this.confirmPasswordVisible) {
            this.confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageDrawable(this.getDrawable(R.drawable.register_icon_visible));
            this.confirmPasswordVisible = false;
        } else {
            // Same toggle as onCLickShowPW1, applied to the confirmation field.
            this.confirmPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageDrawable(this.getDrawable(R.drawable.register_icon_invisible));
            this.confirmPasswordVisible = true;
        }
        this.confirmPasswordEdit.setSelection(this.confirmPasswordEdit.getText().toString().length());
    }

    public void onClickEditUserName(View view) {
        // Looks the field up inside the clicked view's own tree, so the view bound to this handler
        // must be the field or contain it.
        UiTool.showKeyboard(this, (EditText)view.findViewById(R.id.editTextName));
    }

    public void onClickEditPsw1(View view) {
        UiTool.showKeyboard(this, (EditText)view.findViewById(R.id.editTextPass));
    }

    public void onClickEditPsw2(View view) {
        UiTool.showKeyboard(this, (EditText)view.findViewById(R.id.editTextPass2));
    }

    /**
     * Starts the WeChat authorization with request code 0, which onActivityResult recognizes. The
     * URL is cleared first, so registration stays blocked until a new URL comes back.
     */
    public void onClickWechatAuthorize(View view) {
        this.loginType = "1";
        this.thirdPartyUrl = "";
        Intent intent = new Intent(this, WXEntryActivity.class);
        intent.putExtra("weChatLoginType", "getWechatUnionID");
        this.startActivityForResult(intent, 0);
        // Passing 0 for both animations switches off the transition to and from the WeChat screen.
        this.overridePendingTransition(0, 0);
    }

    @SuppressLint(value={"StaticFieldLeak"})
    private void loginWithThirdParty(String type) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new LoadingDialog(this, "", "", new LoadingDialog.OnConfirmListener(){

            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                dialog.dismiss();
            }
        });
        this.progressDialog.show();
        this.progressDialog.showLoading(this.getString(R.string.logining));
        String thirdPartyId = "";
        if (type.equals("1")) {
            thirdPartyId = this.wechatUnionId;
        } else if (type.equals("2")) {
            thirdPartyId = this.qqOpenId;
        } else if (type.equals("3")) {
            thirdPartyId = this.weiboUid;
        }
        String url = ApiUrls.getMainUrl("loginAuthentification");
        RequestParams params = new RequestParams();
        params.put("type", type);
        // The types 1 to 3 used on this screen always add isSkipUniqueId=Y; only type "0" would
        // leave it out.
        if (!type.equals("0")) {
            params.put("isSkipUniqueId", "Y");
        }
        params.put("thirdPartID", thirdPartyId);
        params.put("uniqueID", DeviceInfo.getUniqueId(this));
        AuthHttpClient authHttpClient = new AuthHttpClient();
        authHttpClient.setMaxRetriesAndTimeout(5, 5000);
        authHttpClient.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                List<Map> list = JsonParser.parseList(new String(responseBody), new Gson());
                if (list.size() == 0) {
                    return;
                }
                Map map = list.get(0);
                String resultCode = map.get("resultCode").toString();
                String message = "";
                // Code "0" saves the returned user name and the AES-encrypted password, plus the
                // token, then opens the home screen and finishes this one. It also broadcasts the
                // finish action, which other screens can listen for so they close too.
                if (resultCode.equals("0")) {
                    String username = map.get("username").toString();
                    String encryptedPassword = AesUtil.encrypt(map.get("password").toString());
                    AccountStore accountStore = new AccountStore(RegisterActivity.this);
                    accountStore.saveCredentials(username, encryptedPassword, null, null);
                    TokenHelper.saveToken(MapUtil.getString(list.get(0), "token", ""));
                    Intent intent = new Intent(RegisterActivity.this, UHomeActivity.class);
                    intent.putExtra("isRunService", true);
                    RegisterActivity.this.startActivity(intent);
                    RegisterActivity.this.finish();
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("com.base.activity.finish");
                    RegisterActivity.this.sendBroadcast(finishIntent);
                } else {
                    // Codes 1, 2 and 3 each map to their own message. Any other non-zero code
                    // shows the tip with an empty message.
                    if (resultCode.equals("1")) {
                        message = RegisterActivity.this.getString(R.string.unboundThirdParty_tip);
                    } else if (resultCode.equals("2")) {
                        message = RegisterActivity.this.getString(R.string.thirdPartyNotRegistered);
                    } else if (resultCode.equals("3")) {
                        message = RegisterActivity.this.getString(R.string.login_failure);
                    }
                    if (RegisterActivity.this.progressDialog != null) {
                        RegisterActivity.this.progressDialog.showMessage(RegisterActivity.this.getString(R.string.tip), message);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBody, throwable);
                if (RegisterActivity.this.progressDialog != null) {
                    // On a network failure the dialog shows the socket error text; the status and
                    // exception also go to ApiUrls.showNetworkError.
                    RegisterActivity.this.progressDialog.showMessage(RegisterActivity.this.getString(R.string.prompt), RegisterActivity.this.getString(R.string.socket_exciption));
                }
                ApiUrls.showNetworkError(RegisterActivity.this, statusCode, throwable);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes used by the QQ login SDK
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this.qqAuthListener);
        }
        if (this.ssoHandler != null) {
            this.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the WeChat authorization started with request code 0
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            // The WeChat screen returns both the profile URL and the union ID.
            this.thirdPartyUrl = data.getStringExtra("userInfoUrl");
            this.wechatUnionId = data.getStringExtra("weChatID");
            // Without a URL the WeChat icon is unchecked, and the dialog that opens can start a
            // WeChat login instead (type "1") if it is confirmed.
            if (TextUtils.isEmpty(this.thirdPartyUrl)) {
                this.setWechatChecked(false);
                MessageDialog messageDialog = new MessageDialog(this, R.style.guide_dialog_theme, this.getString(R.string.loginledagain), new MessageDialog.OnDialogClickListener(){

                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            RegisterActivity.this.loginWithThirdParty("1");
                        }
                        dialog.dismiss();
                    }
                }, R.layout.message_dialog);
                messageDialog.setConfirmText(this.getString(R.string.cancel));
                messageDialog.show();
            } else {
                // A URL is present, so the WeChat icon is marked as chosen and registration may
                // proceed.
                this.setWechatChecked(true);
            }
        }
    }

    /**
     * Shows a loader and sets type "2". If the stored Tencent session is still valid, it skips the
     * SDK login and passes the loaded session straight to onQqTokenReceived.
     */
    public void onClickQQAuthorize(View view) {
        this.qqLoadingDialog = new LoadingDialog2(this, this.getString(R.string.getqqdata));
        this.qqLoadingDialog.show();
        this.loginType = "2";
        this.thirdPartyUrl = "";
        if (!MyApplication.mTencent.isSessionValid()) {
            MyApplication.mTencent.login(this, "all", this.qqAuthListener, true);
        } else {
            this.onQqTokenReceived(MyApplication.mTencent.loadSession(AppConfig.QQ_APP_ID));
        }
    }

    public void onClickWeiboAuthorize(View view) {
        this.loginType = "3";
        this.thirdPartyUrl = "";
        this.ssoHandler.authorize(new WeiboAuthListener());
    }

    /**
     * Needs access_token, expires_in and openid to all be present and non-empty. It hands them to
     * the Tencent instance, then asks the server whether this openid is already bound (bindType
     * 2). A missing key makes getString throw, and the empty catch falls through to the failure
     * toast. An empty field also falls through, while the success path returns early.
     */
    public void onQqTokenReceived(JSONObject json) {
        if (this.qqLoadingDialog != null) {
            this.qqLoadingDialog.dismiss();
        }
        try {
            final String accessToken = json.getString("access_token");
            String expiresIn = json.getString("expires_in");
            this.qqOpenId = json.getString("openid");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn) && !TextUtils.isEmpty(this.qqOpenId)) {
                MyApplication.mTencent.setAccessToken(accessToken, expiresIn);
                MyApplication.mTencent.setOpenId(this.qqOpenId);
                String url = ApiUrls.getFallbackUrl("loganalysis/user/searchThirdBindById");
                RequestParams params = new RequestParams();
                params.put("bindType", "2");
                params.put("thirdId", this.qqOpenId);
                AuthHttpClient authHttpClient = new AuthHttpClient();
                authHttpClient.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        List list = JsonParser.parseList(new String(responseBody), new Gson());
                        if (list.size() == 0) {
                            return;
                        }
                        String resultCode = ((Map)list.get(0)).get("resultCode").toString();
                        // Code "0" marks QQ as chosen and builds the QQ user-info URL from the
                        // token, app ID and openid, which is later sent as thirdPartUrl.
                        if (resultCode.equals("0")) {
                            RegisterActivity.this.setQqChecked(true);
                            RegisterActivity.this.thirdPartyUrl = "https://graph.qq.com/user/get_user_info?access_token=" + accessToken + "&oauth_consumer_key=" + AppConfig.QQ_APP_ID + "&openid=" + RegisterActivity.this.qqOpenId + "&format=json";
                        } else if (resultCode.equals("1")) {
                            MessageDialog messageDialog = new MessageDialog(RegisterActivity.this, R.style.guide_dialog_theme, RegisterActivity.this.getString(R.string.loINqQQ), new MessageDialog.OnDialogClickListener(){

                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    if (confirm) {
                                        RegisterActivity.this.loginWithThirdParty("2");
                                    }
                                    dialog.dismiss();
                                }
                            }, R.layout.message_dialog);
                            messageDialog.setConfirmText(RegisterActivity.this.getString(R.string.cancel));
                            messageDialog.show();
                            RegisterActivity.this.setQqChecked(false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseBody, throwable);
                        // A failed bind check leaves thirdPartyUrl empty, so registration stays
                        // blocked.
                        RegisterActivity.this.setQqChecked(false);
                    }
                });
                return;
            }
        }
        catch (Exception exception) {
        }
        ToastUtil.showToast(this, R.string.obtain_qqdatafail, Toast.LENGTH_SHORT);
        this.setQqChecked(false);
    }

    /**
     * Marking QQ chosen does not reset the WeChat or Weibo icons. Which provider counts is decided
     * only by the latest loginType and thirdPartyUrl.
     */
    private void setQqChecked(boolean checked) {
        if (checked) {
            ToastUtil.showToast(this, R.string.authorize_success, Toast.LENGTH_SHORT);
            this.qqIcon.setImageResource(R.drawable.register_icon_qqchoose);
            this.thirdPartyUnbound = false;
        } else {
            this.qqIcon.setImageResource(R.drawable.register_icon_qq);
            this.thirdPartyUnbound = true;
        }
    }

    /**
     * Same pattern as setQqChecked, for the WeChat icon.
     */
    private void setWechatChecked(boolean checked) {
        if (checked) {
            ToastUtil.showToast(this, R.string.authorize_success, Toast.LENGTH_SHORT);
            this.wechatIcon.setImageResource(R.drawable.register_icon_wechatchoose);
            this.thirdPartyUnbound = false;
        } else {
            this.wechatIcon.setImageResource(R.drawable.register_icon_wechat);
            this.thirdPartyUnbound = true;
        }
    }

    /**
     * Same pattern as setQqChecked, for the Weibo icon.
     */
    private void setWeiboChecked(boolean checked) {
        if (checked) {
            ToastUtil.showToast(this, R.string.authorize_success, Toast.LENGTH_SHORT);
            this.weiboIcon.setImageResource(R.drawable.register_icon_weibochoose);
            this.thirdPartyUnbound = false;
        } else {
            this.weiboIcon.setImageResource(R.drawable.register_icon_weibo);
            this.thirdPartyUnbound = true;
        }
    }

    /**
     * When focus leaves the field it repeats the local rules of onClickRegister: empty hides the
     * tip, fewer than 6 characters or digits only shows an error. Only a name that passes is sent
     * to the server. Gaining focus hides the tip and icon again.
     */
    class UsernameFocusListener
    implements View.OnFocusChangeListener {
        @SuppressLint(value={"StaticFieldLeak"})
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            final String username = RegisterActivity.this.usernameEdit.getText().toString();
            if (!hasFocus) {
                if (username.equals("")) {
                    RegisterActivity.this.usernameTipText.setVisibility(View.GONE);
                    RegisterActivity.this.usernameStatusIcon.setVisibility(View.GONE);
                } else if (username.length() < 6) {
                    RegisterActivity.this.usernameTipText.setText(R.string.username_tip);
                    RegisterActivity.this.usernameStatusIcon.setImageResource(R.drawable.uncorrect);
                    RegisterActivity.this.usernameTipText.setVisibility(View.VISIBLE);
                    RegisterActivity.this.usernameStatusIcon.setVisibility(View.VISIBLE);
                } else if (RegisterActivity.isNumeric(username)) {
                    RegisterActivity.this.usernameTipText.setText(R.string.username_purely_number);
                    RegisterActivity.this.usernameStatusIcon.setImageResource(R.drawable.uncorrect);
                    RegisterActivity.this.usernameTipText.setVisibility(View.VISIBLE);
                    RegisterActivity.this.usernameStatusIcon.setVisibility(View.VISIBLE);
                } else {
                    // Ask the server whether the name is taken; the answer goes to the handler as message 2
                    new SafeAsyncTask<Void, Void, String, RegisterActivity>(RegisterActivity.this){

                        @Override
                        protected String runInBackground(RegisterActivity registerActivity, Void ... voidArray) {
                            String url = ApiUrls.getFallbackUrl("loganalysis/comment/isRegistered");
                            RequestParams params = new RequestParams();
                            params.put("userName", username);
                            AuthHttpClient authHttpClient = new AuthHttpClient();
                            authHttpClient.setMaxRetriesAndTimeout(5, 5000);
                            // The post is itself asynchronous, so runInBackground returns null at
                            // once. The answer arrives later in onSuccess as the raw response
                            // body.
                            authHttpClient.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler(){

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    super.onSuccess(statusCode, headers, responseBody);
                                    String response = new String(responseBody);
                                    RegisterActivity.this.handler.sendMessage(Message.obtain(RegisterActivity.this.handler, 2, response));
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                                    // On failure no message is sent, so the tip stays hidden.
                                    super.onFailure(statusCode, headers, responseBody, throwable);
                                }
                            });
                            return null;
                        }
                    }.execute(new Void[0]);
                }
            } else {
                RegisterActivity.this.usernameStatusIcon.setVisibility(View.GONE);
                RegisterActivity.this.usernameTipText.setVisibility(View.GONE);
            }
        }
    }

    class PasswordWatcher
    implements TextWatcher {
        PasswordWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Compares only once the confirmation reaches the minimum length; below it, resource 0
         * clears the icon. The listener sits only on the confirmation field, so editing the first
         * password afterwards does not refresh the icon.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() >= RegisterActivity.this.minPasswordLength) {
                if (RegisterActivity.this.passwordEdit.getText().toString().equals(editable.toString())) {
                    RegisterActivity.this.passwordMatchIcon.setImageResource(R.drawable.correct);
                } else {
                    RegisterActivity.this.passwordMatchIcon.setImageResource(R.drawable.uncorrect);
                }
            } else {
                RegisterActivity.this.passwordMatchIcon.setImageResource(0);
            }
        }
    }

    class UsernameWatcher
    implements TextWatcher {
        UsernameWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Forces the user name to lower case; deletions are left alone
            String name = editable.toString().toLowerCase();
            // A shorter text counts as a deletion and is only recorded. Example: "abc" to "ab" is
            // left alone, while "ab" to "abC" is rewritten as "abc".
            if (name.length() < RegisterActivity.this.previousUsername.length()) {
                RegisterActivity.this.previousUsername = name;
                return;
            }
            RegisterActivity.this.previousUsername = name;
            // The listener is removed around setText because setText fires afterTextChanged again,
            // which would otherwise re-enter this method.
            RegisterActivity.this.usernameEdit.removeTextChangedListener(this);
            RegisterActivity.this.usernameEdit.setText(name);
            // Moves the cursor to the end, since replacing the text moves it.
            RegisterActivity.this.usernameEdit.setSelection(RegisterActivity.this.usernameEdit.getText().length());
            RegisterActivity.this.usernameEdit.addTextChangedListener(this);
        }
    }

    /**
     * Keeps only a weak reference, so a queued message does not hold a closed activity; such
     * messages are dropped. Codes: 1 shows a toast, 2 applies the name-availability answer, 3
     * submits the registration, and 4 and 5 show tips in the progress dialog.
     */
    static class ActivityHandler
    extends Handler {
        private WeakReference<RegisterActivity> activityRef;

        ActivityHandler(RegisterActivity registerActivity) {
            this.activityRef = new WeakReference<RegisterActivity>(registerActivity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            RegisterActivity registerActivity = this.activityRef.get();
            if (registerActivity == null) {
                return;
            }
            switch (message.what) {
                case 1: {
                    ToastUtil.showToast(registerActivity, "\u7f51\u7edc\u5f02\u5e38", Toast.LENGTH_SHORT);
                    break;
                }
                case 3: {
                    registerActivity.submitRegistration(registerActivity.loginType);
                    break;
                }
                case 4: {
                    registerActivity.showTip("\u63d0\u793a", "\u9a8c\u8bc1\u7801\u8f93\u5165\u6709\u8bef");
                    break;
                }
                case 5: {
                    registerActivity.showTip("\u63d0\u793a", "\u7f51\u7edc\u5f02\u5e38");
                    break;
                }
                case 2: {
                    String answer = (String)message.obj;
                    registerActivity.updateUsernameStatus(answer);
                }
            }
        }
    }

    private class QqLoginListener
    implements IUiListener {
        private QqLoginListener() {
        }

        /**
         * A null response or an empty JSON object shows a failure dialog; anything else goes on to
         * onQqTokenReceived.
         */
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                DialogUtil.showResultDialog(RegisterActivity.this, "\u8fd4\u56de\u4e3a\u7a7a", "\u767b\u5f55\u5931\u8d25");
                return;
            }
            JSONObject json = (JSONObject)response;
            if (json != null && json.length() == 0) {
                DialogUtil.showResultDialog(RegisterActivity.this, "\u8fd4\u56de\u4e3a\u7a7a", "\u767b\u5f55\u5931\u8d25");
                return;
            }
            RegisterActivity.this.onQqTokenReceived(json);
        }

        @Override
        public void onError(UiError uiError) {
            // Error and cancel both close the loaders and reset the QQ icon directly, with the
            // same effect as setQqChecked(false).
            DialogUtil.showToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.get_qqdatafailure) + uiError.errorDetail);
            DialogUtil.dismissDialog();
            if (RegisterActivity.this.qqLoadingDialog != null) {
                RegisterActivity.this.qqLoadingDialog.dismiss();
            }
            RegisterActivity.this.qqIcon.setImageResource(R.drawable.register_icon_qq);
            RegisterActivity.this.thirdPartyUnbound = true;
        }

        @Override
        public void onCancel() {
            DialogUtil.showToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.qqlogincancel));
            DialogUtil.dismissDialog();
            if (RegisterActivity.this.qqLoadingDialog != null) {
                RegisterActivity.this.qqLoadingDialog.dismiss();
            }
            RegisterActivity.this.qqIcon.setImageResource(R.drawable.register_icon_qq);
            RegisterActivity.this.thirdPartyUnbound = true;
        }
    }

    class WeiboAuthListener
    implements WbAuthListener {
        @Override
        public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
            // A valid token is stored with AccessTokenKeeper and its uid kept. The server is then
            // asked whether that uid is already bound (bindType 3), following the same result-code
            // rules as the QQ check.
            RegisterActivity.this.weiboToken = oauth2AccessToken;
            if (RegisterActivity.this.weiboToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(RegisterActivity.this, RegisterActivity.this.weiboToken);
                RegisterActivity.this.weiboUid = RegisterActivity.this.weiboToken.getUid();
                String url = ApiUrls.getFallbackUrl("loganalysis/user/searchThirdBindById");
                RequestParams params = new RequestParams();
                params.put("bindType", "3");
                params.put("thirdId", RegisterActivity.this.weiboUid);
                AuthHttpClient authHttpClient = new AuthHttpClient();
                authHttpClient.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        List list = JsonParser.parseList(new String(responseBody), new Gson());
                        if (list.size() == 0) {
                            return;
                        }
                        String resultCode = ((Map)list.get(0)).get("resultCode").toString();
                        if (resultCode.equals("0")) {
                            RegisterActivity.this.setWeiboChecked(true);
                            // Builds the Weibo users/show URL from the token and uid; it is sent
                            // later as thirdPartUrl.
                            RegisterActivity.this.thirdPartyUrl = "https://api.weibo.com/2/users/show.json?source=YOUR_WEIBO_APP_KEY&access_token=" + RegisterActivity.this.weiboToken.getToken() + "&uid=" + RegisterActivity.this.weiboToken.getUid();
                        } else if (resultCode.equals("1")) {
                            MessageDialog messageDialog = new MessageDialog(RegisterActivity.this, R.style.guide_dialog_theme, RegisterActivity.this.getString(R.string.loINweibo), new MessageDialog.OnDialogClickListener(){

                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    if (confirm) {
                                        RegisterActivity.this.loginWithThirdParty("3");
                                    }
                                    dialog.dismiss();
                                }
                            }, R.layout.message_dialog);
                            messageDialog.setConfirmText(RegisterActivity.this.getString(R.string.cancel));
                            messageDialog.show();
                            RegisterActivity.this.setWeiboChecked(false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseBody, throwable);
                        RegisterActivity.this.setWeiboChecked(false);
                    }
                });
            } else {
                // An invalid session may still carry a "code" value in its bundle; if so, it is
                // added to the toast text.
                String code = RegisterActivity.this.weiboToken.getBundle().getString("code");
                String message = RegisterActivity.this.getString(R.string.weibotokeninvalid);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
                RegisterActivity.this.setWeiboChecked(false);
            }
        }

        @Override
        public void cancel() {
            // Cancelling or failing the Weibo authorization only unchecks the icon, and
            // thirdPartyUrl stays empty from the click.
            RegisterActivity.this.setWeiboChecked(false);
        }

        @Override
        public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
            RegisterActivity.this.setWeiboChecked(false);
        }
    }
}
