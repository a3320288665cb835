/*
 * Drives a two-stage screen for resetting a password by phone. Typing an 11-character phone number
 * looks up the accounts bound to it. The user must retype a matching account name before a check
 * code can be requested or Next is enabled, and a verified code swaps the verify layout for the
 * reset layout. There, two equal passwords of at least six characters enable the change. Every
 * server call is queued on a single-thread executor and its reply is posted as a numbered message
 * to PhoneHandler, which updates the screen on the main thread; userName, canGetCheckCode and
 * countdownSeconds are shared between click handlers, text watchers and that handler.
 */
package at.obvenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class FindPswByPhoneActivity extends UBaseActivity {
    /**
     * Receives message codes 0 (countdown tick), 1 (request failure), 2 (send-code reply), 3
     * (account lookup reply), 4 (verify reply) and 5 (password changed). It is created in
     * initViews on the main thread, so it handles messages there.
     */
    FindPswByPhoneActivity.PhoneHandler handler;
    /**
     * A single worker thread, so requests submitted from clicks and watchers start one at a time
     * in submission order; it is shut down in onDestroy.
     */
    ExecutorService executor;
    private TextView boundUserNameText, getCheckCodeText, nextText, changeOkText;
    private Spinner userNameSpinner;
    private LoadingDialog2 loadingDialog;
    private Timer countdownTimer;
    private EditText phoneEdit, userNameEdit, checkCodeEdit, passwordEdit, confirmPasswordEdit;
    private LinearLayout verifyLayout, resetPswLayout;
    private ImageView passwordMatchIcon;
    /**
     * canGetCheckCode blocks repeat sends while a request or countdown is running. canNext and
     * canChangePassword match the enabled look of the Next and Confirm buttons and are set only by
     * the text watchers. isLogin comes from the launching intent and picks the success path in
     * handleResetResult.
     */
    private boolean canGetCheckCode = true, canNext = false, canChangePassword = false, isLogin = false;
    /**
     * Account name bound to the phone number, or the one picked in the spinner; it stays empty
     * until a lookup succeeds. Typed names are compared against it, and it is sent with the new
     * password.
     */
    private String userName = "";
    /**
     * Seconds left before another code may be requested; it is set to 120 for each send and
     * decremented on the timer thread.
     */
    private int countdownSeconds = 0;
    /**
     * Used both for the password-mismatch notice and for the progress and result dialog of the
     * password change.
     */
    private LoadingDialog messageDialog;
    /**
     * Whether each password field currently shows plain text; toggled by the eye icons.
     */
    private boolean showPassword1 = false, showPassword2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psw_by_phone);
        // Defaults to false when the extra is absent, which leads to the in-place success message
        // instead of storing credentials.
        isLogin = getIntent().getBooleanExtra("isLogin", false);
        initViews();
    }

    private void initViews() {

        verifyLayout = findViewById(R.id.verify_line);
        phoneEdit = findViewById(R.id.phone_et);
        phoneEdit.addTextChangedListener(new FindPswByPhoneActivity.PhoneTextWatcher());
        userNameEdit = findViewById(R.id.user_name_et);
        userNameEdit.addTextChangedListener(new FindPswByPhoneActivity.UserNameTextWatcher());
        boundUserNameText = findViewById(R.id.bind_user_name_tv);
        userNameSpinner = findViewById(R.id.bind_user_name_sp);
        getCheckCodeText = findViewById(R.id.get_check_code_tv);
        nextText = findViewById(R.id.next_tv);
        resetPswLayout = findViewById(R.id.reset_psw_line);
        checkCodeEdit = findViewById(R.id.check_code_et);
        passwordEdit = findViewById(R.id.editTextPass);
        passwordEdit.addTextChangedListener(new FindPswByPhoneActivity.PasswordTextWatcher(1));
        confirmPasswordEdit = findViewById(R.id.editTextPass2);
        confirmPasswordEdit.addTextChangedListener(new FindPswByPhoneActivity.PasswordTextWatcher(2));
        passwordMatchIcon = findViewById(R.id.isPassword2Right_iv);
        changeOkText = findViewById(R.id.change_ok_tv);

        // Both must exist before the user can type or click, since every watcher and click handler
        // submits to executor and posts to handler.
        executor = Executors.newSingleThreadExecutor();
        handler = new FindPswByPhoneActivity.PhoneHandler(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the tick task so it no longer decrements the counter or posts to the handler once
        // the screen is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
        // shutdownNow interrupts the worker and drops queued requests that have not started.
        if (executor != null) executor.shutdownNow();
        // Clearing the weak reference makes any reply that still arrives get dropped by
        // handleMessage instead of touching destroyed views.
        if (handler != null) handler.clearActivity();
        super.onDestroy();
    }

    /**
     * Bound from the layout, and ignored until UserNameTextWatcher has confirmed that the typed
     * name equals userName. It sends the phone number and the typed check code for verification.
     * The reply arrives as message 4 and, on resultCode "0", shows the reset layout.
     */
    public void onClickNext(View v) {
        if (!canNext) return;
        // Read on the main thread and captured as finals, because the runnable runs on the worker
        // thread.
        final String phoneNumber = phoneEdit.getText().toString();
        final String checkCode = checkCodeEdit.getText().toString();

        loadingDialog = new LoadingDialog2(this, getString(R.string.checking));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/sms/verifyPhoneNumber");
                RequestParams params = new RequestParams();
                params.put("phoneNumber", phoneNumber);
                params.put("checkCode", checkCode);

                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int StatusCode, Header[] header, byte[] content) {
                        super.onSuccess(StatusCode, header, content);
                        // Dismissed in both callbacks so the progress dialog does not outlive the
                        // request.
                        if (loadingDialog != null) loadingDialog.dismiss();
                        String json = new String(content);
                        handler.sendMessage(Message.obtain(handler, 4, json));
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        // arg1 carries the HTTP status code and obj the throwable, which case 1
                        // hands to ApiUrls.showNetworkError.
                        handler.sendMessage(Message.obtain(handler, 1, i, 0, throwable));
                    }
                });
            }
        });
    }

    /**
     * Requests an SMS check code. An empty phone number, or a typed name that differs from the
     * looked-up userName, gets a dialog instead. Otherwise it starts a fresh timer, blocks further
     * sends and posts the phone number. The countdown itself starts only once message 2 reports
     * resultCode "0".
     */
    public void onClickGetCheckCode(View v) {
        if (!canGetCheckCode) return;
        final String phoneNumber = phoneEdit.getText().toString();
        final String userName1 = userNameEdit.getText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            LoadingDialog dialog = new LoadingDialog(this, getString(R.string.connecting_server_failed_hint),
                    getString(R.string.input_verify_code_hint), null);
            dialog.show();
            return;
        }
        // userName is empty until a lookup succeeds, so an empty name field with no bound account
        // passes this check.
        if (!userName1.equals(userName)) {
            LoadingDialog dialog = new LoadingDialog(this, getString(R.string.connecting_server_failed_hint),
                    getString(R.string.incorrect_user_name_or_phone), null);
            dialog.show();
            return;
        }

        // A cancelled Timer cannot be scheduled again, so a new one is created each time for
        // startCountdown to use.
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        // 120 seconds. The first tick fires at once, so the label reads 119 right after a
        // successful send.
        countdownSeconds = 120;
        // Set before the request so a second tap during it is ignored. It is reset by the failure
        // callback, by non-zero result codes in message 2, or when the countdown ends.
        canGetCheckCode = false;

        loadingDialog = new LoadingDialog2(this, getString(R.string.sending));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/sms/sendSms");
                RequestParams params = new RequestParams();
                params.put("phoneNumber", phoneNumber);

                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int StatusCode, Header[] header, byte[] content) {
                        super.onSuccess(StatusCode, header, content);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        String json = new String(content);
                        handler.sendMessage(Message.obtain(handler, 2, json));
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        // Lets the user retry straight away, since no countdown was started.
                        canGetCheckCode = true;
                        handler.sendMessage(Message.obtain(handler, 1, i, 0, throwable));
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread for each message 0. Example: after the first tick countdownSeconds
     * is 119 and the label shows the code text with "(119)". After the 120th tick it is 0, so the
     * timer is cancelled, sends are allowed again and the label returns to its red, plain form.
     */
    private void updateCountdown() {
        // Also matches values below zero, so the reset is repeated rather than a negative count
        // being shown.
        if (countdownSeconds <= 0) {
            canGetCheckCode = true;
            countdownTimer.cancel();
            getCheckCodeText.setTextColor(Color.rgb(0xf6, 0x3d, 0x39));
            getCheckCodeText.setText(R.string.get_check_code);
        } else {
            getCheckCodeText.setText(getString(R.string.get_check_code) + "(" + countdownSeconds + ")");
        }
    }

    /**
     * Called only from message 2 when the send succeeds; it relies on countdownTimer having been
     * created in onClickGetCheckCode.
     */
    private void startCountdown() {
        getCheckCodeText.setTextColor((Color.rgb(0x99, 0x99, 0x99)));
        // Runs first immediately, then every 1000 ms. The task runs on the Timer thread, so it
        // only decrements the counter and leaves the UI update to the handler.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                handler.sendEmptyMessage(0);
            }
        }, 0, 1000);
    }

    /**
     * Second stage of the screen; it is entered only from a verify reply with resultCode "0".
     */
    private void showResetLayout() {
        verifyLayout.setVisibility(View.GONE);
        resetPswLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Bound from the layout with the eye icon as v. It flips the first password field between
     * hidden and visible text and swaps the icon to match.
     */
    public void onCLickShowPW1(View v) {
        ImageView iv = (ImageView) v;
        if (showPassword1) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            iv.setImageDrawable(getDrawable(R.mipmap.click_show_icon));
            showPassword1 = false;
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            iv.setImageDrawable(getDrawable(R.mipmap.click_hide_icon));
            showPassword1 = true;
        }
        // Moves the cursor back to the end, since replacing the input type can reset the
        // selection.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    /**
     * The same toggle for the confirm field, with its own state flag.
     */
    public void onCLickShowPW2(View v) {
        ImageView iv = (ImageView) v;
        if (showPassword2) {
            confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            iv.setImageDrawable(getDrawable(R.mipmap.click_show_icon));
            showPassword2 = false;
        } else {
            confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            iv.setImageDrawable(getDrawable(R.mipmap.click_hide_icon));
            showPassword2 = true;
        }
        confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().toString().length());
    }

    /**
     * Ignored until PasswordTextWatcher has seen two equal passwords of at least six characters.
     * It checks equality again, then shows a loading dialog and posts userName with the new
     * password; success comes back as message 5.
     */
    public void onClickChangeOK(View v) {
        if (!canChangePassword) return;

        String newPassword = passwordEdit.getText().toString();
        final String confirmPassword = confirmPasswordEdit.getText().toString();
        // The fields can still change between the watcher enabling the button and this click, so
        // equality is checked again; confirming this notice closes the screen.
        if (!newPassword.equals(confirmPassword)) {
            messageDialog = new LoadingDialog(this, "提示", getString(R.string.passwords_not_same_hint),
                    new LoadingDialog.OnConfirmListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean state) {
                            finish();
                        }
                    });
            messageDialog.show();
            return;
        }
        // Shared dialog: it shows progress now and later the error or success text, and its
        // confirm action dismisses it and closes the screen.
        messageDialog = new LoadingDialog(this, "", "", new LoadingDialog.OnConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean state) {
                dialog.dismiss();
                finish();
            }
        });
        messageDialog.show();
        messageDialog.showLoading(getString(R.string.changing));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getMainUrl("changeWithoutOldPassword");
                RequestParams params = new RequestParams();
                params.put("userName", userName);
                // confirmPassword equals newPassword at this point, so the confirm field's value
                // is what gets sent.
                params.put("password", confirmPassword);

                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int StatusCode, Header[] header, byte[] content) {
                        super.onSuccess(StatusCode, header, content);
                        String json = new String(content);
                        handler.sendMessage(Message.obtain(handler, 5, json));
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        // Switches to the UI thread before touching the dialog; the network error
                        // is then also reported through message 1.
                        runOnUiThread(() -> messageDialog.showMessage(getString(R.string.change_password_error), getString(R.string.can_not_connect_server)));
                        handler.sendMessage(Message.obtain(handler, 1, i, 0, throwable));
                    }
                });
            }
        });
    }

    /**
     * Called for every successful HTTP reply to the change request; the body is not checked for a
     * result code. When isLogin is set, it stores the account name and the AES-encrypted reply
     * body in shared preferences. It then stops UChatService, broadcasts "com.changepassword",
     * opens UHomeActivity and closes this screen. Otherwise it shows a success message, whose
     * confirm closes the screen.
     */
    private void handleResetResult(String json) {
        if (isLogin) {
            messageDialog.dismiss();
            ToastUtil.showToast(FindPswByPhoneActivity.this, R.string.changed_success, Toast.LENGTH_SHORT);
            SharedPreferences preferences = getSharedPreferences("at.obvenor",
                    Activity.MODE_PRIVATE); //保存数据
            SharedPreferences.Editor editor = preferences.edit();
            String encryptResult = AesUtil.encrypt(json); //加密json返回数据
            editor.putString("userName", userName);
            editor.putString("passWord", encryptResult);
            // apply writes to disk asynchronously, but later reads in this process see the new
            // values at once.
            editor.apply();
            stopService(new Intent(this, UChatService.class));

            Intent intent = new Intent();
            intent.setAction("com.changepassword");
            sendBroadcast(intent);

            startActivity(new Intent(this, UHomeActivity.class));
            finish();
        } else {
            messageDialog.showMessage("修改成功", "您的密码重置成功，请您输入新的密码登录");
        }
    }

    public void onClickExit(View v) {
        onBackPressed();
    }

    /**
     * Static, and holds only a weak reference, so queued messages and pending replies do not keep
     * a finished activity alive. Each case reads and writes the activity's fields through that
     * reference.
     */
    static class PhoneHandler extends Handler {
        private WeakReference<FindPswByPhoneActivity> activityRef;

        PhoneHandler(FindPswByPhoneActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final FindPswByPhoneActivity activity = activityRef.get();
            // The reference is null once the activity has been collected or clearActivity has run,
            // and the message is then dropped.
            if (activity == null) return;
            switch (msg.what) {
                case 0: // countdown tick
                    activity.updateCountdown();
                    break;

                case 1: // request failed
                    ApiUrls.showNetworkError(activity, msg.arg1, (Throwable) msg.obj);
                    break;

                case 2: // check code sent
                    // Replies are parsed as a JSON list and only the first element is read. An
                    // empty list shows an error toast and returns before canGetCheckCode is reset.
                    List<Map> mapList2 = JsonParser.parseList((String) msg.obj, new Gson());
                    if (mapList2.size() == 0) {
                        ToastUtil.showToast(activity, R.string.get_check_code_result_error, Toast.LENGTH_SHORT);
                        return;
                    }
                    Map map2 = mapList2.get(0);
                    // A missing resultCode defaults to "", which falls into the generic error
                    // branch.
                    String resultCode2 = MapUtil.getString(map2, "resultCode", "");
                    String reason2 = map2.get("reason").toString();
                    // Only "0" starts the countdown and returns, which leaves sends blocked until
                    // the countdown ends. Codes 1 to 3 show the server's reason and any other code
                    // shows a generic error; after either, sends are allowed again.
                    if (resultCode2.equals("0")) {
                        activity.startCountdown();
                        return;
                    } else if (resultCode2.equals("1")) {
                        ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
                    } else if (resultCode2.equals("2")) {
                        ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
                    } else if (resultCode2.equals("3")) {
                        ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast(activity, R.string.server_connection_error, Toast.LENGTH_SHORT);
                    }
                    activity.canGetCheckCode = true;
                    break;

                case 3: // user names bound to the phone number
                    // Fills userName from the lookup; UserNameTextWatcher and onClickGetCheckCode
                    // then compare typed names against it.
                    List<Map> mapList = JsonParser.parseList((String) msg.obj, new Gson());
                    // No bound account: userName is cleared and a hint is shown instead of a name.
                    if (mapList.size() == 0) {
                        activity.userName = "";
                        activity.boundUserNameText.setText(R.string.unbind_phone_number_hint);
                        return;
                    }
                    if (mapList.size() == 1) {
                        Map map = mapList.get(0);
                        activity.userName = map.get("userName").toString();
                        // Only the masked name is displayed; the full name stays in userName for
                        // comparing and sending.
                        String mapName = ShareUrlParser.maskName(activity.userName);
                        activity.boundUserNameText.setText(mapName);
                    } else {
                        // Several accounts: two parallel lists keep the full and masked names at
                        // the same index. Example: two accounts give userNameList [a, b], and
                        // picking spinner position 1 sets userName to b.
                        final List<String> userNameList = new ArrayList<>();
                        List<String> maskUserNameList = new ArrayList<>();
                        for (int i = 0; i < mapList.size(); i++) {
                            Map map1 = mapList.get(i);
                            userNameList.add(map1.get("userName").toString());
                            maskUserNameList.add(ShareUrlParser.maskName(map1.get("userName").toString()));
                        }
                        // Defaults to the first account, matching the spinner's initial selection.
                        activity.userName = userNameList.get(0);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_text_layout, maskUserNameList);
                        activity.userNameSpinner.setAdapter(adapter);
                        activity.userNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                activity.userName = userNameList.get(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        activity.userNameSpinner.setVisibility(View.VISIBLE);
                    }
                    break;

                case 4: // check code verified
                    List<Map> mapList1 = JsonParser.parseList((String) msg.obj, new Gson());
                    if (mapList1.size() == 0) {
                        ToastUtil.showToast(activity, R.string.server_connection_error, Toast.LENGTH_SHORT);
                        return;
                    }
                    Map map1 = mapList1.get(0);
                    // A missing resultCode defaults to "-1" and lands in the generic error branch.
                    String resultCode1 = MapUtil.getString(map1, "resultCode", "-1");
                    String reason1 = map1.get("reason").toString();
                    // "0" moves to the reset stage, "1" and "2" show the server's reason, and
                    // anything else shows a generic error.
                    if (resultCode1.equals("0")) {
                        activity.showResetLayout();
                        ToastUtil.showToast(activity, reason1, Toast.LENGTH_SHORT);
                    } else if (resultCode1.equals("1")) {
                        ToastUtil.showToast(activity, reason1, Toast.LENGTH_SHORT);
                    } else if (resultCode1.equals("2")) {
                        ToastUtil.showToast(activity, reason1, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast(activity, R.string.server_connection_error, Toast.LENGTH_SHORT);
                    }
                    break;

                case 5: // password changed
                    // msg.obj is the raw reply body; all success handling happens in
                    // handleResetResult.
                    activity.handleResetResult((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Starts the account lookup whenever the phone field holds exactly 11 characters; the reply
     * arrives as message 3. Any other length clears the shown name and hides the spinner.
     */
    class PhoneTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Copied into a final String for the worker thread, since the Editable keeps changing
            // as the user types.
            final String phoneNumber = s.toString();
            if (s.toString().length() == 11) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url = ApiUrls.getFallbackUrl("loganalysis/sms/searchUserByPhone");
                        RequestParams params = new RequestParams();
                        params.put("phoneNumber", phoneNumber);

                        AuthHttpClient client = new AuthHttpClient();
                        client.setMaxRetriesAndTimeout(5, 5000);
                        client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int StatusCode, Header[] header, byte[] content) {
                                super.onSuccess(StatusCode, header, content);
                                String json = new String(content);
                                handler.sendMessage(Message.obtain(handler, 3, json));
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                super.onFailure(i, headers, bytes, throwable);
                                handler.sendMessage(Message.obtain(handler, 1, i, 0, throwable));
                            }
                        });
                    }
                });
            } else {
                // Clears the display of an earlier lookup once the number is edited away from 11
                // characters.
                boundUserNameText.setText("");
                userNameSpinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables Next only when the typed name equals userName exactly. It runs only when this field
     * changes, so a later lookup or spinner choice does not update canNext until the name is
     * edited again.
     */
    class UserNameTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputUserName = s.toString();
            // Lengths are compared first. Example: with userName "abc", typing "ab" disables Next
            // and "abc" enables it.
            if (inputUserName.length() == userName.length()) {
                if (inputUserName.equals(userName)) {
                    canNext = true;
                    nextText.setBackgroundResource(R.drawable.button_selector);
                    nextText.setTextColor(Color.rgb(255, 255, 255));
                } else {
                    canNext = false;
                    nextText.setBackgroundResource(R.drawable.gray_button_forbid_bg);
                    nextText.setTextColor(Color.rgb(0x90, 0x90, 0x90));
                }
            } else {
                canNext = false;
                nextText.setBackgroundResource(R.drawable.gray_button_forbid_bg);
                nextText.setTextColor(Color.rgb(0x90, 0x90, 0x90));
            }
        }
    }

    /**
     * One instance per password field. Mode 1 watches the first field and compares it with the
     * confirm field, and mode 2 does the reverse, so editing either field re-evaluates the pair.
     */
    class PasswordTextWatcher implements TextWatcher {
        private int mode = 1;

        PasswordTextWatcher(int mode) {
            this.mode = mode;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The edited field needs at least six characters; because the other field must be
            // equal, both then have that length. Example: "abc12" keeps Confirm disabled, while
            // "abc123" in both fields enables it.
            if (s.length() >= 6) {
                String anotherPassword = mode == 1 ? confirmPasswordEdit.getText().toString() : passwordEdit.getText().toString();
                if (anotherPassword.equals(s.toString())) {
                    canChangePassword = true;
                    changeOkText.setBackgroundResource(R.drawable.button_selector);
                    changeOkText.setTextColor(Color.rgb(255, 255, 255));
                } else {
                    canChangePassword = false;
                    changeOkText.setBackgroundResource(R.drawable.gray_button_forbid_bg);
                    changeOkText.setTextColor(Color.rgb(0x90, 0x90, 0x90));
                }
            } else {
                canChangePassword = false;
                changeOkText.setBackgroundResource(R.drawable.gray_button_forbid_bg);
                changeOkText.setTextColor(Color.rgb(0x90, 0x90, 0x90));
            }
        }
    }
}
