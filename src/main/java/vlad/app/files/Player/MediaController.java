/*
 * Keeps one shared audio player and one download queue. For playback, playAudio either hands the
 * item to an outside app or stores the list and index, then go builds a fresh MediaPlayer,
 * prepares it asynchronously and starts it; completion leads to go again or next, and errors lead
 * to finish. A single attached MusicPlayer gets the active item, the pause status and position
 * ticks from a timer, while MusicCenter listeners keyed by list name get row refreshes and
 * download progress. addDownload queues items, and download takes them one at a time on a worker
 * thread: it resolves each through the API, streams it into the app folder and then schedules
 * itself again on the UI thread.
 */
package vlad.app.files.Player;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import org.json.JSONArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import vlad.app.files.API.Params;
import vlad.app.files.API.SQLDatabase;
import vlad.app.files.API.VK;
import vlad.app.files.API.VKException;
import vlad.app.files.AppSettings;
import vlad.app.files.ApplicationLoader;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Models.AudioModel;

public class MediaController {

    /**
     * Set while a worker thread owns the head of downloadList and cleared by that worker on
     * success or failure; addDownload and download check it before starting another worker.
     */
    public static volatile boolean isDownloading = false;
    /**
     * Percent of the current transfer, from 0 to 100; reset to 0 when an item starts, finishes or
     * fails.
     */
    public int downloadProgress=0;
    /**
     * Ids of queued items that are not yet finished. addDownload appends without looking for an
     * existing entry, so an id added twice appears twice, and each finished item removes one
     * occurrence.
     */
    private ArrayList <String> downloadIds = new ArrayList<>();
    /**
     * Id of the item being transferred, taken from the API response; null between items.
     */
    private String activeId = null;
    /**
     * Queue in arrival order: the worker only ever works on index 0 and removes it when that item
     * succeeds or fails.
     */
    public ArrayList <AudioModel> downloadList = new ArrayList<>();


    /**
     * volatile so that the unlocked read in getInstance sees a fully published instance.
     */
    private static volatile MediaController Instance = null;
    /**
     * When true, completion restarts the same track through go instead of advancing; playAudio
     * sets it back to false.
     */
    public boolean replay = false;
    public boolean random = false;
    /**
     * Lock taken by each timer tick while it posts its UI work.
     */
    private final Object sync = new Object();
    private Timer progressTimer = null;
    /**
     * Guards creating and cancelling progressTimer so that start and stop calls don't overlap.
     */
    private final Object progressTimerSync = new Object();
    /**
     * Listeners keyed by list name; putting a second listener under the same key replaces the
     * first.
     */
    private ArrayMap<String, MusicCenter> callBacks = new ArrayMap<>();


    /**
     * Current play order, which next and prev walk; goRandom shuffles it in place.
     */
    private ArrayList<AudioModel> audios = new ArrayList<>();
    /**
     * Snapshot of the order before shuffling, which removeRandom restores.
     */
    private ArrayList<AudioModel> originalList = new ArrayList<>();

    /**
     * Position of activeAudio in audios, or -1 when nothing is active.
     */
    private int activeIndex = -1;
    private boolean isPaused = false;
    /**
     * True from go until onPrepared fires; getDuration returns 0 while it is set.
     */
    private boolean loading = true;
    private AudioModel activeAudio = null;

    /**
     * The one attached player view; unlike callBacks it holds a single receiver.
     */
    private MusicPlayer musicPlayer = null;

    private MediaPlayer mediaPlayer = null;

    /**
     * Double-checked locking: the volatile field is read once into a local, and the lock is only
     * taken while no instance exists yet.
     */
    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    /**
     * True for any queued id, including the one being transferred.
     */
    public boolean checkDownload(String id) {
        return downloadIds.indexOf(id) != -1;
    }



    /**
     * With the system downloader setting on, the item skips the queue entirely. Otherwise it is
     * appended, listeners redraw its row, and a worker starts if none is running.
     */
    public void addDownload(AudioModel audioModel) {
        if (AppSettings.systemDownloader()) {
            DownloadService.systemDownloader(audioModel);
        } else {
            downloadIds.add(audioModel.itemId);
            downloadList.add(audioModel);
            updates(audioModel.itemId, null);
            if (!isDownloading) {
                download();
            }
        }



    }

    /**
     * True only for the item being transferred, not for those still waiting.
     */
    public boolean isDownloading(String itemId) {
        return activeId != null && activeId.equals(itemId);
    }


    /**
     * Releases any previous player and builds a new one for activeAudio.uri. prepareAsync returns
     * at once and playback begins in onPrepared, so loading stays true until then. A null
     * activeAudio throws inside the try and ends in finish.
     */
    private void go() {
        try {
            releaseMediaPlayer();
            loading = true;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(activeAudio.uri);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // With replay on, the same uri is played again with a fresh player; otherwise
                    // next advances and wraps around.
                    if (replay) go();
                    else next();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    finish();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    loading = false;
                    Intent intent = new Intent(ApplicationLoader.applicationContext,
                            MusicPlayerService.class);
                    ApplicationLoader.applicationContext.startService(intent);
                    // Position ticks begin only once audio is actually playing.
                    startProgressTimer();

                    if (musicPlayer != null && activeAudio != null) {
                        musicPlayer.setAudio(activeAudio);
                        if (AppSettings.isStatus()) {
                            // Broadcasts the playing item through the API when the status setting
                            // is on.
                            VK.getInstance().setBroadcast(activeAudio.itemId);
                        }
                    }

                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // An unreadable source ends playback as a playback error does.
            finish();
        }
    }

    public void playAudio(ArrayList<AudioModel> _audios, int index) {


        if (!AppSettings.openIn()) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse(_audios.get(index).uri), "audio/*");
            ApplicationLoader.applicationContext.startActivity(intent);


        } else {
            replay = false;

            // Id of the item that was active before, so listeners can redraw both the old row and
            // the new one.
            String prev = null;
            try {
                if (activeAudio != null) {
                    // Choosing the track already loaded toggles pause and resume instead of
                    // restarting it, unless next or prev has just released its player.
                    if (_audios.get(index).itemId.equals(activeAudio.itemId) && mediaPlayer != null) {
                        play();
                        return;
                    }
                    prev = activeAudio.itemId;
                }
                audios = _audios;
                activeIndex = index;
                activeAudio = audios.get(activeIndex);
                isPaused = false;
                // Starts preparing the player before the view and listeners are told, so the view
                // already sees the new item while loading is true.
                go();
                sendSetAudio();
                sendSetStatus();
                updates(activeAudio.itemId, prev);
                Intent intent = new Intent(ApplicationLoader.applicationContext,
                        MusicPlayerService.class);
                ApplicationLoader.applicationContext.startService(intent);

            } catch (IndexOutOfBoundsException e) {
                finish();
            } catch (Exception e) {
                finish();
            }
        }
    }

    /**
     * False when nothing is active.
     */
    public boolean isActive(String itemId) {
        return activeAudio != null ? activeAudio.itemId.equals(itemId) : false;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void addMusicListener(MusicCenter onMusicListener, String list) {
        callBacks.put(list, onMusicListener);
    }

    public void removeMusicListener(String list) {
        callBacks.remove(list);
    }

    /**
     * After finish both ids are null, meaning no row is marked active.
     */
    private void updates(String active, String prev) {
        for (MusicCenter callBack : callBacks.values()) {
            callBack.updateAdapter(active, prev);
        }
    }

    /**
     * Pushes the current item at once so that a view attached mid-track shows it; passing null
     * detaches the view.
     */
    public void setMusicPlayer(MusicPlayer musicPlayer) {
        this.musicPlayer = musicPlayer;
        if (this.musicPlayer != null && activeAudio != null) {
            this.musicPlayer.setAudio(activeAudio);
        }
    }

    private void sendSetAudio() {
        if (musicPlayer != null) {
            musicPlayer.setAudio(activeAudio);
        }
    }

    private void sendSetStatus() {
        if (musicPlayer != null) {
            musicPlayer.setStatus(isPaused);
        }
    }
    private void progressDownload(String id,int progress) {
        for (MusicCenter callBack : callBacks.values()) {
            callBack.downloadProgress(id, progress);
        }
    }

    /**
     * Setting the field to null is what makes play, getCurrent and setCurrent treat playback as
     * absent.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void goClosePlayer() {
        if (musicPlayer != null) {
            musicPlayer.playerClose();
        }
    }

    /**
     * Toggles pause. isPaused is read back from the player after the toggle instead of being
     * flipped. Does nothing when no player exists, for example after finish.
     */
    public void play() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                stopProgressTimer();
            } else {
                mediaPlayer.start();
                startProgressTimer();
            }

            isPaused = !mediaPlayer.isPlaying();
            sendSetStatus();

            if (activeAudio != null) {
                updates(activeAudio.itemId, null);
            }
            Intent intent = new Intent(ApplicationLoader.applicationContext,
                    MusicPlayerService.class);
            ApplicationLoader.applicationContext.startService(intent);
        }
    }

    /**
     * Releasing first leaves mediaPlayer null, so playAudio restarts even when the target is the
     * same item. Wraps around: with 5 items at index 0, activeIndex becomes -1 and index 4 plays.
     */
    public void prev() {
        try {
            releaseMediaPlayer();

            if (audios.size() == 0) {
                finish();
                return;
            }
            activeIndex--;
            if (activeIndex == -1) {
                playAudio(audios, audios.size() - 1);
            } else playAudio(audios, activeIndex);

        } catch (NullPointerException e) {
            finish();
        }
    }

    /**
     * Wraps around: with 5 items at index 4, activeIndex becomes 5, which is not below the size,
     * so index 0 plays.
     */
    public void next() {
        try {
            releaseMediaPlayer();

            if (audios.size() == 0) {
                finish();
                return;
            }
            activeIndex++;
            if (audios.size() > activeIndex) playAudio(audios, activeIndex);
            else playAudio(audios, 0);

        } catch (NullPointerException e) {
            finish();
        }
    }

    /**
     * Stops the service, drops the player and the list, tells listeners that nothing is active and
     * closes the view; the download queue is not touched.
     */
    public void finish() {
        Intent intent = new Intent(ApplicationLoader.applicationContext,
                MusicPlayerService.class);
        ApplicationLoader.applicationContext.stopService(intent);
        loading = false;
        releaseMediaPlayer();
        activeIndex = -1;
        audios = new ArrayList<>();
        isPaused = true;
        activeAudio = null;
        updates(null, null);
        goClosePlayer();


    }

    /**
     * Cancels any running timer so that only one ticks. schedule with delay 0 and period 17 posts
     * a position update about every 17 ms.
     */
    private void startProgressTimer() {
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                }
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (sync) {
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the post runs on the UI thread, because the player
                                // may have been released between scheduling and running.
                                if (activeAudio != null && mediaPlayer != null && !isPaused) {
                                    try {
                                        // Any exception here, including one from a detached view,
                                        // only skips this tick.
                                        musicPlayer.updateDuration(mediaPlayer.getCurrentPosition());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, 17);
        }
    }

    /**
     * Returns milliseconds, or 0 while preparing or when no player exists.
     */
    public int getDuration() {
        try {
            return !isLoading() ? mediaPlayer.getDuration() : 0;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    private void stopProgressTimer() {
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Position is in milliseconds; ignored when no player exists.
     */
    public void setCurrent(int current) {
        if (mediaPlayer != null) mediaPlayer.seekTo(current);
    }

    public int getCurrent() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public boolean isLoading() {
        return loading;
    }

    public AudioModel getActiveAudio() {
        return activeAudio;
    }



    /**
     * Milliseconds between progress pushes.
     */
    private static final long MIN_UPDATE_TIME = 1000;
    /**
     * Size of the read buffer in bytes; each read asks for at most 1024 bytes of it.
     */
    private static final int BUFFER_SIZE = 131072;

    /**
     * Holds the most recently created worker.
     */
    private static Runnable runnable;

    public void download() {
        // Runs on the UI thread and takes the flag before the worker starts, so that no second
        // worker starts on the same head, and none at all while nothing is queued.
        if (isDownloading || downloadList.size() == 0) return;
        isDownloading = true;
        runnable = new Runnable() {
            public void run() {
                if (downloadList.size()!=0) {
                    downloadProgress=0;

                    Log.e("progressMusic", "start");
                    try {
                        // Resolves the queued id through audio.getById to get a download uri, and
                        // uses the first item of the response.
                        Params params = new Params("audio.getById");
                        params.put("audios", downloadList.get(0).itemId);

                        JSONArray array = VK.getInstance().api(params).getJSONArray("items");
                        AudioModel downloadModel = AudioModel.parse(array.getJSONObject(0));

                        activeId =  downloadModel.itemId;
                        Log.e("progressMusic", "start: " + activeId);
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadService.startService(downloadModel);
                                updates(downloadModel.itemId, null);
                            }
                        });


                        int percent = 0;

                        long downloaded = 0;
                        int count;
                        int countSinceUpdate = 0;
                        long lastUpdate;
                        URL url = new URL(downloadModel.uri);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        File outputFileCache = new File(AppSettings.getFolder(), downloadModel.getFileName());

                        connection.setConnectTimeout(14_000);
                        connection.setReadTimeout(20_000);
                        connection.connect();
                        // Integer division keeps the status class, so 404 gives 4 and throws into
                        // the catch; only 2xx continues.
                        if (connection.getResponseCode() / 100 != 2) {
                            throw new Exception("Invalid response code!");
                        }
                        // Skips six characters and splits at the dash. For example, "bytes
                        // 100-199/200" gives "100" and "199/200", so writing resumes at offset
                        // 100.
                        String range = connection.getHeaderField("content-range");
                        if (range != null) {
                            String[] ranges = range.substring("bytes=".length()).split("-");
                            downloaded = Long.valueOf(ranges[0]);
                        }
                        // Without a range the file is written from offset 0, so any older copy is
                        // deleted first.
                        if (range == null) {
                            if (outputFileCache.exists()) {
                                outputFileCache.delete();
                            }
                        }
                        // Total size is the length of this response plus the resume offset; for
                        // example, 100 more bytes after offset 100 give 200.
                        long fileLength = connection.getContentLength() + downloaded;
                        downloadModel.size = fileLength;
                        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                        // Mode "rw" creates the file if it is missing.
                        RandomAccessFile saveBufferedFile = new RandomAccessFile(outputFileCache, "rw");

                        // Puts resumed bytes after the ones already on disk.
                        saveBufferedFile.seek(downloaded);

                        byte data[] = new byte[BUFFER_SIZE];
                        long totalDownloadedLen = 0;
                        long startDownloadTime;

                        startDownloadTime = System.currentTimeMillis();
                        lastUpdate = System.currentTimeMillis();
                        // read returns -1 at the end of the stream.
                        while ((count = input.read(data, 0, 1024)) != -1) {
                            // Checked before the next chunk, so the loop stops once the bytes
                            // written reach the total.
                            if (percent == 100) {
                                break;
                            }

                            downloaded += count;
                            countSinceUpdate += count;
                            totalDownloadedLen += count;
                            long currentTime = System.currentTimeMillis();
                            // Progress is pushed at most once per MIN_UPDATE_TIME (1000 ms);
                            // countSinceUpdate then restarts so the speed covers only the latest
                            // interval.
                            if (currentTime - lastUpdate > MIN_UPDATE_TIME) {
                                // Percent of the total; for example, 500000 of 2000000 bytes gives
                                // 25.
                                final int progress = (int) (downloaded * 100 / fileLength);
                                // Bytes times 8 over milliseconds gives kilobits per second;
                                // 250000 bytes in 1000 ms gives 2000.
                                final int kbps = (int) ((countSinceUpdate * 8) / (currentTime - lastUpdate));

                                // Remaining bytes at the average rate since the start give
                                // milliseconds, and the final /1000 gives seconds; e.g. 1000000
                                // bytes left at 100 bytes/ms gives 10 s. Multiplying first keeps a
                                // rate under 1 byte/ms from rounding to 0.
                                final long time = (fileLength - downloaded) * (currentTime - startDownloadTime) / totalDownloadedLen / 1000;
                                final StringBuilder text = new StringBuilder().append(progress).append("% | ")
                                                .append(AndroidUtilities.size(fileLength)).append(" | ")
                                                .append(duration(time)).append(" | ")
                                                .append(speed(kbps));
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadProgress = progress;
                                        Log.e("progressMusic", String.valueOf(progress));

                                        progressDownload(downloadModel.itemId,progress);

                                        DownloadService.setProgress(progress, String.valueOf(text));
                                    }
                                });
                                lastUpdate = currentTime;
                                countSinceUpdate = 0;
                            }
                            // The chunk is written after the progress check, so the percent shown
                            // can trail the file by one chunk.
                            saveBufferedFile.write(data, 0, count);
                            percent = (int) (downloaded * 100 / fileLength);
                        }
                        saveBufferedFile.close();
                        input.close();

                        // The uri is switched to the local path before saving, so later plays read
                        // the file from disk.
                        downloadModel.uri = outputFileCache.getAbsolutePath();
                        SQLDatabase.addAudioSD(downloadModel);
                        downloadProgress = 0;
                        // The head is removed only after the whole file is written.
                        downloadList.remove(0);
                        downloadIds.remove(downloadModel.itemId);
                        activeId = null;
                        // Cleared on the worker thread before the follow-up posted at the end runs
                        // download again.
                        isDownloading = false;
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Asks the media scanner to index the new file so other apps can
                                // see it.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(new File(downloadModel.uri)));
                                ApplicationLoader.applicationContext.sendBroadcast(intent);
                                DownloadService.finishService(downloadModel);
                                ApplicationLoader.addAudio(downloadModel);
                                updates(downloadModel.itemId, null);
                                // Refreshes the view, since the active item's row may be the one
                                // just downloaded.
                                if (musicPlayer != null && activeAudio != null) {
                                    musicPlayer.setAudio(activeAudio);
                                }
                            }
                        });
                    } catch (Exception | VKException e) {
                        // A failed item leaves the queue and is reported, so the next one starts.
                        final AudioModel failed = downloadList.remove(0);
                        // Prefers the API's error text and falls back to the exception message.
                        final String error = e instanceof VKException ? ((VKException) e).getError() : String.valueOf(e.getMessage());
                        downloadIds.remove(failed.itemId);
                        isDownloading = false;
                        downloadProgress = 0;
                        activeId = null;
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadService.errorService(error, failed);
                                updates(failed.itemId, null);
                            }
                        });
                    }
                    // Posted after success or failure; download returns at once when the queue is
                    // empty, which ends the chain.
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            download();
                        }
                    });

                }


            }

        };
        // A new thread serves each item.
        new Thread(runnable).start();

    }
    /**
     * Saves the order, shuffles in place with a nanoTime seed, then finds activeAudio again so
     * that next and prev continue from the current track. A second call without removeRandom saves
     * the already shuffled order.
     */
    public void goRandom() {
        random = true;
        originalList = new ArrayList<>(audios);

        long seed = System.nanoTime();
        Collections.shuffle(audios, new Random(seed));
        activeIndex = audios.indexOf(activeAudio);

    }

    /**
     * With no goRandom before, the saved list is empty, so audios becomes empty and next and prev
     * then call finish.
     */
    public void removeRandom() {
        random = false;
        audios = originalList;
        originalList = new ArrayList<>();
        activeIndex = audios.indexOf(activeAudio);
    }

    /**
     * Takes kilobits per second.
     */
    private String speed(long speed) {
        // Below 1000 the value is shown as is; above it is divided by 1000 with two decimals as
        // megabits, e.g. 2500 gives "2.50 Мбит/с".
        return speed < 1000
                ? speed +  " " + "#3"
                : String.format("%.2f", (speed / 1000.0)) + " " + "Мбит/с";

    }

    /**
     * Takes seconds and appends day, hour and minute parts only above their thresholds; 3725 gives
     * "1час 2мин 5с".
     */
    private String duration(long duration) {
        String time = "";
        if (duration > 86400) time += duration / 86400 + "день" + " ";
        if (duration > 3600) time += (duration % 86400 / 3600) + "час" + " ";
        if (duration > 60) time += (duration % 3600 / 60) + "мин" + " ";
        time += (duration % 60) + "с";
        return time;

    }

    /**
     * Receiver for the player view; updateDuration gets the current playback position in
     * milliseconds from the timer.
     */
    public interface MusicPlayer {
        void setAudio(AudioModel audio);

        void setStatus(boolean status);

        void updateDuration(int duration);

        void playerClose();
    }

    /**
     * Receiver for list screens: updateAdapter gets the new and previous active ids, and
     * downloadProgress gets a percent for an item.
     */
    public interface MusicCenter {
        void updateAdapter(String active, String previous);

        void downloadProgress(String itemId, int progress);
    }


}
