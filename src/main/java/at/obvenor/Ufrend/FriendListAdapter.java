/*
 * Backs a friend list view from maps of friend data. For each row it fills in the name, remark,
 * VIP badge and avatar. It shows the letter header only on the first row of each firstPinyin group
 * and the friend count only on the last row, and a tap opens the friend info screen with the
 * account. getPinyinPosition decides the header by scanning the whole list, so headers group
 * correctly only when rows are sorted by firstPinyin.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter - 好友列表 Adapter
 */
public class FriendListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this list with the caller's list; the adapter keeps that reference
     * rather than a copy.
     */
    private List<Map> friends = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    FriendListAdapter(Context c, List<Map> l) {
        context = c;
        friends = l;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override public View getView(final int position, View convertView, ViewGroup parent) {
        // Each map must hold non-null values under friendAccount, friendRemarks, firstPinyin and
        // vip, since toString is called on each.
        final String f_name = friends.get(position).get("friendAccount").toString();
        final String f_remarks = friends.get(position).get("friendRemarks").toString();
        final String f_pin = friends.get(position).get("firstPinyin").toString();
        final String vip = friends.get(position).get("vip").toString();

        View v;
        // A recycled row may be reused, so every view below is reset on each call and nothing from
        // the previous friend stays visible.
        if (convertView == null) {
            v = inflater.inflate(R.layout.chat_user_list_item, null);
        } else {
            v = convertView;
        }

        //控件初始化
        final TextView friendName = v.findViewById(R.id.tv_friend_name);//好友名称
        final ImageView icon = v.findViewById(R.id.iv_head);
        final CircleImageView ci = v.findViewById(R.id.ci_head);
        icon.setTag(f_name);
        final TextView F_nickname = v.findViewById(R.id.tv_friend_nickname);
        final TextView pinYin = v.findViewById(R.id.tv_item);
        final RelativeLayout ll_item = v.findViewById(R.id.ll_item);
        ImageView iv_vip = v.findViewById(R.id.iv_vip);

        //VIP 图标
        iv_vip.setVisibility(View.VISIBLE);
        // Levels "1" to "3" pick a small badge and any other string hides it, the same mapping as
        // VipBadgeUtils.setSmallVipIcon.
        switch (vip) {
            case "1":
                iv_vip.setImageResource(R.drawable.icon_avatar_vip1_s);
                break;
            case "2":
                iv_vip.setImageResource(R.drawable.icon_avatar_vip2_s);
                break;
            case "3":
                iv_vip.setImageResource(R.drawable.icon_avatar_vip3_s);
                break;
            default:
                iv_vip.setVisibility(View.GONE);
                break;
        }
        iv_vip.bringToFront();

        pinYin.setText(f_pin);
        // The header shows only when this row is the first with its letter. For example, with pins
        // A, A, B, row 0 gets 1 == 1 (shown), row 1 gets 1 != 2 (hidden) and row 2 gets 3 == 3
        // (shown).
        if (getPinyinPosition(f_pin)==position+1) {
            pinYin.setVisibility(View.VISIBLE);
        } else {
            pinYin.setVisibility(View.GONE);
        }

        //赋值
        friendName.setText(f_name);
        F_nickname.setText(f_remarks);
        FriendAvatarLoader fi = new FriendAvatarLoader(context, ci, f_name);
        fi.load();
        // The row is tagged with the account text shown in the name view.
        v.setTag(friendName.getText());
        ll_item.setOnClickListener(v1 -> openFriendInfo(f_name, v1));

        TextView friendsCount = v.findViewById(R.id.tv_friends_count);
        // Only the last row shows the total; with 12 friends, row 11 reads 12 followed by the
        // suffix string.
        if (position == getCount() - 1) {
            friendsCount.setText(getCount() + context.getString(R.string.ViendsCountSuffix));
            friendsCount.setVisibility(View.VISIBLE);
        } else {
            friendsCount.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * 打开好友详情页面
     * @param friendName    好友名称
     */
    private void openFriendInfo(String friendName, View v) {
        Intent intent=new Intent(context, UFriendInfoActivity.class);
        intent.putExtra("userName", friendName);
        context.startActivity(intent);
    }

    /**
     * 获取 pin 所在位置
     */
    int getPinyinPosition(String pin) {
        // "↑" returns 0, which never equals position + 1, so rows with that pin never show a
        // header.
        if (pin.equals("↑")) {
            return 0;
        } else {
            // Returns the 1-based index of the first friend with a matching firstPinyin. It
            // returns -1 only if none matches, which cannot happen for a pin taken from the list
            // itself.
            for (int i = 0; i < friends.size(); i++) {
                if (friends.get(i).get("firstPinyin").toString().equals(pin)) {
                    return i + 1;
                }
            }
            return -1;
        }
    }
}
