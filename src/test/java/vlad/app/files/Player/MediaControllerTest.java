/*
 * Checks track switching in MediaController using Robolectric's shadow media player. setUp resets
 * the singleton and registers three one-second sources, so playAudio can prepare them without a
 * network. The playing helper drains the main looper and then reads the private mediaPlayer field
 * to confirm which source is loaded and playing. tearDown finishes the controller and calls its
 * private stopProgressTimer through reflection.
 */
package vlad.app.files.Player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vlad.app.files.AppSettings;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {
    private final ArrayList<AudioModel> audios = new ArrayList<>();
    private MediaController controller;

    @Before
    public void setUp() throws Exception {
        TestApp.reset(MediaController.class, "Instance", null);
        // The tests rely on openIn being true from a fresh start, as PlayerTest shows that after
        // setOpenIn a tap hands the track to another app.
        assertTrue(AppSettings.openIn());
        for (int id = 1; id <= 3; id++) {
            String url = "http://127.0.0.1/" + id + ".mp3";
            // MediaInfo(1000, 0) gives each source a 1000 ms duration, so completion arrives after
            // about a second of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            audios.add(AudioModel.parse(new JSONObject("{\"id\":" + id + ",\"owner_id\":1,\"duration\":1,"
                    + "\"title\":\"T" + id + "\",\"artist\":\"A\",\"url\":\"" + url + "\"}")));
        }
        controller = MediaController.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        controller.finish();
        java.lang.reflect.Method stop = MediaController.class.getDeclaredMethod("stopProgressTimer");
        stop.setAccessible(true);
        // stopProgressTimer is private, so it is invoked through reflection after finish.
        stop.invoke(controller);
    }

    private MediaPlayer player() throws Exception {
        Field f = MediaController.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(controller);
    }

    /** Asserts that the audio at this index is prepared and playing. */
    private void playing(int index) throws Exception {
        // Queued playback work on the main looper runs before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(audios.get(index), controller.getActiveAudio());
        assertFalse(controller.isLoading());
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(audios.get(index).uri), shadowOf(player()).getDataSource());
    }

    @Test
    public void nextAndPrevWrapAround() throws Exception {
        controller.playAudio(audios, 2);
        playing(2);
        // From the last index, 2, next wraps to 0, and prev then wraps back to 2.
        controller.next();
        playing(0);
        controller.prev();
        playing(2);

        // In a list of one, next starts the same track again.
        ArrayList<AudioModel> one = new ArrayList<>(audios.subList(0, 1));
        controller.playAudio(one, 0);
        playing(0);
        controller.next();
        playing(0);
    }

    @Test
    public void completionReplaysOrPlaysNext() throws Exception {
        controller.playAudio(audios, 0);
        playing(0);
        controller.replay = true;
        // After 1100 ms of looper time the one-second track ends. Replay must then play index 0
        // again on a different MediaPlayer instance.
        MediaPlayer first = player();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotSame(first, player());
        playing(0);

        controller.replay = false;
        // With replay off, the next completion moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        playing(1);
    }
}
