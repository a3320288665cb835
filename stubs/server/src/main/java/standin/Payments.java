// Stand-in for the app's backend (see StandInServer): VIP rights, orders for recharge, VIP, bindings,
// renewals, top bids and cloud space, at the prices the app shows (pay.json). Alipay and WeChat Pay
// orders are made and stay unpaid (no payment service answers here); a balance payment is refused
// for want of balance, since no balance is ever paid in. The bill lists paid and refunded orders
// only, so it stays empty. Coupons and redeem codes come only from the backend's operators (the app
// just types a code in and lists and uses what it holds): none exist here, so no code is valid, no
// coupon is found and the coupon lists are empty. The storage bill lists cloud space bought, and
// none is ever paid, so it is empty too.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

public class Payments {
    static class Order {
        int id;
        String user, type, name, description, payType, tradeNo;
        double price;
        long time;
        volatile String state = "UNPAID";
    }

    private final StandInServer server;
    private final JsonObject pay;
    private final List<Order> orders = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    Payments(StandInServer server) throws java.io.IOException {
        this.server = server;
        try (Reader reader = Files.newBufferedReader(new File(server.projectDir, "stubs/server/pay.json").toPath(), StandardCharsets.UTF_8)) {
            pay = new Gson().fromJson(reader, JsonObject.class);
        }
    }

    void register(Map<String, Handler> routes) {
        routes.put("/loganalysis/getVipRight", r -> {
            JsonElement rights = pay.getAsJsonObject("vipRights").get(r.get("vipLevel").trim());
            return Reply.json(rights == null ? new ArrayList<>() : Groups.list(rights));
        });
        routes.put("/loganalysis/getExtendedStorageRight", r -> Reply.json(pay.getAsJsonArray("storageProducts")));
        routes.put("/loganalysis/userProperty/getVipTimeByName", r -> Reply.json(row("refreshTime", Groups.date(0))));
        routes.put("/loganalysis/getMyCard", r -> Reply.json(new ArrayList<>()));
        routes.put("/loganalysis/useCard", r -> Reply.json(row("resultCode", "1", "message", "优惠券不存在")));
        routes.put("/loganalysis/getRedeemCodeGift", r -> Reply.json(row("resultCode", "1", "message", "兑换码无效")));
        routes.put("/loganalysis/getMyStorageBill", r -> Reply.json(new ArrayList<>()));
        routes.put("/pay/vip/upgrade/extraFee", this::upgradeFee);
        routes.put("/pay/top/bidEnable", this::bidEnable);
        routes.put("/pay/user/consume", this::consume);
        routes.put("/pay/order/id", this::order);
        for (String method : new String[]{"balance", "alipay", "wxpay"}) {
            routes.put("/pay/" + method + "/recharge", r -> pay(r, method, "RECHARGE", "充值", number(r.get("amount"))));
            routes.put("/pay/" + method + "/vip", r -> pay(r, method, "VIP", "会员VIP" + r.get("level") + " " + r.get("length") + "个月", vipPrice(r.get("level"), r.get("length"))));
            routes.put("/pay/" + method + "/vip/upgrade", r -> pay(r, method, "VIP_UPGRADE", "会员升级VIP" + r.get("newLevel"), extraFee(r)));
            routes.put("/pay/" + method + "/link", r -> pay(linkFields(r), method, "LINK", "关联次数", price("link")));
            routes.put("/pay/" + method + "/refreshLink", r -> pay(r, method, "REFRESH_LINK", "关联续期", price("refreshLink")));
            routes.put("/pay/" + method + "/top", r -> pay(r, method, "TOP", "置顶", number(r.get("price"))));
            routes.put("/pay/" + method + "/cloudSpace", r -> cloudSpace(r, method));
        }
    }

    // a binding bought with its group's details: LRefreshConnectActivity posts them as a JSON body,
    // the buyer being the group's creator
    private static Request linkFields(Request r) {
        if (r.text.trim().startsWith("{")) {
            JsonObject info = new Gson().fromJson(r.text, JsonObject.class);
            for (Map.Entry<String, JsonElement> field : info.entrySet()) {
                if (field.getValue().isJsonPrimitive()) {
                    r.params.putIfAbsent(field.getKey(), field.getValue().getAsString());
                }
            }
            r.params.putIfAbsent("username", r.get("creator"));
        }
        return r;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private double price(String key) {
        return pay.getAsJsonObject("prices").get(key).getAsDouble();
    }

    // the app's price of a level for 1, 6 or 12 months; -1 for any other
    private double vipPrice(String level, String months) {
        JsonObject byMonths = pay.getAsJsonObject("prices").getAsJsonObject("vip").getAsJsonObject(level.trim());
        JsonElement price = byMonths == null ? null : byMonths.get(months.trim());
        return price == null ? -1 : price.getAsDouble();
    }

    // times: the storage product bought (1, 2 or 5 times the space), named and priced as the product
    private Reply cloudSpace(Request r, String method) {
        for (JsonElement e : pay.getAsJsonArray("storageProducts")) {
            JsonObject product = e.getAsJsonObject();
            if (product.get("times").getAsString().equals(r.get("times").trim())) {
                return pay(r, method, "CLOUD_SPACE", "云空间" + product.get("productName").getAsString(), product.get("price").getAsDouble());
            }
        }
        return pay(r, method, "CLOUD_SPACE", "", -1);
    }

    /** What moving to a higher level costs for the time left of the current one; nothing is left at VIP 0. */
    private double extraFee(Request r) {
        Accounts.User user = server.accounts.find(r.get("username"));
        if (user == null || user.vipLevel == 0 || user.vipDeadline.isEmpty()) {
            return 0;
        }
        long left;
        try {
            left = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(user.vipDeadline).getTime() - System.currentTimeMillis();
        } catch (java.text.ParseException e) {
            return 0;
        }
        double months = Math.max(0, left) / (30.0 * 24 * 3600 * 1000);
        double diff = vipPrice(r.get("newLevel"), "1") - vipPrice(String.valueOf(user.vipLevel), "1");
        return Math.max(0, Math.round(diff * months * 100) / 100.0);
    }

    private Reply upgradeFee(Request r) {
        return Reply.text(String.valueOf(extraFee(r)));
    }

    private Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        if (data != null) {
            map.put("data", data);
        }
        return map;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** An order for the user: by balance it is refused when the balance is short; by Alipay or WeChat Pay it is made and stays unpaid. */
    private Reply pay(Request r, String method, String type, String name, double price) {
        Accounts.User user = server.accounts.find(r.get("username"));
        if (user == null || !server.accounts.authorized(r, user)) {
            return Reply.json(result(2, "请重新登录", null));
        }
        if (price < 0 || Double.isNaN(price)) {
            return Reply.json(result(3, "参数错误", null));
        }
        if (method.equals("balance")) {
            if (user.balance < price) {
                return Reply.json(result(1, "余额不足", null));
            }
            return Reply.json(result(4, "余额支付暂不可用", null));
        }
        Order o = new Order();
        o.id = ids.incrementAndGet();
        o.user = user.name;
        o.type = type;
        o.name = name;
        o.description = name;
        o.price = price;
        o.payType = method.equals("alipay") ? "ALIPAY" : "WECHAT";
        o.tradeNo = randomHex(12);
        o.time = System.currentTimeMillis();
        orders.add(o);
        Map<String, Object> data = new LinkedHashMap<>();
        if (method.equals("alipay")) {
            data.put("orderInfo", "out_trade_no=" + o.tradeNo + "&subject=" + name + "&total_amount=" + price);
        } else {
            String nonce = randomHex(16);
            String timestamp = String.valueOf(o.time / 1000);
            data.put("appid", server.seed.getAsJsonObject("weChat").has("appId") ? server.seed.getAsJsonObject("weChat").get("appId").getAsString() : "");
            data.put("partnerid", "");
            data.put("prepayid", o.tradeNo);
            data.put("package", "Sign=WXPay");
            data.put("noncestr", nonce);
            data.put("timestamp", timestamp);
            data.put("sign", randomHex(16));
        }
        data.put("orderFormID", o.id);
        return Reply.json(result(0, "下单成功", data));
    }

    // code 0: the bid is possible and payAmount what it costs; 1: the binding is gone or not the user's
    private Reply bidEnable(Request r) {
        Bindings.Binding b = server.bindings.byId(r.get("bindingID"));
        double weight = number(r.get("newTopWeight"));
        if (b == null || !b.group.creator.equalsIgnoreCase(r.get("username")) || weight <= 0) {
            return Reply.json(result(1, "单据已失效", null));
        }
        Map<String, Object> map = result(0, "", null);
        map.put("payAmount", Math.max(0, weight - b.topWeight));
        return Reply.json(map);
    }

    private Map<String, Object> orderMap(Order o) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("orderFormID", o.id);
        map.put("orderFormName", o.name);
        map.put("orderFormTime", Groups.format(o.time));
        map.put("orderFormPrice", o.price);
        map.put("orderFormType", o.type);
        map.put("orderFromState", o.state);
        return map;
    }

    private Reply consume(Request r) {
        Accounts.User user = server.accounts.find(r.get("username"));
        if (user == null) {
            return Reply.status(404, "no such user");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).user.equals(user.name) && !orders.get(i).state.equals("UNPAID")) {
                list.add(orderMap(orders.get(i)));
            }
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("remainCount", user.balance);
        map.put("consumeDetails", list);
        return Reply.json(map);
    }

    private Reply order(Request r) {
        for (Order o : orders) {
            if (String.valueOf(o.id).equals(r.get("orderFormID").trim())) {
                Accounts.User user = server.accounts.find(o.user);
                if (!server.accounts.authorized(r, user)) {
                    return Reply.status(401, "not logged in");
                }
                Map<String, Object> map = orderMap(o);
                map.put("goodsName", o.type);
                map.put("goodsDescription", o.description);
                map.put("orderFromPrice", o.price);
                map.put("payTime", "");
                map.put("payType", o.payType);
                map.put("transactionNum", "");
                map.put("merchantNum", o.tradeNo);
                return Reply.json(map);
            }
        }
        return Reply.status(404, "no such order");
    }
}
