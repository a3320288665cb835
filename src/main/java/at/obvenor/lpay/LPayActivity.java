/*
 * Lets the user pick a recharge amount and a payment method, asks the backend for an order, and
 * hands that order to either the Alipay SDK or a WeChat pay activity. Clicks run on the main
 * thread. Backend requests and the blocking Alipay call are queued on a single-thread executor,
 * and their outcomes come back as Messages to one Handler, which shows toasts, starts payment, or
 * closes the screen with RESULT_OK. The fields amount and payType hold the current choice; the
 * click handlers and checkbox listeners set them, and onClickSurePay reads them. The executor is
 * created in onCreate and shut down in onDestroy.
 */
package at.obvenor.lpay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.config.EnvConfig;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.wxapi.WXPayEntryActivity;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class LPayActivity extends LBasePayActivity {
    /**
     * Message.what codes read by handler. The value 0 is also posted, for network failures, so
     * these codes start at 1 to stay distinct from it.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static final int ALIPAY_PAY = 3;
    private static final int WECHAT_PAY = 4;
    private static final int MESSAGE_CODE3  = 5;
    /**
     * The values payType can hold; onClickSurePay and uncheckPayType switch on them.
     */
    private static final int PAY_TYPE_ALIPAY = 0;
    private static final int PAY_TYPE_WECHAT = 1;
    private final int defaultPayType = PAY_TYPE_ALIPAY;

    private ExecutorService executor;
    private LoadingDialog2 loadingDialog;

    /**
     * Filled from shared preferences in initUserAndExecutor, and stays empty if no name was saved.
     * Both recharge requests send it as the "username" parameter.
     */
    private String userName = "";

    /**
     * Decides which checkbox starts checked in findPayViews. It must be one of the
     * PAY_TYPE constants, or neither box starts checked.
     */
    private int payType = PAY_TYPE_WECHAT;
    /**
     * The chosen package. onClickRechargeSuit sets it to 6, 18, 30, 60, 108 or 218, and it holds 6
     * until the user taps a package.
     */
    private int amount = 6;

    // pay
    private RelativeLayout aliPayLayout;
    private CheckBox aliPayCheckBox;

    private RelativeLayout weChatPayLayout;
    private CheckBox weChatPayCheckBox;

    private TextView recharge6Tv;
    private TextView gift5Tv;
    private TextView recharge18Tv;
    private TextView gift12Tv;
    private TextView recharge30Tv;
    private TextView gift27Tv;
    private TextView recharge60Tv;
    private LinearLayout recharge60Line;
    private TextView recharge108Tv;
    private LinearLayout recharge108Line;
    private TextView recharge218Tv;
    private LinearLayout recharge218Line;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(LPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Any status other than 9000, cancellation included, lands here and keeps
                        // the activity open, so the user can pay again.
                        Toast.makeText(LPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                case WECHAT_PAY: {
                    // The JSON form of the server's data object, built in rechargeWeChat. Its
                    // outcome comes back in onActivityResult.
                    String orderInfo = (String) msg.obj;
                    launchWxPay(orderInfo);
                    break;
                }
                case ALIPAY_PAY: {
                    // hide the dialog
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    String orderInfo = (String) msg.obj;
                    payByAlipay(orderInfo);
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(LPayActivity.this,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(LPayActivity.this,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                case MESSAGE_CODE3:
                    // The server's "message" text, posted when a recharge response has a nonzero
                    // code.
                    String text = (String) msg.obj;
                    ToastUtil.showToast(LPayActivity.this, text, Toast.LENGTH_SHORT);
                    break;
                // A network failure from the WeChat or Alipay request, with the status code in arg1 and the
                // Throwable in obj.
                case 0:
                    ApiUrls.showNetworkError(LPayActivity.this, msg.arg1, (Throwable) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Request code 0 is the value onActivityResult checks for.
     */
    private void launchWxPay(String payReqJson) {
        Intent i = new Intent(this, WXPayEntryActivity.class);
        i.putExtra("payReqJson", payReqJson);
        startActivityForResult(i, 0);
    }

    private void payByAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(LPayActivity.this);
                // payV2 blocks until the Alipay flow ends, which is why it runs on the executor
                // and not on the main thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The result goes back through the handler so the toast and finish() run on the
                // main thread.
                handler.sendMessage(msg);
            }
        };

        // The executor has one thread, so this task waits behind any recharge request still being
        // queued.
        executor.execute(payRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 沙箱模式
        if (EnvConfig.env == 0) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // setStatusBarColor only takes effect when this flag is set on the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.rgb(255, 255, 255));
        setContentView(R.layout.activity_l_pay);
        // Must run before any click can arrive, because both recharge paths use the executor and
        // userName.
        initUserAndExecutor();

        // Needs to come after setContentView, or findViewById finds nothing.
        findPayViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (executor != null) {
            // shutdownNow interrupts the running task and drops queued ones, so no request or
            // payment starts after the screen is gone.
            executor.shutdownNow();
        }
    }

    // Binds the views and wires up the pay type selection.
    private void findPayViews() {
        aliPayLayout = (RelativeLayout) findViewById(R.id.ali_pay_rl);
        aliPayCheckBox = (CheckBox) findViewById(R.id.ali_pay_cb);
        weChatPayLayout = (RelativeLayout) findViewById(R.id.weichat_pay_rl);
        weChatPayCheckBox = (CheckBox) findViewById(R.id.wechat_pay_cb);

        recharge6Tv = (TextView) findViewById(R.id.recharge_6_tv);
        recharge18Tv = (TextView) findViewById(R.id.recharge_18_tv);
        recharge30Tv = (TextView) findViewById(R.id.recharge_30_tv);
        recharge60Tv = (TextView) findViewById(R.id.recharge_60_tv);
        recharge108Tv = (TextView) findViewById(R.id.recharge_108_tv);
        recharge218Tv = (TextView) findViewById(R.id.recharge_218_tv);

        recharge60Line = (LinearLayout) findViewById(R.id.recharge_60_line);
        recharge108Line = (LinearLayout) findViewById(R.id.recharge_108_line);
        recharge218Line = (LinearLayout) findViewById(R.id.recharge_218_line);

        gift5Tv = (TextView) findViewById(R.id.gift_5_tv);
        gift12Tv = (TextView) findViewById(R.id.gift_12_tv);
        gift27Tv = (TextView) findViewById(R.id.gift_27_tv);

        // The box is checked before any listener is attached, so this initial state fires no
        // listener.
        switch (payType) {
            case PAY_TYPE_ALIPAY:
                aliPayCheckBox.setChecked(true);
                break;
            case PAY_TYPE_WECHAT:
                weChatPayCheckBox.setChecked(true);
                break;
        }

        aliPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox, which runs its change listener just as a
                // direct tap would.
                aliPayCheckBox.performClick();
            }
        });

        weChatPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weChatPayCheckBox.performClick();
            }
        });

        aliPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two boxes behave as a radio pair. The new payType is stored before the old
                // box is unchecked, so the old box's listener sees it is no longer current and
                // lets itself go off. For example, with WeChat selected, tapping Alipay sets
                // payType to 0 and unchecks WeChat, whose listener finds payType != 1 and does
                // nothing. Tapping the box that is already selected re-checks it, so one method
                // always stays chosen.
                if (isChecked) {
                    int oldPayType = payType;
                    payType = PAY_TYPE_ALIPAY;
                    uncheckPayType(oldPayType);
                } else if (payType == PAY_TYPE_ALIPAY) {
                    buttonView.setChecked(true);
                }
            }
        });

        weChatPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int oldPayType = payType;
                    payType = PAY_TYPE_WECHAT;
                    uncheckPayType(oldPayType);
                } else if (payType == PAY_TYPE_WECHAT) {
                    buttonView.setChecked(true);
                }
            }
        });
    }

    /**
     * The parameter hides the field: it is the old pay type passed in by the listeners, not the
     * current one.
     */
    private void uncheckPayType(int payType) {
        switch (payType) {
            case PAY_TYPE_ALIPAY:
                aliPayCheckBox.setChecked(false);
                break;
            case PAY_TYPE_WECHAT:
                weChatPayCheckBox.setChecked(false);
                break;
        }
    }

    // Loads the saved user name and creates the worker executor.
    private void initUserAndExecutor() {
        // Reads the private preferences file "at.obvenor", with an empty default when the key is
        // missing.
        SharedPreferences sp = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = sp.getString("userName", "");

        // One thread keeps the recharge requests and the Alipay calls in submission order, one at
        // a time.
        executor = Executors.newSingleThreadExecutor();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickSurePay(View view) {
        // this.amount is an int, so the string is never empty and always parses. For the default
        // of 6, 6.0 is not below 0.01, so the tip stays please_enter_amount.
        String amount = String.valueOf(this.amount);
        String amountErrorTip = getString(R.string.please_enter_amount);

        try {
            if (Double.valueOf(amount) < 0.01) {
                amountErrorTip = getString(R.string.too_small_amount);
            }
        } catch (Exception e) {
            amountErrorTip = getString(R.string.too_small_amount);
        }

        // The dialog opens only when the tip was switched to too_small_amount or the string is
        // empty. The please_enter_amount tip by itself lets payment go ahead.
        if (TextUtils.isEmpty(amount) || amountErrorTip.equals(getString(R.string.too_small_amount))) {
            MessageDialog dialog = new MessageDialog(this, R.style.Theme_Dialog_Translucent_NoTitle_Custom, amountErrorTip,
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dlg, boolean confirm) {
                            // Both buttons just close the dialog, and the user stays on this
                            // screen.
                            if (confirm) {
                                dlg.dismiss();
                            } else {
                                dlg.dismiss();
                            }
                        }
                    }, R.layout.ning_message_dialog);
            dialog.setConfirmText(getString(R.string.sure_btn)).show();
            return;
        }

        // A payType matching neither case does nothing.
        switch (payType) {
            case PAY_TYPE_WECHAT:
                rechargeWeChat(amount);
                break;
            case PAY_TYPE_ALIPAY:
                rechargeAlipay(amount);
                break;
        }
    }

    private void rechargeWeChat(final String amount) {
        // The dialog shows before the request is queued. The callbacks below dismiss it once the
        // request finishes.
        loadingDialog = new LoadingDialog2(this, getString(R.string.please_wait));
        loadingDialog.show();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("wxpay/recharge");
                RequestParams params = new RequestParams();
                params.put("username", userName);
                params.put("amount", amount);
                AuthHttpClient httpClient = new AuthHttpClient();
                // The runnable only starts the request. The outcome arrives through these
                // callbacks, which report to the handler.
                httpClient.request(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);
                        // On the WeChat path the dialog is dismissed on any response, before the
                        // body is parsed.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        String responseStr = new String(bytes);
                        Gson gson = new Gson();
                        Map<String, Object> responseMap = (Map<String, Object>) gson.fromJson(responseStr, Map.class);
                        // Gson reads untyped JSON numbers as Double, hence the cast to double.
                        // Code 0 means the server made an order.
                        if ((double) responseMap.get("code") == 0) {
                            Map<String, Object> data = (Map<String, Object>) responseMap.get("data");
                            // data is turned back into a JSON string, because launchWxPay passes
                            // it on as the "payReqJson" extra.
                            String orderInfo = gson.toJson(data);
                            handler.sendMessage(Message.obtain(handler, WECHAT_PAY, orderInfo));
                        } else {
                            String message = responseMap.get("message").toString();
                            handler.sendMessage(Message.obtain(handler, MESSAGE_CODE3, message));
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // Posted as what 0, with the HTTP status in arg1 and the Throwable in obj,
                        // which is the shape handler's case 0 expects.
                        handler.sendMessage(Message.obtain(handler, 0, i, 0, throwable));
                    }
                });
            }
        });

    }

    /**
     * Like rechargeWeChat, but it calls "alipay/recharge" and forwards only data.orderInfo. When
     * code is 0 the dialog stays up until the handler's ALIPAY_PAY case dismisses it.
     */
    private void rechargeAlipay(final String amount) {
        loadingDialog = new LoadingDialog2(this, getString(R.string.please_wait));
        loadingDialog.show();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("alipay/recharge");
                RequestParams params = new RequestParams();
                params.put("username", userName);
                params.put("amount", amount);
                AuthHttpClient httpClient = new AuthHttpClient();
                httpClient.request(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);
                        String responseStr = new String(bytes);
                        Gson gson = new Gson();
                        Map<String, Object> responseMap = (Map<String, Object>) gson.fromJson(responseStr, Map.class);
                        if ((double) responseMap.get("code") == 0) {
                            Map<String, Object> data = (Map<String, Object>) responseMap.get("data");
                            // The string in orderInfo is passed unchanged to payByAlipay as the
                            // order for payV2.
                            String orderInfo = data.get("orderInfo").toString();
                            handler.sendMessage(Message.obtain(handler, ALIPAY_PAY, orderInfo));
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            String message = responseMap.get("message").toString();
                            handler.sendMessage(Message.obtain(handler, MESSAGE_CODE3, message));
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        handler.sendMessage(Message.obtain(handler, 0, i, 0, throwable));
                    }
                });
            }
        });

    }

    /**
     * Clears every package's highlight, then highlights the tapped one and stores its amount. For
     * 6, 18 and 30 the tapped view is the amount TextView itself. For 60, 108 and 218 it is the
     * row container, and both texts in the row turn red: 60 goes with gift5Tv, 108 with gift12Tv,
     * 218 with gift27Tv. An id outside the switch leaves everything unhighlighted and amount
     * unchanged.
     */
    public void onClickRechargeSuit(View view) {
        resetSuitStyles();

        switch (view.getId()) {
            case R.id.recharge_6_tv:
                amount = 6;
                view.setBackgroundResource(R.drawable.vip_pay_bg_red);
                recharge6Tv.setTextColor(Color.rgb(246, 61, 57));
                break;

            case R.id.recharge_30_tv:
                amount = 30;
                view.setBackgroundResource(R.drawable.vip_pay_bg_red);
                recharge30Tv.setTextColor(Color.rgb(246, 61, 57));
                break;

            case R.id.recharge_18_tv:
                amount = 18;
                view.setBackgroundResource(R.drawable.vip_pay_bg_red);
                recharge18Tv.setTextColor(Color.rgb(246, 61, 57));
                break;

            case R.id.recharge_60_line:
                amount = 60;
                view.setBackgroundResource(R.drawable.vip_pay_bg_red);
                recharge60Tv.setTextColor(Color.rgb(246, 61, 57));
                gift5Tv.setTextColor(Color.rgb(246, 61, 57));
                break;

            case R.id.recharge_108_line:
                amount = 108;
                view.setBackgroundResource(R.drawable.vip_pay_bg_red);
                recharge108Tv.setTextColor(Color.rgb(246, 61, 57));
                gift12Tv.setTextColor(Color.rgb(246, 61, 57));
                break;

            case R.id.recharge_218_line:
                amount = 218;
                view.setBackgroundResource(R.drawable.vip_pay_bg_red);
                recharge218Tv.setTextColor(Color.rgb(246, 61, 57));
                gift27Tv.setTextColor(Color.rgb(246, 61, 57));
                break;
        }
    }

    /**
     * The unselected look: amount texts in rgb(51,51,51), gift texts in the lighter
     * rgb(102,102,102), and the plain vip_pay_bg background.
     */
    private void resetSuitStyles() {
        recharge6Tv.setBackgroundResource(R.drawable.vip_pay_bg);
        recharge6Tv.setTextColor(Color.rgb(51, 51, 51));
        recharge18Tv.setBackgroundResource(R.drawable.vip_pay_bg);
        recharge18Tv.setTextColor(Color.rgb(51, 51, 51));
        recharge30Tv.setBackgroundResource(R.drawable.vip_pay_bg);
        recharge30Tv.setTextColor(Color.rgb(51, 51, 51));

        recharge60Line.setBackgroundResource(R.drawable.vip_pay_bg);
        recharge60Tv.setTextColor(Color.rgb(51, 51, 51));
        gift5Tv.setTextColor(Color.rgb(102, 102, 102));
        recharge108Line.setBackgroundResource(R.drawable.vip_pay_bg);
        recharge108Tv.setTextColor(Color.rgb(51, 51, 51));
        gift12Tv.setTextColor(Color.rgb(102, 102, 102));
        recharge218Line.setBackgroundResource(R.drawable.vip_pay_bg);
        recharge218Tv.setTextColor(Color.rgb(51, 51, 51));
        gift27Tv.setTextColor(Color.rgb(102, 102, 102));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 comes from launchWxPay. The WeChat activity reports its outcome in the
        // "resultCode" extra, which reads as -1 when absent.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                // Any value other than 0 or -2, including the -1 default, does nothing and leaves
                // the screen open.
                switch (data.getIntExtra("resultCode", -1)) {
                    // WeChat pay succeeded
                    case 0:
                        ToastUtil.showToast(this, R.string.recharge_success, Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                        finish();
                        break;

                    // user cancelled the WeChat payment
                    case -2:
                        ToastUtil.showToast(this, R.string.cancel_recharge, Toast.LENGTH_SHORT);
                        break;
                }
            }
        }
    }
}
