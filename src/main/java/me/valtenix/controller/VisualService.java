package me.valtenix.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that keeps the app running while the output is open, with an ongoing
 * notification naming the display.
 *
 * <p>Started when the controller opens an output and stopped when it closes.
 */
public class VisualService extends Service {

    private static final String EXTRA_DISPLAY = "display";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "blackbox-output";

    /** Start the service (or re-notify it) on behalf of a freshly opened output. */
    static void start(Context context, String displayName) {
        Intent intent = new Intent(context, VisualService.class);
        intent.putExtra(EXTRA_DISPLAY, displayName);
        // A service started this way must call startForeground soon after it starts.
        // onStartCommand does so on every start, including repeated starts while it is already
        // running.
        ContextCompat.startForegroundService(context, intent);
    }

    /** Stop the service: the output has closed. */
    static void stop(Context context) {
        // Stopping a service that is not running does nothing, so closeVisual can call this
        // unconditionally.
        context.stopService(new Intent(context, VisualService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the notification falls back to the text
        // without a display name.
        String displayName = intent == null ? null : intent.getStringExtra(EXTRA_DISPLAY);
        createChannel();
        // The id is fixed, so a second start replaces the ongoing notification instead of adding
        // another.
        startForeground(NOTIFICATION_ID, buildNotification(displayName));
        return START_STICKY;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only if it is absent; an existing channel is left as it is.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        // Low importance: a notification shade entry, not a heads-up and not a sound.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.output_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.output_channel_description));
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification(String displayName) {
        // Tapping the notification returns to the controller.
        Intent activityIntent = new Intent(this, MainActivity.class);
        PendingIntent openController = PendingIntent.getActivity(
                this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String text = displayName == null
                ? getString(R.string.output_notification_text)
                : getString(R.string.output_notification_text_named, displayName);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.output_notification_title))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_output)
                .setOngoing(true)
                .setContentIntent(openController)
                .build();
    }
}
