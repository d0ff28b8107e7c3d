/*
 * Checks AppSettings' three switches, which flip on each call and are saved in the "app_settings"
 * preferences. Also checks how the download folder is chosen: a private cache folder by default, a
 * chosen folder kept across a reset, and the external cache once the choice is cleared.
 */
package vlad.app.files;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the cached folder field, so each test resolves the folder from preferences again.
        TestApp.reset(AppSettings.class, "folder", null);
    }

    @After
    public void tearDown() {
        // Tests turn warnm off, so it is restored for later tests.
        ApplicationLoader.warnm = true;
    }

    @Test
    public void switchesFlipAndPersist() {
        SharedPreferences stored = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // openIn starts true, and systemDownloader and status start false. Each setter flips its
        // value and writes it at once.
        assertTrue(AppSettings.openIn());
        AppSettings.setOpenIn();
        assertFalse(AppSettings.openIn());
        assertFalse(stored.getBoolean("openIn", true));
        AppSettings.setOpenIn();
        assertTrue(AppSettings.openIn());

        assertFalse(AppSettings.systemDownloader());
        AppSettings.setSystemDownloader();
        assertTrue(AppSettings.systemDownloader());
        assertTrue(stored.getBoolean("systemDownloader", false));

        assertFalse(AppSettings.isStatus());
        // setBroadcast is the setter that flips the "status" key.
        AppSettings.setBroadcast();
        assertTrue(AppSettings.isStatus());
        assertTrue(stored.getBoolean("status", false));
    }

    @Test
    public void folderIsPrivateOrChosenOrExternalCache() throws Exception {
        File files = new File(context.getCacheDir(), "files");
        // The default is "files" under the internal cache, and reading it creates the folder.
        assertEquals(files.getAbsolutePath(), AppSettings.getFolder());
        assertTrue(files.isDirectory());

        ApplicationLoader.warnm = false;
        File chosen = new File(context.getFilesDir(), "music");
        AppSettings.setFolder(chosen.getPath());
        assertEquals(chosen.getPath(), AppSettings.getFolder());
        // After the cache field is reset, the chosen path is still returned, so it was read back
        // from preferences, and the folder now exists.
        TestApp.reset(AppSettings.class, "folder", null);
        assertEquals(chosen.getPath(), AppSettings.getFolder());
        assertTrue(chosen.isDirectory());

        // A null choice falls back to the external cache directory.
        AppSettings.setFolder(null);
        assertEquals(context.getExternalCacheDir().getPath(), AppSettings.getFolder());
    }
}
