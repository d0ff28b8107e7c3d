/*
 * Supplies ListLayout with one of four music sources, chosen by the type argument that
 * MainFragment sets to the page index. The sources are the user's audio with album entries on the
 * first page, locally known downloads, audio found in news feed posts, and recommendations. onPage
 * stores the arguments before ListLayout asks getLoader for a loader. getLoader turns ListLayout's
 * item offset into an audio-only API offset, and the loader's background() returns a list of
 * AlbumModel and AudioModel rows that ListLayout shows or appends. The adapter is tagged with
 * "main" plus type, and the same key removes the media listener when the view goes away.
 */
package vlad.app.files.Fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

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
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.ParsePost;
import vlad.app.files.Player.MediaController;
import vlad.app.files.R;

public class MusicList extends ListLayout {

    /**
     * Copied from the arguments in onPage; type selects the source in background(), and ownerId
     * names the account whose audio is read.
     */
    private int type, ownerId, albumId;

    /**
     * Builds a page of the given type on the current user's account, with album id 0.
     */
    public static MusicList newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("owner_id", VK.getInstance().userId);
        bundle.putInt("album_id", 0);
        MusicList musicList = new MusicList();
        musicList.setArguments(bundle);

        return musicList;
    }

    @Override
    protected VKLoader getLoader(boolean isSwipe, int start) {

        RecyclerView.Adapter adapter = getList().getAdapter();

        // Both stay 0 for the first load (start 0) and for adapters that are not an AudioAdapter,
        // which leaves the offset equal to start.
        int itemsSize = 0;

        int difference = 0;

        // non-audio items (albums) in the adapter don't count towards the API offset
        if (adapter instanceof AudioAdapter) {
            if (start != 0) {
                ArrayList<AudioModel> audios = ((AudioAdapter) adapter).getAudios();
                itemsSize = ((AudioAdapter) adapter).getItems().size();
                difference = Math.abs(audios.size() - itemsSize);
            }
        }

        // A first page of 4 non-audio entries and 26 audios gives 30 items, so paging asks with
        // start 30; difference is 4, and the API offset is 26, the next audio.
        final int offset = itemsSize == 0 ? start : Math.abs(start - difference);

        return new VKLoader(this) {
            @Override
            protected Object background() throws VKException, JSONException {

                ArrayList audios = new ArrayList();

                // Without the plugin nothing is fetched and an empty list is returned, which
                // ListLayout treats as no result.
                if (AndroidUtilities.isPlugin()) {
                    try {
                        switch (type) {
                            case 0:
                                // The first page starts with a synthetic wall album (id -1),
                                // placed ahead of the albums and audios.
                                if (offset == 0) {
                                    JSONArray vkArray;
                                    AlbumModel album = new AlbumModel();
                                    album.owner_id = ownerId;
                                    album.id = -1;
                                    album.title = getString(R.string.wall_album);

                                    audios.add(album);

                                    Params params = new Params("execute");
                                    // A single execute call runs this script through the API: an
                                    // owner id of 0 becomes the current user, and the script
                                    // returns up to 2 albums and 26 audios from the offset.
                                    params.put("code", "var ownerId = parseInt(Args.owner_id);" +
                                            "var offset = parseInt(Args.offset);" +
                                            "if (ownerId == 0) {ownerId = API.users.get()[0].id;}" +
                                            "var albums = API.audio.getAlbums({\"owner_id\":ownerId,\"count\":2});" +
                                            "return {\"albums\":albums,\"audios\":API.audio.get({\"owner_id\":ownerId,\"count\":26,\"offset\":offset}).items};");
                                    params.put("offset", offset);
                                    params.put("owner_id", ownerId);

                                    JSONObject vk = VK.getInstance().api(params);

                                    JSONObject albums = vk.getJSONObject("albums");

                                    vkArray = albums.getJSONArray("items");

                                    if (vkArray.length() > 0) {
                                        for (int i = 0; i < vkArray.length(); i++) {
                                            audios.add(new AlbumModel(vkArray.getJSONObject(i)));
                                        }

                                        // More than the 2 fetched albums adds a synthetic
                                        // all-albums entry (id -2); 5 albums gives wall, 2 albums
                                        // and all-albums, the 4 non-audio rows that getLoader
                                        // later subtracts.
                                        if (albums.getInt("count") > 2) {

                                            AlbumModel allAlbums = new AlbumModel();
                                            allAlbums.owner_id = ownerId;
                                            allAlbums.id = -2;
                                            allAlbums.title = getString(R.string.all_albums);
                                            audios.add(allAlbums);
                                        }
                                    }

                                    vkArray = vk.optJSONArray("audios");


                                    if (vkArray.length() > 0) {
                                        for (int i = 0; i < vkArray.length(); i++) {
                                            audios.add(AudioModel.parse(vkArray.getJSONObject(i)));
                                        }
                                    }
                                } else {
                                    // Later pages skip albums and fetch 26 audios directly from
                                    // audio.get at the mapped offset.
                                    Params params = new Params("audio.get");
                                    params.put("offset", offset);
                                    params.put("owner_id", ownerId);
                                    params.put("count", 26);

                                    JSONObject vk = VK.getInstance().api(params);
                                    JSONArray vkArray = vk.getJSONArray("items");

                                    if (vkArray.length() > 0) {
                                        for (int i = 0; i < vkArray.length(); i++) {
                                            audios.add(AudioModel.parse(vkArray.getJSONObject(i)));
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // Downloads come only on the first page, the downloadList first
                                // and then ApplicationLoader.audios; a paging request returns an
                                // empty list, so nothing is appended.
                                if (offset == 0) {
                                    audios.addAll(MediaController.getInstance().downloadList);
                                    audios.addAll(ApplicationLoader.audios);
                                }
                                break;
                            case 2:
                                Params params = new Params("newsfeed.get");
                                params.put("filters", "audio");
                                params.put("v", "5.0");
                                params.put("offset", offset);
                                JSONObject vk = VK.getInstance().api(params);

                                JSONArray vkArray = vk.getJSONArray("items");
                                for (int i = 0; i < vkArray.length(); i++) {

                                    // ParsePost calls onAdd for each audio it finds in a post; an
                                    // audio that fails to parse is skipped without stopping the
                                    // rest.
                                    new ParsePost(vkArray.getJSONObject(i), new ParsePost.OnAddAudio() {
                                        @Override
                                        public void onAdd(JSONObject jsonObject) {
                                            try {
                                                audios.add(AudioModel.parse(jsonObject));
                                            } catch (JSONException e) {

                                            }
                                        }
                                    });
                                }

                                // When the feed yields no audio, posts from a fixed wall owner
                                // (count 25, same offset) are parsed the same way instead.
                                if (audios.size() == 0) {
                                    params = new Params("wall.get");
                                    params.put("owner_id", -34384434);
                                    params.put("count", 25);
                                    params.put("offset", offset);

                                    JSONObject vk2 = VK.getInstance().api(params);

                                    vkArray = vk2.getJSONArray("items");
                                    for (int i = 0; i < vkArray.length(); i++) {

                                        new ParsePost(vkArray.getJSONObject(i), new ParsePost.OnAddAudio() {
                                            @Override
                                            public void onAdd(JSONObject jsonObject) {
                                                try {
                                                    audios.add(AudioModel.parse(jsonObject));
                                                } catch (JSONException e) {

                                                }
                                            }
                                        });
                                    }
                                }
                                break;
                            case 3:
                                Params params2 = new Params("audio.getRecommendations");
                                // Recommendations are fetched for ownerId when it is positive,
                                // otherwise for the current user.
                                params2.put("user_id", ownerId > 0 ? ownerId : VK.getInstance().userId);
                                params2.put("offset", offset);

                                JSONArray vkArray2 = VK.getInstance().api(params2).getJSONArray("items");

                                if (vkArray2.length() > 0) {
                                    for (int i = 0; i < vkArray2.length(); i++) {
                                        audios.add(AudioModel.parse(vkArray2.getJSONObject(i)));
                                    }
                                }
                                break;
                        }

                    } catch (IllegalStateException e) {

                    }

                    // Null rows are removed before the list reaches ListLayout; an
                    // IllegalStateException caught above still returns the rows gathered before
                    // it.
                    audios.removeAll(Collections.singleton(null));

                }

                return audios;
            }
        };
    }

    @Override
    protected void onPage(Bundle bundle) {
        Log.e("GetMusicList", String.valueOf(bundle));
        type = bundle.getInt("type");
        ownerId = bundle.getInt("owner_id");
        albumId = bundle.getInt("album_id");

    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList items) {
        // The tag "main" plus type must match the key removed in onDestroyView.
        return new AudioAdapter(items, "main" + type);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same key as the adapter tag, so each page's listener is removed along with its
        // view.
        MediaController.getInstance().removeMusicListener("main" + type);
    }

    @Override
    public void onResume() {
        try {
            // The downloads page reloads from offset 0 on every resume as a refresh, replacing the
            // adapter so new downloads show; exceptions, such as a NullPointerException before the
            // list exists, are caught so resume carries on.
            if (type == 1)
                getLoader(true, 0).execute();
        } catch (NullPointerException e) {

        } catch (Exception e) {

        }
        super.onResume();
    }
}
