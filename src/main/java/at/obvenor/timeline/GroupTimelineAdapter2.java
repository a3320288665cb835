/*
 * Builds one timeline row for each entry in a list of loosely typed maps decoded from JSON, for
 * use by a ListView. getView inflates or recycles a row, then fills the title line with clickable
 * spans, the avatar, the expandable body text, the publish time, a grid of up to six pictures,
 * owner-only flags, the likes line and up to ten comments. Taps either go to the listener
 * interfaces the host sets through the setters, or start profile, image-viewer or group-detail
 * activities directly. Display names are resolved against nameList, which the constructor loads
 * once. All ExpandStateListener instances read and write the one scrollPosition field through
 * ExpandStateStore.
 */
package at.obvenor.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupTimelineAdapter2 extends BaseAdapter {

    /**
     * Holds the friends of currentUser plus the user's own info map. The constructor replaces this
     * initial list and nothing refreshes it later. Remark names and VIP badges are looked up here.
     */
    List<Map> nameList = new ArrayList();

    private Context context;
    private List<Map> groupList = new ArrayList<Map>();
    /**
     * Weak so the adapter does not keep the activity alive. After clearActivity empties it,
     * PictureClickListener skips overridePendingTransition.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Both values are read once in the constructor. Widths are derived from them as screenWidth
     * minus 94 dp of margins. For example, 1080 px at density 3 gives 1080 - 282 = 798 px.
     */
    private float density = 0;
    private int screenWidth = 0;
    private String currentUser = "";
    private String pageKey = "";
    FriendDbHelper nickHelper;

    private Gson gson = new Gson();

    /**
     * At most this many comments are rendered per row. A "total" link is added only when
     * commentCount is greater than this.
     */
    private final int maxComments = 10;
    /**
     * View IDs of the six picture slots, in display order, so index i is the slot for picture i.
     * initFriendRegex fills it.
     */
    private List<Integer> pictureIdList = new ArrayList<Integer>();
    private boolean showNickname = true;
    private boolean showExpanded = false;

    /**
     * Emotion items, and an alternation pattern built from their texts. Both are passed to
     * ExpressionHelper and TextWrapper for the likes and comment text.
     */
    private List<EmojiItem> friendList;
    private String friendRegex = "";

    /**
     * Empties the weak reference. Later picture taps still open the viewer, but without overriding
     * the transition.
     */
    public void clearActivity() {
        activityRef.clear();
    }

    public void setShowExpanded(boolean showExpanded) {
        this.showExpanded = showExpanded;
    }

    private OnZanClickListener zanListener;
    private ExpandStateStore stateStore;
    private OnMoreClickListener moreListener;
    private OnCommentLongClickListener commentLongListener;
    private OnCommentClickListener commentClickListener;
    private OnTextLongClickListener textLongListener;

    public interface OnZanClickListener {
        void onZanClick(ImageView zanIv, int position, boolean zanAction, boolean cancelZan);
    }

    public interface ExpandStateStore {
        int[] getScrollPosition();

        void saveScrollPosition(int[] position);
    }

    public interface OnMoreClickListener {
        void onMoreClick(View view, int position);
    }

    public interface OnCommentLongClickListener {
        void onCommentLongClick(View view, String groupTitle, String createUser, String id, String content, String fromUser, String toUser);
    }

    public interface OnCommentClickListener {
        void onCommentClick(int position, String fromUser);
    }

    public interface OnTextLongClickListener {
        void onTextLongClick(View view, String content);
    }

    public void setZanListener(OnZanClickListener listener) {
        this.zanListener = listener;
    }

    public void setStateStore(ExpandStateStore store) {
        this.stateStore = store;
    }

    public void setMoreListener(OnMoreClickListener listener) {
        this.moreListener = listener;
    }

    public void setCommentLongListener(OnCommentLongClickListener listener) {
        this.commentLongListener = listener;
    }

    public void setCommentClickListener(OnCommentClickListener listener) {
        this.commentClickListener = listener;
    }

    public void setTextLongListener(OnTextLongClickListener listener) {
        this.textLongListener = listener;
    }

    /**
     * The list is stored by reference, so the caller's later changes show up after
     * notifyDataSetChanged. initFriendRegex must run before any getView, because it fills the
     * picture slot IDs.
     */
    public GroupTimelineAdapter2(Activity act, List<Map> list, String currentUser, String pageKey, boolean showNickname) {
        activityRef = new WeakReference<>(act);
        context = act;
        this.groupList = list;
        this.currentUser = currentUser;
        this.pageKey = pageKey;
        this.showNickname = showNickname;
        density = ImageUtils.getDensity(context);
        screenWidth = ImageUtils.getScreenWidth(context);
        this.initFriendRegex();
        nickHelper = new FriendDbHelper(context);
        // The self-info map is appended so that the user's own remark and VIP status resolve from
        // the same list as friends.
        nameList = nickHelper.getFriends(currentUser);
        Map o = nickHelper.getSelfInfo();
        nameList.add(o);
    }

    /**
     * Besides the slot IDs, builds friendRegex by escaping the square brackets of each emotion
     * text and adding "|". Two items "[a]" and "[b]" give "\[a\]|\[b\]|".
     */
    private void initFriendRegex() {
        pictureIdList.add(R.id.text1);
        pictureIdList.add(R.id.text2);
        pictureIdList.add(R.id.text3);
        pictureIdList.add(R.id.text4);
        pictureIdList.add(R.id.text5);
        pictureIdList.add(R.id.text6);
        friendList = EmotionLoader.loadEmotions(context);
        for (EmojiItem item : friendList) {
            String regex = item.getText().replace("[", "\\[").replace("]", "\\]");
            friendRegex += regex + "|";
        }
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    /**
     * Shared by every row's ExpandStateListener: the last expand overwrites it, and any collapse
     * saves it.
     */
    private int[] scrollPosition = new int[2];

    /**
     * Every piece of row state that varies is set again on each call, because recycled rows still
     * carry the previous entry's visibility, text and listeners.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // The ViewHolder is stored in the tag, so a recycled row reuses its looked-up views
        // instead of calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.l_item_view_timeline_group, null);
            mViewHolder = new ViewHolder();

            bindViews(mViewHolder, convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        StringBuilder titleText = new StringBuilder();
        String remarkName = "";
        // "createUser" must be present; toString on a missing value throws.
        String userName = groupList.get(position).get("createUser").toString();

        VipBadgeUtils.setSmallVipIcon(mViewHolder.l, nickHelper.getVipFromList(userName, nameList));

        // With showNickname off, remarkName stays "", so the user-name span below covers zero
        // characters.
        if (showNickname) {
            remarkName = nickHelper.getRemarkFromList(userName, nameList);
            titleText.append(remarkName).append(" ");
        }

        // A value of "N" appends str_publish2 and any other value appends str_publish. A missing
        // key appends neither string.
        Object obj = groupList.get(position).get("firstPublish");
        if (obj != null) {
            String firstPublish = groupList.get(position).get("firstPublish").toString();
            if (firstPublish.equals("N")) {
                titleText.append(context.getString(R.string.str_publish2));
            } else {
                titleText.append(context.getString(R.string.str_publish));
            }
        }

        // The group span is placed at the first indexOf match of the bracketed name. Example:
        // remark "Ann" and group "Trip", with no firstPublish, give "Ann 《Trip》". The user span
        // covers 0..3 and the group span covers 4..10.
        String grounpName = "《" + groupList.get(position).get("groupName").toString() + "》";
        titleText.append(grounpName);

        SpannableStringBuilder title = new SpannableStringBuilder(titleText);
        title.setSpan(new UserNameSpan(userName), 0, remarkName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        title.setSpan(new GroupOpenSpan(position, 0), titleText.indexOf(grounpName), titleText.indexOf(grounpName) + grounpName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mViewHolder.c.setText(title);
        // A transparent highlight hides the tap highlight. LinkMovementMethod is what delivers
        // taps to the ClickableSpans.
        mViewHolder.c.setHighlightColor(context.getResources().getColor(R.color.transparent));
        mViewHolder.c.setMovementMethod(LinkMovementMethod.getInstance());

        new FriendAvatarLoader(context, mViewHolder.a, userName).load();
        mViewHolder.a.setOnClickListener(new FriendClickListener(userName));

        // A missing "groupContext" falls back to "", which is URL-decoded into an empty body.
        String groupContent = MessageCodec.urlDecode(MapUtil.getString(groupList.get(position), "groupContext", ""));
        mViewHolder.d.setText(groupContent);
        mViewHolder.d.setOnExpandStateChangeListener(new ExpandStateListener(position));
        mViewHolder.d.setTextLongClickListener(new ExpandTextLongListener());
        // Fresh layout params with an 8 dp bottom margin are set on every bind, so a recycled row
        // never keeps a changed margin.
        LinearLayout.LayoutParams greenStatuusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        greenStatuusParams.bottomMargin = (int) (8 * density);
        mViewHolder.d.setLayoutParams(greenStatuusParams);

        String publishTime = formatPublishTime(groupList.get(position));
        mViewHolder.e.setText(publishTime);

        // A missing "pictureList" leaves an empty list, so the grid hides all of its slots.
        List<String> pictureList = new ArrayList<String>();
        obj = groupList.get(position).get("pictureList");
        if (obj != null) {
            pictureList = (List<String>) obj;
        }
        // The grid must run first: it clears and hides all six slots, then sizes the visible ones
        // before setupPictures loads images into them.
        setupPictureGrid(convertView, pictureList.size(), pictureList, position);
        setupPictures(convertView, position);

        // showNickname is fixed for the adapter's lifetime, so every row takes the same branch and
        // the button never needs hiding again.
        if (!showNickname) {
            mViewHolder.g.setVisibility(View.VISIBLE);
            mViewHolder.g.setOnClickListener(new MoreClickListener(position));
        }

        // Reset on every bind. The public, time and bind flags are then evaluated only for entries
        // the current user created.
        mViewHolder.h.setVisibility(View.GONE);
        mViewHolder.j.setVisibility(View.GONE);
        mViewHolder.k.setVisibility(View.GONE);
        if (userName.equals(currentUser)) {
            updatePublicFlag(mViewHolder.h, position);
            updateTimeFlag(mViewHolder.j, position);
            updateBindFlag(mViewHolder.k, position);
        }
        // The joint flag applies to every entry, and updateJointFlag resets its own visibility.
        this.updateJointFlag(mViewHolder.i, position);

        // The reply line goes through the same callback as likes, with zanAction and cancelZan
        // both false.
        mViewHolder.o.setOnClickListener(new ZanClickListener(position, false, false));

        // setupFavours must run before setupComments, because setupComments reads the likes box's
        // visibility to choose its top margin.
        setupFavours(mViewHolder, position);
        setupComments(mViewHolder, position);

        // A tap on the row opens the group detail with type 0. The selector background gives the
        // row its pressed state.
        convertView.setOnClickListener(new ItemClickListener(position, 0));
        convertView.setBackground(context.getDrawable(R.drawable.item_selector));

        return convertView;
    }

    /**
     * String.valueOf turns a missing key into "null". In that case visibility is left as getView
     * set it (GONE). "Y" shows the flag; any other value hides it.
     */
    private void updateBindFlag(ImageView bindFlagIv, int position) {
        String bindFlag = String.valueOf(groupList.get(position).get("bindFlag"));
        if (!bindFlag.equals("null")) {
            if (bindFlag.equals("Y")) {
                bindFlagIv.setVisibility(View.VISIBLE);
                bindFlagIv.setOnClickListener(new FlagInfoListener(context));
            } else {
                bindFlagIv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads only the first slot. The flag stays hidden when both the start and the end equal their
     * fixed default strings, with or without a trailing ".0"; any other bounds show it. A missing
     * or empty slot list, a missing key or a wrong type throws and hides the flag.
     */
    private void updateTimeFlag(ImageView bindFlagIv, int position) {
        try {
            List<Map> pictureGroupSlots = (List<Map>) groupList.get(position).get("pictureGroupSlots");
            Map slot = pictureGroupSlots.get(0);

            String startTime = slot.get("startTimeStr").toString();
            String endTime = slot.get("endTimeStr").toString();

            if (startTime.equals("2000-01-01 00:00:00.0") || startTime.equals("2000-01-01 00:00:00")) {
                if (endTime.equals("3000-01-01 00:00:00.0") || endTime.equals("3000-01-01 00:00:00")) {
                    bindFlagIv.setVisibility(View.GONE);
                } else {
                    bindFlagIv.setVisibility(View.VISIBLE);
                    bindFlagIv.setOnClickListener(new FlagInfoListener(context));
                }
            } else {
                bindFlagIv.setVisibility(View.VISIBLE);
                bindFlagIv.setOnClickListener(new FlagInfoListener(context));
            }
        } catch (Exception ex) {
            bindFlagIv.setVisibility(View.GONE);
        }
    }


    /**
     * Here the list is a comment list and position is the comment index. getRemarkFromList
     * returning the name itself means there is no remark, so the comment's fromNick or toNick is
     * used. An empty or missing nick falls back to the raw user name.
     */
    private String getDisplayNick(List<Map> pictureGroupLikeUsers, int position, String userName, boolean isFrom) {
        String remarkName = nickHelper.getRemarkFromList(userName, nameList);
        if (remarkName.equals(userName)) {
            String nickName = "";
            if (isFrom) {
                Object obj = pictureGroupLikeUsers.get(position).get("fromNick");
                if (obj != null) {
                    nickName = pictureGroupLikeUsers.get(position).get("fromNick").toString();
                }
            } else {
                Object obj = pictureGroupLikeUsers.get(position).get("toNick");
                if (obj != null) {
                    nickName = pictureGroupLikeUsers.get(position).get("toNick").toString();
                }
            }
            if (!nickName.equals("")) {
                return nickName;
            } else {
                return userName;
            }
        } else {
            return remarkName;
        }
    }

    /**
     * Same fallback order as getDisplayNick, but it reads the like entry's "nickname". A missing
     * nickname throws a NullPointerException, which is caught and yields the user name.
     */
    private String getNickname(List<Map> pictureGroupLikeUsers, int position, String userName) {
        try {
            String remarkName = nickHelper.getRemarkFromList(userName, nameList);
            if (remarkName.equals(userName)) {
                String nickname = pictureGroupLikeUsers.get(position).get("nickname").toString();
                if (!nickname.equals("")) {
                    return nickname;
                } else {
                    return userName;
                }
            } else {
                return remarkName;
            }
        } catch (Exception ex) {
            return userName;
        }
    }

    /**
     * Hides the flag first, so a recycled row only shows it when "jointPublish" is exactly "Y".
     */
    private void updateJointFlag(ImageView jointFlagIv, int position) {
        jointFlagIv.setVisibility(View.GONE);
        Object obj = groupList.get(position).get("jointPublish");
        if (obj != null && obj.toString().equals("Y")) {
            jointFlagIv.setVisibility(View.VISIBLE);
            jointFlagIv.setOnClickListener(new FlagInfoListener(context));
        }
    }

    /**
     * There is no reset here; this relies on getView having set the view GONE. Only "N" shows the
     * flag.
     */
    private void updatePublicFlag(ImageView publicFlagIv, int position) {
        Object obj = groupList.get(position).get("publicFlag");
        if (obj != null && obj.toString().equals("N")) {
            publicFlagIv.setVisibility(View.VISIBLE);
            publicFlagIv.setOnClickListener(new FlagInfoListener(context));
        }
    }

    /**
     * Runs once per inflated row; the holder then serves every later bind of that row.
     */
    private void bindViews(ViewHolder mViewHolder, View convertView) {
        mViewHolder.a = (CircleImageView) convertView.findViewById(R.id.userHead_iv);
        mViewHolder.b = (TextView) convertView.findViewById(R.id.userName_tv);
        mViewHolder.c = (TextView) convertView.findViewById(R.id.action_tv);
        mViewHolder.d = (ExpandableTextView) convertView.findViewById(R.id.groupContent_tv);
        mViewHolder.e = (TextView) convertView.findViewById(R.id.publicTime_tv);
        mViewHolder.f = (RelativeLayout) convertView.findViewById(R.id.groupPicM_rl);

        mViewHolder.g = (ImageView) convertView.findViewById(R.id.more_iv);
        mViewHolder.h = (ImageView) convertView.findViewById(R.id.public_flag_iv);
        mViewHolder.i = (ImageView) convertView.findViewById(R.id.joint_flag_iv);
        mViewHolder.j = (ImageView) convertView.findViewById(R.id.rightTime_flag_iv);
        mViewHolder.k = (ImageView) convertView.findViewById(R.id.connection_flag_iv);

        mViewHolder.l = (ImageView) convertView.findViewById(R.id.iv_vip);

        mViewHolder.m = (LinearLayout) convertView.findViewById(R.id.go_zan_line);
        mViewHolder.n = (TextView) convertView.findViewById(R.id.zan_num_tv);
        mViewHolder.o = (LinearLayout) convertView.findViewById(R.id.go_reply_line);
        mViewHolder.p = (TextView) convertView.findViewById(R.id.reply_num_tv);

        mViewHolder.r = (TextView) convertView.findViewById(R.id.zan_user_tv);
        mViewHolder.q = (LinearLayout) convertView.findViewById(R.id.zan_line);
        mViewHolder.s = (LinearLayout) convertView.findViewById(R.id.reply_line);
        mViewHolder.t = (TextView) convertView.findViewById(R.id.reply_tv_1);

        mViewHolder.u = (ImageView) convertView.findViewById(R.id.zan_iv);
    }

    /**
     * The margin choice depends on whether the count view is visible: 2 dp when it is, 20 dp when
     * it is not. When visible, the count is first reset to 0, so a recycled row does not show the
     * old count if this entry has no likes.
     */
    private void setupFavours(ViewHolder mViewHolder, int position) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (mViewHolder.n.getVisibility() == View.VISIBLE) {
            params.rightMargin = (int) (2 * density);
            mViewHolder.n.setText(String.valueOf(0));
        } else {
            params.rightMargin = (int) (20 * density);
        }
        mViewHolder.u.setLayoutParams(params);

        List<Map> favours = new ArrayList<Map>();
        // Hidden first; it is shown only when the likes list is non-empty.
        mViewHolder.q.setVisibility(View.GONE);
        Object obj = groupList.get(position).get("favours");
        if (obj != null) {
            favours = (List<Map>) obj;

            SpannableStringBuilder title = buildFavourText(favours, position);
            // The spanned text is built before the size check and is set on the view only when
            // there is at least one like.
            ExpressionHelper.applyExpressions(context, title, (int) mViewHolder.r.getTextSize(), friendList, friendRegex);

            if (favours.size() > 0) {
                mViewHolder.r.setText(title);
                mViewHolder.r.setHighlightColor(context.getResources().getColor(R.color.transparent));
                mViewHolder.r.setMovementMethod(LinkMovementMethod.getInstance());
                mViewHolder.q.setVisibility(View.VISIBLE);

                // The number shown is the server total "favoursCount", not the number of names
                // listed.
                int favoursCount = MapUtil.getInt(groupList.get(position), "favoursCount", 0);
                mViewHolder.n.setText(String.valueOf(favoursCount));
            } else {
                mViewHolder.q.setVisibility(View.GONE);
            }
        }

        // A missing "favourFlag" counts as "N". "Y" shows the filled icon and binds cancelZan
        // false; anything else shows the outline icon and binds cancelZan true.
        String favourFlag = MapUtil.getString(groupList.get(position), "favourFlag", "N");
        if (favourFlag.equals("Y")) {
            mViewHolder.u.setImageResource(R.drawable.ic_remove_red_eye_black);
            mViewHolder.m.setOnClickListener(new ZanClickListener(position, true, false));
        } else {
            mViewHolder.u.setImageResource(R.drawable.ic_remove_red_eye_black_no);
            mViewHolder.m.setOnClickListener(new ZanClickListener(position, true, true));
        }
    }

    /**
     * Joins the listed nicknames with "、". When favoursCount is larger than the list, it adds
     * str_total after the last name and then a clickable total. Example: names A and B with
     * favoursCount 5 give "A、B" + str_total + l_persons + "5" + l_like_str, with FavoursSpan over
     * the last part. With favoursCount 2, only "A、B" is built.
     */
    private SpannableStringBuilder buildFavourText(List<Map> favours, int i) {
        if (favours == null) {
            return new SpannableStringBuilder();
        }

        Map groupItem = groupList.get(i);
        int favoursCount = MapUtil.getInt(groupItem, "favoursCount", 0);

        StringBuilder b = new StringBuilder();
        for (int j = 0; j < favours.size(); j++) {
            String user = favours.get(j).get("userName").toString();
            String nickname = getNickname(favours, j, user);
            b.append(nickname);
            // The last name gets str_total only when more likes exist than are listed. Every other
            // name is followed by the separator.
            if (j == favours.size() - 1 && favoursCount > favours.size()) {
                b.append(context.getString(R.string.str_total));
            } else if (j != favours.size() - 1)
                b.append("、");
        }

        // Always built, but appended and spanned only when favoursCount exceeds the listed names.
        String totalString = context.getString(R.string.l_persons) + favoursCount + context.getString(R.string.l_like_str);

        if (favoursCount > favours.size())
            b.append(totalString);

        SpannableStringBuilder title = new SpannableStringBuilder(b);
        int start = 0;
        for (int j = 0; j < favours.size(); j++) {
            String user = favours.get(j).get("userName").toString();
            String nickname = getNickname(favours, j, user);
            UserNameSpan userName = new UserNameSpan(user);
            // Searching from the end of the previous match gives repeated nicknames successive
            // occurrences, instead of stacking spans on the first one.
            int pos = b.indexOf(nickname, start);
            start = pos + nickname.length();
            title.setSpan(userName,
                    pos,
                    start,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (favoursCount > favours.size()) {
            FavoursSpan viewAll = new FavoursSpan(i);
            int pos = b.indexOf(totalString);
            title.setSpan(viewAll,
                    pos,
                    pos + totalString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return title;
    }

    /**
     * Clears the container first, because recycled rows keep the comment views added for their
     * previous entry.
     */
    private void setupComments(ViewHolder mViewHolder, int position) {
        mViewHolder.s.removeAllViews();

        final int i = position;
        final String createUser = groupList.get(position).get("createUser").toString();
        final String groupTitle = groupList.get(position).get("groupName").toString();
        List<Map> groupLikeUserList = (List<Map>) groupList.get(position).get("comment");
        // The count label shows this server total, not the size of the list. A missing key reads
        // as 0.
        int commentCount = MapUtil.getInt(groupList.get(position), "commentCount", 0);
        // A null or empty comment list shows 0 and hides the container, which skips the margin
        // setup below.
        if (groupLikeUserList == null) {
            mViewHolder.p.setText(String.valueOf(0));
            mViewHolder.s.setVisibility(View.GONE);
            return;
        } else if (groupLikeUserList.size() == 0) {
            mViewHolder.p.setText(String.valueOf(0));
            mViewHolder.s.setVisibility(View.GONE);
            return;
        }
        // Renders at most maxComments entries. It stops at the first comment lacking fromUser or
        // toUser, so later comments are dropped as well.
        for (int n = 0; n < Math.min(maxComments, groupLikeUserList.size()); n++) {
            Map comment = groupLikeUserList.get(n);
            String fromUser = (String) comment.get("fromUser");
            String toUser = (String) comment.get("toUser");
            if (fromUser == null || toUser == null) {
                break;
            }
            String fromUserName = getDisplayNick(groupLikeUserList, n, fromUser, true);
            String toUserName = getDisplayNick(groupLikeUserList, n, toUser, false);
            // 用户评论内容解码
            String content = MessageCodec.urlDecode((String) comment.get("content"));
            final String id = (String) comment.get("id");

            final TextView likeUser = new TextView(this.context);
            LinearLayout.LayoutParams likeUserParas = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same width as the picture grid: the screen minus 94 dp. It is passed to
            // TextWrapper and also fixes the view width.
            int minWidth = (int) (this.screenWidth - 90 * density - 4 * density);
            likeUserParas.width = minWidth;
            likeUser.setLayoutParams(likeUserParas);
            likeUser.setTextColor(Color.rgb(102, 102, 102));
            likeUser.setTextSize(14);

            SpannableStringBuilder spanString;
            // An empty toUser, or a reply to oneself, shows "from:content". Otherwise the text is
            // "from回复to:content", and the to-span starts after the two-character separator.
            // Example: "Ann" and "Bo" give a from span of 0..3 and a to span of 5..7.
            if (toUser.equals("") || toUser.equals(fromUser)) {
                String temp = fromUserName
                        + ":" + content;
                SpannableStringBuilder tmp = new SpannableStringBuilder(temp);
                // The spans are set on the builder TextWrapper returns, at offsets counted from
                // the start of the unwrapped name text.
                spanString = TextWrapper.wrapText(minWidth, likeUser.getPaint(), tmp, (int) likeUser.getTextSize(), friendRegex);
                UserNameSpan from = new UserNameSpan(fromUser);
                spanString.setSpan(from, 0, fromUserName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                String temp = fromUserName
                        + "回复" + toUserName
                        + ":" + content;
                SpannableStringBuilder tmp = new SpannableStringBuilder(temp);
                spanString = TextWrapper.wrapText(minWidth, likeUser.getPaint(), tmp, (int) likeUser.getTextSize(), friendRegex);
                UserNameSpan from = new UserNameSpan(fromUser);
                UserNameSpan touser = new UserNameSpan(toUser);
                spanString.setSpan(from, 0, fromUserName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spanString.setSpan(touser, fromUserName.length() + 2, fromUserName.length() + 2 + toUserName.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            ExpressionHelper.applyExpressions(context, spanString, (int) likeUser.getTextSize(), friendList, friendRegex);

            likeUser.setPadding(0, (int) (2 * density), 0, (int) (2 * density));
            likeUser.setText(spanString);
            likeUser.setBackgroundResource(R.drawable.l_item_clickable_selector);
            likeUser.setHighlightColor(this.context.getResources().getColor(R.color.transparent));
            // Taps that do not land on a name span are forwarded to the container's performClick
            // by ClickMovementMethod.
            likeUser.setMovementMethod(ClickMovementMethod.create());
            // Returning true consumes the long press, so no click is delivered when the finger
            // lifts.
            likeUser.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (commentLongListener != null) {
                        commentLongListener.onCommentLongClick(view, groupTitle, createUser, id, content, fromUser, toUser);
                    }
                    return true;
                }
            });
            likeUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping one's own comment does nothing. Other comments report the row
                    // position and the comment author.
                    if (fromUser.equals(currentUser)) {
                        return;
                    }

                    if (commentClickListener != null) {
                        commentClickListener.onCommentClick(i, fromUser);
                    }
                }
            });
            mViewHolder.s.addView(likeUser);
        }

        // The total link appears only when commentCount is over maxComments. Its tap opens the
        // group detail with type 1.
        if (commentCount > maxComments) {
            final TextView tvTotalComment = new TextView(this.context);
            LinearLayout.LayoutParams tvTotalPara = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tvTotalPara.width = (int) (this.screenWidth - 90 * density - 4 * density);
            tvTotalComment.setLayoutParams(tvTotalPara);
            tvTotalComment.setTextColor(Color.rgb(0x5b, 0x6a, 0x92));
            tvTotalComment.setTextSize(14);
            tvTotalComment.setText(this.context.getString(R.string.l_reply_str)
                    + commentCount + this.context.getString(R.string.l_strip));
            tvTotalComment.setOnClickListener(new ItemClickListener(i, 1));

            mViewHolder.s.addView(tvTotalComment);
        }

        LinearLayout.LayoutParams reply_paras = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is 7 dp when the likes box is hidden and -3 dp when it is shown, pulling
        // comments up beneath the likes.
        if (mViewHolder.q.getVisibility() == View.GONE) {
            reply_paras.topMargin = (int) (7 * density);
        } else {
            reply_paras.topMargin = (int) (-3 * density);
        }
        mViewHolder.p.setText(String.valueOf(commentCount));

        reply_paras.bottomMargin = (int) (8 * density);
        mViewHolder.s.setLayoutParams(reply_paras);
        mViewHolder.s.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the same at most six pictures into their slots at 200x200. A missing "pictureList"
     * loads none.
     */
    private void setupPictures(View convertView, int position) {
        ArrayList<String> pictureList = new ArrayList<String>();
        Object pictures = groupList.get(position).get("pictureList");
        if (pictures != null) pictureList.addAll((List<String>) pictures);
        String groupTitle = groupList.get(position).get("groupName").toString();
        String createUser = groupList.get(position).get("createUser").toString();

        final int maxPictures = 7;
        // Lists of up to six pictures load all of them; a list of seven or more loads the first
        // six. Example: 9 pictures load slots 0 to 5.
        int pictureLength = (pictureList.size() < maxPictures) ? pictureList.size() : 6;
        for (int i = 0; i < pictureLength; i++) {
            ImageView pictureIv = (ImageView) convertView.findViewById(pictureIdList.get(i));
            String path = pictureList.get(i);
            ImageLoader2.getInstance(context).display(pictureIv, path, R.drawable.camera_default, 200, 200);
            // Each listener receives the whole list, so the viewer can page through pictures that
            // are not in the grid.
            pictureIv.setOnClickListener(new PictureClickListener(i, pictureList, groupTitle, createUser));
        }
    }

    /**
     * Hides and clears all six slots, then shows displayCount square slots. Their side is a third
     * of the screen width minus 94 dp; for example (1080 - 282) / 3 = 266 px at density 3. Any
     * exception is printed, and the remaining steps are skipped.
     */
    private void setupPictureGrid(View view, int totalCount, List<String> pictures, int position) {
        final int maxPictures = 7;
        int displayCount = (totalCount < maxPictures) ? totalCount : 6;
        try {
            for (int i = 0; i < maxPictures - 1; i++) {
                ImageView imageView = (ImageView) view.findViewById(pictureIdList.get(i));
                imageView.setImageBitmap(null);
                imageView.setVisibility(View.GONE);
            }

            RelativeLayout mask_rl = (RelativeLayout) view.findViewById(R.id.mask_rl);
            // The mask is hidden first and shown only when there are more than six pictures.
            mask_rl.setVisibility(View.GONE);

            int sideLength = (int) ((this.screenWidth - 90 * density - 4 * density) / 3);
            for (int i = 0; i < displayCount; i++) {
                ImageView imageView = (ImageView) view.findViewById(pictureIdList.get(i));
                imageView.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.width = sideLength;
                params.height = sideLength;
                imageView.setLayoutParams(params);
            }

            if (totalCount > 6) {
                mask_rl.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mask_rl.getLayoutParams();
                params.width = sideLength;
                params.height = sideLength;
                mask_rl.setLayoutParams(params);

                mask_rl.setOnClickListener(new ItemClickListener(position, 0));
                // Example: 9 pictures show "+3" on the mask, and tapping the mask opens the group
                // detail.
                int restPicNum = totalCount - 6;
                TextView restPicNum_tv = (TextView) view.findViewById(R.id.restPicNum_tv);
                restPicNum_tv.setText("+" + String.valueOf(restPicNum));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * String.valueOf turns a missing key into "null", which returns the fixed unpublished text.
     * Otherwise the value's string form is parsed as JSON. Gson yields Double for the "time"
     * number, which is truncated to epoch milliseconds and formatted in the device's default time
     * zone.
     */
    private String formatPublishTime(Map map) {
        String publishTime = String.valueOf(map.get("publishTime"));
        if (publishTime == null || publishTime.equals("null")) {
            return "该印集未发布";
        }
        Map timeMap = new Gson().fromJson(publishTime, Map.class);
        double doubleTime = (Double) timeMap.get("time");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date((long) doubleTime));
    }

    /**
     * The position is the ID, so IDs are not stable when entries are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Taps not consumed by a link are passed on as a click on the parent view
    static class ClickMovementMethod extends LinkMovementMethod {

        public static ClickMovementMethod create() {
            return new ClickMovementMethod();
        }

        /**
         * Only ACTION_UP is forwarded, and only when the link handling did not consume the event
         * and the parent is a ViewGroup.
         */
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {
            boolean result = super.onTouchEvent(widget, buffer, event);
            if (!result) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        ViewParent parent = widget.getParent();
                        if (parent instanceof ViewGroup) {
                            // Returns performClick's result, so the event reports as handled when
                            // the parent had a click listener.
                            return ((ViewGroup) parent).performClick();
                        }
                        break;
                }
            }

            return result;
        }
    }

    /**
     * Holds the views bindViews looks up, so rebinding a recycled row avoids repeated findViewById
     * calls.
     */
    static class ViewHolder {
        CircleImageView a;
        TextView b, c;
        ExpandableTextView d;
        TextView e;
        RelativeLayout f;

        ImageView g;
        ImageView h, i, j, k;

        ImageView l;

        LinearLayout m;
        TextView n;
        LinearLayout o;
        TextView p;

        LinearLayout q;
        TextView r;
        LinearLayout s;
        TextView t;

        ImageView u;
    }

    /**
     * The like line binds isZanAction true, with isCancelZan true when the entry is not yet liked.
     * The reply line binds both false.
     */
    class ZanClickListener implements View.OnClickListener {
        int position = 0;
        boolean isZanAction = true;
        boolean isCancelZan = true;

        ZanClickListener(int position, boolean isZanAction, boolean isCancelZan) {
            this.position = position;
            this.isZanAction = isZanAction;
            this.isCancelZan = isCancelZan;
        }

        @Override
        public void onClick(View v) {
            // Looks up zan_iv inside the tapped view. findViewById returns null when the tapped
            // view does not contain that ID.
            ImageView likeIv = (ImageView) v.findViewById(R.id.zan_iv);
            if (zanListener != null) {
                zanListener.onZanClick(likeIv, position, isZanAction, isCancelZan);
            }
        }
    }

    /**
     * Starts the profile from MyApplication.getActivity(), not from the adapter's context.
     */
    class FriendClickListener implements View.OnClickListener {
        String userName = "";

        FriendClickListener(String userName) {
            this.userName = userName;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, UFriendInfoActivity.class);
            intent.putExtra("userName", userName);
            intent.putExtra("isFromChat", true);
            MyApplication.getActivity().startActivity(intent);
        }
    }

    class PictureClickListener implements View.OnClickListener {

        int position = 0;
        String groupTitle = "";
        String createUser = "";
        ArrayList<String> pictureList;

        PictureClickListener(int position, ArrayList<String> pictureList, String groupTitle, String createUser) {
            this.position = position;
            this.pictureList = pictureList;
            this.groupTitle = groupTitle;
            this.createUser = createUser;
        }

        public void onClick(View v) {
            // The picture slots are siblings, so their shared parent is searched for each slot's
            // on-screen rect.
            View itemTs = (View) v.getParent();

            int endPos = pictureList.size() - 1;
            List<String> rectList = new ArrayList<String>();
            int len = endPos;
            // The slot index is capped at 5, so pictures beyond the sixth reuse the last slot's
            // rect. Example: 9 pictures give 9 rects, with slot 5 repeated four times.
            for (int i = 0; i <= len; i++) {
                int index = Math.min(i, 5);
                Rect rect = LImageShowActivity.getViewRect(itemTs.findViewById(pictureIdList.get(index)));
                rectList.add(new Gson().toJson(rect));
            }

            Intent intent = new Intent(context, LImageShowActivity.class);
            intent.putExtra("ImageShowType", "Group");

            // Lists over 2000 entries are written through AppPrefs.saveCloudFilePast instead of
            // being put in the intent.
            if (pictureList.size() > 2000) {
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
            // The zero-duration transition runs only while the activity is still referenced.
            Activity act = activityRef.get();
            if (act != null) {
                act.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Opens the group detail with goGroupType 2 and draws the total in dark gray without an
     * underline.
     */
    class FavoursSpan extends ClickableSpan {
        int position = 0;

        FavoursSpan(int position) {
            this.position = position;
        }

        public void onClick(View widget) {
            String createUser = groupList.get(position).get("createUser").toString();

            Intent intent = new Intent(context, LGroupShowActivity.class);
            Map map = new HashMap();
            map.put("groupName", groupList.get(position).get("groupName"));
            map.put("createUser", createUser);
            map.put("scanUser", currentUser);
            map.put("publicFlag", groupList.get(position).get("publicFlag"));
            map.put("jointPublish", groupList.get(position).get("jointPublish"));
            map.put("bindFlag", groupList.get(position).get("bindFlag"));
            map.put("pictureGroupSlots", groupList.get(position).get("pictureGroupSlots"));
            // Gson parses the numeric "id" as Double; intValue keeps "12" instead of "12.0". A
            // non-Double id throws ClassCastException here.
            String id = String.valueOf(((Double) groupList.get(position).get("id")).intValue());
            map.put("id", id);
            String qrContent = gson.toJson(map);

            intent.putExtra("lookGroupUserType", "lookGroupUserTimeline");
            intent.putExtra("position", position);
            intent.putExtra("goGroupType", 2);
            intent.putExtra("scanInfo", qrContent);
            String codeContent = MapUtil.getString(groupList.get(position), "qrContent", "");
            intent.putExtra("codeContent", codeContent);

            try {
                MyApplication.getActivity().startActivityForResult(intent, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.rgb(0x33, 0x33, 0x33));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Styles the name in the link color without an underline. A tap goes to the friend page or the
     * stranger page, depending on friendship.
     */
    class UserNameSpan extends ClickableSpan {
        String userName = "";

        UserNameSpan(String userName) {
            this.userName = userName;
        }

        public void onClick(View widget) {
            //获取好友个数的接口
            int friendCount = nickHelper.getFriendCount(userName);
            // Users with no friend entry, other than the current user, open the stranger page.
            // Everyone else opens the friend page.
            if (friendCount == 0 && !userName.equals(currentUser)) {
                Intent intent = new Intent(context, UStrangerInfoActivity.class);
                intent.putExtra("account", userName);
                intent.putExtra("request_from", "request_from_timeline");
                MyApplication.getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(context, UFriendInfoActivity.class);
                intent.putExtra("userName", userName);
                intent.putExtra("isFromChat", true);
                MyApplication.getActivity().startActivity(intent);
            }
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.rgb(0x5b, 0x6a, 0x92));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Type 0 comes from a row or picture-mask tap, and type 1 from the comment total link. It is
     * passed on as goGroupType.
     */
    class ItemClickListener implements View.OnClickListener {
        int position = 0;
        int type = 0;

        ItemClickListener(int position, int type) {
            this.position = position;
            this.type = type;
        }

        public void onClick(View v) {
            openGroupDetail(position, type);
        }
    }

    /**
     * Expanding copies the store's position into the shared field, and collapsing saves it back.
     * setStateStore must have been called before any body text toggles.
     */
    class ExpandStateListener implements ExpandableTextView.OnExpandStateChangeListener {

        int position = 0;

        ExpandStateListener(int position) {
            this.position = position;
        }

        @Override
        public void onExpandStateChanged(TextView textView, boolean isExpanded) {
            if (isExpanded) {
                scrollPosition = stateStore.getScrollPosition();
            } else {
                stateStore.saveScrollPosition(scrollPosition);
            }
        }
    }

    /**
     * Forwards a long press on the body text only when the host set a listener.
     */
    class ExpandTextLongListener implements ExpandableTextView.OnTextLongClickListener {
        @Override
        public void onTextLongClick(View view, String content) {
            if (textLongListener != null) {
                textLongListener.onTextLongClick(view, content);
            }
        }
    }

    /**
     * Reports the tapped "more" button and its row position to the host.
     */
    class MoreClickListener implements View.OnClickListener {
        int position = 0;

        MoreClickListener(int position) {
            this.position = position;
        }

        public void onClick(View v) {
            if (moreListener != null) {
                moreListener.onMoreClick(v, position);
            }
        }
    }

    /**
     * Covers the bracketed group name in the title. Taps pass the stored type to openGroupDetail.
     */
    class GroupOpenSpan extends ClickableSpan {
        int position = 0;
        int goGroupType = 0;

        GroupOpenSpan(int position, int goGroupType) {
            this.position = position;
            this.goGroupType = goGroupType;
        }

        public void onClick(View widget) {
            openGroupDetail(position, goGroupType);
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.rgb(0x5b, 0x6a, 0x92));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Builds the same scanInfo JSON as FavoursSpan: group name, creator, viewer, flags, slots and
     * the integer id. It also passes "qrContent", or "" when missing, as codeContent. Any
     * exception while starting the activity is swallowed.
     */
    private void openGroupDetail(int position, int goGroupType) {
        String createUser = groupList.get(position).get("createUser").toString();
        String qrContent = groupList.get(position).get("qrContent") != null ? groupList.get(position).get("qrContent").toString() : "";
        Intent intent = new Intent(context, LGroupShowActivity.class);
        Map map = new HashMap();
        map.put("groupName", groupList.get(position).get("groupName"));
        map.put("createUser", createUser);
        map.put("scanUser", currentUser);
        map.put("publicFlag", groupList.get(position).get("publicFlag"));
        map.put("jointPublish", groupList.get(position).get("jointPublish"));
        map.put("bindFlag", groupList.get(position).get("bindFlag"));
        map.put("pictureGroupSlots", groupList.get(position).get("pictureGroupSlots"));
        // As in FavoursSpan, "id" must be a Double. This cast runs outside the try, so a missing
        // id throws from the click handler.
        String id = String.valueOf(((Double) groupList.get(position).get("id")).intValue());
        map.put("id", id);
        String scanInfo = gson.toJson(map);

        intent.putExtra("lookGroupUserType", "lookGroupUserTimeline");
        intent.putExtra("position", position);
        intent.putExtra("goGroupType", goGroupType);
        intent.putExtra("scanInfo", scanInfo);
        intent.putExtra("codeContent", qrContent);
        try {
            MyApplication.getActivity().startActivityForResult(intent, 1);
        } catch (Exception ex) {
        }
    }
}
