/*
 * Checks TimeChoiceFragment.roundToNextFiveMinutes on inputs 30 seconds into a minute and formats
 * each result as day, hours, minutes and seconds.
 */
package com.braladex.taxiclient.fragments;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class TimeChoiceRulesTest {

    static String rounded(int day, int hour, int minute) {
        // The 30 seconds put every input strictly inside its minute, so the asserts show that
        // seconds are cleared and that a minute already on a five-minute mark (14:00:30 to
        // 14:00:00) is not pushed on.
        Calendar time = new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, minute, 30);
        Calendar result = new TimeChoiceFragment().roundToNextFiveMinutes(time);
        return String.format("%d %02d:%02d:%02d", result.get(Calendar.DAY_OF_MONTH), result.get(Calendar.HOUR_OF_DAY),
                result.get(Calendar.MINUTE), result.get(Calendar.SECOND));
    }

    @Test
    public void roundsUpToTheNextFiveMinutes() {
        assertEquals("15 14:55:00", rounded(15, 14, 52));
        assertEquals("15 14:00:00", rounded(15, 14, 0));
        assertEquals("15 15:00:00", rounded(15, 14, 56));
        // Rounding past 23:55 rolls into the next day, and on the month's last day it rolls into
        // day 1 of the next month.
        assertEquals("16 00:00:00", rounded(15, 23, 57));
        assertEquals("1 00:00:00", rounded(31, 23, 58));
    }
}
