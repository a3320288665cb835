/*
 * Drives the replies flow end to end under Robolectric. A friend's comment and like are first
 * recorded on the server. They are then announced to the device over a separate XMPP connection,
 * and the device's chat service stores them in the local timeline database. The test then walks
 * from the timeline tab through the new-message bar to the replies pager, opens the commenter's
 * profile, reports the comment and deletes it. The service field holds the chat service that
 * online starts, so tearDown can destroy it after each test. notify builds the message body by
 * calling TimelineBroadcaster and reading back the broadcast it emits, exactly as the sending
 * device would.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.LCustomClass.TimelineBroadcaster;
import at.obvenor.LCustomClass.database.TimeLineDbHelper;
import at.obvenor.Limagegroup.GroupTestSupport.User;
import at.obvenor.Ufrend.ChatJobsTest;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.ucomplain.UComplainActivity;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Replies: a friend's comments and likes on the user's posts reach the replies screen by the chat. */
@RunWith(RobolectricTestRunner.class)
public class ReplyJobsTest {
    /**
     * Set only by online; tests that never go online leave it null, which is why tearDown checks
     * it.
     */
    private ServiceController<UChatService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Signs me in on the device and starts its chat service, as after login. */
    private void online(User me) throws Exception {
        GroupTestSupport.actAs(me);
        service = ChatJobsTest.chatService();
    }

    /** What the friend's device sends when it comments on (to no one in particular) or likes a group (TimelineBroadcaster, then its chat connection). */
    private static void notify(User from, String group, User creator, String content, String commentId, String type) throws Exception {
        Application app = AppTestSupport.app();
        // Example: "type_comment" gives an empty recipient, while "type_zan" (or any other type)
        // addresses the group's creator by name.
        String to = "type_comment".equals(type) ? "" : creator.name;
        // Called for its side effect only: the broadcaster formats the update and broadcasts it,
        // and the body is taken from that broadcast below rather than built here.
        TimelineBroadcaster.sendTimelineUpdate(app, from.name, "", "", to, "", group, creator.name, "", content, commentId, "2024-01-05 12:00:00", type);
        String body = null;
        // by index, newest first: the app's threads may be adding broadcasts meanwhile
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Stops at the most recent intent with the timeline action; if none is found, body stays
        // null and is sent as null.
        for (int i = sent.size() - 1; i >= 0 && body == null; i--) {
            body = "com.xmpp.smack.update.timeline".equals(sent.get(i).getAction()) ? sent.get(i).getStringExtra("message") : null;
        }
        XMPPTCPConnection conn = GroupTestSupport.connect(from.name);
        // Addressed to the creator's bare JID on the chat server; the normal type and the
        // "timeline" subject mark it as a timeline update rather than a chat line.
        conn.sendStanza(conn.getStanzaFactory().buildMessageStanza().to(JidCreate.entityBareFrom(creator.name + "@www.appserver.example"))
                .ofType(Message.Type.normal).setSubject("timeline").setBody(body).build());
        // Each call opens and closes its own connection, so the two notifications are separate
        // sessions.
        conn.disconnect();
    }

    private static int stored() {
        // Opens the timeline database at version 2 and counts every saved message, so a result of
        // 2 means both the comment and the like were stored.
        return new TimeLineDbHelper(AppTestSupport.app(), "atimespace_timeline", null, 2).queryMsgs().size();
    }

    @Test
    public void aFriendsCommentAndLikeAreListedAndTheCommentIsReportedThenDeleted() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.befriend(me, friend);
        GroupTestSupport.localFriends(me, friend);
        int id = GroupTestSupport.group(me, "我的海边", true, GroupTestSupport.upload(me, "20240105120000000"));
        // The server's JSON reply to addComment carries the comment's "id", which travels in the
        // notification so the stored reply can later be deleted on the server.
        String commentId = (String) new com.google.gson.Gson().fromJson(GroupTestSupport.post(friend, "loganalysis/comment/addComment",
                "fromUser", friend.name, "toUser", "", "groupId", String.valueOf(id), "content", "真好看"), Map.class).get("id");
        GroupTestSupport.post(friend, "loganalysis/favour/addFavour", "userName", friend.name, "groupId", String.valueOf(id));
        online(me);
        notify(friend, "我的海边", me, "真好看", commentId, "type_comment");
        notify(friend, "我的海边", me, "", "", "type_zan");
        // Waits up to 10 s for the chat service to receive and store both notifications.
        assertTrue(AppTestSupport.idleUntil(() -> stored() == 2, 10000));

        // the timeline's new-message bar opens the replies
        LRecordActivity tab = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        tab.findViewById(R.id.record_timeline_line).performClick();
        LTimeLineActivity timeline = Robolectric.buildActivity(LTimeLineActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View bar = timeline.findViewById(R.id.new_msg_line);
        // The bar counts the stored new messages: one comment plus one like gives 2.
        assertTrue(GroupTestSupport.shows(bar, "2条新的消息"));
        bar.performClick();
        LReplyMessageActivity replies = Robolectric.buildActivity(LReplyMessageActivity.class, shadowOf(timeline).getNextStartedActivity()).setup().get();
        ViewGroup pager = GroupTestSupport.laidOut((ViewGroup) replies.findViewById(R.id.replymsg_pager));
        // Page 0 of the pager lists comments and page 1 lists likes; laidOut forces layout so the
        // list creates its rows before shows inspects them.
        ViewGroup comments = pager.getChildAt(0).findViewById(R.id.listView);
        assertTrue(GroupTestSupport.shows(GroupTestSupport.laidOut(comments), "真好看"));
        assertTrue(GroupTestSupport.shows(comments, friend.name));
        assertTrue(GroupTestSupport.shows(GroupTestSupport.laidOut((ViewGroup) pager.getChildAt(1).findViewById(R.id.listView)), friend.name));

        // The avatar in a comment row must open the commenter's profile, passing the friend's name
        // as the userName extra.
        GroupTestSupport.inRows(comments, R.id.head_iv).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(UFriendInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend.name, profile.getStringExtra("userName"));

        comments.getChildAt(0).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_report).performClick();
        // The report screen is started for a result; receiveResult at the end of this block hands
        // its result back by hand.
        Intent ask = shadowOf(replies).getNextStartedActivityForResult().intent;
        UComplainActivity report = Robolectric.buildActivity(UComplainActivity.class, ask).setup().get();
        android.widget.ListView types = report.findViewById(R.id.lv_complain_type);
        // Complaint types load asynchronously, so the test waits for all five before picking the
        // one at index 3.
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter().getCount() == 5, 10000));
        shadowOf(types).performItemClick(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        shadowOf(replies).receiveResult(ask, Activity.RESULT_OK, shadowOf(report).getResultIntent());
        assertTrue(AppTestSupport.idleUntil(() -> replies.getString(R.string.report_submitted).equals(ShadowToast.getTextOfLatestToast()), 10000));

        comments.getChildAt(0).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_tv).performClick();
        // Deleting must remove the row locally; the server query below must then return an empty
        // comment list, printed as "[]".
        assertTrue(AppTestSupport.idleUntil(() -> !GroupTestSupport.shows(GroupTestSupport.laidOut(comments), "真好看"), 10000));
        assertEquals("[]", String.valueOf(((Map) new com.google.gson.Gson().fromJson(GroupTestSupport.post(me,
                "loganalysis/myPicGroups/searchCommentAndFavours", "groupId", String.valueOf(id)), List.class).get(0)).get("comment")));
    }

    @Test
    public void aReplyOnAFriendsPostMayBeReportedButNotDeleted() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        // Written straight into the table with no chat involved; the group belongs to "friendx",
        // not to me, so this is a reply on someone else's post.
        new TimeLineDbHelper(app, "atimespace_timeline", null, 2).saveMsg("friendx", me.name, "朋友的山", "friendx", "7",
                "回你一句", "2024-01-05 12:00:00", "type_comment", "");
        LReplyMessageActivity replies = Robolectric.buildActivity(LReplyMessageActivity.class, new Intent(app, LReplyMessageActivity.class)).setup().get();
        ViewGroup pager = GroupTestSupport.laidOut((ViewGroup) replies.findViewById(R.id.replymsg_pager));
        ViewGroup comments = GroupTestSupport.laidOut((ViewGroup) pager.getChildAt(0).findViewById(R.id.listView));
        assertTrue(GroupTestSupport.shows(comments, "回你一句"));
        comments.getChildAt(0).performLongClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        // On a friend's post the menu hides delete but keeps report.
        assertEquals(View.GONE, menu.findViewById(R.id.delete_tv).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_report).getVisibility());
    }

    @Test
    public void theStoredRepliesStillOpenAfterALaterSchemaVersion() {
        int before = stored();
        // The count read at version 2 must survive opening at version 3, so the upgrade may
        // neither drop nor reject the stored rows.
        assertEquals(before, new TimeLineDbHelper(AppTestSupport.app(), "atimespace_timeline", null, 3).queryMsgs().size());
    }
}
