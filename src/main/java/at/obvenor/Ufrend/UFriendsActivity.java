/*
 * Shows the signed-in user's friends in a list sorted by the first pinyin letter of each remark
 * name. A side letter bar jumps through the list, a search box filters it, and a dot lights when a
 * friend request arrives. onCreate reads the account name, then creates the handler, binds views
 * and listeners, registers the request receiver and loads friends, in that order because each
 * later step uses what an earlier one set up. The static messageHandler lets other code post
 * message 11 to reload from the database or 111 to drop the request receiver. The receiver is
 * dropped when the new-friends screen is opened and registered again in onResume.
 */
package at.obvenor.Ufrend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.R;
import at.obvenor.account.AccountStore;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 好友界面类
 */

public class UFriendsActivity extends UBaseActivity implements View.OnClickListener,
        USideBar.OnTouchingLetterChangedListener {

    /**
     * Static, so every instance shares it; each onCreate overwrites it with the name from
     * AccountStore, and loadFriends queries the database by it.
     */
    private static String currentAccount = "";
    private ImageView backIcon;
    private TextView backText;
    private TextView selectText;
    private TextView addFriendsText;
    private LinearLayout phoneContactsLayout;
    private LinearLayout newFriendsLayout;
    private LinearLayout labelLayout;
    private LinearLayout emptyLayout;
    private RelativeLayout searchLayout;
    private USideBar sideBar;
    private ListView friendsList;
    private ImageView addButton;
    private ImageView newDotImage;
    private EditText searchEdit;
    /**
     * Full sorted friend list; each map carries friendAccount, friendRemarks and friendNickname,
     * and sorting adds firstPinyin. filterFriends builds a separate filtered list, so this one
     * keeps every friend while a search is active.
     */
    List<Map> friends = new ArrayList<>();
    FriendListAdapter friendsAdapter;
    public BroadcastReceiver friendRequestReceiver;
    /**
     * Static entry point for posting to this screen; it points at the newest instance's handler,
     * and onDestroy clears it only if it still points at this one.
     */
    public static Handler messageHandler;
    private Handler ownHandler;
    AccountStore accountHelper;

    /**
     * Sorts in place and, as a side effect of comparing, writes each entry's firstPinyin letter.
     * With one entry Collections.sort never calls the comparator, so that entry's firstPinyin is
     * set directly; with zero entries nothing happens.
     */
    public static void sortByPinyin(List<Map> friendsList) {
        if (friendsList.size() != 1) {
            Collections.sort(friendsList, (val, toval) -> comparePinyin(val, toval));
        } else {
            Map friend = friendsList.get(0);
            String sort = firstLetter(friend.get("friendRemarks").toString());
            // Anything that is not a single capital A to Z is grouped under "#", including the
            // empty string that an empty remark yields.
            if (!sort.matches("[A-Z]")) {
                friend.put("firstPinyin", "#");
            } else {
                friend.put("firstPinyin", sort);
            }
        }
    }

    /**
     * Compares by first letter and sends entries whose letter is not A to Z after all lettered
     * ones. Example: "张三" gives Z and "1号" gives 1, so the first is marked Z and the second "#",
     * and the result is -1, putting Z first. Both maps get firstPinyin written on every call.
     */
    private static int comparePinyin(Map val, Map toval) {
        int value = 0;
        String sort = firstLetter(val.get("friendRemarks").toString());
        String toSort = firstLetter(toval.get("friendRemarks").toString());
        if (!sort.matches("[A-Z]")) {
            val.put("firstPinyin", "#");
            // A positive result places val after toval.
            value = 1;
        } else {
            val.put("firstPinyin", sort);
        }

        if (!toSort.matches("[A-Z]")) {
            toval.put("firstPinyin", "#");
            // two "#" entries are ordered among themselves by their first letters
            value = value == 1 ? 0 : -1;
        } else {
            toval.put("firstPinyin", toSort);
        }

        // A tie on the marker (both lettered or both "#") falls back to comparing the raw first
        // letters. Equal letters compare as 0 and keep their order, because Collections.sort is
        // stable.
        if (value == 0) {
            return sort.compareTo(toSort);
        } else {
            return value;
        }
    }

    /**
     * Returns the upper-case first letter used for grouping. For a Chinese character it takes the
     * first letter of its first Hanyu pinyin reading from pinyin4j; otherwise it upper-cases the
     * first character. Example: "王" gives "wang2" and so "W", "bob" gives "B", and an empty string
     * gives "".
     */
    public static String firstLetter(String inputStr) {
        String convert = "";
        try {
            char[] inputChar = inputStr.toCharArray();
            if (inputChar.length != 0) {
                // pinyin4j returns null for characters that are not Chinese, which sends them to
                // the plain upper-case branch.
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(inputChar[0]);
                if (pinyin != null) {
                    convert = "" + pinyin[0].toCharArray()[0];
                    convert = convert.toUpperCase();
                } else {
                    convert = inputStr.substring(0, 1).toUpperCase();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If the pinyin lookup throws, the result falls back to the first character
            // upper-cased.
            convert = inputStr.substring(0, 1).toUpperCase();
        }
        return convert;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ufriends);

        accountHelper = new AccountStore(this);
        currentAccount = accountHelper.getUserName();

        createHandler();
        bindViews();
        bindListeners();
        registerRequestReceiver();
        reloadFriends();
    }

    /**
     * Builds a fresh adapter over a newly loaded list; because friends is then reassigned, the
     * clear only empties the previous list object.
     */
    private void reloadFriends() {
        friends.clear();
        friends = loadFriends();
        friendsAdapter = new FriendListAdapter(this, friends);
        friendsList.setAdapter(friendsAdapter);
    }

    private void createHandler() {
        // The same Handler is also kept privately so onDestroy can tell whether the static field
        // still refers to this screen.
        messageHandler = ownHandler = new Handler(message -> handleMessage(message));
    }

    /**
     * Returning false passes the message on to the Handler's own handleMessage as well. For 11, a
     * non-empty search box keeps the user's filter: filterFriends is re-run on the reloaded list
     * instead of showing all friends.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 11: {
                friends.clear();
                // friends is refilled in place rather than replaced, so filterFriends keeps
                // reading the same list object.
                friends.addAll(loadFriends());
                if (searchEdit.getText().toString().equals("")) {
                    friendsAdapter = new FriendListAdapter(this, friends);
                    friendsList.setAdapter(friendsAdapter);
                } else {
                    filterFriends();
                }
                break;
            }
            case 111: {
                unregisterRequestReceiver();
                break;
            }
        }
        return false;
    }

    /**
     * Reads friends for currentAccount from FriendDbHelper and shows the empty placeholder instead
     * of the list when there are none. It returns them already pinyin-sorted. It touches views, so
     * it must run after bindViews.
     */
    private List<Map> loadFriends() {
        FriendDbHelper friendHelper = new FriendDbHelper(this);
        List<Map> friendList = friendHelper.getFriends(currentAccount, false);
        if (friendList.size() == 0) {
            friendsList.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            friendsList.setVisibility(View.VISIBLE);
        }
        sortByPinyin(friendList);
        return friendList;
    }

    /**
     * Guarded and set to null so it can be called from both message 111 and onDestroy without
     * unregistering twice, and so onResume knows to register again.
     */
    private void unregisterRequestReceiver() {
        if (friendRequestReceiver != null) {
            unregisterReceiver(friendRequestReceiver);
            friendRequestReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the receiver after message 111 removed it. On first start onCreate has already
        // registered one, so this check stops a second registration.
        if (friendRequestReceiver == null) {
            registerRequestReceiver();
        }
    }

    private void registerRequestReceiver() {
        // Handles only the friend-request action. It vibrates for 200 ms, plays a ringtone, shows
        // the new-friend dot in the list header and shows a short toast naming the sender from the
        // b_from extra.
        friendRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null) {
                    switch (action) {
                        case "com.xmpp.smack.requestfriends": {
                            AlertFeedback notifier = new AlertFeedback(UFriendsActivity.this);
                            notifier.vibrate(200L);
                            notifier.playRingtone();
                            String from = intent.getStringExtra("b_from");
                            newDotImage.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(),
                                    from + "请求加为好友", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmpp.smack.requestfriends");
        registerReceiver(friendRequestReceiver, filter);
    }

    private void bindViews() {
        addButton = (ImageView) findViewById(R.id.iv_add);
        sideBar = (USideBar) findViewById(R.id.sb_friend);
        selectText = (TextView) findViewById(R.id.tv_select);
        phoneContactsLayout = (LinearLayout) findViewById(R.id.ll_phone_contacts);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
        friendsList = (ListView) findViewById(R.id.lv_friends);
        searchEdit = (EditText) findViewById(R.id.et_search);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        backText = (TextView) findViewById(R.id.tv_back);
        addFriendsText = (TextView) findViewById(R.id.tv_add_friends);

        // The new-friends and label rows sit in a header inflated separately and added to the
        // list, so their views are found in header, not in the activity layout.
        View header = LayoutInflater.from(this).inflate(R.layout.header_ufriends_list, null);
        newFriendsLayout = (LinearLayout) header.findViewById(R.id.ll_new_friends);
        labelLayout = (LinearLayout) header.findViewById(R.id.ll_label);
        newDotImage = (ImageView) header.findViewById(R.id.iv_new_dot);
        friendsList.addHeaderView(header);
    }

    private void bindListeners() {
        sideBar.setTextView(selectText);
        addButton.setOnClickListener(this);
        newFriendsLayout.setOnClickListener(this);
        phoneContactsLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        backText.setOnClickListener(this);
        sideBar.setOnTouchingLetterChangedListener(this);
        addFriendsText.setOnClickListener(this);
        labelLayout.setOnClickListener(this);

        // Filtering runs after every edit, including the clear that onTouchingLetterChanged makes
        // in code.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterFriends();
            }
        });
    }

    /**
     * Keeps friends whose account, nickname or remark contains the search text as a case-sensitive
     * substring; an empty search matches everyone. Example: with text "li", a friend with account
     * "lily01" stays even if the remark is "王".
     */
    private void filterFriends() {
        String searchText = searchEdit.getText().toString();
        List<Map> friendList = new ArrayList<>();

        for (int i = 0; i < friends.size(); i++) {
            String account = friends.get(i).get("friendAccount").toString();
            String remarks = friends.get(i).get("friendRemarks").toString();
            String nickname = friends.get(i).get("friendNickname").toString();
            if (account.contains(searchText) || nickname.contains(searchText)
                    || remarks.contains(searchText)) {
                friendList.add(friends.get(i));
            }
        }
        // The filtered list goes into a new adapter and friends stays whole, so the next keystroke
        // filters the full list again.
        if (friendsAdapter != null) {
            friendsAdapter = new FriendListAdapter(this, friendList);
            friendsList.setAdapter(friendsAdapter);
        } else {
            friends.clear();
            friends.addAll(friendList);
            friendsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sideBar != null) {
            sideBar.resetState();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterRequestReceiver();
        // Pending messages are dropped first so none reach the views of a destroyed screen. The
        // static field is then cleared only if a newer instance has not replaced it.
        ownHandler.removeCallbacksAndMessages(null);
        if (messageHandler == ownHandler) {
            messageHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Clearing the search triggers afterTextChanged, which rebuilds the adapter over all
        // friends, so the letter is looked up in the full list rather than a filtered one.
        if (!searchEdit.getText().toString().equals("")) {
            searchEdit.setText("");
        }
        int pos = friendsAdapter.getPinyinPosition(s);
        friendsList.setSelection(pos);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.tv_back:
            case R.id.iv_back: {
                UiTool.hideKeyboard(this);
                finish();
                break;
            }
            case R.id.iv_add: {
                intent = new Intent(this, UAddFriendsActivity.class);
                startActivity(intent);
                break;
            }
            // Hides the dot and sends 111 to stop request alerts while the new-friends screen is
            // open; onResume registers the receiver again on return.
            case R.id.ll_new_friends: {
                intent = new Intent(this, UNewFriendsActivity.class);
                startActivity(intent);
                newDotImage.setVisibility(View.INVISIBLE);
                messageHandler.sendEmptyMessage(111);
                break;
            }
            case R.id.ll_phone_contacts: {
                // Only shows a toast with phone_contacts_unavailable; no contacts screen opens.
                ToastUtil.showToast(this, getResources().getString(R.string.phone_contacts_unavailable),
                        Toast.LENGTH_SHORT);
                break;
            }
            case R.id.rl_search: {
                UiTool.showKeyboard(this, searchEdit);
                break;
            }
            case R.id.tv_add_friends: {
                intent = new Intent(this, USearchToAddActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.ll_label: {
                intent = new Intent(this, USetRemarkAndLabelActivity.class);
                startActivity(intent);
                break;
            }
        }
    }
}
