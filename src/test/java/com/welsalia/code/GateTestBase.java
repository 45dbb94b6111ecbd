/*
 * Gives every gate test one in-process licence server and the helpers that drive the screen
 * against it. The static block starts the server once per JVM, and resetServer wipes its log,
 * reply queues and unreachable flag before each test. A test queues JSON with reply, opens the
 * activity with launch and acts through submit, waitFor or advance. Those keep running the main
 * looper so that results posted by the app's worker thread get applied. It then inspects what
 * arrived with requestsTo.
 */
package com.welsalia.code;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the gate screen against the tests' own licence server on 127.0.0.1, which records each
 * request and answers what a test queues. The server is started, and license.server pointed at it,
 * before SplashLoginActivity is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GateTestBase {
    static final String CHECK = "/panel/api/check_code.php";
    static final String TV = "/panel/api/check_mivelio_tv.php";
    static final String PAIR = "/panel/api/check_mivelio_pair.php";
    static final String MISSING_DEVICE = "{\"ok\":false,\"reason\":\"missing_device\"}";
    static final String DEVICE_ID = "3f2a9c01b7e4d568";

    /** Requests as "path body", in arrival order. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Replies per path, in order; a path with none left answers MISSING_DEVICE. */
    private static final Map<String, Deque<String>> replies = new ConcurrentHashMap<>();
    /** While set, every connection is dropped unanswered, as by a server that can't be reached. */
    static volatile boolean unreachable;

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back once the server runs
            // and put into license.server.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/panel/api/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Deque<String> queue = replies.get(path);
                // Replies are taken from the head of the path's queue, so several queued for one
                // path answer successive requests in the order given; once none is left the
                // endpoint answers MISSING_DEVICE.
                String json = queue == null || queue.isEmpty() ? MISSING_DEVICE : queue.poll();
                // The request is logged and a queued reply used up before this check, so a test
                // with unreachable set still sees its request in requestsTo and loses that reply.
                if (unreachable) throw new IOException("connection dropped by the test");
                byte[] out = json.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
            server.start();
            System.setProperty("license.server", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void resetServer() {
        // The server and its collections are static and shared by all tests in the JVM, so
        // leftover replies or a set unreachable flag would otherwise carry into the next test.
        requests.clear();
        replies.clear();
        unreachable = false;
    }

    static void reply(String path, String... json) {
        replies.computeIfAbsent(path, p -> new ConcurrentLinkedDeque<>()).addAll(List.of(json));
    }

    /** Bodies of the requests that reached one endpoint. */
    static List<String> requestsTo(String path) {
        List<String> bodies = new ArrayList<>();
        // Requiring the path plus a space stops one endpoint's path from matching a longer one;
        // the substring drops that prefix and the space, leaving only the form body.
        for (String r : requests) if (r.startsWith(path + " ")) bodies.add(r.substring(path.length() + 1));
        return bodies;
    }

    static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The form fields that identify this device, as the app encodes them. */
    static String device(String id) throws Exception {
        return "device_id=" + id + "&device_name=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
    }

    static SplashLoginActivity launch() {
        // setup takes the activity through create, start and resume, so its views exist when the
        // caller reads them.
        return Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
    }

    /** Runs the main looper, as the worker thread posts to it, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time; each pass idles the looper, tests the
        // condition and sleeps 10 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Moves the main looper's clock, runs what falls due and lets the worker's requests land. */
    static void advance(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // The first idle runs tasks made due by the moved clock; the sleep gives the worker thread
        // real time to reach the server, and the second idle applies what it posted back.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the code, presses CONECTAR and waits until the verdict is applied. */
    static String submit(GateViews screen, String code) {
        screen.submit(code);
        waitFor(screen.button::isEnabled);
        return screen.status.getText().toString();
    }
}
