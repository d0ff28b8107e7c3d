/*
 * Builds a track from a JSON object and drops any track whose title or artist HideArtists matches.
 * It then picks either a locally cached file or the remote url as the track's uri. The key
 * owner_id_id links the track to the cache held by ApplicationLoader, and getFileName and toString
 * turn a track back into a file name or JSON.
 */
package vlad.app.files.Models;

import org.json.JSONException;
import org.json.JSONObject;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.Help.HideArtists;

public class AudioModel
{

    public int id, owner_id, duration;
    public String title, artist, itemId;
    public String uri;
    public int lyrics_id = 0;
    public boolean cache;
    public long size;


    /**
     * Returns null for hidden tracks, so callers must check the result. A missing id, owner_id,
     * duration, title or artist throws JSONException.
     */
    public static AudioModel parse(JSONObject json) throws JSONException
    {
        AudioModel m = new AudioModel();
        m.id = json.getInt("id");
        m.owner_id = json.getInt("owner_id");
        m.duration = json.getInt("duration");
        m.title = json.getString("title");
        m.artist = json.getString("artist");

        // Hidden artists or titles are skipped entirely
        if(HideArtists.isCheck(m.title) || HideArtists.isCheck(m.artist))
        {
            return null;
        }
        m.lyrics_id = 0;
        if(json.has("lyrics_id"))
            m.lyrics_id = json.getInt("lyrics_id");

        // For example, owner 5 and id 12 give the key 5_12.
        m.itemId = m.owner_id + "_" + m.id;
        m.cache = ApplicationLoader.isCache(m.itemId);
        if(m.cache)
        {
            // Prefer the locally cached copy when it exists
            AudioModel cached = ApplicationLoader.getAudio(m.itemId);
            if(cached != null)
            {
                m.uri = cached.uri;
                m.size = cached.size;
                return m;
            }
        }
        // Reached when the track isn't marked cached or the cache lookup gave null. The url key is
        // required here.
        m.uri = json.getString("url");
        m.size = 0;
        return m;
    }

    public String getFileName()
    {
        // With warnm set, the name is only the key's hash as text, with no artist, title or
        // extension.
        return ApplicationLoader.warnm ? String.valueOf(itemId.hashCode()) : artist + " - " + title + ".mp3";
    }

    @Override
    public String toString()
    {
        JSONObject jf = new JSONObject();
        try
        {
            jf.put("id", id);
            jf.put("owner_id", owner_id);
            jf.put("duration", duration);
            jf.put("title", title);
            jf.put("artist", artist);
            jf.put("url", uri);
            // Written only when non-zero, which matches parse leaving it 0 when the key is absent.
            if(lyrics_id != 0)
                jf.put("lyrics_id", lyrics_id);
        }
        catch(JSONException ignored)
        {

        }
        return jf.toString();
    }

}
