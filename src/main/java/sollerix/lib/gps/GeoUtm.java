/*
 * Formats a WGS84 latitude and longitude as a UTM string, "zone+band  easting  northing", with
 * hemisphere words from TrackingData and number formatting from the locale given by LocaleUtils.
 * fl2MGRS does the arithmetic: zone from longitude, latitude band letter, Transverse Mercator
 * series on WGS84, and MGRS 100 km square letters and remainders. Its result is an Object array of
 * nine entries, of which wgs842Utm reads only three.
 */
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleUtils;

import java.text.NumberFormat;

public class GeoUtm
{

	/**
	 * Convert wgs84 to utm format
	 * 
	 * @param phi		Latitude	(WGS84 geos)
	 * @param lambda 	Longitude	(WGS84 geos)
	 * @return String in wanted format
	 */
	public static String wgs842Utm(double phi, double lambda)
		{
		// Entries read are 0 (zone label), 5 (full easting) and 6 (full northing); the other
		// entries are ignored.
		Object[] mgrs;
		try
		{
			mgrs = GeoUtm.fl2MGRS(phi, lambda);
		}
		catch (Exception ex)
		{
			// Any exception thrown by the computation yields an empty string instead of
			// propagating.
			return "";
		}
		
		// Chosen from the sign of the input only, with 0 counting as east and north. The suffixes
		// label the longitude and latitude signs, since UTM easting and northing are never
		// negative here.
		String hemisphericStringLongitude = (lambda<0) ? TrackingData.getWestString() : TrackingData.getEastString();
		String hemisphericStringLatitude  = (phi<0) ? TrackingData.getSouthString() : TrackingData.getNorthString();

		// Whole metres with no grouping separators, for example 4212345.6 prints as 4212346 under
		// the locale's rules.
		NumberFormat formatter = NumberFormat.getInstance(LocaleUtils.getLocale());
		formatter.setMinimumFractionDigits(0);
		formatter.setMaximumFractionDigits(0);
		formatter.setGroupingUsed(false);
		String utmcoords = mgrs[0] + "  " + formatter.format(mgrs[5]) + hemisphericStringLongitude + "  " + formatter.format(mgrs[6]) + hemisphericStringLatitude;
		

		return utmcoords;
		}

	@SuppressWarnings("SpellCheckingInspection")
	private static Object[] fl2MGRS(double dB, double dL ) {
		// converts lat/long to UTM coords.
		// East Longitudes are positive, West longitudes are negative.
		// North latitudes are positive, South latitudes are negative
		// Lat and Long are in decimal degrees

		// Returns the following values:
		// MGRS zone, 100km easting letter, 100km northing letter, easting within the square,
		// northing within the square, Easting, Northing, latitude band letter, Zone

		{
			double a = 6378137; // Ellipsoid model constants (actual values here are for WGS84)
			// ee is the square root of e², so every ee * ee below is e² itself.
			double ee = Math.sqrt(0.0066943799901413165);
			double eE = Math.sqrt(ee * ee / (1 - ee * ee)); // second eccentricity
			double k0 = 0.9996;

			double longitude = dL;
			double latitude = (dB * Math.PI) / 180; // Convert latitude to radians

			// Compute the UTM Zone from the longitude
			int utmZone = (int) (Math.floor((longitude + 180) / 6) + 1);

			// Equals zone·6 - 183. For example, longitude 23.7 gives zone floor(203.7/6) + 1 = 34,
			// so the central meridian is 21°.
			double longitudeOrigin = (utmZone * 6 - 3 - 180.0); // central meridian of the zone
			double longitudeOriginRad = (longitudeOrigin * Math.PI) / 180; // convert origin longitude to radians

			// now figure out the latitude band letter
			int iLetter = (int) Math.floor((int)(dB + 80) / 8 ) + 1;

			// The band index is truncated (lat + 80) divided by 8 in int arithmetic, plus 1. For
			// example, 38.0 gives 118/8 = 14, then 15, which is "S". Indexes not listed give an
			// empty letter.
			String lonZone;
			switch (iLetter)
			{
				case 1: 	lonZone = "C"; break;
				case 2:		lonZone = "D"; break;
				case 3:		lonZone = "E"; break;
				case 4:		lonZone = "F"; break;
				case 5: 	lonZone = "G"; break;
				case 6:		lonZone = "H"; break;
				case 7:		lonZone = "J"; break;
				case 8:		lonZone = "K"; break;
				case 9: 	lonZone = "L"; break;
				case 10:	lonZone = "M"; break;
				case 11:	lonZone = "N"; break;
				case 12:	lonZone = "P"; break;
				case 13: 	lonZone = "Q"; break;
				case 14:	lonZone = "R"; break;
				case 15:	lonZone = "S"; break;
				case 16:	lonZone = "T"; break;
				case 17: 	lonZone = "U"; break;
				case 18:	lonZone = "V"; break;
				case 19:	lonZone = "W"; break;
				case 20:	lonZone = "X"; break;
				case 21:	lonZone = "C"; break;
				default:
					lonZone = "";
					break;
			}

			// Zone label such as "34S". This is the only letter part that reaches wgs842Utm's
			// output.
			String mgrsZone = utmZone + lonZone;

			double latitudeRad = latitude;
			double longitudeRad = longitude * Math.PI / 180.0;

			double N, T, C, A, M1, M2, M3, M4, M, M0;

			// Compute the projection terms
			N = a / Math.sqrt(1 - ee * ee * Math.sin(latitudeRad) * Math.sin(latitudeRad));
			// T = tan²φ, C = e'²cos²φ (written as e²cos²φ / (1 - e²)), and A is the longitude
			// offset in radians times cosφ.
			T = Math.tan(latitudeRad) * Math.tan(latitudeRad);
			C = ee * ee * Math.cos(latitudeRad) * Math.cos(latitudeRad) / (1 - ee * ee);
			A = Math.cos(latitudeRad) * (longitudeRad - longitudeOriginRad);

			// Compute the meridian arc
			M1 = (1.0 - ee * ee / 4 - 3 * ee * ee * ee * ee / 64 - 5 * ee * ee * ee * ee * ee * ee / 256) * latitudeRad;
			M2 = (3 * ee * ee / 8 + 3 * ee * ee * ee * ee / 32 + 45 * ee * ee * ee * ee * ee * ee / 1024) * Math.sin(2 * latitudeRad);
			M3 = (15 * ee * ee * ee * ee / 256 + 45 * ee * ee * ee * ee * ee * ee / 1024) * Math.sin(4 * latitudeRad);
			M4 = (35 * ee * ee * ee * ee * ee * ee / 3072) * Math.sin(6 * latitudeRad);
			// Meridian arc from the equator in metres, truncated after the sin 6φ term.
			M = a * (M1 - M2 + M3 - M4);

			// Compute M at origin (for false northing)
			M1 = (1.0 - ee * ee / 4 - 3 * ee * ee * ee * ee / 64 - 5 * ee * ee * ee * ee * ee * ee / 256) * 0.0;
			M2 = (3 * ee * ee / 8 + 3 * ee * ee * ee * ee / 32 + 45 * ee * ee * ee * ee * ee * ee / 1024) * Math.sin(2 * 0.0);
			M3 = (15 * ee * ee * ee * ee / 256 + 45 * ee * ee * ee * ee * ee * ee / 1024) * Math.sin(4 * 0.0);
			M4 = (35 * ee * ee * ee * ee * ee * ee / 3072) * Math.sin(6 * 0.0);
			// Every term is evaluated at latitude 0 and is zero, so M0 is 0 and subtracting it
			// leaves M unchanged.
			M0 = a * (M1 - M2 + M3 - M4);

			// The 500 km false easting makes a point on the central meridian (A = 0) come out at
			// exactly 500000.
			double x = k0 * N * (A +
					(1 - T + C) * A * A * A / 6 +
					(5 - 18 * T + T * T + 72 * C - 58 * eE * eE) * A * A * A * A * A / 120) + 500000;
			double y = k0 * (M - M0 + N * Math.tan(latitudeRad) * (A * A / 2 + (5 - T + 9 * C + 4 * C * C) * A * A * A * A / 24 +
					(61 - 58 * T + T * T + 600 * C - 330 * eE * eE) * Math.pow(A, 6) / 720));

			// Southern latitudes get a 10,000 km false northing so y stays positive.
			if (latitudeRad < 0)
				y += 10000000.0;

			// Compute the MGRS coordinates

			double easting 	= Math.floor(x / 100000);
			// Counts of whole 100 km squares, for example x = 734512 gives 7.
			double northing 	= Math.floor(y / 100000);

			// Column index = (zone mod 3 - 1)·8 + easting squares. For zone 34, 34 mod 3 = 1, so 7
			// squares gives 7, which is "G". Zone 33 with 5 squares gives -3, which wraps to 21,
			// "W".
			int ltr1 = (int)(((utmZone  - (3*Math.floor(utmZone/3))) - 1) * 8 + easting);
			if (ltr1<0) ltr1 +=24;
			// Row index = northing squares mod 20, plus 1.
			int ltr2 = (int)((northing - (Math.floor(northing/20) * 20)) + 1);

			String fastingSquare100Km = "";
			String northingSquare100Km = "";
			switch(ltr1) {
				case 1: 	fastingSquare100Km = "A"; break;
				case 2: 	fastingSquare100Km = "B"; break;
				case 3: 	fastingSquare100Km = "C"; break;
				case 4: 	fastingSquare100Km = "D"; break;
				case 5: 	fastingSquare100Km = "E"; break;
				case 6: 	fastingSquare100Km = "F"; break;
				case 7: 	fastingSquare100Km = "G"; break;
				case 8: 	fastingSquare100Km = "H"; break;
				case 9: 	fastingSquare100Km = "J"; break;
				case 10: 	fastingSquare100Km = "K"; break;
				case 11: 	fastingSquare100Km = "L"; break;
				case 12: 	fastingSquare100Km = "M"; break;
				case 13: 	fastingSquare100Km = "N"; break;
				case 14: 	fastingSquare100Km = "P"; break;
				case 15: 	fastingSquare100Km = "Q"; break;
				case 16: 	fastingSquare100Km = "R"; break;
				case 17: 	fastingSquare100Km = "S"; break;
				case 18: 	fastingSquare100Km = "T"; break;
				case 19: 	fastingSquare100Km = "U"; break;
				case 20: 	fastingSquare100Km = "V"; break;
				case 21: 	fastingSquare100Km = "W"; break;
				case 22: 	fastingSquare100Km = "X"; break;
				case 23: 	fastingSquare100Km = "Y"; break;
				case 24: 	fastingSquare100Km = "Z"; break;
				default:
					fastingSquare100Km = "";
					break;
			}

			// Even zones shift the row index by 5, then wrap back into 1..20. For example, zone 34
			// with 44 squares gives 5, then 10, which is "K".
			if ( ( utmZone - Math.floor(utmZone/2) * 2) == 0) { ltr2+=5; }
			if ( ltr2 > 20) { ltr2 -= 20; }

			switch(ltr2) {
				case 1: 	northingSquare100Km = "A"; break;
				case 2: 	northingSquare100Km = "B"; break;
				case 3: 	northingSquare100Km = "C"; break;
				case 4: 	northingSquare100Km = "D"; break;
				case 5: 	northingSquare100Km = "E"; break;
				case 6: 	northingSquare100Km = "F"; break;
				case 7: 	northingSquare100Km = "G"; break;
				case 8: 	northingSquare100Km = "H"; break;
				case 9: 	northingSquare100Km = "J"; break;
				case 10: 	northingSquare100Km = "K"; break;
				case 11: 	northingSquare100Km = "L"; break;
				case 12: 	northingSquare100Km = "M"; break;
				case 13: 	northingSquare100Km = "N"; break;
				case 14: 	northingSquare100Km = "P"; break;
				case 15: 	northingSquare100Km = "Q"; break;
				case 16: 	northingSquare100Km = "R"; break;
				case 17: 	northingSquare100Km = "S"; break;
				case 18: 	northingSquare100Km = "T"; break;
				case 19: 	northingSquare100Km = "U"; break;
				case 20: 	northingSquare100Km = "V"; break;
				default:
					northingSquare100Km = "";
					break;
			}

			// Metres within the current 100 km square, rounded to whole metres below.
			easting 	= x - Math.floor(x/100000) *100000;
			northing	= y - Math.floor(y/100000) *100000;
			
			easting 	= Math.round(easting);
			northing	= Math.round(northing);

			// The order matters to callers: zone label, column letter, row letter, square easting,
			// square northing, full x, full y, band letter, zone number.
			return new Object[]{mgrsZone, fastingSquare100Km, northingSquare100Km, easting, northing, x, y, lonZone, utmZone};
		}
	}
}
