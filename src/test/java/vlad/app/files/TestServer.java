/*
 * Gives tests an HTTP server on a free local port. Every request to any path is recorded as its
 * path and body, then handled by whatever Answer the test has set, which replies 200 with an empty
 * JSON object by default. pointVK writes the server's URL and, optionally, a token into the vk
 * preferences so that VK calls go there. Call stop() after each test to free the port.
 */
package vlad.app.files;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import vlad.app.files.API.VK;

/**
 * Test helper: an HTTP server on 127.0.0.1 and a free port that records each request as
 * "path body" and answers what the test sets, and VK pointed at it.
 */
public class TestServer {
    /**
     * A test supplies this to write the response itself, usually through send().
     */
    public interface Answer {
        void answer(HttpExchange exchange) throws Exception;
    }

    /**
     * Handlers run on the server's thread while the test reads this list, so a copy-on-write list
     * avoids concurrent modification.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile, so a test that swaps the answer mid-run is seen by the server thread.
     */
    public volatile Answer answer = exchange -> send(exchange, 200, "{}");
    private final HttpServer http;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                // getPath drops the query string, so a call to /method/x?a=1 with body b is
                // recorded as "/method/x b".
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
        // The length is counted in UTF-8 bytes, not characters; an empty body gives 0, which
        // HttpExchange treats as chunked encoding.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new VK singleton that calls this server, signed in as user 1 when token is not null. */
    public void pointVK(String token) throws Exception {
        TestApp.reset(VK.class, "Instance", null);
        SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
                .getSharedPreferences("vk", Context.MODE_PRIVATE).edit().putString("baseUrl", url("/method/"));
        // A null token removes both keys, so VK starts signed out.
        if (token != null) edit.putString("accessToken", token).putInt("userId", 1);
        else edit.remove("accessToken").remove("userId");
        // commit() writes at once, so the settings are in place before the caller goes on.
        edit.commit();
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        http.stop(0);
    }

}
