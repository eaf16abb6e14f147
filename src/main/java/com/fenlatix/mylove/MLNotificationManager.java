/*
 * Derives upcoming milestone dates from the start date saved in the default SharedPreferences
 * (keys year, month as 1-based, dayOfMonth) and keeps one alarm pending for the earliest of them.
 * calculateSpecialDates builds entries for week counts, day counts, month counts, anniversaries
 * and mixed year-month-day spans, keeping only those from today on. scheduleLocalNotifications
 * sorts them, merges entries on the same day and can show today's entry in a dialog. It then
 * cancels the old alarm and, if the notifications preference is on, sets a new one. Both alarm
 * methods build the same broadcast PendingIntent with request code 0, so each new alarm replaces
 * the previous one.
 */
package com.fenlatix.mylove;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

public final class MLNotificationManager {

    public static void deleteAllAlarms(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("message", context.getString(R.string.HeuteIstEinBesondererTag));
        intent.putExtra("title", "My Love");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // PendingIntent matching ignores extras, so this intent matches the one scheduleAlarm
        // registers and cancel removes that alarm; any exception from cancel is swallowed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, FLAGS);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception ignored) {
        }
    }

    public static void scheduleAlarm(MLSpecialDate specDate, Context context) {
        // manually set desired day and time
        MLDate date = specDate.date;
        GregorianCalendar calendar = new GregorianCalendar(date.year, date.month - 1, date.day);
        // The alarm fires at 12:00 local time on the milestone day; the constructor leaves minutes
        // and seconds at zero.
        calendar.set(Calendar.HOUR_OF_DAY, 12);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("message", context.getString(R.string.HeuteIstEinBesondererTag));
        intent.putExtra("title", "My Love");

        int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, FLAGS);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device, so the broadcast may arrive only when the device
        // next wakes.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void scheduleLocalNotifications(Context context) {
        // Without an activity no dialog is shown and today's entry is dropped, so the alarm goes
        // to the next milestone after today.
        scheduleLocalNotifications(false, false, null, context);
    }

    public static void scheduleLocalNotifications(boolean displayAlertIfNeeded, boolean stillGivingMessageIfNeeded, final MainActivity mainActivity, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 0 is the default year, meaning no start date has been saved yet.
        if (sharedPreferences.getInt("year", 0) != 0) { // only when a date has been set

            ArrayList<MLSpecialDate> existingSpecialDates = MLNotificationManager.calculateSpecialDates(context);

            // sort after date
            Collections.sort(existingSpecialDates, new Comparator<MLSpecialDate>() {
                @Override
                public int compare(MLSpecialDate item, MLSpecialDate item2) {
                    return item.date.compareTo(item2.date);
                }
            });

            // put special dates on the same day together
            for (int i = 0; i < existingSpecialDates.size() - 1; i++) {
                // After a merge i is stepped back, so the merged entry is compared with its new
                // neighbour; three entries on one day collapse into one entry whose text chains
                // all three.
                if (existingSpecialDates.get(i).date.compareTo(existingSpecialDates.get(i + 1).date) == 0) {
                    existingSpecialDates.get(i).text += "\n\n" + context.getString(R.string.undAusserdem) + ":\n" + existingSpecialDates.get(i + 1).text;
                    existingSpecialDates.remove(i + 1);
                    i--;
                }
            }

            // notification to be scheduled is today
            if (existingSpecialDates.get(0).date.compareTo(new MLDate()) == 0) {

                if (displayAlertIfNeeded) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle(context.getString(R.string.BesondererTag)).setMessage(context.getString(R.string.IhrSeidHeuteZusammenSeit) + ":\n" +
                            existingSpecialDates.get(0).text)
                            // Set up the buttons
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // except dismissing, this button has no additional effect
                                }
                            });

                    final AlertDialog dialog = builder.create();

                    // show alert after one second
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!mainActivity.isFinishing()) {
                                if (mainActivity != null) {
                                    dialog.show();
                                }
                            }
                        }
                    }, 1000);
                }
                // When stillGivingMessageIfNeeded is true, today's entry stays first and the alarm
                // is set for noon today.
                if (!stillGivingMessageIfNeeded) {
                    existingSpecialDates.remove(0); // drop today's entry so the alarm goes to the next special date
                }
            }

            // delete all previous alarms
            MLNotificationManager.deleteAllAlarms(context);

            // schedule new alarm for the earliest special day, but only if notifications are desired
            if (sharedPreferences.getBoolean("notifications", true)) {
                MLNotificationManager.scheduleAlarm(existingSpecialDates.get(0), context);
            }
        }
    }

    static ArrayList<MLSpecialDate> calculateSpecialDates(Context context) {
        MLDate today = new MLDate();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int year = sharedPreferences.getInt("year", 0);
        int month = sharedPreferences.getInt("month", 0);
        int day = sharedPreferences.getInt("dayOfMonth", 0);

        MLDate date1 = new MLDate(year, month, day);
        // yearsSince bounds every series. A start in 2020 and today in 2024 give 5, allowing
        // values below 260 weeks, 1825 days and 60 months, while fixed values such as 1234 weeks
        // and 12345 days are added regardless.
        int yearsSince = today.year - date1.year + 1;
        MLDate specDate = new MLDate(date1);

        ArrayList<MLSpecialDate> specialDates = new ArrayList<>();
        ArrayList<Integer> weeksToCheck = new ArrayList<>();

        int weeks;
        weeksToCheck.add(1);
        weeksToCheck.add(2);
        weeksToCheck.add(3);
        for (weeks = 10; weeks < 100 && weeks < yearsSince * 52; weeks += 10) {
            weeksToCheck.add(weeks);
        }
        for (weeks = 100; weeks < 500 && weeks < yearsSince * 52; weeks += 50) {
            weeksToCheck.add(weeks);
        }
        for (weeks = 500; weeks < yearsSince * 52; weeks += 100) {
            weeksToCheck.add(weeks);
        }
        for (weeks = 111; weeks < 1000 && weeks < yearsSince * 52; weeks += 111) {
            weeksToCheck.add(weeks);
        }
        for (weeks = 1111; weeks < yearsSince * 52 && weeks < yearsSince * 52; weeks += 1111) {
            weeksToCheck.add(weeks);
        }
        weeksToCheck.add(1234);
        Collections.sort(weeksToCheck); // sort because a chronological order is needed

        // specDate advances by the gap to the previous value, so the list must be ascending. A
        // duplicate value gives a zero gap and a second entry on the same date, which the same-day
        // merge folds together.
        int lastValue = 0;
        for (Integer week : weeksToCheck) {
            specDate.addDays((week - lastValue) * 7); // date is incremented for the next added date
            if (specDate.compareTo(today) >= 0) { // only dates in the future or today make sense for this app
                // specDate keeps moving, so each entry stores a copy; the label is recomputed from
                // the actual day count between the two dates.
                specialDates.add(new MLSpecialDate(new MLDate(specDate), MLDateCalculations.onlyWeeksString(date1, specDate, context)));
            }
            lastValue = week;
        }

        ArrayList<Integer> daysToCheck = new ArrayList<>();

        daysToCheck.add(50);
        daysToCheck.add(75);
        for (int days = 100; days < 1000 && days < yearsSince * 365; days += 50) {
            daysToCheck.add(days);
        }
        for (int days = 1000; days < 10000 && days < yearsSince * 365; days += 100) {
            daysToCheck.add(days);
        }
        for (int days = 10000; days < yearsSince * 365; days += 1000) {
            daysToCheck.add(days);
        }
        for (int days = 111; days < 1000 && days < yearsSince * 365; days += 111) {
            daysToCheck.add(days);
        }
        for (int days = 1111; days < 10000 && days < yearsSince * 365; days += 1111) {
            daysToCheck.add(days);
        }
        for (int days = 11111; days < yearsSince * 365; days += 11111) {
            daysToCheck.add(days);
        }
        daysToCheck.add(1234);
        daysToCheck.add(12345);
        Collections.sort(daysToCheck);

        specDate = new MLDate(date1);
        lastValue = 0;
        for (Integer day_ : daysToCheck) {
            specDate.addDays(day_ - lastValue);
            if (specDate.compareTo(today) >= 0) {
                specialDates.add(new MLSpecialDate(new MLDate(specDate), MLDateCalculations.onlyDaysString(date1, specDate, context)));
            }
            lastValue = day_;
        }

        ArrayList<Integer> monthsToCheck = new ArrayList<>();

        monthsToCheck.add(1);
        for (int months = 2; months < 12 && months < yearsSince * 12; months++) {
            monthsToCheck.add(months);
        }
        for (int months = 20; months < 50 && months < yearsSince * 12; months += 5) {
            monthsToCheck.add(months);
        }
        for (int months = 50; months < 100 && months < yearsSince * 12; months += 10) {
            monthsToCheck.add(months);
        }
        for (int months = 100; months < 200 && months < yearsSince * 12; months += 25) {
            monthsToCheck.add(months);
        }
        for (int months = 200; months < yearsSince * 12; months += 50) {
            monthsToCheck.add(months);
        }
        for (int months = 111; months < 1000 && months < yearsSince * 12; months += 111) {
            monthsToCheck.add(months);
        }
        Collections.sort(monthsToCheck);

        for (Integer month_ : monthsToCheck) {
            // Each month count starts from a fresh copy of the start date, so the entry can keep
            // specDate itself. An invalid day is rolled forward: January 31 plus one month is
            // February 31, which becomes March 1.
            specDate = new MLDate(date1);
            specDate.addMonths(month_);
            while (!specDate.isValid()) {
                specDate.incrementDay();
            }
            if (specDate.compareTo(today) >= 0) {
                specialDates.add(new MLSpecialDate(specDate, MLDateCalculations.onlyMonthsString(date1, specDate, context)));
            }
        }

        // Anniversaries run up to one year past the current year; a February 29 start lands on
        // March 1 in non-leap years.
        for (int year_ = 1; year_ <= yearsSince; year_++) {
            specDate = new MLDate(date1);
            specDate.addYears(year_);
            while (!specDate.isValid()) {
                specDate.incrementDay();
            }
            if (specDate.compareTo(today) >= 0) {
                specialDates.add(new MLSpecialDate(specDate, MLDateCalculations.combinedString(date1, specDate, context)));
            }
        }

        // Builds the spans 1 year 1 month 1 day through 11 years 11 months 11 days.
        for (int year_ = 1; year_ <= Math.min(11, yearsSince); year_++) {
            specDate = new MLDate(date1);
            specDate.addYears(year_);
            specDate.addMonths(year_);
            specDate.addDays(year_);
            // The while with an unconditional break runs at most once and acts as an if.
            while (specDate.isValid() && specDate.compareTo(today) >= 0) { // invalid dates are skipped here instead of being moved forward
                specialDates.add(new MLSpecialDate(specDate, MLDateCalculations.combinedString(date1, specDate, context)));
                break;
            }
        }

        // Builds the spans 1 year 2 months 3 days through 10 years 11 months 12 days.
        for (int year_ = 1; year_ <= Math.min(10, yearsSince); year_++) {
            specDate = new MLDate(date1);
            specDate.addYears(year_);
            specDate.addMonths(year_ + 1);
            specDate.addDays(year_ + 2);
            while (specDate.isValid() && specDate.compareTo(today) >= 0) {
                specialDates.add(new MLSpecialDate(specDate, MLDateCalculations.combinedString(date1, specDate, context)));
                break;
            }
        }

        for (int year_ = 1; year_ <= yearsSince; year_++) {
            for (int month_ = 1; month_ <= 11; month_++) {
                specDate = new MLDate(date1);
                specDate.addYears(year_);
                specDate.addMonths(month_);
                while (!specDate.isValid()) {
                    specDate.incrementDay();
                }
                // The loop above leaves the date valid, so only the today-or-later test filters
                // here; this covers every span of whole years plus 1 to 11 months.
                while (specDate.isValid() && specDate.compareTo(today) >= 0) {
                    specialDates.add(new MLSpecialDate(specDate, MLDateCalculations.combinedString(date1, specDate, context)));
                    break;
                }
            }
        }
        return specialDates;
    }
}
