// Stand-in for the app's backend (see StandInServer): accounts, guests, tokens, devices, passwords,
// phone and email bindings with SMS/email codes (sent to the outbox), third-party bindings, and the
// chat account on prosody that goes with each account.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

public class Accounts {
    /** The key and mode the app's Ufrend.AesUtil decrypts with (AES, its default mode), Base64 MIME as sun.misc's encoder writes it. */
    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final String TYPE_NORMAL = "0";
    /** Third-party types as the app numbers them: 1 WeChat, 2 QQ, 3 Weibo. */
    static final String[] THIRD_TYPES = {"1", "2", "3"};

    public static class User {
        final String name;
        volatile String password;
        /** false for accounts made through a third party with no password: the password is the server's own. */
        volatile boolean passwordSet;
        volatile String nickname = "";
        volatile String phone = "";
        volatile String email = "";
        volatile String address = "";
        volatile String gender = "";
        volatile String activeDevice = "";
        final boolean guest;
        final long createDate = System.currentTimeMillis();
        final Map<String, String> thirdIds = new ConcurrentHashMap<>();
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        volatile long resetAllowedUntil;
        volatile int vipLevel = 0;
        volatile String vipDeadline = "";
        volatile double balance = 0;

        User(String name, String password, boolean passwordSet, boolean guest) {
            this.name = name;
            this.password = password;
            this.passwordSet = passwordSet;
            this.guest = guest;
        }

        public String password() {
            return password;
        }
    }

    private static class Code {
        final String code;
        final long sentAt = System.currentTimeMillis();

        Code(String code) {
            this.code = code;
        }
    }

    private final StandInServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> guestByDevice = new ConcurrentHashMap<>();
    private final Map<String, Code> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Code> emailCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long codeValidMillis;
    private final long codeResendMillis;

    Accounts(StandInServer server) {
        this.server = server;
        codeValidMillis = server.seed.get("codeValidSeconds").getAsLong() * 1000;
        codeResendMillis = server.seed.get("codeResendSeconds").getAsLong() * 1000;
    }

    void register(Map<String, Handler> routes) {
        routes.put("/registerAuthentification", this::register);
        routes.put("/loganalysis/comment/isRegistered", r -> Reply.text(find(r.get("userName")) != null ? "Y" : "N"));
        routes.put("/loginAuthentification", this::login);
        routes.put("/loginWithID", this::loginWithId);
        routes.put("/pay/login", this::payLogin);
        routes.put("/logoutWithID", this::logout);
        routes.put("/guestLoginAuth", this::guestLoginAuth);
        routes.put("/guestLogin", this::guestLogin);
        routes.put("/getCryptographicPasswd", this::cryptographicPassword);
        routes.put("/getUserInfo", this::userInfo);
        routes.put("/getUserInfo.do", this::userInfo);
        routes.put("/updateUserInfo", this::updateUserInfo);
        routes.put("/newChangePassword", this::newChangePassword);
        routes.put("/changeWithoutOldPassword", this::changeWithoutOldPassword);
        routes.put("/loganalysis/sms/sendSms", this::sendSms);
        routes.put("/loganalysis/sms/verifyPhoneNumber", this::verifyPhoneNumber);
        routes.put("/loganalysis/sms/bindPhoneNumber", r -> setPhone(r, r.get("phoneNumber"), "绑定成功"));
        routes.put("/loganalysis/sms/changePhoneNumber", r -> setPhone(r, r.get("newPhone"), "手机号码修改成功"));
        routes.put("/loganalysis/sms/searchUserByPhone", this::searchUserByPhone);
        routes.put("/getUserEmail", r -> {
            User user = find(r.get("userName"));
            return Reply.text(user == null ? "" : user.email);
        });
        routes.put("/getRandomPassword", this::sendEmailCode);
        routes.put("/verifyRandomCode", this::verifyEmailCode);
        routes.put("/loganalysis/user/searchThirdBindById", r -> Reply.json(row("resultCode", findByThirdId(r.get("bindType"), r.get("thirdId")) == null ? "0" : "1")));
        routes.put("/loganalysis/user/bindThirdId", this::bindThirdId);
        routes.put("/loganalysis/user/untieThirdId", this::untieThirdId);
        routes.put("/loganalysis/weChat/isSetPassword", r -> {
            User user = find(r.get("userName"));
            return Reply.json(row("result", user != null && user.passwordSet ? "Y" : "N"));
        });
        routes.put("/loganalysis/weChat/isWeChatRegistered", r -> Reply.json(row("result", findByThirdId("1", r.get("weChatId")) != null ? "Y" : "N")));
        routes.put("/loganalysis/bind/bindingWeChatId", this::bindWeChatId);
    }

    public User find(String name) {
        return name == null ? null : users.get(name.trim().toLowerCase());
    }

    java.util.Collection<User> all() {
        return users.values();
    }

    User findByThirdId(String type, String thirdId) {
        if (thirdId == null || thirdId.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (thirdId.equals(user.thirdIds.get(type))) {
                return user;
            }
        }
        return null;
    }

    /** The token in the request's Authorization header belongs to this user. */
    boolean authorized(Request r, User user) {
        return user != null && !r.authorization.isEmpty() && user.tokens.contains(r.authorization);
    }

    private String newToken(User user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        user.tokens.add(token);
        return token;
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private String randomPassword() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private boolean isThirdType(String type) {
        for (String t : THIRD_TYPES) {
            if (t.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** The id a third-party user-info URL names: openid (WeChat, QQ) or uid (Weibo). */
    static String thirdIdFromUrl(String url) {
        if (url == null) {
            return "";
        }
        for (String key : new String[]{"openid=", "uid="}) {
            int at = url.indexOf(key);
            if (at >= 0 && (at == 0 || url.charAt(at - 1) == '&' || url.charAt(at - 1) == '?')) {
                int end = url.indexOf('&', at);
                return url.substring(at + key.length(), end < 0 ? url.length() : end);
            }
        }
        return "";
    }

    /** Makes the account and its chat account. Used by register and by tests. */
    public synchronized User create(String name, String password, boolean passwordSet, boolean guest) {
        User user = new User(name.trim().toLowerCase(), password, passwordSet, guest);
        users.put(user.name, user);
        try {
            server.xmpp.createAccount(user.name, user.password);
        } catch (Exception e) {
            StandInServer.LOG.warning("chat account for " + user.name + " not made: " + e);
        }
        return user;
    }

    /** Binds a phone to an account with no code: seed data for tests of screens that need one bound. */
    public void seedPhone(String name, String phone) {
        find(name).phone = phone;
    }

    private void setPassword(User user, String password) {
        String old = user.password;
        user.password = password;
        user.passwordSet = true;
        try {
            server.xmpp.changePassword(user.name, old, password);
        } catch (Exception e) {
            StandInServer.LOG.warning("chat password of " + user.name + " not changed: " + e);
        }
    }

    // resultCode 0 made, 1 name taken, 2 third-party id already bound, 4 name or password missing
    private synchronized Reply register(Request r) {
        String type = r.get("type").isEmpty() ? TYPE_NORMAL : r.get("type");
        String name = r.get("username").trim().toLowerCase();
        String password = r.get("password");
        String thirdId = thirdIdFromUrl(r.get("thirdPartUrl"));
        boolean third = isThirdType(type);
        if (name.isEmpty() || (!third && password.isEmpty()) || (third && thirdId.isEmpty())) {
            return Reply.json(row("resultCode", "4"));
        }
        if (find(name) != null) {
            return Reply.json(row("resultCode", "1"));
        }
        if (third && findByThirdId(type, thirdId) != null) {
            return Reply.json(row("resultCode", "2"));
        }
        boolean passwordSet = !password.isEmpty();
        User user = create(name, passwordSet ? password : randomPassword(), passwordSet, false);
        if (third) {
            user.thirdIds.put(type, thirdId);
        }
        user.activeDevice = r.get("uniqueID");
        return Reply.json(row("resultCode", "0"));
    }

    private List<Map<String, Object>> loggedIn(User user, String resultCode, String device) {
        user.activeDevice = device;
        return row("resultCode", resultCode, "username", user.name, "password", user.password, "token", newToken(user));
    }

    // the pay system's login: {"data":{"token":...}} for the right password, 401 otherwise
    private Reply payLogin(Request r) {
        User user = find(r.get("username"));
        if (user == null || !user.password.equals(r.get("password"))) {
            return Reply.status(401, "wrong user name or password");
        }
        return Reply.json(Map.of("data", Map.of("token", newToken(user))));
    }

    // resultCode 0 in, 1 no such user / third-party id not bound, 2 another device: verify the bound phone, 5 wrong password
    private synchronized Reply login(Request r) {
        String type = r.get("type").isEmpty() ? TYPE_NORMAL : r.get("type");
        String device = r.get("uniqueID");
        if (isThirdType(type)) {
            User user = findByThirdId(type, r.get("thirdPartID"));
            if (user == null) {
                return Reply.json(row("resultCode", "1"));
            }
            return Reply.json(loggedIn(user, "0", device));
        }
        User user = find(r.get("username"));
        if (user == null || user.guest) {
            return Reply.json(row("resultCode", "1"));
        }
        if (!user.password.equals(r.get("password"))) {
            return Reply.json(row("resultCode", "5"));
        }
        boolean otherDevice = !user.activeDevice.isEmpty() && !user.activeDevice.equals(device);
        if (otherDevice && !"Y".equals(r.get("isSkipUniqueId")) && !user.phone.isEmpty()) {
            return Reply.json(row("resultCode", "2", "username", user.name, "password", user.password, "token", newToken(user)));
        }
        return Reply.json(loggedIn(user, "0", device));
    }

    // result Y: still this device's session; reason 2: another device has logged in since, 1: wrong name or password
    private synchronized Reply loginWithId(Request r) {
        User user = find(r.get("userName"));
        if (user == null || !user.password.equals(r.get("password"))) {
            return Reply.json(row("result", "N", "reason", "1"));
        }
        String device = r.get("uniqueID");
        if (!user.activeDevice.isEmpty() && !user.activeDevice.equals(device)) {
            return Reply.json(row("result", "N", "reason", "2"));
        }
        user.activeDevice = device;
        return Reply.json(row("result", "Y", "reason", "0", "password", user.password));
    }

    private Reply logout(Request r) {
        User user = find(r.get("userName"));
        if (!authorized(r, user)) {
            return Reply.status(401, "not logged in");
        }
        user.tokens.remove(r.authorization);
        user.activeDevice = "";
        return Reply.text("OK");
    }

    /** One guest account per device: made on its first guest login, with its chat account. */
    private synchronized User guestFor(String device) {
        User guest = device.isEmpty() ? null : guestByDevice.get(device);
        if (guest == null) {
            String name;
            do {
                name = "guest" + randomDigits(8);
            } while (users.containsKey(name));
            guest = create(name, randomPassword(), false, true);
            guest.activeDevice = device;
            if (!device.isEmpty()) {
                guestByDevice.put(device, guest);
            }
        }
        return guest;
    }

    private Reply guestLoginAuth(Request r) {
        User guest = guestFor(r.get("uniqueId"));
        return Reply.json(row("guestName", guest.name, "password", guest.password, "token", newToken(guest)));
    }

    private Reply guestLogin(Request r) {
        User guest = find(r.get("guestName"));
        if (guest == null || !guest.guest) {
            guest = guestFor(r.get("uniqueId"));
        }
        return Reply.json(row("guestName", guest.name, "password", guest.password, "token", newToken(guest)));
    }

    /** The password, AES-encrypted as the app's Ufrend.AesUtil decrypts it; only to a holder of the user's token. */
    private Reply cryptographicPassword(Request r) throws Exception {
        User user = find(r.get("userName"));
        if (!authorized(r, user)) {
            return Reply.status(401, "not logged in");
        }
        return Reply.text(encrypt(user.password));
    }

    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(encrypted);
    }

    private Reply userInfo(Request r) {
        User user = find(r.get("userName"));
        if (user == null || !(user.password.equals(r.get("password")) || authorized(r, user))) {
            return Reply.status(403, "wrong user name or password");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", user.name);
        map.put("nickname", user.nickname);
        map.put("phone", user.phone);
        map.put("email", user.email);
        map.put("address", user.address);
        map.put("gender", user.gender);
        map.put("usertype", user.guest ? "guest" : "user");
        map.put("createDate", String.valueOf(user.createDate));
        map.put("isBindWX", user.thirdIds.containsKey("1") ? "Y" : "N");
        map.put("isBindQQ", user.thirdIds.containsKey("2") ? "Y" : "N");
        map.put("isBindWB", user.thirdIds.containsKey("3") ? "Y" : "N");
        return Reply.json(map);
    }

    /** userInfo: the JSON object the settings screens send (name, password and the fields to keep). */
    private Reply updateUserInfo(Request r) {
        JsonObject info = new Gson().fromJson(r.get("userInfo"), JsonObject.class);
        String name = info != null && info.has("name") ? info.get("name").getAsString() : "";
        User user = find(name);
        String password = info != null && info.has("password") && !info.get("password").isJsonNull() ? info.get("password").getAsString() : "";
        if (user == null || !(user.password.equals(password) || authorized(r, user))) {
            return Reply.status(403, "wrong user name or password");
        }
        if (info.has("nickname")) user.nickname = info.get("nickname").getAsString();
        if (info.has("email")) user.email = info.get("email").getAsString();
        if (info.has("address")) user.address = info.get("address").getAsString();
        if (info.has("gender")) user.gender = info.get("gender").getAsString();
        return Reply.text("OK");
    }

    // resultCode 0 with the new password and a token; otherwise message says why
    private synchronized Reply newChangePassword(Request r) {
        User user = find(r.get("userName"));
        String oldPassword = r.get("oldPassword");
        String newPassword = r.get("newPassword");
        if (user == null) {
            return Reply.json(row("resultCode", "1", "message", "用户不存在"));
        }
        boolean allowed = oldPassword.isEmpty() ? !user.passwordSet && authorized(r, user) : user.password.equals(oldPassword);
        if (!allowed) {
            return Reply.json(row("resultCode", "2", "message", "原密码错误"));
        }
        if (newPassword.isEmpty()) {
            return Reply.json(row("resultCode", "3", "message", "新密码为空"));
        }
        setPassword(user, newPassword);
        return Reply.json(row("resultCode", "0", "password", newPassword, "token", newToken(user)));
    }

    /** Sets the password after the user proved a bound phone or email with a code (or holds a token); answers it. */
    private synchronized Reply changeWithoutOldPassword(Request r) {
        User user = find(r.get("userName"));
        String password = r.get("password");
        if (user == null || password.isEmpty()
                || !(user.resetAllowedUntil > System.currentTimeMillis() || authorized(r, user))) {
            return Reply.status(403, "no verified code for this user");
        }
        user.resetAllowedUntil = 0;
        setPassword(user, password);
        return Reply.text(password);
    }

    static boolean isPhoneNumber(String phone) {
        return phone.matches("1\\d{10}");
    }

    // resultCode 0 sent, 1 not a phone number, 2 sent a moment ago
    private Reply sendSms(Request r) {
        String phone = r.get("phoneNumber").trim();
        if (!isPhoneNumber(phone)) {
            return Reply.json(row("resultCode", "1", "reason", "手机号码格式不正确"));
        }
        Code last = smsCodes.get(phone);
        if (last != null && System.currentTimeMillis() - last.sentAt < codeResendMillis) {
            return Reply.json(row("resultCode", "2", "reason", "验证码发送太频繁，请稍后再试"));
        }
        Code code = new Code(randomDigits(6));
        smsCodes.put(phone, code);
        server.sendToOutbox("sms", phone, "验证码 " + code.code);
        return Reply.json(row("resultCode", "0", "reason", "验证码已发送"));
    }

    /** 0 right, 1 wrong, 2 none sent or expired. A right code is used up. */
    private String checkCode(Map<String, Code> codes, String key, String given) {
        Code code = codes.get(key);
        if (code == null || System.currentTimeMillis() - code.sentAt > codeValidMillis) {
            codes.remove(key);
            return "2";
        }
        if (!code.code.equals(given.trim())) {
            return "1";
        }
        codes.remove(key);
        return "0";
    }

    private static final String[] CODE_REASONS = {"验证成功", "验证码错误", "验证码已过期，请重新获取"};

    private Reply verifyPhoneNumber(Request r) {
        String phone = r.get("phoneNumber").trim();
        String result = checkCode(smsCodes, phone, r.get("checkCode"));
        if (result.equals("0")) {
            for (User user : users.values()) {
                if (phone.equals(user.phone)) {
                    user.resetAllowedUntil = System.currentTimeMillis() + codeValidMillis;
                }
            }
        }
        return Reply.json(row("resultCode", result, "reason", CODE_REASONS[Integer.parseInt(result)]));
    }

    // resultCode 0 done, 1 wrong code, 2 expired code, 4 no such user, 5 not logged in as that user
    private Reply setPhone(Request r, String phone, String done) {
        User user = find(r.get("userName"));
        if (user == null) {
            return Reply.json(row("resultCode", "4", "reason", "用户不存在"));
        }
        if (!authorized(r, user)) {
            return Reply.json(row("resultCode", "5", "reason", "请重新登录"));
        }
        phone = phone.trim();
        String result = checkCode(smsCodes, phone, r.get("checkCode"));
        if (!result.equals("0")) {
            return Reply.json(row("resultCode", result, "reason", CODE_REASONS[Integer.parseInt(result)]));
        }
        user.phone = phone;
        return Reply.json(row("resultCode", "0", "reason", done));
    }

    private Reply searchUserByPhone(Request r) {
        String phone = r.get("phoneNumber").trim();
        List<Map<String, Object>> list = new ArrayList<>();
        for (User user : users.values()) {
            if (!phone.isEmpty() && phone.equals(user.phone)) {
                list.addAll(row("userName", user.name));
            }
        }
        return Reply.json(list);
    }

    private Reply sendEmailCode(Request r) {
        User user = find(r.get("userName"));
        String address = r.get("emailAddress").trim();
        if (user == null || !address.contains("@")) {
            return Reply.text("ERROR");
        }
        Code code = new Code(randomDigits(6));
        emailCodes.put(user.name, code);
        server.sendToOutbox("email", address, "验证码 " + code.code + " (" + user.name + ")");
        return Reply.text("OK");
    }

    private Reply verifyEmailCode(Request r) {
        User user = find(r.get("userName"));
        if (user == null) {
            return Reply.text("ERROR");
        }
        String result = checkCode(emailCodes, user.name, r.get("verificationCode"));
        if (!result.equals("0")) {
            return Reply.text("ERROR");
        }
        user.resetAllowedUntil = System.currentTimeMillis() + codeValidMillis;
        return Reply.text("OK");
    }

    // resultCode 0 bound, 1 id bound to another account, 5 no such user or not logged in as it
    private synchronized Reply bindThirdId(Request r) {
        User user = find(r.get("userName"));
        String type = r.get("bindType");
        String thirdId = r.get("thirdId");
        if (user == null || !authorized(r, user) || !isThirdType(type) || thirdId.isEmpty()) {
            return Reply.json(row("resultCode", "5"));
        }
        User owner = findByThirdId(type, thirdId);
        if (owner != null && owner != user) {
            return Reply.json(row("resultCode", "1"));
        }
        user.thirdIds.put(type, thirdId);
        return Reply.json(row("resultCode", "0"));
    }

    // resultCode 0 untied, 1 the only way to log in, 2 not bound, 3 not logged in as that user
    private synchronized Reply untieThirdId(Request r) {
        User user = find(r.get("userName"));
        String type = r.get("bindType");
        if (user == null || !authorized(r, user)) {
            return Reply.json(row("resultCode", "3"));
        }
        if (!user.thirdIds.containsKey(type)) {
            return Reply.json(row("resultCode", "2"));
        }
        if (!user.passwordSet && user.thirdIds.size() == 1) {
            return Reply.json(row("resultCode", "1"));
        }
        user.thirdIds.remove(type);
        return Reply.json(row("resultCode", "0"));
    }

    private synchronized Reply bindWeChatId(Request r) {
        User user = find(r.get("userName"));
        String weChatId = r.get("weChatId");
        if (user == null || !authorized(r, user) || weChatId.isEmpty()) {
            return Reply.json(row("result", "N", "reason", "绑定失败，请重新登录"));
        }
        User owner = findByThirdId("1", weChatId);
        if (owner != null && owner != user) {
            return Reply.json(row("result", "N", "reason", "该微信已绑定其他帐号"));
        }
        user.thirdIds.put("1", weChatId);
        return Reply.json(row("result", "Y", "reason", ""));
    }
}
