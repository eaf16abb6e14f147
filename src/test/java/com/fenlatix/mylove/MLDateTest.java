/*
 * Pins down MLDate's calendar rules with hand-picked cases: leap years, month lengths, day
 * rollover at month and year ends, and ordering by year, then month, then day.
 */
package com.fenlatix.mylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The date rules the counts and milestones rest on. */
public class MLDateTest {

    static String incremented(int year, int month, int day) {
        MLDate date = new MLDate(year, month, day);
        date.incrementDay();
        // The fields are read after incrementDay because it changes the date in place.
        return date.year + "-" + date.month + "-" + date.day;
    }

    @Test
    public void validityFollowsMonthLengthsAndLeapYears() {
        assertTrue(new MLDate(2024, 2, 29).isValid());
        assertFalse(new MLDate(2023, 2, 29).isValid());
        // 1900 is divisible by 100 but not by 400, so it has no 29 February. 2000 is divisible by
        // 400, so it does.
        assertFalse(new MLDate(1900, 2, 29).isValid());
        assertTrue(new MLDate(2000, 2, 29).isValid());
        assertFalse(new MLDate(2023, 4, 31).isValid());
        assertFalse(new MLDate(2023, 13, 1).isValid());
        assertFalse(new MLDate(2023, 1, 0).isValid());
    }

    @Test
    public void incrementDayRollsOverAtMonthAndYearEnds() {
        assertEquals("2023-3-1", incremented(2023, 2, 28));
        assertEquals("2024-2-29", incremented(2024, 2, 28));
        assertEquals("2023-5-1", incremented(2023, 4, 30));
        assertEquals("2024-1-1", incremented(2023, 12, 31));
    }

    @Test
    public void compareToOrdersByYearThenMonthThenDay() {
        MLDate date = new MLDate(2023, 6, 15);
        assertEquals(0, date.compareTo(new MLDate(2023, 6, 15)));
        // The asserts expect exactly 1 or -1, not just any positive or negative value.
        assertEquals(1, date.compareTo(new MLDate(2022, 12, 31)));
        assertEquals(-1, date.compareTo(new MLDate(2023, 7, 1)));
        assertEquals(1, date.compareTo(new MLDate(2023, 6, 14)));
        assertEquals(-1, date.compareTo(new MLDate(2024, 1, 1)));
    }
}
