/*
 * Binds a list of conversation maps to sliding list rows, where each map supplies name,
 * friendRemarks, type, unread, weight, vip, message and time. getView reuses a USlideItem through
 * a ViewHolder kept in its tag, or builds a new one from a content layout and a menu layout. It
 * fills in the title, a preview line in which a saved draft takes precedence, the avatar, the
 * unread badge and the pinned look. The menu's delete and pin buttons change ConversationDb and
 * then ask UConversationActivity's handler to reload the list. The user name read from shared
 * preferences scopes both the draft lookup and the delete.
 */
package at.obvenor.Ufrend;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Replaced in the constructor by the caller's own list, not a copy, so every count and row
     * read sees that list as it currently is.
     */
    private List<Map> items = new ArrayList<>();
    private String userName;
    Context context;

    ConversationAdapter(Context context, List<Map> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);

        // Read once, when the adapter is built; it is an empty string if the preference was never
        // stored.
        userName = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "");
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
    public long getItemId(int position) {
        return 0;
    }

    @TargetApi(23)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each of these keys must be present, or toString on the missing value throws. The unread
        // and weight values must be Integer objects for the int casts to unbox.
        String name = items.get(position).get("name").toString();
        final String remarks = items.get(position).get("friendRemarks").toString();
        String type = items.get(position).get("type").toString();
        int unreadCount = (int) items.get(position).get("unread");
        final int weight = (int) items.get(position).get("weight");
        String vip = items.get(position).get("vip").toString();

        ViewHolder holder;
        View view;
        // A new row wraps the content and menu views in a USlideItem and stores the holder as its
        // tag, so the reuse branch below can find the child views again without another lookup.
        if (convertView == null) {
            View contentView = inflater.inflate(R.layout.item_conversation_content, null);
            View menuView = inflater.inflate(R.layout.item_conversation_menu, null);
            holder = new ViewHolder(contentView, menuView);

            USlideItem slideItem = new USlideItem(context, weight > 0);
            slideItem.setBackground(context.getResources().getDrawable(R.color.chat_item_highlight_bg));
            slideItem.setContentView(contentView, menuView);
            slideItem.setTag(holder);
            view = slideItem;
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }


        // The badge is made visible first because a recycled row may have hidden it. VIP levels
        // "1" to "3" each choose a badge, and any other value hides it.
        holder.vipView.setVisibility(View.VISIBLE);
        switch (vip) {
            case "1":
                holder.vipView.setImageResource(R.drawable.icon_avatar_vip1_s);
                break;
            case "2":
                holder.vipView.setImageResource(R.drawable.icon_avatar_vip2_s);
                break;
            case "3":
                holder.vipView.setImageResource(R.drawable.icon_avatar_vip3_s);
                break;
            default:
                holder.vipView.setVisibility(View.GONE);
        }


        // A weight above zero marks a pinned conversation. Both branches set the label, the top
        // flag and the background, so a recycled row never keeps the look of the row it showed
        // before.
        if (weight > 0) {
            holder.toTopButton.setText(context.getString(R.string.conversation_unpin));
            ((USlideItem) view).setItemTop(true);
            view.setBackgroundColor(context.getResources().getColor(R.color.conversation_pinned_bg));
        } else {
            holder.toTopButton.setText(context.getString(R.string.conversation_pin));
            ((USlideItem) view).setItemTop(false);
            view.setBackgroundColor(context.getResources().getColor(R.color.chat_item_highlight_bg));
        }

        final int screenWidth = UiTool.screenWidth(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int headLayoutWidth = holder.headLayout.getLayoutParams().width;
        // The message area gets the screen width minus the head width and a further 15 px for each
        // whole 80 px of head width. With a 1080 px screen and a 160 px head: 160/80 = 2, 2*15 =
        // 30, and 1080 - 160 - 30 = 890.
        lp.width = screenWidth - headLayoutWidth - headLayoutWidth/80*15;
        try {
            holder.messageLayout.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.friendNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        holder.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        // The title is chosen in this order: a non-empty friend remark, then the fixed
        // friend-request label for type "4", then the raw name.
        if (remarks != null && !remarks.equals("")) {
            holder.friendNameView.setText(remarks);
        } else if (type.equals("4")) {
            holder.friendNameView.setText("好友请求");
        } else {
            holder.friendNameView.setText(name);
        }

        String conversationMessage = items.get(position).get("message").toString();
        // 先查询是否有草稿
        String id = name;
        // Drafts are looked up by conversation name together with the current user. A new helper
        // is opened for each row that is bound.
        DraftDbHelper draftDbHelper = new DraftDbHelper(context, "atimespace_chat_draft", null, 1);
        List<Map> draftList = draftDbHelper.queryDrafts(id, userName);  //查询草稿
        // If any draft exists, the first one's content replaces the preview and the draft tag is
        // shown. Otherwise the type picks a placeholder label, with types "3" and "9" sharing one,
        // and any other type shows the stored message text.
        if (draftList.size() != 0) {
            holder.draftView.setVisibility(View.VISIBLE);
            holder.draftView.setText("[草稿]");
            holder.messageView.setText(draftList.get(0).get("draftContent").toString());
        } else {
            holder.draftView.setVisibility(View.GONE);
            switch (type) {
                case "1":
                    holder.messageView.setText("[图片]");
                    break;
                case "2":
                    holder.messageView.setText("[视频]");
                    break;
                case "3":
                case "9":
                    holder.messageView.setText("[二维码|条形码]");
                    break;
                case "5":
                    holder.messageView.setText("[录音]");
                    break;
                default:
                    holder.messageView.setText(conversationMessage);
            }
        }
        holder.timeView.setText(items.get(position).get("time").toString());

        // The "requestAdmin" entry always gets the bundled default head. Every other name is
        // handed to FriendAvatarLoader, which loads into this row's avatar view.
        if (name.equals("requestAdmin")) {
            holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_conversation_default_head));
        } else {
            new FriendAvatarLoader(context, holder.avatarView, name).load();
        }

        // A count of zero makes the badge INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (unreadCount != 0) {
            holder.unreadLayout.setVisibility(View.VISIBLE);
            String unreadStr = unreadCount + "";
            holder.unreadCountView.setText(unreadStr);
        } else {
            holder.unreadLayout.setVisibility(View.INVISIBLE);
        }

        // 删除会话
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 刷新会话列表
                refreshConversationList();

                ConversationDb conversationDb = new ConversationDb(context);
                // The name is read from the list at click time using the position captured when
                // the row was bound, and the delete is scoped to the current user.
                conversationDb.deleteConversation(items.get(position).get("name").toString(), userName);
            }
        });

        // 置顶
        holder.toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 刷新会话列表
                refreshConversationList();

                ConversationDb conversationDb = new ConversationDb(context);

                // The weight captured at bind time decides the action: a pinned row is reset and
                // an unpinned row is bumped to the top.
                if (weight > 0) {
                    conversationDb.resetWeight(name);
                } else {
                    conversationDb.bumpTopWeight(name);
                }
            }
        });

        return view;
    }

    /**
     * Sends message code 4 to the activity's static handler, and does nothing if that handler has
     * not been set.
     */
    private void refreshConversationList() {
        if (UConversationActivity.handler != null)
            UConversationActivity.handler.sendEmptyMessage(4);
    }

    // 将view setTag,尽量减少findViewByid的次数
    class ViewHolder {
        TextView toTopButton;
        TextView markButton;
        TextView deleteButton;
        LinearLayout itemLayout;
        RelativeLayout messageLayout;
        ImageView headImage;
        CircleImageView avatarView;
        RelativeLayout headLayout;
        TextView friendNameView;
        TextView messageView;
        TextView timeView;
        TextView unreadCountView;
        RelativeLayout unreadLayout;
        TextView draftView;
        ImageView vipView;

        public ViewHolder(View contentView, View menuView) {
            toTopButton = (TextView)menuView.findViewById(R.id.btn_to_top);
            markButton = (TextView)menuView.findViewById(R.id.btn_mark);
            this.deleteButton = (TextView) menuView.findViewById(R.id.btn_delete);

            this.itemLayout = (LinearLayout) contentView.findViewById(R.id.ll_item);  // 这个似乎用不着
            this.headLayout = (RelativeLayout) contentView.findViewById(R.id.rl_head);
            this.messageLayout = (RelativeLayout) contentView.findViewById(R.id.rl_conversation_message);
            this.friendNameView = (TextView) contentView.findViewById(R.id.tv_friend_name);
            this.unreadCountView = (TextView) contentView.findViewById(R.id.tv_unread);
            this.headImage = (ImageView) contentView.findViewById(R.id.iv_head);
            this.avatarView = (CircleImageView) contentView.findViewById(R.id.ci_head);
            this.messageView = (TextView) contentView.findViewById(R.id.tv_message);
            this.timeView = (TextView) contentView.findViewById(R.id.tv_time);
            this.unreadLayout = (RelativeLayout) contentView.findViewById(R.id.rl_unread);
            this.draftView = (TextView) contentView.findViewById(R.id.tv_draft);
            vipView = (ImageView) contentView.findViewById(R.id.iv_vip);
        }
    }
}
