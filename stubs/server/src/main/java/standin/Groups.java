// Stand-in for the app's backend (see StandInServer): picture groups (印集) and joint groups, who may
// see them, publishing, the operation log, comments and likes, scanning a group's code, and the
// timelines built from published groups.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

public class Groups {
    static final String NO_RIGHT = "您没有权限查看该组照片";
    static final int PAGE_SIZE = 10;
    static final String ALL_START = "2000-01-01 00:00:00";
    static final String ALL_END = "3000-01-01 00:00:00";

    static class Comment {
        int id;
        String fromUser, toUser, content;
        long time;
    }

    static class Favour {
        int id;
        String userName;
        long time;
    }

    static class Group {
        final int id;
        final String name;
        final String creator;
        final long created = System.currentTimeMillis();
        volatile long updated = created;
        volatile long published;
        volatile int publishCount;
        volatile String context = "";
        volatile String publicFlag = "Y";
        volatile String publishFlag = "N";
        final boolean joint;
        volatile String start = ALL_START;
        volatile String end = ALL_END;
        /** Pictures and their descriptions, per owner (the creator, and each joint member). */
        final Map<String, List<String>> pictures = new LinkedHashMap<>();
        final Map<String, List<String>> descriptions = new LinkedHashMap<>();
        final List<String> friends = new CopyOnWriteArrayList<>();
        /** Joint members invited by the creator. */
        final List<String> members = new CopyOnWriteArrayList<>();
        final List<Map<String, Object>> operations = new CopyOnWriteArrayList<>();
        final List<Comment> comments = new CopyOnWriteArrayList<>();
        final List<Favour> favours = new CopyOnWriteArrayList<>();
        final AtomicInteger scans = new AtomicInteger();

        Group(int id, String name, String creator, boolean joint) {
            this.id = id;
            this.name = name;
            this.creator = creator;
            this.joint = joint;
        }

        List<String> allPictures() {
            List<String> all = new ArrayList<>();
            synchronized (pictures) {
                for (List<String> list : pictures.values()) {
                    all.addAll(list);
                }
            }
            return all;
        }

        String qrContent() {
            return "Cmd=group,Id=" + creator + ",Gname=" + name + ",Time=" + format(created) + ",GroupId=" + id;
        }
    }

    private final StandInServer server;
    private final Map<Integer, Group> groups = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger commentIds = new AtomicInteger();
    /** The user's friends: those on its chat roster (the app's friend list). */
    volatile java.util.function.Function<String, java.util.Set<String>> friendsOf = this::roster;

    Groups(StandInServer server) {
        this.server = server;
    }

    private java.util.Set<String> roster(String user) {
        Accounts.User account = server.accounts.find(user);
        try {
            return account == null ? java.util.Set.of() : Xmpp.friends(account.name, account.password);
        } catch (java.io.IOException e) {
            StandInServer.LOG.warning("roster of " + user + " unreadable: " + e.getMessage());
            return java.util.Set.of();
        }
    }

    void register(Map<String, Handler> routes) {
        routes.put("/loganalysis/checkDuplicateGroup", r -> Reply.json(find(r.get("groupName"), r.get("creator")) == null
                ? row("resultCode", "0", "message", "") : row("resultCode", "1", "message", "印集名称已存在")));
        routes.put("/savePictureGroup", this::save);
        routes.put("/publishGroup", r -> setPublished(r, r.get("userName"), r.get("groupName"), true));
        routes.put("/cancelPublishGroup", r -> setPublished(r, r.get("userName"), r.get("groupName"), false));
        routes.put("/deleteGroup", this::delete);
        routes.put("/deleteJointPublish", this::delete);
        routes.put("/getGroupPicturesDetails", this::picturesDetails);
        routes.put("/getGroupOperations", r -> {
            Group g = byId(r.get("groupId"));
            return Reply.json(g == null ? new ArrayList<>() : g.operations);
        });
        routes.put("/loganalysis/myPicGroups/searchGroupDetail", r -> {
            Group g = byId(r.get("groupId"));
            return Reply.json(g == null ? new ArrayList<>() : list(detail(g)));
        });
        routes.put("/loganalysis/getUpdatedGroupInfo", r -> {
            Group g = byId(r.get("groupId"));
            return Reply.json(g == null ? new ArrayList<>() : list(detail(g)));
        });
        routes.put("/loganalysis/myPicGroups/searchMyNormalGroups", r -> Reply.json(mine(r.get("userName"), false)));
        routes.put("/loganalysis/myPicGroups/searchMyCommonGroups", r -> Reply.json(mine(r.get("userName"), true)));
        routes.put("/loganalysis/myPicGroups/searchCommonGroupInviteFromFriend", this::invitations);
        routes.put("/loganalysis/myPicGroups/searchCommentAndFavours", r -> Reply.json(commentsAndFavours(byId(r.get("groupId")))));
        routes.put("/loganalysis/comment/searchPicGroupComFav", r -> Reply.json(commentsAndFavours(find(r.get("groupname"), r.get("creator")))));
        routes.put("/loganalysis/comment/searchCommonPicGroupInfo", this::jointInfo);
        routes.put("/newJointPublish", this::newJoint);
        routes.put("/invitedUserEditJointPublish", this::memberEdit);
        routes.put("/addUserToJointGroup", this::addMember);
        routes.put("/quitFromJointGroup", this::quit);
        routes.put("/loganalysis/comment/addComment", this::addComment);
        routes.put("/loganalysis/comment/delComment", this::delComment);
        routes.put("/loganalysis/favour/addFavour", this::addFavour);
        routes.put("/loganalysis/favour/delFavour", this::delFavour);
        routes.put("/loganalysis/favour/deleteFavour", this::deleteFavour);
        routes.put("/scan", this::scan);
        routes.put("/scanWithQrcode", this::scanWithQrcode);
        routes.put("/loganalysis/getTimeLine", r -> timeline(r, null));
        routes.put("/loganalysis/getMyTimeLine", r -> timeline(r, r.get("userName")));
        routes.put("/loganalysis/getFriendTimeLine", r -> timeline(r, r.get("friendName")));
        routes.put("/loganalysis/comment/searchMyTimeLine", r -> timeline(r, r.get("userName")));
        routes.put("/loganalysis/comment/searchFriendTimeLine", r -> timeline(r, r.get("friendName")));
        routes.put("/getFriendsTimeline", this::friendsCards);
    }

    // ---- store ----

    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** A date as the app reads it from the backend's JSON: an object with the milliseconds in "time". */
    static Map<String, Object> date(long time) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("time", time);
        return map;
    }

    static <T> List<T> list(T item) {
        List<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    Group find(String name, String creator) {
        for (Group g : groups.values()) {
            if (g.name.equals(name) && g.creator.equalsIgnoreCase(creator.trim())) {
                return g;
            }
        }
        return null;
    }

    Group byId(String id) {
        try {
            return groups.get((int) Double.parseDouble(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Group byQrContent(String qrContent) {
        int at = qrContent.indexOf("GroupId=");
        return at < 0 ? null : byId(qrContent.substring(at + "GroupId=".length()));
    }

    /** The user named holds the request's token. */
    boolean acting(Request r, String name) {
        return server.accounts.authorized(r, server.accounts.find(name));
    }

    private synchronized Group create(String name, String creator, boolean joint) {
        Group g = new Group(ids.incrementAndGet(), name, creator.trim().toLowerCase(), joint);
        groups.put(g.id, g);
        return g;
    }

    private void log(Group g, String operation) {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("operation", operation);
        op.put("ipAddress", "");
        op.put("date", format(System.currentTimeMillis()));
        g.operations.add(op);
        g.updated = System.currentTimeMillis();
    }

    boolean isMember(Group g, String user) {
        return g.creator.equalsIgnoreCase(user) || g.members.contains(user.toLowerCase());
    }

    /** Who may see a group: its creator and members; others only when it is public or they are chosen, and within its time window. */
    boolean maySee(Group g, String user) {
        if (isMember(g, user)) {
            return true;
        }
        if (!"Y".equals(g.publicFlag) && !g.friends.contains(user.toLowerCase())) {
            return false;
        }
        String now = format(System.currentTimeMillis());
        return now.compareTo(g.start.replaceFirst("\\..*", "")) >= 0 && now.compareTo(g.end.replaceFirst("\\..*", "")) <= 0;
    }

    private static List<String> jsonList(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<?> parsed = new Gson().fromJson(json, List.class);
        List<String> list = new ArrayList<>();
        for (Object o : parsed) {
            list.add(String.valueOf(o));
        }
        return list;
    }

    private static void setPictures(Group g, String owner, List<String> pictures, List<String> descriptions) {
        synchronized (g.pictures) {
            g.pictures.put(owner, pictures);
            g.descriptions.put(owner, descriptions);
        }
    }

    /**
     * A joint group as its creator saves it: every member's pictures in one list, each kept under its
     * owner, the user name before the file name's first "_" (as LEditComPublishActivity reads it).
     */
    private static void setMembersPictures(Group g, List<String> pictures, List<String> descriptions) {
        synchronized (g.pictures) {
            for (String owner : g.pictures.keySet()) {
                setPictures(g, owner, new ArrayList<>(), new ArrayList<>());
            }
            for (int i = 0; i < pictures.size(); i++) {
                String name = pictures.get(i);
                String owner = name.contains("_") ? name.substring(0, name.indexOf('_')) : g.creator;
                for (String member : g.pictures.keySet()) {
                    owner = member.equalsIgnoreCase(owner) ? member : owner;
                }
                g.pictures.computeIfAbsent(owner, k -> new ArrayList<>()).add(name);
                g.descriptions.computeIfAbsent(owner, k -> new ArrayList<>()).add(i < descriptions.size() ? descriptions.get(i) : "");
            }
        }
    }

    // ---- the group's JSON forms ----

    Map<String, Object> detail(Group g) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", g.id);
        map.put("groupName", g.name);
        map.put("createUser", g.creator);
        map.put("groupContext", g.context);
        map.put("groupContent", g.context);
        map.put("publicFlag", g.publicFlag);
        map.put("publishFlag", g.publishFlag);
        map.put("jointPublish", g.joint ? "Y" : "N");
        map.put("bindFlag", server.bindings.boundTo(g) ? "Y" : "N");
        map.put("qrContent", g.qrContent());
        map.put("createTime", date(g.created));
        map.put("latestUpdateTime", date(g.updated));
        map.put("pictureList", g.allPictures());
        map.put("pictureJsonList", pictureJsonList(g));
        Map<String, Object> slot = new LinkedHashMap<>();
        slot.put("startTimeStr", g.start);
        slot.put("endTimeStr", g.end);
        map.put("pictureGroupSlots", list(slot));
        List<Map<String, Object>> users = new ArrayList<>();
        for (String friend : g.friends) {
            users.addAll(row("userName", friend));
        }
        map.put("groupUserList", users);
        return map;
    }

    private List<Map<String, Object>> pictureJsonList(Group g) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (g.pictures) {
            for (Map.Entry<String, List<String>> e : g.pictures.entrySet()) {
                List<String> descriptions = g.descriptions.get(e.getKey());
                for (int i = 0; i < e.getValue().size(); i++) {
                    list.addAll(row("pictureName", e.getValue().get(i),
                            "description", descriptions != null && i < descriptions.size() ? descriptions.get(i) : ""));
                }
            }
        }
        return list;
    }

    /** The form a scan answers with: the group as one JSON object, its times as text. */
    private String scanJson(Group g) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Object>> files = new ArrayList<>();
        for (String name : g.allPictures()) {
            files.addAll(row("fileName", name));
        }
        map.put("pistureList", files);
        map.put("groupId", g.id);
        map.put("groupName", g.name);
        map.put("groupContext", g.context);
        map.put("createTime", format(g.created) + ".0");
        map.put("latestUpdateTime", format(g.updated) + ".0");
        map.put("createUser", g.creator);
        Accounts.User user = server.accounts.find(g.creator);
        map.put("createUserNickname", user == null || user.nickname.isEmpty() ? g.creator : user.nickname);
        map.put("qrContent", g.qrContent());
        map.put("jointPublish", g.joint ? "Y" : "N");
        map.put("pictureJsonList", pictureJsonList(g));
        return new Gson().toJson(map);
    }

    List<Map<String, Object>> comments(Group g) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Comment c : g.comments) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", String.valueOf(c.id));
            map.put("fromUser", c.fromUser);
            map.put("toUser", c.toUser);
            map.put("fromNick", nickname(c.fromUser));
            map.put("toNick", c.toUser.isEmpty() ? "" : nickname(c.toUser));
            map.put("content", c.content);
            map.put("datetime", date(c.time));
            map.put("vipLevel", vipLevel(c.fromUser));
            list.add(map);
        }
        return list;
    }

    List<Map<String, Object>> favours(Group g) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Favour f : g.favours) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("favourId", f.id);
            map.put("userName", f.userName);
            map.put("nickname", nickname(f.userName));
            map.put("datetime", date(f.time));
            map.put("vipLevel", vipLevel(f.userName));
            list.add(map);
        }
        return list;
    }

    private String nickname(String name) {
        Accounts.User user = server.accounts.find(name);
        return user == null || user.nickname.isEmpty() ? name : user.nickname;
    }

    private String vipLevel(String name) {
        Accounts.User user = server.accounts.find(name);
        return String.valueOf(user == null ? 0 : user.vipLevel);
    }

    /** A group as a timeline item: its detail with its likes and comments, as seen by viewer. */
    Map<String, Object> item(Group g, String viewer) {
        Map<String, Object> map = detail(g);
        List<Map<String, Object>> favours = favours(g);
        map.put("favours", favours);
        map.put("favoursCount", favours.size());
        boolean liked = false;
        for (Favour f : g.favours) {
            liked |= f.userName.equalsIgnoreCase(viewer);
        }
        map.put("favourFlag", liked ? "Y" : "N");
        List<Map<String, Object>> comments = comments(g);
        map.put("comment", comments);
        map.put("commentCount", comments.size());
        map.put("publishTime", date(g.published));
        map.put("firstPublish", g.publishCount > 1 ? "N" : "Y");
        map.put("groupTitle", g.name);
        return map;
    }

    private List<Object> commentsAndFavours(Group g) {
        List<Object> list = new ArrayList<>();
        if (g != null) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("comment", comments(g));
            map.put("favours", favours(g));
            list.add(map);
        }
        return list;
    }

    // ---- groups ----

    /** groupInfo: the JSON the group editor sends; answers the group's code text, which names the group. */
    private Reply save(Request r) {
        JsonObject info = new Gson().fromJson(r.get("groupInfo"), JsonObject.class);
        String user = str(info, "userName");
        String title = str(info, "groupTitle");
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        if (title.isEmpty()) {
            return Reply.status(400, "no group title");
        }
        Group g = find(title, user);
        boolean update = "update".equals(str(info, "createOrUpdate"));
        if (update && g == null) {
            return Reply.status(404, "no such group");
        }
        if (!update && g != null) {
            return Reply.status(409, "group name taken");
        }
        if (g == null) {
            g = create(title, user, false);
        }
        g.context = str(info, "groupContext");
        g.publicFlag = "N".equals(str(info, "isPublic")) ? "N" : "Y";
        g.start = str(info, "rightStartTime").isEmpty() ? ALL_START : str(info, "rightStartTime");
        g.end = str(info, "rightEndTime").isEmpty() ? ALL_END : str(info, "rightEndTime");
        if (g.joint) {
            setMembersPictures(g, jsonList(str(info, "selectPic")), jsonList(str(info, "description")));
        } else {
            setPictures(g, g.creator, jsonList(str(info, "selectPic")), jsonList(str(info, "description")));
        }
        g.friends.clear();
        if ("N".equals(g.publicFlag)) {
            for (String friend : jsonList(str(info, "selectFriend"))) {
                g.friends.add(friend.toLowerCase());
            }
        }
        log(g, update ? "update" : "create");
        return Reply.text(g.qrContent());
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private Reply setPublished(Request r, String user, String name, boolean publish) {
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        Group g = null;
        for (Group each : groups.values()) {
            if (each.name.equals(name) && isMember(each, user) && (g == null || each.creator.equalsIgnoreCase(user))) {
                g = each;
            }
        }
        if (g == null) {
            return Reply.text("NO_GROUP");
        }
        g.publishFlag = publish ? "Y" : "N";
        if (publish) {
            g.published = System.currentTimeMillis();
            g.publishCount++;
        }
        return Reply.text("OK");
    }

    private Reply delete(Request r) {
        String user = r.get("userName").isEmpty() ? r.get("createUser") : r.get("userName");
        String name = r.get("groupName").isEmpty() ? r.get("title") : r.get("groupName");
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        Group g = find(name, user);
        if (g == null) {
            return Reply.text("NO_GROUP");
        }
        groups.remove(g.id);
        server.bindings.groupDeleted(g);
        return Reply.text("OK");
    }

    private Reply picturesDetails(Request r) {
        Group g = find(r.get("groupName"), r.get("userName"));
        return Reply.json(g == null ? new ArrayList<>() : pictureJsonList(g));
    }

    private List<Map<String, Object>> mine(String user, boolean joint) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.joint == joint && (joint ? isMember(g, user) : g.creator.equalsIgnoreCase(user))) {
                list.add(g);
            }
        }
        list.sort(Comparator.comparingLong((Group g) -> g.updated).reversed());
        List<Map<String, Object>> result = new ArrayList<>();
        for (Group g : list) {
            Map<String, Object> map = detail(g);
            map.put("creator", g.creator);
            result.add(map);
        }
        return result;
    }

    // ---- joint groups ----

    private Reply newJoint(Request r) {
        String user = r.get("createUser");
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        if (r.get("title").isEmpty() || find(r.get("title"), user) != null) {
            return Reply.status(409, "group name taken");
        }
        Group g = create(r.get("title"), user, true);
        g.context = r.get("description");
        setPictures(g, g.creator, new ArrayList<>(), new ArrayList<>());
        for (String friend : jsonOrCommaList(r.get("inviteFriends"))) {
            if (!friend.isEmpty() && !friend.equalsIgnoreCase(g.creator)) {
                g.members.add(friend.toLowerCase());
            }
        }
        log(g, "create");
        return Reply.text(g.qrContent());
    }

    private static List<String> jsonOrCommaList(String text) {
        text = text.trim();
        if (text.startsWith("[")) {
            return jsonList(text);
        }
        List<String> list = new ArrayList<>();
        for (String part : text.split(",")) {
            list.add(part.trim());
        }
        return list;
    }

    private Reply memberEdit(Request r) {
        String user = r.get("userName").toLowerCase();
        Group g = find(r.get("title"), r.get("createUser"));
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        if (g == null || !isMember(g, user)) {
            return Reply.text("NO_GROUP");
        }
        setPictures(g, user, jsonList(r.get("picturesJson")), jsonList(r.get("descriptionsJson")));
        log(g, "update");
        return Reply.text(g.qrContent());
    }

    private Reply addMember(Request r) {
        Group g = find(r.get("title"), r.get("createUser"));
        if (!acting(r, r.get("createUser"))) {
            return Reply.status(401, "not logged in");
        }
        String friend = r.get("addUser").trim().toLowerCase();
        if (g == null || friend.isEmpty() || server.accounts.find(friend) == null) {
            return Reply.text("NO_GROUP");
        }
        if (!isMember(g, friend)) {
            g.members.add(friend);
        }
        return Reply.text("OK");
    }

    private Reply quit(Request r) {
        String user = r.get("currentUser").toLowerCase();
        Group g = find(r.get("title"), r.get("createUser"));
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        if (g == null || !g.members.remove(user)) {
            return Reply.text("NO_GROUP");
        }
        synchronized (g.pictures) {
            g.pictures.remove(user);
            g.descriptions.remove(user);
        }
        return Reply.text("OK");
    }

    private Reply invitations(Request r) {
        String user = r.get("userName").toLowerCase();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.joint && g.members.contains(user)) {
                Map<String, Object> map = detail(g);
                map.put("creator", g.creator);
                map.put("isEdit", g.pictures.containsKey(user) ? "Y" : "N");
                list.add(map);
            }
        }
        return Reply.json(list);
    }

    private Reply jointInfo(Request r) {
        Group g = find(r.get("groupName"), r.get("userName"));
        if (g == null) {
            return Reply.json(new ArrayList<>());
        }
        Gson gson = new Gson();
        List<Map<String, Object>> perUser = new ArrayList<>();
        synchronized (g.pictures) {
            for (Map.Entry<String, List<String>> e : g.pictures.entrySet()) {
                perUser.addAll(row("userName", e.getKey(), "picturesJson", gson.toJson(e.getValue()),
                        "descriptionsJson", gson.toJson(g.descriptions.get(e.getKey()))));
            }
        }
        Map<String, Object> map = detail(g);
        map.put("picturesJsonList", perUser);
        map.put("selectPictures", gson.toJson(g.allPictures()));
        // what the joint editor reads besides: the text as saved, the invitees as JSON text, and
        // the group's rights, its chosen friends under "userId"
        map.put("description", g.context);
        map.put("inviteFriends", gson.toJson(g.members));
        Map<String, Object> rights = detail(g);
        List<Map<String, Object>> users = new ArrayList<>();
        for (String friend : g.friends) {
            users.addAll(row("userId", friend));
        }
        rights.put("groupUserList", users);
        map.put("pictureGroup", rights);
        return Reply.json(list(map));
    }

    // ---- comments and likes ----

    private Group target(Request r) {
        Group g = r.get("groupId").isEmpty() ? null : byId(r.get("groupId"));
        return g != null ? g : find(r.get("groupname"), r.get("creator"));
    }

    private Reply addComment(Request r) {
        String from = r.get("fromUser").toLowerCase();
        Group g = target(r);
        if (!acting(r, from)) {
            return Reply.status(401, "not logged in");
        }
        if (g == null || !maySee(g, from)) {
            return Reply.status(404, "no such group");
        }
        Comment c = new Comment();
        c.id = commentIds.incrementAndGet();
        c.fromUser = from;
        c.toUser = r.get("toUser");
        c.content = r.get("content");
        c.time = System.currentTimeMillis();
        g.comments.add(c);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", String.valueOf(c.id));
        map.put("datetime", format(c.time));
        return Reply.json(map);
    }

    /** A comment goes by its writer or the group's creator. */
    private Reply delComment(Request r) {
        for (Group g : groups.values()) {
            for (Comment c : g.comments) {
                if (String.valueOf(c.id).equals(r.get("id").trim())) {
                    if (!acting(r, c.fromUser) && !acting(r, g.creator)) {
                        return Reply.status(401, "not logged in");
                    }
                    g.comments.remove(c);
                    return Reply.text("OK");
                }
            }
        }
        return Reply.text("NO_COMMENT");
    }

    private Reply addFavour(Request r) {
        String user = r.get("userName").toLowerCase();
        Group g = target(r);
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        if (g == null || !maySee(g, user)) {
            return Reply.status(404, "no such group");
        }
        synchronized (g.favours) {
            for (Favour f : g.favours) {
                if (f.userName.equals(user)) {
                    return Reply.text("OK");
                }
            }
            Favour f = new Favour();
            f.id = commentIds.incrementAndGet();
            f.userName = user;
            f.time = System.currentTimeMillis();
            g.favours.add(f);
        }
        return Reply.text("OK");
    }

    private Reply delFavour(Request r) {
        String user = r.get("userName").toLowerCase();
        Group g = target(r);
        if (!acting(r, user)) {
            return Reply.status(401, "not logged in");
        }
        if (g != null) {
            g.favours.removeIf(f -> f.userName.equals(user));
        }
        return Reply.text("OK");
    }

    /** By favourId: the liker or the group's creator takes a like away. */
    private Reply deleteFavour(Request r) {
        for (Group g : groups.values()) {
            for (Favour f : g.favours) {
                if (String.valueOf(f.id).equals(r.get("favourId").trim())) {
                    if (!acting(r, f.userName) && !acting(r, g.creator)) {
                        return Reply.status(401, "not logged in");
                    }
                    g.favours.remove(f);
                    return Reply.text("OK");
                }
            }
        }
        return Reply.text("NO_FAVOUR");
    }

    // ---- scanning a group's code ----

    private Reply scan(Request r) {
        Group g = find(r.get("groupName"), r.get("createUser"));
        if (g == null || !maySee(g, r.get("scanUser"))) {
            return Reply.text(NO_RIGHT);
        }
        g.scans.incrementAndGet();
        return Reply.text(scanJson(g));
    }

    // result 0: the group (message holds its JSON); 1: not allowed to see it; 2: it is gone
    private Reply scanWithQrcode(Request r) {
        Group g = byQrContent(r.get("qrContent"));
        if (g == null) {
            return Reply.json(row("result", "2", "message", "该印集已被删除"));
        }
        if (!maySee(g, r.get("scanUser"))) {
            return Reply.json(row("result", "1", "message", NO_RIGHT));
        }
        g.scans.incrementAndGet();
        return Reply.json(row("result", "0", "message", scanJson(g)));
    }

    // ---- timelines ----

    /** Published groups the user may see, by publish time, newest first. */
    List<Group> visiblePublished(String viewer, String creator) {
        List<Group> list = new ArrayList<>();
        java.util.Set<String> friends = null;
        for (Group g : groups.values()) {
            if (!"Y".equals(g.publishFlag) || !maySee(g, viewer)) {
                continue;
            }
            boolean mine = isMember(g, viewer);
            if (creator != null ? g.creator.equalsIgnoreCase(creator)
                    : mine || (friends != null ? friends : (friends = friendsOf.apply(viewer))).contains(g.creator.toLowerCase())
                    && !server.chat.screened(viewer, "1", g.creator)) {
                list.add(g);
            }
        }
        list.sort(Comparator.comparingLong((Group g) -> g.published).thenComparingInt(g -> g.id).reversed());
        return list;
    }

    /** One page after the cursor (lastId, lastPublishTime "yyyy-MM-dd HH:mm:ss"); empty cursor: the first page. */
    private Reply timeline(Request r, String creator) {
        String viewer = r.get("userName");
        List<Group> all = visiblePublished(viewer, creator);
        String lastTime = r.get("lastPublishTime").trim();
        int lastId = r.get("lastId").trim().isEmpty() ? Integer.MAX_VALUE : (int) Double.parseDouble(r.get("lastId").trim());
        List<Map<String, Object>> page = new ArrayList<>();
        for (Group g : all) {
            if (!lastTime.isEmpty()) {
                int cmp = format(g.published).compareTo(lastTime);
                if (cmp > 0 || (cmp == 0 && g.id >= lastId)) {
                    continue;
                }
            }
            page.add(item(g, viewer));
            if (page.size() == PAGE_SIZE) {
                break;
            }
        }
        return Reply.json(page);
    }

    /** One card per publisher the user follows (and the user): counts, latest publish time, first picture. */
    private Reply friendsCards(Request r) {
        String viewer = r.get("userName");
        Map<String, Map<String, Object>> cards = new LinkedHashMap<>();
        for (Group g : visiblePublished(viewer, null)) {
            Map<String, Object> card = cards.get(g.creator);
            if (card == null) {
                card = new LinkedHashMap<>();
                card.put("name", g.creator);
                card.put("count", 0);
                card.put("pictureCount", 0);
                card.put("viewCount", 0);
                card.put("publishTime", date(g.published));
                List<String> pictures = g.allPictures();
                card.put("fisrtPicture", pictures.isEmpty() ? "" : pictures.get(0));
                cards.put(g.creator, card);
            }
            card.put("count", (int) card.get("count") + 1);
            card.put("pictureCount", (int) card.get("pictureCount") + g.allPictures().size());
            card.put("viewCount", (int) card.get("viewCount") + g.scans.get());
        }
        List<Map<String, Object>> list = new ArrayList<>(cards.values());
        return Reply.json(list);
    }
}
