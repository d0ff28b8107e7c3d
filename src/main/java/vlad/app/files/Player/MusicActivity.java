/*
 * Shows the now-playing screen for the shared MediaController singleton and sends the user's taps
 * back to it. The activity registers itself as the controller's MusicPlayer in onResume and
 * removes itself in onPause, so setAudio, setStatus, updateDuration and playerClose reach it only
 * while it is in the foreground. The controller pushes track details and progress ticks into the
 * views. Button clicks call the controller, AppSettings or VK, and then re-tint icons from the
 * resulting state.
 */
package vlad.app.files.Player;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import vlad.app.files.API.VK;
import vlad.app.files.AppSettings;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.LyricsActivity;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.R;

public class MusicActivity extends AppCompatActivity implements MediaController.MusicPlayer, View.OnClickListener {
    /**
     * Set true while the user drags the seek bar and cleared when the drag ends; updateDuration
     * checks it so that controller ticks do not pull the thumb away from the user's finger.
     */
    private boolean isSeekBarTouch;

    private TextView duration, duration_f, title, artist;
    private SeekBar seekBar;
    private ImageView status, button, replay, random, download;

    /**
     * The track last passed to setAudio; the lyrics, status and download click cases read it, so
     * they rely on setAudio having run first.
     */
    private AudioModel audio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music);

        button = findViewById(R.id.button);
        replay = findViewById(R.id.replay);
        status = findViewById(R.id.status);
        random = findViewById(R.id.random);
        download = findViewById(R.id.download);

        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        duration = findViewById(R.id.duration);
        duration_f = findViewById(R.id.duration_f);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    isSeekBarTouch = true;
                    // Seeks on every user-driven progress change during a drag, not only when the
                    // finger is lifted.
                    MediaController.getInstance().setCurrent(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarTouch = false;
            }
        });

        // Click
        button.setOnClickListener(this);

        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);

        findViewById(R.id.text).setOnClickListener(this);

        status.setOnClickListener(this);
        download.setOnClickListener(this);
        replay.setOnClickListener(this);
        random.setOnClickListener(this);

        // Initial tints mirror the current shared state: the accent colour means on, the dark
        // primary colour means off.
        random.getDrawable().setColorFilter(AndroidUtilities.getColor(MediaController.getInstance().random ? R.color.colorAccent : R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
	    status.getDrawable().setColorFilter(AndroidUtilities.getColor(AppSettings.isStatus() ? R.color.colorAccent : R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onPause() {
        // Detaching before super.onPause stops the controller from calling into this activity's
        // views while it is paused.
        MediaController.getInstance().setMusicPlayer(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        MediaController.getInstance().setMusicPlayer(this);

        super.onResume();
    }

    @Override
    public void setAudio(AudioModel audio) {
        this.audio = audio;

        title.setText(audio.title);
        artist.setText(audio.artist);

        // The max is reset from the controller for each track, so the progress values it reports
        // map straight onto the bar.
        seekBar.setMax(MediaController.getInstance().getDuration());
        seekBar.setProgress(MediaController.getInstance().getCurrent());

        duration.setText(AndroidUtilities.duration(MediaController.getInstance().getCurrent() / 1000));
        // The remaining-time label shows |current - duration| / 1000; for example, current 30000
        // and duration 180000 give 150 before formatting, and abs keeps the value non-negative if
        // current overshoots duration.
        duration_f.setText(AndroidUtilities.duration(Math.abs(MediaController.getInstance().getCurrent() - MediaController.getInstance().getDuration()) / 1000));

        button.setImageResource(MediaController.getInstance().isPaused() ? R.drawable.ic_action_music_play : R.drawable.ic_action_music_pause);
        // The lyrics entry is shown only when the track has a non-zero lyrics_id.
        findViewById(R.id.text).setVisibility(audio.lyrics_id == 0 ? View.GONE : View.VISIBLE);

        // A cached track gets the upload icon and a tap shares the file; otherwise the icon offers
        // a download.
        download.setImageResource(audio.cache ? R.drawable.ic_action_upload : R.drawable.ic_action_download);
        replay.getDrawable().setColorFilter(AndroidUtilities.getColor(MediaController.getInstance().replay ? R.color.colorAccent : R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void setStatus(boolean isPaused) {
        button.setImageResource(isPaused ? R.drawable.ic_action_music_play : R.drawable.ic_action_music_pause);
    }

    @Override
    public void playerClose() {
        finish();
    }

    @Override
    public void updateDuration(int current) {
        // Ticks that arrive during a drag are dropped entirely, including the time labels, until
        // onStopTrackingTouch clears the flag.
        if (!isSeekBarTouch) {
            seekBar.setProgress(current);
            duration.setText(AndroidUtilities.duration(current / 1000));
            duration_f.setText(AndroidUtilities.duration(Math.abs(current - MediaController.getInstance().getDuration()) / 1000));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button:
                // This button always calls play(); its icon changes later, when the controller
                // calls setStatus.
                MediaController.getInstance().play();
                break;

            case R.id.prev:
                MediaController.getInstance().prev();
                break;

            case R.id.next:
                MediaController.getInstance().next();
                break;

            case R.id.replay:
                // Flips the controller's public replay flag directly, then re-tints from the new
                // value.
                MediaController.getInstance().replay = !MediaController.getInstance().replay;

                replay.getDrawable().setColorFilter(AndroidUtilities.getColor(MediaController.getInstance().replay ? R.color.colorAccent : R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
                break;

            case R.id.text:
                Intent intent = new Intent(this, LyricsActivity.class);

                intent.putExtra("title", audio.artist + " - " + audio.title);
                intent.putExtra("id", audio.lyrics_id);

                startActivity(intent);
                break;

            case R.id.status:
	            // The tint and the VK broadcast call both read isStatus after setBroadcast instead
	            // of assuming its result, so the current item is broadcast only when the status
	            // ends up on.
	            AppSettings.setBroadcast();
	            status.getDrawable().setColorFilter(AndroidUtilities.getColor(AppSettings.isStatus() ? R.color.colorAccent : R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

            	if (AppSettings.isStatus()) {
            		VK.getInstance().setBroadcast(audio.itemId);
	            }

                break;

            case R.id.random:
                // Shuffle changes go through removeRandom/goRandom rather than a field assignment;
                // the tint is then read back from the random flag.
                if (MediaController.getInstance().random) {
                    MediaController.getInstance().removeRandom();
                } else {
                    MediaController.getInstance().goRandom();
                }

                random.getDrawable().setColorFilter(AndroidUtilities.getColor(MediaController.getInstance().random ? R.color.colorAccent : R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
                break;

            case R.id.download:
                if (audio.cache) {
                    Intent send = new Intent(Intent.ACTION_SEND);

                    send.setType("audio/*");
                    send.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + audio.uri));

                    startActivity(Intent.createChooser(send, "Отправить"));

                } else {
                    Toast.makeText(this, "Скачиваю...", Toast.LENGTH_LONG).show();

                    // An uncached track is handed to the controller's download queue after a
                    // toast; the icon stays the same until a later setAudio reports the track as
                    // cached.
                    MediaController.getInstance().addDownload(audio);
                }

                break;
        }
    }
}
