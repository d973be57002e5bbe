package com.quamefen.quamefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.ConfigResponse;
import com.quamefen.quamefen.Domain.NewUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** The host's part shared by the tests and the start: the stand-in server, launching, idling the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        System.setProperty("quamefen.server", server.baseUrl());
        // each test has its own files folder: FileProvider must not keep the roots of an earlier one
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper as a phone would until the condition holds (answers come on other threads). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts another activity and returns its intent. */
    public static Intent awaitNextStarted() {
        Intent[] next = new Intent[1];
        idleUntil("the next screen", () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** A phone with a session: an account made on the server, its login and the club config stored by the app's UserService. */
    public static NewUser signedIn(String email, String name) {
        String q = "usuario=" + enc(email) + "&pass=secret&nombre=" + enc(name) + "&apellidos=Test&idmunicipio=&platform=android&googleToken=&lang=es&idclon=19";
        call("GET", "user/addUser.php?" + q, null);
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", "secret");
        login.addProperty("clon", 19);
        NewUser user = new Gson().fromJson(call("POST", "user/login.php", login.toString()), NewUser.class);
        UserService.setNewUser(RuntimeEnvironment.getApplication(), user);
        ConfigResponse config = new Gson().fromJson(call("GET", "config/getConfig.php?lang=es&idclon=19&idusuario=" + user.getId(), null), ConfigResponse.class);
        UserService.setConfig(RuntimeEnvironment.getApplication(), config.getConfig());
        return user;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One request to the stand-in server, as another phone would send it. */
    public static String call(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
