/*
 * Walks the friends, groups and catalog screens from the main menu, checking toolbar titles, row
 * counts and row texts. Tapping a row must open the next screen: an owner's music for a friend,
 * and a sub-catalog and then a wall list for catalog entries. Tests get back to the menu with two
 * back presses and then TestApp.idle, so the fragment stack settles before the next menu item is
 * picked.
 */
package vlad.app.files;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import vlad.app.files.Fragments.OwnerMusic;
import vlad.app.files.Fragments.WallList;
import vlad.app.files.Models.AudioModel;

/** Friends, groups and the catalog, opened from the main menu. */
public class PagesTest extends LoggedInCase {

    /**
     * Reads a TextView of a bound row through TestApp.row, so the position must already be laid
     * out in the list.
     */
    private String text(int position, int id) {
        return ((TextView) TestApp.row(app.list(), position).findViewById(id)).getText().toString();
    }

    private CharSequence title() {
        return ((Toolbar) app.visible(R.id.toolbar)).getTitle();
    }

    @Test
    public void friendsAndGroupsOpenTheOwnersMusic() {
        app.menu(R.id.friends);
        assertEquals("Друзья", title());
        assertEquals(5, app.list().getAdapter().getItemCount());
        assertEquals("Марина Лебедева", text(0, R.id.title));
        assertEquals("Online", text(0, R.id.info));
        app.tap(0);
        assertTrue(app.page() instanceof OwnerMusic);
        assertEquals("Марина Лебедева", title());
        assertEquals("1002_101", ((AudioModel) app.items().get(0)).itemId);
        // The pager drops the list tab and builds it again; the wall tab still marks what plays.
        app.tab(2);
        app.tab(1);
        app.tap(0);
        // After the tap at position 0 on the rebuilt list tab, that row's button is visible.
        assertEquals(View.VISIBLE, TestApp.row(app.list(), 0).findViewById(R.id.button).getVisibility());

        app.activity.onBackPressed();
        app.activity.onBackPressed();
        TestApp.idle();
        app.menu(R.id.groups);
        assertEquals("Группы", title());
        assertEquals("Музыка по хэштегам", text(0, R.id.title));
        // The member count appears as plain digits with no grouping separator.
        assertEquals("184200 учасников", text(0, R.id.info));
    }

    @Test
    public void catalogOpensSubCatalogsAndWalls() {
        app.menu(R.id.mzk);
        assertEquals("Каталог", title());
        assertEquals(10, app.list().getAdapter().getItemCount());
        app.tap(3);
        assertEquals("Жанры", title());
        assertEquals(6, app.list().getAdapter().getItemCount());
        app.tap(0);
        // The first genre opens a WallList whose subtitle is the hashtag being listed.
        assertTrue(app.page() instanceof WallList);
        assertEquals("#russian", ((Toolbar) app.visible(R.id.toolbar)).getSubtitle());
        assertEquals("1001_15", ((AudioModel) app.items().get(0)).itemId);

        app.activity.onBackPressed();
        app.activity.onBackPressed();
        TestApp.idle();
        app.tap(0);
        assertEquals("Новая Музыка", title());
        // The first two wall items come from two different groups, in this order.
        assertEquals("-34384434_205", ((AudioModel) app.items().get(0)).itemId);
        assertEquals("-40868077_221", ((AudioModel) app.items().get(1)).itemId);
    }
}
