/*
 * Stand-in back end (see StubServer): the start and the accounts. A user (table "users") registers
 * with an SMS code and is then asked to fill in the profile ("force_filling") until the business
 * type (trade) is set; each login gives a new token (older sessions end) and the chat token
 * "chat-<id>". Also the device's push tags, the password reset, logout, the manual and the
 * version check (table "releases": {version, update_message, update_description, update_url,
 * force_update}, newer than the app's own version).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import static stubserver.StubServer.str;

class AccountRoutes {

    /** The user whose field key holds value, or null. */
    static JsonObject findUser(StubServer s, String key, String value) {
        synchronized (s.table("users")) {
            for (JsonObject u : s.table("users")) {
                if (value != null && value.equals(str(u, key))) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Everyone gets "all"; a device without a signed-in user "guest", a user "member". */
    static JsonArray pushTags(JsonObject u) {
        JsonArray tags = new JsonArray();
        tags.add("all");
        tags.add(u == null ? "guest" : "member");
        return tags;
    }

    /** Starts a session for the user: the reply of a login or a registration. */
    static JsonObject signedIn(StubServer s, JsonObject u, String message) {
        u.addProperty("token", "t-" + str(u, "id") + "-" + s.newId());
        u.addProperty("chat_token", "chat-" + str(u, "id"));
        u.addProperty("last_login", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JsonObject reply = StubServer.message(message);
        reply.add("profile", ProfileRoutes.profile(u));
        reply.addProperty("token", str(u, "token"));
        reply.addProperty("chat_token", str(u, "chat_token"));
        reply.add("push_tags", pushTags(u));
        return reply;
    }

    /** Compares dotted version numbers: "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    static void register(StubServer s) {
        s.on("GET", "/push_tags", req -> StubServer.ok("push_tags", pushTags(s.user(req))));
        s.on("POST", "/users/login", req -> {
            JsonObject u = findUser(s, "phone", req.get("account"));
            if (u == null) {
                u = findUser(s, "username", req.get("account"));
            }
            if (u == null || !str(u, "password").equals(req.get("password"))) {
                return StubServer.message("用户名或密码错误");
            }
            return signedIn(s, u, str(u, "trade") == null ? "force_filling" : "ok");
        });
        s.on("POST", "/users/register_sms", req -> {
            if (findUser(s, "phone", req.get("phone")) != null) {
                return StubServer.message("该手机号已注册");
            }
            s.sms(req.get("phone"));
            return StubServer.ok();
        });
        s.on("POST", "/users", req -> {
            String phone = req.get("phone");
            if (!s.checkSms(phone, req.get("captcha"))) {
                return StubServer.message("验证码错误");
            }
            if (findUser(s, "phone", phone) != null) {
                return StubServer.message("该手机号已注册");
            }
            if (findUser(s, "username", req.get("username")) != null) {
                return StubServer.message("用户名已存在");
            }
            s.codes.remove(phone);
            JsonObject u = new JsonObject();
            u.addProperty("phone", phone);
            u.addProperty("phone_full", "86" + phone);
            u.addProperty("username", req.get("username"));
            u.addProperty("show_name", req.get("username"));
            u.addProperty("password", req.get("password"));
            u.addProperty("money", "0");
            return signedIn(s, s.insert("users", u), "force_filling");
        });
        s.on("POST", "/users/reset_password", req -> {
            JsonObject u = findUser(s, "phone", req.get("phone"));
            if (u == null) {
                return StubServer.message("该手机号未注册");
            }
            if (!s.checkSms(req.get("phone"), req.get("captcha"))) {
                return StubServer.message("验证码错误");
            }
            s.codes.remove(req.get("phone"));
            u.addProperty("password", req.get("password"));
            return StubServer.ok();
        });
        // Ends the session if the token is still valid; a device whose session already ended
        // (signed in elsewhere) is logged out as well.
        s.on("POST", "/users/logout", req -> {
            JsonObject u = s.user(req);
            if (u != null) {
                u.remove("token");
            }
            return StubServer.ok("push_tags", pushTags(null));
        });
        s.on("GET", "/manual", req -> StubServer.html("<html><head><meta charset=\"utf-8\"><title>使用说明</title></head><body>"
                + "<h3>使用说明（" + req.get("os") + " " + req.get("version") + "）</h3>"
                + "<p>买家：选择车型，填写需要的配件、图片或语音，发布询价；收到报价后选择报价下单，付款后等待发货并确认收货。</p>"
                + "<p>卖家：完成资质认证后，在报价页查看询价并报价；买家下单付款后发货，填写物流信息。</p>"
                + "<p>消息：右上角菜单查看系统消息，点击消息可直接前往相关页面。</p>"
                + "</body></html>"));
        s.on("GET", "/check", req -> {
            String version = req.get("app_version");
            JsonObject newest = null;
            synchronized (s.table("releases")) {
                for (JsonObject r : s.table("releases")) {
                    if (compareVersions(str(r, "version"), newest == null ? version : str(newest, "version")) > 0) {
                        newest = r;
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("need_update", String.valueOf(newest != null));
            data.addProperty("force_update", newest == null ? "false" : String.valueOf("true".equals(str(newest, "force_update"))));
            data.addProperty("server_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            data.addProperty("update_message", newest == null ? "当前已经是最新版本了" : "发现新版本 " + str(newest, "version"));
            data.addProperty("update_description", newest == null ? "" : str(newest, "update_description"));
            data.addProperty("update_url", newest == null ? "" : str(newest, "update_url"));
            return StubServer.ok("data", data);
        });
    }
}
