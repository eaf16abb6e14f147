/*
 * Checks MLDateCalculations against java.time. Each combined part (years, months, days) must equal
 * Period.between, and each single count must equal ChronoUnit.between. combinedString must join
 * the non-zero parts with commas and a final "and".
 */
package com.fenlatix.mylove;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Random;

/** The durations that the main screen and the milestones show. */
@RunWith(RobolectricTestRunner.class)
public class MLDateCalculationsTest {

    /**
     * MLDate takes a 1-based month, as LocalDate.getMonthValue gives it, so the fields pass
     * straight across.
     */
    static MLDate of(LocalDate date) {
        return new MLDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    static String combined(String from, String to) {
        return MLDateCalculations.combinedString(of(LocalDate.parse(from)), of(LocalDate.parse(to)), RuntimeEnvironment.getApplication());
    }

    /** Month ends, year ends and 29 February, against java.time over many pairs of dates. */
    @Test
    public void durationsMatchTheCalendarAcrossMonthEndsYearEndsAndLeapDays() {
        // The fixed seed makes every run check the same 3000 pairs, so a failure can be replayed.
        // Start dates fall within 3000 days of 1 January 2015.
        Random random = new Random(7);
        for (int i = 0; i < 3000; i++) {
            LocalDate start = LocalDate.of(2015, 1, 1).plusDays(random.nextInt(3000));
            // Even rounds keep the gap at most 69 days to probe month ends closely. Odd rounds
            // reach up to 2499 days to span several years and leap days.
            LocalDate end = start.plusDays(random.nextInt(i % 2 == 0 ? 70 : 2500));
            MLDate date1 = of(start);
            MLDate date2 = of(end);
            Period period = Period.between(start, end);
            String pair = start + " to " + end;
            assertEquals(pair, period.getYears(), MLDateCalculations.combinedYears(date1, date2));
            assertEquals(pair, period.getMonths(), MLDateCalculations.combinedMonths(date1, date2));
            assertEquals(pair, period.getDays(), MLDateCalculations.combinedDays(date1, date2));
            assertEquals(pair, ChronoUnit.MONTHS.between(start, end), MLDateCalculations.onlyMonths(date1, date2));
            assertEquals(pair, ChronoUnit.DAYS.between(start, end), MLDateCalculations.onlyDays(date1, date2));
            assertEquals(pair, ChronoUnit.WEEKS.between(start, end), MLDateCalculations.onlyWeeks(date1, date2));
        }
    }

    @Test
    public void combinedStringJoinsThePartsWithAnd() {
        assertEquals("2 years, 11 months and 29 days", combined("2020-05-10", "2023-05-09"));
        assertEquals("1 year, 1 month and 1 day", combined("2020-01-01", "2021-02-02"));
        // From 1 March 2020 to 3 March 2021 the month part is 0, so it is left out and only the
        // years and days are joined.
        assertEquals("1 year and 2 days", combined("2020-03-01", "2021-03-03"));
        assertEquals("3 months", combined("2020-03-01", "2020-06-01"));
        // Equal dates give zero in every part. The text then reads "0 days" rather than being
        // empty.
        assertEquals("0 days", combined("2020-03-01", "2020-03-01"));
    }
}
