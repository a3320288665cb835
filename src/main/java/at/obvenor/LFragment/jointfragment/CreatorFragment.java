/*
 * Shows the signed-in user's own groups in a list fetched from the server, and offers actions on
 * the checked rows: share, edit, delete, save QR images, connect a scanned code, publish and view
 * the log. Network work runs on a single-thread executor, and results come back to the UI thread
 * through MessageHandler as numbered messages (0 bind failure, 1 list loaded, 2 empty body or
 * failed load, 3 empty list, 4 bind result). The adapter's checked array is indexed the same way
 * as the groups list, so every menu action reads group fields by those indexes. The connect action
 * stores selectedPosition before it opens the scanner, and onActivityResult, bindCode and
 * handleBindResult read that index later. initViews must run before loadGroups, because the
 * executor and handler are created there.
 */
package at.obvenor.LFragment.jointfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.database.JointInviteDbHelper;
import at.obvenor.LCustomClass.dialog.BarCodeDialog;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LFragment.LBaseFragment;
import at.obvenor.LMyViewClass.LXListView;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LGroupLogActivity;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LJointMessageActivity;
import at.obvenor.Limagegroup.LLookMyConnectActivity;
import at.obvenor.Limagegroup.LSelectFriendShareActivity;
import at.obvenor.Limagegroup.cloud.AnimatorHelper;
import at.obvenor.Limagegroup.LEditComPublishActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.UXListView;
import at.obvenor.adapter.GroupAdapter;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.MapUtil;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.util.ImageUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

import zxing.android.CaptureActivity;
import zxing.qrcode.QrCodeEncoder;

public class CreatorFragment extends LBaseFragment {
    private View rootView;
    private LXListView listView;
    private LinearLayout bottomMenuLayout;
    private LinearLayout bottomMoreLayout;
    private TextView countText;
    private RelativeLayout loadingLayout;
    private ImageView loadingImage;
    public LinearLayout emptyLayout;
    private RelativeLayout inviteLayout;
    private ImageView newInviteTip;
    private PopupWindow popupWindow;
    private GroupAdapter adapter;
    private SharedPreferences prefs;
    private List<String> groupNames = new ArrayList<>();
    /**
     * Rows decoded by Gson from the list response, keyed by fields such as id, groupName,
     * qrContent, bindFlag and publishFlag; position i here matches index i of the adapter's
     * checked array.
     */
    private List<Map> groups = new ArrayList<>();
    /**
     * Filled from shared preferences in initViews; until then it is the empty string, and that is
     * what gets sent as the userName or creator parameter.
     */
    private String userName = "";
    /**
     * Screen density factor used to turn dp values into pixels, e.g. at density 3 the 15 dp popup
     * offset becomes 45 px.
     */
    private float density = 0f;
    private boolean showPic = true;
    private String scanResult = ""; // 扫描结果
    private String codeType = ""; // 条码类型
    private double latitude = 0; // 纬度
    private double longitude = 0; // 经度
    private String filter = ""; //滤镜
    /**
     * The value "typeConnectSelect" hides the invite entry, skips the invite refresh, installs the
     * select listener and keeps the selection after child screens return; setMode must be called
     * before onCreateView so that initViews sees it.
     */
    private String mode = "";
    /**
     * Hides the count label while the user drags the list and shows it again when scrolling stops.
     */
    private AnimatorHelper scrollController = new AnimatorHelper();
    private int pageSize = 100;
    /**
     * Makes sure hide is called only once per drag, not on every touch-scroll state change.
     */
    private boolean scrolling = false;
    private int clickedPosition = -1; // 记录哪个印集被点击
    private LoadingDialog2 loadingDialog;
    /**
     * Once set, hideLoading does nothing more, so the overlay is faded out at most once in the
     * fragment's life.
     */
    boolean loadingHidden = false; // 悬浮的加载图片是否隐藏
    boolean useLocation = false; // 是否使用定位

    /**
     * Index of the group targeted by the connect flow; it stays -1 until the connect menu item
     * picks the first checked row.
     */
    private int selectedPosition = -1;
    /**
     * Groups marked for deletion; deleteSelectedGroups fills this list and clears it again after
     * the requests finish.
     */
    List<Map> selectedGroups = new ArrayList<>();
    List<String> selectedNames = new ArrayList<> ();

    /**
     * Local invite store; refreshInviteTip returns early while it is still null, before initViews.
     */
    JointInviteDbHelper groupStore;
    /**
     * Single thread, so queued list and bind requests start one at a time in submission order;
     * onDestroy shuts it down.
     */
    ExecutorService executor;
    /**
     * Built in initViews on the thread running onCreateView, so its messages are handled on that
     * thread's looper.
     */
    MessageHandler handler;


    /**
     * Used only in "typeConnectSelect" mode; onDone fires when the adapter reports that a row was
     * selected.
     */
    public interface Callback {
        public void onDone();
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    private Callback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: loadPrefs sets showPic before any adapter is built, and initViews creates
        // the executor and handler that loadGroups needs, otherwise loadGroups would return at
        // once.
        rootView = inflater.inflate(R.layout.fragment_creator, container, false);
        loadPrefs();
        initViews(); // 必须

        loadGroups();
        return rootView;
    }

    private void loadPrefs() {
        prefs = getContext().getSharedPreferences("cloudShowPicSP", Context.MODE_PRIVATE);
        // Defaults to showing pictures when the preference has never been saved.
        showPic = prefs.getBoolean("jGroupShowPic", true);
    }

    /**
     * Posts the list request on the executor and turns the reply into a message: a non-empty JSON
     * array gives 1, an empty array gives 3, and an empty body or a failed request gives 2. It
     * does nothing if called before initViews.
     */
    public void loadGroups() {
        if ( executor == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 必须在 initView 方法调用后才可以
                String uri = ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchMyCommonGroups");
                RequestParams params = new RequestParams();
                params.put("userName", userName);
                AuthHttpClient client = new AuthHttpClient();
                // Up to 5 retries with a 5000 ms timeout for each attempt.
                client.setMaxRetriesAndTimeout(5, 5000);
                client.post(uri, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        super.onSuccess(statusCode, headers, bytes);
                        // Decodes the body with the platform default charset.
                        String result = new String(bytes);
                        if (!result.equals("")) {
                            Gson gson = new Gson();
                            // Gson maps a raw List target to maps whose numbers come back as
                            // Double, which is why id is later cast to double before it becomes an
                            // int.
                            List<Map> comData = gson.fromJson(result, List.class);
                            if (comData.size() == 0) {
                                handler.sendEmptyMessage(3);
                            } else {
                                // The list is cleared and refilled in place because setupAdapter
                                // hands this same list object to GroupAdapter. This happens on the
                                // UI thread when message 1 is handled, before the refresh.
                                handler.sendMessage(Message.obtain(handler, 1, comData));
                            }
                        } else {
                            handler.sendEmptyMessage(2);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        handler.sendEmptyMessage(2);
                    }
                });

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The invite entry is hidden in connect-select mode, so its tip is not refreshed there.
        if ( !mode.equals("typeConnectSelect")) {
            refreshInviteTip();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued task finish but refuses new ones; detaching the handler
        // makes any late reply get dropped.
        if ( executor != null ) {
            executor.shutdown();
        }

        if ( handler != null ) {
            handler.detach();
        }
    }

    /**
     * Shows the red tip when the local store holds at least one invite and hides it otherwise;
     * this is a no-op before initViews.
     */
    public void refreshInviteTip() {

        if ( groupStore == null ) {
            return;
        }

        List<Map> invites = groupStore.queryInvites();

        if ( newInviteTip != null ) {
            if (invites.size() > 0) {
                newInviteTip.setVisibility(View.VISIBLE);
            } else {
                newInviteTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips between picture and text rows while keeping the scroll spot: it records the first
     * visible row and its top offset in px, saves the new flag, builds a fresh adapter and scrolls
     * back. With no groups it returns without changing the flag.
     */
    public void togglePicMode() {

        if ( groups.size() == 0 ) {
            return;
        }

        int itemIndex = 0;
        int itemTop = 0;

        View view = listView.getChildAt(0);
        if (view != null) {
            itemTop = view.getTop();
            itemIndex = listView.getFirstVisiblePosition();
        }

        showPic = !showPic;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("jGroupShowPic", showPic);
        editor.apply();

        // showPic is a GroupAdapter constructor argument, so the old adapter is dropped to force
        // setupAdapter to construct a new one instead of only resetting it.
        adapter = null;
        setupAdapter();
        listView.setSelectionFromTop(itemIndex, itemTop);
    }

    /**
     * Updates the count label, e.g. 7 groups give "共7个印集". An existing adapter is just reset to
     * show the refilled list, so the listeners below are installed once for each new adapter.
     */
    private void setupAdapter() {
        countText.setText("共" + groups.size() + "个印集");

        if (adapter != null) {
            adapter.reset();
            return;
        }

        adapter = new GroupAdapter(getContext(), groups, showPic, mode);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        // 滑动监听
        listView.setOnScrollListener(new UXListView.IXScrollListener() {
            @Override
            public void onXScrolling(View view) {

            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // i : 0 无滚动, 1 开始滚动, 2 飞速滚动
                if (i == SCROLL_STATE_TOUCH_SCROLL) {
                    if (!scrolling) {
                        scrollController.hide(countText);
                        scrolling = true;
                    }
                } else if (i == SCROLL_STATE_FLING) {
                    // 无操作
                } else if (i == SCROLL_STATE_IDLE) {
                    scrollController.show(countText);
                    scrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        adapter.setItemClickListener(new GroupAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Gson gives the id as a Double, e.g. 42.0, which becomes the int 42 for the
                // extra.
                double groupId = (double) groups.get(position).get("id");
                Intent intent = new Intent(getContext(), LGroupShowActivity.class);
                clickedPosition = position;
                intent.putExtra("lookGroupUserType", "lookGroupUserLocal");// 移动端查看自己的组图
                intent.putExtra("ImageShowModle", "Album");

                intent.putExtra("position", position);
                intent.putExtra("groupId", (int)groupId);
                startActivityForResult(intent, 2); // 从详情页返回时，需要宿主主界面重新加载
            }
        });


        // A long press opens the bottom action menu, which records this row as the target of the
        // publish and log actions.
        adapter.setItemLongClickListener((position) -> {
            showBottomMenu(position);
        });

        // 单选复选框事件
        adapter.setCheckListener(new GroupAdapter.CheckChangeListener() {
            @Override
            public void onCheckChanged(CheckBox checkBox, int position, boolean checked) {
                RelativeLayout shareLayout = rootView.findViewById(R.id.edit_RL);
                ImageView shareIcon = rootView.findViewById(R.id.edit_iv);
                TextView shareText = rootView.findViewById(R.id.edit_tv);
                if (checked) {
                    shareLayout.setOnClickListener(null);
                    shareLayout.setBackgroundColor(Color.WHITE);
                    shareIcon.setImageResource(R.mipmap.share2_icon_gray);
                    shareText.setTextColor(Color.argb(77,102,102,102));
                } else {
                    shareLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean[] checkes = adapter.getChecked();
                            int selectedIndex = 0;
                            for (int i = 0; i < checkes.length; i++) {
                                if (checkes[i]) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            editGroup(selectedIndex);
                        }
                    });

                    shareLayout.setBackgroundResource(R.drawable.l_icon_selector);
                    shareIcon.setImageResource(R.mipmap.share2_icon_white);
                    shareText.setTextColor(Color.rgb(102,102,102));
                }
            }
        });

        ((View)inviteLayout).setOnClickListener( (v) -> {
            openJointMessage(v);
        });

        // The select listener is installed only when picking a group for a connection.
        if ( mode.equals("typeConnectSelect")) {
            adapter.setSelectListener(new GroupAdapter.SelectListener() {
                @Override
                public void onSelect(int index) {
                    if ( callback != null) {
                        if ( index != 0 ) {
                            // A negative offset puts the row's top above the list's top edge, e.g.
                            // at density 2 the row sits 200 px above it; the first row is not
                            // scrolled. Nothing happens at all unless a callback is set.
                            listView.smoothScrollToPositionFromTop(index, -(int)( 100 * density ));
                        }
                        callback.onDone();
                    }
                }
            });
        }


        adapter.setQrListener(new GroupAdapter.QrClickListener() {
            @Override
            public void onQrClick(String codeContent) {

                // Opening the connection view asks for confirmation first; it uses request code 3,
                // so returning from it reloads the list.
                MessageDialog dialog = new MessageDialog(getContext(), R.style.DialogTheme, getContext().getString(R.string.connect_alert), new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean isConfirmOp) {
                        if (isConfirmOp) {
                            Intent intent = new Intent(getContext(), LLookMyConnectActivity.class);
                            intent.putExtra("codeContent", codeContent);
                            startActivityForResult(intent, 3);
                        }
                        dialog.dismiss();
                    }
                }, R.layout.custom_message_dialog);
                dialog.setConfirmText(getContext().getString(R.string.got_it));
                dialog.show();
            }
        });
    }

    /**
     * Ignored while the adapter is already in select mode; otherwise it shows the bottom menu and
     * binds all four buttons again, capturing this position for the more menu.
     */
    private void showBottomMenu(final int position) {

        if ( adapter.isSelectMode()) {
            return;
        }

        bottomMenuLayout.setVisibility(View.VISIBLE);


        RelativeLayout shareLayout = rootView.findViewById(R.id.share_RL);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQrCodes();
            }
        });



        RelativeLayout editLayout = rootView.findViewById(R.id.edit_RL);
        ImageView editIcon = rootView.findViewById(R.id.edit_iv);
        TextView editText = rootView.findViewById(R.id.edit_tv);

        // Puts the edit button back in its enabled colours, since the checkbox listener may have
        // greyed it out.
        editIcon.setImageResource(R.mipmap.share2_icon_white);
        editText.setTextColor(Color.rgb(102,102,102));
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits the first checked row, or row 0 when nothing is checked, and then leaves
                // select mode.
                boolean[] checkes = adapter.getChecked();
                int selectedIndex = 0;
                for (int i = 0; i < checkes.length; i++) {
                    if (checkes[i]) {
                        selectedIndex = i;
                        break;
                    }
                }
                editGroup(selectedIndex);
                clearSelection();
            }
        });


        RelativeLayout deleteLayout = rootView.findViewById(R.id.delete_RL);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = new MessageDialog(getContext(), R.style.DialogTheme, "您确定要删除所选印集吗？", new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean isConfirmOp) {
                        if (isConfirmOp) {
                            // Deletion starts only after the user confirms in the dialog.
                            deleteSelectedGroups();
                        }
                        dialog.dismiss();
                    }
                }, R.layout.custom_message_dialog);
                dialog.show();
            }
        });

        RelativeLayout moreLayout = rootView.findViewById(R.id.more_RL);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed on is the long-pressed row, not necessarily the checked
                // ones.
                showMoreMenu(v, position);
            }
        });
    }

    private void openJointMessage(View view) {
        startActivity(new Intent(getContext(), LJointMessageActivity.class));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Fades the loading overlay out over 500 ms.
     */
    private void hideLoading() {
        if (loadingHidden) {
            return;
        }

        loadingHidden = true;
        // The flag is set before this check, so an overlay that is already gone is never animated
        // later.
        if (loadingLayout.getVisibility() == View.GONE) {
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        loadingLayout.setAnimation(animation);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 4 is the scanner: it stores the scan details in fields for the later bind, binds
        // QR codes at once, and shows a confirmation dialog naming the selected group for any
        // other barcode format.
        if ( requestCode == 4 && resultCode == Activity.RESULT_OK ) {
            scanResult = data.getStringExtra("scanResult");
            codeType = data.getStringExtra("codeType");
            useLocation = data.getBooleanExtra("isLocation", false);
            if (useLocation) {
                // Missing extras read as 0; when location is off, the fields keep earlier values,
                // but bindCode sends them only while useLocation is true.
                latitude = data.getDoubleExtra("latitude", 0);
                longitude = data.getDoubleExtra("longitude", 0);
            }
            filter = data.getStringExtra("filter");

            if (codeType.equals("QR_CODE")) {
                // 直接绑定
                bindCode(scanResult, codeType, latitude, longitude, filter);
            } else {
                BarCodeDialog dialog = new BarCodeDialog(getContext(), R.style.DialogTheme, scanResult,
                        codeType, groups.get(selectedPosition).get("groupName").toString());
                // Confirming in the dialog binds with the scan values stored above; either choice
                // dismisses it.
                dialog.setClickListener((d, c) -> onBindConfirmed(d, c));
                dialog.show();
            }
        } else {

            // Every other return, including a cancelled scan and requests 2, 3 and 5, reloads the
            // list; the selection is kept only in connect-select mode.
            if ( !mode.equals("typeConnectSelect") ) {
                clearSelection();
            }

            loadGroups();

            if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
                ToastUtil.showToast(getContext(), R.string.network_error, Toast.LENGTH_SHORT);
            }
        }
    }


    private void onBindConfirmed(Dialog dialog, boolean confirmed) {
        if (confirmed) {
            bindCode(scanResult, codeType, latitude, longitude, filter);
        }
        dialog.dismiss();
    }


    /**
     * Shows a loading dialog, then posts the bind request on the executor. A reply body goes to
     * the handler as message 4 and a failure as message 0 carrying the status code.
     */
    private void bindCode(String bindingCode, String bindingCodeType, double lat, double lng, String filter) {
        loadingDialog = new LoadingDialog2(getContext(), getResources().getString(R.string.connecting));
        loadingDialog.show();

        // The group fields are read here on the calling thread, so the background runnable works
        // only with these captured strings.
        String groupName = groups.get(selectedPosition).get("groupName").toString();
        String creator = userName;
        String qrContent = groups.get(selectedPosition).get("qrContent").toString();
        // MapUtil.getInt falls back to 0 when the row has no id.
        String groupId = String.valueOf(MapUtil.getInt(groups.get(selectedPosition), "id", 0));

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String uri = ApiUrls.getFallbackUrl("loganalysis/bind/addBind");
                RequestParams params = new RequestParams();
                params.put("groupName", groupName);
                params.put("creator", creator);
                params.put("pictureName", "");
                params.put("codeContent", qrContent);
                params.put("bindingCode", bindingCode);
                params.put("bindingCodeType", bindingCodeType);
                params.put("groupId", groupId);
                // The location pair is included only when the scan turned location on; lat and lng
                // are passed in, but this check reads the field.
                if ( useLocation) {
                    params.put("latitude", String.valueOf(lat));
                    params.put("longitude", String.valueOf(lng));
                }
                // The filter goes out as frequencyBand only when it is non-empty.
                if (!TextUtils.isEmpty(filter)) {
                    params.put("frequencyBand", filter);
                }

                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5, 5000);
                client.post(uri, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        super.onSuccess(statusCode, headers, bytes);

                        if ( loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        String result = new String(bytes);
                        handler.sendMessage(Message.obtain(handler, 4, result));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);

                        if ( loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        handler.sendMessage(Message.obtain(handler, 0, statusCode));
                    }
                });
            }
        });
    }

    /**
     * Opens the more popup anchored to the bottom-right corner, 15 dp from the right and 60 dp
     * plus the navigation bar above the bottom, e.g. density 3 with a 126 px bar gives offsets of
     * 45 and 306 px. Each item is then enabled or greyed according to the current selection.
     */
    private void showMoreMenu(View view, int position) {
        View menuView = LayoutInflater.from(getContext()).inflate(R.layout.publish_more_menu, null);

        popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getContext().getDrawable(R.drawable.l_elevation_shadow));
        popupWindow.setAnimationStyle(R.style.AnimationPreview);

        int navigationBarHeight = ImageUtils.getNavigationBarHeight(getContext());
        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, (int) (density * 15), (int) (density * 60) + navigationBarHeight);

        TextView saveQRCode = menuView.findViewById(R.id.save_qrcode_tv);
        saveQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                saveQrCodes();
            }
        });

        TextView connectMenuText = menuView.findViewById(R.id.connect_tv);
        int count = adapter.getSelectedCount();
        // Connect and log act on one group, so both are disabled and faded to alpha 77 when more
        // than one row is checked.
        if ( count > 1 ) {
            connectMenuText.setOnClickListener(null);
            connectMenuText.setTextColor(Color.argb(77,255,255,255));
        } else {
            connectMenuText.setTextColor(getResources().getColorStateList(R.drawable.l_white_text_selector));
            connectMenuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean[] checkes = adapter.getChecked();
                    // The first checked row becomes selectedPosition. A bindFlag of "Y" means it
                    // is already bound, so the connection view opens with request 3; otherwise the
                    // scanner opens with request 4 and the result continues in onActivityResult.
                    for (int i = 0; i < checkes.length; i++) {
                        if (checkes[i]) {
                            selectedPosition = i;

                            if (groups.get(selectedPosition).get("bindFlag").toString().equals("Y")) {
                                String codeContent = (String) groups.get(selectedPosition).get("qrContent");
                                Intent intent = new Intent(getContext(), LLookMyConnectActivity.class);
                                intent.putExtra("codeContent", codeContent);
                                startActivityForResult(intent, 3);
                            } else {
                                Intent intent = new Intent(getContext(), CaptureActivity.class);
                                intent.putExtra("scanType", "typeConnect");
                                startActivityForResult(intent, 4);
                            }

                            break;
                        }
                    }

                    popupWindow.dismiss();
                }
            });
        }

        TextView publishMenuText = menuView.findViewById(R.id.publish_tv);
        // Set when any checked row already has publishFlag "Y"; in that case the publish item is
        // disabled.
        boolean hasor = false;
        boolean[] checkes = adapter.getChecked();
        for (int i = 0; i < checkes.length; i++) {
            if (checkes[i]) {
                if (groups.get(i).get("publishFlag").toString().equals("Y")) {
                    hasor = true;
                    break;
                }
            }
        }

        if (!hasor) {
            publishMenuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    publishGroup(position);
                }
            });
        } else {
            publishMenuText.setOnClickListener(null);
            publishMenuText.setTextColor(Color.argb(77,255,255,255));
        }

        TextView groupLog = menuView.findViewById(R.id.look_groupLog_tv);
        if ( count > 1 ) {
            groupLog.setOnClickListener(null);
            groupLog.setTextColor(Color.argb(77,255,255,255));
        } else {
            groupLog.setTextColor(getResources().getColorStateList(R.drawable.l_white_text_selector));
            groupLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    openGroupLog(position);
                }
            });
        }
    }

    private void openGroupLog(int position) {
        // The id is cast from Gson's Double to int and passed to the log screen as a string, e.g.
        // 42.0 becomes "42".
        double groupId = (double) (groups.get(position).get("id"));
        Intent intent = new Intent(getContext(), LGroupLogActivity.class);
        intent.putExtra("groupId", String.valueOf((int)groupId));
        startActivity(intent);
    }

    /**
     * Posts the publish request in the background using the long-pressed row's name. A result of
     * exactly "networkError" shows the failure toast; any other reply counts as success and clears
     * the selection.
     */
    @SuppressLint("StaticFieldLeak")
    private void publishGroup(int position) {
        new SafeAsyncTask<Void, Void, String, CreatorFragment>(this) {
            @Override
            protected String runInBackground(CreatorFragment ref, Void... params) {
                String groupName = groups.get(position).get("groupName").toString();
                String uri = ApiUrls.getMainUrl("publishGroup");
                OrderedStringMap bodyParams = new OrderedStringMap();
                bodyParams.putEntry("userName", userName);
                bodyParams.putEntry("groupName", groupName);
                String result = new HttpPoster().post(uri, bodyParams);
                return result;
            }

            @Override
            protected void onPostTarget(CreatorFragment ref, String result) {
                super.onPostTarget(ref, result);
                if (result.equals("networkError")) {
                    ToastUtil.showToast(getContext(), R.string.connect_failed, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showToast(getContext(), R.string.publish_success, Toast.LENGTH_SHORT);
                    clearSelection();
                }
            }
        }.execute();
    }

    /**
     * For each checked row it encodes qrContent into a bitmap, saves it as a JPEG in the camera
     * folder, asks the media scanner to index it and shows one toast per saved file. Rows whose
     * encoding fails are logged and skipped.
     */
    private void saveQrCodes() {
        boolean[] checkes = adapter.getChecked();
        for (int i = 0; i < checkes.length; i++) {
            if (checkes[i]) {
                String qrContent = groups.get(i).get("qrContent").toString();
                Bitmap qrcode = null;
                try {
                    qrcode = QrCodeEncoder.encodeQrBitmap(qrContent);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                if (qrcode == null) {
                    Log.e("saveQRCode", "二维码为空");
                } else {
                    String groupName = groups.get(i).get("groupName").toString();
                    // e.g. user "u1" and group "g1" give "GQR_u1_g1.JPG".
                    String fileName = "GQR_" + userName + "_" + groupName + ".JPG";
                    ImageUtils.saveJpeg(qrcode, MediaFiles.cameraDir + fileName);
                    ImageUtils.scanMediaFile(getContext(), MediaFiles.cameraDir + fileName);
                    Toast.makeText(getContext(), R.string.alrea_save, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the editor for the given row by name; the host activity is passed, not this fragment.
     */
    private void editGroup(int position) {
        String groupName = groups.get(position).get("groupName").toString();
        final String userName = this.userName;
        //启动编辑页面
        LEditComPublishActivity.start(getActivity(), 1, userName, groupName);
    }

    /**
     * Collects the qrContent of every checked row, opens the friend picker with that list in
     * "qrcode" mode, and then leaves select mode.
     */
    private void shareQrCodes() {
        ArrayList<String> strCodeArr = new ArrayList<>();
        boolean[] checkes = adapter.getChecked();
        for (int i = 0; i < checkes.length; i++) {
            if (checkes[i]) {
                String qrContent = groups.get(i).get("qrContent").toString();
                if (qrContent != null) {
                    strCodeArr.add(qrContent);
                } else {
                    Log.e("decodeGroupQRCode", "decode failed");
                }
            }
        }

        Intent intent = new Intent(getContext(), LSelectFriendShareActivity.class);
        intent.putExtra("userName", userName); // 存储自己的名字作为共享者
        intent.putExtra("type", "qrcode");
        intent.putStringArrayListExtra("codeContent", strCodeArr);
        startActivity(intent);
        clearSelection();
    }

    /**
     * Unchecks all rows, leaves select mode and hides both bottom bars; it is a no-op before the
     * first adapter exists.
     */
    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.exitSelectMode();
            bottomMenuLayout.setVisibility(View.GONE);
            bottomMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * False before any adapter exists.
     */
    public boolean isSelecting() {
        if ( adapter != null ) {
            return adapter.isSelectMode();
        }

        return false;
    }

    /**
     * Describes only the first checked group, with the same keys that bindCode sends; the map is
     * empty when nothing is checked or there is no adapter.
     */
    public Map<String, String> buildSelectedInfo() {
        Map<String, String> map = new HashMap<>();

        if ( adapter == null ) {
            return map;
        }

        boolean[] checkes = adapter.getChecked();
        for (int i = 0; i < checkes.length; i++) {
            if (checkes[i]) {
                map.put("groupName", groups.get(i).get("groupName").toString());
                map.put("creator", userName);
                map.put("codeContent", groups.get(i).get("qrContent").toString());
                map.put("groupId", String.valueOf(MapUtil.getInt(groups.get(i), "id", 0)));
                break;
            }
        }

        return map;
    }

    /**
     * Collects the checked rows, sends one delete request per group one after another in the
     * background without reading the replies, and then removes those rows locally and refreshes
     * the list.
     */
    @SuppressLint("StaticFieldLeak")
    private void deleteSelectedGroups() {
        boolean[] chks = adapter.getChecked();
        for (int i = 0; i < chks.length; i++) {
            if (chks[i]) {
                selectedGroups.add(groups.get(i));
                String groupName = groups.get(i).get("groupName").toString();
                selectedNames.add(groupName);
            }
        }

        new SafeAsyncTask<Void, Void, String, CreatorFragment>(this) {
            @Override
            protected String runInBackground(CreatorFragment ref, Void... params) {
                for ( int i = 0; i < selectedGroups.size(); i++) {
                    String uri = ApiUrls.getMainUrl("deleteGroup");
                    String groupName = selectedGroups.get(i).get("groupName").toString();
                    OrderedStringMap bodyParams = new OrderedStringMap();
                    bodyParams.putEntry("userName", userName);
                    bodyParams.putEntry("groupName", groupName);
                    new HttpPoster().post(uri, bodyParams);
                }
                return "";
            }

            @Override
            protected void onPostTarget(CreatorFragment ref, String result) {
                super.onPostTarget(ref, result);

                // removeAll compares maps by content, so rows matching a deleted row's fields are
                // removed as well.
                groupNames.removeAll(selectedNames);
                groups.removeAll(selectedGroups);
                selectedGroups.clear();
                clearSelection();

                adapter.reset();
                // Once the last group is gone, the empty view is shown without a reload.
                if ( groups.size() == 0 ) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

            }
        }.execute();
    }

    /**
     * Keeps only a weak reference, so queued messages don't hold the fragment; once detach is
     * called or the fragment is collected, every message is ignored.
     */
    static class MessageHandler extends Handler {
        private WeakReference<CreatorFragment> fragmentRef;

        public MessageHandler(CreatorFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        void detach() {
            fragmentRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CreatorFragment fragment = fragmentRef.get();
            if ( fragment == null ) {
                return;
            }

            switch (msg.what) {
                case 1:
                    fragment.groups.clear();
                    fragment.groups.addAll((List<Map>) msg.obj);
                    fragment.emptyLayout.setVisibility(View.GONE);
                    fragment.hideLoading(); // 隐藏悬浮加载动画
                    fragment.setupAdapter();
                    break;
                // A failed bind or a failed load only removes the overlay; the list keeps whatever
                // it showed before.
                case 0:
                    fragment.hideLoading();
                    break;
                case 2:
                    fragment.hideLoading();
                    break;
                // An empty reply still calls setupAdapter, so the label shows zero groups and an
                // adapter exists for the later reset.
                case 3:
                    fragment.hideLoading();
                    fragment.emptyLayout.setVisibility(View.VISIBLE);
                    fragment.setupAdapter();
                    break;
                case 4:
                    String result = (String)msg.obj;
                    fragment.handleBindResult(result);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Binds the views, starts the animated loading overlay, reads the stored user name and
     * density, and creates the executor, handler and invite store. In connect-select mode it also
     * swaps the empty-state text and image and sets their margins.
     */
    private void initViews() {
        listView = rootView.findViewById(R.id.common_group_lv);
        bottomMenuLayout = rootView.findViewById(R.id.bottom_menu1_line);
        bottomMoreLayout = rootView.findViewById(R.id.bottom_more_line);
        countText = rootView.findViewById(R.id.jpublish_count_text);
        loadingLayout = rootView.findViewById(R.id.rl_loading_layout);
        loadingImage = rootView.findViewById(R.id.loading_batman);
        Glide.with(this).load(R.drawable.pic_loading_white)
                .into(loadingImage);

        loadingLayout.setVisibility(View.VISIBLE);

        emptyLayout = rootView.findViewById(R.id.com_publish_empty_line);
        inviteLayout = rootView.findViewById(R.id.invite_msg_rl);
        newInviteTip = rootView.findViewById(R.id.new_invite_tip_iv);

        if (mode.equals("typeConnectSelect")) {
            inviteLayout.setVisibility(View.GONE);
        }

        userName = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE) // 0 - for private mode
                .getString("userName", "");

        density = ImageUtils.getDensity(getContext());

        executor = Executors.newSingleThreadExecutor();
        handler = new MessageHandler(this);
        // Opens the local database that refreshInviteTip queries.
        groupStore = new JointInviteDbHelper(getContext(), "atimespace_jpublish", null);

        if ( mode.equals("typeConnectSelect")) {
            TextView emptyTv = rootView.findViewById(R.id.empty_tv);
            TextView emptyTv2 = rootView.findViewById(R.id.empty_tv2);
            ImageView emptyIv = rootView.findViewById(R.id.empty_iv);

            emptyTv.setText(R.string.gridSettings_empty_tips);
            LinearLayout.LayoutParams tvLayoutParams = (LinearLayout.LayoutParams)emptyIv.getLayoutParams();
            // dp margins turned into pixels, e.g. 23 dp at density 2 is 46 px.
            tvLayoutParams.topMargin = (int)(23 * density);
            emptyIv.setLayoutParams(tvLayoutParams);
            emptyIv.setImageResource(R.drawable.blank_noprintedsets);
            LinearLayout.LayoutParams tvLayoutParams2 = (LinearLayout.LayoutParams)emptyTv2.getLayoutParams();
            tvLayoutParams2.topMargin = (int)(12 * density);
            emptyTv2.setLayoutParams(tvLayoutParams2);
        }
    }

    /**
     * Parses the bind reply as a JSON array and looks only at its first element. resultCode "0"
     * opens the connection view; "2" or "5" shows the reason and, unless it is one of the two
     * fixed messages for a code that is already linked or used, sends the same bind fields to the
     * refresh screen. Any other code only shows the reason, and an empty array is ignored.
     */
    private void handleBindResult(String result) {
        String groupName = groups.get(selectedPosition).get("groupName").toString();
        String creator = userName;
        String qrContent = groups.get(selectedPosition).get("qrContent").toString();

        if ( loadingDialog != null) {
            loadingDialog.dismiss();
        }

        Gson gson = new Gson();
        List<Map> bindDataList = gson.fromJson(result, List.class);
        if (bindDataList.size() == 0) {
            return;
        }

        Map resultMap = bindDataList.get(0);
        String code = resultMap.get("resultCode").toString();
        if (code.equals("0")) { // 绑定成功
            ToastUtil.showToast(getContext(), R.string.connect_success, Toast.LENGTH_SHORT);
            startActivityForResult(new Intent(getContext(), LLookMyConnectActivity.class)
                    .putExtra("codeContent", qrContent), 3);
        } else if ( code.equals("2") || code.equals("5"))  { // 并未绑定成功，有可能二维码已经关联或被消费
            String codeReason = resultMap.get("reason").toString();
            ToastUtil.showToast(getContext(), codeReason, Toast.LENGTH_SHORT);

            if (codeReason.contains("该二维码已关联") || codeReason.equals("该二维码已被消费")) {
                return;
            }

            Map uploadParams = new HashMap();
            uploadParams.put("groupName", groupName);
            uploadParams.put("creator", creator);
            uploadParams.put("pictureName", "");
            uploadParams.put("codeContent", qrContent);
            uploadParams.put("bindingCode", scanResult);//二维码内容
            uploadParams.put("bindingCodeType", codeType);
            // Same id fallback of 0 as in bindCode.
            uploadParams.put("groupId", String.valueOf(MapUtil.getInt(groups.get(selectedPosition), "id", 0)));

            if ( useLocation ) {
                // Unlike bindCode these stay numbers, so Gson writes them as JSON numbers, not
                // strings.
                uploadParams.put("latitude", latitude);
                uploadParams.put("longitude", longitude);
            }

            if (!TextUtils.isEmpty(filter)) {
                uploadParams.put("frequencyBand", filter);
            }

            Intent intent = new Intent(getContext(), LRefreshConnectActivity.class);
            intent.putExtra("purchaseType", "typeConnect");
            intent.putExtra("connectInfoJson", gson.toJson(uploadParams));
            intent.putExtra("reason", codeReason);
            // Request 5 returns through onActivityResult, which reloads the list.
            startActivityForResult(intent, 5);
        } else {
            String codeReason = resultMap.get("reason").toString();
            ToastUtil.showToast(getContext(), codeReason, Toast.LENGTH_SHORT);
        }
    }
}
