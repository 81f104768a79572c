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
        p.addProperty("is_auth", str(u, "is_auth") == null ? "false" : str(u, "is_auth"));
        p.addProperty("auth_waiting", str(u, "auth_waiting") == null ? "false" : str(u, "auth_waiting"));
        return p;
    }

    /** Runs change on the signed-in user (it returns an error text, or null), then replies with the profile. */
    static JsonObject withProfile(StubServer s, StubServer.Req req, Function<JsonObject, String> change) {
        JsonObject u = s.user(req);
        if (u == null) {
            return StubServer.message("请先登录");
        }
        String error = change.apply(u);
        return error != null ? StubServer.message(error) : StubServer.ok("profile", profile(u));
    }

    static void register(StubServer s) {
        // messages, profile, passwords, phone, certification (h4a)
        s.on("GET", "/messages", req -> {
            JsonObject u = s.user(req);
            if (u == null) {
                return StubServer.message("请先登录");
            }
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
        s.on("POST", "/messages/operation", req -> {
            JsonObject u = s.user(req);
            if (u == null) {
                return StubServer.message("请先登录");
            }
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
        s.on("GET", "/uptoken", req -> s.user(req) == null ? StubServer.message("请先登录")
                : StubServer.ok("data", new JsonPrimitive("up-" + s.newId())));
        s.on("GET", "/users/[^/]+", req -> withProfile(s, req, u -> null));
        s.on("PUT", "/users/[^/]+", req -> withProfile(s, req, u -> {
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
        s.on("POST", "/users/:?[^/]+/change_password", req -> withProfile(s, req, u -> {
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
            u.addProperty("phone_full", str(u, "phone_full").replace(str(u, "phone"), phone));
            u.addProperty("phone", phone);
            return null;
        }));
        s.on("GET", "/users/[^/]+/auth", req -> {
            JsonObject u = s.user(req);
            if (u == null) {
                return StubServer.message("请先登录");
            }
            JsonObject data = new JsonObject();
            for (String f : new String[]{"realname", "id_number", "id_card_front", "id_card_back"}) {
                data.addProperty(f, str(u, f) == null ? "" : str(u, f));
            }
            JsonObject reply = StubServer.ok("data", data);
            reply.addProperty("domain", PICTURES);
            return reply;
        });
        s.on("POST", "/users/[^/]+/auth", req -> {
            JsonObject u = s.user(req);
            if (u == null) {
                return StubServer.message("请先登录");
            }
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


        // addresses, finance, qualification (h4b)
    }
}
