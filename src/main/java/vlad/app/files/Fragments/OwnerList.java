/*
 * Loads one tab of an owner's music from the VK API, requesting 26 records at a time from the
 * given offset, and shows the results in an AudioAdapter. The "type" argument, copied by onPage,
 * selects the kind: 0 fetches the owner's audio list, 1 scans wall posts for attached audio, and 2
 * fetches albums. getAdapter and onDestroyView build the same listener key from type and ownerId,
 * so both fields must be set before either of them runs.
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
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.ParsePost;
import vlad.app.files.Player.MediaController;

public class OwnerList extends ListLayout {

    /**
     * Both values come only from the arguments. getInt with no default yields 0 when a key is
     * absent.
     */
    private int ownerId, type;

    @Override
    protected VKLoader getLoader(final boolean isRefreshing, final int offset) {
        return new VKLoader(this) {
            @Override
            protected Object background() throws VKException, JSONException {
                final ArrayList items = new ArrayList();

                switch (type) {
                    case 0:
                        Params params = new Params("audio.get");
                        params.put("offset", offset);
                        params.put("owner_id", ownerId);
                        // The page size is 26, and the offset moves the window. For example,
                        // offset 26 asks for the 27th to 52nd records.
                        params.put("count", 26);

                        JSONArray vkArray = VK.getInstance().api(params).getJSONArray("items");
                        for (int i = 0; i < vkArray.length(); i++) {
                            items.add(AudioModel.parse(vkArray.getJSONObject(i)));
                        }
                        break;
                    case 1:
                        Params params1 = new Params("wall.get");
                        params1.put("owner_id", ownerId);
                        params1.put("offset", offset);
                        params1.put("count", 26);

                        JSONArray vkArray1 = VK.getInstance().api(params1).getJSONArray("items");
                        for (int i = 0; i < vkArray1.length(); i++) {
                            // Each post is handed to ParsePost, and every audio it reports through
                            // onAdd is appended. One post can therefore add several rows or none,
                            // so 26 posts rarely give exactly 26 rows.
                            new ParsePost(vkArray1.getJSONObject(i), new ParsePost.OnAddAudio() {
                                @Override
                                public void onAdd(JSONObject audio) {
                                    try {
                                        // An audio object that fails to parse is skipped, and the
                                        // rest of the wall still loads.
                                        items.add(AudioModel.parse(audio));
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }
                        break;
                    case 2:
                        Params params2 = new Params("audio.getAlbums");
                        params2.put("owner_id", ownerId);
                        params2.put("count", 26);
                        params2.put("offset", offset);

                        JSONArray vkArray2 = VK.getInstance().api(params2).getJSONArray("items");
                        for (int i = 0; i < vkArray2.length(); i++) {
                            // Albums become AlbumModel objects, yet getAdapter still wraps them in
                            // the same AudioAdapter.
                            items.add(new AlbumModel(vkArray2.getJSONObject(i)));
                        }
                        break;
                }

                // Strips every null entry, so the adapter never receives nulls whatever the
                // parsers produced. A type outside 0 to 2 reaches this point with an empty list.
                items.removeAll(Collections.singleton(null));
                return items;
            }
        };
    }

    @Override
    protected void onPage(Bundle arguments) {
        ownerId = arguments.getInt("owner_id");
        type = arguments.getInt("type");
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList items) {
        // One key per tab of an owner, matching the one removed in onDestroyView. Otherwise the
        // listener registered for this tab stays behind or another tab's is removed.
        return new AudioAdapter(items, "owner" + type + "_" + ownerId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same key string as getAdapter. For example, type 1 with ownerId -5 gives
        // "owner1_-5" in both places.
        MediaController.getInstance().removeMusicListener("owner" + type + "_" + ownerId);
    }

    /**
     * The keys must match what onPage reads: "type" and "owner_id".
     */
    public static OwnerList newInstance(int type, int ownerId) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("owner_id", ownerId);

        OwnerList fragment = new OwnerList();
        fragment.setArguments(bundle);
        return fragment;
    }
}
