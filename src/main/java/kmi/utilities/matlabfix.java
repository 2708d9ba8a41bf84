package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
 * Converts a temporary log file to a valid Matlab file
 */
public class matlabfix {
	static final int MAX_CHANNELS = 500;

	/**
	 * Converts input file to output file, given pre-defined names and channels
	 * to be kept
	 * 
	 * @param args
	 */
	public matlabfix(String[] args) {
		// Get last used input directory from ini file
		ConfigFile ini = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "matlabfix.ini");
		try {
			ini.read();
		} catch (java.io.IOException e) {
		}
		String inPath = ini.getValue("PATH", System.getProperty("user.home"));
		// Choose input file
		JFileChooser d = new JFileChooser(inPath);
		d.setFileSelectionMode(JFileChooser.FILES_ONLY);
		d.setDialogTitle("Open incoming Matlab file");
		int choice = d.showOpenDialog(null);
		if (choice != JFileChooser.APPROVE_OPTION) {
			System.out.println("Done.");
			System.exit(0);
		}
		// The directory is stored with a trailing separator so that file names can be appended
		// directly.
		inPath = d.getSelectedFile().getParent() + Misc.FILESEP;
		ini.setValue("PATH", inPath);
		// Choose output file and path
		JFileChooser d2 = new JFileChooser(inPath);
		d2.setFileSelectionMode(JFileChooser.FILES_ONLY);
		d2.setDialogTitle("Open outgoing Matlab file");
		choice = d2.showSaveDialog(null);
		if (choice != JFileChooser.APPROVE_OPTION) {
			System.out.println("Done.");
			System.exit(0);
		}
		// The temporary per-variable files "mltemp<n>.tmp" are created in the output file's
		// directory.
		String outPath = d2.getSelectedFile().getParent() + Misc.FILESEP;
		ini.setValue("PATH", outPath);
		// Get wanted number of channels
		int maxChannels = Misc.atoi(GUI.getString("Number of Channels", "Matlab Fix"));
		// A count of zero or less, or input that does not parse, ends here without reading any
		// file.
		if (maxChannels <= 0) {
			return;
		}
		System.out.println("Matlab Fix v1.0");
		// Open input and output files.
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			in = new BufferedReader(new FileReader(d.getSelectedFile()
					.getAbsolutePath()));
		} catch (FileNotFoundException e) {
			System.err.println("* Could not open input file!");
			return;
		}
		try {
			out = new BufferedWriter(new FileWriter(d2.getSelectedFile()
					.getAbsolutePath()));
		} catch (IOException e) {
			System.err.println("* Could not open output file!");
			return;
		}
		// Prepare storage for names (variables)
		String line = null;
		int varCount = 0;
		String[] varName = new String[MAX_CHANNELS];
		BufferedWriter[] varFile = new BufferedWriter[MAX_CHANNELS];
		boolean failed = false;
		// Read input file and transcribe to output
		try {
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// On an MLChVars line, every variable buffered so far is written out as "name = [
				// v1 v2 ];". The original MLChVars line itself is not copied.
				if (line.startsWith("MLChVars")) {
					// Close all channel/variable temp files.
					for (int x = 0; x < varCount; x++) {
						// Closing flushes each temp file so that it can be read back in full.
						varFile[x].close();
					}
					// Copy contents into output log file.
					for (int x = 0; x < varCount; x++) {
						BufferedReader reader = new BufferedReader(new FileReader(
								outPath + "mltemp" + x + ".tmp"));
						out.write(varName[x]);
						out.write(" = [ ");
						while ((line = reader.readLine()) != null) {
							line = line.trim();
							out.write(line);
							out.write(" ");
						}
						out.write("];");
						out.newLine();
						reader.close();
					}
				} else if (line.indexOf('[') >= 0) {
					// This is a channel/variable line.
					StringTokenizer st = new StringTokenizer(line, " \t=[];");
					String var = st.nextToken();
					StringTokenizer st2 = new StringTokenizer(var, "_");
					st2.nextToken(); // skip the prefix first.
					int chan = Misc.atoi(st2.nextToken());
					// Proceed only if not above user defined maximum channel
					String variable = st2.nextToken();
					// These kinds are kept whatever their channel number. Every other kind is kept
					// only when chan <= maxChannels.
					if (variable.equals("deg") || variable.equals("hum")
							|| variable.equals("vvb") || variable.equals("vep")
							|| variable.equals("vec") || variable.equals("cpu")
							|| variable.equals("dsk") || variable.equals("usr")
							|| variable.equals("lcq") || variable.equals("vco")
							|| variable.equals("lce") || chan <= maxChannels) {
						// Find variable name and relevant file
						boolean newVar = true;
						int file = 0;
						while (file < varCount && varName[file] != null) {
							if (varName[file].equals(var)) {
								// Found in list
								newVar = false;
								break;
							}
							file++;
						}
						// The temp file index equals the variable's position in varName. At most
						// MAX_CHANNELS (500) distinct names fit.
						if (newVar) {
							// First time this variable is encountered
							file = varCount;
							varName[file] = var;
							varFile[file] = new BufferedWriter(new FileWriter(
									outPath + "mltemp" + file + ".tmp"));
							varCount++;
						}
						// Transfer contents of line to relevant temp file.
						while (st.hasMoreTokens()) {
							String val = st.nextToken();
							// Skips repeats of the variable name, so only values go into the temp
							// file.
							if (!val.equals(var)) {
								// Remove "var" if found in line
								varFile[file].write(val);
								varFile[file].newLine();
							}
						}
					}
				} else {
					// Just copy line
					out.write(line);
					out.newLine();
				}
			}
		} catch (IOException e) {
			System.err.println("* Could not convert input file: " + e.getMessage());
			failed = true;
		}
		// Delete temporary files.
		try {
			for (int x = 0; x < varCount; x++) {
				new File(outPath + "mltemp" + x + ".tmp").delete();
			}
			// Create MLChVars
			out.write("MLChVars = { ");
			for (int x = 0; x < varCount; x++) {
				out.write("'");
				out.write(varName[x]);
				out.write("' ");
			}
			out.write("};");
			out.newLine();
			in.close();
			out.close();
		} catch (IOException e) {
			System.err.println("* Could not write output file: " + e.getMessage());
			failed = true;
		}
		if (failed) {
			System.exit(1);
		}
		System.out.println("Done.");
		// An explicit exit ends the JVM, which the Swing dialogs shown earlier would otherwise
		// keep running.
		System.exit(0);
	}

	/**
	 * Main method
	 * 
	 * @param args
	 *            Any command line arguments
	 */
	public static void main(String[] args) {
		new matlabfix(args);
	}

}
