package kmi.tools;

/**
 * Messages to the user of a console program: log and info to standard
 * output, errors to standard error.
 */
public class UserMsg
{
	/**
	 * A progress or usage line
	 */
	public static void log(String msg)
	{
		System.out.println(msg);
	}

	/**
	 * An informational line
	 */
	public static void info(String msg)
	{
		System.out.println(msg);
	}

	/**
	 * An error line
	 */
	public static void error(String msg)
	{
		System.err.println(msg);
	}

	/**
	 * An exception, with its stack trace
	 */
	public static void error(Exception e)
	{
		System.err.println(e.toString());
		e.printStackTrace();
	}
}
