/*
 * Drives the timeline, my-publications and bindings screens end to end under Robolectric against
 * seeded server data. Each test creates users and groups through GroupTestSupport, opens a screen
 * either from a click on the record tab or from a direct intent, then polls with
 * AppTestSupport.idleUntil, for up to 10000 ms, until a laid-out list shows an expected title.
 * Only then does it assert what is absent or changed. Actions follow the same order each time: the
 * row's more button, then the popup window it opens, then the confirm dialog. Results are checked
 * both on screen and by querying the server again.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.Limagegroup.GroupTestSupport.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The timeline, publications, bindings feed and replies, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /**
     * Three groups are seeded and only one should appear: the friend's published group. The
     * friend's unpublished group and the stranger's published group test the two filters
     * separately, so a timeline that ignored either the friendship or the published flag would
     * fail one of the assertFalse checks.
     */
    @Test
    public void timelineShowsFriendsPublishedGroupsOnly() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User stranger = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        // Only me and friend are linked; the stranger stays unconnected, which is what keeps that
        // group out of my timeline.
        GroupTestSupport.befriend(me, friend);
        // The boolean argument is the published flag that the assertions below rely on; each
        // upload gets a distinct stamp, so each group carries a different picture.
        GroupTestSupport.group(friend, "朋友的海边", true, GroupTestSupport.upload(friend, "20240103120000000"));
        GroupTestSupport.group(friend, "朋友的草稿", false, GroupTestSupport.upload(friend, "20240103120100000"));
        GroupTestSupport.group(stranger, "陌生人的山", true, GroupTestSupport.upload(stranger, "20240103120200000"));

        // the third home tab opens it
        LRecordActivity tab = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        tab.findViewById(R.id.record_timeline_line).performClick();
        // The intent the record tab fired is taken from the application's shadow and used to build
        // the timeline activity, so any extras the tab adds reach it.
        Intent open = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        LTimeLineActivity timeline = Robolectric.buildActivity(LTimeLineActivity.class, open).setup().get();
        View list = timeline.findViewById(R.id.listView);
        // Loading is asynchronous, so the list is laid out and polled for up to 10000 ms. The
        // negative checks run only after the expected title is present; on an empty list they
        // would pass without proving anything.
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "朋友的海边"), 10000));
        assertFalse(GroupTestSupport.shows(list, "陌生人的山"));
        assertFalse(GroupTestSupport.shows(list, "朋友的草稿"));
    }

    /**
     * NATIVE graphics mode makes Robolectric rasterize for real, so pixel values reflect the
     * view's clipping.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aCardCoversCornerRadiusSetAfterCreationIsDrawn() {
        at.obvenor.LMyViewClass.RoundAngleImageView cover = new at.obvenor.LMyViewClass.RoundAngleImageView(AppTestSupport.app());
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        cover.setImageBitmap(red);
        cover.layout(0, 0, 100, 100);
        // The radius is set after layout, so the view must apply a radius changed after it was
        // sized, not only one known earlier.
        cover.setRoundRadius(20);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
        cover.draw(new android.graphics.Canvas(drawn));
        // The point (50,50) is far from every corner, so the bitmap must be drawn there unchanged.
        assertEquals(android.graphics.Color.RED, drawn.getPixel(50, 50));
        // With radius 20, the top-left arc is centred at (20,20). The point (3,3) is about 24 px
        // from that centre (the square root of 17² + 17²), which is outside the arc, so it must
        // stay fully transparent.
        assertEquals(0, android.graphics.Color.alpha(drawn.getPixel(3, 3)));
    }

    @Test
    public void myPublicationsCancelOne() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        GroupTestSupport.group(me, "我的发布", true, GroupTestSupport.upload(me, "20240104120000000"));

        LMyPublishActivity feed = Robolectric.buildActivity(LMyPublishActivity.class, new Intent(app, LMyPublishActivity.class)).setup().get();
        android.view.ViewGroup list = feed.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "我的发布"), 10000));
        // Deleting takes three steps: the more button opens a popup window, its delete entry opens
        // a dialog, and the dialog's confirm button sends the change.
        GroupTestSupport.inRows(list, R.id.more_iv).performClick();
        org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_tv).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        // Cancelling does not remove the group; it sets its publishFlag to "N". The lookup is
        // wrapped because the server query can throw while the change is still in flight; a throw
        // is read as not yet done and retried until 10000 ms have passed.
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                return "N".equals(GroupTestSupport.groups(me, false).get(0).get("publishFlag"));
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void myBindingsFeedOpenThenDeleteBinding() throws Exception {
        Application app = AppTestSupport.app();
        User me = GroupTestSupport.user();
        // The group is left unpublished; the binding alone must put it into the bindings feed.
        int id = GroupTestSupport.group(me, "扫码看图", false, GroupTestSupport.upload(me, "20240106120000000"));
        // The binding is created directly through the server endpoint with an EAN_13 code, so the
        // feed must list it without any scan on the device.
        GroupTestSupport.post(me, "loganalysis/bind/addBind", "creator", me.name, "groupId", String.valueOf(id),
                "bindingCode", "6901234567892", "bindingCodeType", "EAN_13");

        // the third home tab opens it
        LRecordActivity tab = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        tab.findViewById(R.id.record_connection_line).performClick();
        LMyConnectionActivity feed = Robolectric.buildActivity(LMyConnectionActivity.class,
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        android.view.ViewGroup list = feed.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "扫码看图"), 10000));
        GroupTestSupport.inRows(list, R.id.more_iv).performClick();
        // The connect entry starts another activity whose codeContent extra must carry "GroupId="
        // followed by the group's id.
        org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.set_connect_tv).performClick();
        assertTrue(org.robolectric.Shadows.shadowOf(feed).getNextStartedActivity().getStringExtra("codeContent").contains("GroupId=" + id));

        GroupTestSupport.inRows(list, R.id.more_iv).performClick();
        org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_tv).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        // Deleting must both remove the row from the list and leave the server's bindings query
        // for me returning an empty JSON array.
        assertTrue(AppTestSupport.idleUntil(() -> !GroupTestSupport.shows(GroupTestSupport.laidOut(list), "扫码看图"), 10000));
        assertTrue(GroupTestSupport.post(me, "loganalysis/getMyBind", "userName", me.name, "lastId", "", "lastDatetime", "").equals("[]"));
    }

    @Test
    public void aFriendsPublicationIsNoticedAndCardedScreenedFriendsLeftOut() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        User screened = GroupTestSupport.user();
        User me = GroupTestSupport.user();
        GroupTestSupport.befriend(me, friend);
        GroupTestSupport.befriend(me, screened);
        // Both friends are also stored in the local friend list, which the screening and the card
        // view below work from.
        GroupTestSupport.localFriends(me, friend, screened);
        // the cards were opened before, when no friend had published: the friend's card is new
        app.getSharedPreferences("picCache", 0).edit().putString("timelinePublishCardList", "[]").commit();
        GroupTestSupport.group(screened, "屏蔽的人的山", true, GroupTestSupport.upload(screened, "20240107120000000"));
        GroupTestSupport.group(friend, "朋友的新作", true, GroupTestSupport.upload(friend, "20240107120100000"));

        // the screened friend's profile opens its timeline settings with this intent
        at.obvenor.Ufrend.UTimeLineSettingActivity settings = Robolectric.buildActivity(at.obvenor.Ufrend.UTimeLineSettingActivity.class,
                new Intent().putExtra("userName", screened.name).putExtra("isIgnore", false).putExtra("isScreen", false)).setup().get();
        // Tapping the screen switch turns screening on for that user; the static isScreen flag on
        // the profile activity is then polled as the signal that it took effect.
        settings.findViewById(R.id.st_screen).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> at.obvenor.Ufrend.UFriendInfoActivity.isScreen, 10000));

        at.obvenor.Ufrend.UHomeActivity home = Robolectric.buildActivity(at.obvenor.Ufrend.UHomeActivity.class,
                new Intent(app, at.obvenor.Ufrend.UHomeActivity.class)).setup().get();
        // The home screen's timeline tip icon turning visible shows that the new publication was
        // noticed before the timeline was opened.
        assertTrue(AppTestSupport.idleUntil(() -> home.findViewById(R.id.timeline_tip_iv).getVisibility() == View.VISIBLE, 10000));
        LRecordActivity tab = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        // The record tab's notice text must name the friend who published.
        assertTrue(GroupTestSupport.shows(tab.findViewById(R.id.record_publish_notice_tv), friend.name));
        tab.findViewById(R.id.record_timeline_line).performClick();
        LTimeLineActivity timeline = Robolectric.buildActivity(LTimeLineActivity.class,
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        View list = timeline.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "朋友的新作"), 10000));
        // The screened friend's published group must be left out, even though that user is still a
        // friend.
        assertFalse(GroupTestSupport.shows(list, "屏蔽的人的山"));

        // Switching the mode turns the list into paged cards. Cards are checked by publisher name:
        // the screened friend must have no card, and the friend's card must show the
        // new-publication tip.
        timeline.findViewById(R.id.changeMode_iv).performClick();
        View cards = timeline.findViewById(R.id.viewPager);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(cards), friend.name), 10000));
        assertFalse(GroupTestSupport.shows(cards, screened.name));
        assertTrue(GroupTestSupport.inRows((android.view.ViewGroup) cards, R.id.newPublishTip_tv).isShown());
    }

    @Test
    public void anotherPublishersBindingsFeedShowsTheirBindings() throws Exception {
        Application app = AppTestSupport.app();
        User friend = GroupTestSupport.user();
        int id = GroupTestSupport.group(friend, "朋友的码", false, GroupTestSupport.upload(friend, "20240113120000000"));
        GroupTestSupport.post(friend, "loganalysis/bind/addBind", "creator", friend.name, "groupId", String.valueOf(id),
                "bindingCode", "6901234567892", "bindingCodeType", "EAN_13");
        // A further user is created after the friend's binding is seeded. The screen is handed the
        // friend's name through the publishUsername extra, so it must load that publisher's
        // bindings.
        GroupTestSupport.user();

        LMyConnectionActivity feed = Robolectric.buildActivity(LMyConnectionActivity.class,
                new Intent(app, LMyConnectionActivity.class).putExtra("publishUsername", friend.name)).setup().get();
        android.view.ViewGroup list = feed.findViewById(R.id.listView);
        assertTrue(AppTestSupport.idleUntil(() -> GroupTestSupport.shows(GroupTestSupport.laidOut(list), "朋友的码"), 10000));
    }

    @Test
    public void aBindingsReplyThatIsNoListShowsTheFailureInsteadOfCrashing() throws Exception {
        Application app = AppTestSupport.app();
        GroupTestSupport.user();
        LMyConnectionActivity feed = Robolectric.buildActivity(LMyConnectionActivity.class, new Intent(app, LMyConnectionActivity.class)).setup().get();
        // Waiting for the empty-state view makes sure the initial load has finished before the
        // crafted messages are sent.
        assertTrue(AppTestSupport.idleUntil(() -> feed.findViewById(R.id.timeline_empty_line).getVisibility() == View.VISIBLE, 10000));
        // the server answers with an error page instead of the list
        java.lang.reflect.Field field = LMyConnectionActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        android.os.Handler handler = (android.os.Handler) field.get(feed);
        // Message 1 carries an HTML body where a JSON list is expected; the screen must handle it
        // without crashing.
        handler.sendMessage(android.os.Message.obtain(handler, 1, "<html>502 Bad Gateway</html>"));
        // and with an empty body to a group's update
        handler.sendMessage(android.os.Message.obtain(handler, 0x0F, ""));
        // Idling the main looper handles both messages in order, and the latest toast must be the
        // network failure text.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_unstarted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
