/*
 * Lets the user bid a top amount for one binding, optionally apply a double-top card, pick
 * balance, Alipay or WeChat payment, and pay. The text watcher and the card chooser result compute
 * a local price preview. When a previous top price exists, closing the keyboard or returning from
 * the chooser asks the server (top/bidEnable) for the real amount, which arrives as handler
 * message 6. The confirm button repeats that check as message 9, shows a confirm dialog, then
 * submitPayment dispatches to one of three payment requests. All network work runs in order on one
 * single-thread executor, and results return to the main thread through PayHandler, which writes
 * shared fields such as payAmount back into the activity.
 */
package at.obvenor.lpay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.UWebActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.config.EnvConfig;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.lpay.vipinfo.PayRecordUtil;
import at.obvenor.wxapi.WXPayEntryActivity;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * State fields below are written on the main thread and read by executor tasks when those tasks
 * run, so a request carries the values current at send time, not at queue time.
 */
public class LTopPayActivity extends LBasePayActivity {

    private TextView describeText;//描述文字
    private EditText amountEdit;//价格输入框

    private CheckBox aliCheckBox;//支付宝选项
    private CheckBox weichatCheckBox;//微信选项
    private TextView balanceText;//余额
    private TextView payText;//支付金额
    /**
     * Shows the full amount before the card discount, drawn struck through; visible only when the
     * payable amount differs from the entered amount.
     */
    private TextView weightText;
    private TextView topCountText;//置顶卡数量
    private TextView lastTopPriceText;//上次置顶价格显示
    private CheckBox remainingCheckBox;//余额选项
    private RelativeLayout remainingPayLayout;//余额支付
    private RelativeLayout aliPayLayout;//支付宝支付
    private RelativeLayout weichatPayLayout;//微信支付
    private ProgressBar progressBar;//价格检查进度条
    private LinearLayout doubleLineLayout;//使用双倍置顶
    private ImageView doubleCouponIcon;//置顶卡图标

    //支付方式
    private final int initialSelection = 0;//余额支付
    /**
     * The WeChat option has no named constant and is written as secondSelection + 1, that is 2, in
     * every switch and listener.
     */
    private final int secondSelection = 1;//支付宝支付
    /**
     * Starts at 0, so balance is preselected; the three option listeners keep exactly one of 0, 1
     * or 2 stored here.
     */
    private int selectedPayType;//支付方式

    /**
     * Read from the private prefs file in onCreate and sent as username with every request; empty
     * if never stored.
     */
    private String userName = "";//账号

    /**
     * Only used to colour the card row and passed to the chooser activity; never changed here.
     */
    private int userTopCount;//用户置顶券数量

    /**
     * Comes from the launching intent extra connectID and is sent as bindingID; null if the extra
     * is absent.
     */
    private String bindingId = "";//绑定id

    /**
     * Null, empty or zero means no previous price. Otherwise the new bid must be strictly greater,
     * and only then do keyboard close and chooser results trigger a live server check.
     */
    private String topWeight = "";//上次置顶价格

    /**
     * Filled only from server responses (messages 6 and 9), never from the text field;
     * submitPayment sends it as price.
     */
    private String payAmount = "";//支付金额

    /**
     * Raw text of the amount field, captured on the main thread before a bidEnable request is
     * queued, then read by that request and by message 6.
     */
    private String newTopWeight = "";//本次置顶金额

    /**
     * Changed only by the chooser result. Every request maps it to useFactor Y or N, and the local
     * preview halves the price when it is set.
     */
    private boolean useDouble = false;//使用置顶卡

    /**
     * Created in initViews on the main thread, so its messages are handled there.
     */
    LTopPayActivity.PayHandler payHandler;//Handler实例

    /**
     * Single thread, so network tasks and the Alipay SDK call run one at a time in submission
     * order.
     */
    private ExecutorService executor;//线程池

    /**
     * Shown by the three payment methods and dismissed by their callbacks; the bid checks never
     * create one.
     */
    LoadingDialog2 loadingDialog;

    /**
     * Latch set when the keyboard is seen open, so the closing transition can be detected once.
     */
    private boolean keyboardShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Switches the Alipay SDK to its sandbox when EnvConfig.mode is 0; done before
        // super.onCreate so any PayTask created later sees it.
        if (EnvConfig.mode == 0) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_pay_layout);
        //状态栏背景设为白色
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor only takes effect with the system-bar-background flag added just
        // above.
        getWindow().setStatusBarColor(Color.rgb(255,255,255));

        //获取绑定id,上次置顶价格
        Intent intent = getIntent();
        // Both extras read as null when the launcher did not supply them.
        bindingId = intent.getStringExtra("connectID");
        topWeight = intent.getStringExtra("topWeight");
        SharedPreferences preferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = preferences.getString("userName", "");
        // initViews must run first because it creates the executor and handler that the keyboard
        // listener's checkBidEnable uses.
        initViews();
        watchKeyboardClose();
    }

    /**
     * Takes a View so it can serve as a click handler; it simply behaves like the system back
     * button.
     */
    public void onClickBack(View view)
    {
        onBackPressed();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        amountEdit = (EditText) findViewById(R.id.top_pay_et);
        describeText = (TextView) findViewById(R.id.describe_tv);
        // The watcher only fires on later edits, so it is safe to attach before the other views
        // are looked up.
        amountEdit.addTextChangedListener(new PriceTextWatcher());

        remainingPayLayout = (RelativeLayout) findViewById(R.id.remaining_pay_rl);
        remainingCheckBox = (CheckBox) findViewById(R.id.remaining_checkbox);
        aliPayLayout = (RelativeLayout) findViewById(R.id.ali_pay_rl);
        aliCheckBox = (CheckBox) findViewById(R.id.ali_pay_iv);
        weichatPayLayout = (RelativeLayout) findViewById(R.id.weichat_pay_rl);
        weichatCheckBox = (CheckBox) findViewById(R.id.weichat_pay_iv);
        balanceText = (TextView) findViewById(R.id.remaining_pay_tv);
        payText = (TextView) findViewById(R.id.tv_pay);
        weightText = (TextView) findViewById(R.id.tv_weight);
        // Setting the flags replaces the existing paint flags, so anti-aliasing is added back
        // alongside the strike-through.
        weightText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//中划线
        progressBar = (ProgressBar) findViewById(R.id.getPay_pb);
        doubleLineLayout = (LinearLayout) findViewById(R.id.use_top_double_line);
        doubleCouponIcon = (ImageView) findViewById(R.id.use_top_double_iv);
        topCountText = (TextView) findViewById(R.id.top_count_tv);
        lastTopPriceText = (TextView) findViewById(R.id.last_top_price_tv);
        // Executor and handler must exist before any click or layout callback; every request path
        // depends on both.
        executor = Executors.newSingleThreadExecutor();
        payHandler = new LTopPayActivity.PayHandler(this);
        //显示上次置顶价格
        if (!TextUtils.isEmpty(topWeight)) {
            // Any nonzero value is shown as prefix + value + unit, e.g. "5" gives LastTopPrice
            // text, 5 and the unit; zero hides the label like empty does.
            if (Double.valueOf(topWeight) != 0) {
                lastTopPriceText.setText(getString(R.string.LastTopPrice) + topWeight + getString(R.string.weight_unit));
            } else {
                lastTopPriceText.setVisibility(View.GONE);
            }
        } else {
            lastTopPriceText.setVisibility(View.GONE);
        }
        // The stored balance string is shown as is, with no formatting.
        String balance = AppPrefs.getUserRemainCount(this);
        balanceText.setText(getString(R.string.remaining_pay) + balance + getString(R.string.weight_unit));
        userTopCount = AppPrefs.getUserIntProperty(this, "userTopCount");
        // Red icon and count when the user holds at least one card, grey otherwise; the row stays
        // clickable either way.
        if (userTopCount > 0) {
            doubleCouponIcon.setImageResource(R.mipmap.icon_pay_coupon_r);
            topCountText.setTextColor(Color.rgb(246, 61, 57));
        } else {
            doubleCouponIcon.setImageResource(R.mipmap.icon_pay_coupon_g);
            topCountText.setTextColor(Color.rgb(153, 153, 153));
        }
        // Opens the card chooser with request code 0, passing the current useDouble so it can show
        // the present choice; its answer is handled in onActivityResult.
        doubleLineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LTopPayActivity.this, LTopDoubleCountActivity.class);
                intent.putExtra("topCount", userTopCount);
                intent.putExtra("isClickable", true);
                intent.putExtra("isUseDouble", useDouble);
                startActivityForResult(intent, 0);
            }
        });
        //默认选中余额
        switch (selectedPayType) {
            case initialSelection:
                remainingCheckBox.setChecked(true);
                break;
            case secondSelection:
                aliCheckBox.setChecked(true);
                break;
            case secondSelection + 1:
                weichatCheckBox.setChecked(true);
                break;
        }
        // Row clicks go through performClick so the checkbox toggles and its change listener runs
        // as if tapped directly.
        remainingPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remainingCheckBox.performClick();
            }
        });
        // Wires the Alipay and WeChat rows; disableOptions can later remove these and
        // enableOptions restores them.
        enableOptions();
        // Attached after the initial check so clearChecked is not run during setup.
        aliCheckBox.setOnCheckedChangeListener(new SecondOptionListener());
        weichatCheckBox.setOnCheckedChangeListener(new ThirdOptionListener());
        remainingCheckBox.setOnCheckedChangeListener(new FirstOptionListener());
    }

    /**
     * Opens the shared web page activity with webCode 1.
     */
    public void onClickHelp(View view) {
        startActivity(new Intent(this, UWebActivity.class).putExtra("webCode", 1));
    }

    /**
     * 余额支付
     */
    class FirstOptionListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Acts as a radio button. Checking balance stores the new type, then unchecks the old box;
         * that box's listener sees isChecked false but its type is no longer selected, so it does
         * nothing. A direct tap that unchecks the current selection is undone, so one option stays
         * checked.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The type must change before clearChecked. Otherwise the old box's listener would
                // still see its own type selected and re-check itself, leaving two boxes on.
                int oldType = selectedPayType;
                selectedPayType = initialSelection;
                clearChecked(oldType);
            } else if (selectedPayType == initialSelection) {
                // Re-checking here calls this listener again with true; oldType then equals the
                // current type, so clearChecked unchecks nothing that matters.
                buttonView.setChecked(true);
            }
        }
    }

    /**
     * 支付宝支付
     */
    class SecondOptionListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Same radio logic as the balance listener, for type 1. Example: balance to Alipay stores
         * 1 and then unchecks the balance box.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                //取消之前的选择状态
                int oldType = selectedPayType;
                selectedPayType = secondSelection;
                clearChecked(oldType);
            } else if (selectedPayType == secondSelection) {
                buttonView.setChecked(true);
            }
        }
    }

    /**
     * 微信支付
     */
    class ThirdOptionListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Same radio logic for type 2, the WeChat option.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                int oldType = selectedPayType;
                selectedPayType = secondSelection + 1;
                clearChecked(oldType);
            } else if (selectedPayType == secondSelection + 1) {
                buttonView.setChecked(true);
            }
        }
    }

    /**
     * 动态监听置顶金额
     */
    class PriceTextWatcher implements TextWatcher {
        /**
         * Required by TextWatcher; all work happens after the text changes.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Required by TextWatcher; unused.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Computes a local preview only, without a server call. With a card, an amount of 2 is
         * free and larger amounts cost half; without a card the cost equals the amount; below 2
         * only the minimum hint shows. The previous-price rule then overrides the result.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String vipCost = s.toString();
            // A cleared field counts as 0, so the minimum hint appears rather than nothing.
            if (TextUtils.isEmpty(vipCost)) {
                vipCost = "0";
            }
            String description = "";
            try {
                // Non-integer text such as "2.5", or too many digits for a long, throws and lands
                // in the catch. There only the description is blanked, and the pay texts keep
                // their previous values.
                long topCost = Long.valueOf(vipCost);
                // Re-enabled on every edit so a free-card state that disabled the external options
                // is undone once the amount changes.
                enableOptions();
                if (useDouble) {
                    // Exactly 2 with a card costs nothing: pay shows 0, the struck text shows 2,
                    // and only balance stays clickable since nothing is paid externally.
                    if (topCost == 2) {
                        description = getString(R.string.useDoubleCountTips_2);
                        payText.setText(getString(R.string.tv_pay) + "0");
                        weightText.setText(getString(R.string.tv_pay) + topCost);
                        weightText.setVisibility(View.VISIBLE);
                        disableOptions();
                    } else if (topCost > 2) {
                        // Half price, e.g. 5 gives 2.5 and 7 gives 3.5. Grouping is off so 10000
                        // gives "5000" rather than "5,000".
                        double newMoney = topCost / 2.0;
                        NumberFormat roundFormat = NumberFormat.getInstance();
                        roundFormat.setGroupingUsed(false);//是否以逗号隔开
                        description = getString(R.string.LTopPriceTips_1) + topCost + getString(R.string.onThird) + getString(R.string.trailerVer)
                                + roundFormat.format(newMoney) + getString(R.string.weight_unit);
                        payText.setText(getString(R.string.tv_pay) + roundFormat.format(newMoney));
                        weightText.setText(getString(R.string.tv_pay) + topCost);
                        weightText.setVisibility(View.VISIBLE);
                    } else {
                        description = getString(R.string.LTopPriceHint) + ":" + getString(R.string.byDay_twoWeight);
                        payText.setText("");
                        weightText.setVisibility(View.GONE);
                    }
                } else {
                    // Without a card the pay line equals the amount, e.g. 4 shows 4; weightText is
                    // left untouched here.
                    if (topCost >= 2) {
                        description = getString(R.string.LTopPriceTips_1) + topCost + getString(R.string.onThird) + getString(R.string.trailerVer) + topCost + getString(R.string.weight_unit);
                        payText.setText(getString(R.string.tv_pay) + topCost);
                    } else {
                        description = getString(R.string.LTopPriceHint) + ":" + getString(R.string.byDay_twoWeight);
                        payText.setText("");
                    }
                }
                // With a previous price of "3", inputs 3 or less show the warning and clear the
                // pay line; 4 keeps the preview. A non-numeric topWeight throws here and ends in
                // the catch.
                if (!TextUtils.isEmpty(topWeight) && Float.parseFloat(topWeight) != 0) {
                    if (topCost <= Double.valueOf(topWeight)) {
                        description = getString(R.string.warntopPriceHint);
                        payText.setText("");
                        weightText.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                //不是数字
                description = "";
            }
            describeText.setText(description);
        }
    }

    /**
     * 重置选项状态
     */
    private void clearChecked(int type) {
        switch (type) {
            case initialSelection://余额选项
                remainingCheckBox.setChecked(false);
                break;
            case secondSelection://支付宝选项
                aliCheckBox.setChecked(false);
                break;
            case secondSelection + 1://微信支付选项
                weichatCheckBox.setChecked(false);
                break;
        }
    }

    /**
     * 触摸抬起时隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Hiding the keyboard on each touch release also fires the layout listener from
            // watchKeyboardClose, which may then run checkBidEnable.
            UiTool.hideKeyboard(this);
        }
        // The event is still passed on, so views receive every touch normally after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 余额支付
     */
    private void payBalance(final String price) {
        loadingDialog = new LoadingDialog2(this, getString(R.string.dialog_message));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("balance/top");
                RequestParams params = new RequestParams();
                params.put("bindingID", bindingId);
                params.put("price", price);
                // bindingId, price and username go as form parameters to the balance/top endpoint.
                params.put("username", userName);
                // 使用双倍置顶: 使用: Y, 未使用: N
                if(useDouble)
                {
                    params.put("useFactor", "Y");
                }
                else
                {
                    params.put("useFactor", "N");
                }

                new AuthHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        super.onSuccess(statusCode, headers, response);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        // Decoded with the platform default charset before parsing as JSON.
                        String jsonStr = new String(response);
                        Gson gson = new Gson();
                        // Gson parses JSON numbers in an untyped Map as Double, hence the cast. A
                        // code of 0 means paid; any other code shows the server's message field.
                        Map map = gson.fromJson(jsonStr, Map.class);
                        double code = (Double) map.get("code");
                        if (code == 0) {
                            payHandler.sendEmptyMessage(1);
                        } else {
                            String message = map.get("message").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 7, message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        // Status code travels in arg1 and the throwable in obj, which message 0
                        // passes on to ApiUrls.showNetworkError.
                        payHandler.sendMessage(Message.obtain(payHandler, 0, statusCode, 0, throwable));
                    }
                });
            }
        });
    }

    /**
     * 点击确认置顶
     */
    public void onClickSurePay(View view)
    {
        newTopWeight = amountEdit.getText().toString();
        if (TextUtils.isEmpty(newTopWeight)) {
            newTopWeight = "0";
        }
        // Zero with no card shows the empty-price hint. Zero with a card skips this check but is
        // stopped by the next one.
        if (Long.valueOf(newTopWeight) == 0 && !useDouble) {
            LoadingDialog dialog = new LoadingDialog(this, "", getString(R.string.topPriceNullHint), null);
            dialog.show();
            return;
        }
        // Anything below 2 shows the minimum hint, e.g. "1", or "0" while using a card.
        if (Long.valueOf(newTopWeight) < 2) {
            LoadingDialog dialog = new LoadingDialog(this, "", getString(R.string.byDay_twoWeight), null);
            dialog.show();
            return;
        }
        // With a nonzero previous price the bid must exceed it. For example, previous "3": a bid
        // of 3 shows the warning dialog, while 4 sends the request.
        if (!TextUtils.isEmpty(topWeight) && Double.valueOf(topWeight) > 0) {
            if (Double.valueOf(newTopWeight) > Double.valueOf(topWeight)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url = ApiUrls.getPayUrl("top/bidEnable");
                        RequestParams params = new RequestParams();
                        params.put("username", userName);
                        params.put("bindingID", bindingId);
                        params.put("newTopWeight", newTopWeight);
                        // 使用双倍置顶: 使用: Y, 未使用: N
                        if(useDouble)
                        {
                            params.put("useFactor", "Y");
                        }
                        else
                        {
                            params.put("useFactor", "N");
                        }

                        new AuthHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                super.onSuccess(statusCode, headers, response);
                                if(loadingDialog!=null)
                                    loadingDialog.dismiss();
                                String jsonStr = new String(response);
                                // The JSON is passed unparsed; message 9 parses it on the main
                                // thread.
                                payHandler.sendMessage(Message.obtain(payHandler, 9, jsonStr));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                                super.onFailure(statusCode, headers, response, throwable);
                                if(loadingDialog!=null)
                                    loadingDialog.dismiss();
                                payHandler.sendMessage(Message.obtain(payHandler, 0, statusCode, 0, throwable));
                            }
                        });
                    }
                });
            } else {
                // LoadingDialog is used here only as a message box showing the warning text.
                LoadingDialog dialog = new LoadingDialog(this, "", getString(R.string.warntopPriceHint), null);
                dialog.show();
            }
        } else {
            // With no previous price there is nothing to compare, so the server check runs
            // directly.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getPayUrl("top/bidEnable");
                    RequestParams params = new RequestParams();
                    params.put("username", userName);
                    params.put("bindingID", bindingId);
                    params.put("newTopWeight", newTopWeight);
                    // 使用双倍置顶: 使用: Y, 未使用: N
                    if(useDouble)
                    {
                        params.put("useFactor", "Y");
                    }
                    else
                    {
                        params.put("useFactor", "N");
                    }

                    new AuthHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            super.onSuccess(statusCode, headers, response);
                            if(loadingDialog!=null)
                                loadingDialog.dismiss();
                            String jsonStr = new String(response);
                            payHandler.sendMessage(Message.obtain(payHandler, 9, jsonStr));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                            super.onFailure(statusCode, headers, response, throwable);
                            if(loadingDialog!=null)
                                loadingDialog.dismiss();
                            payHandler.sendMessage(Message.obtain(payHandler, 0, statusCode, 0, throwable));
                        }
                    });
                }
            });
        }
    }

    /**
     * 检查是否可以置顶
     */
    private void checkBidEnable() {
        // Unlike onClickSurePay, the text is sent as is, so an empty field is sent as an empty
        // string.
        newTopWeight = amountEdit.getText().toString();
        // Both texts stay hidden until message 6 restores them; weightText comes back only if the
        // server amount differs from the bid.
        payText.setVisibility(View.GONE);
        weightText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("top/bidEnable");
                RequestParams params = new RequestParams();
                params.put("username", userName);
                params.put("bindingID", bindingId);
                params.put("newTopWeight", newTopWeight);
                // 使用双倍置顶: 使用: Y, 未使用: N
                if(useDouble)
                {
                    params.put("useFactor", "Y");
                }
                else
                {
                    params.put("useFactor", "N");
                }

                new AuthHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        super.onSuccess(statusCode, headers, response);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        String jsonStr = new String(response);
                        payHandler.sendMessage(Message.obtain(payHandler, 6, jsonStr));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        // Failure shows no error and ignores the status; the pay line stays
                        // hidden.
                        payHandler.sendEmptyMessage(8);
                    }
                });
            }
        });
    }

    /**
     * 提交支付
     */
    private void submitPayment() {
        //0元使用置顶卡时，不需要支付方式
        if (payAmount.equals("0") && useDouble) {
            // Message 9 stores exactly "0" when the server amount is zero, so a free card use
            // always goes through the balance endpoint, whichever option is checked.
            payBalance(payAmount);
        } else {
            // Routes by the checked option; the listeners keep this at 0, 1 or 2, so one branch
            // always runs.
            switch (selectedPayType) {
                case initialSelection:
                    payBalance(payAmount);
                    break;
                case secondSelection:
                    payAlipay(payAmount);
                    break;
                case secondSelection + 1:
                    payWechat(payAmount);
                    break;
            }
        }
    }

    /**
     * 微信支付
     */
    private void payWechat(final String price)
    {
        loadingDialog = new LoadingDialog2(this, getString(R.string.dialog_message));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("wxpay/top");
                RequestParams params = new RequestParams();
                params.put("bindingID", bindingId);
                params.put("username", userName);
                params.put("price", price);
                // 使用双倍置顶: 使用: Y, 未使用: N
                if(useDouble)
                {
                    params.put("useFactor", "Y");
                }
                else
                {
                    params.put("useFactor", "N");
                }

                new AuthHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        super.onSuccess(statusCode, headers, response);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        String jsonStr = new String(response);
                        Gson gson = new Gson();
                        Map map = gson.fromJson(jsonStr, Map.class);
                        double code = (Double) map.get("code");
                        if(code == 0) {
                            // The data map is re-serialised to JSON so it can travel as the string
                            // extra payReqJson.
                            String wxPayReqStr = gson.toJson((Map)map.get("data"));
                            payHandler.sendMessage(Message.obtain(payHandler, 4, wxPayReqStr));
                        } else {
                            String message = map.get("message").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 7, message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        payHandler.sendMessage(Message.obtain(payHandler, 0, statusCode, 0, throwable));
                    }
                });
            }
        });
    }

    /**
     * 支付宝支付
     */
    private void payAlipay(final String price) {
        loadingDialog = new LoadingDialog2(this, getString(R.string.dialog_message));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getPayUrl("alipay/top");
                RequestParams params = new RequestParams();
                params.put("bindingID", bindingId);
                params.put("username", userName);
                params.put("price", price);
                // 使用双倍置顶: 使用: Y, 未使用: N
                if(useDouble)
                {
                    params.put("useFactor", "Y");
                }
                else
                {
                    params.put("useFactor", "N");
                }

                new AuthHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        super.onSuccess(statusCode, headers, response);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        String jsonStr = new String(response);
                        Gson gson = new Gson();
                        Map map = gson.fromJson(jsonStr, Map.class);
                        double code = (Double) map.get("code");
                        if (code == 0) {
                            Map data = (Map) map.get("data");
                            final String orderInfoStr = data.get("orderInfo").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 2, orderInfoStr));
                        } else {
                            String message = map.get("message").toString();
                            payHandler.sendMessage(Message.obtain(payHandler, 7, message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        payHandler.sendMessage(Message.obtain(payHandler, 0, statusCode, 0, throwable));
                    }
                });
            }
        });
    }

    /**
     * 调用Alipay SDK
     */
    private void runAlipaySdk(final String orderInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(LTopPayActivity.this);
                // The result map is logged under the tag msp and posted as message 3, where
                // PayResult extracts resultStatus.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                if(loadingDialog!=null)
                    loadingDialog.dismiss();
                payHandler.sendMessage(Message.obtain(payHandler, 3, result));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 0) {
            //查询置顶卡是否使用
            if (data != null) {
                String amount = amountEdit.getText().toString();
                if(TextUtils.isEmpty(amount)) amount="0";
                String text = "";
                // Same integer parse as the text watcher. Here a non-integer amount is not caught,
                // unlike in the watcher.
                long topCost = Long.valueOf(amount);
                enableOptions();
                // useDouble is updated before the preview is recomputed, so the branches below
                // reflect the new choice; a missing extra means no card.
                useDouble = data.getBooleanExtra("isUseDouble", false);
                // Mirrors the text watcher, except that amounts below 2 show a pay line of 0
                // instead of clearing it. The card row label also switches between the cancel and
                // none texts.
                if (useDouble) {
                    if (topCost == 2) {
                        text = getString(R.string.useDoubleCountTips_2);
                        disableOptions();
                        payText.setText(getString(R.string.tv_pay) + "0");
                        weightText.setText(getString(R.string.tv_pay) + topCost);
                        weightText.setVisibility(View.VISIBLE);
                    } else if (topCost > 2) {
                        // Half price as in the watcher, e.g. 9 shows 4.5.
                        double newMoney = topCost / 2.0;
                        NumberFormat roundFormat = NumberFormat.getInstance();
                        roundFormat.setGroupingUsed(false);//是否以逗号隔开
                        text = getString(R.string.LTopPriceTips_1) + topCost + getString(R.string.onThird) + getString(R.string.trailerVer)
                                + roundFormat.format(newMoney) + getString(R.string.weight_unit);
                        payText.setText(getString(R.string.tv_pay) + roundFormat.format(newMoney));
                        weightText.setText(getString(R.string.tv_pay) + topCost);
                        weightText.setVisibility(View.VISIBLE);
                    } else {
                        text = getString(R.string.LTopPriceHint) + ":" + getString(R.string.byDay_twoWeight);
                        payText.setText(getString(R.string.tv_pay) + "0");
                        weightText.setVisibility(View.GONE);
                    }
                    topCountText.setText(R.string.cancelDoubleTip);
                } else {
                    if (topCost >= 2) {
                        text = getString(R.string.LTopPriceTips_1) + topCost + getString(R.string.onThird) + getString(R.string.trailerVer) + topCost + getString(R.string.weight_unit);
                        payText.setText(getString(R.string.tv_pay) + topCost);
                    } else {
                        text = getString(R.string.LTopPriceHint) + ":" + getString(R.string.byDay_twoWeight);
                        payText.setText(getString(R.string.tv_pay) + "0");
                    }
                    weightText.setVisibility(View.GONE);
                    topCountText.setText(R.string.doubleCountNull);
                }
                // Only with a previous nonzero price: a bid not above it shows the warning; a bid
                // above it asks the server via checkBidEnable, whose answer replaces the local
                // preview. Example: previous 3, bid 4 with a card shows 2 locally until message 6
                // arrives.
                if(!TextUtils.isEmpty(topWeight)&&Float.parseFloat(topWeight) != 0) {
                    if (topCost <= Double.valueOf(topWeight)) {
                        text = getString(R.string.warntopPriceHint);
                        payText.setText("");
                        weightText.setVisibility(View.GONE);
                    }else {
                        checkBidEnable();
                    }
                }
                describeText.setText(text);
            }
        }else if(requestCode == 1)
        {
            // Only a RESULT_OK with data is read. resultCode 0 finishes as paid, -2 shows the
            // cancel toast, and -1 (also the default when the extra is missing) does nothing.
            if(resultCode == RESULT_OK&&data!=null)
            {
                int errCode = data.getIntExtra("resultCode", -1);
                switch (errCode) {
                    case 0:
                        //支付成功
                        onPaySuccess();
                        break;
                    case -1:
                        //错误
                        break;
                    case -2:
                        //用户点击取消并返回
                        ToastUtil.showToast(this, R.string.payCancel, Toast.LENGTH_SHORT);
                        break;
                }
            }
        }
    }

    /**
     * Removes the Alipay and WeChat row listeners and blocks their boxes without unchecking them;
     * the balance row is never affected.
     */
    private void disableOptions() {
        aliPayLayout.setOnClickListener(null);
        aliCheckBox.setClickable(false);
        weichatPayLayout.setOnClickListener(null);
        weichatCheckBox.setClickable(false);
    }

    /**
     * Installs fresh row listeners on each call, replacing earlier ones; runs on every text change
     * and chooser result.
     */
    private void enableOptions() {
        aliPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliCheckBox.performClick();
            }
        });
        weichatPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weichatCheckBox.performClick();
            }
        });
        aliCheckBox.setClickable(true);
        weichatCheckBox.setClickable(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(executor!=null)
            executor.shutdown();
        if (payHandler != null) {
            payHandler.clearActivity();
        }
    }

    /**
     * Handler
     */
    static class PayHandler extends Handler {//使用弱引用避免内存泄漏

        /**
         * Weak so queued messages do not keep a finished activity alive; cleared explicitly in
         * onDestroy.
         */
        private WeakReference<LTopPayActivity> activityRef;

        /**
         * The no-argument Handler constructor binds to the creating thread's Looper, here the main
         * thread, so handleMessage can touch views.
         */
        PayHandler(LTopPayActivity activity) {
            activityRef = new WeakReference<LTopPayActivity>(activity);
        }

        private void clearActivity() {
            activityRef.clear();
        }

        //处理子线程消息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once cleared or collected; the message is then dropped without effect.
            final LTopPayActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // One Gson per message, used only by messages 6 and 9.
            Gson gson = new Gson();
            // Message codes: 0 network error, 1 balance paid, 2 Alipay order info, 3 Alipay
            // result, 4 WeChat request, 6 live price check, 7 server text, 8 price check failed, 9
            // confirm check.
            switch (msg.what) {
                case 0://Throwable
                    ApiUrls.showNetworkError(activity, msg.arg1, (Throwable) msg.obj);
                    break;

                case 1://余额支付成功
                    activity.onPaySuccess();
                    break;

                case 2:
                    String orderInfo = (String) msg.obj;
                    // Starts the blocking SDK call on the executor; its result returns here as
                    // message 3.
                    activity.runAlipaySdk(orderInfo);
                    break;

                case 3://支付宝SDK返回结果
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parse();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        activity.onPaySuccess();
                    } else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 4://微信
                    Intent intent = new Intent(activity, WXPayEntryActivity.class);
                    intent.putExtra("payReqJson", (String) msg.obj);
                    // Request code 1 routes the outcome to the WeChat branch of onActivityResult.
                    activity.startActivityForResult(intent, 1);
                    break;

                case 6:

                    String stringJson = (String) msg.obj;
                    Map map = gson.fromJson(stringJson, Map.class);
                    // The code arrives as a Double from Gson and is cast through double to int.
                    int resultCode = (int) ((double) map.get("code"));
                    if (resultCode == 0) {
                        activity.progressBar.setVisibility(View.GONE);
                        double newTopWeightNumber = (double) map.get("payAmount");
                        DecimalFormat df = new DecimalFormat("0.0");//格式化小数
                        // One decimal, then ".0" is stripped: 5.0 gives "5" and 2.5 gives "2.5",
                        // which keeps the comparison with the integer bid text working.
                        activity.payAmount = df.format(newTopWeightNumber).replaceAll("\\.0", "");
                        activity.payText.setText(activity.getString(R.string.tv_pay) + activity.payAmount);
                        activity.payText.setVisibility(View.VISIBLE);
                        // Example: bid "6" with a server amount of 3 shows pay 3 and a struck 6;
                        // equal values leave weightText hidden from checkBidEnable.
                        if (!activity.newTopWeight.equals(activity.payAmount)) {
                            activity.weightText.setText(activity.getString(R.string.tv_pay) + activity.newTopWeight);
                            activity.weightText.setVisibility(View.VISIBLE);
                        }
                        String priceTips = activity.getString(R.string.LTopPriceTips_1) + activity.newTopWeight + activity.getString(R.string.onThird) + activity.getString(R.string.trailerVer)
                                + activity.payAmount + activity.getString(R.string.weight_unit);
                        activity.describeText.setText(priceTips);
                    } else if (resultCode == 1) {
                        //单据已失效
                        ToastUtil.showToast(activity, R.string.invalidOrder, Toast.LENGTH_SHORT);
                        if (activity.loadingDialog != null)
                            activity.loadingDialog.dismiss();
                        if (activity.progressBar != null)
                            activity.progressBar.setVisibility(View.GONE);
                    }
                    break;

                case 7://自定义消息
                    String errorMsg = (String) msg.obj;
                    ToastUtil.showToast(activity, errorMsg, Toast.LENGTH_SHORT);
                    break;

                case 8://进度条结束
                    // Only the spinner is hidden; payText stays hidden from checkBidEnable.
                    activity.progressBar.setVisibility(View.GONE);
                    break;

                // On code 0 the server amount is stored and a confirm dialog shown; a positive
                // click calls submitPayment, and either click dismisses the dialog.
                case 9://可否置顶
                    stringJson = (String) msg.obj;
                    map = gson.fromJson(stringJson, Map.class);
                    resultCode = (int) ((double) map.get("code"));
                    if (resultCode == 0) {
                        double payAmountNumber = (double) map.get("payAmount");
                        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
                        // Two decimals here, e.g. 3.5 becomes "3.50", but 0 stays "0" so the
                        // free-card check in submitPayment matches; this string overwrites the
                        // one from message 6 and is what submitPayment sends as price.
                        activity.payAmount = payAmountNumber == 0 ? "0" : df.format(payAmountNumber);
                        // The dialog shows payConfirm text + the payAmount just stored + the unit.
                        String confirmText = activity.getString(R.string.payConfirm) + activity.payAmount + activity.getString(R.string.weight_unit);
                        MessageDialog dialog = new MessageDialog(activity, R.style.MyDialog, confirmText, new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean positive) {
                                if (positive) {
                                    activity.submitPayment();
                                }
                                dialog.dismiss();
                            }
                        }, R.layout.layout_dialog_message);
                        dialog.setConfirmText(activity.getString(R.string.fill_pay_sure));
                        dialog.show();
                    }else if(resultCode == 1){
                        //单据已失效
                        ToastUtil.showToast(activity, R.string.invalidOrder, Toast.LENGTH_SHORT);
                        if(activity.loadingDialog!=null)
                            activity.loadingDialog.dismiss();
                        if(activity.progressBar!=null)
                            activity.progressBar.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * 支付成功之后
     */
    private void onPaySuccess() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PayRecordUtil.queryUserProperty(LTopPayActivity.this, userName);
            }
        });
        ToastUtil.showToast(LTopPayActivity.this, R.string.pay_success_hint, Toast.LENGTH_SHORT);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 监听键盘收起，收起后检查是否可以置顶
     */
    public void watchKeyboardClose(){
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                int screenHeight = UiTool.screenHeight(getApplicationContext());
                // Example: a 1920-pixel screen with a 1000-pixel visible frame gives a difference
                // of 920, above 640, so it counts as open; a 1800-pixel frame gives 120, so it
                // counts as closed.
                int heightDiff = screenHeight - (visibleFrame.bottom - visibleFrame.top);
                boolean isKeyboardShowing = heightDiff > screenHeight/3;
                if(isKeyboardShowing) keyboardShown = true;
                if(keyboardShown && !isKeyboardShowing)
                {
                    // With no previous price there is no live check; the price is verified only
                    // when confirming.
                    if(!TextUtils.isEmpty(topWeight)&&Float.parseFloat(topWeight) != 0) {
                        checkBidEnable();
                    }
                    // Reset so the next check waits for the keyboard to open again.
                    keyboardShown = false;
                }
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
