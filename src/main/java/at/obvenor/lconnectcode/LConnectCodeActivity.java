/*
 * Shows what the server knows about one scanned code: a header with the raw content or the scan
 * time, a result from the code-group lookup, and the list of connections bound to that code.
 * onCreate reads the intent and queues two requests on a single-thread executor. Their replies
 * return as numbered messages to ConnectHandler, which calls parseResult or handleConnections on
 * the main thread, and these fill the header and the list adapter. The list is fetched again after
 * a filter, pin, refresh or settings result, and can carry a location taken from the application's
 * shared location service. The adapter, connections, scanMode, topBindingId and filter fields are
 * shared by all these paths.
 */
package at.obvenor.lconnectcode;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import at.obvenor.Ufrend.NetworkUtils;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.adapter.GroupListAdapter;
import at.obvenor.util.GoodsImageLoader;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.LocationUtils;
import at.obvenor.location.LocationService;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.lpay.LTopPayActivity;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LConnectCodeActivity extends UBaseActivity {
    /**
     * The three layout modes are kept in scanMode and saved under codeScanMode. Every switch over
     * the mode treats MODE_NONE as "change nothing", and toggling from MODE_NONE lands on
     * MODE_TIME.
     */
    private final int MODE_NONE = 0;
    private final int MODE_TIME = 1;
    private final int MODE_CONTENT = 2;
    RelativeLayout rootLayout;
    ListView listView;
    ImageView scanSwitch;
    LinearLayout scanCountLine;
    TextView scanCountText;
    TextView scanResultText;
    TextView contentOrTimeText;
    TextView noContentText;
    private ImageView goodPicture;
    private ImageView loadingImage;
    LinearLayout resourceLayout;
    GroupListAdapter adapter;
    /**
     * Stays empty when no user name is stored. It is sent with the list query and compared with
     * each row's creator to decide whether a long press opens the row menu.
     */
    String userName = "";
    String scanResult = "";
    private String scanType;
    String scanTime = "";
    String groupId = "";
    /**
     * Restored from preferences in restoreScanMode and flipped by onClickChangeMode. It is also
     * passed to the adapter as its layout type through refreshList.
     */
    int scanMode;
    SharedPreferences cachePrefs;
    private ExecutorService executor;
    private ConnectHandler handler;
    LoadingDialog2 loadingDialog;
    /**
     * Becomes true once a location result is accepted. From then on requestConnections adds
     * latitude and longitude, and refreshList passes the flag to the adapter. The default and
     * frequency filter choices set it back to false.
     */
    boolean locationReady = false;
    /**
     * Stored as doubles because Gson turns JSON numbers inside untyped maps into Double. The
     * values are narrowed to int only for display or for intent extras.
     */
    double scanCount = 0;
    double totalScanCount = 0;
    /**
     * Rows of the list as Gson maps. This same list object is given to GroupListAdapter, so
     * handleConnections clears and refills it in place, and deleteConnection removes from it
     * before the adapter is told to redraw.
     */
    List<Map> connections = new ArrayList<>();

    /**
     * Screen density from ImageUtils. It turns dp sizes into pixels in refreshList, in the row
     * popup and in the filter popup offsets, e.g. 98 dp is 294 px at density 3.
     */
    float density = 0;

    //位置相关 #############################
    private LocationService locationService;
    // 定位所需的动态权限
    private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Makes onReceiveLocation act on one result only: later callbacks return early until a filter
     * choice resets the flag.
     */
    boolean locationFixed = false; //是否已经定位了一次
    /**
     * Coordinates of the accepted location result. They are sent with the list query and given to
     * the adapter through setLocation.
     */
    private double latitude;
    private double longitude;
    private double accuracy;
    private double altitude;
    /**
     * Set after the dialog asking to turn on device location has been shown once, so later empty
     * results do not show it again while this activity lives.
     */
    private boolean permissionDialogShown = false;

    /**
     * Estimate of how many rows fit on screen, computed in refreshList. The scroll listener
     * compares the last visible row with it.
     */
    private int visibleItemCount = 0;
    private boolean scrolling = false;
    private RelativeLayout loadingLayout;

    /**
     * Set when the pin option is chosen on a row. handleConnections later checks whether that row
     * is missing from a shorter reply.
     */
    String topBindingId = ""; //标记自己置顶的记录id
    /**
     * These three fields, and groupId, are filled only by a type 2 code-group reply.
     * onClickScanReply needs groupName and creator to be non-empty.
     */
    private String groupName = "";
    private String creator = "";
    private String codeContent = "";

    /**
     * Binding id of the row whose extend action was chosen last. The refresh request sends it, and
     * a resultCode of 1 passes it on to LRefreshConnectActivity.
     */
    private String refreshBindingId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. readIntentExtras fills scanResult before findViews writes it into
        // the view. findViews finds the views and creates executor and handler before any
        // request is queued. restoreScanMode loads scanMode before updateContentView reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lconnections);
        readIntentExtras();
        findViews();
        restoreScanMode();
        loadCodeGroups();
        requestConnections();
        updateContentView();
    }

    @Override
    protected void onDestroy() {
        // Detaches and stops the location listener so the shared application service stops calling
        // into this activity. Then it clears pending fade animations and shuts the executor, which
        // then accepts no new tasks.
        super.onDestroy();
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        loadingLayout.clearAnimation();
        resourceLayout.clearAnimation();
        executor.shutdown();
    }

    /**
     * Posts the scanned code to the code-group search with up to 5 retries and a 5000 ms timeout.
     * The reply body is decoded with the platform default charset and sent to the handler as
     * message 1. A failure becomes message 0 carrying the status code and the error.
     */
    private void loadCodeGroups() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchCodeGroup");
                RequestParams requestParams = new RequestParams();
                requestParams.put("bindingCode", scanResult);
                AuthHttpClient httpClient = new AuthHttpClient();
                httpClient.setMaxRetriesAndTimeout(5, 5000);
                httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String result = new String(responseBody);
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
     * Reads only the first element of the JSON array reply, and an empty array leaves the screen
     * as it is. bindingCodeTypeQr is a Double from Gson, cast to int so 2.0 selects case 2. Types
     * 0 and 1 hide the resource area and may show a message dialog depending on pcStatus. Type 2
     * with resultFlag "Y" shows the reply link and stores values for onClickScanReply and the scan
     * count. Any exception, for example a cast of a missing key, is caught and printed, so parsing
     * simply stops at that point.
     */
    private void parseResult(final String result) {
        try {
            Gson gson = new Gson();
            List<Map> items = gson.fromJson(result, List.class);
            if (items.size() == 0) return;
            Map dataMap = items.get(0);
            int bindingCodeType = (int) ((Double) dataMap.get("bindingCodeTypeQr")).doubleValue();
            switch (bindingCodeType) {
                case 0:// 时空印
                    resourceLayout.setVisibility(View.GONE);
                    String pcStatus = String.valueOf(dataMap.get("pcStatus"));
                    if (pcStatus.equals("0")) {
                        String message = "您购买的时空印二维码为正品";
                        showMessageDialog(message);
                    }
                    break;
                case 1:
                    resourceLayout.setVisibility(View.GONE);
                    String pcStatus2 = String.valueOf(dataMap.get("pcStatus"));
                    if (pcStatus2.equals("0")) {
                        String message = "二维码未被使用";
                        showMessageDialog(message);
                    }
                    break;
                case 2:
                    String resultFlag = dataMap.get("resultFlag").toString();
                    if (resultFlag.equals("Y")) {
                        TextView clickTv = findViewById(R.id.click_to_reply_detail_tv);
                        clickTv.setVisibility(View.VISIBLE);
                        groupName = dataMap.get("groupName").toString();
                        creator = dataMap.get("creator").toString();
                        if (dataMap.get("codeContent") != null) {
                            codeContent = dataMap.get("codeContent").toString();
                        }
                        if (dataMap.get("groupId") != null) {
                            groupId = dataMap.get("groupId").toString();
                        }
                        if (dataMap.get("totalScanCount") != null) {
                            totalScanCount = (double) dataMap.get("totalScanCount");
                        }
                        scanCount = (double) dataMap.get("scanCount");
                        scanCountText.setText(String.valueOf((int) scanCount));
                        scanCountLine.setVisibility(View.VISIBLE);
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
     * Both dialog buttons only dismiss, so the dialog shows text and nothing more. The button
     * labels are fixed Chinese strings rather than resources.
     */
    private void showMessageDialog(final String content) {
        MessageDialog dialog = new MessageDialog(this, R.style.MessageDialog, content, new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        }, R.layout.dialog_message);
        dialog.setConfirmText("确定");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * Restores the saved mode. It defaults to MODE_CONTENT when nothing is stored yet.
     */
    private void restoreScanMode() {
        cachePrefs = getSharedPreferences("codeCache", MODE_PRIVATE);
        scanMode = cachePrefs.getInt("codeScanMode", MODE_CONTENT);
        updateSwitchIcon(scanMode);
    }


    /**
     * MODE_TIME shows the code icon and MODE_CONTENT the plain switch icon. Any other value leaves
     * the current icon as it is.
     */
    private void updateSwitchIcon(int scanMode) {
        switch (scanMode) {
            case MODE_NONE:
                break;
            case MODE_TIME:
                scanSwitch.setImageResource(R.drawable.icon_scan_switch_code);
                break;
            case MODE_CONTENT:
                scanSwitch.setImageResource(R.drawable.icon_scan_switch);
                break;
            default:
                break;
        }
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root_view_rl);
        scanCountLine = findViewById(R.id.scan_count_line);
        scanCountText = findViewById(R.id.scan_count_tv);
        listView = findViewById(R.id.listView);
        scanSwitch = findViewById(R.id.iv_scan_switch);
        scanResultText = findViewById(R.id.scan_result_tv);
        contentOrTimeText = findViewById(R.id.tv_content_or_time);
        goodPicture = findViewById(R.id.ci_good_picture);
        resourceLayout = findViewById(R.id.ll_resource);
        noContentText = findViewById(R.id.no_content_tv);
        scanResultText.setText(scanResult);
        scanResultText.setTextIsSelectable(true);//可复制
        // A single worker thread, so the queued request tasks are started one at a time in the
        // order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        // Created here on the main thread, so it dispatches on the main looper. Every network
        // result reaches the views through it.
        handler = new ConnectHandler(this);
        density = ImageUtils.getDensity(this);
        loadingLayout = findViewById(R.id.rl_loading_connect);
        loadingImage = findViewById(R.id.iv_loading_connect);
        // The loading overlay stays visible until hideLoading runs, either from the first
        // handleConnections or from a failure message.
        loadingLayout.setVisibility(View.VISIBLE);
        Glide.with(this).load(Integer.valueOf(R.drawable.pic_loading_white)).into(loadingImage);
        // filterText is looked up here with the other views because onActivityResult and the
        // filter popup both write its label.
        filterText = findViewById(R.id.filter_tv);
    }


    /**
     * scanResult, scanTime and codeType come from the launching intent and are null when an extra
     * is absent. userName comes from the app-wide preferences file and defaults to an empty
     * string.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        scanResult = intent.getStringExtra("scanResult");
        scanTime = intent.getStringExtra("scanTime");
        scanType = intent.getStringExtra("codeType");
        SharedPreferences prefs = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = prefs.getString("userName", "");
    }

    /**
     * 退出当前界面
     */
    public void onClickExit(View view) {
        super.onBackPressed();
    }

    /**
     * 切换模式
     */
    public void onClickChangeMode(View v) {
        // 切换模式之后保存现在第几个可见
        View view = listView.getChildAt(0);
        // The first visible row and its pixel offset are saved before the mode changes. With no
        // child views, both stay 0.
        int pos = 0;
        int top = 0;
        if (view != null) {
            pos = listView.getFirstVisiblePosition();
            top = view.getTop();
        }
        // Toggles between time and content mode. Any other value, MODE_NONE included, becomes
        // MODE_TIME.
        scanMode = (scanMode == MODE_TIME) ? MODE_CONTENT : MODE_TIME;
        updateContentView();
        refreshList(scanMode);
        saveScanMode();
        updateSwitchIcon(scanMode);
        // Restored after refreshList so the row the user was reading stays in place; e.g. row 7
        // sitting 12 px above the top comes back at row 7, 12 px above.
        listView.setSelectionFromTop(pos, top);
    }

    /**
     * MODE_TIME labels the header as scan time, shows scanTime and hides the picture. MODE_CONTENT
     * shows scanResult and has GoodsImageLoader display into goodPicture for scanResult and
     * codeType at 200 by 200.
     */
    private void updateContentView() {
        switch (scanMode) {
            case MODE_NONE:
                break;
            case MODE_TIME:
                contentOrTimeText.setVisibility(View.VISIBLE);
                goodPicture.setVisibility(View.GONE);
                contentOrTimeText.setText("扫码时间");
                scanResultText.setText(scanTime);
                break;
            case MODE_CONTENT:
                contentOrTimeText.setVisibility(View.GONE);
                goodPicture.setVisibility(View.VISIBLE);
                contentOrTimeText.setText("原始内容");
                scanResultText.setText(scanResult);
                GoodsImageLoader.getInstance(this).display(goodPicture, scanResult, scanType, R.drawable.gray, 200, 200);
                break;
            default:
                break;
        }

        // Reattached on every call. It copies whatever the header shows at the moment of the long
        // press, so in time mode the scan time is copied rather than the code.
        scanResultText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(scanResultText.getText());
                ToastUtil.showToast(LConnectCodeActivity.this, R.string.text_replicate, Toast.LENGTH_SHORT);
                return true;
            }
        });
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     * restoreScanMode reads the same key on the next start.
     */
    private void saveScanMode() {
        SharedPreferences.Editor editor = cachePrefs.edit();
        editor.putInt("codeScanMode", scanMode);
        editor.apply();
    }

    /**
     * 加载关联列表
     */
    private void requestConnections() {
        // The task reads frequencyFilter, locationReady and the coordinates when it runs, not when
        // it is queued. A change made before the executor reaches it is therefore included.
        // frequencyBand is sent only when a band is chosen, and coordinates only after a location
        // result. Success and failure both close any loading dialog and forward to the handler as
        // message 2 or 0.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchBindByBindingCodeAndUserName");
                RequestParams requestParams = new RequestParams();
                requestParams.put("bindingCode", scanResult);
                requestParams.put("userName", userName);
                if (!TextUtils.isEmpty(frequencyFilter)) {
                    requestParams.put("frequencyBand", frequencyFilter);
                }
                // 如果有位置信息则传递
                if (locationReady) {
                    requestParams.put("latitude", String.valueOf(latitude));
                    requestParams.put("longitude", String.valueOf(longitude));
                }
                AuthHttpClient httpClient = new AuthHttpClient();
                httpClient.setMaxRetriesAndTimeout(5, 5000);
                httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        String result = new String(responseBody);
                        handler.sendMessage(Message.obtain(handler, 2, result));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
                    }
                });
            }
        });

    }

    /**
     * 处理关联信息
     */
    private void handleConnections(String userGroups) {
        // 首次隐藏加载界面
        hideLoading();
        // The TypeToken makes each array element a Map. As in other untyped Gson maps, its numbers
        // come back as Double.
        final List<Map> list = new Gson().fromJson(userGroups, new TypeToken<List<Map>>() {
        }.getType());
        // 判断如果是已经置顶的关联，但是这里查不到了，上报问题
        if (!topBindingId.equals("") && connections.size() > 0) {
            // This runs only when a row was pinned from this screen, the previous list was not
            // empty, and the new list is shorter. For example, 5 rows before and 4 now starts a
            // search of the new rows for the pinned id.
            if (connections.size() > list.size()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The search runs on executor and ends silently as soon as the pinned id
                        // is still present.
                        for (Map map : list) {
                            if (String.valueOf(map.get("bindingId")).equals(topBindingId)) {
                                return;
                            }
                        }
                        // 已经置顶的关联却不在了，上报服务器
                        AuthHttpClient httpClient = new AuthHttpClient();
                        // The report goes to addErrorUrl in the Ufrend ApiUrls class rather than
                        // through the fallback URL helper. Only a successful report leads to a
                        // toast, through message 5.
                        String url = at.obvenor.Ufrend.ApiUrls.addErrorUrl;
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("userName", userName);
                        requestParams.put("type", "关联列表置顶自己的关联不见了");
                        requestParams.put("content", "bindingId:" + topBindingId);
                        httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                super.onSuccess(statusCode, headers, responseBody);
                                handler.sendMessage(Message.obtain(handler, 5, "显示产生了一个异常，已经发送给技术人员了"));
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                            }
                        });

                    }
                });
            }
        }
        // Refilled in place because the adapter holds this list object. The background search
        // above reads the parsed list, not connections, so clearing here does not touch it.
        connections.clear();
        connections.addAll(list);
        // 处理没有关联信息显示
        if (connections.size() != 0) {
            noContentText.setVisibility(View.GONE);
        } else {
            noContentText.setVisibility(View.VISIBLE);
        }
        // The first call builds the adapter and listeners. Later calls only pass the mode and
        // location to the existing adapter.
        refreshList(scanMode);
    }

    /**
     * 隐藏加载显示界面
     */
    private void hideLoading() {
        // Returns early once the overlay is gone, so only the first call starts the 500 ms fade
        // from full to zero opacity. onDestroy clears the animation.
        if (loadingLayout.getVisibility() == View.GONE) return;
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        loadingLayout.setAnimation(animation);
        loadingLayout.setVisibility(View.GONE);
    }

    private void refreshList(int mode) {
        float height = ImageUtils.getScreenHeight(this);
        // Rows are taken as about 100.5 dp tall below a 98 dp header, plus one row. At 1920 px and
        // density 3: (1920 - 294) / 301 = 5 by integer division, plus 1 gives 6.
        visibleItemCount = (int) (height - 98 * density) / (int) (100.5 * density) + 1;
        // With an adapter already in place, only its location and layout type change. The click,
        // long-click and scroll setup below runs once, when the first adapter is built.
        if (adapter != null) {
            adapter.setLocation(latitude, longitude);
            adapter.setLayoutType(mode, locationReady);
        } else {
            // The adapter receives the connections list itself, which later updates change in
            // place.
            adapter = new GroupListAdapter(this, connections, mode, locationReady, userName);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // 按codeContent的类型跳转到群组页或印记详情页
                    String codeContent = connections.get(position).get("codeContent").toString();
                    String id = String.valueOf(MapUtil.getValue(connections.get(position), "id", 0));
                    if (UrlFilter.isGroupMessage(codeContent)) {
                        String groupName = connections.get(position).get("groupName").toString();
                        String creator = ShareUrlParser.parseId(codeContent);
                        // scanInfo packs the group name, the creator parsed from the content, the
                        // current user and the row id into one JSON string. A JSONException only
                        // skips the keys after it.
                        Intent intentGroup = new Intent(LConnectCodeActivity.this, LGroupShowActivity.class);
                        JSONObject groupJson = new JSONObject();
                        try {
                            groupJson.put("groupName", groupName);
                            groupJson.put("createUser", creator);
                            groupJson.put("scanUser", userName);
                            groupJson.put("id", id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intentGroup.putExtra("lookGroupUserType", "lookGroupUserScan");
                        intentGroup.putExtra("scanInfo", groupJson.toString());
                        intentGroup.putExtra("codeContent", codeContent);
                        // scanCount is a Double from Gson, narrowed to int for the extra.
                        intentGroup.putExtra("scanCount", (int) ((Double) connections.get(position).get("scanCount")).doubleValue());
                        startActivity(intentGroup);
                    } else if (UrlFilter.isStampMessage(codeContent)) {
                        Intent intentStamp = new Intent(LConnectCodeActivity.this, LImageInfoActivity.class);
                        intentStamp.putExtra("codeContent", codeContent);
                        intentStamp.putExtra("comeFromWhere", "1");
                        startActivity(intentStamp);
                    }
                }
            });
            adapter.setLocation(latitude, longitude);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                    // Only rows created by the current user get the menu. For other rows the long
                    // press is still consumed, so no item click follows it.
                    String creator = connections.get(position).get("creator").toString();
                    if (!creator.equals(userName)) {
                        return true;
                    }
                    // 121 dp shift that lifts the popup above the finger when the touch is in the
                    // lower half of the screen.
                    final int length = (int) (121 * density);
                    View contentView = LayoutInflater.from(LConnectCodeActivity.this).inflate(R.layout.layout_connect_top, null);
                    itemPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    itemPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
                    itemPopup.setOutsideTouchable(true);
                    itemPopup.setElevation(20);
                    int height = ImageUtils.getScreenHeight(LConnectCodeActivity.this);
                    int width = ImageUtils.getScreenWidth(LConnectCodeActivity.this);
                    // The screen quadrant of the last touch chooses the animation and the anchor.
                    // The left half anchors at the finger, the right half shifts 100 dp left, and
                    // the lower half moves up by length. E.g. a touch at (900, 1500) on a 1080 by
                    // 1920 screen at density 3 shows at (600, 1137). A touch exactly on a midline
                    // matches no branch and shows no popup.
                    if (touchY < height / 2 && touchX < width / 2) {
                        itemPopup.setAnimationStyle(R.style.pop_animation_top);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, touchX, touchY);
                    } else if (touchY < height / 2 && touchX > width / 2) {
                        itemPopup.setAnimationStyle(R.style.pop_animation_top_right);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, (int) (touchX - 100 * density), touchY);
                    } else if (touchY > height / 2 && touchX < width / 2) {
                        itemPopup.setAnimationStyle(R.style.pop_animation_bottom);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, touchX, touchY - length);
                    } else if (touchY > height / 2 && touchX > width / 2) {
                        itemPopup.setAnimationStyle(R.style.pop_animation_bottom_right);
                        itemPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, (int) (touchX - 100 * density), touchY - length);
                    }
                    TextView topTv = (TextView) contentView.findViewById(R.id.top_pay_tv);
                    // Pinning stores bindingId in topBindingId before the payment screen opens
                    // with request code 1. A RESULT_OK return reloads the list, and
                    // handleConnections then checks for that id.
                    final String bindingId = connections.get(position).get("bindingId").toString();
                    final String topWeight = connections.get(position).get("sortTopWeight").toString();
                    topTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(LConnectCodeActivity.this, LTopPayActivity.class);
                            intent.putExtra("connectID", bindingId);
                            topBindingId = bindingId;
                            intent.putExtra("topWeight", topWeight);
                            startActivityForResult(intent, 1);
                            itemPopup.dismiss();
                        }
                    });
                    TextView extendTv = (TextView) contentView.findViewById(R.id.extend_tv);
                    extendTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Kept in a field instead of a local because the handler also needs it
                            // for message 4 when the reply asks for a refresh purchase.
                            refreshBindingId = connections.get(position).get("bindingId").toString();
                            loadingDialog = new LoadingDialog2(LConnectCodeActivity.this, getString(R.string.message_loading));
                            loadingDialog.show();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String url = ApiUrls.getFallbackUrl("loganalysis/bind/refreshBinding");
                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("bindingId", refreshBindingId);
                                    requestParams.put("userName", userName);
                                    AuthHttpClient httpClient = new AuthHttpClient();
                                    httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            super.onSuccess(statusCode, headers, responseBody);
                                            if (loadingDialog != null) loadingDialog.dismiss();
                                            String result = new String(responseBody);
                                            handler.sendMessage(Message.obtain(handler, 4, result));
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            super.onFailure(statusCode, headers, responseBody, error);
                                            if (loadingDialog != null) loadingDialog.dismiss();
                                            handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
                                        }
                                    });
                                }
                            });
                            itemPopup.dismiss();
                        }
                    });
                    TextView deleteTv = (TextView) contentView.findViewById(R.id.delete_connect_tv);
                    deleteTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asks for confirmation first. Only confirm deletes, while either
                            // button closes both the dialog and the row popup.
                            MessageDialog dialog = new MessageDialog(LConnectCodeActivity.this, R.style.MessageDialog, getString(R.string.text_message_make_sure_abandon_connection), new MessageDialog.OnDialogClickListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    if (confirm) {
                                        // position is the row index at the time of the long press.
                                        // deleteConnection takes that row at once and removes it
                                        // when the server confirms.
                                        deleteConnection(position);
                                    }
                                    dialog.dismiss();
                                    itemPopup.dismiss();
                                }
                            }, R.layout.dialog_message);
                            dialog.setConfirmText(getString(R.string.text_abandon));
                            dialog.show();
                        }
                    });
                    return true;
                }
            });

            // The scroll listener and the fixed list height are set only when the first list built
            // has more rows than the estimate, since later refreshList calls skip this block.
            if (connections.size() > visibleItemCount) {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                        // Hides the resource area once the last visible row reaches
                        // visibleItemCount while the finger moves up. It shows the area again when
                        // the list is back above that row while the finger moves down. isUpScroll
                        // comes from dispatchTouchEvent.
                        int lastVisiblePosition = listView.getLastVisiblePosition();
                        Log.e("d", "lastVisibleItem:" + lastVisiblePosition);
                        if (resourceLayout.getVisibility() == View.VISIBLE) {
                            if (lastVisiblePosition >= visibleItemCount) {
                                if (isUpScroll) {
                                    resourceLayout.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (lastVisiblePosition < visibleItemCount) {
                                if (!isUpScroll) {
                                    resourceLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
                // The list height becomes the screen height minus the 98 dp header and the status
                // bar; e.g. 1920 - 294 - 72 = 1554 px with a 72 px status bar.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
                int statusBarHeight = ImageUtils.getStatusBarHeight(this);
                layoutParams.height = (int) (height - 98 * density - statusBarHeight);
                listView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The row map is taken now, on the main thread, so the later removal targets that object even
     * if the list is refilled in between. The removal is posted to the handler before message 3 on
     * the same main-looper queue, so the adapter is notified only after the row is gone.
     */
    private void deleteConnection(final int position) {
        loadingDialog = new LoadingDialog2(this, getString(R.string.message_loading_data));
        loadingDialog.show();
        final Map item = connections.get(position);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String id = String.valueOf(item.get("bindingId"));
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/delBind");
                RequestParams requestParams = new RequestParams();
                requestParams.put("bindingId", id);
                AuthHttpClient httpClient = new AuthHttpClient();
                httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        handler.post(() -> connections.remove(item));
                        //adapter可能还未生成
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        if (loadingDialog != null) loadingDialog.dismiss();
                        handler.sendMessage(Message.obtain(handler, 0, statusCode, 0, error));
                    }
                });
            }
        });
    }

    /**
     * Message codes: 0 is a failure (arg1 is the status, obj the Throwable), 1 is the code-group
     * reply, 2 the connection list, 3 a local delete, 4 the refresh reply and 5 a toast text. The
     * weak reference lets a finished activity be collected. Messages arriving after onDestroy are
     * dropped, since executor is shut down by then.
     */
    static class ConnectHandler extends Handler {
        private WeakReference<LConnectCodeActivity> activityRef;

        ConnectHandler(LConnectCodeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LConnectCodeActivity activity = activityRef.get();
            // Skips the message when the activity has been collected or destroyed, so no view is
            // touched after onDestroy.
            if (activity == null || activity.isDestroyed()) return;

            Gson gson;
            switch (msg.what) {
                case 1:
                    activity.parseResult((String) msg.obj);
                    break;
                case 2:
                    activity.handleConnections((String) msg.obj);
                    break;
                case 3:
                    if (activity.adapter != null) {
                        activity.adapter.notifyDataSetChanged();
                    }
                    break;
                case 0:
                    // A failure also hides the loading overlay, so a first request that fails does
                    // not leave it showing. The status code comes from arg1.
                    activity.hideLoading();
                    ApiUrls.showNetworkError(activity, msg.arg1, (Throwable) msg.obj);
                    break;
                case 4:
                    gson = new Gson();
                    // Only the first element of the refresh reply is read, and resultCode is
                    // compared as a string. "0" reloads the list, "1" opens the refresh purchase
                    // screen with request code 2, and any other value shows a failure toast.
                    Map groupDataMap = (Map) JsonParser.toList((String) msg.obj, gson).get(0);
                    if (groupDataMap.get("resultCode").equals("0")) {
                        // 更新成功
                        ToastUtil.showToast(activity, R.string.message_refresh_success, Toast.LENGTH_SHORT);
                        activity.requestConnections();
                    } else if (groupDataMap.get("resultCode").equals("1")) {
                        ToastUtil.showToast(activity, R.string.message_group_code_not_expired, Toast.LENGTH_SHORT);
                        Intent refreshIntent = new Intent(activity, LRefreshConnectActivity.class);
                        refreshIntent.putExtra("bindingID", activity.refreshBindingId);
                        refreshIntent.putExtra("purchaseType", "typeRefresh");
                        activity.startActivityForResult(refreshIntent, 2);
                    } else {
                        ToastUtil.showToast(activity, R.string.message_refresh_failed, Toast.LENGTH_SHORT);
                    }
                    break;
                case 5:
                    ToastUtil.showToast(activity, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    }

    // 手指触摸的位置
    private int touchX = 0;
    /**
     * Last touch position in window pixels, updated on every event and read when the row popup is
     * placed.
     */
    private int touchY = 0;
    ///////////////////////// 获取手指触摸的位置 ///////////////////////////////

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before the event reaches any view, so the long-press handler sees where the
        // press happened. On a move, a rise in y (finger going down) clears isUpScroll and a drop
        // sets it, while an unchanged y keeps the last value. E.g. y going from 800 to 760 sets it
        // to true.
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (ev.getY() - lastTouchY > 0) {
                isUpScroll = false;
            } else if (ev.getY() - lastTouchY < 0) {
                isUpScroll = true;
            }
            lastTouchY = ev.getY();
        }
        Log.e("isUpScroll", String.valueOf(isUpScroll));
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 点击扫码回复内容
     *
     * @param view view
     */
    public void onClickScanReply(View view) {
        // Does nothing until parseResult has stored a group name and creator from a type 2 code.
        // It then opens the group screen in bind-code mode with the total scan count narrowed to
        // int.
        if (groupName.equals("") || creator.equals("")) return;
        Intent intentGroup = new Intent(LConnectCodeActivity.this, LGroupShowActivity.class);
        intentGroup.putExtra("lookGroupUserType", "lookGroupBindCode");
        intentGroup.putExtra("groupName", groupName);
        intentGroup.putExtra("creator", creator);
        intentGroup.putExtra("codeContent", codeContent);
        intentGroup.putExtra("scanCount", (int) totalScanCount);
        intentGroup.putExtra("groupId", groupId);
        startActivity(intentGroup);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the frequency filter screen, 1 the pin payment and 2 the refresh
        // purchase. Each RESULT_OK reloads the list. An empty filter choice shows the default
        // label and leaves frequencyBand out of the query.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                frequencyFilter = data.getStringExtra("connectFilter");
                if (TextUtils.isEmpty(frequencyFilter)) {
                    filterText.setText(getString(R.string.text_filter) + ":" + getString(R.string.message_default));
                } else {
                    filterText.setText(getString(R.string.text_filter) + ":" + frequencyFilter);
                }
                requestConnections();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            requestConnections();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // 重新更新一次刷新
            requestConnections();
        }
    }

    //////////// 定位相关            ////////////// /////////////////////
    private void checkLocationPermission() {
        // If either of the two location permissions is missing, both are requested together with
        // code 100 and locating waits for onRequestPermissionsResult. Otherwise locating starts at
        // once.
        for (String permission : locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, locationPermissions, 100);
                return;
            }
        }
        // 权限均已授予则直接开始定位
        startLocation();
    }

    private void startLocation() {
        // The listener is detached and the service stopped before registering again, so a restart
        // does not leave the listener registered twice.
        loadingDialog = new LoadingDialog2(this, getString(R.string.message_locating));
        loadingDialog.show();
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) return;
        locationService.unregisterListener(locationListener);
        locationService.stop();
        locationService.registerListener(locationListener);
        Intent intent = getIntent();
        // The from extra chooses the option: 0, also when the extra is absent, takes the service
        // default, and 1 takes the service's current option. The coordinate type is set to gcj02
        // before starting.
        int from = intent.getIntExtra("from", 0);
        LocationClientOption option = null;
        if (from == 0) {
            // 默认是0
            option = locationService.getDefaultOption();
        } else if (from == 1) {
            option = locationService.getOption();
        }
        option.setCoorType("gcj02");
        locationService.setLocationOption(option);
        locationService.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission shows the settings prompt instead of locating. An empty result
        // array (the request was dismissed) counts as denied.
        if (grantResults.length == 0) {
            showPermissionDialog();
            return;
        }
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog();
                return;
            }
        }
        startLocation();
    }

    private PopupWindow permissionPopup;//权限提示框

    private void showPermissionDialog() {
        // Returns while the prompt is already showing, so repeated denials do not stack popups.
        if (permissionPopup != null && permissionPopup.isShowing()) return;
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission_prompt, null);
        // Width is the stored application screen width minus 30 dp.
        int width = (int) (MyApplication.screenWidth - 30 * MyApplication.density);
        permissionPopup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        permissionPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
        permissionPopup.setElevation(20);
        permissionPopup.setAnimationStyle(R.style.pop_animation_mid);
        permissionPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        TextView tv_message = view.findViewById(com.yalantis.ucrop.R.id.content);
        tv_message.setText(R.string.message_open_location_permission);
        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(view1 -> dismissPermissionDialog(view1));
        TextView confirm = view.findViewById(R.id.go_setting);
        confirm.setOnClickListener(view1 -> openAppSettings(view1));
    }

    private void dismissPermissionDialog(View view) {
        permissionPopup.dismiss();
    }

    // 跳转到本应用的系统设置详情页
    private void openAppSettings(View view) {
        // Opens the system details page for the package named in the URI, where location
        // permission can be granted, and then closes the prompt.
        Uri uri = Uri.parse("package:at.obvenor");
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        permissionPopup.dismiss();
    }

    /**
     * A result with no country counts as no location: the loading tip changes, and the settings
     * dialog may appear. The first result with a country closes the dialog, stops the service,
     * stores the coordinates and reloads the list with them.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            if (location.getCountry() == null) {
                // 无定位结果获取
                if (loadingDialog != null) {
                    loadingDialog.setTip(getString(R.string.message_loading_messages));
                }
                // The settings dialog appears only when device location is off, a network is
                // connected, and it has not been shown before.
                if (!LocationUtils.isLocationEnabled(LConnectCodeActivity.this)) {
                    // 手机没开启定位功能
                    if (!permissionDialogShown && NetworkUtils.isNetworkConnected(LConnectCodeActivity.this)) {
                        MessageDialog dialog = new MessageDialog(LConnectCodeActivity.this, R.style.MessageDialog, getString(R.string.message_make_sure_phone_open_location), new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    //转到手机设置界面，用户设置GPS
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        }, R.layout.dialog_message);
                        dialog.setConfirmText(getString(R.string.text_make_sure));
                        dialog.setCancelText("取消");
                        dialog.show();
                        permissionDialogShown = true;
                    }
                }
            } else {
                // 有定位结果
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // locationFixed is checked after the dialog is closed, so a late callback still
                // dismisses it but changes nothing else.
                if (locationFixed) return;
                locationFixed = true;
                locationReady = true;
                locationService.unregisterListener(locationListener);
                locationService.stop();
                // Stored before requestConnections so the queued task reads the new coordinates.
                LConnectCodeActivity.this.latitude = latitude;
                LConnectCodeActivity.this.longitude = longitude;
                // 让位置信息和筛选同时传送
                requestConnections();
            }
        }
    };

///////////////////////// 处理ListView向下滑动 /////////////////////////////////


    private float lastTouchY = 0;
    private boolean isUpScroll = false; // 是否向上滑动了二维码信息列表

    //////////////////// 列表筛选UI交互 ///////////////////////   ///////////////
    private PopupWindow filterPopup;
    private TextView filterText;
    /**
     * Row popup kept in a field so each option's click can dismiss it. A new one is built on each
     * long press.
     */
    private PopupWindow itemPopup;
    /**
     * Band chosen on LConnectFilterActivity. An empty value means no frequencyBand parameter. The
     * default and nearby choices clear it.
     */
    private String frequencyFilter = "";

    public void onClickSelectFilter(View view) {
        // The dropdown is shifted left by 126 dp from the filter icon or 95 dp from the filter
        // text, e.g. -378 or -285 px at density 3. Other views get no shift.
        int xOffset = 0;
        if (view.getId() == R.id.filter_iv) {
            xOffset = (int) (-126 * density);
        } else if (view.getId() == R.id.filter_tv) {
            xOffset = (int) (-95 * density);
        }
        // The popup is built once and reused. The three option listeners are set again on every
        // open.
        if (filterPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.layout_list_filter, null);
            filterPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            filterPopup.setOutsideTouchable(true);
            filterPopup.setElevation(20);
            filterPopup.setAnimationStyle(R.style.pop_animation_top_right);
            filterPopup.showAsDropDown(view, xOffset, 0);
        }
        filterPopup.showAsDropDown(view, xOffset, 0);
        TextView defaultTv = filterPopup.getContentView().findViewById(R.id.default_tv);
        defaultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重置位置和筛选信息
                locationReady = false;
                locationFixed = false;
                frequencyFilter = "";
                if (locationService != null) {
                    locationService.unregisterListener(locationListener);
                    locationService.stop();
                }
                // The loading dialog is closed by the success or failure callback of the request
                // that follows.
                loadingDialog = new LoadingDialog2(LConnectCodeActivity.this, getString(R.string.message_loading));
                loadingDialog.show();
                requestConnections();
                filterPopup.dismiss();
                filterText.setText(R.string.text_default_filter);
            }
        });
        TextView locationTv = filterPopup.getContentView().findViewById(R.id.location_tv);
        locationTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the band filter. If a location is already held, nothing is requested
                // here. Otherwise checkLocationPermission leads to a location result whose
                // listener reloads the list.
                frequencyFilter = "";
                if (!locationReady) {
                    // 请求位置信息
                    checkLocationPermission();
                }
                filterPopup.dismiss();
                filterText.setText(R.string.text_workplace_nearby);
            }
        });
        TextView frequencyTv = filterPopup.getContentView().findViewById(R.id.frequency_tv);
        frequencyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any location before opening the filter screen with the current band, so
                // the reload after its result filters by band only. Request code 0 routes that
                // result to onActivityResult.
                locationReady = false;
                locationFixed = false;
                if (locationService != null) {
                    locationService.unregisterListener(locationListener);
                    locationService.stop();
                }
                Intent frequencyFilter = new Intent(LConnectCodeActivity.this, LConnectFilterActivity.class);
                frequencyFilter.putExtra("connectFilter", LConnectCodeActivity.this.frequencyFilter);
                startActivityForResult(frequencyFilter, 0);
                filterPopup.dismiss();
            }
        });
    }
}
