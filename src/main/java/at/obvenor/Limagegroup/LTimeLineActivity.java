/*
 * Shows group timeline posts and handles the actions on them: favouring, commenting and replying
 * with emoji, deleting, copying and reporting comments, and an unread-message bar. onCreate builds
 * the views, reads preferences, creates the executor and handler, then queues the paged timeline
 * request and the friends card request; each answer lands in MessageHandler, which updates
 * timelineList or friendsList and refreshes the views. The user's own actions change timelineList
 * first and then broadcast a timeline update. Updates from other users arrive through the receiver
 * and are merged by matching groupName and createUser. The receiver, executor and handler are
 * released in onDestroy.
 */
package at.obvenor.Limagegroup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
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
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.DebugLog;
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
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.timeline.GroupTimelineAdapter2;
import at.obvenor.timeline.PublishCardPagerAdapter;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.ucomplain.ComplainItem;
import at.obvenor.ucomplain.ComplainRequests;
import at.obvenor.ucomplain.UComplainActivity;
import at.obvenor.util.BitmapUtils;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * Shows the timeline of group posts in one of two modes kept in the "picCache" preferences:
 * "timelineTra" as a pull-to-refresh list and "timelineCard" as a card pager over friendsList.
 * Every network call is queued on the single-thread executor, and each result comes back to the
 * main thread through MessageHandler, keyed by message.what.
 */
public class LTimeLineActivity extends UBaseActivity {

    /**
     * Tasks queued here run one at a time, in the order they were submitted, so a task that blocks
     * (the 200 ms sleep in loadHeadBlur) delays every request queued behind it.
     */
    private ExecutorService executor;
    /**
     * Created in initExecutorAndHandler and cleared in onDestroy, so messages that arrive after
     * the activity is gone are ignored.
     */
    private MessageHandler handler;
    private ViewPager viewPager;
    private PublishCardPagerAdapter pagerAdapter;
    private SharedPreferences prefs;
    private TimeLineDbHelper cacheHelper;
    /**
     * Bottom bar holding the reply input. dispatchTouchEvent checks whether it is visible so that
     * a touch above it can close it.
     */
    private RelativeLayout replyLayout;
    private EditText replyInput;
    private TextView sendButton;
    /**
     * Kept as a field so the click listeners in showCommentMenu can dismiss the menu they were
     * attached to.
     */
    private PopupWindow commentMenu;
    private LoadingDialog2 loadingDialog;
    private GridView emojiGrid;
    /**
     * Height in pixels given to the emoji grid so it fills the space the keyboard used. The
     * default is 3/8 of the screen height, for example 1920 * 3 / 8 = 720 px.
     */
    private int inputHeight;
    private RelativeLayout newMsgLayout;
    private LinearLayout newMsgBar;
    private ImageView unreadAvatar;
    private TextView unreadText;
    /**
     * Comment id saved when Report is chosen, then read back by submitComplaint after
     * UComplainActivity returns with request code 2.
     */
    private String reportTargetId;
    /**
     * Type and detail ids parsed from the complaint screen's result strings in onActivityResult.
     */
    private int complainTypeId;
    private int complainDetailId;
    private PopupWindow copyPopup;
    LinearLayout backgroundLayout;
    ImageView backgroundMask;
    ImageView changeModeButton;
    RelativeLayout titleBar;
    ImageView backButton;
    TextView titleText;
    LXListView listView;
    ProgressBar progressBar;
    LinearLayout emptyLayout;
    FriendDbHelper userHelper;
    BroadcastReceiver timelineReceiver;
    private RelativeLayout rootLayout;
    private GroupTimelineAdapter2 timelineAdapter;
    /**
     * Set while an add-favour request is in flight so a second tap is ignored. It is cleared on a
     * network error or in updateFavourState.
     */
    boolean favouring = false;
    /**
     * Posts as Gson maps. The same list object is handed to GroupTimelineAdapter2, so the in-place
     * edits made by broadcasts, replies and favours show up after notifyDataSetChanged.
     */
    private List<Map> timelineList = new ArrayList<>();
    /**
     * Cards for the pager, filled from getFriendsTimeline. It is cleared and refilled in place, so
     * pagerAdapter keeps seeing the same list object.
     */
    private List<Map> friendsList = new ArrayList<>();
    /**
     * Friends read from FriendDbHelper, with the current user appended in readPreferences. It is
     * passed to PublishCardPagerAdapter.
     */
    private List<Map> friendList = new ArrayList<>();
    private String userName = "";
    private String otherUserName = "";
    private String vipLevel = "";
    /**
     * 1 means the next parsed page is the first one. parseTimelineResponse raises it after each
     * accepted page, and only page 1 is written to the cache.
     */
    private int pageIndex = 1;
    /**
     * When true, the next parsed page replaces timelineList; when false, it is appended. It is set
     * true by onRefresh and false after a page is parsed in list mode.
     */
    private boolean refreshing = true;
    private String timelineMode = "";
    /**
     * Display density used to turn dp into px, for example 10 dp * 3.0 = 30 px.
     */
    private float density = 0.0F;
    /**
     * Index of the card last selected. applyTimelineMode reuses it to rebuild the blurred
     * background when switching back to card mode.
     */
    private int currentPage = 0;
    /**
     * Raw text of the latest timeline response. onClickChangeMode replays it as message 1 when
     * list mode is opened before the list has ever been filled.
     */
    private String lastResponse = "";
    /**
     * True while a timeline or friends request is pending. ListRefreshListener refuses
     * pull-to-refresh and load-more while it is set. Messages 0, 1 and 5 clear it.
     */
    private boolean loading = false;
    /**
     * Stays true until refreshList first runs. While it is true, switching to list mode replays
     * lastResponse.
     */
    private boolean needsLoad = true;
    /**
     * Stays true until initCardPager first runs. While it is true, switching to card mode sends
     * message 5 to build the pager.
     */
    private boolean cardPending = true;
    /**
     * Blocks onClickChangeMode until the previous switch has finished. It is cleared in
     * applyTimelineMode, or by message 4 once the blurred card background has been set.
     */
    private boolean modeSwitching = false;
    private Gson gson = new Gson();
    /**
     * True while the keyboard, rather than the emoji grid, is the active input.
     */
    private boolean emojiHidden = true;
    /**
     * Number of unread timeline messages in the local database. Any value above 0 shows the
     * new-message bar.
     */
    private int unreadCount = 0;
    private String unreadSender = "";
    /**
     * First picture of the post being acted on, sent with the broadcast. It is empty when the post
     * has no pictureList.
     */
    private String pictureUrl = "";
    private String lastPublishTime = "";
    private String lastId = "";
    /**
     * Last touch position, recorded in dispatchTouchEvent. showCopyPopup uses it to place the
     * popup.
     */
    private int touchX = 0;
    private int touchY = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_timeline_view);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Receiver callbacks run on the main thread, so no update can be handled before onCreate
        // returns and the views used by handleTimelineUpdate exist.
        registerTimelineReceiver();
        initViews();
        // Must run before applyTimelineMode and the loaders, because it sets timelineMode,
        // density, userName and unreadCount.
        readPreferences();
        // The executor and handler must exist before loadTimelineData queues work and posts
        // results.
        initExecutorAndHandler();
        applyTimelineMode();
        loadTimelineData();
        // Shows or collapses the bar according to the unread count read in readPreferences.
        refreshNewMsgBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logError("timeline", "打开时空线啦");
    }

    private void resetPaging() {
        // Clearing both cursor fields makes the next fetchTimeline request the first page.
        lastId = "";
        lastPublishTime = "";
    }

    /**
     * Registers the receiver for timeline update broadcasts. It is registered as not exported
     * (below API 33 through ContextCompat), so only broadcasts sent inside the app arrive. It is
     * unregistered in onDestroy.
     */
    private void registerTimelineReceiver() {
        timelineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra "message" is JSON describing one favour or comment change made by
                // another client.
                if (intent.getAction().equals("com.xmpp.smack.timeline.update")) {
                    String messageJson = intent.getStringExtra("message");
                    // Gson decodes into string-keyed maps with JSON numbers as Double, which is
                    // why every field is read through toString.
                    Map map = new Gson().fromJson(messageJson, Map.class);
                    LTimeLineActivity.this.handleTimelineUpdate(map);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmpp.smack.timeline.update");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timelineReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, timelineReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Merges one broadcast change into timelineList. Every key read below must be present, because
     * toString on a missing key throws; only fromNick may be absent. Changes sent by the current
     * user are dropped, because the user's own actions already edited timelineList before
     * broadcasting.
     */
    private void handleTimelineUpdate(Map map) {
        String type = map.get("type").toString();
        String fromUser = map.get("fromUser").toString();
        String toUser = map.get("toUser").toString();
        String groupName = map.get("groupName").toString();
        String creator = map.get("creator").toString();
        String content = map.get("content").toString();
        String time = map.get("time").toString();
        String commentId = map.get("commentID").toString();
        String fromNick = "";
        try {
            fromNick = map.get("fromNick").toString();
        } catch (Exception e) {
        }
        if (fromUser.equals(userName)) {
            return;
        }
        // The unread count is reloaded from the local database on every update, even when the post
        // is not in the loaded pages. The first row's fromUser supplies the avatar on the bar.
        List list = cacheHelper.queryMsgs();
        unreadCount = list.size();
        int size = list.size();
        int index = 0;
        if (size != 0) {
            unreadSender = ((Map) list.get(0)).get("fromUser").toString();
        }
        refreshNewMsgBar();
        // Linear search for the post whose groupName and createUser match the update. groupIndex
        // becomes -1 when none matches, for example when the post lies on a page not yet loaded,
        // and then only the unread bar changes.
        int groupIndex = 0;
        while (true) {
            if (groupIndex >= timelineList.size()) {
                groupIndex = -1;
                break;
            }
            String itemGroupName = timelineList.get(groupIndex).get("groupName").toString();
            String itemCreateUser = timelineList.get(groupIndex).get("createUser").toString();
            if (itemGroupName.equals(groupName) && creator.equals(itemCreateUser)) {
                break;
            }
            groupIndex++;
        }
        if (groupIndex == -1) {
            return;
        }
        // map the update type to a case index
        int hashCode = type.hashCode();
        // Each hash match is confirmed with equals, so an unknown type or a hash collision ends in
        // -1. The default case then changes nothing, but the adapter is still notified.
        int actionType;
        if (hashCode != -1927330553) {
            if (hashCode != -675977310) {
                if (hashCode != 15616602) {
                    if (hashCode == 40862576 && type.equals("type_delete_comment")) {
                        actionType = 3;
                    } else {
                        actionType = -1;
                    }
                } else if (type.equals("type_comment")) {
                    actionType = 2;
                } else {
                    actionType = -1;
                }
            } else if (type.equals("type_zan")) {
                actionType = 0;
            } else {
                actionType = -1;
            }
        } else if (type.equals("type_cancel_zan")) {
            actionType = 1;
        } else {
            actionType = -1;
        }
        switch (actionType) {
            // Favour added: the entry is appended and favoursCount is reset to the list size. For
            // example, 3 entries become 4 and favoursCount becomes 4.
            case 0:
                {
                    List favours = new ArrayList<>();
                    Object favoursValue = timelineList.get(groupIndex).get("favours");
                    if (favoursValue != null) {
                        favours = (List) favoursValue;
                    }
                    Map favourMap = new HashMap<>();
                    favourMap.put("userName", fromUser);
                    favourMap.put("nickName", fromNick);
                    favours.add(favourMap);
                    timelineList.get(groupIndex).put("favours", favours);
                    timelineList.get(groupIndex).put("favoursCount", favours.size());
                    break;
                }
            // Favour cancelled: only the first entry with the sender's userName is removed, and
            // favoursCount follows the new size.
            case 1:
                {
                    List favours = new ArrayList<>();
                    Object favoursValue = timelineList.get(groupIndex).get("favours");
                    if (favoursValue != null) {
                        favours = (List) favoursValue;
                    }
                    for (; index < favours.size(); index++) {
                        if (((Map) favours.get(index)).get("userName").toString().equals(fromUser)) {
                            favours.remove(index);
                            break;
                        }
                    }
                    timelineList.get(groupIndex).put("favours", favours);
                    timelineList.get(groupIndex).put("favoursCount", favours.size());
                    break;
                }
            // New comment: appended at the end with the broadcast's id, so a later
            // type_delete_comment for the same id can find it.
            case 2:
                {
                    Map commentMap = new HashMap<>();
                    commentMap.put("fromUser", fromUser);
                    commentMap.put("toUser", toUser);
                    commentMap.put("content", content);
                    commentMap.put("datetime", time);
                    commentMap.put("id", commentId);
                    List comments = new ArrayList<>();
                    Object commentValue = timelineList.get(groupIndex).get("comment");
                    if (commentValue != null) {
                        comments = (List) commentValue;
                    }
                    comments.add(commentMap);
                    timelineList.get(groupIndex).put("comment", comments);
                    timelineList.get(groupIndex).put("commentCount", comments.size());
                    break;
                }
            // Comment deleted: removed by id. commentCount is set to the remaining size only when
            // a match is found; otherwise the list and count are left unchanged.
            case 3:
                {
                    List comments = (List) timelineList.get(groupIndex).get("comment");
                    if (comments != null) {
                        if (comments.size() != 0) {
                            for (; index < comments.size(); index++) {
                                if (((Map) comments.get(index)).get("id").toString().equals(commentId)) {
                                    comments.remove(index);
                                    timelineList.get(groupIndex).put("commentCount", comments.size());
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // The adapter is still null when the list has never been filled, for example when only
        // card mode has loaded data.
        if (timelineAdapter != null) {
            timelineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With no unread messages, the bar's container collapses to 10 dp and is hidden; otherwise it
     * is sized to 40 dp. With density 3 these are 30 px and 120 px.
     */
    private void refreshNewMsgBar() {
        if (unreadCount == 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = (int) (density * 10.0F);
            newMsgLayout.setLayoutParams(params);
            newMsgBar.setVisibility(View.GONE);
            newMsgLayout.setVisibility(View.GONE);
            return;
        }
        // The container is resized only when it was hidden, but the avatar and text are refreshed
        // on every call.
        if (newMsgBar.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = (int) (density * 40.0F);
            newMsgLayout.setLayoutParams(params);
            newMsgBar.setVisibility(View.VISIBLE);
            newMsgLayout.setVisibility(View.VISIBLE);
        }
        new FriendAvatarLoader(this, unreadAvatar, unreadSender).load();
        unreadText.setText(unreadCount + "条新的消息");
        // Tapping the bar clears the count in memory, collapses it again and opens
        // LReplyMessageActivity with isUnreadMsg set. The local database rows are not touched
        // here.
        newMsgBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LTimeLineActivity.this.unreadCount = 0;
                LTimeLineActivity.this.unreadSender = "";
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.height = (int) (LTimeLineActivity.this.density * 10.0F);
                newMsgLayout.setLayoutParams(params);
                newMsgBar.setVisibility(View.GONE);
                newMsgLayout.setVisibility(View.GONE);
                Intent intent = new Intent(LTimeLineActivity.this, LReplyMessageActivity.class);
                intent.putExtra("isUnreadMsg", true);
                LTimeLineActivity.this.startActivity(intent);
            }
        });
    }

    private void unregisterTimelineReceiver() {
        // Must run exactly once per registration; onDestroy is the only caller, which matches the
        // single registration in onCreate.
        unregisterReceiver(timelineReceiver);
        timelineReceiver = null;
    }

    @Override
    protected void onDestroy() {
        // The listener is detached first, so a pull gesture during teardown cannot queue work on
        // the executor after it is shut down.
        listView.setXListViewListener(null);
        if (executor != null) {
            // shutdownNow interrupts the running task. A task sleeping in loadHeadBlur catches the
            // interruption, prints it and carries on, but its message is then dropped by the
            // cleared handler.
            executor.shutdownNow();
        }
        if (handler != null) {
            // Clearing the weak reference makes every message still queued return early in
            // handleMessage.
            handler.clearActivity();
        }
        if (timelineAdapter != null) {
            timelineAdapter.clearActivity();
        }
        unregisterTimelineReceiver();
        super.onDestroy();
    }

    private void loadTimelineData() {
        // Both requests go to the same executor and both set loading. The first of messages 0, 1
        // or 5 to be handled clears it.
        loadLocalTimeline();
        loadFriendsTimeline();
    }

    /**
     * List mode uses a white title bar, dark icons and a plain background; card mode uses a
     * transparent title bar, light icons and a blurred avatar background. Any other mode string
     * changes nothing.
     */
    private void applyTimelineMode() {
        if (timelineMode.equals("timelineTra")) {
            viewPager.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setStatusBarStyle(false);
            backButton.setImageResource(R.mipmap.back_icon_dark);
            titleText.setTextColor(Color.rgb(51, 51, 51));
            changeModeButton.setImageResource(R.mipmap.timeline_mode_list_icon);
            titleBar.setBackgroundResource(R.color.white);
            backgroundLayout.setBackground(getResources().getDrawable(R.color.timeline_list_background));
            backgroundMask.setVisibility(View.GONE);
            modeSwitching = false;
        } else if (timelineMode.equals("timelineCard")) {
            listView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            setStatusBarStyle(false);
            backButton.setImageResource(R.mipmap.back_icon_light);
            titleText.setTextColor(Color.WHITE);
            changeModeButton.setImageResource(R.mipmap.timeline_mode_card_icon);
            titleBar.setBackgroundResource(R.color.title_transparent);
            backgroundMask.setVisibility(View.VISIBLE);
            // With cards loaded, modeSwitching stays set until message 4 delivers the blurred
            // background. With no cards there is nothing to wait for, so it is cleared at once.
            if (friendsList.size() > 0) {
                loadHeadBlur(currentPage);
            } else {
                modeSwitching = false;
            }
        }
    }

    private void loadLocalTimeline() {
        // The raw first-page response saved by parseTimelineResponse on an earlier load is shown
        // at once, before the network answer arrives.
        String cached = getSharedPreferences("picCache", MODE_PRIVATE).getString("timelinePublishList", "");
        if (!cached.equals("")) {
            // The list is replaced before any adapter exists, so the adapter created by
            // refreshList wraps this new list.
            timelineList = gson.fromJson(cached, List.class);
            refreshList();
            if (timelineMode.equals("timelineTra")) {
                // Starts the pull-down indicator while the network request below is pending; list
                // mode only, since the list is hidden in card mode.
                listView.startRefresh(200);
            }
        }
        pageIndex = 1;
        resetPaging();
        fetchTimeline();
    }

    /**
     * Paging uses a cursor of lastId and lastPublishTime. Both are empty after
     * resetPaging, which is the state used for the first page. loading stays true until
     * message 0 or 1 is handled.
     */
    private void fetchTimeline() {
        loading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The body of the 200 response is passed on as message 1, and any failure becomes
                // message 0. Both are handled on the main thread.
                String url = ApiUrls.getFallbackUrl("loganalysis/getTimeLine");
                RequestParams params = new RequestParams();
                params.put("userName", LTimeLineActivity.this.userName);
                params.put("lastId", LTimeLineActivity.this.lastId);
                params.put("lastPublishTime", LTimeLineActivity.this.lastPublishTime);
                new AuthHttpClient().post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        super.onSuccess(statusCode, headers, body);
                        // The body is decoded with the platform default charset. The text is kept
                        // in lastResponse so switching to list mode can replay it, and in the
                        // static UHomeActivity.timelineJson.
                        String response = new String(body);
                        LTimeLineActivity.this.lastResponse = response;
                        UHomeActivity.timelineJson = response;
                        // Message.obtain reuses a pooled Message and sets what = 1 and obj = the
                        // response text.
                        LTimeLineActivity.this.handler.sendMessage(Message.obtain(LTimeLineActivity.this.handler, 1, response));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
                        super.onFailure(statusCode, headers, body, throwable);
                        // handler is checked for null because this callback may run after
                        // onDestroy.
                        if (LTimeLineActivity.this.handler != null) {
                            LTimeLineActivity.this.handler.sendEmptyMessage(0);
                        }
                    }
                });
            }
        });
    }

    private void initExecutorAndHandler() {
        executor = Executors.newSingleThreadExecutor();
        handler = new MessageHandler(this);
    }

    private void readPreferences() {
        // Account data lives in the "at.obvenor" preferences file, while the display mode and the
        // cached page live in "picCache".
        SharedPreferences sharedPreferences = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = sharedPreferences.getString("userName", "");
        otherUserName = sharedPreferences.getString("userNameOther", "");
        // Same key as otherUserName. It is used below as the nickname for the user's own entry in
        // friendList.
        String friendNickname = sharedPreferences.getString("userNameOther", "");
        vipLevel = String.valueOf(AppPrefs.getUserIntProperty(this, "userVIPLevel"));
        cacheHelper = new TimeLineDbHelper(this, "atimespace_timeline", null, 2);
        List list = cacheHelper.queryMsgs();
        // Each row in the local timeline database counts as one unread message. The first row's
        // fromUser is shown on the bar.
        unreadCount = list.size();
        if (list.size() != 0) {
            unreadSender = ((Map) list.get(0)).get("fromUser").toString();
        }
        userHelper = new FriendDbHelper(this);
        density = ImageUtils.getDensity(this);
        // Falls back to 3/8 of the screen height when no keyboard height has been saved.
        inputHeight = getSharedPreferences("at.inputSetting", MODE_PRIVATE)
                .getInt("inputHeight", UiTool.screenHeight(getApplicationContext()) * 3 / 8);
        prefs = getSharedPreferences("picCache", MODE_PRIVATE);
        // A missing setting opens in list mode.
        timelineMode = prefs.getString("timelineMode", "timelineTra");
        friendList = new FriendDbHelper(this).getFriends(userName);
        Map friend = new HashMap<>();
        friend.put("friendAccount", userName);
        friend.put("friendNickname", friendNickname);
        friend.put("friendRemarks", "");
        // Appending the current user lets friendList cover the user's own cards as well as
        // friends'.
        friendList.add(friend);
    }

    private void refreshList() {
        // Marks the list as filled, so a later switch to list mode does not replay lastResponse.
        needsLoad = false;
        if (timelineList.size() == 0) {
            // An empty list shows the empty hint and makes the mode button unclickable, unless
            // unread messages exist.
            showEmptyHint();
        } else {
            emptyLayout.setVisibility(View.GONE);
            changeModeButton.setClickable(true);
        }
        // After a refresh or first page, the adapter is created once and its listeners are bound.
        // After a load-more, only the footer stops and the data is re-notified.
        if (refreshing) {
            listView.stopRefresh(0);
            if (timelineAdapter == null) {
                timelineAdapter = new GroupTimelineAdapter2(this, timelineList, userName, "", true);
                listView.setAdapter(timelineAdapter);
                bindListListeners();
            } else {
                timelineAdapter.notifyDataSetChanged();
            }
        } else {
            listView.stopLoadMore();
            if (timelineAdapter != null) {
                timelineAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called once, when the adapter is created. It enables both pull directions and connects the
     * adapter's callbacks to the favour, reply, comment-menu and copy handlers.
     */
    private void bindListListeners() {
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(new ListRefreshListener());
        if (timelineAdapter != null) {
            timelineAdapter.setStateStore(new ScrollPositionProvider());
            timelineAdapter.setZanListener(new GroupTimelineAdapter2.OnZanClickListener() {
                @Override
                public void onZanClick(ImageView view, int position, boolean zanAction, boolean favourState) {
                    // zanAction true toggles the favour using favourState. Otherwise the tap opens
                    // a reply to the post itself, with no target user.
                    if (zanAction) {
                        LTimeLineActivity.this.toggleFavour(view, position, favourState);
                    } else {
                        LTimeLineActivity.this.showReplyBox(position, "");
                    }
                }
            });
            timelineAdapter.setCommentLongListener(new GroupTimelineAdapter2.OnCommentLongClickListener() {
                @Override
                public void onCommentLongClick(View view, String groupName, String createUser, String commentId, String content, String fromUser, String toUser) {
                    LTimeLineActivity.this.showCommentMenu(view, groupName, createUser, commentId, content, fromUser, toUser);
                }
            });
            timelineAdapter.setCommentClickListener(new GroupTimelineAdapter2.OnCommentClickListener() {
                @Override
                public void onCommentClick(int position, String toUser) {
                    LTimeLineActivity.this.showReplyBox(position, toUser);
                }
            });
            timelineAdapter.setTextLongListener(new GroupTimelineAdapter2.OnTextLongClickListener() {
                @Override
                public void onTextLongClick(View view, String text) {
                    LTimeLineActivity.this.showCopyPopup(view, text);
                }
            });
        }
    }

    /**
     * The pressed view is greyed while the popup shows and turned white again when the popup is
     * dismissed. The popup takes no focus and closes on an outside touch.
     */
    private void showCopyPopup(View view, String text) {
        view.setBackgroundResource(R.color.item_pressed_gray);
        View popupView = LayoutInflater.from(this).inflate(R.layout.long_press_copy, null);
        copyPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        copyPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
        copyPopup.setOutsideTouchable(true);
        copyPopup.setElevation(20.0F);
        // 50 dp, the height used to lift the popup above a touch in the lower half, for example
        // 150 px at density 3.
        int itemHeight = (int) (density * 50.0F);
        int screenHeightPx = (int) MyApplication.screenHeight;
        int screenWidthPx = (int) MyApplication.screenWidth;
        int touchYLocal = this.touchY;
        int halfHeight = screenHeightPx / 2;
        // place the popup in the quadrant of the touch point
        if (touchYLocal < halfHeight && touchX < screenWidthPx / 2) {
            copyPopup.setAnimationStyle(R.style.copy_popup_anim_top_left);
            copyPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, touchX, touchY);
        } else if (touchY < halfHeight && touchX > screenWidthPx / 2) {
            copyPopup.setAnimationStyle(R.style.copy_popup_anim_top_right);
            copyPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START,
                    (int) (touchX - density * 100.0F), touchY);
        } else if (touchY > halfHeight && touchX < screenWidthPx / 2) {
            copyPopup.setAnimationStyle(R.style.copy_popup_anim_bottom_left);
            copyPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START, touchX, touchY - itemHeight);
        } else if (touchY > halfHeight && touchX > screenWidthPx / 2) {
            copyPopup.setAnimationStyle(R.style.copy_popup_anim_bottom_right);
            copyPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.START,
                    (int) (touchX - density * 100.0F), touchY - itemHeight);
        }
        TextView copyView = (TextView) popupView.findViewById(R.id.copy_tv);
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the long-pressed text to the clipboard, shows a toast and closes the
                // popup.
                ClipboardManager clipboard = (ClipboardManager) LTimeLineActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
                ToastUtil.showToast(LTimeLineActivity.this, R.string.comment_copied, Toast.LENGTH_SHORT);
                LTimeLineActivity.this.copyPopup.dismiss();
            }
        });
        copyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                view.setBackgroundResource(R.color.white);
            }
        });
    }

    private void showCommentMenu(View view, String groupName, String createUser, String commentId, String content, String fromUser, String toUser) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.show_popup, null);
        // PopupHelper receives the current user, the post creator and the comment author, together
        // with the anchor view.
        commentMenu = PopupHelper.show(this, view, popupView, userName, createUser, fromUser, false);
        TextView copyView = (TextView) popupView.findViewById(R.id.copy_tv);
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clipboard service is cast to the older android.text.ClipboardManager, whose
                // setText also puts plain text on the clipboard.
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) LTimeLineActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(content);
                ToastUtil.showToast(LTimeLineActivity.this, R.string.comment_copied, Toast.LENGTH_SHORT);
                LTimeLineActivity.this.commentMenu.dismiss();
            }
        });
        TextView reportView = (TextView) popupView.findViewById(R.id.tv_report);
        // Users cannot report their own comments.
        if (fromUser.equals(userName)) {
            reportView.setVisibility(View.GONE);
        }
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LTimeLineActivity.this.commentMenu.dismiss();
                // Request code 2 routes the complaint screen's result to the complaint branch of
                // onActivityResult, which uses this id.
                LTimeLineActivity.this.reportTargetId = commentId;
                startActivityForResult(new Intent(LTimeLineActivity.this, UComplainActivity.class)
                        .putExtra("activity_type", "activity_report"), 2);
            }
        });
        TextView deleteView = (TextView) popupView.findViewById(R.id.delete_tv);
        // Delete is offered to the comment's author and to the post's creator.
        if (fromUser.equals(userName) || createUser.equals(userName)) {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LTimeLineActivity.this.loadingDialog = new LoadingDialog2(LTimeLineActivity.this, "正在删除");
                    LTimeLineActivity.this.loadingDialog.show();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String url = ApiUrls.getFallbackUrl("loganalysis/comment/delComment");
                            OrderedStringMap params = new OrderedStringMap();
                            params.putEntry("id", commentId);
                            // HttpPoster.post blocks on the worker thread and returns
                            // "networkError" on failure. Message 12 then only dismisses the
                            // dialog.
                            if (new HttpPoster().post(url, params).equals("networkError")) {
                                handler.sendEmptyMessage(12);
                            } else {
                                TimelineBroadcaster.sendTimelineUpdate(LTimeLineActivity.this, userName, otherUserName, "", toUser, "", groupName, createUser, "", content, commentId, DateFormatter.currentTime(), "type_delete_comment");
                                // The removal is posted to the main thread, and message 11 is
                                // queued after it on the same handler, so the list is already
                                // updated when onCommentDeleted notifies the adapter.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                for (int itemIndex = 0; itemIndex < timelineList.size(); itemIndex++) {
                                    String itemGroupName = timelineList.get(itemIndex).get("groupName").toString();
                                    String itemCreateUser = timelineList.get(itemIndex).get("createUser").toString();
                                    if (itemGroupName.equals(groupName) && itemCreateUser.equals(createUser)) {
                                        List comments = (List) timelineList.get(itemIndex).get("comment");
                                        if (comments != null) {
                                            if (comments.size() != 0) {
                                                for (int commentIndex = 0; commentIndex < comments.size(); commentIndex++) {
                                                    if (((Map) comments.get(commentIndex)).get("id").toString().equals(commentId)) {
                                                        comments.remove(commentIndex);
                                                        // commentCount is lowered from the stored value, not
                                                        // taken from the list size. For example, a count of
                                                        // 5 becomes 4 even if only 3 comments were loaded.
                                                        int newCount = MapUtil.getInt(timelineList.get(itemIndex), "commentCount", 0) - 1;
                                                        timelineList.get(itemIndex).put("commentCount", newCount);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                    }
                                });
                                handler.sendEmptyMessage(11);
                            }
                        }
                    });
                    // The menu closes right away; the dialog opened above stays until message 11
                    // or 12.
                    LTimeLineActivity.this.commentMenu.dismiss();
                }
            });
        } else {
            deleteView.setVisibility(View.GONE);
        }
    }

    /**
     * position indexes timelineList. An empty toUser comments on the post; otherwise the hint
     * names the user being replied to. The send listener is replaced on each call, so it always
     * uses the latest position and target.
     */
    private void showReplyBox(int position, String toUser) {
        replyLayout.setVisibility(View.VISIBLE);
        String replyName = "";
        if (!toUser.equals("")) {
            replyName = resolveReplyName(position, toUser);
            replyInput.setHint("回复" + replyName + ":");
        } else {
            replyInput.setHint("");
        }
        replyInput.requestFocus();
        UiTool.showKeyboard(this, replyInput);
        String replyLabel = replyName;
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = LTimeLineActivity.this.replyInput.getText().toString();
                // Blank or whitespace-only input sends nothing.
                if (content.trim().equals("")) {
                    return;
                }
                String normalized = MessageCodec.normalizeWhitespace(content);
                // The limit applies after whitespace normalisation; longer text shows a dialog and
                // is not sent.
                if (normalized.length() > 1000) {
                    new LoadingDialog(LTimeLineActivity.this, LTimeLineActivity.this.getResources().getString(R.string.dialog_tip_title), LTimeLineActivity.this.getResources().getString(R.string.timeline_reply_too_long), null).show();
                    return;
                }
                LTimeLineActivity.this.loadingDialog = new LoadingDialog2(LTimeLineActivity.this, "发送中");
                LTimeLineActivity.this.loadingDialog.show();
                // The post's creator, name, id and first picture are read on the main thread when
                // Send is tapped, before the background task starts.
                String createUser = timelineList.get(position).get("createUser").toString();
                String groupName = timelineList.get(position).get("groupName").toString();
                String groupId = String.valueOf(MapUtil.getInt(timelineList.get(position), "id", 0));
                List pictures = new ArrayList<>();
                Object pictureValue = timelineList.get(position).get("pictureList");
                if (pictureValue != null) {
                    pictures = (List) pictureValue;
                }
                if (pictures.size() != 0) {
                    LTimeLineActivity.this.pictureUrl = (String) pictures.get(0);
                } else {
                    LTimeLineActivity.this.pictureUrl = "";
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The encoded text is what the server receives, and the same encoded text
                        // is stored in the local comment and broadcast.
                        String encoded = MessageCodec.urlEncode(normalized);
                        String url = ApiUrls.getFallbackUrl("loganalysis/comment/addComment");
                        RequestParams params = new RequestParams();
                        params.put("fromUser", LTimeLineActivity.this.userName);
                        params.put("toUser", toUser);
                        params.put("groupname", groupName);
                        params.put("creator", createUser);
                        params.put("content", encoded);
                        params.put("groupId", groupId);
                        new AuthHttpClient().post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                super.onSuccess(statusCode, headers, body);
                                String response = new String(body);
                                String commentIdValue;
                                String commentTime;
                                // The reply must be JSON with "id" and "datetime". On any parse
                                // failure the method returns without adding the comment, and
                                // message 10 reports the failure.
                                try {
                                    Map result = gson.fromJson(response, Map.class);
                                    commentIdValue = result.get("id").toString();
                                    commentTime = result.get("datetime").toString();
                                } catch (Exception e) {
                                    handler.sendEmptyMessage(10);
                                    return;
                                }
                                // The comment is appended locally only after the server has
                                // returned its id and datetime. commentCount is raised from its
                                // stored value, for example 2 to 3.
                                List comments = (List) timelineList.get(position).get("comment");
                                if (comments == null) {
                                    comments = new ArrayList<>();
                                }
                                Map comment = new HashMap<>();
                                comment.put("fromUser", LTimeLineActivity.this.userName);
                                comment.put("toUser", toUser);
                                comment.put("content", encoded);
                                comment.put("id", commentIdValue);
                                comment.put("datetime", commentTime);
                                comments.add(comment);
                                timelineList.get(position).put("comment", comments);
                                int newCount = MapUtil.getInt(timelineList.get(position), "commentCount", 0) + 1;
                                timelineList.get(position).put("commentCount", newCount);
                                // replyLabel carries the display name shown in the hint, so
                                // receivers can show who was answered.
                                TimelineBroadcaster.sendTimelineUpdate(LTimeLineActivity.this, userName, otherUserName, vipLevel, toUser, replyLabel, groupName, createUser, pictureUrl, encoded, commentIdValue, commentTime, "type_comment");
                                // Message 9 dismisses the dialog, refreshes the adapter, clears
                                // the input and closes the reply box.
                                handler.sendEmptyMessage(9);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
                                super.onFailure(statusCode, headers, body, throwable);
                                handler.sendEmptyMessage(10);
                            }
                        });
                    }
                });
            }
        });
        ImageView emojiButton = (ImageView) findViewById(R.id.emoji_iv);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the emoji grid switches the window to ADJUST_NOTHING, so hiding the
                // keyboard does not resize the layout under the grid. The input keeps focus for
                // the inserted emoji.
                if (LTimeLineActivity.this.emojiHidden) {
                    emojiButton.setImageResource(R.drawable.u_chat_bot_keybroad_selector);
                    LTimeLineActivity.this.emojiHidden = false;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    UiTool.hideKeyboard(LTimeLineActivity.this);
                    showEmojiGrid();
                    LTimeLineActivity.this.replyInput.setFocusable(true);
                    LTimeLineActivity.this.replyInput.setFocusableInTouchMode(true);
                    LTimeLineActivity.this.replyInput.requestFocus();
                } else {
                    emojiButton.setImageResource(R.drawable.u_chat_bot_emotion_selector);
                    LTimeLineActivity.this.emojiHidden = true;
                    // Going back to the keyboard shows it at once, and message 13 hides the grid
                    // and restores ADJUST_RESIZE 100 ms later instead of immediately.
                    UiTool.showKeyboard(LTimeLineActivity.this, replyInput);
                    handler.sendEmptyMessageDelayed(13, 100L);
                }
            }
        });
    }

    /**
     * Prefers the friend database's display name. If that is just the raw account name, it looks
     * in the post's comments for the first one by that user and returns its fromNick. Any
     * exception, such as a missing comment list or fromNick, yields the raw name. Example: account
     * "u1" with no friend entry but a comment whose fromNick is "Nick1" resolves to "Nick1".
     */
    private String resolveReplyName(int position, String fromUser) {
        try {
            String nick = userHelper.getDisplayName(fromUser);
            if (!nick.equals(fromUser)) {
                return nick;
            }
            List comments = (List) timelineList.get(position).get("comment");
            for (int commentIndex = 0; commentIndex < comments.size(); commentIndex++) {
                if (((Map) comments.get(commentIndex)).get("fromUser").toString().equals(fromUser)) {
                    return ((Map) comments.get(commentIndex)).get("fromNick").toString();
                }
            }
            return fromUser;
        } catch (Exception e) {
            return fromUser;
        }
    }

    private void showEmojiGrid() {
        emojiGrid.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emojiGrid.getLayoutParams();
        // Gives the grid the saved keyboard height so the input bar stays at the same position
        // when switching.
        layoutParams.height = inputHeight;
        emojiGrid.setLayoutParams(layoutParams);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded for every touch before dispatch, so the copy popup opened by a long press uses
        // the press position.
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        // a touch above the visible reply box closes it
        if (replyLayout != null && replyLayout.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            replyLayout.getLocationInWindow(location);
            // getLocationInWindow gives the bar's top edge. A touch whose raw Y is above it closes
            // the reply box, and the event is still passed on normally.
            if (location[1] > event.getRawY()) {
                hideReplyBox();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Restores the emoji icon, the flag and ADJUST_RESIZE so the next showReplyBox starts from the
     * keyboard state.
     */
    private void hideReplyBox() {
        ((ImageView) findViewById(R.id.emoji_iv)).setImageResource(R.drawable.u_chat_bot_emotion_selector);
        emojiHidden = true;
        replyLayout.setVisibility(View.GONE);
        emojiGrid.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        UiTool.hideKeyboard(this);
    }

    /**
     * favour true adds the user's favour straight away; false asks for confirmation before
     * cancelling. Both read the post's name, creator, id and first picture first, for the request
     * and the broadcast.
     */
    private void toggleFavour(final ImageView view, final int position, boolean favour) {
        final String groupName = timelineList.get(position).get("groupName").toString();
        final String createUser = timelineList.get(position).get("createUser").toString();
        final String groupId = String.valueOf(MapUtil.getInt(timelineList.get(position), "id", 0));
        List pictures = new ArrayList<>();
        Object pictureValue = timelineList.get(position).get("pictureList");
        if (pictureValue != null) {
            pictures = (List) pictureValue;
        }
        if (pictures.size() != 0) {
            pictureUrl = (String) pictures.get(0);
        } else {
            pictureUrl = "";
        }
        if (favour) {
            if (favouring) {
                return;
            }
            favouring = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getFallbackUrl("loganalysis/favour/addFavour");
                    OrderedStringMap params = new OrderedStringMap();
                    params.putEntry("userName", LTimeLineActivity.this.userName);
                    params.putEntry("groupname", MessageCodec.urlEncode(groupName));
                    params.putEntry("creator", createUser);
                    params.putEntry("groupId", groupId);
                    // On a network error only the guard is cleared and no message is sent. On
                    // success the update is broadcast, and message 7 carries the position in arg1
                    // and the icon view in obj.
                    if (new HttpPoster().post(url, params).equals("networkError")) {
                        LTimeLineActivity.this.favouring = false;
                    } else {
                        TimelineBroadcaster.sendTimelineUpdate(LTimeLineActivity.this, userName, otherUserName, vipLevel, createUser, "", groupName, createUser, pictureUrl, "", "", DateFormatter.currentTime(), "type_zan");
                        handler.sendMessage(Message.obtain(handler, 7, position, 0, view));
                    }
                }
            });
        } else {
            MessageDialog messageDialog = new MessageDialog(this, R.style.MessageDialog, getString(R.string.timeline_delete_confirm),
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirmed) {
                            // Only a confirmed dialog sends delFavour. The dialog is dismissed in
                            // both cases.
                            if (confirmed) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = ApiUrls.getFallbackUrl("loganalysis/favour/delFavour");
                                        RequestParams params = new RequestParams();
                                        params.put("userName", userName);
                                        params.put("groupname", groupName);
                                        params.put("creator", createUser);
                                        new AuthHttpClient().post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                                super.onSuccess(statusCode, headers, body);
                                                // Success requires the body to be exactly "OK". Any
                                                // other body, or a failure, shows the delete-failed
                                                // toast through message 16.
                                                if (new String(body).equals("OK")) {
                                                    TimelineBroadcaster.sendTimelineUpdate(LTimeLineActivity.this, userName, otherUserName, "", createUser, "", groupName, createUser, pictureUrl, "", "", DateFormatter.currentTime(), "type_cancel_zan");
                                                    handler.sendMessage(Message.obtain(handler, 8, position, 0, view));
                                                } else {
                                                    handler.sendMessage(Message.obtain(handler, 16, getString(R.string.timeline_delete_failed)));
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
                                                super.onFailure(statusCode, headers, body, throwable);
                                                handler.sendMessage(Message.obtain(handler, 16, getString(R.string.timeline_delete_failed)));
                                            }
                                        });
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    }, R.layout.confirm_dialog);
            messageDialog.setConfirmText(getString(R.string.dialog_confirm_word));
            messageDialog.show();
        }
    }

    /**
     * Runs on the main thread from messages 7 and 8 and rewrites the post's favour fields.
     * favoursCount is stored back as a String. Adding appends the user's own entry with
     * otherUserName as nickname and raises the count, for example 4 to "5" with flag "Y".
     */
    private void updateFavourState(boolean add, ImageView view, int position) {
        List favours = new ArrayList<>();
        Map favourMap = timelineList.get(position);
        Object favoursValue = timelineList.get(position).get("favours");
        int favoursCount = MapUtil.getInt(favourMap, "favoursCount", 0);
        if (favoursValue != null) {
            favours = (List) favoursValue;
        }
        int flag = 1;
        // Example: with count 3 and the user present, the entry is removed and the post gets "2"
        // and flag "N".
        if (!add) {
            // the count is lowered once, whether or not the user is found in the list
            int removeIndex = 0;
            while (true) {
                if (removeIndex < favours.size()) {
                    if (!((Map) favours.get(removeIndex)).get("userName").toString().equals(userName)) {
                        removeIndex++;
                        continue;
                    }
                    favours.remove(removeIndex);
                    favoursCount--;
                    favourMap.put("favoursCount", String.valueOf(favoursCount));
                    favourMap.put("favourFlag", "N");
                } else {
                    flag = 0;
                }
                if (flag == 0) {
                    favoursCount--;
                    favourMap.put("favoursCount", String.valueOf(favoursCount));
                    favourMap.put("favourFlag", "N");
                }
                break;
            }
        } else {
            Map favourEntry = new HashMap<>();
            favourEntry.put("userName", userName);
            favourEntry.put("nickName", otherUserName);
            favours.add(favourEntry);
            favourMap.put("favoursCount", String.valueOf(favoursCount + 1));
            favourMap.put("favourFlag", "Y");
        }
        timelineList.get(position).put("favours", favours);
        // Clearing favouring here ends the guard set in toggleFavour for both adding and
        // cancelling.
        timelineAdapter.notifyDataSetChanged();
        favouring = false;
    }

    private void onCommentDeleted() {
        // loadingDialog may still hold an earlier dialog, so only the most recent one is
        // dismissed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        timelineAdapter.notifyDataSetChanged();
    }

    private void onReplySent() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        timelineAdapter.notifyDataSetChanged();
        replyInput.setText("");
        hideReplyBox();
    }

    private void showEmptyHint() {
        // While unread messages exist, the empty hint stays hidden and the mode button keeps its
        // current clickable state.
        if (unreadCount > 0) {
            return;
        }
        emptyLayout.setVisibility(View.VISIBLE);
        changeModeButton.setClickable(false);
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root_rl);
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);
        backgroundMask = (ImageView) findViewById(R.id.background_mask_iv);
        changeModeButton = (ImageView) findViewById(R.id.changeMode_iv);
        titleBar = (RelativeLayout) findViewById(R.id.title_rl);
        listView = (LXListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        emptyLayout = (LinearLayout) findViewById(R.id.timeline_empty_line);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        backButton = (ImageView) findViewById(R.id.groupShow_startBar_back);
        titleText = (TextView) findViewById(R.id.title_tv);
        replyLayout = (RelativeLayout) findViewById(R.id.reply_bottom_rl);
        replyInput = (EditText) findViewById(R.id.reply_et);
        sendButton = (TextView) findViewById(R.id.send_reply_tv);
        emojiGrid = (GridView) findViewById(R.id.emotion_gv);
        newMsgLayout = (RelativeLayout) findViewById(R.id.new_msg_rl);
        newMsgBar = (LinearLayout) findViewById(R.id.new_msg_line);
        unreadAvatar = (ImageView) findViewById(R.id.friendHead_iv);
        unreadText = (TextView) findViewById(R.id.message_tv);
        // Each grid cell's iv_emoji carries its EmojiItem as the view tag, which the click handler
        // reads back to insert the emoji.
        List<EmojiItem> emojis = EmotionLoader.loadEmotions(this);
        EmojiAdapter emojiAdapter = new EmojiAdapter(this, emojis);
        emojiGrid.setAdapter(emojiAdapter);
        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmojiItem tag = (EmojiItem) ((ImageView) view.findViewById(R.id.iv_emoji)).getTag();
                LTimeLineActivity.this.insertEmoji(tag);
            }
        });
    }

    private void insertEmoji(EmojiItem item) {
        // The emoji goes in at the cursor's start position.
        int selectionStart = replyInput.getSelectionStart();
        try {
            // the drawable is looked up by its resource name
            int resId = R.drawable.class.getDeclaredField(item.getResourceName()).getInt(R.drawable.class);
            Drawable drawable = getResources().getDrawable(resId);
            int textSize = (int) replyInput.getTextSize();
            if (drawable != null) {
                // The image is 4/3 of the text size on each side, for example 48 px text gives 48
                // / 3 + 48 = 64 px.
                drawable.setBounds(0, 0, textSize / 3 + textSize, textSize + textSize / 3);
            }
            String text = item.getText();
            SpannableString string = new SpannableString(text);
            // The span covers the emoji's text, so the input shows the image but getText still
            // returns the text that is sent.
            string.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            replyInput.getText().insert(selectionStart, string);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty page after the first shows a no-more toast and leaves the list, page index and
     * cursor unchanged. An empty first page is accepted, so a refresh can clear the list and show
     * the empty hint.
     */
    private void parseTimelineResponse(String response) {
        List<Map> list = JsonParser.parseList(response, new Gson());
        if (list.size() == 0 && pageIndex != 1) {
            Toast.makeText(this, R.string.timeline_no_more, Toast.LENGTH_SHORT).show();
            stopLoadingUi();
            loading = false;
            return;
        }
        if (refreshing) {
            timelineList.clear();
        }
        for (int i = 0; i < list.size(); i++) {
            timelineList.add(list.get(i));
        }
        // Only page 1 is cached, which is what loadLocalTimeline shows on the next launch.
        if (pageIndex == 1) {
            savePref("timelinePublishList", response);
        }
        pageIndex++;
        if (timelineList.size() != 0) {
            // The cursor for the next page comes from the last post. A missing publishTime falls
            // back to the current time, and a missing id to 0.
            Map last = timelineList.get(timelineList.size() - 1);
            lastId = String.valueOf(MapUtil.getInt(last, "id", 0));
            lastPublishTime = DateFormatter.formatDate(MapUtil.getDate(last, "publishTime", new Date()));
        }
        // In card mode the list views are not touched and refreshing stays true, so a later replay
        // of lastResponse in list mode replaces the list instead of appending.
        if (timelineMode.equals("timelineTra")) {
            stopLoadingUi();
            refreshList();
            refreshing = false;
        }
        loading = false;
    }

    public void onClickChangeMode(View view) {
        // Ignores taps until the previous switch has cleared modeSwitching.
        if (modeSwitching) {
            return;
        }
        modeSwitching = true;
        if (timelineMode.equals("timelineTra")) {
            timelineMode = "timelineCard";
            // Message 5 is handled after applyTimelineMode below has run, with timelineMode
            // already "timelineCard", so it builds the pager and loads the background.
            if (cardPending && handler != null) {
                handler.sendEmptyMessage(5);
            }
        } else {
            timelineMode = "timelineTra";
            if (needsLoad) {
                // Replays the last response through the normal parse path when the list has never
                // been filled.
                handler.sendMessage(Message.obtain(handler, 1, lastResponse));
            }
        }
        applyTimelineMode();
        // The chosen mode is saved so the next launch opens in it.
        saveTimelineMode(timelineMode);
    }

    private void saveTimelineMode(String mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("timelineMode", mode);
        editor.apply();
    }

    private void loadFriendsTimeline() {
        loading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike fetchTimeline, this uses the main URL and a blocking HttpPoster call on
                // the worker thread.
                String url = ApiUrls.getMainUrl("getFriendsTimeline");
                OrderedStringMap params = new OrderedStringMap();
                params.putEntry("userName", userName);
                String result = new HttpPoster().post(url, params);
                if (result.equals("networkError")) {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    // The JSON is parsed on the worker thread. friendsList itself is only changed
                    // in the posted runnable, which runs on the main thread before message 5,
                    // queued right after it.
                    final List parsed = gson.fromJson(result, List.class);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                friendsList.clear();
                                friendsList.addAll(parsed);
                            }
                        });
                        handler.sendEmptyMessage(5);
                    }
                }
            }
        });
    }

    private void setStatusBarStyle(boolean light) {
        View decorView = getWindow().getDecorView();
        // light true gives a transparent bar with light icons over content laid out full screen.
        // Otherwise the bar is white with dark icons.
        if (light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    /**
     * The adapter is built once. Afterwards only notifyDataSetChanged() is called. An offscreen limit of 2
     * keeps two pages on each side attached, so neighbouring cards stay visible during the
     * transform.
     */
    private void initCardPager() {
        // Cleared first, so later switches to card mode do not send message 5 again.
        cardPending = false;
        if (pagerAdapter == null) {
            pagerAdapter = new PublishCardPagerAdapter(getApplicationContext(), friendsList, friendList);
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setPageTransformer(true, new CardPageTransformer());
            viewPager.setCurrentItem(0);
            pagerAdapter.setPageListener(new PublishCardPagerAdapter.OnPageSelectedCallback() {
                @Override
                public void onPageSelected(int position) {
                    // The selected card becomes currentPage, and its avatar is blurred into the
                    // background.
                    LTimeLineActivity.this.currentPage = position;
                    loadHeadBlur(position);
                }
            });
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void loadHeadBlur(final int position) {
        // The background fades out at once, and the new bitmap arrives later through message 4,
        // which fades it back in.
        fadeOutBackground();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after the sleep, because friendsList may be empty when no cards were
                // returned. position must be a valid index in friendsList.
                if (friendsList.size() == 0) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/head_" + friendsList.get(position).get("name").toString());
                int width = ImageUtils.getScreenWidth(LTimeLineActivity.this);
                int height = ImageUtils.getScreenHeight(LTimeLineActivity.this) - ImageUtils.getStatusBarHeight(LTimeLineActivity.this);
                // The cached avatar of the card's "name" is used, or the default image when no
                // file decodes. The bitmap is cut to half the usable screen, for example 540 x 924
                // for a 1080 x 1920 screen with a 72 px status bar, then blurred with radius 10.
                Bitmap thumbnail = bitmap != null ? ThumbnailUtils.extractThumbnail(bitmap, width / 2, height / 2) : ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(getResources(), R.mipmap.timeline_default_thumbnail), width / 2, height / 2);
                Bitmap blurred = BitmapUtils.blurBitmap(LTimeLineActivity.this, thumbnail, 10);
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, 4, blurred));
                }
            }
        });
    }

    private void fadeInBackground() {
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        // setFillAfter keeps the end alpha after the 250 ms animation, so the layout does not jump
        // back to its starting opacity.
        animation.setFillAfter(true);
        animation.setDuration(250L);
        backgroundLayout.clearAnimation();
        backgroundLayout.startAnimation(animation);
        backgroundLayout.setVisibility(View.VISIBLE);
    }

    private void fadeOutBackground() {
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setFillAfter(true);
        animation.setDuration(250L);
        backgroundLayout.clearAnimation();
        backgroundLayout.startAnimation(animation);
        backgroundLayout.setVisibility(View.GONE);
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    private void savePref(String key, String value) {
        // Writes to the same "picCache" file that holds timelineMode and is read by
        // loadLocalTimeline.
        SharedPreferences.Editor editor = getSharedPreferences("picCache", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void stopLoadingUi() {
        // Stops the header indicator after a refresh and the footer after a load-more, as chosen
        // by refreshing.
        if (refreshing) {
            listView.stopRefresh(0);
        } else {
            listView.stopLoadMore();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returns a post's updated favours and replies as JSON. At most the first 10 of
        // each are kept, for example 25 replies become 10. The counts and flag are stored as the
        // strings received. A position of -1 leaves the list unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                String zanJson = data.getStringExtra("zanPeopleList");
                String replyJson = data.getStringExtra("replyList");
                String commentCountText = data.getStringExtra("commentCount");
                String favoursCountText = data.getStringExtra("favoursCount");
                String favourFlag = data.getStringExtra("favourFlag");
                List zanList = new ArrayList<>();
                List replyList = new ArrayList<>();
                // Both list extras must be present, because equals is called on them directly. An
                // empty string means an empty list.
                boolean isEmpty = zanJson.equals("");
                int replyStart = 0;
                if (!isEmpty) {
                    List zanSource = gson.fromJson(zanJson, List.class);
                    for (int j = 0; j < Math.min(10, zanSource.size()); j++) {
                        zanList.add(zanSource.get(j));
                    }
                }
                if (!replyJson.equals("")) {
                    List replySource = gson.fromJson(replyJson, List.class);
                    for (; replyStart < Math.min(10, replySource.size()); replyStart++) {
                        replyList.add(replySource.get(replyStart));
                    }
                }
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    timelineList.get(position).put("comment", replyList);
                    timelineList.get(position).put("favours", zanList);
                    timelineList.get(position).put("favourFlag", favourFlag);
                    timelineList.get(position).put("favoursCount", favoursCountText);
                    timelineList.get(position).put("commentCount", commentCountText);
                    timelineAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // The complaint type and detail ids come back as decimal strings and are parsed before
            // the report is sent.
            complainTypeId = Integer.parseInt(data.getStringExtra("ctId"));
            complainDetailId = Integer.parseInt(data.getStringExtra("cdId"));
            submitComplaint();
        }
    }

    /**
     * Reports the comment saved in reportTargetId as type 1. ComplainRequests receives the handler
     * with codes 14 and 15, which MessageHandler shows as the submitted and retry toasts.
     */
    private void submitComplaint() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ComplainItem complainItem = new ComplainItem();
                complainItem.setCommentId(reportTargetId);
                complainItem.setType(1);
                complainItem.setUserName(userName);
                complainItem.setCdId(complainDetailId);
                complainItem.setCtId(complainTypeId);
                ComplainRequests.submitComplain(complainItem, handler, 14, 15);
            }
        });
    }

    class ListRefreshListener implements LXListView.OnXListViewListener {
        @Override
        public void onRefresh() {
            // While a request is pending, a pull only stops its indicator and no second request is
            // queued.
            if (loading) {
                stopLoadingUi();
                return;
            }
            refreshing = true;
            // Refresh restarts from page 1 with an empty cursor. Load-more below keeps the cursor
            // of the last parsed page and relies on refreshing having been set false by that
            // parse.
            pageIndex = 1;
            resetPaging();
            fetchTimeline();
        }

        @Override
        public void onLoadMore() {
            if (loading) {
                stopLoadingUi();
                return;
            }
            fetchTimeline();
        }
    }

    class ScrollPositionProvider implements GroupTimelineAdapter2.ExpandStateStore {
        @Override
        public int[] getScrollPosition() {
            // Returns the first visible item and its top offset in pixels, or {0, 0} when the list
            // has no children. saveScrollPosition restores exactly such a pair through
            // setSelectionFromTop.
            View childAt = listView.getChildAt(0);
            if (childAt == null) {
                return new int[2];
            }
            int top = childAt.getTop();
            return new int[]{listView.getFirstVisiblePosition(), top};
        }

        @Override
        public void saveScrollPosition(int[] position) {
            listView.setSelectionFromTop(position[0], position[1]);
        }
    }

    public class CardPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Only pages within two positions of the centre are transformed. Example at density 3
            // for a neighbour at position 1: translationX = -750 px pulls it back toward the
            // centre, translationY = 36 px, scale = 1 - (1/3) * 0.2 ≈ 0.933, alpha = 0.5 and
            // elevation ≈ 0.667. The centred card keeps elevation 1 and draws on top.
            if (position > -2.0F && position < 2.0F) {
                view.setTranslationX(-position * 250.0F * density);
                view.setTranslationY(Math.abs(position) * 12.0F * density);
                float scale = 1.0F - Math.abs(position) / 3.0F * 0.2F;
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setAlpha(1.0F - Math.abs(position) / 2.0F);
                view.setElevation(1.0F - Math.abs(position) / 3.0F);
            }
        }
    }

    /**
     * A static class holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive. It is created in onCreate, so it uses the main thread's looper and every
     * case runs on the UI thread.
     */
    static class MessageHandler extends Handler {
        private WeakReference<LTimeLineActivity> activityRef;

        public MessageHandler(LTimeLineActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            LTimeLineActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (message.what) {
                // Either request failed: stop the indicator, show a network toast and allow new
                // requests.
                case 0:
                    activity.stopLoadingUi();
                    ToastUtil.showToast(activity, "网络异常", Toast.LENGTH_SHORT);
                    activity.loading = false;
                    break;
                case 1:
                    activity.parseTimelineResponse((String) message.obj);
                    break;
                // The blurred bitmap from loadHeadBlur becomes the background, fades in and ends
                // the mode switch.
                case 4:
                    activity.backgroundLayout.setBackground(new BitmapDrawable(activity.getResources(), (Bitmap) message.obj));
                    activity.fadeInBackground();
                    activity.modeSwitching = false;
                    break;
                // Sent when friends data arrives or card mode is first opened. The pager is built
                // only if card mode is active at that moment; loading is cleared either way.
                case 5:
                    if (activity.timelineMode.equals("timelineCard")) {
                        activity.loadHeadBlur(0);
                        activity.initCardPager();
                    }
                    activity.loading = false;
                    break;
                // arg1 holds the post position and obj holds the favour icon view, as set in
                // toggleFavour.
                case 7:
                    activity.updateFavourState(true, (ImageView) message.obj, message.arg1);
                    break;
                case 8:
                    activity.updateFavourState(false, (ImageView) message.obj, message.arg1);
                    break;
                case 9:
                    activity.onReplySent();
                    break;
                // Reply failed, from a failed request or an unreadable server answer: dismiss the
                // dialog and show a toast. The reply box and its text stay.
                case 10:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.dismiss();
                    }
                    ToastUtil.showToast(activity, R.string.timeline_reply_failed, Toast.LENGTH_SHORT);
                    break;
                case 11:
                    activity.onCommentDeleted();
                    break;
                // Comment deletion hit a network error; only the dialog is closed.
                case 12:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.dismiss();
                    }
                    break;
                // Delayed step of switching back from the emoji grid to the keyboard.
                case 13:
                    activity.emojiGrid.setVisibility(View.GONE);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
                case 14:
                    ToastUtil.showToast(activity, activity.getString(R.string.report_submitted), Toast.LENGTH_SHORT);
                    break;
                case 15:
                    ToastUtil.showToast(activity, activity.getString(R.string.network_error_retry), Toast.LENGTH_SHORT);
                    break;
                case 16:
                    ToastUtil.showToast(activity, (String) message.obj, Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    }
}
