package com.synebex.chelingwang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.synebex.chelingwang.comm.user.User;

import net.tsz.afinal.FinalDb;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import android.app.Activity;
import android.content.Intent;

/** Starts one server stand-in per test sandbox and points the app at it. */
public final class TestServer {

    private static StubServer server;
    private static int port;

    private TestServer() {
    }

    public static synchronized StubServer start() {
        if (server == null) {
            server = new StubServer();
            try {
                port = server.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("chelingwang.server", "http://127.0.0.1:" + port);
        return server;
    }

    /** Points the app at a closed port: every request and upload fails until start() is called again. */
    public static void offline() {
        System.setProperty("chelingwang.server", "http://127.0.0.1:1");
    }

    /** Runs the main looper until the condition holds (replies come from okhttp threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A user on the server, stored as the signed-in FinalDb User, as a login leaves it. */
    public static JsonObject signIn(String phone) {
        StubServer s = start();
        JsonObject u = new JsonObject();
        u.addProperty("phone", phone);
        u.addProperty("phone_full", "86" + phone);
        u.addProperty("show_name", "用户" + phone);
        u.addProperty("username", "用户" + phone);
        u.addProperty("password", "secret1");
        u.addProperty("money", "0");
        s.insert("users", u);
        String id = StubServer.str(u, "id");
        u.addProperty("token", "t-" + id);
        u.addProperty("chat_token", "chat-" + id);
        User user = new Gson().fromJson(u, User.class);
        FinalDb.create(RuntimeEnvironment.getApplication()).save(user);
        return u;
    }

    /** The screen that from started next, checked to be a type, set up from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
