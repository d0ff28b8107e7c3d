/*
 * Runs a real download through MediaController against a local TestServer. It checks the saved
 * file, the size stored in the database and the percentages reported to a listener. setUp resets
 * the MediaController singleton and the settings folder. It routes audio.getById to a fixed JSON
 * answer and every other path to the file field, which each test sets before calling download. The
 * tests cover resuming a partial file from a Content-Range reply, replacing the file when no range
 * comes back, and a slow plain download.
 */
package vlad.app.files.Player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.AppSettings;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.ApplicationLoader;
import vlad.app.files.TestApp;
import vlad.app.files.TestServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {
    private TestServer server;
    /**
     * Set by each test and read on the server's thread, hence volatile.
     */
    private volatile TestServer.Answer file;
    /**
     * Percentages from downloadProgress calls, in the order they arrive.
     */
    private final List<Integer> progress = new ArrayList<>();
    private AudioModel audio;
    private File saved;

    @Before
    public void setUp() throws Exception {
        TestApp.settle(ApplicationLoader.class);
        TestApp.reset(MediaController.class, "Instance", null);
        TestApp.reset(AppSettings.class, "folder", null);
        MediaController.isDownloading = false;
        DownloadService.init(RuntimeEnvironment.getApplication());
        server = new TestServer();
        server.pointVK("tok");
        String json = "{\"id\":12,\"owner_id\":5,\"duration\":60,\"title\":\"Song\",\"artist\":\"Band\",\"url\":\""
                + server.url("/file") + "\"}";
        // The API answer uses the same JSON as the parsed audio, so the track looked up by id
        // matches it.
        server.answer = exchange -> {
            if (exchange.getRequestURI().getPath().equals("/method/audio.getById"))
                TestServer.send(exchange, 200, "{\"response\":[" + json + "]}");
            else file.answer(exchange);
        };
        audio = AudioModel.parse(new JSONObject(json));
        // The target path is the audio's file name under the settings folder. Tests write into it
        // first to stand for an earlier partial download.
        saved = new File(AppSettings.getFolder(), audio.getFileName());
        MediaController.getInstance().addMusicListener(new MediaController.MusicCenter() {
            @Override
            public void updateAdapter(String active, String previous) {
            }

            @Override
            public void downloadProgress(String itemId, int percent) {
                // Every progress call must be for this one audio.
                assertEquals("5_12", itemId);
                progress.add(percent);
            }
        }, "test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] bytes(int n, char c) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) c);
        return b;
    }

    /** Sends the body as this many chunks, pausing after each. */
    private static void trickle(HttpExchange exchange, int chunks, byte[] chunk, long pause) throws Exception {
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(chunk);
                out.flush();
                Thread.sleep(pause);
            }
        }
    }

    /** Downloads the audio and returns the size that the saved track has in the database. */
    private long download() {
        MediaController.getInstance().addDownload(audio);
        // Both conditions are needed: isDownloading starts false in setUp, so checking it alone
        // could pass before anything was saved.
        TestApp.waitUntil(() -> !MediaController.isDownloading && !SQLDatabase.getAudiosSD().isEmpty());
        // Runs whatever the download posted to the main looper before the stored track is read.
        shadowOf(Looper.getMainLooper()).idle();
        AudioModel track = SQLDatabase.getAudiosSD().get(0);
        assertEquals("5_12", track.itemId);
        assertEquals(saved.getAbsolutePath(), track.uri);
        return track.size;
    }

    @Test
    public void contentRangeResumesAfterPartAndReportsProgress() throws Exception {
        // An existing 8000-byte file stands for the part already fetched. The server replies 206
        // with bytes 8000-31999 of 32000, in 12 chunks of 2000 spread over about 3 seconds.
        Files.write(saved.toPath(), bytes(8000, 'a'));
        file = exchange -> {
            exchange.getResponseHeaders().add("Content-Range", "bytes 8000-31999/32000");
            exchange.sendResponseHeaders(206, 24000);
            trickle(exchange, 12, bytes(2000, 'b'), 250);
        };
        long start = System.currentTimeMillis();
        // The stored size is the full 32000 from the range's total. The file must hold the old 'a'
        // bytes followed by the new 'b' bytes.
        assertEquals(32000, download());
        long seconds = (System.currentTimeMillis() - start) / 1000;
        byte[] data = Files.readAllBytes(saved.toPath());
        assertEquals(new String(bytes(8000, 'a')) + new String(bytes(24000, 'b')), new String(data));

        // Reports must number at least two and at most one per elapsed second, and each must be
        // higher than the one before. The first must be above 25, because 8000 of 32000 bytes are
        // already present, and none may exceed 100.
        assertTrue(progress + " in " + seconds + " s", progress.size() >= 2 && progress.size() <= seconds);
        assertTrue(progress.toString(), progress.get(0) > 25);
        for (int i = 1; i < progress.size(); i++)
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        assertTrue(progress.toString(), progress.get(progress.size() - 1) <= 100);
    }

    @Test
    public void withoutContentRangeOldFileIsReplaced() throws Exception {
        // The server ignores the range and replies 200 with 1000 bytes, so the 3000-byte file must
        // be overwritten, not appended to.
        Files.write(saved.toPath(), bytes(3000, 'x'));
        file = exchange -> TestServer.send(exchange, 200, new String(bytes(1000, 'b')));
        assertEquals(1000, download());
        assertArrayEquals(bytes(1000, 'b'), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void slowerThanAByteAMillisecondStillCompletes() throws Exception {
        // 1200 bytes as 12 chunks of 100 with 150 ms pauses comes to about 0.67 bytes per
        // millisecond and about 1.8 s in all. The download must still finish and report some
        // progress.
        file = exchange -> {
            exchange.sendResponseHeaders(200, 1200);
            trickle(exchange, 12, bytes(100, 'c'), 150);
        };
        assertEquals(1200, download());
        assertFalse(progress.isEmpty());
    }
}
