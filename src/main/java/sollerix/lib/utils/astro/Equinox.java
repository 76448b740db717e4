/*
 * Computes the vernal equinox, the summer solstice, the autumnal equinox and the winter solstice
 * for a given year. Each is a polynomial in millennia since 2000 that gives a Julian day, and
 * fromJulianDate turns it into a DateTime shifted by the device UTC offset. All the work happens
 * in the constructor, and the getters return the stored results.
 */
package sollerix.lib.utils.astro;

import sollerix.lib.utils.DateTime;

public class Equinox {
	private final DateTime vernalEquinox, summerSolstice, autumnalEquinox, winterSolstice;
	public Equinox(int year) {
		double jde, t;
		// Fractional millennia from 2000, so year 2024 gives t = 0.024; the division by 1000d
		// keeps it floating point.
		t = (year - 2000) / 1000d;

		jde = 2451623.80984;
		jde += 365242.37404 * t;
		jde += 0.05169 * (t * t);
		jde -= 0.00411 * (t * t * t);
		jde -= 0.00057 * (t * t * t * t);
		// Read once and added to the minute field of all four dates in fromJulianDate, so it is
		// treated as minutes.
		int gmtOffset = DateTime.getUtcOffset();
		vernalEquinox = fromJulianDate(jde, gmtOffset);

		jde = 2451716.56767;
		jde += 365241.62603 * t;
		jde += 0.00325 * (t * t);
		jde += 0.00888 * (t * t * t);
		jde -= 0.0003 * (t * t * t * t);
		summerSolstice = fromJulianDate(jde, gmtOffset);

		jde = 2451810.21715;
		jde += 365242.01767 * t;
		jde -= 0.11575 * (t * t);
		jde += 0.00337 * (t * t * t);
		jde += 0.00078 * (t * t * t * t);
		autumnalEquinox = fromJulianDate(jde, gmtOffset);

		jde = 2451900.05952;
		jde += 365242.74049 * t;
		jde -= 0.06223 * (t * t);
		jde -= 0.00823 * (t * t * t);
		jde += 0.00032 * (t * t * t * t);
		winterSolstice = fromJulianDate(jde, gmtOffset);
	}
	
	public DateTime getAutumnalEquinox() {
		return autumnalEquinox;
	}
	
	public DateTime getSummerSolstice() {
		return summerSolstice;
	}
	
	public DateTime getVernalEquinox() {
		return vernalEquinox;
	}

	public DateTime getWinterSolstice() {
		return winterSolstice;
	}

	// Converts a Julian day number to a calendar date and time, minutes shifted by gmtOffset
	private DateTime fromJulianDate(double jde, int gmtOffset) {
		// z is the whole day number, and the integer steps below derive the year, month and day of
		// the month from it.
		double z = Math.floor(jde + 0.5);

		double l = z + 68569;
		double n = Math.floor(l * 4 / 146097);
		l = l - Math.floor((146097 * n + 3) / 4);
		double i = Math.floor((l + 1) * 4000 / 1461001);
		l = l - Math.floor(1461 * i / 4) + 31;
		double j = Math.floor(l * 80 / 2447);
		double dayOfMonth = l - Math.floor(2447 * j / 80);
		l = Math.floor(j / 11);

		double m = j + 2 - 12 * l;// month
		double year = 100 * (n - 49) + i + l;

		// The fractional part of jde - z + 0.5 is the time since midnight; for jde =
		// 2451623.80984, z = 2451624 and the fraction is 0.30984.
		double day = dayOfMonth + jde - z + 0.5;

		double fracDay = day - Math.floor(day);
		double hours = fracDay * 24;
		double fracHours = hours - Math.floor(hours);
		double minutes = fracHours * 60;
		double fracMinutes = minutes - Math.floor(minutes);
		// Tracing 0.30984: 7.436 hours gives 7, then 26.17 minutes gives 26, and the leftover
		// seconds round to 10.
		double seconds = Math.round(fracMinutes * 60);

		// The month is passed as m - 1, and gmtOffset is added to the raw minute value.
		return new DateTime(
				(int) year,
				(int) m - 1,
				(int) day,
				(int) hours,
				(int) minutes + gmtOffset,
				(int) seconds
				);
	}
}
