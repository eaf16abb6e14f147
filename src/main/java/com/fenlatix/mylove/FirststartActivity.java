/*
 * Lets the user pick a start date that is not in the future and stores it in the default
 * SharedPreferences as year, month (1-based) and dayOfMonth. onCreate loads the preferences and
 * the picker, and changeDate then presets the picker from the stored date or from today. saveDate
 * writes an accepted date, opens MainActivity and closes this screen; for a future date it only
 * shows an alert.
 */
package com.fenlatix.mylove;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class FirststartActivity extends AppCompatActivity {
    DatePicker datePicker;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firststart);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The editor is created once here and reused by saveDate, so onCreate has to run before
        // saveDate.
        editor = sharedPreferences.edit();

        datePicker = findViewById(R.id.datePickerSetup);
        // keep the picker's child views from taking focus
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        setTitle(R.string.setup);

        changeDate();
    }

    void changeDate() {
        // set it to the date it was before or to the current date on first start
        Calendar calendar = Calendar.getInstance();
        int yearSystem = calendar.get(Calendar.YEAR);
        int monthSystem = calendar.get(Calendar.MONTH) + 1; // JANUARY starts with 0, therefore adding 1
        int dayOfMonthSystem = calendar.get(Calendar.DAY_OF_MONTH);

        int yearMy = sharedPreferences.getInt("year", yearSystem);
        int monthMy = sharedPreferences.getInt("month", monthSystem);
        int dayOfMonthMy = sharedPreferences.getInt("dayOfMonth", dayOfMonthSystem);
        // DatePicker.updateDate expects a 0-based month, so the stored 1-based value is shifted
        // back; a stored 3 (March) becomes 2.
        datePicker.updateDate(yearMy, monthMy - 1, dayOfMonthMy);
    }

    public void saveDate(View view) {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int dayOfMonth = datePicker.getDayOfMonth();

        Calendar calendar = Calendar.getInstance();
        int yearSystem = calendar.get(Calendar.YEAR);
        int monthSystem = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonthSystem = calendar.get(Calendar.DAY_OF_MONTH);

        // The picker month is 0-based, hence month + 1 against the 1-based system month. The test
        // compares year, then month, then day, so with today 2024-03-10 the date 2024-03-10 passes
        // and 2024-03-11 is rejected.
        if (year < yearSystem || year == yearSystem && month + 1 < monthSystem || year == yearSystem && month + 1 == monthSystem && dayOfMonth <= dayOfMonthSystem) {
            editor.putInt("year", year);
            editor.putInt("month", month + 1); // JANUARY starts with 0, therefore adding 1
            editor.putInt("dayOfMonth", dayOfMonth);
            editor.apply();

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // finish() removes this screen, so pressing Back in MainActivity does not return to
            // setup.
            finish();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.DasDatumDarfNichtInDerZukunftLiegen) + ".")
                    .setNegativeButton(getString(R.string.Schliessen), null);
            builder.show();
        }
    }
}
