/*
 * Starts the app from the launcher intent against a fresh TestApp per test. The tests cover three
 * cases: the first screen for a new user with no plugin installed, errors from a token the server
 * rejects, and the reload of saved downloads and pages into ApplicationLoader's caches when
 * onCreate runs. tearDown stops the player and the server after every test.
 */
package vlad.app.files;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.Models.AudioModel;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private TestApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void launcherShowsMainScreenLoginAndPluginDialog() throws Exception {
        app = new TestApp();
        app.start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationLoader);
        assertEquals("Моя музыка", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
        assertEquals(4, ((TabLayout) app.visible(R.id.tabs)).getTabCount());
        assertEquals(View.GONE, app.activity.findViewById(R.id.player).getVisibility());
        // The lists load on the app's threads, so the login button is polled for rather than
        // expected right after start.
        TestApp.waitUntil(() -> app.visible(R.id.login_vk) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title view uses the appcompat alertTitle id, not an id from the app's own
        // layouts.
        assertEquals("Нужен плагин", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
    }

    @Test
    public void vkErrorsShowLoginButtonForCode5AndTheirTextElsewhere() throws Exception {
        app = new TestApp(TestApp.PLUGIN);
        // A token the server does not know, e.g. one that has expired.
        TestApp.context().getSharedPreferences("vk", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "expired").putInt("userId", 1001).commit();
        // Start happens after the preferences are written, so the app reads the rejected token as
        // a signed-in user 1001.
        app.start();
        TestApp.waitUntil(() -> app.visible(R.id.login_vk) != null);
        // Here the error shows the login button and no message view.
        assertNull(app.visible(R.id.msg));

        // Lyrics are requested for id 9001, and the error text replaces them in the lyrics view.
        LyricsActivity lyrics = org.robolectric.Robolectric.buildActivity(LyricsActivity.class,
                new android.content.Intent().putExtra("id", 9001)).setup().get();
        // The text is filled asynchronously; an empty view means the answer has not arrived yet.
        TestApp.waitUntil(() -> ((TextView) lyrics.findViewById(R.id.lyrics)).getText().length() > 0);
        assertEquals(TestApp.context().getString(R.string.error5), ((TextView) lyrics.findViewById(R.id.lyrics)).getText().toString());
    }

    @Test
    public void startLoadsSavedDownloadsAndPages() throws Exception {
        app = new TestApp();
        SQLDatabase.addAudioSD(AudioModel.parse(new JSONObject(
                "{id:3,owner_id:1001,duration:174,title:\"Кольцевая\",artist:\"Пятый Трамвай\",url:\"/sd/3\"}")));
        SQLDatabase.addPages(new JSONArray("[{id:1003,first_name:\"Игорь\",last_name:\"Ветров\"}]"));
        // Both writes go through SQLDatabase's own threads, so they must finish before onCreate
        // reads them back.
        TestApp.settle(SQLDatabase.class);
        ((ApplicationLoader) RuntimeEnvironment.getApplication()).onCreate();
        TestApp.settle(ApplicationLoader.class);
        // The cache key joins owner_id and id: owner 1001 and track 3 give 1001_3.
        assertTrue(ApplicationLoader.isCache("1001_3"));
        assertEquals("/sd/3", ApplicationLoader.getAudio("1001_3").uri);
        // The page's name joins first_name and last_name with one space.
        assertEquals("Игорь Ветров", ApplicationLoader.getPage(1003).name);
    }
}
