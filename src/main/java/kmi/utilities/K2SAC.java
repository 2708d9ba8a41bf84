/*
 * Converts an EVT recording into SAC files, one per recorded channel, written beside the input
 * file. The constructor parses the arguments and checks the naming mode before any file is read,
 * then loads the event and its time series. For each channel it scales the samples to integer
 * counts and fills a SACChannelHolder with the samples plus station, sensor, timing and location
 * metadata. It then builds the output name from the input's path and the chosen mode and writes
 * the header and then the samples.
 */
package kmi.utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kmi.altus.GenericEvent;
import kmi.seismic.SACChannelHolder;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class K2SAC
{
	final int RAMSAMPLES = 40000;

	final int MAX_ARRAY = 100000;

	/**
	 * Naming modes selected by -n1 and -n2: mode 1 gives makeFileName an empty channel ID and mode
	 * 2 gives it the sensor's channel ID.
	 */
	final int FILE_MODE1 = 1;
	final int FILE_MODE2 = 2;
	
	public K2SAC(String[] args)
	{	
	  // initialize variables
		String sFileName = null;
		String sDecNet = "";
		int nNameMode = FILE_MODE1;
	
	  // The last argument without a dash is the input file. -nN picks the naming mode through
	  // Misc.atoi, and -wXXX sets the network code, which is blank by default.
	  for(int i=0; i<args.length; i++)
	  {
	    if (!args[i].startsWith("-"))
	      sFileName = args[i];
	    else
	    {
	      if (args[i].startsWith("-n"))
	        nNameMode = Misc.atoi(args[i].substring(2));
	      if (args[i].startsWith("-w"))
	        sDecNet = args[i].substring(2);
	    }
	  }
	  
	  if (sFileName == null)
	  {
	    UserMsg.log("* Filename not specified on command line");
	    return;
	  }
	  
		boolean bResult;

    // An unknown naming mode ends the run before the EVT file is opened.
    switch(nNameMode)
    {
      case FILE_MODE1:
      case FILE_MODE2:
        break;
        
      default:
        UserMsg.log("* File Naming mode unrecognized");
        return;
    }
    
	  try
		{
			GenericEvent e = new GenericEvent();
			
			bResult = e.loadFromFile(sFileName);

			if (bResult)
			{
				StringBuffer sbErrMsg = new StringBuffer();  // error passback buffer
				bResult = e.readTimeSeriesFromFile(sFileName, sbErrMsg);
				if (bResult)
				{
          int nSamples = e.getScanCount();
          int nChannels = e.getUsedChannels();

          // Each channel yields its own SAC file: nSensorIndex selects the sensor's metadata and
          // full scale, while i still selects the data column.
          for(int i=0; i<nChannels; i++)
				  {
				    // get the "right" sensor index but "translate" to the array index
				    int nSensorIndex = e.channelIndex(i) - 1;
				    
				    // A new array is made for each channel and freed by cleanup after its file is
				    // written.
				    FileBasedTempDataArray samples = new FileBasedTempDataArray("samples", RAMSAMPLES, MAX_ARRAY);
				    // scale factor from full scale to A/D counts
				    double gain1 = 8388.608 / e.getFullScale(nSensorIndex);
				    
				    // get the data out of the GenericEvent object
				    for(int j=0; j<nSamples; j++)
				      samples.set((int)Math.round(e.getEvtData(i,j) * gain1), j);
				    
				    SACChannelHolder ms = new SACChannelHolder(e.getScanCount(), e.getSampleRate());
				    ms.setStationName(e.getStationID().getBytes());
				    ms.setNetworkCode(sDecNet.getBytes());
				    ms.setStationSN(e.getSerialNumber());
				    ms.loadData(samples);
				    ms.setChannelNumber(nSensorIndex+1);
				    ms.setChannelName(e.getChannelID(nSensorIndex).getBytes());
				    ms.setChannelSN(e.getSensorSN(nSensorIndex));	// this is the serial number from the transducer
				    ms.setChannelNaturalFreq(e.getNaturalFrequency(nSensorIndex));
				    ms.setChannelDamping(e.getDamping(nSensorIndex));
				    // Bit weight is full scale times 1000000 over 8388608, so a full scale of 2.5
				    // gives about 0.298.
				    ms.setChannelBitWt(e.getFullScale(nSensorIndex) * 1000000. / 8388608.);
				    ms.setChannelType(GenericEvent.intToSensorType(e.getSensorType(nSensorIndex)).getBytes());
				    ms.setLeftHandRule(e.getSensorType(nSensorIndex));
				    String sInstrumentType = "";
				    // A unit type outside 0 to 4 leaves the instrument type blank.
				    switch (e.getUnitType())
				    {
  				    case 0:
					    sInstrumentType = "K2";
					    break;
				    
  				    case 1:
          		sInstrumentType = "Etna";
          		break;
				    
  				    case 2:
					    sInstrumentType = "MW";
					    break;
				    
  				    case 3:
          		sInstrumentType = "Makalu";
          		break;

  				    case 4:
          		sInstrumentType = "ROCK";
          		break;
          }
				    ms.setInstrumentType(sInstrumentType.getBytes());
				    
				    // get data start time in whole seconds and milliseconds
				    // and set it in the sac structure
				    long lTime = e.getStartTime();
				    
				    // Splits the start time in milliseconds into seconds and a remainder; 1234567
				    // ms gives 1234 s and 567 ms.
				    int nStartSecs = (int)(lTime / 1000);
				    int nStartMsecs = (int)(lTime % 1000);
				    ms.setTime(nStartSecs, (short) nStartMsecs);
				    
				    ms.setLatitude(e.getLatitude());
				    ms.setLongitude(e.getLongitude());
				    ms.setDepth(e.getElevation());
				    ms.setAzimuth(e.getSensorAzimuth(nSensorIndex));
				    ms.setIncident(e.getSensorAltitude(nSensorIndex));
				    
				    DataOutputStream os = null;
				    
				    String sOutFile = "";
				    // Both modes keep the input's directory and its base name without the
				    // extension; /data/x.evt gives prefix /data/ and origin name x. A separator
				    // only at position 0, or a dot only at position 0, is left in place.
				    switch (nNameMode)
				    {
				      case FILE_MODE1:
		            String fn = sFileName;  // temp variable to strip off path from
		            String pn = "";   // to hold the stripped off path
		            
		            int index = fn.lastIndexOf(File.separator);
		            if (index > 0)
		            {
		              pn = fn.substring(0, index + 1); // leave the trailing separator character
		              fn = fn.substring(index + 1);
		            }
		
		            int index2 = fn.lastIndexOf('.');
		            if (index2 > 0)
		              fn = fn.substring(0, index2);
		            ms.setOrigFileName(fn.getBytes());

		            int nSecs = (int)(e.getStartTime() / 1000);
		            int nMSecs = (int)(e.getStartTime() % 1000);
		            
		            sOutFile = new StringBuffer().append(pn).
		              append(SACChannelHolder.makeFileName(nSecs, nMSecs, e.getStationID().getBytes(), nSensorIndex + 1, "".getBytes(), true, true)).
		              toString();
		            break;
		            
				      case FILE_MODE2:
				        fn = sFileName;  // temp variable to strip off path from
	            pn = "";   // to hold the stripped off path
	            
	            index = fn.lastIndexOf(File.separator);
	            if (index > 0)
	            {
	              pn = fn.substring(0, index + 1); // leave the trailing separator character
	              fn = fn.substring(index + 1);
	            }
	
	            index2 = fn.lastIndexOf('.');
	            if (index2 > 0)
	              fn = fn.substring(0, index2);
	            ms.setOrigFileName(fn.getBytes());
        
	            nSecs = (int)(e.getStartTime() / 1000);
	            nMSecs = (int)(e.getStartTime() % 1000);
	            
	            sOutFile = new StringBuffer().append(pn).
	            append(SACChannelHolder.makeFileName(nSecs, nMSecs, e.getStationID().getBytes(), nSensorIndex + 1, e.getChannelID(nSensorIndex).getBytes(), true, true)).
	            toString();
	            break;
				    }
				    
				    // An empty name breaks out of the channel loop, so no later channel gets a
				    // file.
				    if (sOutFile.length() <= 0)
				    {
				      UserMsg.log("* Cannot create output filename");
				      break;
				    }
				    
				    // Creates or overwrites the output file and writes the header, then the
				    // samples; an IOException here goes to the outer catch and ends the run.
				    os = new DataOutputStream(new FileOutputStream(sOutFile));
				    ms.writeHeader(os);
				    ms.writeSamples(os);
				    os.flush();
				    os.close();
				    
				    samples.cleanup();
				  }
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
	
  public static void main(String[] argv)
  {
  	// With no arguments only the usage text is printed; otherwise the constructor does the
  	// conversion.
  	if (argv.length == 0)
  	{
  		UserMsg.log("EVT to SAC converter p/n 302447 v1.0");
			UserMsg.log("Copyright (c) 2003-2004, Example Instruments, Inc.");
			UserMsg.log("");
			UserMsg.log("Usage: k2sac filename -switches");
			UserMsg.log("Switches:");
			UserMsg.log("-wXXX - Network name (defaults to blank)");
			UserMsg.log("-n1 - Names files as yyyydddhhmmss.ssss.staid.chxx.sac (default)");
			UserMsg.log("-n2 - Names files as yyyydddhhmmss.ssss.staid.chanid.sac");
  		return;
  	}
  	
  	new K2SAC(argv);
  }
}
