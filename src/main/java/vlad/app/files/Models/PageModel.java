/*
 * Turns a JSON object into one profile entry, either a user or a group, with a display name,
 * domain, three photo urls and a status line in text. Input carrying the sql key is the form
 * toString writes, and it is read back field by field. Otherwise first_name selects the user path
 * and name selects the group path. parsePages hands a whole array to SQLDatabase.
 */
package vlad.app.files.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.Help.AndroidUtilities;

public class PageModel
{

    public String domain;
    public int id;
    public String name;
    public String text;
    public String photo50, photo100, photo200;
    public boolean isPhoto = false;
    public boolean isVerified = false;
    public int sex = 2;

    /**
     * Placeholder page for an id whose details aren't loaded. Name and text are "..." and the
     * domain is id plus the number, so 42 gives id42.
     */
    public PageModel(int user)
    {
        id = user;
        domain = "id" + user;
        text = "...";
        name = "...";
        sex = 1;
    }


    public PageModel(JSONObject json) throws JSONException
    {
        // Entry previously serialized by toString()
        if(json.has("sql"))
        {
            // Every key in this form is required except sex, which falls back to 1.
            isVerified = (json.getInt("is_verified") == 1);
            name = json.getString("name");
            photo50 = json.getString("photo_50");
            photo100 = json.getString("photo_100");
            photo200 = json.getString("photo_200");
            id = json.getInt("id");
            domain = json.getString("domain");
            text = json.getString("text");
            sex = json.has("sex") ? json.getInt("sex") : 1;
            return;
        }

        // Applies to users and groups alike; without a verified key the page stays unverified.
        isVerified = json.has("verified") && json.getInt("verified") == 1;

        // If neither first_name nor name is present, only isVerified is set and the other fields
        // keep their defaults, such as a null name and sex 2.
        if(json.has("first_name"))
        {
            name = json.getString("first_name") + " " + json.getString("last_name");
            // Each photo size falls back to its own fixed placeholder image when its key is
            // absent.
            photo50 = json.has("photo_50") ? json.getString("photo_50") : "http://vk.com/images/camera_c.gif";
            photo100 = json.has("photo_100") ? json.getString("photo_100") : "http://vk.com/images/camera_b.gif";
            photo200 = json.has("photo_200") ? json.getString("photo_200") : "http://vk.com/images/camera_a.gif";
            id = json.getInt("id");
            domain = json.has("domain") ? json.getString("domain") : "id" + id;
            sex = json.has("sex") ? json.getInt("sex") : 1;
            // Online takes precedence over last_seen. Without either the text is Offline;
            // otherwise the last-seen time and sex go to AndroidUtilities.last_date.
            if(json.has("online") && json.getInt("online") == 1)
                text = "Online";
            else
            {
                if(json.has("last_seen"))
                    text = AndroidUtilities.last_date(sex, json.getJSONObject("last_seen").getInt("time"));
                else
                    text = "Offline";
            }


        }
        else if(json.has("name"))
        {
            photo50 = json.has("photo_50") ? json.getString("photo_50") : "http://vk.com/images/camera_c.gif";
            photo100 = json.has("photo_100") ? json.getString("photo_100") : "http://vk.com/images/camera_b.gif";
            photo200 = json.has("photo_200") ? json.getString("photo_200") : "http://vk.com/images/camera_a.gif";
            name = json.getString("name");
            id = json.getInt("id");
            // Groups are stored with negative ids
            if(id > 0)
                id = -id;
            // Required for groups, whereas a user's domain falls back to id plus the number.
            domain = json.getString("screen_name");
            // The member count is worded through declOfNum, which is given three noun forms to
            // pick from.
            if(json.has("members_count"))
                text = AndroidUtilities.declOfNum(json.getInt("members_count"), "учасник", "учасника", "учасников");
            else
                text = "Группа";
        }
    }

    @Override
    public String toString()
    {
        String res = "{}";
        try
        {
            JSONObject json = new JSONObject();
            // The marker the constructor checks to read this form back.
            json.put("sql", 1);
            json.put("is_photo", isPhoto ? 1 : 0);
            json.put("is_verified", isVerified ? 1 : 0);
            json.put("name", name);
            json.put("domain", domain);
            json.put("id", id);
            json.put("sex", sex);
            json.put("text", text);
            json.put("photo_50", photo50);
            json.put("photo_100", photo100);
            json.put("photo_200", photo200);
            res = json.toString();
        }
        catch(JSONException ignored)
        {

        }
        return res;
    }

    /**
     * Does no parsing itself; the array goes straight to SQLDatabase.addPages.
     */
    public static void parsePages(JSONArray arr) throws JSONException
    {
        SQLDatabase.addPages(arr);
    }
}
