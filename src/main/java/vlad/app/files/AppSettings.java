/*
 * Stores the app's user settings in a private preferences file named app_settings and works out
 * the folder where downloaded files go. init must run before any other method, because every
 * getter and toggle reads the static share field; ApplicationLoader calls it in onCreate.
 * setBroadcast, setOpenIn and setSystemDownloader each read the current boolean and commit its
 * negation. The folder path is kept in a static field, so later getFolder calls skip the
 * preferences lookup.
 */
package vlad.app.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.io.File;

import vlad.app.files.Help.AndroidUtilities;

public class AppSettings {

    /**
     * Null until init runs, so a getter or toggle called before that throws NullPointerException.
     */
    private static SharedPreferences share;

    /**
     * Lazily filled by getFolder and replaced or cleared by setFolder; null means not yet resolved
     * or found unwritable.
     */
    private static String folder = null;

    static void init() {
        share = ApplicationLoader.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static boolean isStatus() {
        return share.getBoolean("status", false);
    }

    public static void setBroadcast() {
        // commit writes synchronously, so the next isStatus call already sees the flipped value.
        share.edit().putBoolean("status", !isStatus()).commit();
    }

    /**
     * With warnm set, the path is in app-private storage: first the cache dir's files subfolder,
     * then dataDir/files, and if reading dataDir throws, a path built from the package name.
     * Otherwise it returns the saved or default folder, or null when AndroidUtilities.getCacheDir
     * gives null or the folder cannot be written.
     */
    public static String getFolder() {
        String f = null;
        if (ApplicationLoader.warnm) {
            File cacheDir = new File(ApplicationLoader.applicationContext.getCacheDir(), "files");
            if (cacheDir != null) {
                if (cacheDir.exists()) {
                    return cacheDir.getAbsolutePath();
                }
                if (cacheDir.mkdirs()) {
                    return cacheDir.getAbsolutePath();
                }
            }
            try {
                ApplicationInfo info = ApplicationLoader.applicationContext.getApplicationInfo();
                cacheDir = new File(info.dataDir, "files");
                cacheDir.mkdirs();
                f = cacheDir.getAbsolutePath();
            } catch (Exception e) {
                f = "/data/data/" + ApplicationLoader.applicationContext.getPackageName() + "/files";
            }
        } else {
            File file = AndroidUtilities.getCacheDir();
            if (file != null) {
                if (folder == null) {
                    // With nothing saved, the default is the string form of getCacheDir. An
                    // unwritable folder resets the field to null, so null is returned and the next
                    // call checks again.
                    folder = share.getString("folder", String.valueOf(AndroidUtilities.getCacheDir()));
                    File dir = new File(folder);
                    if (!dir.exists()) dir.mkdirs();
                    if (!dir.canWrite()) folder = null;
                }
                f = folder;
            }
        }
        return f;
    }

    public static boolean openIn() {
        return share.getBoolean("openIn", true);
    }

    public static void setOpenIn() {
        share.edit().putBoolean("openIn", !openIn()).commit();
    }

    public static boolean systemDownloader() {
        return share.getBoolean("systemDownloader", false);
    }

    public static void setSystemDownloader() {
        share.edit().putBoolean("systemDownloader", !systemDownloader()).commit();
    }

    public static void setFolder(String f) {
        SharedPreferences.Editor edit = share.edit();
        // Saving null for a key in SharedPreferences removes it, so the next getFolder falls back
        // to the default folder.
        if (f == null) {
            edit.putString("folder", null);
            folder = null;
        } else {
            folder = f;
            edit.putString("folder", folder);
        }
        edit.commit();
    }
}
