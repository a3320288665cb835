/*
 * Binds an email address to the stored account, or unbinds the one already stored, after the user
 * proves ownership with an emailed code. loadAccount reads the user name, the decrypted password
 * and the email from AccountStore, and a non-empty stored email puts the screen into unbind mode.
 * Both network calls run on a single-thread executor and report back only through ResultHandler
 * messages, which run on the UI thread. Sending a code starts a 30-second countdown on a Timer
 * that drives the send button. A successful verification updates the stored email and returns the
 * result to the caller.
 */
package at.obvenor;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.account.AccountStore;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BandemailActivity extends UBaseActivity {
    EditText editTextCheckPass;
    EditText editTextEmail ;
    EditText editTextPass;
    /** 验证码发送结果*/
    private static final int REQ_VERIFICATION_CODE = 0;
    /** 邮箱绑定未完成*/
    private static final int RST_FAIL = 1;
    /** 邮箱绑定完成*/
    private static final int RST_OK = 2;
    /** 验证码验证失败*/
    private static final int RST_VC_NG = 3;
    /** 验证码同步*/
    private static final int RST_VC_SYN = 4;
    /**
     * A new dialog is created on every button press, and ResultHandler always writes to whichever
     * dialog is current.
     */
    LoadingDialog messageDialog;
    AccountStore accountStore;
    /**
     * Created in onCreate on the main thread, so handleMessage runs on the UI thread even though
     * the results come from the executor and Timer threads.
     */
    ResultHandler resultHandler;
    /**
     * With a single worker thread, the send-code and verify requests run one at a time, in the
     * order they were submitted.
     */
    ExecutorService executor;
    String userName = "" ;
    String email = "" ;
    String password = "" ;
    private boolean unbindMode = false;
    /**
     * Seconds left before another code may be requested; any value above zero makes
     * onClickGetCheckcode return immediately.
     */
    private int countdown = 0;
    /**
     * A new Timer replaces this one on each send, and onDestroy cancels it.
     */
    Timer timer;
    Button sendcode;
    Button btnRegistor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bandemail);
        setLightStatusBar();

        executor = Executors.newSingleThreadExecutor();
        resultHandler = new ResultHandler(this);
        // Must run before the mode check below, which reads the email that loadAccount loads.
        loadAccount();

        // The mode is fixed once here; a user with any stored email can only unbind on this
        // screen.
        if(!email.equals("")){
            unbindMode = true;
        }else{
            unbindMode = false;
        }
        initViews();
        timer = new Timer();
    }

    private void setLightStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued request finish but accepts no new ones; its result is then
        // dropped because the handler has lost its activity.
        if (executor!= null)
            executor.shutdown();
        if(resultHandler!=null) {
            resultHandler.clearActivity();
        }
        timer.cancel();
    }
    private void initViews() {
        sendcode = (Button)findViewById(R.id.buttonSendCheck);
        btnRegistor = (Button)findViewById(R.id.buttonRegister);
        editTextCheckPass = (EditText)findViewById(R.id.editTextCheckPass);
        editTextEmail = (EditText)findViewById(R.id.editTextEmail);
        editTextPass = (EditText)findViewById(R.id.editTextPass);
        if(unbindMode) {//解绑邮箱模式
            btnRegistor.setText("解除邮箱绑定");
            editTextEmail.setText(ShareUrlParser.maskEmail(email));
            // Removing the key listener makes the masked text read-only, and unbind mode never
            // reads this field back.
            editTextEmail.setKeyListener(null);
        }
        else {
            btnRegistor.setText("提 交");
        }
    }
    private void loadAccount(){
        accountStore = new AccountStore(this);
        userName =accountStore.getUserName();
        password =accountStore.getPassWord();
        email  = accountStore.getEmail();
        // The password is stored encrypted. Here it is only checked for being non-empty before a
        // code may be sent.
        password = AesUtil.decrypt(password);
    }
    public void onClickExit(View v) {
        super.onBackPressed();
    }

    public void onClickLogin(View view) {
        messageDialog = new LoadingDialog(this, "","", new DismissListener());
        messageDialog.show();
        messageDialog.showLoading("修改中");
        // In unbind mode the field holds masked text, so the stored address is kept instead.
        if(!unbindMode) {
            email = editTextEmail.getText().toString();
        }
        // Only checks that the address is not empty.
        if (!email.equals("")) {
            if(!editTextCheckPass.getText().toString().equals("")){
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url = ApiUrls.getMainUrl("verifyRandomCode");
                        // 入力チェック番号の取得
                        String code = editTextCheckPass.getText().toString();
                        // 送信データの作成
                        String data = "userName=" + userName +"&verificationCode="+code;
                        try {
                            String ret_code  = HttpHelper.fetchText(url,data);
                            // trim strips surrounding whitespace or a newline so the exact "OK"
                            // and "ERROR" comparisons can match.
                            ret_code = ret_code.trim();
                            String successMsg  =unbindMode?"验证成功！邮箱绑定已解除":"验证成功！邮箱已绑定";
                            // "OK" finishes with a success message, "ERROR" means the code was
                            // wrong, and any other reply, including an empty one, shows the
                            // network-error message.
                            if (ret_code.equals("OK")) {
                                resultHandler.sendMessage(Message.obtain(resultHandler, RST_OK, successMsg));
                            } else if(ret_code.equals("ERROR")) {
                                resultHandler.sendEmptyMessage(RST_VC_NG);
                            }
                            else {
                                resultHandler.sendEmptyMessage(RST_FAIL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultHandler.sendEmptyMessage(RST_FAIL);
                        }

                    }
                });
            }else
                messageDialog.showMessage("提示", "请输入验证码！");

        }else
            messageDialog.showMessage("提示", "请输入相关信息！");
    }


    class DismissListener  implements LoadingDialog.OnConfirmListener {

        @Override
        public void onClick(Dialog dialog, boolean isOK) {
            dialog.dismiss();
        }
    }
    public void onClickGetCheckcode(View view){
        if(countdown > 0)return;
        // The countdown starts before the input check below, so even an attempt with an empty
        // field locks the button for 30 seconds.
        countdown = 30;
        // A cancelled java.util.Timer cannot schedule again, so a fresh one is created for each
        // countdown.
        timer.cancel();
        timer = new Timer();
        // Delay 0 with a period of 1000 ms means the first tick fires at once: 30 becomes 29, and
        // the thirtieth tick reaches 0.
        timer.schedule(new CountdownTask(),0,1000);
        messageDialog = new LoadingDialog(this, "","", new DismissListener());
        messageDialog.show();
        messageDialog.showLoading("发送中");
        if(!unbindMode) {
            email = editTextEmail.getText().toString();
        }

        // A code is requested only if there is an address and a saved password, so the user must
        // already be logged in.
        if((!email.equals(""))&& (!password.equals(""))) {
            requestCheckCode();
        }else
            messageDialog.showMessage("提示", "请输入相关信息！");

    }

    class CountdownTask extends TimerTask{

        @Override
        public void run() {
            countdown--;
            // Runs on the Timer thread, so the button update is posted to the UI thread as
            // RST_VC_SYN, carrying the remaining seconds.
            resultHandler.sendMessage(resultHandler.obtainMessage(RST_VC_SYN, Integer.valueOf(countdown)));
            // When the count reaches 0, the handler receives 0, which restores the button, and the
            // timer stops itself.
            if(countdown<=0){
                timer.cancel();
                timer.purge();
            }
        }
    }

    private void requestCheckCode() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getMainUrl("getRandomPassword");

                // 送信データの作成
                String data = "userName=" + userName +"&emailAddress="+Uri.encode(email);
                try {
                    String ret_code  = HttpHelper.fetchText(url,data);
                    ret_code = ret_code.trim();
                    if (ret_code.equals("OK")) {
                        resultHandler.sendEmptyMessage(REQ_VERIFICATION_CODE);
                    } else {
                        resultHandler.sendEmptyMessage(RST_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultHandler.sendEmptyMessage(RST_FAIL);
                }
            }
        });
    }

    private void showMessageAndFinish(String message) {
        messageDialog.showMessage("提示", message);
        // The stored email is updated as soon as success is shown, and is cleared when unbinding,
        // even if the dialog is never confirmed.
        accountStore.setEmail(unbindMode ? "" : email);
        // Replaces DismissListener, so confirming this message finishes the screen instead of only
        // closing the dialog.
        messageDialog.setCallback(new LoadingDialog.OnConfirmListener() {
            @Override
            public void onClick(Dialog dialog, boolean isOK) {
                if(unbindMode){
                    email = "";
                }

                Intent intent = new Intent();
                // The caller receives the new address, or an empty string after an unbind.
                intent.putExtra("email",email);
                setResult(RESULT_OK,intent);

                finish();


            }
        });

    }
    /**
     * A static handler holding only a weak reference, so pending messages do not keep a finished
     * activity alive.
     */
    static class ResultHandler extends Handler {
        private WeakReference<BandemailActivity> activityRef;

        ResultHandler(BandemailActivity _parentActivity) {
            super();
            activityRef = new WeakReference(_parentActivity);
        }

        public void clearActivity() {
            activityRef.clear();
        }
        @Override
        public void handleMessage(Message msg) {
            BandemailActivity activity = activityRef.get();
            // After clearActivity or garbage collection, any late messages are ignored.
            if (activity == null) return;

            if (msg.what == REQ_VERIFICATION_CODE) {
                activity.messageDialog.showMessage("提示", "验证码发送成功！请查收。");

            } else if(msg.what == RST_FAIL) {
                activity.messageDialog.showMessage("提示", "网络异常，请稍后再试！");

            }
            else if(msg.what == RST_OK) {

                activity.showMessageAndFinish((String)msg.obj);

            } else if(msg.what == RST_VC_NG){
                activity.messageDialog.showMessage("提示", "验证码输入有误！");
            }else if(msg.what == RST_VC_SYN){
                activity.updateSendButton(((Integer)msg.obj).intValue());
            }
        }
    }
    /**
     * A value of 0 restores the enabled look and label; any other value shows the disabled look
     * with the seconds left, for example "(29)".
     */
    private void updateSendButton(int max){
        if(max == 0){
            sendcode.setBackground(getDrawable(R.drawable.button_selector));
            sendcode.setText("获取验证码");
        }else{
            sendcode.setBackground(getDrawable(R.drawable.button_selector_non));
            sendcode.setText("重新获取("+max+")");
        }
    }
}
