/*
 * Adapts a list of group maps into timeline rows for a ListView. Each map carries keys such as
 * createUser, groupName, groupContext, pictureList, favours and comment. getView reuses or
 * inflates a row through a ViewHolder and fills it in this order: a header with clickable name and
 * title spans, the decoded content, the time line, a picture grid of up to six thumbnails, status
 * flags, the favour line and the comment lines. Taps either go to the host through the callback
 * interfaces installed by the setters or start activities directly via
 * MyApplication.getActivity(). The constructor loads the friend list and builds the picture slot
 * ids and the emoji pattern once, and every bind reuses them; setExpandStateHolder must be called
 * before any content text is expanded or collapsed.
 */
package at.obvenor.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LMyViewClass.ExpandableTextView;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LImageShowActivity;
import at.obvenor.Limagegroup.listener.FlagInfoListener;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.EmojiItem;
import at.obvenor.Ufrend.EmotionLoader;
import at.obvenor.Ufrend.ExpressionHelper;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.Ufrend.UStrangerInfoActivity;
import at.obvenor.Ufrend.VipBadgeUtils;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.TextWrapper;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupTimelineAdapter extends BaseAdapter {

	/**
	 * The activity held as a Context; it inflates rows, resolves strings and builds every intent.
	 */
	private Context context;
	/**
	 * Read only by PictureClickListener to cancel the transition animation; releaseActivity clears
	 * it.
	 */
	private WeakReference<Activity> activityRef;
	private ListView listView;
	/**
	 * The caller's list is kept by reference, so entries changed there show up on the next bind.
	 */
	private List<Map> groupList = new ArrayList<Map>();
	/**
	 * Display scale factor: each dp value is multiplied by it, e.g. 8 dp at density 3.0 gives 24
	 * px.
	 */
	private float density = 0.0f;
	private int screenWidth = 0;
	private String currentUser = "";
	private String currentUserName = "";
	private Gson gson = new Gson();
	private int lastPosition = 0;
	private Map extraInfo = new HashMap();
	/**
	 * The six picture slot view ids in grid order; index i is slot i for both the grid and the
	 * click rectangles.
	 */
	private List<Integer> pictureViewIds = new ArrayList<Integer>();
	private boolean showNickName = true;
	private boolean loading = false;
	/**
	 * Upper limit on how many favour names the favour line lists before it switches to the "more"
	 * text.
	 */
	private final int favourPreviewCount = 10;
	/**
	 * The comment total must exceed this for the "more comments" row to appear; the comments
	 * actually present in the list are rendered without a cap.
	 */
	private final int commentPreviewCount = 10;
	private List<EmojiItem> expressionList = new ArrayList<EmojiItem>();
	/**
	 * Regex alternation of every emoji code, each followed by a '|' separator, passed to the
	 * wrapping and emoji helpers.
	 */
	private String expressionFilter = "";

	FriendDbHelper nickResolver;
	/**
	 * Friends of currentUser plus the user's own entry, loaded once in the constructor; remark and
	 * VIP lookups read only this snapshot.
	 */
	List<Map> nameMaps = new ArrayList<Map>();

	/**
	 * The value last returned by saveExpandState; a single field shared by all rows and handed
	 * back on the next collapse.
	 */
	private int[] expandState = new int[2];
	private ZanClickCallback zanListener;
	private ExpandStateHolder expandStateHolder;
	private MoreClickCallback moreClickListener;
	private CommentClickCallback commentClickListener;
	private CommentLongClickCallback commentLongClickListener;
	private TextClickCallback textClickCallback;

	public interface ZanClickCallback {
		/**
		 * isZanAction is true from the favour button and false from the reply button;
		 * isOriginalZan is true when the group's favourFlag is not "Y".
		 */
		public void onZanClick(ImageView zanIcon, int position, boolean isZanAction, boolean isOriginalZan);
	}

	public interface ExpandStateHolder {
		/**
		 * restoreExpandState is called on collapse with the array that saveExpandState returned on
		 * the preceding expand.
		 */
		public void restoreExpandState(int[] expandState);
		public int[] saveExpandState();
	}

	public interface MoreClickCallback {
		/**
		 * Wired only when showNickName is false, which is the same mode that makes the more button
		 * visible.
		 */
		public void onMoreClick(View view, int position);
	}

	public interface CommentClickCallback {
		/**
		 * Not fired for comments written by currentUser; username is the comment's author.
		 */
		public void onCommentClick(int position, String username);
	}

	public interface CommentLongClickCallback {
		public void onCommentLongClick(View view, String groupName, String createUser,
				String commentId, String content, String fromUser, String toUser);
	}

	public interface TextClickCallback {
		/**
		 * Despite its name, this fires when the content text is long-pressed, through
		 * TextLongClickListener.
		 */
		public void onTextClick(View view, String content);
	}

	/**
	 * Density and screen width are captured before any bind because the grid and comment widths
	 * depend on them. The user's own info is appended to the friend list so that the user's remark
	 * and VIP flag also resolve.
	 */
	public GroupTimelineAdapter(Activity activity, ListView listView,
			List<Map> groupList, String currentUser, String currentUserName,
			boolean showNickName) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.context = activity;
		this.listView = listView;
		this.groupList = groupList;
		this.currentUser = currentUser;
		this.currentUserName = currentUserName;
		this.showNickName = showNickName;
		density = ImageUtils.getDensity(context);
		screenWidth = ImageUtils.getScreenWidth(context);
		initExpressionData();
		nickResolver = new FriendDbHelper(context);
		nameMaps = nickResolver.getFriends(currentUser);
		nameMaps.add(nickResolver.getSelfInfo());
	}

	/**
	 * After this, picture taps still start the viewer but skip the pending-transition override.
	 */
	public void releaseActivity() {
		activityRef.clear();
	}

	public void setLoading(boolean value) {
		this.loading = value;
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its holder in the tag, so findViewById runs only once for each
		// inflated row.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.u_timeline_list_item, null);
			holder = new ViewHolder();
			bindViews(holder, v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The header is built as an optional display name plus a space, then the create text, then
		// the title in book-title brackets. For example, remark "Ann" and group "Trip" give "Ann "
		// + create text + "《Trip》".
		StringBuilder sb = new StringBuilder();
		String createUser = groupList.get(position).get("createUser").toString();
		String displayName = "";

		VipBadgeUtils.setSmallVipIcon(holder.vipIcon,
				nickResolver.getVipFromList(createUser, nameMaps));

		if (showNickName) {
			displayName = nickResolver.getRemarkFromList(createUser, nameMaps);
			sb.append(displayName);
			sb.append(" ");
		}

		sb.append(context.getString(R.string.groupCreateText));

		new FriendAvatarLoader(context, holder.userHead, createUser).load();
		holder.userHead.setOnClickListener(new UserClickListener(createUser));

		String groupName = "《" + groupList.get(position).get("groupName").toString() + "》";
		sb.append(groupName);
		SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
		// The name span covers only the display name and not the trailing space (0..3 for "Ann");
		// when showNickName is false the name is "" and the span is empty.
		ssb.setSpan(new NickSpan(createUser), 0, displayName.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ssb.setSpan(
				new GroupDetailSpan(position, 0),
				sb.indexOf(groupName),
				sb.indexOf(groupName) + groupName.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		holder.actionText.setText(ssb);
		// The transparent highlight removes the coloured flash on a tapped span, and
		// LinkMovementMethod is what lets the ClickableSpans receive taps at all.
		holder.actionText.setHighlightColor(context.getResources().getColor(R.color.transparent));
		holder.actionText.setMovementMethod(LinkMovementMethod.getInstance());

		// The stored content is URL-encoded: '+' becomes a space and percent escapes are decoded
		// as UTF-8 before display.
		String groupContext = MapUtil.getString(groupList.get(position), "groupContext", "");

		try {
			String decodedContent = URLDecoder.decode(groupContext, "UTF-8");
			holder.content.setText(decodedContent);
			// The listeners are set again on every bind so that a recycled row reports its current
			// position and not an older one.
			holder.content.setOnExpandStateChangeListener(new ExpandStateListener(position));
			holder.content.setTextLongClickListener(new TextLongClickListener());
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			contentParams.bottomMargin = (int) (8 * density);
			holder.content.setLayoutParams(contentParams);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String publicTime = formatRelatedTime(groupList.get(position));
		holder.publicTime.setText(publicTime);

		// A missing pictureList yields an empty list, and the grid then hides all six slots.
		List pictureList = new ArrayList<String>();
		Object pictures = groupList.get(position).get("pictureList");
		if (pictures != null) {
			pictureList = (List) pictures;
		}

		// The grid runs first because it clears every slot's bitmap and visibility; the thumbnail
		// loader then fills the same slots.
		bindPictureGrid(v, pictureList.size(), pictureList, position);
		bindPictureThumbs(v, position);

		// showNickName is fixed for the whole adapter, so every row is in the same mode and the
		// button never needs hiding on recycled rows.
		if (!showNickName) {
			holder.moreButton.setVisibility(View.VISIBLE);
			holder.moreButton.setOnClickListener(new MoreClickListener(position));
		}

		// All four owner flags are hidden first, so a recycled row from an owned group does not
		// carry its flags into a row the user does not own.
		holder.publicFlag.setVisibility(View.GONE);
		holder.rightTimeFlag.setVisibility(View.GONE);
		holder.publishFlag.setVisibility(View.GONE);
		holder.permanentFlag.setVisibility(View.GONE);

		// Owner-only flags
		if (createUser.equals(currentUser)) {
			updatePublicFlag(holder.publicFlag, position);
			updateTimeSlotFlag(holder.rightTimeFlag, position);
			updatePublishFlag(holder.publishFlag, position);
			updatePermanentFlag(holder.permanentFlag, position);
		}

		updateJointFlag(holder.jointFlag, position);

		// This must run before bindZanArea, which chooses the icon margin from zanNumText's
		// visibility.
		if (!showNickName) {
			holder.zanNumText.setVisibility(View.VISIBLE);
			holder.replyNumText.setVisibility(View.VISIBLE);
		}

		// The reply button reuses the favour listener with isZanAction false, so both buttons
		// report through the same callback.
		holder.goReplyLine.setOnClickListener(new ZanClickListener(position, false, false));

		Object scanCount = groupList.get(position).get("scanCount");
		if (scanCount != null) {
			holder.scanCountText.setText(scanCount.toString());
			holder.scanCountLine.setVisibility(View.VISIBLE);
		} else {
			holder.scanCountLine.setVisibility(View.GONE);
		}

		// bindComments reads zanLine's visibility to pick its top margin, so the favour area has
		// to be bound first.
		bindZanArea(holder, position);
		bindComments(holder, position);

		// A tap anywhere else on the row opens the group detail screen with type 0.
		v.setOnClickListener(new GroupDetailClickListener(position, 0));
		v.setBackground(context.getDrawable(R.drawable.item_selector));

		return v;
	}

	private void updatePermanentFlag(ImageView imageView, int position) {
		// A missing key becomes the string "null" through String.valueOf, so only an exact "Y"
		// shows the flag.
		String permanentFlag = String.valueOf(groupList.get(position).get("permanentFlag"));
		if (permanentFlag.equals("") || !permanentFlag.equals("Y")) {
			imageView.setVisibility(View.GONE);
			return;
		}
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new FlagInfoListener(context));
	}

	private void updatePublishFlag(ImageView imageView, int position) {
		// Same rule as the permanent flag: only the exact value "Y" shows it, and a missing key
		// hides it.
		String publishFlag = String.valueOf(groupList.get(position).get("publishFlag"));
		if (publishFlag.equals("") || !publishFlag.equals("Y")) {
			imageView.setVisibility(View.GONE);
			return;
		}
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new FlagInfoListener(context));
	}

	/**
	 * Only the first entry of pictureGroupSlots is checked. The flag shows when its start or its
	 * end differs from the open-ended defaults, which are accepted with or without the ".0"
	 * fraction.
	 */
	private void updateTimeSlotFlag(ImageView imageView, int position) {
		Map timeSlot;
		String defaultStart = "2000-01-01 00:00:00.0";
		String defaultEnd = "3000-01-01 00:00:00.0";

		try {
			List pictureGroupSlots = (List) groupList.get(position).get("pictureGroupSlots");
			timeSlot = (Map) pictureGroupSlots.get(0);
			String startTime = timeSlot.get("startTimeStr").toString();
			String endTime = timeSlot.get("endTimeStr").toString();

			// The default slot spans the whole range, so no flag is shown for it
			if ((startTime.equals(defaultStart) || startTime.equals("2000-01-01 00:00:00"))
					&& (endTime.equals(defaultEnd) || endTime.equals("3000-01-01 00:00:00"))) {
				imageView.setVisibility(View.GONE);
				return;
			}

			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new FlagInfoListener(context));
		} catch (Exception e) {
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Precedence is the local remark, then the comment's fromNick or toNick field, then the raw
	 * user name. A remark equal to the user name counts as no remark. For example, a stranger "u1"
	 * with fromNick "Bob" shows "Bob", and with an empty or missing fromNick shows "u1".
	 */
	private String resolveNickName(List<Map> items, int index, String userName, boolean isFromUser) {
		String remark = nickResolver.getRemarkFromList(userName, nameMaps);
		if (remark.equals(userName)) {
			String nick = "";
			if (isFromUser) {
				Object obj = items.get(index).get("fromNick");
				if (obj != null) {
					nick = obj.toString();
				}
			} else {
				Object obj = items.get(index).get("toNick");
				if (obj != null) {
					nick = obj.toString();
				}
			}
			if (!nick.equals("")) {
				return nick;
			}
			return userName;
		}
		return remark;
	}

	/**
	 * Same precedence as resolveNickName, but reads the entry's "nickname" key; any failure, such
	 * as a missing nickname, falls back to the raw user name.
	 */
	private String resolveUserName(List<Map> items, int index, String userName) {
		try {
			String remark = nickResolver.getRemarkFromList(userName, nameMaps);
			if (!remark.equals(userName)) {
				return remark;
			}
			String nick = items.get(index).get("nickname").toString();
			if (!nick.equals("")) {
				return nick;
			}
			return userName;
		} catch (Exception e) {
			return userName;
		}
	}

	private void updateJointFlag(ImageView imageView, int position) {
		// The flag is reset first because, unlike the owner flags, getView does not hide this one
		// before calling.
		imageView.setVisibility(View.GONE);
		Object jointPublish = groupList.get(position).get("jointPublish");
		if (jointPublish != null && jointPublish.toString().equals("Y")) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new FlagInfoListener(context));
		}
	}

	/**
	 * Shown when the group is marked "N", i.e. not public. This method never hides the flag; it
	 * relies on getView having hidden it just before.
	 */
	private void updatePublicFlag(ImageView imageView, int position) {
		Object publicFlag = groupList.get(position).get("publicFlag");
		if (publicFlag != null && publicFlag.toString().equals("N")) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new FlagInfoListener(context));
		}
	}

	/**
	 * Maps the ids of the u_timeline_list_item layout into the holder; called once for each
	 * inflated row.
	 */
	private void bindViews(ViewHolder holder, View view) {
		holder.userHead = (CircleImageView) view.findViewById(R.id.userHead_iv);
		holder.userName = (TextView) view.findViewById(R.id.userName_tv);
		holder.actionText = (TextView) view.findViewById(R.id.action_tv);
		holder.content = (ExpandableTextView) view.findViewById(R.id.groupContent_tv);
		holder.publicTime = (TextView) view.findViewById(R.id.publicTime_tv);
		holder.picGroup = (RelativeLayout) view.findViewById(R.id.groupPicM_rl);
		holder.moreButton = (ImageView) view.findViewById(R.id.more_iv);
		holder.publicFlag = (ImageView) view.findViewById(R.id.public_flag_iv);
		holder.jointFlag = (ImageView) view.findViewById(R.id.joint_flag_iv);
		holder.rightTimeFlag = (ImageView) view.findViewById(R.id.rightTime_flag_iv);
		holder.publishFlag = (ImageView) view.findViewById(R.id.publish_flag_iv);
		holder.permanentFlag = (ImageView) view.findViewById(R.id.permanent_flag_iv);
		holder.vipIcon = (ImageView) view.findViewById(R.id.iv_vip);
		holder.scanCountLine = (LinearLayout) view.findViewById(R.id.scan_count_line);
		holder.scanCountText = (TextView) view.findViewById(R.id.scan_count_tv);
		holder.goZanLine = (LinearLayout) view.findViewById(R.id.go_zan_line);
		holder.zanNumText = (TextView) view.findViewById(R.id.zan_num_tv);
		holder.goReplyLine = (LinearLayout) view.findViewById(R.id.go_reply_line);
		holder.replyNumText = (TextView) view.findViewById(R.id.reply_num_tv);
		holder.zanUserText = (TextView) view.findViewById(R.id.zan_user_tv);
		holder.zanLine = (LinearLayout) view.findViewById(R.id.zan_line);
		holder.replyLine = (LinearLayout) view.findViewById(R.id.reply_line);
		holder.replyText1 = (TextView) view.findViewById(R.id.reply_tv_1);
		holder.zanIcon = (ImageView) view.findViewById(R.id.zan_iv);
	}

	private void bindZanArea(ViewHolder holder, int position) {
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// The visible count sits right after the icon with a 2 dp gap; without it, the icon keeps
		// a 20 dp gap. The count starts at 0 and is overwritten only when the favour list is
		// non-empty.
		if (holder.zanNumText.getVisibility() == View.VISIBLE) {
			iconParams.rightMargin = (int) (2 * density);
			holder.zanNumText.setText(String.valueOf(0));
		} else {
			iconParams.rightMargin = (int) (20 * density);
		}

		holder.zanIcon.setLayoutParams(iconParams);

		List<String> favourUsers = new ArrayList<String>();
		// The favour line is hidden first, so a missing favours key leaves it hidden on recycled
		// rows as well.
		holder.zanLine.setVisibility(View.GONE);
		Object favours = groupList.get(position).get("favours");
		int favourCount = MapUtil.getInt(groupList.get(position), "favoursCount", 0);

		if (favours != null) {
			List<Map> favourList = (List) favours;
			SpannableStringBuilder zanText = buildFavourText(favourList, position);

			ExpressionHelper.applyExpressions(
					context,
					zanText,
					(int) holder.zanUserText.getTextSize(),
					expressionList,
					expressionFilter);

			if (favourList.size() <= 0) {
				holder.zanLine.setVisibility(View.GONE);
			} else {
				holder.zanUserText.setText(zanText);
				holder.zanUserText.setMovementMethod(LinkMovementMethod.getInstance());
				holder.zanLine.setVisibility(View.VISIBLE);
				holder.zanNumText.setText(String.valueOf(favourCount));
			}
		}

		// A missing flag defaults to "N", which shows the start icon and reports isOriginalZan
		// true; "Y" shows the end icon and reports false.
		String favourFlag = MapUtil.getString(groupList.get(position), "favourFlag", "N");
		if (favourFlag.equals("Y")) {
			holder.zanIcon.setImageResource(R.drawable.ic_zan_end);
			holder.goZanLine.setOnClickListener(new ZanClickListener(position, true, false));
		} else {
			holder.zanIcon.setImageResource(R.drawable.ic_zan_start);
			holder.goZanLine.setOnClickListener(new ZanClickListener(position, true, true));
		}
	}

	/**
	 * Names are listed up to min(10, favoursCount), the count taken from the map and not from the
	 * list. For example, a count of 3 with A, B and C gives "A、B、C", since no separator follows
	 * the last name. A count of 12 lists ten names, puts moreZanUsers after the tenth and appends
	 * the "12" summary text, which becomes a FavourSpan.
	 */
	private SpannableStringBuilder buildFavourText(List<Map> favours, int groupIndex) {
		if (favours == null) {
			return new SpannableStringBuilder();
		}

		Map groupItem = groupList.get(groupIndex);
		int favourCount = MapUtil.getInt(groupItem, "favoursCount", 0);
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < Math.min(favourPreviewCount, favourCount); i++) {
			Map userMap = favours.get(i);
			String userName = resolveUserName(favours, i, userMap.get("userName").toString());
			sb.append(userName);

			if (i == favourPreviewCount - 1 && favourCount > favourPreviewCount) {
				sb.append(context.getString(R.string.moreZanUsers));
			} else if (i != favourCount - 1) {
				sb.append("、");
			}
		}

		String moreText = context.getString(R.string.butZanCountPre)
				+ favourCount
				+ context.getString(R.string.butZanCountAft);

		if (favourCount > favourPreviewCount) {
			sb.append(moreText);
		}

		SpannableStringBuilder ssb = new SpannableStringBuilder(sb);

		// Search each name after the previous one so repeated names get their own span
		int searchFrom = 0;
		// Names are resolved exactly as in the first loop, so each searched string has the same
		// text and length as the one appended.
		for (int i = 0; i < Math.min(favourPreviewCount, favourCount); i++) {
			Map userMap = favours.get(i);
			String userName = userMap.get("userName").toString();
			String resolvedName = resolveUserName(favours, i, userName);
			ClickableSpan span = new NickSpan(userName);
			int start = sb.indexOf(resolvedName, searchFrom);
			int end = start + resolvedName.length();
			searchFrom = end;
			ssb.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		if (favourCount > favourPreviewCount) {
			ClickableSpan span = new FavourSpan(groupIndex);
			int start = sb.indexOf(moreText);
			int end = start + moreText.length();
			ssb.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		return ssb;
	}

	private void bindComments(ViewHolder holder, int position) {
		// Comment views are rebuilt on every bind, so old ones from a recycled row are removed
		// first.
		holder.replyLine.removeAllViews();
		String createUser = groupList.get(position).get("createUser").toString();
		String groupName = groupList.get(position).get("groupName").toString();
		List<Map> comments = (List) groupList.get(position).get("comment");
		int commentCount = MapUtil.getInt(groupList.get(position), "commentCount", 0);

		if (comments == null) {
			holder.replyNumText.setText(String.valueOf(0));
			holder.replyLine.setVisibility(View.GONE);
			return;
		}

		if (comments.size() == 0) {
			holder.replyNumText.setText(String.valueOf(0));
			holder.replyLine.setVisibility(View.GONE);
			return;
		}

		// The loop stops at the first comment lacking fromUser or toUser, and none of the later
		// comments are shown.
		for (int i = 0; i < comments.size(); i++) {
			Map comment = comments.get(i);
			String fromUser = (String) comment.get("fromUser");
			String toUser = (String) comment.get("toUser");

			if (fromUser == null || toUser == null) {
				break;
			}

			String fromNick = resolveNickName(comments, i, fromUser, true);
			String toNick = resolveNickName(comments, i, toUser, false);
			String content = MessageCodec.urlDecode((String) comment.get("content"));
			String commentId = (String) comment.get("id");

			TextView textView = new TextView(context);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Usable text width is the screen minus 90 dp of row insets and 4 dp more: at 1080 px
			// and density 3.0 that is 1080 − 270 − 12 = 798 px.
			int textWidth = (int) (screenWidth - density * (62 + 16 + 12) - density * 4);
			textParams.width = textWidth;
			textView.setLayoutParams(textParams);
			textView.setTextColor(Color.rgb(102, 102, 102));
			textView.setTextSize(14);

			SpannableStringBuilder finalText;

			// With no target, or a reply to oneself, the line is "from:content" with one name
			// span; otherwise both names get spans.
			if (toUser.equals("") || toUser.equals(fromUser)) {
				String replyText = fromNick + ":" + content;
				SpannableStringBuilder ssb = new SpannableStringBuilder(replyText);
				SpannableStringBuilder wrappedText =
						TextWrapper.wrapText(
								textWidth,
								textView.getPaint(),
								ssb,
								(int) textView.getTextSize(),
								expressionFilter);

				ClickableSpan fromSpan = new NickSpan(fromUser);
				wrappedText.setSpan(fromSpan, 0, fromNick.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				finalText = wrappedText;
			} else {
				String replyText = fromNick + "回复" + toNick + ":" + content;
				SpannableStringBuilder ssb = new SpannableStringBuilder(replyText);
				SpannableStringBuilder wrappedText =
						TextWrapper.wrapText(
								textWidth,
								textView.getPaint(),
								ssb,
								(int) textView.getTextSize(),
								expressionFilter);

				ClickableSpan fromSpan = new NickSpan(fromUser);
				ClickableSpan toSpan = new NickSpan(toUser);
				wrappedText.setSpan(fromSpan, 0, fromNick.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				// Skip the two-character reply word between both names
				wrappedText.setSpan(
						toSpan,
						fromNick.length() + 2,
						fromNick.length() + 2 + toNick.length(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				finalText = wrappedText;
			}

			// Emoji codes are replaced after the name spans are set, on the wrapped text that is
			// finally displayed.
			ExpressionHelper.applyExpressions(
					context,
					finalText,
					(int) textView.getTextSize(),
					expressionList,
					expressionFilter);

			int verticalPadding = (int) (2 * density);
			textView.setPadding(0, verticalPadding, 0, verticalPadding);
			textView.setText(finalText);
			textView.setBackgroundResource(R.drawable.item_selector);
			textView.setMovementMethod(TextLinkMovementMethod.create());

			// Per-iteration copies, so each comment view's listeners carry its own comment and
			// users.
			final String commentText = content;
			final String createUserRef = createUser;
			final String toUserRef = toUser;
			final String fromUserRef = fromUser;

			textView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (commentLongClickListener != null) {
						commentLongClickListener.onCommentLongClick(
								v,
								groupName,
								createUserRef,
								commentId,
								commentText,
								fromUserRef,
								toUserRef);
					}
					// Returning true consumes the long press, so the click listener below does
					// not also run when the finger lifts.
					return true;
				}
			});

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping one's own comment does nothing; other comments ask the host to reply
					// to their author.
					if (fromUser.equals(currentUser)) {
						return;
					}
					if (commentClickListener != null) {
						commentClickListener.onCommentClick(position, fromUser);
					}
				}
			});

			holder.replyLine.addView(textView);
		}

		// The extra row shows the total from commentCount and opens the detail screen with type 1.
		if (commentCount > commentPreviewCount) {
			TextView moreCommentsText = new TextView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.width = (int) (screenWidth - density * (62 + 16 + 12) - density * 4);
			moreCommentsText.setLayoutParams(params);
			moreCommentsText.setTextColor(Color.rgb(91, 106, 146));
			moreCommentsText.setTextSize(14);

			String moreText = context.getString(R.string.moreScanComment)
					+ commentCount
					+ context.getString(R.string.moreCountComment);
			moreCommentsText.setText(moreText);
			moreCommentsText.setOnClickListener(new GroupDetailClickListener(position, 1));
			holder.replyLine.addView(moreCommentsText);
		}

		LinearLayout.LayoutParams replyLineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// With no favour line the comments get 7 dp of space; otherwise −3 dp pulls them up
		// against the favour line.
		if (holder.zanLine.getVisibility() == View.GONE) {
			replyLineParams.topMargin = (int) (7 * density);
		} else {
			replyLineParams.topMargin = (int) (-3 * density);
		}

		// The counter shows commentCount from the map, which can exceed the number of lines
		// rendered.
		holder.replyNumText.setText(String.valueOf(commentCount));
		replyLineParams.bottomMargin = (int) (8 * density);
		holder.replyLine.setLayoutParams(replyLineParams);
		holder.replyLine.setVisibility(View.VISIBLE);
	}

	private void bindPictureThumbs(View view, int position) {
		// The entries are copied into a fresh ArrayList because the viewer intent needs one for
		// putStringArrayListExtra.
		ArrayList pictureList = new ArrayList<String>();
		Object pictures = groupList.get(position).get("pictureList");
		if (pictures != null) pictureList.addAll((List) pictures);

		String groupName = groupList.get(position).get("groupName").toString();
		String createUser = groupList.get(position).get("createUser").toString();
		// Only the first six pictures get thumbnails; for example, with 9 pictures slots 0–5 load
		// while each listener still gets all 9 entries.
		int displayCount = pictureList.size() < 7 ? pictureList.size() : 6;

		for (int i = 0; i < displayCount; i++) {
			ImageView imageView = (ImageView) view.findViewById(pictureViewIds.get(i));
			String url = (String) pictureList.get(i);
			ImageLoader2.getInstance(context).display(imageView, url, R.drawable.camera_default, 200, 200);
			imageView.setOnClickListener(new PictureClickListener(i, pictureList, groupName, createUser));
		}
	}

	private void bindPictureGrid(View view, int pictureCount, List<String> pictureList, int position) {
		// Counts up to 6 are shown as they are, and anything larger is capped at 6.
		int displayCount = pictureCount < 7 ? pictureCount : 6;

		try {
			// All six slots are cleared and hidden first, so a recycled row with more pictures
			// does not keep stale thumbnails.
			for (int i = 0; i < 6; i++) {
				ImageView imageView = (ImageView) view.findViewById(pictureViewIds.get(i));
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.GONE);
			}

			RelativeLayout maskLayout = (RelativeLayout) view.findViewById(R.id.mask_rl);
			maskLayout.setVisibility(View.GONE);

			// Each cell is a third of the same usable width as the comments, e.g. 798 / 3 = 266 px
			// at 1080 px and density 3.0.
			int gridItemSize = (int) (
					(screenWidth - density * (62 + 16 + 12) - density * 4) / 3);

			for (int i = 0; i < displayCount; i++) {
				ImageView imageView = (ImageView) view.findViewById(pictureViewIds.get(i));
				imageView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				params.width = gridItemSize;
				params.height = gridItemSize;
				imageView.setLayoutParams(params);
			}

			// Sixth cell is covered by a mask showing how many pictures are hidden
			if (pictureCount > 6) {
				maskLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams maskParams = (RelativeLayout.LayoutParams) maskLayout.getLayoutParams();
				maskParams.width = gridItemSize;
				maskParams.height = gridItemSize;
				maskLayout.setLayoutParams(maskParams);
				maskLayout.setOnClickListener(new GroupDetailClickListener(position, 0));

				TextView restPicNum = (TextView) view.findViewById(R.id.restPicNum_tv);
				// Shows the hidden remainder, e.g. "+3" for 9 pictures; tapping the mask opens the
				// detail screen, not the viewer.
				restPicNum.setText("+" + String.valueOf(pictureCount - 6));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * View references found once for each inflated row and kept in the row's tag for reuse.
	 */
	static class ViewHolder {
		CircleImageView userHead;
		TextView userName;
		TextView actionText;
		ExpandableTextView content;
		TextView publicTime;
		RelativeLayout picGroup;
		ImageView moreButton;
		ImageView publicFlag;
		ImageView jointFlag;
		ImageView rightTimeFlag;
		ImageView publishFlag;
		ImageView permanentFlag;
		ImageView vipIcon;
		LinearLayout scanCountLine;
		TextView scanCountText;
		LinearLayout goZanLine;
		TextView zanNumText;
		LinearLayout goReplyLine;
		TextView replyNumText;
		TextView zanUserText;
		LinearLayout zanLine;
		LinearLayout replyLine;
		TextView replyText1;
		ImageView zanIcon;
	}

	class PictureClickListener implements View.OnClickListener {
		private String groupTitle = "";
		private String createUser = "";
		private int position = 0;
		ArrayList<String> pictureList;

		PictureClickListener(int pos, ArrayList<String> pictures, String groupTitle, String createUser) {
			this.position = pos;
			this.pictureList = pictures;
			this.groupTitle = groupTitle;
			this.createUser = createUser;
		}

		@Override
		public void onClick(View view) {
			// The rectangles are looked up in the tapped image's parent, so all six slots must
			// share that parent.
			View rowView = (View) view.getParent();
			int endPos = pictureList.size() - 1;
			List<String> rectList = new ArrayList<String>();

			// Pictures past the sixth have no slot and all report the sixth slot's rectangle: 9
			// pictures give rectangles for slots 0–5 and then slot 5 three more times.
			for (int i = 0; i <= endPos; i++) {
				View targetView = rowView.findViewById(pictureViewIds.get(Math.min(i, 5)));
				Rect rect = LImageShowActivity.getViewRect(targetView);
				Gson rectGson = new Gson();
				rectList.add(rectGson.toJson(rect));
			}

			Intent intent = new Intent(context, LImageShowActivity.class);
			intent.putExtra("ImageShowType", "Group");

			// Very large lists are stored instead of passed in the intent
			if (pictureList.size() > 2000) {
				// In this branch no dataList extra is sent; the list goes through AppPrefs
				// instead.
				AppPrefs.saveCloudFilePast(context, pictureList);
			} else {
				intent.putStringArrayListExtra("dataList", pictureList);
			}

			intent.putExtra("position", position);
			intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) rectList);
			intent.putExtra("startPos", 0);
			intent.putExtra("endPos", endPos);
			intent.putExtra("groupTitle", groupTitle);
			intent.putExtra("createUser", createUser);
			context.startActivity(intent);

			// Passing 0, 0 cancels the default activity transition; it is skipped once the weak
			// reference has been cleared.
			Activity activity = activityRef.get();
			if (activity != null) {
				activity.overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * The type is forwarded as goGroupType: 0 for the row and the picture mask, 1 for the "more
	 * comments" row.
	 */
	class GroupDetailClickListener implements View.OnClickListener {
		private int position = 0;
		private int type = 0;

		GroupDetailClickListener(int pos, int viewType) {
			this.position = pos;
			this.type = viewType;
		}

		@Override
		public void onClick(View view) {
			openGroupDetail(position, type);
		}
	}

	class MoreClickListener implements View.OnClickListener {
		private int position = 0;

		MoreClickListener(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View view) {
			if (null != moreClickListener) {
				moreClickListener.onMoreClick(view, position);
			}
		}
	}

	class TextLongClickListener implements ExpandableTextView.OnTextLongClickListener {
		@Override
		public void onTextLongClick(View view, String content) {
			if (null != textClickCallback) {
				textClickCallback.onTextClick(view, content);
			}
		}
	}

	/**
	 * Opens the group detail screen. The type is passed on as goGroupType: 0 from the row, title
	 * or picture mask, and 1 from the "more comments" row. scanCountR is sent only when scanCount
	 * is present.
	 */
	private void openGroupDetail(int position, int type) {
		// A missing qrContent is sent as an empty codeContent.
		String createUser = groupList.get(position).get("createUser").toString();
		String codeContent = groupList.get(position).get("qrContent") != null
				? groupList.get(position).get("qrContent").toString()
				: "";

		Intent intent = new Intent(context, LGroupShowActivity.class);
		Map groupInfo = new HashMap();
		groupInfo.put("groupName", groupList.get(position).get("groupName"));
		groupInfo.put("createUser", createUser);
		groupInfo.put("scanUser", currentUser);
		groupInfo.put("publicFlag", groupList.get(position).get("publicFlag"));
		groupInfo.put("publishFlag", groupList.get(position).get("publishFlag"));
		groupInfo.put("jointPublish", groupList.get(position).get("jointPublish"));
		groupInfo.put("bindFlag", groupList.get(position).get("bindFlag"));
		groupInfo.put("pictureGroupSlots", groupList.get(position).get("pictureGroupSlots"));

		// The id is read as a Double, as Gson produces for numbers in untyped maps, and sent as an
		// integer string, e.g. 42.0 becomes "42".
		double id = (Double) groupList.get(position).get("id");
		groupInfo.put("id", String.valueOf((int) id));

		String json = gson.toJson(groupInfo);
		intent.putExtra("lookGroupUserType", "lookGroupUserTimeline");
		intent.putExtra("position", position);
		Object scanCount = groupList.get(position).get("scanCount");
		if (scanCount != null) {
			intent.putExtra("scanCountR", scanCount.toString());
		}
		intent.putExtra("scanInfo", json);
		intent.putExtra("codeContent", codeContent);
		intent.putExtra("goGroupType", type);

		try {
			// The detail screen is started for result with request code 1 from the application's
			// current activity; failures, such as no current activity, are printed and ignored.
			Activity activity = MyApplication.getActivity();
			activity.startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class ZanClickListener implements View.OnClickListener {
		private int position = 0;
		private boolean isZanAction = true;
		private boolean isOriginalZan = true;

		ZanClickListener(int position, boolean isZanAction, boolean isOriginalZan) {
			this.position = position;
			this.isZanAction = isZanAction;
			this.isOriginalZan = isOriginalZan;
		}

		@Override
		public void onClick(View view) {
			// The icon is looked up inside the clicked container, and the callback receives
			// whatever that lookup returns.
			ImageView icon = (ImageView) view.findViewById(R.id.zan_iv);
			if (null != zanListener) {
				zanListener.onZanClick(icon, position, isZanAction, isOriginalZan);
			}
		}
	}

	class ExpandStateListener implements ExpandableTextView.OnExpandStateChangeListener {
		private int position = 0;

		ExpandStateListener(int position) {
			this.position = position;
		}

		@Override
		public void onExpandStateChanged(TextView textView, boolean isExpanded) {
			if (isExpanded) {
				expandState = expandStateHolder.saveExpandState();
			} else {
				expandStateHolder.restoreExpandState(expandState);
			}
		}
	}

	/**
	 * Opens the friend info screen for any avatar, without the stranger check that NickSpan makes.
	 */
	class UserClickListener implements View.OnClickListener {
		String userName = "";

		UserClickListener(String userName) {
			this.userName = userName;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(context, UFriendInfoActivity.class);
			intent.putExtra("userName", userName);
			Activity activity = MyApplication.getActivity();
			activity.startActivity(intent);
		}
	}

	class FavourSpan extends ClickableSpan {
		private int position = 0;

		FavourSpan(int pos) {
			this.position = pos;
		}

		/**
		 * Opens the same detail screen as openGroupDetail but with goGroupType 2. Unlike
		 * openGroupDetail, it sends no publishFlag and no scanCountR.
		 */
		@Override
		public void onClick(View view) {
			String userName = groupList.get(position).get("createUser").toString();
			Intent intent = new Intent(context, LGroupShowActivity.class);
			Map groupInfo = new HashMap();
			groupInfo.put("groupName", groupList.get(position).get("groupName"));
			groupInfo.put("createUser", userName);
			groupInfo.put("scanUser", currentUser);
			groupInfo.put("publicFlag", groupList.get(position).get("publicFlag"));
			groupInfo.put("jointPublish", groupList.get(position).get("jointPublish"));
			groupInfo.put("bindFlag", groupList.get(position).get("bindFlag"));
			groupInfo.put("pictureGroupSlots", groupList.get(position).get("pictureGroupSlots"));

			double id = (Double) groupList.get(position).get("id");
			groupInfo.put("id", String.valueOf((int) id));

			String json = gson.toJson(groupInfo);
			intent.putExtra("lookGroupUserType", "lookGroupUserTimeline");
			intent.putExtra("position", position);
			intent.putExtra("goGroupType", 2);
			intent.putExtra("scanInfo", json);
			intent.putExtra("codeContent",
					MapUtil.getString(groupList.get(position), "qrContent", ""));

			try {
				Activity activity = MyApplication.getActivity();
				activity.startActivityForResult(intent, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Drawn in dark grey without an underline, so the summary reads as plain text though
			// it is tappable.
			ds.setColor(Color.rgb(51, 51, 51));
			ds.setUnderlineText(false);
		}
	}

	class GroupDetailSpan extends ClickableSpan {
		private int position = 0;
		private int type = 0;

		GroupDetailSpan(int pos, int viewType) {
			this.position = pos;
			this.type = viewType;
		}

		@Override
		public void onClick(View view) {
			openGroupDetail(position, type);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Drawn in the link blue without an underline, matching the name spans.
			ds.setColor(Color.rgb(91, 106, 146));
			ds.setUnderlineText(false);
		}
	}

	class NickSpan extends ClickableSpan {
		private String nickName = "";

		NickSpan(String nickName) {
			this.nickName = nickName;
		}

		@Override
		public void onClick(View view) {
			// A user with no friend record who is not the current user opens the stranger screen
			// with an "account" extra; everyone else opens the friend screen with "userName".
			if (nickResolver.getFriendCount(nickName) == 0 && !nickName.equals(currentUser)) {
				Intent intent = new Intent(context, UStrangerInfoActivity.class);
				intent.putExtra("account", nickName);
				intent.putExtra("request_from", "request_from_timeline");
				Activity activity = MyApplication.getActivity();
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(context, UFriendInfoActivity.class);
				intent.putExtra("userName", nickName);
				Activity activity = MyApplication.getActivity();
				activity.startActivity(intent);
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
	 * Each listener reads its callback field only when tapped, so a callback set later also
	 * applies to rows already on screen.
	 */
	public void setZanListener(ZanClickCallback listener) {
		this.zanListener = listener;
	}

	public void setExpandStateHolder(ExpandStateHolder expandStateHolder) {
		this.expandStateHolder = expandStateHolder;
	}

	public void setTextClickCallback(TextClickCallback callback) {
		this.textClickCallback = callback;
	}

	public void setMoreClickListener(MoreClickCallback listener) {
		this.moreClickListener = listener;
	}

	public void setCommentClickListener(CommentClickCallback listener) {
		this.commentClickListener = listener;
	}

	public void setCommentLongClickListener(CommentLongClickCallback listener) {
		this.commentLongClickListener = listener;
	}

	private void initExpressionData() {
		// The order here defines the slot indices that pictureViewIds.get(i) relies on in the grid
		// and the click handler.
		pictureViewIds.add(R.id.text1);
		pictureViewIds.add(R.id.text2);
		pictureViewIds.add(R.id.text3);
		pictureViewIds.add(R.id.text4);
		pictureViewIds.add(R.id.text5);
		pictureViewIds.add(R.id.text6);

		expressionList = EmotionLoader.loadEmotions(context);

		// Build a regex alternation of all emotion codes, brackets escaped
		for (EmojiItem item : expressionList) {
			// Only square brackets are escaped; for example, a code "[smile]" becomes
			// "\[smile\]|", and any other regex characters pass through unchanged.
			String text = item.getText().replace("[", "\\[").replace("]", "\\]");
			expressionFilter = expressionFilter + text + "|";
		}
	}

	static class TextLinkMovementMethod extends LinkMovementMethod {
		public static TextLinkMovementMethod create() {
			return new TextLinkMovementMethod();
		}

		// Touches that hit no link are passed on as a click on the parent
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			// The superclass handles taps on links. Only ACTION_UP is forwarded, so each unhandled
			// tap gives at most one performClick on the parent.
			boolean consumed = super.onTouchEvent(widget, buffer, event);
			if (!consumed && event.getAction() == MotionEvent.ACTION_UP) {
				ViewParent parent = widget.getParent();
				if (parent instanceof ViewGroup) {
					return ((ViewGroup) parent).performClick();
				}
			}
			return consumed;
		}
	}

	private String formatRelatedTime(Map value) {
		Gson gson = new Gson();
		// A missing datetime becomes "null" and returns the failure text. Otherwise its string
		// form is parsed as JSON, and "time" is read as epoch milliseconds and formatted in the
		// device's default time zone.
		String datetime = String.valueOf(value.get("datetime"));
		String effectiveFlag = String.valueOf(value.get("effectiveFlag"));

		if (datetime == null || datetime.equals("null")) {
			return "关联时间获取失败";
		}

		Map dateMap = gson.fromJson(datetime, Map.class);
		double timestamp = (Double) dateMap.get("time");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatted = dateFormat.format(new Date((long) timestamp));
		// Any effectiveFlag other than "Y", including a missing one, appends the expired suffix.
		String expiredText = effectiveFlag.equals("Y") ? "" : "（已过期）";
		return "关联时间：" + formatted + expiredText;
	}
}
