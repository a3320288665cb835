/*
 * Feeds a list view with reply rows for a timeline post, where each row is a Map and a null entry
 * stands for a load-more footer. getView picks the footer or a reply layout, reusing a ViewHolder
 * through the view tag. It then fills the name, avatar, VIP badge, time and thumbnail. Display
 * names and VIP levels come first from the friend list loaded in the constructor and otherwise
 * from JSON detail strings stored in the row. The nested listeners open a friend or stranger
 * profile, or a group page, and pass the load-more tap to an outside listener.
 */
package at.obvenor.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LMyViewClass.LXListView;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.Ufrend.UStrangerInfoActivity;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.Ufrend.EmotionLoader;
import at.obvenor.Ufrend.VipBadgeUtils;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.EmojiItem;
import at.obvenor.Ufrend.ExpressionHelper;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReplyAdapter extends BaseAdapter{

	private LXListView listView;
	private Context context;
	/**
	 * One Map per row, keyed by fields such as type, fromUser, toUser, content, datetime and
	 * picture_name; a null element marks the footer row.
	 */
	private List<Map> dataList = new ArrayList<Map>();
	private OnLoadMoreListener loadMoreListener;
	/**
	 * Compared against clicked names to choose between the friend and stranger profile pages, and
	 * sent as scanUser when a group is opened.
	 */
	private String currentUser = "";
	private int selfVipLevel = 0;
	/**
	 * Emotion items and the alternation pattern built from their texts are both handed to
	 * ExpressionHelper each time a comment row is bound.
	 */
	private List<EmojiItem> nameFilters = new ArrayList<EmojiItem>();
	private String nameFilterRegex = "";
	private boolean enabled = false;

	/**
	 * Attached only to footer rows, and hands the footer's load_more_tv text view to the
	 * registered listener so the listener can update it.
	 */
	class LoadMoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v.findViewById(R.id.load_more_tv);
			if (loadMoreListener != null)
				loadMoreListener.onLoadMore(tv);
		}
	}
	
	/**
	 * The friend list is loaded once here and is not refreshed later, so remarks and VIP levels
	 * reflect the friends at construction time.
	 */
	public ReplyAdapter(LXListView listView, Context context, List<Map> dataList, String username) {
		this.listView = listView;
		this.context = context;
		this.dataList = dataList;
		this.currentUser = username;
		this.selfVipLevel = ImageUtils.getScreenHeight(context);
		friendManager = new FriendDbHelper(context);
		
		friendList = friendManager.getFriends(username);
		// Appending the user's own record lets remark and VIP lookups for the current user go
		// through the same friend-list path as for friends.
		friendList.add(friendManager.getSelfInfo());
		nameFilters = EmotionLoader.loadEmotions(context);
		// build an alternation pattern of escaped emotion codes
		for (EmojiItem item : nameFilters) {
			// Brackets are escaped for the regex, so an item text "[smile]" adds "\[smile\]|" to
			// the pattern.
			nameFilterRegex += item.getText().replace("[", "\\[").replace("]", "\\]") + "|";
		}
	}

	class ViewHolder {
		CircleImageView avatar;
		TextView  contentText;
		ImageView likeIcon;
		TextView timeText;
		ImageView firstImage;
		ImageView  vipIcon;
	}

	/**
	 * Counts footer null entries too, since each one is rendered as a row.
	 */
	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Routes by friendship: a name with no friend record that isn't the current user opens the
	 * stranger page with a timeline origin flag, and anyone else, the user included, opens the
	 * friend info page.
	 */
	class ProfileClickListener implements View.OnClickListener {
		String userName = "";

		public ProfileClickListener(String userName) {
			this.userName = userName;
		}

		@Override
		public void onClick(View v) {
			if (friendManager.getFriendCount(userName) == 0 && !userName.equals(currentUser)) {
				Intent intent = new Intent(context, UStrangerInfoActivity.class);
				intent.putExtra("account", userName);
				intent.putExtra("request_from",
						"request_from_timeline");
				MyApplication.getActivity().startActivity(intent);
			} else {
				Intent intent = new Intent(context, UFriendInfoActivity.class);
				intent.putExtra("userName", userName);
				MyApplication.getActivity().startActivity(intent);
			}
		}
	}
	
	/**
	 * Makes a name inside the reply text tappable with the same friend-or-stranger routing as
	 * ProfileClickListener, drawn in the link colour without an underline.
	 */
	class UserNameSpan extends ClickableSpan {
		String userName = "";

		UserNameSpan(String userName) {
			this.userName = userName;
		}

		@Override
		public void onClick(View v) {
			if (friendManager.getFriendCount(userName) == 0 && !userName.equals(currentUser)) {
				Intent intent = new Intent(context, UStrangerInfoActivity.class);
				intent.putExtra("account", userName);
				intent.putExtra("request_from",
						"request_from_timeline");
				MyApplication.getActivity().startActivity(intent);
			} else {
				Intent intent = new Intent(context, UFriendInfoActivity.class);
				intent.putExtra("userName", userName);
				MyApplication.getActivity().startActivity(intent);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(Color.rgb(91, 106, 146));
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Created in the constructor and shared by getView and the click listeners for friend counts,
	 * remarks and VIP lookups.
	 */
	FriendDbHelper friendManager;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h = null;

		// Footer rows are inflated anew each time and get no ViewHolder tag.
		if ( dataList.get(position) == null ) {
			convertView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
			convertView.setOnClickListener(new LoadMoreClickListener());
		} else {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.reply_message_row, null);

				h = new ViewHolder();
				h.avatar = (CircleImageView) convertView.findViewById(R.id.head_iv);
				h.contentText = (TextView) convertView.findViewById(R.id.reply_content_tv);
				h.likeIcon = (ImageView) convertView.findViewById(R.id.zan_iv);
				h.timeText = (TextView) convertView.findViewById(R.id.reply_time_tv);
				h.firstImage = (ImageView) convertView.findViewById(R.id.reply_first_image_iv);
				h.vipIcon = (ImageView) convertView.findViewById(R.id.iv_vip);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
				// A recycled view with no tag is a footer view, so it can't be reused as a reply
				// row and a fresh reply layout is inflated instead.
				if ( h == null ) {
					convertView = LayoutInflater.from(context).inflate(R.layout.reply_message_row, null);

					h = new ViewHolder();
					h.avatar = (CircleImageView) convertView.findViewById(R.id.head_iv);
					h.contentText = (TextView) convertView.findViewById(R.id.reply_content_tv);
					h.likeIcon = (ImageView) convertView.findViewById(R.id.zan_iv);
					h.timeText = (TextView) convertView.findViewById(R.id.reply_time_tv);
					h.firstImage = (ImageView) convertView.findViewById(R.id.reply_first_image_iv);
					h.vipIcon = (ImageView) convertView.findViewById(R.id.iv_vip);
					convertView.setTag(h);
				}
			}
			
			String userName;
			String type = dataList.get(position).get("type").toString();
			// Comment rows take their author from fromUser and show the full reply text; any other
			// type is treated as a like, which shows only the liker's name and the like icon.
			if (type.equals("comment") || type.equals("type_comment")) {
				userName = dataList.get(position).get("fromUser").toString();
				bindContent(h, position);
				h.likeIcon.setVisibility(View.GONE);
			} else {
				userName = dataList.get(position).get("username").toString();
				String name = resolveDisplayName(userName, position, true);
				
				h.contentText.setText(name + ":");
				h.contentText.setTextColor(Color.rgb(91, 106, 146));
				h.contentText.setOnClickListener(new ProfileClickListener(userName));
				// Both branches reset the layout params because recycled views may carry the other
				// branch's settings: likes wrap the name, while comments use full width.
				RelativeLayout.LayoutParams linp = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				h.contentText.setLayoutParams(linp);
				h.likeIcon.setVisibility(View.VISIBLE);
				applyVipLevel(userName, h, position);
			}
			
			// 设置头像
			new FriendAvatarLoader(context, h.avatar, userName).load();
			// Tapping the avatar opens the profile of the same user whose avatar was loaded.
			h.avatar.setOnClickListener(new ProfileClickListener(userName));

			String timeString = formatDateTime(dataList.get(position));
			h.timeText.setText(timeString);
			
			// Without a picture name the thumbnail gets a grey colour, so a recycled view doesn't
			// keep an earlier row's image.
			Object pictureName = dataList.get(position).get("picture_name");
			if (pictureName != null) {
				String smallPicName = pictureName.toString();
				ImageLoader2.getInstance(context).display(h.firstImage, smallPicName, R.drawable.camera_default, 200, 200);
			} else {
				h.firstImage.setImageResource(R.color.item_pressed_gray);
			}

			// The listener captures the position, so a tap reads that row's group fields from
			// dataList at click time.
			convertView.setOnClickListener(new GroupClickListener(position));
		}

		return convertView;
	}
	
	List<Map> friendList = new ArrayList<Map>();
	/**
	 * Uses the friend list's VIP level first and only then vipLevel from the row's userDetail
	 * JSON; if that parse fails, null reaches setSmallVipIcon.
	 */
	private void applyVipLevel(String userName, ViewHolder h, int position) {
		String vipLevel = friendManager.getVipFromList(userName, friendList);
		if (vipLevel == null) {
			try {
				String userDetail = dataList.get(position).get("userDetail").toString();
				Gson gson = new Gson();
				Map userDetailMap = gson.fromJson(userDetail, Map.class);
				vipLevel = userDetailMap.get("vipLevel").toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		VipBadgeUtils.setSmallVipIcon(h.vipIcon, vipLevel);
	}
	
	/**
	 * Uses the remark when it differs from the account name, and otherwise the nickName from
	 * userDetail (self true) or fromUserDetail (self false). An empty nickname or any exception
	 * leaves the account name unchanged.
	 */
	private String resolveDisplayName(String userName, int position, boolean self) {
		try {
			String remark = friendManager.getRemarkFromList(userName, friendList);
			if (remark.equals(userName)) {
				String userDetail = "";
				if (self)
					userDetail = dataList.get(position).get("userDetail").toString();
				else
					userDetail = dataList.get(position).get("fromUserDetail").toString();
				Gson gson = new Gson();
				Map userDetailMap = gson.fromJson(userDetail, Map.class);
				String nickName = userDetailMap.get("nickName").toString();
				if (!nickName.equals(""))
					userName = nickName;
			} else
				userName = remark;
		} catch (Exception e) {}

		return userName;
	}
	
	/**
	 * Same order as resolveDisplayName but reads toUserDetail, and on any exception falls back to
	 * the raw account name.
	 */
	private String resolveToUserName(String toUserName, int position) {
		String remark = "";
		try {
			remark = friendManager.getRemarkFromList(toUserName, friendList);
			if (remark.equals(toUserName)) {
				String userDetail = dataList.get(position).get("toUserDetail").toString();
				Gson gson = new Gson();
				Map userDetailMap = gson.fromJson(userDetail, Map.class);
				String nickName = userDetailMap.get("nickName").toString();
				if (!nickName.equals(""))
					remark = nickName;
				else
					remark = toUserName;
			}
		} catch (Exception e) {
			remark = toUserName;
		}
		return remark;
	}
	
	/**
	 * Builds "from回复to:content", or "from:content" when there is no distinct target, with a
	 * clickable span on each name. Emotion codes are then turned into images, and the text is set
	 * in dark grey at full width.
	 */
	private void bindContent(ViewHolder h, int position) {
		String fromUser = dataList.get(position).get("fromUser").toString();
		String toUser = dataList.get(position).get("toUser").toString();
		String fromUserName = resolveDisplayName(fromUser, position, false);
		String toUserName = "";
		applyFromVipLevel(fromUser, h, position);
        if (toUser.equals(""))
        	toUserName = "";
        else
        	toUserName = resolveToUserName(toUser, position);
        
        String contentString = "";
        Object contentObj = dataList.get(position).get("content");
        if (contentObj != null) {
        	contentString = MessageCodec.urlDecode(contentObj.toString());
        }
        SpannableStringBuilder spannableStringBuilder = null;
        
        // An empty target or a reply to oneself uses the short form, so no second span is set.
        if ((!toUser.equals("")) && (!toUser.equals(fromUser))) {
	        spannableStringBuilder = new SpannableStringBuilder(
	        		fromUserName + "回复" + toUserName + ":" + contentString);
	        UserNameSpan userFromSpan = new UserNameSpan(fromUser);
	        UserNameSpan userToSpan = new UserNameSpan(toUser);
	        spannableStringBuilder.setSpan(userFromSpan, 0, fromUserName.length(),
	                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	        // The reply marker is two characters, so for "Ann" replying to "Bob" the from span
	        // covers 0 to 3 and the to span covers 5 to 8.
	        spannableStringBuilder.setSpan(
	                userToSpan,
	                fromUserName.length() + 2,
	                fromUserName.length() + 2 + toUserName.length(),
	                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    } else {
	    	spannableStringBuilder = new SpannableStringBuilder(fromUserName + ":" + contentString);
	        UserNameSpan userFromSpan = new UserNameSpan(fromUser);
	        spannableStringBuilder.setSpan(userFromSpan, 0, fromUserName.length(),
	                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    }
        // Emotions are applied after the spans are in place, using the text view's current size so
        // the images match the font.
        ExpressionHelper.applyExpressions(context, spannableStringBuilder, (int)h.contentText.getTextSize(), nameFilters, nameFilterRegex);
        h.contentText.setText(spannableStringBuilder);
        h.contentText.setTextColor(Color.rgb(51, 51, 51));
        // Without LinkMovementMethod the ClickableSpan names would not receive taps.
        h.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        h.contentText.setOnClickListener(new GroupClickListener(position));
        RelativeLayout.LayoutParams linp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        h.contentText.setLayoutParams(linp);
	}
	
	
	/**
	 * Same lookup as applyVipLevel but falls back to fromUserDetail, since a comment's badge
	 * belongs to its author.
	 */
	private void applyFromVipLevel(String fromUserName, ViewHolder h, int position) {
		String fromVipLevel = friendManager.getVipFromList(fromUserName, friendList);
		if (fromVipLevel == null) {
			try {
				String fromUserDetail = dataList.get(position).get("fromUserDetail").toString();
				Gson gson = new Gson();
				Map fromUserDetailMap = gson.fromJson(fromUserDetail, Map.class);
				fromVipLevel = fromUserDetailMap.get("vipLevel").toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		VipBadgeUtils.setSmallVipIcon(h.vipIcon, fromVipLevel);
	}
	
	/**
	 * Opens the group page for a row. A row with no group_name shows a toast. A bindadmin creator
	 * opens the bind-code view, and any other creator gets a JSON scanInfo with the current user
	 * as scanner.
	 */
	class GroupClickListener implements View.OnClickListener {
		int position = 0;

		GroupClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Object obj= dataList.get(position).get("group_name");
			String codeContent = "";
			// qr_content is optional and is passed as an empty string when absent.
			if(dataList.get(position).get("qr_content") != null){
				codeContent = dataList.get(position).get("qr_content").toString();
			}
			if(obj == null){
				ToastUtil.showToast(context, R.string.lxToast_cantFindGroup, Toast.LENGTH_SHORT);
			}else{
				String groupName =dataList.get(position).get("group_name").toString();
				String qrGroupUser = dataList.get(position).get("creator").toString();
				// A missing id yields the string "-1" in scanInfo.
				String group_id = String.valueOf(MapUtil.getInt(dataList.get(position), "id", -1));
			    Intent intent = new Intent(context, LGroupShowActivity.class);
			    if(qrGroupUser.equals("bindadmin")){
			    	intent.putExtra("lookGroupUserType", "lookGroupBindCode");
					intent.putExtra("groupName", groupName);		
					intent.putExtra("creator", qrGroupUser);
			    }else{
			    	JSONObject scanInfo =  new JSONObject();
					try {
						scanInfo.put("groupName", groupName);
						scanInfo.put("createUser", qrGroupUser);
						scanInfo.put("scanUser", currentUser);
						scanInfo.put("id", group_id);
					} catch (Exception e) {
					}	
					intent.putExtra("lookGroupUserType", "lookGroupUserScan");
					intent.putExtra("scanInfo", scanInfo.toString());
					intent.putExtra("codeContent", codeContent);
			    }
				context.startActivity(intent);
			}
			
		}	
	}

	/**
	 * Expects datetime to be a map whose time is a Double of epoch milliseconds. Anything else
	 * throws, and the catch then treats datetime as a "yyyy-MM-dd HH:mm:ss" string and reformats
	 * it into the same display pattern.
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatDateTime(Map timeMap) {
		String dateTimeString = "";
		try {
			if(timeMap == null)
				return dateTimeString;
			Map timeMaps = (Map) timeMap.get("datetime");
			double time = (Double) timeMaps.get("time");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
			dateTimeString = sdf.format(new Date((long) time));
		} catch (Exception e) {
			// If the string can't be parsed, the raw datetime text is returned as it is.
			dateTimeString = timeMap.get("datetime").toString();
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = sdf.parse(dateTimeString);

				SimpleDateFormat displayFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				dateTimeString = displayFormat.format(date);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

		return dateTimeString;
	}

	/**
	 * Only one listener is kept, and a later call replaces it.
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	/**
	 * Receives the footer's text view so the caller can show loading progress on it.
	 */
	public interface OnLoadMoreListener {
		public void onLoadMore(TextView tv);
	}
}
