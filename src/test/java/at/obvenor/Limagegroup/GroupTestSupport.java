package at.obvenor.Limagegroup;

import at.obvenor.AppTestSupport;
import at.obvenor.http.TokenHelper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/** What the group and timeline job tests share: users with tokens, uploaded pictures, friends, the groups the server holds. */
final class GroupTestSupport {
    static final String PASSWORD = "pw123456";

    /** A signed-in user and its token. */
    static final class User {
        final String name;
        final String token;

        User(String name, String token) {
            this.name = name;
            this.token = token;
        }
    }

    private GroupTestSupport() {
    }

    /** Registers a user and signs it in on this device (the last one signed in is the device's user). */
    static User user() throws Exception {
        String name = AppTestSupport.signIn(PASSWORD);
        return new User(name, TokenHelper.loadToken());
    }

    /** Uploads a small JPEG as the camera screen does; returns its cloud name. */
    static String upload(User user, String stamp) throws Exception {
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String local = "AT" + stamp + ".jpg";
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + local
                + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpsURLConnection conn = (HttpsURLConnection) new URL(AppTestSupport.MAIN + "uploadFileServlet").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", user.token);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("qrCodeStr", URLEncoder.encode("User=" + user.name + "&Other=", "UTF-8"));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toByteArray());
        }
        conn.getInputStream().readAllBytes();
        return user.name + "_" + stamp + ".jpg";
    }

    /** Signs the user in on this device again, as the login screen keeps it. */
    static void actAs(User user) throws Exception {
        new at.obvenor.account.AccountStore(AppTestSupport.app()).saveCredentials(user.name, at.obvenor.Ufrend.AesUtil.encrypt(PASSWORD), null, null);
        TokenHelper.saveToken(user.token);
    }

    /** The device's friend table as the chat fills it from the roster (USmackConnection.saveFriendList). */
    static void localFriends(User me, User... friends) {
        List<Map> rows = new java.util.ArrayList<>();
        for (User f : friends) {
            rows.add(new java.util.HashMap<>(Map.of("name", f.name, "nickName", "", "beizhu", "")));
        }
        new at.obvenor.Ufrend.FriendDbHelper(AppTestSupport.app()).saveFriends(rows, me.name);
    }

    /** The first shown view whose text is exactly this. */
    static android.view.View withText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Makes two users friends the way the chat does: each asks, the other's side accepts. */
    static void befriend(User a, User b) throws Exception {
        XMPPTCPConnection ca = connect(a.name);
        XMPPTCPConnection cb = connect(b.name);
        try {
            Roster.getInstanceFor(ca).createItemAndRequestSubscription(JidCreate.bareFrom(b.name + "@www.appserver.example"), b.name, null);
            Roster rb = Roster.getInstanceFor(cb);
            rb.createItemAndRequestSubscription(JidCreate.bareFrom(a.name + "@www.appserver.example"), a.name, null);
            Roster ra = Roster.getInstanceFor(ca);
            org.junit.Assert.assertTrue("no friends yet: " + a.name + ", " + b.name, AppTestSupport.idleUntil(() -> {
                RosterEntry e = ra.getEntry(JidCreate.bareFromOrThrowUnchecked(b.name + "@www.appserver.example"));
                return e != null && e.canSeeHisPresence() && e.canSeeMyPresence();
            }, 20000));
        } finally {
            ca.disconnect();
            cb.disconnect();
        }
    }

    static XMPPTCPConnection connect(String name) throws Exception {
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(name, PASSWORD).setXmppDomain("www.appserver.example")
                .setHost("www.appserver.example").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        Roster.getInstanceFor(conn).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        conn.connect().login();
        return conn;
    }

    /** The user's normal (or joint) groups as the server holds them. */
    static List<Map> groups(User user, boolean joint) throws Exception {
        String path = "https://www.photo-cloud.example:8081/loganalysis/myPicGroups/" + (joint ? "searchMyCommonGroups" : "searchMyNormalGroups");
        return new Gson().fromJson(AppTestSupport.post(path, user.token, "userName", user.name), List.class);
    }

    /** Lays a list out at a phone's size so that its rows exist. */
    static <T extends android.view.View> T laidOut(T view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        return view;
    }

    /** An intent as another activity receives it: through a parcel, so its lists are copies (as on a device). */
    static android.content.Intent parcelled(android.content.Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return android.content.Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Saves a group of the user's as the group form does and, when asked, publishes it; returns its id. */
    static int group(User user, String title, boolean publish, String... pictures) throws Exception {
        com.google.gson.JsonObject info = new com.google.gson.JsonObject();
        info.addProperty("userName", user.name);
        info.addProperty("groupTitle", title);
        info.addProperty("groupContext", "");
        info.addProperty("isPublic", "Y");
        info.addProperty("createOrUpdate", "create");
        info.addProperty("selectPic", new Gson().toJson(List.of(pictures)));
        info.addProperty("description", "[]");
        post(user, "savePictureGroup", "groupInfo", info.toString());
        if (publish) {
            post(user, "publishGroup", "userName", user.name, "groupName", title);
        }
        for (Map g : groups(user, false)) {
            if (title.equals(g.get("groupName"))) {
                return ((Number) g.get("id")).intValue();
            }
        }
        throw new AssertionError("group not saved: " + title);
    }

    /** Whether a text the user can read stands in the view tree. */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first view of that id in a list's rows. */
    static android.view.View inRows(android.view.ViewGroup list, int id) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View found = list.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String post(User user, String path, String... keysAndValues) throws Exception {
        return AppTestSupport.post(path.startsWith("loganalysis/") ? "https://www.photo-cloud.example:8081/" + path
                : AppTestSupport.MAIN + path, user.token, keysAndValues);
    }
}
