package vlad.app.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import vlad.app.files.API.VK;

/**
 * Test helper: an HTTP server on 127.0.0.1 and a free port that records each request as
 * "path body" and answers what the test sets; VK pointed at it; waiting for the app's threads.
 */
public class TestServer {
    public interface Answer {
        void answer(HttpExchange exchange) throws Exception;
    }

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile Answer answer = exchange -> send(exchange, 200, "{}");
    private final HttpServer http;

    public TestServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                requests.add(exchange.getRequestURI().getPath() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer.answer(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new VK singleton that calls this server, signed in as user 1 when token is not null. */
    public void pointVK(String token) throws Exception {
        reset(VK.class, "Instance", null);
        SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
                .getSharedPreferences("vk", Context.MODE_PRIVATE).edit().putString("baseUrl", url("/method/"));
        if (token != null) edit.putString("accessToken", token).putInt("userId", 1);
        else edit.remove("accessToken").remove("userId");
        edit.commit();
    }

    public void stop() {
        http.stop(0);
    }

    public static void reset(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, 15 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until no unnamed thread runs code of this class's inner classes or is about to start. */
    public static void settle(Class<?> type) {
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getName().startsWith("Thread-")
                && Arrays.stream(e.getValue()).allMatch(f -> f.getClassName().equals(Thread.class.getName()))
                || Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(type.getName() + "$"))));
    }

    /** Waits until ApplicationLoader's start-up thread has loaded the saved pages and audios. */
    public static void settle() {
        settle(ApplicationLoader.class);
    }
}
