/*
 * Lets the user pay either to renew an existing connection or to buy a new one, using Alipay,
 * WeChat Pay or the account balance. readIntentExtras fills the purchase fields, and initViews
 * makes three checkboxes act as one choice, stored in selectedPayType. onClickSurePay then starts
 * the matching pay method. Each pay method queues a server request on a single-thread executor,
 * and the request callbacks post numbered messages to handler. handler runs on the main thread and
 * shows a result, hands an Alipay order to the SDK or opens the WeChat payment screen. Balance and
 * WeChat success set RESULT_OK before finishing, while Alipay success finishes without setting a
 * result.
 */
package at.obvenor.lpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.config.EnvConfig;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.lpay.vipinfo.PayRecordUtil;
import at.obvenor.wxapi.WXPayEntryActivity;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;

public class LRefreshConnectActivity extends LBasePayActivity {
    private TextView titleView;
    private TextView describeView;
    private TextView amountView;
    /**
     * Each row layout forwards its clicks to the checkbox inside it, so tapping anywhere on a row
     * selects that payment method.
     */
    private RelativeLayout remainingPayLayout, aliPayLayout, weichatPayLayout;
    private CheckBox remainingPayCheckBox, aliPayCheckBox, weichatCheckBox;

    private final int unusedCode = 0;

    /**
     * Must stay 0, 1 or 2: the switch in initViews, uncheckPayType and onClickSurePay
     * each handle only these three values.
     */
    private int selectedPayType = 2;       //0-支付宝 1-微信 2-余额

    /**
     * Overwritten in readIntentExtras. "typeRefresh" sends username and bindingId as form
     * parameters, and any other value posts connectInfoJson as a JSON body.
     */
    private String purchaseType = "typeRefresh";      //typeConnect-购买连接 typeRefresh-续费连接
    /**
     * A new dialog is created by each pay method and dismissed by that request's success or
     * failure callback.
     */
    LoadingDialog2 progressDialog;
    private String userName = "";
    /**
     * Only read on the typeRefresh path of the pay methods.
     */
    String bindingId = "";    //续费的连接id
    /**
     * Sent as the raw request body on every non-refresh path; its byte length also becomes the
     * entity's content length.
     */
    String connectInfoJson = "";    //购买的连接json
    String reason = "";    //购买连接的用途
    /**
     * A single thread, so request tasks and the blocking Alipay call run one at a time in the
     * order they were queued. It is created in initViews and shut down in onDestroy.
     */
    ExecutorService executor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Alipay environment is switched to sandbox before anything else runs, and only when
        // envMode is 0.
        if (EnvConfig.envMode == 0) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }

        super.onCreate(savedInstanceState);

        // setStatusBarColor only takes effect when the window draws system bar backgrounds, so
        // this flag has to be added first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.rgb(255,255,255));

        setContentView(R.layout.activity_refresh_connect);

        // Must run before initViews, which reads purchaseType and reason. The caller
        // has to pass purchaseType: without the extra it becomes null and every
        // purchaseType.equals call throws.
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops queued ones, so no further pay step
        // starts after the activity is destroyed.
        if(executor != null)
            executor.shutdownNow();
    }

    private void readIntentExtras() {
        // Values come from the private "at.obvenor" preferences file; a missing userName becomes
        // an empty string.
        SharedPreferences s = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        // userName is read here because it is needed later for request parameters and for
        // PayRecordUtil.queryUserProperty.
        userName = s.getString("userName", "");

        Intent intent = getIntent();
        //接收从其他activity传过来的数据
        bindingId = intent.getStringExtra("bindingID");
        purchaseType = intent.getStringExtra("purchaseType");
        connectInfoJson = intent.getStringExtra("connectInfoJson");
        reason = intent.getStringExtra("reason");
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_tv);
        describeView = (TextView) findViewById(R.id.describe_tv);
        amountView = (TextView) findViewById(R.id.amount_tv);

        String remainCount = AppPrefs.getUserRemainCount(this);
        // The count is placed between two string resources. For a count of "3", the text is
        // connect_number, then 3, then has_remain.
        amountView.setText(getString(R.string.connect_number) + remainCount + getString(R.string.has_remain));

        remainingPayLayout = (RelativeLayout) findViewById(R.id.remaining_pay_rl);
        remainingPayCheckBox = (CheckBox) findViewById(R.id.remaining_pay_cb);

        aliPayLayout = (RelativeLayout) findViewById(R.id.ali_pay_rl);
        aliPayCheckBox = (CheckBox) findViewById(R.id.ali_pay_cb);

        weichatPayLayout = (RelativeLayout) findViewById(R.id.weichat_pay_rl);
        weichatCheckBox = (CheckBox) findViewById(R.id.weichat_pay_cb);

        // The executor has to exist before any pay method runs, because each of them calls
        // executor.execute.
        executor = Executors.newSingleThreadExecutor();

        // Only "typeConnect" changes the title and shows the purpose text; a refresh keeps the
        // title set by the layout.
        if (purchaseType.equals("typeConnect")) {
            titleView.setText(R.string.purchase_connect);
            describeView.setText(reason);
        }

        // The default box is checked before the listeners are attached, so this setChecked fires
        // no listener and does not call uncheckPayType.
        switch (selectedPayType) {
            case 0:
                aliPayCheckBox.setChecked(true);
                break;
            case 1:
                weichatCheckBox.setChecked(true);
                break;
            case 2:
                remainingPayCheckBox.setChecked(true);
                break;
        }

        aliPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and fires its OnCheckedChangeListener, just as
                // a direct tap on the box would.
                aliPayCheckBox.performClick();
            }
        });

        weichatPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weichatCheckBox.performClick();
            }
        });

        remainingPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remainingPayCheckBox.performClick();
            }
        });

        aliPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: with balance (2) selected, a tap on Alipay runs this with true. payType
                // becomes 2, selectedPayType becomes 0, and the balance box is unchecked. Its
                // listener then sees false while selectedPayType is 0, so it leaves the balance
                // box unchecked.
                if (isChecked) {
                    int payType = selectedPayType;
                    // selectedPayType has to be updated before uncheckPayType. Otherwise the old
                    // box's listener would still match selectedPayType and check itself again.
                    selectedPayType = 0;//支付宝
                    uncheckPayType(payType);
                } else if (selectedPayType == 0) {
                    buttonView.setChecked(true);    //这一项默认被选中，不能置入未选择状态
                }
            }
        });

        weichatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the Alipay box: record the previous choice, switch to WeChat,
                // then uncheck the previous box.
                if (isChecked) {
                    int payType = selectedPayType;
                    selectedPayType = 1;//微信
                    uncheckPayType(payType);
                } else if (selectedPayType == 1) {
                    buttonView.setChecked(true);
                }
            }
        });

        remainingPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern for the balance box; balance is also the initial choice set in
                // initViews.
                if (isChecked) {
                    int payType = selectedPayType;
                    selectedPayType = 2;//钱包
                    uncheckPayType(payType);
                } else if (selectedPayType == 2) {
                    buttonView.setChecked(true);
                }
            }
        });
    }

    //遍历单选按钮
    private void uncheckPayType(int payType) {
        // Unchecking a box fires that box's own listener with false. By then selectedPayType
        // already holds the new choice, so the box stays unchecked.
        switch (payType) {
            case 0:
                aliPayCheckBox.setChecked(false);
                break;
            case 1:
                weichatCheckBox.setChecked(false);
                break;
            case 2:
                remainingPayCheckBox.setChecked(false);
                break;
        }
    }

    public void onClickBack(View v) {
        // The View parameter is not used; the method only delegates to the normal back behaviour.
        onBackPressed();
    }

    //确定按钮
    public void onClickSurePay(View v) {
        // Alipay and WeChat start their requests at once. Only balance payment first asks for
        // confirmation.
        switch (selectedPayType) {
            case 0:
                payWithAlipay();
                break;
            case 1:
                payWithWeChat();
                break;
            case 2:
                // The lambda passes the dialog and the user's choice to onPayConfirm, which
                // decides whether to charge the balance.
                MessageDialog messageDialog = new MessageDialog(this,
                        R.style.Prompt_dialog, getString(R.string.payConfirmPrompt),
                        (dialog, confirm) -> onPayConfirm(dialog, confirm), R.layout.dialog_message_common);
                messageDialog.setConfirmText("确定");
                messageDialog.setCancelText("取消");
                messageDialog.show();

                break;
        }
    }

    /**
     * The dialog is dismissed whether or not the user confirmed; payWithBalance runs only when
     * confirm is true.
     */
    private void onPayConfirm(Dialog dialog, boolean confirm) {
        if (confirm) {     //确定
            payWithBalance();
        }
        dialog.dismiss();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //网络错误
                    // arg1 carries the HTTP status code and obj carries the Throwable taken from
                    // the failure callback.
                    ApiUrls.showNetworkError(LRefreshConnectActivity.this, msg.arg1, (Throwable) msg.obj);
                    break;
                case 1: {
                    // msg.obj is the map returned by payV2. Only resultStatus "9000" counts as
                    // success and closes the screen; any other status keeps the user here to try
                    // again.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parse();
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(LRefreshConnectActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(LRefreshConnectActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2: {
                    // Success needs both resultStatus "9000" and resultCode "200"; the auth code
                    // is shown in both toasts.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(LRefreshConnectActivity.this, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LRefreshConnectActivity.this, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 3://支付宝支付
                    // Despite the variable name, obj here is the orderInfo string taken from the
                    // server's data object.
                    String errorCode = (String) msg.obj;
                    payAlipayOrder(errorCode);
                    break;
                case 4://微信支付
                    // obj is the server's data object, serialized back to a JSON string.
                    launchWxPay((String) msg.obj);
                    break;
                case 6://余额支付成功
                    // The user property query runs before finishing. setResult(RESULT_OK) tells
                    // the calling activity that the payment went through.
                    PayRecordUtil.queryUserProperty(LRefreshConnectActivity.this, userName);

                    ToastUtil.showToast(LRefreshConnectActivity.this, R.string.pay_success, Toast.LENGTH_SHORT);
                    setResult(RESULT_OK);
                    finish();

                    break;
                case 7://返回错误信息提示
                    String info = (String) msg.obj;

                    ToastUtil.showToast(LRefreshConnectActivity.this, info, Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    //余额支付
    private void payWithBalance() {
        // The loading dialog is shown on the main thread before the request is queued; the
        // callbacks below dismiss it.
        progressDialog = new LoadingDialog2(this, getString(R.string.Uploading));
        progressDialog.show();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("balance/refreshLink");
                RequestParams params = new RequestParams();

                AuthHttpClient authHttpClient = new AuthHttpClient();
                // Renewal sends form parameters to balance/refreshLink. A new purchase switches
                // the URL to balance/link? and posts connectInfoJson instead.
                if (purchaseType.equals("typeRefresh")) {
                    params.put("username", userName);
                    params.put("bindingID", bindingId);

                    authHttpClient.requestWithParams(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            super.onSuccess(statusCode, headers, bytes);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            // Gson parses JSON numbers inside a plain Map as Double, so "code" is
                            // cast to Double and compared with 0. A code of 0 means success.
                            String jsonStr = new String(bytes);
                            Gson gson = new Gson();
                            Map res = gson.fromJson(jsonStr, Map.class);
                            if ((Double) res.get("code") == 0) {
                                handler.sendEmptyMessage(6);
                            } else {
                                // Any non-zero code is shown to the user as the server's "message"
                                // text through message 7.
                                String info = res.get("message").toString();
                                handler.sendMessage(Message.obtain(handler, 7, info));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(statusCode, headers, bytes, throwable);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            // The failure path packs the status code into arg1 and the throwable
                            // into obj, which is what case 0 of handler reads.
                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, throwable));
                        }
                    });
                } else {
                    // Same request flow as the refresh branch, but the body is the connection JSON
                    // sent as application/json.
                    url = ApiUrls.getPayUrl("balance/link?");

                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(connectInfoJson.getBytes());
                    // The content length is taken from the encoded bytes, not from the string
                    // length, so it matches the body even for multibyte characters.
                    InputStreamEntity inputEntity = new InputStreamEntity(arrayInputStream, connectInfoJson.getBytes().length);
                    authHttpClient.requestWithEntity(LRefreshConnectActivity.this, url, inputEntity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            super.onSuccess(statusCode, headers, bytes);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            String jsonStr = new String(bytes);
                            Gson gson = new Gson();
                            Map res = gson.fromJson(jsonStr, Map.class);
                            if ((Double) res.get("code") == 0) {
                                handler.sendEmptyMessage(6);
                            } else {
                                String info = res.get("message").toString();
                                handler.sendMessage(Message.obtain(handler, 7, info));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(statusCode, headers, bytes, throwable);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, throwable));
                        }
                    });
                }
            }
        });
    }

    private void payWithAlipay() {
        if (TextUtils.isEmpty("YOUR_ALIPAY_APP_ID") || (TextUtils.isEmpty("YOUR_ALIPAY_PRIVATE_KEY") && TextUtils.isEmpty(""))) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要配置APPID | RSA_PRIVATE")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            finish();
                        }
                    }).show();
            return;
        }

        // The Alipay flow has two stages: this request fetches a signed orderInfo from the server,
        // then payAlipayOrder passes it to the Alipay SDK.
        progressDialog = new LoadingDialog2(this, getString(R.string.Uploading));
        progressDialog.show();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                RequestParams params = new RequestParams();

                AuthHttpClient authHttpClient = new AuthHttpClient();
                if (purchaseType.equals("typeRefresh")) {
                    // The Alipay URL is chosen per branch: alipay/refreshLink for renewal,
                    // alipay/link? for a new connection.
                    url = ApiUrls.getPayUrl("alipay/refreshLink");

                    params.put("username", userName);
                    params.put("bindingID", bindingId);

                    authHttpClient.requestWithParams(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            super.onSuccess(statusCode, headers, bytes);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            String jsonStr = new String(bytes);
                            Gson gson = new Gson();
                            Map res = gson.fromJson(jsonStr, Map.class);
                            if ((Double) res.get("code") == 0) {
                                // On success the order string is read from data.orderInfo and
                                // posted as message 3. handler then calls payAlipayOrder on the
                                // main thread.
                                Map data = (Map) res.get("data");
                                String content = data.get("orderInfo").toString();

                                handler.sendMessage(Message.obtain(handler, 3, content));
                            } else {
                                String info = res.get("message").toString();
                                handler.sendMessage(Message.obtain(handler, 7, info));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(statusCode, headers, bytes, throwable);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, throwable));
                        }
                    });
                } else {
                    // A new purchase posts connectInfoJson as the body; the response is handled
                    // exactly as in the refresh branch.
                    url = ApiUrls.getPayUrl("alipay/link?");

                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(connectInfoJson.getBytes());
                    InputStreamEntity inputEntity = new InputStreamEntity(arrayInputStream, connectInfoJson.getBytes().length);
                    authHttpClient.requestWithEntity(LRefreshConnectActivity.this, url, inputEntity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            super.onSuccess(statusCode, headers, bytes);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            String jsonStr = new String(bytes);
                            Gson gson = new Gson();
                            Map res = gson.fromJson(jsonStr, Map.class);
                            if ((Double) res.get("code") == 0) {
                                Map data = (Map) res.get("data");
                                String content = data.get("orderInfo").toString();

                                handler.sendMessage(Message.obtain(handler, 3, content));
                            } else {
                                String info = res.get("message").toString();
                                handler.sendMessage(Message.obtain(handler, 7, info));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(statusCode, headers, bytes, throwable);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, throwable));
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from handler case 3 with the orderInfo text fetched by payWithAlipay.
     */
    private void payAlipayOrder(String content) {
        final String orderInfo = content;   // 订单信息

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(LRefreshConnectActivity.this);
                // payV2 blocks until the Alipay flow ends, so it runs on the executor and not on
                // the main thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // The result map goes back to the main thread as message 1, where PayResult
                // decides between success and failure.
                handler.sendMessage(msg);
            }
        };

        executor.execute(payRunnable);
    }

    private void payWithWeChat() {
        progressDialog = new LoadingDialog2(this, getString(R.string.Uploading));
        progressDialog.show();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This refresh URL is kept for renewal and replaced with wxpay/link? in the
                // new-purchase branch.
                String url = ApiUrls.getPayUrl("wxpay/refreshLink");
                RequestParams params = new RequestParams();

                AuthHttpClient authHttpClient = new AuthHttpClient();
                if (purchaseType.equals("typeRefresh")) {
                    params.put("username", userName);
                    params.put("bindingID", bindingId);

                    authHttpClient.requestWithParams(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            super.onSuccess(statusCode, headers, bytes);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            String jsonStr = new String(bytes);
                            Gson gson = new Gson();
                            Map res = gson.fromJson(jsonStr, Map.class);
                            if ((Double) res.get("code") == 0) {
                                // The whole data object is turned back into a JSON string and
                                // posted as message 4 for launchWxPay.
                                String content = gson.toJson((Map) res.get("data"));
                                handler.sendMessage(Message.obtain(handler, 4, content));
                            } else {
                                String info = res.get("message").toString();
                                handler.sendMessage(Message.obtain(handler, 7, info));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(statusCode, headers, bytes, throwable);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, throwable));
                        }
                    });
                } else {
                    url = ApiUrls.getPayUrl("wxpay/link?");

                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(connectInfoJson.getBytes());
                    InputStreamEntity inputEntity = new InputStreamEntity(arrayInputStream, connectInfoJson.getBytes().length);
                    authHttpClient.requestWithEntity(LRefreshConnectActivity.this, url, inputEntity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            super.onSuccess(statusCode, headers, bytes);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            String jsonStr = new String(bytes);
                            Gson gson = new Gson();
                            Map res = gson.fromJson(jsonStr, Map.class);
                            if ((Double) res.get("code") == 0) {
                                String content = gson.toJson((Map) res.get("data"));
                                handler.sendMessage(Message.obtain(handler, 4, content));
                            } else {
                                String info = res.get("message").toString();
                                handler.sendMessage(Message.obtain(handler, 7, info));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            super.onFailure(statusCode, headers, bytes, throwable);

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, throwable));
                        }
                    });
                }
            }
        });
    }

    private void launchWxPay(String content) {
        Intent intent = new Intent(this, WXPayEntryActivity.class);
        // WXPayEntryActivity receives the server's payment data under the key "payReqJson".
        intent.putExtra("payReqJson", content);

        // Request code 0 is the value onActivityResult checks to recognise the WeChat payment
        // result.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return with data counts; a cancelled or failed return from
        // WXPayEntryActivity is ignored silently.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data == null) return;
                // A missing "resultCode" extra gives -1. Like any code other than 0 or -2, it
                // matches no case and nothing is shown.
                int recode = data.getIntExtra("resultCode", -1);
                switch (recode) {
                    case -2://用户取消
                        ToastUtil.showToast(LRefreshConnectActivity.this, R.string.pay_user_cancelled, Toast.LENGTH_SHORT);
                        break;
                    case 0://0 成功 展示成功页面
                        // Success follows the same steps as balance success: query the user
                        // property, toast, set RESULT_OK and finish.
                        PayRecordUtil.queryUserProperty(LRefreshConnectActivity.this, userName);

                        ToastUtil.showToast(LRefreshConnectActivity.this, R.string.pay_success, Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                        finish();

                        break;
                }
            }
        }
    }
}
