/*
 * Drives the search screen through the inherited app helper: each test opens search from the
 * toolbar menu, submits a query and waits for audio results. One test checks that scrolling loads
 * a second page, that the query is saved to search history, and that tapping the history entry
 * runs it again. The other applies the filter dialog and expects fewer rows.
 */
package vlad.app.files;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.Adapters.AudioAdapter;
import vlad.app.files.Adapters.SearchHistoryAdapter;
import vlad.app.files.Models.AudioModel;

public class SearchTest extends LoggedInCase {

    @Before
    public void open() throws Exception {
        app.menu(R.id.search);
    }

    /**
     * Submitting with true starts the search at once; until results arrive the list can still hold
     * the history adapter, so the wait is on the adapter type, not on a row count.
     */
    private void search(String q) {
        ((SearchView) app.visible(R.id.search_view)).setQuery(q, true);
        TestApp.waitUntil(() -> app.list().getAdapter() instanceof AudioAdapter);
    }

    @Test
    public void searchListsPagesAndSearchesAgainFromHistory() {
        search("а");
        RecyclerView list = app.list();
        assertEquals(25, list.getAdapter().getItemCount());
        TestApp.scroll(list);
        // The next page loads on a background thread, so the count is polled: 25 rows grow to 43.
        TestApp.waitUntil(() -> list.getAdapter().getItemCount() == 43);
        // History is written asynchronously as well, so it is polled instead of asserted.
        TestApp.waitUntil(() -> SQLDatabase.getSearchHistory().contains("а"));

        app.activity.onBackPressed();
        app.menu(R.id.search);
        TestApp.waitUntil(() -> app.list().getAdapter() instanceof SearchHistoryAdapter);
        assertEquals("а", ((SearchHistoryAdapter) app.list().getAdapter()).getText(0));
        app.tap(0);
        TestApp.waitUntil(() -> app.list().getAdapter() instanceof AudioAdapter);
        // Repeating the query from history starts again at the first page, so 25 rows, not 43.
        assertEquals(25, app.items().size());
    }

    @Test
    public void filtersNarrowTheSearchToPerformers() {
        search("paper");
        assertEquals(2, app.items().size());
        app.menu(R.id.filtres);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.my).performClick();
        // The option with id my is only ticked; the positive button applies it and reruns the
        // search.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> app.items().size() == 1);
        assertEquals("Alice Paperhouse", ((AudioModel) app.items().get(0)).artist);
    }
}
