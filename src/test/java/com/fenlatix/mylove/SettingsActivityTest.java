/*
 * Drives the settings screen under Robolectric: each test seeds shared preferences through helpers
 * from MainActivityTest, builds activities, clicks views and then checks stored preferences, shown
 * text, alarms, dialogs or toasts. Activities are not really launched; a click only records an
 * intent, which the test fetches with getNextStartedActivity and hands to a freshly built
 * activity, so the chain from main screen to settings to names is joined by hand. Each test here
 * that builds the main screen stores a start date first.
 */
package com.fenlatix.mylove;

import static com.fenlatix.mylove.MainActivityTest.prefs;
import static com.fenlatix.mylove.MainActivityTest.scheduledAlarm;
import static com.fenlatix.mylove.MainActivityTest.shownPictureResource;
import static com.fenlatix.mylove.MainActivityTest.storeStartDate;
import static com.fenlatix.mylove.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.GregorianCalendar;

/** The settings screen and its rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Runs the full create, start and resume cycle so views and stored values are in place before
     * any click.
     */
    static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens the names screen from its Settings row. */
    static NameChangeActivity openNames(SettingsActivity settings) {
        // Robolectric records the intent this click starts instead of opening a screen, so the
        // next line takes it back and builds the names screen from it, letting any extras in that
        // intent reach it.
        settings.findViewById(R.id.row_names).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(NameChangeActivity.class, intent).setup().get();
    }

    static void typeName(NameChangeActivity names, String name) {
        ((EditText) names.findViewById(R.id.editText_changeNames)).setText(name);
    }

    /**
     * Pressing the main screen's settings button both stores the image picker size and starts
     * settings; the started intent is reused so the settings screen sees what main put into it.
     */
    @Test
    public void settingsButtonOpensSettingsWithTheStoredNamesAndDate() {
        storeStartDate(LocalDate.of(2020, 3, 14));
        prefs().edit().putString("partnerName", "Anna & Ben").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_button).performClick();

        assertEquals(200, prefs().getInt("imagePickerWidth", 0));
        assertEquals(150, prefs().getInt("imagePickerHeight", 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("Anna & Ben", text(settings, R.id.textview_names));
        // GregorianCalendar counts months from zero, so month index 2 is the same month as
        // LocalDate's 3; formatting it with the default medium style matches the label without
        // fixing a locale.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2020, 2, 14).getTime());
        assertEquals(date, text(settings, R.id.textview_date));
    }

    @Test
    public void doneSavesTheNamesAndSettingsShowsThem() {
        prefs().edit().putString("partnerName", "Anna").commit();
        SettingsActivity settings = openSettings();
        NameChangeActivity names = openNames(settings);
        EditText field = names.findViewById(R.id.editText_changeNames);
        assertEquals("Anna", field.getText().toString());

        typeName(names, "Anna & Ben");
        // The done action alone must save and finish; no back or up step follows.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(names.isFinishing());
        assertEquals("Anna & Ben", prefs().getString("partnerName", null));

        // Delivering a result back to settings makes it redraw the names row from preferences,
        // even though the result code is cancelled and no data is passed.
        shadowOf(settings).receiveResult(names.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("Anna & Ben", text(settings, R.id.textview_names));
    }

    @Test
    public void backSavesAnEmptyNameAndTheMainScreenShowsTheAppName() {
        storeStartDate(LocalDate.now());
        prefs().edit().putString("partnerName", "Anna").commit();
        NameChangeActivity names = openNames(openSettings());
        typeName(names, "");
        names.onBackPressed();

        assertTrue(names.isFinishing());
        assertEquals("", prefs().getString("partnerName", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the stored name empty, the main screen falls back to the app name rather than
        // showing blank text.
        assertEquals("My Love", text(main, R.id.textViewNames));
    }

    @Test
    public void upSavesTheNames() {
        NameChangeActivity names = openNames(openSettings());
        typeName(names, "Ben");
        shadowOf(names).clickMenuItem(android.R.id.home);
        assertEquals("Ben", prefs().getString("partnerName", null));
    }

    @Test
    public void resetPictureRemovesItAndTheMainScreenShowsS1() {
        storeStartDate(LocalDate.now());
        prefs().edit().putString("image", "not a picture").commit();
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.button_reset_image).performClick();

        // Reset must drop the key entirely, not store an empty value, and must also close
        // settings.
        assertFalse(prefs().contains("image"));
        assertTrue(settings.isFinishing());
        assertEquals(R.drawable.s1, shownPictureResource(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void notificationSwitchAndItsRowStoreTheChoiceAndSetOrClearTheAlarm() {
        storeStartDate(LocalDate.now().minusDays(10));
        SettingsActivity settings = openSettings();
        Switch toggle = settings.findViewById(R.id.switch_messages);
        // Without a stored choice the switch starts checked, so notifications count as on by
        // default.
        assertTrue(toggle.isChecked());

        toggle.performClick();
        assertFalse(prefs().getBoolean("notifications", true));
        assertNull(scheduledAlarm());

        // Clicking the row, not only the switch, flips the choice back on and schedules the alarm
        // again.
        settings.findViewById(R.id.row_messages).performClick();
        assertTrue(toggle.isChecked());
        assertTrue(prefs().getBoolean("notifications", false));
        assertNotNull(scheduledAlarm());
    }

    @Test
    public void storedOffShowsTheSwitchUnchecked() {
        prefs().edit().putBoolean("notifications", false).commit();
        assertFalse(((Switch) openSettings().findViewById(R.id.switch_messages)).isChecked());
    }

    static void confirmPrivacy(SettingsActivity settings) {
        settings.findViewById(R.id.button_privacy).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the dialog click, so the started intent exists
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void privacyOkOpensThePrivacyPage() {
        SettingsActivity settings = openSettings();
        confirmPrivacy(settings);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app-vendor.example/privacy/", intent.getDataString());
    }

    @Test
    public void privacyOkWithoutABrowserShowsAToast() {
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, which settings must catch and turn into the toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SettingsActivity settings = openSettings();
        confirmPrivacy(settings);
        assertEquals("No application can handle this request. Please install a webbrowser", ShadowToast.getTextOfLatestToast());
    }
}
