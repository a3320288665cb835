/*
 * Shows the groups stored for the user named in preferences: first from the JSON cached by the
 * last load, then from a server fetch. Rows can be selected to share, edit, delete, publish, save
 * as QR images, view logs of, or connect to a scanned code. Network requests are queued on a
 * single-thread executor, and their replies become numbered messages for FragmentHandler, which
 * updates views on the thread that ran onCreateView. The groups list, the adapter's checked array
 * and selectedPosition share row indices. Deleting runs in order: confirm, look up the user's
 * bindings, remove those bound to the chosen groups if the user agrees, delete each group,
 * refetch.
 */
package at.obvenor.LFragment.cloudfragment;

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
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.dialog.BarCodeDialog;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LFragment.LBaseFragment;
import at.obvenor.LMyViewClass.LXListView;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LALLGroupActivity;
import at.obvenor.Limagegroup.LGroupLogActivity;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LLookMyConnectActivity;
import at.obvenor.Limagegroup.cloud.AnimatorHelper;
import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;
import at.obvenor.R;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UXListView;
import at.obvenor.adapter.GroupAdapter;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.MapUtil;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.util.ImageUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

import zxing.android.CaptureActivity;
import zxing.qrcode.QrCodeEncoder;

/**
 * Besides the views and the adapter, several fields carry one action's state across an activity
 * round trip or a network reply: selectedPosition, editedPosition, the scan fields,
 * selectedBindings and deleteCount.
 */
public class CloudGroupFragment extends LBaseFragment {
    Context context;
    private View rootView;
    private String userName="";

    RelativeLayout loadingLayout;
    private ImageView loadingImage;
    /**
     * Counts fetch attempts against maxRetry. Starting at 1 with a limit of 3, a failed first
     * fetch is followed by three more (at counts 1, 2 and 3), and the error layout appears when
     * the count reaches 4.
     */
    private int retryCount =1;
    private final int maxRetry =3;

    LXListView listView;
    LinearLayout networkErrorLayout;
    TextView reconnectView;

    private GroupAdapter adapter;
    /**
     * Rows parsed by Gson as maps, so numbers arrive as Double. The adapter is built over this
     * same list, so index i here is index i of adapter.getChecked().
     */
    private List<Map> groups =new ArrayList<>();
    /**
     * Names in the same order as groups; rebuilt together with groups in applyGroupList.
     */
    public List<String> groupNames =new ArrayList<>();
    private List<String> groupIds =new ArrayList<>();

    /**
     * Has a single thread, so queued tasks start one at a time in the order they were submitted.
     * It is created in bindViews and shut down in onDestroy.
     */
    ExecutorService executor;
    LoadingDialog2 loadingDialog;
    /**
     * Created in onCreateView. Network callbacks report through it instead of touching views
     * themselves.
     */
    CloudGroupFragment.FragmentHandler handler;

    private LinearLayout bottomMenu1Layout;
    private LinearLayout bottomMoreLayout;
    private LinearLayout emptyLayout;
    private TextView groupCountView;
    /**
     * The last JSON handed to applyGroupList, whether it came from the cache or from the server.
     */
    private String lastJson ="";
    /**
     * Picture names of the group opened for editing; parsed in openGroupDetail and handed to the
     * edit screen.
     */
    private ArrayList<String> pictureList =new ArrayList<>();
    /**
     * Row opened from the list or the edit flow; -1 means none, and applyUpdatedGroup only changes
     * a row while this is set.
     */
    private int editedPosition=-1;
    /**
     * Pixels per dp, used to size margins and offsets; for example, 12 dp becomes 36 px at density
     * 3.
     */
    private float density =0;

    private boolean showPic =true;
    private SharedPreferences prefs;

    /**
     * Output of the scan screen, kept on the fragment so the bar-code confirmation dialog can pass
     * it to addBinding after the user answers.
     */
    private String scanResult="";
    private String codeType="";
    private double latitude =0;
    private double longitude =0;
    private String filter="";
    private String mode="";

    /**
     * Bindings found for the groups about to be deleted. unbindAll removes each one, and
     * countUnbindReply compares the number of replies with the size of this list.
     */
    List<Map> selectedBindings =new ArrayList<>();
    private int deleteCount;
    /**
     * Makes hideLoading one-shot, so the loading layout is faded only on the first list display or
     * the first exhausted retry.
     */
    private boolean loadingHidden =false;
    /**
     * Row chosen through the connect option of the more menu. The scan result and the bind reply
     * both refer back to it, and -1 stops addBinding.
     */
    private int selectedPosition=-1;
    private CloudGroupFragment.OnDoneListener doneListener;
    /**
     * Started on the count view when a drag begins and stopped when scrolling goes idle.
     */
    private AnimatorHelper overlayHelper =new AnimatorHelper();
    private int pageSize =100;
    /**
     * Set when a drag starts and cleared at idle, so one gesture starts the overlay only once.
     */
    private boolean scrolling =false;
    /**
     * Whether the last scan reported a location; coordinates are sent only when it did.
     */
    boolean locationEnabled =false;

    /**
     * Order matters here. Preferences come first because bindViews uses density. bindViews runs
     * before fetchGroups because it creates the executor. The handler exists before
     * loadCachedGroups because the cached JSON is posted to it. The cached list appears first and
     * is replaced when the fetch replies.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context =getContext();
        rootView =inflater.inflate(R.layout.cloud_fragment_group,container,false);

        loadPreferences();
        bindViews(rootView);

        handler =new FragmentHandler(this);
        loadCachedGroups();
        fetchGroups();

        return rootView;
    }

    /**
     * 读缓存数据
     */
    private void loadCachedGroups(){
        // The cached JSON goes through message 0 like a server reply, so it also hides the loading
        // layout and is written back to the cache. Because it is queued, it is applied only after
        // onCreateView has returned.
        String json = AppPrefs.getNormalGroupData(context);
        handler.sendMessage(Message.obtain(handler, 0,json));
    }

    /**
     * 设置mode，例如typeConnectSelect
     * @param mode
     */
    public void setMode(String mode) {
        // Must be called before the view is created, because bindViews and refreshAdapter compare
        // the mode with "typeConnectSelect". The field starts as an empty string, so the
        // comparison works when this is never called.
        this.mode = mode;
    }

    @Override
    public void onDestroy() {
        // shutdown makes the executor refuse new tasks. Detaching the handler makes any message
        // still queued return early in handleMessage.
        super.onDestroy();

        if(executor!=null)
            executor.shutdown();
        if(handler!=null)
            handler.detach();
    }

    /**
     * Reads the user name sent with most requests (empty when absent) and the picture/text display
     * choice. The display choice defaults to pictures and is written back by togglePicMode.
     */
    private void loadPreferences(){
        SharedPreferences sp = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = sp.getString("userName", "");
        density = ImageUtils.getDensity(context);

        prefs = context.getSharedPreferences("cloudShowPicSP",Context.MODE_PRIVATE);
        showPic =prefs.getBoolean("groupShowPic",true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews(View v){
        listView = (LXListView) v.findViewById(R.id.listView);
        // Created here rather than with the fragment, so fetchGroups does nothing until the view
        // exists.
        executor = Executors.newSingleThreadExecutor();

        networkErrorLayout =(LinearLayout)v.findViewById(R.id.network_error_line);
        reconnectView =(TextView)v.findViewById(R.id.reconnect_tv);
        emptyLayout =(LinearLayout)v.findViewById(R.id.cloudGroup_empty_line);
        groupCountView =(TextView)v.findViewById(R.id.group_count_tv);

        bottomMenu1Layout=(LinearLayout)v.findViewById(R.id.bottom_menu1_line);
        bottomMoreLayout=(LinearLayout)v.findViewById(R.id.bottom_more_line);

        loadingLayout =(RelativeLayout)v.findViewById(R.id.loadingLayout);
        loadingImage =(ImageView)v.findViewById(R.id.loadingImage);
        // 加载动图
        Glide.with(this)
                .load(R.drawable.pic_loading_white)
                .into(loadingImage);

        // In connect-select mode the empty state gets its own text and image, with margins of 23
        // dp and 12 dp scaled by density (69 px and 36 px at density 3).
        if(mode.equals("typeConnectSelect")){
            TextView emptyTV =(TextView)v.findViewById(R.id.empty_tv);
            TextView emptyTV2 =(TextView)v.findViewById(R.id.empty_tv2);
            ImageView emptyImage =(ImageView)v.findViewById(R.id.empty_iv);

            emptyTV.setText(R.string.no_printedsets);
            LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)emptyImage.getLayoutParams();
            params.topMargin=(int)(23*density);
            emptyImage.setLayoutParams(params);

            emptyImage.setImageResource(R.drawable.blank_noprintedsets);

            LinearLayout.LayoutParams params2 =(LinearLayout.LayoutParams)emptyTV2.getLayoutParams();
            params2.topMargin=(int)(12*density);
            emptyTV2.setLayoutParams(params2);
        }
    }

    /**
     * Static, and holding the fragment only through a WeakReference, so queued messages do not
     * keep the fragment reachable. Each message reads the fragment afresh and stops if it is gone.
     */
    static class FragmentHandler extends Handler{
        private WeakReference<CloudGroupFragment> fragmentRef;
        FragmentHandler(CloudGroupFragment instance){
            this.fragmentRef =new WeakReference<>(instance);
        }

        /**
         * Called from onDestroy so later messages are ignored.
         */
        public void detach(){
            fragmentRef.clear();
        }

        /**
         * A Handler built without a looper argument uses the looper of the thread that created it,
         * here the one that ran onCreateView, so these cases may touch views.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final CloudGroupFragment fragment =fragmentRef.get();
            if(fragment==null) return;

            // Message codes: 0 carries list JSON; 1 a failed fetch; 2 a failure that abandons the
            // current action; 3 one finished group delete; 4 one published group; 5 a request to
            // delete the checked groups; 6 the unbind question text; 7 an addBind reply; 8 a
            // status in arg1 and a Throwable in obj.
            switch (msg.what){
                case 0: // 显示图组列表
                    fragment.hideLoading();
                    fragment.applyGroupList((String) msg.obj);
                    break;

                case 1: // 重连获取图组
                    fragment.retryFetch();
                    break;

                case 2: // 网络错误
                    fragment.exitEditMode();

                    if(fragment.loadingDialog !=null)
                        fragment.loadingDialog.dismiss();
                    break;

                // Each finished delete refetches the whole list, so deleting three groups leads to
                // three refetches.
                case 3: // 删除图组成功
                    if(fragment.loadingDialog !=null)
                        fragment.loadingDialog.dismiss();

                    fragment.exitEditMode();
                    fragment.fetchGroups();
                    break;

                case 4: // 发布成功
                    ToastUtil.showToast(fragment.getContext(),R.string.publishSuccessful, Toast.LENGTH_SHORT);
                    fragment.exitEditMode();
                    break;

                case 5: // 删除所选印集
                    fragment.deleteSelected();
                    break;

                // Answering yes removes the collected bindings, which ends in message 5 and the
                // group delete. Answering no drops the whole deletion and leaves edit mode.
                case 6: // 询问是否取消绑定
                    MessageDialog dialog =new MessageDialog(fragment.getContext(),R.style.dialog_message_theme, (String) msg.obj,
                            new MessageDialog.OnDialogClickListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean yes) {
                                    if(yes){
                                        fragment.unbindAll();
                                        dialog.dismiss();
                                    }
                                    else{
                                        fragment.exitEditMode();
                                        if(fragment.loadingDialog !=null)
                                            fragment.loadingDialog.dismiss();
                                        dialog.dismiss();
                                    }
                                }
                            }, R.layout.dialog_message_common);

                    dialog.show();
                    break;

                case 7: // 联机回调
                    fragment.handleBindResult((String)msg.obj);
                    break;

                case 8: // 联机失败
                    ApiUrls.showNetworkError(fragment.getContext(),msg.arg1,(Throwable)msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fades the loading layout out over 500 ms and hides it. The flag is set before the visibility
     * check, so an already hidden layout still counts as faded.
     */
    private void hideLoading(){
        if(loadingHidden)
            return;
        loadingHidden =true;

        if(loadingLayout.getVisibility()==View.GONE)
            return;

        AlphaAnimation animation =new AlphaAnimation(1f,0f);
        animation.setDuration(500);
        loadingLayout.setAnimation(animation);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 获取印集成功，更新显示
     * @param json
     */
    private void applyGroupList(String json) {
        // Clears the shown rows and caches the reply before parsing, so the next start can show it
        // at once. It then refills groups and the parallel name and id lists, and refreshes the
        // adapter.
        groups.clear();
        groupNames.clear();
        lastJson=json;
        AppPrefs.saveNormalGroupData(context,json);

        Gson gson =new Gson();
        // Parsing into a raw List yields each object as a Gson map with numbers as Double, which
        // is why ids are read through MapUtil or cast to double.
        List list =gson.fromJson(json,List.class);

        // With an empty list the adapter is told the rows are gone and the empty layout is shown.
        if(list.size()==0){
            Log.e("CloudGroup","获取分组为0");
            // groups was just cleared, so the count reads zero here.
            groupCountView.setText("共"+groups.size()+"个印集");
            if(adapter!=null)
                adapter.notifyDataSetChanged();
            showEmptyView();
            return;
        }

        groups.clear();
        groups.addAll(list);
        Map groupInfo;
        for(int i=0;i<groups.size();i++){
            groupInfo =groups.get(i);
            String groupName = MapUtil.getString(groupInfo,"groupName","");

            groupNames.add(groupName);

            // A row without an id adds "-1" to groupIds.
            int id = MapUtil.getInt(groupInfo,"id",-1);
            groupIds.add(String.valueOf(id));
        }

        groupCountView.setText("共"+groups.size()+"个印集");
        refreshAdapter();
    }

    /**转换图组的显示模式，图片和文字
     *
     */
    public void togglePicMode() {
        // Keeps the scroll position across the rebuild: the first visible row and its top offset
        // in pixels, both 0 when the list has no child views.
        if(groups.size()==0)
            return;

        // 保存当前位置
        View firstView =listView.getChildAt(0);
        int pos =0;
        int firstVisibleItem =0;
        if(firstView!=null){
            pos =firstView.getTop();
            firstVisibleItem =listView.getFirstVisiblePosition();
        }

        // The flag is saved so that loadPreferences restores it. showPic is fixed when an adapter
        // is constructed, so the adapter is dropped and refreshAdapter builds a new one.
        showPic =!showPic;
        SharedPreferences.Editor editor =prefs.edit();
        editor.putBoolean("groupShowPic",showPic);
        editor.apply();

        adapter =null;
        refreshAdapter();

        // 切换回原来位置
        listView.setSelectionFromTop(firstVisibleItem,pos);
    }

    /**
     * 刷新列表
     */
    private void refreshAdapter(){
        // An existing adapter is only reset, so the listeners below are attached once per adapter.
        // togglePicMode therefore nulls the adapter so a new one is built and wired.
        if(emptyLayout!=null)
            emptyLayout.setVisibility(View.GONE);
        if(adapter!=null){
            adapter.reset();
            return;
        }
        adapter =new GroupAdapter(context,groups,showPic, mode);
        listView.setAdapter(adapter);

        // Pull-to-refresh and load-more are turned off; the list is refreshed through fetchGroups
        // instead.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);

        listView.setOnScrollListener(new UXListView.IXScrollListener() {

            @Override
            public void onXScrolling(View view) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A drag starts the overlay once. A fling leaves it running. Only the idle state
                // stops it and lets the next drag start it again.
                if(scrollState== SCROLL_STATE_TOUCH_SCROLL){
                    if(!scrolling){
                        overlayHelper.start(groupCountView);
                        scrolling =true;
                    }
                }
                else if(scrollState== SCROLL_STATE_FLING){
                }
                else if(scrollState== SCROLL_STATE_IDLE){
                    overlayHelper.stop(groupCountView);
                    scrolling =false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        adapter.setItemClickListener(new GroupAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final int position, View v) {
                if(groups.size()==0)
                    return;

                // Gson stores the id as a Double, so it is unboxed as a double and narrowed to int
                // for the extra; for example, 42.0 becomes 42.
                Map groupInfo = groups.get(position);
                double groupId =(double) groupInfo.get("id");

                Intent showGroup =new Intent(context,LGroupShowActivity.class);
                // Remembered so that a result with request code 2 can update or refetch this row.
                editedPosition=position;

                showGroup.putExtra("lookGroupUserType","lookGroupUserLocal");
                showGroup.putExtra("ImageShowModle","Album");
                showGroup.putExtra("position",position);
                showGroup.putExtra("groupId",(int)groupId);
                startActivityForResult(showGroup,2);
            }
        });

        adapter.setItemLongClickListener(new GroupAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press while rows are already being selected does nothing, so the bottom
                // menu is set up only when selection starts.
                if(adapter.isSelectMode())
                    return;

                // The menu buttons get new listeners on each long press. Editing starts enabled,
                // and the check listener below greys it out.
                bottomMenu1Layout.setVisibility(View.VISIBLE);

                RelativeLayout shareLayout =(RelativeLayout)rootView.findViewById(R.id.share_RL);
                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareSelected();
                    }
                });

                RelativeLayout editLayout =(RelativeLayout)rootView.findViewById(R.id.edit_RL);
                ImageView editImage =(ImageView)rootView.findViewById(R.id.edit_iv);
                TextView editText =(TextView)rootView.findViewById(R.id.edit_tv);

                editImage.setImageResource(R.mipmap.edit_icon_enabled);
                editText.setTextColor(Color.rgb(102,102,102));
                editLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editSelected();
                    }
                });

                RelativeLayout deleteLayout =(RelativeLayout)rootView.findViewById(R.id.delete_RL);
                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming does not delete yet. It first checks whether any chosen group
                        // has bindings that must be removed.
                        MessageDialog dialog =new MessageDialog(context,R.style.dialog_message_theme,"您确定要删除所选印集吗？", new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean yes) {
                                if(yes){ // 确定，查询印集是否绑定
                                    loadBindingsToRemove();
                                }

                                dialog.dismiss();
                            }
                        }, R.layout.dialog_message_common);

                        dialog.show();
                    }
                });

                RelativeLayout moreLayout =(RelativeLayout)rootView.findViewById(R.id.more_RL);
                moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreMenu(v);
                    }
                });
            }
        });

        // When the adapter reports isChecked true, the edit button loses its listener and is
        // greyed to alpha 77 of 255, about 30%. When it reports false, the listener and the normal
        // colours come back.
        adapter.setCheckListener(new GroupAdapter.CheckChangeListener() {
            @Override
            public void onCheckChanged(CheckBox cb, int position, boolean isChecked) {
                RelativeLayout editLayout =(RelativeLayout)rootView.findViewById(R.id.edit_RL);
                ImageView editImage =(ImageView)rootView.findViewById(R.id.edit_iv);
                TextView editText =(TextView)rootView.findViewById(R.id.edit_tv);
                if(isChecked){
                    editLayout.setOnClickListener(null);
                    editLayout.setBackgroundColor(Color.WHITE);
                    editImage.setImageResource(R.mipmap.edit_icon_disabled);
                    editText.setTextColor(Color.argb(77,102,102,102));
                }
                else{
                    editLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editSelected();
                        }
                    });
                    editLayout.setBackgroundResource(R.drawable.l_icon_selector);
                    editImage.setImageResource(R.mipmap.edit_icon_enabled);
                    editText.setTextColor(Color.rgb(102,102,102));
                }
            }
        });

        // Only in connect-select mode. Choosing row i other than row 0 scrolls it 100 dp above the
        // top of the list, then the host is told through doneListener. Nothing happens without a
        // listener.
        if(mode.equals("typeConnectSelect")){
            adapter.setSelectListener(new GroupAdapter.SelectListener() {
                @Override
                public void onSelect(int i) {
                    if(doneListener !=null){
                        if(i!=0){
                            listView.smoothScrollToPositionFromTop(i,-(int)(100*density));
                        }
                        doneListener.onDone();
                    }
                }
            });
        }

        // Tapping a row's QR code asks for confirmation, then opens the connection screen for that
        // code. Request code 5 refetches the list on return, whatever the result.
        adapter.setQrListener(new GroupAdapter.QrClickListener() {
            @Override
            public void onQrClick(final String qrContent) {
                final MessageDialog dialog =new MessageDialog(context,R.style.dialog_message_theme, context.getString(R.string.connect_confirm), new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean yes) {
                        if(yes){
                            Intent connect =new Intent(context,LLookMyConnectActivity.class);
                            connect.putExtra("codeContent",qrContent);
                            startActivityForResult(connect,5);
                        }

                        dialog.dismiss();
                    }
                }, R.layout.dialog_message_common);
                dialog.setConfirmText(context.getString(R.string.lookConnection));
                dialog.show();
            }
        });
    }

    /**
     * 发布
     */
    private void publishSelected(){
        // Queues one executor task per checked row. The tasks run one after another, each posting
        // the URL-encoded group name together with the user name.
        final boolean[] check =adapter.getChecked();
        for(int i=0;i<check.length;i++){
            if(check[i]==true){ // 每个勾选项都发布
                final int index =i;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String groupName =MessageCodec.urlEncode(groups.get(index).get("groupName").toString());

                        String url = ApiUrls.getMainUrl("publishGroup");
                        OrderedStringMap params =new OrderedStringMap();
                        params.putEntry("userName",userName);
                        params.putEntry("groupName",groupName);

                        HttpPoster poster =new HttpPoster();
                        String result =poster.post(url,params);

                        // "OK" marks the row as published locally and reports success;
                        // "networkError" abandons edit mode; any other reply is ignored.
                        if(result.equals("OK")){ // 更改发布标识

                            groups.get(index).put("publishFlag","Y");
                            handler.sendEmptyMessage(4);
                        }
                        else if(result.equals("networkError")){
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
            }
        }
    }

    /**保存二维码图片
     *
     */
    private void saveQrCodes(){
        // Runs on the calling thread. Each checked row's qrContent is encoded to a bitmap, and
        // rows whose encoding fails are skipped. Each remaining bitmap is saved as
        // GQR_<user>_<group>.JPG in the camera folder, for example GQR_u1_trip.JPG, and passed to
        // the media scanner, with one toast per file.
        boolean[] check =adapter.getChecked();
        for(int i=0;i<check.length;i++){
            if(check[i]==true){ // 每个勾选项都创建二维码图片
                String codeContent = groups.get(i).get("qrContent").toString();

                Bitmap bitmap =null;
                try {
                    bitmap =QrCodeEncoder.encodeQrBitmap(codeContent);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                if(bitmap ==null){
                    Log.e("saveQRCode","二维码为空");
                    continue;
                }
                // 创建文件
                String showName ="GQR_" + userName +"_"+ groups.get(i).get("groupName").toString()+".JPG";

                ImageUtils.saveJpeg(bitmap, MediaFiles.cameraDir + showName);
                ImageUtils.scanMediaFile(context, MediaFiles.cameraDir +showName);
                Toast.makeText(context,R.string.save_successful,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**查看分组的日志
     *
     */
    private void openGroupLog(){
        // The id comes from a Gson Double, so its text looks like "12.0" and is cut at the dot to
        // "12". The more menu offers this only when at most one row is selected.
        boolean[] check =adapter.getChecked();
        for(int i=0;i<check.length;i++){
            if(check[i]){ // 每个勾选项都打开日志
                String id = groups.get(i).get("id").toString();
                try {
                    if(id.contains("."))
                        id =id.substring(0,id.indexOf("."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent =new Intent(context, LGroupLogActivity.class);
                intent.putExtra("groupId",id);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the first checked row. With nothing checked, position stays 0 and the first row is
     * opened.
     */
    private void editSelected(){
        boolean[] check =adapter.getChecked();
        int position =0;
        for (int i=0;i<check.length;i++){
            if(check[i]){
                position=i;
                break;
            }
        }

        openGroupDetail(position);
    }

    /**分享分组
     *
     */
    private void shareSelected(){
        // Collects the checked rows and hands them to the host activity's dialog. The host must be
        // an LALLGroupActivity, or the cast fails.
        List<Map<String,Object>> groupList =new ArrayList<>();
        boolean[] check =adapter.getChecked();

        for(int i=0;i<check.length;i++){
            if(check[i]){
                Map item= groups.get(i);
                if(item!=null)
                    groupList.add(item);
            }
        }

        WeakReference<LALLGroupActivity> ref =new WeakReference<>((LALLGroupActivity)getActivity());

        if(ref.get()!=null){
            ref.get().showSelectDialog(groupList);
        }
    }

    /**
     * 退出编辑模式
     */
    public void exitEditMode(){
        // Clears the checked rows before leaving select mode, and hides both bottom menus. Does
        // nothing before the first adapter exists.
        if(adapter!=null){
            adapter.clearSelection();

            // 退出编辑模式
            adapter.exitSelectMode();
            bottomMenu1Layout.setVisibility(View.GONE);
            bottomMoreLayout.setVisibility(View.GONE);
        }
    }

    public boolean isSelecting(){
        if(adapter!=null)
            return adapter.isSelectMode();

        return false;
    }

    /**
     * 获取选择的图组参数
     * @return
     */
    public Map<String,String> getSelectedParams(){
        // Describes only the first checked row. The map is empty when there is no adapter or
        // nothing is checked, and groupId falls back to "0" for a row without an id.
        Map<String,String> params =new HashMap<>();
        if(adapter ==null)
            return params;

        boolean[] check =adapter.getChecked();
        for(int i=0;i<check.length;i++) {
            if(check[i]){
                params.put("groupName",groups.get(i).get("groupName").toString());
                params.put("creator",userName);
                params.put("codeContent",groups.get(i).get("qrContent").toString());
                params.put("groupId", String.valueOf(MapUtil.getInt(groups.get(i),"id",0)));
                break;
            }
        }

        return params;
    }

    // 图组为空，显示空布局
    private void showEmptyView(){
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**跳转到编辑图组
     *
     * @param position
     */
    private void openGroupDetail(final int position){
        // A row whose id is missing or 0 is not opened. The detail request retries up to 5 times
        // with a 5000 ms timeout and is issued on the calling thread, not on the executor.
        int groupId = MapUtil.getInt(groups.get(position),"id",0);
        if(groupId==0) return;

        String url = ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchGroupDetail");
        RequestParams params =new RequestParams();
        params.put("groupId",String.valueOf(groupId));

        AuthHttpClient client =new AuthHttpClient();
        client.setMaxRetriesAndTimeout(5,5000);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);

                String json =new String(response);
                Gson gson =new Gson();
                List<Map<String,Object>> list = gson.fromJson(json,new TypeToken<List<Map<String,Object>>>(){}.getType());

                // An empty reply changes nothing. Otherwise, the first item, its picture list and
                // the row's qrContent go to the edit screen with request code 3, whose result
                // triggers a refetch; edit mode is left only on success.
                if(list.size()==0) return;

                Map<String, Object> item = list.get(0);

                pictureList=gson.fromJson(String.valueOf(item.get("pictureList")), new TypeToken<ArrayList<String>>() {}.getType());
                String qrContent = groups.get(position).get("qrContent").toString();

                editedPosition=position;
                LCreateGroupInfo2Activity.Companion.startWithGroup(getActivity(),3,item,qrContent,pictureList);

                exitEditMode();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                ApiUrls.showNetworkError(context,statusCode,e);
            }
        });
    }

    /**
     * Queues one deleteGroup per checked row; they run one after another on the executor.
     */
    private void deleteSelected(){
        boolean[] check =adapter.getChecked();
        for(int i=0;i<check.length;i++){
            if(check[i]){
                final int index =i;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deleteGroup(index);
                    }
                });
            }
        }
    }

    /**
     * 删除图组
     */
    private void deleteGroup(int i){
        // Any reply other than "networkError" counts as a finished delete and sends message 3.
        String url = ApiUrls.getMainUrl("deleteGroup");

        String groupName =MessageCodec.urlEncode(groups.get(i).get("groupName").toString());

        OrderedStringMap params =new OrderedStringMap();
        params.putEntry("userName",userName);
        params.putEntry("groupName",groupName);

        HttpPoster poster =new HttpPoster();
        String result =poster.post(url,params);

        if(result.equals("networkError")){
            handler.sendEmptyMessage(2);
        }
        else{ // 成功
            handler.sendEmptyMessage(3);
        }
    }

    /**查询所有【我的】共享绑定，判断当前选择项是否有绑定到
     *
     */
    private void loadBindingsToRemove(){
        // This loading dialog is closed by message 2, by message 3, or by answering no to the
        // unbind question.
        loadingDialog =new LoadingDialog2(getContext(),getString(R.string.deletebindings_tv));
        loadingDialog.show();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Fetches every binding created by this user. If there are none, the checked
                // groups are deleted at once through message 5.
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchBindByCreator");

                RequestParams params =new RequestParams();
                params.put("creator",userName);

                AuthHttpClient client =new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5,5000);
                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        super.onSuccess(statusCode, headers, response);

                        String json =new String(response);
                        Gson gson =new Gson();
                        final List list =gson.fromJson(json,List.class);

                        if(list.size()==0){
                            handler.sendEmptyMessage(5);
                            return;
                        }

                        // Matching is posted to the handler because it reads the adapter and the
                        // rows. For each checked group, only the first binding with the same
                        // groupName is collected and its name added in 《》. For example, checked A
                        // and B with bindings for B and C gives the text 《B》 plus the question,
                        // and one binding to remove.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectedBindings.clear();

                                StringBuilder stringBuilder =new StringBuilder();
                                boolean[] check =adapter.getChecked();
                                for(int i=0;i<check.length;i++){
                                    if(!check[i])
                                        continue;

                                    String groupName = groups.get(i).get("groupName").toString();

                                    for(int j=0;j<list.size();j++){
                                        String groupName2 =((Map)list.get(j)).get("groupName").toString();
                                        if(groupName2.equals(groupName)){
                                            stringBuilder.append("《");
                                            stringBuilder.append(groupName2);
                                            stringBuilder.append("》");

                                            selectedBindings.add((Map)list.get(j));
                                            break; // 跳出子循环
                                        }
                                    }
                                }

                                // None of the checked groups is bound, so deletion goes ahead
                                // without asking.
                                if(stringBuilder.toString().equals("")){
                                    handler.sendEmptyMessage(5);
                                    return;
                                }

                                stringBuilder.append(getString(R.string.ifdeletesharedbind));
                                handler.sendMessage(Message.obtain(handler,6,stringBuilder.toString()));
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        super.onFailure(statusCode, headers, errorResponse, e);
                        // Message 8 passes the status and error to ApiUrls.showNetworkError;
                        // message 2 then leaves edit mode and closes the loading dialog.
                        handler.sendMessage(Message.obtain(handler,8,statusCode,0,e));
                        handler.sendEmptyMessage(2);
                    }
                });
            }
        });
    }

    private PopupWindow popupWindow;
    /**
     * Builds the menu for the current selection each time it opens. It is anchored to the bottom
     * right, 15 dp from the edge and the navigation-bar height plus 60 dp up; at density 2 with a
     * 96 px bar, that is 30 px and 216 px.
     */
    private void showMoreMenu(View v){
        View menuView =LayoutInflater.from(context).inflate(R.layout.dialog_operation3,null);

        popupWindow =new PopupWindow(menuView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(context.getDrawable(R.drawable.l_elevation_shadow));
        popupWindow.setAnimationStyle(R.style.MenuAnimationStyle2);

        int barHeight = ImageUtils.getNavigationBarHeight(context);
        popupWindow.showAtLocation(v, Gravity.BOTTOM|Gravity.RIGHT,(int)(15*density),barHeight+(int)(60*density));

        TextView qrCodeTV =(TextView)menuView.findViewById(R.id.save_qrcode_tv);
        qrCodeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                saveQrCodes();
            }
        });

        TextView connectTV =(TextView)menuView.findViewById(R.id.connect_tv);
        int selectedCount = adapter.getSelectedCount();
        // Connecting works on a single row, so with more than one selected the option loses its
        // listener and is dimmed.
        if(selectedCount>1){
            connectTV.setOnClickListener(null);
            connectTV.setTextColor(Color.argb(77, 255,255,255));
        }
        else{
            connectTV.setTextColor(getResources().getColorStateList(R.drawable.l_white_text_selector));
            connectTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first checked row becomes selectedPosition. A row whose bindFlag is "Y"
                    // opens its connection with code 5. Otherwise CaptureActivity opens with code
                    // 4, and its result leads to addBinding.
                    boolean[] check =adapter.getChecked();
                    for(int i=0;i<check.length;i++){
                        if(!check[i])
                            continue;
                        selectedPosition=i;

                        String bindFlag = groups.get(i).get("bindFlag").toString();
                        if(bindFlag.equals("Y")){ // 已绑定，查看连接
                            String codeContent = groups.get(i).get("qrContent").toString();
                            Intent intent =new Intent(getContext(), LLookMyConnectActivity.class);
                            intent.putExtra("codeContent",codeContent);
                            startActivityForResult(intent, 5);
                        }
                        else{
                            // 跳转到扫描界面，类型typeConnect
                            Intent scanIntent =new Intent(getContext(),CaptureActivity.class);
                            scanIntent.putExtra("scanType","typeConnect");
                            startActivityForResult(scanIntent,4);
                        }

                        break;
                    }

                    popupWindow.dismiss();
                }
            });
        }

        TextView publishTV =(TextView)menuView.findViewById(R.id.publish_tv);
        // Publishing is offered only when none of the checked rows is already published.
        boolean hasPublished =false;
        boolean[] check =adapter.getChecked();
        for(int i=0;i<check.length;i++){
            if(check[i]==true && groups.get(i).get("publishFlag").toString().equals("Y")){ // 只要有1个已发布
                hasPublished =true;
                break;
            }
        }

        if(!hasPublished){
            publishTV.setTextColor(getResources().getColorStateList(R.drawable.l_white_text_selector));
            publishTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    publishSelected();
                }
            });
        }
        else{ // 有已发布的，禁用发布按钮
            publishTV.setOnClickListener(null);
            publishTV.setTextColor(Color.argb(77, 255,255,255));
        }

        TextView groupLogTV =(TextView)menuView.findViewById(R.id.look_groupLog_tv);
        // Like connecting, the log option is limited to a single selected row.
        if(selectedCount>1){
            groupLogTV.setOnClickListener(null);
            groupLogTV.setTextColor(Color.argb(77, 255,255,255));
        }
        else{
            groupLogTV.setTextColor(getResources().getColorStateList(R.drawable.l_white_text_selector));
            groupLogTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    openGroupLog();
                }
            });
        }
    }

    /**重新刷新图组时调用
     *
     */
    public void fetchGroups(){
        // Does nothing before bindViews has created the executor. A successful GET sends the reply
        // as message 0; a failure sends message 1, which leads to retryFetch.
        if(executor==null) return;

        executor.execute(new Runnable() {
             @Override
             public void run() {
                 Log.e("cloudGroupFragment","线程开启");

                 String url = ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchMyNormalGroups");
                 RequestParams params =new RequestParams();

                 params.put("userName",userName);
                 AuthHttpClient client =new AuthHttpClient();
                 client.get(url, params, new AsyncHttpResponseHandler() {
                     @Override
                     public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                         super.onSuccess(statusCode, headers, response);

                         String json =new String(response);

                         handler.sendMessage(Message.obtain(handler,0,json));
                     }

                     @Override
                     public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                         super.onFailure(statusCode, headers, errorResponse, error);
                         handler.sendEmptyMessage(1);
                     }
                 });
             }
         });
    }

    private void retryFetch(){
        // While retryCount is within maxRetry, each call fetches again and counts up. Past the
        // limit, the loading layout is hidden, the error layout is shown and the count is reset to
        // 0, so a reconnect tap starts a new round that allows four retries (counts 0 to 3).
        if(retryCount <=maxRetry){
            Log.e("cloudGroup","重连第"+ retryCount);
            fetchGroups();
            retryCount++;
        }
        else{
            hideLoading();
            retryCount =0;
            networkErrorLayout.setVisibility(View.VISIBLE);

            // The reconnect button hides the error layout and fetches again. The loading layout
            // stays hidden because hideLoading works only once.
            reconnectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    networkErrorLayout.setVisibility(View.GONE);
                    fetchGroups();
                }
            });
        }
    }

    /**处理各页面的返回结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request codes this fragment uses: 2 group view, 3 group edit, 4
        // scanner, 5 connection view, 6 refresh-connect screen.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==2 && resultCode==Activity.RESULT_OK && data!=null){
            // Type 0 means the group itself changed, and the returned JSON is applied to
            // editedPosition. Type 1 means its content changed, and the whole list is fetched.
            int operateType = data.getIntExtra("operateType", 0);
            if(operateType == 0){ // 修改图集

                String groupInfo = data.getStringExtra("groupInfo");
                if(groupInfo !=null){
                    applyUpdatedGroup(groupInfo);
                    editedPosition = -1;
                }
            }
            else if(operateType == 1){ // 添加文字或图片，刷新列表
                fetchGroups();
            }
        }
        else if(requestCode==3 && resultCode==Activity.RESULT_OK){ // 从修改图集返回
            fetchGroups();
        }
        else if(requestCode==4 && resultCode==Activity.RESULT_OK){ // 扫码绑定
            // The scan values are stored on the fragment so the bar-code dialog can use them after
            // the user answers. Coordinates are read only when the scanner reports a location.
            scanResult = data.getStringExtra("scanResult");
            codeType=data.getStringExtra("codeType");

            locationEnabled = data.getBooleanExtra("isLocation",false);
            if(locationEnabled){
                latitude =data.getDoubleExtra("latitude",0);
                longitude =data.getDoubleExtra("longitude",0);
            }

            filter = data.getStringExtra("filter");

            // Any code other than a QR code is shown with the group name at selectedPosition for
            // confirmation first; a QR code binds straight away.
            if(!codeType.equals("QR_CODE")){ // 条形码，弹窗确认
                BarCodeDialog barCodeDialog =new BarCodeDialog(getContext(),R.style.dialog_message_theme, scanResult, codeType, groups.get(selectedPosition).get("groupName").toString());
                barCodeDialog.setClickListener(new BarCodeDialog.ButtonClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean yes) {
                        onScanConfirm(dialog,yes);
                    }
                });
                barCodeDialog.show();
            }
            else // 二维码，直接联机
                addBinding(scanResult,codeType,latitude,longitude,filter);

        }
        else if(requestCode==5){
            // Returning from the connection view refetches, whatever the result code.
            fetchGroups();
        }
        else if(requestCode==6 && resultCode==Activity.RESULT_OK){ // 取消绑定，重新连接
            exitEditMode();
            fetchGroups();

            // 弹窗提示
            ToastUtil.showToast(getContext(),R.string.delete_others_successful,Toast.LENGTH_SHORT);
        }
    }

    /**
     * Binds only on yes; the dialog is closed either way.
     */
    private void onScanConfirm(Dialog dialog, boolean yes){
        if(yes)
            addBinding(scanResult,codeType,latitude,longitude,filter);

        dialog.dismiss();
    }

    /**添加绑定
     *
     * @param scanResult
     * @param codeType
     */
    private void addBinding(final String scanResult, final String codeType, final double latitude, final double longitude, final String filter){
        // Reads the row's name, code and id on the calling thread and queues the request with
        // those values. pictureName is sent empty, coordinates only when locationEnabled is set,
        // and frequencyBand only for a non-empty filter. The reply goes to message 7 and a failure
        // to message 8.
        if(selectedPosition==-1) return;

        final String groupName=groups.get(selectedPosition).get("groupName").toString();
        final String creator = userName;
        final String codeContent =groups.get(selectedPosition).get("qrContent").toString();
        final String groupId =String.valueOf(MapUtil.getInt(groups.get(selectedPosition),"id",0));

        // Closed in handleBindResult when the reply arrives.
        loadingDialog =new LoadingDialog2(getContext(),getString(R.string.connecting));
        loadingDialog.show();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/addBind");
                RequestParams params =new RequestParams();

                params.put("groupName",groupName);
                params.put("creator",creator);
                params.put("pictureName","");
                params.put("codeContent",codeContent);
                params.put("bindingCode",scanResult);
                params.put("bindingCodeType",codeType);
                params.put("groupId",groupId);

                if(locationEnabled){
                    params.put("latitude",String.valueOf(latitude));
                    params.put("longitude",String.valueOf(longitude));
                }

                if(!TextUtils.isEmpty(filter))
                    params.put("frequencyBand",filter);

                AuthHttpClient client =new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5,5000);
                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        super.onSuccess(statusCode, headers, response);

                        String json =new String(response);
                        handler.sendMessage(Message.obtain(handler,7,json));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        super.onFailure(statusCode, headers, errorResponse, e);

                        handler.sendMessage(Message.obtain(handler,8,statusCode,0,e));
                    }
                });
            }
        });
    }

    /**
     * Acts only when the edit flow left the "updateGroupAnimation" flag set and a row is
     * remembered. Empty returned text makes refreshGroupAt reload that row. Otherwise the text is
     * parsed into the row, which is then passed to adapter.setSelectedPosition. Both the
     * remembered row and the flag are reset afterwards.
     */
    private void applyUpdatedGroup(String json){
        // 是否发生修改
        SharedPreferences prefs =context.getSharedPreferences("updateCache",Context.MODE_PRIVATE);
        boolean change =prefs.getBoolean("updateGroupAnimation",false);
        if(change && editedPosition!=-1){
            if(json.equals(""))
                refreshGroupAt(editedPosition);
            else{
                Gson gson =new Gson();
                Map map =gson.fromJson(json,Map.class);

                // Replacing the map in place keeps every other row and index unchanged.
                groups.set(editedPosition, map);
                adapter.notifyDataSetChanged();
                adapter.setSelectedPosition(editedPosition);
            }

            editedPosition=-1;
            AppPrefs.setUpdateGroupAnimation(context,false);
        }
    }

    /**
     * 重新获取编辑的分组的数据；图组逆序
     */
    private void refreshGroupAt(final int position){
        // Fetches the full list and replaces one row. After reversing, index size-1-position holds
        // the server's element at position: for [a, b, c] and position 0, the reversed list is [c,
        // b, a] and index 2 gives a.
        String url = ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchMyNormalGroups");
        RequestParams params =new RequestParams();

        params.put("userName",userName);
        AuthHttpClient client =new AuthHttpClient();
        client.setMaxRetriesAndTimeout(5,5000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Gson gson =new Gson();
                List list =gson.fromJson(response,List.class);

                if(list.size()==0){
                    Log.e("CloudGroup","获取分组为0");
                    return;
                }

                // 逆序
                Collections.reverse(list);

                // The toJson/fromJson round trip turns the element into a new Map before it is
                // stored.
                Map map =gson.fromJson(gson.toJson(list.get(list.size()-1-position)),Map.class);
                groups.set(position,map);
                adapter.notifyDataSetChanged();
                adapter.setSelectedPosition(position);
            }

            @Override
            public void onFailure(Throwable e) {
                Toast.makeText(context,"网络异常",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**处理联机结果
     *
     * @param json
     */
    private void handleBindResult(String json){
        // Reads the selected row before anything else, then closes the connecting dialog. An empty
        // reply ends here.
        String groupName=groups.get(selectedPosition).get("groupName").toString();
        String creator = userName;
        final String codeContent =groups.get(selectedPosition).get("qrContent").toString();

        if(loadingDialog !=null)
            loadingDialog.dismiss();

        Gson gson =new Gson();
        List list = gson.fromJson(json,List.class);
        if(list.size()==0) return;

        Map map = (Map) list.get(0);
        // "0" means bound: edit mode ends, the list is refetched and the connection is shown with
        // code 5. With "2" or "5" the reason is shown, and unless it is one of the two texts
        // checked below, the bind parameters are packed as JSON for the refresh-connect screen
        // with code 6. Other codes only show the reason.
        String resultCode= map.get("resultCode").toString();
        if(resultCode.equals("0")){ // 绑定成功，退出编辑模式，刷新并提示
            exitEditMode();
            fetchGroups();

            ToastUtil.showToast(getContext(),R.string.binded,Toast.LENGTH_SHORT);

            // 跳转显示
            Intent intent =new Intent(getContext(),LLookMyConnectActivity.class);
            intent.putExtra("codeContent",codeContent);
            startActivityForResult(intent,5);
        }
        else if(resultCode.equals("2") || resultCode.equals("5")){
            String reason =map.get("reason").toString();
            ToastUtil.showToast(getContext(),reason,Toast.LENGTH_SHORT);

            if(reason.contains("该二维码已关联") || reason.equals("该二维码已被消费")){

            }
            else{
                String sn = scanResult;

                Map<String,Object> connectInfo =new HashMap<>();
                connectInfo.put("groupName",groupName);
                connectInfo.put("creator",creator);
                connectInfo.put("pictureName","");
                connectInfo.put("codeContent",codeContent);
                connectInfo.put("bindingCode",sn);
                connectInfo.put("bindingCodeType",codeType);
                connectInfo.put("groupId", String.valueOf(MapUtil.getInt(groups.get(selectedPosition),"id",0)));
                // Unlike addBinding, the coordinates are stored here as numbers rather than
                // strings.
                if(locationEnabled){
                    connectInfo.put("latitude",latitude);
                    connectInfo.put("longitude",longitude);
                }

                if(!TextUtils.isEmpty(filter))
                    connectInfo.put("frequencyBand",filter);

                Intent intent=new Intent(getContext(), LRefreshConnectActivity.class);
                intent.putExtra("purchaseType","typeConnect");
                intent.putExtra("connectInfoJson",gson.toJson(connectInfo));
                intent.putExtra("reason",reason);
                startActivityForResult(intent,6);
            }
        }
        else{
            String reason =map.get("reason").toString();
            ToastUtil.showToast(getContext(),reason,Toast.LENGTH_SHORT);
        }
    }

    /**
     * Queues one delete per collected binding on the executor. Each reply goes to countUnbindReply
     * whether it succeeded or failed, so the groups are deleted even if some bindings were not
     * removed.
     */
    private void unbindAll(){
        deleteCount =0;

        for(int i = 0; i< selectedBindings.size(); i++){
            final String bindingId = selectedBindings.get(i).get("bindingId").toString();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getFallbackUrl("loganalysis/bind/delBind");

                    RequestParams params =new RequestParams();
                    params.put("bindingId",bindingId);

                    AuthHttpClient client =new AuthHttpClient();
                    client.setMaxRetriesAndTimeout(5,5000);
                    client.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            super.onSuccess(statusCode, headers, response);
                            // The groups are deleted (message 5) when a reply brings the count up
                            // to the number of bindings.
                            countUnbindReply();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            super.onFailure(statusCode, headers, errorResponse, e);
                            countUnbindReply();
                        }
                    });
                }
            });
        }
    }

    /**
     * Synchronized so that replies finishing together increment the count one at a time. With 3
     * bindings, replies 1 and 2 only count.
     */
    private synchronized void countUnbindReply(){
        deleteCount++;
        if(deleteCount == selectedBindings.size()){
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * In connect-select mode this listener is called after the user picks a row.
     */
    public void setDoneListener(CloudGroupFragment.OnDoneListener l){
        this.doneListener =l;
    }

    public interface OnDoneListener{
        void onDone();
    }
}
