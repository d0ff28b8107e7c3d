package vlad.app.files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that begin logged in, with the plugin app installed. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggedInCase {
    protected TestApp app;

    @Before
    public void logIn() throws Exception {
        app = new TestApp(TestApp.PLUGIN);
        app.loggedIn();
    }

    @After
    public void stop() {
        ApplicationLoader.warnm = true;
        app.stop();
    }
}
