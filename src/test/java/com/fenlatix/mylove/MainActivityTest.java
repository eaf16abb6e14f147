/*
 * Starts the app's screens as the launcher would and checks the first start, the main screen's
 * counts, the special-day dialog and the milestone alarm. Its static helpers are shared by the
 * other screen tests. Those tests store a start date with storeStartDate before building any
 * activity that needs one.
 */
package com.fenlatix.mylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.GregorianCalendar;

/** First start, main screen and special day: the app started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application's default shared preferences, the same store the activities read and write.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a start date as FirststartActivity does, with a 1-based month. */
    static void storeStartDate(LocalDate date) {
        // commit() writes synchronously, so the date is in place before the next activity is
        // built.
        prefs().edit().putInt("year", date.getYear()).putInt("month", date.getMonthValue())
                .putInt("dayOfMonth", date.getDayOfMonth()).commit();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The alarm the app keeps set, or null. */
    static ShadowAlarmManager.ScheduledAlarm scheduledAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        // The next scheduled alarm, left in place. Several asserts may read the same alarm, and
        // null means none is set.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The drawable resource that the main screen's picture was decoded from. */
    static int shownPictureResource(MainActivity main) {
        ImageView picture = main.findViewById(R.id.imgPicker);
        // Robolectric records which resource a bitmap was decoded from. This tells which built-in
        // drawable is shown without comparing pixels.
        return shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    static long noonOf(LocalDate date) {
        // Milestone alarms are expected at 12:00 local time on the milestone day. Converting
        // through the system default zone gives the epoch milliseconds that the alarm's trigger
        // time holds.
        return date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void firstStartSavesAPastDateWithA1BasedMonthAndOpensTheMainScreen() {
        // With no start date stored, MainActivity is expected to start FirststartActivity and
        // finish itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirststartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        FirststartActivity first = Robolectric.buildActivity(FirststartActivity.class, next).setup().get();
        ((DatePicker) first.findViewById(R.id.datePickerSetup)).updateDate(2020, 2, 14);
        first.findViewById(R.id.buttonSaveDate).performClick();

        assertEquals(2020, prefs().getInt("year", 0));
        assertEquals(3, prefs().getInt("month", 0));
        assertEquals(14, prefs().getInt("dayOfMonth", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void firstStartRefusesAFutureDate() {
        FirststartActivity first = Robolectric.buildActivity(FirststartActivity.class).setup().get();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((DatePicker) first.findViewById(R.id.datePickerSetup))
                .updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        // A date after today must raise an alert. Nothing is stored and no screen is started.
        first.findViewById(R.id.buttonSaveDate).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The date must not be in the future.", shadowOf(dialog).getMessage().toString());
        assertFalse(prefs().contains("year"));
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void mainScreenShowsTheTimeSinceTheStoredDateAndRollsOver() {
        LocalDate start = LocalDate.now().minusDays(10);
        storeStartDate(start);
        prefs().edit().putString("partnerName", "Anna & Ben").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Anna & Ben", text(main, R.id.textViewNames));
        assertEquals("10 days", text(main, R.id.textViewCombined));
        // Ten days is less than a month and one full week, so the single counts read 0 months, 1
        // week and 10 days.
        assertEquals("0 months", text(main, R.id.einzelnMonate));
        assertEquals("1 week", text(main, R.id.einzelnWochen));
        assertEquals("10 days", text(main, R.id.einzelnTage));
        GregorianCalendar startCalendar = new GregorianCalendar(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(startCalendar.getTime()), text(main, R.id.textViewAnniversary));

        // the polling loop refreshes once the day of month differs from the last one it saw
        storeStartDate(LocalDate.now().minusDays(20));
        // With lastDay at -1 the polling loop sees a day change on its next check, so the rollover
        // runs without waiting for midnight. Idling the main looper for 500 ms is expected to
        // cover that check.
        main.lastDay = -1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("20 days", text(main, R.id.textViewCombined));
        // 20 days hold two full weeks; the remaining 6 days are dropped from the week count.
        assertEquals("2 weeks", text(main, R.id.einzelnWochen));
    }

    @Test
    public void mainScreenWithoutNamesOrPictureShowsTheAppNameAndS1() {
        storeStartDate(LocalDate.now());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("My Love", text(main, R.id.textViewNames));
        assertEquals("0 days", text(main, R.id.textViewCombined));
        // With no stored picture the main screen decodes drawable s1.
        assertEquals(R.drawable.s1, shownPictureResource(main));
    }

    @Test
    public void specialDayShowsTheMergedMilestonesAndSetsTheAlarmForTheNextOne() {
        // 350 days are also 50 weeks: both milestones fall today and are merged into one text
        LocalDate start = LocalDate.now().minusDays(350);
        storeStartDate(start);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling one second gives the main screen time to show the special-day dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Special day", shadowOf(dialog).getTitle().toString());
        // The first milestone stands alone on its line, and any further one follows "and also:".
        assertEquals("Today you have been together for:\n50 weeks\n\nand also:\n350 days",
                shadowOf(dialog).getMessage().toString());

        // the next milestone is the first year, moved to 1 March when it would be 29 February
        LocalDate oneYear = start.getMonthValue() == 2 && start.getDayOfMonth() == 29
                ? LocalDate.of(start.getYear() + 1, 3, 1) : start.plusYears(1);
        // The alarm goes to the first milestone after today. With 350 days behind, the first year
        // lies 15 or 16 days ahead, and no other milestone is expected in between.
        assertEquals(noonOf(oneYear), scheduledAlarm().triggerAtTime);
    }

    @Test
    public void noAlarmIsSetWhenNotificationsAreOff() {
        storeStartDate(LocalDate.now().minusDays(350));
        prefs().edit().putBoolean("notifications", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With "notifications" false, no alarm is set even on a special day.
        assertNull(scheduledAlarm());
    }
}
