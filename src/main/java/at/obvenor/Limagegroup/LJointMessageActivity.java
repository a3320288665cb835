/*
 * Shows joint-publishing invitations for the signed-in user by combining invites stored in a local
 * database with the list the server returns. onCreate opens the database and registers a broadcast
 * receiver, loads local invites into groups, reads the user name and screen metrics in initViews,
 * then calls fetchInvites; the receiver and onActivityResult call fetchInvites again. Each server
 * reply replaces invitations, deletes local invites the server no longer lists, and builds or
 * refreshes a PublishAdapter that is given both lists. Tapping a row deletes its local invite and
 * opens LEditComPublishActivity, and long-pressing offers a popup that, after confirmation, asks
 * the server to quit that group and removes the row.
 */
package at.obvenor.Limagegroup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.database.JointInviteDbHelper;
import at.obvenor.LMyViewClass.LXListView;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LEditComPublishActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.friends.adapter.PublishAdapter;
import at.obvenor.http.AuthHttpClient;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class LJointMessageActivity extends UBaseActivity {

    private LXListView listView;

    private TextView countText;
    private LinearLayout emptyView;

    private PublishAdapter adapter;
    /**
     * Invites stored locally, read by the keys groupName and creator; refilled from queryInvites
     * by the broadcast receiver and after a tapped row's invite is deleted.
     */
    private List<Map> groups = new ArrayList<>();
    /**
     * Server invitations in reply order, read by the keys groupName and createUser; click
     * positions index into this list, and it is cleared and refilled in place so it stays the same
     * list object that was handed to the adapter.
     */
    private List<Map> invitations = new ArrayList<>();

    private String userName = "";

    /**
     * Last touch point in pixels, updated by dispatchTouchEvent before any view handles the event
     * and used to place the long-press popup.
     */
    private int touchX = 0;
    private int touchY = 0;

    /**
     * Screen density and height in pixels, read in initViews; both stay zero until then.
     */
    private float density = 0;
    private int screenHeight = 0;

    private RelativeLayout loadingLayout;
    private ImageView loadingImage;

    JointInviteDbHelper publishDb;
    BroadcastReceiver inviteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ljoint_message);

        // publishDb is created inside registerInviteReceiver, so this call has to come before
        // queryInvites below.
        registerInviteReceiver();
        groups = publishDb.queryInvites();

        // initViews reads userName from preferences and fetchInvites posts it, so in the reverse
        // order the first request would carry an empty name.
        initViews();

        fetchInvites();
    }

    private void registerInviteReceiver() {
        publishDb = new JointInviteDbHelper(this, "atimespace_jpublish", null);
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the joint-invite broadcast arrives, the receiver rereads the local invites
                // and then fetches the server list again.
                if (intent.getAction().equals("com.xmpp.smack.invite.joint")) {
                    groups.clear();
                    groups.addAll(publishDb.queryInvites());
                    fetchInvites();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xmpp.smack.invite.joint");
        registerReceiver(inviteReceiver, intentFilter);
    }

    /**
     * Called from onDestroy to undo the registration made in onCreate.
     */
    private void unregisterInviteReceiver() {
        unregisterReceiver(inviteReceiver);
        inviteReceiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterInviteReceiver();
    }

    @SuppressLint("StaticFieldLeak")
    private void fetchInvites() {
        // Posts userName as a form field; a successful body is parsed by Gson into a List whose
        // JSON objects become maps.
        String url = ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchCommonGroupInviteFromFriend");
        RequestParams requestParams = new RequestParams();
        requestParams.put("userName", userName);
        AuthHttpClient httpClient = new AuthHttpClient();
        httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);

                // The loading overlay is hidden on both success and failure.
                hideLoading();
                String content = new String(bytes);
                Gson gson = new Gson();
                List response = gson.fromJson(content, List.class);

                invitations.clear();
                invitations.addAll(response);
                // This has to run after invitations is refilled, because it checks the local
                // invites against the new list.
                syncJointGroups();

                // An empty response shows the empty view, updates the count text and refreshes an
                // existing adapter before returning.
                if (response.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    countText.setText("共" + invitations.size() + "个邀请");
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                }

                // A non-empty reply hides the empty view; setupAdapter creates the adapter on the
                // first reply and only refreshes it later.
                emptyView.setVisibility(View.GONE);
                countText.setText("共" + invitations.size() + "个邀请");
                setupAdapter();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
                hideLoading();
                ToastUtil.showToast(LJointMessageActivity.this, R.string.joint_message_net_error, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * For each local invite, scans invitations for an entry with the same group name and creator,
     * comparing the local key creator with the server key createUser. A local invite with no match
     * is deleted from the database and one toast is shown per deletion. Example: local (A, u1) and
     * (B, u2) against server (A, u1) deletes only B. groups itself is not changed here.
     */
    private void syncJointGroups() {
        for(int i = 0; i < groups.size(); i++) {
            String groupName = groups.get(i).get("groupName").toString();
            String createUser = groups.get(i).get("creator").toString();

            boolean exist = false;
            for(int t = 0; t < invitations.size(); t++) {
                String t_groupName = invitations.get(t).get("groupName").toString();
                String t_createUser = invitations.get(t).get("createUser").toString();
                if(t_groupName.equals(groupName) && t_createUser.equals(createUser)) {
                    exist = true;
                    break;
                }
            }

            if(!exist) {
                // 本地指向的群已不存在，删除
                publishDb.deleteInvite(groupName, createUser);
                ToastUtil.showToast(LJointMessageActivity.this, R.string.joint_group_not_exist, Toast.LENGTH_SHORT);
            }
        }
    }

    private void hideLoading() {
        // Returns early when the overlay is already hidden, so later fetches do not replay the
        // fade.
        if(loadingLayout.getVisibility() == View.GONE) return;

        // Fades the overlay from opaque to transparent over 500 ms while it is set to GONE.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        loadingLayout.setAnimation(animation);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records every touch before dispatch, so the long-press handler knows where the finger
        // was.
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    private void setupAdapter() {
        // The adapter is built once with both lists and userName, and pull refresh and load-more
        // are turned off; later calls only notify it.
        if (adapter == null) {
            adapter = new PublishAdapter(this, invitations, groups, userName);
            listView.setAdapter(adapter);

            listView.setPullRefreshEnable(false);
            listView.setPullLoadEnable(false);

            adapter.setOnItemClickListener(new PublishAdapter.OnItemClickCallback() {
                @Override
                public void onItemClick(View view, int position) {
                    // Removes the tapped invite from the database and rereads groups so the local
                    // list matches it, then opens the editor, passing 2, the creator and the group
                    // name.
                    String groupName = invitations.get(position).get("groupName").toString();
                    String createUser = invitations.get(position).get("createUser").toString();
                    publishDb.deleteInvite(groupName, createUser);

                    groups.clear();
                    groups.addAll(publishDb.queryInvites());

                    LEditComPublishActivity.start(LJointMessageActivity.this,
                            2, createUser, groupName);
                }
            });

            adapter.setOnItemLongClickListener(new PublishAdapter.OnItemLongClickCallback() {
                @Override
                public void onItemLongClick(View view, int position) {

                    // The row stays highlighted while the popup is open; the dismiss listener
                    // below restores its selector.
                    view.setBackgroundResource(R.color.item_pressed_gray);
                    // The entry itself is kept instead of the position, because invitations can be
                    // replaced before the user confirms.
                    final Map pressedItem = invitations.get(position);

                    View popupView = LayoutInflater.from(LJointMessageActivity.this).inflate(R.layout.popup_joint_message_delete, null);
                    PopupWindow window = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                    window.setBackgroundDrawable(LJointMessageActivity.this.getDrawable(R.drawable.l_elevation_shadow));
                    window.setOutsideTouchable(true);
                    window.setElevation(20);
                    // The popup is shifted 120 dp left of the touch unless the touch is closer
                    // than that to the left edge, and opens 50 dp higher when the touch is within
                    // 50 dp of the screen bottom. Example with density 3: touchX 500 is at least
                    // 360, so the x offset is 140; touchY 1900 with screenHeight 1920 gives 1900 +
                    // 150 > 1920, so the y offset is -150.
                    window.showAsDropDown(view, touchX < density * 120f ? touchX : (int) (touchX - density * 120f),
                            (touchY + density * 50 > screenHeight ? -(int) (density * 50) : 0));
                    window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            view.setBackgroundResource(R.drawable.item_selector);
                        }
                    });

                    TextView deleteTv = popupView.findViewById(R.id.delete_tv);
                    deleteTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialog dialog = new MessageDialog(LJointMessageActivity.this, R.style.dialog_message_theme,
                                    "您确定要退出此共同发布吗？",
                                    new MessageDialog.OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean confirmed) {
                                            if (confirmed) {
                                                // The entry was captured at long-press time, so its
                                                // current position is looked up again here.
                                                int index = invitations.indexOf(pressedItem);
                                                if (index >= 0) quitGroup(index);
                                            }
                                            // Both the popup and the dialog are dismissed whether
                                            // or not the user confirmed.
                                            window.dismiss();
                                            dialog.dismiss();
                                        }
                                    }, R.layout.dialog_message_common);
                            dialog.show();
                        }
                    });

                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void quitGroup(int position) {
        final Map item = invitations.get(position);
        new SafeAsyncTask<Void, Void, String, LJointMessageActivity>(this) {
            @Override
            protected String runInBackground(LJointMessageActivity LJointMessageActivity, Void... voids) {
                String url = ApiUrls.getMainUrl("quitFromJointGroup");
                String groupName = item.get("groupName").toString();
                String createUser = item.get("createUser").toString();

                // The group name is sent under the key title, together with the creator and the
                // current user.
                OrderedStringMap params = new OrderedStringMap();
                params.putEntry("title", groupName);
                params.putEntry("createUser", createUser);
                params.putEntry("currentUser", userName);

                return new HttpPoster().post(url, params);
            }

            @Override
            protected void onPostTarget(LJointMessageActivity LJointMessageActivity, String response) {
                super.onPostTarget(LJointMessageActivity, response);
                // A reply equal to networkError only shows a toast; any other reply is taken as
                // success and drops the row.
                if (response.equals("networkError")) {
                    ToastUtil.showToast(LJointMessageActivity.this, R.string.joint_message_net_error, Toast.LENGTH_SHORT);
                    return;
                }

                // Removing the quit entry shifts later rows up, and the adapter is refreshed right
                // after.
                invitations.remove(item);
                adapter.notifyDataSetChanged();

                // Shows the empty view once the last row is gone.
                if(invitations.size() == 0) emptyView.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    private void initViews() {
        listView = findViewById(R.id.listView);
        countText = findViewById(R.id.countText);
        emptyView = findViewById(R.id.joint_msg_empty_line);

        // The loading overlay is visible from the start until the first fetch replies.
        loadingLayout = findViewById(R.id.loading_view);
        loadingImage = findViewById(R.id.loading_image);
        Glide.with(this).load(R.drawable.pic_loading_white).into(loadingImage);
        loadingLayout.setVisibility(View.VISIBLE);

        // Falls back to an empty string when no name is stored; the name is sent with every fetch
        // and quit request.
        userName = getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName", "");

        // density turns the popup's dp offsets into pixels; heightPixels is compared with touchY.
        density = getResources().getDisplayMetrics().density;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning activity triggers a refetch, whatever the request or result code.
        fetchInvites();
    }

}
