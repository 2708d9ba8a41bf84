/*
 * Converts an event file into one text file per channel, writing each sample as decimal counts,
 * volts or 24-bit hex. With no arguments the constructor opens a GUI window; otherwise it parses
 * switches and a file name and calls convertOne. The static fields doMean, units and commandline
 * are shared state: the constructor sets them, and convertOne reads them. When commandline is
 * false, convertOne refreshes doMean and units from the GUI. convertOne loads the event, reads its
 * time series, scales each channel's samples, optionally removes the mean, then formats and writes
 * them.
 */
package kmi.utilities;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

import javax.swing.UIManager;

import kmi.altus.GenericEvent;
import kmi.tools.FileBasedDoubleArray;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

////////////////////////////////////////////////////////////////////////
//	Program K2Counts.java converts an .evt file to separate files
//  containing a single channel of time-series data.  Conversion from
//  raw count data to Volts or Hex counts is made, if requested.
////////////////////////////////////////////////////////////////////////

public class K2Counts {
    private static final String VER = " 1.0";
    private static final String DATE = " 15 Jun 2006";
    private static final String CRYEAR = "2006";
    /**
     * Instance field read only by the constructor's GUI path: pack sizes the frame to its
     * contents, validate keeps its current size.
     */
    boolean packFrame = true;   // for AsciiFrame JFrame
    
	/**
	 * Static so that the constructor's switch parsing and the static convertOne see the same
	 * settings.
	 */
	static 	boolean     doMean        = false;
	static	int			units         = 0;    // COUNTS
	/**
	 * Once set true by a file-name argument it stays true, so convertOne logs through UserMsg and
	 * ignores the GUI settings.
	 */
	static	boolean		commandline   = false;
   
	static 	final int 	MAX_ARRAY     = 100000;    // Main array size
	static 	final int 	RAMSAMPLES    =  40000;    // RAM storage samples
    ////////////////////////////////////////////////////////////////
	//	Available units
    ////////////////////////////////////////////////////////////////
    static  final int   COUNTS        = 0;
    static  final int   VOLTS         = 1;
    static  final int   HEX           = 2;
    BufferedWriter hdrFile;
    ///////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////////////
//		Main Constructor here.
////////////////////////////////////////////////////////////////////////
//    default constructor for standalone
    public K2Counts(String[] args) {
    	String filename = null;

    // Having no arguments selects the GUI path; the return ends the constructor, so none of the
    // command-line steps run.
    if (args.length == 0) {
		//	Start kmi.utilities.AsciiFrame here.
		AsciiFrame frame = new AsciiFrame();
   		if (packFrame) {
            frame.pack();
        }
        else {
            frame.validate();
        }
		//	Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        // Clamping the size to the screen keeps the centring offsets below from going negative, so
        // the window's top-left stays on screen.
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
                frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        frame.setVisible(true);
	    return;  // exit from here
    }
////////////////////////////////////////////////////////////////////////
//		Command Line Processing starts here.
////////////////////////////////////////////////////////////////////////
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                // Any argument starting with "-?" prints help and stops, even if a file name came
                // earlier.
                if (args[i].startsWith("-?")) {
                UserMsg.log("");
                UserMsg.log("K2Counts p/n 302451 v 1.0 (c) " + CRYEAR + " Acme Instruments Co. " + DATE );
    		    UserMsg.log("Commandline Usage: k2Counts [filename|-?] -switches");
    		    UserMsg.log("");
    		    UserMsg.log("Switches:");
    		    UserMsg.log("-? - This Help screen.");
    		    UserMsg.log("Output:  Separate file, filename.t##, for each channel.");
    		    UserMsg.log("           xxxxx, max +/- FS decimal counts, default, .c##");
    		    UserMsg.log(" -M        calculate mean on whole file & subtract, m.x##");
    		    UserMsg.log(" -V        xx.xxxxxxxxx V, max +/- FS Volts, .v##");
    		    UserMsg.log(" -H      hhhh , max +/- FS hexadecimal counts, .h##");
	            return;    // exit from here
    		}
			else if ( args[i].equalsIgnoreCase("-m") ) {
    		    doMean = true;
    		}
    		else if ( args[i].equalsIgnoreCase("-v") ) {
				units = VOLTS;
    		}
			else if ( args[i].equalsIgnoreCase("-h") ) {
				units = HEX;
    		}
            else {  //  Unknown argument
            	UserMsg.info("arg[" + i + "]");
            	UserMsg.log("** Switch argument unknown **");
            	return;
            }
     	}
			  // 	lastly, the rest is the file name
          else {    //  filename, possibly including path
            // Each non-switch argument replaces the file name, so the last one wins; ".evt" is
            // appended when the name lacks it in any case, e.g. "run1" becomes "run1.evt".
            filename = args[i];
			if (!filename.toLowerCase().endsWith(".evt") )
            	filename = filename + ".evt";
            UserMsg.log("command line to process file " + filename + "\n");
            commandline = true;
    	  }
      }
      if (filename == null) {
          UserMsg.log("** Filename not specified on command line **");
          return;    // exit from here
      }
      if (doMean == true)  UserMsg.log("Mean will be removed");
      switch (units) {
		case COUNTS:
		  UserMsg.log("Converstion to decimal counts, +/- 8,388,608");
	      break;
		case VOLTS:
		  UserMsg.log("Converstion to Volts, +/- 2.5V");
	      break;
		case HEX:
		  UserMsg.log("Converstion to hex counts (24bit)");
	      break;
      }
      convertOne(filename, null);
    }

///////////////////////////////////////////////////////////////
    public static String convertSystemTime ( )    {   
     	LocalCalendar lcal = new LocalCalendar();

        StringBuffer buff = new StringBuffer();

        // The month index is multiplied by three to select a three-letter slice of the packed name
        // string; index 5 gives characters 15 to 17, "Jun".
        int m = lcal.get(Calendar.MONTH);
        m = m * 3;   // used to achieve substring order
        String mon = ("JanFebMarAprMayJunJulAugSepOctNovDec".substring(m,m+3));
        buff.append(mon);
        buff.append(" " + lcal.get(Calendar.DATE) );
        buff.append(", " + lcal.get(Calendar.YEAR) );
        // Misc.itoa is given a width of 2 for hours and minutes.
        buff.append("  " + Misc.itoa(lcal.get(Calendar.HOUR_OF_DAY),2));
        buff.append(":" + Misc.itoa(lcal.get(Calendar.MINUTE),2));

     	return (buff.toString());
	}

 ///////////////////////////////////////////////////////////////
	public static boolean convertOne(String filename, String outDir)
	{
	    try   {
            GenericEvent genEvent       = new GenericEvent();
            
            String      hexStr		= "";
            ////////////////////////////////////////////////////////////////
            //		Open an event file, read into memory.
            ////////////////////////////////////////////////////////////////
            if(!genEvent.loadFromFile(filename) ) {
                genEvent.cleanupBeforeExit();
  		    	return( false );
            }
     		
			StringBuffer error = new StringBuffer();
	    	if (commandline == true)
                UserMsg.log("Processing " + filename);
            else
                AsciiFrame.addToGUI("Processing " + filename);
		    // The returned time is discarded.
		    System.currentTimeMillis();
		  ////////////////////////////////////////////////////////////////
		  //		Read time series, test for error
		  ////////////////////////////////////////////////////////////////
		  if (!genEvent.readTimeSeriesFromFile(filename, error)) {
			    UserMsg.log("* " + error.toString());
			    System.err.println("* " + error.toString());
				genEvent.cleanupBeforeExit(); //  to close files & unmap memory
		   		return( false );     //  returning failed.  
		  }
  			  //	Get more event info and put in local variables
              int numScans = genEvent.getScanCount();

              int usedChannels = genEvent.getUsedChannels();
              // Outputs go to outDir when one is given, else beside the input
              if (outDir != null) {
                  new File(outDir).mkdirs();
                  filename = outDir + Misc.FILESEP + new File(filename).getName();
              }
      
              int     ch;

	       	  String  s;					//  used locally
			  String  outFileName = "";
              
   	         ///////////////////////////////////////////////////////////////
   	         //		Called from the GUI, use its settings
   	         ///////////////////////////////////////////////////////////////
               if (commandline == false) {
                   doMean = AsciiFrame.getDoMean();
               }
               // The mean marker goes in before the extension: "data.evt" becomes "datam.", so the
               // channel step later yields "datam.c01".
               if (doMean == true) {
		           int j = filename.lastIndexOf('.');
			  		outFileName = filename.substring(0,j) + "m.";
                   filename = outFileName;
               }
               
               if (commandline == false)
                  units = AsciiFrame.getUnits();
               
            // Each pass uses a fresh writer and sample array, both closed or released at the end
            // of the pass.
            for (int ich=0; ich < usedChannels; ich++)	{      // this is main chan loop
               // Open this channel file for writing
     		  // determine channel number, 1-99
				ch = genEvent.channelIndex(ich);
		        s = "" + ch ;		//  turn channel number into a string

          	    // Channel numbers of one digit are zero-padded after the unit letter (5 gives
          	    // "c05"), two digits give "c12". Three or more digits stay as the bare number,
          	    // because neither length test matches.
          	    if (units == COUNTS )  {
                    if (s.length() == 1)
		                s = ("c0" + ch); 
     	            if (s.length() == 2)
		                s = ("c" + ch); 
		        }
          	    else if (units == VOLTS)  {
                    if (s.length() == 1)
		          		s = ("v0" + ch); 
     	            if (s.length() == 2)
		          		s = ("v" + ch); 
		        }
          	    else if (units == HEX)  {
                    if (s.length() == 1)
		          		s = ("h0" + ch); 
     	            if (s.length() == 2)
		          		s = ("h" + ch); 
                }	            
                
		        int dot = filename.lastIndexOf('.');
				// Everything after the last dot is replaced by the channel suffix: "data.evt" with
				// "v03" gives "data.v03".
				if (dot > 0)  outFileName = filename.substring(0,dot) + "." + s;
	            BufferedWriter outFile = new BufferedWriter 
	                                       ( new FileWriter (outFileName) );
				//	set up RAM and FD arrays  
			    FileBasedDoubleArray samples = new FileBasedDoubleArray 
			    		("samples", RAMSAMPLES, MAX_ARRAY);

				// Every raw value is divided by this factor, so counts and hex both multiply by
				// 2^24/5000. A raw 1 becomes about 3355.44, while volts divide by 1000, so a raw
				// 2500 becomes 2.5.
				double divisor = 1.0;
              	if (units == COUNTS || units == HEX)
					divisor = (double)5000/(double)(1<<24);
			 	else if (units == VOLTS)
			 		divisor = 1000.0;

               	// Samples are indexed by scan, 0 to numScans-1, for the current channel ich.
               	for (int i=0; i<numScans; i++)	{
					samples.set( genEvent.getEvtData(ich, i) / divisor, i );
		    	}
              ///////////////////////////////////////////////////////////////
              //		remove mean from whole file, if requested
              ///////////////////////////////////////////////////////////////
              if (doMean == true) {
			 		// The mean covers the channel's whole record after scaling. With zero scans
			 		// the quotient is NaN but neither loop runs, so nothing uses it.
			 		double Sum = 0.0;
			      	for (int j=0; j<numScans; j++) {
                    	Sum = Sum + samples.get(j);
                    }
				  	double event_mean = Sum / (double)numScans;
					//	Subtract mean from channel
			      	for (int j=0; j<numScans; j++) 
                        samples.set( (samples.get(j) - event_mean), j);
              }   //  end of mean if

			if (units == COUNTS )  {		//  decimal counts
			    // Zero fraction digits round to whole counts with DecimalFormat's default
			    // half-even mode (2.5 gives "2", 3.5 gives "4"), and no grouping means no
			    // thousands separators.
			    DecimalFormat num_form =  new DecimalFormat();
				num_form.setMinimumFractionDigits(0);
		      	num_form.setMaximumFractionDigits(0);
		 		num_form.setGroupingUsed( false );

    	        for (int j=0; j < numScans; j++) {
		 	        s = num_form.format(samples.get(j));
		        	outFile.write(s);
		        	outFile.newLine();
                }
		    }
          	else if (units == VOLTS)  {   // volts
			    DecimalFormat num_form =  new DecimalFormat();
				// Exactly nine decimal places are written, with trailing zeros kept, so 2.5 prints
				// as "2.500000000".
				num_form.setMinimumFractionDigits(9);
		      	num_form.setMaximumFractionDigits(9);
		 		num_form.setGroupingUsed( false );
    	        for (int j=0; j < numScans; j++) {
		 	        s = num_form.format(samples.get(j));	
	            	outFile.write(s);
		        	outFile.newLine();
                }
            }
            else if (units == HEX)  {		//  Hex
				 s = ""; 
				 String ss = "";
		         String sss = ""; 
			 	 for (int j=0; j < numScans; j++)	{
		 	   	 	// Rounded to the nearest count, as the counts output is.
		 	   	 	int ih = (int)Math.round(samples.get(j));

			 	 	// For a negative value Integer.toHexString already gives eight
			 	 	// two's-complement digits, e.g. -1 gives "FFFFFFFF".
			 	 	if (ih < 0)		//  neg numbers handled automatically
				 	  sss = Integer.toHexString(ih).toUpperCase();
				 	else {
			 	 	  // Positive values are zero-padded to eight digits, e.g. 255 gives "FF" and
			 	 	  // then "000000FF".
			 	 	  ss = Integer.toHexString(ih);	  // convert to hex
			 	 	  ss = ss.toUpperCase();
				 	  // pad to 8 digits; an 8-digit value keeps the previous one
				 	  if (ss.length() == 1)
				 		sss = "0000000" + ss;
     	              else if (ss.length() == 2)
		                sss = "000000"  + ss;
	                  else if (ss.length() == 3)
				 		sss = "00000" + ss;
     	              else if (ss.length() == 4)
		                sss = "0000" + ss;
	                  else if (ss.length() == 5)
				 		sss = "000" + ss;
     	              else if (ss.length() == 6)
		                sss = "00" + ss;
	                  else if (ss.length() == 7)
				 		sss = "0" + ss;
				 }
		         // Only the low six hex digits, 24 bits, are written: "000000FF" becomes "0000FF"
		         // and "FFFFFFFF" becomes "FFFFFF".
		         hexStr = sss.substring(2,8);
	 	         outFile.write(hexStr);
		         outFile.newLine();
				}	// end cycling thru event
		    }
				
          // The writer is flushed and closed before the next channel opens its own file.
          outFile.flush();
          outFile.close();

	      	samples.cleanup();  //	release RAM and UNmap data
	}		//  end of multi-channel for-loop
        // The event is released only after every channel has been written; true reports success.
        genEvent.cleanupBeforeExit();
		return( true );     //	successful
		}
		catch (IOException e) {
		// An IOException from creating or writing an output file ends all channels, falls through
		// to the message below and returns false.
		UserMsg.log("* I/O error on reading EVT file");
		}
        UserMsg.info("try to open genEvent failed...");
		return( false );     //  returning failed.  
	}

////////////////////////////////////////////////////////////////////////
//		main function to make this class standalone.
////////////////////////////////////////////////////////////////////////
    public static void main(String[] args) {
    try {
		// A failure to set the system look and feel is only printed; the program continues with
		// the default.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
      catch(Exception e) {
        e.printStackTrace();
    }
	new K2Counts(args);
    }

}
