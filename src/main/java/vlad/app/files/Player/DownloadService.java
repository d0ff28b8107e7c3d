/*
 * Shows download progress and result notifications for tracks and, on failure, hands the track to
 * the system DownloadManager. All state is static and set by init, which must run before any other
 * method or the null fields throw. startService and setProgress update one ongoing notification,
 * and finishService, errorService or removeNotification removes it. Result notices use the track
 * key's hash as their id. With warnm set, titles are generic and no result notices appear.
 */
package vlad.app.files.Player;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.ApplicationLoader;
import vlad.app.files.BaseActivity;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Models.AudioModel;

public class DownloadService
{
    /**
     * Fixed id of the single progress notification, so each update replaces the previous one
     * instead of adding another.
     */
    private final static int nid = 1;

    private static NotificationCompat.Builder mBuilder;
    private static PendingIntent contentIntent;
    private static Context context;
    private static DownloadManager downloadManager;
    private static NotificationManager mNotifyManager;

    /**
     * Builds the shared builder once. Later calls only change its title, text and progress, so the
     * icon and ongoing flag set here persist.
     */
    public static void init(Context service)
    {
        context = service;
        downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, BaseActivity.class);
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setOngoing(true).setSmallIcon(android.R.drawable.stat_sys_download);
    }

    public static void setProgress(int progress, String text)
    {
        // progress is out of 100, so 40 shows the bar two-fifths full.
        mBuilder.setProgress(100, progress, false).setContentText(text).setContentIntent(contentIntent);
        mNotifyManager.notify(nid, mBuilder.build());
    }

    public static void startService(AudioModel m)
    {
        // Starts with an indeterminate bar and empty text until the first setProgress call.
        mBuilder.setContentTitle(ApplicationLoader.warnm ? "Кэширую" : m.getFileName()).setProgress(100, 0, true).setContentText("")
                .setContentIntent(contentIntent);
        mNotifyManager.notify(nid, mBuilder.build());
    }

    public static void finishService(AudioModel m)
    {
        // The progress notice is removed first, and with warnm set nothing replaces it.
        mNotifyManager.cancel(nid);
        if(!ApplicationLoader.warnm)
            done(m);
    }

    public static void errorService(String message, AudioModel m)
    {
        mNotifyManager.cancel(nid);
        // As in finishService, the error notice and the fallback download happen only when warnm
        // is off.
        if(!ApplicationLoader.warnm)
            error(message, m);
    }

    /**
     * With a track, posts an error notice under the track key's hash and then retries through
     * systemDownloader. With null, it can only post a generic notice.
     */
    private static void error(String message, AudioModel m)
    {
        Intent intent = new Intent(context, BaseActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(android.R.drawable.stat_notify_error).setContentText("Ошибка загрузки (" + message + ")").setContentIntent(pendingIntent);

        if(m != null)
            mBuilder.setContentTitle(m.getFileName());
        else
            mBuilder.setContentTitle("Неизвестная ошибка");

        if(m == null)
        {
            // No track key exists, so the id comes from AndroidUtilities.random(43, 1111), which
            // lets separate errors show separately unless two ids match.
            mNotifyManager.notify(AndroidUtilities.random(43, 1111), mBuilder.build());
        }
        else
        {
            // This is the same id done uses, so a later success notice for this track replaces
            // this one.
            mNotifyManager.notify(m.itemId.hashCode(), mBuilder.build());
            // Fall back to the system download manager
            systemDownloader(m);
        }
    }


    /**
     * Rewrites audio.uri to the local Downloads path before the row is saved, so the stored entry
     * points at the file rather than the remote url.
     */
    public static void systemDownloader(final AudioModel audio)
    {
        try
        {
            // Uri.parse and the Request constructor run first, so if DownloadManager rejects the
            // url, the IllegalArgumentException is thrown before uri changes and lands in the
            // catch.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audio.uri));
            request.setTitle(audio.getFileName());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            // The name is computed once and used for both the destination and the stored path, so
            // the saved uri matches the file DownloadManager writes.
            String name = downloadFileName(audio);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            audio.uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + name;
            downloadManager.enqueue(request);
        }
        catch(IllegalArgumentException ex)
        {
            // On IllegalArgumentException the request is built and enqueued once more over http.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audio.uri).buildUpon().scheme("http").build());
            audio.uri = "music" + AndroidUtilities.random(1, 9393);
            request.setTitle(audio.getFileName());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            String name = downloadFileName(audio);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            audio.uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + name;
            downloadManager.enqueue(request);
        }
        // The database write runs off the calling thread, after uri already holds the Downloads
        // path.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SQLDatabase.addAudioSD(audio);
            }
        }).start();
    }

    /**
     * File names can contain slashes from the artist or title, which would name subfolders; for
     * example, AC/DC - Song.mp3 becomes AC_DC - Song.mp3.
     */
    private static String downloadFileName(AudioModel m)
    {
        return m.getFileName().replace('/', '_').replace('\\', '_');
    }

    /**
     * Called only with warnm off. A null track is reported as a generic error instead.
     */
    private static void done(AudioModel m)
    {
        if(m == null)
        {
            error("exception", null);
        }
        else
        {
            // Tapping the notice opens the track's uri as audio/mp3, and the notice text also
            // shows that uri.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m.uri));
            intent.setDataAndType(Uri.parse(m.uri), "audio/mp3");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(m.getFileName())
                    .setContentText("Загрузка завершена (" + m.uri + ")").setContentIntent(pendingIntent);
            mNotifyManager.notify(m.itemId.hashCode(), mBuilder.build());
        }
    }

    /**
     * Cancels only the progress notice; result notices stay.
     */
    public static void removeNotification()
    {
        mNotifyManager.cancel(nid);
    }
}
