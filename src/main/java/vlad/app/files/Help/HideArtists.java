package vlad.app.files.Help;

import java.util.Locale;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.R;

/**
 * Artists whose audios the app does not show; the list is the string-array hide_artists.
 */
public class HideArtists {

    private static String[] artists = null;

    /**
     * True when the text names a hidden artist, in any letter case.
     */
    public static boolean isCheck(String text) {
        if (text == null) return false;
        if (artists == null)
            artists = ApplicationLoader.applicationContext.getResources().getStringArray(R.array.hide_artists);
        String lower = text.toLowerCase(Locale.ROOT);
        for (String artist : artists) {
            if (lower.contains(artist.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
