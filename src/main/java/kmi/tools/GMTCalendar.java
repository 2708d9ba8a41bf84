package kmi.tools;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A GregorianCalendar in GMT at a given time in milliseconds since 1970.
 */
public class GMTCalendar extends GregorianCalendar
{
	public GMTCalendar(long time)
	{
		super(TimeZone.getTimeZone("GMT"));
		setTimeInMillis(time);
	}
}
