package kmi.tools;

/**
 * Translation of the programs' messages. The suite ships no translations, so
 * a message is given back unchanged.
 */
public class Language
{
	public static String translate(String msg)
	{
		return msg;
	}
}
