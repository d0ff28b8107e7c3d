/*
 * Checks the order in which ParsePost hands audio objects to its callback, and what happens when
 * the audio field has the wrong shape.
 */
package vlad.app.files;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ParsePostTest {
    private final List<Integer> ids = new ArrayList<>();

    private void parse(String post) throws JSONException {
        new ParsePost(new JSONObject(post), audio -> ids.add(audio.optInt("id")));
    }

    @Test
    public void repostsFirstThenAttachmentsThenAudioItems() throws JSONException {
        // copy_history is walked first and depth-first, then attachments, then audio.items.
        // Non-object entries, such as the string and the bare 7, and non-audio attachments, such
        // as the photo, are skipped. The result is ids 1 to 6.
        parse("{\"audio\":{\"items\":[{\"id\":6},7]},"
                + "\"attachments\":[\"text\",{\"photo\":{\"id\":9}},{\"audio\":{\"id\":5}}],"
                + "\"copy_history\":[{\"attachments\":[{\"audio\":{\"id\":2}}],"
                + "\"copy_history\":[{\"audio\":{\"items\":[{\"id\":1}]}}]},"
                + "{\"attachments\":[{\"audio\":{\"id\":3}}],\"audio\":{\"items\":[{\"id\":4}]}}]}");
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), ids);
    }

    @Test
    public void malformedAudioThrowsAfterEarlierAudios() {
        try {
            // Here audio is an array rather than an object with items, so parsing throws.
            // Attachment audio 1 has already reached the callback by then.
            parse("{\"attachments\":[{\"audio\":{\"id\":1}}],\"audio\":[{\"id\":2}]}");
            fail("no JSONException");
        } catch (JSONException expected) {
            assertEquals(Arrays.asList(1), ids);
        }
    }
}
