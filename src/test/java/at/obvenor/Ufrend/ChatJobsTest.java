package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Chat and friends over XMPP: the app's chat service against prosody, a plain Smack client as the other account. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private ServiceController<UChatService> service;
    private XMPPTCPConnection other;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    /** A second account at the stand-in, logged in to the chat server as a plain Smack client. */
    static XMPPTCPConnection otherAccount(String name) throws Exception {
        AppTestSupport.post(AppTestSupport.MAIN + "registerAuthentification", "", "type", "0", "username", name,
                "password", "other123", "uniqueID", "other-device");
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(name, "other123").setXmppDomain(USmackConnection.XMPP_DOMAIN)
                .setHost(USmackConnection.XMPP_HOST).setPort(USmackConnection.XMPP_PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        conn.connect().login();
        return conn;
    }

    /** Signs a new user in and starts the chat service as the app does after login. */
    String startChat() throws Exception {
        String me = AppTestSupport.signIn("mine123");
        service = Robolectric.buildService(UChatService.class).create();
        assertTrue(AppTestSupport.idleUntil(() -> USmackConnection.connectionState == USmackConnection.ConnectionState.CONNECTED, 15000));
        return me;
    }

    static void send(XMPPTCPConnection from, String to, String type, String text) throws Exception {
        from.sendStanza(from.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom(to + "@" + USmackConnection.XMPP_DOMAIN))
                .setBody(MessageCodec.toJson(new ChatMessage(type, text, DateFormatter.nowString()))).build());
    }

    @Test
    public void aTypedMessageReachesTheOtherAccountAndItsAnswerIsShownStoredAndListed() throws Exception {
        Application app = AppTestSupport.app();
        String me = startChat();
        String friend = "f" + Long.toString(System.nanoTime(), 36);
        other = otherAccount(friend);
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        other.addAsyncStanzaListener(s -> received.add((Message) s), MessageTypeFilter.CHAT);

        UChatActivity chat = Robolectric.buildActivity(UChatActivity.class,
                new Intent(app, UChatActivity.class).putExtra("userName", friend)).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter != null, 10000));
        ((EditText) chat.findViewById(R.id.et_chat)).setText("晚上见[微笑]");
        chat.findViewById(R.id.btn_send).performClick();
        AppTestSupport.idleUntil(() -> !received.isEmpty(), 10000);
        Message sent = received.poll(1, TimeUnit.SECONDS);
        assertNotNull(sent);
        assertEquals("晚上见[微笑]", MessageCodec.urlDecode(MessageCodec.fromJson(sent.getBody()).getContent()));

        send(other, me, "0", "好的");
        assertTrue(AppTestSupport.idleUntil(() -> chat.chatAdapter.getCount() == 2, 10000));
        assertEquals("好的", ((ChatMessage2) chat.chatAdapter.getItem(1)).getMessage());
        assertEquals(2, new ChatDatabase(app).getChatList(friend, me, 0).size());

        UConversationActivity conversations = Robolectric.buildActivity(UConversationActivity.class).setup().get();
        ListView rows = conversations.findViewById(R.id.lv_conversation);
        assertEquals(1, rows.getAdapter().getCount());
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("好的", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
    }
}
