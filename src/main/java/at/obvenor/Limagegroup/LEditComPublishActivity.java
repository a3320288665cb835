/*
 * Edits an existing joint picture group. onCreate registers a broadcast receiver, reads the intent
 * and preferences, creates a single-thread executor and a weak-referenced handler, binds views,
 * and then loads the group. That order matters because loadGroupInfo needs the executor, the
 * handler, creator and groupName. Server replies arrive in HTTP callbacks, which send numbered
 * messages to ActivityHandler; it then updates the UI. The signed-in user's role sets the mode:
 * the creator edits title, description, visibility, time range, friends and invitees, while an
 * invited user edits only their own pictures. Per-picture descriptions live in a local draft table
 * keyed "user&group&file", and submitGroup reads them back from there.
 */
package at.obvenor.Limagegroup;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AutoScrollThread;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.TimelineBroadcaster;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LMyListView;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.group.LCreateGroupImageShowActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.friends.adapter.FriendPicAdapter;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.cleanup.DraftDbHelper;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.usystemtime.USystemTime;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LEditComPublishActivity extends UBaseActivity {

    /**
     * Keys into the friend-info maps returned by FriendDbHelper. loadFriendNames tries them in
     * this order (remarks, then nickname, then account) and uses the first non-empty value.
     */
    private final String remarksKey = "friendRemarks";
    private final String nicknameKey = "friendNickname";
    private final String accountKey = "friendAccount";

    // 控件
    EditText EditTitle;

    EditText groupDescriptionEditText;

    LinearLayout content_line;
    LinearLayout friendSelectLine;
    LinearLayout timeLine;
    TextView timeText;
    LinearLayout right_line;
    LinearLayout private_line;

    /**
     * Read once when saving. If it is checked, or the group's publishFlag is already "Y", a
     * publishGroup post follows a successful save.
     */
    Switch toPublicSwitch;

    LinearLayout selected_image_layout;

    HorizontalScrollView scroll_view;

    TextView inviteFriendNum_tv;
    TextView descriptionCount;
    TextView select_pic_num_tv;

    //滑动控件
    ScrollView root_ScrollView;

    // 子线程
    ExecutorService executor;

    // 图片排序
    private boolean timeSort = false;

    // 可见性开关
    private CheckBox publicCheckBox;
    private CheckBox privateCheckBox;
    private RelativeLayout publicRelativeLayout;
    private RelativeLayout privateRelativeLayout;

    private LinearLayout inviteMoreFriend_line;

    private TextView people_view;

    // 拖动排序
    private HashMap<String, ImageView> pictureViewHashMap = new HashMap<>();
    /**
     * Floating copy of the dragged thumbnail. It is created and added to main_rl on the first drag
     * and reused, hidden, after that.
     */
    private ImageView indicatorImage;
    /**
     * A new thread is created for each drag in startDrag. endDrag stops it, and dragPicture sets
     * its direction while the finger moves.
     */
    private AutoScrollThread autoScrollThread;

    //图片详细描述
    private DraftDbHelper draftDbHelper;

    // Vars
    private char publicFlag = 'Y';
    /**
     * Copied from the server's pictureGroup. "Y" hides the publish switch row and makes every
     * successful save also call publishGroup.
     */
    private String publishFlag = "N";

    // 异步任务消息处理
    ActivityHandler handler;

    // 所选好友
    private ArrayList<String> selectFriends = new ArrayList<>();
    /**
     * Display names for selectFriends. It can be shorter than selectFriends, because ids missing
     * from the local friend table are skipped.
     */
    private ArrayList<String> friendNames = new ArrayList<>();

    // 图组信息
    private List<Map> pictures = new ArrayList<Map>();
    /**
     * First element of the list returned by the group-info query. Later steps read
     * picturesJsonList, selectPictures, inviteFriends, description and pictureGroup from it, so
     * those reads only make sense after message 3.
     */
    private Map secondPage = new HashMap();
    /**
     * Returned unchanged in the result intent by finishWithSuccess. It defaults to 0 when the
     * intent has no "position" extra.
     */
    private int position = 0;
    /**
     * Signed-in user name from shared preferences. Comparing it with creator selects creator mode
     * or invited-user mode everywhere in this class.
     */
    private String user = "";
    private String creator = "";
    private String groupName = "";
    private String codeContent = "";
    private String description = "";
    private String descriptionOri = "";
    private String startTime = "";
    private String endTime = "";

    private String groupViewType = "";
    private List<Map> groupUserList = new ArrayList<>();

    // 图片
    private ArrayList<String> originalPictures = new ArrayList<>();

    private FriendPicAdapter friendPicAdapter;
    /**
     * Current ordered file names shown in the strip and sent on save. Names are expected as
     * "owner_…": the owner is the text before the first "_", so "u_17.jpg" belongs to "u".
     */
    private ArrayList<String> picturePath = new ArrayList<String>();
    /**
     * Key "creator&group&file" mapped to the still URL-encoded description from the server.
     * buildDescriptionMap fills it, and saveDraftDescriptions uses it to seed drafts for pictures
     * added again later.
     */
    private Map<String, String> descriptionMap = new HashMap<>();

    /**
     * Pixel density used to turn dp sizes into pixels, for example 70 dp per invitee row.
     */
    private float density = 0;
    /**
     * Backs FriendPicAdapter. It is mutated in place, so notifyDataSetChanged is enough for the
     * list to show changes.
     */
    private ArrayList<String> invitedFriend = new ArrayList<>();
    /**
     * Raw per-uploader maps (userName, picturesJson, descriptionsJson) taken from
     * picturesJsonList. They are also handed to FriendPicAdapter.
     */
    private ArrayList<Map> picturePathList = new ArrayList<>();

    private LMyListView indicatorImageView;
    private LinearLayout bottom_delete;
    private TextView delete_hint;

    //扫码绑定
    private String scanResult = "";
    private String scanType = "";
    boolean isLocation = false;
    double latitude = 0;
    double longitude = 0;

    //绑定频段
    String filter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_com_publish_2);
        //注册广播接收者
        registerInviteReceiver();

        readIntentExtras();

        initExecutorAndHandler();

        bindViews();

        // Must come last: it uses executor, handler, creator and groupName, which the three calls
        // above set up.
        loadGroupInfo();
    }

    //创建广播接收者
    BroadcastReceiver inviteActionReceiver;
    private void registerInviteReceiver(){
        // Listens for joint-group notices. It reacts only when the "message" extra is JSON whose
        // JType is "JType_edited", and then reloads the group from the server.
        inviteActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(intent.getAction().equals("com.xmpp.smack.invite.joint"))
                {
                    String message = intent.getStringExtra("message");
                    Gson gson = new Gson();
                    Map<String,String> messageMap = gson.fromJson(message,Map.class);

                    if (messageMap.get("JType").toString().equals("JType_edited"))
                    {
                        loadGroupInfo();
                    }
                }
            }
        };
        //注册广播
        IntentFilter inviteFilter = new IntentFilter();
        inviteFilter.addAction("com.xmpp.smack.invite.joint");
        registerReceiver(inviteActionReceiver, inviteFilter);
    }

    //停止广播接收者
    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones. Clearing the handler's
        // reference makes late messages from those tasks do nothing.
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
        }
        if (handler != null) {
            handler.clear();
        }
        unregisterActionReceiver();
    }

    //终止广播
    private void unregisterActionReceiver() {
        unregisterReceiver(inviteActionReceiver);
        inviteActionReceiver = null;
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive.
     * handleMessage drops any message once the reference is gone.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<LEditComPublishActivity> activityRef;

        ActivityHandler(LEditComPublishActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void clear() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LEditComPublishActivity target = activityRef.get();
            if (target == null) {
                return;
            }
            switch (msg.what) {
                // Shared failure path for loading, saving, binding and inviting. It removes both
                // progress indicators so the screen is usable again, then shows the network toast.
                case 0:
                    target.hideLoading();
                    target.progressBar.setVisibility(View.GONE);
                    ToastUtil.showToast(target, R.string.NetActivityNotWellHint2, Toast.LENGTH_SHORT);
                    break;
                case 1:
                    target.addInvitedFriend((String) msg.obj);
                    break;
                case 2:
                    target.finishWithSuccess();
                    break;
                // Listeners are bound only now, once secondPage exists.
                // refreshInviteFriendsPictures runs after bindPickerAndListeners, so its
                // setChecked calls fire the visibility listeners, which in turn set publicFlag and
                // friendSelectLine.
                case 3:
                    target.hideLoading();
                    target.bindPickerAndListeners();
                    target.refreshInviteFriendsPictures();
                    target.refreshInviteFriends();
                    target.loadPictureDescriptions();
                    break;
                case 4:
                    if(target.loadingDialog != null)
                    {
                        target.loadingDialog.dismiss();
                    }
                    break;
                case 5:
                    target.handleBindResult((String) msg.obj);
                    break;
            }
        }
    }

    private LoadingDialog2 loadingDialog;

    private RelativeLayout loadingLayout;
    private ImageView loadingImage;
    private ProgressBar progressBar;

    // 加载图组信息
    private void loadGroupInfo(){
        // Queries the group by creator and groupName, with up to 5 retries and a 5000 ms timeout.
        // An empty body or an empty list sends message 0. Otherwise the reply fills secondPage and
        // the picture lists, then sends message 3.
        executor.execute(new Runnable() {
            @Override
            public void run() {
               String url =  ApiUrls.getFallbackUrl("loganalysis/comment/searchCommonPicGroupInfo");

                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

                params.put("userName", creator);
                params.put("groupName", groupName);

                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5,5000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String string = new String(responseBody);
                        Gson gson = new Gson();
                        if (string.equals("")) {
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        List<Map> map = gson.fromJson(string,List.class);
                        if(map.size() == 0)
                        {
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        secondPage = map.get(0);

                        Object result = secondPage.get("picturesJsonList");
                        if (result != null)
                        {
                            // Cleared and refilled, not replaced, because FriendPicAdapter holds
                            // this same list object.
                            picturePathList.clear();

                            ArrayList pathList = (ArrayList) result;
                            picturePathList.addAll(pathList);
                        }

                        String picTotal_PicString = secondPage.get("selectPictures").toString();

                        // A non-creator sees and edits only their own pictures. Their descriptions
                        // are stored as local drafts keyed "user&group&file", but only when the
                        // picture and description lists have the same length, so index i pairs
                        // with index i.
                        if (!user.equals(creator)){
                            // Pairs each of this user's files with the description at the same
                            // index and stores the decoded text as a draft. submitGroup later
                            // reads these drafts under the same "user&group&file" key.
                            picturePath = parsePicturesJson(user,"picturesJson");
                            ArrayList descriptionList = parsePicturesJson(user, "descriptionsJson");
                            if (picturePath.size() == descriptionList.size()){
                                for (int i = 0;i < picturePath.size();i++ ){
                                    String key = user + "&" + groupName + "&" + picturePath.get(i);
                                    String descript = (String)descriptionList.get(i);
                                    draftDbHelper.saveDraft(key,MessageCodec.urlDecode(descript));
                                }
                            }
                        }else{
                            // Creator mode: selectPictures is a JSON array string that holds every
                            // uploader's files. An empty string keeps the previous picturePath.
                            if (picTotal_PicString != null && !picTotal_PicString.equals("")){
                                picturePath = (ArrayList) gson.fromJson(picTotal_PicString,List.class);
                                originalPictures.clear();
                                originalPictures.addAll(picturePath);
                            }

                            // Must run after picturePathList is refilled above, since it walks
                            // that list.
                            buildDescriptionMap();
                        }

                        handler.sendEmptyMessage(3);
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

    // 初始化子线程等其他必要变量的函数
    private void initExecutorAndHandler(){
        // Single thread, so tasks run one at a time in the order they are submitted; for example,
        // the invite posts go out one after another.
        executor = Executors.newSingleThreadExecutor();
        handler = new ActivityHandler(this);
    }
    // 绑定选择的文件名和列表事件
    private void bindPickerAndListeners(){
        bindPublicPrivateSwitches();
        bindFriendSelector();

        ((ImageView)findViewById(R.id.addPic_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LEditComPublishActivity.this,LCreateGroupActivity.class);
                intent.putExtra("userName",user);
                intent.putExtra("selectPicModel","selectPicFromUser");
                ArrayList<String> pictureList = getPicturesOfUser(user);

                intent.putStringArrayListExtra("selectedDataList",pictureList);
                LEditComPublishActivity.this.startActivityForResult(intent,0);
            }
        });
    }

    /**
     * Keeps names whose text before the first "_" equals userName. For example, from [u_1.jpg,
     * v_2.jpg, u_3.jpg] with "u" it returns [u_1.jpg, u_3.jpg], in strip order.
     */
    private ArrayList<String> getPicturesOfUser(String userName){
        ArrayList<String> filenameList = new ArrayList<>();
        for (int i = 0; i<picturePath.size(); i++)
        {
            String fileName = picturePath.get(i);
            if(fileName.substring(0,fileName.indexOf("_")).equals(userName))
            {
                filenameList.add(fileName);
            }
        }

        return filenameList;
    }

    /**
     * Creator only. inviteFriends is a JSON array string, and an empty string means no invitees.
     * The count label and list are updated only when at least one invitee exists.
     */
    private void refreshInviteFriends(){
        if (!creator.equals(user)){
            //非创建者
            return;
        }

        String invitedFriendJson = secondPage.get("inviteFriends").toString();

        Gson gson = new Gson();

        invitedFriend.clear();

        if (!invitedFriendJson.equals("")){
            List inviteList = gson.fromJson(invitedFriendJson, List.class);
            invitedFriend.addAll(inviteList);
        }

        if(invitedFriend.size() == 0)
        {
            return;
        }

        inviteFriendNum_tv.setText("已选"+invitedFriend.size()+"人");
        refreshInviteAdapter();
    }

    private void refreshInviteAdapter(){
        // Sets the list's full height so every row shows without inner scrolling. For example,
        // density 3 with 4 invitees gives 3 × 70 × 4 = 840 px.
        int len = (int)(density * 70.0F * invitedFriend.size());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.height = len;
        layoutParams.topMargin = (int)(density * 10.0F);
        indicatorImageView.setLayoutParams(layoutParams);

        // The adapter and its callbacks are created once. Later calls only notify it, because it
        // shares invitedFriend and picturePathList.
        if (friendPicAdapter == null){
            friendPicAdapter = new FriendPicAdapter(this,invitedFriend,picturePathList,user,creator,groupName);

            indicatorImageView.setAdapter(friendPicAdapter);
            friendPicAdapter.setPicturesClickListener(new FriendPicAdapter.OnPicturesClickCallback(){
                @Override
                public void onPicturesClick(ArrayList<String> pictureList, String username) {
                    // Opens the picker for that invitee, passing the invitee's current files in
                    // the strip and the list reported by the adapter.
                    LCreateGroupActivity.startPickerFromAll(LEditComPublishActivity.this, 0, getPicturesOfUser(username), pictureList, username);
                }
            });

            friendPicAdapter.setDeleteCallback(new FriendPicAdapter.OnDeleteCallback(){
                @Override
                public void onDelete(int position) {
                    final String deleteUser = invitedFriend.get(position);

                    // A friend who has uploaded files cannot be removed. A file counts when its
                    // name starts with the friend's name followed by "_".
                    boolean contain = false;
                    for (int i = 0;i < picturePath.size();i++)
                    {
                        if (picturePath.get(i).startsWith(deleteUser + "_"))
                        {
                            contain = true;
                            break;
                        }
                    }

                    if (contain == true){//该好友上传了文件
                        new LoadingDialog(LEditComPublishActivity.this,getString(R.string.reminder),getString(R.string.thisFriendHasUploaded),null).show();
                        return;
                    }

                    // Removal needs confirmation. Only a confirmed click calls
                    // removeInvitedFriend, and both choices close the dialog.
                    MessageDialog dialog = new MessageDialog(MyApplication.getActivity(), R.style.MessageDialogStyle,getString(R.string.decide_to_delete),
                            new MessageDialog.OnDialogClickListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirmed) {
                                    if(confirmed) {
                                        removeInvitedFriend(deleteUser);
                                        dialog.dismiss();
                                    } else {
                                        dialog.dismiss();
                                    }
                                }
                            }, R.layout.dialog_const_width);

                    dialog.show();
                }

            });
        }else{
            friendPicAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void removeInvitedFriend(final String user){
        new SafeAsyncTask<Void,Void,String, LEditComPublishActivity>(this)
        {
            LoadingDialog2 loadingDialog;

            @Override
            protected void onPreTarget(LEditComPublishActivity target) {
                super.onPreTarget(target);
                loadingDialog = new LoadingDialog2(LEditComPublishActivity.this,getString(R.string.loading));
                loadingDialog.show();
            }

            @Override
            protected String runInBackground(LEditComPublishActivity localReference, Void... voids) {
                String deleteJointPublish = ApiUrls.getMainUrl("deleteJointPublish");
                String deleteUserJointPublish = ApiUrls.getMainUrl("quitFromJointGroup");

                OrderedStringMap providedData = new OrderedStringMap();
                providedData.putEntry("title", groupName);
                providedData.putEntry("createUser", LEditComPublishActivity.this.user);
                providedData.putEntry("currentUser", user);

                HttpPoster hp = new HttpPoster();
                String responseString = hp.post(deleteUserJointPublish,providedData);

                return responseString;
            }

            @Override
            protected void onPostTarget(LEditComPublishActivity target, String s) {
               super.onPostTarget(target, s);

                // Any reply other than "networkError" counts as success. Only then is the invitee
                // dropped locally, sent a JType_delete_invite notice, and the count and list
                // refreshed. The dialog is dismissed in both cases.
                if (!s.equals("networkError")){
                    invitedFriend.remove(user);

                    //向用户发送删除的邀请
                    TimelineBroadcaster.sendJointInvite(LEditComPublishActivity.this,groupName,creator,"",user,"JType_delete_invite");

                    inviteFriendNum_tv.setText("已选"+invitedFriend.size()+"人");

                    refreshInviteAdapter();
                }

               loadingDialog.dismiss();
            }
        }.execute();
    }

    private void refreshInviteFriendsPictures(){
        if (secondPage == null){
            return;
        }

        EditTitle.setText(groupName);
        // The description arrives URL-encoded. It is decoded as UTF-8 for display, with a fallback
        // to empty text, and the raw form is kept in descriptionOri.
        String descriptionOriLcl = secondPage.get("description").toString();

        try {
            description = URLDecoder.decode(descriptionOriLcl,"UTF-8");

        } catch (UnsupportedEncodingException e) {
            description = "";
        }
        groupDescriptionEditText.setText(description);
        descriptionOri = descriptionOriLcl;

        // Invited users see title and description read-only and greyed. Rows for visibility,
        // friends, time, invites and publishing are hidden, and "无" is shown when there is no
        // description.
        if (!creator.equals(user)) {
            // 禁用可见性选项
            groupDescriptionEditText.setEnabled(false);
            //没有描述则显示无:
            if(description.equals(""))
            {
                groupDescriptionEditText.setText("无");
            }
            EditTitle.setBackgroundResource(R.drawable.edit_com_publish_bg);
            content_line.setBackgroundResource(R.drawable.edit_com_publish_bg);

            EditTitle.setTextColor(Color.rgb(0x99,0x99,0x99));
            groupDescriptionEditText.setTextColor(Color.rgb(0x99,0x99,0x99));

            right_line.setVisibility(View.GONE);
            friendSelectLine.setVisibility(View.GONE);
            timeLine.setVisibility(View.GONE);

            inviteMoreFriend_line.setVisibility(View.GONE);
            private_line.setVisibility(View.GONE);

        } else {
            // Creator mode reads visibility, time slot, visible friends and publish state from the
            // nested pictureGroup map.
            Map groupInfo = (Map) secondPage.get("pictureGroup");

            Object obj = groupInfo.get("publicFlag");
            if (obj != null)
            {
                groupViewType = obj.toString();
            }

            // Because the listeners are already bound, setChecked(false) on the public box makes
            // its listener check the private box, which sets publicFlag to 'N' and shows the
            // friend row. Setting an already-checked box fires nothing.
            if (groupViewType.equals("N"))
            {
                publicCheckBox.setChecked(false);
                privateCheckBox.setChecked(true);
            }
            else
            {
                publicCheckBox.setChecked(true);
                privateCheckBox.setChecked(false);
            }

            //时间标签
            List timeInfo = (List) groupInfo.get("pictureGroupSlots");

            // Uses the first slot only. Text from the first "." onward is dropped from each bound,
            // so a value with a fractional-seconds suffix keeps only whole seconds.
            if (timeInfo.size() != 0)
            {
                startTime = ((Map) timeInfo.get(0)).get("startTimeStr").toString();
                if(startTime.contains(".") == true)
                {
                    startTime = startTime.substring(0,startTime.indexOf("."));
                }
                endTime = ((Map) timeInfo.get(0)).get("endTimeStr").toString();
                if(endTime.contains(".") == true)
                {
                    endTime = endTime.substring(0,endTime.indexOf("."));
                }

                updateTimeText();
            }

            //加载好友
            groupUserList = (List) groupInfo.get("groupUserList");
            selectFriends.clear();
            // The label has four forms: blank for no known names, "A可见" for one, "A B可见" for two,
            // and "A B等N位好友可见" for more, where N is the number of known names.
            if (groupUserList.size() > 0){
                for (int i = 0; i < groupUserList.size();i++){
                    selectFriends.add(groupUserList.get(i).get("userId").toString());
                }
                loadFriendNames();
                people_view = (TextView)findViewById(R.id.people_view);
                if(friendNames.size() == 0)
                {
                    people_view.setText(" ");
                }else if (friendNames.size() == 1) {
                    people_view.setText(friendNames.get(0) + "可见");
                }else if (friendNames.size() == 2) {
                    people_view.setText(friendNames.get(0) + " " + friendNames.get(1) + "可见");
                } else {
                    people_view.setText(friendNames.get(0) + " " + friendNames.get(1) + "等" + friendNames.size() + "位好友可见");
                }
            }

            // 显示公开同步开关
            publishFlag = groupInfo.get("publishFlag").toString();
            if (publishFlag.equals("Y")) // 已经公开
            {
                private_line.setVisibility(View.GONE);
            } else {
                private_line.setVisibility(View.VISIBLE);
            }
        }

        refreshPictureViews();
    }

    /**
     * The two literal bounds used here, which onClickFinish also writes when a bound is empty,
     * stand for an open start and an open end. Each of the four start/end combinations gets its
     * own label.
     */
    private void updateTimeText(){
        if (startTime.equals("2000-01-01 00:00:00") && endTime.equals("3000-01-01 00:00:00"))
        {
            timeText.setText(R.string.every_time);
        }
        else if(startTime.equals("2000-01-01 00:00:00") && !endTime.equals("3000-01-01 00:00:00"))
        {
            timeText.setText(getString(R.string.until_this) + "\n" + endTime);
        }
        else if(!startTime.equals("2000-01-01 00:00:00") && endTime.equals("3000-01-01 00:00:00"))
        {
            timeText.setText(startTime + "\n" +  getString(R.string.this_on_sign));
        }
        else{
            timeText.setText(startTime + "\n" + endTime);
        }
    }

    /**
     * Rebuilds the whole strip from picturePath. Each thumbnail's click listeners capture its
     * index, which is why every reorder, removal or reply calls this afterwards. Images load at
     * 200×200, with a placeholder.
     */
    private void refreshPictureViews(){
        selected_image_layout.removeAllViews();

        if(picturePath.size() <=0)
        {
            return;
        }

        int scrollIndex = 0;
        for(String filename:picturePath)
        {
            ImageView imageView = (ImageView)LayoutInflater.from(this).inflate(R.layout.upload_pic_item_layout,selected_image_layout,false);
            selected_image_layout.addView(imageView);
            ImageLoader2.getInstance(this).display(imageView,filename,R.drawable.camera_default,200,200);

            pictureViewHashMap.put(filename,imageView);

            imageView.setOnClickListener(new PictureClickListener(scrollIndex));
            imageView.setOnLongClickListener(new PictureLongClickListener(scrollIndex));
            scrollIndex++;
        }

        select_pic_num_tv.setText("共"+picturePath.size()+"个文件");
    }

    // 获取所有控件，实例化外部变量
    private void bindViews(){
        EditTitle = (EditText)findViewById(R.id.EditTitle);
        groupDescriptionEditText = (EditText)findViewById(R.id.groupDescriptionEditText);
        groupDescriptionEditText.addTextChangedListener(new WordCountWatcher());

        content_line = (LinearLayout)findViewById(R.id.content_line);
        friendSelectLine = (LinearLayout)findViewById(R.id.friend_select_line);
        timeLine = (LinearLayout)findViewById(R.id.time_line);
        timeText = (TextView)findViewById(R.id.time_text);
        right_line = (LinearLayout)findViewById(R.id.right_line);
        indicatorImageView = (LMyListView)findViewById(R.id.indicatorImage);
        selected_image_layout = (LinearLayout)findViewById(R.id.selected_image_layout);
        scroll_view = (HorizontalScrollView) findViewById(R.id.scrollview) ;
        descriptionCount = (TextView)findViewById(R.id.descriptionCount);
        select_pic_num_tv = (TextView)findViewById(R.id.select_pic_num);
        root_ScrollView = (ScrollView)findViewById(R.id.root_scrollView);
        private_line = (LinearLayout)findViewById(R.id.private_line);
        toPublicSwitch = (Switch)findViewById(R.id.toPublicSwitch);
        loadingLayout = (RelativeLayout)findViewById(R.id.loadingLayout);
        // The overlay with its animated image stays up until hideLoading, which runs on message 0
        // or 3.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage = (ImageView)findViewById(R.id.loadingImage);
        Glide.with(this).load(Integer.valueOf(R.drawable.pic_loading_white)).into(loadingImage);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        friendSelectLine = (LinearLayout)findViewById(R.id.friend_select_line);
        publicCheckBox = (CheckBox)findViewById(R.id.creategroup_right_public_cb);
        privateCheckBox = (CheckBox)findViewById(R.id.creategroup_right_private_cb);
        // Starts as public, matching the default publicFlag 'Y', until the loaded group says
        // otherwise.
        publicCheckBox.setChecked(true);
        privateCheckBox.setChecked(false);
        publicRelativeLayout = (RelativeLayout)findViewById(R.id.creategroup_right_public_rl);
        privateRelativeLayout = (RelativeLayout)findViewById(R.id.creategroup_right_private_rl);

        inviteMoreFriend_line = (LinearLayout)findViewById(R.id.inviteMoreFriend_line);
        inviteFriendNum_tv = (TextView)findViewById(R.id.inviteFriendNum_tv);
        bottom_delete = (LinearLayout)findViewById(R.id.bottom_delete);
        delete_hint = (TextView)findViewById(R.id.delete_hint);
    }

    private void hideLoading(){
        // Returns early if the overlay is already hidden, so a second failure message does not
        // replay the 500 ms fade.
        if (loadingLayout.getVisibility() == View.GONE){
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0f);
        alphaAnimation.setDuration(500);
        loadingLayout.setAnimation(alphaAnimation);

        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the editor of the joint group that creator published under groupName. The request
     * code comes back with the edited group's "position".
     */
    public static void start(Activity activity, int requestCode, String creator, String groupName) {
        Intent intent = new Intent(activity, LEditComPublishActivity.class);
        intent.putExtra("creator", creator);
        intent.putExtra("groupName", groupName);
        activity.startActivityForResult(intent, requestCode);
    }

    private void readIntentExtras(){
        // user falls back to "" when no name is stored. The draft database is opened here, before
        // any load callback writes drafts to it.
        density = ImageUtils.getDensity(this);
        // 获取全局user变量
        user = this.getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName","");

        Intent intent = getIntent();
        position = intent.getIntExtra("position",0);
        groupName = intent.getStringExtra("groupName");
        creator = intent.getStringExtra("creator");
        codeContent = intent.getStringExtra("codeContent");


        draftDbHelper = new DraftDbHelper(LEditComPublishActivity.this,"atimespace_picInfo_draft",null,1);
    }

    /**
     * For each uploader entry, it pairs descriptionsJson[j] with picturesJson[j] by index. The key
     * always uses creator, not the entry's userName. For example, pictures ["v_1.jpg"] with
     * descriptions ["hi"] gives "creator&group&v_1.jpg" → "hi".
     */
    private void buildDescriptionMap(){
        for (int i = 0; i < picturePathList.size(); i++)
        {
            String creatorName = picturePathList.get(i).get("userName").toString();
            String descriptionJson = picturePathList.get(i).get("descriptionsJson").toString();
            String picturesJson = picturePathList.get(i).get("picturesJson").toString();
            Gson gson = new Gson();
            if (!descriptionJson.equals("")){
                List<String> descriptionList = gson.fromJson(descriptionJson,List.class);
                List<String> picList = gson.fromJson(picturesJson,List.class);

                for (int j = 0; j < descriptionList.size();j++){
                    String fileName = picList.get(j);
                    String description = descriptionList.get(j);

                    String localFileName =  creator + "&" + groupName + "&" + fileName;
                    this.descriptionMap.put(localFileName,description);
                }
            }
        }
    }

    /**
     * Returns the JSON list stored under key in the first picturesJsonList entry whose userName
     * matches. A parse error or no matching entry yields an empty list.
     */
    private ArrayList<String> parsePicturesJson(String creatorName,String key){

        Object result = secondPage.get("picturesJsonList");

        ArrayList<String> files = new ArrayList<>();
        List pictureList = (List)result;

        for (int i = 0; i<pictureList.size();i++)
        {
            String usr = ((Map)pictureList.get(i)).get("userName").toString();
            if(usr.equals(creatorName))
            {
                try {
                    String filesStr = ((Map)pictureList.get(i)).get(key).toString();
                    files = (ArrayList) new Gson().fromJson(filesStr,List.class);
                    return files;
                }catch (Exception e){
                    return new ArrayList<>();
                }
            }
        }

        return files;
    }

    //////////////////////////////实例自定义类////////////////////////////

    // 文本编辑框监听
    class WordCountWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the length of the Java string, which counts UTF-16 units, followed by "个字符".
            int count = s.toString().length();
            String countString = String.valueOf(count);
            countString += "个字符";
            descriptionCount.setText(countString);
        }
    }

    // 点击事件监听
    class PictureClickListener implements View.OnClickListener {
        /**
         * Index into picturePath fixed when the strip was built. It stays valid because the strip
         * is rebuilt after every change to picturePath.
         */
        private int index = 0;

        public PictureClickListener(int ii){
            index = ii;
        }
        @Override
        public void onClick(View v) {
            openImageViewer(picturePath, index);
        }
    }
    // 长点击事件
    class PictureLongClickListener implements View.OnLongClickListener {

        int index = 0;

        public PictureLongClickListener(int i) {
            super();

            index = i;
        }

        @Override
        public boolean onLongClick(View v) {
            // 屏蔽滑动，进入长按图片排序模式
            startDrag(index);

            // Returning true consumes the long press, so the click listener does not open the
            // viewer after a drag starts.
            return true;  // 注意如果为false，则长点会被认为是短点击事件
        }
    }

    /**
     * Orders file names by the number between the first "_" and the first ".". For example,
     * "u_1500.jpg" gives 1500, and "u_x.jpg" gives Long.MAX_VALUE. descend reverses the order.
     */
    class PictureTimeComparator implements Comparator{
        boolean descend = false;
        @Override
        public int compare(Object o1, Object o2) {
            return compareTime((String)o1,(String)o2);
        }

        PictureTimeComparator(boolean descend){
            super();

            this.descend = descend;
        }

        public int compareTime(String call,String another){
            try {
                // 这里 call，another 是文件名而非绝对路径
                long time1 = parseTime(call);
                long time2 = parseTime(another);

                // Equal numbers return 0. Names that cannot be parsed are treated as the largest
                // number, so they sort last ascending and first descending.
                if (descend) {
                    return time1 < time2 ? 1 : (time1 == time2 ? 0 : -1);
                } else {
                    return time1 > time2 ? 1 : (time1 == time2 ? 0 : -1);
                }
            }catch(Exception e){
                return 0;  // 文件名有误的不参与排序
            }
        }

        private long parseTime(String name){
            try {
                return Long.valueOf(name.substring(name.indexOf("_") + 1, name.indexOf(".")));
            }catch(Exception e){
                return Long.MAX_VALUE;
            }
        }

    }

    /**
     * Returning false leaves the scroll views' own scrolling in effect. endDrag installs it again.
     */
    class PassTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

    /**
     * Returning true swallows touches, so neither scroll view moves while a picture is being
     * dragged.
     */
    class ConsumeTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    // 退出页面
    public void onClickBack(View view){
        super.onBackPressed();
    }

    /**
     * idxDrag is the dragged picture's current index in picturePath. It is -1 after the picture
     * was dropped on the delete bar.
     */
    private int idxDrag = 0;                                                                      // 该变量要放在全局，以便控制 dispatchEvent
    private int downX = 0;
    private int downY = 0;
    private boolean dragging = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records where every touch starts, before any drag handling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            downX = (int)ev.getRawX();
            downY= (int)ev.getRawY();
        }

        // While dragging, every event goes to dragPicture first. For ACTION_UP that means the drop
        // (insert or delete) runs before endDrag clears the drag state, and endDrag still sees
        // idxDrag as the drop left it.
        if (dragging){
            dragPicture(indicatorImage, ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_UP && dragging == true){  // 标注1。若dragging无效则不能松开，避免多次调用（因为 dispatchTouchEvent 会被反复调用）
            endDrag();
        }

        return super.dispatchTouchEvent(ev);
    }

    // 启动拖动排序
    private void dragPicture(ImageView view, MotionEvent ev){
        // measure(0,0) measures with no size limit, so scrollWidth is the full content width,
        // while getWidth is the visible width.
        int scrollWidth = 0;                // 横向最大滑动距离
        int scrollXDistance = 0;            // 横向当前滑过距离
        scroll_view.measure(0, 0);
        scrollWidth = scroll_view.getMeasuredWidth();
        scrollXDistance= scroll_view.getWidth();
        int scrollHeight = scroll_view.getHeight();
        int scrollX = scroll_view.getScrollX();                    // 当前滑出屏幕左侧距离
        int[] scrollLocation = new int[2];
        scroll_view.getLocationOnScreen(scrollLocation);
        int scrollStartY = scrollLocation[1];                                          // 横向滚动初始Y轴位置

        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                bottom_delete.setTag(false);
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX() -downX;
                int y = (int) ev.getY() -downY;

                int left = (int)(ev.getX() - view.getWidth() / 2 + x);
                int top = (int)(ev.getY() - view.getWidth() / 2 + y);
                int right = (int)(ev.getX() + view.getWidth() / 2 + x);
                int bottom = (int)(ev.getY() + view.getHeight() / 2 + y);

                if (left < 0){
                    left = 0;
                    right = view.getWidth();
                }
                if (top < 0){
                    top = 0;
                    bottom = view.getHeight();
                }
                if (right > scrollWidth){
                    right = scrollWidth;
                    left = right - view.getWidth();
                }
                if (bottom > scrollHeight){
                    bottom = scrollHeight;
                    top = bottom - view.getHeight();
                }

                // Auto-scroll runs only when the content is wider than what is visible. Direction
                // 1 applies within half a thumbnail plus 20 dp of the left edge (density 3 with a
                // 180 px view gives x ≤ 150), direction 2 applies at or past the visible width,
                // and 0 stops.
                if (ev.getX() <= view.getWidth() / 2 + 20.0F * density && scrollWidth > scrollXDistance){
                    autoScrollThread.setDirection(1);  // 延迟响应
                }else if (ev.getX() >= scrollXDistance && scrollWidth > scrollXDistance){
                    autoScrollThread.setDirection(2);
                }else{
                    autoScrollThread.setDirection(0);
                }

                view.setX(view.getX() + x);
                view.setY(view.getY() + y);

                int teleteY = (int)bottom_delete.getY();
                Log.e("x", String.valueOf(view.getY() + view.getWidth()));
                // Over the delete zone once the view's top plus its width comes within 50 px of
                // the bar's top. The Boolean tag carries that state to ACTION_UP.
                if (view.getY() + view.getWidth() > teleteY - 50){
                    bottom_delete.setBackgroundResource(R.color.delete_color);
                    delete_hint.setText(R.string.loosenToDelete);
                    bottom_delete.setTag(true);
                }else{
                    bottom_delete.setBackgroundResource(R.color.save_color);
                    delete_hint.setText(R.string.drag_to_delete);
                    bottom_delete.setTag(false);
                }

                // 非常重要，上面改变View的位置，那么触摸点必须改变，否则会抖动剧烈
                downX= (int)ev.getX();
                downY= (int)ev.getY();

                checkEdgeScroll((int)ev.getX(), downX);
                break;
            case MotionEvent.ACTION_UP:
                // Dropping outside the zone places the picture at the floating view's x plus the
                // strip's scroll offset. Dropping on the zone removes it.
                if (! (Boolean)bottom_delete.getTag()){
                    insertPictureAt((int)view.getX() + scrollX);
                }else{
                    removePictureAt(idxDrag);
                }

                break;
        }
    }

    public void onClickInviteMoreFriend(View v){
        // Request 3: the returned friends are invited through inviteFriends.
        LAddFriendRightActivity.start(this,3,invitedFriend);
    }

    // 用于【时间选择】界面
    public void onClickSelectTime(View v){

        // Request 4 returns the chosen start and end, which replace the current bounds and relabel
        // the time row.
        Intent toSelectTimeIntent = new Intent(LEditComPublishActivity.this,LSelectTimeActivity.class);
        toSelectTimeIntent.putExtra("startTime",startTime);
        toSelectTimeIntent.putExtra("endTime",endTime);
        startActivityForResult(toSelectTimeIntent,4);
    }

    // 时间排序
    public void onClickTimeSort(View view){
        // Each tap flips the direction and sorts picturePath in place: "→" means ascending, "←"
        // descending. Drafts are keyed by file name, so descriptions follow their pictures.
        timeSort = !timeSort;
        Collections.sort(picturePath,new PictureTimeComparator(timeSort));

        TextView timeSortTextView = (TextView)view;

        if (timeSort){
            timeSortTextView.setText(getString(R.string.time_order) + "←");
        }else{
            timeSortTextView.setText(getString(R.string.time_order) + "→");
        }
        refreshPictureViews();
    }

    //*****************************************************拖动*******************************************************************************

    // 开始拖动排序，所有图像控件都禁用点击，屏蔽滑动（包含主屏幕上下滑动和底部横向滑动，动态切换事件响应类）
    private void startDrag(int index){
        dragging = true;
        idxDrag = index;
        bottom_delete.setTag(false);
        density  = ImageUtils.getDensity(this);   // 密度
        // Must run before anything moves: it records each thumbnail's resting x for
        // insertPictureAt and hides the dragged one.
        snapshotPictureLocations();

        scroll_view.setOnTouchListener(new ConsumeTouchListener());
        root_ScrollView.setOnTouchListener(new ConsumeTouchListener());
        autoScrollThread = new AutoScrollThread(scroll_view, pictureViewHashMap.get(picturePath.get(idxDrag)));  // 必须在文件拖动开始时启动（因为只有文件拖动时才需要判定是否滑动）
        autoScrollThread.start();

        int layoutHeight = bottom_delete.getHeight();

        // Slides the delete bar up by its own height over 200 ms. endDrag plays the reverse.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottom_delete, "translationY", 0,  -layoutHeight);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        animator.start();

        ImageView selectedPicView = pictureViewHashMap.get(picturePath.get(idxDrag));
        int []location = new int[2];
        selectedPicView.getLocationOnScreen(location);

        int length = selectedPicView.getWidth();

        if (indicatorImage == null){
            indicatorImage =  new ImageView(this);

            // The floating copy is 40 px wider and taller than the thumbnail. It is centred
            // horizontally on it and raised by half the thumbnail width.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(length+40, length+40);
            indicatorImage.setLayoutParams(layoutParams);

            RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_rl);
            layout.addView(indicatorImage);
        }
        ImageLoader2.getInstance(this).display(indicatorImage, picturePath.get(idxDrag),R.drawable.camera_default, 200,200);
        indicatorImage.setX(location[0] + length/ 2 - (length + 40) / 2);
        indicatorImage.setY(location[1] - length/2);
        indicatorImage.setVisibility(View.VISIBLE);

    }

    // 停止拖动排序，图像控件恢复点击，屏幕允许滑动
    private void endDrag(){
        dragging = false;
        // -1 means the picture was deleted, so there is no view whose transparency needs
        // restoring.
        if(idxDrag != -1){
            ImageView draggingPicView = pictureViewHashMap.get(picturePath.get(idxDrag));
            if (draggingPicView != null){   // 以防万一
                draggingPicView.setAlpha(1f);
            }
        }

        scroll_view.setOnTouchListener(new PassTouchListener());
        root_ScrollView.setOnTouchListener(new PassTouchListener());
        if (autoScrollThread != null){
            autoScrollThread.setRunning(false);
        }

        int layoutHeight = bottom_delete.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottom_delete, "translationY", -layoutHeight, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        animator.start();

        indicatorImage.setVisibility(View.GONE);
    }

    /**
     * Shifts the item with adjacent swaps. For example, moving index 1 to 3 in [a,b,c,d] gives
     * [a,c,b,d], then [a,c,d,b]. The strip is then rebuilt and idxDrag follows the item.
     */
    private void movePicture(int from, int to){
        Log.e("resort:","from "+from+"to "+to);
        String movingPath = picturePath.get(from);

        if (from < to){  // 作小于号运算，元素前移
            for (int i = from; i < to; ++i){
                Collections.swap(picturePath, i, i+1);  // 0-1-2
            }
        }else if (from > to){ // 反之作大于号运算，元素后移
            for (int i = from; i > to; --i){
                Collections.swap(picturePath, i, i-1);
            }
        }

        picturePath.set(to, movingPath);

        refreshPictureViews();

        // 移动过后（索引变化），要记录索引
        idxDrag = to;
    }

    // 记录各picture图片的初始位置，保存进pictureLocations

    private ArrayList<Point> pictureLocations = new ArrayList<>();
    /**
     * Stores each thumbnail's x and y relative to the strip's content, in picturePath order. That
     * is why insertPictureAt adds the scroll offset to the drop x.
     */
    private void snapshotPictureLocations(){
        pictureLocations.clear();

        for(int i = 0; i < picturePath.size(); ++i){
            Point location = new Point();

            ImageView pictureView = pictureViewHashMap.get(picturePath.get(i));
            location.x = (int)pictureView.getX();
            location.y = (int)pictureView.getY();
            pictureLocations.add(location);

            // 隐藏正在拖动的图片
            if (idxDrag == i){
                pictureView.setAlpha(0f);
            }
        }
    }

    //移除图片
    private void removePictureAt(int start){
        pictureViewHashMap.remove(picturePath.get(start));
        picturePath.remove(start);
        idxDrag = -1;
        refreshPictureViews();
    }

    /**
     * Finds the first recorded slot at or right of the drop x, or the end if the drop is past the
     * last slot. A slot after the dragged item means target i-1, since taking the item out shifts
     * later ones left. For slots [0,100,200,300] with idxDrag 0, a drop at 150 moves it to 1, and
     * a drop at 350 moves it to 3.
     */
    private void insertPictureAt(int pictureX){
        int i = 0;
        for (i = 0; i < pictureLocations.size(); ++i){
            int currentMinX = pictureLocations.get(i).x;
            int maxX = pictureLocations.get(pictureLocations.size() - 1).x;

            if (pictureX >= pictureLocations.get(pictureLocations.size() - 1).x){
                movePicture(idxDrag, pictureLocations.size() - 1);  // 置于尾部
                break;
            }

            if (pictureX <=  pictureLocations.get(i).x){
                if (i > idxDrag) {
                    movePicture(idxDrag, i - 1);
                }else{
                    movePicture(idxDrag, i);
                }
                break;
            }
        }
    }

    // 边缘自动滚屏（通过AutoScrollThread实现，并且只监听滑动边缘对应的图像变动）
    private void checkEdgeScroll(int ev, int downEv){

        // Returns at once when the first picture moves left or the last moves right, and when the
        // neighbour in the move direction has no recorded slot.
        if ((idxDrag == 0 && ev - downEv < 0) || (idxDrag == picturePath.size() - 1 && ev - downEv > 0)){
            return;
        }else{   // (idxDrag == 0 && down < up) || (idxDrag == number && down > up) 是需要直接返回的两个边界情形（边界响应），其余的是预动作
            if (ev - downEv < 0){
                try {
                    int x = pictureLocations.get(idxDrag - 1).x;
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }else{
                try {
                    int x = pictureLocations.get(idxDrag + 1).x;
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    // 弹出可见性选择器，选择好友
    private void bindFriendSelector(){
        // Request 2: the current selection is passed in, and the returned list replaces
        // selectFriends and the visible-friends label.
        friendSelectLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent selectFriendRight = new Intent(LEditComPublishActivity.this,LAddFriendRightActivity.class);
                selectFriendRight.putExtra("userName",user);
                selectFriendRight.putStringArrayListExtra("selectFriend",selectFriends);

                startActivityForResult(selectFriendRight,2);

            }
        });
    }

    // 绑定可见性复选框逻辑
    private void bindPublicPrivateSwitches(){
        publicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking one box unchecks the other, and unchecking checks the other. setChecked
                // fires the other listener only when its state really changes, so the chain stops
                // after one bounce.
                if (isChecked){
                    privateCheckBox.setChecked(false);
                    publicFlag = 'Y';
                    Log.e("public:","true");
                }else{
                    privateCheckBox.setChecked(true);
                    publicFlag = 'N';
                    Log.e("public:","false");
                }
            }
        });

        privateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    publicCheckBox.setChecked(false);
                    publicFlag = 'N';
                    // Only the private box shows or hides the friend row. The public box's
                    // listener changes it only through this listener.
                    friendSelectLine.setVisibility(View.VISIBLE);
                }else{
                    publicCheckBox.setChecked(true);
                    friendSelectLine.setVisibility(View.GONE);
                    publicFlag = 'Y';
                }
            }
        });

        publicRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // performClick toggles the box, so tapping the public row while public already
                // switches to private.
                publicCheckBox.performClick();//模拟checkBox点击事件
            }
        });

        privateRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privateCheckBox.performClick(); //模拟checkBox点击事件
            }
        });
    }

    //完成
    @SuppressLint("StaticFieldLeak")
    public void onClickFinish(View v){

        // If either bound is empty, both get the open-range values that updateTimeText labels as
        // "every time".
        if(startTime.equals("") || endTime.equals(""))
        {
            startTime = "2000-01-01 00:00:00";
            endTime = "3000-01-01 00:00:00";
        }

        // A private group with no chosen friends asks for confirmation first. Only confirm
        // continues to submitGroup.
        if (selectFriends.size() == 0 && publicFlag == 'N'){

            MessageDialog messageDialog = new MessageDialog(LEditComPublishActivity.this, R.style.MessageDialogStyle, "您没有选择任何好友，将仅自己可见", new MessageDialog.OnDialogClickListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirmed) {
                    if (confirmed == true) {
                        dialog.cancel();
                        submitGroup();
                    } else {
                        dialog.dismiss();
                    }

                }
            }, R.layout.dialog_const_width);
            messageDialog.setConfirmText("确定");
            messageDialog.setCancelText("取消");
            messageDialog.show();
        }
        else{
            submitGroup();
        }
    }

    //提交
    private void submitGroup(){
        // Reads the edited description at save time and URL-encodes it before sending.
        description = groupDescriptionEditText.getText().toString();

        String descriptionEnCoded = MessageCodec.urlEncode(description);

        //上传groupInfo
        Gson gson = new Gson();
        String pictureJson = gson.toJson(picturePath);

        ArrayList descriptionArrayList = new ArrayList();


        // Builds a description list in picturePath order, so index i matches selectPic[i]. Missing
        // drafts or null content become "", and the rest are URL-encoded.
        for (int i = 0; i< picturePath.size();i++)
        {
            String fileName = user + "&" + groupName + "&" + picturePath.get(i);
            List<Map> drafts = draftDbHelper.getDrafts(fileName);
            if(drafts.size() == 0)
            {
                descriptionArrayList.add("");
            }else{
                Object draftContent = drafts.get(0).get("draftContent");
                if(draftContent == null)
                {
                    descriptionArrayList.add("");
                }else{
                    descriptionArrayList.add(MessageCodec.urlEncode(draftContent.toString()));
                }
            }
        }

        String descriptionJson = gson.toJson(descriptionArrayList);

        String inviteFriendJson = "";
        if (selectFriends.size() > 0){
            inviteFriendJson = gson.toJson(selectFriends);
        }

        // A JSONException here is only logged, and whatever fields were already put are still
        // sent.
        JSONObject object = new JSONObject();
        try {
            object.put("userName", user);
            object.put("groupTitle", groupName);
            object.put("groupContext", descriptionEnCoded);
            object.put("isPublic", String.valueOf(publicFlag));
            object.put("rightStartTime", startTime);
            object.put("rightEndTime", endTime);

            object.put("createOrUpdate", "update");

            object.put("selectPic",pictureJson);
            object.put("description",descriptionJson);
            if(publicFlag == 'N')
            {
                object.put("selectFriend",inviteFriendJson);
            }else{
                object.put("selectFriend","");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String payload = object.toString();


        // Read on the main thread before the work moves to the executor.
        final boolean publicChecked = toPublicSwitch.isChecked();

        progressBar.setVisibility(View.VISIBLE);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

                String url;

                // The creator saves the whole group as groupInfo JSON. An invited user sends only
                // their picture and description lists for the group.
                if (creator.equals(user)) {
                    url = ApiUrls.getMainUrl("savePictureGroup");
                    params.put("groupInfo", payload);
                }else{
                    url = ApiUrls.getMainUrl("invitedUserEditJointPublish");
                    params.put("userName",user);
                    params.put("createUser",creator);
                    params.put("title",groupName);
                    params.put("picturesJson",pictureJson);
                    params.put("descriptionsJson",descriptionJson);
                }


                AuthHttpClient client = new AuthHttpClient();
                client.setMaxRetriesAndTimeout(5,5000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        // The publish post runs inside the success callback before message 2, and
                        // its reply is not checked.
                        if (publicChecked || publishFlag.equals("Y")) {
                            //执行公开同步
                            String url = ApiUrls.getMainUrl("publishGroup");

                            OrderedStringMap postData = new OrderedStringMap();

                            postData.putEntry("userName", user);
                            postData.putEntry("groupName", MessageCodec.urlEncode(groupName));

                            HttpPoster hp = new HttpPoster();

                            hp.post(url, postData);
                        }

                        // An invited user's save sends the creator a JType_edited notice, the same
                        // JType this screen's receiver answers by reloading.
                        if(!creator.equals(user)){
                            //联编用户向主题创建者发送更新信息
                            TimelineBroadcaster.sendJointInviteWithName(LEditComPublishActivity.this,groupName,creator,"",user,"JType_edited");
                        }

                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        String errorMsg = responseBody == null ? "" : new String(responseBody);
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        });
    }

    // 成功保存
    private void finishWithSuccess(){
        // Returns RESULT_OK with the position it was opened with, so the caller knows which group
        // changed.
        progressBar.setVisibility(View.GONE);

        ToastUtil.showToast(this, R.string.save_success,Toast.LENGTH_SHORT);
        // 返回所编辑图组的位置
        Intent dataIntent = new Intent();
        dataIntent.putExtra("position", position);
        setResult(RESULT_OK, dataIntent);

        finish();
    }

    // 图片查看
    private void openImageViewer(ArrayList<String> pictures,int index){

        // Request 1: the viewer's returned dataList replaces picturePath and the strip is rebuilt.
        Intent toImageViewerIntent = new Intent(LEditComPublishActivity.this,LCreateGroupImageShowActivity.class);
        toImageViewerIntent.putStringArrayListExtra("dataList",pictures);
        toImageViewerIntent.putExtra("position",index);
        toImageViewerIntent.putExtra("groupTitle",groupName);
        LEditComPublishActivity.this.startActivityForResult(toImageViewerIntent,1);
    }

    // 页面跳转回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> fileList =  data.getStringArrayListExtra("selectedDataList");
            String username = data.getStringExtra("userName");


            syncPictureSelection(fileList,picturePath,username);
            refreshPictureViews();
        }else if (requestCode == 2 && resultCode == RESULT_OK && data != null){
            selectFriends= data.getStringArrayListExtra("selectedFriend");

            loadFriendNames();

            people_view = (TextView)findViewById(R.id.people_view);
            if(friendNames.size() == 0)
            {
                people_view.setText(" ");
            }else if (friendNames.size() == 1) {
                people_view.setText(friendNames.get(0) + "可见");
            }else if (friendNames.size() == 2) {
                String nameString = friendNames.get(0) + " " + friendNames.get(1);
                // Two names are cut to 17 characters plus "...". For example, "abcdefghij klmnopq"
                // has 18 characters and shows as "abcdefghij klmnop...".
                if (nameString.length() > 17) {
                    nameString = nameString.substring(0, 17) + "...";
                }
                people_view.setText(nameString + "可见");
            } else {
                String nameString = friendNames.get(0) + " " + friendNames.get(1);
                // With three or more names, the first two are cut to 12 characters before the
                // count is added.
                if (nameString.length() > 12) {
                    nameString = nameString.substring(0, 12) + "...";
                }
                people_view.setText(nameString + "等" + friendNames.size() + "位好友可见");
            }

        }else if(requestCode == 1 && resultCode == RESULT_OK && data != null){
            picturePath = data.getStringArrayListExtra("dataList");
            refreshPictureViews();
        }else if(requestCode == 3 && resultCode == RESULT_OK && data != null){
            ArrayList<String> addFriends = data.getStringArrayListExtra("selectedFriend");
            inviteFriends(addFriends);
        }else if (requestCode == 4 && resultCode == RESULT_OK && data != null){
            startTime = data.getStringExtra("startTime");
            endTime = data.getStringExtra("endTime");
            updateTimeText();
        }else if(requestCode == 5 && resultCode == RESULT_OK && data != null){
            // Request 5 fills the binding fields; location and frequency band are optional.
            // submitScanBinding returns at once when scanResult is empty.
            scanResult = data.getStringExtra("scanResult");
            scanType = data.getStringExtra("codeType");
            isLocation = data.getBooleanExtra("isLocation",false);

            if (isLocation)
            {
                latitude = data.getDoubleExtra("latitude",0);
                longitude = data.getDoubleExtra("longitude",0);
            }

            filter = data.getStringExtra("filter");

            submitScanBinding();
        }else if(requestCode == 6)
        {
            // Request 6 is the reconnect screen opened by handleBindResult, and a toast reports
            // its outcome.
            if(resultCode == RESULT_OK){
                ToastUtil.showToast(this,R.string.connect_new_success,Toast.LENGTH_SHORT);
            }else{
                ToastUtil.showToast(this,R.string.NetActivityNotWellHint,Toast.LENGTH_SHORT);
            }
        }
    }

    private void handleBindResult(String result){
        Gson gson = new Gson();
        // Reads only the first result. Gson parses numbers in untyped maps as Double, which is why
        // bindingCodeTypeQr is cast that way before comparing it with 0.
        List<Map> resultList = gson.fromJson(result,List.class);
        if(resultList.size() == 0)
        {
            ToastUtil.showToast(this,R.string.NetActivityNotWellHint,Toast.LENGTH_SHORT);
        }else{
            Map lcl = resultList.get(0);
            String resultCode = lcl.get("resultCode").toString();

            if(resultCode.equals("0")){//成功绑定
                if(((Double)lcl.get("bindingCodeTypeQr")).intValue() == 0)
                {
                    ToastUtil.showToast(this,R.string.bindingTwoSuccess,Toast.LENGTH_SHORT);
                }else
                {
                    ToastUtil.showToast(this,R.string.bindingOneSuccess,Toast.LENGTH_SHORT);
                }
            }else if(resultCode.equals("2") ||  resultCode.equals("5")){
                String reason = lcl.get("reason").toString();
                ToastUtil.showToast(this,reason,Toast.LENGTH_SHORT);
                if(reason.contains("该二维码已关联")|| reason.equals("该二维码已被消费")) {//不跳转
                }else {
                    Map uploadMap = new HashMap();
                    uploadMap.put("groupName", groupName);
                    uploadMap.put("creator", user);
                    uploadMap.put("pictureName", "");
                    uploadMap.put("codeContent", codeContent);
                    uploadMap.put("bindingCode", scanResult);
                    uploadMap.put("bindingCodeType",scanType);
                    uploadMap.put("groupId", ShareUrlParser.parseGroupId(codeContent));

                    if(isLocation)
                    {
                        uploadMap.put("latitude",latitude);
                        uploadMap.put("longitude",longitude);
                    }

                    if(!TextUtils.isEmpty(filter)) {
                        uploadMap.put("frequencyBand", filter);
                    }

                    String uploadJson = gson.toJson(uploadMap);
                    Intent intent = new Intent(this,LRefreshConnectActivity.class);
                    intent.putExtra("purchaseType","typeConnect");
                    intent.putExtra("connectInfoJson",uploadJson);
                    intent.putExtra("reason",reason);
                    startActivityForResult(intent,6);
                }
            }else{
                // Any other result code only shows the reason.
                String errorReason = lcl.get("reason").toString();
                ToastUtil.showToast(this,errorReason,Toast.LENGTH_SHORT);
            }
        }
    }

    private void submitScanBinding(){
        if(scanResult.equals(""))
        {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                AuthHttpClient client = new AuthHttpClient();
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

                // Only group, creator, code content and scan result are sent. The code type,
                // location and band are used only if a reconnect is needed.
                params.put("groupName",groupName);
                params.put("creator",user);
                params.put("pictureName","");
                params.put("codeContent",codeContent == null ? "" : codeContent);
                params.put("bindingCode",scanResult);

                String send_code = ApiUrls.getFallbackUrl("loganalysis/bind/addBind");

                client.setMaxRetriesAndTimeout(5,5000);
                client.post(send_code, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String errorMsg = new String(responseBody);
                        // The reply body goes to message 5. A failure goes to message 0, which
                        // ignores the status code attached to it.
                        handler.sendMessage(Message.obtain(handler,5,errorMsg));
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        handler.sendMessage(Message.obtain(handler, 0, statusCode));
                    }
                });
            }
        });
    }

    private void inviteFriends(ArrayList<String> friends){
        // Queues one post per friend. Each success sends a JType_invite notice stamped with the
        // current time and adds the friend through message 1. A failure for one friend shows a
        // toast and the remaining posts still run.
        for(int i = 0; i < friends.size(); i++)
        {
            final String friend = friends.get(i);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String addUserToJoinGroup = ApiUrls.getMainUrl("addUserToJointGroup");

                    OrderedStringMap providedData = new OrderedStringMap();
                    providedData.putEntry("title",groupName);
                    providedData.putEntry("createUser",user);
                    providedData.putEntry("addUser",friend);

                    HttpPoster hp = new HttpPoster();
                    String responseString = hp.post(addUserToJoinGroup,providedData);

                    if(responseString.equals("networkError"))
                    {
                        handler.sendEmptyMessage(0);
                    }else{
                        TimelineBroadcaster.sendJointInvite(LEditComPublishActivity.this,groupName,user, String.valueOf(USystemTime.getCurrentTime()),friend,"JType_invite");
                        handler.sendMessage(Message.obtain(handler,1,friend));
                    }
                }
            });
        }
    }

    private void addInvitedFriend(String friend){
        // Appends without checking for duplicates, then updates the count label and the list
        // height.
        invitedFriend.add(friend);

        inviteFriendNum_tv.setText("已选"+invitedFriend.size()+"人");

        refreshInviteAdapter();
    }

    private void loadFriendNames(){
        friendNames.clear();
        FriendDbHelper friendDbHelper = new FriendDbHelper(this);
        // Looks up each selected id in the local friend table and skips ids it cannot find. For
        // example, empty remarks and the nickname "N" give "N".
        for(int i = 0; i < selectFriends.size();i++){
            List<Map> friendList = friendDbHelper.getFriendInfo(selectFriends.get(i));

            if (friendList.size() != 0) {
                Map friend = friendList.get(0);

                String name = friend.get(remarksKey).toString();
                if (name.equals("")) {
                    name = friend.get(nicknameKey).toString();
                    if (name.equals("")) {
                        name = friend.get(accountKey).toString();
                    }
                }

                friendNames.add(name);
            }
        }
    }

    /**
     * Changes only the files owned by username and keeps every other owner's files in place. An
     * empty old list takes all new files, and an empty new list drops all of that user's files.
     * Otherwise it removes the user's files that are no longer chosen and appends newly chosen
     * ones. For example, old [a_1,b_1,a_2], user a, new [a_2,a_3] gives [b_1,a_2,a_3].
     */
    private void syncPictureSelection(ArrayList<String> picturesNew,ArrayList<String> picturesOld,String username){
        if(picturesOld.size() == 0)
        {
            picturesOld.addAll(picturesNew);

            saveDraftDescriptions(picturesNew);
            return;
        }

        ArrayList<String> toDelete = new ArrayList<>();

        if (picturesNew.size() == 0){
            for(int i = 0;i < picturesOld.size();i++){
                String fileName = picturesOld.get(i);
                if(fileName.substring(0,fileName.indexOf("_")).equals(username))
                {
                    toDelete.add(fileName);
                }
            }

            picturesOld.removeAll(toDelete);

            // Drafts follow the list: removed files lose their draft, and added files get one
            // seeded from descriptionMap.
            deleteDraftDescriptions(toDelete);
            return;
        }

        for(int i = 0;i < picturesOld.size();i++)
        {
            String fileName = picturesOld.get(i);
            if(fileName.substring(0,fileName.indexOf("_")).equals(username))
            {
                boolean contain = false;
                for (int j = 0;j < picturesNew.size();j++)
                {
                    if(picturesNew.get(j).equals(fileName))
                    {
                        contain = true;
                    }
                }
                if(contain == false)
                {
                    toDelete.add(fileName);
                }
            }
        }
        picturesOld.removeAll(toDelete);
        deleteDraftDescriptions(toDelete);


        ArrayList<String> toAdd = new ArrayList<>();
        for(int i = 0;i < picturesNew.size();i++){
            String lclFileName = picturesNew.get(i);

            boolean contain = false;
            for (int j = 0;j < picturesOld.size();j++)
            {
                String fileName = picturesOld.get(j);

                if(fileName.substring(0,fileName.indexOf("_")).equals(username))
                {
                    if (lclFileName.equals(fileName))
                    {
                        contain = true;
                    }
                }
            }
            if(contain == false)
            {
                toAdd.add(lclFileName);
            }
        }

        picturesOld.addAll(toAdd);
        saveDraftDescriptions(toAdd);
    }

    private void deleteDraftDescriptions(ArrayList<String> fileNameList){
        for (int i = 0;i < fileNameList.size();i++) {
            String name = fileNameList.get(i);

            // Keyed with creator, matching the keys that buildDescriptionMap and
            // saveDraftDescriptions use.
            String strKey = creator + "&" + groupName + "&" + name;
            draftDbHelper.deleteDraft(strKey);
        }
    }

    private void saveDraftDescriptions(ArrayList<String> fileNameList){
        for(int i = 0;i < fileNameList.size();i++){
            String pictureName = fileNameList.get(i);

            String strKey = creator + "&" + groupName + "&" + pictureName;

            // No stored description means an empty draft. Stored text is URL-decoded before
            // saving, so drafts always hold plain text.
            String content = descriptionMap.get(strKey);
            if(content == null)
            {
                content = "";
            }

            draftDbHelper.saveDraft(strKey,MessageCodec.urlDecode(content));
        }
    }

    private void loadPictureDescriptions(){

        // Creator only, and only when there is a group name.
        if (groupName.equals("") || !user.equals(creator))
        {
            return;
        }

        //异步查询已保存的descriptions，使下次编辑组的时候可以缓加载
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getMainUrl("getGroupPicturesDetails");

                OrderedStringMap postMap = new OrderedStringMap();
                postMap.putEntry("groupName",groupName);
                postMap.putEntry("userName",creator);

                HttpPoster hp = new HttpPoster();

                String resultString = hp.post(url,postMap);

                if(!resultString.equals("networkError"))
                {
                    Gson gson = new Gson();
                    List<Map> result = JsonParser.parseList(resultString,gson);

                    // Rows are paired with originalPictures by index, so a count mismatch skips
                    // the whole update. A "networkError" reply also changes nothing. Null
                    // descriptions are saved as empty drafts.
                    if(result.size() != originalPictures.size())
                    {
                        return;
                    }

                    for(int i = 0;i < result.size();i++)
                    {
                        Map picObject = result.get(i);
                        Object description = picObject.get("description");

                        String strKey = user + "&" + groupName + "&" + originalPictures.get(i);

                        if (description != null)
                        {
                            //description解码储存进本地数据库
                            String descriptionDecoded = MessageCodec.urlDecode(description.toString());

                            draftDbHelper.saveDraft(strKey,descriptionDecoded);
                        }else{
                            draftDbHelper.saveDraft(strKey,"");
                        }
                    }
                }

            }
        });
    }
}
