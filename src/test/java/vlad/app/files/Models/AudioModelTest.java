/*
 * Checks how AudioModel.parse turns an audio JSON object into a model. It covers the item id built
 * from owner and id, optional lyrics, the round trip through toString, and the null result for a
 * hidden artist or title. It also covers the switch to a local copy once one is registered with
 * ApplicationLoader, and the file name picked by the warnm flag. tearDown sets warnm back to true
 * because one test leaves it false.
 */
package vlad.app.files.Models;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.TestApp;

@RunWith(RobolectricTestRunner.class)
public class AudioModelTest {
    /**
     * Builds a fixed audio with id 12 and owner -5, so itemId is always -5_12. extra goes in
     * before the closing brace, so it must start with a comma or be empty.
     */
    private static AudioModel parse(String extra) throws Exception {
        return AudioModel.parse(new JSONObject("{\"id\":12,\"owner_id\":-5,\"duration\":200,\"title\":\"Song\","
                + "\"artist\":\"Band\"" + extra + "}"));
    }

    @After
    public void tearDown() {
        ApplicationLoader.warnm = true;
    }

    @Test
    public void parsesAndSavesWithOptionalLyrics() throws Exception {
        AudioModel audio = parse(",\"url\":\"http://127.0.0.1/a.mp3\"");
        assertEquals("-5_12", audio.itemId);
        assertEquals(0, audio.lyrics_id);
        assertEquals("http://127.0.0.1/a.mp3", audio.uri);
        assertFalse(audio.cache);
        assertFalse(audio.toString().contains("lyrics_id"));
        // Parsing toString's output again must give the same text, so the stored form keeps every
        // field that parse reads.
        AudioModel saved = AudioModel.parse(new JSONObject(audio.toString()));
        assertEquals(audio.toString(), saved.toString());
        assertEquals("-5_12", saved.itemId);

        audio = parse(",\"lyrics_id\":77,\"url\":\"u\"");
        assertEquals(77, audio.lyrics_id);
        assertEquals(77, AudioModel.parse(new JSONObject(audio.toString())).lyrics_id);
    }

    @Test
    public void hiddenArtistOrTitleGivesNull() throws Exception {
        assertNull(AudioModel.parse(new JSONObject("{\"id\":1,\"owner_id\":2,\"duration\":3,\"title\":\"Song\","
                + "\"artist\":\"Banned Band\",\"url\":\"u\"}")));
        assertNull(AudioModel.parse(new JSONObject("{\"id\":1,\"owner_id\":2,\"duration\":3,"
                + "\"title\":\"Song (banned band cover)\",\"artist\":\"Band\",\"url\":\"u\"}")));
    }

    @Test
    public void cachedCopyGivesLocalUriAndSize() throws Exception {
        TestApp.settle(ApplicationLoader.class);
        AudioModel cached = parse(",\"url\":\"/data/files/local.mp3\"");
        cached.size = 4096;
        // After an audio with id -5_12 is registered, later parses of that id take its uri and
        // size and set cache, whatever url they carry. The last assert shows this holds even with
        // no url at all.
        ApplicationLoader.addAudio(cached);

        AudioModel audio = parse(",\"url\":\"http://127.0.0.1/a.mp3\"");
        assertTrue(audio.cache);
        assertEquals("/data/files/local.mp3", audio.uri);
        assertEquals(4096, audio.size);
        assertEquals("/data/files/local.mp3", parse("").uri);
    }

    @Test
    public void fileNameIsHashedWhenPrivate() throws Exception {
        AudioModel audio = parse(",\"url\":\"u\"");
        ApplicationLoader.warnm = true;
        // With warnm true the name is the decimal String.hashCode of the item id. With it false
        // the name is "artist - title.mp3".
        assertEquals(String.valueOf("-5_12".hashCode()), audio.getFileName());
        ApplicationLoader.warnm = false;
        assertEquals("Band - Song.mp3", audio.getFileName());
    }
}
