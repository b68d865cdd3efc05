/*
 * Checks that DayArrayAdapter, given a time ten minutes before midnight on the last day of a year,
 * offers exactly two days: that day and the next, formatted with English day and month names, with
 * the following day falling in January.
 */
package uk.co.beldanor.lib.adapters;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DayArrayAdapterTest {

    @Test
    public void offersTheDayAndTheDayAfterAcrossMonthEnd() {
        // Setting the default locale to UK fixes the English names and format the assertions
        // expect; the change applies to the whole process and is not undone afterwards.
        Locale.setDefault(Locale.UK);
        DayArrayAdapter days = new DayArrayAdapter(RuntimeEnvironment.getApplication(),
                new GregorianCalendar(2026, Calendar.DECEMBER, 31, 23, 50));
        assertEquals(2, days.getItemsCount());
        assertEquals("Thu 31 Dec", days.getItemText(0).toString());
        assertEquals("Fri 01 Jan", days.getItemText(1).toString());
    }
}
