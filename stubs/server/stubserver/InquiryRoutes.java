/* Stand-in back end (see StubServer): the paths of one area of the app. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static stubserver.StubServer.str;

/**
 * The buyer's side of inquiries: the lists by status ("inquiring", "locked", and the rest as
 * history), lock, unlock and cancel, the offers of a part page by page, and choosing offers.
 * Reads table "inquiries" (records as CarRoutes makes them) and the quoted records of table
 * "offers" (as QuoteRoutes makes them: "inquiry_id", "seller_id", "parts", the lines, each with its
 * "id", "part_id" = the inquiry part's "id" (DIY: none), "part_name", "offered_price", "quantity",
 * "pictures"). A pick is kept as "bidding" true on the line, and an offer with a picked line has
 * status "bidden". Each offer's picked lines make one order in table "orders", status "to_pay",
 * rewritten on every pick while unpaid (see order()).
 */
class InquiryRoutes {
    /** Offers per part that the lists carry; the rest come page by page. */
    static final int FIRST = 3;

    static String text(double amount) {
        return "¥" + String.format("%.2f", amount);
    }

    static String price(JsonObject offerPart) {
        return str(offerPart, "offered_price") != null ? str(offerPart, "offered_price") : str(offerPart, "price");
    }

    static boolean bidding(JsonObject offerPart) {
        return offerPart.has("bidding") && offerPart.get("bidding").getAsBoolean();
    }

    static List<JsonObject> offers(StubServer s, String inquiryId) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (s.table("offers")) {
            for (JsonObject o : s.table("offers")) {
                if (inquiryId.equals(str(o, "inquiry_id")) && !"inquiring".equals(str(o, "status"))) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    static JsonObject seller(StubServer s, JsonObject offer) {
        JsonObject u = s.find("users", str(offer, "seller_id"));
        JsonObject seller = new JsonObject();
        seller.addProperty("id", str(offer, "seller_id"));
        seller.addProperty("name", str(offer, "seller_name") != null ? str(offer, "seller_name") : u == null ? "" : str(u, "show_name"));
        seller.addProperty("avatar", str(offer, "seller_avatar") != null ? str(offer, "seller_avatar") : u == null ? "" : str(u, "avatar"));
        return seller;
    }

    /** Line i of an offer as the buyer picks it. */
    static JsonObject pick(JsonObject offer, int i) {
        JsonObject p = offer.getAsJsonArray("parts").get(i).getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("id", str(p, "id"));
        o.addProperty("part_name", str(p, "part_name"));
        o.addProperty("price", price(p));
        o.addProperty("price_text", text(Double.parseDouble(price(p))));
        o.addProperty("quantity", str(p, "quantity"));
        o.add("pictures", p.has("pictures") ? p.get("pictures").deepCopy() : new JsonArray());
        o.addProperty("bidding", bidding(p));
        return o;
    }

    /** Every offer for one part of a standard inquiry, oldest first. */
    static List<JsonObject> partOffers(StubServer s, List<JsonObject> offers, String partId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject offer : offers) {
            JsonArray parts = offer.getAsJsonArray("parts");
            for (int i = 0; i < parts.size(); i++) {
                if (partId.equals(str(parts.get(i).getAsJsonObject(), "part_id"))) {
                    JsonObject o = pick(offer, i);
                    o.add("seller", seller(s, offer));
                    list.add(o);
                }
            }
        }
        return list;
    }

    /** An inquiry as the buyer's lists read it (InquiryPartBean), with its offers. */
    static JsonObject view(StubServer s, JsonObject q) {
        JsonObject v = q.deepCopy();
        List<JsonObject> offers = offers(s, str(q, "id"));
        v.addProperty("offering", String.valueOf(offers.size()));
        v.addProperty("offered", String.valueOf(offers.size()));
        JsonArray stores = new JsonArray();
        if ("DIY".equals(str(q, "part_type"))) {
            for (JsonObject offer : offers) {
                JsonObject store = new JsonObject();
                store.add("seller", seller(s, offer));
                JsonArray parts = new JsonArray();
                for (int i = 0; i < offer.getAsJsonArray("parts").size(); i++) {
                    parts.add(pick(offer, i));
                }
                store.add("parts", parts);
                stores.add(store);
            }
        }
        v.add("offers", stores);
        for (JsonElement e : v.getAsJsonArray("parts")) {
            JsonObject part = e.getAsJsonObject();
            List<JsonObject> list = partOffers(s, offers, str(part, "id"));
            part.addProperty("offered", String.valueOf(list.size()));
            part.add("offers", StubServer.array(list.subList(0, Math.min(FIRST, list.size()))));
        }
        return v;
    }

    /** The buyer's inquiry with the given id, or null. */
    static JsonObject own(StubServer s, StubServer.Req req, JsonObject u) {
        JsonObject q = s.find("inquiries", req.group(1));
        return q != null && str(u, "id").equals(str(q, "buyer_id")) ? q : null;
    }

    /**
     * Writes the order for one seller's offer from the parts the buyer picked in it: made on the
     * first pick, rewritten while unpaid, dropped when nothing is picked or the inquiry is
     * cancelled. Its fields are those of PurchaseBean (and OfferPartBean, as the lists read it).
     * Returns the order, or null when there is none.
     */
    static JsonObject order(StubServer s, JsonObject q, JsonObject offer) {
        JsonObject order = null;
        for (JsonObject o : s.table("orders")) {
            if (str(offer, "id").equals(str(o, "offer_id"))) {
                order = o;
            }
        }
        if (order != null && !"to_pay".equals(str(order, "status"))) {
            return order;
        }
        JsonArray parts = new JsonArray();
        double amount = 0;
        int quantity = 0;
        JsonArray offerParts = offer.getAsJsonArray("parts");
        for (int i = 0; i < offerParts.size(); i++) {
            JsonObject p = offerParts.get(i).getAsJsonObject();
            if (bidding(p) && !"cancelled".equals(str(q, "status"))) {
                JsonObject part = pick(offer, i);
                part.remove("bidding");
                for (JsonElement e : q.getAsJsonArray("parts")) {
                    if (str(e.getAsJsonObject(), "id").equals(str(p, "part_id"))) {
                        part = e.getAsJsonObject().deepCopy();
                        part.remove("offers");
                        part.remove("offered");
                        part.addProperty("id", str(p, "id"));
                        part.addProperty("price", price(p));
                        part.addProperty("price_text", text(Double.parseDouble(price(p))));
                    }
                }
                part.addProperty("offered_price", price(p));
                parts.add(part);
                amount += Double.parseDouble(price(p)) * Integer.parseInt(str(part, "quantity"));
                quantity += Integer.parseInt(str(part, "quantity"));
            }
        }
        if (parts.size() == 0) {
            if (order != null) {
                s.table("orders").remove(order);
            }
            return null;
        }
        if (order == null) {
            order = new JsonObject();
            s.insert("orders", order);
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            order.addProperty("order_no", now.replaceAll("[^0-9]", "") + str(order, "id"));
            order.addProperty("created_at", now);
            for (String key : new String[]{"model_title", "brand_logo", "vin", "production_date", "part_type",
                    "part_type_text", "invoice_type", "invoice_type_text", "buyer_id", "buyer_name", "buyer_avatar", "inquiry_no"}) {
                order.add(key, q.has(key) ? q.get(key).deepCopy() : null);
            }
            JsonObject address = q.has("address") && q.get("address").isJsonObject() ? q.getAsJsonObject("address") : new JsonObject();
            StringBuilder text = new StringBuilder();
            for (String key : new String[]{"name", "mobile", "province", "city", "district", "address"}) {
                text.append(str(address, key) == null ? "" : str(address, key)).append(key.equals("mobile") || key.equals("name") ? " " : "");
            }
            order.addProperty("address", text.toString().trim());
            order.addProperty("inquiry_id", str(q, "id"));
            order.addProperty("offer_id", str(offer, "id"));
            order.addProperty("offer_no", str(offer, "offer_no"));
            JsonObject seller = seller(s, offer);
            order.addProperty("seller_id", str(seller, "id"));
            order.addProperty("seller_name", str(seller, "name"));
            order.addProperty("seller_avatar", str(seller, "avatar"));
            order.addProperty("invoice_title", "");
            order.addProperty("status", "to_pay");
            order.addProperty("status_text", "待付款");
            order.addProperty("buyer_good", "");
            order.addProperty("buyer_commented", "0");
            order.addProperty("seller_commented", "0");
            order.addProperty("returned_amount", "0");
            order.add("comments", new JsonArray());
        }
        order.addProperty("amount", String.format("%.2f", amount));
        order.addProperty("amount_text", text(amount));
        order.addProperty("amount_org", String.format("%.2f", amount));
        order.addProperty("amount_org_text", text(amount));
        order.addProperty("quantity", String.valueOf(quantity));
        order.add("parts", parts);
        return order;
    }

    static void register(StubServer s) {
        s.signedIn("GET", "/buyer/inquiries", (req, u) -> {
            String status = req.get("status") == null ? "inquiring" : req.get("status");
            List<JsonObject> mine = new ArrayList<>();
            int locked = 0;
            synchronized (s.table("inquiries")) {
                for (JsonObject q : s.table("inquiries")) {
                    if (str(u, "id").equals(str(q, "buyer_id"))) {
                        String st = str(q, "status");
                        locked += "locked".equals(st) ? 1 : 0;
                        boolean history = !"inquiring".equals(st) && !"locked".equals(st);
                        if (status.equals(st) || "histories".equals(status) && history) {
                            mine.add(0, q);
                        }
                    }
                }
            }
            int page = Integer.parseInt(req.get("page"));
            int size = Integer.parseInt(req.get("size"));
            JsonArray data = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(page * size, mine.size()); i++) {
                data.add(view(s, mine.get(i)));
            }
            JsonObject count = new JsonObject();
            count.addProperty("locked", locked);
            JsonObject reply = StubServer.ok("data", data);
            reply.add("list_count", count);
            reply.addProperty("total_pages", (mine.size() + size - 1) / size);
            return reply;
        });
        s.signedIn("GET", "/buyer/inquiries/([^/]+)/offers", (req, u) -> {
            JsonObject q = own(s, req, u);
            if (q == null) {
                return StubServer.message("询价单不存在");
            }
            List<JsonObject> list = partOffers(s, offers(s, str(q, "id")), req.get("part_id"));
            int offset = Integer.parseInt(req.get("offset"));
            int end = Math.min(offset + Integer.parseInt(req.get("size")), list.size());
            return StubServer.ok("data", StubServer.array(offset < end ? list.subList(offset, end) : new ArrayList<>()));
        });
        s.signedIn("POST", "/buyer/inquiries/([^/]+)/(lock|unlock|cancel)", (req, u) -> {
            JsonObject q = own(s, req, u);
            if (q == null) {
                return StubServer.message("询价单不存在");
            }
            String state = req.group(2);
            String st = str(q, "status");
            if (state.equals("lock") && !"inquiring".equals(st) || state.equals("unlock") && !"locked".equals(st)
                    || state.equals("cancel") && !"inquiring".equals(st) && !"locked".equals(st)) {
                return StubServer.message("询价单当前状态为" + str(q, "status_text") + "，不能" + (state.equals("lock") ? "锁定" : state.equals("unlock") ? "解锁" : "取消"));
            }
            synchronized (s.table("orders")) {
                q.addProperty("status", state.equals("lock") ? "locked" : state.equals("unlock") ? "inquiring" : "cancelled");
                q.addProperty("status_text", state.equals("lock") ? "已锁定" : state.equals("unlock") ? "询价中" : "已取消");
                if (state.equals("cancel")) {
                    // The unpaid orders go, and their sellers' picks with them.
                    for (JsonObject offer : offers(s, str(q, "id"))) {
                        if (order(s, q, offer) == null) {
                            for (JsonElement e : offer.getAsJsonArray("parts")) {
                                e.getAsJsonObject().addProperty("bidding", false);
                            }
                            offer.addProperty("status", "offered");
                        }
                    }
                }
            }
            return StubServer.ok();
        });
        s.signedIn("POST", "/buyer/inquiries/([^/]+)/choose", (req, u) -> {
            JsonObject q = own(s, req, u);
            if (q == null) {
                return StubServer.message("询价单不存在");
            }
            if (!"inquiring".equals(str(q, "status"))) {
                return StubServer.message("询价单" + str(q, "status_text") + "，不能选择报价");
            }
            List<JsonObject> offers = offers(s, str(q, "id"));
            JsonObject chosen = null;
            for (JsonObject o : offers) {
                for (JsonElement e : o.getAsJsonArray("parts")) {
                    if (str(e.getAsJsonObject(), "id").equals(req.get("offer_id"))) {
                        chosen = e.getAsJsonObject();
                    }
                }
            }
            if (chosen == null) {
                return StubServer.message("报价不存在");
            }
            synchronized (s.table("orders")) {
                boolean bidding = Boolean.parseBoolean(req.get("bidding"));
                if (bidding && !"DIY".equals(str(q, "part_type"))) {
                    // One offer per part: picking one drops the part's other picks.
                    for (JsonObject o : offers) {
                        for (JsonElement e : o.getAsJsonArray("parts")) {
                            if (str(chosen, "part_id").equals(str(e.getAsJsonObject(), "part_id"))) {
                                e.getAsJsonObject().addProperty("bidding", false);
                            }
                        }
                    }
                }
                chosen.addProperty("bidding", bidding);
                for (JsonObject o : offers) {
                    boolean bidden = false;
                    for (JsonElement e : o.getAsJsonArray("parts")) {
                        bidden |= bidding(e.getAsJsonObject());
                    }
                    o.addProperty("status", bidden ? "bidden" : "offered");
                    order(s, q, o);
                }
            }
            return StubServer.ok();
        });
    }
}
