/*
 * Holds one chat message for building chat list rows: which side sent it, its time, download and
 * recall flags, file kind and path, both accounts and an optional decoded bitmap. Gson annotations
 * map each field to a JSON key, so the keys, not the Java names, define the serialized form;
 * isDownloaded uses the key "isDownload" and isRecalled uses "isRecall". isSameMessage treats two
 * messages as one when sender, recipient, text and time all match. clone gives a shallow field
 * copy.
 */
package at.obvenor.Ufrend;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

/**
 * 此为聊天消息实体类，用于生成聊天ListView的子项视图。
 */
public class ChatMessage2 implements Cloneable{
    //是否为我方发送的消息
    @SerializedName("isMyChat")
    private boolean isMyChat;
    //发送消息时间
    @SerializedName("time")
    private String time;
    //文件是否已经下载
    @SerializedName("isDownload")
    private boolean isDownloaded;
    // 消息是否撤回
    @SerializedName("isRecall")
    private boolean isRecalled;
    //是否包含文件类型消息
    @SerializedName("isFile")
    private boolean isFile;
    //文件类型
    @SerializedName("type")
    private String type;
    //消息内容
    @SerializedName("message")
    private String message;
    //文件路径
    @SerializedName("filePath")
    private String filePath;
    /**
     * Sender account; it is one of the four values isSameMessage compares.
     */
    @SerializedName("from")
    private String from;
    /**
     * Recipient account; it is set only by the full constructor, as this class has a getter but no
     * setter for it.
     */
    @SerializedName("toUser")
    private String toUser;
    /**
     * Decoded image shown in the row; its JSON key is "file".
     */
    @SerializedName("file")
    private Bitmap fileBitmap;

    /**
     * The parameter order differs from the field order: isFile comes before isRecalled here, so
     * check argument positions when calling.
     */
    ChatMessage2(boolean isMyChat, String time, boolean isDownloaded, boolean isFile,
            boolean isRecalled, String type, String message, String filePath, String from,
            String toUser, Bitmap fileBitmap) {
        this.isMyChat = isMyChat;
        this.time = time;
        this.isDownloaded = isDownloaded;
        this.isFile = isFile;
        this.isRecalled = isRecalled;
        this.type = type;
        this.message = message;
        this.filePath = filePath;
        this.from = from;
        this.toUser = toUser;
        this.fileBitmap = fileBitmap;
    }

    /**
     * Leaves every field at its default of false or null; MessageBuilder fills it through the
     * setters.
     */
    ChatMessage2() {
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field by reference, so the copy shares the same Bitmap and
        // String objects as this message.
        return super.clone();
    }

    /**
     * 是否是同一消息
     */
    public boolean isSameMessage(ChatMessage2 chatMessage2) {
        // String.valueOf turns a null field into the text "null", so two null fields compare equal
        // instead of throwing; the argument itself must not be null. Flags, type, path and bitmap
        // are not compared.
        return String.valueOf(from).equals(String.valueOf(chatMessage2.getFrom())) &&
                String.valueOf(toUser).equals(String.valueOf(chatMessage2.getToUser())) &&
                String.valueOf(this.getMessage()).equals(String.valueOf(chatMessage2.getMessage())) &&
                (String.valueOf(this.getTime())).equals(String.valueOf(chatMessage2.getTime()));
    }


    public boolean isMyChat() {
        return isMyChat;
    }

    public void setMyChat(boolean myChat) {
        isMyChat = myChat;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

    public boolean isRecalled() {
        return isRecalled;
    }

    public void setRecalled(boolean recalled) {
        isRecalled = recalled;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getToUser() {
        return toUser;
    }

    public Bitmap getFileBitmap() {
        return fileBitmap;
    }

    public void setFileBitmap(Bitmap fileBitmap) {
        this.fileBitmap = fileBitmap;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
