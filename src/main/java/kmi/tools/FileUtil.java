package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copying
 */
public class FileUtil
{
	/**
	 * Copies the file from to the file to, replacing it
	 */
	public static void copy(String from, String to) throws IOException
	{
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the contents of the folder from, subfolders included, into the
	 * folder to, which is made if missing
	 */
	public static void dirCopy(String from, String to) throws IOException
	{
		File dir = new File(from);
		String[] names = dir.list();
		if (names == null) {
			throw new IOException("Not a folder: " + from);
		}
		File toDir = new File(to);
		toDir.mkdirs();
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			File t = new File(toDir, names[i]);
			if (f.isDirectory()) {
				dirCopy(f.getPath(), t.getPath());
			} else {
				copy(f.getPath(), t.getPath());
			}
		}
	}
}
