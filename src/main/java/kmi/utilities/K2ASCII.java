package kmi.utilities;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedWriter;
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

/** Program converts an altus event file (*.EVT) file to
* textual ascii files, one per channel, and optionally writes an event
* header file, together with a producer's short header file, to disk.<p>
*
* Command-line format<p>
* K2ASCII [filename|-?] -switches<p>
* Usage:<p>
* k2ascii [filename|-?] -switches<p>
* Switches:<br>
* -? - This Help screen.<br>
* -H - Write formatted header, filename.HDR, to disk<br>
* Output:<br>
*    Separate file, filename.###, for each channel containing<br>
*      xx.xxxxxxxxx V, max +/- FullScale Volts<br>
*    Short Header File, filename.SHD, with pertinent<br>
*      information about the event file.<p>
*/
public class K2ASCII {
  /**
   * Version text shown only in the -? help screen.
   */
  private static final String VER = " 1.0";
  private static final String DATE = " 10 Apr 2006";
  private static final String CRYEAR = "2006";
  /**
   * Set by the -H switch; static so the setting lasts for the whole run.
   */
  static boolean doHeader = false;
  /**
   * Left false, so the frame is validated at its own size rather than packed to its preferred
   * size.
   */
  boolean packFrame = false;
  /**
   * Shared scratch value for the position of the last dot in a file name.
   */
  static int lastix = -1;
  static GenericEvent evt;                    // The event file data
  static String fileName = "";
  static String shdName = "";
  static BufferedWriter shdFile;
  /**
   * Passed with RAMSAMPLES to each channel's FileBasedDoubleArray.
   */
  final static int MAX_ARRAY = 100000;  // Maximum number of elements
                                        //  allowed to be stored in the
                                        //  large arrays before being swapped
                                        //  to the hard disk.
  final static int RAMSAMPLES = 40000; // The number of samples to be stored
                                       //  in the large arrays before being
                                       //  swapped to the hard disk.

  //Construct the application
  public K2ASCII(String[] args) {

    // Run the K2ASCII code based on whether or not there are
    // command line arguements
    if (args.length == 0) {
      // Displays a simple Java panel containing only a browse button.
      // The K2ASCII code is run when the Browse button is pressed.
      AsciiFrameBB frame = new AsciiFrameBB();
      //Package and show the frame
      if (packFrame) {
        frame.pack();
      }
      else {
        frame.validate();
      }
      //Center the window
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // The frame size is clamped to the screen, then centered; a 400x300 frame on a 1024x768
      // screen is placed at (312, 234).
      Dimension frameSize = frame.getSize();
      if (frameSize.height > screenSize.height) {
        frameSize.height = screenSize.height;
      }
      if (frameSize.width > screenSize.width) {
        frameSize.width = screenSize.width;
      }
      frame.setLocation( (screenSize.width - frameSize.width) / 2,
                        (screenSize.height - frameSize.height) / 2);
      frame.setVisible(true);

    }

    else {
      // Parse the command line arguments. Arguments starting with '-' are
      //  switches, anything else is the event file name.
      for (int i = 0; i < args.length; i++) {
        // Arguments are handled in order: a switch before -? still takes effect, an unknown switch
        // ends the run with nothing converted, and when several names are given the last one wins.
        if (args[i].startsWith("-")) {
          // Any argument starting with -? prints help, and the run stops without converting.
          if (args[i].startsWith("-?")) {
            UserMsg.log("");
            UserMsg.log("K2ASCII p/n 302450 v" +VER+" (c) "+CRYEAR
                                                +" Example Instruments, Inc. " +DATE);
            UserMsg.log("Commandline Usage: k2ascii [filename|-?] -switches");
            UserMsg.log("");
            UserMsg.log("Switches:");
            UserMsg.log("-? - This Help screen.");
            UserMsg.log("-H - Write formatted header, filename.HDR, to disk");
            UserMsg.log("Output:  Separate file, filename.###, for each channel.");
            UserMsg.log("           xx.xxxxxxxxx V, max +/- FullScale Volts");
            UserMsg.log("         Short Header File, filename.SHD, with pertinent");
            UserMsg.log("           information about the event file.");
            return;
          }
          else {
            // Accepts -H or -h; any other switch is unknown.
            if (args[i].equalsIgnoreCase("-h"))
              doHeader = true;
            else {
              System.err.println("** Switch argument unknown **");
              return;
            }
          }
        }
        else {
          // Read the filename and attach a .evt extension
          fileName = args[i];
          // Case is ignored: "run1" becomes "run1.evt" and "RUN1.EVT" is kept.
          if (!fileName.toLowerCase().endsWith(".evt"))
            fileName += ".evt";
        }
      }
      // Make sure that there is a file to process
      if(fileName == null || fileName.length() == 0) {
        System.err.println("** Filename not specified on command line **");
        return;
      }
      UserMsg.log("Process file... " +fileName);

      // Build a short header file (Producer's Short Header file, *.shd)
      // Construct the filename by using the primary name of the event file
      // by itself, add the .shd extention.
      lastix = fileName.lastIndexOf('.');
      // The .evt suffix makes sure a dot exists; "dir/run1.evt" gives "dir/run1.shd". A name that
      // is only ".evt" has its dot at 0 and gets no .shd name.
      if (lastix > 0)
        shdName = fileName.substring(0,lastix) + ".shd";
      // try to open the .shd file
      if (shdName != ""){
        try {
          shdFile = new BufferedWriter (new FileWriter(shdName));
        }
        catch (IOException e) {
          System.err.println("Unable to open a .shd file");
          return;
        }
      }

      else {
        System.err.println("Unable to open a .shd file");
        return;
      }

      // Convert to ASCII file format.
      convertAscii(fileName, shdFile);

      // If user wants a formatted header, use writeHeader to write the header
      // information to the disk.
      if (doHeader){
        String mess = "";
        String hdrName = "";
        // Construct the filename by using the primary name of the event file
        // by itself, add the .hdr extention.
        lastix = fileName.lastIndexOf('.');
        if (lastix > 0)
          hdrName = fileName.substring(0,lastix) + ".hdr";
        // The header is written after the channel files, and its outcome is recorded in the .shd
        // file.
        if (writeHeader(fileName, hdrName))
          mess="Header File written, " +hdrName +"\r\n";
        else
          mess="Unable to open a .hdr file";
        // Write the message about the header file to the short header file.
        try{
          shdFile.write(mess);
        }
        catch(IOException ie){}
      }

      // Close the .shd file last, after the header message has been added.
      try{
        shdFile.flush();
        shdFile.close();
      }
      catch(IOException ie){}
    }
  } //END K2ASCII
  /** Main processing for K2ASCII.<p>
  * This method reads the given event filename and converts each data
  * channel into its own ASCII file, filename.###, with one value per line.
  * @param evtName  String representing the full
  * directory location and name of the event file to convert.
  * @param  shdFile The Producer's Short Header file that the
  * method shall write pertinent information to.
  * @return false if the event file could not be read, else true.
  */
  public static boolean convertAscii(String evtName, BufferedWriter shdFile) {
      String chanNumString="";
    // try to open the event file.
    try {
      // Open event file
      evt = new GenericEvent();
      StringBuffer errBuff = new StringBuffer();

      // The header load comes first; the sample data is read separately below.
      if(evt.loadFromFile(evtName)) {
        // Get start times from Java and format
        String hdrTime = convertSystemTime();
        // Write some header information to the .shd file
        try {
          shdFile.write("SHD file for "+evtName +"  " +hdrTime+"\r\n");
        }
        catch (IOException e) {}


        // On a failed sample read the event is cleaned up and nothing is written for any channel.
        if(!evt.readTimeSeriesFromFile(evtName, errBuff)) {
          System.err.println("* " +errBuff.toString() + "");
          evt.cleanupBeforeExit();
          return false;
        }
        int samps = evt.getScanCount();
        int channels = evt.getUsedChannels();
        // Method level variable declarations for each channel
        String fileTag = "";
        BufferedWriter out = null;

        //Channels = total number of channels to write
        //samps = number of time samples in each channel

        // Write the names of the channels processed to the
        // short header file (.shd).
        try {
          shdFile.write("Channel(s) converted:\r\n");
        }
        catch (IOException e){}
        // One output file per used channel, named after evt.channelIndex(j) rather than j.
        for (int j = 0; j < channels; j++){
          chanNumString="";
          // Append .### extention to file where ### is the
          //  number of the channel taken from the event file
          int chanNum=evt.channelIndex(j);
          chanNumString ="" +chanNum;
          // Pads the channel number to three digits: 5 becomes "005" and 12 becomes "012"; a
          // three-digit number is kept.
          if(chanNumString.length()==1){
            // this requires that if the chanNum is only 1 digit, then add 2
            //  preceeding zeros to the channel number bringing the length up
            //  to the 3 digits requested.
            chanNumString = "00" +chanNum;
          }
          // Does not fire after the one-digit case, because that result already has length 3.
          if(chanNumString.length()==2){
            // this requires that if the chanNum is only 2 digits, then add 1
            //  preceeding zero to the channel number bringing the length up
            //  to the 3 digits requested.
            chanNumString = "0" +chanNum;
          }
          // Get the .EVT extention place in the file name for BufferedWriter.
          lastix = evtName.lastIndexOf('.');
          // "run1.evt" with channel 3 gives "run1.003".
          if (lastix > 0)
            fileTag = evtName.substring(0,lastix) + "." +chanNumString;
          // Open a BufferedWriter for each channel being processed.
          //  BufferedWriter is more efficient when writting large channel
          //  lengths to disk.
          out = new BufferedWriter (new FileWriter(fileTag));

          // Construct a large array in case the channel length is larger
          //  than RAM.  This will write extra data out of ram and
          //  to the disk.- Large Array Solution.
          final boolean swapToDisk = true;
          FileBasedDoubleArray fileArray = null;
          if(swapToDisk){
            // A new array for each channel, released by cleanup() before the next channel starts.
            fileArray = new FileBasedDoubleArray("samples",RAMSAMPLES ,MAX_ARRAY);
          }

          // Divide the data by 1000 in order to get EUs
          double divValue = 1000;
          for (int i = 0; i < samps; i++){
            // Read sample i of the current channel j.
            double data = evt.getEvtData(j,i);
            // Store the scaled value.- Large Array Solution.
            if(swapToDisk)
                fileArray.set(data / divValue, i);
          }

          // Save down to BufferedWriter the Large Array loaded independently.
          // Each value is written with exactly nine fraction digits and
          //  no grouping separators.
          DecimalFormat df = new DecimalFormat();
          // A plain DecimalFormat uses the default locale's symbols, so on some systems the
          // decimal separator is a comma.
          df. setMinimumFractionDigits(9);
          df. setMaximumFractionDigits(9);
          df. setGroupingUsed(false);
          for(int i = 0; i < samps; ++i){
            double value;
            // strip data from the Large Array if it has been populated at all.
            if(swapToDisk)
              value = fileArray.get(i);
            out.write(""+df.format(value));
            // One value per line.
            out.newLine();
          }
          out.flush();
          out.close();
          // Make sure to cleanup the memory  for the Large Array before the
          //  next channel is loaded
          fileArray.cleanup();
          // Write the name of the channel number converted to the short header file.
          try {
            shdFile.write("  " +fileTag+"\r\n");
          }
          catch (IOException e){}
        } //closes for (int j = 0; j < channels; j++){
      } //END if(evt.loadFromFile(evtName))
      else {
        System.err.println("* " + evtName + ": Cannot read header");
        return false;
      }
      // Runs only after every channel has been written.
      evt.cleanupBeforeExit();
      return true;
    }
      // If setting up the truncated genEvent file fails, so does everything else.
    catch (IOException e) {
        System.err.println("* I/O error on reading EVT file");
        System.err.println("* Try to open genEvent failed...");
        return false;
      }
}  //END public static boolean convertAscii(String evtName)

/** Writes the formatted event header.<p>
* This method reads the given event filename and converts the data header
* into a readable header file format with one name/value pair set per line.
* @param evtName  String representing the full
* directory location and name of the event file to convert.
* @param hdrName String representing the full directory location
* and name of the file to write
* the formatted header information to.
* @return true if the header file was written, else false.
*/

  public static boolean writeHeader(String evtName, String hdrName) {
    BufferedWriter out = null;
    // Open event file
    try{
      // Loads the event again and replaces the shared static evt with it.
      evt = new GenericEvent();
      if(!evt.loadFromFile(evtName))  {
        System.err.println("Unable to load .EVT file to read header.");
        return false;
      }

      if(hdrName == "") {
        System.err.println("Header filename = null");
        return false;
      }
      else {
        // try to open the header file.
        try {
          // Writes only an intro line, the site ID and the serial number.
          out = new BufferedWriter (new FileWriter(hdrName));
          // Get some header data and add some intro information
          String fileDate = convertSystemTime();
          out.write("Header file for "+evtName+"  "+ fileDate+"\r\n");
          // get site ID
          String siteID = evt.getSiteID();
          out.write("Site ID:  "+ siteID+"\r\n");
          // get serial number
          int serNum = evt.getSerialNumber();
          out.write("Serial Number = "+serNum+"\r\n");
          out.flush();
          out.close();
          // Write header notice to the user.
          UserMsg.log("Formatted header written to disk... "+ hdrName);
          // Close the event
          evt.cleanupBeforeExit();
          return true;
        } //END try
          // If unable to open the header file
        catch (IOException e) {
          System.err.println("Unable to open Header file");
          try { if (out != null) out.close(); } catch (IOException ce) {}
          return false;
        }
      }
    } //END try
      //If setting up the truncated event file fails, so does everything else.
    catch (IOException e) {
      System.err.println("* I/O error on reading EVT file for header");
      System.err.println("* Try to open genEvent failed...");
      return false;
    }
  }//END public static boolean writeHeader(String evtName, String hdrName)

  /** Formats the current local time as "Mmm d, yyyy  HH:mm".
    *@return The formatted local time.
    */
  public static String convertSystemTime(){
    // Convert system time to string
    LocalCalendar cal = new LocalCalendar();
    StringBuffer dateBuff = new StringBuffer();
    // Three-letter month abbreviation, taken from a packed month string
    int monthPos = cal.get(Calendar.MONTH) * 3;
    dateBuff.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(monthPos, monthPos + 3));
    dateBuff.append(" "+ cal.get(Calendar.DATE));
    dateBuff.append(", "+cal.get(Calendar.YEAR));
    dateBuff.append("  " +Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
    dateBuff.append(":" +Misc.itoa(cal.get(Calendar.MINUTE), 2));
    return dateBuff.toString();
  }//END convertSystemTime()


  //Main method
  public static void main(String[] args) {
    // If the system look and feel cannot be set, the trace is printed and the program runs with
    // the default one.
    try {
      // use the system look and feel
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // With no arguments this opens the browse window; otherwise it converts the named file from
    // the command line.
    new K2ASCII(args);
  }//END main(String[] args)
}//END public class K2ASCII
