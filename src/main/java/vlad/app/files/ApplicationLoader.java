/*
 * Sets up global state for the whole app: the context, a main-thread handler, page and
 * downloaded-audio caches, and the settings store. onCreate creates empty collections first, then
 * a background thread replaces pages and audios with rows read from SQLDatabase and rebuilds
 * allSize and downloadsIds from them. downloadsIds holds the itemIds of the entries in audios, so
 * isCache can answer by id; addAudio and removeIds change the id list.
 */
package vlad.app.files;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Models.PageModel;

public class ApplicationLoader extends Application {

    public static Context applicationContext;
    public static volatile Handler applicationHandler;

    /**
     * Keyed by PageModel.id; getPage builds a new PageModel for ids not stored here.
     */
    private static ArrayMap<Integer, PageModel> applicationPages;

    public static ArrayList<AudioModel> audios;
    /**
     * itemIds of downloaded audios; addAudio puts new ids at the front.
     */
    private static ArrayList<String> downloadsIds;

    /**
     * Sum of the size fields of the audios entries; addAudio subtracts a replaced entry's size
     * before adding the new one.
     */
    public static long allSize = 0;

    public static boolean black = true, warnm = true, plugin = false;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(applicationContext.getMainLooper());
        applicationPages = new ArrayMap<>();
        audios = new ArrayList<>();
        // The empty lists exist before the loader thread starts, so callers during startup see
        // empty caches instead of null.
        downloadsIds = new ArrayList<>();

        AppSettings.init();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loader thread assigns new list objects, so code holding the earlier
                // references keeps the empty ones.
                applicationPages = SQLDatabase.getPages();
                audios = SQLDatabase.getAudiosSD();
                Log.e("SQL.addAudioSD", String.valueOf(audios));

                // Each loaded row adds its size to the total and its itemId to the ids, in the
                // order the database returned them.
                for (AudioModel audio : audios) {
                    allSize += audio.size;
                    downloadsIds.add(audio.itemId);
                }
            }
        }).start();

        // Runs on the main thread right after the loader starts, so the folder is resolved and
        // created at launch.
        Log.i("setMainFolder", String.valueOf(AppSettings.getFolder()));

    }

    public static void addPage(PageModel page) {
        applicationPages.put(page.id, page);
    }

    public static PageModel getPage(int id) {
        // A missing id yields a new PageModel(id) that is not stored, so repeated misses return
        // distinct objects.
        return applicationPages.get(id) == null ? new PageModel(id) : applicationPages.get(id);
    }

    public static boolean isCache(String id) {
        // Linear search over the ids, matched with String.equals.
        return downloadsIds.indexOf(id) != -1;
    }

    public static void removeIds(String id) {
        downloadsIds.remove(id);
    }

    /**
     * Scans every entry and keeps the last match, so with duplicate itemIds the one added latest
     * wins; null when none match.
     */
    public static AudioModel getAudio(String id) {
        AudioModel audio = null;
        for (AudioModel audioModel : audios) {
            if (audioModel.itemId.equals(id)) audio = audioModel;
        }
        return audio;
    }

    public static void addAudio(AudioModel audio) {
        if (isCache(audio.itemId)) {
            // The old entry, its size and its id make way for the new one. Removing inside the
            // loop ends the iteration with an exception, which is ignored.
            downloadsIds.remove(audio.itemId);
            try {
                for (AudioModel audioModel : audios) {
                    if (audioModel.itemId.equals(audio.itemId)) {
                        allSize -= audioModel.size;
                        audios.remove(audioModel);
                    }
                }
            } catch (ConcurrentModificationException e) {
            }
        }
        allSize += audio.size;
        audios.add(audio);
        // The id goes to the front while the audio goes to the end of audios, so the two lists are
        // ordered differently.
        downloadsIds.add(0, audio.itemId);
    }
}
