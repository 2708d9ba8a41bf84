/*
 * Lets the user pick a directory in a Swing chooser, starting from the PATH value read from
 * orgextract.ini in the home directory and storing the choice back into that ConfigFile object.
 * For each .org file there, skips a 1024-byte header and reads the rest as six consecutive channel
 * blocks of signed 16-bit samples. It writes them as tab-separated rows, one per sample index, to
 * a .TXT file with the same base name.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

import kmi.tools.ConfigFile;
import kmi.tools.ExtFilenameFilter;
import kmi.tools.Misc;

public class orgextract
{
	public orgextract(String[] args)
	{
		ConfigFile cf = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"orgextract.ini");
		try {cf.read();}catch(IOException e) {}
		String root = cf.getValue("PATH",System.getProperty("user.home"));
		final JFileChooser fc = new JFileChooser(root);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Open ORG file directory");
		// Number of channels, each taking an equal share of the data after the header.
		int MAX_COUNT = 6;
		if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION)
		{
			root = fc.getSelectedFile().getAbsolutePath()+Misc.FILESEP;
			cf.setValue("PATH",root);
			System.out.println("ORGExtractor v1.0");
			System.out.println("Processing directory "+root);
			File[] files = new File(root).listFiles(new ExtFilenameFilter("org"));
			if (files!=null)
			{
				for (int j=0; j<files.length; j++)
				{
					String fileName = files[j].getName();
					String filePath = root+fileName;
		                	System.out.println("Processing "+fileName);
         				long file_size = new File(filePath).length();

					// the first 1024 bytes are the header
					if (file_size < (512*2))
					{
 						System.out.println("* File has no data in it!");
						continue;
					}

					// Samples per channel. Example: 2224-byte file, (2224-1024)/2/6 = 100;
					// leftover bytes that do not fill a whole sample row are ignored.
					long numItems = ((file_size - 512*2)/2) / MAX_COUNT;
					DataInputStream in = null;
					try {in=new DataInputStream(new FileInputStream(filePath));}catch(FileNotFoundException e) {System.out.println("* File disappeared mid-flight!"); continue;}
					if (in!=null)
					{
						try
						{
							for (int i=0;i<512*2; i++) in.readByte();
							// data[channel][sample]: channel blocks are stored one after another,
							// not interleaved.
							int[][] data = new int[MAX_COUNT][(int)numItems];
							for (int i=0; i<MAX_COUNT; i++)
							{
								for (int j2=0; j2<numItems; j2++)
								{
									// little-endian signed 16-bit sample
									int n = in.readUnsignedByte();
									n += in.readUnsignedByte() << 8;
									// Shifting left then arithmetically right sign-extends the
									// 16-bit value, so 0xFFFF becomes -1.
									n <<= 16;
									n >>= 16;
									data[i][j2] = n;
								}
							}
							String txtFile = filePath;
							int startAt = filePath.lastIndexOf('.');
							// Example: data.org becomes data.TXT in the same directory.
							if (startAt>0) txtFile = filePath.substring(0,startAt) + ".TXT";
							try
							{
								// The writer below opens in append mode, so the old output is
								// deleted first to keep a rerun from appending to it.
								new File(txtFile).delete();
								BufferedWriter out = new BufferedWriter(new FileWriter(txtFile, true));
								for (int l=0; l<numItems;  l++)
								{
									out.write(data[0][l]+"	"+data[1][l]+"	"+data[2][l]+"	"+data[3][l]+"	"+data[4][l]+"	"+data[5][l]);
									out.newLine();
								}
								out.close();
							}catch(IOException e){System.out.println("* Can't create output file!");}
							in.close();
						}catch(IOException e){}
					}
				}
			}
                        else System.out.println("* There are no ORG files!");
		}
	}

	public static void main(String[] args)
	{
		new orgextract(args);
	}

}
