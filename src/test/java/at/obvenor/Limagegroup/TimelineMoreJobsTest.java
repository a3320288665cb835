/*
 * Exercises likes, comments, replies, reporting and editing on the timeline, on the bindings feed
 * and on a friend's publications, driving the screens under Robolectric. Each test seeds users,
 * groups and comments through GroupTestSupport and waits with AppTestSupport.idleUntil until the
 * list shows them. It then acts on rows and checks the result both on screen and on the server.
 * The helpers held and holds fetch a group's comments and likes from the server, and comment finds
 * one comment line in the list by its text.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.Limagegroup.GroupTestSupport.User;
import at.obvenor.ucomplain.UComplainActivity;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Likes, comments and replies on the timeline; publications seen from a friend's profile. */
@RunWith(RobolectricTestRunner.class)
public class TimelineMoreJobsTest {

    /**
     * Posts to the comments-and-favours query for the group and parses the reply as a JSON list
     * with Gson, returning its first element as a map. An empty list throws on get(0).
     */
    private static Map held(User u, int id) throws Exception {
        return (Map) new Gson().fromJson(GroupTestSupport.post(u, "loganalysis/myPicGroups/searchCommentAndFavours",
                "groupId", String.valueOf(id)), List.class).get(0);
    }

    /**
     * Matches against the map's string form, whose entries read key=value; that is why callers
     * search for "userName=" followed by a name. Any failure, including a failed request or an
     * empty reply, counts as false, so false does not prove the text is gone.
     */
    private static boolean holds(User u, int id, String text) {
        try {
            return String.valueOf(held(u, id)).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes the reply container from the rows and returns the first child whose text contains the
     * given text, or null when none does. Each child is cast to TextView, so the container must
     * hold only text views.
     */
    private static View comment(ViewGroup list, String text) {
        ViewGroup rows = (ViewGroup) GroupTestSupport.inRows(list, R.id.reply_line);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().contains(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * One comment from the friend is seeded on the friend's published group. The test then likes,
     * sends an emoji comment, replies to the friend, copies and deletes its own comment, and
     * reports the friend's comment, in that order, because each step relies on the list state the
     * previous one left.
     */
    @Test
    public void likeCommentWithEmojiReplyCopyDeleteOwnAndReportAFriendsComment() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.befriend(me, friend);
        int id = GroupTestSupport.group(friend, "朋友的湖", true, GroupTestSupport.upload(friend, "20240108120000000"));
        GroupTestSupport.post(friend, "loganalysis/comment/addComment", "fromUser", friend.name, "toUser", "",
                "groupId", String.valueOf(id), "content", "真好看");

        LTimeLineActivity timeline = Robolectric.buildActivity(LTimeLineActivity.class, new Intent(app, LTimeLineActivity.class)).setup().get();
        ViewGroup list = timeline.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "真好看"), 10000));

        GroupTestSupport.inRows(list, R.id.go_zan_line).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), me.name), 10000));
        // The like must reach the server as an entry holding my user name, not just appear in the
        // list.
        assertTrue(holds(me, id, "userName=" + me.name));

        GroupTestSupport.inRows(list, R.id.go_reply_line).performClick();
        timeline.findViewById(R.id.emoji_iv).performClick();
        GridView emojis = GroupTestSupport.laidOut((GridView) timeline.findViewById(R.id.emotion_gv));
        // Picking the first emoji inserts it into the reply box; its text is read back rather than
        // assumed, and the typed words are appended after it.
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        TextView input = timeline.findViewById(R.id.reply_et);
        String emoji = input.getText().toString();
        assertTrue(emoji.length() > 0);
        input.append("我也去过");
        timeline.findViewById(R.id.send_reply_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), emoji + "我也去过"), 10000));

        comment(list, "真好看").performClick();
        // Tapping the friend's comment turns the next send into a reply, shown by a hint that
        // names the friend.
        assertEquals("回复" + friend.name + ":", input.getHint().toString());
        input.setText("谢谢分享");
        timeline.findViewById(R.id.send_reply_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "回复"), 10000));
        // The server then holds three comments in order: the friend's seeded one, mine with an
        // empty toUser as a plain comment, and my reply whose toUser is the friend.
        List<Map> comments = (List<Map>) held(me, id).get("comment");
        assertEquals(3, comments.size());
        assertEquals("", comments.get(1).get("toUser"));
        assertEquals(friend.name, comments.get(2).get("toUser"));

        comment(list, "我也去过").performLongClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.copy_tv).performClick();
        // Copy must put the exact comment text, emoji included, on the clipboard.
        assertEquals(emoji + "我也去过", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        comment(list, "我也去过").performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> comment(list, "我也去过") == null, 10000));
        // The deleted comment is looked up in its MessageCodec.urlEncode form, while the seeded
        // comment is looked up as plain text; the friend's comment must survive my delete.
        assertTrue(!holds(me, id, at.obvenor.Ufrend.MessageCodec.urlEncode("我也去过")) && holds(me, id, "真好看"));

        comment(list, "真好看").performLongClick();
        menu = shadowOf(app).getLatestPopupWindow().getContentView();
        // On the friend's comment on the friend's own group, the delete entry is hidden from me.
        assertEquals(View.GONE, menu.findViewById(R.id.delete_tv).getVisibility());
        menu.findViewById(R.id.tv_report).performClick();
        // Reporting starts the complaint screen for a result. The same intent builds that screen,
        // and its result intent is handed back to the timeline, which must then show the submitted
        // toast.
        Intent ask = shadowOf(timeline).getNextStartedActivityForResult().intent;
        UComplainActivity report = Robolectric.buildActivity(UComplainActivity.class, ask).setup().get();
        android.widget.ListView types = report.findViewById(R.id.lv_complain_type);
        // The complaint types load asynchronously; five entries are expected before the one at
        // index 3 is chosen and confirmed.
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter().getCount() == 5, 10000));
        shadowOf(types).performItemClick(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        shadowOf(timeline).receiveResult(ask, Activity.RESULT_OK, shadowOf(report).getResultIntent());
        assertTrue(AppTestSupport.idleUntil(() -> timeline.getString(R.string.report_submitted).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void aFriendsPublicationsFromTheirProfileThenEditingMyOwnGroup() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        // The friend's groups are created first, one published and one not. My own published group
        // uses a picture uploaded through CloudSeed as a blue JPEG.
        GroupTestSupport.group(friend, "朋友的桥", true, GroupTestSupport.upload(friend, "20240109120000000"));
        GroupTestSupport.group(friend, "朋友的草稿二", false, GroupTestSupport.upload(friend, "20240109120100000"));
        User me = GroupTestSupport.user();
        GroupTestSupport.befriend(me, friend);
        String pic = CloudSeed.upload(me.name, "20240109120200000", "jpg", CloudSeed.jpeg(java.awt.Color.BLUE), "", null, 0, 0)[0];
        GroupTestSupport.group(me, "我的塔", true, pic);

        at.obvenor.Ufrend.UFriendInfoActivity profile = Robolectric.buildActivity(at.obvenor.Ufrend.UFriendInfoActivity.class,
                new Intent().putExtra("userName", friend.name)).setup().get();
        // The album entry on the friend's profile starts the publications screen; the started
        // intent is reused so that its extras reach the screen.
        profile.findViewById(R.id.ll_album).performClick();
        LMyPublishActivity theirs = Robolectric.buildActivity(LMyPublishActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup list = theirs.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "朋友的桥"), 10000));
        // Only the friend's published group may appear: neither their draft nor my group.
        assertTrue(!GroupTestSupport.shows(list, "朋友的草稿二") && !GroupTestSupport.shows(list, "我的塔"));
        // The more button is hidden on someone else's publication, so no edit or delete is offered
        // there.
        assertEquals(View.GONE, GroupTestSupport.inRows(list, R.id.more_iv).getVisibility());

        LMyPublishActivity mine = Robolectric.buildActivity(LMyPublishActivity.class, new Intent(app, LMyPublishActivity.class)).setup().get();
        ViewGroup own = mine.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(own), "我的塔"), 10000));
        GroupTestSupport.inRows(own, R.id.more_iv).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.edit_publish_tv).performClick();
        // The edit entry opens the group form as a child of the publications screen; the wait
        // overlay going away marks that the group's fields have loaded.
        at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity form = GroupRulesJobsTest.child(mine, at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity.class);
        assertTrue(AppTestSupport.idleUntil(() -> form.findViewById(R.id.wait_rl).getVisibility() == View.GONE, 10000));
        assertEquals("我的塔", ((TextView) form.findViewById(R.id.title_et)).getText().toString());
        ((TextView) form.findViewById(R.id.content_et)).setText("塔边的晚霞");
        GroupRulesJobsTest.save(form);
        GroupRulesJobsTest.back(mine, form);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(own), "塔边的晚霞"), 10000));
        // The edited text must show in my list after going back, and must reach the server
        // url-encoded as groupContext.
        assertEquals(at.obvenor.Ufrend.MessageCodec.urlEncode("塔边的晚霞"), GroupRulesJobsTest.held(me, "我的塔").get("groupContext"));
    }

    /**
     * The group is mine, published, bound to an EAN_13 code, and carries one comment from the
     * friend, so the bindings feed lists it with that comment.
     */
    @Test
    public void onMyBindingsFeedILikeAndUnlikeReplyToAFriendAndDeleteTheirComment() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.befriend(me, friend);
        int id = GroupTestSupport.group(me, "扫码的湖", true, GroupTestSupport.upload(me, "20240110120000000"));
        GroupTestSupport.post(me, "loganalysis/bind/addBind", "creator", me.name, "groupId", String.valueOf(id),
                "bindingCode", "6901234567892", "bindingCodeType", "EAN_13");
        GroupTestSupport.post(friend, "loganalysis/comment/addComment", "fromUser", friend.name, "toUser", "",
                "groupId", String.valueOf(id), "content", "在哪买的");

        LMyConnectionActivity feed = Robolectric.buildActivity(LMyConnectionActivity.class, new Intent(app, LMyConnectionActivity.class)).setup().get();
        ViewGroup list = feed.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "在哪买的"), 10000));
        GroupTestSupport.inRows(list, R.id.go_zan_line).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.inRows(list, R.id.zan_user_tv), me.name), 10000));
        assertTrue(holds(me, id, "userName=" + me.name));
        // A second tap on the like asks for confirmation first. Only after confirming must my name
        // leave the liked-by line and the server entry.
        GroupTestSupport.inRows(list, R.id.go_zan_line).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !GroupTestSupport.shows(GroupTestSupport.inRows(list, R.id.zan_user_tv), me.name), 10000));
        assertTrue(!holds(me, id, "userName=" + me.name));

        // A plain tap on the friend's comment makes the send a reply, so the new comment at index
        // 1 on the server has the friend as toUser.
        comment(list, "在哪买的").performClick();
        ((TextView) feed.findViewById(R.id.reply_et)).setText("超市");
        feed.findViewById(R.id.send_reply_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> comment(list, "超市") != null, 10000));
        assertEquals(friend.name, ((List<Map>) held(me, id).get("comment")).get(1).get("toUser"));

        comment(list, "在哪买的").performLongClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        // On my own group, the menu for the friend's comment offers both report and delete, and
        // deleting it must keep my reply.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_report).getVisibility());
        menu.findViewById(R.id.delete_tv).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> comment(list, "在哪买的") == null, 10000));
        assertTrue(!holds(me, id, "在哪买的") && holds(me, id, at.obvenor.Ufrend.MessageCodec.urlEncode("超市")));
    }

    /**
     * The timeline starts in card mode from the stored timelineMode preference and waits until the
     * loaded publications are cached in picCache. A like from the friend is then broadcast as a
     * JSON message on the timeline update action. After one second of idling, the activity must
     * still be running and showing the card pager.
     */
    @Test
    public void inCardModeAFriendsLikeOnALoadedPostKeepsTheTimelineOpen() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.befriend(me, friend);
        GroupTestSupport.group(friend, "朋友的山", true, GroupTestSupport.upload(friend, "20240111120000000"));
        app.getSharedPreferences("picCache", 0).edit().putString("timelineMode", "timelineCard").commit();

        LTimeLineActivity timeline = Robolectric.buildActivity(LTimeLineActivity.class, new Intent(app, LTimeLineActivity.class)).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> app.getSharedPreferences("picCache", 0).getString("timelinePublishList", "").contains("朋友的山"), 10000));
        Map<String, String> like = new java.util.HashMap<>();
        like.put("type", "type_zan");
        like.put("fromUser", friend.name);
        like.put("fromNick", friend.name);
        like.put("toUser", "");
        like.put("groupName", "朋友的山");
        like.put("creator", friend.name);
        like.put("content", "");
        like.put("time", "2024-01-11 12:00:00");
        like.put("commentID", "");
        app.sendBroadcast(new Intent("com.xmpp.smack.timeline.update").putExtra("message", new Gson().toJson(like)));
        // A condition that never holds makes idleUntil run the looper for the full 1000 ms, so the
        // broadcast gets processed.
        AppTestSupport.idleUntil(() -> false, 1000);
        assertTrue(!timeline.isFinishing());
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.viewPager).getVisibility());
    }

    @Test
    public void aLongPressOnAFriendsCommentOpensItsMenuWithoutStartingAReply() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.befriend(me, friend);
        int id = GroupTestSupport.group(friend, "朋友的河", true, GroupTestSupport.upload(friend, "20240112120000000"));
        GroupTestSupport.post(friend, "loganalysis/comment/addComment", "fromUser", friend.name, "toUser", "",
                "groupId", String.valueOf(id), "content", "水很清");

        LTimeLineActivity timeline = Robolectric.buildActivity(LTimeLineActivity.class, new Intent(app, LTimeLineActivity.class)).setup().get();
        ViewGroup list = timeline.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "水很清"), 10000));
        View comment = comment(list, "水很清");
        // The press is held for two seconds of looper time before release, longer than the
        // platform's long-press timeout; the up event is stamped 2000 ms after the down.
        comment.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        comment.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2000, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // The release after a long press must not also count as a tap, so the reply hint must not
        // be set to answer the friend.
        assertTrue(!("回复" + friend.name + ":").equals(String.valueOf(((TextView) timeline.findViewById(R.id.reply_et)).getHint())));
    }
}
