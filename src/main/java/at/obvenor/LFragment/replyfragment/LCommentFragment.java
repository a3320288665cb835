/*
 * Loads the timeline messages of type "type_comment" from the local timeline database into
 * comments and shows them through the inner CommentAdapter. A tap on a row hands the author's
 * account and display name to the ReplyListener, and a long press opens a popup to copy, report or
 * delete that comment. Deletes and complaint submissions run on one single-thread executor, which
 * onCreateView creates and onDestroy shuts down, and they report back through CommentHandler. A
 * report runs in three steps: the popup stores pendingReportId, the complaint screen returns
 * category ids to onActivityResult, and submitComplaint then sends them.
 */
package at.obvenor.LFragment.replyfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.TimelineBroadcaster;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.database.TimeLineDbHelper;
import at.obvenor.LMyViewClass.LMyListView;
import at.obvenor.LMyViewClass.PopupHelper;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.DateFormatter;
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
import at.obvenor.util.ImageUtils;
import at.obvenor.ucomplain.ComplainItem;
import at.obvenor.ucomplain.ComplainRequests;
import at.obvenor.ucomplain.UComplainActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the comments stored from the timeline messages (on the user's posts, or replies to the user).
 * Rows read from the comments list, and deletes and complaints run
 * on a single background thread whose results come back through CommentHandler.
 */
public class LCommentFragment
        extends Fragment
{
    View                               rootView;
    /**
     * Complaint category id parsed from the complaint screen's result and read by submitComplaint.
     */
    private int                        cdId;
    /**
     * Backing list for the adapter, where position n is row n. Each map is one stored timeline
     * message with keys such as id, fromUser, toUser, content, datetime, group_name and creator.
     */
    List<Map>                          comments = new ArrayList();
    private int                        ctId;
    ExecutorService                    executor;
    FriendDbHelper                     dataHelper;
    CommentHandler                     handler;
    LMyListView                        listView;
    List<View>                         views    = new ArrayList();
    private float                      density  = 0.0F;
    private LoadingDialog2 loadingDialog;
    private PopupWindow                popupWindow;
    /**
     * Comment id chosen in the popup and kept until onActivityResult runs, because the complaint
     * screen does not send it back.
     */
    private String                     pendingReportId;
    /**
     * Friend rows plus the signed-in user's own row, searched by getNickName for a locally stored
     * remark.
     */
    List<Map> commentList = new ArrayList();
    private CommentAdapter adapter;
    private ReplyListener              replyListener;
    private String userName = "";
    private String userNameOther = "";
    private String topicId       = "";
    private String topicOwner    = "";
    private int                     pageOffset = 0;
    /**
     * Emotion items that ExpressionHelper uses to turn emotion text in names and content into
     * images.
     */
    private List<EmojiItem>            friends   = new ArrayList();
    /**
     * Alternation pattern of all emotion texts with square brackets escaped. For example, items
     * "[a]" and "[b]" give "\[a\]|\[b\]|".
     */
    private String                     imageBase = "";
    
    // Prefers the locally stored remark, then the nick sent with the comment, then the account itself
    private String getNickName(String account, int position, boolean fromSender)
    {
        // A remark equal to the account counts as no remark. Any exception, such as a missing
        // fromNick or toNick key, falls back to the account.
        try
        {
            String remark = dataHelper.getRemarkFromList(account, commentList);
            if (!remark.equals(account)) {
                return remark;
            }
            String nick;
            if (fromSender) {
                nick = comments.get(position).get("fromNick").toString();
            } else {
                nick = comments.get(position).get("toNick").toString();
            }
            if (!nick.equals("")) {
                return nick;
            }
            return account;
        }
        catch (Exception exception) {}
        return account;
    }
    
    /**
     * getView calls this on every bind, so a recycled row view gets new listeners that capture its
     * current position.
     */
    private void setItemListeners(View itemView, final int position)
    {
        itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View clickedView)
            {
                // Readers who are not signed in cannot reply, so they get a toast.
                if (TextUtils.isEmpty(userName))
                {
                    ToastUtil.showToast(getContext(), R.string.comment_login_first, Toast.LENGTH_SHORT);
                    return;
                }
                String fromUser =  comments.get(position).get("fromUser").toString();
                // Tapping your own comment does nothing, because you cannot reply to yourself.
                if (userName.equals(fromUser)) {
                    return;
                }
                String nick = LCommentFragment.this.getNickName(fromUser, position, true);
                if (LCommentFragment.this.replyListener != null) {
                    LCommentFragment.this.replyListener.onReply(fromUser, nick);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View clickedView)
            {
                Object idObject = comments.get(position).get("id");
                Object contentObject = comments.get(position).get("content");
                Object fromUserObject = comments.get(position).get("fromUser");
                Object toUserObject = comments.get(position).get("toUser");
                // The popup opens only when all four keys are present. The long press returns true
                // in either case, so it is consumed.
                if ((idObject != null) && (contentObject != null) && (fromUserObject != null) && (toUserObject != null))
                {
                    String commentId = idObject.toString();
                    String content = MessageCodec.urlDecode(contentObject.toString());
                    String fromUser = fromUserObject.toString();
                    String toUser = toUserObject.toString();
                    // Kept in fields because the delete check in showPopupMenu reads topicOwner,
                    // not its postOwner parameter.
                    topicId = comments.get(position).get("group_name").toString();
                    topicOwner = comments.get(position).get("creator").toString();
                    LCommentFragment.this.showPopupMenu(clickedView, topicId, topicOwner, commentId, content, fromUser, toUser);
                }
                return true;
            }
        });
    }
    
    private void showPopupMenu(final View anchorView, final String postId, final String postOwner, final String commentId, final String content, final String fromUser, final String toUser)
    {
        View menuView = LayoutInflater.from(getContext()).inflate(R.layout.popup_comment_menu, null);
        // The returned window is kept in popupWindow so that each menu action can dismiss it.
        popupWindow = PopupHelper.show(getContext(), anchorView, menuView, userName, postOwner, fromUser, false);
        ((TextView)menuView.findViewById(R.id.copy_tv)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ((ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(content);
                ToastUtil.showToast(getContext(), R.string.comment_copied, Toast.LENGTH_SHORT);
                popupWindow.dismiss();
                anchorView.setBackgroundResource(R.color.chat_item_highlight_bg);
            }
        });
        TextView reportView = (TextView)menuView.findViewById(R.id.tv_report);
        // Your own comments cannot be reported, so the report entry is hidden.
        if (fromUser.equals(userName)) {
            reportView.setVisibility(View.GONE);
        }
        reportView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                popupWindow.dismiss();
                pendingReportId = commentId;
                // Request code 1 is the code that onActivityResult checks before it submits the
                // complaint.
                LCommentFragment.this.startActivityForResult(new Intent(getContext(), UComplainActivity.class).putExtra("activity_type", "activity_report"), 1);
            }
        });
        TextView deleteView = (TextView)menuView.findViewById(R.id.delete_tv);
        // Only the comment's author or the post's owner may delete it
        if ((fromUser.equals(userName)) || (topicOwner.equals(userName)))
        {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    loadingDialog = new LoadingDialog2(getContext(), "正在删除");
                    loadingDialog.show();
                    // The network call runs on the executor. When the server answers, the list
                    // change is posted back through the handler.
                    executor.execute(new Runnable()
                    {
                        public void run()
                        {
                            String url = ApiUrls.getFallbackUrl("loganalysis/comment/delComment");
                            OrderedStringMap params = new OrderedStringMap();
                            params.putEntry("id", commentId);
                            String result = new HttpPoster().post(url, params);
                            // HttpPoster signals a failed request with the literal result
                            // "networkError". That case sends what 0, which CommentHandler's
                            // default branch drops, so only the dialog is dismissed.
                            if (result.equals("networkError"))
                            {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                handler.sendEmptyMessage(0);
                                return;
                            }
                            // Broadcasts a "type_delete_comment" timeline update so that other
                            // timeline screens can drop the same comment.
                            TimelineBroadcaster.sendTimelineUpdate(getContext(), userName, userNameOther, "", toUser, "", postId, postOwner, "", content, commentId, DateFormatter.getCurrentTime(), "type_delete_comment");
                            // handler was created in onCreateView on the UI thread, so this
                            // runnable runs there. That lets it safely change comments while the
                            // adapter reads it.
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                            // Stays -1 when no row has the id. CommentHandler's case 1 ignores the
                            // message object and always refreshes.
                            int removedIndex = -1;
                            if (comments.size() != 0) {
                                for (int j = 0; j < comments.size(); j++)
                                {
                                    if (comments.get(j).get("id").toString().equals(commentId))
                                    {
                                        comments.remove(j);
                                        removedIndex = j;
                                        break;
                                    }
                                }
                            }
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Message message = Message.obtain(handler, 1, Integer.valueOf(removedIndex));
                            // Called directly rather than sent, so the refresh runs at once inside
                            // this posted runnable.
                            handler.handleMessage(message);
                                }
                            });
                        }
                    });
                    // The popup closes as soon as the delete is queued, without waiting for the
                    // server.
                    popupWindow.dismiss();
                    anchorView.setBackgroundResource(R.color.chat_item_highlight_bg);
                }
            });
            // Returning here keeps the delete entry visible. Other users fall through and have it
            // hidden.
            return;
        }
        deleteView.setVisibility(View.GONE);
    }
    
    /**
     * The fragment field must be assigned before the adapter is attached, because getCount and
     * getView read it. onCreateView does this.
     */
    class CommentAdapter
            extends BaseAdapter
    {
        LCommentFragment fragment;
        
        CommentAdapter() {}
        
        public int getCount()
        {
            // Row count follows comments, so any change to that list needs notifyDataSetChanged.
            return fragment.comments.size();
        }
        
        public Object getItem(int position)
        {
            return null;
        }
        
        public long getItemId(int position)
        {
            return 0L;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View itemView;
            // The standard view-holder pattern: views are looked up once when inflated and cached
            // in the tag for recycled rows.
            if (convertView == null)
            {
                itemView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.item_comment_reply, null);
                holder = new ViewHolder();
                holder.avatar = ((CircleImageView)itemView.findViewById(R.id.head_iv));
                holder.nameView = ((TextView)itemView.findViewById(R.id.friendName_tv));
                holder.timeView = ((TextView)itemView.findViewById(R.id.comment_time_tv));
                holder.contentView = ((TextView)itemView.findViewById(R.id.reply_content_tv));
                holder.vipView = ((ImageView)itemView.findViewById(R.id.iv_vip));
                itemView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
                itemView = convertView;
            }
            String fromUser = fragment.comments.get(position).get("fromUser").toString();
            String fromNick = fragment.getNickName(fromUser, position, true);
            // A missing vipLevel gives null, which is handed to VipBadgeUtils as is.
            String vipLevel = MapUtil.getString(fragment.comments.get(position), "vipLevel", null);
            VipBadgeUtils.setSmallVipIcon(holder.vipView, vipLevel);
            // The nickname can contain emotion text, so it is rendered at the content view's text
            // size.
            SpannableString nameText = ExpressionHelper.buildExpressionString(fragment.getContext(), fromNick, fragment.friends, fragment.imageBase, (int)holder.contentView.getTextSize());
            holder.nameView.setText(nameText);
            holder.nameView.setOnClickListener(fragment.new UserClickListener(fromUser));
            new FriendAvatarLoader(fragment.getContext(), holder.avatar, fromUser).load();
            holder.avatar.setOnClickListener(fragment.new UserClickListener(fromUser));
            // datetime is expected to be a map holding "time" as epoch milliseconds in a Double.
            // Any other shape, such as a plain string, throws and its toString is shown instead.
            Object dateObject = fragment.comments.get(position).get("datetime");
            if (dateObject != null) {
                try
                {
                    double time = (Double)((Map)dateObject).get("time");
                    // Formats in the device's default time zone.
                    String timeText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) time));
                    holder.timeView.setText(timeText);
                }
                catch (Exception exception)
                {
                    String timeText = dateObject.toString();
                    holder.timeView.setText(timeText);
                }
            }
            String toUser = fragment.comments.get(position).get("toUser").toString();
            String toNick = fragment.getNickName(toUser, position, false);
            // This is the reply form, used when toUser is set and is someone other than the
            // author. For example, the text reads prefix + toNick + ":" + content, and only toNick
            // is clickable.
            if ((!toUser.equals("")) && (!toUser.equals(fromUser)))
            {
                Object contentObject = fragment.comments.get(position).get("content");
                String replyText = "";
                if (contentObject != null) {
                    String content = MessageCodec.urlDecode(contentObject.toString());
                    replyText = fragment.getString(R.string.comment_reply_prefix) + toNick + ":" + content;
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(replyText);
                NickClickSpan nickSpan = fragment.new NickClickSpan(toUser);
                // The span covers the first place toNick occurs in the text.
                int i = replyText.indexOf(toNick);
                // INCLUSIVE_INCLUSIVE lets the click span grow with text inserted at its edges.
                builder.setSpan(nickSpan, i, toNick.length() + i, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // Emotions are applied after the nick span, on the same builder, so both kinds of
                // span are kept.
                ExpressionHelper.applyExpressions(fragment.getContext(), builder, (int)holder.contentView.getTextSize(), fragment.friends, fragment.imageBase);
                holder.contentView.setText(builder);
                holder.contentView.setBackgroundResource(R.color.item_transparent_selector);
                // Without LinkMovementMethod, the ClickableSpan on the nickname would never
                // receive taps.
                holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                Object contentObject = fragment.comments.get(position).get("content");
                if (contentObject != null)
                {
                    String content = MessageCodec.urlDecode(contentObject.toString());
                    SpannableString contentText = ExpressionHelper.buildExpressionString(fragment.getContext(), content, fragment.friends, fragment.imageBase, (int)holder.contentView.getTextSize());
                    holder.contentView.setText(contentText);
                }
            }
            fragment.setItemListeners(itemView, position);
            return itemView;
        }
        
        class ViewHolder
        {
            CircleImageView avatar;
            TextView nameView;
            TextView timeView;
            TextView contentView;
            ImageView          vipView;
        }
    }
    
    /**
     * Static, and holds the fragment only weakly, so queued messages do not keep a destroyed
     * fragment alive. Code 1 refreshes the list, 2 shows report-submitted and 3 shows a network
     * error; submitComplaint passes 2 and 3 to ComplainRequests.
     */
    static class CommentHandler
            extends Handler
    {
        private WeakReference<LCommentFragment> fragmentRef;
        
        public CommentHandler(LCommentFragment fragment)
        {
            fragmentRef = new WeakReference(fragment);
        }
        
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            // Returns quietly once the fragment has been collected.
            LCommentFragment fragment = (LCommentFragment)fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (message.what)
            {
                default: 
                    return;
                case 1: 
                    if (fragment.adapter != null) {
                        fragment.adapter.notifyDataSetChanged();
                    }
                    return;
                case 3: 
                    ToastUtil.showToast(fragment.getContext(), fragment.getString(R.string.network_error_retry), Toast.LENGTH_SHORT);
                    return;
                case 2: 
                    ToastUtil.showToast(fragment.getContext(), fragment.getString(R.string.report_submitted), Toast.LENGTH_SHORT);
                    return;
            }
        }
    }
    
    class NickClickSpan
            extends ClickableSpan
    {
        /**
         * Holds the target account, not a display name.
         */
        String nick = "";
        
        NickClickSpan(String account)
        {
            nick = account;
        }
        
        public void onClick(View view)
        {
            if (TextUtils.isEmpty(userName))
            {
                ToastUtil.showToast(getContext(), R.string.comment_login_first, Toast.LENGTH_SHORT);
                return;
            }
            // An account with no friend record that is not yourself opens the stranger profile.
            // Friends and yourself open the friend profile.
            if ((dataHelper.getFriendCount(nick) == 0) && (!nick.equals(userName)))
            {
                Intent intent = new Intent(getContext(), UStrangerInfoActivity.class);
                intent.putExtra("account", nick);
                intent.putExtra("request_from", "request_from_timeline");
                // Started through the application's current activity, not through this fragment.
                MyApplication.getActivity().startActivity(intent);
                return;
            }
            Intent intent = new Intent(getContext(), UFriendInfoActivity.class);
            intent.putExtra("userName", nick);
            MyApplication.getActivity().startActivity(intent);
        }
        
        public void updateDrawState(TextPaint textPaint)
        {
            super.updateDrawState(textPaint);
            textPaint.setColor(Color.rgb(91, 106, 146));
            textPaint.setUnderlineText(false);
        }
    }
    
    /**
     * Same routing as NickClickSpan, used for the avatar and name of each row. If you are not
     * signed in, it returns without a toast.
     */
    class UserClickListener
            implements View.OnClickListener
    {
        String userNick = "";
        
        UserClickListener(String account)
        {
            userNick = account;
        }
        
        public void onClick(View view)
        {
            int count = dataHelper.getFriendCount(userNick);
            if (userName.equals("")) {
                return;
            }
            if ((count == 0) && (!userNick.equals(userName)))
            {
                Intent intent = new Intent(LCommentFragment.this.getContext(), UStrangerInfoActivity.class);
                intent.putExtra("account", userNick);
                intent.putExtra("request_from", "request_from_timeline");
                MyApplication.getActivity().startActivity(intent);
                return;
            }
            Intent intent = new Intent(LCommentFragment.this.getContext(), UFriendInfoActivity.class);
            intent.putExtra("userName", userNick);
            MyApplication.getActivity().startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reply_list,container,false);
        this.listView = (LMyListView)rootView.findViewById( R.id.listView);
        // The signed-in account and the secondary account both come from the "at.obvenor"
        // preferences. An empty userName means nobody is signed in.
        SharedPreferences localSharedPreferences = getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = localSharedPreferences.getString("userName", "");
        userNameOther = localSharedPreferences.getString("userNameOther", "");
        density = ImageUtils.getDensity(getContext());
        // Creates the executor only when it is missing or already shut down, so creating the view
        // again reuses a live one.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        handler = new CommentHandler(this);
        dataHelper = new FriendDbHelper(getContext());
        commentList = dataHelper.getFriends(userName);
        // Your own row is added so that getNickName can also resolve your own remark.
        commentList.add(dataHelper.getSelfInfo());
        friends = EmotionLoader.loadEmotions(getContext());
        // Reset before the rebuild so that a second onCreateView does not append the pattern
        // twice.
        imageBase = "";
        for (EmojiItem item : friends) {
            imageBase = imageBase + item.getText().replace("[", "\\[").replace("]", "\\]") + "|";
        }
        // Cleared before refilling so that a recreated view does not duplicate rows.
        comments.clear();
        // queryMsgs returns every stored timeline message. Only the comment type is kept here.
        for (Map msg : new TimeLineDbHelper(getContext(), "atimespace_timeline", null, 2).queryMsgs()) {
            if ("type_comment".equals(msg.get("type"))) {
                comments.add(msg);
            }
        }
        adapter = new CommentAdapter();
        // Assigned before setAdapter because the list may call getCount straight away.
        adapter.fragment = this;
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        if (executor != null) {
            // shutdownNow also interrupts a delete or complaint that is still running or queued.
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the complaint screen. Both extras must
        // be numeric strings, or parseInt throws.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
        {
            // The complaint screen returns these ids, and submitComplaint reads them on the
            // executor.
            ctId = Integer.parseInt(data.getStringExtra("ctId"));
            cdId = Integer.parseInt(data.getStringExtra("cdId"));
            submitComplaint();
        }
    }
    
    private void submitComplaint()
    {
        // Runs on the same executor as deletes, so the two kinds of request never overlap.
        executor.execute(new Runnable()
        {
            public void run()
            {
                ComplainItem complainItem = new ComplainItem();
                complainItem.setCommentId(pendingReportId);
                // Type 1 is sent together with the comment id in pendingReportId.
                complainItem.setType(1);
                complainItem.setUserName(userName);
                complainItem.setCdId(cdId);
                complainItem.setCtId(ctId);
                ComplainRequests.submitComplain(complainItem, handler, 2, 3);
            }
        });
    }
}
