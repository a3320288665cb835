/*
 * Hosts two swipeable group lists, a cloud-group page and a joint-group page, in a ViewPager with
 * an animated underline cursor, and lets the user create either kind of group from a popup menu.
 * Creating a joint group runs through a bottom dialog that picks friends through an activity
 * result, then a background duplicate-name check, then a publish request. Each network callback
 * posts a numbered message to the static MainHandler, which updates the UI on the main thread. A
 * broadcast receiver and a local invite database drive the unread-invite badge.
 */
package at.obvenor.Limagegroup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.R;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.TimelineBroadcaster;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.TitleEmojiWatcher;
import at.obvenor.LCustomClass.database.JointInviteDbHelper;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LFragment.cloudfragment.CloudGroupFragment;
import at.obvenor.LFragment.jointfragment.CreatorFragment;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.adapter.FragmentListAdapter;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.usystemtime.USystemTime;
import at.obvenor.display.DensityUtil;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class LALLGroupActivity extends UBaseActivity {

    RelativeLayout  rootLayout;
    ImageView       bgImage;
    TextView        normalGroupTab,jointGroupTab;
    private LoadingDialog2                              loadingDialog;
    private CloudGroupFragment                          cloudFragment;
    private CreatorFragment                             creatorFragment;
    private FragmentListAdapter pagerAdapter;   //PagerAdapter
    CreateJointGroupDialog      createJointDialog;
    /**
     * Static, so it is shared by every instance of this activity; onResume rebinds it to the
     * visible instance and onDestroy releases it only when it still points at the instance being
     * destroyed.
     */
    public static MainHandler handler;
    private final int           TAB_NORMAL = 0;
    private final int TAB_JOINT = 1;
    private final String            remarksKey = "friendRemarks";
    private final String            nicknameKey = "friendNickname";
    private final String            accountKey = "friendAccount";
    String                          userName = "";
    /**
     * Filled from the friend picker's result and read by the confirm check, createGroup and the
     * invite loop after publishing; a new create dialog clears it.
     */
    private ArrayList<String>       selectedFriendIds = new ArrayList(); // 选择的新朋友IDs
    private ArrayList<String>       selectedFriendNames = new ArrayList(); // 选择的新朋友名字
    private ArrayList<String>       selectedFriendRemarks = new ArrayList(); // 选择的新朋友备注

    ImageView cursor,moreButton;
    float density = 0;
    /**
     * Width in dp; initCursor multiplies it by density to get pixels.
     */
    int     cursorWidth = 30;
    int     cursorStartX = 0;
    /**
     * Both offsets are absolute pixels; page switches animate by their difference and never by the
     * absolute values.
     */
    int     cursorEndX = 0;
    ViewPager viewPager;    // 页面容器
    private ArrayList<Fragment> fragments;  //存放Fragment的ArrayList
    private androidx.fragment.app.FragmentManager fragmentManager ;

    /**
     * Holds the page index last handled by onPageSelected; back handling and the tab click
     * listeners branch on it.
     */
    private int currentTab = 0;
    /**
     * Single-thread executor, so the duplicate check and the publish request run one after the
     * other and never in parallel.
     */
    ExecutorService executor;
    JointInviteDbHelper dbHelper;
    private ImageView      unreadInviteIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The init order matters: initData sets density and the handler before initCursor uses
        // density, and initFragments builds the list and the fragment manager that initViewPager
        // hands to the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i_allgroup_activity);
        registerInviteReceiver();
        initData();
        initViews();
        initCursor();
        initFragments();
        initViewPager();
    }

    private void registerInviteReceiver() {
        // dbHelper is created here rather than in initData, so refreshUnreadIcon reads null and
        // returns early until this has run.
        dbHelper = new JointInviteDbHelper(this,"atimespace_jpublish",null);
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.xmpp.smack.invite.joint")) {
                    // 被邀请到与某人的圈子Joint聊天室
                    // 更新圈子邀请，有新的邀请加入
                    if(creatorFragment!=null){
                        creatorFragment.refreshInviteTip();
                    }
                    // Requeries the invite table instead of just showing the badge, so the icon
                    // reflects the stored count.
                    refreshUnreadIcon();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmpp.smack.invite.joint");
        registerReceiver(inviteReceiver, filter);
    }

    private void unregisterInviteReceiver() {
        unregisterReceiver(inviteReceiver);
        inviteReceiver = null;
    }

    BroadcastReceiver inviteReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // A destroyed earlier instance may still own the static handler; replacing it makes later
        // callbacks reach this instance.
        if(handler==null || handler.activityRef.get()!=this)
            handler = new MainHandler(this);
        // Re-reads invites on every return to the screen, since invites may have been read or
        // added while another screen was in front.
        refreshUnreadIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void refreshUnreadIcon(){
        if(dbHelper==null) return;
        // Any stored invite shows the badge; an empty result hides it with INVISIBLE, so the icon
        // still takes layout space.
        List<Map> unReadList = dbHelper.queryInvites();
        if(unReadList.size()>0){
            unreadInviteIv.setVisibility(View.VISIBLE);
        }else{
            unreadInviteIv.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(executor!=null)
            executor.shutdown();
        // Only clears the weak reference if the handler still belongs to this instance, leaving a
        // newer instance's handler untouched.
        if(handler!=null && handler.activityRef.get()==this)
            handler.release();
        rootLayout.clearAnimation();
        // Matches registerReceiver in onCreate; the field is nulled so the receiver object is not
        // kept.
        unregisterInviteReceiver();
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.vPager);
        pagerAdapter = new FragmentListAdapter(fragmentManager,fragments);  //实例化视图适配器
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages alive, so swiping back does not rebuild either fragment.
        viewPager.setOffscreenPageLimit(2); // 设置适配器缓存
        viewPager.setCurrentItem(TAB_NORMAL);//设置初始界面
        resetTabColors();
        // Page 0 is current at start and onPageSelected does not fire for the initial item, so the
        // highlight is set by hand here.
        normalGroupTab.setTextColor(getResources().getColor(R.color.i_font_g));
        viewPager.setOnPageChangeListener(new TabPageChangeListener());

    }

    private void resetTabColors() {
        normalGroupTab.setTextColor(getResources().getColor(R.color.i_font_a));
        jointGroupTab.setTextColor(getResources().getColor(R.color.i_font_a));
    }

    private void initFragments() {
        // fragments is replaced on the next line anyway, so clearing only empties the old list
        // object.
        if (fragments!=null){
            fragments.clear();
        }
        fragments = new ArrayList<Fragment>();
        cloudFragment = new CloudGroupFragment();
        creatorFragment = new CreatorFragment();
        fragments.add(cloudFragment);
        fragments.add(creatorFragment);
        //得到事物管理者
        fragmentManager = getSupportFragmentManager();
    }

    private void initCursor() {
        cursor = findViewById(R.id.cursor);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // cursorW is in pixels and depends on density, which initData must already have set.
        int cursorW = (int) (cursorWidth*density);  // 下划线的宽度
        int blank = DensityUtil.dp2px(this,18.0F); // 边框和中间标题预留空白宽度
        // Takes from the screen width two 54 dp side areas and six blanks, then splits the rest
        // into four equal parts. Example: width 1080, density 3, blank 54 gives (1080 − 324 − 324)
        // / 4 = 108 px per tab.
        int tabWidth = (int) ((screenWidth - density * 54.0F * 2.0F - blank*2 - blank*4) / 4.0F);   // 标题实际宽度
        int offset = tabWidth + blank;  // 相邻标题的位移
        // Centres the cursor on the first tab boundary. With the numbers above: offset 162,
        // cursorW 90, so cursorStartX = 162 − 45 = 117.
        cursorStartX = offset - cursorW/2;  // 初始位移
        // With the same numbers, cursorEndX = 117 + 162 + 216 = 495, so a page switch moves the
        // cursor by 378 px.
        cursorEndX = cursorStartX + blank*3 + tabWidth*2; // 最终位移
        cursor.setX(cursorStartX) ; // start position

    }

    private void initData() {
        SharedPreferences spForFriend = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = spForFriend.getString("userName","");
        DisplayMetrics dm = new DisplayMetrics();
        density = getResources().getDisplayMetrics().density;
        executor = Executors.newSingleThreadExecutor();
        // Created here as well as in onResume because the duplicate check can post messages before
        // the first onResume runs.
        handler = new MainHandler(this);
    }

    private void initViews() {
        normalGroupTab = findViewById(R.id.normal_group_tv);
        jointGroupTab = findViewById(R.id.joint_group_tv);
        moreButton = findViewById(R.id.cloud_more_iv);

        rootLayout = findViewById(R.id.lll_root_rl);
        bgImage = findViewById(R.id.iv__background);
        Glide.with(this).load(Integer.valueOf(R.drawable.pic_loading_white)).into(this.bgImage);
        unreadInviteIv = findViewById(R.id.unreadInvite_iv);
        // 创建点击事件
        normalGroupTab.setOnClickListener(new TabClickListener(0));
        jointGroupTab.setOnClickListener(new TabSwitchListener(1));
        moreButton.setOnClickListener(new CreateMenuClickListener());
    }
    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // On either page, back first leaves the fragment's selection mode if it is active, and
        // only otherwise closes the activity.
        switch (currentTab){
            case TAB_NORMAL:
                if(cloudFragment!=null){
                    if(cloudFragment.isSelecting()){
                        cloudFragment.exitEditMode();
                    }else{
                        super.onBackPressed();
                    }
                }else{
                    super.onBackPressed();
                }
                break;
            case TAB_JOINT:
                if(creatorFragment!=null){
                    if(creatorFragment.isSelecting()){
                        creatorFragment.clearSelection();
                    }else{
                        super.onBackPressed();
                    }
                }else{
                    super.onBackPressed();
                }
                break;
            default:
                super.onBackPressed();
                break;

        }
    }

    class TabClickListener implements View.OnClickListener {

        int tabIndex = TAB_NORMAL; //参数点

        TabClickListener(int index){
            tabIndex = index;
        }

        @Override
        public void onClick(View v) {
            // Clicking the already selected tab toggles that fragment's picture mode; a click on
            // another tab does nothing here, since that tab carries a TabSwitchListener.
            if(currentTab==tabIndex){
                if(currentTab==TAB_JOINT){
                    if(creatorFragment!=null){
                        creatorFragment.togglePicMode();
                    }
                }else if(currentTab==TAB_NORMAL) {
                    if (cloudFragment != null) {
                        cloudFragment.togglePicMode();
                    }
                }
            }
        }


    }
    class CreateMenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The popup is built once and reused, but the two row listeners are set again on every
            // open and replace the earlier ones.
            if(popupWindow==null){
                View contentView = getLayoutInflater().inflate(R.layout.i_cloudgroup_more_popwindow, null);
                popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
                popupWindow.setAnimationStyle(R.style.i_create_popwindow);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setElevation(20);
            }
            DensityUtil.dp2px(LALLGroupActivity.this,16.0F);
            int popupWidth = (int)(density*160);
            // Offsets the popup left by its 160 dp width minus 27 dp, so it lines up near the
            // right edge of the anchor button.
            popupWindow.showAsDropDown(v,(int) (-popupWidth + density*27), 0);
            // 创建编辑
            View createGroupLine = popupWindow.getContentView().findViewById(R.id.create_group_line);
            createGroupLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    // Request code 1 sends the result to onActivityResult, which refetches cloud
                    // groups on RESULT_OK.
                    LCreateGroupInfo2Activity.Companion.startActivity(LALLGroupActivity.this,1);
                }
            });
            // 接受创建
            View createJointLine = popupWindow.getContentView().findViewById(R.id.create_joint_line);
            createJointLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    // A new dialog is built on each open; its constructor clears
                    // selectedFriendIds, so earlier picks do not carry over.
                    createJointDialog = new CreateJointGroupDialog(LALLGroupActivity.this);
                    createJointDialog.show();
                }
            });
        }
    }

    PopupWindow popupWindow;
    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            switch (position) {
                case TAB_NORMAL:
                    if(currentTab==TAB_JOINT){
                        // Moving back from the joint page starts the cursor at the end offset and
                        // translates it to 0, relative to its fixed start X.
                        animation = new TranslateAnimation(cursorEndX-cursorStartX, 0, 0, 0);
                    }
                    resetTabColors();
                    normalGroupTab.setTextColor(getResources().getColor(R.color.i_font_g));
                    normalGroupTab.setOnClickListener(new TabClickListener(0));
                    jointGroupTab.setOnClickListener(new TabSwitchListener(1));
                    break;
                case TAB_JOINT:
                    if(currentTab==TAB_NORMAL){
                        // fillAfter (set below) keeps the cursor at the end offset after the
                        // animation, because its X is never changed.
                        animation = new TranslateAnimation(0, cursorEndX-cursorStartX, 0, 0);
                    }
                    resetTabColors();
                    jointGroupTab.setTextColor(getResources().getColor(R.color.i_font_g));
                    normalGroupTab.setOnClickListener(new TabSwitchListener(0));
                    jointGroupTab.setOnClickListener(new TabClickListener(1));
                    break;
            }
            // Set before the animation so the next selection compares against this page.
            currentTab = position;
            animation.setFillAfter(true);// true:图片停在动画结束位置
            animation.setDuration(300); // 300ms
            cursor.startAnimation(animation);
        }
    }
    public class TabSwitchListener implements View.OnClickListener{
        private int tabIndex = TAB_NORMAL; //参数点
        public TabSwitchListener(int index){
            tabIndex = index;
        }
        @Override
        public void onClick(View v) {
            // Moving the pager fires onPageSelected, which updates colours, the cursor and the
            // listeners.
            viewPager.setCurrentItem(tabIndex);
        }
    }

    // ---------------- Creator -------------
    private void showCreateSuccess() {
        Toast.makeText(this,"创建完成",Toast.LENGTH_SHORT).show();
        // Hides the empty-list placeholder because the list is about to be reloaded with the new
        // group.
        creatorFragment.emptyLayout.setVisibility(View.GONE);
        if(creatorFragment!=null){
            creatorFragment.loadGroups();
        }
    }
    public void shareQrCode(List<Map<String,Object>> allData){
        ArrayList<String> groupQr = new ArrayList<>();
        // Entries without a qrContent value are skipped, so the list passed on may be shorter than
        // allData.
        for(Map<String,Object> dataMap:allData){
            Object qrContent = dataMap.get("qrContent");
            if(qrContent!=null){
                groupQr.add(qrContent.toString());
            }
        }
        Intent intent = new Intent(this.getApplicationContext(), LSelectFriendShareActivity.class);
        intent.putExtra("userName",this.userName);
        intent.putExtra("type","qrcode");
        intent.putStringArrayListExtra("codeContent",groupQr);
        this.startActivity(intent);
    }
    public void showSelectDialog(List<Map<String,Object>> allData) {
        ArrayList<String> imageQr = new ArrayList<>();
        ArrayList<String> linkImages = new ArrayList<>();
        // Both QR and link lists start empty and are passed to the dialog with the data.
        ShareDialog shareDialog = new ShareDialog(this,this,allData,imageQr,linkImages,false);
        try {
            // Failures while showing the dialog are printed and do not reach the caller.
            shareDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 根据选择的好友ID读取好友的显示名字
    private void loadSelectedFriendNames() {
        // Rebuilt from scratch on each picker result, so names always follow the current ID list.
        selectedFriendNames.clear();
        FriendDbHelper helper = new FriendDbHelper(this);
        for(int i = 0;i<selectedFriendIds.size();i++){
            String friendId = selectedFriendIds.get(i);
            List<Map> omList = helper.getFriendInfo(friendId);
            // IDs with no local friend row are skipped, so the name list can be shorter than the
            // ID list.
            if(omList.size()==0){
                continue;
            }
            Map omMap = omList.get(0);
            // 获取好友的名字
            String name = omMap.get(remarksKey).toString();
            if(name.equals("")){
                name = omMap.get(nicknameKey).toString();
                if(name.equals("")){
                    name = omMap.get(accountKey).toString();
                }
            }
            selectedFriendNames.add(name);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from the invite row in the create dialog, and 1 from the
        // create-group entry in the popup menu.
        if(requestCode==0){
            // 表示从添加朋友界面返回的结果
            if(resultCode == RESULT_OK){
                // Replaces the list object with the picker's result, so the next picker launch
                // gets this selection back as its preset.
                selectedFriendIds = data.getStringArrayListExtra("selectedFriend");
                loadSelectedFriendNames();
                String display = "";
                if(selectedFriendNames.size()==0){
                    // A single space stands in when no picked ID resolved to a name.
                    display = " ";
                }else if(selectedFriendNames.size()==1){
                    display = selectedFriendNames.get(0);
                }else if(selectedFriendNames.size()==2){
                    display = selectedFriendNames.get(0) + " " + selectedFriendNames.get(1);
                    // Two names joined with a space are cut to 17 characters plus an ellipsis. For
                    // example, a 21-character join keeps its first 17 characters followed by
                    // "...".
                    if(display.length()>17){
                        display = display.substring(0,17)+"...";
                    }
                }else{
                    int num = selectedFriendNames.size();
                    display = selectedFriendNames.get(0) + " " + selectedFriendNames.get(1);
                    // With three or more names the join is cut at 12 characters, leaving room for
                    // the appended count suffix built from num.
                    if(display.length()>12){
                        display = display.substring(0,12)+"...";
                    }
                    display += "等"+num+"位好友";
                }
                createJointDialog.setTitle(display);
            }

        }else if(requestCode==1){
            if(resultCode == RESULT_OK){
                // 表示从创建群界面返回的结果
                if(cloudFragment!=null){
                    cloudFragment.fetchGroups();
                }
            }
        }
    }

    class CreateJointGroupDialog extends Dialog{
        TextView titleView,confirmView,cancelView;
        EditText groupNameEt,groupDescEt;
        LinearLayout inviteLine;
        public CreateJointGroupDialog(Context context) {
            super(context,R.style.BottomDialog);
            // Each dialog starts with no invitees, so the picker's preset and the confirm check
            // both start from empty.
            selectedFriendIds.clear();
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.i_creatorgroup_create_dialog);
            Display d =getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
            // Stretches the bottom dialog to the full screen width; the height stays as the layout
            // gives it.
            p.width = d.getWidth();//宽度为屏幕宽度
            getWindow().setAttributes(p);
            bindViews();
            bindListeners();
        }
        private void bindViews() {
            groupNameEt = findViewById(R.id.lll_name_et);
            groupDescEt = findViewById(R.id.lll_detail_et);
            inviteLine = findViewById(R.id.creategroup_info_line2);
            confirmView = findViewById(R.id.lll_confirm_tv);
            cancelView = findViewById(R.id.lll_cancel_tv);
            titleView = findViewById(R.id.ii_title_tv);
            // The watcher is given the name field and runs on each edit of the group name.
            groupNameEt.addTextChangedListener(new TitleEmojiWatcher(LALLGroupActivity.this,groupNameEt));
        }

        private void bindListeners() {
            inviteLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LALLGroupActivity.this, LAddFriendRightActivity.class);
                    intent.putExtra("userName",userName);
                    // The current picks are passed so the picker can show them as already
                    // selected; the result returns through onActivityResult with request code 0.
                    intent.putStringArrayListExtra("selectFriend",selectedFriendIds);
                    startActivityForResult(intent,0);
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String groupName = groupNameEt.getText().toString();
                    // An empty name stops creation with a message dialog before any network call;
                    // both buttons just close it.
                    if(groupName.equals("")){
                        MessageDialog messageDialog = new MessageDialog(LALLGroupActivity.this, R.style.AppDialogTheme, getString(R.string.Lloudgroup_null_title), new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        },R.layout.l_message_diaog2);
                        messageDialog.setConfirmText("确定");
                        messageDialog.setCancelText("取消");
                        messageDialog.show();
                        return;
                    }
                    String groupDescription = groupDescEt.getText().toString();
                    // 先判断是否有位好友
                    if(selectedFriendIds.size()==0){
                        MessageDialog messageDialog = new MessageDialog(LALLGroupActivity.this, R.style.AppDialogTheme, "请您至少邀请一个好友", new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        },R.layout.l_message_diaog2);
                        messageDialog.setConfirmText("确定");
                        messageDialog.setCancelText("取消");
                        messageDialog.show();
                        return;
                    }
                    loadingDialog = new LoadingDialog2(LALLGroupActivity.this,getString(R.string.i_loading_creating));
                    loadingDialog.show();
                    // The check runs on the executor; its outcome comes back only as handler
                    // messages, and the loading dialog stays up until one of them dismisses it.
                    executor.execute(()->{
                        checkDuplicateGroupAndCreate(groupName, groupDescription);
                    });
                }

                private void checkDuplicateGroupAndCreate(final String groupName, final String description) {
                    String mainUrl = ApiUrls.getFallbackUrl("loganalysis/checkDuplicateGroup");
                    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                    params.put("groupName", groupName);
                    params.put("creator", userName);
                    AuthHttpClient client = new AuthHttpClient();
                    client.post(mainUrl, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            String response = new String(responseBody);
                            Gson gson = new Gson();
                            List<Map> result = JsonParser.parseList(response, gson);
                            // An empty list, or a resultCode other than "0" or "1", posts code
                            // 3. A missing resultCode defaults to "0" and is treated as free
                            // to create.
                            if (result.size() != 0) {
                                Map map = result.get(0);
                                String resultCode = MapUtil.getString(map, "resultCode", "0");
                                if (resultCode.equals("0")) {
                                    Map createMap = new HashMap();
                                    createMap.put("title", groupName);
                                    createMap.put("content", description);
                                    handler.sendMessage(Message.obtain(handler, 5, createMap));
                                } else if (resultCode.equals("1")) {
                                    String sth = MapUtil.getString(map, "message", "");
                                    // Code 6 shows the duplicate-name dialog; the server message
                                    // is sent along, and the handler shows a fixed string
                                    // resource.
                                    handler.sendMessage(Message.obtain(handler, 6, sth));
                                } else {
                                    handler.sendEmptyMessage(3);
                                }
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            // Any HTTP failure of the check maps to code 0, the connection-broken
                            // toast.
                            handler.sendEmptyMessage(0);
                        }
                    });
                }
            });
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing keeps selectedFriendIds until a new dialog is built.
                    dismiss();
                }
            });
        }
        private void setTitle(String title){
            titleView.setText(title);
        }
    }

    private void createGroup(String retitle, String remark) {
        // Only the description is URL-encoded; the title is sent as given.
        String encodeRemark = MessageCodec.urlEncode(remark);
        Gson gson = new Gson();
        // The invitee IDs go to the server as one JSON array string, for example ["a","b"].
        String idsString = gson.toJson(selectedFriendIds);
        publishJoint(retitle,encodeRemark,idsString);   // 这里的idsString没有编码ecode
    }

    @SuppressLint("StaticFieldLeak")
    private void publishJoint(final String title,final String description,final String inviteFriends) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String mainUrl = ApiUrls.getMainUrl("newJointPublish");
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("title",title);
                params.put("description",description);
                params.put("createUser",userName);
                params.put("inviteFriends",inviteFriends);
                AuthHttpClient client = new AuthHttpClient();
                // Up to 5 retries with a 5000 ms timeout.
                client.setMaxRetriesAndTimeout(5,5000);
                client.post(mainUrl,params,new com.loopj.android.http.AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        // 创建群成功后，给每个被邀请人发送邀请广播
                        for(int i =0;i<selectedFriendIds.size();i++){
                            TimelineBroadcaster.sendJointInvite(LALLGroupActivity.this,title,userName,String.valueOf(USystemTime.getCurrentTime()),selectedFriendIds.get(i),"JType_invite");
                        }
                        // Code 2 records the title, closes the loading dialog, shows the success
                        // toast, refreshes the creator list and closes the create dialog.
                        handler.sendMessage(Message.obtain(handler, 2, title));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // Publish failure uses code 3, the same generic retry toast as a malformed
                        // duplicate-check reply.
                        handler.sendEmptyMessage(3);
                    }

                });
            }
        });
    }



    private void dismissLoading() {
        // Exceptions from dismissing are swallowed, so a loading dialog whose window is already
        // gone does not crash the handler.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    static class MainHandler extends Handler{
        /**
         * A weak reference lets a destroyed activity be collected even while messages are still
         * queued for the static handler.
         */
        private WeakReference<LALLGroupActivity> activityRef;
        public MainHandler(LALLGroupActivity activity){
            activityRef = new WeakReference<>(activity);
        }
        public void release(){
            activityRef.clear();
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LALLGroupActivity activity = activityRef.get();
            // Messages that arrive after the activity is collected or released are dropped.
            if(activity==null){
                return;
            }
            switch (msg.what){
                case 0: // connection broken
                    ToastUtil.showToast(activity,R.string.i_toast_connection_broken,Toast.LENGTH_SHORT);
                    activity.dismissLoading();
                    break;
                case 4:
                    activity.unreadInviteIv.setVisibility(View.GONE);
                    break;
                case 5:
                    Map createMap = (Map)msg.obj;
                    String title = (String)createMap.get("title");
                    String content = (String)createMap.get("content");
                    activity.createGroup(title, content);
                    break;
                case 6:
                    activity.dismissLoading();
                    final MessageDialog messageDialog = new MessageDialog(activity, R.style.AppDialogTheme, activity.getString(R.string.i_toast_jointgroup_duplicate), new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            dismissDialog(dialog, confirm);
                        }
                    },R.layout.l_message_diaog2);
                    messageDialog.setConfirmText("确定");
                    messageDialog.setCancelText("取消");
                    messageDialog.show();
                    break;
                case 2:     // 创建群组成功
                    // Adds the new title to the cloud fragment's groupNames list before the
                    // success toast and creator reload.
                    activity.cloudFragment.groupNames.add((String)msg.obj);
                    activity.dismissLoading();
                    activity.showCreateSuccess();
                    try{
                        // Closing the create dialog is wrapped so that a failing dismiss does not
                        // stop the handler.
                        activity.createJointDialog.dismiss();
                    }catch (Exception ignore){
                    }
                    break;
                case 3: // 创建群失败
                    activity.dismissLoading();
                    ToastUtil.showToast(activity,R.string.toast_error_and_retry_2,Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
        private static void dismissDialog(Dialog dialog, boolean confirm) {
            // Both buttons cancel the dialog, so the user's choice makes no difference.
            if (confirm) {
                dialog.cancel();
            } else {
                dialog.cancel();
            }
        }
    }


}
