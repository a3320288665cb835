/*
 * Sends timeline and joint-invite events as implicit broadcasts. Each carries a Gson JSON map in
 * the "message" extra plus addressing extras. The JSON keys match those
 * AppPrefs.saveTimelineMessage and saveJointMessage read back, so a key renamed here must be
 * renamed there too. Any exception while building or sending is printed and swallowed, so callers
 * get no sign of failure.
 */
package at.obvenor.LCustomClass;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TimelineBroadcaster {

    public static void sendTimelineUpdate(Context context, String fromUser, String fromNick, String fromVip,
                                          String toUser, String toNick, String groupName, String ownerId,
                                          String previewUrl, String content, String commentId, String timestamp, String commentType) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.xmpp.smack.update.timeline");
            Map msgMap = new HashMap();
            msgMap.put("fromUser", fromUser);
            msgMap.put("fromNick", fromNick);
            // vipLevel, fromNick and toNick travel in the JSON, but saveTimelineMessage does not
            // store them.
            msgMap.put("vipLevel", fromVip);
            msgMap.put("toUser", toUser);
            msgMap.put("toNick", toNick);
            msgMap.put("groupName", groupName);
            msgMap.put("creator", ownerId);
            msgMap.put("firstPic", previewUrl);
            msgMap.put("content", content);
            msgMap.put("time", timestamp);
            msgMap.put("commentID", commentId);
            msgMap.put("type", commentType);
            String msgJson = new Gson().toJson(msgMap);
            intent.putExtra("message", msgJson);
            // creator and toUser are also set as plain extras, so a receiver can read them without
            // parsing the JSON.
            intent.putExtra("creator", ownerId);
            intent.putExtra("toUser", toUser);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries no inviteName, which saveJointMessage reads only for JType_edited; it does hold the
     * four keys read before that check.
     */
    public static void sendJointInvite(Context context, String groupName, String ownerId, String inviteTime,
                                       String toUser, String jType) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.xmpp.smack.joint.invite");
            Map msgMap = new HashMap();
            msgMap.put("groupName", groupName);
            msgMap.put("creator", ownerId);
            msgMap.put("inviteTime", inviteTime);
            msgMap.put("JType", jType);
            String msgJson = new Gson().toJson(msgMap);
            intent.putExtra("message", msgJson);
            intent.putExtra("toUser", toUser);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from sendJointInvite by adding inviteName to the JSON and addressing the broadcast
     * to ownerId rather than a separate toUser.
     */
    public static void sendJointInviteWithName(Context context, String groupName, String ownerId, String inviteTime,
                                               String inviterName, String jType) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.xmpp.smack.joint.invite");
            Map msgMap = new HashMap();
            msgMap.put("groupName", groupName);
            msgMap.put("creator", ownerId);
            msgMap.put("inviteTime", inviteTime);
            msgMap.put("inviteName", inviterName);
            msgMap.put("JType", jType);
            String msgJson = new Gson().toJson(msgMap);
            intent.putExtra("message", msgJson);
            intent.putExtra("toUser", ownerId);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
