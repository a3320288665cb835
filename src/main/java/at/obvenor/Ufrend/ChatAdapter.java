/*
 * Builds the rows of a chat ListView from a list of ChatMessage2, choosing per position between a
 * recall notice, a file or code bubble, and a text bubble with emoticons, each with an avatar and
 * a time label. getView inflates a fresh row on every call and wires its click, touch and
 * long-press listeners. Touch listeners store the finger position in touchX and touchY, and long
 * presses read those fields to place a ChatMenuDialog built by showMessageMenu. Code content flows
 * through handleScanCode into handleScanResult or openGroupDetail, and file decoding flows through
 * recognizeImage into onImageRecognized; both end by starting another activity. A recall request
 * leaves this class as a Bundle sent to UChatActivity.messageHandler.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.QrDecoder;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.UrlFilter;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.LChatPicImageShowActivity;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LImageInfoActivity;
import at.obvenor.Limagegroup.LSelectFriendShareActivity;
import at.obvenor.Limagegroup.LImageShowActivity;
import at.obvenor.R;
import at.obvenor.account.AccountStore;
import at.obvenor.display.DensityUtil;
import at.obvenor.http.CmdParser;
import at.obvenor.usetting.LConnectCodeTest;
import at.obvenor.usystemtime.USystemTime;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.GoodsImageLoader;

import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import zxing.qrcode.QrCodeEncoder;

/**
 * The adapter keeps the caller's message list by reference, so a change made to that list shows
 * only after the owning code calls notifyDataSetChanged, as with any BaseAdapter.
 */
public class ChatAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Placeholder only; the constructor replaces it with the list it is given, and every position
     * used below indexes that list.
     */
    private List<ChatMessage2> messages = new ArrayList<>();
    /**
     * Stays null until the first getView call, which fills it from AccountStore; the menu,
     * database lookups and scan handling read it afterwards.
     */
    private String selfUserId = null;
    private UChatActivity chatActivity;
    /**
     * Cached friend avatar, set through setOtherHeadBitmap or decoded on demand in getView; while
     * it is null, each friend row decodes the file again.
     */
    private Bitmap otherHeadBitmap;
    /**
     * Cached avatar of the current user, decoded on demand in getView; if the decode returns null,
     * the next own row tries again.
     */
    private Bitmap selfHeadBitmap;
    private String friendUserId;

    /**
     * Raw screen coordinates of the latest touch on a bubble, shared by all rows. A long press
     * fires while the finger is still down, so showMessageMenu reads them before ACTION_UP sets
     * them back to 0.
     */
    private int touchX = 0;
    private int touchY = 0;

    /**
     * Emoticon definitions from EmotionLoader, passed with filterPattern to ExpressionHelper each
     * time a text row is built.
     */
    private List<EmojiItem> filterRules = new ArrayList<>();
    private String filterPattern = "";
    private Dialog popupDialog;
    /**
     * Screen size in pixels, read once in the constructor.
     */
    private int maxImageWidth = 0;
    private int maxImageHeight = 0;
    private ListView listView;


    /**
     * Package-private and needs the hosting UChatActivity, because clicks and menus start
     * activities for results through it. The ListView is stored alongside the Context.
     */
    ChatAdapter(UChatActivity instance, ListView listView, Context c, List<ChatMessage2> messages, String friendUid) {
        context = c;
        this.messages = messages;
        chatActivity = instance;
        this.listView = listView;
        friendUserId = friendUid;
        inflater = LayoutInflater.from(context);

        filterRules = EmotionLoader.loadEmotions(context);

        // Joins every emoticon text into one regex alternation with literal brackets. For example,
        // texts "[smile]" and "[cry]" give "\[smile\]|\[cry\]|", including the trailing bar after
        // the last entry.
        for (EmojiItem emojiBean : filterRules) {
            filterPattern +=
                    emojiBean.getText()
                            .replace("[", "\\[")
                            .replace("]", "\\]")
                            + "|";
        }
        maxImageWidth = at.obvenor.util.ImageUtils.getScreenWidth(context);
        maxImageHeight = at.obvenor.util.ImageUtils.getScreenHeight(context);
    }

    /**
     * Replaces the cached friend avatar. Only rows built after this call use it; rows already on
     * screen change only when the list redraws them.
     */
    public void setOtherHeadBitmap(Bitmap otherHeadBitmap) {
        this.otherHeadBitmap = otherHeadBitmap;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Every position reports id 0, so rows are identified by position alone.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * BaseAdapter's default puts every row in view type 0, and the next override reports a single
     * type, so the ListView treats all three row layouts as interchangeable.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View v;
        // Loaded here rather than in the constructor, and only once; later calls reuse the cached
        // id.
        if(selfUserId == null){
            AccountStore accountStore = new AccountStore(context);
            selfUserId = accountStore.getUserName();
        }

        // All display inputs are read up front from the same message; the final ones are captured
        // by the listeners created below.
        boolean isMyChat = messages.get(position).isMyChat();
        String msgTime = messages.get(position).getTime();
        boolean isFile = messages.get(position).isFile();
        final String msgText = messages.get(position).getMessage();
        final String fileUrl = messages.get(position).getFilePath();
        boolean downloaded = messages.get(position).isDownloaded();
        final String fileType = messages.get(position).getType();
        final Bitmap thumbnailBitmap = messages.get(position).getFileBitmap();

        // 检查消息是否被撤回
        boolean isRecalled = messages.get(position).isRecalled();

        // A recalled row returns early with its own layout, so it gets neither an avatar nor a
        // tag.
        if (isRecalled) {
            // 被撤回的消息显示特殊样式
            ChatMessage recalledMsg = MessageCodec.fromJson(msgText);
            View recalledMessageView = inflater.inflate(R.layout.item_chat_recalled, null);
            TextView recalledText = recalledMessageView.findViewById(R.id.tv_recall);

            if (isMyChat) {
                recalledText.setText(msgText==null ? "你撤回了一条消息" : "你在" + (recalledMsg!=null?recalledMsg.getTime():msgText) + "撤回了此条消息");
            } else {
                recalledText.setText(msgText==null ? "对方撤回了一条消息" : "对方在" + (recalledMsg!=null?recalledMsg.getTime():msgText) + "撤回了此条消息");
            }

            TextView tvTime = recalledMessageView.findViewById(R.id.tv_chat_time);
            // Hides this row when it matches the previous one in time, text and sender, so a
            // repeated entry shows once. The time label is shown only when the times differ, and
            // it stays as inflated when times match but content differs.
            if (position > 0) {
                ChatMessage2 lastMsg = messages.get(position);
                ChatMessage2 presentMsg = messages.get(position - 1);
                if (lastMsg.getTime().equals(presentMsg.getTime())){
                    if(lastMsg.getMessage().equals(presentMsg.getMessage()) && lastMsg.isMyChat() == presentMsg.isMyChat()) {
                        recalledMessageView.setVisibility(View.GONE);
                        return recalledMessageView;
                    }
                } else{
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(msgTime);
                }
            }
            // The first row has nothing above it to compare with, so it always shows its time.
            if (position == 0) {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(msgTime);
            }

            return recalledMessageView;
        } else if (isFile) {
            Log.d("chatAdapter", "isFile");
            if (isMyChat) {
                v = inflater.inflate(R.layout.item_chat_file_mine, null);
                final UChatRoundAngleImageView chatImage = v.findViewById(R.id.iv_chat);

                // Stays empty unless the file is not yet downloaded and has no path, in which case
                // the message text is treated as code content. bindGroupHeader parses it, and the
                // click handlers pass it to handleScanCode.
                String groupInfo = "";

                if(!downloaded){
                    // Type "9" draws its picture from the message text as an EAN value, with a
                    // gray placeholder and a 200 by 200 size hint.
                    if(fileType.equals("9")){
                        GoodsImageLoader.getInstance(context).display(chatImage, msgText, "EAN", R.drawable.gray, 200, 200);
                    }else{
                        // When the path is a video file, the thumbnail gets a play icon drawn over
                        // it.
                        chatImage.setImageBitmap(MediaFiles.isVideoFile(fileUrl) ? ImageLoader2.overlayPlayIcon(context, thumbnailBitmap, true, 70) : thumbnailBitmap);
                    }
                    // With no file path, the bubble shrinks to a 70dp square and the message text
                    // becomes the group or code content.
                    if(fileUrl == null || fileUrl.equals("")) {
                        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) chatImage.getLayoutParams();
                        linearParams.width = DensityUtil.dp2px(context, 70.0F);
                        linearParams.height = DensityUtil.dp2px(context, 70.0F);
                        chatImage.setLayoutParams(linearParams);

                        groupInfo = msgText;
                    }

                }else{
                    // Downloaded items load through ImageDownloader, which is given the message
                    // object itself.
                    ImageDownloader loader;
                    // ImageDownloader receives the whole message object along with the view and
                    // the text.
                    loader = new ImageDownloader(context, chatImage, msgText, messages.get(position));
                    loader.loadImage();
                }

                // Called for both downloaded and pending files; with an empty groupInfo the header
                // depends only on what CmdParser returns for "".
                bindGroupHeader(v, position, groupInfo);

                final String finalGroupInfo = groupInfo;
                chatImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes taps by type. "1" opens the picture viewer, "9" and "3" go to
                        // code handling as EAN or QR_CODE, "2" and "5" go to image decoding, and
                        // any other type does nothing.
                        switch (fileType){
                            case "1":
                                // 有数据
                                File file = new File(fileUrl);
                                // The viewer needs the local file, so a missing file ends the tap
                                // with a toast.
                                if(!file.exists()){
                                    Toast.makeText(context, "图片已经被主人删除了", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The lookup returns the neighbouring pictures of this chat as
                                // paths and cloud URLs, plus the index of the tapped one. The
                                // casts expect ArrayList values and an Integer under "position".
                                ChatDatabase commonDB = new ChatDatabase(context);
                                Map<String, Object> map = commonDB.getImageInfo(friendUserId, selfUserId, msgText, msgTime);
                                List<String> dataList = (List<String>) map.get("dataList");
                                List<String> cloudFileUrl = (List<String>) map.get("cloudFileUrl");
                                int selectPic = (int) map.get("position");

                                Intent intent = new Intent(context, LChatPicImageShowActivity.class);
                                intent.putStringArrayListExtra("dataList", (ArrayList<String>) dataList);
                                intent.putStringArrayListExtra("cloudFileUrl", (ArrayList<String>) cloudFileUrl);
                                intent.putExtra("position", selectPic);

                                // The viewer gets a one-item range and the bubble's on-screen
                                // rectangle serialized to JSON. overridePendingTransition(0, 0)
                                // then switches off the system transition for this start.
                                intent.putExtra("startPos", selectPic);
                                intent.putExtra("endPos", selectPic);
                                intent.putExtra("centerRect", true);

                                ArrayList<String> viewRectListStr = new ArrayList<>();
                                Gson gson = new Gson();
                                viewRectListStr.add(gson.toJson(LImageShowActivity.getViewRect(v)));
                                intent.putStringArrayListExtra("viewRectList", viewRectListStr);

                                // Request code 2 sends the viewer's result back to the hosting
                                // chat activity.
                                chatActivity.startActivityForResult(intent, 2);
                                chatActivity.overridePendingTransition(0, 0);
                                break;

                            case "9":
                                handleScanCode(finalGroupInfo, "EAN");
                                break;

                            case "3":
                                handleScanCode(finalGroupInfo, "QR_CODE");
                                break;

                            case "2":
                            case "5":
                                recognizeImage(fileUrl, msgText, fileType);
                                break;
                        }
                    }
                });

                // On the user's own file bubble, every event updates the coordinates, not just
                // ACTION_DOWN, so a long press uses the latest finger position. Returning false
                // lets click and long-click handling continue.
                chatImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            touchX = 0;
                            touchY = 0;
                        }
                        return false;
                    }
                });

                final View itemView = v;
                chatImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Code messages ("3" and "9") carry their content in the text and need no
                        // file; every other type opens the menu only when the file still exists on
                        // disk.
                        if(fileType.equals("3") || fileType.equals("9") || new File(fileUrl).exists()){
                            showMessageMenu(fileType, fileUrl, msgText, touchX, touchY, itemView, position);
                        }else{
                            Toast.makeText(context, "文件已经被主人删除了", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
            } else {
                // Copies of type and path used by the friend-side listeners.
                final String fileTypeText = fileType;
                final String fileUrlText = fileUrl;
                v = inflater.inflate(R.layout.item_chat_file_friend, null);
                final UChatRoundAngleImageView chatImageMine = v.findViewById(R.id.iv_chat);

                String groupInfo = "";

                // 消息气泡
                if(!downloaded){
                    if(fileTypeText.equals("9")){
                        GoodsImageLoader.getInstance(context).display(chatImageMine, msgText, "EAN", R.drawable.gray, 200, 200);
                    }else{
                        // Without a thumbnail, the bubble gets the rounded background at a fixed
                        // 300 by 300 pixels. That is a pixel size, unlike the 70dp square used
                        // below.
                        if(thumbnailBitmap!=null){
                            // 图片
                            chatImageMine.setImageBitmap(thumbnailBitmap);
                        }else{
                            chatImageMine.setBackground(context.getDrawable(R.drawable.background_corners));
                            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) chatImageMine.getLayoutParams();
                            linearParams.width = 300;
                            linearParams.height = 300;
                            chatImageMine.setLayoutParams(linearParams);
                        }
                    }

                    // Runs after the thumbnail step, so for a message with no path the 70dp square
                    // overrides the 300 pixel size.
                    if(fileUrl == null || fileUrl.equals("")) {
                        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) chatImageMine.getLayoutParams();
                        linearParams.width = DensityUtil.dp2px(context, 70.0F);
                        linearParams.height = DensityUtil.dp2px(context, 70.0F);
                        chatImageMine.setLayoutParams(linearParams);

                        groupInfo = msgText;
                    }

                }else{
                    ImageDownloader loader;
                    loader = new ImageDownloader(context, chatImageMine, msgText, messages.get(position));
                    loader.loadImage();
                }

                bindGroupHeader(v, position, groupInfo);

                final String finalGroupInfo = groupInfo;
                chatImageMine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This side classifies by the file path through MediaFiles. Images open
                        // the viewer without transition extras, using a plain
                        // startActivity. Anything unmatched falls through to code handling, where
                        // "9" means EAN and everything else means QR_CODE.
                        if(MediaFiles.isVideoFile(fileUrlText)){
                            recognizeImage(fileUrlText, msgText, fileTypeText);

                        }else if(fileUrlText != null && MediaFiles.isAudioFile(fileUrlText)) {
                            recognizeImage(fileUrlText, msgText, fileTypeText);

                        }else if(fileUrlText != null && MediaFiles.isImageFile(fileUrlText)) {
                            // 有数据
                            if(new File(fileUrlText).exists()){
                                ChatDatabase commonDB = new ChatDatabase(context);
                                Map<String, Object> map = commonDB.getImageInfo(friendUserId, selfUserId, msgText, msgTime);
                                List<String> dataList = (List<String>) map.get("dataList");
                                List<String> cloudFileUrl = (List<String>) map.get("cloudFileUrl");
                                int selectPic = (int) map.get("position");
                                Intent intent = new Intent(context, LChatPicImageShowActivity.class);
                                intent.putStringArrayListExtra("dataList", (ArrayList<String>) dataList);
                                intent.putExtra("position", selectPic);
                                intent.putStringArrayListExtra("cloudFileUrl", (ArrayList<String>) cloudFileUrl);
                                context.startActivity(intent);
                            }else{
                                Toast.makeText(context, "图片已经被主人删除", Toast.LENGTH_SHORT).show();
                            }

                        }else{
                            handleScanCode(finalGroupInfo, fileTypeText.equals("9") ? "EAN" : "QR_CODE");
                        }
                    }
                });
                chatImageMine.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Records coordinates only on ACTION_DOWN and logs them; ACTION_UP clears
                        // them the same way as on the other listeners.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            
                            touchX = (int) event.getRawX();
                            touchY = (int) event.getRawY();

                            Log.e(getClass().toString(), "(" + touchX + "," + touchY + ")");
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            touchX = 0;
                            touchY = 0;
                        }
                        return false;
                    }
                });


                final View itemView = v;
                chatImageMine.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Same rule as the own-side long press: codes need no file, other types
                        // need the file to exist.
                        if(fileTypeText.equals("3") || fileTypeText.equals("9") || new File(fileUrlText).exists()){
                            showMessageMenu(fileTypeText, fileUrlText, msgText, touchX, touchY, itemView, position);
                        }else{
                            Toast.makeText(context, "文件已经被主人删除", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
            }
        } else {
            // Text rows use the same item and view id for both senders; only the layout chosen
            // differs.
            final String messageText = msgText;
            if (isMyChat) {
                v = inflater.inflate(R.layout.item_chat_text_mine, null);
            } else {
                v = inflater.inflate(R.layout.item_chat_text_friend, null);
            }

            final UChatTextView chatTextView = v.findViewById(R.id.tv_chat);

            final View itemView = v;
            chatTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Text messages pass their own fileType here, and showMessageMenu builds the
                    // text menu when it is "0"; any type without a case closes the menu at once.
                    showMessageMenu(fileType, fileUrl, messageText, touchX, touchY, itemView, position);
                    return true;
                }
            });

            // Returning false keeps the text view's own long-press and selection handling active.
            chatTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchX = 0;
                        touchY = 0;
                    }
                    return false;
                }
            });
            // The text size is passed as an int so inline emoticons match the text height;
            // filterPattern picks out the emoticon tokens.
            chatTextView.setText(ExpressionHelper.buildExpressionString(context, messageText, filterRules, filterPattern, (int) chatTextView.getTextSize()));
            // Caps bubble width at two thirds of the screen; for a 1080 pixel wide screen that is
            // 720 pixels.
            chatTextView.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
        }
        // Every non-recalled layout must contain ci_head and tv_chat_time, because both are used
        // without null checks.
        CircleImageView head = v.findViewById(R.id.ci_head);

        if (isMyChat) {
            // Decodes the avatar from a fixed cache file named head_ plus the user id. On failure
            // the avatar keeps its layout default, and the next own row tries the decode again.
            if(selfHeadBitmap == null){
                selfHeadBitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/head_"+selfUserId);
                if(selfHeadBitmap!=null){
                    head.setImageBitmap(selfHeadBitmap);
                }
            }else{
                head.setImageBitmap(selfHeadBitmap);
            }
        } else {
            if (otherHeadBitmap != null) {
                head.setImageBitmap(otherHeadBitmap);
            } else {
                // The result is cached even if null; setImageBitmap(null) then clears the avatar,
                // and the next friend row decodes again.
                otherHeadBitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/head_"+friendUserId);
                head.setImageBitmap(otherHeadBitmap);
            }
        }

        // Opens the profile of whoever sent this message, marked isFromChat so that screen knows
        // it was opened from a chat.
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UFriendInfoActivity.class);
                intent.putExtra("userName", isMyChat?selfUserId:friendUserId);
                intent.putExtra("isFromChat", true);
                context.startActivity(intent);
            }
        });

        final TextView timeTextView = v.findViewById(R.id.tv_chat_time);

        // Same duplicate rule as for recalled rows: an identical previous entry hides this row and
        // returns it before it is tagged.
        if (position > 0) {
            ChatMessage2 lastMsg = messages.get(position);
            ChatMessage2 presentMsg = messages.get(position - 1);
            if (lastMsg.getTime().equals(presentMsg.getTime())){
                if(lastMsg.getMessage().equals(presentMsg.getMessage()) && lastMsg.isMyChat() == presentMsg.isMyChat()){
                    v.setVisibility(View.GONE);
                    return v;
                }
            } else{
                timeTextView.setVisibility(View.VISIBLE);
                timeTextView.setText(msgTime);
            }
        }
        if (position == 0) {
            timeTextView.setVisibility(View.VISIBLE);
            timeTextView.setText(msgTime);
        }


        // Only visible rows reach this point, so a hidden duplicate carries no position tag.
        v.setTag(position);
        Log.d("chatAdapter", v.toString());

        return v;
    }

    /**
     * Shows a group banner when CmdParser finds a group name in the content and hides it
     * otherwise. In the shown case the banner shows the name in 《》 brackets and the creator id,
     * highlights the row, and on tap sends the content to handleScanCode with a null code type.
     */
    private void bindGroupHeader(View v, int position, final String path) {
        TextView groupName = v.findViewById(R.id.tv_group_name);
        TextView creator = v.findViewById(R.id.tv_creator);
        LinearLayout llGroupDetail = v.findViewById(R.id.ll_group_detail);
        RelativeLayout rlChatItem = v.findViewById(R.id.rl_chat_item);
            String newGroupName = CmdParser.parseGroupName(path);
            String newCreator = CmdParser.parseId(path);
            if (newGroupName == null) {
                llGroupDetail.setVisibility(View.GONE);
            } else {
                llGroupDetail.setVisibility(View.VISIBLE);
                if (groupName != null) {
                    groupName.setText("《" + newGroupName + "》");
                }
                if (creator != null) {
                    creator.setText(newCreator);
                }
                rlChatItem.setBackgroundColor(context.getResources().getColor(R.color.chat_item_highlight_bg));
                llGroupDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleScanCode(path, null);
                    }
                });
            }
    }

    /**
     * Marks the bubble as selected while the menu is open. show() raises the flag after the window
     * appears, and cancel() lowers it. Only cancel() clears the flags, so a menu closed by
     * dismiss() leaves them set.
     */
    class ChatMenuDialog extends Dialog {
        UChatRoundAngleImageView image;
        UChatTextView text;
        public ChatMenuDialog(Context context, int themeResId, UChatRoundAngleImageView image, UChatTextView text) {
            super(context, themeResId);
            this.image = image;
            this.text = text;
        }

        @Override
        public void cancel() {
            super.cancel();
            if(image != null){
                image.setShowMenu(false);
            }
            if(text != null){
                text.setIsShowScreen(false);
            }

        }

        @Override
        public void show() {
            super.show();
            if(image != null){
                image.setShowMenu(true);
            }
            if(text != null){
                text.setIsShowScreen(true);
            }

        }
    }

    /**
     * The menu is shown first and given its content afterwards. menuItem counts visible rows and
     * sets the dialog height: text and voice menus start at 3, image, video and code menus at 4,
     * and a hidden recall row removes one more. For example, a friend's image gives 4 − 1 = 3
     * rows.
     */
    private void showMessageMenu(final String fileType, final String fileUrl, final String content, final int x, final int y, final View v, final int position) {
        View menuView = null;
        int menuItem = 4;
        final ChatMessage2 ChatMessage = messages.get(position);
        String time = ChatMessage.getTime();
        final boolean isMyChat = messages.get(position).isMyChat();
        // Only one of these is present in a given row layout; the other is null, and
        // ChatMenuDialog skips the null one.
        final UChatRoundAngleImageView chatImage = v.findViewById(R.id.iv_chat);
        final UChatTextView chatTextView = v.findViewById(R.id.tv_chat);

        final ChatMenuDialog popupDialog = new ChatMenuDialog(context, R.style.chat_menu_dialog, chatImage, chatTextView);
        popupDialog.show();

        switch (fileType){
            // Text menu: copy takes the message text from the list rather than from the view, and
            // send-to-friend opens the share picker.
            case "0":
                menuView = inflater.inflate(R.layout.popup_chat_menu_text, null);

                TextView tv_send_to_friend = (TextView) menuView.findViewById(R.id.tv_send_to_friend);
                TextView tv_copy = (TextView) menuView.findViewById(R.id.tv_copy);
                tv_copy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiTool.copyToClipboard(context, ChatMessage.getMessage());
                        popupDialog.cancel();
                    }
                });

                // The share picker gets only the list position; the chat activity reads the
                // message itself when request code 1 returns.
                tv_send_to_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LSelectFriendShareActivity.class);
                        intent.putExtra("type", "chat");
                        intent.putExtra("position", position);
                        chatActivity.startActivityForResult(intent, 1);
                        popupDialog.cancel();
                    }
                });
                menuItem = 3;
                break;

            // Type "5" reuses the image menu with its save row hidden, leaving decode, share and
            // recall. The bitmap is still decoded from the path as soon as the menu opens.
            case "5":
                Bitmap bitmap_image = BitmapFactory.decodeFile(fileUrl);

                menuView = inflater.inflate(R.layout.popup_chat_menu_image, null);
                TextView tv_image_distinguish = (TextView) menuView.findViewById(R.id.tv_distinguish);

                TextView tv_image_save_picture = (TextView) menuView.findViewById(R.id.tv_save_picture);
                tv_image_save_picture.setText("保存录音");
                tv_image_save_picture.setVisibility(android.view.View.GONE);

                TextView tv_image_send_to_friend = (TextView) menuView.findViewById(R.id.tv_send_to_friend);

                tv_image_distinguish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recognizeImage(fileUrl, content, fileType);
                        popupDialog.cancel();
                    }
                });
                tv_image_save_picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageUtils.saveImageToAlbum(context, bitmap_image, content);
                        popupDialog.cancel();
                    }
                });
                tv_image_send_to_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LSelectFriendShareActivity.class);
                        intent.putExtra("type", "chat");
                        intent.putExtra("position", position);
                        chatActivity.startActivityForResult(intent, 1);
                        popupDialog.cancel();
                    }
                });
                menuItem = 3;
                break;

            // The image menu keeps all rows. The bitmap is decoded once when the menu opens, and
            // save writes that bitmap with the message text.
            case "1":
                menuView = inflater.inflate(R.layout.popup_chat_menu_image, null);

                Bitmap bitmap = BitmapFactory.decodeFile(fileUrl);

                TextView tv_distinguish = menuView.findViewById(R.id.tv_distinguish);
                TextView tv_save_picture = menuView.findViewById(R.id.tv_save_picture);
                TextView tv_send_to_friend1 = menuView.findViewById(R.id.tv_send_to_friend);

                tv_distinguish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        recognizeImage(fileUrl, content, fileType);
                        popupDialog.cancel();
                    }
                });
                tv_save_picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageUtils.saveImageToAlbum(context, bitmap, content);
                        popupDialog.cancel();
                    }
                });

                tv_send_to_friend1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LSelectFriendShareActivity.class);
                        intent.putExtra("type", "chat");
                        intent.putExtra("position", position);
                        chatActivity.startActivityForResult(intent, 1);
                        popupDialog.cancel();
                    }
                });
                break;

            // Video menu: save hands the message text to VideoSaver instead of a bitmap, and
            // decode goes through recognizeImage like images.
            case "2":
                Bitmap bitmap_video = BitmapFactory.decodeFile(fileUrl);

                menuView = inflater.inflate(R.layout.popup_chat_menu_image, null);
                TextView tv_video_distinguish = (TextView) menuView.findViewById(R.id.tv_distinguish);

                TextView tv_video_save_picture = (TextView) menuView.findViewById(R.id.tv_save_picture);
                tv_video_save_picture.setText("保存视频");
                TextView tv_video_send_to_friend = (TextView) menuView.findViewById(R.id.tv_send_to_friend);

                tv_video_distinguish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recognizeImage(fileUrl, content, fileType);
                        popupDialog.cancel();
                    }
                });
                tv_video_save_picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoSaver saver = new VideoSaver(context, content);
                        saver.saveVideo();
                        popupDialog.cancel();
                    }
                });
                tv_video_send_to_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LSelectFriendShareActivity.class);
                        intent.putExtra("type", "chat");
                        intent.putExtra("position", position);
                        chatActivity.startActivityForResult(intent, 1);
                        popupDialog.cancel();
                    }
                });
                break;

            // Both code types share one menu. Save builds a bitmap with QrCodeEncoder from the
            // message text; on a WriterException the trace is printed and the menu stays open.
            case "9":
            case "3":
                fileType.equals("9");
                menuView = View.inflate(context, R.layout.popup_chat_menu_code, null);
                TextView tv_send_to_friend2 = (TextView) menuView.findViewById(R.id.tv_send_to_friend);
                TextView tv_distinguish2 = (TextView) menuView.findViewById(R.id.tv_distinguish);
                TextView tv_save_code = (TextView) menuView.findViewById(R.id.tv_save_code);

                tv_save_code.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Bitmap bitmap = QrCodeEncoder.encodeQrBitmap(content);
                            ImageUtils.saveImageToAlbum(context, bitmap, content);
                            popupDialog.cancel();
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                });
                tv_distinguish2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the text again from the list at tap time, then treats "9" as EAN
                        // and anything else as QR_CODE.
                        String text = messages.get(position).getMessage();
                        handleScanCode(text, fileType.equals("9") ? "EAN" : "QR_CODE");
                        popupDialog.cancel();
                    }
                });
                tv_send_to_friend2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, LSelectFriendShareActivity.class);
                        intent.putExtra("type", "chat");
                        // Unlike the other share actions, this one also tells the picker the code
                        // type.
                        intent.putExtra("codeType", fileType.equals("9") ? "EAN" : "QR_CODE");
                        intent.putExtra("position", position);
                        chatActivity.startActivityForResult(intent, 1);
                        popupDialog.cancel();
                    }
                });
                break;
            // Types without a case have no menu, so the dialog that was already shown is closed at
            // once.
            default:
                menuItem = 0;
                popupDialog.cancel();
                return;
        }

        // Every menu layout above provides tv_recall. Friend messages never offer recall; own
        // messages offer it only inside the time window.
        TextView tv_recall = (TextView) menuView.findViewById(R.id.tv_recall);
        // 根据是否为自己发送的消息设置撤回按钮的可见性
        if (!isMyChat) {
            tv_recall.setVisibility(android.view.View.GONE);
            menuItem--;
        } else {
            // 检查是否在2分钟内
            if (isWithinRecallWindow(time)) {
                tv_recall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 通知聊天界面执行撤回操作
                        if (UChatActivity.messageHandler != null) {
                            // The recall itself happens in the chat activity. It receives
                            // position, the action "recallMessage" and the type, and if the static
                            // handler is null only the menu closes.
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putInt("position", position);
                            data.putString("action", "recallMessage");
                            data.putString("type", fileType);
                            msg.setData(data);
                            UChatActivity.messageHandler.sendMessage(msg);
                        }
                        popupDialog.cancel();
                    }
                });
            } else {
                // 超过2分钟，隐藏撤回按钮
                tv_recall.setVisibility(android.view.View.GONE);
                menuItem--;
            }
        }

        popupDialog.setContentView(menuView);
        Window dialogWindow = popupDialog.getWindow();
        if (dialogWindow != null) {
            // START|TOP gravity makes lp.x and lp.y offsets from the top-left corner, which the
            // placement below relies on.
            dialogWindow.setGravity(Gravity.START | Gravity.TOP);
            // On a focusable window this flag means the window does not need the input method, so
            // opening the menu does not involve the keyboard.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The MATCH_PARENT layout is replaced by the width and height written into lp below
            // and applied by setAttributes.
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            int screenWidth = d.widthPixels;
            int screenHeight = d.heightPixels;

            //获取状态栏高度
            int statusBarHeight1 = 0;
            // Reads the status bar height from the platform's internal dimension class by
            // reflection. If any step throws, the height stays 0 and the full screen height is
            // used.
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resourceId = Integer.parseInt(field.get(o).toString());
                statusBarHeight1 = context.getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The halfway test below uses the screen height without the status bar.
            screenHeight -= statusBarHeight1;

            int heightM = DensityUtil.dp2px(context, 40.0F);
            // 计算总宽高
            Resources resources = context.getResources();
            // Width is room for seven item widths, two item paddings and two menu paddings, plus
            // 1dp. For example, 40, 8 and 10 pixels give 280 + 16 + 20 = 316, plus 3 pixels at
            // density 3, for 319.
            lp.width = (int) (resources.getDimension(R.dimen.chat_menu_item_width) * 7.0F
                    + resources.getDimension(R.dimen.chat_menu_item_padding) * 2.0F + resources.getDimension(R.dimen.chat_menu_padding) * 2.0F)
                    + DensityUtil.dp2px(context, 1.0F);
            // Each row is 40dp; three rows at density 3 give 3 × 120 = 360 pixels.
            lp.height = heightM * menuItem + (DensityUtil.dp2px(context, 0.0f));

            // 根据点击点所在的半屏决定对话框位置
            boolean right = false;
            boolean bottom = true;

            // A touch in the right half puts the menu's right edge at the finger, otherwise its
            // left edge. For example, with a 1080 pixel screen and x = 900, the menu starts at 900
            // − 319 = 581. Coordinates reset to 0 place the menu at the top-left.
            if (x > screenWidth / 2) { // 靠右
                lp.x = x - lp.width;
                right = true;
            } else { // 靠左
                lp.x = x;
            }

            // A touch in the lower half puts the menu's bottom edge at the finger, so it opens
            // upward; otherwise its top edge is at the finger.
            if (y > screenHeight / 2) { // 靠下
                lp.y = y - lp.height;
                bottom = false;
            } else { // 靠上
                lp.y = y;
            }

            // 应用Dialog的属性
            dialogWindow.setAttributes(lp);

            // 设置动画效果
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            // One of four animation styles is picked to match the corner the menu grows from,
            // using the right and bottom flags set during placement.
            if (right) {
                if (bottom) {
                    dialogWindow.setWindowAnimations(R.style.chat_menu_anim_right_bottom);
                } else {
                    dialogWindow.setWindowAnimations(R.style.chat_menu_anim_right_top);
                }
            } else {
                if (bottom) {
                    dialogWindow.setWindowAnimations(R.style.chat_menu_anim_left_bottom);
                } else {
                    dialogWindow.setWindowAnimations(R.style.chat_menu_anim_left_top);
                }
            }
        }
        // 对话框外部点击关闭
        popupDialog.setCanceledOnTouchOutside(true);
    }

    // 判断消息是否在可撤回的时间窗口内（2分钟）
    private boolean isWithinRecallWindow(String messageTime) {
        // 尝试解析消息时间
        long messageTs = DateFormatter.parseTimestamp(messageTime);

        // A parse result of 0 or below counts as unreadable, and the message is then outside the
        // window.
        if (messageTs > 0) {
            // 获取当前时间
            long currentTime = USystemTime.getCurrentTime();

            // A clock read of 0 shows a toast and then falls through to false.
            if (currentTime == 0) {
                // 当前时间读取失败，显示时间错误提示
                Toast.makeText(context, "时间读取错误", Toast.LENGTH_SHORT).show();
            }

            // 计算时间差
            if (currentTime > 0) {
                // The message must lie strictly in the past and less than 120000 ms ago. For a
                // message at time T, now = T + 90000 gives true, T + 130000 gives false, and a
                // clock behind the message gives a negative difference and false.
                long timeDiff = currentTime - messageTs;

                long absTimeDiff = Math.abs(timeDiff);

                // 检查时间差是否在合理范围内（2分钟内）
                if (timeDiff > 0 && absTimeDiff < 2 * 60 * 1000) {
                    // 时间差在2分钟内
                    return true;
                }

            }
        }

        return false;
    }


    /**
     * Tells apart group invites, add-user codes and other content by their leading command text. A
     * result shorter than 9 characters leaves bcId empty. A result shorter than 11 characters
     * makes the second substring throw, which the try block in handleScanCode catches.
     */
    private void handleScanResult(String bcResult){
        String bcId = "";
        try {
            bcId = bcResult.substring(0, 9);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(bcId.equals("Cmd=group")) {
            String id;
            String name;
            try {
                // A group code the parser cannot read ends with a toast and opens nothing.
                id = ShareUrlParser.parseId(bcResult);
                name = ShareUrlParser.parseGroupName(bcResult);
            }catch (Exception e){
                Toast.makeText(context, "识别失败", Toast.LENGTH_SHORT).show();
                return;
            }
            String str = "groupName="+name + "&createUser="+id+"&scanUser="+selfUserId;
            // The group screen receives the name, the creator id, the current user as scanner, and
            // the raw content.
            openGroupDetail(name, id, selfUserId, bcResult);
        }else if ((bcResult.substring(0, 11)).equals("Cmd=adduser")) {
            String phoneFlag1;
            // Takes the account between "Id=" and ",Nick". For example,
            // "Cmd=adduser,Id=abc,Nick=x" gives "abc". If either marker is missing, indexOf
            // returns −1 and substring throws.
            int start = bcResult.indexOf("Id=");
            int end = bcResult.indexOf(",Nick");
            phoneFlag1 = bcResult.substring(start + "Id=".length(), end);
            Intent intent = new Intent(context, UStrangerInfoActivity.class);
            intent.putExtra("account", phoneFlag1);
            intent.putExtra("request_from", "request_from_code");
            context.startActivity(intent);
            // Closes the dialog held in the popupDialog field when one is set.
            if (popupDialog != null) {
                popupDialog.cancel();
            }
        } else {
            // Any other content opens the generic info screen with origin "1", the same origin
            // used by handleScanCode and onImageRecognized.
            Intent intent = new Intent(context, LImageInfoActivity.class);
            intent.putExtra("codeContent", bcResult);
            intent.putExtra("comeFromWhere", "1");
            context.startActivity(intent);
            if (popupDialog != null) {
                popupDialog.cancel();
            }
        }
    }

    /**
     * Packs the group fields and the group id parsed from the content into a JSON string. On a
     * JSONException the partly filled object is still sent.
     */
    private void openGroupDetail(String groupName, String createUser, String scanUser, String codeContent) {
        Intent intent = new Intent(context, LGroupShowActivity.class);
        Map<String, Object> parameters = new HashMap<>();
        JSONObject data = new JSONObject();
        try {
            data.put("groupName", groupName);
            data.put("createUser",createUser );
            data.put("scanUser", scanUser);
            data.put("id", ShareUrlParser.parseGroupId(codeContent));
        } catch (JSONException e) {
            e.printStackTrace();

        }

        intent.putExtra("lookGroupUserType", "lookGroupUserScan");
        intent.putExtra("scanInfo", data.toString());
        intent.putExtra("codeContent",codeContent);
        context.startActivity(intent);
    }

    /**
     * Empty content gets a toast. Group content is checked first, content matching no UrlFilter
     * rule goes to LConnectCodeTest with its code type (which can be null from the group banner),
     * and the rest goes to the info screen. Any exception, including one from handleScanResult, is
     * only printed.
     */
    private void handleScanCode(String scanCode, String isBarcode){
        try {
            if (scanCode.equals("")) {
                ToastUtil.showToast(context, context.getString(R.string.scan_code_empty), Toast.LENGTH_SHORT);
                return;
            }

            // 群聊的二维码优先识别
            if (UrlFilter.isGroupMessage(scanCode)) {
                // 群聊二维码
                handleScanResult(scanCode);
            } else if (!UrlFilter.matchesAnyFilter(scanCode)) {
                Intent intent = new Intent(context, LConnectCodeTest.class);
                intent.putExtra("scanResult", scanCode);
                intent.putExtra("codeType", isBarcode);
                context.startActivity(intent);
            }else{
                Intent intent = new Intent(context, LImageInfoActivity.class);
                intent.putExtra("codeContent", scanCode);
                intent.putExtra("comeFromWhere", "1");
                context.startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The decoder gets the path, the message text and a callback, and no reference to it is kept;
     * its result arrives in onImageRecognized.
     */
    private void recognizeImage(String imagePath, String content, String type) {
        new QrDecoder(context, imagePath, content,
                result -> onImageRecognized(result));
    }

    /**
     * Only a successful decode opens the info screen with the decoded content; a failed one does
     * nothing.
     */
    private void onImageRecognized(QrDecoder.QrResult result) {
        if(result.getSuccess()){
            Intent intent = new Intent(context, LImageInfoActivity.class);
            intent.putExtra("codeContent", result.getContent());
            intent.putExtra("comeFromWhere", "1");
            context.startActivity(intent);
        }
    }

}
