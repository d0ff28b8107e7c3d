/*
 * Shows the audio attached to posts on one VK wall as an AppPage, using "wall.get", or
 * "wall.search" for a hashtag query. newInstance packs the title, owner and optional hashtag into
 * arguments, and onPage unpacks them into the fields that the loader and adapter use. ParsePost
 * reports each audio item in a post, and those items become AudioModel rows. The "wall" plus
 * owner_id tag links the adapter to the music listener removed on destroy.
 */
package vlad.app.files.Fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vlad.app.files.API.Params;
import vlad.app.files.API.VK;
import vlad.app.files.API.VKException;
import vlad.app.files.API.VKLoader;
import vlad.app.files.Adapters.AudioAdapter;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.ParsePost;
import vlad.app.files.Player.MediaController;

public class WallList extends AppPage
{
    private int owner_id;
    /**
     * A null hash means the plain wall; otherwise posts are searched for "#" plus this text.
     */
    private String hash = null;

    @Override
    protected VKLoader getLoader(boolean isRefreshing, final int offset)
    {
        return new VKLoader(this)
        {
            @Override
            protected Object background() throws VKException, JSONException
            {
                final ArrayList<AudioModel> items = new ArrayList<>();
                Params params = new Params(hash == null ? "wall.get" : "wall.search");
                params.put("owner_id", owner_id);
                params.put("offset", offset);
                // Requests 26 posts per page, starting at the offset AppPage passes in.
                params.put("count", 26);
                if (hash != null)
                    params.put("query", "#" + hash);
                JSONArray vkArray = VK.getInstance().api(params).getJSONArray("items");
                for (int i = 0; i < vkArray.length(); i++)
                {
                    // Each audio item ParsePost finds in a post is parsed into a track; an item
                    // that fails to parse is skipped instead of ending the page.
                    new ParsePost(vkArray.getJSONObject(i), new ParsePost.OnAddAudio()
                    {
                        @Override
                        public void onAdd(JSONObject item)
                        {
                            try
                            {
                                items.add(AudioModel.parse(item));
                            }
                            catch (JSONException ignored)
                            {

                            }
                        }
                    });
                }
                items.removeAll(Collections.singleton(null));
                return items;
            }
        };
    }

    @Override
    protected String onPage(Bundle bundle)
    {
        owner_id = bundle.getInt("owner_id");
        // Defaults to null when the argument is missing, which selects the plain wall listing.
        hash = bundle.getString("hash", null);
        if (hash != null)
            setSubTitle("#" + hash);
        return bundle.getString("title");
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList items)
    {
        return new AudioAdapter(items, "wall" + owner_id);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        MediaController.getInstance().removeMusicListener("wall" + owner_id);
    }

    /**
     * hash may be null to list the whole wall instead of a hashtag search.
     */
    public static WallList newInstance(String title, int owner_id, String hash)
    {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putInt("owner_id", owner_id);
        b.putString("hash", hash);
        WallList myList = new WallList();
        myList.setArguments(b);
        return myList;
    }
}
