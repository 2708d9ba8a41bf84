package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kmi.altus.GenericEvent;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

/**
* EVT to SEED Converter (EVT2SEED)<BR>
* Simple command line program that takes the directory path of EVT files to be converted and the
* path of where to save the output SEED files.<BR><BR>
* For example:<BR>
* EVT2SEED /data/evt /data/seed<BR>
* or EVT2SEED c:/data/evt c:/data/seed/<BR><BR>
* All EVT files in the input directory will be converted and sent the output directory. One MiniSEED
* file is created per channel, named after the EVT file and the channel. The station name, network code, and location code
* are all taken from the EVT file.
* <BR>
*/

public class EVT2SEED {
	String version = "v1.0";
	String usage = "* Usage: EVT2SEED inputDirectory outputDirectory";
	private static final int DEFAULT_MSEED_EXP = 9;
	final int MAX_ARRAY = 52000000;		// max memory to use single array without writing to disk.
	final int MAX_HOUR_ARRAY = 3600 * 200;		// 200 Hz
	final int RAMSAMPLES = 100000;				// about 400K
 
	/**
	 * Runs the whole conversion from the constructor and returns early on any argument or
	 * directory error, so nothing is written unless both directories check out.
	 */
	public EVT2SEED(String[] arg) {
		System.out.println( "EVT2SEED "+version);
		
		if ( arg.length != 2 ) {
			System.err.println(usage);
			return;
		}

		String evtDirectory = arg[0];		
		String seedDirectory = arg[1];
		// Each directory gets a trailing separator so file names can be appended directly and the
		// equality test below compares like with like.
		if ( !evtDirectory.endsWith(File.separator ) )
			evtDirectory = evtDirectory + File.separator;
		if ( !seedDirectory.endsWith(File.separator ) )
			seedDirectory = seedDirectory + File.separator;
		
		File evtDir = new File(evtDirectory);
		File seedDir = new File( seedDirectory);
		if ( !evtDir.exists() || !evtDir.isDirectory() )  {
			System.err.println("* Arg1 is not a directory");
			return;			
		}
		if ( !seedDir.exists() || !seedDir.isDirectory() )  {
			System.err.println("* Arg2 is not a directory");
			return;			
		}
		
		// Compared without case after normalising, so "/data/evt" and "/data/evt/" count as the
		// same directory.
		if ( evtDirectory.equalsIgnoreCase(seedDirectory)) {
			System.err.println("* Input and output directories cannot be the same");			
			return;
		}
		
		
		File[] fileList = evtDir.listFiles();
		// listFiles() returns null rather than throwing when the directory cannot be read.
		if ( fileList == null ) {
			System.err.println("* Could not access " + evtDirectory);
			return;
		}
		
		// process each file in the input directory
		int count = 0;
		for (int i = 0; i < fileList.length; i++) {
			String fileName = fileList[i].getName();
			if ( fileName.toUpperCase().endsWith(".EVT") == false )
				continue;
				
			GenericEvent ge = null;
			try {
				int rc = 1;
				ge = new GenericEvent();				
	    		System.out.println("Processing: " + evtDirectory + fileName );
				// Any failure reading a file sets rc negative and skips to the next file; the
				// batch goes on.
				if ( ge.loadFromFile( evtDirectory + fileName ) == false ) {
					System.err.println("* " + evtDirectory + fileName + ": Cannot read header");
					rc = -1;
				} else {		
					// first load in the time series data
					StringBuffer errorBuf = new StringBuffer();
					if ( ge.readTimeSeriesFromFile( evtDirectory + fileName, errorBuf) == false) {
						System.err.println("* " + evtDirectory + fileName + ": " + errorBuf.toString());
						rc = -1;
					} else if ( errorBuf.length() > 0) {		// warning message
						System.err.println("* " + evtDirectory + fileName + ": " + errorBuf.toString());
						rc = -1;
					}
				}
				
				if ( rc <0 ) {
					ge.cleanupBeforeExit();
					ge = null;
					continue;
				} else if ( rc == 0 ) {
					ge.cleanupBeforeExit();
					ge = null;
					break;
				}
				
				// at this point we have the data and need to write out with MiniSEED routines.
				
				String baseFile = fileName.substring(0, fileName.length()-4);
				int numSamples = ge.getScanCount();

				int sampleInterval = 1000 / ge.getSampleRate();
				int sampleRate = ge.getSampleRate();
				String stationName = ge.getStationID();
				
				long startTime = ge.getStartTime();
				// Splits the start time into whole seconds and a remainder: 1234567 gives
				// startUsec 567 and startTMsec 1234000.
				int startUsec = (int) (startTime % 1000);			// get just remaining msec
				long startTMsec = startTime - startUsec;
				long lockInfo = ge.getGpsLastLock(0);
				// A lock time later than the start is clamped to zero age.
				long diffMSec = startTMsec - lockInfo;
				if ( diffMSec <= 0 )
					diffMSec = 0;
				long diffMin = diffMSec / 600000;		// 600000 msec = 10 minutes
				// Create a clock quality between 0 and 100.
				int clockqual = 100 - (int)diffMin;
				if ( clockqual > 100 )
					clockqual = 100;
				if ( clockqual < 0 )
					clockqual = 0;
					
				for ( int chan = 0; chan < ge.getUsedChannels(); chan++) {
					String channelName = ge.getChannelID(ge.channelIndex(chan)-1);				
					String extName = "C"+(chan+1);
					// Without a channel ID the extension falls back to "C" plus the 1-based
					// channel number.
					if ( channelName != null && channelName.length() > 0 ) {
						extName = channelName;
					}
					
					// For example "A001_1.HNZ", or "A001_1.C1" when the channel has no ID.
					String outFile = seedDirectory + baseFile + "_" + (chan+1) + "." + extName;

					// Create a temp file with all the samples.
					FileBasedTempDataArray sampleArray = new FileBasedTempDataArray("samples",RAMSAMPLES,numSamples);
						
					// Create a new MiniSEED object.
					MiniSeedChannelHolder mseed = new MiniSeedChannelHolder( numSamples, DEFAULT_MSEED_EXP, sampleRate);
						
					// Data is read by position among used channels, but full scale by the 0-based
					// index from channelIndex(). With full scale 2.5 the factor is 3355.4432.
					double scaleFactor = 8388.608 / ge.getFullScale( ge.channelIndex(chan)-1);
					for (int sampleNum = 0; sampleNum < numSamples; sampleNum++) {
						sampleArray.set( (int) Math.round(ge.getEvtData(chan, sampleNum) * scaleFactor), sampleNum);
						sampleArray.setClock(  (byte) clockqual, sampleNum);
					}
		
					mseed.setStationName( stationName.getBytes());
					mseed.setNetworkCode( ge.getChannelNetworkCode(ge.channelIndex(chan)-1).getBytes());
					mseed.setLocationCode( ge.getChannelLocationCode(ge.channelIndex(chan)-1).getBytes());
					mseed.setChannelName( channelName.getBytes());
					mseed.loadData(sampleArray);
					mseed.setTime( (int) (startTMsec / 1000), (short) startUsec);
					// The record count is needed to size the output below.
					int numRecs = mseed.compress_steim1(false);
				
					System.out.println(" Creating: " + outFile);
					try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile, false)) )) {
						FileBasedIntArray compressedData = mseed.getCompressedData();
						// Converts record length from bytes to ints: 512-byte records and 3
						// records give 384 writes.
						int outLen = mseed.getDataRecLen() / 4 * numRecs;
						for (int ii = 0; ii < outLen; ii++) {
							os.writeInt( compressedData.get(ii) );
						}
						
						compressedData.cleanup();
						os.flush();
						os.close();
					} catch (IOException ioe) {
						System.err.println("* " + outFile + ": " + ioe.toString());
						rc = -1;
					}
					
					mseed.cleanup();
					sampleArray.cleanup();
				}
				

				ge.cleanupBeforeExit();
				ge = null;
				// A file with a channel that could not be written is not counted.
				if ( rc > 0 )
					count++;
			} catch (Exception ioe) {
				System.err.println("* " + evtDirectory + fileName + ": " + ioe.toString() );
				if ( ge != null) {
					ge.cleanupBeforeExit();
					ge = null;
				}
			}
			

		}		// end loop over files
		
		// Only successfully converted files are counted, so this also prints when every EVT file
		// failed.
		if ( count <= 0 ) {
			System.err.println("* No EVT files found in " + evtDirectory);
			return;
		}
		
		return;
	}

	public static void main(String[] args) {
		new EVT2SEED( args );
	}
}
