/*
 * Runs downloads from a logged-in list screen and checks them end to end: the file on disk, the
 * saved SQLDatabase row, the redrawn row, the system download manager path, the notification for a
 * failed download, and the long-press audio menu. The last covers playing, lyrics and deleting a
 * saved track.
 */
package vlad.app.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Player.DownloadService;
import vlad.app.files.Player.MediaController;

/** Downloads from a row's button and the audio menu of a long press. */
public class DownloadTest extends LoggedInCase {

    /**
     * Looks a track up among the saved rows by itemId, or returns null when it is not saved.
     */
    private static AudioModel saved(String itemId) {
        for (AudioModel audio : SQLDatabase.getAudiosSD()) if (audio.itemId.equals(itemId)) return audio;
        return null;
    }

    /** Long-presses the row and picks this item of the audio menu. */
    private void menu(int position, int item) {
        // The long press opens an AlertDialog list, and the item index picks its entry.
        TestApp.row(app.list(), position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        // Lets the main-thread work posted by the choice run before the test checks anything.
        TestApp.idle();
    }

    @Test
    public void rowButtonSavesTheFileAndShowsItCachedWithSizeAndBitrate() throws Exception {
        app.download(4);
        File file = new File(AppSettings.getFolder(), ((AudioModel) app.items().get(4)).getFileName());
        // The served file is 20000 bytes, and the saved row records that size and the file's
        // absolute path as its uri.
        assertEquals(20000, file.length());
        AudioModel row = saved("1001_1");
        assertEquals(20000, row.size);
        assertEquals(file.getAbsolutePath(), row.uri);

        app.refresh();
        View shown = TestApp.row(app.list(), 4);
        // 20000 / 1024 is 19.53, shown with one decimal as "19.5 KB".
        assertEquals("19.5 KB", ((TextView) shown.findViewById(R.id.size)).getText());
        assertEquals("1 kbps", ((TextView) shown.findViewById(R.id.bitrate)).getText());
        // A track already saved hides its download button.
        assertEquals(View.GONE, shown.findViewById(R.id.download).getVisibility());

        // With the system downloader chosen, the track goes to Android's download manager.
        AppSettings.setSystemDownloader();
        TestApp.row(app.list(), 5).findViewById(R.id.download).performClick();
        DownloadManager manager = (DownloadManager) TestApp.context().getSystemService(Context.DOWNLOAD_SERVICE);
        // The track is queued as a single request, and its row is saved in the background.
        assertEquals(1, shadowOf(manager).getRequestCount());
        TestApp.waitUntil(() -> saved("1001_2") != null);
        // An address that the download manager refuses is handed to it again over http.
        AudioModel ftp = (AudioModel) app.items().get(6);
        ftp.uri = ftp.uri.replace("http:", "ftp:");
        DownloadService.systemDownloader(ftp);
        // The second request handed to the manager carries the http address.
        assertEquals("http", shadowOf(shadowOf(manager).getRequest(1)).getUri().getScheme());
    }

    @Test
    public void failedDownloadIsReportedAndTheQueueGoesOn() {
        ApplicationLoader.warnm = false;
        // 1001_12's file is gone from the server.
        TestApp.row(app.list(), 14).findViewById(R.id.download).performClick();
        TestApp.row(app.list(), 15).findViewById(R.id.download).performClick();
        // Waiting for 1001_13 shows the queue moved past the failed 1001_12.
        TestApp.waitUntil(() -> ApplicationLoader.isCache("1001_13"));
        assertFalse(MediaController.getInstance().checkDownload("1001_12"));
        NotificationManager notifications = (NotificationManager) TestApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // A track's download notification uses its itemId's hashCode as the notification id.
        String text = shadowOf(notifications).getNotification("1001_12".hashCode()).extras.getString("android.text");
        assertTrue(text, text.startsWith("Ошибка загрузки"));
    }

    @Test
    public void audioMenuListensOpensLyricsAndDeletesADownload() throws Exception {
        // Entry 1 plays the track, and entry 3 opens lyrics with the track's lyrics id, 9001.
        menu(4, 1);
        assertEquals("1001_1", MediaController.getInstance().getActiveAudio().itemId);
        menu(4, 3);
        Intent lyrics = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(9001, lyrics.getIntExtra("id", 0));

        app.download(4);
        // Saved once more under the same id, the track still counts once.
        ApplicationLoader.addAudio(AudioModel.parse(new JSONObject(ApplicationLoader.getAudio("1001_1").toString())));
        File file = new File(saved("1001_1").uri);
        app.tab(1);
        app.controller.pause().resume();
        // On tab 1, entry 0 deletes the download: the file, the cached audio and the database row.
        menu(0, 0);
        assertFalse(file.exists());
        assertNull(ApplicationLoader.getAudio("1001_1"));
        assertFalse(ApplicationLoader.isCache("1001_1"));
        TestApp.waitUntil(() -> saved("1001_1") == null);
        app.controller.pause().resume();
        // With the last download gone, the empty-list message appears.
        TestApp.waitUntil(() -> app.visible(R.id.msg) != null);
        app.tab(0);
        app.tab(1);
        // Switching tabs away and back keeps the "Загрузки" title on the downloads tab.
        assertEquals("Загрузки", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
    }
}
