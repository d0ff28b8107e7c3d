/*
 * Checks the settings screen opened from the main toolbar menu. Robolectric only records the
 * started intent, so open() builds SettingActivity from it by hand, and info() reads the
 * right-hand text of a row. One test clears search history and logs out from the two rows shown
 * here. The other sets warnm to false, which gives five rows, and checks the folder picker result
 * and the text that rows 2 and 3 show after a click.
 */
package vlad.app.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.API.VK;

public class SettingsTest extends LoggedInCase {
    private SettingActivity settings;
    private RecyclerView list;

    private void open() {
        app.menu(R.id.settings);
        // setup() runs the whole create, start and resume sequence, so the list is filled before
        // findViewById.
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(app.activity).getNextStartedActivity()).setup().get();
        list = settings.findViewById(R.id.list);
    }

    private String info(int position) {
        return ((TextView) TestApp.row(list, position).findViewById(R.id.info)).getText().toString();
    }

    @Test
    public void clearsSearchHistoryAndLogsOut() {
        SQLDatabase.addSearchHistory("маяк");
        // History is written on another thread; without this wait the settings screen could open
        // before the row exists.
        TestApp.waitUntil(() -> SQLDatabase.getSearchHistory().size() == 1);
        open();
        assertEquals(2, list.getAdapter().getItemCount());
        TestApp.row(list, 0).performClick();
        TestApp.waitUntil(() -> SQLDatabase.getSearchHistory().isEmpty());
        TestApp.row(list, 1).performClick();
        // Logout is checked right after the click, while clearing history is polled, so logout is
        // expected to finish synchronously.
        assertFalse(VK.getInstance().checkLogin());
        assertEquals("Вы вышли с аккаунта", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWarnmPicksFolderDownloaderAndPlayer() {
        // This is set before open(), because the row count is decided when the settings screen is
        // built.
        ApplicationLoader.warnm = false;
        open();
        assertEquals(5, list.getAdapter().getItemCount());

        // The folder must exist under external storage, or the picker has no Music entry to find.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        TestApp.row(list, 0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(33, request.requestCode);
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, request.intent).setup().get();
        // The picker's content is a LinearLayout whose first child is the confirm button and whose
        // second child is the folder list.
        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView folders = (ListView) content.getChildAt(1);
        int index = 0;
        while (!"Music".equals(folders.getAdapter().getItem(index))) index++;
        shadowOf(folders).performItemClick(index);
        ((Button) content.getChildAt(0)).performClick();
        assertEquals(music.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));
        // Robolectric does not pass the picker's result back on its own, so the same request
        // intent and result are handed to settings.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(music.getAbsolutePath(), AppSettings.getFolder());
        assertEquals(music.getAbsolutePath(), info(0));

        TestApp.row(list, 2).performClick();
        assertEquals("Системный", info(2));
        TestApp.row(list, 3).performClick();
        assertEquals("Другой плеер", info(3));
    }
}
