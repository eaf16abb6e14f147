/*
 * Checks the whole alarm round trip. A milestone alarm is scheduled for a start date 100 days back
 * and its PendingIntent is fired by hand. The notification it posts is then inspected, along with
 * the alarm that AlarmReceiver sets afterwards.
 */
package com.fenlatix.mylove;

import static com.fenlatix.mylove.MainActivityTest.noonOf;
import static com.fenlatix.mylove.MainActivityTest.scheduledAlarm;
import static com.fenlatix.mylove.MainActivityTest.storeStartDate;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

/** The milestone alarm reaches AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmPostsTheNotificationAndMovesOnToTheNextMilestone() throws Exception {
        LocalDate start = LocalDate.now().minusDays(100);
        storeStartDate(start);
        Context context = RuntimeEnvironment.getApplication();
        // The title and message asserted below reach the notification only through the intent
        // extras that AlarmReceiver reads, so they show what scheduleAlarm puts there for a new
        // MLSpecialDate.
        MLNotificationManager.scheduleAlarm(new MLSpecialDate(), context);

        // send() delivers the intent as the alarm would. Idling the main looper lets the broadcast
        // run onReceive before the notification list is read; without it the list would still be
        // empty.
        scheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> notifications = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("notificationChannel", notification.getChannelId());
        assertEquals("My Love", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today is a special day", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // today's 100 days are over; the next milestone is 111 days
        assertEquals(noonOf(start.plusDays(111)), scheduledAlarm().triggerAtTime);
    }
}
