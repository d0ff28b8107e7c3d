/*
 * Renders a mixed list of albums and tracks in a RecyclerView, and registers itself with the
 * MediaController singleton so playback and download events repaint rows. The constructor maps
 * each track's itemId to its list position, and updateAdapter uses that map to refresh single
 * rows, falling back to a full refresh. getItemViewType picks the album layout (1) or the track
 * layout (0), and onBindViewHolder fills track rows from download, cache and playback state. The
 * progress bar of the track being downloaded is kept in a field so downloadProgress can update it
 * between binds.
 */
package vlad.app.files.Adapters;

import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.BaseActivity;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Player.MediaController;
import vlad.app.files.R;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> implements MediaController.MusicCenter {

    /**
     * Holds both AlbumModel and AudioModel entries. It is the list passed to the constructor,
     * stored as given, and indexes into it are adapter positions.
     */
    private ArrayList items;
    /**
     * Set during binding to the bar of the row whose track is downloading right now. Its tag holds
     * that track's itemId, so progress events for other ids leave it alone.
     */
    private ProgressBar progressBar = null;
    private AlbumModel album;
    /**
     * Maps a track's itemId to its position in items, filled once in the constructor; album
     * entries are never added.
     */
    private ArrayMap<String, Integer> ids;
    /**
     * Scratch fields reused by the constructor and by each bind; they keep no meaning between
     * calls.
     */
    private AudioModel audio;
    private Object item;

    /**
     * One listener shared by every download button; the row position comes from the view tag set
     * in onBindViewHolder.
     */
    private View.OnClickListener download = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (AndroidUtilities.random(1, 6) == 4)
                    ((BaseActivity) v.getContext()).ads();
                // Without the plugin the activity handles it and nothing is queued; with it, a
                // track is queued only if its model is not marked cached.
                if (!AndroidUtilities.isPlugin())
                    ((BaseActivity) v.getContext()).plugin();
                else {
                    int position = (int) v.getTag();
                    if (items.get(position) instanceof AudioModel) {
                        AudioModel audioModel = ((AudioModel) items.get(position));
                        if (!audioModel.cache)
                            MediaController.getInstance().addDownload(audioModel);
                    }
                }
            } catch (Exception e) {
                ((BaseActivity) v.getContext()).ads();
            }
        }
    };

    public AudioAdapter(ArrayList _items, String listId) {
        items = _items;
        ids = new ArrayMap<>();
        // For example, items [album, trackA, trackB] gives ids {A→1, B→2}.
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item instanceof AudioModel) {
                audio = (AudioModel) item;
                ids.put(audio.itemId, i);
            }
        }
        // Registers under listId so MediaController can call updateAdapter and downloadProgress on
        // this adapter.
        MediaController.getInstance().addMusicListener(this, listId);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case 1:
                layout = R.layout.album;
                break;
            default:
                layout = R.layout.audio;
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Album rows get only a title and a next arrow; every other entry is cast to AudioModel.
        item = items.get(position);
        if (item instanceof AlbumModel) {
            album = (AlbumModel) item;

            holder.title.setText(album.title);

            holder.download.setImageResource(ApplicationLoader.black ? R.drawable.ic_action_next_black : R.drawable.ic_action_next);
            holder.download.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            audio = (AudioModel) item;

            holder.title.setText(audio.title);
            // A nonzero lyrics_id inserts a "TXT" marker between the duration and the artist.
            if (audio.lyrics_id == 0)
                holder.artist.setText(AndroidUtilities.duration(audio.duration) + " | " + audio.artist);
            else
                holder.artist.setText(AndroidUtilities.duration(audio.duration) + " | TXT | " + audio.artist);

            // Tag and listener are reset on each bind because recycled holders may carry another
            // position.
            holder.download.setTag(position);
            holder.download.setOnClickListener(download);

            // A track in the download queue shows only the progress bar; otherwise a cached track
            // shows size and bitrate, and an uncached one shows the download button.
            if (MediaController.getInstance().checkDownload(audio.itemId)) {
                holder.progressBar.setVisibility(View.VISIBLE);

                holder.download.setVisibility(View.GONE);
                holder.info.setVisibility(View.GONE);

                // Only the track that is downloading now takes over the shared progressBar field
                // and gets the current progress; other queued tracks show a bar that is not
                // updated here.
                if (MediaController.getInstance().isDownloading(audio.itemId)) {
                    progressBar = holder.progressBar;
                    progressBar.setProgress(MediaController.getInstance().downloadProgress);
                    progressBar.setTag(audio.itemId);
                }
            } else {
                if (audio.cache || ApplicationLoader.isCache(audio.itemId)) {
                    holder.download.setVisibility(View.GONE);

                    holder.info.setVisibility(View.VISIBLE);
                    holder.size.setText(AndroidUtilities.size(audio.size));
                    holder.bitrate.setText(AndroidUtilities.bitrate(audio.duration, audio.size) + " kbps");
                } else {
                    holder.download.setVisibility(View.VISIBLE);

                    holder.info.setVisibility(View.GONE);
                }

                holder.progressBar.setVisibility(View.GONE);
            }

            // The play/pause button appears only on the active track, showing the play icon while
            // paused; ApplicationLoader.black picks between the two icon sets.
            if (MediaController.getInstance().isActive(audio.itemId)) {
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setImageResource(MediaController.getInstance().isPaused() ?
                        ApplicationLoader.black ? R.drawable.ic_action_play : R.drawable.ic_action_music_play :
                        ApplicationLoader.black ? R.drawable.ic_action_pause : R.drawable.ic_action_music_pause);
            } else
                holder.button.setVisibility(View.GONE);

            holder.download.setBackgroundResource(ApplicationLoader.black ? R.drawable.ic_action_download_black : R.drawable.ic_action_download);
            holder.download.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for albums and 0 for any other entry, matching the cases in
        // onCreateViewHolder.
        Object item = items.get(position);
        if (item instanceof AlbumModel)
            return 1;
        else
            return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void updateAdapter(String active, String prev) {
        // If the active id is null or not in this list, every row is redrawn; otherwise only that
        // row is.
        if (active == null || ids.get(active) == null)
            notifyDataSetChanged();
        else
            notifyItemChanged(ids.get(active));
        // The previous track's row is also redrawn so its play/pause button is hidden.
        if (prev != null && ids.get(prev) != null) {//changes icon
            notifyItemChanged(ids.get(prev));
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView artist;
        TextView size;
        TextView bitrate;
        ImageView download;
        ImageView button;
        ProgressBar progressBar;
        View info;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            artist = itemView.findViewById(R.id.artist);
            progressBar = itemView.findViewById(R.id.progressBar);
            download = itemView.findViewById(R.id.download);
            button = itemView.findViewById(R.id.button);
            bitrate = itemView.findViewById(R.id.bitrate);
            size = itemView.findViewById(R.id.size);
            info = itemView.findViewById(R.id.info);
        }
    }

    @Override
    public void downloadProgress(String id, int progress) {
        // Progress is applied only when the held bar's tag matches id; updates for other tracks
        // are dropped.
        if (progressBar != null && String.valueOf(progressBar.getTag()).equals(id))
            progressBar.setProgress(progress);
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Builds a new list of the tracks in list order, skipping albums.
     */
    public ArrayList<AudioModel> getAudios() {
        ArrayList<AudioModel> audios = new ArrayList<>();
        for (Object item : items)
            if (item instanceof AudioModel)
                audios.add((AudioModel) item);
        return audios;
    }
}
