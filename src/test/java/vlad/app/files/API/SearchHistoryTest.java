/*
 * Checks the stored search history through SQLDatabase: newest first, a repeated query moved to
 * the front rather than duplicated, and emptied by clear.
 */
package vlad.app.files.API;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vlad.app.files.TestApp;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
    /**
     * Polls until the stored list matches, so each step reads the history only after the write
     * shows up.
     */
    private static void expect(List<String> history) {
        TestApp.waitUntil(() -> history.equals(SQLDatabase.getSearchHistory()));
    }

    @Test
    public void newestFirstUniqueAndCleared() {
        SQLDatabase.addSearchHistory("rock");
        expect(Arrays.asList("rock"));
        SQLDatabase.addSearchHistory("jazz");
        expect(Arrays.asList("jazz", "rock"));
        // Adding "rock" again moves it back to the front, and the list stays two long.
        SQLDatabase.addSearchHistory("rock");
        expect(Arrays.asList("rock", "jazz"));
        SQLDatabase.clearSearchHistory();
        expect(Collections.emptyList());
    }
}
