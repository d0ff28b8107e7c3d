/*
 * Walks a VK post JSON object and passes every audio object found in it to the OnAddAudio
 * callback, all inside the constructor. Reposts in copy_history are parsed recursively before the
 * post's own attachments and its audio.items list, so audio from nested posts arrives first. Any
 * JSONException from a malformed post is passed to the caller.
 */
package vlad.app.files;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePost {

    public ParsePost(final JSONObject post, final OnAddAudio onAddAudio) throws JSONException {
        // Each repost gets a wrapper callback that forwards to the outer one, so audio from any
        // depth reaches the same listener.
        if (post.has("copy_history")) {
            for (int n = 0; n < post.getJSONArray("copy_history").length(); n++) {
                JSONObject object = post.getJSONArray("copy_history").getJSONObject(n);
                new ParsePost(object, new OnAddAudio() {
                    @Override
                    public void onAdd(JSONObject audio) {
                        onAddAudio.onAdd(audio);
                    }
                });
            }
        }
        if (post.has("attachments")) {
            for (int n = 0; n < post.getJSONArray("attachments").length(); n++) {
                Object vkObject = post.getJSONArray("attachments").get(n);
                // Attachments that are not objects, or objects without an audio key, are skipped.
                if (vkObject instanceof JSONObject) {
                    JSONObject object = (JSONObject) vkObject;
                    if (object.has("audio")) onAddAudio.onAdd(object.getJSONObject("audio"));
                }
            }
        }
        if (post.has("audio")) {
            // The audio key must hold an object with an items array; otherwise getJSONObject or
            // getJSONArray throws JSONException.
            for (int n = 0; n < post.getJSONObject("audio").getJSONArray("items").length(); n++) {
                Object vkObject = post.getJSONObject("audio").getJSONArray("items").get(n);
                if (vkObject instanceof JSONObject) {
                    JSONObject object = (JSONObject) vkObject;
                    onAddAudio.onAdd(object);
                }
            }
        }
    }

    public interface OnAddAudio {
        void onAdd(JSONObject audio);
    }
}
