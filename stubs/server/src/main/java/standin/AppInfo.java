// Stand-in for the app's backend (see StandInServer): app version info and the apk file, server
// time and time stamps, VIP properties (every account VIP 0, balance 0; nothing here turns a
// payment into paid; remainCount is the balance the wallet shows), the WeChat settings handed to the app.
package standin;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

class AppInfo {
    private final StandInServer server;
    private final JsonObject apk;
    private final AtomicLong stampCounter = new AtomicLong();

    AppInfo(StandInServer server) {
        this.server = server;
        this.apk = server.seed.getAsJsonObject("apk");
    }

    void register(Map<String, Handler> routes) {
        routes.put("/loganalysis/apk/getLatestApkDetail", this::latestApkDetail);
        routes.put("/loganalysis/apk/checkApkUpdate", this::checkApkUpdate);
        routes.put("/appForceUpdated", this::appForceUpdated);
        routes.put("/download/app.apk", this::apkFile);
        routes.put("/getCurrentTime", r -> Reply.text(String.valueOf(System.currentTimeMillis())));
        routes.put("/getCurrentTimeStamp", this::currentTimeStamp);
        routes.put("/pay/property", this::property);
        routes.put("/loganalysis/weChat/weixinAppSecret", this::weixinAppSecret);
    }

    private int latestVersion() {
        return Integer.parseInt(apk.get("version").getAsString());
    }

    private int forceVersion() {
        return Integer.parseInt(apk.get("latestForceUpdateVersion").getAsString());
    }

    private static int versionOf(Request r) {
        try {
            return Integer.parseInt(r.get("version").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Reply latestApkDetail(Request r) {
        return Reply.json(row("version", apk.get("version").getAsString(),
                "versionName", apk.get("versionName").getAsString(),
                "description", apk.get("description").getAsString(),
                "latestForceUpdateVersion", apk.get("latestForceUpdateVersion").getAsString()));
    }

    // resultCode 0: a newer version exists; 1: the caller has the latest
    private Reply checkApkUpdate(Request r) {
        return Reply.json(row("resultCode", latestVersion() > versionOf(r) ? "0" : "1"));
    }

    private Reply appForceUpdated(Request r) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("forceUpdate", forceVersion() > versionOf(r) ? "Y" : "N");
        return Reply.json(map);
    }

    private Reply apkFile(Request r) throws Exception {
        File file = new File(server.projectDir, apk.get("file").getAsString());
        if (!file.isFile()) {
            return Reply.status(404, "no apk built");
        }
        return Reply.bytes(Files.readAllBytes(file.toPath()), "application/vnd.android.package-archive");
    }

    // a stamp unique on this server: time to the millisecond (GMT+8, as shootAuthentication's) and a running number
    private Reply currentTimeStamp(Request r) {
        return Reply.text(Pictures.format("yyyyMMddHHmmssSSS").format(new Date()) + stampCounter.incrementAndGet());
    }

    private Reply property(Request r) {
        Accounts.User user = server.accounts.find(r.get("username"));
        if (user == null) {
            return Reply.status(404, "no such user");
        }
        JsonObject limits = server.seed.getAsJsonObject("vipLevels").getAsJsonObject(String.valueOf(user.vipLevel));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("vipLevel", user.vipLevel);
        map.put("vipDeadline", user.vipDeadline);
        map.put("remainCount", user.balance);
        for (String key : limits.keySet()) {
            map.put(key, limits.get(key));
        }
        return Reply.json(map);
    }

    private Reply weixinAppSecret(Request r) {
        JsonObject weChat = server.seed.getAsJsonObject("weChat");
        return Reply.json(row("weixinAppSecret", weChat.get("weixinAppSecret").getAsString(),
                "weixinAppSecretDebug", weChat.get("weixinAppSecretDebug").getAsString()));
    }
}
