/*
 * Shows the bindings linked to one group and lets the user add, refresh, promote or delete them;
 * the group name comes from the share code passed in the launching intent. Each server call is
 * started on a single-thread executor, and its HTTP callback posts a Message (what 0 to 6) to
 * ConnectHandler, which applies the result on the thread that created it. connectList holds the
 * parsed rows, and the adapter, the popup menu listeners and the handler all index it by list
 * position. The list reloads on every resume. A scan (request 1) leads to an add request, while
 * successful results for requests 2 to 4 reload the list.
 */
package at.obvenor.Limagegroup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.BarCodeDialog;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.lpay.LTopPayActivity;
import at.obvenor.usetting.LConnectCodeTest;
import at.obvenor.util.GoodsImageLoader;
import at.obvenor.util.ImageUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

import zxing.android.CaptureActivity;

public class LLookMyConnectActivity extends UBaseActivity {
    /**
     * Created in initViews on the main thread; background callbacks reach the views only by
     * posting to it, and it is disconnected in onDestroy.
     */
    ConnectHandler handler;
    /**
     * A single thread, so list loads, adds, deletes and refreshes are started one at a time in
     * submission order; shut down in onDestroy.
     */
    ExecutorService executor;
    /**
     * Replaced by each add, delete or refresh; the handler and the refresh callbacks dismiss
     * whichever instance is current at that moment.
     */
    LoadingDialog2 progressDialog;
    /**
     * Built lazily by the first showItemMenu call and reused for every row after that.
     */
    PopupWindow popupWindow;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss"); // 定义查询时间的格式
    /**
     * hasLocation, latitude, longitude and filter come from the latest scan result and are read
     * later by addConnect and openLimitPurchase.
     */
    boolean hasLocation = false; // 是否有经纬度
    double latitude = 0;
    double longitude = 0;
    String filter = ""; // 滤波频段
    private View rootView; // 最根部布局
    private ListView listView;
    private RelativeLayout loadingLayout;
    private ImageView loadingImage;
    private TextView tipView;
    /**
     * Rows as Gson-parsed maps, so every JSON number in them is a Double; that is why reads cast
     * to double before narrowing to int.
     */
    private List<Map> connectList = new ArrayList<>();
    private ConnectAdapter adapter;
    private String userName = ""; // 用户账号
    private String groupName = ""; // 群分享码里面解析出来的群名称
    private String codeContent = ""; // 群分享码内容
    /**
     * touchX and touchY are refreshed by dispatchTouchEvent on every touch event and decide where
     * the row menu pops up.
     */
    private int touchX = 0; // 手指X坐标
    private int touchY = 0; // 手指Y坐标
    /**
     * Set by RefreshClickListener and read later by ConnectHandler case 6 to open the refresh
     * purchase page for the same binding.
     */
    private String bindingId = ""; // 绑定ID
    /**
     * scanResult and codeType hold the latest scan; addConnect reads them on the executor thread
     * after onActivityResult has set them.
     */
    private String scanResult = ""; // 扫描结果
    private String codeType = ""; // 条码类型

    /**
     * initViews must run first because loadBindings, called from onResume, needs the handler,
     * executor and views; readIntentExtras also runs before onResume, so groupName is set for the
     * first query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_my_connect);

        // 初始化视图
        initViews();
        // 读取传入的群分享码
        readIntentExtras();

    }

    /**
     * Reloads on every resume, including returns from the scanner and purchase screens, so the
     * list reflects changes made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 查询我关联的群码
        loadBindings();
    }

    /**
     * 读取群分享码并解析群名称
     */
    private void readIntentExtras() {
        // The raw share code is kept because addConnect and openLimitPurchase send it and parse a
        // group id from it; groupName keys both the list query and new bindings.
        Intent intent = getIntent();
        codeContent = intent.getStringExtra("codeContent"); // 二维码内容
        groupName = ShareUrlParser.parseGroupName(codeContent); // 分享码解析出群名称

    }

    /**
     * 解析关联群列表
     *
     * @param customMemberStr 查询到的内容
     */
    private void parseConnects(String customMemberStr) {
        // Any exception, from parsing or from a row without remainingTime, is swallowed, and the
        // caller still renders whatever connectList holds at that point.
        try {
            Gson gson = new Gson();
            //GoogleGson解析
            List<Map> list = gson.fromJson(customMemberStr, List.class);
            // Replaces the previous rows instead of appending, so repeated loads do not duplicate
            // entries.
            connectList.clear();
            connectList.addAll(list);
            
            // 分拣已过期的群到列表底部
            List<Map> tempList = new ArrayList<>();
            // Stable partition: rows with remainingTime below zero move to the end in their
            // original order. Example: remaining times [5, -1, 2, -4] become [5, 2, -1, -4].
            for (int i = 0; i < connectList.size(); i++) {
                if ((double) connectList.get(i).get("remainingTime") < 0) {
                    tempList.add(connectList.get(i));
                }
            }
            // 从列表中删除已过期的群，然后再追加到列表
            connectList.removeAll(tempList);
            // Re-appending after removeAll is what moves the expired rows; removeAll matches by
            // map equality, and every equal map is also in tempList, so no row is lost.
            connectList.addAll(tempList);

        } catch (Exception e) {
        }
    }

    /**
     * Queries all bindings for this creator and group name. Success posts what 1 with the response
     * text and failure posts what 0; both paths end by hiding the loading overlay.
     */
    private void loadBindings() {
        // 子线程中获取群列表
        executor.execute(new Runnable() {
            @Override
            public void run() { // ☆☆☆☆☆接口☆☆☆☆☆
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchBindByGroupNameAndCreator");
                RequestParams params = new RequestParams();
                params.put("creator", userName);
                params.put("groupName", groupName);
                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.request(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        // The response bytes are decoded with the platform default charset before
                        // being handed to the handler.
                        String responseString = new String(responseBody);
                        handler.sendMessage(Message.obtain(handler, 1, responseString));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        });
    }

    /**
     * 刷新列表并设置item监听
     */
    private void showConnectList() {  // 底部提示
        // The bottom tip shows only when at least one row exists.
        if (connectList.size() == 0) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
        }

        // 设置或刷新适配器
        if (adapter != null) {
            // The adapter reads connectList directly, so once it exists a change notification is
            // enough; it is created and attached only on the first call.
            adapter.notifyDataSetChanged();
        } else {
            adapter = new ConnectAdapter();
            listView.setAdapter(adapter);
        }

        // item点击监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // bindingCodeTypeQr arrives as a Double, hence the double-then-int cast; 0 marks a
                // barcode row, which has no detail screen, so a tap on it does nothing.
                int codeTypeQr = (int)(double)connectList.get(position).get("bindingCodeTypeQr");
                if(codeTypeQr == 0) {  // 条形码类型
                    return;
                }
                String type = connectList.get(position).get("bindingCodeType").toString();
                String scanResult = connectList.get(position).get("bindingCode").toString();
                // A QR row opens LConnectCodeTest with its stored code and type and an empty scan
                // time.
                Intent intent = new Intent(LLookMyConnectActivity.this, LConnectCodeTest.class);
                intent.putExtra("scanResult",scanResult);
                intent.putExtra("scanTime","");
                intent.putExtra("codeType",type);
                startActivity(intent);
            }
        });

        // item长点击侦听
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click does not fire as well.
                showItemMenu(view,position);
                return true;
            }
        });
    }

    /**
     * 显示单元菜单
     */
    private void showItemMenu(View view, int position) {
        // The popup is focusable, closes on an outside touch and is shared by all rows, so the
        // branches below must reset every row whose state they depend on.
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popup_refresh_connect, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setElevation(20);
            View extendView = contentView.findViewById(R.id.extend_tv);
            // The extend row's original background is stored in its tag so the unexpired branch
            // can restore it after the expired branch has replaced it with the top-rounded
            // selector.
            extendView.setTag(extendView.getBackground());
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int screenHeight = ImageUtils.getScreenHeight(this);
        int screenWidth = ImageUtils.getScreenWidth(this);
        float density = ImageUtils.getDensity(this);

        // Both values are Gson Doubles; the type decides which actions appear, and the sign of
        // remainingTime marks expiry.
        double type = (double)connectList.get(position).get("bindingCodeTypeQr");
        double remainingTime = (double) connectList.get(position).get("remainingTime");

        TextView topPayText = popupWindow.getContentView().findViewById(R.id.top_pay_tv);  // 置顶布局
        TextView firstGap = popupWindow.getContentView().findViewById(R.id.gap1_tv);  // 间隔布局
        TextView extendText = popupWindow.getContentView().findViewById(R.id.extend_tv);  // 续费布局
        TextView secondGap = popupWindow.getContentView().findViewById(R.id.gap2_tv);  // 间隔布局
        TextView deleteText = popupWindow.getContentView().findViewById(R.id.delete_connect_tv);  // 删除布局
        // Top-pay and its gap are reset to visible first because a previous barcode or expired
        // menu may have hidden them.
        topPayText.setVisibility(View.VISIBLE);
        firstGap.setVisibility(View.VISIBLE);
        // popupHeight is 40 dp per visible row, converted to pixels with the density, and lifts
        // the menu above the finger in the lower half. Example: density 3 with three rows gives
        // 120 × 3 = 360 px.
        int popupHeight;
        // Barcode rows offer only delete, drawn with a fully rounded background because it is the
        // single row.
        if((int)type == 0) {  // 条形码类型
            topPayText.setVisibility(View.GONE);
            firstGap.setVisibility(View.GONE);
            extendText.setVisibility(View.GONE);
            secondGap.setVisibility(View.GONE);
            deleteText.setText(R.string.delete);
            deleteText.setBackgroundResource(R.drawable.l_item_radius_selector);
            popupHeight = (int) (40 * density);

            // 删除监听
            deleteText.setOnClickListener(new DeleteClickListener(position));

        } else {  // 二维码类型
            // Expired QR rows offer refresh and delete; the extend row gets the top-rounded
            // background and the refresh label.
            if (remainingTime < 0) { // 二维码类型,且群已过期
                topPayText.setVisibility(View.GONE);
                firstGap.setVisibility(View.GONE);
                extendText.setVisibility(View.VISIBLE);
                extendText.setBackgroundResource(R.drawable.l_top_redius_selector);
                deleteText.setText(R.string.delete1);
                extendText.setText(R.string.refresh);
                popupHeight = (int) (80 * density);

                // 刷新监听
                extendText.setOnClickListener(new RefreshClickListener(position));
                // 删除监听
                deleteText.setOnClickListener(new DeleteClickListener(position));

            } else { // 二维码类型,且未过期
                // Active QR rows show all three actions; the extend row gets back its saved
                // original background and the extend label, while its listener still sends a
                // refresh.
                extendText.setVisibility(View.VISIBLE);
                extendText.setBackground((Drawable) extendText.getTag());
                topPayText.setVisibility(View.VISIBLE);
                firstGap.setVisibility(View.VISIBLE);
                secondGap.setVisibility(View.VISIBLE);
                deleteText.setText(R.string.delete);
                extendText.setText(R.string.extend1);
                popupHeight = (int) (120 * density);

                // 置顶监听
                topPayText.setOnClickListener(new TopPayClickListener(position));
                // 刷新监听
                extendText.setOnClickListener(new RefreshClickListener(position));
                // 删除监听
                deleteText.setOnClickListener(new DeleteClickListener(position));
            }
            // In both QR branches delete is the last row, so it takes the bottom-rounded
            // background.
            deleteText.setBackgroundResource(R.drawable.l_bottom_redius_selector);
        }

        // The touch quadrant picks the direction: the menu opens downward in the top half and
        // upward in the bottom half, and shifts 100 dp left in the right half. Example: screen
        // 1080×1920, density 3, touch at (900, 1500) with three rows gives x = 900 − 300 = 600 and
        // y = 1500 − 360 = 1140.
        if (touchY < screenHeight / 2 && touchX < screenWidth / 2) {   // 向右下方显示
            popupWindow.setAnimationStyle(R.style.PopupAnimation1);
            popupWindow.showAtLocation(rootView, Gravity.START | Gravity.TOP, touchX, touchY);
        } else if (touchY < screenHeight / 2 && touchX > screenWidth / 2) { // 向左下方显示
            popupWindow.setAnimationStyle(R.style.PopupAnimation2);
            popupWindow.showAtLocation(rootView, Gravity.START | Gravity.TOP, (int) (touchX - (density * 100)), touchY);
        } else if (touchY > screenHeight / 2 && touchX < screenWidth / 2) {   // 向右上方显示
            popupWindow.setAnimationStyle(R.style.PopupAnimation3);
            popupWindow.showAtLocation(rootView, Gravity.START | Gravity.TOP, touchX, touchY - popupHeight);
        } else if (touchY > screenHeight / 2 && touchX > screenWidth / 2) { // 向左上方显示
            popupWindow.setAnimationStyle(R.style.PopupAnimation4);
            popupWindow.showAtLocation(rootView, Gravity.START | Gravity.TOP, (int) (touchX - (density * 100)), touchY - popupHeight);
        }
    }

    /**
     * 删除关联群
     */
    private void deleteConnect(final int position) {
        // ConnectHandler dismisses this dialog in case 4 on success or case 5 on failure.
        progressDialog = new LoadingDialog2(LLookMyConnectActivity.this, getString(R.string.delete_tip));
        progressDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The binding id is read from the row at position when the task runs on the
                // executor thread.
                String groupBindID = String.valueOf(connectList.get(position).get("bindingId"));
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/delBind");
                RequestParams params = new RequestParams();
                params.put("bindingId", groupBindID);
                AuthHttpClient client = new AuthHttpClient();
                client.request(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        // Removed by message 4 only after the server accepts; it then refreshes the
                        // list or closes the screen.
                        handler.sendMessage(Message.obtain(handler, 4, position, 0));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // The HTTP status goes in obj, autoboxed as Integer, so case 5 can tell a
                        // 500 apart from other failures.
                        handler.sendMessage(Message.obtain(handler, 5, statusCode));
                    }
                });
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        rootView = findViewById(R.id.root_view);
        listView = findViewById(R.id.listView);
        loadingLayout = findViewById(R.id.loading_layout);
        tipView = findViewById(R.id.tip_tv);
        // The loading overlay starts visible and is faded out by the first list response, whether
        // it succeeded or failed.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage = findViewById(R.id.loading_image);
        Glide.with(this).load(R.drawable.pic_loading_white).into(loadingImage);

        // userName is an empty string when nothing is stored; it is sent as creator or userName in
        // the requests.
        SharedPreferences userinfo = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);// 指定操作的文件名称和操作模式
        userName = userinfo.getString("userName", "");

        // Handler and executor are created here, before onResume first calls loadBindings.
        handler = new ConnectHandler(this);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 关闭加载图片
     */
    private void hideLoadingImage() {
        // Returns early once the overlay is hidden, so later reloads and failures do not replay
        // the fade.
        if (loadingLayout.getVisibility() == View.GONE)
            return;
        // Fades from full to zero opacity over 500 ms; the view is set to GONE at once and the
        // animation plays as it leaves.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        loadingLayout.setAnimation(animation);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 返回
     */
    public void onClickBack(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets already queued tasks finish but refuses new ones; clearing the handler's
        // reference turns any message that still arrives into a no-op.
        if (executor != null) {
            executor.shutdown();
        }
        if (handler != null) {
            handler.clearActivity();
        }
        super.onDestroy();
    }

    /**
     * 创建关联群,扫描二维码或条形码
     */
    public void onClickCreateConnect(View view) {
        // Opens the scanner in binding mode; its result comes back to onActivityResult under
        // request code 1.
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("scanType", "typeConnect");
        startActivityForResult(intent, 1);
    }

    /**
     * 手指事件监听
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records every event, moves included, before normal dispatch, so the menu opens at the
        // finger's last window position during the long press.
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        return super.dispatchTouchEvent(event);
    }

    /**
     * 扫描结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 is the scanner, 2 the refresh purchase, 3 the binding-count purchase
        // and 4 top-pay; codes 2 to 4 only reload the list on RESULT_OK.
        if (requestCode == 1) { // 扫码
            if (resultCode == RESULT_OK) {
                // The scan fields are stored on the activity because addConnect and
                // openLimitPurchase read them later, possibly after a confirmation dialog.
                scanResult = data.getStringExtra("scanResult"); // 扫描结果
                codeType = data.getStringExtra("codeType"); // 二维码类型
                hasLocation = data.getBooleanExtra("isLocation",false); // 处理GPS
                if(hasLocation) {
                    // Coordinates are read only when the scanner reports a location; otherwise
                    // older values may remain but are not sent, because hasLocation is false.
                    latitude = data.getDoubleExtra("latitude",0);
                    longitude = data.getDoubleExtra("longitude",0);
                }
                filter = data.getStringExtra("filter"); // 滤波频段


                // Any type other than QR_CODE is treated as a barcode and must be confirmed in a
                // dialog that shows the group name; cancelling only closes the dialog.
                if (!codeType.equals("QR_CODE")) { // 条形码,提醒现场

                    BarCodeDialog dialog = new BarCodeDialog(this, R.style.CommonDialog, scanResult, codeType, groupName); // 传入关联群名称
                    dialog.setClickListener((dialog1, isConfirm) -> {
                        if (isConfirm) { // 添加关联群
                            addConnect();
                        }
                        dialog1.dismiss();
                    });
                    dialog.show();

                } else { // 二维码
                    addConnect(); // 添加关联群
                }

            }

        } else if (requestCode == 2) { // 刷新
            if (resultCode == RESULT_OK) {
                // 刷新当前界面数据
                loadBindings();
            }

        } else if (requestCode == 3) { // 购买关联群
            if (resultCode == RESULT_OK) {
                // 刷新当前界面数据
                loadBindings();
                ToastUtil.showToast(LLookMyConnectActivity.this, R.string.buy_success, Toast.LENGTH_SHORT);
            }

        } else if (requestCode == 4) { // 置顶
            if (resultCode == RESULT_OK) {
                // 刷新当前界面数据
                loadBindings();
            }

        }
    }

    /**
     * 添加关联群二维码或条形码
     */
    private void addConnect() {
        // 开始向服务器提交
        progressDialog = new LoadingDialog2(LLookMyConnectActivity.this, getString(R.string.prompt_contact_server));
        // Success posts what 2 with the response text and failure posts what 3; the handler
        // dismisses this dialog in both cases.
        progressDialog.show();
        // 子线程提交数据
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/addBind");
                RequestParams params = new RequestParams();
                // groupName and groupId both come from the same share code, so a binding is filed
                // under the group the screen was opened for.
                params.put("groupName", groupName);
                params.put("creator", userName);
                params.put("bindingCode", scanResult);
                params.put("codeContent", codeContent);
                params.put("pictureName", "");
                params.put("bindingCodeType", codeType);
                params.put("groupId",ShareUrlParser.parseGroupId(codeContent));
                // Coordinates are sent as strings and only when a location exists; frequencyBand
                // is sent only when the scan produced a non-empty filter.
                if(hasLocation) {
                    params.put("latitude", String.valueOf(latitude));
                    params.put("longitude", String.valueOf(longitude));
                }
                if(!TextUtils.isEmpty(filter)) {
                    params.put("frequencyBand",filter);
                }
                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.request(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String responseString = new String(responseBody);
                        handler.sendMessage(Message.obtain(handler, 2, responseString));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        handler.sendEmptyMessage(3);
                    }
                });
            }
        });
    }

    /**
     * 打开购买关联次数页面
     */
    private void openLimitPurchase() {
        // Packs the same fields that addConnect sends into JSON under connectInfoJson for the
        // purchase screen; unlike addConnect, latitude and longitude go in as numbers. The screen
        // returns under request code 3, which reloads the list and shows a toast.
        Gson gson = new Gson();
        Map map = new HashMap();
        map.put("groupName",groupName);
        map.put("creator",userName);
        map.put("pictureName","");
        map.put("codeContent",codeContent);
        map.put("bindingCode",scanResult);
        map.put("bindingCodeType",codeType);
        map.put("groupId",ShareUrlParser.parseGroupId(codeContent));
        if(hasLocation) {
            map.put("latitude",latitude);
            map.put("longitude",longitude);
        }
        if(!TextUtils.isEmpty(filter)) {
            map.put("frequencyBand",filter);
        }

        Intent intent = new Intent(this, LRefreshConnectActivity.class);
        intent.putExtra("purchaseType", "typeConnect");
        intent.putExtra("connectInfoJson", gson.toJson(map)); // 关联群信息
        intent.putExtra("reason","您的关联次数已达上限");  // 提示语
        startActivityForResult(intent, 3);
    }

    /**
     * 删除群
     */
    class DeleteClickListener implements View.OnClickListener {
        // 当前item位置
        private int position = -1;

        /**
         * Holds the row position from when the menu opened; the same position goes to
         * deleteConnect and is removed in handler case 4.
         */
        DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            String titleStr;
            String delStr;
            // Expired rows get one title and confirm label, active rows another, so the
            // confirmation wording depends on the sign of remainingTime.
            double excessTime = (double) connectList.get(position).get("remainingTime"); // 关联剩余时间
            if(excessTime < 0 ) {
                titleStr = getString(R.string.cfm_del_content1);
                delStr = getString(R.string.delete1);
            } else {
                titleStr = getString(R.string.cfm_del_content);
                delStr = getString(R.string.giveup);
            }
            // 确认删除对话框
            MessageDialog dialog = new MessageDialog(LLookMyConnectActivity.this, R.style.CommonDialog, titleStr, new MessageDialog.OnDialogClickListener() {
                @Override
                public void onClick(Dialog dialog, boolean isConfirm) {
                    // Both the dialog and the row menu close whether or not the user confirmed.
                    if (isConfirm) {
                        deleteConnect(position);
                    }
                    dialog.dismiss();
                    popupWindow.dismiss();
                }
            }, R.layout.dialog_message_simple);
            dialog.setConfirmText(delStr);
            dialog.show();

        }
    }

    /**
     * 刷新群
     */
    class RefreshClickListener implements View.OnClickListener {
        // 当前item位置
        private int position = -1;

        RefreshClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Stored in the activity field instead of a local because ConnectHandler case 6 needs
            // it to open the refresh purchase page.
            bindingId = connectList.get(position).get("bindingId").toString();
            progressDialog = new LoadingDialog2(LLookMyConnectActivity.this, getString(R.string.refresh_time));
            progressDialog.show();
            // 子线程向服务器提交刷新时间
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getFallbackUrl("loganalysis/bind/refreshBinding");
                    RequestParams params = new RequestParams();
                    params.put("bindingId", bindingId);
                    params.put("userName", userName);
                    AuthHttpClient client = new AuthHttpClient();
                    client.request(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            // The dialog is dismissed from the callback itself, before the reply
                            // is posted to the handler.
                            if (progressDialog != null) progressDialog.dismiss();
                            String responseString = new String(responseBody);
                            handler.sendMessage(Message.obtain(handler, 6, responseString));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            if (progressDialog != null) progressDialog.dismiss();
                            // Failure reuses what 0, which shows a network error toast; its
                            // hideLoadingImage call does nothing once the overlay is gone.
                            handler.sendEmptyMessage(0);
                        }
                    });

                }
            });

            // The menu closes as soon as the request is queued, without waiting for the reply.
            popupWindow.dismiss();
        }
    }

    /**
     * 置顶点击监听
     */
    class TopPayClickListener implements View.OnClickListener {
        // 当前item位置
        private int position = -1;

        TopPayClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            String bindingId = String.valueOf(connectList.get(position).get("bindingId"));// 绑定ID
            // The flag must be a String or absent; an absent or empty flag counts as not in
            // effect.
            String refreshFlag = (String) connectList.get(position).get("topEffectiveFlag"); // 置顶生效标志
            String refreshWeight = "";  // 置顶权重

            // 置顶已生效时取当前权重
            if (!TextUtils.isEmpty(refreshFlag) && refreshFlag.equals("Y")) {
                refreshWeight = connectList.get(position).get("topWeight").toString();
            }

            Intent intent = new Intent(LLookMyConnectActivity.this, LTopPayActivity.class);
            intent.putExtra("connectID", bindingId);
            intent.putExtra("topWeight", refreshWeight);
            // Returns under request code 4, which reloads the list on RESULT_OK.
            startActivityForResult(intent, 4);
            popupWindow.dismiss();
        }
    }

    /**
     * 关联群列表的适配器
     */
    class ConnectAdapter extends BaseAdapter {

        @Override
        public int getCount() {   // 关联群个数
            // Counts connectList directly, so a change notification after any change to that list
            // is enough.
            return connectList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up by position in connectList everywhere, so no item object or id is
            // provided.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled through ViewHolder, so every branch below sets each view's text
            // and visibility explicitly to clear state left from the previous row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_my_connect_group, null);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.imageView);
                holder.timeView = convertView.findViewById(R.id.connect_time_tv);
                holder.limitView = convertView.findViewById(R.id.limit_time_tv);
                holder.contentView = convertView.findViewById(R.id.original_content_tv);
                holder.moreView = convertView.findViewById(R.id.more_menu_iv);
                holder.locationView = convertView.findViewById(R.id.location_iv);
                holder.filterView = convertView.findViewById(R.id.filter_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 缩略图
            String bindingCode = connectList.get(position).get("bindingCode").toString();
            String codeType = connectList.get(position).get("bindingCodeType").toString();

            if(codeType != null) {
                codeType = codeType.toString();
            }

            // Passes the code text and type to GoodsImageLoader, with a gray placeholder and a
            // size of 200 by 200.
            GoodsImageLoader.getInstance(LLookMyConnectActivity.this).display(holder.imageView, bindingCode, codeType, R.drawable.gray, 200, 200); // 缩略图

            // 原始内容
            String contentStr = connectList.get(position).get("bindingCode").toString();
            // 0 in bindingCodeTypeQr marks a barcode, which shows a fixed label instead of its
            // content.
            int codeTypeQr = (int)(double)connectList.get(position).get("bindingCodeTypeQr");
            if(codeTypeQr == 0) {  // 条形码类型
                holder.contentView.setText(R.string.barcode_type);
            } else { // 二维码类型
                holder.contentView.setText("原始内容:" + contentStr);
            }


            // 时间
            double time = (double) ((Map) connectList.get(position).get("datetime")).get("time");
            Date date = new Date((long) time);
            holder.timeView.setText(getString(R.string.prompt_connect_time) + dateFormat.format(date));

            // 过期标志
            holder.limitView.setVisibility(View.GONE);
            if((int)(double)connectList.get(position).get("bindingCodeTypeQr") == 0) {  // 条形码类型
                holder.limitView.setText(R.string.permanent_text);
            } else { // 二维码类型
                double excessTime = (double) connectList.get(position).get("remainingTime"); // 关联剩余时间
                if (excessTime < 0) {
                    holder.limitView.setText(R.string.expired_text);
                    holder.limitView.setVisibility(View.VISIBLE);
                }
            }

            // 更多菜单
            holder.moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, position);
                }
            });

            if(codeTypeQr == 0) {  // 条形码, 不显示定位和滤波频段
                holder.locationView.setVisibility(View.GONE);
                holder.filterView.setVisibility(View.GONE);
            } else { // 二维码
                // The location icon shows when latitude is present and its text form is non-empty;
                // a Gson number always has non-empty text, so any numeric latitude shows it.
                Object objLocation = connectList.get(position).get("latitude");
                if(objLocation != null) {
                    String location = objLocation.toString();
                    if(!TextUtils.isEmpty(location)) {
                        holder.locationView.setVisibility(View.VISIBLE); // 定位
                    } else {
                        holder.locationView.setVisibility(View.GONE);
                    }
                } else {
                    holder.locationView.setVisibility(View.GONE);
                }

                // 滤波频段
                Object objFilter = connectList.get(position).get("frequencyBand");
                if(objFilter != null) {
                    String filterStr = objFilter.toString();
                    if(!TextUtils.isEmpty(filterStr)) {
                        holder.filterView.setText(getString(R.string.search_frequency_band) + ":" + filterStr); // 添加滤波频段
                        holder.filterView.setVisibility(View.VISIBLE);
                    } else {
                        holder.filterView.setVisibility(View.GONE);
                    }
                } else {
                    holder.filterView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView timeView;
            TextView limitView;
            TextView contentView;
            ImageView moreView;
            ImageView locationView;
            TextView filterView;
        }
    }

    /**
     * handler类接收数据
     */
    static class ConnectHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep a finished activity alive; once the
         * reference is cleared or collected, every message is ignored.
         */
        private WeakReference<LLookMyConnectActivity> activityRef;

        ConnectHandler(LLookMyConnectActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LLookMyConnectActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // what values: 0 network failure of a list load or refresh, 1 list loaded, 2 add
            // reply, 3 add failure, 4 delete accepted (arg1 = position), 5 delete failure (obj =
            // status), 6 refresh reply.
            switch (msg.what) {
                case 0: {// 请求失败
                    ToastUtil.showToast(activity, activity.getString(R.string.network_connect_error), Toast.LENGTH_SHORT);
                    activity.hideLoadingImage();
                }
                break;

                case 1: { // 查询我关联群成功
                    String customMemberStr = String.valueOf(msg.obj);
                    // Json解析关联群信息
                    activity.parseConnects(customMemberStr);
                    activity.showConnectList();
                    activity.hideLoadingImage();
                }
                break;

                case 2: { // 添加一个关联群码回调
                    String addResult = (String) msg.obj;
                    Gson gson = new Gson();
                    // The add reply is parsed as a list whose first element carries resultCode,
                    // reason and bindingCodeTypeQr.
                    Map connectDetailMap = (Map) JsonParser.toList(addResult, gson).get(0);
                    String resultCode = connectDetailMap.get("resultCode").toString();

                    // resultCode 0 means the binding was added; barcode and QR bindings get
                    // different toasts, then the list reloads.
                    if (resultCode.equals("0")) {  // 成功
                        if((int)(double)connectDetailMap.get("bindingCodeTypeQr") == 0) {
                            ToastUtil.showToast(activity, R.string.connect_forever, Toast.LENGTH_SHORT);
                        } else {
                            ToastUtil.showToast(activity, R.string.connect_success, Toast.LENGTH_SHORT);
                        }

                        activity.loadBindings();
                    } else if (resultCode.equals("2") || resultCode.equals("5")) {  // 次数超过限制 -- 打开购买关联次数页面
                        String reason = connectDetailMap.get("reason").toString();
                        ToastUtil.showToast(activity, reason, Toast.LENGTH_SHORT); // 显示原因
                        if(!reason.contains("该二维码已关联") && !reason.equals("该二维码已被消费")) {
                            activity.openLimitPurchase();
                        }
                    } else {
                        String reason = connectDetailMap.get("reason").toString();
                        ToastUtil.showToast(activity, reason, Toast.LENGTH_SHORT);
                    }

                    // The progress dialog from addConnect is dismissed after every reply outcome.
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                }
                break;

                case 3: { // 添加关联群请求异常
                    ToastUtil.showToast(activity, R.string.connect_fail, Toast.LENGTH_SHORT);

                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                }
                break;

                case 4: {  // 删除关联群回复
                    // The item is removed here on the main thread. Deleting the last one
                    // closes the screen with RESULT_OK and sets the group animation flag.
                    activity.connectList.remove(msg.arg1);
                    if (activity.connectList.size() == 0) {
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                        }
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        // 更新群组动画更新标识
                        AppPrefs.setUpdateGroupAnimation(activity,true);
                    } else {
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                        }
                        if (activity.adapter != null) {
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 5: {  // 删除关联群请求异常回复
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    // obj is the Integer posted by deleteConnect; status 500 gets its own message
                    // and every other status the network error.
                    int statusCode = (int) msg.obj;
                    if (statusCode == 500) {
                        ToastUtil.showToast(activity, R.string.line_off, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast(activity, R.string.network_connect_error, Toast.LENGTH_SHORT);
                    }
                }
                break;

                case 6: { // 刷新群返回成功或失败
                    String responseString = (String) msg.obj; // 服务器返回消息
                    Gson gson = new Gson();
                    Map map = (Map) JsonParser.toList(responseString, gson).get(0);
                    // resultCode is compared with equals on the raw object, so only the strings 0
                    // and 1 match; anything else, numbers included, falls through to the busy
                    // toast.
                    if (map.get("resultCode").equals("0")) { // 服务器处理成功
                        ToastUtil.showToast(activity, R.string.refresh_over_time, Toast.LENGTH_SHORT);
                        activity.loadBindings();
                    } else if(map.get("resultCode").equals("1")) { // 刷新次数受限 -- 打开购买页面
                        ToastUtil.showToast(activity, R.string.refresh_time_limit, Toast.LENGTH_SHORT);

                        Intent intent = new Intent(activity, LRefreshConnectActivity.class);
                        intent.putExtra("bindingID", activity.bindingId);
                        intent.putExtra("purchaseType", "typeRefresh");
                        activity.startActivityForResult(intent, 2);
                    } else {  // 其他失败
                        ToastUtil.showToast(activity, R.string.refresh_busy, Toast.LENGTH_SHORT);
                    }
                }
                break;
            }
        }
    }
}
