/*
 * Shows a list of tracks or albums fetched from the VK API a page at a time, picking the request
 * from the album passed in the fragment arguments. onPage reads that album and sets the toolbar
 * text. The loader built by getLoader then reads the album field to choose one of four requests
 * and returns a list with nulls removed. getAdapter and onDestroyView derive the same key from the
 * album, "popular" or "album" plus its id, so the MediaController listener removed on teardown
 * matches the key given to AudioAdapter.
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
import vlad.app.files.ApplicationLoader;
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.ParsePost;
import vlad.app.files.Player.MediaController;

public class AlbumPage extends AppPage {

    /**
     * Null means the popular list; set in onPage and read afterwards by the loader, the adapter
     * factory and onDestroyView.
     */
    private AlbumModel album = null;

    @Override
    protected VKLoader getLoader(final boolean isRefreshing, final int offset) {
        return new VKLoader(this) {
            @Override
            protected Object background() throws VKException, JSONException {
                ArrayList items = new ArrayList();

                // Each branch asks for 26 entries starting at offset, which is 0 on first load or
                // refresh and the adapter's item count when paging.
                if (album == null) {
                    Params params = new Params("audio.getPopular");
                    params.put("offset", offset);
                    params.put("count", 26);
                    JSONArray vkArray = VK.getInstance().api(params).getJSONArray("items");
                    for (int i = 0; i < vkArray.length(); i++) {
                        items.add(AudioModel.parse(vkArray.getJSONObject(i)));
                    }
                } else if (album.id == -1) {
                    // audio attached to the owner's wall posts
                    Params params = new Params("wall.get");
                    params.put("owner_id", album.owner_id);
                    params.put("offset", offset);
                    params.put("count", 26);
                    JSONArray vkArray = VK.getInstance().api(params).getJSONArray("items");
                    for (int i = 0; i < vkArray.length(); i++) {
                        // count 26 limits wall posts, not tracks, so one page can yield any number
                        // of audios; each audio the post parser hands to onAdd is parsed here.
                        new ParsePost(vkArray.getJSONObject(i), new ParsePost.OnAddAudio() {
                            @Override
                            public void onAdd(JSONObject audio) {
                                try {
                                    // A parse failure drops only that one audio and the rest of
                                    // the page still loads.
                                    items.add(AudioModel.parse(audio));
                                } catch (JSONException e) {

                                }
                            }
                        });
                    }
                } else if (album.id == -2) {
                    // the owner's list of albums
                    Params params = new Params("audio.getAlbums");
                    params.put("owner_id", album.owner_id);
                    params.put("count", 26);
                    params.put("offset", offset);
                    JSONArray vkArray = VK.getInstance().api(params).getJSONArray("items");
                    for (int i = 0; i < vkArray.length(); i++) {
                        // These entries are AlbumModels, so clicking one in AppPage opens a nested
                        // AlbumPage for that album.
                        items.add(new AlbumModel(vkArray.getJSONObject(i)));
                    }
                } else if (album.id > 0) {
                    // An id of 0 or below -2 matches no branch and returns an empty list, which
                    // AppPage shows as its no-result state.
                    Params params = new Params("audio.get");
                    params.put("owner_id", album.owner_id);
                    params.put("album_id", album.id);
                    params.put("offset", offset);
                    params.put("count", 26);
                    JSONArray vkArray = VK.getInstance().api(params).getJSONArray("items");
                    for (int i = 0; i < vkArray.length(); i++) {
                        items.add(AudioModel.parse(vkArray.getJSONObject(i)));
                    }
                }

                // Removes every null entry the parsers produced so the adapter only holds models.
                items.removeAll(Collections.singleton(null));

                return items;
            }
        };
    }

    @Override
    protected String onPage(Bundle params) {
        String title;

        try {
            // A missing or malformed "album" argument lands in the catch and falls back to the
            // popular list.
            album = new AlbumModel(new JSONObject(params.getString("album")));
        } catch (JSONException | NullPointerException e) {
            album = null;
        }

        if (album != null) {
            // Safe to call here because AppPage finds the toolbar before calling onPage.
            setSubTitle(ApplicationLoader.getPage(album.owner_id).name);
            title = album.title;
        } else {
            title = "Популярная";
        }

        return title;
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList items) {
        // Key is "popular" for the popular list, otherwise e.g. "album42" for album id 42.
        return new AudioAdapter(items, (album == null)?
                "popular" : ("album" + album.id));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (album == null) {
            MediaController.getInstance().removeMusicListener("popular");
        } else {
            MediaController.getInstance().removeMusicListener("album" + album.id);
        }
    }

    /**
     * The album travels as its toString text, which onPage parses back into AlbumModel via
     * JSONObject; a null album gives no arguments and so the popular list.
     */
    public static AlbumPage newInstance(AlbumModel album) {
        AlbumPage page;

        if (album == null) {
            page = new AlbumPage();
        } else {
            Bundle b = new Bundle();
            b.putString("album", album.toString());

            page = new AlbumPage();
            page.setArguments(b);
        }
        return page;
    }

}
