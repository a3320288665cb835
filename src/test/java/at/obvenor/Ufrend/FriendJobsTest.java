/*
 * Drives the friend screens end to end under Robolectric, against a live chat server and the app's
 * HTTP backend. signIn logs the app in and creates the chat service. other opens a second XMPP
 * account whose roster answers subscriptions in the given mode, and it keeps each connection in
 * others so tearDown can disconnect it after the service is destroyed. Tests click through the
 * activities, wait with AppTestSupport.idleUntil for asynchronous replies, then check the UI, the
 * local friend and request databases, the server's friend-detail reply and both XMPP rosters.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.Xmpp;

/** The friends list, a friend's profile, and a request from another account answered. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    /**
     * Set only by signIn. Tests that skip signIn leave it null, which tearDown checks before
     * destroying.
     */
    private ServiceController<UChatService> service;
    /**
     * Every extra account opened through other, disconnected after each test.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();
    private Application app;
    private String me;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        others.forEach(XMPPTCPConnection::disconnect);
    }

    /**
     * Signs in with a fixed password and keeps the returned account name in me, which the server
     * queries and roster checks use. Then it creates the chat service through ChatJobsTest.
     */
    private void signIn() throws Exception {
        app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        service = ChatJobsTest.chatService();
    }

    /**
     * The subscription mode decides how this account's roster answers presence requests. With
     * accept_all, Smack accepts an incoming friend request on its own, so the other side needs no
     * further step.
     */
    private XMPPTCPConnection other(String name, Roster.SubscriptionMode mode) throws Exception {
        XMPPTCPConnection other = ChatJobsTest.otherAccount(name);
        Roster.getInstanceFor(other).setSubscriptionMode(mode);
        others.add(other);
        return other;
    }

    /** A new account that accepts the request the app sends it. */
    private String befriend(String prefix) throws Exception {
        // The prefix fixes the first letter of the generated name, so friends made with "a" and
        // "b" sort in that order in the friends list.
        String name = prefix + ChatJobsTest.newName();
        ChatJobsTest.befriend(app, other(name, Roster.SubscriptionMode.accept_all), name);
        return name;
    }

    /**
     * Robolectric only records started activities. This pops the next one, checks its class, and
     * builds that activity from the very same intent so its extras reach it.
     */
    private static <T extends Activity> T next(Application app, Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens a friend's profile by name. It waits up to ten seconds for the album area to turn
     * invisible, which these tests treat as the sign that the profile has loaded.
     */
    private UFriendInfoActivity profile(String friend) {
        UFriendInfoActivity profile = Robolectric.buildActivity(UFriendInfoActivity.class,
                new Intent(app, UFriendInfoActivity.class).putExtra("userName", friend)).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> profile.findViewById(R.id.ll_album).getVisibility() == View.INVISIBLE, 10000));
        return profile;
    }

    /**
     * Asks the adapter for the row view directly, so the text can be read whether or not the list
     * has laid that row out.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Returns the server's detail record for this friend as raw JSON text. Tests check it by
     * substring for the stored remark and the timeline flags.
     */
    private String detail(String friend) throws Exception {
        return AppTestSupport.post("https://www.appserver.example:8080/getFriendDetail", "", "userName", me, "friendName", friend);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void friendsAreIndexedByPinyinFoundGivenARemarkScreenedAndDeleted() throws Exception {
        signIn();
        String a = befriend("a");
        String b = befriend("b");
        UFriendsActivity friends = Robolectric.buildActivity(UFriendsActivity.class).setup().get();
        assertEquals(2, friends.friendsAdapter.getCount());
        // After drawing, the list must show every adapter row as a child view. The screen size set
        // in Config leaves room for both rows.
        ChatJobsTest.drawn(friends);
        ListView list = friends.findViewById(R.id.lv_friends);
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        // Row 0 holds friend a, whose name starts with "a". Clicking its item opens that friend's
        // profile.
        friends.friendsAdapter.getView(0, null, null).findViewById(R.id.ll_item).performClick();
        UFriendInfoActivity profile = next(app, UFriendInfoActivity.class);
        assertTrue(AppTestSupport.idleUntil(() -> profile.findViewById(R.id.ll_album).getVisibility() == View.INVISIBLE, 10000));
        assertEquals(a, ((TextView) profile.findViewById(R.id.tv_account)).getText().toString());

        // The remark goes through RemarkDialog. The profile shows it once the server has taken it,
        // and the detail record then holds it under beizhu.
        profile.findViewById(R.id.ll_add_remarks).performClick();
        RemarkDialog remark = (RemarkDialog) ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.nick_et)).setText("张三");
        remark.findViewById(R.id.submit_bt).performClick();
        TextView shown = profile.findViewById(R.id.tv_friend_remarks);
        assertTrue(AppTestSupport.idleUntil(() -> "张三".equals(shown.getText().toString()), 10000));
        assertTrue(detail(a).contains("\"beizhu\":\"张三\""));
        // A short idle lets the friends list refresh with the new remark before its order is
        // checked.
        AppTestSupport.idleUntil(() -> false, 300);
        // The remark now indexes friend a by its pinyin under Z. So b moves to position 0, and a's
        // row at position 1 carries the Z index letter.
        assertEquals(b, friends.friendsAdapter.getView(0, null, null).getTag().toString());
        assertEquals("Z", ((TextView) friends.friendsAdapter.getView(1, null, null).findViewById(R.id.tv_item)).getText().toString());
        ((EditText) friends.findViewById(R.id.et_search)).setText("张");
        assertEquals(1, friends.friendsAdapter.getCount());
        assertEquals(a, friends.friendsAdapter.getView(0, null, null).getTag().toString());

        // Turning on the screen switch in the timeline settings sets the static
        // UFriendInfoActivity.isScreen flag and stores screen Y on the server.
        profile.findViewById(R.id.iv_time_line_setting).performClick();
        UTimeLineSettingActivity settings = next(app, UTimeLineSettingActivity.class);
        ((Switch) settings.findViewById(R.id.st_screen)).setChecked(true);
        assertTrue(AppTestSupport.idleUntil(() -> UFriendInfoActivity.isScreen, 10000));
        assertTrue(detail(a).contains("\"screen\":\"Y\""));

        // Deleting needs the confirm dialog. Afterwards the profile finishes, the friends list
        // still open drops to one entry, and the server roster no longer has a.
        profile.findViewById(R.id.btn_delete_friend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(profile::isFinishing, 10000));
        assertTrue(AppTestSupport.idleUntil(() -> friends.friends.size() == 1, 10000));
        assertFalse(Xmpp.friends(me, "mine123").contains(a));
    }

    @Test
    public void aReopenedProfileStartsTheTimelineSwitchesFromTheServersSettings() throws Exception {
        signIn();
        String a = befriend("a");
        // Type 0 sets, on the server and before the profile opens, the setting the test then sees
        // as ignore. The profile has to read it from there.
        AppTestSupport.post("https://www.appserver.example:8081/loganalysis/screen/addScreen", "", "userName", me, "friendName", a, "type", "0");
        // The flag is static and outlives activities, so it is reset first. A value left over from
        // another test would otherwise pass the wait below.
        UFriendInfoActivity.isIgnore = false;
        UFriendInfoActivity profile = profile(a);
        assertTrue(AppTestSupport.idleUntil(() -> UFriendInfoActivity.isIgnore, 10000));
        profile.findViewById(R.id.iv_time_line_setting).performClick();
        UTimeLineSettingActivity settings = next(app, UTimeLineSettingActivity.class);
        Switch ignore = settings.findViewById(R.id.st_ignore);
        // The settings switch starts from the flag the profile loaded. Turning it off writes
        // ignore N back to the server.
        assertTrue(ignore.isChecked());
        ignore.setChecked(false);
        assertTrue(AppTestSupport.idleUntil(() -> !UFriendInfoActivity.isIgnore, 10000));
        assertTrue(detail(a).contains("\"ignore\":\"N\""));
    }

    /** The other account asks to be friends, with where it found the user and a word. */
    private String request(String words) throws Exception {
        String name = ChatJobsTest.newName();
        XMPPTCPConnection other = other(name, Roster.SubscriptionMode.accept_all);
        // Sends a raw subscribe presence to the app's account. Its status carries a JSON object
        // naming where the request came from and the requester's words, which the request screens
        // display.
        other.sendStanza(other.getStanzaFactory().buildPresenceStanza().ofType(Presence.Type.subscribe)
                .to(JidCreate.entityBareFrom(me + "@" + USmackConnection.XMPP_DOMAIN))
                .setStatus("{\"request_from\":\"request_from_search\",\"request_remarks\":\"" + words + "\"}").build());
        return name;
    }

    private UNewFriendsInfoActivity openRequest(String name) {
        UNewFriendsActivity requests = Robolectric.buildActivity(UNewFriendsActivity.class).setup().get();
        ListView list = requests.findViewById(R.id.lv_request);
        // The request arrives asynchronously over XMPP, so the list is polled until its single row
        // appears. A new row shows the pending status text.
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
        assertEquals("待验证", row(list, 0, R.id.tv_answer));
        list.getAdapter().getView(0, null, list).performClick();
        UNewFriendsInfoActivity info = next(app, UNewFriendsInfoActivity.class);
        TextView account = info.findViewById(R.id.tv_account);
        // The account field fills in only after the info screen loads its data, so it is awaited
        // rather than read at once.
        assertTrue(AppTestSupport.idleUntil(() -> name.equals(account.getText().toString()), 10000));
        return info;
    }

    @Test
    public void anIncomingRequestAcceptedWithARemarkMakesBothFriends() throws Exception {
        signIn();
        String name = request("我是老王");
        UConversationActivity conversations = Robolectric.buildActivity(UConversationActivity.class).setup().get();
        ListView rows = conversations.findViewById(R.id.lv_conversation);
        // An incoming request also shows as one row in the conversation list, titled with the
        // fixed friend-request label.
        assertTrue(AppTestSupport.idleUntil(() -> rows.getAdapter().getCount() == 1, 10000));
        assertEquals("好友请求", row(rows, 0, R.id.tv_friend_name));
        UNewFriendsInfoActivity info = openRequest(name);
        assertEquals("我是老王", ((TextView) info.findViewById(R.id.tv_remarks)).getText().toString());
        info.findViewById(R.id.ll_add_remark).performClick();
        android.app.Dialog remark = ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.nick_et)).setText("老王");
        remark.findViewById(R.id.submit_bt).performClick();
        TextView shown = info.findViewById(R.id.tv_friend_remarks);
        assertTrue(AppTestSupport.idleUntil(() -> "老王".equals(shown.getText().toString()), 10000));

        // Accepting finishes the screen, saves the friend locally under the remark and marks the
        // stored request as verified. The roster check retries until each account is on the
        // other's roster, and counts an IOException as not yet.
        info.findViewById(R.id.btn_add).performClick();
        assertTrue(AppTestSupport.idleUntil(info::isFinishing, 10000));
        assertTrue(AppTestSupport.idleUntil(() -> new FriendDbHelper(app).getDisplayName(name).equals("老王"), 10000));
        assertEquals("已验证", new FriendRequestDb(app).getRequestsFrom(name).get(0).get("status"));
        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                return Xmpp.friends(me, "mine123").contains(name) && Xmpp.friends(name, "other123").contains(me);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void aRefusedRequestMakesNoFriendAndItsRowOpensTheStrangersProfile() throws Exception {
        signIn();
        String name = request("");
        UNewFriendsInfoActivity info = openRequest(name);
        // An empty request word makes the info screen show its placeholder for no remark.
        assertEquals("无", ((TextView) info.findViewById(R.id.tv_remarks)).getText().toString());
        // Refusing finishes the screen at once, while the stored status changes to refused
        // asynchronously.
        info.findViewById(R.id.btn_refuse).performClick();
        assertTrue(info.isFinishing());
        assertTrue(AppTestSupport.idleUntil(() -> "已拒绝".equals(new FriendRequestDb(app).getRequestsFrom(name).get(0).get("status")), 10000));
        // A fresh request list is built so its row reflects the refused status. Clicking that row
        // now opens the stranger profile instead of the request info, and no friend exists locally
        // or on the roster.
        UNewFriendsActivity requests = Robolectric.buildActivity(UNewFriendsActivity.class).setup().get();
        ListView list = requests.findViewById(R.id.lv_request);
        list.getAdapter().getView(0, null, list).performClick();
        Intent stranger = shadowOf(app).getNextStartedActivity();
        assertEquals(UStrangerInfoActivity.class.getName(), stranger.getComponent().getClassName());
        assertEquals(0, new FriendDbHelper(app).getFriendCount(name));
        assertFalse(Xmpp.friends(me, "mine123").contains(name));
    }

    /**
     * Each name gives one row whose name and nickName are both that name.
     */
    private static List<Map> rows(String... names) {
        List<Map> rows = new ArrayList<>();
        for (String name : names) {
            Map<String, Object> row = new HashMap<>();
            row.put("name", name);
            row.put("nickName", name);
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void friendsSavedAfterASearchWasClearedAreListed() throws Exception {
        app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        new FriendDbHelper(app).saveFriends(rows("a1"), me);
        UFriendsActivity friends = Robolectric.buildActivity(UFriendsActivity.class).setup().get();
        EditText search = friends.findViewById(R.id.et_search);
        // Typing and then clearing a search returns the list to its unfiltered state. Friends
        // saved after that must still reach the adapter, which is polled for up to one second.
        search.setText("x");
        search.setText("");
        new FriendDbHelper(app).saveFriends(rows("a1", "b1"), me);
        assertTrue(AppTestSupport.idleUntil(() -> friends.friendsAdapter.getCount() == 2, 1000));
    }

    @Test
    public void aRequestWithoutARemarkShowsWhereItCameFrom() throws Exception {
        app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        String name = ChatJobsTest.newName();
        // The stored request has a source but no request_remarks key, so the source field shows
        // the string resource for a search.
        new FriendRequestDb(app).saveRequest(name, "2026-12-17 10:00:00", "待验证", "{\"request_from\":\"request_from_search\"}");
        UNewFriendsInfoActivity info = Robolectric.buildActivity(UNewFriendsInfoActivity.class,
                new Intent(app, UNewFriendsInfoActivity.class).putExtra("account", name)).setup().get();
        assertEquals(app.getString(R.string.source_request_from_search), ((TextView) info.findViewById(R.id.tv_source)).getText().toString());
    }

    @Test
    public void aProfileWhoseReplyHasNoAddressShowsAnEmptyArea() throws Exception {
        app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        // A newly generated name has no detail on the server, so the reply carries no address and
        // the area text must end up empty.
        UFriendInfoActivity profile = Robolectric.buildActivity(UFriendInfoActivity.class,
                new Intent(app, UFriendInfoActivity.class).putExtra("userName", ChatJobsTest.newName())).setup().get();
        TextView area = profile.findViewById(R.id.tv_area);
        assertTrue(AppTestSupport.idleUntil(() -> area.getText().length() == 0, 10000));
    }

    @Test
    public void theTypedRemarkIsStored() throws Exception {
        app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        new FriendDbHelper(app).saveFriends(rows("demofriend"), me);
        // The screen is opened with no extras. The typed remark must end up stored for demofriend,
        // the only friend saved just before.
        USetRemarkAndLabelActivity label = Robolectric.buildActivity(USetRemarkAndLabelActivity.class).setup().get();
        ((EditText) label.findViewById(R.id.et_remark)).setText("老王");
        label.findViewById(R.id.btn_complete).performClick();
        assertEquals("老王", new FriendDbHelper(app).getDisplayName("demofriend"));
    }
}
