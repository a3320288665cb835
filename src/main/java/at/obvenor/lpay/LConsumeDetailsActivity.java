/*
 * Fetches one pay order by its ID and fills a detail screen with its fields. onCreate reads
 * orderFormID and builds the views, a single-thread executor and a ResultHandler. loadOrderDetail
 * then shows a loading dialog and runs a GET on the executor. Both HTTP callbacks close the dialog
 * and post to ResultHandler: message 1 carries the response text to showOrderDetail, and message 0
 * carries the status code and error to ApiUrls.showNetworkError. ResultHandler reaches the
 * activity through a weak reference and drops messages once the activity is collected.
 */
package at.obvenor.lpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * 消费记录(账户明细)
 */
public class LConsumeDetailsActivity extends UBaseActivity {

    /**
     * Stays -1 when the intent has no orderFormID extra, and is then sent as "-1".
     */
    private int orderFormId = -1;

    private TextView payPriceTitleView;//支付、退款
    private TextView payPriceView;//金额
    private TextView stateView;//支付成功、退款成功
    private TextView goodsView;//商品内容
    private TextView payTimeView;//支付时间
    private TextView payTypeView;//支付方式
    private TextView transactionNumView;//交易号
    private TextView merchantNumView;//商户号

    ExecutorService executor;
    LConsumeDetailsActivity.ResultHandler resultHandler;
    LoadingDialog2 loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detail);
        // initViews must run before loadOrderDetail, because it creates executor and
        // resultHandler, which the request uses.
        initParams();
        initViews();//初始化控件并建立子线程
        loadOrderDetail();
    }

    /**
     * 读取订单id
     */
    private void initParams() {
        orderFormId = getIntent().getIntExtra("orderFormID", -1);
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdownNow drops any queued task and interrupts the running one.
            executor.shutdownNow();
        }
    }

    /**
     * 请求订单详情
     */
    private void loadOrderDetail() {
        loadingDialog = new LoadingDialog2(this, getString(R.string.dialog_loading));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String queryHost = ApiUrls.getPayUrl("order/id");

                RequestParams params = new RequestParams();
                params.put("orderFormID", String.valueOf(orderFormId));

                AuthHttpClient authHttpClient = new AuthHttpClient();
                // Up to 5 retries, with a 5000 ms timeout.
                authHttpClient.setMaxRetriesAndTimeout(5, 5000);
                authHttpClient.get(queryHost, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        super.onSuccess(statusCode, headers, response);

                        if (loadingDialog != null) {//关闭隐藏加载框
                            loadingDialog.dismiss();
                        }

                        // Decoded with the platform default charset.
                        String responseStr = new String(response);
                        // Posting through resultHandler, which belongs to the main thread, makes
                        // showOrderDetail run there and not on a worker thread.
                        resultHandler.sendMessage(Message.obtain(resultHandler, 1, responseStr));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                        super.onFailure(statusCode, headers, errorResponse, throwable);

                        if (loadingDialog != null) {//关闭隐藏加载框
                            loadingDialog.dismiss();
                        }
                        // arg1 carries the HTTP status code and obj the Throwable, as
                        // handleMessage reads them back.
                        resultHandler.sendMessage(Message.obtain(resultHandler, 0, statusCode, 0, throwable));
                    }
                });
            }
        });
    }

    /**
     * 初始化控件，新建子线程
     */
    private void initViews() {
        payPriceTitleView = findViewById(R.id.pay_price_title_tv);
        payPriceView = findViewById(R.id.pay_price_tv);
        stateView = findViewById(R.id.cur_state_tv);
        goodsView = findViewById(R.id.goods_tv);
        payTimeView = findViewById(R.id.pay_time_tv);
        payTypeView = findViewById(R.id.pay_type_tv);
        transactionNumView = findViewById(R.id.transaction_num_tv);
        merchantNumView = findViewById(R.id.merchant_num_tv);
        executor = Executors.newSingleThreadExecutor();
        // Handler() binds to the looper of the creating thread, which is the main thread here
        // because onCreate calls this.
        resultHandler = new LConsumeDetailsActivity.ResultHandler(this);
    }

    /**
     * 显示订单详情
     *
     * @param responseStr 订单详情json
     */
    private void showOrderDetail(String responseStr) {
        Gson gson = new Gson();
        // Gson parses into a raw Map in which JSON numbers become Double, which is why
        // orderFromPrice can be cast to double. Any field read with get().toString(), or the price
        // cast, throws NullPointerException if its key is missing or null.
        Map orderMap = gson.fromJson(responseStr, Map.class);

        String goodsName = orderMap.get("goodsName").toString();
        // Only goodsName RECHARGE gets the pay title; every other value gets the refund title.
        if (goodsName.equals("RECHARGE")) {
            payPriceTitleView.setText(R.string.pay_account_detail_pay);
        } else {
            payPriceTitleView.setText(R.string.pay_account_detail_refund);
        }

        double costPrice = (double) orderMap.get("orderFromPrice");
        DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
        // Always two decimals: 3 becomes "3.00" and 12.5 becomes "12.50".
        String payPrice = decimalFormat.format(costPrice);//format 返回的是字符串
        payPriceView.setText(getString(R.string.rmb_symbol) + payPrice + getString(R.string.coin_symbol));

        String orderState = orderMap.get("orderFromState").toString();
        // Any state other than SUCCESS shows the refund-success text.
        if (orderState.equals("SUCCESS")) {
            stateView.setText(R.string.pay_account_detail_pay_success);
        } else {
            stateView.setText(R.string.pay_account_detail_refund_success);
        }

        // Unlike the other fields, this one is read through MapUtil with a default text.
        String goodsDes = MapUtil.getString(orderMap, "goodsDescription", "unknown goods");
        goodsView.setText(goodsDes);
        String payTime = orderMap.get("payTime").toString();
        payTimeView.setText(payTime);
        String payType = orderMap.get("payType").toString();
        // Pay types not listed fall back to the same text as RECHARGE.
        switch (payType) {
            case "ALIPAY":
                payTypeView.setText(R.string.human_tieba_pay);
                break;
            case "WECHAT":
                payTypeView.setText(R.string.pay_wechat_pay);
                break;
            case "RECHARGE":
                payTypeView.setText(R.string.pay_rmb_account);
                break;
            case "COUPON":
                payTypeView.setText(R.string.payment_coupons);
                break;
            default:
                payTypeView.setText(R.string.pay_rmb_account);
                break;
        }
        String transactionNum = orderMap.get("transactionNum").toString();
        transactionNumView.setText(transactionNum);
        String merchantNum = orderMap.get("merchantNum").toString();
        merchantNumView.setText(merchantNum);
    }

    /**
     * 子线程通信handler
     */
    static class ResultHandler extends Handler {
        /**
         * A weak reference, so that queued messages do not keep a finished activity reachable.
         */
        private WeakReference<LConsumeDetailsActivity> activityRef;

        ResultHandler(LConsumeDetailsActivity reference) {
            activityRef = new WeakReference<LConsumeDetailsActivity>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LConsumeDetailsActivity activity = activityRef.get();
            // The activity has already been collected, so the message is dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    ApiUrls.showNetworkError(activity, msg.arg1, (Throwable) msg.obj);
                    break;
                case 1:
                    String responseStr = (String) msg.obj;
                    activity.showOrderDetail(responseStr);
                    break;
            }
        }
    }

    /*-----------------------------------------以下为点击事件--------------------------------------*/

    /**
     * 返回事件
     */
    public void onClickBack(View view) {
        onBackPressed();
    }
}
