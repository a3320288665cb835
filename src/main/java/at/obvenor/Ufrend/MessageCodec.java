/*
 * Converts chat messages between objects and JSON strings and URL-encodes or URL-decodes their
 * text around server transfer. transformContent parses with Gson and writes back through toJson,
 * so the result carries only type, text and time. It also builds short list previews and collapses
 * runs of whitespace.
 */
package at.obvenor.Ufrend;

import android.util.Log;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCodec {

    /**
     * JSONObject drops a key whose value is null, so such fields are absent from the output.
     */
    static String toJson(ChatMessage chatMessage) {
        String type, text, time;
        type = chatMessage.getType();
        text = chatMessage.getContent();
        time = chatMessage.getTime();
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("text", text);
            json.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Malformed JSON returns null; Gson also returns null for an empty string.
     */
    static ChatMessage fromJson(String charContent) {
        ChatMessage chaMess;
        Gson gson = new Gson();
        try {
            chaMess = gson.fromJson(charContent, ChatMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
            chaMess = null;
        }
        return chaMess;
    }

    /**
     * URLEncoder turns spaces into "+", and these become "%20": "a b" gives "a%20b". A literal "+"
     * is already "%2B", so it is not affected. On failure the input comes back unchanged.
     */
    public static String urlEncode(String source) {
        String encodedSource = source;
        try {
            encodedSource = URLEncoder.encode(source, "UTF-8");
            encodedSource = encodedSource.replaceAll("\\+", "%20");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedSource;
    }

    /**
     * Both "+" and "%20" decode to a space. On failure the source comes back unchanged.
     */
    public static String urlDecode(String source) {
        String result = source;
        try {
            result = URLDecoder.decode(source, "UTF-8");
        } catch (Exception e) {
            Log.e("utf-8解码出现异常，解码内容：", "content");
        }
        return result;

    }

    /**
     * @param content 传送服务器前的最后一步编码
     * @param method  1:encode 2:decode
     * @return 编码后的聊天内容string字符串
     */
    static String transformContent(String content, int method) {
        ChatMessage chatMessage = fromJson(content);
        if (chatMessage == null) {
            return content;
        }
        switch (method) {
            case 1:
                if (chatMessage != null) {
                    chatMessage.setContent(urlEncode(chatMessage.getContent()));
                }
                return toJson(chatMessage);
            case 2:
                if (chatMessage != null) {
                    chatMessage.setContent(urlDecode(chatMessage.getContent()));
                }
                return toJson(chatMessage);
        }
        return content;
    }

    static String previewText(ChatMessage chatMessage) {
        String result = "";
        if (chatMessage != null) {
            // Types 0 and 10 show the decoded text, and the listed types show a fixed label. Any
            // other type gives "", and a null message gives null.
            switch (chatMessage.getType()) {
                case "5":
                    result = "[录音]";
                    break;
                case "10":
                case "0":
                    result = urlDecode(chatMessage.getContent());
                    break;
                case "1":
                    result = "[图片]";
                    break;
                case "2":
                    result = "[视频]";
                    break;
                case "3":
                    result = "[二维码]";
                    break;
            }
            return result;
        } else
            return null;
    }

    public static String normalizeWhitespace(String source){
        // Three or more newlines become two. " {7}+" matches exactly seven spaces, so ten spaces
        // become four: the first seven collapse to one and three remain.
        return source.replaceAll("\n\n+", "\n\n").replaceAll(" {7}+"," ");

    }

}
