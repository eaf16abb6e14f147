/*
 * Checks the milestones that calculateSpecialDates returns for the stored start date. It checks
 * which counts of weeks, days, months and years appear and that every date is valid. A day missing
 * from its month must move to the next valid day, and no milestone may lie before today.
 */
package com.fenlatix.mylove;

import static com.fenlatix.mylove.MainActivityTest.storeStartDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The milestones that the special-day dialog and the alarm rest on. */
@RunWith(RobolectricTestRunner.class)
public class MLNotificationManagerTest {

    /**
     * Each milestone becomes "yyyy-mm-dd text". Sorting the strings therefore orders them by date,
     * and the list can be compared whatever order the manager returns.
     */
    static List<String> milestones() {
        List<String> found = new ArrayList<>();
        for (MLSpecialDate special : MLNotificationManager.calculateSpecialDates(RuntimeEnvironment.getApplication())) {
            assertTrue(special.date.isValid());
            found.add(LocalDate.of(special.date.year, special.date.month, special.date.day) + " " + special.text);
        }
        Collections.sort(found);
        return found;
    }

    @Test
    public void weekDayAndMonthMilestonesOfAStartOnThe31st() {
        // a start next year leaves only the milestones that are not bound to the years since
        LocalDate start = LocalDate.of(LocalDate.now().getYear() + 1, 1, 31);
        storeStartDate(start);

        // The comparison below is exact, so any milestone beyond these also fails the check.
        List<String> expected = new ArrayList<>();
        expected.add(start.plusWeeks(1) + " 1 week");
        for (int weeks : new int[] {2, 3, 1234}) {
            expected.add(start.plusWeeks(weeks) + " " + weeks + " weeks");
        }
        for (int days : new int[] {50, 75, 1234, 12345}) {
            expected.add(start.plusDays(days) + " " + days + " days");
        }
        // 31 February is moved to the next valid day
        expected.add(LocalDate.of(start.getYear(), 3, 1) + " 1 month");
        Collections.sort(expected);

        assertEquals(expected, milestones());
    }

    @Test
    public void yearMilestonesOf29FebruaryAreMovedToValidDaysAndNoneLiesBeforeToday() {
        LocalDate today = LocalDate.now();
        // Starting one year back and stepping down finds the latest leap year before the current
        // one. A 29 February start therefore exists, and at least one anniversary has already
        // passed.
        int leapYear = today.getYear() - 1;
        while (!Year.isLeap(leapYear)) {
            leapYear--;
        }
        storeStartDate(LocalDate.of(leapYear, 2, 29));
        List<String> found = milestones();

        for (String milestone : found) {
            assertTrue(milestone, !LocalDate.parse(milestone.substring(0, 10)).isBefore(today));
        }
        // Years run up to next year so that at least one upcoming anniversary is checked. Those
        // before today are skipped because none may be returned.
        for (int years = 1; leapYear + years <= today.getYear() + 1; years++) {
            int year = leapYear + years;
            // For a leap year L, year L+1 expects 1 March and year L+4 expects 29 February again.
            LocalDate expected = Year.isLeap(year) ? LocalDate.of(year, 2, 29) : LocalDate.of(year, 3, 1);
            if (!expected.isBefore(today)) {
                String prefix = expected + " " + years + " year";
                assertTrue(prefix, found.stream().anyMatch(m -> m.startsWith(prefix)));
            }
        }
    }
}
