/*
 * Keeps the local chat history in one SQLite table, Chat. Each row holds the sender, the receiver,
 * the message as JSON from MessageCodec, and its time. Single, batch and offline writes all skip a
 * row when one with the same sender, receiver and content already exists, so the time plays no
 * part in duplicate detection. Reads page a two-way conversation newest first and return it oldest
 * first, turning each stored JSON into a ChatMessage2 with decoded text, file flags and bitmaps.
 * Offline delivery and notifyLatestMessage also push the newest message into ConversationDb, and
 * offline delivery shows a notification; each query or write method opens its own handle and
 * closes it at the end.
 */
package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import at.obvenor.R;
import at.obvenor.LCustomClass.DebugLog;
import zxing.qrcode.QrCodeEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatDatabase extends SQLiteOpenHelper {
    /**
     * Used for log tags, string resources, notifications and bitmap scaling; sendOfflineMessages
     * takes a separate context argument for ConversationDb and image downloads.
     */
    public Context context;

    public ChatDatabase(Context context) {
        super(context, "atimespace_chat", null, 1);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // chat_id is an integer primary key, so SQLite assigns it on insert; chat_datetime is the
        // column that pages and latest-message lookups sort by.
        db.execSQL("create table if not exists Chat (chat_id integer primary key,from_user varchar,to_user varchar,chat_content text,chat_datetime datetime)");
    }


    void saveMessage(String from, String to, String chat_content, String chat_datetime) {
        SQLiteDatabase db = getWritableDatabase();

        // The duplicate check compares only sender, receiver and the exact content text, so two
        // identical messages sent at different times count as one.
        Cursor result = db.query("Chat", new String[]{"*"}, "from_user=? and to_user=? and chat_content=?", new String[]{from, to, chat_content}, null, null, null);
        int count = result.getCount();
        /**
         * 判断冗余消息,如果有就不保存，没有再保存（相同的发送人、接收人、消息内容认为是同一条）
         */
        if (count == 0) {
            ContentValues content = new ContentValues();
            content.put("from_user", from);
            content.put("to_user", to);
            content.put("chat_content", chat_content);
            // A missing time is only logged, and the row is still written with the null or empty
            // time.
            if (chat_datetime == null || chat_datetime.equals("")) {
                Log.e(this.getClass().toString(), from + "发送给" + to + "的一条消息写入数据库时，时间为空，消息内容：【" + chat_content + "】");
            }
            content.put("chat_datetime", chat_datetime);
            // chat_id is passed as the null-column hack, but the values are never empty here
            // because at least three columns are always put.
            db.insert("Chat", "chat_id", content);

        } else {
            Log.e(context.toString(), "出现了重复的消息了，发送人【" + from + "】，接收人【" + to + "】消息内容【" + chat_content + "】时间【" + chat_datetime);

        }
        result.close();
        db.close();
    }


    //批量写入消息，已存在的消息不再写入
    void saveMessages(List<Map> content) {
        // Each entry needs from_user, to_user and content keys, and content holds a MessageCodec
        // JSON string.
        SQLiteDatabase db = getWritableDatabase();
        // One ContentValues is reused for every row; all four columns are overwritten before each
        // insert, so nothing carries over from the previous message.
        ContentValues values = new ContentValues();
        for (int i = 0; i < content.size(); i++) {
            Gson gson = new Gson();
            // Round-tripping through Gson yields a Map<String, Object> whatever map type the entry
            // arrived as.
            String jsonStr = gson.toJson(content.get(i));
            gson = new Gson();
            Map<String, Object> map = gson.fromJson(jsonStr, new TypeToken<Map<String, Object>>() {
            }.getType());

            String from_user = map.get("from_user").toString();
            String to_user = map.get("to_user").toString();
            String message = map.get("content").toString();
            // Blank bodies and bodies that MessageCodec cannot parse are skipped without logging.
            if (message.equals("")) {
                continue;
            }
            ChatMessage msg1 = MessageCodec.fromJson(message);
            if (msg1 == null) {
                continue;
            }
            // Re-encoding means the duplicate check and the stored text both use the MessageCodec
            // form rather than the incoming text.
            String chat_content = MessageCodec.toJson(msg1);
            String chat_datetime = msg1.getTime();

            Cursor result = db.query("Chat", new String[]{"*"}, "from_user=? and to_user=? and chat_content=?", new String[]{from_user, to_user, chat_content}, null, null, null);
            int count = result.getCount();
            //已经存在则不需要再插入
            if (count == 0) {

                values.put("from_user", from_user);
                values.put("to_user", to_user);
                values.put("chat_content", chat_content);
                // A message without its own time is stamped with the current time from
                // DateFormatter.
                if (chat_datetime == null) {
                    values.put("chat_datetime", DateFormatter.now());
                } else {
                    values.put("chat_datetime", chat_datetime);
                }
                db.insert("Chat", "chat_id", values);
            } else {
                Log.e(context.toString(), "addChatList出现了重复的消息了，发送人【" + from_user + "】，接收人【" + to_user + "】消息内容【" + chat_content + "】时间【" + chat_datetime);

            }
            result.close();
        }
        db.close();
    }


    /**
     * 离线消息入库
     */
    void sendOfflineMessages(Set<String> offlineMsgs, Map<String, List<MessageBean>> conversationHashMap, Context context) {

        // ConversationDb and ImageDownloader use the context argument, while strings and
        // notifications use this.context.
        ConversationDb conversationDb = new ConversationDb(context);
        SQLiteDatabase db = getWritableDatabase();
        // Each key of offlineMsgs must be present in conversationHashMap; its list is handled in
        // order, and only the last element drives the conversation update and the notification.
        for (String from_user : offlineMsgs) {

            List<MessageBean> entity = conversationHashMap.get(from_user);

            for (int i = 0; i < entity.size(); i++) {


                ContentValues values = new ContentValues();
                String from = entity.get(i).getFrom();
                String to = entity.get(i).getTo();
                String chat_content = entity.get(i).getBody();     //<<<直接是经过json编码的<<<
                ChatMessage msg = MessageCodec.fromJson(chat_content);
                if (msg == null) {
                    continue;
                }
                // A type "1" body carries a file name that is downloaded into the cache now;
                // because the type is not "6", the message is still stored below.
                if (msg.getType().equals("1")) {//图片消息下载缓存
                    String fileName = msg.getContent();
                    new ImageDownloader(context, null, fileName).load();
                }

                // A type "6" message gets no row of its own: its content is the URL-encoded JSON
                // of an earlier message, and that earlier row is rewritten in place.
                if (msg.getType().equals("6")) {
                    String oldMessage = MessageCodec.urlDecode(msg.getContent());  //<<<这是经过json编码和URL编码的<<<
                    ChatMessage chatMessage = MessageCodec.fromJson(oldMessage); /*将chat_content转换成对象，获得发送时间，用该时间为原始消息的时间，来判断哪一条删除的*/
                    if (chatMessage != null) {   //<<<判断是否是json格式，如果是再解析<<<

                        ContentValues content = new ContentValues();

                        //构造一条消息内容
                        ChatMessage target = new ChatMessage("6", msg.getTime(), chatMessage.getTime());
                        String chat_content2 = MessageCodec.toJson(target);

                        if (chat_content2 != null) {
                            content.put("chat_content", chat_content2);
                        }

                        int result = 0;
                        try {
                            // The match needs the stored content to equal oldMessage exactly; when
                            // no row matches, result stays 0.
                            result = db.update("Chat", content, "from_user=? and to_user=? and chat_content=?", new String[]{from, to, oldMessage});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The recall prompt and notification appear only if the recall is the
                        // sender's last message and a row actually changed; an exception in update
                        // also leaves result at 0.
                        if (i == entity.size() - 1) {
                            if (result > 0)
                            {


                                conversationDb.upsertConversation(from, this.context.getString(R.string.prompt6), msg.getTime(), "0", true);

                                UiTool.showNotification(this.context, FriendNames.getDisplayName(this.context, from), this.context.getString(R.string.prompt6), from, 0);

                            }
                        }
                    }
                } else {
                    // Other types use the same sender, receiver and content duplicate test as
                    // saveMessage and store the message's own time.
                    Cursor cursor = db.query("Chat", new String[]{"*"}, "from_user=? and to_user=? and chat_content=?", new String[]{from, to, chat_content}, null, null, null);
                    String datetime = msg.getTime();
                    int count = cursor.getCount();
                    //已经存在则不需要再插入
                    if (count == 0) {

                        values.put("from_user", from);
                        values.put("to_user", to);
                        values.put("chat_content", chat_content);
                        values.put("chat_datetime", datetime);
                        db.insert("Chat", "chat_id", values);
                    } else {
                        DebugLog.logError(this.context.toString(), "写入离线消息,出现了重复的消息了，发送人【" + from + "】，接收人【" + to + "】消息内容【" + chat_content + "】时间【" + datetime);
                    }
                    cursor.close();

                    // For a list of three messages this runs once, at index 2, with 3 as the
                    // unread count; if that last body failed to parse, the continue above skips it
                    // and no notification is shown.
                    if (i == entity.size() - 1) {



                        conversationDb.upsertUnreadConversation(from, MessageCodec.urlDecode(chat_content), msg.getTime(), msg.getType(), entity.size());
                        UiTool.showNotification(this.context, FriendNames.getDisplayName(this.context, from), MessageCodec.previewText(msg), from, 0);

                    }
                }
            }
        }
        db.close();
    }

    //删除所有与某的聊天
    int deleteChatsWith(String friend_account) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes both directions of the conversation and returns the number of deleted rows, 0 if
        // there were none.
        int result = db.delete("Chat", "from_user= ? or to_user= ?", new String[]{friend_account, friend_account});


        db.close();
        return result;
    }

    //获取所有聊天记录
    public List<ChatMessage2> getChatList(String from, String myaccount, int start) {
        // Loads one page of the two-way conversation between from and myaccount.
        SQLiteDatabase db = this.getReadableDatabase();
        List<ChatMessage2> chatMessageList = new ArrayList<>();

        try {
            // Limit start,17 skips start rows of the newest-first order and takes up to 17: start
            // 0 gives the 17 newest, and start 17 gives the next 17 older.
            Cursor cursor = db.query("Chat", new String[]{"from_user", "to_user", "chat_content", "chat_datetime"}, "(from_user = ? and to_user = ?) or (from_user = ? and to_user = ?)", new String[]{from, myaccount, myaccount, from}, null, null, "chat_datetime DESC", start + ",17");
            int from_user = cursor.getColumnIndex("from_user");
            int chat_content = cursor.getColumnIndex("chat_content");
            int chat_datetime = cursor.getColumnIndex("chat_datetime");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ChatMessage2 chatMessage2 = new ChatMessage2();
                Log.e("", cursor.getString(chat_content));

                // Own messages get the fixed sender "yourself"; other messages keep the account
                // name.
                if (cursor.getString(from_user).equals(myaccount)) {
                    chatMessage2.setFrom("yourself");
                    chatMessage2.setMyChat(true);
                } else {
                    chatMessage2.setFrom(cursor.getString(from_user));
                    chatMessage2.setMyChat(false);
                }
                ChatMessage msg_json = MessageCodec.fromJson(cursor.getString(chat_content));

                // Unparsable rows are dropped, so a page can hold fewer than 17 items; continue in
                // this for loop still runs moveToNext.
                if (msg_json == null) {
                    continue;
                }
                String message_type = msg_json.getType();
                String message = MessageCodec.urlDecode(msg_json.getContent());
                chatMessage2.setType(message_type);
                if (!message_type.equals("0")) {

                    // Recalled rows keep the decoded replacement content as their text and get no
                    // file path or bitmap.
                    if (message_type.equals("6")) {  //如果是删除的消息，重设message,设置time,设置图标
                        chatMessage2.setRecalled(true);
                        chatMessage2.setTime(cursor.getString(chat_datetime));
                        chatMessage2.setMessage(message);
                        chatMessageList.add(chatMessage2);

                    } else {
                        chatMessage2.setFile(true);
                        chatMessage2.setMessage(message);

                        // Non-zero types other than "6" that are not listed here are flagged as
                        // files but get no path or bitmap.
                        switch (message_type) {
                            case "1":  //图片
                            case "5":  //语音二维码
                            case "2":  //视频
                                String fileName = ImageDownloader.getFileName(message);
                                // The cached file sits under a fixed external-storage path and is
                                // named by ImageDownloader.getFileName(message).
                                chatMessage2.setFilePath("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + fileName);
                                Bitmap bitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + fileName);
                                if (bitmap != null) {
                                    if (message_type.equals("1") || message_type.equals("5")) {
                                        bitmap = BitmapScaler.scaleToAvatarSize(context, bitmap);
                                    }
                                    if (message_type.equals("2")) {
                                        bitmap = ImageUtils.addPlayOverlay(BitmapScaler.scaleToAvatarSize(context, bitmap), context);
                                    }
                                    chatMessage2.setFileBitmap(bitmap);
                                } else {
                                    chatMessage2.setDownloaded(true);
                                }
                                break;
                            case "3":  //文件二维码
                                chatMessage2.setFilePath("");
                                chatMessage2.setFileBitmap(QrCodeEncoder.encodeQrBitmap(message));
                                break;
                            case "9":  //图片二维码
                                chatMessage2.setFilePath("");
                                chatMessage2.setFileBitmap(ImageDownloader.buildQrBitmap(message, "EAN"));
                                break;
                        }
                        chatMessage2.setTime(cursor.getString(chat_datetime));
                        chatMessageList.add(chatMessage2);

                    }
                } else {
                    chatMessage2.setFile(false);
                    chatMessage2.setMessage(message);
                    chatMessage2.setTime(cursor.getString(chat_datetime));
                    chatMessageList.add(chatMessage2);
                }
            }
            cursor.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
        db.close();
        // Reversed so that the page reads from oldest to newest.
        Collections.reverse(chatMessageList);
        return chatMessageList;
    }


    //更新一条聊天记录的内容
    public int updateMessage(String from, String to, String message, String message_new) {
        SQLiteDatabase db = this.getWritableDatabase();

        int result = 0;
        ContentValues content = new ContentValues();
        // With message_new null nothing is put; any exception from update is printed and 0 is
        // returned.
        if (message_new != null) {
            content.put("chat_content", message_new);
        }
        try {
            result = db.update("Chat", content, "from_user=? and to_user=? and chat_content=?", new String[]{from, to, message});
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return result;
    }


    //获取所有图片消息
    Map<String, Object> getImageInfo(String from, String myaccount, String type, String dateTime) {
        // Builds a gallery of the conversation's type "1" messages as cache paths, with the raw
        // content listed under cloudFileUrl.
        SQLiteDatabase db = this.getReadableDatabase();
        int position = 0;
        Map<String, Object> result = new HashMap<>();
        List<Object> path = new ArrayList<>();
        List<Object> mediaName = new ArrayList<>();

        // No limit is set, so the whole conversation is scanned newest first.
        Cursor cursor = db.query("Chat", new String[]{"chat_content"}, "(from_user = ? and to_user = ?) or (from_user = ? and to_user = ?)", new String[]{from, myaccount, myaccount, from}, null, null, "chat_datetime DESC", null);
        int chat_content3 = cursor.getColumnIndex("chat_content");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatMessage chatMessage = MessageCodec.fromJson(cursor.getString(chat_content3));

            if (chatMessage != null) {
                if (chatMessage.getType().equals("1")) {
                    /**
                     * 这里注意了，如果是已删除（type==6）的图片，c是修改了里面的内容，即原来的内容没有了，所以跳过
                     */
                    path.add("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(chatMessage.getContent()));
                    mediaName.add(chatMessage.getContent());
                    // The selected image is the one whose time equals dateTime and whose content
                    // equals the type argument; the last match in newest-first order wins, and
                    // with no match position stays 0.
                    if (chatMessage.getTime().equals(dateTime) && chatMessage.getContent().equals(type)) {
                        position = path.size() - 1;
                    }

                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        db.close();


        Collections.reverse(path);
        Collections.reverse(mediaName);
        result.put("dataList", path);
        // Converts the newest-first index to the reversed list: with 5 images and the match at
        // index 1 this gives 5-1-1 = 3, and with no images it gives -1.
        result.put("position", path.size() - 1 - position);
        result.put("cloudFileUrl", mediaName);
        return result;
    }

    void notifyLatestMessage(String myaccount, String from) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Limit 1 returns at most the newest row, so the loop body runs zero times or once.
        Cursor cursor = db.query("Chat", new String[]{"from_user", "to_user", "chat_content", "chat_datetime"}, "(from_user = ? and to_user = ?) or (from_user = ? and to_user = ?)", new String[]{from, myaccount, myaccount, from}, null, null, "chat_datetime DESC", "1");

        int chat_content = cursor.getColumnIndex("chat_content");


        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            ChatMessage msg_json = MessageCodec.fromJson(cursor.getString(chat_content));

            if (msg_json != null) {
                String datetime =   msg_json.getTime();
                String message_type =   msg_json.getType();

                String message =   msg_json.getContent();



                ConversationDb conversationDb = new ConversationDb(this.context);
                // Stores the raw content without URL-decoding, together with the message's own
                // time and type.
                conversationDb.upsertConversation(from, message, datetime, message_type, true);



            }


            cursor.moveToNext();
        }
        cursor.close();
        db.close();

    }

    /**
     * The database version is 1, and nothing is migrated here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
