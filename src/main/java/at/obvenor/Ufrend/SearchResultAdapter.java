/*
 * Displays user search results, one row per map with name, account and vipLevel, showing the name,
 * account, VIP badge and avatar. Tapping a row looks up the account through FriendDbHelper and
 * opens either the stranger profile or the friend profile.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map> results = new ArrayList<>();
    private Context context;

    SearchResultAdapter(Context context, List<Map> results) {
        this.context = context;
        // The caller's list is kept by reference, and getItemId returns 0 for every row.
        this.results = results;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_search_result, null);
        }
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_friend_name);
        ImageView iv_vip_level = (ImageView) convertView.findViewById(R.id.iv_vip);
        // String.valueOf turns a missing vipLevel into the text null instead of throwing.
        // onResultClick calls toString on it, however, so a tapped row needs the key present.
        String vipLevel = String.valueOf(results.get(position).get("vipLevel"));
        VipBadgeUtils.setSmallVipIcon(iv_vip_level, vipLevel);
        CircleImageView iv_holder = (CircleImageView) convertView.findViewById(R.id.iv_head);
        TextView tv_account = (TextView) convertView.findViewById(R.id.tv_account);
        // account and name must both be present, since toString on a missing value throws while
        // the row is bound.
        final String userName = results.get(position).get("account").toString();
        tv_name.setText(results.get(position).get("name").toString());
        tv_account.setText(userName);

        FriendAvatarLoader avatarLoader = new FriendAvatarLoader(context, iv_holder, userName, false);
        avatarLoader.load();

		// The tag holds the displayed name as a CharSequence and is set again on every bind of a
		// recycled row.
		convertView.setTag(tv_name.getText());
		convertView.setOnClickListener((View v) -> onResultClick(userName, position, v));

        return convertView;
    }

    private void onResultClick(String userName, int position, View v) {
        FriendDbHelper friendDb = new FriendDbHelper(context);
        // A count of 0 means there is no local friend record. Any nonzero count opens the friend
        // profile, unlike FriendRequestAdapter, which checks for exactly 1.
        if (friendDb.getFriendCount(userName) == 0) { //为单向好友或陌生人
            Intent intent = new Intent(context, UStrangerInfoActivity.class);
            intent.putExtra("name", results.get(position).get("name").toString());
            intent.putExtra("account", results.get(position).get("account").toString());
            intent.putExtra("vipLevel", results.get(position).get("vipLevel").toString());
            intent.putExtra("request_from", "request_from_search");                        //用于区别来自新的朋友的请求
            context.startActivity(intent);
        } else {
            // If the friend screen fails to start, the error is printed and the tap has no other
            // effect.
            try {
                Intent intent = new Intent(context, UFriendInfoActivity.class);
                intent.putExtra("userName", userName);
                context.startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
