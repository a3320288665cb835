/*
 * Shows a paged list of timeline entries fetched from the getMyBind endpoint, for either the
 * viewer or the user named in the publishUsername extra. From the list the viewer can add or
 * cancel a zan, comment and reply through a bottom bar with an emoji grid, copy, report or delete
 * comments, and view, edit or delete an entry. Network work runs on a single-thread executor and
 * posts its outcome to ConnectionHandler, whose message codes call activity methods on the main
 * thread. The shared timelineItems list backs the adapter and is edited in place, then refreshed
 * with notifyDataSetChanged. Paging is by cursor, from the last item's id and datetime, and page
 * one is cached in SharedPreferences so it can be shown before the network reply. A broadcast
 * receiver applies zan and comment changes made by other users to the matching entry.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.EmojiAdapter;
import at.obvenor.Ufrend.EmojiItem;
import at.obvenor.Ufrend.EmotionLoader;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.util.ImageUtils;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.cleanup.FriendsReleaseDbHelper;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.timeline.GroupTimelineAdapter;
import at.obvenor.ucomplain.ComplainItem;
import at.obvenor.ucomplain.ComplainRequests;
import at.obvenor.ucomplain.UComplainActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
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

public class LMyConnectionActivity extends UBaseActivity {

    /**
     * Display density from ImageUtils, set in initData and used to turn dp values into pixels,
     * such as the 10 and 40 dp heights of the new-message bar. It stays 0 until initData runs, so
     * a size computed before that would come out as 0.
     */
    private float density = 0;
    private RelativeLayout replyBar;
    private EditText replyEdit;
    private TextView sendReplyView;
    private GridView emotionGrid;
    LXListView listView;
    LinearLayout emptyLine;
    TextView friendNameText;
    ProgressBar loadingBar;

    /**
     * Null until refreshListView builds it while isFirstPage is set, from either the cache or the
     * first network page. onDestroy and applyGroupInfo check it for null before use.
     */
    private GroupTimelineAdapter adapter;
    /**
     * Set before an add-zan request is queued. It is cleared when updateFavourState runs or when
     * the request returns a network error. While it is set, further add taps are dropped in
     * toggleZan.
     */
    boolean zanInProgress = false;
    /**
     * Backing list for the adapter, which gets this same reference when it is built. After that,
     * changes are made in place on the list or on the maps it holds. Each entry is a Gson map with
     * keys such as groupName, createUser, id, favours, comment, favoursCount, commentCount,
     * pictureList and qrContent.
     */
    private List<Map> timelineItems = new ArrayList<>();
    /**
     * Holds at most one map. It gets the viewer's own info when no publishUsername is given, or
     * the first friend row found for that user otherwise. getFriendDisplayName reads element 0.
     */
    private List<Map> friendInfoList = new ArrayList<>();
    private String selfUserName = "";
    private String selfNickName = "";
    private String selfVipLevel = "";
    /**
     * Taken from the publishUsername intent extra, and null means the viewer's own list. It
     * chooses the cache key, the userName sent to getMyBind and the adapter's arguments. It also
     * decides whether the new-message bar is shown, which happens only for the viewer's own list.
     */
    private String publishUsername = null;
    /**
     * Starts at 1 and goes up by one after each non-empty page is applied. Only the response
     * handled while it is 1 is cached, and onRefresh sets it back to 1.
     */
    private int pageIndex = 1;
    /**
     * True until the first non-empty page is applied. While it is true, handleResponse clears
     * timelineItems before adding, and an empty reply shows the empty view instead of a no-more
     * toast.
     */
    private boolean isFirstPage = true;
    private boolean isLoading = false;
    /**
     * True while the emoji grid is closed. The emoji button flips it, and hideReplyBox sets it
     * back to true together with the button icon.
     */
    private boolean isEmojiHidden = true;
    /**
     * Pixel height given to the emoji grid so that it takes the space the soft keyboard used. It
     * comes from the at.inputSetting preferences and defaults to 3/8 of the screen height, for
     * example 1920 * 3 / 8 = 720 px.
     */
    private int inputHeight;
    private LoadingDialog2 progressDialog;
    private RelativeLayout newMsgLayout;
    private LinearLayout newMsgLine;
    private ImageView friendHeadView;
    private TextView messageCountText;
    /**
     * Row count from TimeLineDbHelper.queryMsgs, with unreadUser as the fromUser of the first row.
     * refreshNewMsgBar shows both, and its click handler resets both.
     */
    private int unreadCount = 0;
    private String unreadUser = "";
    BroadcastReceiver timelineReceiver;
    private TimeLineDbHelper timelineDbHelper;
    /**
     * First picture of the entry most recently zanned or commented on, or empty if it has none. It
     * is sent along in the timeline broadcast, and because it is one shared field it holds
     * whatever the last action stored.
     */
    private String lastPicture = "";
    /**
     * Index of the entry opened for editing. requestGroupUpdate and applyGroupInfo use it when the
     * edit screen returns, and it is -1 until an edit is started.
     */
    private int editPosition = -1;
    /**
     * Paging cursor sent to getMyBind: the formatted datetime and the id of the previous page's
     * last item. Empty values are what the first request sends, and resetPaging restores them.
     */
    private String lastDatetime = "";
    private String lastId = "";
    /**
     * Last touch position from dispatchTouchEvent, relative to the window. It is used to place the
     * copy popup near the finger.
     */
    private int touchX = 0;
    private int touchY = 0;
    private RelativeLayout rootView;
    /**
     * Index of the entry opened in LLookMyConnectActivity under request code 2. If that screen
     * returns RESULT_OK, the entry at this index is removed and the field goes back to -1.
     */
    private int pendingDeletePosition = -1;
    /**
     * Popup for an entry's more menu. It is built on the first click and reused after that, so
     * showItemMenu rebinds its listeners to the clicked position each time it opens.
     */
    PopupWindow moreMenu;
    private PopupWindow commentMenu;
    /**
     * Comment id chosen for a report, plus the ctId and cdId values returned by UComplainActivity.
     * submitComplaint sends all three.
     */
    private String reportId;
    private int complaintTypeId;
    private int complaintDetailId;
    private PopupWindow copyPopup;

    FriendDbHelper contactHelper;
    private FriendsReleaseDbHelper friendsDbHelper;
    /**
     * Single-thread executor created in initServices. Tasks queued here run one at a time in the
     * order they were submitted, so a list load queued behind a delete waits for it.
     */
    private ExecutorService executor;
    /**
     * Main-thread handler that turns worker results into UI updates. It holds the activity weakly,
     * and onDestroy clears that reference so late messages do nothing.
     */
    private ConnectionHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        registerTimelineReceiver();
        applyImmersiveUi();
        initViews();
        // initServices has to run before loadTimeline, which needs the executor and the handler.
        // initData needs the views from initViews because it may set friendNameText.
        initServices();
        initData();

        // The cache is shown before the network request so that saved entries appear at once. It
        // relies on publishUsername and selfUserName, which initData sets just above.
        loadCache();
        // pageIndex is 1 and the cursor is empty here, so this asks for the first page.
        loadTimeline(pageIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the new-message bar whenever the screen returns, for example from
        // LReplyMessageActivity. unreadCount itself is only recounted in initData and
        // handleUpdate.
        refreshNewMsgBar();
    }

    /**
     * Reads the cached first-page JSON for the viewed user from the MyConnectList preferences.
     * Gson with the raw List.class gives a list of LinkedTreeMap objects, which fit the Map casts
     * used elsewhere. An empty string means nothing is cached, or showEmptyState cleared it, and
     * then only the loading bar is shown.
     */
    private void loadCache() {
        String cachedJson;
        SharedPreferences preferences = getSharedPreferences("MyConnectList", MODE_PRIVATE);
        if (publishUsername != null) {
            cachedJson = preferences.getString(publishUsername, "");
        } else {
            cachedJson = preferences.getString(selfUserName, "");
        }
        if (!cachedJson.equals("")) {
            Gson gson = new Gson();
            timelineItems = gson.fromJson(cachedJson, List.class);
            refreshListView();
            listView.startRefreshDelayed(200);
        } else {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The list listener is removed first so that no refresh or load-more callback reaches the
        // activity while it is being torn down.
        listView.setXListViewListener(null);
        super.onDestroy();
        // shutdown lets queued tasks still run but accepts no new ones. Because the handler's
        // reference is cleared below, the messages those tasks post find no activity and are
        // dropped.
        if (executor != null) {
            executor.shutdown();
        }
        if (handler != null) {
            handler.clearActivity();
        }
        if (adapter != null) {
            adapter.releaseActivity();
        }
        unregisterTimelineReceiver();
    }

    private void unregisterTimelineReceiver() {
        unregisterReceiver(timelineReceiver);
        timelineReceiver = null;
    }

    /**
     * Listens for the com.xmpp.smack.timeline.update action. The message extra is a JSON object,
     * parsed into a Map and passed to handleUpdate. onReceive runs on the main thread, so the list
     * can be changed directly.
     */
    private void registerTimelineReceiver() {
        timelineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.xmpp.smack.timeline.update")) {
                    String messageJson = intent.getStringExtra("message");
                    Gson gson = new Gson();
                    Map item = gson.fromJson(messageJson, Map.class);
                    handleUpdate(item);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmpp.smack.timeline.update");
        // RECEIVER_NOT_EXPORTED exists only from API 33 (below it ContextCompat stands in); with
        // it, only broadcasts from this app are delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(timelineReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, timelineReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    // 处理推送来的点赞/评论变化，更新对应的条目
    private void handleUpdate(Map item) {
        // Each of these keys is required: if one is missing, get returns null and toString throws,
        // which ends the update. Only fromNick is read inside a catch, so it may be absent.
        String type = item.get("type").toString();
        String fromUser = item.get("fromUser").toString();
        String toUser = item.get("toUser").toString();
        String groupName = item.get("groupName").toString();
        String creator = item.get("creator").toString();
        String content = item.get("content").toString();
        String time = item.get("time").toString();
        String commentId = item.get("commentID").toString();
        String fromNick = "";
        try {
            fromNick = item.get("fromNick").toString();
        } catch (Exception ignored) {
        }
        // The viewer's own actions are already applied locally by updateFavourState, the comment
        // callback or the delete path. Echoes of those actions are therefore skipped.
        if (fromUser.equals(selfUserName)) return;
        // The unread count is recounted from the database on every update from another user,
        // before the entry lookup. The bar therefore changes even when the entry is not in the
        // loaded list.
        List<Map> unreadList = timelineDbHelper.queryMsgs();
        unreadCount = unreadList.size();
        if (unreadList.size() != 0) {
            unreadUser = unreadList.get(0).get("fromUser").toString();
        }
        refreshNewMsgBar();
        int matchIndex = -1;
        // An entry matches on both groupName and createUser, and the first match wins. With no
        // match the method returns after refreshing the bar.
        for (int i = 0; i < timelineItems.size(); i++) {
            String currentGroupName = timelineItems.get(i).get("groupName").toString();
            String currentCreator = timelineItems.get(i).get("createUser").toString();
            if (!currentGroupName.equals(groupName) || !creator.equals(currentCreator)) continue;
            matchIndex = i;
            break;
        }
        if (matchIndex == -1) return;
        final int TYPE_ZAN = 0;
        final int TYPE_CANCEL_ZAN = 1;
        final int TYPE_COMMENT = 2;
        final int TYPE_DELETE_COMMENT = 3;
        int actionType = -1;
        // Turns the type string into a local code. An unknown type keeps -1, matches no case
        // below, and only leads to notifyDataSetChanged.
        switch (type) {
            case "type_zan": actionType = TYPE_ZAN; break;
            case "type_cancel_zan": actionType = TYPE_CANCEL_ZAN; break;
            case "type_comment": actionType = TYPE_COMMENT; break;
            case "type_delete_comment": actionType = TYPE_DELETE_COMMENT; break;
            default: break;
        }
        switch (actionType) {
            // Appends the sender to favours, creating the list if it is absent. A repeated zan
            // from the same user adds a second element, and favoursCount is left unchanged.
            case TYPE_ZAN:
                List<Map> zanList = new ArrayList<>();
                Object favoursObj = timelineItems.get(matchIndex).get("favours");
                if (favoursObj != null) zanList = (List<Map>) favoursObj;
                Map zanUser = new HashMap();
                zanUser.put("userName", fromUser);
                zanUser.put("nickName", fromNick);
                zanList.add(zanUser);
                timelineItems.get(matchIndex).put("favours", zanList);
                break;
            // Removes only the first favour whose userName equals the sender. favoursCount is not
            // changed here either.
            case TYPE_CANCEL_ZAN:
                List<Map> cancelList = new ArrayList<>();
                Object currentFavours = timelineItems.get(matchIndex).get("favours");
                if (currentFavours != null) cancelList = (List<Map>) currentFavours;
                for (int i = 0; i < cancelList.size(); i++) {
                    if (cancelList.get(i).get("userName").toString().equals(fromUser)) {
                        cancelList.remove(i);
                        break;
                    }
                }
                timelineItems.get(matchIndex).put("favours", cancelList);
                break;
            // Builds a comment with the same keys showReplyBox uses for a locally posted comment,
            // then appends it. commentCount is not raised on this path.
            case TYPE_COMMENT:
                Map commentItem = new HashMap();
                commentItem.put("fromUser", fromUser);
                commentItem.put("toUser", toUser);
                commentItem.put("content", content);
                commentItem.put("datetime", time);
                commentItem.put("id", commentId);
                List<Map> commentList = new ArrayList<>();
                Object commentListObj = timelineItems.get(matchIndex).get("comment");
                if (commentListObj != null) commentList = (List<Map>) commentListObj;
                commentList.add(commentItem);
                timelineItems.get(matchIndex).put("comment", commentList);
                break;
            // Removes the first comment whose id matches. An entry with no comment list, or an
            // empty one, is left as it is.
            case TYPE_DELETE_COMMENT:
                List<Map> coList = (List<Map>) timelineItems.get(matchIndex).get("comment");
                if (coList == null || coList.size() == 0) break;
                for (int i = 0; i < coList.size(); i++) {
                    if (coList.get(i).get("id").toString().equals(commentId)) {
                        coList.remove(i);
                        break;
                    }
                }
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns at once when another user's list is open. With no unread messages it shrinks the bar
     * to 10 dp and hides it. Otherwise it grows the bar to 40 dp, for example 120 px at density 3,
     * and shows the first sender's avatar and the count.
     */
    private void refreshNewMsgBar() {
        if (publishUsername != null && !publishUsername.equals(selfUserName)) return;
        LinearLayout.LayoutParams layoutParams;
        int barHeight;
        if (unreadCount == 0) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            barHeight = (int) (density * 10);
            layoutParams.height = barHeight;
            newMsgLayout.setLayoutParams(layoutParams);
            newMsgLine.setVisibility(View.GONE);
            newMsgLayout.setVisibility(View.GONE);
        } else {
            // The bar is resized only when it changes from hidden to shown. The avatar, text and
            // listener are refreshed on every call, so a new count replaces the old one.
            if (newMsgLine.getVisibility() == View.GONE) {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                barHeight = (int) (density * 40);
                layoutParams.height = barHeight;
                newMsgLayout.setLayoutParams(layoutParams);
                newMsgLine.setVisibility(View.VISIBLE);
                newMsgLayout.setVisibility(View.VISIBLE);
            }
            new FriendAvatarLoader(this, friendHeadView, unreadUser).load();
            messageCountText.setText(unreadCount + "条新的消息");
            // Tapping clears the counters and hides the bar locally, then opens the reply list
            // with isUnreadMsg set. The database rows are not touched here.
            newMsgLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unreadCount = 0;
                    unreadUser = "";
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.height = (int) (density * 10);
                    newMsgLayout.setLayoutParams(lp);
                    newMsgLine.setVisibility(View.GONE);
                    newMsgLayout.setVisibility(View.GONE);
                    Intent intent = new Intent(LMyConnectionActivity.this, LReplyMessageActivity.class);
                    intent.putExtra("isUnreadMsg", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Posts the paging cursor to getMyBind on the executor and hands the raw body to the handler
     * as msgLoaded. userName is the viewed user when publishUsername is set, otherwise the viewer.
     * The page argument is not sent; lastDatetime and lastId decide what comes back.
     */
    private void loadTimeline(int page) {
        // Set on the calling thread before the task is queued, so onRefresh and onLoadMore see it
        // at once. It is cleared by handleResponse or when the request fails.
        isLoading = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OrderedStringMap pairs = new OrderedStringMap();
                String url = ApiUrls.getFallbackUrl("loganalysis/getMyBind");
                pairs.putEntry("userName", publishUsername != null ? publishUsername : selfUserName);
                pairs.putEntry("lastDatetime", lastDatetime);
                pairs.putEntry("lastId", lastId);
                String resp = new HttpPoster().post(url, pairs);
                // HttpPoster reports failure with the string "networkError". Any other body is
                // passed on unparsed as msgLoaded.
                if (resp.equals("networkError")) {
                    // This is cleared on the worker thread because handleResponse never runs for a
                    // request that failed this way.
                    isLoading = false;
                    handler.sendEmptyMessage(handler.msgError);
                } else {
                    handler.sendMessage(Message.obtain(handler, handler.msgLoaded, resp));
                }
            }
        });
    }

    /**
     * Runs on the main thread from msgLoaded. It parses the body as an array of objects and
     * appends it, after clearing the list if this is the first page, then caches page one and
     * moves the cursor forward. Each non-empty page raises pageIndex and leaves isFirstPage false.
     */
    private void handleResponse(String responseBody) {
        loadingBar.setVisibility(View.GONE);
        if (handler == null) return;
        Gson gson = new Gson();
        List<Map> list = null;
        try {
            list = gson.fromJson(responseBody, new TypeToken<List<Map>>() {}.getType());
        } catch (Exception ignored) {
        }
        // An error page, plain text or an empty body is no list and fails like a network error.
        if (list == null) {
            isLoading = false;
            handler.sendEmptyMessage(handler.msgError);
            return;
        }
        // An empty page means the end of the list, or no data at all when it is page one. The
        // cursor and pageIndex stay as they were, so a later load-more sends the same cursor
        // again.
        if (list.size() == 0) {
            showEmptyState();
            stopLoadingList();
            isLoading = false;
            return;
        }
        // Clearing here, and not in onRefresh, keeps the old entries visible until the new first
        // page arrives.
        if (isFirstPage) timelineItems.clear();
        for (int i = 0; i < list.size(); i++) {
            timelineItems.add(list.get(i));
        }
        refreshListView();
        isFirstPage = false;
        isLoading = false;
        // The raw body is cached, so loadCache later restores exactly the first page the server
        // sent for this user.
        if (pageIndex == 1) {
            if (publishUsername != null) {
                saveCache(publishUsername, responseBody);
            } else {
                saveCache(selfUserName, responseBody);
            }
        }
        pageIndex++;

        // The cursor comes from the last item of this page. A missing id becomes 0 and a missing
        // datetime becomes the current time. For example, if MapUtil returns the integer 57 for
        // id, the next request sends lastId "57".
        Map lastItem = list.get(list.size() - 1);
        lastId = String.valueOf(MapUtil.getValue(lastItem, "id", 0));
        lastDatetime = DateFormatter.format(MapUtil.getValue(lastItem, "datetime", new Date()));
    }

    private void resetPaging() {
        lastId = "";
        lastDatetime = "";
    }

    /**
     * apply writes in the background. An empty json, as stored by showEmptyState, is what
     * loadCache treats as having no cache.
     */
    private void saveCache(String key, String json) {
        SharedPreferences preferences = getSharedPreferences("MyConnectList", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * On the first page it builds the adapter once and wires the listeners, and later calls only
     * notify. For another user's list the adapter gets publishUsername and true; otherwise it gets
     * an empty name and false. On later pages it first ends the load-more indicator.
     */
    private void refreshListView() {
        // Shows the empty view when nothing is loaded, and the list setup below still runs.
        if (timelineItems.size() == 0) {
            emptyLine.setVisibility(View.VISIBLE);
        }

        if (isFirstPage) {
            listView.startRefresh(0);
            if (adapter == null) {
                if (publishUsername != null) {
                    if (!publishUsername.equals(selfUserName)) {
                        adapter = new GroupTimelineAdapter(this, listView, timelineItems, selfUserName, publishUsername, true);
                    } else {
                        adapter = new GroupTimelineAdapter(this, listView, timelineItems, selfUserName, "", false);
                    }
                } else {
                    adapter = new GroupTimelineAdapter(this, listView, timelineItems, selfUserName, "", false);
                }
                listView.setAdapter(adapter);
                // setupListeners runs exactly once, right after the adapter is set, because it
                // registers callbacks on that adapter.
                setupListeners();
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            listView.stopLoading();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Connects pull-to-refresh and load-more on the list. It also sets the adapter's callbacks:
     * the more menu, the zan and reply buttons, comment long-press and tap, and text long-press
     * copy.
     */
    private void setupListeners() {
        listView.setOnScrollListener(new ScrollListener());
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(new LXListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
                // While a request is in flight the gesture only stops the indicator; the pending
                // response keeps its own mode.
                if (isLoading) {
                    listView.stopRefresh(0);
                    return;
                }
                // A refresh starts over from page one. With the cursor cleared, the next response
                // replaces the list and is cached.
                isFirstPage = true;
                pageIndex = 1;
                resetPaging();
                loadTimeline(pageIndex);
            }

            @Override
            public void onLoadMore() {
                if (isLoading) {
                    stopLoadingList();
                    return;
                }
                // Load-more reuses the cursor left by the last page that was handled.
                loadTimeline(pageIndex);
            }
        });
        // The adapter can save and restore the list's scroll position through this holder.
        adapter.setExpandStateHolder(new ScrollPositionHolder());
        adapter.setMoreClickListener(new GroupTimelineAdapter.MoreClickCallback() {
            @Override
            public void onMoreClick(View view, int position) {
                // This local density shadows the field of the same name; both values come from
                // ImageUtils.getDensity.
                int screenWidth = ImageUtils.getScreenWidth(LMyConnectionActivity.this);
                float density = ImageUtils.getDensity(getApplicationContext());
                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                if (moreMenu == null) {
                    View menuView = LayoutInflater.from(LMyConnectionActivity.this).inflate(R.layout.l_more_set_connect_menu, null);
                    moreMenu = new PopupWindow(menuView, -2, -2, true);
                    moreMenu.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
                    moreMenu.setOutsideTouchable(true);
                    moreMenu.setElevation(10.0f);
                }

                // The menu is treated as 72 dp tall plus the anchor's height. If it would run past
                // the screen bottom it opens upward, shifted up by that height plus 15 dp. For
                // example, at density 3 with a 60 px anchor the height is 276 px, and at loc[1] =
                // 1800 on a 1920 px screen, 1800 + 276 > 1920, so it opens upward.
                int menuHeight = (int) (72 * density) + view.getHeight();
                int screenHeight = ImageUtils.getScreenHeight(LMyConnectionActivity.this);
                if (loc[1] + menuHeight > screenHeight) {
                    moreMenu.setAnimationStyle(R.style.pop_anim_style_top);
                    moreMenu.showAsDropDown(view, (int) (loc[0] - screenWidth - 39 * density), (int) (-15 * density) - menuHeight);
                } else {
                    moreMenu.setAnimationStyle(R.style.pop_anim_style_btm);
                    moreMenu.showAsDropDown(view, (int) (loc[0] - screenWidth - 39 * density), (int) (-15 * density));
                }
                showItemMenu(position);
            }
        });
        adapter.setZanListener(new GroupTimelineAdapter.ZanClickCallback() {
            @Override
            public void onZanClick(ImageView view, int position, boolean isZanClick, boolean zanState) {
                // isZanClick separates the zan action from the reply action on the same callback.
                // zanState true leads toggleZan to add a zan, and false to ask about cancelling
                // one.
                if (isZanClick) {
                    toggleZan(view, position, zanState);
                } else {
                    String createUser = timelineItems.get(position).get("createUser").toString();
                    showReplyBox(position, "");
                }
            }
        });
        adapter.setCommentLongClickListener(new GroupTimelineAdapter.CommentLongClickCallback() {
            @Override
            public void onCommentLongClick(View view, String groupName, String creator, String commentId, String content, String fromUser, String toUser) {
                showCommentMenu(view, groupName, creator, commentId, content, fromUser, toUser);
            }
        });
        adapter.setCommentClickListener(new GroupTimelineAdapter.CommentClickCallback() {
            @Override
            public void onCommentClick(int position, String toUser) {
                showReplyBox(position, toUser);
            }
        });
        // Highlights the pressed text and shows a non-focusable copy popup at the last touch
        // point, choosing the anchor by screen quadrant. The left half uses the touch x and the
        // right half is 100 dp further left; the top half uses the touch y and the bottom half is
        // 50 dp higher. A touch exactly on a midline matches no branch, and no popup is shown.
        adapter.setTextClickCallback(new GroupTimelineAdapter.TextClickCallback() {
            @Override
            public void onTextClick(View view, String text) {
                view.setBackgroundResource(R.color.stroke_radius_bg);
                View menuView = LayoutInflater.from(LMyConnectionActivity.this).inflate(R.layout.l_copy_menu_layout, null);
                copyPopup = new PopupWindow(menuView, -2, -2, false);
                copyPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
                copyPopup.setOutsideTouchable(true);
                copyPopup.setElevation(20.0f);
                final int offsetY = (int) (50 * density);
                int screenHeight = (int) MyApplication.screenHeight;
                int screenWidth = (int) MyApplication.screenWidth;
                if (touchY < screenHeight / 2 && touchX < screenWidth / 2) {
                    copyPopup.setAnimationStyle(R.style.pop_anim_style_left_top);
                    copyPopup.showAtLocation(rootView, Gravity.START | Gravity.TOP, touchX, touchY);
                } else if (touchY < screenHeight / 2 && touchX > screenWidth / 2) {
                    copyPopup.setAnimationStyle(R.style.pop_anim_style_btm);
                    copyPopup.showAtLocation(rootView, Gravity.START | Gravity.TOP, (int) (touchX - 100 * density), touchY);
                } else if (touchY > screenHeight / 2 && touchX < screenWidth / 2) {
                    copyPopup.setAnimationStyle(R.style.pop_anim_style_left_bottom);
                    copyPopup.showAtLocation(rootView, Gravity.START | Gravity.TOP, touchX, touchY - offsetY);
                } else if (touchY > screenHeight / 2 && touchX > screenWidth / 2) {
                    copyPopup.setAnimationStyle(R.style.pop_anim_style_top);
                    copyPopup.showAtLocation(rootView, Gravity.START | Gravity.TOP, (int) (touchX - 100 * density), touchY - offsetY);
                }
                TextView copyTv = (TextView) menuView.findViewById(R.id.copy_tv);
                copyTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(text);
                        ToastUtil.showToast(LMyConnectionActivity.this, R.string.reply_copy_success, Toast.LENGTH_SHORT);
                        copyPopup.dismiss();
                    }
                });
                // However the popup is closed, the text's background goes back to transparent.
                copyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        view.setBackgroundResource(R.color.transparent);
                    }
                });
            }
        });
    }

    /**
     * Shows the copy, report and delete menu for one comment through PopupHelper. Copy is always
     * there. Report is hidden for the viewer's own comments, and delete is shown only when the
     * viewer wrote the comment or created the entry.
     */
    private void showCommentMenu(View view, String groupName, String creator, String commentId, String content, String fromUser, String toUser) {
        View menuView = LayoutInflater.from(this).inflate(R.layout.l_copy_delete_menu_layout, null);
        commentMenu = PopupHelper.show(this, view, menuView, selfUserName, creator, fromUser, false);
        TextView copyTv = (TextView) menuView.findViewById(R.id.copy_tv);
        copyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clipboard service object is an android.content.ClipboardManager, which
                // extends this older class, so the cast holds.
                android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(content);
                ToastUtil.showToast(LMyConnectionActivity.this, R.string.reply_copy_success, Toast.LENGTH_SHORT);
                commentMenu.dismiss();
            }
        });
        TextView reportTv = (TextView) menuView.findViewById(R.id.tv_report);
        if (fromUser.equals(selfUserName)) {
            reportTv.setVisibility(View.GONE);
        }
        reportTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentMenu.dismiss();
                // The comment id waits in reportId until UComplainActivity returns under request
                // code 3. onActivityResult then reads the chosen ids and calls submitComplaint.
                reportId = commentId;
                startActivityForResult(new Intent(LMyConnectionActivity.this, UComplainActivity.class).putExtra("activity_type", "activity_report"), 3);
            }
        });
        TextView deleteTv = (TextView) menuView.findViewById(R.id.delete_tv);
        if (!fromUser.equals(selfUserName) && !creator.equals(selfUserName)) {
            deleteTv.setVisibility(View.GONE);
        } else {
            deleteTv.setVisibility(View.VISIBLE);
            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes on the executor, then broadcasts type_delete_comment and edits the
                    // list on the main thread. A network error posts code 10, which closes the
                    // dialog and shows the failure toast.
                    progressDialog = new LoadingDialog2(LMyConnectionActivity.this, "正在删除");
                    progressDialog.show();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String url = ApiUrls.getFallbackUrl("loganalysis/comment/delComment");
                            OrderedStringMap params = new OrderedStringMap();
                            params.putEntry("id", commentId);
                            String resp = new HttpPoster().post(url, params);
                            if (resp.equals("networkError")) {
                                handler.sendEmptyMessage(10);
                                return;
                            }
                            // This activity's own receiver skips the broadcast because fromUser is
                            // the viewer, so the local removal below is what updates this list.
                            TimelineBroadcaster.sendTimelineUpdate(LMyConnectionActivity.this, selfUserName, selfNickName, "", toUser, "", groupName, creator, "", content, commentId, DateFormatter.now(), "type_delete_comment");
                            // The list bound to the adapter is changed on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                            // Removes the comment from each entry that matches groupName and
                            // createUser, and lowers that entry's commentCount by one per removal.
                            // A missing count counts as 0.
                            for (int i = 0; i < timelineItems.size(); i++) {
                                String currentGroupName = timelineItems.get(i).get("groupName").toString();
                                String currentCreator = timelineItems.get(i).get("createUser").toString();
                                if (!currentGroupName.equals(groupName) || !currentCreator.equals(creator)) continue;
                                List<Map> commentList = (List<Map>) timelineItems.get(i).get("comment");
                                if (commentList == null || commentList.size() == 0) continue;
                                for (int j = 0; j < commentList.size(); j++) {
                                    if (!commentList.get(j).get("id").toString().equals(commentId)) continue;
                                    commentList.remove(j);
                                    int commentCount = MapUtil.getValue(timelineItems.get(i), "commentCount", 0);
                                    timelineItems.get(i).put("commentCount", commentCount - 1);
                                    break;
                                }
                            }
                            // dispatchMessage handles code 11 right away on this thread instead of
                            // queueing it. That closes the dialog and refreshes the list.
                            handler.dispatchMessage(Message.obtain(handler, 11));
                                }
                            });
                        }
                    });
                    // The menu closes at once while the request goes on in the executor.
                    commentMenu.dismiss();
                }
            });
        }
    }

    /**
     * Opens the reply bar for the entry at position. An empty toUser means a comment on the entry
     * itself; otherwise the hint names the person being answered. Each call replaces the send and
     * emoji listeners, so the target opened last is the one a send goes to.
     */
    private void showReplyBox(final int position, final String toUser) {
        replyBar.setVisibility(View.VISIBLE);
        String replyNameTemp = "";
        if (!toUser.equals("")) {
            replyNameTemp = resolveReplyName(position, toUser);
            replyEdit.setHint("回复" + replyNameTemp + ":");
        } else {
            replyEdit.setHint("");
        }
        replyEdit.requestFocus();
        UiTool.showKeyboard(this, replyEdit);
        final String hintName = replyNameTemp;
        sendReplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = replyEdit.getText().toString();
                // Blank input is ignored. If the text is over 1000 characters after
                // normalizeWhitespace, a limit dialog is shown and nothing is sent.
                if (content.trim().equals("")) return;
                final String normalized = MessageCodec.normalizeWhitespace(content);
                if (normalized.length() > 1000) {
                    new LoadingDialog(LMyConnectionActivity.this, LMyConnectionActivity.this.getResources().getString(R.string.dialog_txt_title), LMyConnectionActivity.this.getResources().getString(R.string.content_limited), null).show();
                    return;
                }
                progressDialog = new LoadingDialog2(LMyConnectionActivity.this, "发送中");
                progressDialog.show();
                // Entry fields are read on the main thread before the task is queued. lastPicture
                // becomes the entry's first picture, or empty if it has none.
                final String creator = timelineItems.get(position).get("createUser").toString();
                final String groupName = timelineItems.get(position).get("groupName").toString();
                final String groupId = String.valueOf(MapUtil.getValue(timelineItems.get(position), "id", 0));
                List<String> pictureList = new ArrayList<>();
                Object picObj = timelineItems.get(position).get("pictureList");
                if (picObj != null) pictureList = (List<String>) picObj;
                if (pictureList.size() != 0) {
                    lastPicture = pictureList.get(0);
                } else {
                    lastPicture = "";
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The server, the locally stored comment and the broadcast all get this
                        // same URL-encoded content.
                        final String encoded = MessageCodec.urlEncode(normalized);
                        String addCommentURL = ApiUrls.getFallbackUrl("loganalysis/comment/addComment");
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("fromUser", selfUserName);
                        requestParams.put("toUser", toUser);
                        requestParams.put("groupname", groupName);
                        requestParams.put("creator", creator);
                        requestParams.put("content", encoded);
                        requestParams.put("groupId", groupId);
                        new AuthHttpClient().post(addCommentURL, requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                                super.onSuccess(i, headers, responseBody);
                                // The reply must be a JSON object holding id and datetime.
                                // Anything else is handled as a failure through code 10, and
                                // nothing is added locally.
                                String respBody = new String(responseBody);
                                String commentId;
                                String datetime;
                                try {
                                    Gson gson = new Gson();
                                    Map map = gson.fromJson(respBody, Map.class);
                                    commentId = map.get("id").toString();
                                    datetime = map.get("datetime").toString();
                                } catch (Exception ignored) {
                                    handler.sendEmptyMessage(10);
                                    return;
                                }
                                // Appends the new comment using the server's id and datetime and
                                // raises commentCount by one. Code 9 then closes the dialog,
                                // clears the input and hides the bar.
                                List<Map> commentList = (List<Map>) timelineItems.get(position).get("comment");
                                if (commentList == null) commentList = new ArrayList<>();
                                final Map commentMap = new HashMap();
                                commentMap.put("fromUser", selfUserName);
                                commentMap.put("toUser", toUser);
                                commentMap.put("content", encoded);
                                commentMap.put("id", commentId);
                                commentMap.put("datetime", datetime);
                                commentList.add(commentMap);
                                timelineItems.get(position).put("comment", commentList);
                                int commentCount = MapUtil.getValue(timelineItems.get(position), "commentCount", 0);
                                timelineItems.get(position).put("commentCount", commentCount + 1);
                                // hintName, the display name of the person replied to, is sent
                                // along with the broadcast.
                                TimelineBroadcaster.sendTimelineUpdate(LMyConnectionActivity.this, selfUserName, selfNickName, selfVipLevel, toUser, hintName, groupName, creator, lastPicture, encoded, commentId, datetime, "type_comment");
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

        final ImageView emojiButton = (ImageView) findViewById(R.id.emoji_iv);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the emoji grid turns off window resizing and hides the keyboard. The
                // grid is shown at inputHeight, so the bar stays where the keyboard had pushed it.
                if (isEmojiHidden) {
                    emojiButton.setImageResource(R.drawable.u_chat_bot_keybroad_selector);
                    isEmojiHidden = false;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    UiTool.hideKeyboard(LMyConnectionActivity.this);
                    showEmojiPanel();
                    replyEdit.setFocusable(true);
                    replyEdit.setFocusableInTouchMode(true);
                    replyEdit.requestFocus();
                } else {
                    // Closing the grid shows the keyboard first. Code 12 then hides the grid and
                    // restores resize mode 100 ms later, so the grid holds the space while the
                    // keyboard appears.
                    emojiButton.setImageResource(R.drawable.u_chat_bot_emotion_selector);
                    isEmojiHidden = true;
                    UiTool.showKeyboard(LMyConnectionActivity.this, replyEdit);
                    handler.sendEmptyMessageDelayed(12, 100L);
                }
            }
        });
    }

    /**
     * Picks the name for the reply hint. It uses the contact name from FriendDbHelper when it
     * differs from the account, else the fromNick of that user's first comment on the entry, else
     * the account. Any exception, such as a missing comment list or fromNick key, falls back to
     * the account.
     */
    private String resolveReplyName(int position, String friendAccount) {
        try {
            String actualName = contactHelper.getDisplayName(friendAccount);
            if (!actualName.equals(friendAccount)) return actualName;
            List<Map> commentList = (List<Map>) timelineItems.get(position).get("comment");
            for (int i = 0; i < commentList.size(); i++) {
                if (commentList.get(i).get("fromUser").toString().equals(friendAccount)) {
                    return commentList.get(i).get("fromNick").toString();
                }
            }
            return friendAccount;
        } catch (Exception e) {
            return friendAccount;
        }
    }

    /**
     * The grid's layout params must be LinearLayout params for this cast to hold, which ties the
     * grid to a LinearLayout parent.
     */
    private void showEmojiPanel() {
        emotionGrid.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) emotionGrid.getLayoutParams();
        lp.height = inputHeight;
        emotionGrid.setLayoutParams(lp);
    }

    /**
     * zanState true posts addFavour; zanState false asks for confirmation and then posts
     * delFavour. On success it broadcasts the change and sends code 7 or 8, with the position in
     * arg1 and the icon in obj, for updateFavourState to apply.
     */
    private void toggleZan(final ImageView imageView, final int position, final boolean zanState) {
        String currentGroupName = timelineItems.get(position).get("groupName").toString();
        String currentCreator = timelineItems.get(position).get("createUser").toString();
        String currentGroupId = String.valueOf(MapUtil.getValue(timelineItems.get(position), "id", 0));
        List<String> pictureList = new ArrayList<>();
        Object picObj = timelineItems.get(position).get("pictureList");
        if (picObj != null) {
            pictureList = (List<String>) picObj;
        }
        if (pictureList.size() != 0) {
            lastPicture = pictureList.get(0);
        } else {
            lastPicture = "";
        }
        if (zanState) {
            if (zanInProgress) return;
            zanInProgress = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.getFallbackUrl("loganalysis/favour/addFavour");
                    OrderedStringMap params = new OrderedStringMap();
                    params.putEntry("userName", selfUserName);
                    params.putEntry("groupname", currentGroupName);
                    params.putEntry("creator", currentCreator);
                    params.putEntry("groupId", currentGroupId);
                    String resp = new HttpPoster().post(url, params);
                    if (resp.equals("networkError")) {
                        // A network error only clears the flag: no toast is shown and the local
                        // state is unchanged.
                        zanInProgress = false;
                        return;
                    }
                    TimelineBroadcaster.sendTimelineUpdate(LMyConnectionActivity.this, selfUserName, selfNickName, selfVipLevel, currentCreator, "", currentGroupName, currentCreator, lastPicture, "", "", DateFormatter.now(), "type_zan");
                    handler.sendMessage(Message.obtain(handler, 7, position, 0, imageView));
                }
            });
        } else {
            MessageDialog dialog = new MessageDialog(this, R.style.dialog,
                    getString(R.string.cancel_pread_zan),
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = ApiUrls.getFallbackUrl("loganalysis/favour/delFavour");
                                        OrderedStringMap params = new OrderedStringMap();
                                        params.putEntry("userName", selfUserName);
                                        params.putEntry("groupname", currentGroupName);
                                        params.putEntry("creator", currentCreator);
                                        String resp = new HttpPoster().post(url, params);
                                        // The cancel path also shows nothing on a network error.
                                        if (resp.equals("networkError")) return;
                                        TimelineBroadcaster.sendTimelineUpdate(LMyConnectionActivity.this, selfUserName, selfNickName, "", currentCreator, "", currentGroupName, currentCreator, "", "", "", DateFormatter.now(), "type_cancel_zan");
                                        handler.sendMessage(Message.obtain(handler, 8, position, 0, imageView));
                                    }
                                });
                            }
                            // The dialog closes whether or not the user confirmed.
                            dialog.dismiss();
                        }
                    }, R.layout.l_dialog_message_address_layout);
            dialog.setConfirmText(getString(R.string.cancel_zan_group_confirm));
            dialog.show();
        }
    }

    /**
     * Applies the viewer's own zan change. Adding appends the viewer and sets favourFlag to Y.
     * Removing drops the viewer's first favour and sets N, and if the viewer is not in the list
     * the count and flag stay as they were. favoursCount is stored back as a string, for example a
     * count of 4 becomes "5" after an add.
     */
    private void updateFavourState(boolean isAdd, ImageView view, int position) {
        List<Map> favourList = new ArrayList<>();
        Map item = timelineItems.get(position);
        Object favoursObj = timelineItems.get(position).get("favours");
        int favoursCount = MapUtil.getValue(item, "favoursCount", 0);
        if (favoursObj != null) {
            favourList = (List<Map>) favoursObj;
        }
        if (!isAdd) {
            for (int i = 0; i < favourList.size(); i++) {
                if (favourList.get(i).get("userName").toString().equals(selfUserName)) {
                    favourList.remove(i);
                    favoursCount--;
                    item.put("favourFlag", "N");
                    break;
                }
            }
        } else {
            Map zanItem = new HashMap();
            zanItem.put("userName", selfUserName);
            zanItem.put("nickName", selfNickName);
            favourList.add(zanItem);
            item.put("favourFlag", "Y");
            favoursCount++;
        }
        item.put("favoursCount", String.valueOf(favoursCount));
        timelineItems.get(position).put("favours", favourList);
        adapter.notifyDataSetChanged();
        // The flag is released only after the list is updated, and that is what allows the next
        // add tap.
        zanInProgress = false;
    }

    private void dismissProgressAndRefresh() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Finishes a successful comment post: closes the progress dialog, refreshes the list, clears
     * the input, and hides the bar together with the keyboard and the emoji grid.
     */
    private void afterCommentSent() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        adapter.notifyDataSetChanged();
        replyEdit.setText("");
        hideReplyBox();
    }

    /**
     * Records every touch point for the copy popup. While the reply bar is visible, a touch above
     * its top edge closes the bar and the keyboard. The event is still passed on, so the view
     * under the finger gets it too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        if (replyBar != null && replyBar.getVisibility() == View.VISIBLE) {
            int[] loc = new int[2];
            replyBar.getLocationInWindow(loc);
            if (loc[1] > ev.getRawY()) {
                hideReplyBox();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Puts the reply bar back in its closed state: emoji icon and flag reset, bar and grid hidden,
     * resize mode restored and the keyboard hidden.
     */
    private void hideReplyBox() {
        ImageView emojiImg = (ImageView) findViewById(R.id.emoji_iv);
        emojiImg.setImageResource(R.drawable.u_chat_bot_emotion_selector);
        isEmojiHidden = true;
        replyBar.setVisibility(View.GONE);
        emotionGrid.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        UiTool.hideKeyboard(LMyConnectionActivity.this);
    }

    /**
     * Binds the three menu actions to the clicked position each time the menu opens. They are:
     * view the entry's qrContent under request code 2, edit the entry, or delete it after
     * confirmation.
     */
    private void showItemMenu(final int position) {
        final View contentView = moreMenu.getContentView();
        if (contentView == null) return;
        TextView viewInfoView = (TextView) contentView.findViewById(R.id.set_connect_tv);
        viewInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored so that an OK result from that screen removes this entry.
                pendingDeletePosition = position;
                String content = timelineItems.get(position).get("qrContent").toString();
                Intent openConnectionPage = new Intent(LMyConnectionActivity.this, LLookMyConnectActivity.class);
                openConnectionPage.putExtra("codeContent", content);
                startActivityForResult(openConnectionPage, 2);
                moreMenu.dismiss();
            }
        });

        TextView editTv = (TextView) contentView.findViewById(R.id.edit_publish_tv);
        editTv.setText(R.string.edit_group_info);
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screens are started with 4 or 0, the same codes onActivityResult treats
                // as an edit result. editPosition lets requestGroupUpdate find the entry when they
                // return.
                editPosition = position;
                String jointPublish = timelineItems.get(position).get("jointPublish").toString();
                if (jointPublish.equals("Y")) {
                    String currentCreator = timelineItems.get(position).get("createUser").toString();
                    String currentGroupName = timelineItems.get(position).get("groupName").toString();
                    LEditComPublishActivity.start(LMyConnectionActivity.this, 4, currentCreator, currentGroupName);
                } else {
                    ArrayList<String> picList = new ArrayList<>();
                    Object pictures = timelineItems.get(position).get("pictureList");
                    if (pictures != null) picList.addAll((List<String>) pictures);
                    Map currentItem = timelineItems.get(position);
                    LCreateGroupInfo2Activity.Companion.startWithGroup(LMyConnectionActivity.this, 0, currentItem, timelineItems.get(position).get("qrContent").toString(), picList);
                }
                moreMenu.dismiss();
            }
        });

        TextView deleteTv = (TextView) contentView.findViewById(R.id.delete_tv);
        deleteTv.setText(getString(R.string.delete_binding));
        deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MessageDialog(LMyConnectionActivity.this, R.style.dialog, getString(R.string.delete_pread_binding), new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            deleteBinding(position);
                        }
                        dialog.dismiss();
                        // The dialog and the menu both close whether or not the deletion was
                        // confirmed.
                        moreMenu.dismiss();
                    }
                }, R.layout.l_dialog_message_address_layout).show();
            }
        });
    }

    /**
     * Posts the entry's bindingId to delBind. The position is read from timelineItems on the
     * worker thread, and on a body of OK, msgDeleted removes that same index on the main thread.
     * Any other body sends no message.
     */
    private void deleteBinding(final int position) {
        progressDialog = new LoadingDialog2(LMyConnectionActivity.this, getString(R.string.progress_delete));
        progressDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String bindingId = String.valueOf(timelineItems.get(position).get("bindingId"));
                String url = ApiUrls.getFallbackUrl("loganalysis/bind/delBind");
                OrderedStringMap params = new OrderedStringMap();
                params.putEntry("bindingId", bindingId);
                String resp = new HttpPoster().post(url, params);
                if (resp.equals("networkError")) {
                    handler.sendEmptyMessage(handler.msgError);
                    return;
                }
                // Only the exact body "OK" removes the item, through msgDeleted.
                if (resp.equals("OK")) {
                    handler.sendMessage(Message.obtain(handler, handler.msgDeleted, position));
                }
            }
        });
    }

    /**
     * The handler is created here during onCreate, on the main thread, so it uses that thread's
     * looper.
     */
    private void initServices() {
        contactHelper = new FriendDbHelper(this);
        executor = Executors.newSingleThreadExecutor();
        handler = new ConnectionHandler(this);
    }

    /**
     * Loads the viewer's name, nickname and VIP level from preferences, along with density, the
     * emoji panel height, the unread count and the viewed user's name. friendNameText is set only
     * when publishUsername is given. It uses the friend's remarks, nickname or account; the
     * viewer's own nickname when it is their own name; or else the raw account.
     */
    private void initData() {
        friendsDbHelper = new FriendsReleaseDbHelper(this, "atimespace_friends_release", null, 1);
        SharedPreferences preferences = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        selfUserName = preferences.getString("userName", "");
        selfNickName = preferences.getString("userNameOther", "");
        selfVipLevel = String.valueOf(AppPrefs.getUserIntProperty(this, "userVIPLevel"));
        // Built with the keys getFriendDisplayName reads, and stored only when no publishUsername
        // is given.
        Map selfInfo = new HashMap();
        selfInfo.put("friendAccount", selfUserName);
        selfInfo.put("friendNickname", selfNickName);
        selfInfo.put("friendRemarks", "");
        density = ImageUtils.getDensity(this);
        inputHeight = getSharedPreferences("at.inputSetting", MODE_PRIVATE).getInt("inputHeight", UiTool.screenHeight(getApplicationContext()) * 3 / 8);

        timelineDbHelper = new TimeLineDbHelper(this, "atimespace_timeline", null, 2);
        List<Map> unreadList = timelineDbHelper.queryMsgs();
        unreadCount = unreadList.size();
        if (unreadList.size() != 0) {
            unreadUser = unreadList.get(0).get("fromUser").toString();
        }
        publishUsername = getIntent().getStringExtra("publishUsername");
        if (publishUsername == null) {
            friendInfoList.add(selfInfo);
        } else {
            FriendDbHelper dbHelper = new FriendDbHelper(this);
            List<Map> friendList = dbHelper.getFriendInfo(publishUsername);
            if (friendList.size() != 0) {
                friendInfoList.add(friendList.get(0));
                friendNameText.setText(getFriendDisplayName());
            } else {
                if (publishUsername.equals(selfUserName)) {
                    friendNameText.setText(preferences.getString("userNameOther", ""));
                } else {
                    friendNameText.setText(publishUsername);
                }
            }
        }
    }

    /**
     * Takes the first non-empty of remarks, nickname and account. For example, remarks "" and
     * nickname "nick" give "nick". It reads element 0, so friendInfoList must hold a row.
     */
    private String getFriendDisplayName() {
        String name = friendInfoList.get(0).get("friendRemarks").toString();
        if (name.equals("")) {
            name = friendInfoList.get(0).get("friendNickname").toString();
            if (name.equals("")) {
                name = friendInfoList.get(0).get("friendAccount").toString();
            }
        }
        return name;
    }

    /**
     * Binds the layout's views and fills the emoji grid. Tapping a cell reads the EmojiItem stored
     * in the tag of that cell's image.
     */
    private void initViews() {
        RelativeLayout historyBar = (RelativeLayout) findViewById(R.id.history_rl);
        rootView = (RelativeLayout) findViewById(R.id.root_rl);
        listView = (LXListView) findViewById(R.id.listView);
        emptyLine = (LinearLayout) findViewById(R.id.timeline_empty_line);
        friendNameText = (TextView) findViewById(R.id.friend_name_tv);
        loadingBar = (ProgressBar) findViewById(R.id.loading_data_progress);
        replyBar = (RelativeLayout) findViewById(R.id.reply_bottom_rl);
        replyEdit = (EditText) findViewById(R.id.reply_et);
        sendReplyView = (TextView) findViewById(R.id.send_reply_tv);
        emotionGrid = (GridView) findViewById(R.id.emotion_gv);
        newMsgLayout = (RelativeLayout) findViewById(R.id.new_msg_rl);
        newMsgLine = (LinearLayout) findViewById(R.id.new_msg_line);
        friendHeadView = (ImageView) findViewById(R.id.friendHead_iv);
        messageCountText = (TextView) findViewById(R.id.message_tv);

        List<EmojiItem> emojiList = EmotionLoader.loadEmotions(this);
        EmojiAdapter emojiAdapter = new EmojiAdapter(this, emojiList);
        emotionGrid.setAdapter(emojiAdapter);
        emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView iv = (ImageView) view.findViewById(R.id.iv_emoji);
                EmojiItem emojiItem = (EmojiItem) iv.getTag();
                insertEmoji(emojiItem);
            }
        });
    }

    /**
     * Inserts the emoji's text at the cursor as a span that draws the image in its place, so the
     * plain text is what ends up being sent. The image is 4/3 of the text size each way, for
     * example 12 + 36 = 48 px for a 36 px font. Any failure, such as an unknown resource name, is
     * printed and nothing is inserted.
     */
    private void insertEmoji(EmojiItem item) {
        int cursorPos = replyEdit.getSelectionStart();
        try {
            // 按名称反射取得表情图片资源
            int resId = R.drawable.class.getDeclaredField(item.getResourceName()).getInt(R.drawable.class);
            Drawable drawable = getResources().getDrawable(resId);
            int size = (int) replyEdit.getTextSize();
            if (drawable != null) {
                drawable.setBounds(0, 0, size / 3 + size, size + size / 3);
            }
            String matchText = item.getText();
            SpannableString spannable = new SpannableString(matchText);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            spannable.setSpan(imageSpan, 0, matchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            replyEdit.getText().insert(cursorPos, spannable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays content out under the status bar and asks for dark status-bar icons.
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is defined only from API 23.
     */
    private void applyImmersiveUi() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Called through a layout onClick attribute, which is why it must be public and take a View.
     */
    public void onClickBack(View view) {
        super.onBackPressed();
    }

    /**
     * Ends the indicator that matches the current mode, using the same isFirstPage split that
     * refreshListView uses.
     */
    private void stopLoadingList() {
        if (isFirstPage) {
            listView.startRefresh(0);
        } else {
            listView.stopLoading();
        }
    }

    /**
     * An empty first page shows the empty view. An empty later page marks the end of the list and
     * shows a no-more toast.
     */
    private void showEmptyState() {
        if (isFirstPage) {
            emptyLine.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, R.string.no_more, Toast.LENGTH_SHORT).show();
        }
        // Only on the first page is the cached copy of the viewed timeline cleared.
        if (isFirstPage)
            saveCache(publishUsername != null ? publishUsername : selfUserName, "");
    }

    /**
     * Opens the reply list without the isUnreadMsg extra, unlike the tap on the new-message bar.
     */
    public void onClickCommitment(View view) {
        startActivity(new Intent(this, LReplyMessageActivity.class));
    }

    /**
     * Request codes 0 and 4 refetch the edited entry. Code 1 carries updated favours, comments and
     * counts for one position. Code 2 removes the entry viewed in LLookMyConnectActivity, and code
     * 3 brings back complaint ids. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 0 || requestCode == 4) && resultCode == RESULT_OK) {
            requestGroupUpdate();
            return;
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                Gson gson = new Gson();
                String zanPeopleJson = data.getStringExtra("zanPeopleList");
                String replyJson = data.getStringExtra("replyList");
                String commentCount = data.getStringExtra("commentCount");
                String favoursCount = data.getStringExtra("favoursCount");
                String favourFlag = data.getStringExtra("favourFlag");
                List<Map> favourList = new ArrayList<>();
                List<Map> commentList = new ArrayList<>();
                // An empty string leaves the matching list empty, so the entry ends up with no
                // favours or comments.
                if (!zanPeopleJson.equals("")) {
                    favourList = gson.fromJson(zanPeopleJson, List.class);
                }
                if (!replyJson.equals("")) {
                    commentList = gson.fromJson(replyJson, List.class);
                }
                // If the position extra is missing it reads as -1, and nothing is changed.
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    timelineItems.get(position).put("comment", commentList);
                    timelineItems.get(position).put("favours", favourList);
                    timelineItems.get(position).put("favourFlag", favourFlag);
                    // The counts are stored as the strings received, just as updateFavourState
                    // stores favoursCount as a string.
                    timelineItems.get(position).put("favoursCount", favoursCount);
                    timelineItems.get(position).put("commentCount", commentCount);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (pendingDeletePosition != -1) {
                timelineItems.remove(pendingDeletePosition);
                adapter.notifyDataSetChanged();
                pendingDeletePosition = -1;
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // ctId and cdId arrive as strings and are parsed to ints. submitComplaint sends them
            // together with reportId.
            complaintTypeId = Integer.parseInt(data.getStringExtra("ctId"));
            complaintDetailId = Integer.parseInt(data.getStringExtra("cdId"));
            submitComplaint();
        }
    }

    /**
     * Refetches one entry by its id after an edit, so the edited fields replace the stale ones
     * without reloading the list.
     */
    private void requestGroupUpdate() {
        String url = ApiUrls.getFallbackUrl("loganalysis/getUpdatedGroupInfo");
        RequestParams params = new RequestParams();
        params.put("groupId", String.valueOf(MapUtil.getValue(timelineItems.get(editPosition), "id", 0)));
        // The result comes back as msgGroupInfo, a failure as msgError.
        executeHttpTask(url, params, handler, handler.msgGroupInfo, handler.msgError);
    }

    /**
     * Merges the first returned object into the edited entry with putAll. Keys in the reply
     * overwrite, and other keys such as local comment lists stay. A reply that cannot be parsed,
     * or an empty one, changes nothing.
     */
    private void applyGroupInfo(String respBody) {
        Gson gson = new Gson();
        List<Map> result = null;
        try {
            result = JsonParser.parseList(respBody, gson);
        } catch (Exception ignored) {
        }
        if (result == null || result.size() == 0) return;
        timelineItems.get(editPosition).putAll(result.get(0));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Builds a report of type 1 for the comment in reportId and passes it to ComplainRequests,
     * together with the handler and codes 13 and 14. The handler shows a success toast for 13 and
     * a network toast for 14.
     */
    private void submitComplaint() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ComplainItem report = new ComplainItem();
                report.setCommentId(reportId);
                report.setType(1);
                report.setUserName(selfUserName);
                report.setCdId(complaintDetailId);
                report.setCtId(complaintTypeId);
                ComplainRequests.submitComplain(report, handler, 13, 14);
            }
        });
    }

    /**
     * Tells the adapter it is loading while the user drags or flings. The idle state makes no call
     * here.
     */
    class ScrollListener implements AbsListView.OnScrollListener {
        ScrollListener() {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setLoading(true);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    adapter.setLoading(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Lets the adapter keep the list's visible place across a content change. Saving returns the
     * first visible index and its child's top offset, and restoring scrolls back to them. With no
     * children it returns {0, 0}, which restores to the top.
     */
    class ScrollPositionHolder implements GroupTimelineAdapter.ExpandStateHolder {
        ScrollPositionHolder() {
        }

        @Override
        public int[] saveExpandState() {
            View firstChild = listView.getChildAt(0);
            if (firstChild == null) return new int[2];
            int scrollTop = firstChild.getTop();
            return new int[]{listView.getFirstVisiblePosition(), scrollTop};
        }

        @Override
        public void restoreExpandState(int[] states) {
            listView.setSelectionFromTop(states[0], states[1]);
        }
    }

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a destroyed
     * activity alive. Each message looks the activity up and is dropped if it is gone. Codes 0, 1,
     * 4, 5 and 15 have named constants, while 7 to 14 are used as literal numbers by the senders.
     */
    static class ConnectionHandler extends Handler {
        /**
         * These are private, but the outer class can still read them and uses them as message
         * codes when sending.
         */
        private final int msgError = 0x00;
        private final int msgLoaded = 0x01;
        private final int msgReserved2 = 0x02;
        private final int msgReserved3 = 0x03;
        private final int msgDeleted = 0x04;
        private final int msgRefresh = 0x05;
        private final int msgGroupInfo = 0x0F;
        private WeakReference<LMyConnectionActivity> activityRef;

        public ConnectionHandler(LMyConnectionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LMyConnectionActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Shared failure path for list loads, deletes and group refreshes. It shows a
                // toast, ends the list indicator, hides the first-load spinner and closes any
                // progress dialog.
                case msgError: {
                    ToastUtil.showToast(activity, R.string.network_unstarted, Toast.LENGTH_SHORT);
                    activity.stopLoadingList();
                    activity.loadingBar.setVisibility(View.GONE);
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    break;
                }
                case msgLoaded:
                    activity.handleResponse((String) msg.obj);
                    break;
                // obj is the boxed position. Calling intValue makes remove take an index, since
                // remove(Object) would search for an equal element instead.
                case msgDeleted: {
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    activity.timelineItems.remove(((Integer) msg.obj).intValue());
                    activity.adapter.notifyDataSetChanged();
                    if (activity.timelineItems.size() == 0) {
                        activity.emptyLine.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case msgRefresh:
                    activity.adapter.notifyDataSetChanged();
                    break;
                // arg1 is the entry's position and obj is the tapped zan icon.
                case 7:
                    activity.updateFavourState(true, (ImageView) msg.obj, msg.arg1);
                    break;
                case 8:
                    activity.updateFavourState(false, (ImageView) msg.obj, msg.arg1);
                    break;
                case 9:
                    activity.afterCommentSent();
                    break;
                case 10:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    ToastUtil.showToast(activity, R.string.reply_txt_failed, Toast.LENGTH_SHORT);
                    break;
                case 11:
                    activity.dismissProgressAndRefresh();
                    break;
                // Sent 100 ms after the keyboard is shown again, so the grid is removed and
                // resizing restored only once the keyboard is on its way.
                case 12:
                    activity.emotionGrid.setVisibility(View.GONE);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
                case 13:
                    ToastUtil.showToast(activity, activity.getString(R.string.complain_success), Toast.LENGTH_SHORT);
                    break;
                case 14:
                    ToastUtil.showToast(activity, activity.getString(R.string.network_unstarted), Toast.LENGTH_SHORT);
                    break;
                // obj is the response body passed to applyGroupInfo for the entry at editPosition.
                case msgGroupInfo:
                    activity.applyGroupInfo((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
