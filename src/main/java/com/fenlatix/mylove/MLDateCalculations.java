/*
 * Static date arithmetic for MLDate values: Gregorian leap-year and month-length rules, the time
 * elapsed from a start date1 to a later date2, and localized text for those amounts. The combined
 * methods split the span into whole years, the remaining months and the remaining days. The only
 * methods count the whole span in a single unit, months, days or weeks. The string methods call
 * these counters and join the numbers with unit words from the app resources.
 */
package com.fenlatix.mylove;

import android.content.Context;

public final class MLDateCalculations {

    static Boolean isLeapYear(int _year) {
        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        return _year % 4 == 0 && _year % 100 != 0 || _year % 400 == 0;
    }

    static int getDaysPerMonth(int month, int year) {
        // The array is rebuilt on every call, so the February change for a leap year never carries
        // into later calls. month is 1-based, and a value outside 1 to 12 throws
        // ArrayIndexOutOfBoundsException.
        int DaysPerMonth[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (isLeapYear(year)) {
            DaysPerMonth[1] = 29;
        }
        return DaysPerMonth[month - 1];
    }

    static int combinedYears(MLDate date1, MLDate date2) {
        // Zero when both dates share a year, or when date2 falls in the following year before
        // date1's anniversary.
        if (date1.year == date2.year ||
                (date2.year - date1.year == 1) && (date2.month < date1.month || date2.month == date1.month && date2.day < date1.day))
            return 0;
        else {
            int years = 0;
            // Otherwise the year difference counts, less one when date2 has not reached date1's
            // month and day; 2020-05-10 to 2023-05-09 gives -1 + 3 = 2.
            if (date2.month < date1.month || date2.month == date1.month && date2.day < date1.day) {
                years--;
            }
            for (int i = 0; i < date2.year - date1.year; i++) {
                years++;
            }
            return years;
        }
    }

    static int combinedMonths(MLDate date1, MLDate date2) {
        if (date2.month == date1.month && date2.day >= date1.day) {
            return 0;
        } else {
            int months = 0;
            if (date2.day < date1.day) {
                months--;
            }
            if (date1.year == date2.year) {
                months += date2.month - date1.month;
            } else {
                // Across a year boundary, the months of date2's year are added to those left in
                // date1's year, and the sum is wrapped below 12; 2020-03-05 to 2021-05-10 gives 5
                // + 9 = 14, reduced to 2.
                for (int i = 0; i < date2.month; i++) {
                    months++;
                }
                for (int i = 0; i < 12 - date1.month; i++) {
                    months++;
                }
                if (months >= 12) {
                    months -= 12;
                }
            }
            return months;
        }
    }

    static int combinedDays(MLDate date1, MLDate date2) {
        if (date2.day >= date1.day) {
            return date2.day - date1.day;
        } else {
            // The days from date1's day to the end of the month before date2's month are added to
            // date2's day, with January wrapping back to the previous December. A day of 20 and
            // 2021-03-05 give 8 February days plus 5, so 13.
            int days = 0;
            int monthLastMonth = date2.month - 1;
            int yearLastMonth = date2.year;
            if (monthLastMonth == 0) {
                monthLastMonth = 12;
                yearLastMonth--;
            }
            for (int i = date1.day; i < getDaysPerMonth(monthLastMonth, yearLastMonth); i++) {
                days++;
            }
            days += date2.day;
            return days;
        }
    }

    static int onlyMonths(MLDate date1, MLDate date2) {
        int diff = 0;
        // Returns 0 when the dates fall in the same month, or in consecutive months (December to
        // January included) with date2's day before date1's.
        if ((date1.year != date2.year ||  date1.month != date2.month) &&
                (date1.year != date2.year || date2.month - date1.month != 1 || date2.day >= date1.day) &&
                (date2.year - date1.year != 1 || date2.month != 1 || date1.month != 12 || date2.day >= date1.day)) {

            if (date2.day < date1.day) {
                diff--;
            }
            if (date1.year == date2.year) { // the years are the same
                diff += date2.month - date1.month;
            } else {
                // Counts date2's months, the months after date1's month, and 12 for each full year
                // between; 2019-12-15 to 2022-01-20 gives 1 + 0 + 24 = 25.
                for (int i = 0; i < date2.month; i++) {
                    diff++;
                }
                for (int i = date1.month + 1; i <= 12; i++) {
                    diff++;
                }
                for (int i = 0; i < (date2.year - date1.year) - 1; i++) {
                    diff += 12;
                }
            }
        }
        return diff;
    }

    static int onlyDays(MLDate date1, MLDate date2) {
        int diff = date2.day;
        if (date1.year ==date2.year && date1.month == date2.month) {
            diff -= date1.day;
        } else if (date1.year == date2.year) {
            diff += getDaysPerMonth(date1.month, date1.year) - date1.day;
            for (int i = 0; i < date2.month - (date1.month + 1); i++) {
                diff += getDaysPerMonth(date1.month + i + 1, date1.year);
            }
        } else {
            // Across years the total is the rest of date1's month, the months before date2's month
            // in its year, the rest of date1's year and every complete year between, each with its
            // own leap rule; 2023-12-30 to 2024-01-02 gives 2 + 1 = 3.
            diff += getDaysPerMonth(date1.month, date1.year) - date1.day;
            for (int i = 0; i < date2.month - 1; i++) {
                diff += getDaysPerMonth(i + 1, date2.year);
            }
            for (int i = date1.month + 1; i <= 12; i++) {
                diff += getDaysPerMonth(i, date1.year);
            }
            for (int i = 0; i <= date2.year - 1 - (date1.year + 1); i++) {
                for (int j = 0; j < 12; j++) {
                    diff += getDaysPerMonth(j + 1, date1.year + 1 + i);
                }
            }
        }
        return diff;
    }

    static int onlyWeeks(MLDate date1, MLDate date2) {
        int diff = onlyDays(date1, date2);
        // Integer division drops partial weeks, so 20 days give 2.
        return diff / 7;
    }

    static String combinedString(MLDate date1, MLDate date2, Context context) {
        String content = "";
        int years = combinedYears(date1, date2);
        int months = combinedMonths(date1, date2);
        int days = combinedDays(date1, date2);

        if (years > 0) {
            content += String.valueOf(years);
            if (years > 1) {
                content += " " + context.getString(R.string.Jahren) + ", ";
            } else {
                content += " " + context.getString(R.string.Jahr) + ", ";
            }
        }
        if (months > 0) {
            content += String.valueOf(months);
            if (months > 1) {
                content += " " + context.getString(R.string.Monaten) + ", ";
            } else {
                content += " " + context.getString(R.string.Monat) + ", ";
            }
        }
        if (days > 0) {
            content += String.valueOf(days);
            if (days > 1) {
                content += " " + context.getString(R.string.Tagen) + ", ";
            } else {
                content += " " + context.getString(R.string.Tag) + ", ";
            }
        }

        // Each nonzero part was added as "N unit, ". The trailing separator is cut and the parts
        // are joined as "a, b und c", "a und c" or just "a". Splitting on ", " relies on no unit
        // text containing that separator.
        if (content.length() > 0) {
            String[] parts = content.substring(0, content.length() - 2).split(", ");
            content = parts[0];
            if (parts.length > 2) {
                content += ", " + parts[1];
            }
            if (parts.length > 1) {
                content += " " + context.getString(R.string.und) + " " + parts[parts.length - 1];
            }
        } else {
            content += "0 " + context.getString(R.string.Tagen);
        }
        return content;
    }

    static String onlyMonthsString(MLDate date1, MLDate date2, Context context) {
        String content = "";
        int months = onlyMonths(date1, date2);

        // Only exactly 1 takes the singular, so 0 gets the plural unit.
        if (months == 1) { // when only one month has passed
            content += String.valueOf(months) + " " + context.getString(R.string.Monat);
        } else {
            content += String.valueOf(months) + " " + context.getString(R.string.Monaten);
        }
        return content;
    }

    static String onlyWeeksString(MLDate date1, MLDate date2, Context context) {
        String content = "";
        int weeks = onlyWeeks(date1, date2);

        if (weeks == 1) { // when only one week has passed
            content += String.valueOf(weeks) + " " + context.getString(R.string.Woche);
        } else {
            content += String.valueOf(weeks) + " " + context.getString(R.string.Wochen);
        }
        return content;
    }

    static String onlyDaysString(MLDate date1, MLDate date2, Context context) {
        String content = "";
        int days = onlyDays(date1, date2);

        if (days == 1) { // when only one day has passed
            content += String.valueOf(days) + " " + context.getString(R.string.Tag);
        } else {
            content += String.valueOf(days) + " " + context.getString(R.string.Tagen);
        }
        return content;
    }
}
