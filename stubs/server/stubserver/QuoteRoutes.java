/* Stand-in back end (see StubServer): the paths of one area of the app. Seller quotes: the inquiries
 * open to sellers (/promotions) and the seller's offers on them (/seller/offers).
 *
 * Table "offers" (written here; the buyer's inquiry detail reads it), the submitted quotes, one record
 * per seller and inquiry: id, offer_no, inquiry_id, seller_id, seller_name, seller_avatar, start_time
 * (when quoted), status "offered", amount (the quoted total) and parts, the offer's lines, each with
 * its own id (the buyer's pick sets "bidding": true on a line, and the offer counts as won):
 *     standard inquiry: id, part_id (the inquiry part's id), part_name, quantity, preference,
 *       preference_text, picture, and once quoted offered_price, price (the same), price_text, notes;
 *     DIY inquiry: id, part_name, quantity, price, offered_price (the same), price_text, pictures[].
 * Table "picked_offers": offers a seller picked up and has not submitted yet (status "inquiring",
 * standard lines without prices); the first submit moves the record, id and all, into "offers".
 * Table "inquiries" (written when a buyer posts) is read: id, inquiry_no, buyer_id, buyer_name,
 * buyer_avatar, model_title, vin,
 * brand_logo, production_date, part_type (NEW, OLD or DIY), part_type_text, invoice_type_text,
 * description, audio, pictures, start_time, expire_time ("yyyy-MM-dd HH:mm:ss"), series_id,
 * address_area, status, parts[] (id, part_name, quantity, preference, preference_text, picture).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static stubserver.StubServer.str;

class QuoteRoutes {
    static final String[] INQUIRY_FIELDS = {"inquiry_no", "buyer_id", "model_title", "vin", "brand_logo",
            "production_date", "part_type", "part_type_text", "invoice_type_text", "description", "audio",
            "expire_time", "address_area", "buyer_name", "buyer_avatar"};

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** An inquiry takes quotes while the buyer has not locked, closed or cancelled it and it has not expired. */
    static boolean open(JsonObject inquiry) {
        if (inquiry == null) {
            return false;
        }
        String status = str(inquiry, "status");
        String expire = str(inquiry, "expire_time");
        return (status == null || status.equals("inquiring")) && (expire == null || expire.compareTo(now()) > 0);
    }

    /**
     * The list an offer shows in: bidden; inquiring and offered while its inquiry is open; then offered
     * ones go to histories and picked ones that were never quoted to none ("closed").
     */
    static String list(StubServer s, JsonObject offer) {
        String status = str(offer, "status");
        for (JsonElement line : offer.getAsJsonArray("parts")) {
            if (line.getAsJsonObject().has("bidding") && line.getAsJsonObject().get("bidding").getAsBoolean()) {
                return "bidden";
            }
        }
        JsonObject inquiry = s.find("inquiries", str(offer, "inquiry_id"));
        String state = inquiry == null ? null : str(inquiry, "status");
        if (open(inquiry) || (status.equals("offered") && "locked".equals(state))) {
            return status;
        }
        return status.equals("offered") ? "histories" : "closed";
    }

    static String statusText(String list) {
        switch (list) {
            case "bidden":
                return "已中标";
            case "offered":
                return "已报价";
            case "inquiring":
                return "待报价";
            default:
                return "未中标";
        }
    }

    /** The inquiry's fields as the app's OfferPartBean (and its nested Inquiry) read them. */
    static JsonObject inquiryBean(JsonObject inquiry) {
        JsonObject bean = new JsonObject();
        for (String key : INQUIRY_FIELDS) {
            if (inquiry.has(key) && inquiry.get(key).isJsonPrimitive()) {
                bean.add(key, inquiry.get(key));
            }
        }
        bean.addProperty("start_time", str(inquiry, "start_time"));
        if (inquiry.has("pictures") && inquiry.get("pictures").isJsonArray()) {
            bean.add("pictures", inquiry.get("pictures"));
        }
        return bean;
    }

    static JsonObject offerBean(StubServer s, JsonObject offer) {
        JsonObject inquiry = s.find("inquiries", str(offer, "inquiry_id"));
        JsonObject bean = inquiry == null ? new JsonObject() : inquiryBean(inquiry);
        JsonObject nested = bean.deepCopy();
        nested.addProperty("id", str(offer, "inquiry_id"));
        nested.addProperty("offer_id", str(offer, "id"));
        for (String key : new String[]{"id", "offer_no", "seller_id", "seller_name", "seller_avatar", "start_time"}) {
            bean.add(key, offer.get(key));
        }
        String list = list(s, offer);
        bean.addProperty("status", list);
        bean.addProperty("status_text", statusText(list));
        bean.addProperty("amount_text", offer.has("amount") ? "¥" + str(offer, "amount") : "");
        bean.add("parts", offer.get("parts").deepCopy());
        bean.add("inquiry", nested);
        return bean;
    }

    static List<JsonObject> offersOf(StubServer s, JsonObject seller) {
        List<JsonObject> mine = new ArrayList<>();
        for (String table : new String[]{"picked_offers", "offers"}) {
            synchronized (s.table(table)) {
                for (JsonObject o : s.table(table)) {
                    if (str(seller, "id").equals(str(o, "seller_id"))) {
                        mine.add(o);
                    }
                }
            }
        }
        return mine;
    }

    /** The seller's offer with the given id, picked or submitted, or null. */
    static JsonObject offer(StubServer s, JsonObject seller, String id) {
        JsonObject offer = s.find("offers", id) != null ? s.find("offers", id) : s.find("picked_offers", id);
        return seller != null && offer != null && str(seller, "id").equals(str(offer, "seller_id")) ? offer : null;
    }

    static String price(String text) {
        try {
            double price = Double.parseDouble(text);
            return price > 0 ? String.format("%.2f", price) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Applies the seller's prices (standard: per line id) or lines (DIY) to the offer; an error text or null. */
    static String quote(StubServer s, JsonObject offer, JsonArray sent, boolean diy) {
        JsonArray lines = diy ? new JsonArray() : offer.getAsJsonArray("parts").deepCopy();
        double amount = 0;
        for (JsonElement e : sent) {
            JsonObject in = e.getAsJsonObject();
            JsonObject line = null;
            if (diy) {
                line = new JsonObject();
                line.addProperty("id", s.newId());
                line.addProperty("part_name", str(in, "part_name"));
                line.addProperty("quantity", str(in, "quantity"));
                line.add("pictures", in.has("pictures") ? in.get("pictures") : new JsonArray());
                lines.add(line);
            } else {
                for (JsonElement l : lines) {
                    if (str(l.getAsJsonObject(), "id").equals(str(in, "id"))) {
                        line = l.getAsJsonObject();
                    }
                }
                if (line == null) {
                    return "配件不存在";
                }
                line.addProperty("notes", str(in, "notes"));
            }
            String price = price(diy ? str(in, "price") : str(in, "offered_price"));
            int quantity;
            try {
                quantity = Integer.parseInt(str(line, "quantity"));
            } catch (RuntimeException ex) {
                return "配件数量不正确";
            }
            if (price == null) {
                return "请填写" + str(line, "part_name") + "的报价";
            }
            line.addProperty("offered_price", price);
            line.addProperty("price", price);
            line.addProperty("price_text", "¥" + price);
            amount += quantity * Double.parseDouble(price);
        }
        if (lines.size() == 0) {
            return "请添加配件";
        }
        for (JsonElement l : lines) {
            if (!l.getAsJsonObject().has("offered_price")) {
                return "请填写" + str(l.getAsJsonObject(), "part_name") + "的报价";
            }
        }
        offer.add("parts", lines);
        offer.addProperty("amount", String.format("%.2f", amount));
        offer.addProperty("start_time", now());
        if (offer.get("status").getAsString().equals("inquiring")) {
            offer.addProperty("status", "offered");
            s.table("picked_offers").remove(offer);
            s.table("offers").add(offer);
        }
        return null;
    }

    static void register(StubServer s) {
        // the inquiries open to sellers, newest first, filtered by inquiry number, car series, cities and part type
        s.on("GET", "/promotions", req -> {
            List<JsonObject> items = new ArrayList<>();
            String no = req.get("inquiry_no");
            String series = req.get("series_id");
            String type = req.get("part_type");
            String cities = req.get("city_names");
            synchronized (s.table("inquiries")) {
                for (JsonObject inquiry : s.table("inquiries")) {
                    boolean inCity = cities == null || cities.isEmpty();
                    for (String city : inCity ? new String[0] : cities.split(",")) {
                        inCity |= str(inquiry, "address_area") != null && str(inquiry, "address_area").contains(city);
                    }
                    if (open(inquiry) && inCity
                            && (no == null || no.isEmpty() || no.equals(str(inquiry, "inquiry_no")))
                            && (series == null || series.isEmpty() || series.equals(str(inquiry, "series_id")))
                            && (type == null || type.isEmpty() || type.equals(str(inquiry, "part_type")))) {
                        JsonObject bean = inquiryBean(inquiry);
                        bean.addProperty("id", str(inquiry, "id"));
                        items.add(0, bean);
                    }
                }
            }
            return StubServer.page(items, req);
        });
        // a seller picks an open inquiry up: the offer to quote on (made once per seller and inquiry)
        s.signedIn("POST", "/promotions", (req, seller) -> {
            JsonObject inquiry = s.find("inquiries", String.valueOf(req.get("inquiry_id")));
            if (!open(inquiry)) {
                return StubServer.message("该询价单已结束报价");
            }
            JsonObject offer = null;
            for (JsonObject o : offersOf(s, seller)) {
                if (str(o, "inquiry_id").equals(str(inquiry, "id"))) {
                    offer = o;
                }
            }
            if (offer == null) {
                offer = new JsonObject();
                offer.addProperty("inquiry_id", str(inquiry, "id"));
                offer.addProperty("seller_id", str(seller, "id"));
                offer.addProperty("seller_name", str(seller, "show_name"));
                offer.addProperty("seller_avatar", str(seller, "avatar"));
                offer.addProperty("status", "inquiring");
                JsonArray lines = new JsonArray();
                if (!"DIY".equals(str(inquiry, "part_type")) && inquiry.has("parts")) {
                    for (JsonElement p : inquiry.getAsJsonArray("parts")) {
                        JsonObject line = new JsonObject();
                        for (String key : new String[]{"part_name", "quantity", "preference", "preference_text", "picture"}) {
                            line.add(key, p.getAsJsonObject().get(key));
                        }
                        line.addProperty("id", s.newId());
                        line.addProperty("part_id", str(p.getAsJsonObject(), "id"));
                        lines.add(line);
                    }
                }
                offer.add("parts", lines);
                s.insert("picked_offers", offer);
                offer.addProperty("offer_no", String.format("Q%08d", Integer.parseInt(str(offer, "id"))));
            }
            JsonObject data = new JsonObject();
            data.addProperty("offer_id", str(offer, "id"));
            return StubServer.ok("data", data);
        });
        // the seller's offers in one list (inquiring, offered, bidden or histories), with the tab counts
        s.signedIn("GET", "/seller/offers", (req, seller) -> {
            List<JsonObject> items = new ArrayList<>();
            int toOffer = 0;
            int bidden = 0;
            for (JsonObject o : offersOf(s, seller)) {
                String list = list(s, o);
                toOffer += list.equals("inquiring") ? 1 : 0;
                bidden += list.equals("bidden") ? 1 : 0;
                if (list.equals(req.get("status"))) {
                    items.add(0, offerBean(s, o));
                }
            }
            JsonObject reply = StubServer.page(items, req);
            JsonObject counts = new JsonObject();
            counts.addProperty("to_offer", toOffer);
            counts.addProperty("bidden", bidden);
            reply.add("list_count", counts);
            return reply;
        });
        s.on("GET", "/seller/offers/([^/]+)", req -> {
            JsonObject seller = s.user(req);
            JsonObject offer = offer(s, seller, req.group(1));
            if (offer == null) {
                return StubServer.message(seller == null ? "请先登录" : "报价单不存在");
            }
            return StubServer.ok("data", offerBean(s, offer));
        });
        // submit or revise the offer: parts is a JSON array, [{id, offered_price, notes}] or, for a DIY
        // inquiry, the seller's own lines [{part_name, price, quantity, pictures[]}]
        s.on("POST", "/seller/offers/([^/]+)", req -> {
            JsonObject seller = s.user(req);
            JsonObject offer = offer(s, seller, req.group(1));
            if (offer == null) {
                return StubServer.message(seller == null ? "请先登录" : "报价单不存在");
            }
            JsonObject inquiry = s.find("inquiries", str(offer, "inquiry_id"));
            if (list(s, offer).equals("bidden") || !open(inquiry)) {
                return StubServer.message("该询价单已结束报价");
            }
            synchronized (offer) {
                String error = quote(s, offer, JsonParser.parseString(req.get("parts")).getAsJsonArray(),
                        "DIY".equals(str(inquiry, "part_type")));
                return error == null ? StubServer.ok() : StubServer.message(error);
            }
        });
    }
}
