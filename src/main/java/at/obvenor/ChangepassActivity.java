/*
 * Changes the logged-in user's password, or resets it without the old one when the launching
 * intent passes isChangePassword=false. loadUserAndMode reads the user name from the "at.obvenor"
 * preferences and the mode from the intent, and must run before initViews, which hides the
 * old-password row in reset mode. onClickChangepass validates the input locally, then sends
 * newChangePassword from a background thread. Its callbacks parse a JSON list, save the returned
 * encrypted password and token, and post the outcome to resultHandler. ChangeDoneListener then
 * either closes the dialog or, after a success, stops the chat service, broadcasts the change and
 * opens the home screen.
 */
package at.obvenor;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.http.TokenHelper;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ChangepassActivity extends UBaseActivity {
    /** 密码长度的最小值 */
    private final int minPasswordLength = 6;
    String userName = "";
    String oldPassword = "";
    /** 当此变量值为true时, 修改密码Dialog点击确定后跳转到主页面. */
    private boolean passwordChanged = false;
    /**
     * Taken from the intent extra; true means the old password is required.
     */
    private boolean isChangePassword = true;
    /**
     * Obtained once in loadUserAndMode and written later from the response callback.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    LoadingDialog messageDialog;

    TextView titleView;
    RelativeLayout oldPasswordLayout;
    EditText newPassEdit;
    EditText confirmPassEdit;
    ImageView matchIcon;

    /**Handler消息定义*/
    private final int msgNetworkError = 0;
    private final int msgSuccess = 1;
    private final int msgServerError = 2;

    // 处理设置结果
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgSuccess) {
                // Set before the dialog appears, so its confirm button leads to the home screen
                // instead of just closing.
                passwordChanged = true;
                messageDialog.showMessage("修改成功", "点击确认自动登录");
            } else if (msg.what == msgNetworkError) {
                messageDialog.showMessage("修改失败", "请检查网络");
            } else if (msg.what == msgServerError) {
                // msg.obj holds the server's message string, or "unknown error".
                messageDialog.showMessage("修改失败", (String)msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass);
        // This loads userName and isChangePassword. It must run before initViews,
        // which uses isChangePassword for the title and to hide the old-password row.
        loadUserAndMode();
        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.title);
        oldPasswordLayout = findViewById(R.id.old_password_rl);
        newPassEdit= findViewById(R.id.editTextNewPass);
        confirmPassEdit= findViewById(R.id.editTextNewPass2);
        matchIcon=findViewById(R.id.isPassword2Right_iv);
        confirmPassEdit.addTextChangedListener(new PasswordMatchWatcher());
        if(isChangePassword){
            titleView.setText(R.string.changepass_title);
            return;
        }
        titleView.setText(R.string.resetpass_title);
        oldPasswordLayout.setVisibility(View.GONE);
    }
    private void loadUserAndMode() {
        // The same preferences file that the success callback writes the new credentials to.
        prefs = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        userName = prefs.getString("userName","");

        Intent intent = getIntent();
        // A missing extra defaults to true, which means change mode.
        isChangePassword = intent.getBooleanExtra("isChangePassword",true);

    }
    public void onClickChangepass(View v) {
        messageDialog = new LoadingDialog(this, "","", new ChangeDoneListener());
        messageDialog.show();
        // The dialog cannot be dismissed by touching outside it or pressing back, so every close
        // goes through ChangeDoneListener.
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setCancelable(false);
        messageDialog.showLoading("修改中");

        // 错误检查
        if (userName.equals("") || userName.equals("anyone")) {
            messageDialog.showMessage("提示", "该用户不能修改密码");

            return;
        }

        if(isChangePassword) {
            oldPassword = ((EditText) findViewById(R.id.editTextPass)).getText().toString();
        }else{
            // Reset mode sends an empty old password. Because new passwords are at least 6
            // characters, the same-as-old check below never fires in this mode.
            oldPassword = "";
        }
        final String newPass = newPassEdit.getText().toString();
        String confirmPass = confirmPassEdit.getText().toString();

        if (newPass.length() < minPasswordLength) {
            messageDialog.showMessage("提示", "密码长度应大于" + minPasswordLength + "个字符");

            return;
        }

        // The confirm field is length-checked on its own, so a short value in either field shows
        // the same message.
        if (confirmPass.length() < minPasswordLength) {
            messageDialog.showMessage("提示", "密码长度应大于" + minPasswordLength + "个字符");
            return;
        }

        if (!confirmPass.equals(newPass)) {
            messageDialog.showMessage("提示", "两次密码填写不同");

            return;
        }

        // Rejects a new password equal to the old one typed in change mode.
        if (confirmPass.equals(oldPassword)) {
            messageDialog.showMessage("提示", getString(R.string.same_password));
            return;
        }

        new Thread() {
            public void run() {
                // 请求的url
                String url = ApiUrls.getMainUrl("newChangePassword");

                // 请求参数
                RequestParams param = new RequestParams();
                param.put("userName",userName);
                param.put("oldPassword", oldPassword);
                param.put("newPassword",newPass);

                // 发送请求
                AuthHttpClient client = new AuthHttpClient();
                client.request(url, param, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        super.onSuccess(statusCode, headers, binaryData);

                        // JSON转换成Map
                        String content = new String(binaryData);
                        List<Map> resultList = JsonParser.parseList(content, new Gson());

                        // The first element must have resultCode "0". A missing code defaults to
                        // "-1" and counts as failure; for example,
                        // [{"resultCode":"1","message":"x"}] shows "x".
                        if (resultList.size() == 0
                                || !MapUtil.getString(resultList.get(0), "resultCode", "-1").equals("0")) {
                            String message = resultList.size() == 0
                                    ? "unknown error"
                                    : MapUtil.getString(resultList.get(0), "message", "unknown error");
                            resultHandler.sendMessage(Message.obtain(resultHandler, msgServerError, message));
                            return;
                        }

                        // 保存用户信息
                        String password = MapUtil.getString(resultList.get(0), "password", "");
                        if (!TextUtils.isEmpty(password)) {
                            // 将密码加密
                            String encryptPass = AesUtil.encrypt(password);
                            prefsEditor.putString("userName", userName);
                            prefsEditor.putString("passWord", encryptPass);
                            // commit writes synchronously before success is reported.
                            prefsEditor.commit();
                        }
                        String token = MapUtil.getString(resultList.get(0), "token", "");
                        // An empty token leaves whatever token was saved before.
                        if (!TextUtils.isEmpty(token)) {//保存Token
                            TokenHelper.saveToken(token);
                        }
                        resultHandler.sendEmptyMessage(msgSuccess);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        super.onFailure(statusCode, headers, binaryData, error);
                        // Every HTTP failure, whatever its status code, shows the same
                        // check-your-network message.
                        resultHandler.sendEmptyMessage(msgNetworkError);
                    }


                });
            }
        }.start();

    }
    /** 
     * 修改密码Dialog的确定button的监听.
     */
    class ChangeDoneListener implements LoadingDialog.OnConfirmListener {

        @Override
        public void onClick(Dialog dialog, boolean isOK) {
            // Before a success (validation errors, server or network failures) the confirm button
            // only closes the dialog.
            if (passwordChanged == false) {
                dialog.dismiss();
                return;
            }

            // 停止聊天Service
            Intent intent = new Intent(ChangepassActivity.this, UChatService.class);
            stopService(intent);

            Intent changePasswordBroadcast = new Intent();
            changePasswordBroadcast.setAction("com.changepassword");
            sendBroadcast(changePasswordBroadcast);


            dialog.dismiss();

            // 跳转到主页面
            intent = new Intent(ChangepassActivity.this, UHomeActivity.class);
            startActivity(intent);
            ChangepassActivity.this.finish();
        }


    }
    /***************************************************\
     *         密码显示开关及密码状态监听
     \***************************************************/
    private boolean showPassword1 = false;
    private boolean showPassword2 = false;
    public void onCLickShowPW2(View view){
        ImageView imageView = (ImageView)view;
        if(showPassword2){
            confirmPassEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.asn_ic_closeeye));
            showPassword2 = false;
        }else{
            // Shows the text; the other branch restores the text-class password type that hides it
            // again.
            confirmPassEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.asn_ic_openeye));
            showPassword2 = true;
        }
        // Moves the cursor back to the end of the text after the input type changes.
        confirmPassEdit.setSelection(confirmPassEdit.getText().toString().length());

    }
    public void onCLickShowPW1(View view){
        ImageView imageView = (ImageView)view;
        if(showPassword1){
            newPassEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.asn_ic_closeeye));
            showPassword1 = false;
        }else{
            newPassEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageDrawable(getDrawable(R.mipmap.asn_ic_openeye));
            showPassword1 = true;
        }
        newPassEdit.setSelection(newPassEdit.getText().toString().length());

    }
    public void onClickBack(View view) {
        super.onBackPressed();
    }

    public void onClickEditOldPsw(View view) {
        EditText editText = (EditText)findViewById(R.id.editTextPass);
        // Focuses the field and opens the soft keyboard through UiTool.
        UiTool.showKeyboard(this,editText);
    }

    public void onClickEditNewPsw1(View view) {
        EditText editText = (EditText)findViewById(R.id.editTextNewPass);
        UiTool.showKeyboard(this,editText);
    }

    public void onClickEditNewPsw2(View view) {
        EditText editText = (EditText)findViewById(R.id.editTextNewPass2);
        UiTool.showKeyboard(this,editText);
    }

    public void onClickForget(View view) {
        // Opens the forgot-password screen with isLogin=true; this screen stays on the back stack.
        Intent intent = new Intent(this, ForgetpassActivity.class);
        intent.putExtra("isLogin", true);
        startActivity(intent);
    }

    /**
     * Attached only to the confirm field, so the icon updates only when the confirm text changes.
     */
    class PasswordMatchWatcher implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Under 6 characters the icon is hidden. Otherwise it shows a checked image when the
            // text equals the new password, for example "abcdef" and "abcdef", and an unchecked
            // image for "abcdeg".
            if (s.length() < 6) {
                matchIcon.setVisibility(View.GONE);
            } else {
                matchIcon.setVisibility(View.VISIBLE);
                String password = newPassEdit.getText().toString();
                if (password.equals(s.toString())) {
                    matchIcon.setImageResource(R.mipmap.reg_checkbox_s);
                } else {
                    matchIcon.setImageResource(R.mipmap.reg_checkbox_n);
                }
            }
        }

    }
}
