package vlad.app.files;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vlad.app.files.API.VK;
import vlad.app.files.Adapters.AudioAdapter;
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TestApp app;

    @Before
    public void setUp() throws Exception {
        app = new TestApp(TestApp.PLUGIN);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void signInThroughVKActivityListsMyMusic() throws Exception {
        app.start();
        app.login();
        assertTrue(VK.getInstance().checkLogin());
        assertEquals(app.server.userId(), VK.getInstance().userId);
        RecyclerView list = app.list();
        java.util.ArrayList items = ((AudioAdapter) list.getAdapter()).getItems();
        assertEquals(-1, ((AlbumModel) items.get(0)).id);
        assertEquals(-2, ((AlbumModel) items.get(3)).id);
        assertTrue(items.get(4) instanceof AudioModel);
        assertEquals("26 audios, the hidden artist left out", 4 + 25, items.size());
    }
}
