// Stand-in for the app's backend (see StandInServer): chat history, recall, user search, a friend's
// profile and remark. The messages themselves go through prosody, which archives them (mod_mam);
// history is read from that archive by logging in as the user. Recalls and remarks are kept here.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

class Chat {
    private static final Pattern ARCHIVED = Pattern.compile(
            "<forwarded[^>]*>.*?<message([^>]*)>(.*?)</message>.*?</forwarded>", Pattern.DOTALL);
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.DOTALL);

    private final StandInServer server;
    /** Recalled messages: from, to, time of the original, and the recall record that replaces it. */
    private final List<String[]> recalls = new CopyOnWriteArrayList<>();
    /** user -> friend -> remark */
    private final Map<String, Map<String, String>> remarks = new ConcurrentHashMap<>();
    /** user/type -> friends: type 0 ignores their messages, type 1 screens their timeline */
    private final Map<String, java.util.Set<String>> screens = new ConcurrentHashMap<>();

    Chat(StandInServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("/getChatHistoty", this::history);
        routes.put("/loganalysis/chat/recallChat", this::recall);
        routes.put("/searchUser", this::searchUser);
        routes.put("/getFriendsInfo", r -> {
            Accounts.User user = server.accounts.find(r.get("userName"));
            return user == null ? Reply.text("此用户不存在 ") : Reply.json(profile(user));
        });
        routes.put("/getFriendDetail", this::friendDetail);
        routes.put("/addBeizhu", this::addRemark);
        routes.put("/loganalysis/screen/addScreen", r -> screen(r, true));
        routes.put("/loganalysis/screen/delScreen", r -> screen(r, false));
    }

    // user, friend, currentPage, numPerPage: the page of their messages, newest first
    private Reply history(Request r) throws Exception {
        Accounts.User user = server.accounts.find(r.get("user"));
        if (user == null) {
            return Reply.status(400, "no such user");
        }
        String friend = r.get("friend").trim().toLowerCase();
        List<Map<String, Object>> all = new ArrayList<>();
        try (Xmpp.Session session = new Xmpp.Session()) {
            if (!session.login(user.name, user.password)) {
                return Reply.status(500, "chat login refused");
            }
            session.send("<iq type='set' id='mam1'><query xmlns='urn:xmpp:mam:2'><x xmlns='jabber:x:data' type='submit'>"
                    + "<field var='FORM_TYPE' type='hidden'><value>urn:xmpp:mam:2</value></field>"
                    + "<field var='with'><value>" + Xmpp.escape(friend + "@" + Xmpp.DOMAIN) + "</value></field></x>"
                    + "<set xmlns='http://jabber.org/protocol/rsm'><max>10000</max></set></query></iq>");
            Matcher m = ARCHIVED.matcher(session.readThroughIq("mam1"));
            while (m.find()) {
                Matcher body = BODY.matcher(m.group(2));
                if (!body.find()) {
                    continue;
                }
                String from = local(attr(m.group(1), "from"));
                String to = local(attr(m.group(1), "to"));
                String content = unescape(body.group(1));
                // the recall notice is left out: the recalled message stands in the history as its recall record
                if (!"6".equals(field(content, "type"))) {
                    all.add(message(from, to, replaceRecalled(from, to, content)));
                }
            }
        }
        Collections.reverse(all);
        int perPage = Math.max(1, parseInt(r.get("numPerPage"), 17));
        int start = (Math.max(1, parseInt(r.get("currentPage"), 1)) - 1) * perPage;
        return Reply.json(start >= all.size() ? List.of() : all.subList(start, Math.min(all.size(), start + perPage)));
    }

    private String replaceRecalled(String from, String to, String content) {
        String time = field(content, "time");
        for (String[] recall : recalls) {
            if (recall[0].equals(from) && recall[1].equals(to) && recall[2].equals(time)) {
                return recall[3];
            }
        }
        return content;
    }

    // fromUser, toUser, content (the recalled message, its time last), recallMessage: resultCode 0
    private Reply recall(Request r) {
        if (server.accounts.find(r.get("fromUser")) == null || r.get("recallMessage").isEmpty()) {
            return Reply.json(row("resultCode", "1"));
        }
        recalls.add(new String[]{r.get("fromUser").toLowerCase(), r.get("toUser").toLowerCase(),
                field(r.get("content"), "time"), r.get("recallMessage")});
        return Reply.json(row("resultCode", "0"));
    }

    // userName: the accounts whose name contains it, or whose bound phone number it is
    private Reply searchUser(Request r) {
        String text = r.get("userName").trim().toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Accounts.User user : server.accounts.all()) {
            if (!text.isEmpty() && !user.guest && (user.name.contains(text) || text.equals(user.phone))) {
                found.add(profile(user));
            }
        }
        return Reply.json(found);
    }

    // userName, friendName: the friend's profile, with this user's remark
    private Reply friendDetail(Request r) {
        Accounts.User friend = server.accounts.find(r.get("friendName"));
        Map<String, Object> map = profile(friend);
        String remark = remarks.getOrDefault(r.get("userName").toLowerCase(), Map.of()).get(r.get("friendName").toLowerCase());
        if (friend != null && remark != null) {
            map.put("beizhu", remark);
        }
        if (friend != null) {
            map.put("ignore", screened(r.get("userName"), "0", friend.name) ? "Y" : "N");
            map.put("screen", screened(r.get("userName"), "1", friend.name) ? "Y" : "N");
        }
        return Reply.json(map);
    }

    boolean screened(String user, String type, String friend) {
        return screens.getOrDefault(user.toLowerCase() + "/" + type, java.util.Set.of()).contains(friend.toLowerCase());
    }

    // userName, friendName, type (0 ignore, 1 screen): "OK"; addScreen sets it, delScreen clears it
    private Reply screen(Request r, boolean on) {
        Accounts.User user = server.accounts.find(r.get("userName"));
        Accounts.User friend = server.accounts.find(r.get("friendName"));
        String type = r.get("type");
        if (user == null || friend == null || !(type.equals("0") || type.equals("1"))) {
            return Reply.text("NO");
        }
        java.util.Set<String> set = screens.computeIfAbsent(user.name + "/" + type, k -> ConcurrentHashMap.newKeySet());
        if (on) {
            set.add(friend.name);
        } else {
            set.remove(friend.name);
        }
        return Reply.text("OK");
    }

    // userName, friendName, beizhu: "OK"
    private Reply addRemark(Request r) {
        Accounts.User user = server.accounts.find(r.get("userName"));
        if (user == null || server.accounts.find(r.get("friendName")) == null) {
            return Reply.text("NO");
        }
        remarks.computeIfAbsent(user.name, k -> new ConcurrentHashMap<>()).put(r.get("friendName").toLowerCase(), r.get("beizhu"));
        return Reply.text("OK");
    }

    private static Map<String, Object> profile(Accounts.User user) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (user != null) {
            map.put("name", user.name);
            map.put("nickname", user.nickname);
            map.put("address", user.address);
            map.put("vipLevel", user.vipLevel);
        }
        return map;
    }

    private static Map<String, Object> message(String from, String to, String content) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("from_user", from);
        map.put("to_user", to);
        map.put("content", content);
        return map;
    }

    private static String field(String json, String name) {
        try {
            JsonObject object = new com.google.gson.Gson().fromJson(json, JsonObject.class);
            return object != null && object.has(name) ? object.get(name).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String attr(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=['\"]([^'\"]*)['\"]").matcher(attributes);
        return m.find() ? m.group(1) : "";
    }

    private static String local(String jid) {
        int at = jid.indexOf('@');
        return (at < 0 ? jid : jid.substring(0, at)).toLowerCase();
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
