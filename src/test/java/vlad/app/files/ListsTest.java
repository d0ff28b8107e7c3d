package vlad.app.files;

import static org.junit.Assert.*;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.API.VK;
import vlad.app.files.Fragments.AlbumPage;
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Models.PageModel;

/** The main screen's tabs and the album pages, logged in, with the plugin app installed. */
public class ListsTest extends LoggedInCase {

    private static String title(Object item) {
        return item instanceof AudioModel ? ((AudioModel) item).title : ((AlbumModel) item).title;
    }

    /** A page that fails, here for a revoked sign-in, stops the spinner and asks to log in. */
    private void failingPageStopsTheSpinner() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.visible(R.id.swipe);
        VK.getInstance().setVKAccount(1001, "revoked");
        TestApp.scroll(app.list());
        TestApp.waitUntil(() -> app.visible(R.id.login_vk) != null);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void myMusicPagesOnScrollAndRefreshes() throws Exception {
        RecyclerView list = app.list();
        assertEquals(29, list.getAdapter().getItemCount());
        TestApp.scroll(list);
        TestApp.waitUntil(() -> list.getAdapter().getItemCount() == 29 + 26);
        TestApp.scroll(list);
        // Offsets count the rows shown, so the hidden audio makes each next page start one early.
        TestApp.waitUntil(() -> list.getAdapter().getItemCount() == 29 + 26 + 9);
        assertEquals("Вечерний экспресс", title(app.items().get(63)));

        app.refresh();
        TestApp.waitUntil(() -> app.list().getAdapter().getItemCount() == 29);

        failingPageStopsTheSpinner();
    }

    @Test
    public void albumPagesListWallAlbumsAndPopular() {
        app.tap(0);
        assertEquals("Музыка со стены", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
        assertEquals("Travel Light", title(app.items().get(0)));

        app.activity.onBackPressed();
        TestApp.idle();
        app.tap(3);
        assertEquals("Все альбомы", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
        assertEquals(4, app.items().size());
        app.tap(2);
        assertEquals("Вечер", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
        assertEquals(7 - 0, app.items().size());

        app.activity.onBackPressed();
        app.activity.onBackPressed();
        TestApp.idle();
        app.menu(R.id.popular);
        assertTrue(app.page() instanceof AlbumPage);
        assertEquals("Популярная", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
        assertEquals(26, app.items().size());

        failingPageStopsTheSpinner();
    }

    @Test
    public void downloadsTabListsSavedTracksWithTotalSizeAfterResume() {
        app.download(4);
        app.tab(1);
        assertEquals("Загрузки (19.5 KB)", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
        // The tab loads again when the screen comes back, e.g. from the player screen.
        app.controller.pause().resume();
        assertEquals("1001_1", ((AudioModel) app.items().get(0)).itemId);
        assertEquals(1, app.items().size());
        assertNull(app.visible(R.id.progressBar));
    }

    @Test
    public void feedTabListsAudiosOfPostsAndRepostsAndSavesTheirOwners() {
        app.tab(2);
        ArrayList items = app.items();
        assertEquals("1001_9", ((AudioModel) items.get(0)).itemId);
        assertEquals("1005_131", ((AudioModel) items.get(1)).itemId);
        // Марина's post 2 is a repost of a group's post.
        assertEquals("-33803304_231", ((AudioModel) items.get(3)).itemId);

        // The post owners sent with the feed are stored and name them on later screens.
        TestApp.waitUntil(() -> SQLDatabase.getPages().containsKey(1002));
        assertEquals("Марина Лебедева", ApplicationLoader.getPage(1002).name);
        app.activity.addFragment(vlad.app.files.Fragments.OwnerMusic.newInstance(-40868077));
        TestApp.idle();
        assertEquals("Новая музыка каждый день", ((Toolbar) app.visible(R.id.toolbar)).getTitle());
    }

    @Test
    public void recommendationsTabListsOthersAudios() {
        app.tab(3);
        ArrayList items = app.items();
        for (Object item : items) assertNotEquals(1001, ((AudioModel) item).owner_id);
        // Artists of the user's own list come first.
        assertEquals("Lumen Drift", ((AudioModel) items.get(0)).artist);
    }

    @Test
    public void feedWithoutAudioFallsBackToTheGroupWall() throws Exception {
        app.stop();
        // The same user without friends and groups has an empty news feed.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/vkapi/sample-data.json")), "UTF-8"));
        data.getJSONArray("users").getJSONObject(0).put("friends", new JSONArray()).put("groups", new JSONArray());
        Path lonely = Files.createTempFile("data", ".json");
        Files.write(lonely, data.toString().getBytes("UTF-8"));
        app = new TestApp(lonely, TestApp.PLUGIN);
        app.loggedIn();
        app.tab(2);
        assertEquals("1001_9", ((AudioModel) app.items().get(0)).itemId);
        assertEquals("-34384434_207", ((AudioModel) app.items().get(1)).itemId);
    }
}
