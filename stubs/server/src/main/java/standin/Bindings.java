// Stand-in for the app's backend (see StandInServer): binding scanned codes (barcodes, QR codes) to
// picture groups, the lists of bindings per code, per group and per user, scan counts, renewals
// (free ones limited; more must be bought, and nothing here makes a purchase paid), and the answer
// to a web-login code scanned in the app.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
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

public class Bindings {
    /** A QR code binding lasts this long from binding or renewal; a barcode binding lasts. */
    static final long QR_VALID_MILLIS = 30L * 24 * 3600 * 1000;
    static final int FREE_RENEWALS = 1;

    static class Binding {
        int id;
        String code, codeType, codeContent, frequencyBand, latitude, longitude;
        Groups.Group group;
        long time;
        volatile long validUntil;
        volatile int renewals;
        volatile int topWeight;

        boolean qr() {
            return "QR_CODE".equals(codeType);
        }

        long remaining() {
            return qr() ? validUntil - System.currentTimeMillis() : Long.MAX_VALUE / 2;
        }
    }

    private final StandInServer server;
    final List<Binding> bindings = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> codeScans = new ConcurrentHashMap<>();
    /** Web-login sessions the app answered: session id to user and "1" allowed / "0" refused. */
    final Map<String, String[]> loginSessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    Bindings(StandInServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("/loganalysis/bind/addBind", this::add);
        routes.put("/loganalysis/bind/delBind", this::delete);
        routes.put("/loganalysis/bind/refreshBinding", this::refresh);
        routes.put("/loganalysis/bind/searchBindByCreator", r -> Reply.json(items(b -> b.group.creator.equalsIgnoreCase(r.get("creator")), r.get("creator"))));
        routes.put("/loganalysis/bind/searchBindByGroupNameAndCreator", r -> Reply.json(items(
                b -> b.group.creator.equalsIgnoreCase(r.get("creator")) && b.group.name.equals(r.get("groupName")), r.get("creator"))));
        routes.put("/loganalysis/bind/searchBindByBindingCodeAndUserName", r -> Reply.json(items(
                b -> b.code.equals(r.get("bindingCode")) && server.groups.maySee(b.group, r.get("userName")), r.get("userName"))));
        routes.put("/loganalysis/bind/scanBindingCode", r -> {
            codeScans.computeIfAbsent(r.get("bindingCode"), k -> new AtomicInteger()).incrementAndGet();
            return Reply.text("OK");
        });
        routes.put("/loganalysis/bind/searchCodeGroup", this::codeGroup);
        routes.put("/loganalysis/bind/getBindList", this::bindList);
        routes.put("/loganalysis/getMyBind", this::myBind);
        routes.put("/allowLogin", this::allowLogin);
    }

    boolean boundTo(Groups.Group g) {
        for (Binding b : bindings) {
            if (b.group == g) {
                return true;
            }
        }
        return false;
    }

    void groupDeleted(Groups.Group g) {
        bindings.removeIf(b -> b.group == g);
    }

    Binding byId(String id) {
        for (Binding b : bindings) {
            if (String.valueOf(b.id).equals(id.trim().replaceFirst("\\.0$", ""))) {
                return b;
            }
        }
        return null;
    }

    private int activeCount(String creator) {
        int n = 0;
        for (Binding b : bindings) {
            if (b.group.creator.equalsIgnoreCase(creator) && b.remaining() >= 0) {
                n++;
            }
        }
        return n;
    }

    private int connectLimit(Accounts.User user) {
        return server.seed.getAsJsonObject("vipLevels").getAsJsonObject(String.valueOf(user.vipLevel)).get("connectCount").getAsInt();
    }

    Map<String, Object> item(Binding b, String viewer) {
        Map<String, Object> map = server.groups.item(b.group, viewer);
        map.put("bindingId", b.id);
        map.put("id", b.group.id);
        map.put("groupId", b.group.id);
        map.put("creator", b.group.creator);
        map.put("bindingCode", b.code);
        map.put("bindingCodeType", b.codeType);
        map.put("bindingCodeTypeQr", b.qr() ? 1 : 0);
        map.put("codeContent", b.codeContent);
        map.put("datetime", Groups.date(b.time));
        map.put("remainingTime", b.remaining());
        map.put("effectiveFlag", b.remaining() >= 0 ? "Y" : "N");
        map.put("topEffectiveFlag", b.topWeight > 0 ? "Y" : "N");
        map.put("topWeight", b.topWeight);
        map.put("sortTopWeight", b.topWeight);
        map.put("scanCount", b.group.scans.get());
        Accounts.User creator = server.accounts.find(b.group.creator);
        map.put("vipLevel", creator == null ? 0 : creator.vipLevel);
        if (b.latitude != null) {
            map.put("latitude", b.latitude);
            map.put("longitude", b.longitude);
        }
        if (b.frequencyBand != null) {
            map.put("frequencyBand", b.frequencyBand);
        }
        return map;
    }

    private List<Map<String, Object>> items(java.util.function.Predicate<Binding> which, String viewer) {
        List<Binding> list = new ArrayList<>();
        for (Binding b : bindings) {
            if (which.test(b)) {
                list.add(b);
            }
        }
        list.sort(Comparator.comparingInt((Binding b) -> b.topWeight).thenComparingLong(b -> b.time).reversed());
        List<Map<String, Object>> result = new ArrayList<>();
        for (Binding b : list) {
            result.add(item(b, viewer));
        }
        return result;
    }

    // resultCode 0 bound; 2 the creator's bindings are at the level's limit; 5 this code is already bound to the group; 1 no such group or not logged in
    private synchronized Reply add(Request r) {
        String creator = r.get("creator");
        Groups.Group g = r.get("groupId").isEmpty() ? null : server.groups.byId(r.get("groupId"));
        if (g == null) {
            g = server.groups.find(r.get("groupName"), creator);
        }
        Accounts.User user = server.accounts.find(creator);
        String code = r.get("bindingCode");
        int qr = "QR_CODE".equals(r.get("bindingCodeType")) ? 1 : 0;
        if (user == null || !server.groups.acting(r, creator) || g == null || code.isEmpty()) {
            return Reply.json(row("resultCode", "1", "reason", "关联失败", "bindingCodeTypeQr", qr));
        }
        for (Binding b : bindings) {
            if (b.group == g && b.code.equals(code)) {
                return Reply.json(row("resultCode", "5", "reason", "该二维码已关联此印集", "bindingCodeTypeQr", qr));
            }
        }
        if (activeCount(user.name) >= connectLimit(user)) {
            return Reply.json(row("resultCode", "2", "reason", "您的关联次数已达上限", "bindingCodeTypeQr", qr));
        }
        Binding b = new Binding();
        b.id = ids.incrementAndGet();
        b.group = g;
        b.code = code;
        b.codeType = r.get("bindingCodeType");
        b.codeContent = r.get("codeContent").isEmpty() ? g.qrContent() : r.get("codeContent");
        b.time = System.currentTimeMillis();
        b.validUntil = b.time + QR_VALID_MILLIS;
        if (!r.get("latitude").isEmpty()) {
            b.latitude = r.get("latitude");
            b.longitude = r.get("longitude");
        }
        if (!r.get("frequencyBand").isEmpty()) {
            b.frequencyBand = r.get("frequencyBand");
        }
        bindings.add(b);
        return Reply.json(row("resultCode", "0", "reason", "关联成功", "bindingCodeTypeQr", qr, "bindingId", b.id));
    }

    private Reply delete(Request r) {
        Binding b = byId(r.get("bindingId"));
        if (b == null) {
            return Reply.text("NO_BINDING");
        }
        if (!server.groups.acting(r, b.group.creator)) {
            return Reply.status(401, "not logged in");
        }
        bindings.remove(b);
        return Reply.text("OK");
    }

    // resultCode 0 renewed; 1 the free renewals are used up (more must be bought); 2 no such binding or not its creator
    private Reply refresh(Request r) {
        Binding b = byId(r.get("bindingId"));
        if (b == null || !b.group.creator.equalsIgnoreCase(r.get("userName")) || !server.groups.acting(r, r.get("userName"))) {
            return Reply.json(row("resultCode", "2"));
        }
        synchronized (b) {
            if (b.renewals >= FREE_RENEWALS) {
                return Reply.json(row("resultCode", "1"));
            }
            b.renewals++;
            b.validUntil = Math.max(b.validUntil, System.currentTimeMillis()) + QR_VALID_MILLIS;
        }
        return Reply.json(row("resultCode", "0"));
    }

    /**
     * What a scanned code is. Here bindingCodeTypeQr is the code's kind, not its binding's form: 0 a
     * bought stamp code (the scanner reads pcStatus; the code screens say "您购买的时空印二维码为正品"),
     * 1 an anti-fake code (the scanner reads SecurityCodeGroupUsed), 2 any other code, the only kind for
     * which the code screens show the bound group (resultFlag, groupName, creator). Stamp and anti-fake
     * codes come from the backend's operators and nothing the app does makes one, so every code is of kind 2.
     */
    private Reply codeGroup(Request r) {
        String code = r.get("bindingCode");
        Binding first = null;
        int total = 0;
        for (Binding b : bindings) {
            if (b.code.equals(code)) {
                total += b.group.scans.get();
                if (first == null) {
                    first = b;
                }
            }
        }
        AtomicInteger scans = codeScans.get(code);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("bindingCodeTypeQr", 2);
        map.put("resultFlag", first == null ? "N" : "Y");
        map.put("scanCount", scans == null ? 0 : scans.get());
        map.put("totalScanCount", total);
        if (first != null) {
            map.put("groupName", first.group.name);
            map.put("creator", first.group.creator);
            map.put("codeContent", first.codeContent);
            map.put("groupId", String.valueOf(first.group.id));
        }
        List<Object> list = new ArrayList<>();
        list.add(map);
        return Reply.json(list);
    }

    /** The bindings of a code the user may see, top weight first, then newest; filtered by band; paged by pageSize after lastId. */
    private Reply bindList(Request r) {
        String band = r.get("frequencyBand");
        List<Map<String, Object>> all = items(b -> b.code.equals(r.get("bindingCode")) && server.groups.maySee(b.group, r.get("userName"))
                && (band.isEmpty() || band.equals(b.frequencyBand)), r.get("userName"));
        return Reply.json(page(all, r.get("lastId"), "bindingId", r.get("pageSize")));
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, String lastId, String idKey, String pageSize) {
        int size;
        try {
            size = Integer.parseInt(pageSize.trim());
        } catch (NumberFormatException e) {
            size = Groups.PAGE_SIZE;
        }
        int from = 0;
        String last = lastId.trim().replaceFirst("\\.0$", "");
        if (!last.isEmpty() && !last.equals("0")) {
            for (int i = 0; i < all.size(); i++) {
                if (String.valueOf(all.get(i).get(idKey)).equals(last)) {
                    from = i + 1;
                }
            }
        }
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    private Reply myBind(Request r) {
        String user = r.get("userName");
        List<Map<String, Object>> all = items(b -> b.group.creator.equalsIgnoreCase(user), user);
        return Reply.json(page(all, r.get("lastId"), "id", ""));
    }

    private Reply allowLogin(Request r) {
        String user = r.get("username");
        if (!server.groups.acting(r, user) || r.get("sessionId").isEmpty()) {
            return Reply.status(401, "not logged in");
        }
        loginSessions.put(r.get("sessionId"), new String[]{user, "1".equals(r.get("state")) ? "1" : "0"});
        return Reply.text("OK");
    }
}
