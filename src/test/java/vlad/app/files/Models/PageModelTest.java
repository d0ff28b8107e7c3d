/*
 * Checks PageModel built from user and group JSON: the name, the domain, the status text, and the
 * stored form. toString must give that stored form, and it must parse back into the same fields. A
 * group's id is negated, so 20 becomes -20, while a user keeps its positive id and gets the domain
 * "id" plus that id.
 */
package vlad.app.files.Models;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import vlad.app.files.Help.AndroidUtilities;

public class PageModelTest {
    private static PageModel page(String json) throws Exception {
        return new PageModel(new JSONObject(json));
    }

    @Test
    public void userTextIsOnlineLastSeenOrOffline() throws Exception {
        PageModel user = page("{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"online\":1}");
        assertEquals("Ann Lee", user.name);
        assertEquals("id7", user.domain);
        assertEquals("Online", user.text);

        // A last-seen time three days back. The expected text comes from
        // AndroidUtilities.last_date with sex 2, and the prefix check pins the wording for that
        // sex.
        int seen = (int) (System.currentTimeMillis() / 1000) - 3 * 86400;
        user = page("{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"online\":0,\"sex\":2,"
                + "\"last_seen\":{\"time\":" + seen + "}}");
        assertEquals(AndroidUtilities.last_date(2, seen), user.text);
        assertTrue(user.text, user.text.startsWith("был в сети "));

        // With neither online nor last_seen, the text falls back to Offline.
        assertEquals("Offline", page("{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}").text);
    }

    @Test
    public void groupIdIsNegativeAndTextCountsMembers() throws Exception {
        PageModel group = page("{\"id\":20,\"name\":\"Band\",\"screen_name\":\"band\",\"members_count\":5}");
        assertEquals(-20, group.id);
        assertEquals("band", group.domain);
        assertEquals("5 учасников", group.text);
        // The member word changes with the count: 1, 3 and 5 each take a different ending. With no
        // members_count, the text is just the group word.
        assertEquals("1 учасник", page("{\"id\":20,\"name\":\"B\",\"screen_name\":\"b\",\"members_count\":1}").text);
        assertEquals("3 учасника", page("{\"id\":20,\"name\":\"B\",\"screen_name\":\"b\",\"members_count\":3}").text);
        assertEquals("Группа", page("{\"id\":20,\"name\":\"B\",\"screen_name\":\"b\"}").text);
    }

    @Test
    public void storedFormParsesBack() throws Exception {
        PageModel user = page("{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"sex\":2,\"verified\":1,"
                + "\"domain\":\"ann\",\"photo_50\":\"p50\",\"photo_100\":\"p100\",\"photo_200\":\"p200\"}");
        // The stored form is marked by an sql key. Parsing it back restores the fields but not
        // online status, so the text reads Offline.
        assertTrue(new JSONObject(user.toString()).has("sql"));
        PageModel stored = page(user.toString());
        assertEquals(7, stored.id);
        assertEquals("Ann Lee", stored.name);
        assertEquals("ann", stored.domain);
        assertEquals("Offline", stored.text);
        assertEquals(2, stored.sex);
        assertTrue(stored.isVerified);
        assertEquals("p50 p100 p200", stored.photo50 + " " + stored.photo100 + " " + stored.photo200);
    }
}
