/*
 * Runs hardware checks on networked units and keeps each unit's settings, results and Swing
 * controls. Every TestUnit registers itself in a shared static list, and a frame reads its
 * selectors and buttons by list index. Pressing Test starts a TestWorker thread, which logs in
 * over telnet and runs the enabled FTP, script, serial and GPIO checks in a fixed order, stopping
 * after the first error. CommandWorker runs a named console command and fetches its result file,
 * and XSCommandWorker runs one shell command over telnet for it. Workers report through setError
 * and setWarning, which turn the Info button red, and clear _testInProgress when they finish; init
 * must run before any unit is built.
 */
package kmi.utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.FTPCom;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

class TestUnit 
{
  /**
   * Number of units built since the last init; each constructor adds one and count() returns it.
   */
  static int _count;
  
  /**
   * All constructed units in construction order. The position in this list is the unit index that
   * every static accessor takes, so removing an entry would shift the indices of later units.
   */
  static Vector _units;
  
  /**
   * Frame shared by all units and workers, used for status messages, the base script directory and
   * display refreshes; set only by init.
   */
  static SlateTestFrame _stf;
  
  /**
   * Address used for the telnet session and for every FTP test except Eth1. The value "NONE" means
   * unset and keeps the Info button red through argumentErrorCheck.
   */
  String _eth1;
  
  /**
   * Second address; its FTP round-trip test runs only when this is not "NONE".
   */
  String _eth2;
  
  /**
   * Port names, cast to String when read; TestWorker.run writes one serial script per entry and
   * runs the entries in list order.
   */
  ArrayList _serialPorts;
  
  /**
   * GPIO identifiers placed into owgpio commands. Entry i is paired with _GPIOPorts entry i, so
   * that list needs at least as many entries as this one.
   */
  ArrayList _GPIOs;
  
  /**
   * Serial device names passed to statserial -d when checking RI and DCD loopback, indexed in step
   * with _GPIOs.
   */
  ArrayList _GPIOPorts;
  
  /**
   * Serial number; it appears in local temp file names (sn<S/N>_...) and in the state-of-health
   * log name. "NONE" marks it as unset.
   */
  String _sn;
  
  /**
   * Each selector holds "No" at index 0 and "Yes" at index 1. A nonzero index enables that test in
   * TestWorker.run and also indexes the confirm array in infoString.
   */
  JComboBox _general;
  
  JComboBox _serial;

  JComboBox _cf1;
  
  JComboBox _cf2;
  
  JComboBox _sd;
  
  JComboBox _gpio;
  
  /**
   * Its red foreground also acts as the flag that makes the Test button show the info dialog
   * instead of starting a run.
   */
  JButton _info;
  
  JButton _test;
  
  JButton _reset;
  
  /**
   * Latest error text, or null for none; a new error replaces the old one rather than adding to
   * it.
   */
  String _error;
  
  /**
   * All warnings since the last reset, joined with CRLF by setWarning; null means none.
   */
  String _warning;
  
  /**
   * Name of the step a worker is in. Workers clear it only when the run ends without an error, so
   * after a failure it still shows the failing step.
   */
  JTextField _currentTest;
  
  /**
   * Time in milliseconds of the last setError call with non-null text, and 0 once the error is
   * cleared.
   */
  long _failureTime;
  
  /**
   * Set true when a worker starts and cleared by worker error handlers, at the end of a run, or by
   * abortTest. TestWorker.run checks it before each test, so clearing it stops the run after the
   * current step.
   */
  boolean _testInProgress;
  
  /**
   * Set true by runRHCommand; only the constructor sets it false, and once true infoString adds a
   * Digitizer Tests line.
   */
  boolean _digitizerTests;
  
  /**
   * Pass number given to runTest; the Test button passes 2. The General script step picks a
   * different Flags value when it is 0 and adds a 15 second pause when it is 0 or 1.
   */
  int _testCounter;
  
  // Status bit masks
  
  static final int GP_IN_MASK = 0x01;
  
  /**
   * DCD bit in the number that statserial reports; checkDCDState compares only this bit.
   * GP_IN_MASK is the bit that checkGPINIs0 and checkGPINIs1 test in the Flags value.
   */
  static final int DCD_MASK = 0x40;
  
  /**
   * RI bit in the statserial number, compared by checkRIState. For example a report of 192 has
   * both this bit and the DCD bit set.
   */
  static final int RI_MASK = 0x80;
  
  /**
   * Must run before the first unit is built, because the constructor adds to _units. A second call
   * drops all registered units and restarts the count, so earlier indices become invalid.
   */
  public static void init(SlateTestFrame stf)
  {
    _count = 0;
    _units = new Vector();
    _stf = stf;
  }
  
  /**
   * Adds itself to the shared list first, so the new unit's index is the list size minus one at
   * that moment. Defaults: all addresses and the S/N are "NONE", General, Serial and GPIO are
   * enabled, and CF1, CF2 and SD are disabled.
   */
  TestUnit()
  {
    _units.add(this);
    _eth1 = "NONE";
    _eth2 = "NONE";
    _serialPorts = new ArrayList();
    _GPIOs = new ArrayList();
    _GPIOPorts = new ArrayList();
    _sn = "NONE";
    _general = new JComboBox();
    _general.addItem("No");
    _general.addItem("Yes");
    _general.setSelectedIndex(1);
    _serial = new JComboBox();
    _serial.addItem("No");
    _serial.addItem("Yes");
    _serial.setSelectedIndex(1);
    _cf1 = new JComboBox();
    _cf1.addItem("No");
    _cf1.addItem("Yes");
    _cf1.setSelectedIndex(0);
    _cf2 = new JComboBox();
    _cf2.addItem("No");
    _cf2.addItem("Yes");
    _cf2.setSelectedIndex(0);
    _sd = new JComboBox();
    _sd.addItem("No");
    _sd.addItem("Yes");
    _sd.setSelectedIndex(0);
    _gpio = new JComboBox();
    _gpio.addItem("No");
    _gpio.addItem("Yes");
    _gpio.setSelectedIndex(1);
    _info = new JButton("Info");
    _info.setFont(new Font("Dialog", Font.BOLD, 12));
    // Each button gets an adapter holding this unit, so a click is routed to this unit's handler
    // and not to any other unit's.
    _info.addActionListener(new infoButton_actionAdapter(this));
    _test = new JButton("Test");
    _test.setFont(new Font("Dialog", Font.BOLD, 12));
    _test.addActionListener(new testButton_actionAdapter(this));
    _reset = new JButton("Reset");
    _reset.setFont(new Font("Dialog", Font.BOLD, 12));
    _reset.addActionListener(new resetButton_actionAdapter(this));
    _error = null;
    _warning = null;
    _currentTest = new JTextField();
    _currentTest.setText("");
    _failureTime = 0;
    _testInProgress = false;
    _digitizerTests = false;
    _count++;
  }
  
  void setEth1(String eth1)
  {
    _eth1 = eth1;
    // Each setter calls argumentErrorCheck so that the Info button colour follows the new value at
    // once.
    argumentErrorCheck();
  }
  
  void setEth2(String eth2)
  {
    _eth2 = eth2;
    argumentErrorCheck();
  }
  
  void setSerialPorts(ArrayList serialPorts)
  {
    _serialPorts = serialPorts;
    argumentErrorCheck();
  }

  void setGPIOs(ArrayList GPIOs)
  {
    _GPIOs = GPIOs;
    argumentErrorCheck();
  }
  
  void setGPIOPorts(ArrayList GPIOPorts)
  {
    _GPIOPorts = GPIOPorts;
    argumentErrorCheck();
  }

  void setSN(String sn)
  {
    _sn = sn;
    argumentErrorCheck();
  }
  
  /**
   * Red when the first address or the S/N is still "NONE" or an error is pending, otherwise black.
   * A pending warning does not keep the button red here, so a later setter call can turn it black
   * while _warning is still set.
   */
  void argumentErrorCheck()
  {
    if (_eth1.equals("NONE") || _sn.equals("NONE") || _error != null)
    {
      _info.setForeground(Color.red);
    }
    else
    {
      _info.setForeground(Color.black);
    }
  }
  
  /**
   * A non-null error turns the button red and stamps the failure time. A null error only zeroes
   * the time; the colour changes back only at the next argumentErrorCheck, as Reset does.
   */
  void setError(String error)
  {
    _error = error;
    if (_error != null)
    {
      _info.setForeground(Color.red);
      _failureTime = System.currentTimeMillis();
    }
    else
    {
      _failureTime = 0;
    }
  }
  
  /**
   * Warnings add up rather than replace. For example "A" followed by "B" leaves "A\r\nB". Passing
   * null clears every stored warning but does not change the button colour.
   */
  void setWarning(String warning)
  {
    if (warning != null && _warning != null)
    {
      warning = _warning + "\r\n" + warning;
    }
    _warning = warning;
    if (_warning != null)
    {
      _info.setForeground(Color.red);
    }
  }
  
  /**
   * Shows the detailed report with "\n" line ends in a scrolling dialog.
   */
  void infoButton_actionPerformed(ActionEvent e)
  {
    GUI.scrollInfo(infoString("\n", true), "Unit Information");
  }
  
  /**
   * Builds problem lines first, then a separator if any were added, then the test settings. The
   * eol argument lets the dialog use "\n" and getInfoString use "\r\n"; detailed adds the stored
   * error and warning text. For example, with no problems the text starts directly with "Tests:".
   */
  String infoString(String eol, boolean detailed)
  {
    String info = new String();
    final String[] confirm = { "No", "Yes" };
    // _eth1 is shown as Eth0 and _eth2 as Eth1, so this reports a second address set without a
    // first.
    if (_eth1.equals("NONE") && !_eth2.equals("NONE"))
    {
      info = info + "Error: Eth1 defined, but Eth0 is not!" + eol;
    }
    if (_sn.equals("NONE"))
    {
      info = info + "Error: Serial number not defined!" + eol;
    }
    if (detailed && _error != null)
    {
      info = info + "Error: " + _error + eol;
    }
    if (detailed && _warning != null)
    {
      info = info + "Warning: " + _warning + eol;
    }
    // The separator appears only when at least one problem line was added above it.
    if (info.length() > 0)
    {
      info = info + "============" + eol + eol;
    }
    info = info + "Tests:" + eol;
    info = info + "  Eth0: " + _eth1 + eol;
    info = info + "  Eth1: " + _eth2 + eol;
    info = info + "  S/N: " + _sn + eol;
    info = info + "  General: " + confirm[_general.getSelectedIndex()] + eol;
    // When serial tests are enabled the port names follow in brackets, for example "Yes
    // (ttyS1,ttyS2)"; an empty list gives "Yes ()".
    if (_serial.getSelectedIndex() > 0)
    {
      info = info + "  Serial Ports: " + confirm[_serial.getSelectedIndex()] + " (";
      for (int i = 0; i < _serialPorts.size(); i++)
      {
        if (i > 0)
        {
          info = info + ",";
        }
        info = info + _serialPorts.get(i);
      }
      info = info + ")" + eol;
    }
    else
    {
      info = info + "  Serial Ports: " + confirm[_serial.getSelectedIndex()] + eol;
    }
    info = info + "  CF1: " + confirm[_cf1.getSelectedIndex()] + eol;
    info = info + "  CF2: " + confirm[_cf2.getSelectedIndex()] + eol;
    info = info + "  SD Card: " + confirm[_sd.getSelectedIndex()] + eol;
    // The GPIO list is shown only when dynamic GPIOs are turned on in the setup dialog, for
    // example "Yes (PSU,#3,#5)" for GPIOs 3 and 5.
    if (_gpio.getSelectedIndex() > 0 && SlateTestSetupDlg.getDynamicGPIOs())
    {
      info = info + "  GPIO: " + confirm[_gpio.getSelectedIndex()] + " (PSU";
      for (int i = 0; i < _GPIOs.size(); i++)
      {
        info = info + ",#" + _GPIOs.get(i);
      }
      info = info + ")" + eol;
    }
    else
    {
      info = info + "  GPIO: " + confirm[_gpio.getSelectedIndex()] + eol;
    }
    if (_digitizerTests)
    {
      info = info + "  Digitizer Tests: " + confirm[1] + eol;
    }
    return(info);
  }
  
  /**
   * A red Info button means the setup is incomplete or a previous run left an error or warning. In
   * that case the info dialog opens and no test starts until Reset clears them. Otherwise a
   * detailed run starts with pass number 2.
   */
  void testButton_actionPerformed(ActionEvent e)
  {
    if (_info.getForeground() == Color.red)
    {
      infoButton_actionPerformed(e);
    }
    else
    {
      _stf.statusMsg("Test running on " + _eth1);
      runTest(true, 2);
    }
  }
  
  /**
   * Clears error, warning, failure time and step text, then recomputes the colour, which turns
   * black only if both the first address and the S/N are set.
   */
  void resetButton_actionPerformed(ActionEvent e)
  {
    _error = null;
    _warning = null;
    _failureTime = 0;
    _currentTest.setText("");
    argumentErrorCheck();
  }
  
  /**
   * Each static accessor returns null, false or 0 for an index at or past the end. A negative
   * index is not checked here and makes Vector.get throw.
   */
  public static String getEth1(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._eth1);
  }
  
  public static String getEth2(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._eth2);
  }
  
  public static String getSN(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._sn);
  }
  
  public static JComboBox generalSelect(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._general);
  }
  
  public static JComboBox serialSelect(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._serial);
  }
  
  public static JComboBox cf1Select(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._cf1);
  }
  
  public static JComboBox cf2Select(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._cf2);
  }
  
  public static JComboBox sdSelect(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._sd);
  }
  
  public static JComboBox gpioSelect(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._gpio);
  }
  
  public static JButton infoButton(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._info);
  }
  
  public static JButton testButton(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._test);
  }
  
  public static JButton resetButton(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._reset);
  }
  
  /**
   * Linear search by serial number; returns the first unit whose S/N matches, or null if none
   * does.
   */
  static TestUnit exists(String sn)
  {
    for (int i = 0; i < _units.size(); i++)
    {
      if (getSN(i).equals(sn))
      {
        return((TestUnit) _units.get(i));
      }
    }
    return(null);
  }
  
  public static boolean testInProgress(int index)
  {
    if (index >= _units.size())
    {
      return(false);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._testInProgress);
  }
  
  /**
   * Only clears the flag. A running worker keeps going with its current step and stops at its next
   * check of _testInProgress.
   */
  public static void abortTest(int index)
  {
    if (index >= _units.size())
    {
      return;
    }
    TestUnit unit = (TestUnit) _units.get(index);
    unit._testInProgress = false;
  }
  
  public static TestUnit getUnit(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    return((TestUnit) _units.get(index));
  }
  
  public static String getError(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._error);
  }

  public static String getWarning(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._warning);
  }
  
  public String getWarning()
  {
    return(_warning);
  }
  
  public static JTextField currentTest(int index)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._currentTest);
  }
  
  public static long getFailureTime(int index)
  {
    if (index >= _units.size())
    {
      return(0);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit._failureTime);
  }
  
  /**
   * Uses CRLF line ends, unlike the Info dialog, which uses "\n".
   */
  public static String getInfoString(int index, boolean detailed)
  {
    if (index >= _units.size())
    {
      return(null);
    }
    TestUnit unit = (TestUnit) _units.get(index);
    return(unit.infoString("\r\n", detailed));
  }
  
  static int count()
  {
    return(_count);
  }
  
  /**
   * Blocks the calling thread, polling once a second until the worker marks itself completed. It
   * returns true only if the telnet session was still connected at the end. The worker's error
   * handler can set _error and clear _testInProgress on this unit.
   */
  boolean runXSCommand(String command)
  {
    XSCommandWorker worker = new XSCommandWorker(this, command);
    worker.start();
    while(!worker.completed())
    {
      Misc.sleep(1000);
      // We could do something here, like check for the tests being aborted...
    }
    return(worker.result());
  }
  
  /**
   * Returns at once. The command runs on its own thread, which clears _testInProgress when it
   * finishes.
   */
  void runRHCommand(boolean detailed, long cmdTimeout, String cmdName, String command)
  {
    _testInProgress = true;
    _digitizerTests = true;
    CommandWorker worker = new CommandWorker(this, detailed, cmdTimeout, cmdName, command);
    worker.start();
  }
  
  /**
   * Returns at once. The pass number is stored in the unit before the worker starts, because
   * scriptTest reads it from there.
   */
  void runTest(boolean detailed, int testCounter)
  {
    _testInProgress = true;
    _testCounter = testCounter;
    TestWorker worker = new TestWorker(this, detailed);
    worker.start();
  }
  
  /**
   * Forwards an Info click to the unit it was built with.
   */
  class infoButton_actionAdapter implements ActionListener
  {
    TestUnit adaptee;
    
    infoButton_actionAdapter(TestUnit adaptee)
    {
      this.adaptee = adaptee;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      adaptee.infoButton_actionPerformed(e);
    }
  }
  
  /**
   * Forwards a Reset click to the unit it was built with.
   */
  class resetButton_actionAdapter implements ActionListener
  {
    TestUnit adaptee;
    
    resetButton_actionAdapter(TestUnit adaptee)
    {
      this.adaptee = adaptee;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      adaptee.resetButton_actionPerformed(e);
    }
  }
  
  /**
   * Forwards a Test click to the unit it was built with.
   */
  class testButton_actionAdapter implements ActionListener
  {
    TestUnit adaptee;
    
    testButton_actionAdapter(TestUnit adaptee)
    {
      this.adaptee = adaptee;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      adaptee.testButton_actionPerformed(e);
    }
  }
  
  /**
   * Runs one full test pass on one unit over a single telnet session, which every step shares for
   * prompts, service restarts and loopback reads.
   */
  class TestWorker extends Thread
  {
    TestUnit _tu;
    
    boolean _detailed;
    
    /**
     * Value left in cmdTemp when the chamber temperature could not be read; it is then written
     * into the log line unchanged.
     */
    static final int BAD_TEMP = -255;
    
    TestWorker(TestUnit tu, boolean detailed)
    {
      _tu = tu;
      _detailed = detailed;
    }
    
    public void interrupt()
    {
      super.interrupt();
    }

    /**
     * Records the error, clears the unit's run flag so the later tests are skipped, and in
     * detailed mode shows a dialog and refreshes the display.
     */
    public void error(String error)
    {
      _tu.setError(error);
      _tu._testInProgress = false;
      if (_detailed)
      {
        _stf.statusMsg("Ready");
        GUI.info(error);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
    }
    
    /**
     * Records a warning without stopping the run; the dialog appears only in detailed mode.
     */
    public void warning(String warning)
    {
      _tu.setWarning(warning);
      if (_detailed)
      {
        _stf.statusMsg("Ready");
        GUI.info(warning);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
    }

    public void interactiveStatus(String test, String detail)
    {
      if (_detailed)
      {
        _stf.statusMsg(test + ": " + detail);
      }
    }

    /**
     * Prints to standard output with a GMT HH:mm:ss timestamp, the S/N or address, the test name
     * and the step.
     */
    public void debugLog(String sn, String test, String cmd)
    {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String time = sdf.format(new Date());
      System.out.println("dbg2: " + time + ": " + sn + " " + test + " " + cmd);
    }
    
    /**
     * Compares two files by reading them in step in 16 KiB chunks. Any read length that differs,
     * any differing byte, or any IOException returns false. Both streams are closed in the finally
     * block whatever the result.
     */
    public boolean compare(String expected, String received)
    {
      InputStream ein = null;
      InputStream rin = null;
      try
      {
        ein = new BufferedInputStream(new FileInputStream(expected));
        rin = new BufferedInputStream(new FileInputStream(received));
        byte[] ebuf = new byte[16 * 1024];
        byte[] rbuf = new byte[16 * 1024];
        int len = 0;
        int elen = 0;
        // Ends once read returns -1; because the lengths were equal, both files reached their end
        // on the same read.
        while(len >= 0)
        {
          len = ein.read(ebuf);
          elen = rin.read(rbuf);
          if (len != elen)
          {
            return(false);
          }
          else
          {
            for (int i = 0; i < len; i++)
            {
              if (ebuf[i] != rbuf[i])
              {
                return(false);
              }
            }
          }
        }
        return(true);
      }
      catch(IOException ioe)
      {
        return(false);
      }
      finally
      {
        if (ein != null)
        {
          try
          {
            ein.close();
          }
          catch(Exception e){};
        }
        if (rin != null)
        {
          try
          {
            rin.close();
          }
          catch(Exception e){};
        }
      }
    }
    
    /**
     * Runs an FTP round-trip test in path. When the script's first line does not start with #ftp,
     * the test is passed to scriptTest instead. For storage devices it first checks that cfdev is
     * mounted. It then deletes, uploads, downloads and compares the configured file, and deletes
     * it again. It returns _testInProgress, which is false after any error.
     */
    boolean ftpTest(String connection, String test, String sn, SimpleSocket s, String path, String cfdev)
    {
      String fileName = test.toLowerCase();
      // The script name comes from the lowercased test name in the base directory; for example
      // "Eth0" gives eth0.ini.
      String scriptName = _stf.getBaseDir() + File.separatorChar + fileName + ".ini";
      String tmp_dir = System.getProperty("java.io.tmpdir");
      // Adds a trailing separator so that file names can be joined directly onto the temp
      // directory.
      if (!tmp_dir.endsWith(File.separator))
      {
        tmp_dir = tmp_dir + File.separator;
      }
      debugLog(sn, test, "Validating script");
      interactiveStatus(test, "Validating script");
      File chk = new File(scriptName);
      if (chk.exists())
      {
        BufferedReader br = null;
        boolean ft = false;
        try
        {
          br = new BufferedReader(new FileReader(new File(scriptName)));
        }
        catch (FileNotFoundException fnfe)
        {
          error(test + ": Script file not found at timeout read");
          return(false);
        }
        String line;
        try
        {
          // Only the first line is read; the break ends the loop after it. A first line with no
          // tokens leaves ft false and gives the bad-script error.
          while ((line = br.readLine()) != null)
          {
            StringTokenizer st = new StringTokenizer(line);
            if (st.countTokens() >= 1)
            {
              // Scripts without the #ftp header are run as regular script tests
              if (!st.nextToken().equalsIgnoreCase("#ftp"))
              {
                br.close();
                return(scriptTest(connection, test, sn, s));
              }
              ft = true;
            }
            break;
          }
        }
        catch (IOException ioe)
        {
          error(test + ": Script I/O error at timeout read");
          return(false);
        }
        if (!ft)
        {
          error(test + ": Bad script - doesn't begin with #ftp or #timeout");
          return(false);
        }
        try
        {
          if (br != null)
          {
            br.close();
          }
        }
        catch (IOException ioe) {};
        // The connection argument chooses the address, so the Eth1 test runs FTP against the
        // second address while the telnet session stays on the first.
        FTPCom ftp = new FTPCom(connection);
        if (cfdev != null)
        {
          // Temp file names include the S/N, for example sn123_mounts.dat, so units tested at the
          // same time do not overwrite each other's files.
          File ffd = new File(tmp_dir + "sn" + sn + "_" + "mounts.dat");
          ffd.delete();
          debugLog(sn, test, "Verifying mount point");
          interactiveStatus(test, "Verifying mount point");
          // Fetches the mount table from /proc; only a result of exactly 1 counts as success.
          int rc = getAsciiFile(ftp, s, "mounts", tmp_dir + "sn" + sn + "_" + "mounts.dat", "/proc", "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test);
          if (rc != 1)
          {
            error(test + ": Could not read mount table");
            return(false);
          }
          boolean mounted = false;
          br = null;
          try
          {
            br = new BufferedReader(new FileReader(tmp_dir + "sn" + sn + "_" + "mounts.dat"));
          }
          catch (FileNotFoundException fnfe) {}
          // Lines with fewer than two tokens are skipped, and the device matches only the first
          // token. If the file cannot be opened, br stays null, mounted stays false and the test
          // fails.
          while (br != null)
          {
            line = null;
            try
            {
              line = br.readLine();
            }
            catch (IOException ioe) {}
            if (line == null)
            {
              break;
            }
            StringTokenizer st = new StringTokenizer(line);
            if (st.countTokens() <= 1)
            {
              continue;
            }
            if (st.nextToken().equals(cfdev))
            {
              mounted = true;
              break;
            }
          }
          if (!mounted)
          {
            error(test + ": Device is not mounted");
            return(false);
          }
        }
        // Deletes the local copy first, so a file left by an earlier run cannot pass the compare.
        File lfd = new File(tmp_dir + "sn" + sn + "_" + "ftpreturn.dat");
        lfd.delete();
        debugLog(sn, test, "Deleting remote file");
        interactiveStatus(test, "Deleting remote file");
        // Deleting the remote file first makes sure the downloaded file comes from this upload.
        if(deleteFile(ftp, s, "ftpsend.dat", path, "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
        {
          debugLog(sn, test, "Sending test file");
          interactiveStatus(test, "Sending test file");
          if (putBinaryFile(ftp, s, SlateTestSetupDlg.getFTPFile(), "ftpsend.dat", path, "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
          {
            debugLog(sn, test, "Reading back test file");
            interactiveStatus(test, "Reading back test file");
            int rc = getBinaryFile(ftp, s, "ftpsend.dat", tmp_dir + "sn" + sn + "_" + "ftpreturn.dat", path, "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test);
            if (rc == 1)
            {
              debugLog(sn, test, "Testing file transfer results");
              interactiveStatus(test, "Testing file transfer results");
              if (compare(tmp_dir + "sn" + sn + "_" + "ftpreturn.dat", SlateTestSetupDlg.getFTPFile()))
              {
                debugLog(sn, test, "Deleting remote file");
                interactiveStatus(test, "Deleting remote file");
                if (!deleteFile(ftp, s, "ftpsend.dat", path, "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
                {
                  error(test + ": Cannot delete remote FTP file (1)");
                }
              }
              else
              {
                error(test + ": FTP compare failed");
              }
            }
            else
            {
              error(test + ": Cannot get FTP file: " + rc);
            }
          }
          else
          {
            error(test + ": Cannot put FTP file");
          }
        }
        else
        {
          error(test + ": Cannot delete remote FTP file (2)");
        }
      }
      else
      {
        error(test + ": Script does not exist");
      }
      return(_tu._testInProgress);
    }
    
    /**
     * Logs each buffer with a timestamp, except a bare CR, so prompt polling does not fill the
     * log.
     */
    boolean sendTelnetBuf(SimpleSocket ss, String buf)
    {
      if (!buf.equals("\r"))
      {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = sdf.format(new Date());
        System.out.println("dbg: " + time + " STB2: " + buf);
      }
      try
      {
        ss.getOutputStream().write(buf.getBytes());
        return(true);
      }
      catch(IOException ioe)
      {
        return(false);
      }
    }
    
    boolean sendTelnetByte(SimpleSocket ss, int b)
    {
      try
      {
        ss.getOutputStream().write(b);
        return(true);
      }
      catch(IOException ioe)
      {
        return(false);
      }
    }
    
    /**
     * Never blocks: it returns -1 when nothing is buffered or the read fails, so callers poll it
     * with sleeps.
     */
    int getTelnetByte(SimpleSocket ss)
    {
      try
      {
        if (ss.getInputStream().available() > 0)
        {
          return(ss.getInputStream().read());
        }
        else
        {
          return(-1);
        }
      }
      catch(IOException ioe)
      {
        return(-1);
      }
    }
    
    /**
     * The timeout counts silence, not total time: each byte that arrives resets it. With 20000 it
     * gives up only after 200 empty 100 ms polls in a row, so steady output that never holds c
     * keeps it waiting.
     */
    boolean wait(SimpleSocket ss, int c, int timeout)
    {
      int remaining = timeout;
      while(remaining > 0)
      {
        int r = getTelnetByte(ss);
        if (r >= 0)
        {
          if (r == c)
          {
            return(true);
          }
          remaining = timeout;
        }
        else
        {
          Misc.sleep(100l);
          remaining -= 100;
        }
      }
      return(false);
    }
    
    /**
     * Reads and discards input until the given milliseconds pass with nothing arriving, clearing
     * echoes and prompts before the next command is sent.
     */
    void waitIdle(SimpleSocket ss, int timeout)
    {
      int remaining = timeout;
      while(remaining > 0)
      {
        int r = getTelnetByte(ss);
        if (r >= 0)
        {
          remaining = timeout;
        }
        else
        {
          Misc.sleep(100l);
          remaining -= 100;
        }
      }
    }
    
    /**
     * The timeout is in seconds; 20 gives up to 200 polls of 100 ms. It only checks for data and
     * does not consume any.
     */
    boolean waitSomething(SimpleSocket ss, int timeout)
    {
      for (int i = 0; i < timeout * 10; i++)
      {
        if (dataAvailable(ss))
        {
          return(true);
        }
        Misc.sleep(100l);
      }
      return(false);
    }
    
    boolean dataAvailable(SimpleSocket ss)
    {
      try
      {
        if (ss.getInputStream().available() > 0)
        {
          return(true);
        }
        else
        {
          return(false);
        }
      }
      catch(IOException ioe)
      {
        return(false);
      }
    }
    
    /**
     * Takes the frame-wide lock so that only one FTP transfer runs at a time across all workers.
     * It tries up to 20 times and restarts the FTP service through the telnet session after each
     * failure. It returns the last result; callers treat only 1 as success.
     */
    int getAsciiFile(FTPCom ftp, SimpleSocket ss, String src, String dest, String path, String login, String pw, int timeout, String sn, String test)
    {
      int res = -1;
      synchronized(SlateTestFrame._sync)
      {
        for (int i = 0; i < 20; i++)
        {
          debugLog(sn, test, "getAsciiFile retry attempt " + i);
          res = ftp.getAsciiFile(src, dest, path, login, pw, timeout);
          if (res > 0)
          {
            break;
          }
          else
          {
            debugLog(sn, test, "getAsciiFile kicking inetd");
            kickstartInetd(ss);
            debugLog(sn, test, "getAsciiFile finished kicking inetd");
          }
        }
        debugLog(sn, test, "getAsciiFile final result " + res);
        return(res);
      }
    }
    
    /**
     * Same retry and restart pattern as getAsciiFile, for binary downloads under the same shared
     * lock.
     */
    int getBinaryFile(FTPCom ftp, SimpleSocket ss, String src, String dest, String path, String login, String pw, int timeout, String sn, String test)
    {
      int res = -1;
      synchronized(SlateTestFrame._sync)
      {
        for (int i = 0; i < 20; i++)
        {
          debugLog(sn, test, "getBinary retry attempt " + i);
          res = ftp.getBinaryFile(src, dest, path, login, pw, timeout);
          if (res > 0)
          {
            break;
          }
          else
          {
            debugLog(sn, test, "getBinary kicking inetd");
            kickstartInetd(ss);
            debugLog(sn, test, "getBinary finished kicking inetd");
          }
        }
        debugLog(sn, test, "getBinary final result " + res);
        return(res);
      }
    }
    
    /**
     * Same retry pattern; with a null session it retries without restarting the service.
     */
    boolean deleteFile(FTPCom ftp, SimpleSocket ss, String src, String path, String login, String pw, int timeout, String sn, String test)
    {
      boolean res = false;
      synchronized(SlateTestFrame._sync)
      {
        for (int i = 0; i < 20; i++)
        {
          debugLog(sn, test, "deleteFile retry attempt " + i);
          res = ftp.deleteFile(src, path, login, pw, timeout);
          if (res)
          {
            break;
          }
          else
          {
            if (ss != null)
            {
              debugLog(sn, test, "deleteFile kicking inetd");
              kickstartInetd(ss);
              debugLog(sn, test, "deleteFile finished kicking inetd");
            }
          }
        }
        debugLog(sn, test, "deleteFile final result " + res);
        return(res);
      }
    }
    
    /**
     * Same retry and restart pattern for binary uploads, under the shared FTP lock.
     */
    boolean putBinaryFile(FTPCom ftp, SimpleSocket ss, String src, String dest, String path, String login, String pw, int timeout, String sn, String test)
    {
      boolean res = false;
      synchronized(SlateTestFrame._sync)
      {
        for (int i = 0; i < 20; i++)
        {
          debugLog(sn, test, "putBinaryFile retry attempt " + i);
          res = ftp.putBinaryFile(src, dest, path, login, pw, timeout);
          if (res)
          {
            break;
          }
          else
          {
            debugLog(sn, test, "putBinaryFile kicking inetd");
            kickstartInetd(ss);
            debugLog(sn, test, "putBinaryFile finished kicking inetd");
          }
        }
        debugLog(sn, test, "putBinaryFile final result " + res);
        return(res);
      }
    }
    
    /**
     * Makes up to five attempts. Each one sends CR and waits for the '#' prompt, turns the FTP
     * service off, waits for the prompt, turns it on and waits again. It returns true after the
     * first full cycle. If the session is disconnected, all five attempts do nothing and it
     * returns false.
     */
    boolean kickstartInetd(SimpleSocket ss)
    {
      for (int i = 0; i < 5; i++)
      {
        if (ss.isConnected())
        {
          waitIdle(ss, 1000);
          sendTelnetByte(ss, 0x0d);
          if (wait(ss, 0x23, 20000))
          {
            waitIdle(ss, 1000);
            sendTelnetBuf(ss, "inetdconf ftp off\r");
            waitIdle(ss, 1000);
            sendTelnetByte(ss, 0x0d);
            if (wait(ss, 0x23, 20000))
            {
              waitIdle(ss, 1000);
              sendTelnetBuf(ss, "inetdconf ftp on\r");
              waitIdle(ss, 1000);
              sendTelnetByte(ss, 0x0d);
              if (wait(ss, 0x23, 20000))
              {
                waitIdle(ss, 1000);
                return(true);
              }
            }
          }
        }
      }
      return(false);
    }
    
    /**
     * Runs a scripted test. General and GPIO first run their own interactive steps on the telnet
     * session. Then it clears old remote files in /tmp, reads the #timeout header, uploads the
     * script, runs it with bash and fetches <name>_result.txt. A first line starting with PASS in
     * any case passes; other text fails or, for Serial tests, only warns.
     */
    boolean scriptTest(String connection, String test, String sn, SimpleSocket s)
    {
      String fileName = test.toLowerCase();
      String scriptName = _stf.getBaseDir() + File.separatorChar + fileName + ".ini";
      String tmp_dir = System.getProperty("java.io.tmpdir");
      if (!tmp_dir.endsWith(File.separator))
      {
        tmp_dir = tmp_dir + File.separator;
      }
      // Adds one line of state-of-health values to testlogs/unit_<S/N>_soh.txt, a path relative to
      // the working directory. The column header is written only when the file did not exist yet.
      if (test.equals("General"))
      {
        String logFileName = "testlogs" + File.separatorChar + "unit_" + sn + "_soh.txt";
        String fileHdr = "";
        BufferedOutputStream bos = null;
        try
        {
          File ffd = new File(logFileName);
          if (!ffd.exists())
          {
            fileHdr = fileHdr + "PSRTC " +
                                "CmdTemp " +
                                "MeasTemp " +
                                "Humidity " +
                                "Flags " +
                                "VofSC " +
                                "Vof1_8VCore " +
                                "VofVCC " +
                                "VofVBoost " +
                                "Vof12VPOE " +
                                "Vof12ExtDC " +
                                "VofBatt " +
                                "VofV12Batt " +
                                "VofSysPwr " +
                                "IofSysPwr " +
                                "VofVXSCore";
            fileHdr = fileHdr + "\r\n";
          }
          new File("testlogs").mkdirs();
          bos = new BufferedOutputStream(new FileOutputStream(logFileName, true));
          if (fileHdr.length() > 0)
          {
            bos.write(fileHdr.getBytes());
          }
        }
        catch(IOException ioe)
        {
          error(test + ": Couldn't create test log");
          return(false);
        }
        waitIdle(s, 1000);
        debugLog(sn, test, "Getting the remote prompt");
        interactiveStatus(test, "Getting the remote prompt");
        boolean gotPrompt = false;
        for (int i = 0; i < 20; i++)
        {
          sendTelnetByte(s, 0x0d);
          if (wait(s, 0x23, 20000))
          {
            gotPrompt = true;
            break;
          }
        }
        if (gotPrompt)
        {
          waitIdle(s, 1000);
          debugLog(sn, test, "Executing the SOH request");
          interactiveStatus(test, "Executing the SOH request");
          // Writes limit settings into /proc/kmissp before the readback; each echo is sent without
          // waiting for a prompt.
          sendTelnetBuf(s, "echo -e \"MinTemp=-5000\\nMaxTemp=9000\\n\" > /proc/kmissp\r");
          sendTelnetBuf(s, "echo -e \"MinBatOpTemp=-4000\\nMaxBatOpTemp=7000\\n" +
                                    "MinBatChargeTemp=-4000\\nMaxBatChargeTemp=7000\\n\" > /proc/kmissp\r");
          sendTelnetBuf(s, "echo -e \"ExtCharger=0\\n\" > /proc/kmissp\r");
          // Pass 0 writes a different Flags value from later passes.
          if (_testCounter == 0)
          {
            sendTelnetBuf(s, "echo -e \"Flags=45056\\n\" > /proc/kmissp\r");
          }
          else
          {
            sendTelnetBuf(s, "echo -e \"Flags=32768\\n\" > /proc/kmissp\r");
          }
          // Passes 0 and 1 wait 15 seconds before reading; pass 2, used by the Test button, reads
          // at once.
          if (_testCounter <= 1)
          {
            Misc.sleep(15000);
          }
          sendTelnetBuf(s, "cat /proc/kmissp\r");
          // The read loop ends after 100 empty 20 ms polls in a row, about 2 seconds of silence.
          // Each byte received resets the count.
          int leap = 100;
          StringBuffer in = new StringBuffer();
          String report = "";
          while (leap > 0)
          {
            if (dataAvailable(s))
            {
              int b = getTelnetByte(s);
              // CR or LF ends a line, so a CRLF pair produces one empty line, which the length
              // check skips.
              switch(b)
              {
                case 0x0d:
                case 0x0a:
                  if (in.length() > 0)
                  {
                    // Values are appended in the order the unit prints its lines. They line up
                    // with the file header only if the keys arrive in header order.
                    if (in.toString().startsWith("PSRTC="))
                    {
                      report = report + in.substring(6);
                      report = report + " ";
                    }
                    // The Temp line adds two columns: first the chamber temperature from the local
                    // readtemp command, then the unit's own value.
                    if (in.toString().startsWith("Temp="))
                    {
                      int cmdTemp = BAD_TEMP;
                      if (!SlateTestSetupDlg.getIgnoreChamber())
                      {
                        try
                        {
                          String errStr = "No error??";
                          // Tries readtemp up to 100 times. Output containing '*' is kept as the
                          // error text and retried after 2 seconds; the first output without '*'
                          // is parsed.
                          for (int i = 0; i < 100; i++)
                          {
                            String[] tmpStr = SystemCall.runWithStdIO("readtemp", null, null);
                            if (tmpStr[0].length() > 0)
                            {
                              if (tmpStr[0].indexOf("*") < 0)
                              {
                                cmdTemp = Misc.atoi(tmpStr[0]);
                                break;
                              }
                              errStr = tmpStr[0];
                              Misc.sleep(2000);
                            }
                          }
                          // A failed reading is shown to the user, but the step goes on and logs
                          // BAD_TEMP.
                          if (cmdTemp == BAD_TEMP)
                          {
                            UserMsg.error("*** Can't get temperature: " + errStr);
                          }
                        }
                        catch(Exception e)
                        {
                          UserMsg.error("*** Can't get temperature: " + e.getMessage());
                        }
                      }
                      else
                      {
                        // With the chamber ignored, a fixed 25 is logged as the chamber
                        // temperature.
                        cmdTemp = 25;
                      }
                      report = report + cmdTemp;
                      report = report + " ";
                      report = report + in.substring(5);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("Humidity="))
                    {
                      report = report + in.substring(9);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("Flags="))
                    {
                      report = report + in.substring(6);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("VofSC="))
                    {
                      report = report + in.substring(6);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("Vof1_8VCore="))
                    {
                      report = report + in.substring(12);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("VofVCC="))
                    {
                      report = report + in.substring(7);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("VofVBoost="))
                    {
                      report = report + in.substring(10);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("Vof12VPOE="))
                    {
                      report = report + in.substring(10);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("Vof12ExtDC="))
                    {
                      report = report + in.substring(11);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("VofBatt="))
                    {
                      report = report + in.substring(8);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("VofV12Batt="))
                    {
                      report = report + in.substring(11);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("VofSysPwr="))
                    {
                      report = report + in.substring(10);
                      report = report + " ";
                    }
                    if (in.toString().startsWith("IofSysPwr="))
                    {
                      report = report + in.substring(10);
                      report = report + " ";
                    }
                    // The last column gets no trailing space, so the CRLF written later ends the
                    // line cleanly.
                    if (in.toString().startsWith("VofVXSCore="))
                    {
                      report = report + in.substring(11);
                    }
                  }
                  in.setLength(0);
                  break;
                default:
                  in.append((char) b);
                  break;
              }
              leap = 100;
            }
            else
            {
              Misc.sleep(20);
              leap--;
            }
          }
          try
          {
            // A data line is written only if at least one known key was parsed; the stream is
            // closed in both cases.
            if (report.length() > 0)
            {
              bos.write(report.getBytes());
              bos.write("\r\n".getBytes());
            }
            bos.close();
          }
          catch(IOException ioe)
          {
            error(test + ": Couldn't create test log");
            return(false);
          }
        }
        else
        {
          error(test + ": Cannot get the telnet prompt (b)");
          return(false);
        }
      }
      // GPIO test. With dynamic GPIOs set, it first drives all optional GPIOs low and clears the
      // control bits. It then sets the PSU GP output high and low and checks that the GP input
      // follows. With dynamic GPIOs it checks control-to-RI loopback on every second port and
      // GPIO-to-DCD loopback on each port. Loopback failures only add warnings; losing the prompt
      // fails the test.
      if (test.equals("GPIO"))
      {
        if (SlateTestSetupDlg.getDynamicGPIOs())
        {
          if (_GPIOs != null)
          {
            // Builds one shell line for all GPIOs; for example GPIOs "3" and "5" give "owgpio W 3
            // 0;owgpio W 5 0".
            String cmd = "";
            for (int i = 0; i < _GPIOs.size(); i++)
            {
              if (i != 0)
              {
                cmd = cmd + ";";
              }
              cmd = cmd + "owgpio W " + _GPIOs.get(i) + " 0";
            }
            if (cmd.length() > 0)
            {
              cmd = cmd + "\r";
              debugLog(sn, test, "Clearing all optional GPIOs");
              interactiveStatus(test, "Clearing all optional GPIOs");
              if (getPrompt(test, sn, s))
              {
                sendTelnetBuf(s, cmd);
                // Waits for the prompt for 6 seconds of silence per GPIO; the same clear command
                // is then sent a second time.
                wait(s, 0x23, 6000 * _GPIOs.size());
              }
              else
              {
                return(false);
              }
              if (getPrompt(test, sn, s))
              {
                sendTelnetBuf(s, cmd);
                wait(s, 0x23, 6000 * _GPIOs.size());
              }
              else
              {
                return(false);
              }
            }
            // A non-empty cmd here means the GPIO list had entries, so the control bits are
            // cleared only then.
            if (cmd.length() > 0)
            {
              cmd = "owgpsctl 0\r";
              debugLog(sn, test, "Clearing optional control bits");
              interactiveStatus(test, "Clearing optional control bits");
              if (getPrompt(test, sn, s))
              {
                sendTelnetBuf(s, cmd);
              }
              else
              {
                return(false);
              }
              if (getPrompt(test, sn, s))
              {
                sendTelnetBuf(s, cmd);
              }
              else
              {
                return(false);
              }
            }
          }
        }
        if (getPrompt(test, sn, s))
        {
          debugLog(sn, test, "Setting the PSU GP Out to 1");
          interactiveStatus(test, "Setting the GP Out to 1");
          // Two Flags values are written one after the other to set the GP output high.
          sendTelnetBuf(s, "echo \"Flags=32770\" > /proc/kmissp\r");
          sendTelnetBuf(s, "echo \"Flags=2\" > /proc/kmissp\r");
        }
        else
        {
          return(false);
        }
        // The check records its own warning, so an empty branch is enough and the test goes on.
        if (!checkGPINIs1(test, sn, s))
        {
        }
        if (getPrompt(test, sn, s))
        {
          debugLog(sn, test, "Setting the GP Out to 0");
          interactiveStatus(test, "Setting the GP Out to 0");
          sendTelnetBuf(s, "echo \"Flags=32768\" > /proc/kmissp\r");
          sendTelnetBuf(s, "echo \"Flags=0\" > /proc/kmissp\r");
        }
        else
        {
          return(false);
        }
        if (!checkGPINIs0(test, sn, s))
        {
        }
        if (SlateTestSetupDlg.getDynamicGPIOs())
        {
          if (_GPIOs != null)
          {
            // Steps by 2, so control loopback is checked on ports 0, 2, 4 and so on of _GPIOPorts.
            for (int i = 0; i < _GPIOs.size(); i = i + 2)
            {
              debugLog(sn, test, "Clearing control bits");
              interactiveStatus(test, "Clearing control bits");
              String cmd = "owgpsctl 0\r";
              boolean state = false;
              // Up to 10 tries. Each try needs the prompt before and after the command, and a
              // missing prompt ends the whole test.
              for (int j = 0; j < 10; j++)
              {
                if (getPrompt(test, sn, s))
                {
                  sendTelnetBuf(s, cmd);
                }
                else
                {
                  return(false);
                }
                if (!getPrompt(test, sn, s))
                {
                  return(false);
                }
                if (checkRIState(test, sn, (String)_GPIOPorts.get(i), 0, s))
                {
                  state = true;
                  break;
                }
              }
              if (!state)
              {
                // Not fatal: reported as a warning only
                warning(test + ": CTL is not looping back to RI (0)");
              }
              debugLog(sn, test, "Setting control bits on");
              interactiveStatus(test, "Setting control bits on");
              cmd = "owgpsctl 2\r";
              state = false;
              for (int j = 0; j < 10; j++)
              {
                if (getPrompt(test, sn, s))
                {
                  sendTelnetBuf(s, cmd);
                }
                else
                {
                  return(false);
                }
                if (getPrompt(test, sn, s))
                {
                  // After turning the control bits on, RI is polled up to 30 times, 100 ms apart,
                  // before the try counts as failed.
                  for (int ii = 0; ii < 30; ii++)
                  {
                    if (checkRIState(test, sn, (String)_GPIOPorts.get(i), 1, s))
                    {
                      state = true;
                      break;
                    }
                    Misc.sleep(100);
                  }
                  if (state)
                  {
                    break;
                  }
                }
                else
                {
                  return(false);
                }
              }
              if (!state)
              {
                // Not fatal: reported as a warning only
                warning(test + ": CTL is not looping back to RI (1)");
              }
              debugLog(sn, test, "Clearing control bits");
              interactiveStatus(test, "Clearing control bits");
              cmd = "owgpsctl 0\r";
              state = false;
              for (int j = 0; j < 10; j++)
              {
                if (getPrompt(test, sn, s))
                {
                  sendTelnetBuf(s, cmd);
                }
                else
                {
                  return(false);
                }
                if (!getPrompt(test, sn, s))
                {
                  return(false);
                }
                if (checkRIState(test, sn, (String)_GPIOPorts.get(i), 0, s))
                {
                  state = true;
                  break;
                }
              }
              if (!state)
              {
                warning(test + ": GPS CTL cannot be cleared");
              }
            }
            // Each GPIO is set high and then low, and DCD on the paired port must follow within 10
            // tries each time.
            for (int i = 0; i < _GPIOs.size(); i++)
            {
              String g = (String) _GPIOs.get(i);
              debugLog(sn, test, "Setting GPIO " + g);
              interactiveStatus(test, "Setting GPIO " + g);
              String cmd = "owgpio W " + g + " 1\r";
              boolean state = false;
              for (int j = 0; j < 10; j++)
              {
                if (getPrompt(test, sn, s))
                {
                  sendTelnetBuf(s, cmd);
                }
                else
                {
                  return(false);
                }
                if (getPrompt(test, sn, s))
                {
                  if (checkDCDState(test, sn, (String)_GPIOPorts.get(i), 1, s))
                  {
                    state = true;
                    break;
                  }
                }
                else
                {
                  return(false);
                }
              }
              if (!state)
              {
                // Not fatal: reported as a warning only
                warning(test + ": GP is not looping back to DCD (1)");
              }
              debugLog(sn, test, "Clearing GPIO " + g);
              interactiveStatus(test, "Clearing GPIO " + g);
              cmd = "owgpio W " + g + " 0\r";
              state = false;
              for (int j = 0; j < 10; j++)
              {
                if (getPrompt(test, sn, s))
                {
                  sendTelnetBuf(s, cmd);
                }
                else
                {
                  return(false);
                }
                if (getPrompt(test, sn, s))
                {
                  if (checkDCDState(test, sn, (String)_GPIOPorts.get(i), 0, s))
                  {
                    state = true;
                    break;
                  }
                }
                else
                {
                  return(false);
                }
              }
              if (!state)
              {
                warning(test + ": GP is not looping back to DCD (0)");
              }
            }
          }
        }
      }
      // Common script path, reached after the General or GPIO steps and directly for every other
      // test.
      FTPCom ftp = new FTPCom(connection);
      File ffd = new File(tmp_dir + "sn" + sn + "_" + "result.txt");
      ffd.delete();
      debugLog(sn, test, "Deleting remote result file " + fileName + "_" + "result.txt");
      interactiveStatus(test, "Deleting remote result file");
      // Removes any old remote result first, so a PASS left by an earlier run cannot be read back.
      if(deleteFile(ftp, s, fileName + "_" + "result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
      {
        debugLog(sn, test, "Deleting remote script file");
        interactiveStatus(test, "Deleting remote script file");
        if (deleteFile(ftp, s, fileName + ".ini", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
        {
          debugLog(sn, test, "Validating script");
          interactiveStatus(test, "Validating script");
          File chk = new File(scriptName);
          if (chk.exists())
          {
            BufferedReader br = null;
            long timeout = -1;
            try
            {
              br = new BufferedReader(new FileReader(new File(scriptName)));
            }
            catch (FileNotFoundException fnfe)
            {
              error(test + ": Script file not found at timeout read");
              return(false);
            }
            String line;
            try
            {
              // Only the first line is used. It must have exactly two tokens, "#timeout" and a
              // positive number of seconds; for example "#timeout 60" gives a 60000 ms wait.
              // Anything else leaves timeout at -1 and fails.
              while ((line = br.readLine()) != null)
              {
                StringTokenizer st = new StringTokenizer(line);
                if (st.countTokens() == 2)
                {
                  if (st.nextToken().equalsIgnoreCase("#timeout"))
                  {
                    timeout = Misc.atoi(st.nextToken());
                  }
                }
                break;
              }
            }
            catch (IOException ioe)
            {
              error(test + ": Script I/O error at timeout read");
              return(false);
            }
            if (timeout <= 0)
            {
              error(test + ": Bad script - doesn't begin with #timeout");
              return(false);
            }
            try
            {
              if (br != null)
              {
                br.close();
              }
            }
            catch (IOException ioe) {};
            debugLog(sn, test, "Sending the script file");
            interactiveStatus(test, "Sending the script file");
            if (putBinaryFile(ftp, s, scriptName, fileName + ".ini", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
            {
              waitIdle(s, 1000);
              debugLog(sn, test, "Getting the remote prompt");
              interactiveStatus(test, "Getting the remote prompt");
              boolean gotPrompt = false;
              for (int i = 0; i < 20; i++)
              {
                sendTelnetByte(s, 0x0d);
                if (wait(s, 0x23, 20000))
                {
                  gotPrompt = true;
                  break;
                }
              }
              if (gotPrompt)
              {
                waitIdle(s, 1000);
                debugLog(sn, test, "Executing the script");
                interactiveStatus(test, "Executing the script");
                // Runs the uploaded copy from /tmp with bash.
                sendTelnetBuf(s, "bash /tmp/" + fileName + ".ini\r");
                // wait resets on every byte, so the timeout limits silence while the script runs,
                // not its total run time.
                boolean r = wait(s, 0x23, (int) (timeout * 1000));
                if (r)
                {
                  debugLog(sn, test, "Retrieving the script results");
                  interactiveStatus(test, "Retrieving the script results");
                  if (getAsciiFile(ftp, s, fileName + "_" + "result.txt", tmp_dir + "sn" + sn + "_" + "result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test) == 1)
                  {
                    BufferedReader ibr = null;
                    String eline = null;
                    boolean success = false;
                    try
                    {
                      ibr = new BufferedReader(new FileReader(new File(tmp_dir + "sn" + sn + "_" + "result.txt")));
                    }
                    catch (FileNotFoundException fnf)
                    {
                      error(test + ": Script results file not found locally");
                      return(false);
                    }
                    try
                    {
                      eline = ibr.readLine();
                    }
                    catch (IOException ioe) {};
                    if (eline != null)
                    {
                      // An empty first line is treated like a missing one and gives the
                      // unspecified-error message.
                      if (eline.length() == 0)
                      {
                        eline = null;
                      }
                      if (eline != null && eline.toUpperCase().startsWith("PASS"))
                      {
                        success = true;
                      }
                    }
                    if (success)
                    {
                      debugLog(sn, test, "Deleting remote result file " + fileName + "_" + "result.txt");
                      interactiveStatus(test, "Deleting remote result file");
                      if (deleteFile(ftp, s, fileName + "_" + "result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
                      {
                        debugLog(sn, test, "Deleting remote script file");
                        interactiveStatus(test, "Deleting remote script file");
                        if (!deleteFile(ftp, s, fileName + ".ini", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, sn, test))
                        {
                          error(test + ": Cannot delete remote script file");
                        }
                      }
                      else
                      {
                        error(test + ": Cannot delete remote result file");
                      }
                    }
                    else if (eline == null)
                    {
                      error(test + ": Unspecified script error");
                    }
                    else if (test.startsWith("Serial"))
                    {
                      warning(test + ": " + eline);
                    }
                    else
                    {
                      error(test + ": " + eline);
                    }
                  }
                  else
                  {
                    error(test + ": Cannot retrieve script results");
                  }
                }
                else
                {
                  error(test + ": Script did not complete within specified timeout");
                }
              }
              else
              {
                error(test + ": Cannot get the telnet prompt (c)");
              }
            }
            else
            {
              error(test + ": Cannot send the script file");
            }
          }
          else
          {
            error(test + ": The script does not exist locally");
          }
        }
        else
        {
          error(test + ": Cannot delete remote script file");
        }
      }
      else
      {
        error(test + ": Cannot delete remote result file");
      }
      // Returns the run flag, so any error on the way makes this false and ends the caller's
      // sequence.
      return(_tu._testInProgress);
    }
    
    /**
     * Drains pending output, then sends CR and waits up to 20 s of silence for '#', up to 20
     * times. When no prompt comes it records the error, which ends the run, and returns false.
     */
    protected boolean getPrompt(String test, String sn, SimpleSocket s)
    {
      waitIdle(s, 1000);
      debugLog(sn, test, "Getting the remote prompt");
      interactiveStatus(test, "Getting the remote prompt");
      boolean gotPrompt = false;
      for (int i = 0; i < 20; i++)
      {
        sendTelnetByte(s, 0x0d);
        if (wait(s, 0x23, 20000))
        {
          gotPrompt = true;
          break;
        }
      }
      if (!gotPrompt)
      {
        error(test + ": Cannot get the telnet prompt (d)");
        return(false);
      }
      waitIdle(s, 1000);
      return(true);
    }
    
    /**
     * Sends statserial -d for the port and keeps the last non-empty line received before 2 seconds
     * of silence. It parses that line as a number and compares only its RI bit with the expected
     * state; for example 128 matches state 1. No output returns false.
     */
    protected boolean checkRIState(String test, String sn, String port, int state, SimpleSocket s)
    {
      debugLog(sn, test, "Reading RI In (s/b " + state + ")");
      interactiveStatus(test, "Reading RI In (s/b " + state + ")");
      sendTelnetBuf(s, "statserial -d " + port + "\r");
      int leap = 100;
      StringBuffer in = new StringBuffer();
      String report = "";
      while (leap > 0)
      {
        if (dataAvailable(s))
        {
          int b = getTelnetByte(s);
          switch(b)
          {
            case 0x0d:
            case 0x0a:
              if (in.length() > 0)
              {
                report = in.toString();
              }
              in.setLength(0);
              break;
            default:
              in.append((char) b);
              break;
          }
          leap = 100;
        }
        else
        {
          Misc.sleep(20);
          leap--;
        }
      }
      if (report.length() > 0)
      {
        int m = Misc.atoi(report);
        int sm = 0;
        if (state == 1)
        {
          sm = RI_MASK;
        }
        if ((m & RI_MASK) != sm)
        {
          return(false);
        }
        return(true);
      }
      else
      {
        return(false);
      }
    }
    
    /**
     * Same as checkRIState but compares the DCD bit; for example 64 matches state 1 and 0 matches
     * state 0.
     */
    protected boolean checkDCDState(String test, String sn, String port, int state, SimpleSocket s)
    {
      debugLog(sn, test, "Reading DCD In (s/b " + state + ")");
      interactiveStatus(test, "Reading DCD In (s/b " + state + ")");
      sendTelnetBuf(s, "statserial -d " + port + "\r");
      int leap = 100;
      StringBuffer in = new StringBuffer();
      String report = "";
      while (leap > 0)
      {
        if (dataAvailable(s))
        {
          int b = getTelnetByte(s);
          switch(b)
          {
            case 0x0d:
            case 0x0a:
              if (in.length() > 0)
              {
                report = in.toString();
              }
              in.setLength(0);
              break;
            default:
              in.append((char) b);
              break;
          }
          leap = 100;
        }
        else
        {
          Misc.sleep(20);
          leap--;
        }
      }
      if (report.length() > 0)
      {
        int m = Misc.atoi(report);
        int sm = 0;
        if (state == 1)
        {
          sm = DCD_MASK;
        }
        if ((m & DCD_MASK) != sm)
        {
          return(false);
        }
        return(true);
      }
      else
      {
        return(false);
      }
    }
    
    /**
     * Reads /proc/kmissp and takes the text after "Flags=". It passes when bit 0 is set, for
     * example Flags=3. It adds a warning if the bit is clear or no Flags line came back.
     */
    protected boolean checkGPINIs1(String test, String sn, SimpleSocket s)
    {
      debugLog(sn, test, "Reading GP In (s/b 1)");
      interactiveStatus(test, "Reading GP In (s/b 1)");
      sendTelnetBuf(s, "cat /proc/kmissp\r");
      int leap = 100;
      StringBuffer in = new StringBuffer();
      String report = "";
      while (leap > 0)
      {
        if (dataAvailable(s))
        {
          int b = getTelnetByte(s);
          switch(b)
          {
            case 0x0d:
            case 0x0a:
              if (in.length() > 0)
              {
                if (in.toString().startsWith("Flags="))
                {
                  report = report + in.substring(6);
                }
              }
              in.setLength(0);
              break;
            default:
              in.append((char) b);
              break;
          }
          leap = 100;
        }
        else
        {
          Misc.sleep(20);
          leap--;
        }
      }
      if (report.length() > 0)
      {
        int m = Misc.atoi(report);
        int sm = 0;
        if ((m & GP_IN_MASK) == sm)
        {
          warning(test + ": GP is not looping back (1)");
          return(false);
        }
        return(true);
      }
      else
      {
        warning(test + ": Cannot get GP In status");
        return(false);
      }
    }
    
    /**
     * Mirror of checkGPINIs1: it passes only when bit 0 of the Flags value is clear, for example
     * Flags=2.
     */
    protected boolean checkGPINIs0(String test, String sn, SimpleSocket s)
    {
      debugLog(sn, test, "Reading GP In (s/b 0)");
      interactiveStatus(test, "Reading GP In (s/b 0)");
      sendTelnetBuf(s, "cat /proc/kmissp\r");
      int leap = 100;
      StringBuffer in = new StringBuffer();
      String report = "";
      while (leap > 0)
      {
        if (dataAvailable(s))
        {
          int b = getTelnetByte(s);
          switch(b)
          {
            case 0x0d:
            case 0x0a:
              if (in.length() > 0)
              {
                if (in.toString().startsWith("Flags="))
                {
                  report = report + in.substring(6);
                }
              }
              in.setLength(0);
              break;
            default:
              in.append((char) b);
              break;
          }
          leap = 100;
        }
        else
        {
          Misc.sleep(20);
          leap--;
        }
      }
      if (report.length() > 0)
      {
        int m = Misc.atoi(report);
        int sm = 0;
        if ((m & GP_IN_MASK) != sm)
        {
          warning(test + ": GP is not looping back (0)");
          return(false);
        }
        return(true);
      }
      else
      {
        warning(test + ": Cannot get GP In status");
        return(false);
      }
    }

    /**
     * Opens one telnet session to the first address and logs in as root. It then runs each enabled
     * test in a fixed order, each guarded by the run flag, and finally disconnects and clears the
     * flag. Connection and login failures record an error and return early.
     */
    public void run()
    {
      if (_detailed)
      {
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
      _tu._currentTest.setText("Login");
      debugLog(_tu._eth1, _tu._eth1, "Telnet login");
      interactiveStatus(_tu._eth1, "Telnet login");
      SimpleSocket ss = new SimpleSocket(_tu._eth1, SlateTestFrame.TELNETPORT);
      try
      {
        ss.connect();
      }
      catch(Exception e)
      {
        error(_tu._eth1 + ": Telnet connection cannot be made");
        return;
      }
      debugLog(_tu._eth1, _tu._eth1, "Negotiating telnet");
      interactiveStatus(_tu._eth1, "Negotiating telnet");
      // Waits up to 20 seconds for the server to send its first bytes.
      waitSomething(ss, 20);
      if (ss.isConnected())
      {
        // Answers each telnet IAC DO with IAC WONT for the same option, and skips one option byte
        // after any other IAC command. The first byte that is not IAC ends negotiation and is
        // consumed.
        while(true)
        {
          waitSomething(ss, 20);
          int c = getTelnetByte(ss);
          if (c == 0xff)
          {
            waitSomething(ss, 20);
            c = getTelnetByte(ss);
            if (c == 0xfd)
            {
              waitSomething(ss, 20);
              int b = getTelnetByte(ss);
              sendTelnetByte(ss, 0xff);
              sendTelnetByte(ss, 0xfc);
              sendTelnetByte(ss, b);
              continue;
            }
            else
            {
              getTelnetByte(ss);
              continue;
            }
          }
          else
          {
            break;
          }
        }
      }
      if (ss.isConnected())
      {
        // Waits up to 30 seconds of silence for ':', the end of the login prompt.
        boolean state = wait(ss, 0x3a, 30000);
        if (state)
        {
          waitIdle(ss, 1000);
        }
        else
        {
          error(_tu._eth1 + ": Cannot get telnet login (2)");
          ss.disconnect();
          return;
        }
        sendTelnetBuf(ss, "root");
        sendTelnetByte(ss, 0x0d);
      }
      if (ss.isConnected())
      {
        // Waits for the ':' of the password prompt.
        boolean state = wait(ss, 0x3a, 20000);
        if (state)
        {
          waitIdle(ss, 1000);
        }
        else
        {
          error(_tu._eth1 + ": Cannot get telnet pwd request");
          ss.disconnect();
          return;
        }
        // The password is written directly so that it is not logged
        try
        {
          // No CR is sent after the password here; the first CR sent by the prompt loop below ends
          // that line.
          ss.getOutputStream().write(SlateTestSetupDlg.getRootPassword().getBytes());
        }
        catch(IOException ioe) {}
      }
      if (ss.isConnected())
      {
        boolean gotPrompt = false;
        for (int i = 0; i < 20; i++)
        {
          sendTelnetByte(ss, 0x0d);
          if (wait(ss, 0x23, 20000))
          {
            gotPrompt = true;
            break;
          }
        }
        if (!gotPrompt)
        {
          error(_tu._eth1 + ": Cannot get the telnet prompt (e)");
          ss.disconnect();
          return;
        }
        waitIdle(ss, 1000);
      }
      // Tests run in this order. Each one after the first runs only if no error has cleared the
      // run flag.
      if (!_tu._eth1.equals("NONE"))
      {
        _tu._currentTest.setText("Eth0");
        ftpTest(_tu._eth1, "Eth0", _tu._sn, ss, "/tmp", null);
      }
      if (_tu._testInProgress && !_tu._eth2.equals("NONE"))
      {
        _tu._currentTest.setText("Eth1");
        ftpTest(_tu._eth2, "Eth1", _tu._sn, ss, "/tmp", null);
      }
      if (_tu._testInProgress && _tu._general.getSelectedIndex() != 0)
      {
        _tu._currentTest.setText("General");
        scriptTest(_tu._eth1, "General", _tu._sn, ss);
      }
      if (_tu._testInProgress && _tu._serial.getSelectedIndex() != 0)
      {
        // Serial ports are tested in list order; the loop stops once the flag is cleared or a
        // script test returns false.
        for (int i = 0; i < _tu._serialPorts.size(); i++)
        {
          String port = (String) _tu._serialPorts.get(i);
          _tu._currentTest.setText(port);
          try
          {
            // Builds serial<lowercased port>.ini, the script name scriptTest reads, from the
            // serial.ini template in the base directory, with ttySX replaced by the port.
            // scriptTest fetches <lowercased test name>_result.txt, so the port part of the
            // result name is lowercased to match. For example, port ttyS1 turns ttyS1_result into
            // ttys1_result.
            FileWriter fw = new FileWriter(_stf.getBaseDir() + File.separatorChar + "serial" + port.toLowerCase() + ".ini", false);
            // The template serial.ini must be in the base directory; if it is missing, opening it
            // throws and the loop reports an error.
            BufferedReader br = new BufferedReader(new FileReader(_stf.getBaseDir() + File.separatorChar + "serial.ini"));
            String line = null;
            while(true)
            {
              line = br.readLine();
              if (line == null)
              {
                break;
              }
              if (line.indexOf("ttySX") >= 0)
              {
                line = line.replaceAll("ttySX", port);
              }
              if (line.indexOf(port + "_result") >= 0)
              {
                line = line.replaceAll(port + "_result", (port + "_result").toLowerCase());
              }
              fw.write(line);
              fw.write(Misc.EOL);
            }
            br.close();
            fw.close();
          }
          catch(IOException ioe)
          {
            // After this error the flag is false, so the check below breaks out of the port loop.
            error("Serial: Couldn't create script: " + ioe.toString());
          }
          if (!_tu._testInProgress || !scriptTest(_tu._eth1, "Serial" + port, _tu._sn, ss))
          {
            break;
          }
        }
      }
      if (_tu._testInProgress && _tu._cf1.getSelectedIndex() != 0)
      {
        _tu._currentTest.setText("CF1");
        // Each storage test checks its own device in the mount table before the FTP round trip.
        ftpTest(_tu._eth1, "CF1", _tu._sn, ss, "/tmp", "/dev/hda1");
      }
      if (_tu._testInProgress && _tu._cf2.getSelectedIndex() != 0)
      {
        _tu._currentTest.setText("CF2");
        ftpTest(_tu._eth1, "CF2", _tu._sn, ss, "/tmp", "/dev/hdb1");
      }
      if (_tu._testInProgress && _tu._sd.getSelectedIndex() != 0)
      {
        _tu._currentTest.setText("SD");
        ftpTest(_tu._eth1, "SD", _tu._sn, ss, "/tmp", "/dev/mmca1");
      }
      if (_tu._testInProgress && _tu._gpio.getSelectedIndex() != 0)
      {
        _tu._currentTest.setText("GPIO");
        scriptTest(_tu._eth1, "GPIO", _tu._sn, ss);
      }
      // Clears the step text only on success, so a failed run still shows the failing step.
      if (_tu._testInProgress)
      {
        _tu._currentTest.setText("");
      }
      if (_tu._testInProgress && _detailed)
      {
        GUI.info("Test completed");
        _stf.statusMsg("Ready");
      }
      if (ss.isConnected())
      {
        ss.disconnect();
      }
      // Cleared here too, so the unit is marked idle even when a step returned early with the flag
      // still set.
      _tu._testInProgress = false;
      if (_detailed)
      {
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
    }
  }
  
  /**
   * Runs one named command on the console port and fetches <name>_result.txt by FTP, without
   * telnet service restarts. It makes up to three attempts.
   */
  class CommandWorker extends Thread
  {
    TestUnit _tu;
    
    boolean _detailed;
    
    long _timeout;
    
    String _maincommand;
    
    String _command;
    
    CommandWorker(TestUnit tu, boolean detailed, long cmdTimeout, String cmdName, String command)
    {
      _tu = tu;
      _detailed = detailed;
      _timeout = cmdTimeout;
      _maincommand = cmdName;
      // A newline ends the console command, unlike the CR used on the telnet session.
      _command = command + "\n";
    }
    
    public void interrupt()
    {
      super.interrupt();
    }

    public void error(String error)
    {
      _tu.setError(error);
      _tu._testInProgress = false;
      if (_detailed)
      {
        _stf.statusMsg("Ready");
        GUI.info(error);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
    }
    
    public void warning(String warning)
    {
      _tu.setWarning(warning);
      if (_detailed)
      {
        _stf.statusMsg("Ready");
        GUI.info(warning);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
    }

    public void interactiveStatus(String test, String detail)
    {
      if (_detailed)
      {
        _stf.statusMsg(test + ": " + detail);
      }
    }
    
    /**
     * Reads bytes until a 1 second pause. If nothing was read it returns false; if a '>' was seen
     * it returns true. Otherwise it sends the fixed reply line, waits a second and reads again.
     * Read errors reach run's catch block.
     */
    public boolean sendPassword(SimpleSocket ss) throws IOException
    {
      while(true)
      {
        boolean prompt = false;
        int count = 0;
        while(true)
        {
          if (ss.getInputStream().available() > 0)
          {
            int res = ss.getInputStream().read();
            count++;
            if (res == 0x3e)
            {
              prompt = true;
            }
            continue;
          }
          Misc.sleep(1000);
          if (ss.getInputStream().available() <= 0)
          {
            if (count == 0)
            {
              return(false);
            }
            if (prompt)
            {
              return(true);
            }
            String str = "CONSOLE_PASSWORD" + "\n";
            OutputStream os = ss.getOutputStream();
            os.write(str.getBytes());
            os.flush();
            Misc.sleep(1000);
            break;
          }
        }
      }
    }
    
    /**
     * With no telnet session to restart the service, it waits 4 seconds between up to 20 tries,
     * about 80 seconds in the worst case.
     */
    boolean deleteFile(FTPCom ftp, String src, String path, String login, String pw, int timeout, String sn, String cmd)
    {
      boolean res = false;
      synchronized(SlateTestFrame._sync)
      {
        for (int i = 0; i < 20; i++)
        {
          debugLog(sn, cmd, "deleteFile retry attempt " + i);
          res = ftp.deleteFile(src, path, login, pw, timeout);
          if (res)
          {
            break;
          }
          else
          {
            Misc.sleep(4000l);
          }
        }
        debugLog(sn, cmd, "deleteFile final result " + res);
        return(res);
      }
    }
    
    /**
     * Same retry pattern for downloads: up to 20 tries 4 seconds apart under the shared FTP lock;
     * only a result above 0 stops the retries.
     */
    int getAsciiFile(FTPCom ftp, String src, String dest, String path, String login, String pw, int timeout, String sn, String cmd)
    {
      int res = -1;
      synchronized(SlateTestFrame._sync)
      {
        for (int i = 0; i < 20; i++)
        {
          debugLog(sn, cmd, "getAsciiFile retry attempt " + i);
          res = ftp.getAsciiFile(src, dest, path, login, pw, timeout);
          if (res > 0)
          {
            break;
          }
          else
          {
            Misc.sleep(4000l);
          }
        }
        debugLog(sn, cmd, "getAsciiFile final result " + res);
        return(res);
      }
    }
    
    /**
     * timeoutMillis is an absolute deadline, not a span. It keeps only printable ASCII, ends at CR
     * or LF, and skips an LF that directly follows a CR. It returns null only when there is no
     * stream or it reaches end of stream; at the deadline it returns what it has, which may be
     * empty.
     */
    public String getLine(SimpleSocket ss, long timeoutMillis) throws IOException
    {
      StringBuffer inputLine = new StringBuffer();

      int c = 0;
      int old = 0;
      inputLine.setLength(0);
      InputStream is = ss.getInputStream();
      if (is != null)
      {
        while(System.currentTimeMillis() < timeoutMillis)
        {
          if (!ss.isConnected())
          {
            break;
          }
          if (c == '\r' || c == '\n')
          {
            break;
          }
          if (is.available() > 0)
          {
            c = is.read();
            if (c == -1)
            {
              return(null);
            }
            else if (c == '\n' && old == '\r')
            {
              // ignore 2nd character of a \r\n
              c = 0;
            }
            else if (c >= 32 && c <= 126)
            {
              inputLine.append((char)(c & 0xff));
            }
          }
          else
          {
            Misc.sleep(100l);
          }
        }
      }
      else
      {
        return(null);
      }

      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String time = sdf.format(new Date());
      System.out.println("console: " + time + " " + inputLine.toString());

      return(inputLine.toString());
    }
    
    /**
     * Same timestamped log format as TestWorker's but with the "dbg:" prefix.
     */
    public void debugLog(String sn, String test, String cmd)
    {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String time = sdf.format(new Date());
      System.out.println("dbg: " + time + ": " + sn + " " + test + " " + cmd);
    }

    /**
     * Tries up to three times. Each attempt logs in on the console, clears the old result, sends
     * the command, waits for its completion line, and fetches and checks the result. Only the last
     * attempt's error or warning is reported.
     */
    public void run()
    {
      if (_detailed)
      {
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
      String tmp_dir = System.getProperty("java.io.tmpdir");
      if (!tmp_dir.endsWith(File.separator))
      {
        tmp_dir = tmp_dir + File.separator;
      }
      boolean abort = false;
      String errorString = null;
      String warningString = null;
      // An error from an attempt jumps to the next one with continue. A passing attempt, or a
      // failure of a command that aborts, ends the loop. A failure of any other command is
      // retried.
      for (int attemptCount = 0; attemptCount < 3; attemptCount++)
      {
        errorString = null;
        warningString = null;
        abort = false;
        _tu._currentTest.setText("Login");
        debugLog(_tu._eth1, _tu._eth1, "Console login");
        interactiveStatus(_tu._eth1, "Console login");
        SimpleSocket ss = new SimpleSocket(_tu._eth1, SlateTestFrame.RHCONSOLEPORT);
        try
        {
          ss.connect();
          // Throws away the first byte the console sends, then waits 2 seconds before the password
          // exchange.
          ss.getInputStream().read();
          Misc.sleep(2000);
          if (!sendPassword(ss))
          {
            // Goes to the catch below, which records a console connection error and moves on to
            // the next attempt.
            throw new Exception ("Can't send password");
          }
          FTPCom ftp = new FTPCom(_tu._eth1);
          File ffd = new File(tmp_dir + "sn" + _tu._sn + "_" + "result.txt");
          ffd.delete();
          debugLog(_tu._sn, _maincommand, "Deleting remote result file " + _maincommand + "_" + "result.txt");
          interactiveStatus(_maincommand, "Deleting remote result file");
          if (!deleteFile(ftp, _maincommand + "_" + "result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, _tu._sn, _maincommand))
          {
            errorString = _maincommand + ": Cannot delete remote FTP file (1)";
            continue;
          }
          
          OutputStream os = ss.getOutputStream();
          os.write(_command.getBytes());
          os.flush();
          Misc.sleep(1000);
          _tu._currentTest.setText("Processing");
          debugLog(_tu._sn, _maincommand, "cmd start: " + _timeout);
          boolean resRecd = false;
          // The deadline is fixed once here and is also passed to getLine, so it bounds the whole
          // wait for the completion line.
          long timeout = System.currentTimeMillis() + _timeout;
          while(System.currentTimeMillis() < timeout)
          {
            String line = getLine(ss, timeout);
            if (line == null)
            {
              Misc.sleep(1000);
              continue;
            }
            // Only the line is lowercased, so a command name with capitals can never match. For
            // example "calcheck" matches "CALCHECK COMPLETE".
            if (line.toLowerCase().indexOf(_maincommand + " complete") >= 0 || 
                line.toLowerCase().indexOf(_maincommand + " error") >= 0)
            {
              debugLog(_tu._sn, _maincommand, "resp: " + line);
              resRecd = true;
              break;
            }
          }
          debugLog(_tu._sn, _maincommand, "cmd end");
          _tu._currentTest.setText("");
          if (!resRecd)
          {
            errorString = _tu._eth1 + ": " + _maincommand + " timed out";
            continue;
          }
          debugLog(_tu._sn, _maincommand, "Command completed");
          debugLog(_tu._sn, _maincommand, "Retrieving the command results");
          // Waits 2 seconds before fetching the result file.
          Misc.sleep(2000);
          interactiveStatus(_maincommand, "Retrieving the command results");
          if (getAsciiFile(ftp, _maincommand + "_" + "result.txt", tmp_dir + "sn" + _tu._sn + "_" + "result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2,
              _tu._sn, _maincommand) == 1)
          {
            BufferedReader ibr = null;
            String eline = null;
            boolean success = false;
            try
            {
              ibr = new BufferedReader(new FileReader(new File(tmp_dir + "sn" + _tu._sn + "_" + "result.txt")));
            }
            catch (FileNotFoundException fnf)
            {
              errorString = _maincommand + ": Command results file not found locally";
              continue;
            }
            try
            {
              eline = ibr.readLine();
              ibr.close();
            }
            catch (IOException ioe) {};
            if (eline != null)
            {
              if (eline.length() == 0)
              {
                eline = null;
              }
              if (eline != null && eline.toUpperCase().startsWith("PASS"))
              {
                success = true;
              }
            }
            if (success)
            {
              debugLog(_tu._sn, _maincommand, "Deleting remote result file " + _maincommand + "_" + "result.txt");
              interactiveStatus(_maincommand, "Deleting remote result file");
              if (!deleteFile(ftp, _maincommand + "_" + "result.txt", "/tmp", "root", SlateTestSetupDlg.getRootPassword(), 2, _tu._sn, _maincommand))
              {
                errorString = _maincommand + ": Cannot delete remote result file";
                continue;
              }
            }
            else
            {
              // A failing tool is reported as a warning for review, and its
              // result files are kept on the unit under a timestamped name.
              warningString = _maincommand + ": Needs review";
              // Picks the extra results file to keep for the failing command. rsverify, noisetest
              // and tempcheck also stop the retries; tempcheck has no extra file.
              String toolName = null;
              if (_maincommand.startsWith("rsverify"))
              {
                toolName = "rsverify";
                abort = true;
              }
              if (_maincommand.startsWith("vcoverify"))
              {
                toolName = "vcoverify";
              }
              else if (_maincommand.startsWith("calcheck"))
              {
                toolName = "calchk";
              }
              else if (_maincommand.startsWith("daccheck"))
              {
                toolName = "dacchk";
              }
              else if (_maincommand.startsWith("vcocheck"))
              {
                toolName = "vcochk";
              }
              else if (_maincommand.startsWith("noisetest"))
              {
                toolName = "noise";
                abort = true;
              }
              else if (_maincommand.startsWith("tempcheck"))
              {
                abort = true;
              }
              else if (_maincommand.startsWith("sohcheck"))
              {
                toolName = "sohchk";
              }
              String fileTime = new LocalCalendar(System.currentTimeMillis()).toFileName();
              // For example, with command calcheck and timestamp T this copies calcheck_result.txt
              // to T_calcheck_result.txt and calchk_results.txt to T_calchk_results.txt in /tmp.
              String cpCommand = "cp /tmp/" + _maincommand + "_result.txt /tmp/" + fileTime + "_" + _maincommand + "_result.txt";
              if (toolName != null)
              {
                cpCommand = cpCommand + "; cp /tmp/" + toolName + "_results.txt /tmp/" + fileTime + "_" + toolName + "_results.txt";
              }
              debugLog(_tu._sn, _maincommand, cpCommand);
              // Blocks this thread until the copy session ends; the boolean result is not used,
              // but a failed session records an error on the unit.
              _tu.runXSCommand(cpCommand);
            }
          }
          else
          {
            errorString = _maincommand + ": Cannot retrieve remote result file";
            continue;
          }
        }
        catch(Exception e)
        {
          errorString = _tu._eth1 + ": Console connection cannot be made";
          continue;
        }
        finally
        {
          // Runs after each attempt, including attempts left with continue or through the
          // exception handler, so every console socket is closed.
          ss.disconnect();
        }
        // No warning means the command passed, so no more attempts are needed.
        if (abort || warningString == null)
        {
          break;
        }
      }
      // Reports only the last attempt's outcome. Errors go through error(), which also clears the
      // run flag.
      if (errorString != null)
      {
        debugLog(_tu._sn, _maincommand, errorString);
        error(errorString);
      }
      if (warningString != null)
      {
        warning(warningString);
      }
      if (_tu._testInProgress)
      {
        _tu._currentTest.setText("");
      }
      if (_tu._testInProgress && _detailed)
      {
        GUI.info("Command completed");
        _stf.statusMsg("Ready");
      }
      _tu._testInProgress = false;
      if (_detailed)
      {
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
    }
  }
  
  /**
   * Runs one shell command over a new telnet session with the same login as TestWorker, then sends
   * exit. It sets _completed on every return path so that runXSCommand can stop polling.
   */
  class XSCommandWorker extends Thread
  {
    TestUnit _tu;
    
    String _command;
    
    boolean _detailed;
    
    /**
     * Volatile so the thread polling in runXSCommand sees the update made by this worker thread.
     */
    volatile boolean _completed;
    
    boolean _result;
    
    XSCommandWorker(TestUnit tu, String command)
    {
      _tu = tu;
      // A CR ends the command, as for other telnet input.
      _command = command + "\r";
      _completed = false;
      _result = false;
      // Always false here, so status and error dialogs are never shown; errors are still recorded
      // on the unit.
      _detailed = false;
    }
    
    public void interrupt()
    {
      super.interrupt();
    }

    public boolean completed()
    {
      return(_completed);
    }
    
    public boolean result()
    {
      return(_result);
    }
    
    public void debugLog(String sn, String test, String cmd)
    {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String time = sdf.format(new Date());
      System.out.println("dbg: " + time + ": " + sn + " " + test + " " + cmd);
    }
    
    public void interactiveStatus(String test, String detail)
    {
      if (_detailed)
      {
        _stf.statusMsg(test + ": " + detail);
      }
    }
    
    public void error(String error)
    {
      _tu.setError(error);
      _tu._testInProgress = false;
      if (_detailed)
      {
        _stf.statusMsg("Ready");
        GUI.info(error);
        _stf.updateGUIDisplay(_stf.jScrollPane1);
      }
    }
    
    boolean waitSomething(SimpleSocket ss, int timeout)
    {
      for (int i = 0; i < timeout * 10; i++)
      {
        if (dataAvailable(ss))
        {
          return(true);
        }
        Misc.sleep(100l);
      }
      return(false);
    }
    
    boolean dataAvailable(SimpleSocket ss)
    {
      try
      {
        if (ss.getInputStream().available() > 0)
        {
          return(true);
        }
        return(false);
      }
      catch(IOException ioe)
      {
        return(false);
      }
    }
    
    int getTelnetByte(SimpleSocket ss)
    {
      try
      {
        if (ss.getInputStream().available() > 0)
        {
          return(ss.getInputStream().read());
        }
        return(-1);
      }
      catch(IOException ioe)
      {
        return(-1);
      }
    }
    
    boolean sendTelnetByte(SimpleSocket ss, int b)
    {
      try
      {
        ss.getOutputStream().write(b);
        return(true);
      }
      catch(IOException ioe)
      {
        return(false);
      }
    }
    
    boolean wait(SimpleSocket ss, int c, int timeout)
    {
      int remaining = timeout;
      while(remaining > 0)
      {
        int r = getTelnetByte(ss);
        if (r >= 0)
        {
          if (r == c)
          {
            return(true);
          }
          remaining = timeout;
        }
        else
        {
          Misc.sleep(100l);
          remaining -= 100;
        }
      }
      return(false);
    }
    
    void waitIdle(SimpleSocket ss, int timeout)
    {
      int remaining = timeout;
      while(remaining > 0)
      {
        int r = getTelnetByte(ss);
        if (r >= 0)
        {
          remaining = timeout;
        }
        else
        {
          Misc.sleep(100l);
          remaining -= 100;
        }
      }
    }
    
    boolean sendTelnetBuf(SimpleSocket ss, String buf)
    {
      if (!buf.equals("\r"))
      {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = sdf.format(new Date());
        System.out.println("dbg: " + time + " STB2: " + buf);
      }
      try
      {
        ss.getOutputStream().write(buf.getBytes());
        return(true);
      }
      catch(IOException ioe)
      {
        return(false);
      }
    }

    public void run()
    {
      debugLog(_tu._eth1, _tu._eth1, "Telnet login");
      interactiveStatus(_tu._eth1, "Telnet login");
      SimpleSocket ss = new SimpleSocket(_tu._eth1, SlateTestFrame.TELNETPORT);
      try
      {
        ss.connect();
      }
      catch(Exception e)
      {
        error(_tu._eth1 + ": Telnet connection cannot be made");
        _completed = true;
        return;
      }
      debugLog(_tu._eth1, _tu._eth1, "Negotiating telnet");
      interactiveStatus(_tu._eth1, "Negotiating telnet");
      // Same telnet negotiation and root login sequence as TestWorker.run, but every exit path
      // sets _completed.
      waitSomething(ss, 20);
      if (ss.isConnected())
      {
        while(true)
        {
          waitSomething(ss, 20);
          int c = getTelnetByte(ss);
          if (c == 0xff)
          {
            waitSomething(ss, 20);
            c = getTelnetByte(ss);
            if (c == 0xfd)
            {
              waitSomething(ss, 20);
              int b = getTelnetByte(ss);
              sendTelnetByte(ss, 0xff);
              sendTelnetByte(ss, 0xfc);
              sendTelnetByte(ss, b);
              continue;
            }
            else
            {
              getTelnetByte(ss);
              continue;
            }
          }
          else
          {
            break;
          }
        }
      }
      if (ss.isConnected())
      {
        boolean state = wait(ss, 0x3a, 30000);
        if (state)
        {
          waitIdle(ss, 1000);
        }
        else
        {
          error(_tu._eth1 + ": Cannot get telnet login (2r)");
          ss.disconnect();
          _completed = true;
          return;
        }
        sendTelnetBuf(ss, "root");
        sendTelnetByte(ss, 0x0d);
      }
      if (ss.isConnected())
      {
        boolean state = wait(ss, 0x3a, 20000);
        if (state)
        {
          waitIdle(ss, 1000);
        }
        else
        {
          error(_tu._eth1 + ": Cannot get telnet pwd request");
          ss.disconnect();
          _completed = true;
          return;
        }
        // The password is written directly so that it is not logged
        try
        {
          ss.getOutputStream().write(SlateTestSetupDlg.getRootPassword().getBytes());
        }
        catch(IOException ioe) {}
      }
      if (ss.isConnected())
      {
        boolean gotPrompt = false;
        for (int i = 0; i < 20; i++)
        {
          sendTelnetByte(ss, 0x0d);
          if (wait(ss, 0x23, 20000))
          {
            gotPrompt = true;
            break;
          }
        }
        if (!gotPrompt)
        {
          error(_tu._eth1 + ": Cannot get the telnet prompt (er)");
          ss.disconnect();
          _completed = true;
          return;
        }
        waitIdle(ss, 1000);
      }
      // The command is sent after the prompt; the next loop's CRs and wait for '#' let it finish
      // before exit.
      sendTelnetBuf(ss, _command);
      if (ss.isConnected())
      {
        boolean gotPrompt = false;
        for (int i = 0; i < 20; i++)
        {
          sendTelnetByte(ss, 0x0d);
          if (wait(ss, 0x23, 20000))
          {
            gotPrompt = true;
            break;
          }
        }
        if (!gotPrompt)
        {
          error(_tu._eth1 + ": Cannot get the telnet prompt (erb)");
          ss.disconnect();
          _completed = true;
          return;
        }
        waitIdle(ss, 1000);
      }
      sendTelnetBuf(ss, "exit\r");
      // _result means the session reached the end still connected; the command's own exit status
      // is not read.
      if (ss.isConnected())
      {
        ss.disconnect();
        _result = true;
      }
      else
      {
        error(_tu._eth1 + ": Telnet connection lost");
      }
      _completed = true;
    }
  }
}
