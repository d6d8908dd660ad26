/*
 * Plain JUnit checks of two static helpers of MainActivity: getDateOfMeditation, which finds the
 * nth given weekday of a month at a UTC hour and minute, and getRelativeTimeAsString, which splits
 * a millisecond span into bold, zero-padded days, hours, minutes and seconds.
 */
package uk.co.draretra.peacemeditation;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class MeditationScheduleTest {

	/**
	 * clear() zeroes milliseconds and every unset field, so the Date compares exactly with the
	 * computed one; month is zero-based as in Calendar.
	 */
	private static Date utc(int year, int month, int day, int hour, int min) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month, day, hour, min, 0);
		return cal.getTime();
	}

	@Test
	public void dateOfMeditationIsTheNthWeekdayOfTheMonthInUtc() {
		// December 2026 starts on a Tuesday.
		assertEquals(utc(2026, Calendar.DECEMBER, 5, 17, 30),
				MainActivity.getDateOfMeditation(Calendar.DECEMBER, 2026, Calendar.SATURDAY, 1, 17, 30));
		// December 2026 has Sundays on the 6th, 13th and 20th, so the third is the 20th.
		assertEquals(utc(2026, Calendar.DECEMBER, 20, 19, 0),
				MainActivity.getDateOfMeditation(Calendar.DECEMBER, 2026, Calendar.SUNDAY, 3, 19, 0));
		// February 2026 starts on a Sunday, so its first Sunday comes before its first Saturday.
		assertEquals(utc(2026, Calendar.FEBRUARY, 1, 19, 0),
				MainActivity.getDateOfMeditation(Calendar.FEBRUARY, 2026, Calendar.SUNDAY, 1, 19, 0));
		assertEquals(utc(2026, Calendar.FEBRUARY, 7, 17, 30),
				MainActivity.getDateOfMeditation(Calendar.FEBRUARY, 2026, Calendar.SATURDAY, 1, 17, 30));
		// Month 12 (December + 1) rolls into January of the next year, which starts on a Friday.
		assertEquals(utc(2027, Calendar.JANUARY, 2, 17, 30),
				MainActivity.getDateOfMeditation(Calendar.DECEMBER + 1, 2026, Calendar.SATURDAY, 1, 17, 30));
		// January 2027's first Sunday is the 3rd, making the 17th its third.
		assertEquals(utc(2027, Calendar.JANUARY, 17, 19, 0),
				MainActivity.getDateOfMeditation(Calendar.DECEMBER + 1, 2026, Calendar.SUNDAY, 3, 19, 0));
	}

	@Test
	public void relativeTimeSplitsIntoZeroPaddedUnits() {
		// 90061000 ms is 86400 + 3600 + 60 + 1 seconds, one of each unit.
		assertEquals("<b>01 days, 01 hours, 01 minutes and 01 seconds.</b>",
				MainActivity.getRelativeTimeAsString(90061000L));
		// Under a second truncates to all zeros rather than rounding up.
		assertEquals("<b>00 days, 00 hours, 00 minutes and 00 seconds.</b>",
				MainActivity.getRelativeTimeAsString(999L));
		// Days are neither capped nor wrapped and may exceed two digits; the extra 500 ms is
		// dropped, leaving 59 seconds.
		assertEquals("<b>100 days, 23 hours, 59 minutes and 59 seconds.</b>",
				MainActivity.getRelativeTimeAsString((100L * 86400 + 86399) * 1000 + 500));
	}
}
