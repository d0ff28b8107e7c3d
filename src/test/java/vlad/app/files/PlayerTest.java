/*
 * Exercises playback starting from the logged-in main list. Tapping a row starts a track in the
 * mini player and in the foreground service. The full player screen handles seeking, repeat,
 * shuffle, the broadcast and opening lyrics. The lyrics screen loads its text. The track under
 * test is list index 4, item id 1001_1, and LoggedInCase logs in before each test and stops the
 * app after.
 */
package vlad.app.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import vlad.app.files.Models.AudioModel;
import vlad.app.files.Player.MediaController;
import vlad.app.files.Player.MusicActivity;
import vlad.app.files.Player.MusicPlayerService;

public class PlayerTest extends LoggedInCase {

    private static String active() {
        return MediaController.getInstance().getActiveAudio().itemId;
    }

    @Test
    public void tappingARowPlaysItInTheMiniPlayerAndService() {
        // The list is captured before the taps, so the wrap-around and outside-player checks read
        // the same rows.
        ArrayList items = app.items();
        app.tap(4);
        assertEquals("1001_1", active());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.player).getVisibility());
        assertEquals("Ночной перрон", ((TextView) app.activity.findViewById(R.id.player).findViewById(R.id.title)).getText());

        // Robolectric only records the service start. The service is built from that intent and
        // given a start command so its foreground notification can be read.
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), started.getComponent().getClassName());
        MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ночной перрон", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).endsWith("Играет"));

        // The mini player's button puts the controller into the paused state.
        app.activity.findViewById(R.id.player).findViewById(R.id.button).performClick();
        assertTrue(MediaController.getInstance().isPaused());
        // Back from the first track wraps to the last one of the list.
        MediaController.getInstance().prev();
        TestApp.idle();
        assertEquals(((AudioModel) items.get(items.size() - 1)).itemId, active());

        // With the outside player chosen, a tap hands the track to another app.
        AppSettings.setOpenIn();
        // Index 5 is tapped after setOpenIn. The started activity must be ACTION_VIEW with that
        // audio's uri as its data.
        app.tap(5);
        Intent view = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(((AudioModel) items.get(5)).uri, view.getData().toString());
    }

    @Test
    public void playerScreenSeeksRepeatsShufflesBroadcastsAndOpensLyrics() throws Exception {
        app.tap(4);
        // Clicking the mini player starts MusicActivity, which is then built from the recorded
        // intent.
        app.activity.findViewById(R.id.player).performClick();
        Intent open = shadowOf(app.activity).getNextStartedActivity();
        MusicActivity player = Robolectric.buildActivity(MusicActivity.class, open).setup().get();
        assertEquals("Ночной перрон", ((TextView) player.findViewById(R.id.title)).getText());

        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // The seek bar listener is called as a user change to 60000. After the looper runs, the
        // controller's current position reads 60000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        TestApp.idle();
        assertEquals(60000, MediaController.getInstance().getCurrent());

        player.findViewById(R.id.replay).performClick();
        assertTrue(MediaController.getInstance().replay);

        // The queue is private, so it is read through reflection. before is a copy, so later
        // changes to the field leave it as it was.
        java.lang.reflect.Field audios = MediaController.class.getDeclaredField("audios");
        audios.setAccessible(true);
        ArrayList<AudioModel> before = new ArrayList<>((ArrayList<AudioModel>) audios.get(MediaController.getInstance()));
        // Shuffle on must reorder the queue, and shuffle off must restore the exact original
        // order.
        player.findViewById(R.id.random).performClick();
        assertNotEquals(before, audios.get(MediaController.getInstance()));
        player.findViewById(R.id.random).performClick();
        assertEquals(before, audios.get(MediaController.getInstance()));

        player.findViewById(R.id.status).performClick();
        // The test server must record item 1001_1 in its broadcast entry for user 1001.
        TestApp.waitUntil(() -> "1001_1".equals(app.server.broadcast(1001)));

        player.findViewById(R.id.text).performClick();
        Intent lyrics = shadowOf(player).getNextStartedActivity();
        assertEquals(LyricsActivity.class.getName(), lyrics.getComponent().getClassName());
        // The lyrics intent carries the playing audio's lyrics id, 9001.
        assertEquals(9001, lyrics.getIntExtra("id", 0));

        // Shuffled, next plays another track; with shuffle off again, next follows the list from it.
        player.findViewById(R.id.random).performClick();
        MediaController.getInstance().next();
        TestApp.idle();
        String shuffledNext = active();
        player.findViewById(R.id.random).performClick();
        MediaController.getInstance().next();
        TestApp.idle();
        // Finds the shuffled track's index in the original order. The track after it must play
        // next; with the modulo, a track at the last index is followed by index 0.
        int at = 0;
        while (!before.get(at).itemId.equals(shuffledNext)) at++;
        assertEquals(before.get((at + 1) % before.size()).itemId, active());
    }

    @Test
    public void lyricsScreenShowsTheText() {
        LyricsActivity lyrics = Robolectric.buildActivity(LyricsActivity.class, new Intent()
                .putExtra("id", 9001).putExtra("title", "Тихий Маяк - Ночной перрон")).setup().get();
        assertEquals("Тихий Маяк - Ночной перрон", ((Toolbar) lyrics.findViewById(R.id.toolbar)).getTitle());
        TextView text = lyrics.findViewById(R.id.lyrics);
        // The lyrics arrive after the screen is built, so the test waits for non-empty text.
        TestApp.waitUntil(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Поезд ушёл, а я остался\n"));
    }
}
