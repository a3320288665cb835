/*
 * Shows the signed-in account's security settings and lets the user change them: email, phone and
 * password, plus links to WeChat, QQ and Weibo logins. onCreate first draws every row from the
 * "at.obvenor" preferences. It then asks the server for fresh user info and for whether a password
 * is set, and redraws the labels when those replies arrive. Tapping a row either opens a
 * sub-screen, whose result comes back through onActivityResult, or starts a QQ or Weibo login
 * whose callbacks end in bindThirdAccount. Linked accounts are removed through unbindThirdAccount
 * after a confirm dialog. Email, phone and the bind flags live both in fields and in preferences,
 * and updateUserInfo or saveBindState write them back after a change succeeds.
 */
package at.obvenor.usetting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.BandPhoneActivity;
import at.obvenor.BandemailActivity;
import at.obvenor.ChangepassActivity;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.common.AppConfig;
import at.obvenor.common.DialogUtil;
import at.obvenor.wxapi.WXEntryActivity;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class AccountSecurityActivity extends UBaseActivity implements View.OnClickListener {

    /**
     * Opened in loadLocalState. updateUserInfo, saveBindState and onActivityResult all read or
     * write it, so none of them may run before onCreate has called loadLocalState.
     */
    private SharedPreferences prefs;
    /**
     * Defaults to "anyone" when the preferences hold no name. It is sent as the account identifier
     * with every server request on this screen.
     */
    private String userName = "";//用于存在本地的userName和password
    private String userNameOther = "";
    /**
     * Holds the decrypted password after loadLocalState; the preference value under "passWord" is
     * the encrypted form.
     */
    private String password = "";
    /**
     * Email and phone start from preferences and are then replaced by the loadUserInfo reply and
     * by refreshField. An empty phone sends the phone row to the bind screen instead of the phone
     * settings screen.
     */
    private String email = "";
    private String phone = "";

    //controls
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout changePasswordLayout;
    private TextView emailTv;
    private TextView phoneTv;
    private TextView wechatTv;
    private TextView qqTv;
    private TextView weiboTv;
    private TextView changePwTv;

    /**
     * The bind flags decide, in each onClick...Bind handler, whether to start a link or to offer
     * an unlink. saveBindState persists them under the same keys that loadLocalState reads.
     */
    private boolean isBindWechat;
    private boolean isBindQq;
    private boolean isBindWeibo;

    /**
     * The last Weibo token and its uid, both set in WeiboAuthListener.onSuccess before the bind
     * request is sent.
     */
    private Oauth2AccessToken accessToken;
    private String openId = "";
    /**
     * One loading dialog is shared by the QQ bind, Weibo bind and unbind flows. Each flow replaces
     * it when it starts, and every exit path checks for null before dismissing, because nothing
     * creates it before the first such flow.
     */
    private LoadingDialog2 progressDialog;
    private AuthInfo authInfo;
    /**
     * Kept as a field so onActivityResult can hand the Weibo login result back to it. It stays
     * null until the first Weibo link attempt.
     */
    private SsoHandler ssoHandler;
    /**
     * Receives the QQ login outcome, which onActivityResult routes here through
     * Tencent.onActivityResultData. A usable reply ends in handleQqToken; errors and cancels close
     * both the DialogUtil dialog and the loading dialog.
     */
    private class QqAuthListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            // A null or empty JSON reply carries no token, so it is reported as a failed profile
            // fetch and never reaches handleQqToken.
            if (o == null) {
                ToastUtil.showToast(AccountSecurityActivity.this, R.string.weChat_get_profile_failure, Toast.LENGTH_SHORT);
                return;
            }

            JSONObject response = (JSONObject) o;
            if (response.length() == 0) {
                ToastUtil.showToast(AccountSecurityActivity.this, R.string.weChat_get_profile_failure, Toast.LENGTH_SHORT);
                return;
            }
            handleQqToken(response);
        }

        @Override
        public void onError(UiError e) {
            // Appends the SDK's error detail to the failure text so the user sees the cause.
            DialogUtil.showMessage(AccountSecurityActivity.this, getString(R.string.click_failed)+e.errorDetail);
            DialogUtil.dismissDialog();
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        @Override
        public void onCancel() {
            DialogUtil.showMessage(AccountSecurityActivity.this, getString(R.string.authorize_canceled));
            DialogUtil.dismissDialog();

            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
    /**
     * A single listener instance is used both by the login call in onClickQQBind and by
     * onActivityResult, so every QQ result lands in the same handler.
     */
    IUiListener qqListener = new QqAuthListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up its views, and bindViews must run
        // before loadLocalState writes text into them.
        setContentView(R.layout.activity_account_security);
        //1.控件初始化。
        bindViews();
        //2.本地数据读取及显示。
        loadLocalState();
        // Both server calls send the userName and password that loadLocalState just read, so they
        // must come after it. Their replies arrive later and overwrite the labels drawn from
        // preferences.
        loadUserInfo();
        checkPasswordSet();
        initWeiboAuth();
    }

    /**
     * Registers the Weibo app key, redirect URL and "all" scope with WbSdk. It runs in onCreate,
     * before onClickWeiboBind can build any SsoHandler.
     */
    private void initWeiboAuth() {
        //微博
        authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "all");
        WbSdk.install(this,authInfo);
    }
        /**
         * Asks the fallback server whether this account has a password. The answer only changes
         * the password row's label; onClick later compares that label text against the two strings
         * to choose the extra it passes to ChangepassActivity.
         */
        private void checkPasswordSet() {
        String url = ApiUrls.getFallbackUrl("loganalysis/weChat/isSetPassword");
        RequestParams params = new RequestParams();
        params.put("userName", userName);

        new AuthHttpClient()
                .post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String response = new String(responseBody);
                        Gson gson = new Gson();
                        // JsonParser yields a list of string maps and only the first entry's
                        // "result" is read. An empty list leaves the label as the layout set it.
                        List<Map<String, String>> resultList = JsonParser.parse(response, gson);
                        if (resultList.size() == 0) {
                            return;
                        }
                        Map<String, String> resultMap = resultList.get(0);
                        String result = resultMap.get("result");
                        // Any value other than exactly "Y", for example "N", shows the row as "set
                        // password".
                        if (result.equals("Y")) {//Y表示已设置密码
                            changePwTv.setText(R.string.change_password);
                        } else {
                            changePwTv.setText(R.string.set_password);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed request leaves the label unchanged.
                        super.onFailure(statusCode, headers, responseBody, error);

                    }
                });
    }

    /**
     * Posts the stored user name and decrypted password, and on reply replaces email, phone and
     * all three bind flags, then redraws every row by the same rules as loadLocalState. The reply
     * is kept in fields and userInfoMap only; it reaches preferences only when saveBindState or
     * updateUserInfo later run.
     */
    public void loadUserInfo() {
        String url = ApiUrls.getMainUrl("getUserInfo");
        RequestParams params = new RequestParams();
        // This local copy shadows the field and holds the same value.
        String password = this.password;

        params.put("userName", userName);
        params.put("password", password);
        new AuthHttpClient()
                .post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            // Gson parses the reply into an untyped map. Each value is read with
                            // get(...).toString(), so a missing key throws a NullPointerException,
                            // which the catch below swallows before the failure toast is shown.
                            Map resultMap = new Gson().fromJson(s, Map.class);

                            phone = resultMap.get("phone").toString();//电话
                            email = resultMap.get("email").toString();//邮箱
                            String address = resultMap.get("address").toString();//地址
                            // A flag becomes true only for the exact string "Y"; "N", "y" or an
                            // empty string all give false.
                            isBindWechat = resultMap.get("isBindWX").toString().equals("Y") ? true : false;
                            isBindQq = resultMap.get("isBindQQ").toString().equals("Y") ? true : false;
                            isBindWeibo = resultMap.get("isBindWB").toString().equals("Y") ? true : false;
                            // userInfoMap is refreshed so that a later updateUserInfo sends the
                            // server's values, including the address that loadLocalState had left
                            // empty.
                            userInfoMap.put(addressKey, address);
                            userInfoMap.put(phoneKey, phone);
                            userInfoMap.put(emailKey, email);
                            if (email.equals("")) {
                                emailTv.setText(R.string.not_set);
                                emailTv.setTextColor(getResources().getColor(R.color.light_gray));
                            } else {
                                emailTv.setText(ShareUrlParser.maskEmail(email));
                                emailTv.setTextColor(getResources().getColor(R.color.gray));
                            }
                            if (phone.equals("")) {
                                phoneTv.setText(R.string.not_set);
                                phoneTv.setTextColor(getResources().getColor(R.color.light_gray));
                            } else {
                                phoneTv.setText(ShareUrlParser.maskPhone(phone));
                                phoneTv.setTextColor(getResources().getColor(R.color.gray));
                            }
                            if (isBindWechat) {
                                wechatTv.setText(R.string.connected);
                                wechatTv.setTextColor(getResources().getColor(R.color.gray));
                            } else {
                                wechatTv.setText(R.string.connect_now);
                                wechatTv.setTextColor(getResources().getColor(R.color.light_gray));
                            }
                            if (isBindQq) {
                                qqTv.setText(R.string.connected);
                                qqTv.setTextColor(getResources().getColor(R.color.gray));
                            } else {
                                qqTv.setText(R.string.connect_now);
                                qqTv.setTextColor(getResources().getColor(R.color.light_gray));
                            }
                            if (isBindWeibo) {
                                weiboTv.setText(R.string.connected);
                                weiboTv.setTextColor(getResources().getColor(R.color.gray));
                            } else {
                                weiboTv.setText(R.string.connect_now);
                                weiboTv.setTextColor(getResources().getColor(R.color.light_gray));
                            }
                            // Returning here skips the failure toast that follows the catch block.
                            return;
                        } catch (Exception e) {
                        }

                        ToastUtil.showToast(AccountSecurityActivity.this, "信息获取失败！", Toast.LENGTH_SHORT);
                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        ToastUtil.showToast(AccountSecurityActivity.this, "网络连接失败！", Toast.LENGTH_SHORT);
                        // When the request cannot be sent or fails, the toast is shown and the
                        // screen is closed.
                        finish();
                    }
                }
        );

    }

    /**
     * Reads the cached account state. Missing entries fall back to the name "anyone", empty
     * strings and false flags. It also seeds userInfoMap with name, nickname, password, phone,
     * email and an empty address, so updateUserInfo always has a full set of keys to send.
     */
    private void loadLocalState() {
        prefs = this.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = prefs.getString("userName", "anyone");
        userNameOther = prefs.getString("userNameOther", "");
        password = prefs.getString("passWord", "");
        email = prefs.getString("email", "");
        phone = prefs.getString("phone", "");
        isBindWechat = prefs.getBoolean("isBindWXBool", false);
        isBindQq = prefs.getBoolean("isBindQQBool", false);
        isBindWeibo = prefs.getBoolean("isBindWBBool", false);

        //用于修改email用户资料界面
        password = AesUtil.decrypt(password);
        userInfoMap.put(passwordKey, password);
        userInfoMap.put(addressKey, "");
        userInfoMap.put(phoneKey, phone);
        userInfoMap.put(nameKey, userName);
        userInfoMap.put(nicknameKey, userNameOther);
        userInfoMap.put(emailKey, email);

        // An empty email shows "not set" in light gray; otherwise a masked address is shown in
        // gray. Phone follows the same rule, and each link row shows "connected" in gray or
        // "connect now" in light gray.
        if (email.equals("")) {
            emailTv.setText(R.string.not_set);
            emailTv.setTextColor(getResources().getColor(R.color.light_gray));
        } else {
            emailTv.setText(ShareUrlParser.maskEmail(email));
            emailTv.setTextColor(getResources().getColor(R.color.gray));
        }
        if (phone.equals("")) {
            phoneTv.setText(R.string.not_set);
            phoneTv.setTextColor(getResources().getColor(R.color.light_gray));
        } else {
            phoneTv.setText(ShareUrlParser.maskPhone(phone));
            phoneTv.setTextColor(getResources().getColor(R.color.gray));
        }
        if (isBindWechat) {
            wechatTv.setText(R.string.connected);
            wechatTv.setTextColor(getResources().getColor(R.color.gray));
        } else {
            wechatTv.setText(R.string.connect_now);
            wechatTv.setTextColor(getResources().getColor(R.color.light_gray));
        }
        if (isBindQq) {
            qqTv.setText(R.string.connected);
            qqTv.setTextColor(getResources().getColor(R.color.gray));
        } else {
            qqTv.setText(R.string.connect_now);
            qqTv.setTextColor(getResources().getColor(R.color.light_gray));
        }
        if (isBindWeibo) {
            weiboTv.setText(R.string.connected);
            weiboTv.setTextColor(getResources().getColor(R.color.gray));
        } else {
            weiboTv.setText(R.string.connect_now);
            weiboTv.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    /**
     * Looks up the views and registers this activity as click listener on the email, phone and
     * password rows only. The link rows and the back button go to the public methods that take a
     * View.
     */
    private void bindViews() {
        emailLayout = ((LinearLayout) findViewById(R.id.ll_email));
        phoneLayout = ((LinearLayout) findViewById(R.id.ll_phone_number));
        changePasswordLayout = ((LinearLayout) findViewById(R.id.ll_change_password));
        changePwTv = (TextView) findViewById(R.id.changePw_tv);
        emailTv = (TextView) findViewById(R.id.tv_email);
        phoneTv = (TextView) findViewById(R.id.tv_phone_number);
        wechatTv = (TextView) findViewById(R.id.wechat_tv);
        qqTv = (TextView) findViewById(R.id.qq_tv);
        weiboTv = (TextView) findViewById(R.id.wb_tv);

        emailLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
    }

    public void onClickBack(View v) {
        // Behaves exactly like the system back action.
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_email:
                Intent emailIntent = new Intent(this, BandemailActivity.class);
                // Request code 0; onActivityResult saves the returned email through
                // updateUserInfo.
                startActivityForResult(emailIntent, 0);
                break;
            case R.id.ll_phone_number:
                // With no phone on record, this opens the bind flow as request 2; otherwise it
                // opens phone settings as request 3. On return, both paths reread the phone from
                // preferences in onActivityResult.
                if (TextUtils.isEmpty(phone)) {
                    Intent phoneIntent = new Intent(this, BandPhoneActivity.class);
                    phoneIntent.putExtra("type", "typeBand");
                    startActivityForResult(phoneIntent, 2);
                } else {
                    Intent phoneIntent = new Intent(this, LPhoneSettingActivity.class);
                    phoneIntent.putExtra("phone", phone);
                    startActivityForResult(phoneIntent, 3);
                }
                break;
            case R.id.ll_change_password:

                Intent changePwIntent = new Intent(this, ChangepassActivity.class);
                // The choice comes from the label text that checkPasswordSet set. If the label
                // matches neither string, for example because the reply has not arrived yet, no
                // extra is added at all.
                if (changePwTv.getText().toString().equals(getString(R.string.change_password))) {
                    changePwIntent.putExtra("isChangePassword", true);
                } else if (changePwTv.getText().toString().equals(getString(R.string.set_password))) {
                    changePwIntent.putExtra("isChangePassword", false);
                }
                startActivity(changePwIntent);
                break;
        }
    }


    /**
     * Key names used in userInfoMap. The email and phone keys double as preference keys when
     * updateUserInfo saves a value.
     */
    private String passwordKey = "password";
    private String addressKey = "address";
    private String genderKey = "gender";
    private String phoneKey = "phone";
    private String lastLoginKey = "lastlogin";
    private String nameKey = "name";
    private String nicknameKey = "nickname";
    private String userTypeKey = "usertype";
    private String emailKey = "email";
    private String createDateKey = "createDate";
    private String statusKey = "status";
    /**
     * Profile snapshot that updateUserInfo sends as a whole. It is filled by loadLocalState and
     * refreshed by loadUserInfo.
     */
    private Map<String, String> userInfoMap = new HashMap<>();

    /**
     * 更改个人信息。
     *
     * @param field 要更改的个人信息项名称。
     * @param value 要更改的个人信息的新值。
     */
    public void updateUserInfo(final String field, final String value) {
        //向服务器保存个人信息
        String url = ApiUrls.getMainUrl("updateUserInfo");
        RequestParams params = new RequestParams();

        // The new value goes into the map before the request is sent. If the request fails, the
        // value stays in the map and is sent again with the next update.
        userInfoMap.put(field, value);
        JSONObject userInfoObject = new JSONObject(userInfoMap);

        // The whole map is sent as one JSON string under "userInfo", not just the changed field.
        params.put("userInfo", userInfoObject.toString());
        new AuthHttpClient()
                .post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String s) {//保存成功
                        // After success, the value is saved under a preference key equal to the
                        // field name. For "email" and "phone" these are the keys that
                        // loadLocalState and onActivityResult read.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(field, value);
                        editor.apply();
                        refreshField(field, value);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        ToastUtil.showToast(AccountSecurityActivity.this, "网络连接失败。数据保存错误！", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Only email and phone have labels on this screen; any other field is saved but not redrawn.
     * It also updates the email or phone field, which the phone-row branch in onClick tests.
     */
    private void refreshField(String field, String value) {
        if (field.equals(emailKey)) {
            if (value.equals("")) {//邮箱字段清空
                emailTv.setText(R.string.not_set);
                emailTv.setTextColor(getResources().getColor(R.color.light_gray));
            } else {
                emailTv.setText(ShareUrlParser.maskEmail(value));
                emailTv.setTextColor(getResources().getColor(R.color.gray));
            }
            this.email = value;
        } else if (field.equals(phoneKey)) {
            if (value.equals("")) {//电话字段清空
                phoneTv.setText(R.string.not_set);
                phoneTv.setTextColor(getResources().getColor(R.color.light_gray));
            } else {
                phoneTv.setText(ShareUrlParser.maskPhone(value));
                phoneTv.setTextColor(getResources().getColor(R.color.gray));
            }
            this.phone = value;
        }
    }

    /**
     * 绑定第三方账号
     */
    private void bindThirdAccount(String thirdId, final String bindType) {

        String url = ApiUrls.getFallbackUrl("loganalysis/user/bindThirdId");
        RequestParams params = new RequestParams();

        params.put("bindType", bindType);
        params.put("userName", userName);
        params.put("thirdId", thirdId);
        AuthHttpClient httpClient = new AuthHttpClient();
        // The request allows up to 5 retries, each with a 5 * 1000 = 5000 ms timeout.
        httpClient.setMaxRetriesAndTimeout(5, 5 * 1000);
        httpClient
                .post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        String response = new String(responseBody);
                        Gson gson = new Gson();
                        List<Map<String, String>> resultList = JsonParser.parse(response, gson);
                        // An empty parse result is reported as a generic bind failure.
                        if (resultList.size() == 0) {
                            ToastUtil.showToast(AccountSecurityActivity.this, R.string.weChat_bind_failure, Toast.LENGTH_SHORT);
                            return;
                        }
                        Map resultMap = resultList.get(0);
                        String resultCode = resultMap.get("resultCode").toString();
                        switch (resultCode) {
                            case "0"://成功
                                // On success, the row for the matching service shows "tied" and
                                // its flag is set. saveBindState then writes all three flags,
                                // including the two that did not change.
                                if (bindType.equals("2")) {
                                    qqTv.setText(R.string.tied);
                                    isBindQq = true;
                                } else if (bindType.equals("3")) {
                                    weiboTv.setText(R.string.tied);
                                    isBindWeibo = true;
                                }
                                saveBindState();
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.weChat_bind_success, Toast.LENGTH_SHORT);
                                break;
                            case "1"://已绑定
                                if (bindType.equals("2")) {
                                    ToastUtil.showToast(AccountSecurityActivity.this, R.string.qq_is_used_by_others, Toast.LENGTH_SHORT);
                                } else if (bindType.equals("3")) {
                                    ToastUtil.showToast(AccountSecurityActivity.this, R.string.qq_is_used_by_others, Toast.LENGTH_SHORT);
                                }
                                break;
                            case "5":

                                if (bindType.equals("2")) {
                                    ToastUtil.showToast(AccountSecurityActivity.this, R.string.qq_untie_failure, Toast.LENGTH_SHORT);
                                } else if (bindType.equals("3")) {
                                    ToastUtil.showToast(AccountSecurityActivity.this, R.string.weibo_bind_failure, Toast.LENGTH_SHORT);
                                }
                                break;
                            default://失败
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.weChat_bind_failure, Toast.LENGTH_SHORT);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // Passes the status code and error to showNetworkError so it can build the
                        // user message.
                        ApiUrls.showNetworkError(AccountSecurityActivity.this, statusCode, error);
                    }
                });
    }

    /**
     * Writes all three flags together. apply() commits to memory at once and to disk in the
     * background.
     */
    private void saveBindState() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBindWXBool", isBindWechat);
        editor.putBoolean("isBindQQBool", isBindQq);
        editor.putBoolean("isBindWBBool", isBindWeibo);
        editor.apply();
    }

    /**
     * 处理返回的qq认证的参数
     */
    public void handleQqToken(JSONObject response) {
        try {
            String accessToken = response.getString("access_token");//接口调用凭证
            String expiresIn = response.getString("expires_in");//接口调用凭证超时时间，单位秒
            String openID = response.getString("openid");//openID

            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn)
                    && !TextUtils.isEmpty(openID)) {//成功获取参数
                // Stores the token and openid on the shared Tencent instance so that a later tap
                // finds a valid session, then binds with openid as the third-party id.
                MyApplication.mTencent.setAccessToken(accessToken, expiresIn);
                MyApplication.mTencent.setOpenId(openID);
                bindThirdAccount(openID, "2");
                return;
            }
        } catch (Exception e) {
        }

        if (progressDialog != null)
            progressDialog.dismiss();
        ToastUtil.showToast(AccountSecurityActivity.this, R.string.weChat_get_profile_failure, Toast.LENGTH_SHORT);
    }

    /**
     * bindType is "1" for WeChat, "2" for QQ and "3" for Weibo. The method shows an "untying"
     * dialog that replaces progressDialog. The server's resultCode selects the outcome: "0"
     * unlinked, "1" refused because this is the only login method left, "4" not authorized, and
     * "2", "3" or anything else a failure toast.
     */
    private void unbindThirdAccount(final String bindType) {

        progressDialog = new LoadingDialog2(this, getString(R.string.untying));
        progressDialog.show();
        String url = ApiUrls.getFallbackUrl("loganalysis/user/untieThirdId");
        RequestParams params = new RequestParams();

        params.put("bindType", bindType);
        params.put("userName", userName);
        AuthHttpClient httpClient = new AuthHttpClient();
        httpClient.setMaxRetriesAndTimeout(5, 5 * 1000);
        httpClient
                .post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        String response = new String(responseBody);
                        Gson gson = new Gson();
                        List<Map<String, String>> resultList = JsonParser.parse(response, gson);
                        if (resultList.size() == 0) {
                            ToastUtil.showToast(AccountSecurityActivity.this, R.string.untie_failure, Toast.LENGTH_SHORT);
                            return;
                        }
                        Map resultMap = resultList.get(0);
                        String resultCode = resultMap.get("resultCode").toString();
                        switch (resultCode) {
                            case "0"://成功
                                // On success, the label goes back to "connect now" and the flag is
                                // cleared; the text color is not changed here.
                                if (bindType.equals("1"))
                                {
                                    wechatTv.setText(R.string.connect_now);
                                    isBindWechat = false;}
                                else if (bindType.equals("2")) {
                                    qqTv.setText(R.string.connect_now);
                                    isBindQq = false;
                                } else if (bindType.equals("3")) {
                                    weiboTv.setText(R.string.connect_now);
                                    isBindWeibo = false;
                                }
                                saveBindState();
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.untie_success, Toast.LENGTH_SHORT);
                                break;
                            case "1"://只有一种登录方式，不能解绑
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.only_wechat_to_logn, Toast.LENGTH_SHORT);
                                break;
                            case "2":
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.untie_failure, Toast.LENGTH_SHORT);
                                break;
                            case "3"://解绑失败
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.untie_failure, Toast.LENGTH_SHORT);
                                break;
                            case "4"://第三方未授权
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.this_wechat_has_not_authorized, Toast.LENGTH_SHORT);
                                break;

                            default://失败
                                ToastUtil.showToast(AccountSecurityActivity.this, R.string.untie_failure, Toast.LENGTH_SHORT);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        ApiUrls.showNetworkError(AccountSecurityActivity.this, statusCode, error);

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * QQ授权回调分发.
         */
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        /**
         * 微博授权回调分发.
         */
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // Check the result of sub-Activity

        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 comes from the email screen and is acted on only with RESULT_OK and returned
        // data. The email is then saved to the server, and on success to preferences and the
        // label.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String newEmail = data.getStringExtra("email");
            updateUserInfo(emailKey, newEmail);

        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                boolean connectSuccess = data.getBooleanExtra("connectSuccess", false);
                if (connectSuccess) {
                    wechatTv.setText(R.string.connected);
                    wechatTv.setTextColor(getResources().getColor(R.color.gray));
                    isBindWechat = true;
                    saveBindState();
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Request 2 (phone bind) rereads the phone from preferences rather than from the
            // returned Intent.
            phone = prefs.getString("phone", "");
            phoneTv.setText(ShareUrlParser.maskPhone(phone));
        } else if (requestCode == 3) {
            phone = prefs.getString("phone", "");
            phoneTv.setText(ShareUrlParser.maskPhone(phone));
        }
    }

    public void onClickWechatBind(View v) {
        if (!isBindWechat) {
            Intent intent = new Intent(AccountSecurityActivity.this, WXEntryActivity.class);
            intent.putExtra("weChatLoginType", "connectWechat");
            startActivityForResult(intent, 1);
            // Passing 0, 0 turns off the transition animation into the WeChat screen.
            overridePendingTransition(0, 0);
        } else {
            MessageDialog dialog = new MessageDialog(this,R.style.MessageDialogStyle,getString(R.string.click_to_cancel_connect_wechat),
                    new MessageDialog.OnDialogClickListener(){
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                // The unlink request goes out only after confirmation; cancelling
                                // just closes the dialog.
                                unbindThirdAccount("1");
                                dialog.dismiss();
                            } else
                                dialog.cancel();
                        }
                    },R.layout.layout_dialog);
            dialog.setConfirmText(getString(R.string.confirm));
            dialog.show();
        }


    }

    public void onClickQQBind(View v) {
        if (!isBindQq) {
            progressDialog = new LoadingDialog2(AccountSecurityActivity.this,getString(R.string.loading));
            progressDialog.show();
            // Without a valid session, login opens QQ authorization and the result returns through
            // onActivityResult. With a valid session, the cached session loaded with
            // AppConfig.appKey goes straight to handleQqToken.
            if (!MyApplication.mTencent.isSessionValid()) {
                MyApplication.mTencent.login(this,"all",qqListener,true);
            } else {
                handleQqToken(MyApplication.mTencent.loadSession(AppConfig.appKey));
            }
        } else {
            MessageDialog dialog = new MessageDialog(this,R.style.MessageDialogStyle,getString(R.string.click_to_cancel_connect_qq),
                    new MessageDialog.OnDialogClickListener(){
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                unbindThirdAccount("2");
                                dialog.dismiss();
                            }
                            else
                                dialog.cancel();
                        }
                    },R.layout.layout_dialog);
            dialog.setConfirmText(getString(R.string.confirm));
            dialog.show();
        }
    }

    public void onClickWeiboBind(View v) {
        if (!isBindWeibo) {
            // A new SsoHandler is built for each attempt and kept in the field so onActivityResult
            // can forward the Weibo result.
            ssoHandler = new SsoHandler(this);
            progressDialog = new LoadingDialog2(this,getString(R.string.loading));
            progressDialog.show();
            ssoHandler.authorize(new WeiboAuthListener());
        } else {
            MessageDialog dialog = new MessageDialog(this, R.style.MessageDialogStyle, getString(R.string.click_to_cancel_connect_weibo),
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                // As with the other services, the unlink request is sent only
                                // after confirmation.
                                dialog.dismiss();
                                unbindThirdAccount("3");
                            } else
                                dialog.cancel();
                        }
                    }, R.layout.layout_dialog);
            dialog.setConfirmText(getString(R.string.confirm));
            dialog.show();
        }
    }
    //微博
    class WeiboAuthListener implements WbAuthListener {

        @Override
        public void onSuccess(Oauth2AccessToken token) {
            accessToken = token;
            // A valid token is saved through AccessTokenKeeper, and its uid becomes the thirdId
            // for bindType "3". The callbacks of bindThirdAccount then close the loading dialog.
            if (accessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(AccountSecurityActivity.this, accessToken);
                openId = accessToken.getUid();
                bindThirdAccount(openId, "3");
            } else {
                // An invalid token produces a toast; if the bundle carries a "code" value, it is
                // appended to the message.
                String code = accessToken.getBundle().getString("code");
                String message = getString(R.string.weibo_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(AccountSecurityActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void cancel() {
            // Cancelling closes the loading dialog and tells the user the authorization was
            // cancelled.
            if (progressDialog != null)
                progressDialog.dismiss();
            ToastUtil.showToast(AccountSecurityActivity.this,R.string.weChat_connect_weChat_cancel_authorize, Toast.LENGTH_SHORT);
        }

        @Override
        public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {

        }
    }
}
