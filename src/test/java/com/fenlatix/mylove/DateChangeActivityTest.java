/*
 * Drives the start-date change from the Settings date row to DateChangeActivity's picker dialog
 * and back. A confirmed date must be stored with a 1-based month, must set the alarm and must show
 * in Settings. A cancel must leave the stored date alone. Both paths must finish the activity,
 * because dismissing the dialog is what ends it.
 */
package com.fenlatix.mylove;

import static com.fenlatix.mylove.MainActivityTest.prefs;
import static com.fenlatix.mylove.MainActivityTest.scheduledAlarm;
import static com.fenlatix.mylove.MainActivityTest.storeStartDate;
import static com.fenlatix.mylove.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.GregorianCalendar;

/** The start date changed from the Settings date row. */
@RunWith(RobolectricTestRunner.class)
public class DateChangeActivityTest {

    /**
     * setup() runs onCreate, which shows the picker fragment. The latest dialog is therefore that
     * picker.
     */
    static DatePickerDialog openDialog(Intent intent) {
        Robolectric.buildActivity(DateChangeActivity.class, intent).setup();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickedDateIsStoredAndShownInSettings() {
        storeStartDate(LocalDate.of(2020, 3, 14));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.row_date).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DateChangeActivity.class.getName(), intent.getComponent().getClassName());

        DatePickerDialog dialog = openDialog(intent);
        DatePicker picker = dialog.getDatePicker();
        assertEquals(2020, picker.getYear());
        // The stored month 3 arrives in the picker as 2, because DateChangeActivity subtracts 1
        // for the 0-based picker.
        assertEquals(2, picker.getMonth());
        assertEquals(14, picker.getDayOfMonth());

        // Month 4 in the 0-based picker is May, so the preferences must hold 5 after the save.
        dialog.updateDate(2019, 4, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2019, prefs().getInt("year", 0));
        assertEquals(5, prefs().getInt("month", 0));
        assertEquals(2, prefs().getInt("dayOfMonth", 0));
        assertNotNull(scheduledAlarm());
        assertTrue(dialog.getOwnerActivity().isFinishing());

        // The date shown is expected to change even with RESULT_CANCELED. DateChangeActivity sets
        // no result of its own, and the new value is already in the preferences by then.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // GregorianCalendar also counts months from 0, so (2019, 4, 2) is 2 May 2019, formatted in
        // the default locale's medium style.
        String shown = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2019, 4, 2).getTime());
        assertEquals(shown, text(settings, R.id.textview_date));
    }

    @Test
    public void cancelKeepsTheStoredDate() {
        storeStartDate(LocalDate.of(2020, 3, 14));
        DatePickerDialog dialog = openDialog(new Intent());
        dialog.updateDate(2019, 4, 2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.getOwnerActivity().isFinishing());
        assertEquals(2020, prefs().getInt("year", 0));
        assertEquals(3, prefs().getInt("month", 0));
        assertEquals(14, prefs().getInt("dayOfMonth", 0));
    }
}
