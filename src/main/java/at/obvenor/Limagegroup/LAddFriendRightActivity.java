/*
 * Lets the user pick friends from the local friend database and hands the chosen accounts back to
 * the screen that launched it. onCreate must run its steps in order: the extras and stored user
 * name come first, then the views, then the friend list, because loadFriends reads the preselected
 * accounts, the mode, userName and friendListView. allFriends holds the roster without the user's
 * own entry. displayedFriends is the list given to the adapter, and the search box clears and
 * refills it. In "removedMode", accounts passed in as already selected are hidden from both the
 * full and the filtered list. The finish button returns the adapter's selected accounts with
 * RESULT_OK.
 */
package at.obvenor.Limagegroup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.obvenor.R;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.adapter.FriendAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LAddFriendRightActivity extends UBaseActivity {
    ListView friendListView;
    FriendAdapter friendAdapter;
    FriendItemClickListener itemClickListener;
    EditText searchEditText;
    CheckBox selectAllCheckBox;

    /**
     * Keys looked up in each friend map from FriendDbHelper; filterFriends and isHiddenFriend call
     * toString on their values, so every map needs a non-null value under each key.
     */
    private final String remarksKey = "friendRemarks",nicknameKey="friendNickname",accountKey="friendAccount";
    /**
     * allFriends is the roster minus the user, displayedFriends is what the list shows, and
     * selectedFriends holds the maps whose accounts were passed in, given to every adapter built
     * here.
     */
    List<Map> allFriends = new ArrayList<>(), displayedFriends = new ArrayList<>(), selectedFriends = new ArrayList<>();
    /**
     * Replaced in readIntentExtras by the stored user name, which defaults to "", before
     * loadFriends uses it.
     */
    String userName = "oooooo";

    private String selectMode = "selectedMode";

    /**
     * Accounts passed in by the caller under "selectFriend"; loadFriends and isHiddenFriend both
     * match friends against them by account string.
     */
    List<String> selectedFriendAccounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_add_friend_right);
        readIntentExtras();
        initSearchViews();
        loadFriends();
    }

    /**
     * friendListView is only looked up here, so this must run before loadFriends sets its adapter.
     */
    private void initSearchViews() {
        selectAllCheckBox = findViewById(R.id.picSelectAll_cb);
        // Until loadFriends builds an adapter, which it skips when there are no friends, the
        // select-all listener returns without doing anything.
        selectAllCheckBox.setOnCheckedChangeListener(new SelectAllCheckListener());
        searchEditText = findViewById(R.id.search_friend_et);
        searchEditText.addTextChangedListener(new FriendSearchWatcher());
        friendListView = findViewById(R.id.lv_friends);
    }

    //获取数据
    private void readIntentExtras() {
        Intent intent = getIntent();
        // loadFriends reads the size of this list, so a launch must carry this extra, as
        // start() does.
        selectedFriendAccounts = intent.getStringArrayListExtra("selectFriend");
        userName = getSharedPreferences("at.obvenor",
                Context.MODE_PRIVATE).getString("userName", "");

        selectMode = intent.getStringExtra("selectMode");

        // A missing extra falls back to "selectedMode". Only "removedMode" changes what
        // loadFriends shows.
        if(selectMode == null) {
            selectMode = "selectedMode";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 启动Activity时不自动弹出软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    //返回按钮
    public void onClickBack(View view) {
        // No setResult call happens on this path, so the caller receives the default
        // RESULT_CANCELED.
        super.onBackPressed();
    }

    public void onCLickFinishSelectFriend(View view) {
        // With no friends there is no adapter, and the button does nothing.
        if (friendAdapter != null) {
            List<String> selectedFriendName = friendAdapter.getSelectedAccounts();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The cast requires getSelectedAccounts to return an ArrayList at runtime; the caller
            // reads the accounts back under "selectedFriend".
            bundle.putStringArrayList("selectedFriend", (ArrayList <String>) selectedFriendName);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    //加载好友列表
    private void loadFriends() {
        allFriends = new FriendDbHelper(this).getFriends(userName);
        // myIndex stays -1 when no entry matches userName; if several entries match, the last one
        // wins and only that one is removed.
        int i,j,myIndex = -1;
        for (i = 0; i < allFriends.size(); i++) {
            String friendAccount = allFriends.get(i).get(accountKey).toString();
            //查询自己的索引
            if(friendAccount.equals(userName)) myIndex = i;
            //设置选择的好友
            for(j=0;j<selectedFriendAccounts.size();j++) {
                if(friendAccount.equals(selectedFriendAccounts.get(j))) {
                    selectedFriends.add(allFriends.get(i));
                }
            }
        }

        // Drops the signed-in user's own entry, found in the loop above by matching its account to
        // userName, so the user is never offered as a choice. The chat's friend table holds only
        // the roster, where the user stands only if added as a friend of their own.
        if (myIndex != -1) allFriends.remove(myIndex);
        // displayedFriends starts as a copy of the roster references, so removals below leave
        // allFriends unchanged.
        displayedFriends.addAll(allFriends);
        List<Map> tobeRemove = new ArrayList<>();

        // In "removedMode" the preselected friends are taken out of the displayed list. For
        // example, roster a, b, c with "a" preselected shows only b and c.
        if(selectMode.equals("removedMode")) {
            for(i=0;i<selectedFriends.size();i++) {
                for(j=0;j<displayedFriends.size();j++) {
                    if(displayedFriends.get(j).get(accountKey).toString().equals(selectedFriends.get(i).get(accountKey).toString())) {
                        tobeRemove.add(displayedFriends.get(j));
                    }
                }
            }
            displayedFriends.removeAll(tobeRemove);
        }

        // The empty-roster check uses allFriends, not displayedFriends, so a roster whose members
        // are all hidden still gets an adapter with an empty list.
        if(allFriends.size() == 0) {
            TextView haveNoFriendTextView = findViewById(R.id.tv_haveno_friend);
            haveNoFriendTextView.setVisibility(View.VISIBLE);
        } else {
            friendAdapter = new FriendAdapter(this, displayedFriends, selectedFriends,true);
            friendListView.setAdapter(friendAdapter);
            itemClickListener = new FriendItemClickListener();
            friendListView.setOnItemClickListener(itemClickListener);
        }

        // The loading spinner is hidden on both branches once the list is settled.
        ProgressBar empty = findViewById(R.id.progressbar_mccg_iv);
        empty.setVisibility(View.GONE);
    }

    public void onClickCheckBox(View view) {
        // Forwards a tap on the select-all row to the checkbox, so its change listener runs.
        selectAllCheckBox.performClick();
    }

    class FriendItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
            // A tap anywhere on a row clicks that row's checkbox, so the row's own selection
            // handling runs.
            CheckBox cb = view.findViewById(R.id.cb_friend_selected);
            cb.performClick();
        }
    }

    class SelectAllCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Set as a listener before loadFriends runs, and left without an adapter when there
            // are no friends.
            if (friendAdapter == null) {
                return;
            }
            if (isChecked) {
                friendAdapter.selectAll();
            }else {
                friendAdapter.clearSelection();
            }
        }
    }

    private void showSelectAllLine() {
        LinearLayout selectAll = findViewById(R.id.picSelectAll_line);
        selectAll.setVisibility(View.VISIBLE);
    }

    private void hideSelectAllLine() {
        LinearLayout selectAll = findViewById(R.id.picSelectAll_line);
        selectAll.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the displayed list from the roster, dropping hidden friends, and attaches a fresh
     * adapter with the same selectedFriends list.
     */
    private void resetFriendList() {
        displayedFriends.clear();
        for (Map friend : allFriends) {
            if (!isHiddenFriend(friend)) displayedFriends.add(friend);
        }
        friendAdapter = new FriendAdapter(this, displayedFriends, selectedFriends,true);
        friendListView.setAdapter(friendAdapter);
        itemClickListener = new FriendItemClickListener();
        friendListView.setOnItemClickListener(itemClickListener);
    }

    class FriendSearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Clearing the search restores the full list and the select-all row, while any text
            // filters the list and hides that row, so select-all is offered only on the unfiltered
            // list.
            if (editable.toString().equals("")) {
                resetFriendList();
                showSelectAllLine();
            }else {
                filterFriends(editable.toString());
                hideSelectAllLine();
            }
        }
    }

    /**
     * Keeps each visible friend whose remarks, nickname or account contains the text,
     * case-sensitively; the else-if chain adds a friend at most once. For example, "li" keeps a
     * friend with remarks "Lili" even if the nickname doesn't match.
     */
    private void filterFriends(String condition) {
        displayedFriends.clear();
        for(int i=0;i<allFriends.size();i++) {
            if(isHiddenFriend(allFriends.get(i))) continue;
            if(allFriends.get(i).get(remarksKey).toString().contains(condition)) {
                displayedFriends.add(allFriends.get(i));
            } else if(allFriends.get(i).get(nicknameKey).toString().contains(condition)) {
                displayedFriends.add(allFriends.get(i));
            } else if(allFriends.get(i).get(accountKey).toString().contains(condition)) {
                displayedFriends.add(allFriends.get(i));
            }
        }
        // The adapter is null when the roster was empty at load time; then only the click listener
        // is reset.
        if (friendAdapter != null) {
            friendAdapter.notifyDataSetChanged();
        }
        itemClickListener = new FriendItemClickListener();
        friendListView.setOnItemClickListener(itemClickListener);
    }
    /**
     * Uses the same rule as loadFriends: a friend is hidden only in "removedMode" and only when
     * its account is among the preselected accounts.
     */
    private boolean isHiddenFriend(Map friend) {
        return selectMode.equals("removedMode")
                && selectedFriendAccounts.contains(friend.get(accountKey).toString());
    }

    /**
     * Always launches in "removedMode", so the friends passed in are hidden; the chosen accounts
     * come back to the caller's onActivityResult under requestCode.
     */
    public static void start(Activity context, int requestCode, ArrayList<String> selectedFriendsName) {
        Intent starter = new Intent(context, LAddFriendRightActivity.class);

        starter.putStringArrayListExtra("selectFriend", selectedFriendsName);

        starter.putExtra("selectMode", "removedMode");

        context.startActivityForResult(starter,requestCode);
    }
}
