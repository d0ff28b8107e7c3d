/*
 * Checks the swipe-back gesture on the page opened from the popular menu item. drag() sends a down
 * event at the left edge, three moves and an up event straight into the SwipeBackLayout. A drag to
 * a third of the width leaves the page in place with the view behind it partly faded, and a drag
 * to 80% closes it back to the main fragment.
 */
package vlad.app.files;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;

import vlad.app.files.Fragments.AlbumPage;
import vlad.app.files.Fragments.MainFragment;
import vlad.app.files.Help.SwipeBackLayout;

public class SwipeBackTest extends LoggedInCase {

    @Before
    public void open() throws Exception {
        app.menu(R.id.popular);
        app.list();
    }

    /** Drags a finger from the left edge to x and lifts it. */
    private void drag(SwipeBackLayout layout, float x) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at x 1 so it begins on the edge, and the moves in between let the layout
        // see a drag, not a jump.
        float[] path = {1, 30, x / 2, x};
        for (int i = 0; i < path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, path[i], 200, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 200, 0));
        // Idling lets the layout finish its settle or close animation before the test checks the
        // page.
        TestApp.idle();
    }

    @Test
    public void dragPastHalfClosesThePageAndShorterOneKeepsIt() {
        ViewGroup root = (ViewGroup) app.page().getView();
        // Child 1 is the swiped layout; child 0 is the view behind it, whose alpha is checked
        // next.
        SwipeBackLayout layout = (SwipeBackLayout) root.getChildAt(1);
        int width = layout.getWidth();

        drag(layout, width / 3f);
        assertTrue(app.page() instanceof AlbumPage);
        float alpha = root.getChildAt(0).getAlpha();
        // The alpha shows the view behind still partly faded after a drag that did not close the
        // page.
        assertTrue(alpha > 0.5f && alpha < 1f);

        drag(layout, width * 0.8f);
        assertTrue(app.page() instanceof MainFragment);
    }
}
