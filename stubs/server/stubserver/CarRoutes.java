/* Stand-in back end (see StubServer): the paths of one area of the app. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import static stubserver.StubServer.str;

/**
 * Cars (brands, factories, series and models from cars.json beside this folder, VIN lookup), the
 * parts catalogue, and posting a buyer's inquiry into the table "inquiries". An inquiry record:
 * id, inquiry_no, buyer_id, buyer_name, buyer_avatar, model_id, model_title, series_id, brand_logo, vin,
 * production_date, part_type ("DIY" shortcut, "NEW" or "OLD" quick) and part_type_text,
 * description, pictures [upload hashes], audio (upload hash or ""), invoice_type ("0".."2") and
 * invoice_type_text, address (the address record) and address_area, start_time and expire_time
 * ("yyyy-MM-dd HH:mm:ss", one day apart), status "inquiring", status_text, offering and offered
 * (counts as text, "0"), offers [] and parts [{id, part_id, part_name, picture, part_picture,
 * quantity, preference, preference_text, offered "0", offers []}] (empty for DIY).
 */
class CarRoutes {
    static final JsonObject CARS = read();

    static JsonObject read() {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/cars.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A brand as the app reads it: its series without their models. */
    static JsonObject brand(JsonObject b) {
        JsonObject copy = b.deepCopy();
        for (JsonElement f : copy.getAsJsonArray("factories")) {
            for (JsonElement series : f.getAsJsonObject().getAsJsonArray("series")) {
                series.getAsJsonObject().remove("models");
            }
        }
        return copy;
    }

    /** The brands whose id is the given one (all when null), grouped by letter. */
    static JsonObject brands(String id) {
        JsonObject data = new JsonObject();
        for (JsonElement e : CARS.getAsJsonArray("brands")) {
            JsonObject b = e.getAsJsonObject();
            if (id == null || id.equals(str(b, "id"))) {
                if (!data.has(str(b, "letter"))) {
                    data.add(str(b, "letter"), new JsonArray());
                }
                data.getAsJsonArray(str(b, "letter")).add(brand(b));
            }
        }
        JsonObject reply = StubServer.ok("data", data);
        reply.addProperty("domain", str(CARS, "domain"));
        return reply;
    }

    /** The model with the given id as {id, name, logo, series_id}: factory, year and model name, the brand's logo. */
    static JsonObject model(String id) {
        for (JsonElement b : CARS.getAsJsonArray("brands")) {
            for (JsonElement f : b.getAsJsonObject().getAsJsonArray("factories")) {
                for (JsonElement series : f.getAsJsonObject().getAsJsonArray("series")) {
                    for (Map.Entry<String, JsonElement> year : series.getAsJsonObject().getAsJsonObject("models").entrySet()) {
                        for (JsonElement m : year.getValue().getAsJsonArray()) {
                            if (str(m.getAsJsonObject(), "id").equals(id)) {
                                JsonObject car = new JsonObject();
                                car.addProperty("id", id);
                                car.addProperty("name", str(f.getAsJsonObject(), "name") + "  " + year.getKey() + "款"
                                        + str(m.getAsJsonObject(), "name"));
                                car.addProperty("logo", str(b.getAsJsonObject(), "logo"));
                                car.addProperty("series_id", str(series.getAsJsonObject(), "id"));
                                return car;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static final String[] INVOICE_TYPES = {"不开发票", "普通发票", "增值税发票"};

    static JsonObject inquiry(StubServer s, StubServer.Req req, JsonObject u, JsonArray parts) {
        JsonObject address = s.find("addresses", req.get("address_id"));
        if (address == null) {
            return StubServer.message("收货地址不能为空");
        }
        String type = req.get("part_type");
        JsonObject q = new JsonObject();
        long now = System.currentTimeMillis();
        q.addProperty("inquiry_no", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + s.newId());
        q.addProperty("buyer_id", str(u, "id"));
        q.addProperty("buyer_name", str(u, "show_name"));
        q.addProperty("buyer_avatar", str(u, "avatar"));
        q.addProperty("model_id", req.get("model_id"));
        q.addProperty("model_title", req.get("model_title"));
        JsonObject model = model(String.valueOf(req.get("model_id")));
        q.addProperty("series_id", model == null ? "" : str(model, "series_id"));
        q.addProperty("brand_logo", req.get("brand_logo"));
        q.addProperty("vin", req.get("vin") == null ? "" : req.get("vin"));
        q.addProperty("production_date", "");
        q.addProperty("part_type", type);
        q.addProperty("part_type_text", type.equals("DIY") ? "快捷询价" : type.equals("OLD") ? "拆车件" : "新件");
        q.addProperty("description", req.get("description") == null ? "" : req.get("description"));
        JsonArray pictures = new JsonArray();
        if (req.get("pictures") != null && !req.get("pictures").isEmpty()) {
            for (String p : req.get("pictures").split(",")) {
                pictures.add(p);
            }
        }
        q.add("pictures", pictures);
        q.addProperty("audio", req.get("audio") == null ? "" : req.get("audio"));
        String invoice = req.get("invoice_type") == null ? "0" : req.get("invoice_type");
        q.addProperty("invoice_type", invoice);
        q.addProperty("invoice_type_text", INVOICE_TYPES[Integer.parseInt(invoice)]);
        q.add("address", address.deepCopy());
        q.addProperty("address_area", str(address, "province") + str(address, "city"));
        q.addProperty("start_time", time(now));
        q.addProperty("expire_time", time(now + 24 * 3600 * 1000L));
        q.addProperty("status", "inquiring");
        q.addProperty("status_text", "询价中");
        q.addProperty("offering", "0");
        q.addProperty("offered", "0");
        q.add("offers", new JsonArray());
        q.add("parts", parts);
        s.insert("inquiries", q);
        return StubServer.ok();
    }

    static void register(StubServer s) {
        s.on("GET", "/cars/brands", req -> brands(null));
        s.on("GET", "/cars/brands/([^/]+)", req -> brands(req.group(1)));
        s.on("GET", "/cars/series/([^/]+)/models", req -> {
            for (JsonElement b : CARS.getAsJsonArray("brands")) {
                for (JsonElement f : b.getAsJsonObject().getAsJsonArray("factories")) {
                    for (JsonElement series : f.getAsJsonObject().getAsJsonArray("series")) {
                        if (str(series.getAsJsonObject(), "id").equals(req.group(1))) {
                            return StubServer.ok("data", series.getAsJsonObject().getAsJsonObject("models").deepCopy());
                        }
                    }
                }
            }
            return StubServer.message("没有该车系");
        });
        s.on("GET", "/cars/vin", req -> {
            JsonElement id = CARS.getAsJsonObject("vins").get(String.valueOf(req.get("vin")));
            if (id == null) {
                return StubServer.message("未找到该VIN码对应的车型");
            }
            JsonObject domain = new JsonObject();
            domain.addProperty("auto", str(CARS, "domain"));
            JsonObject reply = StubServer.ok("data", model(id.getAsString()));
            reply.add("domain", domain);
            return reply;
        });
        s.on("GET", "/parts/hot", req -> StubServer.ok("data", CARS.getAsJsonArray("hot").deepCopy()));
        s.on("GET", "/parts", req -> {
            JsonArray data = new JsonArray();
            for (JsonElement p : CARS.getAsJsonArray("parts")) {
                if (str(p.getAsJsonObject(), "part_name").contains(String.valueOf(req.get("keyword")))) {
                    JsonObject part = p.getAsJsonObject().deepCopy();
                    part.addProperty("quantity", "1");
                    data.add(part);
                }
            }
            return StubServer.ok("data", data);
        });
        // The parts a buyer chose for a quick inquiry, kept until the inquiry is posted.
        s.signedIn("POST", "/buyer/inquiries/parts", (req, u) -> {
            JsonArray parts = JsonParser.parseString(req.get("parts")).getAsJsonArray();
            if (parts.size() == 0) {
                return StubServer.message("请添加配件");
            }
            u.add("inquiry_parts", parts);
            return StubServer.ok();
        });
        s.signedIn("POST", "/buyer/inquiries", (req, u) -> {
            JsonArray parts = new JsonArray();
            if (!"DIY".equals(req.get("part_type"))) {
                if (!u.has("inquiry_parts")) {
                    return StubServer.message("请添加配件");
                }
                for (JsonElement e : u.getAsJsonArray("inquiry_parts")) {
                    JsonObject p = e.getAsJsonObject();
                    JsonObject part = new JsonObject();
                    part.addProperty("id", s.newId());
                    part.addProperty("part_id", str(p, "id"));
                    part.addProperty("part_name", str(p, "part_name"));
                    part.addProperty("picture", str(p, "picture"));
                    part.addProperty("part_picture", str(p, "picture"));
                    part.addProperty("quantity", str(p, "quantity"));
                    String preference = "OLD".equals(req.get("part_type")) ? "OLD" : req.get("preference");
                    part.addProperty("preference", preference);
                    part.addProperty("preference_text", "CRT".equals(preference) ? "原厂件" : "CHP".equals(preference) ? "同质件"
                            : "BRA".equals(preference) ? "品牌件" : "拆车件");
                    part.addProperty("offered", "0");
                    part.add("offers", new JsonArray());
                    parts.add(part);
                }
            }
            JsonObject reply = inquiry(s, req, u, parts);
            if (StubServer.str(reply, "message").equals("ok")) {
                u.remove("inquiry_parts");
            }
            return reply;
        });
    }
}
