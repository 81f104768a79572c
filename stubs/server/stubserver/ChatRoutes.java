/*
 * Stand-in back end (see StubServer): the chat paths. They answer "code" ("200" when done) beside
 * "message". Table "friends": {user_id, friend_id}, a friendship of both users.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.str;

class ChatRoutes {

    static JsonObject code(String code, String message) {
        JsonObject o = StubServer.message(message);
        o.addProperty("code", code);
        return o;
    }

    /** A user as the chat screens read it (rong.bean.Friend). */
    static JsonObject chatUser(StubServer s, JsonObject u, boolean friend) {
        JsonObject f = new JsonObject();
        f.addProperty("id", str(u, "id"));
        f.addProperty("name", str(u, "show_name"));
        f.addProperty("icon", str(u, "avatar"));
        synchronized (s.table("sellers")) {
            for (JsonObject shop : s.table("sellers")) {
                if (str(u, "id").equals(str(shop, "user_id"))) {
                    f.addProperty("company", str(shop, "company_name"));
                }
            }
        }
        f.addProperty("friend", friend);
        return f;
    }

    static void register(StubServer s) {
        s.signedIn("GET", "/chat/friends", () -> code("401", "请先登录"), (req, u) -> {
            List<JsonObject> list = new ArrayList<>();
            synchronized (s.table("friends")) {
                for (JsonObject f : s.table("friends")) {
                    String other = str(u, "id").equals(str(f, "user_id")) ? str(f, "friend_id")
                            : str(u, "id").equals(str(f, "friend_id")) ? str(f, "user_id") : null;
                    if (other != null && s.find("users", other) != null) {
                        list.add(chatUser(s, s.find("users", other), true));
                    }
                }
            }
            JsonObject reply = code("200", "ok");
            reply.add("data", StubServer.array(list));
            return reply;
        });
        // Search by phone or by a part of the name; nobody found answers "暂无此账号".
        s.signedIn("GET", "/chat/search", () -> code("401", "请先登录"), (req, u) -> {
            String q = req.get("q");
            List<JsonObject> list = new ArrayList<>();
            synchronized (s.table("users")) {
                for (JsonObject o : s.table("users")) {
                    boolean match = q.equals(str(o, "phone")) || (str(o, "show_name") != null && str(o, "show_name").contains(q));
                    if (match && o != u) {
                        list.add(chatUser(s, o, friendship(s, u, str(o, "id")) != null));
                    }
                }
            }
            if (list.isEmpty()) {
                return code("404", "暂无此账号");
            }
            JsonObject reply = code("200", "ok");
            reply.add("data", StubServer.array(list));
            return reply;
        });
        s.signedIn("POST", "/chat/friends/add", () -> code("401", "请先登录"), (req, u) -> {
            if (s.find("users", req.get("target_id")) == null) {
                return code("404", "用户不存在");
            }
            if (friendship(s, u, req.get("target_id")) == null) {
                JsonObject f = new JsonObject();
                f.addProperty("user_id", str(u, "id"));
                f.addProperty("friend_id", req.get("target_id"));
                s.insert("friends", f);
            }
            return code("200", "ok");
        });
        s.signedIn("POST", "/chat/friends/delete", () -> code("401", "请先登录"), (req, u) -> {
            JsonObject f = friendship(s, u, req.get("target_id"));
            if (f == null) {
                return code("404", "不是好友");
            }
            s.table("friends").remove(f);
            return code("200", "ok");
        });
        s.signedIn("GET", "/chat/user/([^/]+)", () -> code("401", "请先登录"), (req, u) -> {
            JsonObject o = s.find("users", req.group(1));
            if (o == null) {
                return code("404", "用户不存在");
            }
            JsonObject reply = code("200", "ok");
            reply.add("data", chatUser(s, o, friendship(s, u, req.group(1)) != null));
            return reply;
        });
    }

    /** The "friends" record of the user and the other user (either way round), or null. */
    static JsonObject friendship(StubServer s, JsonObject u, String other) {
        synchronized (s.table("friends")) {
            for (JsonObject f : s.table("friends")) {
                if ((str(u, "id").equals(str(f, "user_id")) && other.equals(str(f, "friend_id")))
                        || (str(u, "id").equals(str(f, "friend_id")) && other.equals(str(f, "user_id")))) {
                    return f;
                }
            }
        }
        return null;
    }
}
