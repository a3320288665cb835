/*
 * Drives the app's chat screens, conversation list, friend requests and notifications end to end
 * under Robolectric against a live XMPP server, with a second account on a plain Smack connection
 * playing the friend. Most tests call twoAccounts, which signs in, starts UChatService and waits
 * for the static USmackConnection state to reach CONNECTED before anything is sent. tearDown
 * destroys that service and disconnects the second account so each test starts with fresh
 * connections. The helpers are public static so ChatMoreJobsTest can reuse them. Asynchronous
 * results are awaited through AppTestSupport.idleUntil with a millisecond limit, and DeviceLinux
 * changes file opening so that a picture not yet on disk reads as missing.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.obvenor.AppTestSupport;
import at.obvenor.Limagegroup.CloudSeed;
import at.obvenor.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowToast;

/** Chat and friends over XMPP: the app's chat service against prosody, a plain Smack client as the other account. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Set only by twoAccounts; tests that just sign in leave it null, which is why tearDown checks
     * it.
     */
    private ServiceController<UChatService> service;
    /**
     * The friend's own Smack connection, separate from the app's USmackConnection.connection.
     */
    private XMPPTCPConnection other;

    @After
    public void tearDown() {
        // Destroying the service here keeps one test's chat connection from carrying over into the
        // next.
        if (service != null) {
            service.destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    /** A second account at the stand-in, logged in to the chat server as a plain Smack client. */
    public static XMPPTCPConnection otherAccount(String name) throws Exception {
        // Registers the name through the app's account endpoint first, so the XMPP login below has
        // an account to authenticate against.
        AppTestSupport.post(AppTestSupport.MAIN + "registerAuthentification", "", "type", "0", "username", name,
                "password", "other123", "uniqueID", "other-device");
        // Domain, host and port come from the app's USmackConnection, so both sides reach the same
        // server; security is disabled, so the connection runs without TLS.
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(name, "other123").setXmppDomain(USmackConnection.XMPP_DOMAIN)
                .setHost(USmackConnection.XMPP_HOST).setPort(USmackConnection.XMPP_PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // Connects and logs in before returning, so callers can attach listeners and send straight
        // away.
        conn.connect().login();
        return conn;
    }

    /** Starts the chat service as the app does after login, and waits until it is connected. */
    public static ServiceController<UChatService> chatService() {
        // create() runs only the service's onCreate; the assertion fails the test unless the
        // shared connection state reaches CONNECTED within 15000 ms.
        ServiceController<UChatService> service = Robolectric.buildService(UChatService.class).create();
        assertTrue(AppTestSupport.idleUntil(() -> USmackConnection.connectionState == USmackConnection.ConnectionState.CONNECTED, 15000));
        return service;
    }

    public static String newName() {
        // Appends System.nanoTime() in base 36 to "f" for a name unlikely to repeat across runs; a
        // nanoTime of 1000 would give "frs".
        return "f" + Long.toString(System.nanoTime(), 36);
    }

    public static BlockingQueue<Message> chatsTo(XMPPTCPConnection account) {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // Only chat-type messages pass the filter, so the cast to Message holds. Listeners fire on
        // Smack's threads, which is why a thread-safe LinkedBlockingQueue collects them. Attach
        // before anything is sent, or early messages are missed.
        account.addAsyncStanzaListener(s -> received.add((Message) s), MessageTypeFilter.CHAT);
        return received;
    }

    /** The other account, set to accept, accepts the request the app sends it: they become friends. */
    public static void befriend(Application app, XMPPTCPConnection other, String name) throws Exception {
        // With accept_all, the other account's roster approves incoming subscription requests by
        // itself.
        Roster.getInstanceFor(other).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // The app's receiver for this action sends the friend request, with f_name as the target
        // and "{}" as the request detail.
        app.sendBroadcast(new Intent("com.xmpp.smack.addfriends").putExtra("f_name", name).putExtra("request_detail", "{}"));
        // Passes once the local friend table holds exactly one row for the name, within 10 s.
        assertTrue(AppTestSupport.idleUntil(() -> new FriendDbHelper(app).getFriendCount(name) == 1, 10000));
    }

    private String me;
    private String friend;

    /** A new user signed in with the chat service connected, and a new other account. */
    private Application twoAccounts() throws Exception {
        // The order matters: chatService needs a signed-in user, and the second account is created
        // only after the app is connected.
        Application app = AppTestSupport.app();
        me = AppTestSupport.signIn("mine123");
        service = chatService();
        friend = newName();
        other = otherAccount(friend);
        return app;
    }

    static void send(XMPPTCPConnection from, String to, String type, String text) throws Exception {
        // The body is the ChatMessage encoded as JSON, with the given type and text and the
        // current time. The bare JID is name + "@" + XMPP_DOMAIN.
        from.sendStanza(from.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom(to + "@" + USmackConnection.XMPP_DOMAIN))
                .setBody(MessageCodec.toJson(new ChatMessage(type, text, DateFormatter.nowString()))).build());
    }

    @Test
    public void aTypedMessageReachesTheOtherAccountAndItsAnswerIsShownStoredAndListed() throws Exception {
        Application app = twoAccounts();
        // The queue is attached before the chat opens, so the message sent below cannot arrive
        // unseen.
        BlockingQueue<Message> received = chatsTo(other);

        UChatActivity chat = openChat(app, friend);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("晚上见[微笑]");
        chat.findViewById(R.id.btn_send).performClick();
        // The boolean is ignored here; the one-second poll and assertNotNull decide whether the
        // message came through.
        AppTestSupport.idleUntil(() -> !received.isEmpty(), 10000);
        Message sent = received.poll(1, TimeUnit.SECONDS);
        assertNotNull(sent);
        // The content field arrives URL-encoded inside the JSON, so it is decoded before
        // comparing; the emoji code "[微笑]" travels as plain text.
        assertEquals("晚上见[微笑]", MessageCodec.urlDecode(MessageCodec.fromJson(sent.getBody()).getContent()));

        send(other, me, "0", "好的");
        // Two rows: the message sent from this screen plus the reply.
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter.getCount() == 2, 10000));
        assertEquals("好的", ((ChatMessage2) chat.chatAdapter.getItem(1)).getMessage());
        // Both directions are stored locally under the friend and user pair.
        assertEquals(2, new ChatDatabase(app).getChatList(friend, me, 0).size());

        // The list is built after the exchange, so its single row must show the latest message,
        // the reply.
        UConversationActivity conversations = Robolectric.buildActivity(UConversationActivity.class).setup().get();
        ListView rows = conversations.findViewById(R.id.lv_conversation);
        assertEquals(1, rows.getAdapter().getCount());
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("好的", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void aUserFoundByTheirPhoneNumberGetsTheRequestAndOnAcceptingBecomesAFriend() throws Exception {
        Application app = twoAccounts();
        Roster roster = Roster.getInstanceFor(other);
        // Manual mode keeps the subscribe presence from being approved by itself, so the test can
        // inspect it and answer by hand.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        BlockingQueue<Presence> requests = new LinkedBlockingQueue<>();
        // Every presence stanza is collected, not only subscribe requests, hence the filtering
        // further down.
        other.addAsyncStanzaListener(s -> requests.add((Presence) s), StanzaTypeFilter.PRESENCE);

        String phone = at.obvenor.AccountJobsTest.newPhone();
        // Attaches the phone number to the friend's account on the server, so the search below
        // finds exactly that user.
        standin.StandInServer.startOnce().accounts().seedPhone(friend, phone);
        USearchToAddActivity search = Robolectric.buildActivity(USearchToAddActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText(phone);
        search.findViewById(R.id.iv_search).performClick();
        ListView found = search.findViewById(R.id.lv_stranger);
        // The adapter stays null until search results arrive, so the null check must come before
        // getCount.
        assertTrue(AppTestSupport.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1, 10000));
        found.getAdapter().getView(0, null, found).performClick();
        // Robolectric records started activities instead of launching them, so the profile is
        // built by hand from the recorded intent.
        Intent profile = shadowOf(app).getNextStartedActivity();
        UStrangerInfoActivity stranger = Robolectric.buildActivity(UStrangerInfoActivity.class, profile).setup().get();
        TextView account = stranger.findViewById(R.id.tv_account);
        // The account field is filled asynchronously once the profile loads.
        assertTrue(AppTestSupport.idleUntil(() -> friend.equals(account.getText().toString()), 10000));
        ((EditText) stranger.findViewById(R.id.et_remarks)).setText("我是同事");
        stranger.findViewById(R.id.btn_add).performClick();
        assertEquals("好友请求已经发出", ShadowToast.getTextOfLatestToast());

        // The result is ignored; if no subscribe arrived, findFirst().get() on the next line
        // throws NoSuchElementException.
        AppTestSupport.idleUntil(() -> requests.stream().anyMatch(p -> p.getType() == Presence.Type.subscribe), 10000);
        Presence request = requests.stream().filter(p -> p.getType() == Presence.Type.subscribe).findFirst().get();
        // The remark typed on the profile travels in the presence status.
        assertTrue(request.getStatus().contains("我是同事"));
        // the other account accepts, and asks back as a client does
        other.sendStanza(other.getStanzaFactory().buildPresenceStanza().ofType(Presence.Type.subscribed).to(request.getFrom().asBareJid()).build());
        // Adds a roster item named after the user and requests a subscription back; the app must
        // approve it for the last check to pass.
        roster.createItemAndRequestSubscription(request.getFrom().asBareJid(), me, null);
        assertTrue(AppTestSupport.idleUntil(() -> new FriendDbHelper(app).getFriendCount(friend) == 1, 10000));
        // canSeeHisPresence turns true only after the app has approved the reverse request.
        assertTrue(AppTestSupport.idleUntil(() -> roster.getEntry(request.getFrom().asBareJid()).canSeeHisPresence(), 5000));
    }

    /** Lays the screen out at its window's size (a phone's, by the test's qualifiers) and draws it. */
    public static View drawn(android.app.Activity activity) {
        // Measures the decor view at exactly the display's pixel size; with w360dp at xxhdpi (3x)
        // that is 1080 pixels wide.
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics size = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, size.widthPixels, size.heightPixels);
        // Drawing into a throwaway ARGB_8888 bitmap runs each view's draw code, the same as when
        // it appears on screen.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(size.widthPixels, size.heightPixels,
                android.graphics.Bitmap.Config.ARGB_8888)));
        return root;
    }

    /**
     * The device's open(): a read-only open of a missing file fails. Robolectric's picks read or
     * read-write by the permission bits instead of the flags, so decoding a picture not yet downloaded
     * made an empty file that then passed for the downloaded picture.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class DeviceLinux extends ShadowLinux {
        @Override
        @Implementation
        protected java.io.FileDescriptor open(String path, int flags, int mode) throws android.system.ErrnoException {
            // O_ACCMODE masks the access-mode bits out of flags, so only a pure read-only open
            // matches.
            boolean readOnly = (flags & android.system.OsConstants.O_ACCMODE) == android.system.OsConstants.O_RDONLY;
            // For read-only opens, O_RDONLY is passed as the mode, so the parent opens for reading
            // and a missing file fails instead of being created; other opens keep their mode.
            return super.open(path, flags, readOnly ? android.system.OsConstants.O_RDONLY : mode);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = DeviceLinux.class)
    public void bothSidesTextAndAFriendsPictureWithItsBytesAreDrawnAtAPhonesSize() throws Exception {
        Application app = twoAccounts();
        byte[] jpeg = CloudSeed.jpeg(java.awt.Color.RED);
        // Uploads the red JPEG under the user's name; the first element returned is the reference
        // sent below as the picture message.
        String picture = CloudSeed.upload(me, "20240501120000000", "jpg", jpeg, "红", null, 0, 0)[0];
        UChatActivity chat = openChat(app, friend);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("看看照片");
        chat.findViewById(R.id.btn_send).performClick();
        send(other, me, "0", "好的");
        send(other, me, "1", picture);
        // Three rows: the typed text, the text reply and the picture message.
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter.getCount() == 3, 10000));
        // 360 dp times the xxhdpi factor of 3 gives the 1080 pixels asserted.
        assertEquals(1080, drawn(chat).getWidth());
        ListView rows = chat.findViewById(R.id.lv_chat);
        // Selecting the last row brings the picture row into view, so the next draw binds it and
        // starts loading its file.
        rows.setSelection(rows.getCount() - 1);
        drawn(chat);
        ChatMessage2 shown = (ChatMessage2) chat.chatAdapter.getItem(2);
        // The bitmap is attached asynchronously after the row has been drawn.
        assertTrue(AppTestSupport.idleUntil(() -> shown.getFileBitmap() != null, 10000));
        // Decoding the saved file confirms it holds the real picture bytes, not an empty file left
        // by an early open.
        assertNotNull(android.graphics.BitmapFactory.decodeFile(shown.getFilePath()));
        drawn(chat);
    }

    public static UChatActivity openChat(Application app, String friend) {
        // The "userName" extra selects the friend whose chat opens.
        UChatActivity chat = Robolectric.buildActivity(UChatActivity.class,
                new Intent(app, UChatActivity.class).putExtra("userName", friend)).setup().get();
        // chatAdapter is set asynchronously after setup, so callers must not touch it before this
        // wait.
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter != null, 10000));
        return chat;
    }

    static void recall(int position) {
        // Builds the message UChatActivity's static messageHandler reads: action "recallMessage",
        // the row position, and type "0".
        android.os.Message m = android.os.Message.obtain();
        android.os.Bundle data = new android.os.Bundle();
        data.putString("action", "recallMessage");
        data.putInt("position", position);
        data.putString("type", "0");
        m.setData(data);
        // The handler is static, so a chat activity must already be open for the recall to act on
        // its rows.
        UChatActivity.messageHandler.sendMessage(m);
    }

    @Test
    public void aMessageRecalledWithinTwoMinutesIsRecalledForBothAndInTheHistory() throws Exception {
        Application app = twoAccounts();
        BlockingQueue<Message> received = chatsTo(other);
        UChatActivity chat = openChat(app, friend);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("发错了");
        chat.findViewById(R.id.btn_send).performClick();
        // Waits for delivery first, so the recall concerns a message the friend has actually
        // received, well inside two minutes.
        assertTrue(AppTestSupport.idleUntil(() -> received.size() == 1, 10000));

        recall(0);
        assertTrue(AppTestSupport.idleUntil(() -> "成功撤回".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(((ChatMessage2) chat.chatAdapter.getItem(0)).isRecalled());
        // The recall sends the friend a second chat message, checked next for type "6".
        assertTrue(AppTestSupport.idleUntil(() -> received.size() == 2, 10000));
        assertEquals("6", MessageCodec.fromJson(new java.util.ArrayList<>(received).get(1).getBody()).getType());
        // Fetches the first page of up to 17 history entries from the server.
        String history = AppTestSupport.post("https://www.appserver.example:8080/getChatHistoty", "", "user", me,
                "friend", friend, "currentPage", "1", "numPerPage", "17");
        // Split with limit -1 gives one more piece than the number of matches, so 2 pieces means
        // exactly one escaped type "6" entry. Pattern.quote keeps the backslashes literal.
        assertEquals(history, 2, history.split(java.util.regex.Pattern.quote("\\\"type\\\":\\\"6\\\""), -1).length);
        // The recalled text must no longer appear anywhere in the history.
        assertTrue(history, !history.contains("发错了"));
    }

    @Test
    public void aMessageOlderThanTwoMinutesIsNotRecalled() throws Exception {
        Application app = twoAccounts();
        UChatActivity chat = openChat(app, friend);
        // A timestamp 180000 ms (three minutes) in the past, in the same yyyy-MM-dd HH:mm:ss form;
        // send() cannot be used because it stamps the current time.
        String old = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                .format(new java.util.Date(System.currentTimeMillis() - 180000));
        other.sendStanza(other.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom(me + "@" + USmackConnection.XMPP_DOMAIN))
                .setBody(MessageCodec.toJson(new ChatMessage("0", "三分钟前", old))).build());
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter.getCount() == 1, 10000));
        recall(0);
        // The condition never holds, so this just idles for 500 ms, leaving time for the toast.
        AppTestSupport.idleUntil(() -> false, 500);
        assertEquals("只能撤回2分钟以内的消息", ShadowToast.getTextOfLatestToast());
        // The row stays unrecalled after the refusal.
        assertTrue(!((ChatMessage2) chat.chatAdapter.getItem(0)).isRecalled());
    }

    @Test
    public void messagesWhileElsewhereAreCountedUnreadNotifiedAndTheNotificationOpensTheChat() throws Exception {
        Application app = twoAccounts();
        // Both messages arrive with no chat screen open for the friend.
        send(other, me, "0", "在吗");
        send(other, me, "0", "回话");
        org.robolectric.shadows.ShadowNotificationManager notices = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // Passes only when both messages yield a single notification, its text being the "[2条]"
        // count prefix followed by the latest message.
        assertTrue(AppTestSupport.idleUntil(() -> notices.getAllNotifications().size() == 1
                && "[2条]回话".equals(String.valueOf(notices.getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT))), 10000));
        UConversationActivity conversations = Robolectric.buildActivity(UConversationActivity.class).setup().get();
        ListView rows = conversations.findViewById(R.id.lv_conversation);
        // The list's unread badge counts the same two messages.
        assertEquals("2", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_unread)).getText().toString());

        // Fires the notification's PendingIntent; the 300 ms idle lets the resulting activity
        // start be recorded.
        notices.getAllNotifications().get(0).contentIntent.send();
        AppTestSupport.idleUntil(() -> false, 300);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(friend, opened.getStringExtra("userName"));
        // Once the chat has been opened, the badge container is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.rl_unread).getVisibility());
    }

    @Test
    public void aDroppedConnectionShowsOfflineAndComesBackByItself() throws Exception {
        Application app = twoAccounts();
        UConversationActivity conversations = Robolectric.buildActivity(UConversationActivity.class).setup().get();
        View offline = conversations.findViewById(R.id.rl_network_none);
        // Closing the private socket by reflection drops the link without Smack's own disconnect,
        // so the app has to notice the failure and reconnect by itself.
        java.lang.reflect.Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((java.net.Socket) socket.get(USmackConnection.connection)).close();
        // The offline banner must appear within 10 s, and the next check allows 40 s for the
        // reconnection to hide it.
        assertTrue(AppTestSupport.idleUntil(() -> offline.getVisibility() == View.VISIBLE, 10000));
        assertTrue(AppTestSupport.idleUntil(() -> offline.getVisibility() == View.GONE, 40000));
        send(other, me, "0", "又连上了");
        // A message sent after the reconnection must still be stored locally.
        assertTrue(AppTestSupport.idleUntil(() -> new ChatDatabase(app).getChatList(friend, me, 0).size() == 1, 10000));
    }

    @Test
    public void oneTapOnAMessageClicksItOnce() throws Exception {
        Application app = twoAccounts();
        UChatActivity chat = openChat(app, friend);
        send(other, me, "0", "点一下");
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter.getCount() == 1, 10000));
        // Taken from a laid-out tree, so the bubble has bounds and the touch at (5, 5) falls
        // inside it.
        View bubble = drawn(chat).findViewById(R.id.tv_chat);
        // An array, because the lambda can only change an effectively final local through its
        // contents.
        int[] clicks = {0};
        bubble.setOnClickListener(v -> clicks[0]++);
        // Down at time 0 and up at 50 ms at the same point form one tap.
        bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // Idling the main looper runs the click, which the view posts rather than calling
        // directly.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one: a second call would mean the tap was counted twice.
        assertEquals(1, clicks[0]);
    }

    @Test
    public void theConversationListStopsListeningWhenDestroyed() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("mine123");
        // The whole lifecycle runs through to destroy.
        Robolectric.buildActivity(UConversationActivity.class).setup().pause().stop().destroy();
        // No receiver may remain registered for the "com.chatting" action after destroy.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.chatting")));
    }

    @Test
    public void returningFromAChatOpenedElsewhereClearsItsUnreadCount() throws Exception {
        Application app = twoAccounts();
        send(other, me, "0", "在吗");
        org.robolectric.android.controller.ActivityController<UConversationActivity> c = Robolectric.buildActivity(UConversationActivity.class).setup();
        ListView rows = c.get().findViewById(R.id.lv_conversation);
        // The row must exist with its unread badge shown before the chat is opened elsewhere.
        assertTrue(AppTestSupport.idleUntil(() -> rows.getAdapter().getCount() == 1
                && rows.getAdapter().getView(0, null, rows).findViewById(R.id.rl_unread).getVisibility() == View.VISIBLE, 10000));
        // the friend's chat opens from their profile, and the user comes back to the list
        c.pause().stop();
        // Announces that the friend's chat is open while the list is stopped and so not on screen.
        app.sendBroadcast(new Intent("com.chatting").putExtra("f_name", friend));
        AppTestSupport.idleUntil(() -> false, 300);
        // Coming back to the list must refresh the row, hiding the badge within 3 s.
        c.restart().start().resume();
        assertTrue(AppTestSupport.idleUntil(() -> rows.getAdapter().getView(0, null, rows).findViewById(R.id.rl_unread).getVisibility() == View.INVISIBLE, 3000));
    }

    @Test
    public void theRequestEntryTappedAfterTheRequestsWereAnsweredElsewhereOpensTheRequestList() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("mine123");
        String name = newName();
        // A pending request and a "requestAdmin" conversation row of type "4" are written
        // directly, so the list opens with a request entry.
        new FriendRequestDb(app).saveRequest(name, "2026-12-17 10:00:00", "待验证", "{}");
        new ConversationDb(app).upsertConversation("requestAdmin", name + "请求添加好友", "2026-12-17 10:00:00", "4", true);
        UConversationActivity conversations = Robolectric.buildActivity(UConversationActivity.class).setup().get();
        // Drawing binds the row before the request's status changes underneath it.
        drawn(conversations);
        new FriendRequestDb(app).updateRequestStatus(name, "已拒绝", null);
        android.os.Message tap = android.os.Message.obtain();
        // An empty action with position 0 is handled by the static handler as a tap on the first
        // row.
        tap.getData().putString("action", "");
        tap.getData().putInt("position", 0);
        UConversationActivity.handler.sendMessage(tap);
        AppTestSupport.idleUntil(() -> false, 300);
        // With no pending request left, the tap must still open the request list.
        assertEquals(UNewFriendsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningVibrationOffWhileSoundStaysOnStopsTheNotificationsVibrating() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("mine123");
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        UiTool.showNotification(app, "老王", "在吗", "wang", 0);
        // Vibration is switched off in the "at.setting" preferences between two identical
        // notifications; sound is left unchanged.
        app.getSharedPreferences("at.setting", 0).edit().putBoolean("isShake", false).commit();
        UiTool.showNotification(app, "老王", "在吗", "wang", 0);
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The channel of the first listed notification must not vibrate.
        assertFalse(manager.getNotificationChannel(shown.getChannelId()).shouldVibrate());
    }
}
