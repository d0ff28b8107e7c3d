/*
 * Lists the user's friends or groups from the VK API, 100 per request at the given offset, and
 * shows them with a PagesAdapter. Every loaded page is also passed to ApplicationLoader.addPage.
 * The "isGroups" argument, read in onPage, selects which list to load and also picks the returned
 * title.
 */
package vlad.app.files.Fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import vlad.app.files.API.Params;
import vlad.app.files.API.VK;
import vlad.app.files.API.VKException;
import vlad.app.files.API.VKLoader;
import vlad.app.files.Adapters.PagesAdapter;
import vlad.app.files.ApplicationLoader;
import vlad.app.files.Models.PageModel;

public class PagesList extends AppPage {

    private boolean isGroups;

    @Override
    protected VKLoader getLoader(final boolean isRefreshing, final int offset) {
        return new VKLoader(this) {
            @Override
            protected Object background() throws VKException {
                ArrayList<PageModel> items = new ArrayList<>();
                Params params;

                if (isGroups) {
                    params = new Params("groups.get");
                    params.put("extended", 1);
                    params.put("count", 100);
                    params.put("offset", offset);
                    params.put("fields", "members_count,photo_50,photo_100,photo_200");
                } else {
                    params = new Params("friends.get");
                    params.put("order", "hints");
                    params.put("fields", "online,last_seen,photo_50,photo_100,photo_200,sex");
                    params.put("offset", offset);
                    params.put("count", 100);
                }

                try {
                    JSONArray vkItems = VK.getInstance().api(params).getJSONArray("items");

                    for (int i = 0; i < vkItems.length(); i++) {
                        PageModel page = new PageModel(vkItems.getJSONObject(i));
                        items.add(page);

                        // Adds the page to ApplicationLoader, the same store that OwnerMusic reads
                        // its toolbar title from through getPage.
                        ApplicationLoader.addPage(page);
                    }
                } catch (JSONException e) {
                    Log.e("JSONExceptionPages", String.valueOf(e));
                }
                return items;
            }
        };
    }

    @Override
    protected String onPage(Bundle arguments) {
        // A missing key reads as false, so the default is the friends list.
        isGroups = arguments.getBoolean("isGroups");
        return isGroups ? "Группы" : "Друзья";
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList items) {
        return new PagesAdapter(items);
    }

    public static PagesList newInstance(boolean isGroups) {
        Bundle args = new Bundle();
        args.putBoolean("isGroups", isGroups);

        PagesList fragment = new PagesList();
        fragment.setArguments(args);
        return fragment;
    }
}
