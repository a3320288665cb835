/*
 * Shows a pull-to-refresh list of publishes for either the signed-in user or the user named in the
 * publishUsername intent extra, and lets the viewer favour, comment on, copy, report, edit and
 * delete entries from that list. onCreate binds the views, creates a single-thread executor and a
 * MainHandler, reads the signed-in user from shared preferences, shows any timeline cached for the
 * viewed user, then requests the first page. Network calls run on the executor and hand their
 * results back through MainHandler messages or runnables posted to it. Paging keeps lastId and
 * lastPublishTime from the last item of each page, and timeline update broadcasts patch matching
 * items in place.
 */
package at.obvenor.Limagegroup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.TimelineBroadcaster;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.database.TimeLineDbHelper;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LXListView;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.LMyViewClass.PopupHelper;
import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;
import at.obvenor.Limagegroup.LEditComPublishActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.EmojiAdapter;
import at.obvenor.Ufrend.EmojiItem;
import at.obvenor.Ufrend.EmotionLoader;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.timeline.GroupTimelineAdapter2;
import at.obvenor.cleanup.FriendsReleaseDbHelper;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.MapUtil;
import at.obvenor.ucomplain.ComplainItem;
import at.obvenor.ucomplain.ComplainRequests;
import at.obvenor.ucomplain.UComplainActivity;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * The fields fall into three groups: views found in bindViews, paging state (pageNumber, lastId,
 * lastPublishTime, refreshing, loading), and the signed-in user's identity, which initData reads
 * from shared preferences.
 */
public class LMyPublishActivity extends UBaseActivity {
    /**
     * Pull-to-refresh list whose refresh and load-more callbacks, wired in setupListListeners,
     * start fetchTimeline.
     */
    LXListView listView;
    /**
     * Empty-state view, shown when a first page comes back empty, when the list is empty on
     * refreshList, or when the last item is removed.
     */
    LinearLayout emptyLine;
    TextView friendNameTextView;
    /**
     * Made visible only when no publishUsername extra is given, that is, when the signed-in user
     * views their own publishes.
     */
    private ImageView commitmentImage;
    /**
     * Shown while there is no cached timeline to display; hidden once a page or a network error
     * arrives.
     */
    ProgressBar progressBar;
    private RelativeLayout rootLayout;
    /**
     * Bottom reply bar; while it is visible, a touch above its top edge closes it in
     * dispatchTouchEvent.
     */
    private RelativeLayout replyBottomLayout;
    /**
     * Input for comment text; emoji from the grid are inserted here as image spans at the cursor.
     */
    private EditText replyEditText;
    private TextView sendReplyView;
    /**
     * Emoji grid that takes the keyboard's place; showEmotionGrid sets its height to inputHeight.
     */
    private GridView emotionGrid;
    /**
     * Progress dialog shared by sending and deleting comments; each action replaces it, and
     * MainHandler messages 9, 10 and 11 dismiss it.
     */
    private LoadingDialog2 loadingDialog;

    // 用于popupwindow 显示位置
    private int touchX = 0;
    /**
     * Together with touchX, set from every touch in dispatchTouchEvent and used to place the copy
     * popup next to the finger.
     */
    private int touchY = 0;
    /**
     * Estimated soft keyboard height in pixels, read in initData, used so the emoji grid matches
     * the keyboard's space.
     */
    private int inputHeight;
    /**
     * Popup for the comment long-press menu; every action in that menu dismisses it.
     */
    private PopupWindow copyPopup;
    private RelativeLayout newMsgBar;
    private LinearLayout newMsgLine;
    private ImageView friendHeadImage;
    private TextView newMsgTextView;
    /**
     * Popup for an item's more menu, created on first use and reused; showItemMenu rewires its
     * buttons for each position.
     */
    private PopupWindow moreMenuWindow;

    // 未读消息数据库
    private TimeLineDbHelper timelineCache;
    /**
     * Single worker thread, so network requests run one at a time in the order they are queued.
     */
    private ExecutorService executor;
    /**
     * Main-thread handler through which worker threads report results; created in initServices.
     */
    private MainHandler handler;

    /**
     * fromUser of the first unread row in timelineCache; its avatar is shown on the new message
     * bar.
     */
    private String newMsgFromUser = "";
    /**
     * Number of unread rows in timelineCache; zero collapses the new message bar.
     */
    private int newMsgCount;
    //要显示其发布的用户，为空时显示自己的发布
    private String publishUserName;

    /**
     * Receiver for timeline update broadcasts, registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver updateReceiver;
    private PopupWindow copyMenuWindow;
    /**
     * Comment id kept between opening UComplainActivity and handling its result under request code
     * 2.
     */
    private String reportedId;
    /**
     * Parsed from the ctId extra of the complaint result and sent with the complaint.
     */
    private int replyTimelineId;
    /**
     * Parsed from the cdId extra of the complaint result and sent with the complaint.
     */
    private int replyCommentId;

    /**
     * Created once, on the first refresh that reaches refreshList; it reads timelineItems
     * directly, so every change to that list is followed by notifyDataSetChanged.
     */
    private GroupTimelineAdapter2 adapter;

    private int clickedPosition = -1;

    // lock to prevent duplicated favour click
    boolean favouring = false;

    /**
     * Backing list of the adapter; each element is a Gson-parsed map for one publish, holding keys
     * such as groupName, createUser, comment, favours, favoursCount and commentCount.
     */
    private List<Map> timelineItems = new ArrayList<Map>();
    /**
     * Element 0 is the profile whose name is shown: the signed-in user's own map, or the friend
     * row found in initData.
     */
    private List<Map> friendInfoList = new ArrayList<Map>();
    /**
     * Friend database used by getReplyTarget to turn an account into a display name.
     */
    private FriendDbHelper friendDao;

    /**
     * Signed-in account read in initData; empty when none is stored.
     */
    private String userName = "";
    private String userNickname = "";
    /**
     * Signed-in user's VIP level as text, sent with comment and favour broadcasts.
     */
    private String vipLevel = "";

    /**
     * Pixels per dp, set in initData; all dp sizes in this class are multiplied by it.
     */
    private float density = 0;

    // number of current page
    private int pageNumber = 1;

    /**
     * True when the next page must replace timelineItems rather than append; starts true so the
     * first successful page builds the adapter.
     */
    private boolean refreshing = true;
    /**
     * Set while a fetch is queued or running; pull gestures that arrive meanwhile only stop their
     * indicator.
     */
    private boolean loading = false;

    //表情布局的显示和隐藏标识
    private boolean emotionPanelHidden = true;

    /**
     * Paging cursor taken from the last item of the previous page; empty together with lastId
     * means the first page.
     */
    private String lastPublishTime = "";
    /**
     * Id of the last item of the previous page, sent so the server returns the items after it.
     */
    private String lastId = "";

    /**
     * First picture of the item last commented on or favoured, or empty when it has none; sent in
     * the broadcast for that action.
     */
    private String pictureUrl = "";
    /**
     * Release database helper opened in initData.
     */
    private FriendsReleaseDbHelper dbHelper;

    // 初始化 Handler, 用于发消息给主线程
    static class MainHandler extends Handler{

        // 常量
        private final int msgNetworkError = 0;
        /**
         * obj carries the raw response body, handed to onTimelineLoaded.
         */
        private final int msgTimelineLoaded = 1;
        private final int msgCode2 = 2;
        private final int msgCode3 = 3;
        /**
         * obj carries the Integer index of the item to remove.
         */
        private final int msgRemoved = 4;
        /**
         * Sent after refreshTimeline replaced the list; redraws and scrolls to the top.
         */
        private final int msgRefresh = 5;

        // 弱引用，退出时及时回收
        private WeakReference<LMyPublishActivity> activityRef;

        /**
         * Holds the activity weakly so queued messages do not keep a destroyed activity in memory.
         */
        public MainHandler(LMyPublishActivity activity) {
            activityRef = new WeakReference<LMyPublishActivity>(activity);
        }

        /**
         * After this, handleMessage drops every message because the reference returns null.
         */
        void clearActivityRef() {
            activityRef.clear();
        }

        /**
         * Runs on the main thread, since the handler is created in onCreate; each code below maps
         * to one UI step.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LMyPublishActivity activity = activityRef.get();
            if(activity == null)
                return;

            // Codes 0, 1, 4 and 5 use the named constants; 7 to 14 are literals used by callers in
            // this class, and 13 and 14 are the codes passed to ComplainRequests.submitComplain.
            switch(msg.what) {
                case msgNetworkError:
                    ToastUtil.showToast(
                            activity, R.string.network_error,
                            Toast.LENGTH_SHORT);
                    // Ends whichever pull indicator is active so the list does not stay in a
                    // loading state after a failed request.
                    activity.stopLoading();
                    activity.progressBar.setVisibility(View.GONE);
                    break;
                case msgTimelineLoaded:
                    activity.onTimelineLoaded((String) msg.obj);
                    break;
                case msgRemoved:
                    // intValue selects List.remove(int index); passing the Integer object would
                    // call remove(Object) and remove nothing.
                    activity.timelineItems.remove(((Integer) msg.obj).intValue());
                    activity.adapter.notifyDataSetChanged();
                    if (activity.timelineItems.size() == 0)
                        activity.emptyLine.setVisibility(View.VISIBLE);
                    break;
                case msgRefresh:
                    activity.adapter.notifyDataSetChanged();
                    // Scrolls to the first row after the list was replaced by refreshTimeline.
                    activity.listView.setSelection(0);
                    break;
                case 7:
                    //收藏
                    activity.updateFavourState(true , (ImageView) msg.obj , msg.arg1);
                    break;
                case 8:
                    //取消收藏
                    activity.updateFavourState(false , (ImageView) msg.obj , msg.arg1);
                    break;
                case 9:
                    // Closes the send dialog, clears the input and hides the reply panel.
                    activity.onCommentSent();
                    break;
                case 10:
                    if(activity.loadingDialog != null) activity.loadingDialog.dismiss();
                    ToastUtil.showToast(activity,
                            R.string.sending_failed , Toast.LENGTH_SHORT);
                    break;
                case 11:
                    //delete成功
                    activity.onDeleteDone();
                    break;
                case 12:
                    // Sent 100 ms after the keyboard is asked to show, so the grid stays in place
                    // until then; resize mode is restored with it.
                    activity.emotionGrid.setVisibility(View.GONE);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
                case 13:
                    ToastUtil.showToast(activity , activity.getString(R.string.report_done) , Toast.LENGTH_SHORT);
                    break;
                case 14:
                    ToastUtil.showToast(activity , activity.getString(R.string.network_error) , Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order below matters: bindViews must run before initData, which writes into the name and
     * commitment views; initServices must run before fetchTimeline, which uses the executor; and
     * loadCachedTimeline needs the user names set by initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_publish);
        // Resize mode lets the list shrink when the keyboard opens, keeping the reply bar above
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //注册「更新时间线」广播
        registerUpdateReceiver();
        setStatusBarFlags();
        bindViews();
        initServices();
        initData();
        loadCachedTimeline();
        // pageNumber is 1 and refreshing is true here, so the response replaces whatever the cache
        // showed.
        fetchTimeline(pageNumber);
    }

    /**
     * Re-applies the current unread count to the bar when returning to this screen; the count
     * itself is updated by initData and timeline broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshNewMsgBar();
    }

    /**
     * Uses the same key as saveCache: publishUserName when viewing another user, else userName. A
     * non-empty entry is parsed into timelineItems and shown at once; an empty or missing entry
     * shows the progress bar instead.
     */
    private void loadCachedTimeline() {
        SharedPreferences timelinesSharePref = getSharedPreferences("MyPublishList" , Context.MODE_PRIVATE);
        String timelines;
        if (publishUserName != null)
            timelines = timelinesSharePref.getString(publishUserName, "");
        else
            timelines = timelinesSharePref.getString(userName, "");
        if(!timelines.equals("")) {
            // The list reference is replaced before any adapter exists, so the adapter created in
            // refreshList binds to this new list.
            timelineItems = new Gson().fromJson(timelines, List.class);
            refreshList();
            listView.startRefresh(200);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /*
    * 释放资源
    * */
    @Override
    protected void onDestroy() {
        // Detaches the pull listener so no refresh or load-more callback can start a fetch while
        // the activity is torn down.
        listView.setXListViewListener(null);
        super.onDestroy();
        if (executor != null) {
            // shutdown still runs already queued tasks; their later messages reach handleMessage
            // after clearActivityRef and are dropped there.
            executor.shutdown();
        }
        if (handler != null) {
            handler.clearActivityRef();
        }
        if (adapter != null) {
            adapter.clearActivity();
        }
        unregisterUpdateReceiver();
    }
    /*
    * 解注册「更新时间线」广播
    * */
    private void unregisterUpdateReceiver(){
        // Must pair with registerUpdateReceiver in onCreate; the field is cleared afterwards.
        unregisterReceiver(updateReceiver);
        updateReceiver = null;
    }

    /**
     * The receiver parses the message extra as a JSON object and passes it to
     * handleTimelineUpdate.
     */
    private void registerUpdateReceiver(){
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.xmpp.smack.timeline.update")) {
                    String content = intent.getStringExtra("message");
                    Map map = new Gson().fromJson(content, Map.class);
                    handleTimelineUpdate(map);
                }
            }
        };

        // 注册「更新时间线」广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmpp.smack.timeline.update");
        // RECEIVER_NOT_EXPORTED exists from API 33 (below it ContextCompat stands in); with it,
        // broadcasts from other apps cannot reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Applies one timeline update to the displayed list. Every key read with toString must be
     * present; fromNick alone may be missing and then stays empty. Updates sent by the signed-in
     * user are ignored. Otherwise the unread count is reloaded from the database, the bar
     * refreshed, and the first item with the same groupName and createUser is changed by type.
     */
    private void handleTimelineUpdate(Map map) {
        String type = map.get("type").toString();
        String fromUser = map.get("fromUser").toString();
        String toUser = map.get("toUser").toString();
        String groupName = map.get("groupName").toString();
        String createUser = map.get("creator").toString();
        String content = map.get("content").toString();
        String dateTime = map.get("time").toString();
        String commentId = map.get("commentID").toString();
        String nickName = "";
        try {
            nickName = map.get("fromNick").toString();
        } catch (Exception ignored) {}

        List<Map> m = null;
        // 过滤掉自己的消息
        if(fromUser.equals(userName)) {
            return;
        }
        // 获取未读消息的条数，以及第一条的fromUser
        m=timelineCache.queryMsgs();
        newMsgCount = m.size();
        if(m.size() != 0)
            newMsgFromUser = m.get(0).get("fromUser").toString();
        refreshNewMsgBar();
        //找出消息对应的发布及userName
        int index = -1;
        // Only the first item matching both groupName and creator is updated; no match leaves the
        // list untouched.
        for(int j=0; j<timelineItems.size(); j++) {
            String itemGroupName = timelineItems.get(j).get("groupName").toString();
            String itemCreateUser = timelineItems.get(j).get("createUser").toString();
            if(itemGroupName.equals(groupName) && createUser.equals(itemCreateUser)) {
                index = j;
                break;
            }
        }
        if(index == -1) {
            return;
        }
        // 〜更新数据
        switch(type) {
            // A missing favours list is created, and the list is put back so a newly created one
            // is stored in the item.
            case "type_zan":
                List<Map> zanFavours = new ArrayList<>();
                Object zanFavoursValue = timelineItems.get(index).get("favours");
                if (zanFavoursValue != null) zanFavours = (List<Map>) zanFavoursValue;
                Map zanEntry = new HashMap();
                zanEntry.put("userName", fromUser);
                zanEntry.put("nickName", nickName);
                zanFavours.add(zanEntry);
                timelineItems.get(index).put("favours", zanFavours);
                break;
            // Removes only the first favour entry whose userName equals the sender; e.g. favours
            // of users a, b, a with sender a leaves b, a.
            case "type_cancel_zan":
                List<Map> cancelFavours = new ArrayList<>();
                Object cancelFavoursValue = timelineItems.get(index).get("favours");
                if (cancelFavoursValue != null) cancelFavours = (List<Map>) cancelFavoursValue;
                for (int i = 0; i < cancelFavours.size(); i++) {
                    String favourUser = cancelFavours.get(i).get("userName").toString();
                    if (favourUser.equals(fromUser)) {
                        cancelFavours.remove(i);
                        break;
                    }
                }
                timelineItems.get(index).put("favours", cancelFavours);
                break;
            // Builds the comment map with the same keys openReplyBox uses for a locally added
            // comment.
            case "type_comment":
                Map t = new HashMap();
                t.put("fromUser", fromUser);
                t.put("toUser", toUser);
                t.put("content", content);
                t.put("datetime", dateTime);
                t.put("id", commentId);
                List<Map> comments = new ArrayList<>();
                Object obj = timelineItems.get(index).get("comment");
                if (obj != null) comments = (List<Map>) obj;
                comments.add(t);
                timelineItems.get(index).put("comment", comments);
                break;
            // Nothing happens when the item has no comment list, the list is empty, or no comment
            // id matches.
            case "type_delete_comment":
                Object commentListValue = timelineItems.get(index).get("comment");

                List<Map> commentList;
                if (commentListValue != null) commentList = (List<Map>) commentListValue;
                else break;

                if (commentList.size() == 0) break;

                for (int k = 0; k < commentList.size(); k++) {
                    String commentID = commentList.get(k).get("id").toString();
                    if (commentID.equals(commentId)) {
                        commentList.remove(k);
                        break;
                    }
                }
                break;
        }
        //处理完后，更新列表
        adapter.notifyDataSetChanged();
    }

    /**
     * The bar belongs only to the signed-in user's own timeline, so viewing another user's
     * publishes returns without touching it.
     */
    private void refreshNewMsgBar() {
        if (publishUserName != null && !publishUserName.equals(userName))
            return;
        //如果接受消息条数为0，隐藏bar
        if(newMsgCount == 0) {
            // Collapsed height is 10 dp; with density 3 that is 30 px.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearParams.height = (int) (10 * density);
            newMsgBar.setLayoutParams(linearParams);
            newMsgLine.setVisibility(View.GONE);
            newMsgBar.setVisibility(View.GONE);
            return;
        }
        //newMsgLine隐藏的时候才显示
        if(newMsgLine.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Expanded height is 40 dp; with density 3 that is 120 px.
            linearParams.height = (int) (40 * density);
            newMsgBar.setLayoutParams(linearParams);
            newMsgLine.setVisibility(View.VISIBLE);
            newMsgBar.setVisibility(View.VISIBLE);
        }
        FriendAvatarLoader loader = new FriendAvatarLoader(this,friendHeadImage , newMsgFromUser);
        loader.load();
        // Text is the unread count followed by a fixed suffix, e.g. 3 unread rows give the digit 3
        // and the suffix.
        newMsgTextView.setText(newMsgCount + "条新的消息");
        // The listener is set again on every call; it clears only the in-memory counters,
        // collapses the bar, and opens LReplyMessageActivity with isUnreadMsg set.
        newMsgLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //清空未读消息计数
                newMsgCount = 0;
                newMsgFromUser = "";
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearParams.height = (int) (10 * density);
                newMsgBar.setLayoutParams(linearParams);
                newMsgLine.setVisibility(View.GONE);
                newMsgBar.setVisibility(View.GONE);
                //跳转
                Intent intent = new Intent(LMyPublishActivity.this, LReplyMessageActivity.class);
                intent.putExtra("isUnreadMsg", true);
                startActivity(intent);
            }
        });
    }

    /**
     * loading is set on the calling thread before the task is queued, so a pull gesture arriving
     * before the task starts is already blocked. The friend timeline is requested when
     * publishUserName names someone other than the signed-in user; otherwise the own timeline. The
     * networkError sentinel from HttpPoster sends message 0; any other body goes to
     * onTimelineLoaded through message 1.
     */
    private void fetchTimeline(final int page) {
        loading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OrderedStringMap params = new OrderedStringMap();
                String url;
                if (publishUserName != null) {
                    if (!publishUserName.equals(userName)) {
                        url = ApiUrls.getFallbackUrl("loganalysis/getFriendTimeLine");
                        params.putEntry("userName", userName);
                        params.putEntry("friendName", publishUserName);
                    } else {
                        url = ApiUrls.getFallbackUrl("loganalysis/getMyTimeLine");
                        params.putEntry("userName", userName);
                    }
                } else {
                    url = ApiUrls.getFallbackUrl("loganalysis/getMyTimeLine");
                    params.putEntry("userName", userName);
                }
                // Both cursor values are empty on the first page and after resetPaging.
                params.putEntry("lastId", lastId);
                params.putEntry("lastPublishTime", lastPublishTime);

                HttpPoster poster = new HttpPoster();
                String result = poster.post(url,params);
                if(result.equals("networkError")) {
                    // Cleared here because message 0 does not touch loading.
                    loading = false;
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendMessage(Message.obtain(handler , 1 , result));
                }
            }
        });
    }

    /**
     * Parses one page and merges it into timelineItems. An empty page ends paging through
     * showEmptyState. When refreshing, the list is cleared first so the page replaces it;
     * otherwise it is appended. Only the raw body of page 1 is cached. The cursor then moves to
     * the last item: e.g. a page whose last item has id 345 sets lastId to "345" and pageNumber
     * from 1 to 2.
     */
    private void onTimelineLoaded(String json) {
        progressBar.setVisibility(View.GONE);
        if(handler == null) {
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<Map>>() {}.getType();
        List<Map> data = gson.fromJson(json, type);
        if(data.size() == 0) {
            // 已经全部加载
            showEmptyState();
            stopLoading();
            loading = false;
            return;
        }

        // 加载新数据到timelineItems
        if(refreshing) {
            // Clearing in place keeps the list the adapter was built with.
            timelineItems.clear();
        }
        for(int i=0; i<data.size(); i++) {
            timelineItems.add(data.get(i));
        }
        refreshList();

        // 刷新结束后需要重置相关字段
        refreshing = false;
        loading = false;

        if(pageNumber == 1) {
            //更新缓存
            if( publishUserName != null)
                saveCache(publishUserName , json);
            else
                saveCache(userName , json);
        }

        // 更新分页信息
        pageNumber++;
        Map lastTimelineItem = data.get(data.size() - 1);
        // A missing id gives "0"; a missing publishTime uses the current time, so the next page
        // starts from now.
        lastId = String.valueOf(MapUtil.getInt(lastTimelineItem, "id", 0));

        Date lastPublishDate = MapUtil.getDate(
                lastTimelineItem, "publishTime", new Date());
        lastPublishTime = DateFormatter.format(lastPublishDate);
    }

    /**
     * Clearing both cursor values makes the next fetch ask for the first page.
     */
    private void resetPaging() {
        lastId = "";         //清空分页标识
        lastPublishTime = "";
    }

    /**
     * One entry per account name in the MyPublishList file; an empty value counts as no cache in
     * loadCachedTimeline. apply writes in the background.
     */
    private void saveCache(String userName, String json) {
        SharedPreferences timelinesSharePref = getSharedPreferences(
                "MyPublishList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = timelinesSharePref.edit();
        editor.putString(userName, json);
        editor.apply();
    }

    /**
     * In refresh mode it ends the refresh indicator and either redraws or, on the first call,
     * builds the adapter and wires all list listeners. In load-more mode it ends the load-more
     * indicator and redraws; the adapter exists by then because refreshing stays true until a
     * non-empty page has built it.
     */
    private void refreshList() {
        if (timelineItems.size() == 0) {
            emptyLine.setVisibility(View.VISIBLE);
        }
        if (refreshing) {
            listView.stopRefresh(0);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }

            // The adapter gets the viewed account and true only when showing another user's
            // publishes; the own timeline passes an empty name and false.
            if (publishUserName != null) {
                if (!publishUserName.equals(userName))
                    adapter = new GroupTimelineAdapter2(this, timelineItems, userName, publishUserName, true);
                else
                    adapter = new GroupTimelineAdapter2(this, timelineItems, userName, "", false);
            }
            else
                adapter = new GroupTimelineAdapter2(this, timelineItems, userName, "", false);

            listView.setAdapter(adapter);
            // Runs only with the first adapter, so the listeners are set once.
            setupListListeners();
        } else {
            listView.stopLoadMore();
            adapter.notifyDataSetChanged();
        }
    }
    /*
   * 设置 ListView 的监听器
   * */
    private void setupListListeners() {
        // Pull-to-refresh resets to page 1 and clears the cursor; load-more fetches the next
        // pageNumber. While a fetch is under way either gesture only ends its indicator, so two
        // requests never overlap from these gestures.
        listView.setOnScrollListener(new ScrollListener());
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(new LXListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
                if (loading) {
                    listView.stopRefresh(0);
                } else {
                    refreshing = true;
                    pageNumber = 1;
                    resetPaging();
                    fetchTimeline(pageNumber);
                }
            }

            @Override
            public void onLoadMore() {
                if (loading) {
                    stopLoading();
                } else {
                    fetchTimeline(pageNumber);
                }
            }
        });

        // Lets the adapter read and restore the list's scroll offset.
        adapter.setStateStore(new ScrollPositionCallback());

        // The more menu opens beside the tapped button. Its height is taken as 72 dp plus the
        // button height; if the button's top plus that passes the screen bottom it opens upward,
        // offset by that height. The x offset is location x minus screen width minus 39 dp: with
        // width 1080, x 1000 and density 2 that is -158.
        adapter.setMoreListener(new GroupTimelineAdapter2.OnMoreClickListener() {
            @Override
            public void onMoreClick(View v, int position) {
                //弹出菜单
                int screenWidth = ImageUtils.getScreenWidth(LMyPublishActivity.this);
                float density = ImageUtils.getDensity(getApplicationContext());
                int[] location = new int[2];  //获取点击位置相对于屏幕原点（左侧上沿）坐标
                v.getLocationOnScreen(location);
                //弹出发布菜单的popupwindow
                if (moreMenuWindow == null) {
                    View view = LayoutInflater.from(LMyPublishActivity.this).inflate(R.layout.item_set_published_windows, null);
                    moreMenuWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    moreMenuWindow.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
                    moreMenuWindow.setOutsideTouchable(true);
                    moreMenuWindow.setElevation(10f);
                }
                //检查popupWindow是否超过屏幕边，从而决定popupWindow显示方向
                int popupWindowHeight = (int) (72 * density) + v.getHeight(); //72dp + button的高度
                int screenHeight = ImageUtils.getScreenHeight(LMyPublishActivity.this);
                if ((location[1] + popupWindowHeight) > screenHeight) {
                    //反向
                    moreMenuWindow.setAnimationStyle(R.style.Popup_AnimationPreview);
                    moreMenuWindow.showAsDropDown(v, (int) (location[0] - screenWidth - (39 * density)), (int) (-15 * density) - popupWindowHeight);
                } else {
                    moreMenuWindow.setAnimationStyle(R.style.Popup_Animation);
                    moreMenuWindow.showAsDropDown(v, (int) (location[0] - screenWidth - (39 * density)), (int) (-15 * density));
                }
                //显示具体菜单
                showItemMenu(position);
            }
        });

        // judge true toggles the favour, favourzan telling whether it is not yet given; judge
        // false opens the reply box for a comment on the publish itself.
        adapter.setZanListener(new GroupTimelineAdapter2.OnZanClickListener() {
            @Override
            public void onZanClick(ImageView iamgeView, int position, boolean judge, boolean favourzan) {
                if (judge) {
                    LMyPublishActivity.this.onFavourClick(iamgeView, position, favourzan);
                } else {
                    String createUser = timelineItems.get(position).get("createUser").toString();
                    openReplyBox(position, "");
                }
            }
        });

        // Long-press on a comment passes its publish keys, id, text and users to showCommentMenu.
        adapter.setCommentLongListener(new GroupTimelineAdapter2.OnCommentLongClickListener() {
            @Override
            public void onCommentLongClick(View v, String groupName, String createUser, String commentId, String content, String fromUser, String toUser) {
                showCommentMenu(v, groupName, createUser, commentId, content, fromUser, toUser);//弹出评论菜单
            }
        });

        // Tapping a comment opens the reply box addressed to that comment's user.
        adapter.setCommentClickListener(new GroupTimelineAdapter2.OnCommentClickListener() {
            @Override
            public void onCommentClick(int position, String toUser) {
                openReplyBox(position, toUser);
            }
        });

        // Long-press on text greys the row and shows a copy popup at the last touch. The popup is
        // not focusable so scrolling still reaches the list. The quadrant of the touch against
        // half the screen picks the offset: right-half touches move left 100 dp and lower-half
        // touches move up 50 dp, e.g. 300 px and 150 px at density 3.
        adapter.setTextLongListener(new GroupTimelineAdapter2.OnTextLongClickListener() {
            @Override
            public void onTextLongClick(View rootView, final String content) {
                //背景置灰
                rootView.setBackgroundResource(R.color.l_grey_e7e7e7);

                final View view = LayoutInflater.from(LMyPublishActivity.this).inflate(R.layout.item_copy_layout, null);
                //FOCUS设为false，使滑动时本布局也滚动，Item布局的滑动事件可传递到listView的滑动事件中
                copyMenuWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                copyMenuWindow.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));

                copyMenuWindow.setOutsideTouchable(true);
                copyMenuWindow.setElevation(20.0f);

                //弹出位置
                int heightOffset = (int) (50 * density);
                int height = (int) MyApplication.screenHeight;
                int width = (int) MyApplication.screenWidth;
                if (touchY < height / 2 && touchX < width / 2) {
                    //屏幕左上
                    copyMenuWindow.setAnimationStyle(R.style.copy_popup_anim_top_left);
                    copyMenuWindow.showAtLocation(rootLayout, Gravity.START | Gravity.TOP
                            , touchX, touchY);
                } else if (touchY < height / 2 && touchX > width / 2) {
                    //屏幕右上
                    copyMenuWindow.setAnimationStyle(R.style.Popup_Animation);
                    copyMenuWindow.showAtLocation(rootLayout, Gravity.START | Gravity.TOP
                            , (int) (touchX - 100 * density), touchY);
                } else if (touchY > height / 2 && touchX < width / 2) {
                    //屏幕左下
                    copyMenuWindow.setAnimationStyle(R.style.Popup_AnimationPreviewLeft);
                    copyMenuWindow.showAtLocation(rootLayout, Gravity.START | Gravity.TOP
                            , touchX, touchY - heightOffset);
                } else if (touchY > height / 2 && touchX > width / 2) {
                    //屏幕右下
                    copyMenuWindow.setAnimationStyle(R.style.Popup_AnimationPreview);
                    copyMenuWindow.showAtLocation(rootLayout, Gravity.START | Gravity.TOP
                            , (int) (touchX - 100 * density), touchY - heightOffset);
                }

                // 设置菜单事件
                TextView MenuItemCopy = (TextView) view.findViewById(R.id.copy_tv);
                // Copies the full text, toasts, and dismisses the popup, which restores the row
                // background.
                MenuItemCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //复制
                        ClipboardManager cm = (ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(content);
                        //弹出已复制toast
                        ToastUtil.showToast(LMyPublishActivity.this, R.string.content_copied, Toast.LENGTH_SHORT);
                        copyMenuWindow.dismiss();
                    }
                });
                // Restores the white background whether the popup closes by copying or by an
                // outside touch.
                copyMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        rootView.setBackgroundResource(R.color.l_white);
                    }
                });
            }
        });
    }

    //评论的长按菜单
    private void showCommentMenu(View view, final String groupName, final String creator, String removeCommentID,
                                 final String content, final String removeCommentFromUser, final String removeReplyUser) {
        // Builds the comment long-press menu with copy, report and delete. Report is hidden for
        // the user's own comments; delete is shown only for the user's own comments or for
        // comments on the user's own publish. Delete posts the comment id on the executor; success
        // broadcasts the deletion and edits the list on the main thread, failure sends message 10.
        final View contentView = LayoutInflater.from(LMyPublishActivity.this).inflate(R.layout.l_layout_comment_menu, null);

        // The returned popup is kept so each menu action can dismiss it.
        copyPopup = PopupHelper.show(this, view, contentView, userName,
                creator, removeCommentFromUser, false);

        //复制
        TextView MenuItemCopy = (TextView) contentView.findViewById(R.id.copy_tv);

        MenuItemCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //复制
                android.text.ClipboardManager cm = (android.text.ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);
                cm.setText(content);
                //弹出已复制toast
                ToastUtil.showToast(LMyPublishActivity.this, R.string.content_copied, Toast.LENGTH_SHORT);
                copyPopup.dismiss();
            }
        });

        TextView MenuItemReport = (TextView) contentView.findViewById(R.id.tv_report);
        if (removeCommentFromUser.equals(userName))
            MenuItemReport.setVisibility(View.GONE);

        MenuItemReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copyPopup.dismiss();
                // Kept for onActivityResult, which submits the complaint when UComplainActivity
                // returns under request code 2.
                reportedId = removeCommentID;
                Intent appeal = new Intent(LMyPublishActivity.this, UComplainActivity.class).putExtra("activity_type", "activity_report");
                startActivityForResult(appeal, 2);
            }
        });

        //删除
        TextView MenuItemDelete = (TextView) contentView.findViewById(R.id.delete_tv);
        // 自己的评论或自己发布的时间线才显示删除选项
        if (!removeCommentFromUser.equals(userName) && !creator.equals(userName))
            MenuItemDelete.setVisibility(View.GONE);
        else {
            MenuItemDelete.setVisibility(View.VISIBLE);
            MenuItemDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //删除评论
                    loadingDialog = new LoadingDialog2(LMyPublishActivity.this, "正在删除");
                    loadingDialog.show();

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String url = ApiUrls.getFallbackUrl("loganalysis/comment/delComment");
                            OrderedStringMap params = new OrderedStringMap();
                            params.putEntry("id", removeCommentID);

                            HttpPoster poster = new HttpPoster();
                            String result = poster.post(url, params);
                            if (!result.equals("networkError")) {
                                // The broadcast carries type_delete_comment with the comment id,
                                // which handleTimelineUpdate in other screens uses to find the
                                // comment.
                                TimelineBroadcaster.sendTimelineUpdate(LMyPublishActivity.this,
                                        userName, userNickname, "", removeReplyUser, "",
                                        groupName, creator, "", content,
                                        removeCommentID, DateFormatter.now(), "type_delete_comment");

                                // The list bound to the adapter is changed on the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                // Every item with the same groupName and creator is scanned, and
                                // within each the first comment with the deleted id is removed and
                                // commentCount lowered by one; e.g. a count of 4 becomes 3.
                                for (int j = 0; j < timelineItems.size(); j++) {
                                    String itemGroupName = timelineItems.get(j).get("groupName").toString();
                                    String createUser = timelineItems.get(j).get("createUser").toString();
                                    if (itemGroupName.equals(groupName) && createUser.equals(creator)) {
                                        Object obj = timelineItems.get(j).get("comment");
                                        if (obj != null) {
                                            List<Map> comments = (List<Map>) obj;
                                            if (comments.size() != 0) {
                                                for (int k = 0; k < comments.size(); k++) {
                                                    String commentID = comments.get(k).get("id").toString();
                                                    if (commentID.equals(removeCommentID)) {
                                                        comments.remove(k);

                                                        int commentCount = MapUtil.getInt(timelineItems.get(j), "commentCount", 0);
                                                        // 自减1
                                                        commentCount--;
                                                        timelineItems.get(j).put("commentCount", commentCount);

                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // dispatchMessage runs handleMessage at once on this thread
                                // instead of queueing, so onDeleteDone follows the list change
                                // directly.
                                handler.dispatchMessage(Message.obtain(handler, 11));
                                    }
                                });
                            } else {
                                handler.sendEmptyMessage(10);
                            }
                        }
                    });
                    // The menu closes as soon as the request is queued; the loading dialog covers
                    // the wait.
                    copyPopup.dismiss();
                }
            });
        }
    }

    /**
     * Opens the reply bar for the publish at position; an empty replyUser means a comment on the
     * publish, otherwise a reply shown with the user's display name in the hint. The send and
     * emoji listeners are set again on each call and capture this position and user.
     */
    private void openReplyBox(int position, String replyUser) {
        replyBottomLayout.setVisibility(View.VISIBLE);
        String replyNick = "";
        if (!replyUser.equals("")) {
            replyNick = getReplyTarget(position, replyUser);
            replyEditText.setHint("回复" + replyNick + ":");
        } else
            replyEditText.setHint("");
        replyEditText.requestFocus();
        UiTool.showKeyboard(this, replyEditText);
        final String replyTarget = replyNick;
        sendReplyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String fromEditText = replyEditText.getText().toString();
                // Blank or whitespace-only input is ignored without feedback.
                if (fromEditText.trim().equals("")) {
                    return;
                }
                final String result = MessageCodec.normalizeWhitespace(fromEditText);
                // Length is checked after whitespace normalization; e.g. 1001 characters show the
                // limit dialog and nothing is sent, 1000 are accepted.
                if (result.length() > 1000) {
                    new LoadingDialog(LMyPublishActivity.this,
                            getResources().getString(R.string.max_input_length_exceeded),
                            getResources().getString(R.string.ok),
                            null).show();
                    return;
                }
                loadingDialog = new LoadingDialog2(LMyPublishActivity.this, "发送中");
                loadingDialog.show();
                // Item fields are read on the main thread before the request is queued, so the
                // worker never reads timelineItems for them.
                final String createUser = timelineItems.get(position).get("createUser").toString();
                final String groupName = timelineItems.get(position).get("groupName").toString();
                final String groupId = String.valueOf(MapUtil.getInt(timelineItems.get(position), "id", 0));
                List<String> pictureList = new ArrayList<>();
                Object obj = timelineItems.get(position).get("pictureList");
                if (obj != null)
                    pictureList = (List<String>) obj;

                // The first picture, or empty, is sent along with the comment broadcast.
                if (pictureList.size() != 0)
                    pictureUrl = pictureList.get(0);
                else
                    pictureUrl = "";
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The text is URL-encoded once; this encoded form is what the server
                        // receives and what is stored and broadcast locally.
                        final String content = MessageCodec.urlEncode(result);
                        final String url = ApiUrls.getFallbackUrl("loganalysis/comment/addComment");
                        final com.loopj.android.http.RequestParams params = new RequestParams();
                        params.put("fromUser", userName);
                        params.put("toUser", replyUser);
                        params.put("groupname", groupName);
                        params.put("creator", createUser);
                        params.put("content", content);
                        params.put("groupId", groupId);
                        AuthHttpClient httpClient = new AuthHttpClient();
                        httpClient.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                                super.onSuccess(i, headers, responseBody);
                                String newCommentResult = new String(responseBody);
                                String newCommentId;
                                String newCommentDateTime;
                                // The server reply must carry id and datetime; if it cannot be
                                // parsed, no local comment is added and message 10 reports the failure.
                                try {
                                    Map rm = new Gson().fromJson(newCommentResult, Map.class);
                                    newCommentId = rm.get("id").toString();
                                    newCommentDateTime = rm.get("datetime").toString();
                                } catch (Exception e) {
                                    handler.sendEmptyMessage(10);
                                    return;
                                }
                                // A missing comment list is created and put back, then
                                // commentCount is read and increased by one; e.g. 2 becomes 3.
                                List<Map> comment = (List<Map>) timelineItems.get(position).get("comment");
                                if (comment == null) comment = new ArrayList<>();
                                Map map = new HashMap();
                                map.put("fromUser", userName);
                                map.put("toUser", replyUser);
                                map.put("content", content);
                                map.put("id", newCommentId);
                                map.put("datetime", newCommentDateTime);
                                //添加新评论
                                comment.add(map);
                                timelineItems.get(position).put("comment", comment);

                                int commentCount = MapUtil.getInt(timelineItems.get(position), "commentCount", 0);
                                // 自增1
                                commentCount++;
                                timelineItems.get(position).put("commentCount", commentCount);

                                // Broadcasts the new comment with the id and time the server
                                // returned, so other screens can add it.
                                TimelineBroadcaster.sendTimelineUpdate(LMyPublishActivity.this,
                                        userName, userNickname, vipLevel, replyUser, replyTarget,
                                        groupName, createUser, pictureUrl, content,
                                        newCommentId, newCommentDateTime, "type_comment");

                                handler.sendEmptyMessage(9);
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                                super.onFailure(i, headers, responseBody, error);
                                handler.sendEmptyMessage(10);
                            }
                        });
                    }
                });
            }
        });

        // Toggles between emoji grid and keyboard. Opening the grid first sets adjust-nothing so
        // hiding the keyboard does not resize the window, then shows the grid at keyboard height.
        // Going back shows the keyboard and hides the grid 100 ms later via message 12.
        final ImageView emoji = (ImageView) findViewById(R.id.emoji_iv);
        emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emotionPanelHidden) {
                    //如果底部表情布局未显示，则隐藏软键盘显示表情布局
                    emoji.setImageResource(R.drawable.u_chat_bot_keybroad_selector);
                    emotionPanelHidden = false;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    UiTool.hideKeyboard(LMyPublishActivity.this);
                    showEmotionGrid();
                    replyEditText.setFocusable(true);
                    replyEditText.setFocusableInTouchMode(true);
                    replyEditText.requestFocus();
                } else {
                    //显示软键盘，稍后隐藏表情布局
                    emoji.setImageResource(R.drawable.u_chat_bot_emotion_selector);
                    emotionPanelHidden = true;
                    UiTool.showKeyboard(LMyPublishActivity.this, replyEditText);
                    handler.sendEmptyMessageDelayed(12, 100);
                }
            }
        });
    }


    /**
     * Chooses the name shown in the reply hint. If the friend database gives a name different from
     * the account, that is used; otherwise the first comment on the item from that user supplies
     * fromNick; with no such comment, or on any exception such as a missing comment list, the raw
     * account is returned. E.g. a non-friend whose comment has fromNick nick1 gives nick1.
     */
    private String getReplyTarget(int position, String replyUser) {
        try {
            String replyUserNick = friendDao.getDisplayName(replyUser);
            if (!replyUserNick.equals(replyUser))
                return replyUserNick;
            else {
                List<Map> comments;
                comments = (List<Map>)
                        timelineItems.get(position).get("comment");
                int j;
                for (j = 0; j < comments.size(); j++) {
                    String fromUser = comments.get(j).get("fromUser").toString();
                    if (fromUser.equals(replyUser)) {
                        replyUserNick = comments.get(j).get("fromNick").toString();
                        break;
                    }
                }
                if (j == comments.size())
                    replyUserNick = replyUser;
                return replyUserNick;
            }
        } catch (Exception e) {
            return replyUser;
        }
    }
    /*
* 显示表情布局
* */
    private void showEmotionGrid() {
        // Height comes from inputHeight so the grid fills the space the keyboard leaves.
        emotionGrid.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emotionGrid.getLayoutParams();
        layoutParams.height = inputHeight;
        emotionGrid.setLayoutParams(layoutParams);
    }


    /**
     * favourzan true adds a favour: the favouring flag stops a second tap until the request ends,
     * and success broadcasts type_zan and sends message 7. favourzan false first asks for
     * confirmation, then removes the favour, broadcasting type_cancel_zan and sending message 8 on
     * success. The local list is only changed after the server answers.
     */
    private void onFavourClick(final ImageView view, final int position, boolean favourzan) {
        final String groupName = timelineItems.get(position).get("groupName").toString();
        final String createUser = timelineItems.get(position).get("createUser").toString();
        final String groupId = String.valueOf(MapUtil.getInt(timelineItems.get(position), "id", 0));
        List<String> pictureList = new ArrayList<>();
        Object obj = timelineItems.get(position).get("pictureList");
        if (obj != null)
            pictureList = (List<String>) obj;

        // The first picture of the item, or empty, goes out with the favour broadcast.
        if (pictureList.size() != 0)
            pictureUrl = pictureList.get(0);
        else
            pictureUrl = "";

        if (favourzan) {//判断是否已经赞过，true表示未赞过，false表示已赞过
            if (favouring) {
                return;
            } else {
                favouring = true;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getFallbackUrl("loganalysis/favour/addFavour");
                    OrderedStringMap params = new OrderedStringMap();
                    params.putEntry("userName", userName);
                    params.putEntry("groupname", groupName);
                    params.putEntry("creator", createUser);
                    params.putEntry("groupId", groupId);
                    String result;
                    HttpPoster poster = new HttpPoster();
                    result = poster.post(url, params);
                    if (result.equals("networkError")) {
                        // Only a network error clears the flag here; on success updateFavourState
                        // clears it.
                        favouring = false;
                    } else {
                        TimelineBroadcaster.sendTimelineUpdate(LMyPublishActivity.this,
                                userName, userNickname, vipLevel, createUser, "",
                                groupName, createUser, pictureUrl, "", "", DateFormatter.now(), "type_zan");
                        // arg1 carries the position and obj the icon, read back in MainHandler
                        // case 7.
                        handler.sendMessage(Message.obtain(handler, 7, position, 0, view));
                    }
                }
            });
        } else {
            //取消赞
            MessageDialog cancelFavourDialog = new MessageDialog(LMyPublishActivity.this,
                    R.style.DialogStyle2, getString(R.string.dialog_cancel_favour),
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean ok) {
                            if (ok) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = ApiUrls.getFallbackUrl("loganalysis/favour/delFavour");
                                        OrderedStringMap params = new OrderedStringMap();
                                        params.putEntry("userName", userName);
                                        params.putEntry("groupname", groupName);
                                        params.putEntry("creator", createUser);
                                        HttpPoster httpPoster = new HttpPoster();
                                        String result = httpPoster.post(url, params);
                                        // A network error on removal ends silently; the dialog is
                                        // already closed.
                                        if (!result.equals("networkError")) {
                                            TimelineBroadcaster.sendTimelineUpdate(
                                                    LMyPublishActivity.this, userName, userNickname, "", createUser, "",
                                                    groupName, createUser, "", "", "", DateFormatter.now(), "type_cancel_zan");
                                            //finished deleting
                                            handler.sendMessage(Message.obtain(handler, 8, position, 0, view));
                                        }
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    }, R.layout.dialog_theme_default);
            cancelFavourDialog.setCancelText(getString(R.string.dialog_cancel));
            cancelFavourDialog.show();
        }
    }

    /*
* 取消赞或点赞后更新赞列表
* */
    private void updateFavourState(boolean flag, ImageView view, int position) {
        // Applies the favour change locally after the server accepted it. Removing finds the first
        // favour entry with the signed-in account, drops it, lowers the count and sets favourFlag
        // to N; with no entry the count stays. Adding appends the user and sets Y. The count is
        // written back as text: e.g. 4 becomes "5" after adding.
        List<Map> favoursPeople = new ArrayList<>();
        //把该item中赞数量取出来，然后修改完后放到HashMap中
        Map item = timelineItems.get(position);
        int favourCount = MapUtil.getInt(item, "favoursCount", 0);
        Object obj = timelineItems.get(position).get("favours");
        if (obj != null)
            favoursPeople = (List<Map>) obj;
        if (!flag) {
            int j;
            for (j = 0; j < favoursPeople.size(); j++) {
                String favourUser = favoursPeople.get(j).get("userName").toString();
                if (favourUser.equals(userName)) {
                    //点击取消赞，将自己名字删除
                    favoursPeople.remove(j);
                    // 减少赞总数
                    favourCount--;
                    //当前用户对本条item点击了取消赞，修改成未赞
                    item.put("favourFlag", "N");
                    break;
                }
            }
        } else {
            Map newFavour = new HashMap();
            newFavour.put("userName", userName);
            newFavour.put("nickName", userNickname);
            favoursPeople.add(newFavour);
            // 增加赞总数
            favourCount++;
            //当前用户对本条item点击了赞，更改该条item赞标志
            item.put("favourFlag", "Y");
        }
        // 更新到对象中
        item.put("favoursCount", String.valueOf(favourCount));
        timelineItems.get(position).put("favours", favoursPeople);
        adapter.notifyDataSetChanged();
        // Cleared last, after the list is redrawn, so a new favour tap is accepted only once this
        // update is done.
        favouring = false;
    }
    /*
* 删除评论后刷新
* */
    private void onDeleteDone() {
        // Handles message 11 after a comment was removed from timelineItems.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        adapter.notifyDataSetChanged();
    }
    /*
* 完成发送操作
* */
    private void onCommentSent() {
        // Handles message 9: the new comment is already in timelineItems, so redraw, clear the
        // input and close the panel.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        adapter.notifyDataSetChanged();
        replyEditText.setText("");
        hideReplyPanel();
    }
    /**
     * 监听屏幕被点击的时候。收起软键盘
     * 在 listview 上弹出软键盘，点击列表的时候收起软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch updates touchX and touchY for the copy popup. When the reply bar is visible
        // and the raw y of the touch is above the bar's top, the panel and keyboard are closed.
        // The event is always passed on, so the tap still reaches the list.
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        if (replyBottomLayout != null) {
            if (replyBottomLayout.getVisibility() == View.VISIBLE) {
                int[] location = new int[2];
                //获取其在窗口中的坐标
                replyBottomLayout.getLocationInWindow(location);
                int top = location[1];  //取y轴坐标
                if (top > ev.getRawY()) {//点击位置在底部回复框之上
                    hideReplyPanel();
                    // 点击了键盘之上的事件，收起键盘
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(
                                getWindow().getDecorView().getWindowToken(), 0);
                    }

                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    /*
* 隐藏底部回复框和软键盘
* */
    private void hideReplyPanel() {
        // Resets the emoji button to its emotion icon and emotionPanelHidden to true, so the next
        // open starts from the keyboard state.
        ImageView emoji = (ImageView) findViewById(R.id.emoji_iv);
        emoji.setImageResource(R.drawable.u_chat_bot_emotion_selector);
        emotionPanelHidden = true;
        replyBottomLayout.setVisibility(View.GONE);
        emotionGrid.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        UiTool.hideKeyboard(this);
    }

    /*点击时间线条目的按钮，弹出菜单处理
    *
    * */
    private void showItemMenu(final int position) {
        // Rewires the reused more menu for this position; the buttons are set on every open, so
        // each tap acts on the item that opened the menu. Editing opens LEditComPublishActivity
        // for a joint publish, whose jointPublish value is Y, and LCreateGroupInfo2Activity
        // otherwise.
        final View contentView = moreMenuWindow.getContentView();
        if (contentView == null) return;

        //互联设置
        TextView setConnect = (TextView) contentView.findViewById(R.id.set_connect_tv);
        // The connect entry is always hidden in this screen.
        setConnect.setVisibility(View.GONE);
        //修改发布
        TextView editPublish = (TextView) contentView.findViewById(R.id.edit_publish_tv);
        editPublish.setBackgroundResource(R.drawable.l_top_redius_selector);
        editPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timelineItems.get(position).get("jointPublish").toString().equals("Y")) {
                    //联合发布处理
                    String creator = timelineItems.get(position).get("createUser").toString();
                    String groupName = timelineItems.get(position).get("groupName").toString();
                    LEditComPublishActivity.start(LMyPublishActivity.this, 3, creator, groupName);
                } else {
                    //普通发布处理
                    ArrayList<String> pictureUrls = new ArrayList<>();
                    Object pictures = timelineItems.get(position).get("pictureList");
                    // pictureUrls is a fresh list filled from the item, so the list handed on is
                    // separate from the item's own.
                    if (pictures != null) pictureUrls.addAll((List<String>) pictures);
                    clickedPosition = position;
                    Map item = timelineItems.get(position);
                    String goPrintURL = timelineItems.get(position).get("qrContent").toString();
                    LCreateGroupInfo2Activity.Companion.startWithGroup(
                            LMyPublishActivity.this, 0,
                            item, goPrintURL, pictureUrls);
                }
                moreMenuWindow.dismiss();
            }
        });
        //删除
        TextView delPublish = (TextView) contentView.findViewById(R.id.delete_tv);
        // Deletion asks for confirmation first; only a confirmed dialog calls cancelPublish, and
        // both dialog and menu close either way.
        delPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出询问是否删除
                final MessageDialog messageDialog = new MessageDialog(LMyPublishActivity.this, R.style.DialogStyle2, "发布被删除后，时空线中不再显示，该印集依然存在，确定删除该发布吗？",
                        new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean ok) {
                                if (ok) {
                                    //发送给服务器，让服务器知道发布被删除
                                    cancelPublish(position);
                                }
                                dialog.dismiss();
                                moreMenuWindow.dismiss();
                            }
                        }, R.layout.dialog_theme_default);
                messageDialog.show();
            }
        });
    }
    /*删除发布
    *
    * */
    private void cancelPublish(final int position) {
        // The item is read when the delete is confirmed; its index is looked up again on success.
        final Map item = timelineItems.get(position);
        // Only a reply of exactly OK removes the item; a network error sends message 0, which also
        // ends any pull indicator, and any other reply leaves the list unchanged.
        final String createUser = item.get("createUser").toString();
        final String groupName = item.get("groupName").toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = ApiUrls.getMainUrl("cancelPublishGroup");
                OrderedStringMap params = new OrderedStringMap();
                params.putEntry("userName", createUser);
                params.putEntry("groupName", groupName);

                HttpPoster poster = new HttpPoster();
                String result = poster.post(url, params);
                if (result.equals("networkError")) {
                    handler.sendEmptyMessage(0);
                } else {
                    if (result.equals("OK")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // indexOf compares with equals, which for maps compares entries,
                                // so it finds the first item with the same contents; -1 means no
                                // such item is in the list any more, e.g. after a refresh cleared
                                // it.
                                int index = timelineItems.indexOf(item);
                                if (index != -1)
                                    handler.dispatchMessage(Message.obtain(handler, 4, Integer.valueOf(index)));
                            }
                        });
                    }//else发送失败,不予处理
                }

            }
        });
    }
    /*
* 初始化好友数据库、线程和 Handler
* */
    private void initServices() {
        // Must run before any fetch, since every network call goes through executor and reports
        // through handler.
        friendDao = new FriendDbHelper(this);
        // single worker thread for network requests
        executor = Executors.newSingleThreadExecutor();
        // create a handler for sending messages to main thread
        handler = new MainHandler(this);
    }

    /**
     * Loads the signed-in user, screen density, keyboard height, the unread count and the viewed
     * user. With no publishUsername extra the user's own map goes into friendInfoList and the
     * commitment icon is shown. Otherwise the header shows the friend's display name, the own
     * nickname when the extra names the signed-in user, or the raw account.
     */
    private void initData() {
        // 持久化
        dbHelper = new FriendsReleaseDbHelper(this, "atimespace_friends_release", null, 1);

        SharedPreferences sp = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = sp.getString("userName", "");
        userNickname = sp.getString("userNameOther", "");
        vipLevel=String.valueOf(AppPrefs.getUserIntProperty(this, "userVIPLevel"));
        Map userMap = new HashMap();
        //获取本地用户信息并放入map中
        userMap.put("friendAccount", userName);
        userMap.put("friendNickname", userNickname);
        userMap.put("friendRemarks", "");

        //获取density
        density = ImageUtils.getDensity(this);

        //获取软件盘预估高度
        SharedPreferences inputSettings = getSharedPreferences("at.inputSetting", Context.MODE_PRIVATE);
        // Without a stored value the keyboard is estimated at 3/8 of the screen: a 1920 px screen
        // gives 720 px.
        inputHeight = inputSettings.getInt("inputHeight", UiTool.screenHeight(getApplicationContext()) * 3 / 8);

        //获取未读消息条目
        timelineCache = new TimeLineDbHelper(this, "atimespace_timeline", null, 2);
        List<Map> m = null;
        m=timelineCache.queryMsgs();
        newMsgCount =m.size();
        if(m.size()!=0) {
            newMsgFromUser = m.get(0).get("fromUser").toString();
        }

        //获取前一个activity的发布者信息，有则显示，无则将自己的信息显示
        Intent intent =getIntent();
        publishUserName = intent.getStringExtra("publishUsername");
        if(publishUserName == null) {
            friendInfoList.add(userMap);
            commitmentImage.setVisibility(View.VISIBLE);
        }else{
            FriendDbHelper friendDbHelper = new FriendDbHelper(this);
            List<Map> l = friendDbHelper.getFriendInfo(publishUserName);
            // A non-empty result means the account is in the friend database; its first row
            // supplies the name.
            if(l.size() != 0) {//列表不为空，则说明该发布者是好友
                friendInfoList.add(l.get(0));
                friendNameTextView.setText(getFriendDisplayName());
            }else{  //说明不是好友
                if(publishUserName.equals(userName)) //如果该用户是本人。直接显示自己的昵称
                    friendNameTextView.setText(sp.getString("userNameOther", ""));
                else //不是好友，则只显示职信号
                    friendNameTextView.setText(publishUserName);
            }
        }
    }

    /**
     * 获取好友显示名称，优先级 备注 > 昵称 > 职信号
     *
     * @return 好友显示名称
     */
    private String getFriendDisplayName() {
        // Needs a non-empty friendInfoList whose first entry has all three keys; an empty remark
        // falls back to the nickname and an empty nickname to the account.
        String displayName = friendInfoList.get(0).get("friendRemarks").toString();
        if (displayName.equals(""))
        {
            displayName = friendInfoList.get(0).get("friendNickname").toString();
            if (displayName.equals(""))
                displayName = friendInfoList.get(0).get("friendAccount").toString();
        }
        return displayName;
    }

    /**
     * Finds every view used by the class and fills the emoji grid; it must run before any method
     * that touches these fields.
     */
    private void bindViews() {
        RelativeLayout backBar = (RelativeLayout) findViewById(R.id.back_rl);
        rootLayout = (RelativeLayout) findViewById(R.id.root_rl);
        listView = (LXListView) findViewById(R.id.listView);
        emptyLine = (LinearLayout) findViewById(R.id.timeline_empty_line);
        friendNameTextView = (TextView) findViewById(R.id.name_tv);
        commitmentImage = (ImageView) findViewById(R.id.commitment_iv);
        progressBar = (android.widget.ProgressBar) findViewById(R.id.progressBar);
        replyBottomLayout = findViewById(R.id.reply_bottom_rl);
        replyEditText = findViewById(R.id.reply_et);
        sendReplyView = findViewById(R.id.send_reply_tv);
        emotionGrid = findViewById(R.id.emotion_gv);
        newMsgBar = (RelativeLayout) findViewById(R.id.new_msg_rl);
        newMsgLine = (LinearLayout) findViewById(R.id.new_msg_line);
        friendHeadImage = (ImageView) findViewById(R.id.friendHead_iv);
        newMsgTextView = (TextView) findViewById(R.id.message_tv);

        // 初始化表情
        List<EmojiItem> emotions = EmotionLoader.loadEmotions(this);
        EmojiAdapter emotionGridAdapter = new EmojiAdapter(this, emotions);
        emotionGrid.setAdapter(emotionGridAdapter);
        emotionGrid.setOnItemClickListener(this::onEmojiClick);
    }

    /**
     * The EmojiItem is read from the tag of the cell's image view.
     */
    private void onEmojiClick(AdapterView parent, View view, int position, long id) {
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_emoji);
        EmojiItem emoji = (EmojiItem) imageView.getTag();
        insertEmoji(emoji);
    }

    /**
     * Looks up the drawable by the emoji's resource name through reflection on R.drawable, sizes
     * it to the text size plus a third in both directions (e.g. 42 px text gives 56 px), and
     * inserts the emoji's text at the cursor with that image laid over it. The sent text therefore
     * contains the emoji's text form. Any failure, such as an unknown name, is printed and nothing
     * is inserted.
     */
    private void insertEmoji(EmojiItem emoji) {
        int index = replyEditText.getSelectionStart(); //获取光标所在位置
        Field field = null;
        try {
            field = R.drawable.class.getDeclaredField(emoji.getResourceName());

            int resourceId = field.getInt(R.drawable.class);

            Drawable drawable = getResources().getDrawable(resourceId);
            int emojiSize = (int) replyEditText.getTextSize();
            if (drawable != null) {
                drawable.setBounds(0, 0, emojiSize / 3 + emojiSize,
                        emojiSize + emojiSize / 3);
            }

            String emojiContent = emoji.getText();
            SpannableString spannableString = new SpannableString(emojiContent);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            spannableString.setSpan(span, 0, emojiContent.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            replyEditText.getText().insert(index, spannableString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set light status bar and layout flags [Level 21]
     */
    private void setStatusBarFlags() {
        // The flags ask for dark status bar icons and let the layout extend under the status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * handle click event of back button
     *
     * @param view the back button
     */
    public void onClickBack(View view) {
        // Same as the system back action.
        super.onBackPressed();
    }

    /**
     * Ends the indicator that matches the current mode: the refresh indicator while refreshing,
     * the load-more indicator otherwise.
     */
    private void stopLoading() {
        if(refreshing)
            listView.stopRefresh(0);
        else
            listView.stopLoadMore();
    }

    /**
     * The empty cache entry written here makes loadCachedTimeline show the progress bar next time.
     */
    private void showEmptyState() {
        // An empty first page shows the empty view; an empty later page only toasts. Only on the
        // first page is the cached copy of the viewed timeline cleared.
        if(refreshing) {
            emptyLine.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(LMyPublishActivity.this,
                    R.string.timeline_is_empty,
                    Toast.LENGTH_SHORT).show();
        }
        // clean this timeline cache
        if (refreshing)
            saveCache(publishUserName != null ? publishUserName : userName, "");
    }

    /**
     * Opens LReplyMessageActivity without the isUnreadMsg extra, unlike the new message bar.
     */
    public void onClickCommitment(View view) {
        Intent intent = new Intent(this, LReplyMessageActivity.class);
        startActivity(intent);
    }

    /**
     * Requests the signed-in user's own timeline from the first page, then on the main thread
     * replaces timelineItems, moves the cursor to the last item and sends message 5 to redraw and
     * scroll to the top. An empty reply leaves the list unchanged, and neither the cache nor the
     * refreshing and loading flags are touched. pageNumber ends at 2, as after a normal first
     * page.
     */
    private void refreshTimeline(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OrderedStringMap params = new OrderedStringMap();
                String url = ApiUrls.getFallbackUrl("loganalysis/getMyTimeLine");
                params.putEntry("userName", userName);
                params.putEntry("lastId", "");
                params.putEntry("lastPublishTime", "");

                HttpPoster poster = new HttpPoster();
                String result = poster.post(url, params);
                if (result.equals("networkError")) {
                    handler.sendEmptyMessage(0);
                } else {
                    // The list bound to the adapter and the paging fields are changed on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                    pageNumber = 1;
                    List<Map> data = new Gson().fromJson(result, List.class);
                    if (data.size() == 0) //如果分页加载无数据，表示已经全部加载，直接返回
                        return;

                    timelineItems.clear();
                    timelineItems.addAll(data);

                    // 更新分页信息
                    pageNumber++;
                    Map lastTimelineItem = data.get(data.size() - 1);
                    lastId = String.valueOf(MapUtil.getInt(lastTimelineItem, "id", 0));
                    Date lastPublishDate = MapUtil.getDate(lastTimelineItem, "publishTime", new Date());
                    lastPublishTime = DateFormatter.format(lastPublishDate);

                    handler.dispatchMessage(Message.obtain(handler, 5));
                        }
                    });
                }
            }
        });
    }

    /**
     * Request codes 0 and 3 with RESULT_OK reload the timeline; 2 submits a complaint using the
     * ids returned by UComplainActivity; 1 copies favours and comments returned for one item back
     * into it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==0&&resultCode==RESULT_OK){
            refreshTimeline();
        }else if (requestCode==3&&resultCode==RESULT_OK){
            refreshTimeline();
        }else if (requestCode==2&&resultCode==RESULT_OK){
            // Both extras are parsed as integers and stored before submitComplaint reads them on
            // the worker thread.
            replyTimelineId=Integer.parseInt(data.getStringExtra("ctId"));
            replyCommentId=Integer.parseInt(data.getStringExtra("cdId"));
            submitComplaintAsync();
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Gson gson = new Gson();
            String favoursPeopleListJson = data.getStringExtra("zanPeopleList");
            String commentListJson = data.getStringExtra("replyList");
            String commentCount = data.getStringExtra("commentCount");
            String favoursCount = data.getStringExtra("favoursCount");
            String favourFlag = data.getStringExtra("favourFlag");
            List<Map> favoursPeopleList = new ArrayList<>();
            List<Map> commentList = new ArrayList<>();
            // An empty JSON string leaves an empty list, so the item ends with no favours or
            // comments rather than its old ones.
            if (!favoursPeopleListJson.equals("")) {
                favoursPeopleList = gson.fromJson(favoursPeopleListJson, List.class);
            }
            if (!commentListJson.equals("")) {
                commentList = gson.fromJson(commentListJson, List.class);
            }
            //把该item更改赞和评论，然后刷新position对应的item
            int changePosition = data.getIntExtra("position", -1);
            // A result without a position changes nothing.
            if (changePosition == -1) return;
            timelineItems.get(changePosition).put("comment", commentList);
            timelineItems.get(changePosition).put("favours", favoursPeopleList);
            timelineItems.get(changePosition).put("favourFlag", favourFlag);
            timelineItems.get(changePosition).put("favoursCount", favoursCount);
            timelineItems.get(changePosition).put("commentCount", commentCount);
            //刷新列表
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the complaint request on the worker thread; the outcome comes back as message 13 or 14.
     */
    private void submitComplaintAsync() {
        executor.execute(this::submitComplaint);
    }

    /**
     * Builds a complaint for the comment stored in reportedId with type 1, the signed-in user and
     * the two ids from the complaint screen; ComplainRequests reports success with message 13 and
     * failure with message 14, which show a toast.
     */
    private void submitComplaint() {
        ComplainItem item = new ComplainItem();
        item.setCommentId(reportedId);
        item.setType(1);
        item.setUserName(userName);
        item.setCdId(replyCommentId);
        item.setCtId(replyTimelineId);
        ComplainRequests.submitComplain(item, handler, 13, 14);
    }

    /**
     * A touch scroll or fling tells the adapter to show expanded content; the idle state leaves
     * that setting as it is.
     */
    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            switch (i) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setShowExpanded(true);
                    break;
                case SCROLL_STATE_FLING:
                    adapter.setShowExpanded(true);
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * Lets the adapter save and restore the list position around its own changes.
     */
    class ScrollPositionCallback implements GroupTimelineAdapter2.ExpandStateStore {

        /**
         * Returns the first visible position and the pixel top of its row, e.g. {5, -120} when row
         * 5 is scrolled 120 px up; with no rows it returns {0, 0}.
         */
        @Override
        public int[] getScrollPosition() {
            View view = listView.getChildAt(0);
            if (view == null) {
                return new int[2];
            }

            int top = view.getTop();
            return new int[] {listView.getFirstVisiblePosition(), top};
        }

        /**
         * Restores a position from getScrollPosition by putting row pos[0] at offset pos[1] from
         * the top.
         */
        @Override
        public void saveScrollPosition(int[] pos) {
            listView.setSelectionFromTop(pos[0], pos[1]);
        }
    }
}
