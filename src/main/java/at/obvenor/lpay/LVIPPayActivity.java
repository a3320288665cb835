/*
 * Shows the VIP payment screen, where a user picks a membership level, a length and a pay channel
 * (account balance, Alipay or WeChat), then pays through a backend order request. The intent's
 * payType, vipLevel and vipUpLevel set the starting mode: purchase, extension or upgrade.
 * LevelSelectListener can switch between extension and upgrade as other levels are tapped,
 * refreshing prices or fetching an upgrade fee. Network calls and the blocking Alipay call run on
 * one single-thread executor, and each server response and Alipay result is posted back as a
 * numbered message to payHandler, which updates views, opens the SDK or WeChat screen, or finishes
 * with a result. readIntent must run before initViews, because initViews reads the intent fields
 * and its simulated clicks can use the executor.
 */
package at.obvenor.lpay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.UWebActivity;
import at.obvenor.config.EnvConfig;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.lpay.vipinfo.PayRecordUtil;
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

public class LVIPPayActivity extends LBasePayActivity {

    private TextView titleTv;
    private LinearLayout primaryLine;
    private LinearLayout middleLine;
    private LinearLayout seniorLine;
    private TextView primaryTv;
    private TextView middleTv;
    private TextView seniorTv;
    /**
     * Row of 1-, 6- and 12-month choices; initViews and setPayType hide it in upgrade mode, where
     * only the supplement fee applies.
     */
    private LinearLayout purchaseTimeLine;
    private LinearLayout oneMonthLine;
    private LinearLayout sixMonthLine;
    private LinearLayout twelveMonthLine;
    private TextView price1Tv;
    private TextView price6Tv;
    private TextView price12Tv;
    private TextView originalPrice6Tv;
    private TextView originalPrice12Tv;
    /**
     * Row showing the upgrade fee returned by fetchUpgradeFee; it is visible only in upgrade mode.
     */
    private LinearLayout supplementPriceLine;
    private TextView supplementPriceTv;
    private RelativeLayout remainingPayRl;
    private RelativeLayout aliPayRl;
    private RelativeLayout weChatPayRl;
    private CheckBox remainingPayCheck;
    private CheckBox aliPayCheck;
    private CheckBox weChatPayCheck;
    private TextView balanceTv;
    /**
     * Single worker thread created in readIntent. It runs the fee lookup, the three pay requests,
     * the blocking Alipay call and the post-payment status sync one after another, so a long payV2
     * call delays any task queued behind it.
     */
    private ExecutorService executor;
    /**
     * Each request method replaces this, so the response callbacks and message 6 dismiss only the
     * newest dialog.
     */
    private LoadingDialog2 loadingDialog;

    /**
     * Values of selectedPayIndex for balance, Alipay and WeChat, in that order; they also pick the
     * checkbox in initViews and uncheckPayMode.
     */
    private final int noneIndex = 0;
    private final int oneIndex = 1;
    private final int twoIndex = 2;

    /**
     * Values of selectedLengthCode, which onCLickSurePay turns into the length strings "1", "6"
     * and "12".
     */
    private final int oneMonthCode = 4;
    private final int sixMonthCode = 5;
    private final int twelveMonthCode = 6;

    private final int maxLevel = 6;

    private final int lowestPrice = 30;
    private final int middlePrice = 50;

    /**
     * Base amounts passed to showPrices. The primary level halves the first two and the middle
     * level uses them as they are.
     */
    private final int oneMonthPriceBase = 12;
    private final int sixMonthPrice = 60;
    private final int twelveMonthPrice = 108;

    /**
     * Senior-level amounts for the 1-, 6- and 12-month rows, shown beside fixed originals of 150
     * and 300.
     */
    private final int extraPriceA = 25;
    private final int extraPriceB = 118;
    private final int seniorPrice = 208;

    /**
     * -1 means no level chosen yet. 0, 1 and 2 stand for the three rows and become level codes "1"
     * to "3" when paying. The value also lets LevelSelectListener ignore a repeat tap.
     */
    private int selectedLevel = -1;
    /**
     * Starts at oneMonthCode, so paying without touching a length row sends length "1".
     */
    private int selectedLengthCode = 4;
    /**
     * Read from shared preferences in readIntent; it is empty if nothing is stored there, and
     * every request sends it as username.
     */
    private String userName = "";

    /**
     * Defaults to 0, so balance payment is checked when the screen opens. The check listeners keep
     * it equal to the one checked box.
     */
    private int selectedPayIndex;
    /**
     * One of typePurchase, extendTime or typeLevelUp. It is set from the intent and changed later
     * by setPayType, so the request URL and the curPayMode result follow the latest mode, not the
     * starting one.
     */
    private String payType = "";
    /**
     * Current level from the intent, 0 when absent. It decides which level rows listen for taps
     * and which rows are grayed.
     */
    private int vipLevel;
    /**
     * Target level for upgrades. It comes from the intent, then LevelSelectListener sets it to 2
     * or 3 before fetchUpgradeFee, and requests send it as newLevel.
     */
    private int vipUpLevel;

    /**
     * Filled in onCLickSurePay just before a request is queued, and read by the request runnables
     * on the executor thread. A selection that matches no case keeps the previous value, which is
     * empty at first.
     */
    String vipLevelCode = "";
    String lengthCode = "";

    /**
     * Created while the activity is constructed, so it handles messages on the main thread;
     * background work posts here to touch views. Codes: 1 Alipay pay result, 2 authorization
     * result, 3 order string for the Alipay SDK, 4 WeChat request JSON, 5 balance payment done, 6
     * network failure with the status in arg1, 7 upgrade fee, 9 server message to show.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj is the map that payV2 returned in startAlipaySdk. Only result status
                    // "9000" counts as a completed payment; any other status shows the failure
                    // toast.
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parse();
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        onPaySuccess();
                    } else {
                        Toast.makeText(LVIPPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    String resultCode = authResult.getResultCode();
                    // resultStatus 为“9000”且 resultCode 为“200”代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(resultCode, "200")) {
                        Toast.makeText(LVIPPayActivity.this, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(LVIPPayActivity.this, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    // Hands the server's orderInfo to startAlipaySdk, which runs the blocking SDK
                    // call back on the executor.
                    startAlipaySdk((String) msg.obj);
                    break;
                case 4:
                    launchWeChatPay((String) msg.obj);
                    break;
                case 5:
                    onPaySuccess();
                    break;
                case 6:
                    // The three pay requests do not dismiss the dialog in their failure callbacks,
                    // so it is closed here before the error is shown.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ApiUrls.showNetworkError(LVIPPayActivity.this, msg.arg1, (Throwable) msg.obj);
                    break;
                case 7:
                    // msg.obj is the boxed Double from fetchUpgradeFee, and concatenating a double
                    // always shows a decimal: a body of "20" displays "¥20.0".
                    supplementPriceTv.setText("¥" + (double) msg.obj);
                    break;
                case 9:
                    ToastUtil.showToast(LVIPPayActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Switches the Alipay SDK to its sandbox before any view or payment is set up, when
        // EnvConfig.env is 0.
        if (EnvConfig.env == 0) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.rgb(255, 255, 255));
        setContentView(R.layout.activity_pay);

        // Must come before initViews: initViews reads payType, vipLevel and vipUpLevel, and its
        // simulated level click can call fetchUpgradeFee, which needs the executor created here.
        readIntent();
        initViews();
    }

    /**
     * Acts only in upgrade mode, so callers switch payType with setPayType first; otherwise this
     * returns without a request. It shows a loading dialog, asks the server for the fee to reach
     * vipUpLevel, and posts that fee as message 7.
     */
    private void fetchUpgradeFee() {
        if (!payType.equals("typeLevelUp")) {
            return;
        }
        loadingDialog = new LoadingDialog2(LVIPPayActivity.this, getString(R.string.waiting2));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("vip/upgrade/extraFee");
                RequestParams params = new RequestParams();
                params.put("username", userName);
                params.put("newLevel", String.valueOf(vipUpLevel));
                AuthHttpClient client = new AuthHttpClient();
                client.get(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // The body is read as a bare number: Double.valueOf turns "35.5" into
                        // 35.5, which message 7 shows as "¥35.5".
                        String ret = new String(responseBody);
                        double price = Double.valueOf(ret);
                        payHandler.sendMessage(Message.obtain(payHandler, 7, price));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // Reports the error through message 6 and closes the screen, so an upgrade
                        // cannot be paid without a fetched fee.
                        payHandler.sendMessage(Message.obtain(payHandler, 6, statusCode, 0, error));
                        finish();
                    }
                });
            }
        });
    }

    private void readIntent() {
        // The user name comes from the app-private preference file, not from the intent.
        SharedPreferences pref = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = pref.getString("userName", "");
        executor = Executors.newSingleThreadExecutor();
        Intent intent = getIntent();
        // The launching intent must carry payType. A missing extra leaves it null, and the equals
        // calls in initViews would then throw.
        payType = intent.getStringExtra("payType");
        // Absent level extras read as 0. For vipUpLevel, initViews treats 0 like 1 when it
        // preselects a row.
        vipLevel = intent.getIntExtra("vipLevel", 0);
        vipUpLevel = intent.getIntExtra("vipUpLevel", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdown stops new tasks but lets queued ones run, so a status sync that
            // onPaySuccess queued just before finishing still executes.
            executor.shutdown();
        }
    }

    private void initViews() {
        titleTv = findViewById(R.id.title_tv);
        primaryLine = findViewById(R.id.primary_line);
        middleLine = findViewById(R.id.middle_line);
        seniorLine = findViewById(R.id.senior_line);
        primaryTv = findViewById(R.id.primary_tv);
        middleTv = findViewById(R.id.middle_tv);
        seniorTv = findViewById(R.id.senior_tv);
        purchaseTimeLine = findViewById(R.id.purchase_time_line);
        oneMonthLine = findViewById(R.id.one_month_line);
        sixMonthLine = findViewById(R.id.six_month_line);
        twelveMonthLine = findViewById(R.id.twelve_month_line);
        price1Tv = findViewById(R.id.price_1_tv);
        price6Tv = findViewById(R.id.price_6_tv);
        price12Tv = findViewById(R.id.price_12_tv);
        originalPrice6Tv = findViewById(R.id.original_price_6_tv);
        originalPrice12Tv = findViewById(R.id.original_price_12_tv);
        // Strikes through the 6- and 12-month original prices. setFlags replaces the paint's
        // flags, so anti-aliasing is set again together with the strike.
        originalPrice6Tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        originalPrice12Tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        supplementPriceLine = findViewById(R.id.supplement_price_line);
        supplementPriceTv = findViewById(R.id.supplement_price_tv);

        remainingPayRl = findViewById(R.id.remaining_pay_rl);
        remainingPayCheck = findViewById(R.id.remaining_pay_check);
        balanceTv = findViewById(R.id.balance_tv);
        aliPayRl = findViewById(R.id.ali_pay_rl);
        aliPayCheck = findViewById(R.id.ali_pay_check);
        weChatPayRl = findViewById(R.id.weichat_pay_rl);
        weChatPayCheck = findViewById(R.id.weichat_pay_check);

        // The balance shown comes from stored preferences and is not fetched here.
        String userRemainCount = AppPrefs.getUserRemainCount(this);
        balanceTv.setText(getString(R.string.balance3) + userRemainCount + getString(R.string.statement6));

        // One listener serves all three level rows. Which rows get it depends on the mode and the
        // current level, so lower levels stay untappable: in extendTime with vipLevel 2, the
        // primary row has no listener.
        LevelSelectListener levelSelectListener = new LevelSelectListener();
        // Upgrade mode starts with the length row hidden and the fee row shown. A vipLevel of 3 or
        // any value not handled leaves every level row without a listener.
        if (payType.equals("typeLevelUp")) {
            titleTv.setText(R.string.vip_level_upgrade);
            purchaseTimeLine.setVisibility(View.GONE);
            supplementPriceLine.setVisibility(View.VISIBLE);
            switch (vipLevel) {
                case 1:
                    primaryLine.setOnClickListener(levelSelectListener);
                    middleLine.setOnClickListener(levelSelectListener);
                    seniorLine.setOnClickListener(levelSelectListener);
                    break;
                case 2:
                    middleLine.setOnClickListener(levelSelectListener);
                    seniorLine.setOnClickListener(levelSelectListener);
                    break;
                default:
                    break;
            }
        } else if (payType.equals("typePurchase")) {
            titleTv.setText(R.string.purchase_vip);
            primaryLine.setOnClickListener(levelSelectListener);
            middleLine.setOnClickListener(levelSelectListener);
            seniorLine.setOnClickListener(levelSelectListener);
        } else if (payType.equals("extendTime")) {
            switch (vipLevel) {
                case 1:
                    primaryLine.setOnClickListener(levelSelectListener);
                    middleLine.setOnClickListener(levelSelectListener);
                    seniorLine.setOnClickListener(levelSelectListener);
                    break;
                case 2:
                    middleLine.setOnClickListener(levelSelectListener);
                    seniorLine.setOnClickListener(levelSelectListener);
                    break;
                case 3:
                    seniorLine.setOnClickListener(levelSelectListener);
                    break;
                default:
                    break;
            }
        }

        // Preselects a level by simulating a click. performClick only reaches LevelSelectListener
        // on rows that were given it above, so typeLevelUp with vipLevel 2 and vipUpLevel 1
        // selects nothing. The click also fills the prices or starts fetchUpgradeFee.
        if (payType.equals("typeLevelUp") || payType.equals("typePurchase")) {
            switch (vipUpLevel) {
                case 1:
                case 0:
                    primaryLine.performClick();
                    break;
                case 2:
                    middleLine.performClick();
                    break;
                case 3:
                    seniorLine.performClick();
                    break;
                default:
                    break;
            }
        } else if (payType.equals("extendTime")) {
            switch (vipLevel) {
                case 1:
                    primaryLine.performClick();
                    break;
                case 2:
                    middleLine.performClick();
                    break;
                case 3:
                    seniorLine.performClick();
                    break;
                default:
                    break;
            }
        }

        // Every length row listens, but none is preselected; selectedLengthCode still starts at
        // one month.
        MonthSelectListener monthSelectListener = new MonthSelectListener();
        oneMonthLine.setOnClickListener(monthSelectListener);
        sixMonthLine.setOnClickListener(monthSelectListener);
        twelveMonthLine.setOnClickListener(monthSelectListener);

        // Checks the default channel before the listeners below are attached, so uncheckPayMode
        // does not run for it.
        switch (selectedPayIndex) {
            case noneIndex:
                remainingPayCheck.setChecked(true);
                break;
            case oneIndex:
                aliPayCheck.setChecked(true);
                break;
            case twoIndex:
                weChatPayCheck.setChecked(true);
                break;
            default:
                break;
        }

        // A tap anywhere in a channel row acts like a tap on its checkbox, which toggles the box
        // and fires its listener.
        remainingPayRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remainingPayCheck.performClick();
            }
        });
        aliPayRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliPayCheck.performClick();
            }
        });
        weChatPayRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weChatPayCheck.performClick();
            }
        });

        // These three listeners make the boxes act like radio buttons. selectedPayIndex is updated
        // before uncheckPayMode, so when the old box's listener fires with isChecked false, it
        // sees a different index and stays off. Example: with balance selected, tap Alipay; Alipay
        // checks, the index becomes 1, balance is unchecked, and its listener does nothing.
        // Tapping the already checked Alipay box unchecks it, and because the index is still 1, it
        // is checked again.
        remainingPayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int lastSelectedPayIndex = selectedPayIndex;
                    selectedPayIndex = noneIndex;
                    uncheckPayMode(lastSelectedPayIndex);
                } else if (selectedPayIndex == noneIndex) {
                    buttonView.setChecked(true);
                }
            }
        });
        aliPayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int lastSelectedPayIndex = selectedPayIndex;
                    selectedPayIndex = oneIndex;
                    uncheckPayMode(lastSelectedPayIndex);
                } else if (selectedPayIndex == oneIndex) {
                    buttonView.setChecked(true);
                }
            }
        });
        weChatPayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int lastSelectedPayIndex = selectedPayIndex;
                    selectedPayIndex = twoIndex;
                    uncheckPayMode(lastSelectedPayIndex);
                } else if (selectedPayIndex == twoIndex) {
                    buttonView.setChecked(true);
                }
            }
        });
    }

    /**
     * Unchecks the box for the previous index. The caller has already stored the new index, which
     * keeps the unchecked box's listener from re-checking it.
     */
    private void uncheckPayMode(int lastSelectedPayIndex) {
        switch (lastSelectedPayIndex) {
            case noneIndex:
                remainingPayCheck.setChecked(false);
                break;
            case oneIndex:
                aliPayCheck.setChecked(false);
                break;
            case twoIndex:
                weChatPayCheck.setChecked(false);
                break;
            default:
                break;
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Opens the in-app web screen, choosing its page with webCode 2.
     */
    public void onClickHelp(View view) {
        startActivity(new Intent(this, UWebActivity.class)
                .putExtra("webCode", 2));
    }

    /**
     * Passes the server's WeChat request JSON to WXPayEntryActivity; onActivityResult checks for
     * request code 0 to read the answer.
     */
    private void launchWeChatPay(String jsonReq) {
        Intent intent = new Intent(this, WXPayEntryActivity.class);
        intent.putExtra("payReqJson", jsonReq);
        startActivityForResult(intent, 0);
    }

    /**
     * Shared end of all three channels. It queues a membership refresh on the executor, returns
     * RESULT_OK with the mode actually paid in curPayMode, and closes. The queued sync outlives
     * finish, because onDestroy only calls shutdown.
     */
    private void onPaySuccess() {
        executor.execute(this::syncVipStatus);

        ToastUtil.showToast(this, R.string.lpay_vip_success, Toast.LENGTH_SHORT);
        Intent intent = new Intent();
        intent.putExtra("curPayMode", payType);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Runs on the executor thread and gives the activity to PayRecordUtil as its context.
     */
    private void syncVipStatus() {
        PayRecordUtil.queryUserProperty(this, userName);
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on the executor, and its result map
     * comes back as message 1 for the main thread to judge. The executor has one thread, so this
     * call waits behind any earlier queued task.
     */
    private void startAlipaySdk(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(LVIPPayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                Message message = new Message();
                message.what = 1;
                message.obj = result;
                payHandler.sendMessage(message);
            }
        };
        executor.execute(payRunnable);
    }

    /**
     * Turns row index 0–2 into level code "1"–"3" and length code 4/5/6 into "1"/"6"/"12", then
     * branches on the channel. Balance asks for confirmation first; Alipay and WeChat request an
     * order at once. With no level selected, vipLevelCode keeps its previous value.
     */
    public void onCLickSurePay(View view) {
        switch (selectedLevel) {
            case 0:
                vipLevelCode = "1";
                break;
            case 1:
                vipLevelCode = "2";
                break;
            case 2:
                vipLevelCode = "3";
                break;
            default:
                break;
        }

        switch (selectedLengthCode) {
            case oneMonthCode:
                lengthCode = "1";
                break;
            case sixMonthCode:
                lengthCode = "6";
                break;
            case twelveMonthCode:
                lengthCode = "12";
                break;
            default:
                break;
        }

        switch (selectedPayIndex) {
            case noneIndex:
                // Balance payment waits for this dialog; onConfirmDialogResult sends the request
                // only when the user confirms.
                MessageDialog messageDialog = new MessageDialog(this, R.style.message_dialog,
                        getString(R.string.lpay_confirm), (dialog, confirm) -> {
                    onConfirmDialogResult(dialog, confirm);
                }, R.layout.dialog_message);
                messageDialog.setConfirmText("确定");
                messageDialog.setCancelText("取消");
                messageDialog.show();
                break;
            case oneIndex:
                requestAlipayPay();
                break;
            case twoIndex:
                requestWeChatPay();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses the dialog in both cases. When confirmed, the request has already been queued and
     * its loading dialog shown by the time this one closes.
     */
    private void onConfirmDialogResult(Dialog dialog, boolean confirm) {
        if (confirm) {
            requestBalancePay();
        }
        dialog.dismiss();
    }

    /**
     * Queues a balance payment. Purchase and extension send level and length, and an upgrade sends
     * only newLevel. Any other payType leaves the URL empty.
     */
    private void requestBalancePay() {
        loadingDialog = new LoadingDialog2(this, "正在支付");
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = "";
                RequestParams params = new RequestParams();
                if (payType.equals("typePurchase") || payType.equals("extendTime")) {
                    url = ApiUrls.getPayUrl("balance/vip");
                    params.put("username", userName);
                    params.put("level", vipLevelCode);
                    params.put("length", lengthCode);
                } else if (payType.equals("typeLevelUp")) {
                    url = ApiUrls.getPayUrl("balance/vip/upgrade");
                    params.put("username", userName);
                    params.put("newLevel", String.valueOf(vipUpLevel));
                }

                AuthHttpClient client = new AuthHttpClient();
                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        String json = new String(responseBody);
                        Gson gson = new Gson();
                        // Gson reads a JSON object into a Map with numbers as Double, hence the
                        // (double) cast on code. 0 means success; any other code carries a
                        // message, which is shown through message 9.
                        Map<?, ?> result = gson.fromJson(json, Map.class);
                        if ((double) result.get("code") == 0) {
                            // Message 5 runs onPaySuccess on the main thread.
                            payHandler.sendMessage(Message.obtain(payHandler, 5, json));
                        } else {
                            String msg = result.get("message").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 9, msg));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        payHandler.sendMessage(Message.obtain(payHandler, 6, statusCode, 0, error));
                    }
                });
            }
        });
    }

    /**
     * Sends the same request shape as requestBalancePay to the WeChat endpoints. On success, the
     * data object is turned back into JSON and passed through message 4 to launchWeChatPay.
     */
    private void requestWeChatPay() {
        loadingDialog = new LoadingDialog2(this, "正在支付");
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = "";
                RequestParams params = new RequestParams();
                if (payType.equals("typePurchase") || payType.equals("extendTime")) {
                    url = ApiUrls.getPayUrl("wxpay/vip");
                    params.put("username", userName);
                    params.put("level", vipLevelCode);
                    params.put("length", lengthCode);
                } else if (payType.equals("typeLevelUp")) {
                    url = ApiUrls.getPayUrl("wxpay/vip/upgrade");
                    params.put("username", userName);
                    params.put("newLevel", String.valueOf(vipUpLevel));
                }

                AuthHttpClient client = new AuthHttpClient();
                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        String json = new String(responseBody);
                        Gson gson = new Gson();
                        Map<?, ?> result = gson.fromJson(json, Map.class);
                        if ((double) result.get("code") == 0) {
                            Map<?, ?> data = (Map<?, ?>) (result.get("data"));
                            // The parsed map is written back to a string so an Intent extra can
                            // carry it. Numbers come back in Double form: 5 is written as 5.0.
                            String reqStr = gson.toJson(data);
                            payHandler.sendMessage(Message.obtain(payHandler, 4, reqStr));
                        } else {
                            String msg = result.get("message").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 9, msg));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        payHandler.sendMessage(Message.obtain(payHandler, 6, statusCode, 0, error));
                    }
                });
            }
        });
    }

    /**
     * Sends the same request shape to the Alipay endpoints; the server's data.orderInfo string
     * goes through message 3 to startAlipaySdk.
     */
    private void requestAlipayPay() {
        loadingDialog = new LoadingDialog2(this, "正在支付");
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = "";
                RequestParams params = new RequestParams();
                if (payType.equals("typePurchase") || payType.equals("extendTime")) {
                    url = ApiUrls.getPayUrl("alipay/vip");
                    params.put("username", userName);
                    params.put("level", vipLevelCode);
                    params.put("length", lengthCode);
                } else if (payType.equals("typeLevelUp")) {
                    url = ApiUrls.getPayUrl("alipay/vip/upgrade");
                    params.put("username", userName);
                    params.put("newLevel", String.valueOf(vipUpLevel));
                }

                AuthHttpClient client = new AuthHttpClient();
                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        String json = new String(responseBody);
                        Gson gson = new Gson();
                        Map<?, ?> result = gson.fromJson(json, Map.class);
                        if ((double) result.get("code") == 0) {
                            Map<?, ?> data = (Map<?, ?>) result.get("data");
                            String orderInfo = data.get("orderInfo").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 3, orderInfo));
                        } else {
                            String msg = result.get("message").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 9, msg));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);

                        payHandler.sendMessage(Message.obtain(payHandler, 6, statusCode, 0, error));
                    }
                });
            }
        });
    }

    /**
     * Highlights the tapped level, then shows its prices or asks for the upgrade fee, and may
     * switch payType. In upgrade mode, tapping the current level turns to extension; in extension,
     * tapping a higher level turns to upgrade. Example: vipLevel 1 in extendTime, tap middle;
     * setPayType("typeLevelUp") runs before fetchUpgradeFee, which would otherwise return early,
     * and vipUpLevel becomes 2.
     */
    class LevelSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Resets all three rows so that only the tapped one ends up red.
            primaryLine.setBackgroundResource(R.drawable.vip_pay_bg);
            middleLine.setBackgroundResource(R.drawable.vip_pay_bg);
            seniorLine.setBackgroundResource(R.drawable.vip_pay_bg);
            primaryTv.setTextColor(Color.rgb(51, 51, 51));
            middleTv.setTextColor(Color.rgb(51, 51, 51));
            seniorTv.setTextColor(Color.rgb(51, 51, 51));

            switch (v.getId()) {
                case R.id.primary_line:
                    primaryLine.setBackgroundResource(R.drawable.vip_pay_bg_red);
                    primaryTv.setTextColor(Color.rgb(246, 61, 57));
                    // A repeat tap keeps the red highlight but returns before re-pricing, so no
                    // second fee request starts.
                    if (selectedLevel == 0) {
                        return;
                    }
                    selectedLevel = 0;

                    // Prices are int arithmetic. oneMonthPriceBase / 2 gives "¥6". sixMonthPrice
                    // / 2 * 6 / 5 is 30 * 6 = 180, then 180 / 5 = 36, giving "¥36".
                    if (payType.equals("typePurchase")) {
                        showPrices(oneMonthPriceBase / 2, sixMonthPrice / 2, sixMonthPrice / 2 * 6 / 5, 50, 72);
                    } else if (payType.equals("extendTime")) {
                        showPrices(oneMonthPriceBase / 2, sixMonthPrice / 2, sixMonthPrice / 2 * 6 / 5, 50, 72);
                    } else if (payType.equals("typeLevelUp")) {
                        if (vipLevel == 1) {
                            setPayType("extendTime");
                            showPrices(oneMonthPriceBase / 2, sixMonthPrice / 2, sixMonthPrice / 2 * 6 / 5, 50, 72);
                        }
                    }
                    break;
                case R.id.middle_line:
                    middleLine.setBackgroundResource(R.drawable.vip_pay_bg_red);
                    middleTv.setTextColor(Color.rgb(246, 61, 57));
                    if (selectedLevel == 1) {
                        return;
                    }
                    selectedLevel = 1;

                    if (payType.equals("typePurchase")) {
                        // Middle prices: ¥12, ¥60 beside ¥72 (60 * 6 / 5 = 72), and ¥108 beside
                        // ¥144.
                        showPrices(oneMonthPriceBase, sixMonthPrice, sixMonthPrice * 6 / 5, twelveMonthPrice, 144);
                    } else if (payType.equals("extendTime")) {
                        // With a current level below 2, the tap becomes an upgrade to level 2
                        // priced by the server.
                        if (vipLevel < 2) {
                            setPayType("typeLevelUp");
                            vipUpLevel = 2;
                            fetchUpgradeFee();
                        } else {
                            showPrices(oneMonthPriceBase, sixMonthPrice, sixMonthPrice * 6 / 5, twelveMonthPrice, 144);
                        }
                    } else if (payType.equals("typeLevelUp")) {
                        if (vipLevel == 2) {
                            setPayType("extendTime");
                            showPrices(oneMonthPriceBase, sixMonthPrice, sixMonthPrice * 6 / 5, twelveMonthPrice, 144);
                        } else {
                            vipUpLevel = 2;
                            fetchUpgradeFee();
                        }
                    }
                    break;
                case R.id.senior_line:
                    seniorLine.setBackgroundResource(R.drawable.vip_pay_bg_red);
                    seniorTv.setTextColor(Color.rgb(246, 61, 57));
                    if (selectedLevel == 2) {
                        return;
                    }
                    selectedLevel = 2;

                    if (payType.equals("typePurchase")) {
                        // Senior prices are fixed: ¥25, ¥118 beside ¥150, and ¥208 beside ¥300.
                        showPrices(extraPriceA, extraPriceB, 150, seniorPrice, 300);
                    } else if (payType.equals("extendTime")) {
                        if (vipLevel < 3) {
                            setPayType("typeLevelUp");
                            vipUpLevel = 3;
                            fetchUpgradeFee();
                        } else {
                            showPrices(extraPriceA, extraPriceB, 150, seniorPrice, 300);
                        }
                    } else if (payType.equals("typeLevelUp")) {
                        // In upgrade mode a senior tap always asks for the fee to level 3.
                        vipUpLevel = 3;
                        fetchUpgradeFee();
                    }
                    break;
            }

            // Grays the levels below the current one, which have no listener in these modes: level
            // 2 grays primary, and level 3 grays primary and middle.
            if (payType.equals("typeLevelUp") || payType.equals("extendTime")) {
                switch (vipLevel) {
                    case 2:
                        primaryLine.setBackgroundResource(R.drawable.vip_pay_bg_gray);
                        break;
                    case 3:
                        primaryLine.setBackgroundResource(R.drawable.vip_pay_bg_gray);
                        middleLine.setBackgroundResource(R.drawable.vip_pay_bg_gray);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only moves the highlight and records selectedLengthCode; the prices stay as the level
     * listener set them. The label views are looked up on every tap instead of being held in
     * fields.
     */
    class MonthSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            oneMonthLine.setBackgroundResource(R.drawable.vip_pay_bg);
            sixMonthLine.setBackgroundResource(R.drawable.vip_pay_bg);
            twelveMonthLine.setBackgroundResource(R.drawable.vip_pay_bg);
            price1Tv.setTextColor(Color.rgb(51, 51, 51));
            price6Tv.setTextColor(Color.rgb(51, 51, 51));
            price12Tv.setTextColor(Color.rgb(51, 51, 51));

            TextView oneMonthTv = findViewById(R.id.one_month_tv);
            TextView sixMonthTv = findViewById(R.id.six_month_tv);
            TextView twelveMonthTv = findViewById(R.id.twelve_month_tv);
            oneMonthTv.setTextColor(Color.rgb(51, 51, 51));
            sixMonthTv.setTextColor(Color.rgb(51, 51, 51));
            twelveMonthTv.setTextColor(Color.rgb(51, 51, 51));
            switch (v.getId()) {
                case R.id.one_month_line:
                    selectedLengthCode = oneMonthCode;
                    oneMonthLine.setBackgroundResource(R.drawable.vip_pay_bg_red);
                    price1Tv.setTextColor(Color.rgb(246, 61, 57));
                    oneMonthTv.setTextColor(Color.rgb(246, 61, 57));
                    break;
                case R.id.six_month_line:
                    selectedLengthCode = sixMonthCode;
                    sixMonthLine.setBackgroundResource(R.drawable.vip_pay_bg_red);
                    price6Tv.setTextColor(Color.rgb(246, 61, 57));
                    sixMonthTv.setTextColor(Color.rgb(246, 61, 57));
                    break;
                case R.id.twelve_month_line:
                    selectedLengthCode = twelveMonthCode;
                    twelveMonthLine.setBackgroundResource(R.drawable.vip_pay_bg_red);
                    price12Tv.setTextColor(Color.rgb(246, 61, 57));
                    twelveMonthTv.setTextColor(Color.rgb(246, 61, 57));
                    break;
            }
        }
    }

    /**
     * Fills the 1-, 6- and 12-month price rows, and the struck-through originals beside the 6- and
     * 12-month ones.
     */
    private void showPrices(int month1, int month6, int original6, int month12, int original12) {
        // Plain int concatenation, so these amounts show without decimals, unlike the fee row's
        // double.
        price1Tv.setText("¥" + month1);
        price6Tv.setText("¥" + month6);
        originalPrice6Tv.setText("¥" + original6);
        price12Tv.setText("¥" + month12);
        originalPrice12Tv.setText("¥" + original12);
    }

    private void setPayType(String payType) {
        // Keeps the title, the length row and the fee row in step with the mode. A value other
        // than the three leaves the screen unchanged.
        switch (payType) {
            case "typeLevelUp":
                this.payType = "typeLevelUp";
                titleTv.setText(R.string.vip_level_upgrade);
                purchaseTimeLine.setVisibility(View.GONE);
                supplementPriceLine.setVisibility(View.VISIBLE);
                break;
            case "extendTime":
                this.payType = "extendTime";
                titleTv.setText(R.string.vip_season_extend);
                purchaseTimeLine.setVisibility(View.VISIBLE);
                supplementPriceLine.setVisibility(View.GONE);
                break;
            case "typePurchase":
                this.payType = "typePurchase";
                titleTv.setText(R.string.purchase_vip);
                purchaseTimeLine.setVisibility(View.VISIBLE);
                supplementPriceLine.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads only the answer from the WeChat screen started with request code 0 that returns
        // RESULT_OK with data. Its resultCode extra defaults to -1, which falls to the default
        // branch and does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            int errcode = data.getIntExtra("resultCode", -1);
            switch (errcode) {
                case 0://支付成功
                    onPaySuccess();
                    break;
                case -2://用户取消
                    ToastUtil.showToast(this, R.string.pay_cancel, Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    }
}
