/*
 * Backs a friend-picking list in which each row shows a friend's avatar, VIP badge and name, plus
 * a checkbox tied to a shared selection list. getView binds a row and gives its checkbox either a
 * single-select or a multi-select listener, and that listener edits selectedItems in place.
 * getSelectedAccounts, selectAll and clearSelection then read or reset that same list. The item
 * and selection lists are the caller's own list objects held by reference, so the caller sees
 * selection changes directly.
 */
package at.obvenor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.R;
import at.obvenor.Ufrend.VipBadgeUtils;
import at.obvenor.display.DensityUtil;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//用于选择好友头像显示与选择的adapter
public class FriendAdapter extends BaseAdapter {
	Context context;
	private List<Map> items = new ArrayList<Map>();
	/**
	 * Matched against items through List.contains, which uses Map.equals, so a friend matches by
	 * equal entries rather than by identity.
	 */
	private List<Map> selectedItems = new ArrayList<Map>();
	/**
	 * Fixed in the constructor; it decides which listener each row's checkbox gets.
	 */
	private boolean multiSelect = true;
	
	private final String remarkKey = "friendRemarks";
	private final String nicknameKey = "friendNickname";
	private final String accountKey = "friendAccount";
	
	/**
	 * Replaces the empty default lists with the caller's lists; neither may be null, as getCount
	 * and getView use them directly.
	 */
	public FriendAdapter(Context context, List<Map> datas,
			List<Map> selected,
			boolean multi) {
		this.context = context;
		this.multiSelect = multi;
		this.items = datas;
		this.selectedItems = selected;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int paramInt) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parentView) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_friend, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (CircleImageView) convertView
					.findViewById(R.id.iv_friend_icon);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.tv_friend_name);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_friend_selected);
			viewHolder.vipIcon=(ImageView)convertView.findViewById(R.id.iv_vip);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		VipBadgeUtils.setSmallVipIcon(viewHolder.vipIcon,MapUtil.getString(items.get(position),"vip",null));
		// Read with toString, so a row without friendAccount throws here.
		String account = items.get(position).get(accountKey).toString();
		// The label falls back from remark to nickname to account: with remark "" and nickname
		// "nick1" the row shows nick1, and if both are empty it shows the account.
		String remark=MapUtil.getString(items.get(position), remarkKey, "");
		if(TextUtils.isEmpty(remark)){//没备注时显示昵称
			String nickname=MapUtil.getString(items.get(position), nicknameKey, "");
			if(TextUtils.isEmpty(nickname)){//没昵称时显示账号
				viewHolder.nameText.setText(account);
			}else{
				viewHolder.nameText.setText(nickname);
			}
		}else{
			viewHolder.nameText.setText(remark);
		}

		// The avatar is looked up by account and requested at 40 dp on each side, converted to
		// pixels.
		ImageLoader.getInstance(context)
				.display(viewHolder.avatar,
						items.get(position).get(accountKey).toString(),
						R.drawable.tx_default_round,
						DensityUtil.dip2px(context, 40),
						DensityUtil.dip2px(context, 40));

		// A fresh listener bound to this position replaces the one left on a recycled checkbox, so
		// toggling acts on the row now shown.
		if (multiSelect) {
			viewHolder.checkBox
					.setOnCheckedChangeListener(new MultiSelectListener(position));
		} else {
			viewHolder.checkBox
					.setOnCheckedChangeListener(new SingleSelectListener(position));
		}

		// The listener was attached just above, so restoring the state here also reaches it
		// whenever the box's state changes.
		if (selectedItems.contains(items.get(position))) {
			viewHolder.checkBox.setChecked(true);
		} else {
			viewHolder.checkBox.setChecked(false);
		}
		return convertView;
	}

	static class ViewHolder {
		CircleImageView avatar;
		TextView nameText;
		CheckBox checkBox;
		ImageView vipIcon;
	}

	/**
	 * Accounts come out in selection order, one per selected map.
	 */
	public List<String> getSelectedAccounts() {
		List<String> accounts = new ArrayList<String>();
		for (int i = 0; i < selectedItems.size(); i++) {
			accounts.add(selectedItems.get(i).get(accountKey).toString());
		}
		return accounts;
	}

	public void selectAll() {
		// Items already selected are skipped, so an earlier pick appears only once in
		// getSelectedAccounts.
		for (Map item : items) {
			if (!selectedItems.contains(item)) {
				selectedItems.add(item);
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Empties the shared list and redraws, so every box shows unchecked.
	 */
	public  void clearSelection(){
		selectedItems.clear();
		notifyDataSetChanged();
	}

	// 单选
	class SingleSelectListener implements CompoundButton.OnCheckedChangeListener {
		int position;

		SingleSelectListener(int pos) {
			this.position = pos;

		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Single select keeps at most one entry: checking a row clears the list and then adds
			// that row.
			if (isChecked) {
				selectedItems.clear();
				selectedItems.add(items.get(position));
				buttonView.setChecked(true);
			} else {
				// The list is cleared only when this row was the selected one, so unchecking
				// another row leaves the current pick intact.
				if (selectedItems.contains(items.get(position))) {
					selectedItems.clear();
				}
				buttonView.setChecked(false);
			}
			notifyDataSetChanged();
		}
	}

	// 多选
	class MultiSelectListener implements CompoundButton.OnCheckedChangeListener {
		int position;

		MultiSelectListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Adds each friend at most once and removes it on uncheck; no redraw is requested
			// here.
			if (isChecked) {
				if (!selectedItems.contains(items.get(position))) {
					selectedItems.add(items.get(position));
				}
			} else {
				selectedItems.remove(items.get(position));
			}
		}
	}

}
