package kmi.tools;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A GregorianCalendar in the local time zone, at the current time or at a
 * given time in milliseconds since 1970.
 */
public class LocalCalendar extends GregorianCalendar
{
	public LocalCalendar()
	{
		this(System.currentTimeMillis());
	}

	public LocalCalendar(long time)
	{
		super(TimeZone.getDefault());
		setTimeInMillis(time);
	}

	/**
	 * The time as yyyy/mm/dd hh:mm:ss
	 */
	public String toString()
	{
		return Misc.itoa(get(Calendar.YEAR), 4) + "/" + Misc.itoa(get(Calendar.MONTH) + 1, 2) + "/"
			+ Misc.itoa(get(Calendar.DAY_OF_MONTH), 2) + " " + Misc.itoa(get(Calendar.HOUR_OF_DAY), 2) + ":"
			+ Misc.itoa(get(Calendar.MINUTE), 2) + ":" + Misc.itoa(get(Calendar.SECOND), 2);
	}

	/**
	 * The time as yyyymmdd_hhmmss, for use in a file name
	 */
	public String toFileName()
	{
		return Misc.itoa(get(Calendar.YEAR), 4) + Misc.itoa(get(Calendar.MONTH) + 1, 2)
			+ Misc.itoa(get(Calendar.DAY_OF_MONTH), 2) + "_" + Misc.itoa(get(Calendar.HOUR_OF_DAY), 2)
			+ Misc.itoa(get(Calendar.MINUTE), 2) + Misc.itoa(get(Calendar.SECOND), 2);
	}
}
