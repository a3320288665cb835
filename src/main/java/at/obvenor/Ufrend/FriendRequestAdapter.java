/*
 * Shows friend requests in a list, one row per map with non-null requestUser and status values,
 * the keys FriendRequestDb produces. Each row shows the requester and the status and loads the
 * avatar. Tapping a row opens one of three detail screens, chosen by friendship and status.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendRequestAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	Context context;
	List<Map> requests = new ArrayList<Map>();
	public FriendRequestAdapter(Context context, List<Map> requests){
		this.context = context;
		// The caller's list is kept by reference, so later changes to it appear once the adapter
		// is refreshed.
		this.requests = requests;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public Object getItem(int position) {
		return requests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so the text, the click listener and the avatar load are set again on
		// every bind.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.layout_request_friend, null);
		}
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_request_friend_name);
		CircleImageView iv_head = (CircleImageView) convertView.findViewById(R.id.iv_request_head);
		TextView tv_answer = (TextView) convertView.findViewById(R.id.tv_answer);
		final String name = requests.get(position).get("requestUser").toString();
		final String status = requests.get(position).get("status").toString();
		tv_answer.setText(status);
		tv_name.setText(name);
		convertView.setOnClickListener((View v) -> openRequestDetail(name, status, v));
		new FriendAvatarLoader(context, iv_head, name, false).load();
		return convertView;
	}

	/**
	 * A friend count of exactly 1 opens the friend profile, keyed by userName. Any other count is
	 * decided by status: the rejected status opens the stranger profile flagged isFromRefuse, and
	 * any other status opens the new-friend screen, keyed by account.
	 */
	private void openRequestDetail(String name, String status, View v) {
		if (new FriendDbHelper(context).getFriendCount(name) == 1) {
			Intent intent = new Intent(context, UFriendInfoActivity.class);
			intent.putExtra("userName", name);
			context.startActivity(intent);
		} else {
			if (status.equals("已拒绝")) {
				Intent intent = new Intent(context, UStrangerInfoActivity.class);
				intent.putExtra("account", name);
				intent.putExtra("isFromRefuse", true);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context, UNewFriendsInfoActivity.class);
				intent.putExtra("account", name);
				context.startActivity(intent);
			}
		}
	}


}
