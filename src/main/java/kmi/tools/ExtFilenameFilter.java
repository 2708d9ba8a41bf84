package kmi.tools;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends with "." and the given extension, in
 * any case, so "org" accepts both a.org and A.ORG.
 */
public class ExtFilenameFilter implements FilenameFilter
{
	private String _ext;

	public ExtFilenameFilter(String ext)
	{
		_ext = "." + ext.toLowerCase();
	}

	public boolean accept(File dir, String name)
	{
		return name.toLowerCase().endsWith(_ext);
	}
}
