/*
 * Foreground service that mirrors MediaController's state in a notification. Each startService
 * call reads the active track and the paused flag, then posts or updates a single notification.
 * With nothing active, the service stops itself. The notification goes away when the service is
 * destroyed.
 */
package vlad.app.files.Player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import vlad.app.files.Models.AudioModel;
import vlad.app.files.R;

/**
 * Runs while MediaController plays. Each start shows the active track and whether it is paused in
 * an ongoing notification; a tap on it opens the player screen.
 */
public class MusicPlayerService extends Service {

    /**
     * A fixed id means each start replaces the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL = "player";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioModel audio = MediaController.getInstance().getActiveAudio();
        // Stop at once when nothing is active, so no empty notification is shown.
        if (audio == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // From Android 8 a notification needs a channel. Creating it again with the same id on
        // later starts does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Плеер", NotificationManager.IMPORTANCE_LOW));
        }
        boolean paused = MediaController.getInstance().isPaused();
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MusicActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The icon shows the opposite state: a play icon while paused, a pause icon while playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(paused ? R.drawable.ic_action_play : R.drawable.ic_action_pause)
                .setContentTitle(audio.title)
                .setContentText(audio.artist + (paused ? " | Пауза" : " | Играет"))
                .setContentIntent(open)
                .setOngoing(true);
        // The first call makes the service foreground; later calls with the same id only update
        // the notification.
        startForeground(NOTIFICATION_ID, builder.build());
        // NOT_STICKY: a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
