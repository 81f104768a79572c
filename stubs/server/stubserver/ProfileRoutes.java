/* Stand-in back end (see StubServer): the paths of one area of the app. */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import static stubserver.StubServer.str;

class ProfileRoutes {
    /** Where uploaded pictures are shown from (a placeholder host; pictures are not fetched here). */
    static final String PICTURES = "https://pictures.example/";

    /** A message for the user, newest last in the table; other areas' paths send them too. */
    static JsonObject message(StubServer s, String userId, String from, String content, String type) {
        JsonObject m = new JsonObject();
        JsonObject sender = new JsonObject();
        sender.addProperty("name", from);
        m.addProperty("user_id", userId);
        m.add("from", sender);
        m.addProperty("content", content);
        m.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        m.addProperty("read", false);
        m.addProperty("type", type);
        return s.insert("messages", m);
    }

    /** The profile the app reads into comm.user.User: the user's record without its secrets. */
    static JsonObject profile(JsonObject u) {
        JsonObject p = u.deepCopy();
        for (String secret : new String[]{"password", "pay_password", "money", "token", "chat_token", "id_number", "id_card_front", "id_card_back"}) {
            p.remove(secret);
        }
        p.addProperty("pay_pwd_set", String.valueOf(u.has("pay_password")));
        p.addProperty("money_text", PurchaseRoutes.moneyText(u));
        p.addProperty("is_auth", str(u, "is_auth") == null ? "false" : str(u, "is_auth"));
        p.addProperty("auth_waiting", str(u, "auth_waiting") == null ? "false" : str(u, "auth_waiting"));
        return p;
    }

    /**
     * Runs change on the signed-in user (it returns an error text, or null), then replies with the profile.
     * Where the route captures the path's user id, it must be that user's.
     */
    static JsonObject withProfile(StubServer s, StubServer.Req req, Function<JsonObject, String> change) {
        JsonObject u = s.user(req);
        if (u == null || (req.match.groupCount() > 0 && !req.group(1).equals(str(u, "id")))) {
            return StubServer.message("请先登录");
        }
        String error = change.apply(u);
        return error != null ? StubServer.message(error) : StubServer.ok("profile", profile(u));
    }

    /** Adds a route on /users/{id}/... for that signed-in user only; anyone else is told "请先登录". */
    static void ownUser(StubServer s, String method, String regex, StubServer.UserHandler handler) {
        s.signedIn(method, regex, (req, u) -> req.group(1).equals(str(u, "id")) ? handler.handle(req, u) : StubServer.message("请先登录"));
    }

    static void register(StubServer s) {
        // messages, profile, passwords, phone, certification
        s.signedIn("GET", "/messages", (req, u) -> {
            List<JsonObject> mine = new ArrayList<>();
            synchronized (s.table("messages")) {
                for (JsonObject m : s.table("messages")) {
                    if (str(u, "id").equals(str(m, "user_id"))) {
                        mine.add(0, m);
                    }
                }
            }
            int size = Integer.parseInt(req.get("size"));
            int from = (Math.max(Integer.parseInt(req.get("page")), 1) - 1) * size;
            JsonObject reply = StubServer.ok("data", StubServer.array(mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))));
            reply.addProperty("total_pages", (mine.size() + size - 1) / size);
            return reply;
        });
        s.signedIn("POST", "/messages/operation", (req, u) -> {
            for (String id : req.get("ids").split(",")) {
                JsonObject m = s.find("messages", id);
                if (m == null || !str(u, "id").equals(str(m, "user_id"))) {
                    return StubServer.message("消息不存在");
                }
                if ("delete".equals(req.get("opt"))) {
                    s.table("messages").remove(m);
                } else {
                    m.addProperty("read", true);
                }
            }
            return StubServer.ok();
        });
        s.signedIn("GET", "/uptoken", (req, u) -> StubServer.ok("data", new JsonPrimitive("up-" + s.newId())));
        s.on("GET", "/users/[^/]+", req -> withProfile(s, req, u -> null));
        s.on("PUT", "/users/([^/]+)", req -> withProfile(s, req, u -> {
            String[][] fields = {{"nickname", "show_name"}, {"gender", "gender"}, {"birthday", "birthday"}, {"trade", "trade"}};
            for (String[] f : fields) {
                if (req.get(f[0]) != null) {
                    u.addProperty(f[1], req.get(f[0]));
                }
            }
            return null;
        }));
        s.on("POST", "/users/[^/]+/avatar", req -> withProfile(s, req, u -> {
            u.addProperty("avatar", PICTURES + req.get("avatar"));
            return null;
        }));
        s.on("POST", "/users/([^/]+)/change_password", req -> withProfile(s, req, u -> {
            if (!req.get("old_password").equals(str(u, "password"))) {
                return "原密码错误";
            }
            u.addProperty("password", req.get("password"));
            return null;
        }));
        s.on("POST", "/users/sms", req -> {
            s.sms(req.get("phone"));
            return StubServer.ok();
        });
        s.on("POST", "/users/[^/]+/payment_password", req -> withProfile(s, req, u -> {
            if (!s.checkSms(str(u, "phone_full"), req.get("captcha"))) {
                return "验证码错误";
            }
            s.codes.remove(str(u, "phone_full"));
            u.addProperty("pay_password", req.get("password"));
            return null;
        }));
        s.on("POST", "/users/[^/]+/phone", req -> withProfile(s, req, u -> {
            String phone = req.get("new_phone");
            if (!s.checkSms(str(u, "phone_full"), req.get("captcha")) || !s.checkSms(phone, req.get("new_captcha"))) {
                return "验证码错误";
            }
            synchronized (s.table("users")) {
                for (JsonObject other : s.table("users")) {
                    if (phone.equals(str(other, "phone"))) {
                        return "该手机号已注册";
                    }
                }
            }
            s.codes.remove(str(u, "phone_full"));
            s.codes.remove(phone);
            u.addProperty("phone_full", str(u, "phone_full").replace(str(u, "phone"), phone));
            u.addProperty("phone", phone);
            return null;
        }));
        s.signedIn("GET", "/users/[^/]+/auth", (req, u) -> {
            JsonObject data = new JsonObject();
            for (String f : new String[]{"realname", "id_number", "id_card_front", "id_card_back"}) {
                data.addProperty(f, str(u, f));
            }
            JsonObject reply = StubServer.ok("data", data);
            reply.addProperty("domain", PICTURES);
            return reply;
        });
        s.signedIn("POST", "/users/[^/]+/auth", (req, u) -> {
            String[][] fields = {{"realname", "真实姓名不能为空"}, {"id_number", "证件号码不能为空"},
                    {"id_card_front", "请上传证件正面图片"}, {"id_card_back", "请上传证件反面图片"}};
            for (String[] f : fields) {
                if (req.get(f[0]) == null || req.get(f[0]).isEmpty()) {
                    return StubServer.message(f[1]);
                }
            }
            for (String[] f : fields) {
                u.addProperty(f[0], req.get(f[0]));
            }
            u.addProperty("auth_waiting", "true");
            return StubServer.ok();
        });


        // addresses, finance, qualification
        // Provinces with their cities and districts, from regions.json beside this folder; the
        // municipalities' cities are plain names (see BaseApp.isDifferentProvince).
        s.on("GET", "/regions", req -> StubServer.ok("data", com.google.gson.JsonParser.parseString(new String(java.nio.file.Files
                .readAllBytes(java.nio.file.Paths.get("stubs/server/regions.json")), java.nio.charset.StandardCharsets.UTF_8))));
        // Table "addresses": {user_id, name, mobile, province, city, district, address, is_default "true"/"false"}.
        Function<JsonObject, List<JsonObject>> addressesOf = u -> {
            List<JsonObject> mine = new ArrayList<>();
            synchronized (s.table("addresses")) {
                for (JsonObject a : s.table("addresses")) {
                    if (str(u, "id").equals(str(a, "user_id"))) {
                        mine.add(a);
                    }
                }
            }
            return mine;
        };
        java.util.function.BiConsumer<JsonObject, JsonObject> makeDefault = (u, chosen) -> {
            for (JsonObject a : addressesOf.apply(u)) {
                a.addProperty("is_default", String.valueOf(a == chosen));
            }
        };
        java.util.function.BiFunction<StubServer.Req, JsonObject, String> fillAddress = (req, a) -> {
            String[][] fields = {{"name", "收货人不能为空"}, {"mobile", "联系电话不能为空"}, {"province", "请选择所在地区"},
                    {"city", "请选择所在地区"}, {"district", "请选择所在地区"}, {"address", "详细地址不能为空"}};
            for (String[] f : fields) {
                if (req.get(f[0]) == null || req.get(f[0]).isEmpty()) {
                    return f[1];
                }
            }
            for (String[] f : fields) {
                a.addProperty(f[0], req.get(f[0]));
            }
            return null;
        };
        ownUser(s, "GET", "/users/([^/]+)/addresses", (req, u) -> StubServer.ok("data", StubServer.array(addressesOf.apply(u))));
        ownUser(s, "POST", "/users/([^/]+)/addresses", (req, u) -> {
            JsonObject a = new JsonObject();
            String error = fillAddress.apply(req, a);
            if (error != null) {
                return StubServer.message(error);
            }
            boolean first = addressesOf.apply(u).isEmpty();
            a.addProperty("user_id", str(u, "id"));
            a.addProperty("is_default", "false");
            s.insert("addresses", a);
            if (first || "true".equals(req.get("is_default"))) {
                makeDefault.accept(u, a);
            }
            return StubServer.ok("data", a);
        });
        ownUser(s, "PUT", "/users/([^/]+)/addresses/([^/]+)", (req, u) -> {
            JsonObject a = s.find("addresses", req.group(2));
            if (a == null || !str(u, "id").equals(str(a, "user_id"))) {
                return StubServer.message("地址不存在");
            }
            String error = fillAddress.apply(req, a);
            if (error != null) {
                return StubServer.message(error);
            }
            if ("true".equals(req.get("is_default"))) {
                makeDefault.accept(u, a);
            } else {
                a.addProperty("is_default", "false");
            }
            return StubServer.ok("data", a);
        });
        ownUser(s, "GET", "/users/([^/]+)/default_address", (req, u) -> {
            for (JsonObject a : addressesOf.apply(u)) {
                if ("true".equals(str(a, "is_default"))) {
                    return StubServer.ok("data", a.deepCopy());
                }
            }
            return StubServer.ok("data", com.google.gson.JsonNull.INSTANCE);
        });
        ownUser(s, "PUT", "/users/([^/]+)/default_address", (req, u) -> {
            JsonObject a = s.find("addresses", String.valueOf(req.get("address_id")));
            if (a == null || !str(u, "id").equals(str(a, "user_id"))) {
                return StubServer.message("地址不存在");
            }
            makeDefault.accept(u, a);
            return StubServer.ok();
        });
        // Banks by code; a logo is a path on the image host, in the asked logo_type (small/big).
        String[][] banks = {{"ICBC", "中国工商银行"}, {"CCB", "中国建设银行"}, {"ABC", "中国农业银行"}, {"CMB", "招商银行"}};
        java.util.function.BiFunction<String, String, JsonObject> bank = (code, logoType) -> {
            for (String[] b : banks) {
                if (b[0].equals(code)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", b[0]);
                    o.addProperty("name", b[1]);
                    o.addProperty("logo", "banks/" + b[0].toLowerCase() + "_" + (logoType == null ? "small" : logoType) + ".png");
                    return o;
                }
            }
            return null;
        };
        s.signedIn("GET", "/finance/banks", (req, u) -> {
            List<JsonObject> list = new ArrayList<>();
            for (String[] b : banks) {
                list.add(bank.apply(b[0], req.get("logo_type")));
            }
            return StubServer.ok("data", StubServer.array(list));
        });
        // Table "cards": {user_id, bank_code, card_number, is_default}; the list shows the number's last four digits.
        s.signedIn("POST", "/finance/cards", (req, u) -> {
            String number = req.get("card_number");
            if (bank.apply(req.get("bank_code"), null) == null) {
                return StubServer.message("请选择银行");
            }
            if (number == null || !number.matches("\\d{12,19}")) {
                return StubServer.message("银行卡号格式不正确");
            }
            boolean first = true;
            synchronized (s.table("cards")) {
                for (JsonObject c : s.table("cards")) {
                    if (str(u, "id").equals(str(c, "user_id"))) {
                        if (number.equals(str(c, "card_number"))) {
                            return StubServer.message("该银行卡已添加");
                        }
                        first = false;
                    }
                }
                boolean isDefault = first || "true".equals(req.get("is_default"));
                for (JsonObject c : s.table("cards")) {
                    if (isDefault && str(u, "id").equals(str(c, "user_id"))) {
                        c.addProperty("is_default", "false");
                    }
                }
                JsonObject card = new JsonObject();
                card.addProperty("user_id", str(u, "id"));
                card.addProperty("bank_code", req.get("bank_code"));
                card.addProperty("card_number", number);
                card.addProperty("is_default", String.valueOf(isDefault));
                s.insert("cards", card);
            }
            return StubServer.ok();
        });
        s.signedIn("GET", "/finance/cards", (req, u) -> {
            List<JsonObject> list = new ArrayList<>();
            synchronized (s.table("cards")) {
                for (JsonObject c : s.table("cards")) {
                    if (str(u, "id").equals(str(c, "user_id"))) {
                        JsonObject o = bank.apply(str(c, "bank_code"), req.get("logo_type"));
                        String number = str(c, "card_number");
                        o.addProperty("id", str(c, "id"));
                        o.addProperty("card_number", "**** **** **** " + number.substring(number.length() - 4));
                        o.addProperty("is_default", str(c, "is_default"));
                        list.add(o);
                    }
                }
            }
            return StubServer.ok("data", StubServer.array(list));
        });
        // The seller's qualification, kept on its shop record (SalesRoutes.seller): status "1" (under
        // review) once sent; "2" (passed) and "-1" (denied) are set by the platform's staff.
        s.signedIn("POST", "/seller/auth", (req, u) -> {
            JsonObject shop = SalesRoutes.seller(s, u);
            if ("1".equals(str(shop, "status")) || "2".equals(str(shop, "status"))) {
                return StubServer.message(str(shop, "status_text"));
            }
            String[][] fields = {{"company_name", "公司名称不能为空"}, {"company_phone", "联系电话不能为空"},
                    {"province", "请选择所在地区"}, {"address", "详细地址不能为空"}, {"pic_business_licence", "营业执照不能为空"},
                    {"pic_organization_code", "业务名片不能为空"}, {"pic_signboard", "店招照片不能为空"},
                    {"pic_office", "办公场地照片不能为空"}, {"pic_store", "仓库照片不能为空"}};
            for (String[] f : fields) {
                if (req.get(f[0]) == null || req.get(f[0]).isEmpty()) {
                    return StubServer.message(f[1]);
                }
            }
            JsonObject pics = new JsonObject();
            for (String f : new String[]{"company_name", "company_phone", "province", "city", "district", "address", "auth_notes",
                    "pic_business_licence", "pic_organization_code", "pic_signboard", "pic_office", "pic_store", "pic_office_certificate"}) {
                (f.startsWith("pic_") ? pics : shop).addProperty(f, req.get(f));
            }
            shop.add("auth_pics", pics);
            shop.addProperty("status", "1");
            shop.addProperty("status_text", "资质审核中，请耐心等待");
            return StubServer.ok();
        });
    }
}
