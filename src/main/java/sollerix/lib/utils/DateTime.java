/*
 * Mutable date-time value that keeps a Calendar and a Date in step. Every constructor goes through
 * one of the init methods, and each add method changes the Calendar first and then copies its
 * instant back into the Date. Field getters read the Calendar, while the locale-aware formatters
 * read the Date and return an empty string if formatting throws. Static helpers map the AM/PM and
 * length enums onto Android DateUtils calls and report the device's current offset from GMT.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains date and time functions.
 */
public class DateTime
{
    /**
     * Used only by getAMPMString, which maps AM to 0 and any other value to 1.
     */
    public enum AMPM
    {
    	AM,
    	PM
    }
    
    /**
     * Five display lengths that getDateUtilsLength maps to DateUtils constants for day and month
     * names.
     */
    public enum FormatLenth
    {
    	Long,
    	Medium,
    	Short,
    	Shorter,
    	Shortest,
    }
    
    /**
     * calendar and date must describe the same instant. Every method that changes calendar
     * reassigns date from calendar.getTime() right after.
     */
    private Calendar calendar;
    private Date     date;
    
    
    /**
     * Constructor
     */
    public DateTime()
	{
		// Builds the current instant through a default Calendar, then passes it through init,
		// which sets up the locale Calendar.
		Calendar c = Calendar.getInstance();
		init(new Date(c.getTimeInMillis()));
	}
	
    
    /**
     * Constructor 2
     * 
     * @param time
     */
	public DateTime(Date time)
	{
		init(time);
	}
	
	
	/**
	 * Constructor 3
     * 
	 * @param time
	 */
	public DateTime(long time)
	{
		init (new Date(time));
	}
	

	/**
     * Constructor 4
     */
	public DateTime(int y, int m, int d)
	{
		init(y, m, d, 0, 0, 0);
	}
	
	
	/**
     * Constructor 5
     */
	public DateTime(int y, int m, int d, int h, int min)
	{
		// Seconds default to 0 in this form. Months are zero-based as in Calendar, so m = 0 means
		// January.
		this(y, m, d, h, min, 0);
	}
	
	
	/**
     * Constructor 6
     */
	public DateTime(int y, int m, int d, int h, int min, int s)
	{
		init(y, m, d, h, min, s);
	}
	
	
	public DateTime(String time)
	{
		// The pattern needs literal 'T' and 'Z' and is read in GMT, so the stored instant does not
		// depend on the device time zone.
		try
		{
			// Parses UTC timestamps of the form yyyy-MM-dd'T'HH:mm:ss'Z'
			SimpleDateFormat dateFormat;
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); 
			
			// A parse error is thrown on, so no object is left with a null date and calendar.
			init(dateFormat.parse(time));
        }
        catch (ParseException e) 
        {
			// The checked ParseException is wrapped, so callers do not need a throws clause but
			// must be ready for an unchecked failure.
			throw new IllegalArgumentException(e);
        }
	}
	

	@Override
	public DateTime clone()
	{
		// The copy gets its own Calendar, but the Date object is passed along as is rather than
		// copied.
		return new DateTime(getDate());
	}
	
	
	/** Falls back to the current time when no date is given. */
	private void init(Date time)
	{
		// A null Date yields the current time instead of an exception. The Calendar uses
		// Localization.getCurrentLocale(), so field values such as the first day of the week
		// follow that locale.
		date = (time == null) ? new Date() : time;
		calendar = Calendar.getInstance(Localization.getCurrentLocale());
		calendar.setTime(date);
	}
	
	
	public void init(int y, int m, int d, int h, int min)
	{
		init(y, m, d, h, min, 0);
	}
	
	
	public void init(int y, int m, int d, int h, int min, int s)
	{
		// Calendar.set does not clear milliseconds, so the result keeps the millisecond part of
		// the current time. Out-of-range fields roll over because the Calendar is lenient, so m =
		// 12 becomes January of the next year.
		calendar = Calendar.getInstance();
		calendar.set(y, m, d, h, min, s);
		date = calendar.getTime();
	}
	
	
	public void setTime(long time)
	{
		init(new Date(time));
	}

	
	public Date getDate()
	{
		return date;
	}
	
	
	public Calendar getCalendar()
	{
		return calendar;
	}
	

	public void addYears(int value)
	{
		// Calendar.add carries overflow into the larger fields and clamps the day where needed.
		// Adding one month to the 31st of a month ends on the last day of a shorter month.
		calendar.add(Calendar.YEAR, value);
		date = calendar.getTime();
	}
	
	
	public int getYear()
	{
		return calendar.get(Calendar.YEAR);
	} 
	
	
	public void addMonths(int value)
	{
		calendar.add(Calendar.MONTH, value);
		date = calendar.getTime();
	}
	
	
	/**
	 * Zero-based, 0 through 11, as Calendar.MONTH defines.
	 */
	public int getMonth()
	{
		return calendar.get(Calendar.MONTH);
	} 
	
	
	public void addDays(int value)
	{
		calendar.add(Calendar.DATE, value);
		date = calendar.getTime();
	}
	
	
	public int getDay()
	{
		return calendar.get(Calendar.DATE);
	}
	

	/**
	 * Calendar numbering runs from SUNDAY = 1 to SATURDAY = 7. getDayOfWeekString takes values in
	 * the same form.
	 */
	public int getDayOfWeek()
	{
		return  calendar.get(Calendar.DAY_OF_WEEK);
	}
	

	public String getDayNameShort()
	{
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Localization.getCurrentLocale());
	}
	
	
	public String getDayNameLong()
	{
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Localization.getCurrentLocale());
	}

	
	public void addHours(int value)
	{
		calendar.add(Calendar.HOUR, value);
		date = calendar.getTime();
	}
	
	
	public int getHours()
	{
		// HOUR_OF_DAY gives 0 to 23, not the 12-hour value.
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	

	public void addMinutes(int value)
	{
		calendar.add(Calendar.MINUTE, value);
		date = calendar.getTime();
	}
	
	
	public int getMinutes()
	{
		return calendar.get(Calendar.MINUTE);
	} 
	
	
	public void addSeconds(int value)
	{
		calendar.add(Calendar.SECOND, value);
		date = calendar.getTime();
	}
	
	
	public int getSeconds()
	{
		return calendar.get(Calendar.SECOND);
	} 
	

	public long getTime()
	{
		// Read from the calendar. It equals date.getTime() because every mutator keeps the two in
		// step.
		return calendar.getTimeInMillis();
	} 

	// Same as getTime(); the store package calls it by this name.
	public long j() { return getTime(); }
	

	public String toLocaleString(Context context)
	{
		try
		{
			return DateFormat.getDateFormat(context).format(date);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	
	public String toLongFormat(Context context)
	{
		try
		{
			return DateFormat.getLongDateFormat(context).format(date);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	
	public String toShortDateTimeFormat(Context context)
	{
		try
		{
			// The date and time come from the context's formats, so they follow the device's
			// locale and 12/24-hour setting, joined by one space.
			return DateFormat.getDateFormat(context).format(date) +
				   " " + DateFormat.getTimeFormat(context).format(date);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	
	public String toMediumDateTimeFormat(Context context)
	{
		try
		{
			return DateFormat.getMediumDateFormat(context).format(date) +
				   " " + DateFormat.getTimeFormat(context).format(date);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	
	public String toLongDateTimeFormat(Context context)
	{
		try
		{
			return DateFormat.getLongDateFormat(context).format(date) +
				   " " + DateFormat.getTimeFormat(context).format(date);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	
	public String toShortFormat(Context context)
	{
		try
		{
			return DateFormat.getMediumDateFormat(context).format(date); 
		}
		catch (Exception e)
		{
			return "";
		}
	}
	

	public String toTimeFormat(Context context)
	{
		try
		{
			return DateFormat.getTimeFormat(context).format(date);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	

	public static String getAMPMString(AMPM id)
	{
		// Any value other than AM, null included, is passed as 1 and gives the PM string.
		return DateUtils.getAMPMString(id == AMPM.AM ? 0 : 1);
	}
	

	/** Maps a FormatLenth to the matching DateUtils length constant. */
	private static int getDateUtilsLength(FormatLenth length)
	{
		if (length == FormatLenth.Long)
			return 10;

		if (length == FormatLenth.Medium)
			return 20;

		if (length == FormatLenth.Short)
			return 30;
		
		if (length == FormatLenth.Shorter)
			return 40;
		
		if (length == FormatLenth.Shortest)
			return 50;

		// Reached only for a null length, which hands DateUtils a length of 0.
		return 0;
	}
	

	public static String getDayOfWeekString(int dayOfWeek, FormatLenth formatLength)
	{
		int len = getDateUtilsLength(formatLength);
		return DateUtils.getDayOfWeekString(dayOfWeek, len);
	}
	

	public static String getMonthString(int month, FormatLenth formatLength)
	{
		int len = getDateUtilsLength(formatLength);
		// Month numbering follows Calendar here, so 0 is January.
		return DateUtils.getMonthString(month, len);
	}
	

	/**
	 * Returns offset from GMT in minutes 
	 * 
	 * @return minute offset
	 */
	public static int getUtcOffset()
	{
		
		Calendar calendar = Calendar.getInstance(); 
		TimeZone tz       = calendar.getTimeZone();
		// The offset is taken for the present instant, so it includes daylight saving time when
		// that is in effect.
		int      msOffset = tz.getOffset(new Date().getTime());
		
		// Milliseconds are converted to minutes. For example, an offset of +5:30 is 19800000 ms,
		// which gives 330. Negative offsets give negative minutes.
		return msOffset / 60000;
	}
}
