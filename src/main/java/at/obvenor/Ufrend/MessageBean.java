/*
 * Holds a message's sender, recipient and body, with Gson mapping the fields to the JSON keys
 * from, to and body. The body accessors are package-private while the others are public.
 */
package at.obvenor.Ufrend;

import com.google.gson.annotations.SerializedName;

/**
 * 消息实体类
 */
public class MessageBean {
    //消息发送方
    @SerializedName("from")
    private String from;
    //消息接收方
    @SerializedName("to")
    private String to;
    //消息内容
    @SerializedName("body")
    private String body;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    String getBody() {
        return body;
    }

    void setBody(String body) {
        this.body = body;
    }
}
