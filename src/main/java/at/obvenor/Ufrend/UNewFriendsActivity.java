/*
 * Lists pending friend requests read from FriendRequestDb, showing an empty-state view when there
 * are none. Other code can trigger a reload by sending what == 1 to the static mHandler, which
 * points at this instance's handler while it lives. While open, the screen also listens for
 * "com.xmpp.smack.addfriend" and alerts with a vibration, a ringtone and a toast, but that
 * broadcast does not reload the list.
 */
package at.obvenor.Ufrend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UNewFriendsActivity extends UBaseActivity {
	private BroadcastReceiver addFriendReceiver;
	/**
	 * Shared with the adapter by reference, so reloadRequests edits it in place instead of
	 * replacing it.
	 */
	private List<Map> friends = new ArrayList<>();
	private FriendRequestAdapter friendsAdapter;
	private LinearLayout emptyView;

	public static Handler mHandler;
	private Handler ownHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request);

		ListView friendRequestLv = (ListView) findViewById(R.id.lv_request);
		emptyView = (LinearLayout) findViewById(R.id.ll_empty);
		ImageView backImg = (ImageView) findViewById(R.id.iv_back);
		TextView backTv = (TextView) findViewById(R.id.tv_back);

		friendsAdapter = new FriendRequestAdapter(this, friends);
		friendRequestLv.setAdapter(friendsAdapter);
		
		// Must come after the adapter is set, because reloadRequests calls notifyDataSetChanged on
		// it.
		reloadRequests();

		backImg.setOnClickListener(v -> onBackClick(v));
		backTv.setOnClickListener(v -> onCloseClick(v));
		// ownHandler keeps this instance's handler so onDestroy can tell whether the static field
		// still points here.
		mHandler = ownHandler = new Handler(msg -> handleMessage(msg));

		addFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null) {
					switch (action) {
						case "com.xmpp.smack.addfriend":
							AlertFeedback alertFeedback = new AlertFeedback(UNewFriendsActivity.this);
							alertFeedback.vibrate(200L);
							alertFeedback.playRingtone();
							String b_from = intent.getStringExtra("b_from");
							Toast.makeText(UNewFriendsActivity.this.getApplicationContext(), b_from + getString(R.string.new_friend_request), Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xmpp.smack.addfriend");
		registerReceiver(addFriendReceiver, intentFilter);
	}

	private void onBackClick(View v) {
		finish();
	}

	private void onCloseClick(View v) {
		finish();
	}

	private boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			reloadRequests();
		}
		// Returning false lets Handler also run its own handleMessage, which does nothing for a
		// plain Handler.
		return false;
	}

	//从数据库重新加载好友请求并刷新列表
	private void reloadRequests() {
		FriendRequestDb friendRequestDb = new FriendRequestDb(UNewFriendsActivity.this);
		// Clearing first means rows deleted from the database disappear instead of lingering.
		friends.clear();
		friends.addAll(friendRequestDb.getAllRequests());
		friendsAdapter.notifyDataSetChanged();
		if (friends.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		if (addFriendReceiver != null) {
			unregisterReceiver(addFriendReceiver);
			addFriendReceiver = null;
		}
		if (ownHandler != null) {
			// Drops queued reload messages so none runs after the views are gone.
			ownHandler.removeCallbacksAndMessages(null);
			// Clears the static field only if it still points here, so a newer instance's handler
			// is not lost.
			if (mHandler == ownHandler) {
				mHandler = null;
			}
		}
		super.onDestroy();
	}
}
