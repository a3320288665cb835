/*
 * Shows the signed-in user's friends from the local friend database, lets the user narrow the list
 * by typing and tick friends, then acts on the "type" extra. For the "localPic", "cloudPic" and
 * "qrcode" types it opens the chat screen and forwards the code and cloud-file extras. For "chat"
 * it returns the first ticked account to the caller. friendList keeps the full result of the
 * database query. displayedFriends is the one list the adapter renders, and searching clears and
 * refills it. onCreate must read the extras before loading friends, because the query uses the
 * stored user name.
 */
package at.obvenor.Limagegroup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.obvenor.R;
import at.obvenor.adapter.FriendAdapter;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UChatActivity;
import at.obvenor.usetting.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LSelectFriendShareActivity extends UBaseActivity {

    ListView friendListView;
    EditText searchEditText;
    /**
     * Full friend list, loaded once by loadFriends; searching never changes it, so each new query
     * filters from the complete set.
     */
    List<Map> friendList = new ArrayList<>();
    /**
     * The list the adapter renders. filterFriends and showAllFriends clear and refill this same
     * object rather than replacing it, so the adapter built on it sees the new rows.
     */
    List<Map> displayedFriends = new ArrayList<>();
    /**
     * Passed to every FriendAdapter built in this class, so the same list object is kept when
     * showAllFriends recreates the adapter.
     */
    List<Map> selectedFriends = new ArrayList<>();
    FriendAdapter friendAdapter;
    CheckItemClickListener itemClickListener;
    String userName = "";
    private String type; // 接收传入的 type 参数
    private String codeType;
    /**
     * These three lists are replaced by the intent's lists in readIntentExtras and forwarded
     * unchanged by openChat; an absent extra leaves the field null.
     */
    ArrayList<String> codeContents = new ArrayList<>();
    ArrayList<String> cloudFileUrls = new ArrayList<>();
    ArrayList<String> cloudFilePaths = new ArrayList<>();
    /**
     * Received from the caller and sent back unchanged by returnSelectedFriend.
     */
    int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lselect_friend_share);

        // Order matters. readIntentExtras must load userName before loadFriends reads friends for
        // it. findViews must bind friendListView before loadFriends sets its
        // adapter.
        readIntentExtras();
        findViews();
        loadFriends();
    }

    /**
     * 重写 onResume()，保持键盘不自动弹出
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 保持键盘不自动弹出
        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the soft keyboard each time the screen resumes, so focus on the search field
            // does not bring it up.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void findViews() {
        friendListView = (ListView) findViewById(R.id.lv_friends);
        searchEditText = (EditText) findViewById(R.id.search_friend_et);
        // Every edit reaches afterTextChanged, which either restores the full list or filters it.
        searchEditText.addTextChangedListener(new SearchTextWatcher());
    }

    private void readIntentExtras() {
        // 获取传递的参数
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        codeType = intent.getStringExtra("codeType");
        codeContents = intent.getStringArrayListExtra("codeContent");
        cloudFileUrls = intent.getStringArrayListExtra("cloudFileUrl");
        cloudFilePaths = intent.getStringArrayListExtra("cloudFilePath");
        position = intent.getIntExtra("position", 0); // 默认值为 0

        // 通过 sp 获取 userName
        SharedPreferences sp = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        // Falls back to an empty name when none is stored, and loadFriends queries the database
        // with whatever value this yields.
        userName = sp.getString("userName", "");
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    private void loadFriends() {
        FriendDbHelper friendDbHelper = new FriendDbHelper(this);
        friendList = friendDbHelper.getFriends(userName); // 填充 friendList
        // Copies the entries into the existing displayedFriends instead of assigning friendList to
        // it, so later filtering never empties friendList itself.
        displayedFriends.addAll(friendList);

        // With no friends, no adapter or click listener is installed, so friendAdapter stays null
        // and the finish button handler returns at once.
        if (displayedFriends.size() == 0) {
            TextView noFriendsTextView = (TextView) findViewById(R.id.tv_haveno_friend);
            noFriendsTextView.setVisibility(View.VISIBLE);
        } else {
            friendAdapter = new FriendAdapter(getApplicationContext(), displayedFriends, selectedFriends, false);
            friendListView.setAdapter(friendAdapter);
            itemClickListener = new CheckItemClickListener();
            friendListView.setOnItemClickListener(itemClickListener);
        }
        // The spinner is hidden in both branches, once the synchronous database read is done.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    public void onCLickFinishSelectFriend(View view) {
        if (friendAdapter == null) return;

        List<String> selectedAccounts = friendAdapter.getSelectedAccounts();
        // Nothing happens when no friend is ticked.
        if (selectedAccounts.size() == 0) return;

        // 根据 type 执行不同的逻辑
        switch (type) {
            // localPic, cloudPic and qrcode all lead to openChat, chat returns a result to the
            // caller, and any other type does nothing.
            case "localPic":
                openChat();
                break;
            case "cloudPic":
                openChat();
                break;
            case "qrcode":
                openChat();
                break;
            case "chat":
                returnSelectedFriend();
                break;
            default:
        }
    }

    // 将选中的好友返回给调用方
    private void returnSelectedFriend() {
        List<String> selectedAccounts = friendAdapter.getSelectedAccounts();
        Intent resultIntent = new Intent();
        // Only the first entry of getSelectedAccounts is returned, even when several friends are
        // ticked.
        resultIntent.putExtra("selectedFriend", selectedAccounts.get(0));
        resultIntent.putExtra("position", position); // 返回位置
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    private void openChat() {
        List<String> selectedAccounts = friendAdapter.getSelectedAccounts();
        Intent chatIntent = new Intent(this, UChatActivity.class);
        Bundle bundle = new Bundle();
        // As in returnSelectedFriend, the chat opens with only the first ticked account.
        bundle.putString("selectedFriend", selectedAccounts.get(0));
        bundle.putString("type", type); // 传递 type 参数

        // codeType 为空时按 QR_CODE 处理
        if (codeType == null) {
            codeType = "QR_CODE";
        }
        // Only two values are forwarded: EAN when ScanRecord.isEanCode accepts codeType, and
        // QR_CODE otherwise, including when codeType was null.
        bundle.putString("codeType", ScanRecord.isEanCode(codeType) ? "EAN" : "QR_CODE");

        bundle.putStringArrayList("codeContent", codeContents); // 传递 ArrayList<String>
        bundle.putStringArrayList("cloudFileUrl", cloudFileUrls); // 传递 云端影像 FileURL
        bundle.putStringArrayList("cloudFilePath", cloudFilePaths); // 传递 云端影像 FilePath

        chatIntent.putExtras(bundle);
        startActivity(chatIntent);
        // Finishing here means Back from the chat screen skips this picker.
        finish();
    }

    private void filterFriends(String query) {
        // Case-sensitive substring match on remarks, then nickname, then account. The else-if
        // chain adds a friend at most once, so with query "an" matching both nickname and account
        // the friend appears once.
        displayedFriends.clear();
        for (int i = 0; i < friendList.size(); i++) {
            if (friendList.get(i).get("friendRemarks").toString().contains(query)) {
                displayedFriends.add(friendList.get(i));
            } else if (friendList.get(i).get("friendNickname").toString().contains(query)) {
                displayedFriends.add(friendList.get(i));
            } else if (friendList.get(i).get("friendAccount").toString().contains(query)) {
                displayedFriends.add(friendList.get(i));
            }
        }
        if (friendAdapter != null) {
            // The adapter already holds displayedFriends, so a change notification is enough to
            // redraw the filtered rows.
            friendAdapter.notifyDataSetChanged();
        }
        // A fresh listener is attached after each filter; it keeps no state, so row taps behave
        // the same as before.
        itemClickListener = new CheckItemClickListener();
        friendListView.setOnItemClickListener(itemClickListener);
    }

    private void showAllFriends() {
        displayedFriends.clear();
        displayedFriends.addAll(friendList);
        // Unlike filterFriends, this path builds a new adapter, passing the same selectedFriends
        // list again.
        friendAdapter = new FriendAdapter(getApplicationContext(), displayedFriends, selectedFriends, false);
        friendListView.setAdapter(friendAdapter);
        itemClickListener = new CheckItemClickListener();
        friendListView.setOnItemClickListener(itemClickListener);
    }

    // 文本变化监听类，实现 TextWatcher 接口，监听 编辑框 的文本变化
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field restores every friend; any other text filters in place.
            if (s.toString().equals("")) {
                showAllFriends();
            } else {
                filterFriends(s.toString());
            }
        }
    }

    // 联系人列表元素点击监听器，点击条目时切换复选框
    class CheckItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
            // A row tap clicks the row's own checkbox, so tapping the row and tapping the box go
            // through the same handler.
            android.widget.CheckBox checkBox = (android.widget.CheckBox) view.findViewById(R.id.cb_friend_selected);
            checkBox.performClick(); // 模拟复选框的点击事件
        }
    }
}
