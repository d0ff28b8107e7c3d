/*
 * Stores the app's local data in an SQLite database named vk_audio: saved audio records with their
 * file path and size, cached page JSON, and a search history list. Every static method opens its
 * own helper and connection through ApplicationLoader.applicationContext and closes it when done,
 * so callers never hold a connection. Reads run on the calling thread and return fresh
 * collections. Five of the six writers run on a new background thread. deleteAudioSD and
 * updateAudioSize also change ApplicationLoader's in-memory audio entry first, so it is updated
 * before the row is.
 */
package vlad.app.files.API;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Models.PageModel;

public class SQLDatabase extends SQLiteOpenHelper {

    public SQLDatabase(Context context) {
        // Version 1 with no upgrade steps; onCreate runs only when the database file is first
        // created, so a schema change here does not reach a database that already exists.
        super(context, "vk_audio", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        // There is no unique constraint on vk_id and owner_id, so the same audio can be inserted
        // twice, and the delete and update below then touch every matching row. path defaults to
        // the literal text 'null', not SQL NULL.
        db.execSQL("CREATE TABLE audios_sd (position INTEGER PRIMARY KEY AUTOINCREMENT, vk_id INTEGER, owner_id INTEGER, list TEXT, data BLOB, path TEXT DEFAULT 'null', size INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE audios (position INTEGER PRIMARY KEY AUTOINCREMENT, vk_id INTEGER, owner_id INTEGER, list TEXT, data BLOB, album_id INTEGER);");
        // Page rows hold only JSON text; getPages keys them by the id found inside it.
        db.execSQL("CREATE TABLE pages (position INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB);");
        // The AUTOINCREMENT position grows with each insert, and getSearchHistory relies on it to
        // list the newest query first.
        db.execSQL("CREATE TABLE searchHistory (position INTEGER PRIMARY KEY AUTOINCREMENT, q TEXT);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void deleteAudioSD(final int vkId, final int ownerId) {
        // The in-memory entry is dropped at once, keyed as owner_id, underscore, vk_id (owner 12
        // and audio 34 give "12_34"); the row delete happens later on its own thread.
        ApplicationLoader.removeIds(ownerId + "_" + vkId);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
                // Both ids must match, so the same vk_id under another owner is left alone.
                db.delete("audios_sd", "vk_id = ? AND owner_id = ?", new String[]{String.valueOf(vkId), String.valueOf(ownerId)});
                db.close();
            }
        });
        thread.start();
    }

    public static void updateAudioSize(final long size, final int vkId, final int ownerId) {
        // Only an audio already in the memory cache is updated there; the database row is updated
        // either way.
        if (ApplicationLoader.isCache(ownerId + "_" + vkId)) {
            AudioModel audioModel = ApplicationLoader.getAudio(ownerId + "_" + vkId);
            audioModel.size = size;
            ApplicationLoader.addAudio(audioModel);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each background write opens and closes its own connection instead of sharing
                // one.
                SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("size", size);
                db.update("audios_sd", contentValues, "vk_id = ? AND owner_id = ?", new String[]{String.valueOf(vkId), String.valueOf(ownerId)});
                db.close();
            }
        });
        thread.start();
    }

    /**
     * Runs on the caller's thread, unlike the other writers. getAudiosSD later parses the data
     * column with AudioModel.parse, so audioModel.toString() must produce JSON that parse accepts.
     * Path and size get their own columns, so they can change without rewriting data.
     */
    public static void addAudioSD(AudioModel audioModel) {
        SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", audioModel.toString());
        contentValues.put("path", audioModel.uri);
        contentValues.put("size", audioModel.size);
        contentValues.put("vk_id", audioModel.id);
        contentValues.put("owner_id", audioModel.owner_id);
        // Every row is tagged with the list value "save"; the readers here do not filter on it.
        contentValues.put("list", "save");
        long rowId = db.insert("audios_sd", null, contentValues);
        // insert returns the new row id, or -1 if the insert failed; only the log shows which.
        Log.e("SQL.addAudioSD", String.valueOf(rowId));
        db.close();
    }

    public static ArrayList<AudioModel> getAudiosSD() {
        ArrayList<AudioModel> items = new ArrayList<>();

        AudioModel audioModel;
        SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        // With no selection and no ordering, every saved row is read in whatever order SQLite
        // returns.
        Cursor c = db.query("audios_sd", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int dataIndex = c.getColumnIndex("data");
            int pathIndex = c.getColumnIndex("path");
            int sizeIndex = c.getColumnIndex("size");

            // a row that fails to parse stops reading the remaining rows
            try {
                do {
                    audioModel = AudioModel.parse(new JSONObject(c.getString(dataIndex)));
                    // The size and path columns override whatever the stored JSON holds, because
                    // updateAudioSize changes only the column.
                    audioModel.size = c.getInt(sizeIndex);
                    audioModel.uri = c.getString(pathIndex);
                    // Marks every returned item as coming from local storage.
                    audioModel.cache = true;

                    items.add(audioModel);
                } while (c.moveToNext());
            } catch (JSONException e) {
                Log.e("SQL.addAudioSD", String.valueOf(e));
            }
        }

        c.close();
        db.close();
        // Reverses the read order; when rows come back in position order, this puts the most
        // recently saved audio first.
        Collections.reverse(items);
        return items;
    }

    public static ArrayMap<Integer, PageModel> getPages() {
        ArrayMap<Integer, PageModel> items = new ArrayMap<>();

        SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        Cursor c = db.query("pages", null, null, null, null, null, null);
        // A row that fails to parse ends the loop, and the pages read before it are still
        // returned.
        try {
            if (c.moveToFirst()) {
                int dataIndex = c.getColumnIndex("data");

                do {
                    PageModel pageModel = new PageModel(new JSONObject(c.getString(dataIndex)));
                    // Keyed by page id, so when two rows share an id the later one replaces the
                    // earlier in the map.
                    items.put(pageModel.id, pageModel);
                } while (c.moveToNext());
            }
        } catch (JSONException err) {
        }

        c.close();
        db.close();

        return items;
    }

    public static void addPages(final JSONArray pages) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
                try {
                    // Pages are stored in array order. A JSONException on any element stops the
                    // loop, leaving earlier pages saved and later ones skipped; the connection is
                    // closed either way.
                    for (int i = 0; i != pages.length(); i++) {
                        PageModel page = new PageModel(pages.getJSONObject(i));
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("data", String.valueOf(page));
                        // Each page is written as its string form and also passed to
                        // ApplicationLoader.addPage, so the memory copy and the table fill
                        // together.
                        db.replace("pages", null, contentValues);

                        ApplicationLoader.addPage(page);
                    }
                } catch (JSONException err) {
                }
                db.close();
            }
        });
        thread.start();
    }

    public static void clearSearchHistory() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
                // A null where clause deletes every row.
                db.delete("searchHistory", null, null);
                db.close();
            }
        });
        thread.start();
    }

    public static ArrayList<String> getSearchHistory() {
        ArrayList<String> items = new ArrayList<>();
        SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
        // Ordering by position descending lists the most recent query first.
        Cursor c = db.query("searchHistory", new String[]{"q"}, null, null, null, null, "position DESC");
        if (c.moveToFirst()) {
            int qIndex = c.getColumnIndex("q");

            do {
                items.add(c.getString(qIndex));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return items;
    }

    public static void addSearchHistory(final String text) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new SQLDatabase(ApplicationLoader.applicationContext).getWritableDatabase();
                // Deleting any equal query before inserting keeps each text only once and moves a
                // repeated search to the top. With history a, b (newest first), adding b leaves b,
                // a. A null text is stored as the string "null" by String.valueOf.
                db.delete("searchHistory", "q = ?", new String[]{String.valueOf(text)});
                ContentValues contentValues = new ContentValues();
                contentValues.put("q", String.valueOf(text));
                db.insert("searchHistory", null, contentValues);
                db.close();
            }
        });
        thread.start();
    }
}
