/*
 * Runs one user's XMPP session for the chat service through Smack. connect builds the TCP
 * connection and logs in. After a successful login it registers a receiver for the screens'
 * outgoing broadcasts and copies the roster into the local friend table. Outgoing requests, roster
 * saves and the offline batch are posted to a private HandlerThread, so they run there one after
 * another. Incoming chat is written to ChatDatabase and ConversationDb and then broadcast.
 * Messages with a delay stamp are buffered per sender and stored together once a second passes
 * without another. connection and connectionState are public statics, set by connect and
 * disconnect and also by the connection listener.
 */
package at.obvenor.Ufrend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The chat connection of UChatService, over XMPP (Smack). It logs the user in, keeps the friend
 * list from the roster, and talks to the screens through broadcasts: it sends what they ask for
 * (com.xmpp.smack.sendmessage, sendfile, sendcode, recallmessage, addfriends, accepttobefriends,
 * refusetobefriends, deletefriends, update.timeline, joint.invite) and tells them what arrives
 * (newmessage, newofflinemessage, requestfriends, addfriend, timeline.update, newofflinetimeline,
 * invite.joint, newofflinejointinvite, is_login_success, the results, and the online/offline
 * state). Chat bodies travel as the JSON of MessageCodec; timeline updates and joint invites are
 * messages with the subject "timeline" or "joint" and the sender's JSON as body. Friend requests
 * are presence subscriptions whose status carries the request detail.
 */
public class USmackConnection {

    private static final String TAG = "USmackConnection";
    /** The chat server: the host that Ufrend.ApiUrls names for the app server. */
    static final String XMPP_HOST = "www.appserver.example";
    static final String XMPP_DOMAIN = "www.appserver.example";
    /**
     * The standard XMPP client port.
     */
    static final int XMPP_PORT = 5222;
    /**
     * The resource part of the JID for this login.
     */
    private static final String RESOURCE = "android";
    private static final String SUBJECT_TIMELINE = "timeline";
    private static final String SUBJECT_JOINT = "joint";
    /**
     * Request status values written to FriendRequestDb: pending when a request arrives, then
     * accepted or refused.
     */
    private static final String STATUS_PENDING = "待验证";
    private static final String STATUS_ACCEPTED = "已验证";
    private static final String STATUS_REFUSED = "已拒绝";
    /** Offline messages arrive one by one after login; they are stored together once this long has passed without another. */
    private static final long OFFLINE_BATCH_DELAY = 1000L;

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    /** The live connection, null until one has been made. */
    public static XMPPTCPConnection connection;
    /**
     * null until connect first runs.
     */
    public static ConnectionState connectionState;

    private final Context context;
    private final String userName;
    private final String passWord;
    /**
     * A single thread, so posted tasks run in the order they were posted. offlineSenders and
     * offlineMessages are filled and flushed only on this thread.
     */
    private final HandlerThread workerThread;
    private final Handler worker;
    private BroadcastReceiver outgoingReceiver;
    private Roster roster;

    /**
     * Keyed by the sender's localpart. The linked collections keep senders in arrival order.
     */
    private final Set<String> offlineSenders = new LinkedHashSet<>();
    private final Map<String, List<MessageBean>> offlineMessages = new LinkedHashMap<>();
    /**
     * Set when delayed timeline or joint messages arrive, so that one flush sends a single
     * broadcast for each kind.
     */
    private boolean offlineTimeline = false;
    private boolean offlineJoint = false;

    public USmackConnection(Context context, String userName, String passWord) {
        // The application context is kept, and the outgoing receiver is registered on it rather
        // than on one screen.
        this.context = context.getApplicationContext();
        this.userName = userName;
        this.passWord = passWord;
        workerThread = new HandlerThread("smack-connection");
        // disconnect quits this thread, so an instance is not meant to connect again after
        // disconnect. Posts made after that are dropped.
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    /**
     * Connects and logs in; the outcome goes out as com.xmpp.smack.is_login_success with the
     * boolean extra isLoginSuccess. Runs on the caller's thread (UChatService's executor).
     */
    public void connect() {
        // Set before the attempt so that anything reading the static during the login sees
        // CONNECTING.
        connectionState = ConnectionState.CONNECTING;
        boolean loggedIn = false;
        try {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(userName, passWord)
                    .setXmppDomain(XMPP_DOMAIN)
                    .setHost(XMPP_HOST)
                    .setPort(XMPP_PORT)
                    .setResource(RESOURCE)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                    .setSendPresence(true)
                    .build();
            XMPPTCPConnection conn = new XMPPTCPConnection(config);
            // Published before connect and login so that the static names the connection during
            // the login. The failure path below clears it again.
            connection = conn;
            roster = Roster.getInstanceFor(conn);
            // Friend requests are answered by the user, not by Smack.
            roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
            // The listeners are attached before connect and login so that nothing sent during the
            // login is missed.
            roster.addRosterListener(new FriendListListener());
            conn.addConnectionListener(new StateListener());
            // one at a time, in the order they came: two at once would each make the conversation's row
            conn.addSyncStanzaListener(new IncomingMessageListener(), MessageTypeFilter.NORMAL_OR_CHAT);
            conn.addAsyncStanzaListener(new PresenceListener(), StanzaTypeFilter.PRESENCE);
            // Reconnects after dropped connections. StateListener.authenticated reports the
            // return.
            ReconnectionManager.getInstanceFor(conn).enableAutomaticReconnection();
            conn.connect();
            // Rejected credentials make login throw SASLErrorException, which is logged separately
            // from network errors.
            conn.login();
            loggedIn = true;
        } catch (SASLErrorException e) {
            Log.e(TAG, "login refused: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "connect failed: " + e);
        }
        connectionState = loggedIn ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        Intent result = new Intent("com.xmpp.smack.is_login_success");
        result.putExtra("isLoginSuccess", loggedIn);
        context.sendBroadcast(result);
        if (loggedIn) {
            // The receiver is registered only after a successful login, so screen requests made
            // before that are not received.
            registerOutgoingReceiver();
            context.sendBroadcast(IntentFactory.onlineIntent());
            // Runs on the caller's thread here, and blocks it while the roster reloads.
            saveFriendList();
        } else {
            // No connection: UHomeActivity restarts the chat service when it finds none.
            XMPPTCPConnection failed = connection;
            // Automatic reconnection is turned off before disconnecting, so the manager does not
            // bring the abandoned connection back.
            connection = null;
            if (failed != null) {
                ReconnectionManager.getInstanceFor(failed).disableAutomaticReconnection();
                failed.disconnect();
            }
            context.sendBroadcast(IntentFactory.offlineIntent());
        }
    }

    public void disconnect() {
        // The receiver goes first so that no new sends are queued. The static is then cleared and
        // the connection closed. quitSafely still runs tasks that are already due but drops
        // delayed ones, such as an offline flush that is still waiting.
        if (outgoingReceiver != null) {
            try {
                context.unregisterReceiver(outgoingReceiver);
            } catch (IllegalArgumentException ignored) {
                // never registered: the login had failed
            }
            outgoingReceiver = null;
        }
        XMPPTCPConnection conn = connection;
        connection = null;
        connectionState = ConnectionState.DISCONNECTED;
        if (conn != null) {
            ReconnectionManager.getInstanceFor(conn).disableAutomaticReconnection();
            conn.disconnect();
        }
        workerThread.quitSafely();
    }

    // ---------------------------------------------------------------- what the screens send

    private void registerOutgoingReceiver() {
        // Broadcast receivers run on the main thread.
        outgoingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, final Intent intent) {
                // Sending goes over the network, so it leaves the main thread.
                worker.post(() -> handleOutgoing(intent));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmpp.smack.sendmessage");
        filter.addAction("com.xmpp.smack.sendfile");
        filter.addAction("com.xmpp.smack.sendcode");
        filter.addAction("com.xmpp.smack.recallmessage");
        filter.addAction("com.xmpp.smack.addfriends");
        filter.addAction("com.xmpp.smack.accepttobefriends");
        filter.addAction("com.xmpp.smack.refusetobefriends");
        filter.addAction("com.xmpp.smack.deletefriends");
        filter.addAction("com.xmpp.smack.update.timeline");
        filter.addAction("com.xmpp.smack.joint.invite");
        // RECEIVER_NOT_EXPORTED exists from API 33. With it, only this app's broadcasts reach the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(outgoingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(outgoingReceiver, filter);
        }
    }

    /**
     * Runs on the worker thread. An exception in one action, including a missing extra or a null
     * connection, is only logged, and the worker goes on with later tasks.
     */
    private void handleOutgoing(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        try {
            switch (action) {
                case "com.xmpp.smack.sendmessage":
                case "com.xmpp.smack.sendcode":
                    // For these two actions the screen has already built the MessageCodec JSON,
                    // which is sent as it is.
                    sendChat(intent.getStringExtra("b_to"), intent.getStringExtra("b_body"));
                    break;
                case "com.xmpp.smack.sendfile": {
                    // The file itself is on the server; the message names it.
                    String file = new File(intent.getStringExtra("b_file_url")).getName();
                    ChatMessage msg = new ChatMessage(intent.getStringExtra("b_file_type"), file,
                            intent.getStringExtra("b_time"));
                    sendChat(intent.getStringExtra("b_to"), MessageCodec.toJson(msg));
                    break;
                }
                case "com.xmpp.smack.recallmessage": {
                    // The recalled message's JSON, URL-encoded, inside a type "6" message with the
                    // recall time: the form ChatDatabase.sendOfflineMessages reads.
                    ChatMessage recall = new ChatMessage("6",
                            MessageCodec.urlEncode(intent.getStringExtra("message")), intent.getStringExtra("time"));
                    sendChat(intent.getStringExtra("to"), MessageCodec.toJson(recall));
                    break;
                }
                case "com.xmpp.smack.addfriends":
                    requestFriend(intent.getStringExtra("f_name"), intent.getStringExtra("request_detail"));
                    break;
                case "com.xmpp.smack.accepttobefriends":
                    acceptFriend(intent.getStringExtra("f_name"), intent.getStringExtra("f_remarks"));
                    break;
                case "com.xmpp.smack.refusetobefriends":
                    refuseFriend(intent.getStringExtra("f_name"));
                    break;
                case "com.xmpp.smack.deletefriends":
                    deleteFriend(intent.getStringExtra("f_name"));
                    break;
                case "com.xmpp.smack.update.timeline": {
                    String message = intent.getStringExtra("message");
                    String toUser = intent.getStringExtra("toUser");
                    String creator = intent.getStringExtra("creator");
                    // The update goes to the recipient, and also to the creator when the creator
                    // is someone else. sendWithSubject skips empty names and the user's own
                    // account.
                    sendWithSubject(toUser, SUBJECT_TIMELINE, message);
                    if (creator != null && !creator.equals(toUser)) {
                        sendWithSubject(creator, SUBJECT_TIMELINE, message);
                    }
                    break;
                }
                case "com.xmpp.smack.joint.invite":
                    sendWithSubject(intent.getStringExtra("toUser"), SUBJECT_JOINT, intent.getStringExtra("message"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, action + " failed: " + e);
        }
    }

    /**
     * Builds account@domain. A string that is not a valid localpart makes JidCreate throw, and the
     * caller's catch logs it.
     */
    private EntityBareJid jidOf(String account) throws Exception {
        return JidCreate.entityBareFrom(account + "@" + XMPP_DOMAIN);
    }

    /**
     * Returns without sending when there is no connection. The copy is stored only after
     * sendStanza returns, with the body's own time, or the current time if the body has none.
     */
    private void sendChat(String to, String body) throws Exception {
        if (to == null || body == null || connection == null) {
            return;
        }
        Message message = connection.getStanzaFactory().buildMessageStanza()
                .to(jidOf(to)).ofType(Message.Type.chat).setBody(body).build();
        connection.sendStanza(message);
        ChatMessage msg = MessageCodec.fromJson(body);
        new ChatDatabase(context).saveMessage(userName, to, body,
                msg != null && msg.getTime() != null ? msg.getTime() : now());
    }

    /**
     * Timeline and joint messages are sent as normal type with a subject, and nothing is stored
     * locally.
     */
    private void sendWithSubject(String to, String subject, String body) throws Exception {
        if (to == null || to.isEmpty() || to.equals(userName) || body == null || connection == null) {
            return;
        }
        Message message = connection.getStanzaFactory().buildMessageStanza()
                .to(jidOf(to)).ofType(Message.Type.normal).setSubject(subject).setBody(body).build();
        connection.sendStanza(message);
    }

    /**
     * The request detail travels in the presence status. The other side's PresenceListener stores
     * it with the request. "OK" is broadcast once the stanza is sent, not when the other side
     * accepts.
     */
    private void requestFriend(String account, String detail) throws Exception {
        Presence subscribe = connection.getStanzaFactory().buildPresenceStanza()
                .ofType(Presence.Type.subscribe).to(jidOf(account)).setStatus(detail).build();
        connection.sendStanza(subscribe);
        context.sendBroadcast(IntentFactory.addFriendsResultIntent(account, "OK"));
    }

    private void acceptFriend(String account, String remarks) throws Exception {
        EntityBareJid jid = jidOf(account);
        connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza()
                .ofType(Presence.Type.subscribed).to(jid).build());
        // Both sides see each other: the accepting side asks back, which the requester's side
        // answers on its own (see PresenceListener).
        roster.createItemAndRequestSubscription(jid, remarks, null);
        new FriendRequestDb(context).updateRequestStatus(account, STATUS_ACCEPTED, null);
        context.sendBroadcast(IntentFactory.acceptFriendResultIntent(account, "OK"));
    }

    private void refuseFriend(String account) throws Exception {
        connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza()
                .ofType(Presence.Type.unsubscribed).to(jidOf(account)).build());
        new FriendRequestDb(context).updateRequestStatus(account, STATUS_REFUSED, null);
        context.sendBroadcast(IntentFactory.refuseFriendResultIntent(account, "OK"));
    }

    /**
     * The result is empty when the roster entry was removed. When the account had no entry, the
     * account name is sent back as the result.
     */
    private void deleteFriend(String account) throws Exception {
        RosterEntry entry = roster.getEntry(jidOf(account));
        String result = "";
        if (entry != null) {
            roster.removeEntry(entry);
        } else {
            result = account;
        }
        context.sendBroadcast(IntentFactory.deleteFriendsResultIntent(account, result));
    }

    // ---------------------------------------------------------------- what arrives

    private class IncomingMessageListener implements StanzaListener {
        @Override
        public void processStanza(Stanza stanza) {
            // The cast holds because the NORMAL_OR_CHAT filter lets only message stanzas through.
            Message message = (Message) stanza;
            if (message.getBody() == null || message.getFrom() == null) {
                return;
            }
            // The sender's localpart, or the whole JID when it has none.
            String from = message.getFrom().getLocalpartOrNull() == null
                    ? message.getFrom().toString() : message.getFrom().getLocalpartOrNull().toString();
            // Stored while the user was away: delivered right after login with a delay stamp.
            boolean offline = message.hasExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
            String subject = message.getSubject();
            if (SUBJECT_TIMELINE.equals(subject)) {
                // The body is stored in AppPrefs whether the message is live or delayed. Only the
                // broadcast differs between the two.
                AppPrefs.saveTimelineMessage(context, message.getBody(), userName);
                if (offline) {
                    offlineTimeline = true;
                    scheduleOfflineFlush();
                } else {
                    Intent intent = new Intent("com.xmpp.smack.timeline.update");
                    intent.putExtra("message", message.getBody());
                    context.sendBroadcast(intent);
                }
            } else if (SUBJECT_JOINT.equals(subject)) {
                AppPrefs.saveJointMessage(context, message.getBody());
                if (offline) {
                    offlineJoint = true;
                    scheduleOfflineFlush();
                } else {
                    Intent intent = new Intent("com.xmpp.smack.invite.joint");
                    intent.putExtra("message", message.getBody());
                    context.sendBroadcast(intent);
                }
            } else if (offline) {
                MessageBean bean = new MessageBean();
                bean.setFrom(from);
                bean.setTo(userName);
                bean.setBody(message.getBody());
                // The bean is built on Smack's thread, but the buffers are changed only on the
                // worker. The flush that reads them is also scheduled from there.
                worker.post(() -> {
                    offlineSenders.add(from);
                    List<MessageBean> list = offlineMessages.get(from);
                    if (list == null) {
                        list = new ArrayList<>();
                        offlineMessages.put(from, list);
                    }
                    list.add(bean);
                    scheduleOfflineFlush();
                });
            } else {
                // The listener was added as synchronous, so this runs on Smack's thread, one
                // message at a time.
                receiveChat(from, message.getBody());
            }
        }
    }

    /**
     * A body that MessageCodec cannot parse is dropped, with no storage and no broadcast.
     */
    private void receiveChat(String from, String body) {
        ChatMessage msg = MessageCodec.fromJson(body);
        if (msg == null) {
            return;
        }
        String time = msg.getTime() != null ? msg.getTime() : now();
        ChatDatabase chatDb = new ChatDatabase(context);
        ConversationDb conversationDb = new ConversationDb(context);
        // For a recall, the content is the URL-encoded JSON of the original. The stored row whose
        // body equals that decoded JSON is rewritten.
        if ("6".equals(msg.getType())) {
            // A recall rewrites the stored original into a recall record, as the offline path does.
            String oldMessage = MessageCodec.urlDecode(msg.getContent());
            ChatMessage original = MessageCodec.fromJson(oldMessage);
            if (original != null) {
                // In the replacement record, content holds the recall time and time keeps the
                // original message's time.
                ChatMessage target = new ChatMessage("6", msg.getTime(), original.getTime());
                // The conversation and the notification are updated only when a stored row was
                // changed. The newmessage broadcast below goes out either way.
                if (chatDb.updateMessage(from, userName, oldMessage, MessageCodec.toJson(target)) > 0) {
                    String prompt = context.getString(R.string.prompt6);
                    conversationDb.upsertConversation(from, prompt, time, "0", false);
                    UiTool.showNotification(context, FriendNames.getDisplayName(context, from), prompt, from, 0);
                }
            }
        } else {
            chatDb.saveMessage(from, userName, body, time);
            // The conversation preview stores the URL-decoded body together with the message type.
            conversationDb.upsertConversation(from, MessageCodec.urlDecode(body), time, msg.getType(), false);
            UiTool.showNotification(context, FriendNames.getDisplayName(context, from), MessageCodec.previewText(msg), from, 0);
        }
        Intent intent = new Intent("com.xmpp.smack.newmessage");
        // setPackage delivers this broadcast only to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("b_from", from);
        intent.putExtra("b_body", body);
        context.sendBroadcast(intent);
    }

    /**
     * sendOfflineMessages receives copies, because the buffers are cleared right after the call.
     */
    private final Runnable offlineFlush = new Runnable() {
        @Override
        public void run() {
            if (!offlineSenders.isEmpty()) {
                new ChatDatabase(context).sendOfflineMessages(new LinkedHashSet<>(offlineSenders),
                        new HashMap<>(offlineMessages), context);
                offlineSenders.clear();
                offlineMessages.clear();
                context.sendBroadcast(new Intent("com.xmpp.smack.newofflinemessage"));
            }
            if (offlineTimeline) {
                offlineTimeline = false;
                context.sendBroadcast(new Intent("com.xmpp.smack.newofflinetimeline"));
            }
            if (offlineJoint) {
                offlineJoint = false;
                context.sendBroadcast(new Intent("com.xmpp.smack.newofflinejointinvite"));
            }
        }
    };

    /**
     * Each call pushes the flush back a full second. Example: messages at 0, 0.4 and 0.9 s give
     * one flush at about 1.9 s.
     */
    private void scheduleOfflineFlush() {
        worker.removeCallbacks(offlineFlush);
        worker.postDelayed(offlineFlush, OFFLINE_BATCH_DELAY);
    }

    /**
     * Added as an asynchronous listener, so presences can be handled in parallel with incoming
     * messages.
     */
    private class PresenceListener implements StanzaListener {
        @Override
        public void processStanza(Stanza stanza) {
            Presence presence = (Presence) stanza;
            Jid fromJid = presence.getFrom();
            if (fromJid == null || fromJid.getLocalpartOrNull() == null) {
                return;
            }
            String from = fromJid.getLocalpartOrNull().toString();
            try {
                if (presence.getType() == Presence.Type.subscribe) {
                    BareJid bare = fromJid.asBareJid();
                    RosterEntry entry = roster.getEntry(bare);
                    if (entry != null && (entry.canSeeHisPresence() || entry.isSubscriptionPending())) {
                        // The answer to our own request: accepted on both sides.
                        connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza()
                                .ofType(Presence.Type.subscribed).to(bare).build());
                        return;
                    }
                    String detail = presence.getStatus();
                    // A new request is stored as pending with the sender's status text as its
                    // detail. It also becomes an admin conversation entry, a notification and two
                    // broadcasts.
                    new FriendRequestDb(context).saveRequest(from, now(), STATUS_PENDING, detail);
                    String content = from + context.getString(R.string.new_friend_request);
                    new ConversationDb(context).insertAdminMessage(from, content, now(), "4");
                    UiTool.showNotification(context, from, content, from, 1);
                    context.sendBroadcast(IntentFactory.requestFriendsIntent(from));
                    Intent intent = new Intent("com.xmpp.smack.addfriend");
                    intent.putExtra("b_from", from);
                    context.sendBroadcast(intent);
                } else if (presence.getType() == Presence.Type.unsubscribed) {
                    new FriendRequestDb(context).updateRequestStatus(from, STATUS_REFUSED, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "presence from " + from + ": " + e);
            }
        }
    }

    /**
     * The roster is the friend list; the local friend table follows it (account, and the roster
     * name as the remark).
     */
    private void saveFriendList() {
        // Called on the caller's thread from connect and on the worker for roster changes. If the
        // reload fails, the entries the roster already holds are still written.
        if (roster == null) {
            return;
        }
        try {
            roster.reloadAndWait();
        } catch (Exception e) {
            Log.e(TAG, "roster: " + e);
        }
        List<Map> friends = new ArrayList<>();
        for (RosterEntry entry : roster.getEntries()) {
            // Entries with no subscription in either direction are left out of the friend table.
            if (!entry.canSeeHisPresence() && !entry.canSeeMyPresence()) {
                continue;
            }
            Map<String, Object> friend = new HashMap<>();
            friend.put("name", entry.getJid().getLocalpartOrNull() == null
                    ? entry.getJid().toString() : entry.getJid().getLocalpartOrNull().toString());
            // The roster carries no nickname, so this is always empty. The roster name goes in as
            // the remark.
            friend.put("nickName", "");
            friend.put("beizhu", entry.getName() == null ? "" : entry.getName());
            friends.add(friend);
        }
        new FriendDbHelper(context).saveFriends(friends, userName);
    }

    private class FriendListListener implements RosterListener {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            // Each roster change rewrites the whole friend table on the worker.
            worker.post(USmackConnection.this::saveFriendList);
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
            worker.post(USmackConnection.this::saveFriendList);
        }

        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
            worker.post(USmackConnection.this::saveFriendList);
        }

        @Override
        public void presenceChanged(Presence presence) {
        }
    }

    private class StateListener implements ConnectionListener {
        @Override
        public void connected(XMPPConnection c) {
        }

        @Override
        public void authenticated(XMPPConnection c, boolean resumed) {
            // Any authentication while the state is not CONNECTED, as after an automatic
            // reconnect, sets it and broadcasts online. When the state is already CONNECTED,
            // nothing is sent.
            if (connectionState != ConnectionState.CONNECTED) {
                // back after a reconnect
                connectionState = ConnectionState.CONNECTED;
                context.sendBroadcast(IntentFactory.onlineIntent());
            }
        }

        @Override
        public void connectionClosed() {
            // Also fires after disconnect closes the connection.
            connectionState = ConnectionState.DISCONNECTED;
            context.sendBroadcast(IntentFactory.offlineIntent());
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            connectionState = ConnectionState.DISCONNECTED;
            // A conflict turns off automatic reconnection, so this session does not log back in by
            // itself. It also sends the conflict variant of the offline broadcast instead of the
            // plain one.
            if (e instanceof org.jivesoftware.smack.XMPPException.StreamErrorException
                    && ((org.jivesoftware.smack.XMPPException.StreamErrorException) e).getStreamError()
                    .getCondition() == StreamError.Condition.conflict) {
                // The account logged in somewhere else.
                if (connection != null) {
                    ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
                }
                context.sendBroadcast(IntentFactory.offlineConflictIntent());
            } else {
                context.sendBroadcast(IntentFactory.offlineIntent());
            }
        }
    }

    /**
     * The same pattern as DateFormatter. The fixed locale keeps the digits the same whatever the
     * device language.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
