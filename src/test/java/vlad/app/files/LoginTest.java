/*
 * Runs the sign-in flow from a fresh start with the plugin app installed. setUp builds a new
 * TestApp and tearDown stops it, so no login state carries over between tests. One test signs in
 * through the app's own path, then checks the account and the first list. The other installs a
 * second app and checks that the login button hands off to it through an intent. It then has the
 * web sign-in page report a refusal.
 */
package vlad.app.files;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // The list opens with album rows. Positions 0 and 3 hold AlbumModel entries with ids -1
        // and -2, and position 4 is the first AudioModel.
        assertEquals(-1, ((AlbumModel) items.get(0)).id);
        assertEquals(-2, ((AlbumModel) items.get(3)).id);
        assertTrue(items.get(4) instanceof AudioModel);
        assertEquals("26 audios, the hidden artist left out", 4 + 25, items.size());
    }

    @Test
    public void withVkAppLoginAsksItAndBrowserErrorCancels() throws Exception {
        TestApp.install(TestApp.VK_APP);
        app.start();
        // The login button appears only after the start screen settles, so the test waits for it
        // before clicking.
        TestApp.waitUntil(() -> app.visible(R.id.login_vk) != null);
        app.visible(R.id.login_vk).performClick();
        // The click starts an activity for a result. Its intent carries the SDK auth action and
        // the client id, which reads back as 1234567.
        Intent sdk = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.vkontakte.android.action.SDK_AUTH", sdk.getAction());
        assertEquals(1234567, sdk.getIntExtra("client_id", 0));

        // The second button opens the sign-in page; a refused sign-in returns no account.
        app.visible(R.id.other_page).performClick();
        Intent page = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Robolectric records started activities but never launches them, so the sign-in activity
        // is built by hand from the recorded intent.
        VKActivity vk = Robolectric.buildActivity(VKActivity.class, page).setup().get();
        WebView web = (WebView) ((ViewGroup) vk.findViewById(android.R.id.content)).getChildAt(0);
        // The redirect's fragment carries error=access_denied, so the activity must set
        // RESULT_CANCELED and finish.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, app.server.authUrl() + "blank.html#error=access_denied");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vk).getResultCode());
        assertTrue(vk.isFinishing());
    }
}
