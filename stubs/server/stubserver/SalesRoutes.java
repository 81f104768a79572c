/* Stand-in back end (see StubServer): the paths of one area of the app. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static stubserver.StubServer.str;

/**
 * The seller's side: the seller's view of table "orders" (records as InquiryRoutes makes them:
 * "seller_id", "buyer_id", "status" one of to_pay, to_deliver, to_receive, to_comment, histories,
 * "status_text", "buyer_commented"/"seller_commented" "1" once done, "parts", "comments",
 * "delivery"), delivering and commenting; the shop: table "sellers" (one record per user, see
 * seller()) with its logo, intro and "sellerscopes" (the brands and series it sells).
 */
class SalesRoutes {
    static final String[] STATUSES = {"to_pay", "to_deliver", "to_receive", "to_comment", "histories"};
    static final String[] TEXTS = {"待付款", "待发货", "待收货", "待评价", "已完成"};

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Moves an order to a status, with the status's words. */
    static void move(JsonObject order, String status) {
        order.addProperty("status", status);
        for (int i = 0; i < STATUSES.length; i++) {
            if (STATUSES[i].equals(status)) {
                order.addProperty("status_text", TEXTS[i]);
            }
        }
    }

    /** The list an order shows in for its seller: an order the seller has commented on is history. */
    static String sellerList(JsonObject order) {
        String status = str(order, "status");
        return "to_comment".equals(status) && "1".equals(str(order, "seller_commented")) ? "histories" : status;
    }

    /** The user's shop record in table "sellers", made (not yet certified) on first use. */
    static JsonObject seller(StubServer s, JsonObject user) {
        synchronized (s.table("sellers")) {
            for (JsonObject o : s.table("sellers")) {
                if (str(user, "id").equals(str(o, "user_id"))) {
                    return o;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("user_id", str(user, "id"));
            o.addProperty("status", "0");
            o.addProperty("status_text", "未认证");
            o.add("sellerscopes", new JsonArray());
            return s.insert("sellers", o);
        }
    }

    /** The seller's order by the path's id, or null. */
    static JsonObject order(StubServer s, JsonObject user, String id) {
        JsonObject o = s.find("orders", id);
        return o != null && str(user, "id").equals(str(o, "seller_id")) ? o : null;
    }

    /**
     * One side's order list (side "buyer_id" or "seller_id"): the page of the asked list, newest
     * first, and list_count, the count in each list. An order listed under another status than its
     * own (one side has commented) reads "已评价".
     */
    static JsonObject orders(StubServer s, StubServer.Req req, JsonObject u, String side, java.util.function.Function<JsonObject, String> listOf) {
        JsonObject count = new JsonObject();
        for (String st : STATUSES) {
            count.addProperty(st, 0);
        }
        List<JsonObject> list = new ArrayList<>();
        synchronized (s.table("orders")) {
            for (JsonObject o : s.table("orders")) {
                String in = listOf.apply(o);
                if (str(u, "id").equals(str(o, side)) && count.has(in)) {
                    count.addProperty(in, count.get(in).getAsInt() + 1);
                    if (in.equals(req.get("status"))) {
                        JsonObject view = o.deepCopy();
                        if (!in.equals(str(o, "status"))) {
                            view.addProperty("status_text", "已评价");
                        }
                        list.add(view);
                    }
                }
            }
        }
        Collections.reverse(list);
        JsonObject reply = StubServer.page(list, req);
        reply.add("list_count", count);
        return reply;
    }

    static void register(StubServer s) {
        s.signedIn("GET", "/seller/orders", (req, u) -> orders(s, req, u, "seller_id", SalesRoutes::sellerList));
        s.on("POST", "/seller/orders/([^/]+)/deliver", req -> {
            JsonObject u = s.user(req);
            JsonObject o = u == null ? null : order(s, u, req.group(1));
            if (o == null || !"to_deliver".equals(str(o, "status"))) {
                return StubServer.message(u == null ? "请先登录" : "该订单不能发货");
            }
            JsonObject d = new JsonObject();
            for (String key : new String[]{"company", "waybill_no", "contact", "contact_phone", "freight", "notes"}) {
                d.addProperty(key, req.get(key));
            }
            JsonArray pictures = new JsonArray();
            for (String key : req.get("pictures") == null ? new String[0] : req.get("pictures").split(",")) {
                if (!key.isEmpty()) {
                    pictures.add(key);
                }
            }
            d.add("pictures", pictures);
            o.add("delivery", d);
            o.addProperty("delivery_time", now());
            move(o, "to_receive");
            ProfileRoutes.message(s, str(o, "buyer_id"), str(u, "show_name"), "您的订单已发货", "buyer/orders/to_receive");
            return StubServer.ok();
        });
        s.on("POST", "/seller/orders/([^/]+)/comment", req -> {
            JsonObject u = s.user(req);
            JsonObject o = u == null ? null : order(s, u, req.group(1));
            if (o == null || !"to_comment".equals(sellerList(o))) {
                return StubServer.message(u == null ? "请先登录" : "该订单不能评价");
            }
            JsonObject c = new JsonObject();
            c.addProperty("user_id", str(u, "id"));
            c.addProperty("name", str(u, "show_name"));
            c.addProperty("good", req.get("good"));
            c.addProperty("content", req.get("content"));
            c.addProperty("created_at", now());
            if (!o.has("comments")) {
                o.add("comments", new JsonArray());
            }
            o.getAsJsonArray("comments").add(c);
            o.addProperty("seller_commented", "1");
            if ("1".equals(str(o, "buyer_commented"))) {
                move(o, "histories");
            }
            return StubServer.ok();
        });
        s.on("POST", "/seller/orders/([^/]+)/cancel", req -> {
            JsonObject u = s.user(req);
            JsonObject o = u == null ? null : order(s, u, req.group(1));
            if (o == null || !"to_pay".equals(str(o, "status"))) {
                return StubServer.message(u == null ? "请先登录" : "该订单不能取消");
            }
            move(o, "histories");
            o.addProperty("status_text", "已取消");
            return StubServer.ok();
        });
        s.on("GET", "/seller/info", req -> {
            JsonObject u = s.user(req);
            JsonObject reply = u == null ? StubServer.message("请先登录") : StubServer.ok("data", seller(s, u).deepCopy());
            reply.addProperty("domain", ProfileRoutes.PICTURES);
            return reply;
        });
        s.on("POST", "/seller/update", req -> {
            JsonObject u = s.user(req);
            if (u == null) {
                return StubServer.message("请先登录");
            }
            JsonObject shop = seller(s, u);
            shop.addProperty("logo", req.get("logo"));
            shop.addProperty("intro", req.get("intro"));
            return StubServer.ok();
        });
        // One brand's scope: its series_ids (comma-separated) replace the brand's old ones; none removes it.
        s.on("POST", "/seller/scopes", req -> {
            JsonObject u = s.user(req);
            if (u == null) {
                return StubServer.message("请先登录");
            }
            JsonArray scopes = seller(s, u).getAsJsonArray("sellerscopes");
            for (int i = scopes.size() - 1; i >= 0; i--) {
                if (str(scopes.get(i).getAsJsonObject(), "brand_id").equals(req.get("brand_id"))) {
                    scopes.remove(i);
                }
            }
            JsonArray ids = new JsonArray();
            for (String id : req.get("series_ids").split(",")) {
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
            if (ids.size() > 0) {
                JsonObject scope = new JsonObject();
                scope.addProperty("brand_id", req.get("brand_id"));
                scope.addProperty("brand_name", req.get("brand_name"));
                scope.add("series_ids", ids);
                scopes.add(scope);
            }
            return StubServer.ok();
        });
    }
}
