package kmi.tools;

/**
 * Something that handles a string, such as the code of a pressed key
 */
public interface StringCallback
{
	public void handle(String s);
}
