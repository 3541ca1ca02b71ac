/*
 * Tests the foreground notification that VisualService posts and the channel it posts on. The
 * first test follows the whole path: a display is attached, the app is launched, the page opens an
 * output, and the started service is run as the system would run it. The second test builds the
 * service without an intent and calls onStartCommand with a null one, as a sticky restart does. It
 * also creates the channel beforehand to show that an existing channel is not changed.
 */
package me.valtenix.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisualServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theOpenOutputKeepsAnOngoingNotificationNamingItsDisplay() {
        AndroidHost.attachDisplay("Projector", 1920, 1080);
        AndroidHost.launch().page.openVisual("{}", "fill");
        VisualService service = AndroidHost.runStartedService();

        // The notification read here is the one the service passed to startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.output_notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text names the display the output opened on, here Projector.
        assertEquals(app.getString(R.string.output_notification_text_named, "Projector"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ongoing flag is one bit of the notification's flags, so it is masked.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_stat_output, notification.getSmallIcon().getResId());
        assertNotNull(app.getDrawable(R.drawable.ic_stat_output));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationChannel channel = AndroidHost.notificationManager().getNotificationChannel(notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(app.getString(R.string.output_channel_name), channel.getName().toString());
    }

    @Test
    public void aStickyRestartKeepsTheChannelAndDropsTheName() {
        // The channel is created only once: a channel already there is left as it is.
        NotificationChannel existing = new NotificationChannel("blackbox-output", "Renamed", NotificationManager.IMPORTANCE_MIN);
        // The id must be the one the service posts on, or the final check would look at a channel
        // the service never touched.
        AndroidHost.notificationManager().createNotificationChannel(existing);

        VisualService service = Robolectric.buildService(VisualService.class, null).create().get();
        // A null intent carries no display name, so the service must still build a notification
        // without one.
        service.onStartCommand(null, 0, 1);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Without a name, the text falls back to the plain string that names no display.
        assertEquals(app.getString(R.string.output_notification_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The name is still "Renamed", so the service neither recreates nor renames an existing
        // channel.
        assertEquals("Renamed", AndroidHost.notificationManager().getNotificationChannel("blackbox-output").getName().toString());
    }
}
