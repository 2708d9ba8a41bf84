/*
 * Desktop window that converts one or more MiniSEED files into a single EVT file, with each chosen
 * file becoming one channel. The open action reads scaling defaults and the last folder from
 * ms2evt.ini in the user's home folder, lets the user pick files, and passes each one through
 * loadMSeedData. That method fills the shared ChannelStorage with millivolt samples, per-channel
 * identifiers and a growing text header. Only after every file loads and passes the sample-rate
 * checks is the save button enabled; the save action then copies ChannelStorage into a
 * GenericEvent and writes its header and data to the chosen file.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

public class MS2EVTFrame extends JFrame
{
   JPanel contentPane;
   ImageIcon image0;
   ImageIcon image1;
   ImageIcon image2;
   ImageIcon image3;
   JTextArea textArea = new JTextArea();
   JScrollPane jScrollPane1 = new JScrollPane();
   /**
    * Wraps jScrollPane1; addToGUI calls it after each append of summary text.
    */
   ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
   JButton setupButton = new JButton();
   JButton aboutButton = new JButton();
   JButton openButton = new JButton();
   JButton saveButton = new JButton();
   JToolBar toolBar = new JToolBar();
   BorderLayout borderLayout1 = new BorderLayout();
   JPanel jPanel2 = new JPanel();
   JLabel statusBar = new JLabel();
   BorderLayout borderLayout3 = new BorderLayout();

   /**
    * Paths of the files chosen in the last open. Index i is both the file that loadMSeedData reads
    * and the channel number it fills in _channelStorage.
    */
   String[] _dfiles = null;
   String _filePath = null;
   /**
    * Shared result of an open. It is recreated for every approved open, filled by loadMSeedData,
    * and read by the summary and by saveButton_actionPerformed.
    */
   ChannelStorage _channelStorage = null;
   /**
    * Scaling used to turn raw counts into millivolts. These defaults are replaced at each open
    * from the ini keys FULLSCALEADC, FULLSCALEVOLTS and SENSITIVITY, with the same numbers as
    * fallbacks.
    */
   int _fullScaleADC = 8388608;
   double _fullScaleVolts = 2.5;
   double _sensitivity = 1.25;
   /**
    * True only after every selected file has loaded and passed the checks in
    * openButton_actionPerformed; it is reset to false at the start of each open.
    */
   boolean _dataHasBeenRead = false;

   // Construct the frame
   public MS2EVTFrame()
   {
      // Window events must be enabled for processWindowEvent to receive the closing event that
      // ends the program.
      enableEvents( AWTEvent.WINDOW_EVENT_MASK );
      try
      {
         // A failure during layout is only printed, so the frame can still appear partly built.
         jbInit();
      } 
      catch ( Exception e )
      {
         e.printStackTrace();
      }
   }

   // Component initialization
   private void jbInit() throws Exception
   {

      // GUI is given the icon name and this frame here, ahead of the GUI.error and GUI.info calls
      // made by the handlers.
      GUI.setIconFile( "kmilogo.gif" );
      GUI.setGUIObject( this );

      // Icons are loaded as class resources located next to this class.
      setIconImage( Toolkit.getDefaultToolkit().getImage ( MS2EVTFrame.class.getResource ( "kmilogo.gif" ) ) );
      image0 = new ImageIcon( MS2EVTFrame.class.getResource ( "Wizard.gif" ) );
      image1 = new ImageIcon( MS2EVTFrame.class.getResource ( "open.gif" ) );
      image2 = new ImageIcon( MS2EVTFrame.class.getResource ( "save.gif" ) );
      image3 = new ImageIcon( MS2EVTFrame.class.getResource ( "help.gif" ) );

      contentPane = ( JPanel ) this.getContentPane();
      contentPane.setLayout( borderLayout1 );
      this.setSize( new Dimension( 600, 300 ) );
      this.setTitle( "MS2EVT" );
      textArea.setBorder( BorderFactory.createRaisedBevelBorder() );
      textArea.setText( "" );
      setupButton.setIcon( image0 );
      setupButton.addActionListener( new MS2EVTFrame_setupButton_actionAdapter( this ) );
      setupButton.setToolTipText( "Setup MS2EVT" );
      aboutButton.setIcon( image3 );
      aboutButton.addActionListener( new MS2EVTFrame_aboutButton_actionAdapter( this ) );
      aboutButton.setToolTipText( "Help" );
      openButton.setIcon( image1 );
      openButton.addActionListener( new MS2EVTFrame_openButton_actionAdapter( this ) );
      openButton.setToolTipText( "Open MiniSEED files to convert" );
      saveButton.setIcon( image2 );
      saveButton.addActionListener( new MS2EVTFrame_saveButton_actionAdapter( this ) );
      saveButton.setToolTipText( "Save converted data as an EVT file" );
      // Saving stays disabled until an open finishes, because the save handler reads
      // _channelStorage directly.
      saveButton.setEnabled( false );

      statusBar.setBackground( Color.black );
      statusBar.setForeground( Color.red );
      statusBar.setText( "Ready" );
      jPanel2.setLayout( borderLayout3 );
      contentPane.add( toolBar, BorderLayout.NORTH );
      toolBar.add( setupButton );
      toolBar.add( openButton );
      toolBar.add( saveButton );
      toolBar.add( setupButton );
      toolBar.add( aboutButton );
      contentPane.add( jScrollPane1, BorderLayout.CENTER );
      jScrollPane1.getViewport().add( textArea, null );
      contentPane.add( jPanel2, BorderLayout.SOUTH );
      jPanel2.add( statusBar, BorderLayout.SOUTH );
   }

   // File | Exit action performed
   public void fileExit_actionPerformed( ActionEvent e )
   {
      // Ends the whole JVM, not just this window.
      System.exit( 0 );
   }

   // Overridden so we can exit when window is closed
   protected void processWindowEvent( WindowEvent e )
   {
      // The superclass call comes first, so normal window handling runs before the program exits
      // on a closing event.
      super.processWindowEvent( e );
      if ( e.getID() == WindowEvent.WINDOW_CLOSING )
      {
         System.exit( 0 );
      }
   }

   void setupButton_actionPerformed( ActionEvent e )
   {
      // Centres the setup dialog on this frame. For a 600x300 frame at (100, 50) and a 400x200
      // dialog, the dialog lands at (200, 100).
      MS2EVTSetupDlg dlg = new MS2EVTSetupDlg( this );
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = this.getSize();
      Point loc = this.getLocation();
      dlg.setLocation( ( frmSize.width - dlgSize.width ) / 2 + loc.x,
                       ( frmSize.height - dlgSize.height ) / 2 + loc.y );
      // Modal, so this handler waits until the dialog is closed.
      dlg.setModal( true );
      dlg.show();
   }

   void aboutButton_actionPerformed( ActionEvent e )
   {
      GUI.info("MS2EVT - v2.2\nCopyright (c) 2005-2009, Acme Seismic Corp.");
   }

   void openButton_actionPerformed( ActionEvent e )
   {
      int i;

      // MS2EVTSetupDlg.readParams runs before any file is loaded, ahead of the later check of
      // MS2EVTSetupDlg._dontAskScaling.
      MS2EVTSetupDlg.readParams();
      // Earlier results are invalidated before the chooser opens, so a cancelled or failed open
      // leaves saving disabled.
      _dataHasBeenRead = false;
      saveButton.setEnabled( false );
      statusMsg( "Ready" );

      // A missing or unreadable ini file is ignored, and each getter below then falls back to the
      // default it is given.
      ConfigFile iniFile = new ConfigFile( System.getProperty( "user.home" ) + File.separatorChar + "ms2evt.ini" );
      try
      {
         iniFile.read();
      }
      catch ( IOException iniFileOpenError )
      {
         // Defaults are used if the file can't be read
      }

      // PATH is the folder the chooser starts in, falling back to the user's home folder.
      _filePath = iniFile.getValue( "PATH", System.getProperty( "user.home" ) );
      _fullScaleADC = iniFile.getInt( "FULLSCALEADC", 8388608 );
      _fullScaleVolts = iniFile.getDouble( "FULLSCALEVOLTS", 2.5 );
      _sensitivity = iniFile.getDouble( "SENSITIVITY", 1.25 );

      JFileChooser chooser = new JFileChooser( _filePath );
      chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
      // Several files may be picked at once; each becomes one channel of the output, in the order
      // the chooser returns them.
      chooser.setMultiSelectionEnabled( true );
      chooser.setDialogTitle( "Open MiniSEED files to convert" );
      int openDlgStatus = chooser.showOpenDialog( this );

      // A cancelled chooser changes nothing beyond the reset above.
      if ( openDlgStatus == JFileChooser.APPROVE_OPTION )
      {
         // Clears the summary text and starts a new ChannelStorage, so no data from an earlier
         // open remains.
         initGUIForTest();
         _channelStorage = new ChannelStorage();
         File[] selectedFiles = chooser.getSelectedFiles();
         if ( selectedFiles.length > 0 )
         {
            _dfiles = new String[selectedFiles.length];
            for ( i = 0; i < selectedFiles.length; i++ )
            {
               _dfiles[i] = selectedFiles[i].getPath();
            }
         }
         // The chooser's final folder is kept both in the field and in the ini values for the next
         // chooser.
         iniFile.setValue( "PATH", chooser.getCurrentDirectory().getPath() );
         _filePath = chooser.getCurrentDirectory().getPath();

         // Files are loaded in order, and the first one sizes the storage. A load failure or a
         // rate below 10 samples per second returns at once, leaving saving disabled.
         for ( int fileIndex = 0; fileIndex < _dfiles.length; fileIndex++ )
         {
            statusMsg( "Processing " + _dfiles[fileIndex] );
            if ( !loadMSeedData ( fileIndex, _dfiles.length ) )
            {
               statusMsg( "File conversion aborted" );
               return;
            }
            if ( _channelStorage.getSps() < 10 )
            {
               // Cannot create values per second less than 10 
               GUI.error( "Incorrect sampling rates! EVT format requires AT LEAST 10sps!" );
               statusMsg ( "File conversion aborted" );
               return;
            }

            // Save to ini file
            iniFile.setValue ( "FULLSCALEADC", "" + _fullScaleADC );
            iniFile.setValue ( "FULLSCALEVOLTS", "" + _fullScaleVolts );
            iniFile.setValue ( "SENSITIVITY", "" + _sensitivity );
 
         }

         //
         // Print a summary to the GUI
         //
         addToGUI ( "Summary of data read:" );
         addToGUI ( "" );
         // One summary line per file, numbered from 1, showing the station and channel IDs stored
         // for that index.
         for ( i = 0 ; i < _dfiles.length ; i++ )
         {
            addToGUI ( "Ch " + ( i + 1 ) + " (Station " +
                       _channelStorage.getIndividualStationID ( i ) + 
                       ", Channel " +
                       _channelStorage.getChannelID ( i ) +
                       ")" );
         }
         addToGUI ( "" );
         addToGUI ( "Sample rate: " + _channelStorage.getSps() );
         // The start time shown is the first channel's, in GMT, because convertTime is called with
         // false.
         addToGUI ( "Starting at: " + 
                    convertTime ( _channelStorage.getIndividualStartTime ( 0 ), false ) );
         // Duration is total scans divided by the rate in floating point; 6000 scans at 100
         // samples per second prints 60.0sec.
         addToGUI ( "Duration: " + ( (double)_channelStorage.getScans() / 
                                     _channelStorage.getSps() ) + "sec" );
         
         // Only now is the data marked complete and saving allowed.
         _dataHasBeenRead = true;
         saveButton.setEnabled( true );
         statusMsg( "Conversion completed" );
      }
   }

   /**
    * Builds a GenericEvent from _channelStorage and writes it to a chosen file. It relies on the
    * open handler having filled the storage before enabling this button.
    */
   void saveButton_actionPerformed( ActionEvent e )
   {
      MS2EVTSetupDlg.readParams();

      ConfigFile iniFile = new ConfigFile( System.getProperty( "user.home" ) + File.separatorChar + "ms2evt.ini" );
      try
      {
         iniFile.read();
      }
      catch ( IOException iniFileOpenError )
      {
         // Defaults are used if the file can't be read
      }

      // Only PATH is read back here; scaling was already applied to the stored samples during
      // open.
      _filePath = iniFile.getValue( "PATH", System.getProperty( "user.home" ) );

      JFileChooser chooser = new JFileChooser( _filePath );
      chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
      chooser.setDialogTitle( "Choose EVT file to save converted data" );
      ExtFileFilter fileFilter = new ExtFileFilter( ".evt" );
      chooser.setFileFilter( fileFilter );
      int saveDlgStatus = chooser.showSaveDialog( this );
      if ( saveDlgStatus != JFileChooser.APPROVE_OPTION )
      {
         statusMsg( "File Save was aborted" );
         return;
      }

      iniFile.setValue( "PATH", chooser.getCurrentDirectory().getPath() );
      _filePath = chooser.getCurrentDirectory().getPath();

      String fileName = chooser.getSelectedFile().getPath();
      // The extension is forced, so choosing quake writes quake.evt, while a name already ending
      // in .evt is kept as is.
      if ( !fileName.endsWith( ".evt" ) )
         fileName = fileName + ".evt";

      // The header version depends only on the channel count: 12 or fewer channels give 140, and
      // more give 150.
      GenericEvent evt = new GenericEvent();

      //
      // Set the header version
      if ( _channelStorage.getChannels() <= 12 )
         evt.setHeaderVersion( 140 );

      else
         evt.setHeaderVersion( 150 );

      evt.setInstrumentType( 9 );
      evt.setStationID( "" );
      evt.setSampleRate( _channelStorage.getSps() );
      evt.setUsedChannels( _channelStorage.getChannels() );
      
      // The insalled channel is somewhat a mystery for MiniSEED files ...
      evt.setInstalledChan( _channelStorage.getChannels() );
      evt.setMaxChannels( _channelStorage.getChannels() );
      // Memory for every channel is sized to the storage's scan count before any sample is set
      // below.
      evt.initialMemoryAlloc( _channelStorage.getScans() );
      evt.setNewScanCount( _channelStorage.getScans(), false );
      evt.initialChannelIndexes();
      
      // Set the [defaut] generic header from the first channel 
      evt.setSerialNumber( 0 );
      evt.setComment( "" );
      evt.setBatteryVoltage( 120.0 );
      evt.setTriggerTime( 0 );
      // The event start time is taken from the first channel.
      evt.setStartTime( _channelStorage.getIndividualStartTime( 0 ) );
      evt.setPreEvent( 0 );
      evt.setPostEvent( 0 );
      evt.setMinRunTime( 0 );
      evt.setLatitude( 0 );
      evt.setLongitude( 0 );
      evt.setElevation( 0 );
      evt.setBootVersion( 0 );
      evt.setDspVersion( 0 );
      evt.setAppVersion( 302 );
      evt.setInstrumentType( 9 );
      evt.setTriggerBitmap( 0 );
      evt.setStreamFlags( 0 );
      evt.clearChannelVotes();
      evt.setTriggerVotes( 0 );
      evt.setDetriggerVotes( 0 );
      evt.setStationID( _channelStorage.getIndividualStationID( 0 ) );
      evt.setA2DBits( 24 );
      // Sets one bit per channel, starting at bit 0; three channels give binary 111, which is 7.
      int channelBitmap = 0;
      for ( int i = 0 ; i < _channelStorage.getChannels() ; i++ )
         channelBitmap |= ( 1 << i );
      evt.setHeaderChannelBitmap( channelBitmap );
      
      // 
      // set the pre-event time equal to 1 second
      evt.setPreEvent ( 1 );

      //
      // Set the individual channels' data and parameters
      for ( int i = 0 ; i < _channelStorage.getChannels() ; i++ ) 
      {
         // The fullscale scaled a2D needs to be scaled with full scale
         evt.setSensitivity ( (float)_channelStorage.getSensitivity ( i ), i );
         evt.setFullScale ( (float)_channelStorage.getFullScale ( i ), i );
         evt.setFullScaleADC ( (int)_channelStorage.getFullScaleADC ( i ), i );

         //
         // Get the data in millivolts (EVT format)
         double[] currentData = _channelStorage.getData ( i );
         // Samples are already in millivolts from loadMSeedData, so they are copied without
         // further scaling. Each channel's array must hold at least getScans values.
         for ( int j = 0 ; j < _channelStorage.getScans(); j++ )
            evt.setEvtData ( i, j, currentData[j] );
         
         // 
         // Set channel string identifiers
         evt.setChannelID ( _channelStorage.getChannelID( i ), i );
         evt.setChannelNetworkCode ( _channelStorage.getNetworkCode( i ), i );
         evt.setChannelLocationCode ( _channelStorage.getLocationID( i ), i );
         
         // 
         // Set dummy data for triggering parameters
         evt.setSensorType( 0, i );
         evt.setSensorGain( 1, i );
         evt.setTriggerType( 0, i );
         evt.setTriggerFilterType( 1, i );
         evt.setThreshold( 0, i );
         evt.setDetriggerThreshold( 0, i );
         evt.setSTALength ( 0, i );
         evt.setLTALength ( 0, i );
         evt.setSTALTATriggerRatio ( 0, i );
         evt.setSTALTADetriggerPercent ( 0, i );
         evt.setSensorOffsetN ( 0, i );
         evt.setSensorOffsetE ( 0, i );
         evt.setSensorOffsetUp( 0, i );
         evt.setSensorAzimuth( 0, i );
         evt.setSensorAltitude( 0, i );
         evt.setChannelVotes( 1, i );
         // Each output channel maps to the physical channel with its own index.
         evt.setChannelPhysicalMapping( i, i );
      }

      // Update each channel from its data
      for ( int i = 0 ; i < _channelStorage.getChannels() ; i++ ) 
         evt.updateEvtChannelData ( i );

      //
      // Create the ouput file
      try ( DataOutputStream outStream = new DataOutputStream( new BufferedOutputStream ( new FileOutputStream ( fileName ) ) ) )
      {
         // Peaks are computed from the channel data before the header is written, and the samples
         // then follow the header in the same stream.
         evt.calculatePeaks();
         evt.writeHeader ( outStream );
         evt.writeData ( outStream, false );
         evt.cleanupBeforeExit();
         outStream.flush();
         outStream.close();

      }
      catch( IOException ioErr )
      {
         // The write error is shown and the status bar reports the failure; any bytes already
         // written stay in the file.
         GUI.error( "* " + ioErr.toString() );
         statusMsg( "File Save failed" );
         return;
      }
      statusMsg( "File has been saved" );
   }

   //
   // Read and process a single file
   //
   boolean loadMSeedData( int i, int nFiles )
   {
      // Loads file i of nFiles into channel i of _channelStorage and returns true. A false result
      // means an error box has already been shown and the caller must stop.
      try
      {
         // Each attempt uses a fresh holder and error buffer, trying 9, then 10, then 12. When all
         // three fail, only the last attempt's message reaches the error box.
         MiniSeedChannelHolder mserec = new MiniSeedChannelHolder( 9 );
         StringBuffer strErr = new StringBuffer();
         boolean retStatus = mserec.readFile( _dfiles[i], strErr );
         if ( !retStatus )
         {

            //
            // MiniSEED V10
            mserec = new MiniSeedChannelHolder( 10 );
            strErr = new StringBuffer();
            retStatus = mserec.readFile( _dfiles[i], strErr );
            if ( !retStatus )
            {
               //
               // MSEED V12
               mserec = new MiniSeedChannelHolder( 12 );
               strErr = new StringBuffer();
               retStatus = mserec.readFile( _dfiles[i], strErr );
            }
         }

         if ( retStatus )
         { // Successfully Read MiniSEED file ...

            // The first file sizes the storage for all nFiles channels using its own scan count,
            // and it fixes the sample rate that every later file must match.
            if ( i == 0 )
            {
               //
               // Allocate storage on the first file (allocates for all channels)
               _channelStorage.allocStorage( nFiles, mserec.getScanCount() );
               _channelStorage.setSps( mserec.getSamplerate() );
               _channelStorage.setHeader( "" );
            }
            else 
            { // Check sample rates match
               
               if ( _channelStorage.getSps() != mserec.getSamplerate() )
               {
                  GUI.error ( "* Sample rates do not match" );
                  mserec.cleanupBeforeExit();
                  return false;
               }
            }
            
            //
            // Store individual values
            _channelStorage.setIndividualNScans( i, mserec.getScanCount() );
            // Per-channel start time in milliseconds, later checked across channels and shown by
            // convertTime.
            _channelStorage.setIndividualStartTime( i, mserec.getStartTimeMsec() );
            _channelStorage.setIndividualStationID( i, mserec.getStationID() );
            // On occasion, there might be a missing channel id
            // Assigning channel ids based on the files order
            if ( mserec.getChannelID().length() == 0 )
               _channelStorage.setChannelID( i, "Ch " + (i+1));

            else
               _channelStorage.setChannelID( i, mserec.getChannelID() );

            _channelStorage.setNetworkCode( i, mserec.getNetworkCode() );
            _channelStorage.setLocationID( i, mserec.getLocationID() );

            //
            // Ask for A2D bits and Full Scale
            // if dontAskScaling is not on
            if ( !( MS2EVTSetupDlg._dontAskScaling ))
            {
               // The modal dialog blocks until it is closed, and the scaling fields are read only
               // after that. Whatever values the fields hold at that point apply to this file.
               MS2EVTSensitivityDlg dlg = new MS2EVTSensitivityDlg ( this, this );
               dlg.setModal ( true );
               dlg.setVisible ( true );
            }
            
            _channelStorage.setBitWeights( i, _fullScaleADC, _fullScaleVolts, _sensitivity );

            int scansPerChannel = mserec.getScanCount();
            // Gives millivolts per count. With the defaults, 1000 * 2.5 / 8388608 is about
            // 0.000298 mV, so a raw count of 8388608 becomes 2500 mV.
            double bitWeight = 1000 * _fullScaleVolts / _fullScaleADC; // convert to millivolts

            //
            // EVT format - data in units of millivolts
            for ( int k = 0; k < scansPerChannel; k++ )
               _channelStorage.setData( i, k, mserec.getMData( k ) * bitWeight );

            // The cross-channel check and the titles wait for the last file, when every channel's
            // start time and IDs have been stored.
            if ( i == nFiles - 1 )
            {
               // Last file, check channel agregate start times
               if ( !_channelStorage.checkAggregateChannelTimes() )
               {
                  mserec.cleanupBeforeExit();
                  return false;
               }

               // Set the individual channels' titles in the channel storage
               for ( int chan = 0; chan < nFiles; chan++ )
               {
                  // Titles number channels from 1 and show the start time in GMT.
                  _channelStorage.setTitle ( chan,
                                             Language.translate ( "Station ID:" ) + " " +
                                             _channelStorage.getIndividualStationID ( chan ) + "  " +
                                             Language.translate ( "Channel" ) + " " + ( chan + 1 ) + ": " +
                                             _channelStorage.getChannelID ( chan ) + " " +
                                             convertTime ( _channelStorage.getIndividualStartTime ( chan ), false ));
               }
            }

            //
            // Set the header on EVERY file processed
            StringBuffer headerSB = new StringBuffer();
            // The header accumulates across files. The first file starts from the empty header set
            // above, and each later file adds a --- line before its own block.
            String header = _channelStorage.getHeader();
            
            if ( i != 0 )
               header += "---" + "\n";
            
            headerSB = new StringBuffer( header + "Station ID: " + mserec.getStationID() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Location ID: " + mserec.getLocationID() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Channel ID: " + mserec.getChannelID() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Network Code: " + mserec.getNetworkCode() + "\n" );
            header = headerSB.toString();
            
            // The start time is written as month/day/year hour:minute:second, with Misc.itoa given
            // a width of 2 for every part except the year.
            headerSB = new StringBuffer( header + "Start Time: " + Misc.itoa( mserec.getMonth(), 2 ) + "/" 
                  + Misc.itoa( mserec.getDay(), 2 ) + "/" + mserec.getYear() + " " + Misc.itoa( mserec.getHour(), 2 )
                  + ":" + Misc.itoa( mserec.getMinute(), 2 ) + ":" + Misc.itoa( mserec.getSecond(), 2 ) + "\n" );
            header = headerSB.toString();
            
            // The holder's time in units of 100 microseconds is divided by ten to print
            // milliseconds.
            headerSB = new StringBuffer( header + "  Milliseconds: " + ( mserec.get100uSeconds() / 10 ) + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Time correction: " + mserec.getTimeCorrection() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Time quality: " + mserec.getTimingQuality() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Sample rate: " + mserec.getSamplerate() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Encoding format: " + mserec.getEncodingFormat() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Word order: " + mserec.getWordOrder() + "\n" );
            header = headerSB.toString();
            
            headerSB = new StringBuffer( header + "Data record length: " + mserec.getDataRecordLength() + "\n" );
            header = headerSB.toString();
            
            _channelStorage.setHeader( header );

            // Every return path that holds a reader cleans it up first, on success or failure.
            mserec.cleanupBeforeExit();
            return true;
         } 
         else
         {
            GUI.error( "* " + strErr.toString() );
            mserec.cleanupBeforeExit();
            return false;
         }
      }
      catch ( IOException ioe ) 
      {
         // mserec is scoped to the try block, so no cleanup call is made on this path.
         GUI.error ( Language.translate ( "*** Can't process input file" ) );
         return false;
      }
   }

   /**
    * Formats milliseconds since the epoch as a month name, day and year, then a time with
    * milliseconds, in local time or GMT. A value of zero yields none.
    */
   private String convertTime( long timeInMilliSeconds, boolean localTime )
   {
      if ( timeInMilliSeconds == 0 )
         return ( "none" );

      GregorianCalendar cal;
      if ( localTime )
         cal = new LocalCalendar( timeInMilliSeconds );

      else
         cal = new GMTCalendar( timeInMilliSeconds );

      StringBuffer strBuf = new StringBuffer();
      // MONTH is zero-based, so multiplying by three gives the offset of the three-letter name;
      // March is 2, giving offset 6 and Mar.
      int month = cal.get( Calendar.MONTH ) * 3;
      final String monthTxt = "JanFebMarAprMayJunJulAugSepOctNovDec";
      strBuf.append ( monthTxt.substring( month, month + 3 ) );

      strBuf.append( " " + cal.get( Calendar.DAY_OF_MONTH ) );

      strBuf.append( ", " + cal.get( Calendar.YEAR ) );

      strBuf.append( "  " + Misc.itoa( cal.get( Calendar.HOUR_OF_DAY ), 2 ) );
      strBuf.append( ":" + Misc.itoa( cal.get( Calendar.MINUTE ), 2 ) );
      strBuf.append( ":" + Misc.itoa( cal.get( Calendar.SECOND ), 2 ) );
      strBuf.append( "." + Misc.itoa( cal.get( Calendar.MILLISECOND ), 3 ) );

      return strBuf.toString();
   }

   void statusMsg( String msg )
   {
      statusBar.setText( msg );
   }

   /**
    * Clears the summary area at the start of each approved open.
    */
   void initGUIForTest()
   {
      textArea.setText( "" );
   }

   /**
    * Appends one line ending in the platform line separator, then calls kScroller.scroll on the
    * surrounding scroll pane.
    */
   void addToGUI( String msg )
   {
      textArea.append( msg );
      textArea.append( System.getProperty( "line.separator" ) );
      kScroller.scroll();
   }

   //Main method
   public static void main( String[] args )
   {
      try
      {
         // The system look and feel is set before any component exists; if that fails, the error
         // is only printed and the default stays.
         UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
      }
      catch ( Exception e )
      {
         e.printStackTrace();
      }
      MS2EVTFrame frame = new MS2EVTFrame();
      frame.validate();
      frame.setVisible( true );
   }
}

/**
 * Forwards the about button's action to the frame; the other three adapters below do the same for
 * open, save and setup.
 */
class MS2EVTFrame_aboutButton_actionAdapter implements ActionListener
{
   MS2EVTFrame adaptee;

   MS2EVTFrame_aboutButton_actionAdapter( MS2EVTFrame adaptee )
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed( ActionEvent e )
   {
      adaptee.aboutButton_actionPerformed( e );
   }
}

class MS2EVTFrame_openButton_actionAdapter implements ActionListener
{
   MS2EVTFrame adaptee;

   MS2EVTFrame_openButton_actionAdapter( MS2EVTFrame adaptee )
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed( ActionEvent e )
   {
      adaptee.openButton_actionPerformed( e );
   }
}

class MS2EVTFrame_saveButton_actionAdapter implements ActionListener
{
   MS2EVTFrame adaptee;

   MS2EVTFrame_saveButton_actionAdapter( MS2EVTFrame adaptee )
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed( ActionEvent e )
   {
      adaptee.saveButton_actionPerformed( e );
   }
}

class MS2EVTFrame_setupButton_actionAdapter implements ActionListener
{
   MS2EVTFrame adaptee;

   MS2EVTFrame_setupButton_actionAdapter( MS2EVTFrame adaptee )
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed( ActionEvent e )
   {
      adaptee.setupButton_actionPerformed( e );
   }
}
