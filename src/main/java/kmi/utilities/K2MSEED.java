/*
 * Converts an EVT recording into MiniSEED files, one per channel per clock hour, stored under a
 * dated directory for each station. The constructor does all the work: it parses the arguments,
 * loads the event, and then handles each channel in turn. For each channel it scales the samples
 * to integer counts into allchansamples. It then walks them in time order, copying each into hour1
 * and flushing hour1 through a MiniSeedChannelHolder whenever the running time reaches an hour
 * boundary or the data ends. The two file-based arrays are shared by all channels and hours and
 * are released once at the end.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.altus.GenericEvent;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/***************************************************************************
 * K2MSEED converts an EVT file into hourly MiniSEED files per channel.
 ***************************************************************************/

public class K2MSEED
{
	private static final int DEFAULT_MSEED_EXP = 9;
	final int MAX_ARRAY = 52000000;
	/**
	 * Capacity of the per-hour buffer: one hour at 200 samples per second is 3600 * 200 = 720000
	 * samples, the highest rate named in the switch below.
	 */
	final int MAX_HOUR_ARRAY = 720000;
	/**
	 * In-memory sample count passed to both file-based arrays.
	 */
	final int RAMSAMPLES = 100000;
	
	public K2MSEED(String[] args)
	{
		boolean bResult = false;
		
  	String sStationId = null;
  	String sFileName = null;
  	// The last argument without a leading dash is taken as the EVT file. -nXXX sets the station
  	// ID, which otherwise comes from the event header, and any other switch is ignored.
  	for(int i=0; i<args.length; i++)
  	{
  		if (!args[i].startsWith("-"))
  			sFileName = args[i];
  		else
  		{
  			if (args[i].startsWith("-n"))
  				sStationId = args[i].substring(2);
  		}
  	}
  	
  	if (sFileName == null)
  	{
  		UserMsg.log("* Filename not specified on command line");
  		return;
  	}
		
		try
		{
			GenericEvent e = new GenericEvent();
			
			bResult = e.loadFromFile(sFileName);
			
			if (bResult)
			{
				UserMsg.log("EVT file is open...");
				
				StringBuffer sbErrMsg = new StringBuffer();  // error passback buffer
				
				UserMsg.log("Reading EVT data...");
				bResult = e.readTimeSeriesFromFile(sFileName, sbErrMsg);
				if (bResult)
				{
					int nSamples = e.getScanCount();
					int nChannels = e.getUsedChannels();
					// Whole milliseconds between samples, e.g. 10 at 100 samples per second; lTime
					// advances by this for each sample.
					int nScanPeriod = 1000 / e.getSampleRate();
					int nSampleRate = e.getSampleRate();

					if (sStationId == null)
						sStationId = e.getStationID();
					
					// allchansamples holds one channel's scaled counts at a time and is refilled
					// for each channel, while hour1 collects the current hour's slice and is
					// reused across hours and channels.
					FileBasedIntArray allchansamples = new FileBasedIntArray("samples", RAMSAMPLES, nSamples);
					FileBasedTempDataArray hour1 = new FileBasedTempDataArray("hours", RAMSAMPLES, MAX_HOUR_ARRAY);
					for(int i=0; i<MAX_HOUR_ARRAY; i++)
						hour1.setClock((byte)100, i);
					
					for(int i=0; i<nChannels; i++)
					{
						UserMsg.log("Processing channel " + (i+1) + "...");
						
						// get scale factor
						double gain1 = 8388.608 / e.getFullScale(e.channelIndex(i)-1);

						String sChannelName = null;
						
						// get the channel code
						switch (nSampleRate)
						{
							// These rates get their own channel code; any other rate gets "ch".
							case 100:
								sChannelName = "c0" + (i+1);
								break;
							case 200:
								sChannelName = "cc" + (i+1);
								break;
							case 40:
								sChannelName = "xl" + (i+1);
								break;
							case 20:
								sChannelName = "xx" + (i+1);
								break;
							case 1:
								sChannelName = "l0" + (i+1);
								break;
							case -10:
								sChannelName = "deg";
								break;
							default:
								sChannelName = "ch" + (i+1);
								break;
						}
						
						// Scale each sample to integer counts: with a full scale of 2.5 the gain
						// is 8388.608 / 2.5 = 3355.4432, so 0.001 rounds to 3.
						for(int j=0; j<nSamples; j++)
							allchansamples.set((int)Math.round(e.getEvtData(i,j) * gain1), j);
		
						// initialize variables
						long lNextHour = e.getStartTime();
						// Drop the milliseconds so lTime steps from a whole second and the hour
						// test can match exactly; the dropped part is passed to setTime
						// separately.
						int nMSec = (int)(lNextHour % 1000);
						lNextHour = lNextHour - nMSec;
						long lTime = lNextHour;
						int index = 0;
						int nHour = 1;
						
						// Runs one past the last sample so the final partial hour is flushed. At
						// 100 samples per second starting 30 s before an hour, lTime reaches the
						// hour after 3000 samples, those 3000 are written with lNextHour as their
						// start, and sample 3000 becomes slot 0 of the next hour.
						for(int j=0; j<=nSamples; j++)
						{
							if (lTime % 3600000 == 0 || j == nSamples)
							{
								UserMsg.log("Ch: " + (i+1) + ", Hour: " + nHour);
								
								MiniSeedChannelHolder ms;
								
								ms = new MiniSeedChannelHolder(index, DEFAULT_MSEED_EXP, nSampleRate);
								ms.setStationName(sStationId.getBytes());
								ms.setNetworkCode("KMI".getBytes());
								ms.setLocationCode("".getBytes());
								ms.loadData(hour1);
								ms.setChannelName(sChannelName.getBytes());
								
								ms.setTime((int)(lNextHour/1000), (short)nMSec);
								int nResult = ms.compress_steim1(false);
								String seedfilename = ms.makeFileName((int)(lNextHour/1000), sStationId.getBytes(), null, null, i + 1, sChannelName.getBytes(),
										false, true, false, 1, false);
        				
								DataOutputStream f_os = null;
								try
								{
									// Output goes under station/Data/Dyymmdd/ for the hour's GMT
									// date, created if absent; an existing file of the same name
									// is appended to rather than replaced.
									String sDirName = modifiedDirectory("", lNextHour, sStationId);
									File directory = new File(sDirName);
									boolean bDirectoryFound = directory.isDirectory();
									if (!bDirectoryFound)
									{
										directory.mkdirs();
									}
									boolean bAppend = false;
									File f = new File(new StringBuffer().append(sDirName).append(seedfilename).toString());
									if (f.exists())
										bAppend = true;
									f_os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new StringBuffer().append(sDirName).append(seedfilename).toString(), bAppend)));
									FileBasedIntArray compressed = ms.getCompressedData();
									// Ints to write are the record length in bytes divided by 4,
									// times the count returned by compress_steim1; 512-byte
									// records and a count of 3 give 384 ints.
									int nLength = ms.getDataRecLen() / 4 * nResult;
									for(int kk=0; kk<nLength; kk++)
										f_os.writeInt(compressed.get(kk));
			        	
									ms.cleanup();
									f_os.flush();
									f_os.close();
								}
								catch (IOException fe)
								{
									// A write failure is only logged, and the loop goes on to the
									// next hour.
									UserMsg.log("* Cannot write " + seedfilename + ": " + fe.getMessage());
									try { if (f_os != null) f_os.close(); } catch (IOException ce) {}
								}
								
								// After the final flush there is no sample j to buffer, so the
								// loop stops here.
								if (j == nSamples)
									break;
								
								// The next file starts at the boundary just reached, and buffering
								// restarts at slot 0.
								lNextHour = lTime;
								index = 0;
								nHour++;
							}
							hour1.set(allchansamples.get(j), index);
							lTime += nScanPeriod;
							index++;
						} // for sample
					}
					
					allchansamples.cleanup();
					hour1.cleanup();
				}
				else
					UserMsg.log("* " + sbErrMsg.toString());
			}
			// Reached whenever no IOException escaped, even if loading or reading failed.
			e.cleanupBeforeExit();
		}
		catch (IOException q)
		{
			UserMsg.log("* I/O error on reading EVT file");
		}
	}
	
	/**
	 * Joins prefix, station, Data and 'D' plus year mod 100, month and day of digidate in GMT,
	 * each passed to Misc.itoa with width 2, ending with a separator. For example, station ABC
	 * with year ending 04, month 11 and day 17 gives ABC/Data/D041117/ when FILESEP is '/'.
	 */
	public String modifiedDirectory(String prefix, long digidate, String stationName)
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(digidate));
		String directory = new StringBuffer().append(stationName).append(Misc.FILESEP)
		  .append("Data").append(Misc.FILESEP)
		  .append('D')
		  .append(Misc.itoa(cal.get(Calendar.YEAR) % 100, 2))
		  .append(Misc.itoa(cal.get(Calendar.MONTH) + 1, 2))
		  .append(Misc.itoa(cal.get(Calendar.DATE), 2))
		  .toString();
		return  new StringBuffer().append(prefix).append(directory).append(Misc.FILESEP).toString();
	}
	
  public static void main(String[] argv)
  {
  	// With no arguments only the usage text is printed; otherwise the constructor does the
  	// conversion.
  	if (argv.length == 0)
  	{
  		UserMsg.log("EVT to MSEED converter p/n 302440 v1.0");
  		UserMsg.log("Usage: k2mseed filename -switches");
  		UserMsg.log("Switches:");
  		UserMsg.log("-nxxx - Names files for digitizer xxx");
  		return;
  	}
  	
  	new K2MSEED(argv);
  }
}
