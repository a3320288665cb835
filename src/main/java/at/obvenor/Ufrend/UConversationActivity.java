/*
 * Shows the signed-in user's conversation list and routes taps and background events to the right
 * screen or list update. A static Handler created in onCreate is the hub: a message whose data
 * carry an "action" string and a "position" clears that row's unread state on screen and in
 * ConversationDb, then opens either the friend-request screens or the chat. Messages 3, 4 and 11
 * reload the list or close a swiped-open row. The static currentChatUser records whom the user
 * went to chat with, set on a tap or by a "com.chatting" broadcast; onResume hands it to a
 * single-thread executor that, after a delay, posts message 3 so that chat's unread count is
 * zeroed. A broadcast receiver toggles a no-network banner, and onDestroy shuts down the executor
 * and unregisters the receiver.
 */
package at.obvenor.Ufrend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.dialog.AddMenuDialog;
import at.obvenor.R;
import at.obvenor.account.AccountStore;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UConversationActivity extends UMainActivity implements View.OnClickListener, UXListView.XListViewListener {
    AddMenuDialog addFriendDialog;
    AccountStore userInfoHelper;
    private RelativeLayout networkNoneLayout;
    private LinearLayout emptyLayout;
    private ImageView addFriendButton, friendButton,vipIcon;
    private CircleImageView headView;
    private TextView nameText;

    private USlideListView conversationListView;
    /**
     * Rows read from ConversationDb; the adapter is built over this same list, so refreshList
     * refills it in place rather than replacing it.
     */
    private List<Map> conversations = new ArrayList<Map>();
    private ConversationAdapter conversationAdapter;

    private ConversationDb conversationDao;
    /**
     * Static so the static delayedRefresh can post to it; each onCreate replaces it with a Handler
     * bound to the new instance.
     */
    public static Handler handler;
    /**
     * A single worker, so queued delayed refreshes run one after another; shut down and nulled in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private BroadcastReceiver messageReceiver;
    /**
     * An empty string means no chat is waiting for a refresh; onResume consumes the value and
     * resets it.
     */
    public static String currentChatUser = "";
    private static String userAccount = "";
    private String myName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        // Order matters: loadAccount sets userAccount, myName and conversationDao, which
        // setupListeners and refreshList use. setupListeners creates the adapter that refreshList
        // notifies.
        loadAccount();
        showLogoutDialog();
        initViews();
        setupListeners();
        refreshList();
        registerNetworkReceiver();
    }


    private void loadAccount() {
        userInfoHelper = new AccountStore(this);
        userAccount = userInfoHelper.getUserName();
        myName = userInfoHelper.getUserNameOther();
        conversationDao = new ConversationDb(this);
    }

    private void showLogoutDialog() {
        // Installs the main-thread callback that receives every message described in
        // handleMessage; it must exist before anything posts to handler.
        handler = new Handler(msg -> handleMessage(msg));
    }

    /**
     * Always returns false, so the Handler still runs its own handleMessage after this callback.
     */
    private boolean handleMessage(Message msg) {

        Bundle bundle = msg.getData();
        if (bundle.getString("action") != null) {
            int position = bundle.getInt("position");
            // getChildAt counts only visible rows, so the adapter position is turned into a child
            // index; e.g. position 12 with first visible 10 gives child 2.
            int pos = position - conversationListView.getFirstVisiblePosition();
            String name = conversations.get(position).get("name").toString();
            String type = conversations.get(position).get("type").toString();

            TextView wb = (TextView) conversationListView.getChildAt(pos).findViewById(R.id.tv_friend_name);
            if (null != wb) {
                wb.setTextColor(getApplicationContext().getResources().getColor(R.color.black0));
            }

            TextView unreadCountText = (TextView) conversationListView.getChildAt(pos).findViewById(R.id.tv_unread);
            RelativeLayout unreadLayout = (RelativeLayout) conversationListView.getChildAt(pos).findViewById(R.id.rl_unread);
            unreadCountText.setText("0");
            unreadLayout.setVisibility(View.INVISIBLE);
            // Persists an unread count of 0 for this name before the next screen opens, so the row
            // still reads zero on return.
            conversationDao.updateConversation(conversations.get(position).get("name").toString(), null, null, null, 0, 0, true);
            // Records the opened conversation so that onResume later schedules delayedRefresh for
            // it.
            currentChatUser = name;
            // Type "4" is the friend-request entry. Several pending requests, or none left, open the
            // list screen; otherwise the single request opens directly.
            if (type.equals("4")) {
                List<Map> requestList = new FriendRequestDb(this).getPendingRequests();
                Intent intent;
                if (requestList.size() != 1) {
                    intent = new Intent(getApplicationContext(), UNewFriendsActivity.class);

                } else {
                    intent = new Intent(getApplicationContext(), UNewFriendsInfoActivity.class);
                }
                // The first pending request's account, if any; the list screen does not read it.
                intent.putExtra("account", MapUtil.getString(requestList.isEmpty() ? null : requestList.get(0), "requestUser", ""));
                startActivity(intent);
            }

            else {

                // Any other type opens the chat, passing the row's name as the userName extra.
                Intent intent = new Intent(getApplicationContext(), UChatActivity.class);
                intent.putExtra("userName", conversations.get(position).get("name").toString());
                startActivity(intent);
            }
        } else {

            // Without an "action" string, the message is dispatched by its what code.
            switch (msg.what){


                // Posted by delayedRefresh with the chat user it was scheduled for, or empty by
                // ConversationDb. Zeroes unread for that user, else for whatever currentChatUser
                // holds at that moment, and reloads the list.
                case 3:
                    try {
                        conversationDao.updateConversation(msg.obj != null ? (String) msg.obj : currentChatUser, null, null, null, 0, 0, true);
                        refreshList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Closes any swiped-open row and forgets the touched item.
                case 4:
                    if(conversationListView !=null){
                        conversationListView.closeItem();
                        conversationListView.clearTouchedItem();
                    }
                    break;
                // Reloads the list; the fall-through into default has no further effect.
                case 11:
                    refreshList();
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // While the home screen's handler exists, back is passed to it as message 8 instead of
        // finishing this activity.
        if (UHomeActivity.messageHandler != null) {
            UHomeActivity.messageHandler.sendEmptyMessage(8);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a sleeping delayedRefresh; the InterruptedException is caught
        // there and message 3 is still posted.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        // Nulled after unregistering, because unregistering the same receiver twice throws.
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing; the list is reloaded only through refreshList.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Needs initViews to have found the views and setupListeners to have created the adapter; it
     * shows the empty placeholder only when the database returns no rows.
     */
    private void refreshList() {
        conversations.clear();
        conversations.addAll(conversationDao.getConversations());
        conversationAdapter.notifyDataSetChanged();
        conversationListView.closeItem();
        if (conversations.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Closes any swiped-open row so it is not still open when the user returns.
        conversationListView.closeItem();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Copies the static value into a local before it is reset below, so the background task
        // keeps the user it was scheduled for even if currentChatUser changes.
        if (!currentChatUser.equals("")) {
            String chatUser = currentChatUser;
            executor.execute(()->delayedRefresh(chatUser));
        }
        updateHeadPic();
        currentChatUser = "";

        // onCreate has already registered a receiver, so this registers one only when
        // messageReceiver is null.
        if (messageReceiver == null) {
            registerNetworkReceiver();
        }

    }

    /**
     * Runs on the executor thread. Sleeps 500 ms, then hands the DB and UI work to the main thread
     * via message 3, carrying the chat user it was scheduled for.
     */
    private static void delayedRefresh(String chatUser) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        handler.sendMessage(Message.obtain(handler, 3, chatUser));
    }

    @Override
    public void onLoadMore() {
    }

    private void updateHeadPic(){
        // When the "isUpdateHeadPicShare" flag is set, the avatar is decoded from this account's
        // cached file, the flag is cleared and the home screen gets message 4; otherwise
        // FriendAvatarLoader fills headView.
        if (getSharedPreferences("updateCache", Context.MODE_PRIVATE).getBoolean("isUpdateHeadPicShare", false)) {
            Bitmap bm = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/head_"
                    + userAccount);
            // decodeFile returns null when the file is missing or cannot be decoded, which leaves
            // the current image in place.
            if (bm != null) {
                headView.setImageBitmap(bm);
            }
            AppPrefs.setUpdateFlag(this, "isUpdateHeadPicShare", false);

            if (UHomeActivity.messageHandler != null) {
                UHomeActivity.messageHandler.sendEmptyMessage(4);
            }
        } else {
            new FriendAvatarLoader(getApplicationContext(),headView,userAccount).load();
        }
        // The level is read as an int and passed to the badge helper as text.
        int vipLevel = AppPrefs.getUserIntProperty(
                this,
                "userVIPLevel"
        );

        VipBadgeUtils.setSmallVipIcon(vipIcon,String.valueOf(vipLevel));
    }

    private void registerNetworkReceiver() {
        // Both pairs of network actions drive the same banner; "com.chatting" stores the f_name
        // extra as currentChatUser for the next onResume.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.xmpp.smack.nonetwork":
                            networkNoneLayout.setVisibility(View.VISIBLE);
                            break;
                        case "com.xmpp.smack.comenetwork":
                            networkNoneLayout.setVisibility(View.GONE);
                            break;
                        case "at.obvenor.offline":
                            networkNoneLayout.setVisibility(View.VISIBLE);
                            break;
                        case "at.obvenor.online":
                            networkNoneLayout.setVisibility(View.GONE);
                            break;
                        case "com.chatting":
                            currentChatUser = intent.getStringExtra("f_name");
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("at.obvenor.offline");
        filter.addAction("at.obvenor.online");
        filter.addAction("com.xmpp.smack.nonetwork");
        filter.addAction("com.xmpp.smack.comenetwork");
        filter.addAction("com.chatting");
        // Registered as not exported, so other apps cannot send it these actions.
        ContextCompat.registerReceiver(this, messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initViews() {
        addFriendButton = (ImageView) findViewById(R.id.iv_add_friend);
        friendButton = (ImageView) findViewById(R.id.iv_friend);
        vipIcon=(ImageView) findViewById(R.id.iv_vip);
        conversationListView = (USlideListView) findViewById(R.id.lv_conversation);
        networkNoneLayout = (RelativeLayout) findViewById(R.id.rl_network_none);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        headView = (CircleImageView) findViewById(R.id.cv_head);
        nameText = (TextView) findViewById(R.id.tv_me);


        // Sizes the placeholder view to the status bar height so the content starts below it; the
        // layout must give this view RelativeLayout params.
        View statusBar =  findViewById(R.id.status_bar);
        int relParams = ImageUtils.getStatusBarHeight(this);
        RelativeLayout.LayoutParams relativeParams =  (RelativeLayout.LayoutParams) statusBar.getLayoutParams();
        relativeParams.height = relParams;
        statusBar.setLayoutParams(relativeParams);
    }

    private void setupListeners() {
        addFriendButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        headView.setOnClickListener(this);
        networkNoneLayout.setOnClickListener(this);
        // Starts loading the avatar for userAccount, which loadAccount must already have set.
        new FriendAvatarLoader(this,headView,userAccount).load();
        nameText.setText(myName);
        conversationAdapter = new ConversationAdapter(this, conversations);
        try {
            conversationListView.setAdapter(conversationAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Avatar taps are handed to the home screen as message 3, and the no-network banner opens the
     * system settings.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_friend:
                addFriendDialog = new AddMenuDialog(this);
                addFriendDialog.show();
                break;
            case R.id.iv_friend:
                Intent intent = new Intent(this, UFriendsActivity.class);
                startActivity(intent);
                break;
            case R.id.cv_head:
                if (UHomeActivity.messageHandler != null) {
                    UHomeActivity.messageHandler.sendEmptyMessage(3);
                }
                break;
            case R.id.rl_network_none:
                Intent systemSettings = new Intent(Settings.ACTION_SETTINGS);
                startActivity(systemSettings);
                break;
        }
    }
}
