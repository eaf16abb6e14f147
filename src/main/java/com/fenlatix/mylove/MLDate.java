/*
 * Holds a mutable calendar date as plain year, month (1-based, 1 to 12) and day fields, built from
 * explicit values, a GregorianCalendar, another MLDate or the current date. Arithmetic moves one
 * unit per step and takes month lengths and leap years from MLDateCalculations. Month and year
 * steps leave the day unchanged, so a result can be invalid until it is checked with isValid.
 * compareTo orders by year, then month, then day.
 */
package com.fenlatix.mylove;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MLDate implements Comparable {

    int year;
    int month;
    int day;

    MLDate(int _year, int _month, int _day) {
        year = _year;
        month = _month;
        day = _day;
    }

    MLDate(GregorianCalendar calendar) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    MLDate(MLDate date) {
        this(date.year, date.month, date.day);
    }

    MLDate() {
        this(new GregorianCalendar());
    }

    boolean isLeapYear() {
        return MLDateCalculations.isLeapYear(year);
    }

    boolean isValid() {
        // month <= 12 is checked before getDaysPerMonth, and && short-circuits, so an out-of-range
        // month never reaches its array lookup.
        return year > 0 && month > 0 && day > 0 && month <= 12 && day <= MLDateCalculations.getDaysPerMonth(month, year);
    }

    // December wraps to January of the next year
    void incrementMonth() {
        month++;
        if (month > 12) {
            month = 1;
            year++;
        }
    }

    void incrementYear() {
        year++;
    }

    void incrementDay() {
        day++;
        // Overflow always restarts at day 1, so an invalid date such as February 31, 2023 moves to
        // March 1 in one call.
        if (day > MLDateCalculations.getDaysPerMonth(month, year)) {
            day = 1;
            incrementMonth();
        }
    }

    /**
     * Cost grows linearly with n; an n of zero or less leaves the date unchanged.
     */
    void addDays(int n) {
        for (int i = 0; i < n; i++) {
            incrementDay();
        }
    }

    void addMonths(int n) {
        for (int i = 0; i < n; i++) {
            incrementMonth();
        }
    }

    void addYears(int n) {
        for (int i = 0; i < n; i++) {
            incrementYear();
        }
    }

    // interface Comparable method
    @Override
    public int compareTo(Object obj) throws ClassCastException {
        if (!(obj instanceof MLDate))
            throw new ClassCastException("A MLDate object expected.");
        MLDate date = (MLDate) obj;
        if (year > date.year) {
            return 1;
        } else if (year < date.year) {
            return -1;
        } else {
            if (month > date.month) {
                return 1;
            } else if (month < date.month) {
                return -1;
            } else {
                if (day > date.day) {
                    return 1;
                } else if (day < date.day) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
}
