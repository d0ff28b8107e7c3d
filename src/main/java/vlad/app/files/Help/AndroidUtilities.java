package vlad.app.files.Help;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import vlad.app.files.ApplicationLoader;

/**
 * Static helpers. All of them read ApplicationLoader.applicationContext, so the Application must
 * have been created first.
 */
public class AndroidUtilities {

    /**
     * The plugin app that the lists, downloads and menus need.
     */
    private static final String PLUGIN_PACKAGE = "vlad.app.files.plugin";

    private static final Random generator = new Random();

    public static void runOnUIThread(Runnable runnable) {
        ApplicationLoader.applicationHandler.post(runnable);
    }

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static int getColor(int res) {
        return ContextCompat.getColor(ApplicationLoader.applicationContext, res);
    }

    public static boolean isPackageExisted(String packageName) {
        try {
            ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPlugin() {
        return isPackageExisted(PLUGIN_PACKAGE);
    }

    /**
     * The external cache dir, or the internal one when there is no external storage.
     */
    public static File getCacheDir() {
        File dir = ApplicationLoader.applicationContext.getExternalCacheDir();
        return dir != null ? dir : ApplicationLoader.applicationContext.getCacheDir();
    }

    /**
     * SHA-1 of each signature of the package, as upper-case hex bytes joined by ':'.
     */
    public static String[] getCertificateFingerprint(Context context, String packageName) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (info.signatures == null) return null;
        String[] result = new String[info.signatures.length];
        for (int i = 0; i < info.signatures.length; i++) {
            Signature signature = info.signatures[i];
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() != 0) hex.append(':');
                hex.append(String.format("%02X", b));
            }
            result[i] = hex.toString();
        }
        return result;
    }

    /**
     * Seconds as "m:ss", e.g. 185 gives "3:05".
     */
    public static String duration(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Bytes in the largest unit that keeps the number at 1 or more, e.g. 1572864 gives "1.5 MB".
     */
    public static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Average bitrate in kbps of a file of this size that plays for this many seconds.
     */
    public static long bitrate(int seconds, long bytes) {
        return seconds <= 0 ? 0 : bytes * 8 / 1000 / seconds;
    }

    /**
     * A number from min to max, both included.
     */
    public static int random(int min, int max) {
        return min + generator.nextInt(max - min + 1);
    }

    /**
     * "Was online" text for a user of this sex (1 female) last seen at this unix time.
     */
    public static String last_date(int sex, int time) {
        String was = sex == 1 ? "была в сети " : "был в сети ";
        Date date = new Date(time * 1000L);
        Calendar seen = Calendar.getInstance();
        seen.setTime(date);
        Calendar today = Calendar.getInstance();
        String clock = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        if (seen.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            int days = today.get(Calendar.DAY_OF_YEAR) - seen.get(Calendar.DAY_OF_YEAR);
            if (days == 0) return was + "в " + clock;
            if (days == 1) return was + "вчера в " + clock;
        }
        return was + new SimpleDateFormat("d MMM yyyy", new Locale("ru")).format(date) + " в " + clock;
    }

    /**
     * n with the Russian plural form that fits it, e.g. 1 "учасник", 3 "учасника", 5 "учасников".
     */
    public static String declOfNum(int n, String one, String few, String many) {
        int n100 = Math.abs(n) % 100;
        int n10 = n100 % 10;
        String form;
        if (n100 >= 11 && n100 <= 14) form = many;
        else if (n10 == 1) form = one;
        else if (n10 >= 2 && n10 <= 4) form = few;
        else form = many;
        return n + " " + form;
    }
}
