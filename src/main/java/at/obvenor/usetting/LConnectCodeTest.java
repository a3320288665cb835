/*
 * Shows the result of one scanned binding code: the raw content or the scan time, the group the
 * code belongs to, and a paged list of bindings fetched from the server. Each request runs on a
 * single-thread executor. Each HTTP callback posts a Message to MessageHandler, which calls back
 * into the activity on the main thread: what 0 is an error, 1 is group info, 2 is a fresh first
 * page, 3 means data changed, 4 is a refresh-binding reply and 6 is a further page. The list, the
 * adapter and the last* paging cursor fields are shared state that every list load reads and
 * updates. The nearby filter asks for location permission and starts the location service. Its
 * first usable fix stores the coordinates and reloads the list with them.
 */
package at.obvenor.usetting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.UrlFilter;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LImageInfoActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.NetworkUtils;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.util.GoodsImageLoader;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.LocationUtils;
import at.obvenor.location.LocationService;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.lconnectcode.LConnectFilterActivity;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.lpay.LTopPayActivity;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LConnectCodeTest extends UBaseActivity {

    RelativeLayout rootLayout;
    SharedPreferences cachePrefs;
    /**
     * scanMode only ever holds modeOne or modeTwo in this code. restoreScanMode defaults to
     * modeTwo, and onClickChangeMode switches between the two.
     */
    private final int modeNone = 0, modeOne = 1, modeTwo = 2;
    //scanMode：modeOne下contentOrTimeText显示"扫码时间"，goodPicture不显示，scanResultText显示扫码时间；
    //    modeTwo下contentOrTimeText不显示，goodPicture显示，scanResultText显示扫码内容
    int scanMode;
    LinearLayout scanCountLayout;
    TextView scanCountText;
    ImageView scanSwitchIcon;
    TextView scanResultText, contentOrTimeText;
    private ImageView goodPicture;
    RecyclerView listView;
    ScanListAdapter listAdapter;

    private LocationService locationService;

    private ExecutorService executor;
    private MessageHandler handler;
    private ImageView loadingImage;
    private RelativeLayout loadingLayout;
    String userName = "";
    String scanResult = "";
    String scanTime = "";
    String groupId = "";
    LinearLayout resourceLayout;
    private TextView filterText;
    /**
     * True once a location fix has been stored. While true, loadBindList sends latitude and
     * longitude and the adapter is told location is available. selectDefaultFilter and
     * openFilterActivity reset it.
     */
    boolean locationReady = false;
    private PopupWindow filterPopup;
    /**
     * Kept as double because Gson turns JSON numbers in an untyped Map into Double. Both counts
     * are cast to int only when shown or passed on.
     */
    double scanCount = 0;
    double totalScanCount = 0;
    /**
     * Backing list handed to ScanListAdapter when it is created. replaceList clears it,
     * appendBindList adds to it and deleteBinding removes from it. Adapter positions index
     * straight into it.
     */
    List<Map> items = new ArrayList<>();
    /**
     * Screen density from ImageUtils. It turns dp-sized offsets such as 100, 121, 126 and 95 into
     * pixels for popup placement.
     */
    float density = 0;
    private PopupWindow itemPopup;
    LoadingDialog2 loadingDialog;
    /**
     * Marks that the first usable fix of the current location run was taken, so later callbacks
     * are ignored. It is reset together with locationReady.
     */
    boolean locationFixed = false;
    private PopupWindow permissionPopup;
    /**
     * Holds the bindingId last sent to LTopPayActivity.
     */
    String topPayConnectId = "";
    private String groupName = "";
    private String creator = "";
    private String codeContent = "";
    private String codeType;
    /**
     * The frequencyBand filter sent with list requests. It is empty when no filter is set, and
     * then the parameter is left out.
     */
    private String connectFilter = ""; //绑定码筛选条件

    private double latitude = 0.0;
    private double longitude = 0.0;
    private boolean settingsDialogShown = false;

    /**
     * Stored in a field because the refresh reply arrives later in MessageHandler case 4. When the
     * server asks for a purchase, that case needs the id to open LRefreshConnectActivity for the
     * same binding.
     */
    private String selectedBindingId = "";

    /**
     * Order matters. readIntentExtras fills scanResult before findViews writes it to
     * scanResultText. findViews binds the views and creates executor and handler, which
     * restoreScanMode, loadCodeGroups and loadBindList all use. updateResultView needs both
     * the views and scanMode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_label_scan_reply);

        readIntentExtras(); //提取意图附带信息

        findViews();   //初始化控件并创建任务执行器

        restoreScanMode();   //读取缓存的扫码模式

        loadCodeGroups(); //查询绑定码对应的分组信息

        loadBindList(false);

        updateResultView(); //根据当前的模式显示结果
    }

    /**
     * Last touch position, stored by dispatchTouchEvent. The item long-press popup is anchored at
     * this point.
     */
    private int touchX = 0;
    private int touchY = 0;

    @Override
    protected void onDestroy() {
        // Stops location updates so the listener cannot fire into a destroyed screen. shutdown
        // lets queued tasks finish but rejects new ones. Messages that arrive after this are
        // dropped by MessageHandler's isDestroyed check.
        super.onDestroy();

        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        loadingLayout.clearAnimation();
        resourceLayout.clearAnimation();
        executor.shutdown();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before the event reaches any child view. By the time a long press fires on a
        // list row, these hold where the finger went down.
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Location callback. Its first usable reading reloads the list sorted with the user's
     * coordinates.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(final BDLocation bdLocation) {
            double lat = bdLocation.getLatitude();
            double lon = bdLocation.getLongitude();

            // A fix with no country is treated as unusable. The loading tip is updated, the user
            // may be prompted to turn location on, and the method returns with the listener still
            // registered, so a later callback can still succeed.
            if (bdLocation.getCountry() == null) {
                if (loadingDialog != null) {
                    loadingDialog.setTip(getString(R.string.temp_code_71));
                }
                // Prompts only when system location is off and no prompt was shown yet.
                // settingsDialogShown is set only after the network check passes, so with no
                // network a later callback may try again. Once shown, the prompt never appears
                // again for this activity instance.
                if (!LocationUtils.isLocationEnabled(LConnectCodeTest.this) && !settingsDialogShown) {
                    //没有开启GPS且有网络状态，提示跳转到系统设置界面
                    if (NetworkUtils.isNetworkConnected(LConnectCodeTest.this)) {
                        //有网络状态
                        final MessageDialog netErrorDialog = new MessageDialog(LConnectCodeTest.this, R.style.dialog, getString(R.string.temp_code_48), this::openLocationSettings, R.layout.public_message_alert_dialog2);
                        netErrorDialog.setConfirmText(getString(R.string.code_string_819));
                        netErrorDialog.setCancelText("取消");
                        netErrorDialog.show();

                        settingsDialogShown = true;
                    }
                }
                return; //不对定位结果进行解析
            } else {
                //当有定位结果的时候，关闭定位的Dialog
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            //只处理第一次的定位结果
            if (locationFixed) {
                return; //不对定位结果进行解析
            }

            // Unregistering and stopping right away makes only this one reading count.
            // loadBindList(false) then restarts from the first page, now with coordinates because
            // locationReady is true.
            locationFixed = true;
            locationReady = true;
            locationService.unregisterListener(locationListener);
            locationService.stop();
            latitude = lat;
            longitude = lon;

            loadBindList(false);
        }

        // Callback for the settings prompt. Only a confirm opens the system location settings
        // screen.
        private void openLocationSettings(Dialog dialog, boolean confirm) {
            if (confirm) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }


    };


    /**
     * Looks up the group behind scanResult. It allows up to 5 retries with a 5000 ms timeout. A
     * success hands the body to MessageHandler as what 1, which goes to handleScanResult. A
     * failure sends what 0 with the status code in arg1 and the Throwable in obj.
     */
    private void loadCodeGroups() {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchCodeGroup");

                RequestParams params = new RequestParams();

                params.put("bindingCode", scanResult);

                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String result = new String(responseBody);

                        // Routed through the handler because it was created on the main thread in
                        // onCreate, so handleScanResult touches views on the UI thread.
                        handler.sendMessage(Message.obtain(handler, 1, result));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);

                        handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
                    }
                });
            }
        });

    }

    /**
     * Shared by every failing request: group lookup, list load, refresh and delete. Any of them
     * therefore sets the list footer to state 4 (failed), which lets the user retry through the
     * adapter's retry listener.
     */
    private void showLoadError(int statusCode, Throwable error) {
        //隐藏加载界面
        hideLoading();
        //显示加载状态为加载失败
        if (listAdapter != null) {
            listAdapter.setLoadState(4);
            listAdapter.setMode(scanMode, locationReady);
        }
        ApiUrls.showNetworkError(getApplicationContext(), statusCode, error);
    }

    /**
     * Expects a JSON array and reads only its first element. bindingCodeTypeQr picks the branch.
     * Types 0 and 1 hide resourceLayout and show a message when pcStatus reads "0". Type 2 with
     * resultFlag "Y" fills the group fields used by onClickScanReply and shows the scan count. A
     * missing key or bad JSON throws into the catch below, and the screen is left as it was.
     */
    private void handleScanResult(String result) {  //当显示扫描结果时，后面就不显示列表内容
        try {

            Gson json = new Gson();
            List<Map> items = json.fromJson(result, new TypeToken<List<Map>>() {
            }.getType());
            if (items.size() == 0) {
                return;
            }
            Map item = items.get(0);
            // Gson gives Double for JSON numbers. For example, 2 becomes 2.0, and the int cast
            // turns it back into 2 for case 2.
            double bindingCodeTypeQr = (Double) item.get("bindingCodeTypeQr");
            switch ((int) bindingCodeTypeQr) {

                case 0:
                    resourceLayout.setVisibility(View.GONE);
                    String pcStatus = String.valueOf(item.get("pcStatus"));
                    if (pcStatus.equals("0")) {    //0 正品
                        String contentForPost = "您购买的时空印二维码为正品";
                        showMessageDialog(contentForPost);
                    }

                    break;

                case 1:
                    resourceLayout.setVisibility(View.GONE);

                    String sss = String.valueOf(item.get("pcStatus"));
                    if (sss.equals("0")) {
                        String contentForPost = "二维码未被使用";

                        showMessageDialog(contentForPost);
                    }

                    break;
                case 2:
                    if (item.get("resultFlag").toString().equals("Y")) {

                        TextView clickToReplyDetail = (TextView) findViewById(R.id.click_to_reply_detail_tv);
                        clickToReplyDetail.setVisibility(View.VISIBLE);

                        groupName = item.get("groupName").toString();
                        creator = item.get("creator").toString();
                        if (item.get("codeContent") != null) {
                            codeContent = item.get("codeContent").toString();
                        }
                        if (item.get("groupId") != null) {
                            groupId = item.get("groupId").toString();
                        }
                        if (item.get("totalScanCount") != null) {
                            // totalScanCount is optional and keeps its old value when absent.
                            // scanCount below is required. A missing scanCount unboxes null and
                            // throws, so the count line stays hidden.
                            totalScanCount = (Double) item.get("totalScanCount");
                        }

                        scanCount = (Double) item.get("scanCount");
                        scanCountText.setText(String.valueOf((int) scanCount));
                        scanCountLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param contentForPost 显示的内容
     */
    private void showMessageDialog(String contentForPost) {
        MessageDialog netErrorDialog = new MessageDialog(this, R.style.dialog, contentForPost, LConnectCodeTest::handleDialogChoice, R.layout.public_message_alert_dialog2);
        netErrorDialog.setConfirmText("确定");
        netErrorDialog.setCancelText("取消");
        netErrorDialog.show();
    }

    /**
     * Both answers simply dismiss the dialog.
     */
    private static void handleDialogChoice(Dialog dialog, boolean confirm) {
        if (confirm) {
            dialog.dismiss();
        } else {

            dialog.dismiss();
            return;
        }
    }

    /**
     * Must run before saveScanMode, because that method writes through the cachePrefs instance
     * stored here. With no saved value, the screen starts in modeTwo (content and picture).
     */
    private void restoreScanMode() {
        cachePrefs = getSharedPreferences("codeCache", MODE_PRIVATE);
        scanMode = cachePrefs.getInt("codeScanMode", modeTwo);
        updateScanSwitchIcon(scanMode);
    }

    /**
     * Any value other than the two modes leaves the current icon unchanged.
     */
    private void updateScanSwitchIcon(int scanMode) {
        switch (scanMode) {
            case modeOne:
                scanSwitchIcon.setImageResource(R.drawable.icon_scan_switch_code);
                break;
            case modeTwo:
                scanSwitchIcon.setImageResource(R.drawable.icon_scan_switch);
                break;
            default:
                break;
        }
    }

    /**
     * Besides binding views, it creates the single-thread executor, so all network requests start
     * one at a time in the order submitted. It also creates the main-thread handler and shows the
     * animated loading overlay, which stays until hideLoading.
     */
    private void findViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root_view_rl);
        scanCountLayout = (LinearLayout) findViewById(R.id.scan_count_line);
        scanCountText = (TextView) findViewById(R.id.scan_count_tv);
        listView = (RecyclerView) findViewById(R.id.listView);
        scanSwitchIcon = (ImageView) findViewById(R.id.iv_scan_switch);
        scanResultText = (TextView) findViewById(R.id.scan_result_tv);
        contentOrTimeText = (TextView) findViewById(R.id.tv_content_or_time);
        goodPicture = (ImageView) findViewById(R.id.ci_good_picture);
        resourceLayout = (LinearLayout) findViewById(R.id.ll_resource);
        // Relies on readIntentExtras having already run. updateResultView later replaces this text
        // according to scanMode.
        scanResultText.setText(scanResult);
        scanResultText.setTextIsSelectable(true);


        executor = Executors.newSingleThreadExecutor();
        handler = new MessageHandler(this);
        density = ImageUtils.getDensity(this);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_introduce);
        loadingImage = (ImageView) findViewById(R.id.loading_iv);
        loadingLayout.setVisibility(View.VISIBLE);
        Glide.with(this).load(R.drawable.pic_loading_white).into(loadingImage);

        filterText = (TextView) findViewById(R.id.filter_tv);

    }

    /**
     * Missing extras leave these fields null. userName falls back to an empty string when the
     * "at.obvenor" preferences hold none.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        scanResult = intent.getStringExtra("scanResult");
        scanTime = intent.getStringExtra("scanTime");
        codeType = intent.getStringExtra("codeType");

        SharedPreferences cachePreferences = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = cachePreferences.getString("userName", "");
    }

    /**
     * 返回上一页
     *
     * @param view
     */
    public void onClickExit(View view) {
        super.onBackPressed();
    }

    /**
     * 转换显示。
     *
     * @param view
     */
    public void onClickChangeMode(View view) {
        //获取listView的第一个可见item在列表中的位置
        View c = listView.getChildAt(0);
        // getChildAdapterPosition returns -1 (NO_POSITION) for a detached child. Math.max clamps
        // that to 0, so the scroll back below never gets a negative target.
        int top = c == null ? 0 : Math.max(0, listView.getChildAdapterPosition(c));
        scanMode = scanMode == modeOne ? modeTwo : modeOne;

        updateResultView();
        // Passing -1 makes showList keep the current footer state. Only the display mode changes.
        showList(scanMode, -1);  //-1 表示不改变加载状态
        // Persisted so the next launch of this screen opens in the same mode.
        saveScanMode();
        updateScanSwitchIcon(scanMode);
        listView.smoothScrollToPosition(top);
    }


    /**
     * 根据当前模式显示扫码结果
     */
    private void updateResultView() {
        // The long-click copy listener is set again on every call. It copies whatever
        // scanResultText shows at that moment: the scan time in modeOne, the raw content in
        // modeTwo.
        switch (scanMode) {
            case modeOne:
                contentOrTimeText.setVisibility(View.VISIBLE);
                goodPicture.setVisibility(View.GONE);
                contentOrTimeText.setText("扫码时间");
                scanResultText.setText(scanTime);
                break;
            case modeTwo:
                contentOrTimeText.setVisibility(View.GONE);
                goodPicture.setVisibility(View.VISIBLE);

                contentOrTimeText.setText("原始内容");
                scanResultText.setText(scanResult);
                // Loads a product picture for the scanned content and code type into a 200 by 200
                // target, showing the gray drawable as a placeholder.
                GoodsImageLoader.getInstance(this).display(goodPicture, scanResult, codeType, R.drawable.gray, 200, 200);
                break;
            default:
                break;
        }
        scanResultText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(scanResultText.getText());
                ToastUtil.showToast(LConnectCodeTest.this, R.string.copySuccess, Toast.LENGTH_SHORT);
                return true;
            }
        });
    }

    private void saveScanMode() {
        SharedPreferences.Editor editor = cachePrefs.edit();
        editor.putInt("codeScanMode", scanMode);
        // apply writes asynchronously, so the click handler does not block on disk.
        editor.apply();
    }

    /**
     * Paging cursor taken from the last item currently in items. The server is sent these values
     * to continue after that item. loadBindList(false) clears them all to request the first page.
     */
    private String lastDatetime = "";
    private String lastVipLevel = "";
    private String lastSortTopWeight = "";
    private String lastDistance = "";
    private String lastId = "";
    private int pageSize = 20;

    /**
     * @description 获取绑定信息列表
     */
    private void loadBindList(final boolean morePage) {
        if (listAdapter != null) {
            listAdapter.setLoadState(1);
        }
        if (morePage == false) {  //重新加载时清空分页标记
            lastSortTopWeight = "";
            lastId = "";
            lastVipLevel = "";
            lastDistance = "";
            lastDatetime = "";
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/getBindList");

                final RequestParams params = new RequestParams();

                params.put("bindingCode", scanResult);
                params.put("userName", userName);
                params.put("lastDatetime", lastDatetime);
                params.put("lastId", lastId);
                params.put("lastVipLevel", lastVipLevel);
                params.put("lastSortTopWeight", lastSortTopWeight);
                params.put("pageSize", String.valueOf(pageSize));
                params.put("lastDistance", lastDistance);
                if (!TextUtils.isEmpty(connectFilter)) {
                    params.put("frequencyBand", connectFilter);
                }

                // Coordinates are only sent after a usable fix. Until then the server gets no
                // latitude or longitude.
                if (locationReady) {
                    params.put("latitude", String.valueOf(latitude));
                    params.put("longitude", String.valueOf(longitude));
                }

                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        String response = new String(responseBody);

                        // A fresh load (what 2) replaces the list through replaceList. A further
                        // page (what 6) is appended through appendPage.
                        handler.sendMessage(Message.obtain(handler, morePage ? 6 : 2, response));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
                    }
                });
            }
        });
    }


    /**
     * Parses the page, derives the footer state, adds the rows and moves the cursor to the new
     * last row. Example with pageSize 20: 20 rows give state 0 (more to load), 7 rows give 3
     * (end), and 0 rows on a fresh query give 2 (empty). An empty page while appending gives 3.
     */
    private void appendBindList(String content, boolean isAppend) {
        hideLoading();
        Gson json = new Gson();
        List<Map> connectList = json.fromJson(content, new TypeToken<List<Map>>() {
        }.getType());

        //加载状态：0 还有更多，1 加载中，2 无数据，3 到底，4 加载失败
        int loadState = 3;
        if (connectList.size() < pageSize) {
            if (connectList.size() == 0 && !isAppend) {   //新查询，且个数为零，因此为空
                loadState = 2;
            }
        } else {
            loadState = 0;
        }

        // True when the list was empty before this page, which includes every replaceList call
        // because it clears first. The list is then scrolled back to the top.
        boolean added = items.size() == 0;
        items.addAll(connectList);
        if (items.size() != 0) {
            Map item = items.get(items.size() - 1);
            // Each MapUtil.getValue call supplies a default for a missing key: the current date,
            // 0, or an empty distance.
            lastDatetime = DateFormatter.format(MapUtil.getValue(item, "datetime", new Date()));
            lastId = String.valueOf(MapUtil.getValue(item, "id", 0));
            lastVipLevel = String.valueOf(MapUtil.getValue(item, "vipLevel", 0));
            lastSortTopWeight = String.valueOf(MapUtil.getValue(item, "sortTopWeight", 0));
            lastDistance = MapUtil.getValue(item, "distance", "");
        }
        if (added == true) {
            listView.smoothScrollToPosition(0);
        }
        showList(scanMode, loadState);
    }

    private void appendPage(String content) {
        appendBindList(content, true);
    }

    private void replaceList(String content) {
        items.clear();
        appendBindList(content, false);
    }

    /**
     * Returning early when already gone keeps repeated calls from restarting the 500 ms fade.
     */
    private void hideLoading() {
        if (loadingLayout.getVisibility() == View.GONE) { //已经隐藏则不再处理
            return;
        }

        //淡出隐藏 loadingLayout
        AlphaAnimation disappearAnimation = new AlphaAnimation(1.0F, 0.0F);
        disappearAnimation.setDuration(500);
        loadingLayout.setAnimation(disappearAnimation);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * The first call builds the adapter, layout manager and listeners around the shared items
     * list. Later calls only update the footer state (skipped when negative), the user location
     * and the display mode, then return.
     */
    private void showList(int scanMode, int loadState) {
        if (listAdapter != null) {
            if (loadState >= 0) {   //只有当状态大于等于 0 时才更新
                listAdapter.setLoadState(loadState);
            }
            listAdapter.setUserLocation(latitude, longitude);
            listAdapter.setMode(scanMode, locationReady);
            return;
        }
        listAdapter = new ScanListAdapter(this, items, scanMode, locationReady, userName);

        listAdapter.setLoadState(loadState);
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only at the bottom. Loading when scrolling
                // settles there, and only in state 0, fetches each page once, because loadBindList
                // first sets state 1.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //作用：上拉加载更多
                    if (listAdapter != null && listAdapter.getLoadState() == 0) {
                        refreshBindList();
                    }
                }
            }
        });
        // Retry and end-of-list loading both continue from the current cursor instead of
        // restarting.
        listAdapter.setRetryListener(LConnectCodeTest.this::refreshBindList);
        listAdapter.setItemClickListener(LConnectCodeTest.this::gotoDetailPage);
        listAdapter.setUserLocation(latitude, longitude);
        listAdapter.setLongClickListener(new ScanListAdapter.LongClickListener() {
            @Override
            public boolean onLongClick(int position) {
                // The popup opens only for rows created by the current user or for the
                // "demo_admin" account. Returning true consumes the long press either way.
                if (items.get(position).get("creator").toString().equals(userName) || userName.equals("demo_admin")) {
                    View view = LayoutInflater.from(LConnectCodeTest.this).inflate(R.layout.popup_item_window, null);
                    itemPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    itemPopup.setBackgroundDrawable(LConnectCodeTest.this.getDrawable(R.drawable.l_elevation_shadow));
                    itemPopup.setOutsideTouchable(true);
                    itemPopup.setElevation(20f);

                    // h estimates the popup height, 121 dp in pixels. In the lower half of the
                    // screen the popup is lifted by h so it opens above the finger. In the right
                    // half it is shifted left by 100 dp. Example at density 3: a touch at (800,
                    // 1500) on a 1080 by 1920 screen is lower right, so the popup goes to (500,
                    // 1137). A touch exactly on a midline matches no branch, and no popup is
                    // shown.
                    int h = (int) (density * 121);
                    int ScreenHeight = ImageUtils.getScreenHeight(LConnectCodeTest.this);
                    int ScreenWidth = ImageUtils.getScreenWidth(LConnectCodeTest.this);
                    if (touchY < ScreenHeight / 2 && touchX < ScreenWidth / 2) {
                        itemPopup.setAnimationStyle(R.style.popwin_anim_style1);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, touchX, touchY);
                    } else if (touchY < ScreenHeight / 2 && touchX > ScreenWidth / 2) {
                        itemPopup.setAnimationStyle(R.style.popwin_anim_style2);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, (int) (touchX - density * 100), touchY);
                    } else if (touchY > ScreenHeight / 2 && touchX < ScreenWidth / 2) {
                        itemPopup.setAnimationStyle(R.style.popwin_anim_style3);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, touchX, touchY - h);
                    } else if (touchY > ScreenHeight / 2 && touchX > ScreenWidth / 2) {
                        itemPopup.setAnimationStyle(R.style.popwin_anim_style4);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, (int) (touchX - density * 100), touchY - h);
                    }

                    TextView topPay = view.findViewById(R.id.top_pay_tv);
                    // Read when the popup opens. toString throws if the row lacks bindingId or
                    // sortTopWeight.
                    String bindingId = items.get(position).get("bindingId").toString();
                    String topWeight = items.get(position).get("sortTopWeight").toString();
                    topPay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(LConnectCodeTest.this, LTopPayActivity.class);
                            intent.putExtra("connectID", bindingId);
                            topPayConnectId = bindingId;
                            intent.putExtra("topWeight", topWeight);
                            // Request code 1 makes onActivityResult reload the list from the first
                            // page when the pay screen returns RESULT_OK.
                            startActivityForResult(intent, 1);
                            itemPopup.dismiss();
                        }
                    });

                    TextView extend = view.findViewById(R.id.extend_tv);
                    extend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-reads the row when tapped. The id is kept in a field for the
                            // later MessageHandler case 4.
                            selectedBindingId = items.get(position).get("bindingId").toString();
                            loadingDialog = new LoadingDialog2(LConnectCodeTest.this, getString(R.string.temp_code_49));
                            loadingDialog.show();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {

                                    String url = ApiUrls.getFallbackUrl("loganalysis/bind/refreshBinding");

                                    final RequestParams params31 = new RequestParams();

                                    params31.put("bindingId", selectedBindingId);
                                    params31.put("userName", userName);

                                    AuthHttpClient client = new AuthHttpClient();
                                    client.post(url, params31, new com.loopj.android.http.AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            super.onSuccess(statusCode, headers, responseBody);
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }
                                            String resultString = new String(responseBody);

                                            // The refresh reply goes to MessageHandler case 4.
                                            // That case decides between reloading the list,
                                            // opening a purchase page and showing a failure toast.
                                            handler.sendMessage(Message.obtain(handler, 4, resultString));
                                        }


                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            super.onFailure(statusCode, headers, responseBody, error);
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }

                                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
                                        }
                                    });
                                }
                            });

                            itemPopup.dismiss();
                        }
                    });

                    TextView delete = view.findViewById(R.id.delete_connect_tv);
                    // Deleting goes through a confirmation dialog first. The popup closes
                    // whichever button is chosen.
                    delete.setOnClickListener(v -> showDeleteConfirm(position, v));

                }
                return true;
            }

            private void showDeleteConfirm(int position, View view) {
                MessageDialog netErrorDialog = new MessageDialog(LConnectCodeTest.this, R.style.dialog, getString(R.string.code_string_837), (dialog, ok) -> confirmDelete(position, dialog, ok), R.layout.public_message_alert_dialog2);
                netErrorDialog.setConfirmText(getString(R.string.public_string_confirm_delete));
                netErrorDialog.show();
            }

            // Only a confirm deletes the row. Both the dialog and the item popup are dismissed in
            // every case.
            private void confirmDelete(int position, Dialog dialog, boolean ok) {
                if (ok) {
                    deleteBinding(position);
                }
                dialog.dismiss();
                itemPopup.dismiss();
            }
        });
    }

    /**
     * 跳转到详情页面
     *
     * @param pageSize 列表中的位置
     */
    private void gotoDetailPage(int pageSize) {
        Map item = items.get(pageSize);
        String codeContent = MapUtil.getValue(item, "qrContent", "");
        String id = String.valueOf(MapUtil.getValue(item, "id", 0));
        if (UrlFilter.isGroupMessage(codeContent)) {
            //取出详情界面要用到的数据
            String groupName = MapUtil.getValue(item, "groupName", "");
            // The creator passed on is taken out of the row's qrContent link itself, not from the
            // row's creator field.
            String createUser = ShareUrlParser.parseId(codeContent);
            Intent intent = new Intent(this, LGroupShowActivity.class);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("groupName", groupName);
                jsonObject.put("createUser", createUser);
                jsonObject.put("scanUser", userName);
                jsonObject.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("lookGroupUserType", "lookGroupUserScan");
            intent.putExtra("scanInfo", jsonObject.toString());
            intent.putExtra("codeContent", codeContent);
            int scanCount = MapUtil.getValue(item, "scanCount", 0);
            intent.putExtra("scanCount", scanCount);
            startActivity(intent);
        } else if (UrlFilter.isStampMessage(codeContent)) {
            Intent intent = new Intent(this, LImageInfoActivity.class);
            intent.putExtra("codeContent", codeContent);
            intent.putExtra("comeFromWhere", "1");
            startActivity(intent);
        }
    }

    private void refreshBindList() {
        loadBindList(true);
    }

    /**
     * The bindingId is read from items on the executor thread, before the request is sent.
     */
    private void deleteBinding(final int position) {
        loadingDialog = new LoadingDialog2(this, getString(R.string.temp_code_50));
        loadingDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String bindingId = String.valueOf(items.get(position).get("bindingId"));
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/delBind");

                final RequestParams params32 = new RequestParams();

                params32.put("bindingId", bindingId);

                AuthHttpClient client = new AuthHttpClient();
                client.post(url, params32, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // The removal and the what 3 message go to the same main-thread queue in
                        // this order. The row is therefore gone before notifyDataSetChanged
                        // redraws the list.
                        handler.post(() -> items.remove(position));

                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
                    }
                });

            }
        });
    }

    //进入分组展示页面
    public void onClickScanReply(View view) {
        if (!groupName.equals("") && !creator.equals("")) {
            Intent jumpToReplyDetailPage = new Intent(LConnectCodeTest.this, LGroupShowActivity.class);
            jumpToReplyDetailPage.putExtra("lookGroupUserType", "lookGroupBindCode");
            jumpToReplyDetailPage.putExtra("groupName", groupName);
            jumpToReplyDetailPage.putExtra("creator", creator);
            jumpToReplyDetailPage.putExtra("codeContent", codeContent);
            jumpToReplyDetailPage.putExtra("scanCount", (int) totalScanCount);
            jumpToReplyDetailPage.putExtra("groupId", groupId);
            startActivity(jumpToReplyDetailPage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                // If the extra is missing, connectFilter becomes null. TextUtils.isEmpty treats
                // null as empty, so the label shows the empty text, and loadBindList skips the
                // frequencyBand parameter.
                connectFilter = data.getStringExtra("connectFilter");
                if (TextUtils.isEmpty(connectFilter)) {
                    filterText.setText(getString(R.string.bind_filter) + ":" + getString(R.string.empty_string));
                } else {
                    filterText.setText(getString(R.string.bind_filter) + ":" + connectFilter);
                }

                loadBindList(false);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) { //置顶
            loadBindList(false);
        } else if (requestCode == 2 && resultCode == RESULT_OK) { //刷新
            loadBindList(false);
        }

    }

    //    6.0动态权限申请
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * 检查获取定位权限
     */
    private void checkLocationPermission() {
        boolean checkAll_GRANTED = true; //只需要检查是否所有权限都被允许了
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                checkAll_GRANTED = false;
                break;
            }
        }
        //只要其中有一个没被允许，就重新申请所有权限
        if (!checkAll_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 100);
        } else {
            //两个权限都被允许了，所以开始定位
            startLocation();
        }
    }

    /**
     * Shows the loading dialog and takes the location service from MyApplication. The listener is
     * unregistered and the service stopped before registering again, so the same listener is never
     * attached twice. The "from" extra picks the options: 0 uses the default options, 1 uses the
     * service's current options. Any other value leaves mOption null, and location is not started.
     * Coordinates are requested in the gcj02 system.
     */
    private void startLocation() {
        loadingDialog = new LoadingDialog2(this, this.getString(R.string.temp_code_72));
        loadingDialog.show();
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) {
            return;
        }

        locationService.unregisterListener(locationListener);
        locationService.stop();
        locationService.registerListener(locationListener);

        int type = getIntent().getIntExtra("from", 0);
        LocationClientOption mOption = null;
        if (type == 0) {
            mOption = locationService.getDefaultLocationClientOption();
        } else if (type == 1) {
            mOption = locationService.getOption();
        }
        if (null != mOption) {
            mOption.setCoorType("gcj02");
            locationService.setLocationOption(mOption);
            locationService.start();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is cancelled, counts as not granted.
        // The tip popup is then shown instead of starting location.
        boolean allAdopt = grantResults.length > 0;
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                allAdopt = false;
                break;
            }
        }
        if (allAdopt) {   //所有权限都有
            startLocation();
        } else {
            showPermissionTip();
        }
    }

    private void showPermissionTip() {

        // Stops a second tip popup from stacking on one that is already showing.
        if (permissionPopup != null && permissionPopup.isShowing()) {
            return;
        }
        View contentview = LayoutInflater.from(this).inflate(R.layout.public_message_open_location, null);
        // The popup is the screen width minus 30 dp, leaving a margin at each side.
        int width = (int) (MyApplication.screenWidth - MyApplication.density * 30);
        permissionPopup = new PopupWindow(contentview, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        permissionPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
        permissionPopup.setElevation(20);
        permissionPopup.setAnimationStyle(R.style.MessageDialog);
        permissionPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        ((TextView) contentview.findViewById(com.yalantis.ucrop.R.id.content)).setText(R.string.code_string_1636);
        TextView tvCancel = contentview.findViewById(R.id.this_time_cancel_bt);
        tvCancel.setOnClickListener(this::dismissPermissionTip);
        TextView tvConfirm = contentview.findViewById(R.id.go_setting);
        tvConfirm.setOnClickListener(this::openAppSettings);
    }

    private void dismissPermissionTip(View v) {
        permissionPopup.dismiss();
    }

    private void openAppSettings(View v) {
        // Opens this app's details page in system settings, where location permission can be
        // granted by hand.
        Uri uri = Uri.parse("package:at.obvenor");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        startActivity(intent);
        permissionPopup.dismiss();
    }

    /**
     * The x offset shifts the dropdown left by a different dp amount depending on whether the icon
     * or the label was tapped. The popup is built once and reused, and its three click listeners
     * are set again on each open.
     */
    public void onClickSelectFilter(View view) {
        int xOffset = 0;
        if (view.getId() == R.id.filter_iv) {
            xOffset = (int) (density * -126);
        } else if (view.getId() == R.id.filter_tv) {
            xOffset = (int) (density * -95);
        }
        if (filterPopup == null) {
            View filterPopupView = getLayoutInflater().inflate(R.layout.filter_layout, null);
            filterPopup = new PopupWindow(filterPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            filterPopup.setOutsideTouchable(true);
            filterPopup.setElevation(20);
            filterPopup.setAnimationStyle(R.style.popwin_anim_style2);
            filterPopup.showAsDropDown(view, xOffset, 0);
        }
        filterPopup.showAsDropDown(view, xOffset, 0);//显示PopupWindow
        TextView textView = filterPopup.getContentView().findViewById(R.id.default_tv);
        textView.setOnClickListener(this::selectDefaultFilter);

        TextView locationFilter = filterPopup.getContentView().findViewById(R.id.location_tv);
        locationFilter.setOnClickListener(this::selectNearbyFilter);

        TextView frequencyFilter = filterPopup.getContentView().findViewById(R.id.frequency_tv);
        frequencyFilter.setOnClickListener(this::openFilterActivity);
    }

    /**
     * Returns to the unfiltered, location-free list. It clears the filter and both location flags,
     * stops any running location updates, and reloads from the first page behind a loading dialog
     * that is reused if one exists.
     */
    private void selectDefaultFilter(View view) {
        locationReady = false;
        locationFixed = false;

        connectFilter = "";
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog2(this, getString(R.string.temp_code_49));
        }
        loadingDialog.show();

        loadBindList(false);
        filterPopup.dismiss();
        filterText.setText(R.string.default_connect);
    }

    private void selectNearbyFilter(View view) {
        connectFilter = "";
        // Only starts the permission and location flow when no fix is stored yet. The first usable
        // fix then reloads the list. If a fix already exists, nothing is reloaded here.
        if (!locationReady) {
            checkLocationPermission();

        }
        filterPopup.dismiss();
        filterText.setText(R.string.nearby_connect);
    }

    /**
     * Location is turned off before opening the filter screen, so the filtered list is requested
     * without coordinates. The result comes back with request code 0.
     */
    private void openFilterActivity(View view) {
        locationReady = false;
        locationFixed = false;
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        Intent intent = new Intent(LConnectCodeTest.this, LConnectFilterActivity.class);
        intent.putExtra("connectFilter", connectFilter);
        startActivityForResult(intent, 0);
        filterPopup.dismiss();
    }

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity alive. Messages that arrive after it is gone or destroyed are dropped.
     */
    static class MessageHandler extends Handler {
        private WeakReference<LConnectCodeTest> activityRef;

        MessageHandler(LConnectCodeTest activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LConnectCodeTest activity = activityRef.get();
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            switch (msg.what) {
                case 2:     //重新获取的绑定信息列表
                    activity.replaceList((String) msg.obj);
                    break;
                case 1:     //获取绑定码对应的信息
                    activity.handleScanResult((String) msg.obj);
                    break;
                case 3:     //更新绑定码信息列表的数据
                    if (activity.listAdapter != null) {
                        activity.listAdapter.notifyDataSetChanged();
                    }
                    break;
                case 4:// 刷新绑定
                    Gson json = new Gson();
                    //解析JSON
                    Map result = (Map) JsonParser.parseList((String) msg.obj, json).get(0);
                    if (result.get("resultCode").equals("0")) {     //刷新成功
                        ToastUtil.showToast(activity, R.string.refreshSuccess, Toast.LENGTH_SHORT);

                        activity.loadBindList(false); //刷新成功后，刷新列表
                    } else if (result.get("resultCode").equals("1")) {      //跳转到刷新购买页面
                        ToastUtil.showToast(activity, R.string.refreshFail, Toast.LENGTH_SHORT);

                        Intent refreshIntent = new Intent(activity, LRefreshConnectActivity.class);
                        refreshIntent.putExtra("bindingID", activity.selectedBindingId);
                        refreshIntent.putExtra("purchaseType", "typeRefresh");
                        activity.startActivityForResult(refreshIntent, 2);
                    } else {    //刷新失败
                        ToastUtil.showToast(activity, R.string.refreshBindingFail, Toast.LENGTH_SHORT);
                    }
                    break;
                case 0: {
                    activity.showLoadError(msg.arg1, (Throwable) msg.obj);
                    break;
                }
                case 5:
                    // Shows the text carried in msg.obj as a short toast.
                    ToastUtil.showToast(activity, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
                case 6:     //加载更多页
                    activity.appendPage((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
