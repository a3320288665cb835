/*
 * Shows the codes the current user has scanned before, read from a local database, and reopens the
 * right screen when one is tapped. A tap is routed by the code's content: group shares open the
 * group screen, add-user codes open a friend or stranger profile, stamp codes ask the server for
 * view permission, and anything else is looked up as a binding code. The permission reply comes
 * back through the static messageHandler into handleMessage, which may in turn start the
 * binding-code lookup for the selected record. A long press shows a share/delete popup placed by
 * which quarter of the screen was touched, using coordinates recorded in dispatchTouchEvent.
 */
package at.obvenor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.UrlFilter;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LImageInfoActivity;
import at.obvenor.Limagegroup.LSelectFriendShareActivity;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.Ufrend.UStrangerInfoActivity;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.adapter.ScanRecordAdapter;
import at.obvenor.util.ImageUtils;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.http.NetworkErrorHandler;
import at.obvenor.json.MapUtil;
import at.obvenor.usetting.LConnectCodeTest;
import at.obvenor.usetting.ScanRecord;
import at.obvenor.usetting.CodeDatabaseHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanHistoryActivity extends UBaseActivity {

    /**
     * Backs the adapter directly, so removing an item here and notifying the adapter is what
     * updates the list.
     */
    List<ScanRecord> scanRecords;
    CodeDatabaseHelper scanRecordDao;
    ListView historyListView;
    ScanRecordAdapter historyAdapter;
    private LinearLayout rootView;
    /**
     * Last touch position in window coordinates, refreshed on every touch event and read when
     * placing the popup.
     */
    private int touchX = 0;
    private int touchY = 0;
    PopupWindow popupMenu;
    String userName;
    private String scanContent;
    /**
     * Static so code outside this activity can post to it; it points to the handler of the most
     * recently created instance.
     */
    public static Handler messageHandler;
    private Handler ownHandler;
    /**
     * Index of the last tapped row; -1 until a row is tapped, and the result-300 branch checks it
     * against the list size before use.
     */
    private int selectedPosition = -1;
    private LoadingDialog2 loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_history);

        // The handler must exist before any request can post a reply to it.
        createHandler();

        loadScanRecords();
        initHistoryList();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped so handleMessage does not run for a destroyed activity.
        if (ownHandler != null) {
            ownHandler.removeCallbacksAndMessages(null);
            // Cleared only if it still points at this instance, because a newer instance may
            // already have replaced it.
            if (messageHandler == ownHandler) {
                messageHandler = null;
            }
        }
        super.onDestroy();
    }

    private void createHandler() {
        // The callback returns false, so the Handler's own handleMessage is also called after it.
        ownHandler = new Handler(msg -> ScanHistoryActivity.this.handleMessage(msg));
        messageHandler = ownHandler;
    }

    private boolean handleMessage(Message msg) {
        // what 0 and 1 are the success and failure codes that requestScanPermission passes along
        // with messageHandler.
        switch (msg.what) {
            case 0:
                String response = (String) msg.obj;
                Gson gson = new Gson();
                List<Map> resultData = gson.fromJson(response, new TypeToken<List<Map>>() {
                }.getType());
                // Only the first element's resultCode is read; an empty list does nothing.
                if (resultData.size() > 0) {
                    String resultCode = MapUtil.getStringValue(resultData.get(0),
                            "resultCode", "");
                    // 0 and 100 both open the image details for the code that was tapped.
                    if (resultCode.equals("0") || resultCode.equals("100")) {
                        Intent intent = new Intent(this, LImageInfoActivity.class);
                        intent.putExtra("codeContent", scanContent);
                        intent.putExtra("comeFromWhere", "1");
                        startActivity(intent);
                    } else if (resultCode.equals("300")) {
                        // 300 falls back to the binding-code lookup, using the time and type of
                        // the row stored in selectedPosition.
                        if (selectedPosition >= 0 && selectedPosition < scanRecords.size()) {
                            searchCodeGroup(scanContent, scanRecords.get(selectedPosition).getTime(),  scanRecords.get(selectedPosition).getCodeType());
                        }
                    } else if (resultCode.equals("1")) {
                        new LoadingDialog(ScanHistoryActivity.this,
                                "查看失败",
                                "文件被主人禁止扫码查看",
                                null).show();
                    }
                }
                break;
            case 1:
                ToastUtil.showToast(getApplicationContext(),
                        getString(R.string.find_pic_group_failed),
                        Toast.LENGTH_SHORT);
        }

        return false;
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before the event reaches the list, so the long-press handler sees where the
        // finger went down.
        touchX = (int)event.getX();
        touchY = (int)event.getY();

        return super.dispatchTouchEvent(event);
    }

    private void loadScanRecords() {
        SharedPreferences sharedPreferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        // Defaults to empty when no user name is stored, and this value is then used both for the
        // query and for later requests.
        userName = sharedPreferences.getString("userName", "");

        scanRecordDao = new CodeDatabaseHelper(this, "atimespace_code", null);
        // The record list must exist before initHistoryList hands it to the adapter.
        scanRecords = scanRecordDao.queryCodes(userName, 100);
    }

    private void initHistoryList() {
        historyListView = findViewById(R.id.history_lv);
        rootView = findViewById(R.id.root_view);

        historyAdapter = new ScanRecordAdapter(this, scanRecords);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored so the asynchronous permission reply can find this row again.
                selectedPosition = position;

                String content = scanRecords.get(position).getContent();
                scanContent = content;
                String time = scanRecords.get(position).getTime();
                String typeName = scanRecords.get(position).getTypeName();
                String codeType = scanRecords.get(position).getCodeType();

                // The checks run in order, so content matching the group test never reaches the
                // add-user or stamp tests.
                if (UrlFilter.isGroupMessage(content)) {
                    String groupCreator = ShareUrlParser.parseId(content);
                    String groupName = ShareUrlParser.parseGroupName(content);
                    String qrCodeContent = "groupName=" + groupName + "&createUser=" + groupCreator + "&scanUser=" + userName;
                    openGroupShow(groupName, groupCreator, userName, content);
                } else if (UrlFilter.isAddUserMessage(content)){
                    try {
                        // Takes the text between the first "Id=" and ",Nick"; for "xId=abc,Nick=z"
                        // that is "abc". If ",Nick" is absent, substring throws and the catch only
                        // logs it, so no profile opens.
                        String scannedUserName = content.substring(content.indexOf("Id=") + "Id=".length(), content.indexOf(",Nick"));

                        FriendDbHelper friendDbHelper = new FriendDbHelper(ScanHistoryActivity.this);
                        // A non-zero friend count opens the friend profile; otherwise the stranger
                        // profile opens, tagged as coming from a code.
                        if (friendDbHelper.getFriendCount(scannedUserName) != 0) {
                            Intent intent = new Intent(ScanHistoryActivity.this, UFriendInfoActivity.class);
                            intent.putExtra("userName", scannedUserName);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ScanHistoryActivity.this, UStrangerInfoActivity.class);
                            intent.putExtra("account", scannedUserName);
                            intent.putExtra("request_from", "request_from_code");
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (UrlFilter.isStampMessage(content)) {
                    // The reply arrives later in handleMessage, which uses the scanContent set
                    // above.
                    requestScanPermission();
                } else {
                    searchCodeGroup(content, time, codeType);
                }
            }
        });

        historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The popup is built once and reused on later long presses; the true argument
                // makes it focusable.
                if (popupMenu == null) {
                    View contentView = LayoutInflater.from(ScanHistoryActivity.this).inflate(R.layout.popup_window, null);
                    popupMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                    popupMenu.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
                    popupMenu.setOutsideTouchable(true);
                    popupMenu.setElevation(20f);
                }

                int[] location = new int[2];
                view.getLocationOnScreen(location);

                int screenHeightPixel = ImageUtils.getScreenHeight(ScanHistoryActivity.this);
                int screenWidthPixel = ImageUtils.getScreenWidth(ScanHistoryActivity.this);
                float density = ImageUtils.getDensity(ScanHistoryActivity.this);
                // Used to lift the popup above the finger in the lower half; with density 3 it is
                // 240 px.
                int plusItemMenuHeight = (int)(80 * density);

                // Picks one of four placements by screen quarter; on a 1080x1920 screen with
                // density 3, a touch at (900, 400) is top-right, so the popup shows at (600, 400).
                // Strict comparisons mean a touch exactly on a midline matches no branch and
                // nothing is shown.
                if (touchY < (screenHeightPixel / 2) && touchX < ( screenWidthPixel / 2)) {
                    popupMenu.setAnimationStyle(R.style.anim_popup_dir);
                    popupMenu.showAtLocation(rootView, Gravity.START | Gravity.TOP, touchX,touchY);
                } else if (touchY < (screenHeightPixel / 2) && touchX > ( screenWidthPixel / 2)) {
                    popupMenu.setAnimationStyle(R.style.anim_menu_bottombar);
                    popupMenu.showAtLocation(rootView, Gravity.START | Gravity.TOP, (int)(touchX -100*density), touchY);
                } else if (touchY > (screenHeightPixel / 2) && touchX < ( screenWidthPixel / 2)) {
                    popupMenu.setAnimationStyle(R.style.anim_popup_translate);
                    popupMenu.showAtLocation(rootView, Gravity.START | Gravity.TOP,touchX, touchY - plusItemMenuHeight);
                } else if (touchY > (screenHeightPixel / 2) && touchX > ( screenWidthPixel / 2)) {
                    popupMenu.setAnimationStyle(R.style.anim_menu_homepage);
                    popupMenu.showAtLocation(rootView, Gravity.START | Gravity.TOP, (int)(touchX -100*density), touchY - plusItemMenuHeight);
                }

                // Highlights the pressed row; the dismiss listener set next restores its normal
                // background.
                view.setBackgroundResource(R.drawable.l_simpleitem_longtouch_selector);

                popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        view.setBackgroundResource(R.drawable.item_selector);
                    }
                });

                TextView shareTv = popupMenu.getContentView().findViewById(R.id.share_tv);
                // Click listeners are replaced on each long press so share and delete act on the
                // row that was pressed this time.
                shareTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String content = scanRecords.get(position).getContent();
                        String codeType = scanRecords.get(position).getCodeType();

                        // The share screen takes a list of contents, so the single code is wrapped
                        // in one.
                        ArrayList<String> selectedContents = new ArrayList<>();
                        selectedContents.add(content);
                        Intent i = new Intent(ScanHistoryActivity.this, LSelectFriendShareActivity.class);
                        i.putExtra("userName", userName);
                        i.putExtra("type", "qrcode");
                        i.putExtra("codeType", codeType);
                        i.putStringArrayListExtra("codeContent", selectedContents);
                        startActivity(i);
                        popupMenu.dismiss();
                    }
                });

                TextView deleteTv = popupMenu.getContentView().findViewById(R.id.delete_tv);
                deleteTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (scanRecordDao == null) {
                            return;
                        }

                        // The database row is deleted by its id first, then the same index is
                        // removed from the in-memory list, keeping both in step.
                        int id = scanRecords.get(position).getId();
                        scanRecordDao.deleteCode(id);
                        scanRecords.remove(position);

                        if (historyAdapter != null) {
                            historyAdapter.notifyDataSetChanged();
                        }

                        popupMenu.dismiss();
                    }
                });

                return true;
            }
        });
    }

    private void requestScanPermission() {
        String url = ApiUrls.getFallbackUrl("loganalysis/getPictureScanPermission");

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // The file name sent is built from the content of the tapped code.
        params.put("fileName", ShareUrlParser.buildDisplayName(scanContent));
        executeHttpTask(url, params, messageHandler, 0, 1);
    }

    private void searchCodeGroup(String content, String time, String codeType) {
        try {
            // Showing the dialog is wrapped so a failure to show it does not stop the request.
            loadingDialog = new LoadingDialog2(ScanHistoryActivity.this, getString(R.string.query_code_message));
            loadingDialog.show();
        } catch (Exception ignored) {}

        String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchCodeGroup");

        RequestParams params = new RequestParams();
        params.put("bindingCode", content);

        AuthHttpClient client = new AuthHttpClient();
        client.setTimeouts(5, 5000);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                super.onSuccess(statusCode, headers, binaryData);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                String response = new String(binaryData);
                Gson gson = new Gson();
                try {
                    // Parsed as a raw List, so Gson turns every JSON number into a Double; that is
                    // why the fields below are cast through double, e.g. 1.0 becomes 1. An empty
                    // list ends the handler silently.
                    List<Map> qrCodeData = gson.fromJson(response, List.class);
                    if (qrCodeData.size() == 0) {
                        return;
                    }

                    Map qrCodeResultData = qrCodeData.get(0);
                    // A missing key gives null, whose unboxing throws; the catch below only logs
                    // it.
                    int connectionType = (int) (double)qrCodeResultData.get("bindingCodeTypeQr");

                    switch (connectionType) {
                        case 0:
                            // Type 0 is a device binding: a pcStatus of "0" shows the no-device
                            // message, anything else continues with the user-specific lookup.
                            String currentPCStatus = String.valueOf(qrCodeResultData.get("pcStatus"));
                            if (currentPCStatus.equals("0")) {
                                showConfirmDialog(getString(R.string.no_device_found));
                            } else {
                                searchBindByCode(content);
                            }
                            break;
                        case 1:
                            // Type 1 is a security code: 0 means mismatch, any other value means
                            // invalid; both only show a message.
                            int codeUsed = (int) (double) qrCodeResultData.get("SecurityCodeGroupUsed");
                            String securityCodeErrorMessage = "";
                            if (codeUsed == 0) {
                                securityCodeErrorMessage = getString(R.string.security_code_mismatch);
                            } else {
                                securityCodeErrorMessage = getString(R.string.security_code_invalid);
                            }
                            showConfirmDialog(securityCodeErrorMessage);
                            break;
                        default:
                            // Any other type opens the connect-code screen with the row's content,
                            // time and type.
                            openConnectCodeTest(content, time, codeType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                super.onFailure(statusCode, headers, binaryData, error);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                ToastUtil.showToast(ScanHistoryActivity.this, R.string.net_error, Toast.LENGTH_SHORT);
            }
        });
    }

    private void openConnectCodeTest(String content, String time, String CodeType) {
        Intent iQRResult = new Intent(this, LConnectCodeTest.class);
        iQRResult.putExtra("scanResult", content);
        iQRResult.putExtra("scanTime", time);
        iQRResult.putExtra("codeType", CodeType);
        startActivity(iQRResult);
    }

    private void searchBindByCode(String qrCode) {
        String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchBindByBindingCodeAndUserName");
        RequestParams params = new RequestParams();
        params.put("bindingCode", qrCode);
        params.put("userName", userName);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeouts(5, 5000);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                super.onSuccess(statusCode, headers, binaryData);

                String response = new String(binaryData);
                Gson gson = new Gson();
                List<Map> qrDevice = gson.fromJson(response, new TypeToken<List<Map>>() {
                }.getType());
                // A non-empty result means this user may view the code; the first entry is then
                // opened.
                if (qrDevice.size() != 0) {
                    openScanResult(qrDevice);
                } else {
                    showConfirmDialog(getString(R.string.no_permission_to_scan));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                super.onFailure(statusCode, headers, binaryData, error);

                NetworkErrorHandler.showNetworkError(ScanHistoryActivity.this, statusCode);
            }
        });
    }

    private void openScanResult(List<Map> qrDevice) {
        // Only the first device entry is used; content that is neither a group nor a stamp code
        // opens nothing.
        String qrContent = qrDevice.get(0).get("codeContent").toString();
        if (UrlFilter.isGroupMessage(qrContent)){
            String groupName = ShareUrlParser.parseGroupName(qrContent);
            String createUser = ShareUrlParser.parseId(qrContent);
            Intent intent = new Intent(getApplicationContext(), LGroupShowActivity.class);
            JSONObject scanInfo = new JSONObject();
            try {
                scanInfo.put("groupName", groupName);
                scanInfo.put("createUser", createUser);
                scanInfo.put("scanUser", userName);
                // A failed put is only logged, so the screen still opens with whatever fields were
                // added.
                scanInfo.put("id", ShareUrlParser.parseGroupId(qrContent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("lookGroupUserType", "lookGroupUserScan");
            intent.putExtra("scanInfo", scanInfo.toString());
            intent.putExtra("codeContent", qrContent);
            startActivity(intent);
        } else if (UrlFilter.isStampMessage(qrContent)) {
            Intent intent = new Intent(this, LImageInfoActivity.class);
            intent.putExtra("codeContent", qrContent);
            intent.putExtra("comeFromWhere", "1");
            startActivity(intent);
        }
    }

    private void showConfirmDialog(String message) {
        // Both buttons only close the dialog; it is purely informational.
        MessageDialog messageDialog = new MessageDialog(this, R.style.dialog_message_theme, message, new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                dialog.dismiss();
            }
        }, R.layout.dialog_message_common);
        messageDialog.setConfirmText("确定");
        messageDialog.setCancelText("取消");
        messageDialog.show();
    }

    /**
     * Builds the same scanInfo JSON as openScanResult, here from values parsed from the tapped
     * record and the stored user name.
     */
    private void openGroupShow(String groupName, String createUser, String scanUser, String content) {
        Intent intent = new Intent(this, LGroupShowActivity.class);
        JSONObject scanInfo = new JSONObject();
        try {
            scanInfo.put("groupName", groupName);
            scanInfo.put("createUser", createUser);
            scanInfo.put("scanUser", scanUser);
            scanInfo.put("id", ShareUrlParser.parseGroupId(content));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("lookGroupUserType", "lookGroupUserScan");
        intent.putExtra("scanInfo", scanInfo.toString());
        intent.putExtra("codeContent", content);
        startActivity(intent);
    }
}
