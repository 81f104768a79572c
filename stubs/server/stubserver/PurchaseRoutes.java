/* Stand-in back end (see StubServer): the paths of one area of the app. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import static stubserver.StubServer.str;

/**
 * The buyer's orders and payment: table "orders" as InquiryRoutes makes them (status to_pay)
 * and SalesRoutes moves them. Paying moves an order to to_deliver, the seller's delivery to
 * to_receive, the buyer's receipt to to_comment, and both sides' comments to histories; an order
 * the buyer has commented on is history in the buyer's lists. Wallet payment takes the amount
 * from the user's "money" against the payment password "pay_password" (set by ProfileRoutes).
 * WeChat payment only gets a prepay order: no WeChat pays it here, so the order stays unpaid.
 */
class PurchaseRoutes {

    /** The user's balance as the app shows it (User.money_text). */
    static String moneyText(JsonObject u) {
        return InquiryRoutes.text(Double.parseDouble(str(u, "money") == null ? "0" : str(u, "money")));
    }

    /** The list an order shows in for its buyer. */
    static String buyerList(JsonObject order) {
        String status = str(order, "status");
        return "to_comment".equals(status) && "1".equals(str(order, "buyer_commented")) ? "histories" : status;
    }

    /** The buyer's order by id, or null. */
    static JsonObject order(StubServer s, JsonObject user, String id) {
        JsonObject o = id == null ? null : s.find("orders", id);
        return o != null && str(user, "id").equals(str(o, "buyer_id")) ? o : null;
    }

    static void register(StubServer s) {
        s.signedIn("GET", "/buyer/orders", (req, u) -> SalesRoutes.orders(s, req, u, "buyer_id", PurchaseRoutes::buyerList));
        s.on("GET", "/buyer/orders/([^/]+)", req -> {
            JsonObject u = s.user(req);
            JsonObject o = u == null ? null : order(s, u, req.group(1));
            return o == null ? StubServer.message(u == null ? "请先登录" : "订单不存在") : StubServer.ok("data", o.deepCopy());
        });
        s.on("POST", "/buyer/orders/([^/]+)/receive", req -> {
            JsonObject u = s.user(req);
            JsonObject o = u == null ? null : order(s, u, req.group(1));
            if (o == null || !"to_receive".equals(str(o, "status"))) {
                return StubServer.message(u == null ? "请先登录" : "该订单不能确认收货");
            }
            o.addProperty("receive_time", SalesRoutes.now());
            SalesRoutes.move(o, "to_comment");
            ProfileRoutes.message(s, str(o, "seller_id"), str(u, "show_name"), "买家已确认收货，请评价", "seller/orders/to_comment");
            return StubServer.ok();
        });
        s.on("POST", "/buyer/orders/([^/]+)/comment", req -> {
            JsonObject u = s.user(req);
            JsonObject o = u == null ? null : order(s, u, req.group(1));
            if (o == null || !"to_comment".equals(buyerList(o))) {
                return StubServer.message(u == null ? "请先登录" : "该订单不能评价");
            }
            JsonObject c = new JsonObject();
            c.addProperty("user_id", str(u, "id"));
            c.addProperty("name", str(u, "show_name"));
            c.addProperty("good", req.get("good"));
            c.addProperty("content", req.get("content"));
            c.addProperty("created_at", SalesRoutes.now());
            if (!o.has("comments")) {
                o.add("comments", new JsonArray());
            }
            o.getAsJsonArray("comments").add(c);
            o.addProperty("buyer_commented", "1");
            o.addProperty("buyer_good", req.get("good"));
            if ("1".equals(str(o, "seller_commented"))) {
                SalesRoutes.move(o, "histories");
            }
            return StubServer.ok();
        });
        // pay_type "balance" (with the payment password) or "weixin".
        s.on("POST", "/payment/prepay", req -> {
            JsonObject u = s.user(req);
            if (u == null) {
                return StubServer.message("请先登录");
            }
            synchronized (s.table("orders")) {
                JsonObject o = order(s, u, req.get("order_id"));
                if (o == null || !"to_pay".equals(str(o, "status"))) {
                    return StubServer.message("该订单不能支付");
                }
                if ("weixin".equals(req.get("pay_type"))) {
                    JsonObject data = new JsonObject();
                    String prepay = "wx" + s.newId();
                    String[][] fields = {{"appid", "WECHAT_APP_ID"}, {"partnerid", "stub"}, {"prepayid", prepay},
                            {"noncestr", Long.toHexString(System.nanoTime())}, {"timestamp", String.valueOf(System.currentTimeMillis() / 1000)},
                            {"package", "Sign=WXPay"}};
                    for (String[] f : fields) {
                        data.addProperty(f[0], f[1]);
                    }
                    data.addProperty("sign", Integer.toHexString(data.toString().hashCode()));
                    o.addProperty("prepay_id", prepay);
                    return StubServer.ok("data", data);
                }
                if (str(u, "pay_password") == null) {
                    return StubServer.message("请先设置支付密码");
                }
                if (!str(u, "pay_password").equals(req.get("password"))) {
                    return StubServer.message("支付密码错误");
                }
                BigDecimal money = new BigDecimal(str(u, "money") == null ? "0" : str(u, "money"));
                BigDecimal amount = new BigDecimal(str(o, "amount"));
                if (money.compareTo(amount) < 0) {
                    return StubServer.message("余额不足");
                }
                u.addProperty("money", money.subtract(amount).toPlainString());
                o.addProperty("pay_type", "balance");
                o.addProperty("paid_at", SalesRoutes.now());
                SalesRoutes.move(o, "to_deliver");
                ProfileRoutes.message(s, str(o, "seller_id"), str(u, "show_name"), "买家已付款，请尽快发货", "seller/orders/to_deliver");
                return StubServer.ok("profile", ProfileRoutes.profile(u));
            }
        });
    }
}
