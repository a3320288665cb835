package at.obvenor.Ufrend;

import com.google.gson.annotations.SerializedName;

/**
 * 聊天消息内容：the JSON a chat message body carries ({"type","text","time"}), as MessageCodec
 * writes and reads it. The type is the message kind ("0" text, "1" picture, "3" QR code, "6"
 * recall, ...).
 */
public class ChatMessage {
    @SerializedName("type")
    private String type;
    @SerializedName("text")
    private String content;
    @SerializedName("time")
    private String time;

    public ChatMessage(String type, String content, String time) {
        this.type = type;
        this.content = content;
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }
}
