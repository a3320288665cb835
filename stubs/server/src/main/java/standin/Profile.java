// Stand-in for the app's backend (see StandInServer): head portraits (the uploaded picture kept, served
// back whole and scaled down) and the nickname shown for a file's creator.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

class Profile {
    /** Longest side of the small head portrait. */
    static final int SMALL_SIDE = 200;

    private final StandInServer server;
    private final Map<String, byte[]> bigHeads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> smallHeads = new ConcurrentHashMap<>();

    Profile(StandInServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("/updateHeadPortrait", this::updateHeadPortrait);
        routes.put("/getBigHeadPortraitWithoutPassword", r -> head(bigHeads, r));
        routes.put("/getSmallHeadPortraitWithoutPassword", r -> head(smallHeads, r));
        routes.put("/loganalysis/user/getNickname", r -> {
            Accounts.User user = server.accounts.find(r.get("userName"));
            return Reply.json(user == null || user.nickname.isEmpty() ? java.util.List.of() : row("nickname", user.nickname));
        });
    }

    // multipart: userName, password and the picture as the part named after its file; "OK" when kept
    private Reply updateHeadPortrait(Request r) throws Exception {
        Accounts.User user = server.accounts.find(r.get("userName"));
        if (user == null || !(user.password.equals(r.get("password")) || server.accounts.authorized(r, user))) {
            return Reply.status(403, "wrong user name or password");
        }
        if (r.files.size() != 1) {
            return Reply.status(400, "no picture");
        }
        byte[] data = r.files.values().iterator().next();
        byte[] small = Pictures.shrink(data, 0, SMALL_SIDE);
        if (small == null) {
            return Reply.status(400, "not a readable picture");
        }
        bigHeads.put(user.name, data);
        smallHeads.put(user.name, small);
        return Reply.text("OK");
    }

    private Reply head(Map<String, byte[]> heads, Request r) {
        Accounts.User user = server.accounts.find(r.get("userName"));
        byte[] data = user == null ? null : heads.get(user.name);
        return data == null ? Reply.status(404, "no head portrait") : Reply.bytes(data, "image/jpeg");
    }
}
