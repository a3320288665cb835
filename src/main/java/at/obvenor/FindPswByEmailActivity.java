/*
 * Resets a forgotten password through a code sent to the account's bound email address. Tapping
 * the get-code button looks up the email for the entered user name, and sendRandomPassword then
 * asks the server to mail a code to it. While the code is typed, VerifyCodeWatcher calls
 * verifyRandomCode, which sets codeVerified. onClickSubmit only posts the new password once that
 * flag is true and both password fields match. The userName, dialog and codeVerified fields are
 * shared between these steps and their asynchronous callbacks, and fromLogin decides what happens
 * after a successful reset.
 */
package at.obvenor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.http.AuthHttpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class FindPswByEmailActivity extends UBaseActivity {

    EditText etUserName, etCheckPass, etPass, etPass2;
    /**
     * userName is refreshed from etUserName only in onClickGetCheckcode and onClickSubmit, and
     * verifyRandomCode sends whatever value was last stored here, so a code typed before
     * requesting one is checked against the initial empty name.
     */
    String userName = "", email = "";
    ImageView ivPassword2Status, ivCheckCode;
    /**
     * Written only by verifyRandomCode's success callback; onClickSubmit refuses to continue while
     * it is false.
     */
    boolean codeVerified = false;
    /**
     * One field reused by every action: each click replaces it with a new LoadingDialog, and the
     * network callbacks call showMessage or dismiss on whatever instance it holds when they run.
     */
    LoadingDialog dialog;
    boolean fromLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpsw_email_layout);

        // The "isLogin" extra defaults to false when absent, which selects the message-only branch
        // after a successful reset.
        fromLogin = this.getIntent().getBooleanExtra("isLogin", false);

        initViews();
    }

    private void initViews() {
        etUserName = findViewById(R.id.editTextName);
        etCheckPass = findViewById(R.id.editTextCheckPass);
        etPass = findViewById(R.id.editTextPass);
        etPass2 = findViewById(R.id.editTextPass2);
        ivPassword2Status = findViewById(R.id.isPassword2Right_iv);
        ivCheckCode = findViewById(R.id.check_code_iv);
        // The code field triggers server verification as it is edited, and the second password
        // field triggers the local match indicator.
        etCheckPass.addTextChangedListener(new VerifyCodeWatcher());
        etPass2.addTextChangedListener(new PasswordMatchWatcher());
    }

    public void onClickGetCheckcode(View view) {
        userName = etUserName.getText().toString();

        // Only an exactly empty string is rejected here, so a name made of spaces still starts the
        // lookup.
        if (userName.equals("")) {
            dialog = new LoadingDialog(this, "提示", "请输入用户名", new DismissListener());
            dialog.show();
            return;
        }

        // The dialog is created empty and switched to its loading state; the same instance later
        // receives the result message, either here or in sendRandomPassword's callbacks.
        dialog = new LoadingDialog(this, "", "", new DismissListener());
        dialog.show();
        dialog.showLoading("发送中");
        String url = ApiUrls.getMainUrl("getUserEmail");
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        AuthHttpClient client = new AuthHttpClient();
        // Up to 5 retries with a 5000 ms timeout; the same settings are used for every request in
        // this class.
        client.setMaxRetriesAndTimeout(5, 5000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                super.onSuccess(code, headers, responseBody);
                String response = new String(responseBody);
                // An empty body means no email is bound; any other body is taken whole as the
                // address and handed to the second request, so the loading dialog stays up until
                // that request answers.
                if (response.equals("")) {
                    dialog.showMessage("提示", "您没有绑定邮箱");
                } else {
                    email = response;
                    sendRandomPassword(email);
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(code, headers, responseBody, error);
                dialog.showMessage("提示", "获取邮箱异常");
            }
        });
    }

    /**
     * Second step of the code request; it relies on the dialog and userName already set by
     * onClickGetCheckcode, so it is only reached from that method's success callback.
     */
    private void sendRandomPassword(final String emailAddress) {
        String url = ApiUrls.getMainUrl("getRandomPassword");
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("emailAddress", emailAddress);
        AuthHttpClient client = new AuthHttpClient();
        client.setMaxRetriesAndTimeout(5, 5000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                super.onSuccess(code, headers, responseBody);
                String response = new String(responseBody);
                // Only the exact body "OK" counts as sent; any other text, including "OK" with
                // trailing whitespace, is reported as a failure.
                if (response.equals("OK")) {
                    dialog.showMessage("提示", "验证码已发送至您的绑定邮箱\n" + emailAddress);

                } else {
                    dialog.showMessage("提示", "验证码发送失败");
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(code, headers, responseBody, error);
                dialog.showMessage("提示", "网络异常");
            }
        });
    }

    public void onCLickShowPW1(View v) {
        ImageView imageView = (ImageView) v;
        // showPass1 records which input type the last click applied; each click flips the field
        // between masked and visible password input and swaps the icon to match.
        if (showPass1) {
            etPass.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.ic_password_hidden));
            showPass1 = false;
        } else {
            etPass.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.ic_password_shown));
            showPass1 = true;
        }
        // Places the cursor after the last character so typing continues at the end after the
        // input type changes.
        etPass.setSelection(etPass.getText().toString().length());
    }

    /**
     * Both flags are false before the first click, so the first click on either toggle switches
     * its field to visible.
     */
    private boolean showPass1 = false;
    private boolean showPass2 = false;


    public void onCLickShowPW2(View v) {
        ImageView imageView = (ImageView) v;
        if (showPass2) {
            etPass2.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.ic_password_hidden));
            showPass2 = false;
        } else {
            etPass2.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.ic_password_shown));
            showPass2 = true;
        }
        etPass2.setSelection(etPass2.getText().toString().length());
    }


    /**
     * Checks run in order: user name, verified code, non-empty second password, then equality of
     * the two fields; the first failing check shows its own message and stops. Only etPass2's text
     * is sent.
     */
    public void onClickSubmit(View view) {
        userName = etUserName.getText().toString();
        String password = etPass2.getText().toString();

        if (TextUtils.isEmpty(userName)) {
            dialog = new LoadingDialog(this, "提示", "请输入用户名", new DismissListener());
            dialog.show();
            return;
        }

        if (!codeVerified) {
            dialog = new LoadingDialog(this, "提示", getString(R.string.PasswordVerityFail), new DismissListener());
            dialog.show();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            dialog = new LoadingDialog(this, "提示", getString(R.string.inputpassword), new DismissListener());
            dialog.show();
            return;
        }

        String pass1 = etPass.getText().toString();
        String pass2 = etPass2.getText().toString();

        if (!etPass.getText().toString().equals(etPass2.getText().toString())) {   //验证两次输入密码是否符合
            dialog = new LoadingDialog(this, "提示", getString(R.string.password_not_match), new DismissListener());
            dialog.show();
            return;
        }


        // Any click on this dialog's button dismisses it and closes the activity; this is what
        // happens after the non-login success message.
        dialog = new LoadingDialog(this, "", "", new LoadingDialog.OnConfirmListener() {
            @Override
            public void onClick(Dialog dlg, boolean isConfirm) {
                dlg.dismiss();
                FindPswByEmailActivity.this.finish();
            }
        });
        dialog.show();
        dialog.showLoading("提交中");


        String url = ApiUrls.getMainUrl("changeWithoutOldPassword");
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("password", password);
        AuthHttpClient client = new AuthHttpClient();
        client.setMaxRetriesAndTimeout(5, 5000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                super.onSuccess(code, headers, responseBody);
                // The response body, not the locally entered text, is the value encrypted and
                // stored below under "passWord".
                String password = new String(responseBody);
                // When opened from login, the new credentials are saved to the "at.obvenor"
                // preferences, the chat service is stopped, a "com.changepassword" broadcast is
                // sent, and the home activity is started before this one finishes.
                if (fromLogin) {
                    dialog.dismiss();
                    ToastUtil.showToast(FindPswByEmailActivity.this, R.string.passwordChangeSuccess, Toast.LENGTH_SHORT);
                    SharedPreferences sharedPreferences = FindPswByEmailActivity.this.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String encryptedPW = AesUtil.encrypt(password);
                    editor.putString("userName", userName);
                    editor.putString("passWord", encryptedPW);
                    // apply() writes the preferences in the background without blocking the UI
                    // thread.
                    editor.apply();
                    Intent intentChatService = new Intent(FindPswByEmailActivity.this, UChatService.class);
                    FindPswByEmailActivity.this.stopService(intentChatService);
                    Intent intent = new Intent();
                    intent.setAction("com.changepassword");
                    FindPswByEmailActivity.this.sendBroadcast(intent);
                    FindPswByEmailActivity.this.startActivity(new Intent(FindPswByEmailActivity.this, UHomeActivity.class));
                    FindPswByEmailActivity.this.finish();
                } else {
                    dialog.showMessage("修改成功", "您的密码重置成功，请您输入新的密码登录");
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(code, headers, responseBody, error);
                // On network failure the loading dialog is removed and only a toast remains, so
                // the user can edit and submit again.
                dialog.dismiss();
                Toast.makeText(FindPswByEmailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onClickExit(View view) {
        super.onBackPressed();
    }

    public void onClickEditUsername(View view) {
        // The field is searched for inside the clicked view's hierarchy, so the click handler must
        // be attached to the field itself or to a parent of it.
        EditText editText = view.findViewById(R.id.editTextName);
        UiTool.showKeyboard(this, editText);
    }

    public void onClickEditPsw1(View view) {
        EditText editText = view.findViewById(R.id.editTextPass);
        UiTool.showKeyboard(this, editText);
    }

    public void onClickEditPsw2(View view) {
        EditText editText = view.findViewById(R.id.editTextPass2);
        UiTool.showKeyboard(this, editText);
    }

    /**
     * Called on every edit once the code has at least 4 characters, so several requests can be in
     * flight at once and their answers can arrive in any order.
     */
    private void verifyRandomCode(final String inputCode) {
        String url = ApiUrls.getMainUrl("verifyRandomCode");
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("verificationCode", inputCode);
        AuthHttpClient client = new AuthHttpClient();
        client.setMaxRetriesAndTimeout(5, 5000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                super.onSuccess(code, headers, responseBody);
                // Discards answers for text that is no longer in the field. Example: a request
                // sent for "1234" whose answer arrives after the field reads "12345" is ignored,
                // and only the "12345" answer sets the flag.
                if (!inputCode.equals(etCheckPass.getText().toString())) {
                    return;
                }
                String response = new String(responseBody);
                if (response.equals("OK")) {
                    ivCheckCode.setImageResource(R.mipmap.ic_input_correct);
                    codeVerified = true;
                } else {
                    ivCheckCode.setImageResource(R.mipmap.ic_input_wrong);
                    codeVerified = false;
                }
                // The icon is shown only after the first answer that matches the current text.
                ivCheckCode.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(code, headers, responseBody, error);
                // A failed request only shows a toast; codeVerified keeps its previous value.
                Toast.makeText(FindPswByEmailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closes the dialog without any further action; used for the validation prompts and the
     * code-request messages.
     */
    class DismissListener implements LoadingDialog.OnConfirmListener {
        @Override
        public void onClick(Dialog dialog, boolean isConfirm) {
            dialog.dismiss();
        }
    }

    class PasswordMatchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The match icon appears only once the second field has 6 or more characters; at 5
            // characters it is hidden whatever the contents.
            if (s.length() >= 6) {

                ivPassword2Status.setVisibility(View.VISIBLE);
                // Compared against etPass's text at the moment etPass2 changes; editing etPass
                // afterwards does not update the icon.
                if (etPass.getText().toString().equals(s.toString())) {
                    ivPassword2Status.setImageResource(R.mipmap.ic_input_correct);
                } else {
                    ivPassword2Status.setImageResource(R.mipmap.ic_input_wrong);
                }
            } else {
                ivPassword2Status.setVisibility(View.GONE);
            }
        }
    }

    class VerifyCodeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputCode = s.toString();
            // More than 3 characters is required, so a 6-character code typed one key at a time
            // sends three requests, at lengths 4, 5 and 6.
            if (inputCode.length() > 3) {
                verifyRandomCode(inputCode);
            }
        }
    }
}
