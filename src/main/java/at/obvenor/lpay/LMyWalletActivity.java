/*
 * Shows the user's wallet: a balance read first from AppPrefs and then refreshed from the pay
 * server, and a three-tab coupon pager (unused, used, expired) whose pages are fetched lazily and
 * cached per tab in pageData. Every network request is started on the single-thread executor and
 * reports back through MessageHandler, whose message codes route results on the main thread to
 * updateBalance, bindPage, handleExchangeResult, handleDeleteResult or a shared network-error
 * path. Three check boxes act as tab buttons and are kept in step with the pager in both
 * directions. Redeeming a code or deleting a coupon clears the matching cache and calls
 * notifyDataSetChanged, which makes the adapter rebuild and reload its pages; a successful delete
 * also refreshes the stored user properties and the balance.
 */
package at.obvenor.lpay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.util.ImageUtils;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.lpay.coupon.CouponAdapter;
import at.obvenor.lpay.keys.ApiKeys;

import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class LMyWalletActivity extends UBaseActivity {

    private TextView balanceText;
    private ViewPager couponPager;
    private ConstraintLayout couponStateLayout;
    private Dialog codeDialog;
    private final int defaultTab = 0;//默认显示未使用的优惠卷
    private String userName = "";
    /**
     * Sent as the page size of every coupon list request, so each tab is fetched with one request
     * of up to 2000 entries and no later page is ever requested.
     */
    private final int pageSize = 2000;
    private final int tabCount = 3;//左：未使用，中间：已使用，右：已过期
    /**
     * Cached coupon list per tab, indexed by the tab position that is also sent as the status
     * parameter; null means not fetched yet, so loadPage starts a request, while an empty list
     * means fetched with no coupons, and bindPage then shows the no-data tip.
     */
    private List<Map<String, Object>>[] pageData = new List[tabCount];
    /**
     * Last page view bound for each tab, written by bindPage.
     */
    private View[] pageViews = new View[tabCount];
    private PagerAdapter pagerAdapter;
    private final int animDuration = 300;
    /**
     * Screen density set in loadUserInfo; openCouponState multiplies it by -31 to get the
     * collapsed margin in pixels.
     */
    private float density = 0;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of the calls below matters: initBalanceViews creates executor and the handler
        // and finds the check boxes and the pager, which initViews, loadRemainCount and
        // initPager all use. loadUserInfo must run before any request so that
        // userName is set.
        setContentView(R.layout.activity_my_wallet);
        setupStatusBar();
        loadUserInfo();
        initBalanceViews();
        initViews();

        // This dialog is dismissed by the balance request on success, or by the handler's error
        // case on failure.
        loadingDialog = new LoadingDialog2(this, getString(R.string.loading_please_wait));
        loadingDialog.show();
        loadRemainCount();

        initPager();
    }

    private void initPager() {

        // 初始化适配器
        pagerAdapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is inflated fresh and tagged with its position; bindPage reads the tag
                // to find its pageData entry and the tab value passed to CouponAdapter.
                View pageView = LayoutInflater.from(LMyWalletActivity.this).inflate(R.layout.page_coupon_list, null);
                pageView.setTag(position);

                Log.d("viewPager", String.valueOf(position));
                // loadPage either fetches the tab's data or, when it is cached, posts the page
                // straight to bindPage, so a rebuilt page reuses data without a new request.
                loadPage(pageView, position);

                container.addView(pageView);
                return pageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every page,
                // which is how handleExchangeResult and handleDeleteResult force pages with a
                // cleared cache to refetch.
                return PagerAdapter.POSITION_NONE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return tabCount;
            }
        };

        // 设置适配器
        couponPager.setAdapter(pagerAdapter);
        couponPager.setCurrentItem(0);
        // With three pages, a limit of 2 keeps all of them alive from any current page, so every
        // tab is instantiated and loaded at startup rather than on swiping.
        couponPager.setOffscreenPageLimit(2);

        // 监听页面切换事件
        couponPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping checks the matching box, and that box's listener clears the other two.
                // If the box is already checked, setChecked does not call the listener again, so
                // this does not loop.
                if (position == 0) {
                    unusedCheck.setChecked(true);
                } else if (position == 1) {
                    usedCheck.setChecked(true);
                } else if (position == 2) {
                    outDateCheck.setChecked(true);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Called from instantiateItem. The cached path sends message 2 so that binding always goes
     * through the same handler route as a fresh result.
     */
    private void loadPage(View pageView, int position) {
        //数据为空，去获取
        if (pageData[position] == null) {
            // pageView is carried into the request so the result is bound to the page that asked
            // for it.
            executor.execute(() -> fetchPage(position, pageView));
        } else {
            handler.sendMessage(Message.obtain(handler, 2, pageView));
        }
    }

    /**
     * status is the tab position and also the pageData index the result is written to.
     */
    private void fetchPage(int status, View pageView) {
        String url = ApiUrls.getFallbackUrl(ApiKeys.Companion.getMyCardUrl());
        RequestParams params = new RequestParams();
        params.put(ApiKeys.Companion.getUserNameKey(), userName);
        params.put(ApiKeys.Companion.getStatusKey(), String.valueOf(status));
        params.put(ApiKeys.Companion.getPageSizeKey(), String.valueOf(pageSize));

        new AuthHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                List<Map<String, Object>> list = JsonParser.parseMapList(new String(responseBody), new Gson());
                // The list is cached before message 2 is sent, because bindPage reads it from
                // pageData rather than from the message.
                pageData[status] = list;
                handler.sendMessage(Message.obtain(handler, 2, pageView));
            }

            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // The HTTP status travels in arg1 and the Throwable in obj for
                // ApiUrls.showNetworkError; pageData stays null, so the next re-instantiation of
                // this page requests it again.
                handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
            }
        });
    }

    private CheckBox unusedCheck;
    private CheckBox usedCheck;
    private CheckBox outDateCheck;

    private void initViews() {
        // 监听未使用复选框
        unusedCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onUnusedChanged(buttonView, isChecked));

        // 监听已使用复选框
        usedCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onUsedChanged(buttonView, isChecked));

        // 监听已过期复选框
        outDateCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onOutDateChanged(buttonView, isChecked));
    }

    /**
     * The three boxes behave like a radio group tied to the pager: unchecking the box of the
     * current page is undone so one box stays checked, and checking a box moves the pager and
     * clears the other two.
     */
    private void onUnusedChanged(CompoundButton buttonView, boolean isChecked) {

        if (!isChecked && couponPager.getCurrentItem() == 0) {
            unusedCheck.setChecked(true);
            return;
        }

        // 设置文字颜色
        buttonView.setTextColor(isChecked ? Color.WHITE : Color.BLACK);

        // setCurrentItem must run before the other boxes are cleared; when their listeners then
        // fire with false, the current item no longer matches their page, so they only turn their
        // text black instead of re-checking themselves.
        if (isChecked) {
            // 切换到未使用页
            couponPager.setCurrentItem(0);

            // 取消其他选中
            usedCheck.setChecked(false);
            outDateCheck.setChecked(false);

        }
    }

    private void onUsedChanged(CompoundButton buttonView, boolean isChecked) {

        if (!isChecked && couponPager.getCurrentItem() == 1) {
            usedCheck.setChecked(true);
            return;
        }

        buttonView.setTextColor(isChecked ? Color.WHITE : Color.BLACK);
        // Example: tapping used while on page 0 moves the pager to 1, then clearing unused reaches
        // onUnusedChanged with current item 1, which is not 0, so the revert is skipped.
        if (isChecked) {
            couponPager.setCurrentItem(1);
            unusedCheck.setChecked(false);
            outDateCheck.setChecked(false);
        }
    }

    private void onOutDateChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked && couponPager.getCurrentItem() == 2) {
            outDateCheck.setChecked(true);
            return;
        }

        buttonView.setTextColor(isChecked ? Color.WHITE : Color.BLACK);
        if (isChecked) {
            couponPager.setCurrentItem(2);
            usedCheck.setChecked(false);
            unusedCheck.setChecked(false);
        }
    }

    /**
     * With LAYOUT_FULLSCREEN the content is drawn under the transparent status bar. initBalanceViews
     * adds top padding equal to the status bar height to make room for it.
     */
    private void setupStatusBar() {
        // 内容延伸到状态栏下方，状态栏透明
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Clearing the handler's reference turns any network result that arrives later into a no-op,
     * and shutdownNow stops request tasks still waiting in the executor.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (handler != null) handler.release();
        if (executor != null) executor.shutdownNow();
    }

    /**
     * Single worker thread that starts every request; created in initBalanceViews.
     */
    ExecutorService executor;
    /**
     * Created on the main thread in initBalanceViews, so its messages are handled there.
     */
    MessageHandler handler;
    /**
     * Replaced by each operation that shows a progress dialog; the handler always dismisses
     * whichever one is current.
     */
    LoadingDialog2 loadingDialog;

    /**
     * Fetches the current balance; called at startup and again after a recharge that returned
     * RESULT_OK.
     */
    private void loadRemainCount() {
        executor.execute(new Runnable() {
            @Override public void run() {
                String url = ApiUrls.getPayUrl("user/consume");
                RequestParams params = new RequestParams();
                params.put("username", userName);
                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.get(url, params, new AsyncHttpResponseHandler() {
                    @Override public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        super.onSuccess(statusCode, headers, body);
                        // Closed here on success; on failure the handler's case 0 closes it.
                        if (loadingDialog != null) loadingDialog.dismiss();
                        String result = new String(body);
                        // The raw JSON goes to the handler as message 1 and is parsed in
                        // updateBalance on the main thread.
                        handler.sendMessage(Message.obtain(handler, 1, result));
                    }

                    @Override public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        super.onFailure(statusCode, headers, errorResponse, e);
                        handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, e));
                    }
                });
            }
        });
    }

    /**
     * Besides the views, this creates executor and the handler. It shows the cached balance
     * until the network value arrives.
     */
    private void initBalanceViews() {

        // 为状态栏留出空间
        ConstraintLayout v = findViewById(R.id.wallet_balance_cl);
        v.setPadding(0, ImageUtils.getStatusBarHeight(this), 0, 0);
        balanceText = findViewById(R.id.wallet_balance_tv);
        executor = Executors.newSingleThreadExecutor();
        handler = new MessageHandler(this);
        String remainCount = AppPrefs.getUserRemainCount(this);
        balanceText.setText(remainCount);
        unusedCheck = findViewById(R.id.no_used_tv);
        usedCheck = findViewById(R.id.have_used_tv);
        outDateCheck = findViewById(R.id.have_out_date_tv);
        couponPager = findViewById(R.id.coupon_vp);
        couponStateLayout = findViewById(R.id.coupon_state_cl);
    }

    private void loadUserInfo() {
        // If no user name is stored this stays empty, and the empty value is still sent by every
        // request.
        userName = getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName", "");
        density = ImageUtils.getDensity(this);
    }

    public void onClickGoToRecharge(View view) {
        // Request code 0 is matched in onActivityResult to reload the balance after a successful
        // recharge.
        startActivityForResult(new Intent(this, LPayActivity.class), 0);
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    public void openBill(View view) {
        startActivity(new Intent(this, LMyBillActivity.class));
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; handleMessage drops any message once the reference is cleared by release or
     * collected.
     */
    static class MessageHandler extends Handler {
        private WeakReference<LMyWalletActivity> activityRef;

        MessageHandler(LMyWalletActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void release() {
            activityRef.clear();
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LMyWalletActivity activity = activityRef.get();
            if (activity == null) return;
            // Message codes: 0 network error (status in arg1, Throwable in obj), 1 balance JSON, 2
            // page view to bind, 3 redeem response, 4 delete response, 5 reload the balance text
            // from AppPrefs.
            switch (msg.what) {
                case 0:
                    activity.dismissDialog(activity.loadingDialog);
                    int code = msg.arg1;
                    Throwable e = (Throwable) msg.obj;
                    ApiUrls.showNetworkError(activity, code, e);
                    break;
                case 1:
                    String result = (String) msg.obj;
                    activity.updateBalance(result);
                    break;
                case 2:
                    activity.bindPage((View) msg.obj);
                    break;
                case 3:
                    // The progress dialog is dismissed before the result handlers run, so it
                    // closes even when they return early on an empty list.
                    activity.dismissDialog(activity.loadingDialog);
                    activity.handleExchangeResult((String) msg.obj);
                    break;
                case 4:
                    activity.dismissDialog(activity.loadingDialog);
                    activity.handleDeleteResult((String) msg.obj);
                    break;
                case 5:
                    String remainCount = AppPrefs.getUserRemainCount(activity);
                    activity.balanceText.setText(remainCount);
                    break;
            }
        }
    }

    /**
     * Gson reads JSON numbers into a raw Map as Double, so the cast holds; for example remainCount
     * 12.5 is shown as 12.50 and 3 as 3.00.
     */
    private void updateBalance(String result) {
        Map<String, Object> map = new Gson().fromJson(result, Map.class);
        double balance = (double) map.get("remainCount");
        DecimalFormat df = new DecimalFormat("0.00");
        balanceText.setText(df.format(balance));
        // The unformatted value is saved so initBalanceViews can show it at the next start before
        // the request returns.
        AppPrefs.saveUserRemainCount(this, balance, -1.0);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            loadRemainCount();
        }
    }

    /**
     * Toggles the coupon section by animating couponStateLayout's top margin between -31 dp and 0
     * while fading the pager and turning the arrow; with density 3 the margin runs from -93 px to
     * 0 when expanding and back when collapsing. Collapsing hides views only when the animations
     * end.
     */
    public void openCouponState(View view) {

        // The arrow is looked up inside the clicked view, so the click must come from a view that
        // contains extend_iv.
        ImageView imageView = view.findViewById(R.id.extend_iv);
        View ll = findViewById(R.id.coupon_state_bar);

        if (couponStateLayout.getVisibility() == View.GONE) {

            ll.setVisibility(View.GONE);
            couponStateLayout.setVisibility(View.VISIBLE);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat((int) (density * -31), 0);
            valueAnimator.setDuration(animDuration);
            valueAnimator.addUpdateListener(animation -> expandCouponMargin(animation));
            valueAnimator.start();

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(couponPager, "alpha", 0f, 1f);
            alphaAnimator.setDuration(animDuration);
            alphaAnimator.start();
            //设置viewPager可点击
            couponPager.setVisibility(View.VISIBLE);

            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 180f);
            rotateAnimator.setDuration(animDuration);
            rotateAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // After the half turn the rotation is reset and the icon replaced, so the next
                    // toggle again animates from 0 to 180 degrees.
                    imageView.setRotation(0);
                    imageView.setImageResource(R.drawable.icon_packup);

                }
            });
            rotateAnimator.start();
        } else {

            int px = (int) (density * -31);

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, px);
            valueAnimator.setDuration(animDuration);
            valueAnimator.addUpdateListener(animation -> collapseCouponMargin(animation));
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Hiding waits for the end of the slide so the section stays visible while it
                    // moves up.
                    couponStateLayout.setVisibility(View.GONE);
                    ll.setVisibility(View.VISIBLE);
                }
            });
            valueAnimator.start();

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(couponPager, "alpha", 1f, 0f);
            alphaAnimator.setDuration(animDuration);
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Set to GONE after the fade, so the hidden pager takes up no space and
                    // receives no touches.
                    couponPager.setVisibility(View.GONE);
                }
            });
            alphaAnimator.start();

            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 180f);
            rotateAnimator.setDuration(animDuration);
            rotateAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    imageView.setRotation(0);
                    imageView.setImageResource(R.drawable.icon_down);
                }
            });
            rotateAnimator.start();
        }
    }

    /**
     * Writes the animated value as the top margin, truncated to whole pixels; the cast requires
     * couponStateLayout's parent to be a LinearLayout.
     */
    private void expandCouponMargin(ValueAnimator valueAnimator) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) couponStateLayout.getLayoutParams();
        params.topMargin = (int) (float) valueAnimator.getAnimatedValue();
        couponStateLayout.setLayoutParams(params);
    }

    /**
     * Same update as expandCouponMargin, used for the collapsing direction.
     */
    private void collapseCouponMargin(ValueAnimator valueAnimator) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) couponStateLayout.getLayoutParams();
        params.topMargin = (int) (float) valueAnimator.getAnimatedValue();
        couponStateLayout.setLayoutParams(params);
    }


    /**
     * A null list leaves the page untouched; an empty list shows the no-data tip and returns
     * before the RecyclerView is set up.
     */
    private void bindPage(View pageView) {

        int position = (int) pageView.getTag();
        //获得数据
        List<Map<String, Object>> list = pageData[position];

        if (list != null) {

            TextView noDataTv = pageView.findViewById(R.id.no_data_tip_tv);
            ImageView noDataIv = pageView.findViewById(R.id.no_data_tip_iv);

            if (list.size() == 0) {
                noDataTv.setText(R.string.no_coupon_data);
                noDataTv.setVisibility(View.VISIBLE);
                noDataIv.setVisibility(View.VISIBLE);
                return;
            }

            //初始化适配器
            CouponAdapter adapter = new CouponAdapter(this, position, list);

            // 创建 RecyclerView 布局管理器
            RecyclerView rv = pageView.findViewById(R.id.coupon_rv);
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(adapter);

            noDataTv.setVisibility(View.GONE);
            noDataIv.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);

            pageViews[position] = pageView;

            //监听适配器的点击
            adapter.setUseListener(pos -> {
                confirmDelete(pos);
            });


        }
    }

    private void confirmDelete(int position) {
        MessageDialog deleteCouponDialog = new MessageDialog(this, R.style.dialog_message_theme, getString(R.string.coupon_delete_confirm), (dialogInterface, isConfirmed) -> onDeleteConfirmed(position, dialogInterface, isConfirmed), R.layout.dialog_message_common);
        deleteCouponDialog.setConfirmText("确定");
        deleteCouponDialog.setCancelText("取消");
        deleteCouponDialog.show();
    }

    /**
     * The confirm dialog is dismissed either way; only a confirm shows progress and starts the
     * request.
     */
    private void onDeleteConfirmed(int position, Dialog dialog, boolean isConfirmed) {
        if (isConfirmed) {
            loadingDialog = new LoadingDialog2(this, getString(R.string.coupon_deleting));
            loadingDialog.show();
            executor.execute(()-> requestDelete(position));
        }
        dialog.dismiss();
    }

    /**
     * The response returns as message 4, which closes the progress dialog and calls
     * handleDeleteResult.
     */
    private void requestDelete(int position) {

        String url = ApiUrls.getFallbackUrl(ApiKeys.Companion.getUseCardUrl());
        RequestParams params = new RequestParams();
        params.put(ApiKeys.Companion.getUserNameKey(), userName);
        params.put(ApiKeys.Companion.getVoucherIdKey(), String.valueOf(position));
        AuthHttpClient client = new AuthHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                handler.sendMessage(Message.obtain(handler, 4, new String(responseBody)));
            }

            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
            }
        });
    }

    /**
     * Each call builds a new dialog and keeps it in codeDialog, which the close icon and a
     * successful redeem dismiss.
     */
    public void onClickCodeGetCoupon(View view) {
        //兑换码获取服务
        //弹出输入兑换码框框
        codeDialog = new Dialog(this, R.style.coupon_code_dialog);
        // The content view must be set before the findViewById calls below, which look inside this
        // layout.
        codeDialog.setContentView(R.layout.dialog_input_coupon_code);
        codeDialog.show();

        // 获取输入框对象
        EditText inputCodeEt = codeDialog.findViewById(R.id.input_code_et);

        // 设置关闭事件
        ImageView closeIv = codeDialog.findViewById(R.id.close_iv);
        closeIv.setOnClickListener(v -> dismissCodeDialog(v));

        // 设置获取优惠券按钮点击事件
        TextView getCouponTv = codeDialog.findViewById(R.id.get_coupon_tv);
        getCouponTv.setOnClickListener(v -> submitCouponCode(inputCodeEt, v));
    }

    private void dismissCodeDialog(View view) {
        codeDialog.dismiss();
    }

    /**
     * An empty code only shows a toast; nothing is sent and no progress dialog appears.
     */
    private void submitCouponCode(EditText inputCodeEt, View v) {
        String couponCode = inputCodeEt.getText().toString();
        if (TextUtils.isEmpty(couponCode)) {
            ToastUtil.showToast(this, R.string.coupon_code_empty, Toast.LENGTH_SHORT);
            return;
        }

        loadingDialog = new LoadingDialog2(this, getString(R.string.coupon_exchanging));
        loadingDialog.show();

        executor.execute(()-> requestExchange(couponCode));
    }

    /**
     * The raw response returns as message 3, which closes the progress dialog before
     * handleExchangeResult parses it.
     */
    private void requestExchange(String couponCode) {

        String url = ApiUrls.getFallbackUrl(ApiKeys.Companion.getRedeemCodeGiftUrl());

        RequestParams params = new RequestParams();
        params.put(ApiKeys.Companion.getRedeemCodeKey(), couponCode);
        params.put(ApiKeys.Companion.getUserNameKey(), userName);

        AuthHttpClient client = new AuthHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String result = new String(responseBody);
                handler.sendMessage(Message.obtain(handler, 3, result));
            }

            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
            }
        });

    }

    /**
     * Only the first element is read, and a missing result code falls back to "0", which is
     * handled as success. On success the unused tab's cache is cleared and the adapter rebuilt, so
     * tab 0 refetches while the other tabs rebind cached data; the pager returns to tab 0 and the
     * code dialog closes. An empty list returns before any toast.
     */
    private void handleExchangeResult(String result) {
        List<Map> list = JsonParser.parseList(result, new Gson());
        if (list.size() == 0) {
            return;
        }
        Map map = list.get(0);
        String resultCode = MapUtil.getString(map, ApiKeys.Companion.getResultCodeKey(), "0");
        String message = MapUtil.getString(map, ApiKeys.Companion.getMessageKey(), "");
        if (resultCode.equals("0")) {
            pageData[defaultTab] = null;//未使用的优惠卷会刷新
            pagerAdapter.notifyDataSetChanged();
            couponPager.setCurrentItem(defaultTab);
            dismissDialog(codeDialog);
        }
        ToastUtil.showToast(this, message, Toast.LENGTH_SHORT);
    }

    /**
     * Reads the same response shape as handleExchangeResult. On success all three tab caches are
     * dropped, so every page refetches after notifyDataSetChanged, and the user's properties are
     * then reloaded from the server.
     */
    private void handleDeleteResult(String result) {
        List<Map> list = JsonParser.parseList(result, new Gson());
        if (list.size() == 0) {
            return;
        }
        Map map = list.get(0);
        String resultCode = MapUtil.getString(map, ApiKeys.Companion.getResultCodeKey(), "0");
        String message = MapUtil.getString(map, ApiKeys.Companion.getMessageKey(), "");
        if (resultCode.equals("0")) {
            pageData = new List[3];
            pagerAdapter.notifyDataSetChanged();


            LoadingDialog loadingDialog5Sec = new LoadingDialog(this, this.getString(R.string.dialog_tip_title), message, null);
            loadingDialog5Sec.show();
            executor.execute(new Runnable() {
                @Override public void run() {
                    // Missing counts are stored as 0 and a missing vipLevel as -1; after saving,
                    // message 5 makes the handler show the balance just written to AppPrefs.
                    String url = ApiUrls.getPayUrl("property");
                    RequestParams params = new RequestParams();
                    params.put("username", userName);
                    new AuthHttpClient().get(url, params, new AsyncHttpResponseHandler() {
                        @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            String result = new String(responseBody);
                            Map<String, Object> map = new Gson().fromJson(result, Map.class);
                            int level = MapUtil.getInt(map, "vipLevel", -1);
                            int maxZone = MapUtil.getInt(map, "connectCount", 0);
                            int maxTop = MapUtil.getInt(map, "topCount", 0);
                            int maxVideo = MapUtil.getInt(map, "maxVideoTime", 0);
                            int maxCallTimeSeconds = MapUtil.getInt(map, "maxRecordTime", 0);
                            // Unlike updateBalance, a missing or null remainCount is stored as 0
                            // like the count fields above.
                            double remainCount = map.get("remainCount") != null ? (double) map.get("remainCount") : 0;
                            AppPrefs.saveUserProperties(LMyWalletActivity.this, remainCount, maxTop, maxZone, maxCallTimeSeconds, maxVideo, level);
                            handler.sendEmptyMessage(5);
                        }

                        @Override public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            super.onFailure(statusCode, headers, errorResponse, e);
                            // A failure here leaves the previously stored properties and balance
                            // text as they were.
                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, e));
                        }
                    });

                }
            });

        } else {
            // On a non-zero result code the caches are kept and only the server message is shown.
            ToastUtil.showToast(this, message, Toast.LENGTH_SHORT);
        }
    }
}
