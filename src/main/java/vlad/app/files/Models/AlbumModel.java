/*
 * Holds one album's title, owner id and id, read from a JSON object where all three keys are
 * required, and writes the same three keys back out in toString.
 */
package vlad.app.files.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumModel
{
    public String title;
    public int owner_id;
    public int id;

    public AlbumModel(JSONObject jf) throws JSONException
    {
        title = jf.getString("title");
        owner_id = jf.getInt("owner_id");
        id = jf.getInt("id");
    }

    public AlbumModel()
    {
    }

    @Override
    public String toString()
    {
        JSONObject jf = new JSONObject();
        // Returned unchanged, as an empty JSON object, if any put fails.
        String res = "{}";
        try
        {
            jf.put("title", title);
            jf.put("owner_id", owner_id);
            jf.put("id", id);
            res = jf.toString();
        }
        catch(JSONException ignored)
        {

        }
        return res;
    }
}
