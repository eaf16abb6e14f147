package com.fenlatix.mylove;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Shows MyDatePickerFragment at the stored start date and saves the picked one. Both a picked
 * date and a cancel dismiss the dialog, which finishes the activity.
 */
public class DateChangeActivity extends AppCompatActivity implements MyDatePickerFragment.DateChangeInterface, DialogInterface.OnDismissListener {

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stored months are 1-based, the fragment's are 0-based. Missing keys fall back to today.
        Calendar calendar = Calendar.getInstance();
        Bundle arguments = new Bundle();
        arguments.putInt("year", sharedPreferences.getInt("year", calendar.get(Calendar.YEAR)));
        arguments.putInt("month", sharedPreferences.getInt("month", calendar.get(Calendar.MONTH) + 1) - 1);
        arguments.putInt("day", sharedPreferences.getInt("dayOfMonth", calendar.get(Calendar.DAY_OF_MONTH)));

        MyDatePickerFragment fragment = new MyDatePickerFragment();
        fragment.setArguments(arguments);
        fragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void selectedNewDate(int year, int month, int day) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("year", year);
        editor.putInt("month", month + 1); // JANUARY starts with 0, therefore adding 1
        editor.putInt("dayOfMonth", day);
        editor.apply();

        // The main screen reschedules only once a day, so the alarm follows the new date here.
        MLNotificationManager.scheduleLocalNotifications(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
