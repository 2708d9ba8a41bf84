/*
 * Tracks a group of units in a shared static list and runs one shell command on a unit over
 * telnet. init must be called first, because each new unit appends itself to that list and bumps
 * the count. The static getters then read a unit's fields by its position in the list, and answer
 * a default when the index is past the end. runXSCommand starts an XSCommandWorker and blocks
 * until the worker marks itself completed. The worker logs in, waits for a prompt, sends the
 * command, waits for the prompt again and sends exit, reporting any failure through the unit's
 * error field.
 */
package kmi.utilities;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

class GDCTestUnit
{
  /**
   * Only init resets _count and _units; _count then rises by one for each unit constructed after
   * it.
   */
  static int _count;
  static Vector _units;
  static GroupDataCollectFrame _stf;
  SimpleSocket _sk;
  String _eth1;
  String _sn;
  String _gps;
  String _error;
  String _warning;
  long _ngp;
  long _lastNGPTime;
  JTextField _currentTest;
  long _failureTime;
  boolean _digitizerTests;
  int _testCounter;
  static final int GP_IN_MASK = 0x01;
  static final int DCD_MASK = 0x40;
  static final int RI_MASK = 0x80;
  
  public static void init(GroupDataCollectFrame stf)
  {
    _count = 0;
    _units = new Vector();
    _stf = stf;
  }
  
  GDCTestUnit()
  {
    // Registering here needs init to have run, since with _units still null this add throws
    // NullPointerException.
    _units.add(this);
    _sk = null;
    // Unset eth1 and serial number read as "NONE", and exists compares against the serial number,
    // so a lookup of "NONE" finds the first unit not yet given one.
    _eth1 = "NONE";
    _sn = "NONE";
    _ngp = 0;
    _lastNGPTime = 0;
    _gps = "N/A";
    _error = null;
    _warning = null;
    _currentTest = new JTextField();
    _currentTest.setText("");
    _failureTime = 0;
    _digitizerTests = false;
    _count++;
  }
  
  void setEth1(String s)
  {
    _eth1 = s;
    argumentErrorCheck();
  }
  
  void setSN(String s)
  {
    _sn = s;
    argumentErrorCheck();
  }
  
  void setGps(String s)
  {
    _gps = s;
    argumentErrorCheck();
  }
  
  void setNGP(long n)
  {
    _ngp = n;
  }
  
  void setLastNGPChange()
  {
    _lastNGPTime = System.currentTimeMillis();
  }
  
  void argumentErrorCheck()
  {
    if (_eth1.equals("NONE"))
      return;
    if (_sn.equals("NONE"))
      return;
    if (_error != null)
    {
      return;
    }
  }
  
  /**
   * A non-null error stamps _failureTime with the current time, and null clears both, so
   * getFailureTime reads 0 for a unit without an error.
   */
  void setError(String err)
  {
    _error = err;
    if (_error != null)
    {
      _failureTime = System.currentTimeMillis();
    }
    else
    {
      _failureTime = 0;
    }
  }
  
  /**
   * Warnings accumulate: "a" then "b" leaves "a" and "b" joined by CR LF, while passing null
   * discards all of them.
   */
  void setWarning(String err)
  {
    if (err != null)
    {
      if (_warning != null)
        err = _warning + "\r\n" + err;
    }
    _warning = err;
    if (_warning != null)
    {
    }
  }
  
  /**
   * Here and in the other index getters only the upper bound is checked, so a negative index
   * reaches Vector.get and throws; callers must pass 0 or more.
   */
  public static String getEth1(int index)
  {
    if (index >= _units.size()) return null;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._eth1;
  }
  
  public static String getSN(int index)
  {
    if (index >= _units.size()) return null;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._sn;
  }
  
  public static String getGps(int index)
  {
    if (index >= _units.size()) return "N/A"; 
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._gps;
  }
  
  public static long getNGP(int index)
  {
    if (index >= _units.size()) return 0; 
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._ngp;
  }
  
  public static long getLastNGPChange(int index)
  {
    if (index >= _units.size()) return 0; 
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._lastNGPTime;
  }
  
  
  static SimpleSocket getRHSocket(int index)
  {
    if (index >= _units.size()) return null;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._sk;
  }
  
  /**
   * Unlike the getters this also ignores negative indexes, so any index outside the list changes
   * no unit.
   */
  static void setRHSocket(int index, SimpleSocket sk)
  {
    if (index < 0) return;
    if (index >= _units.size()) return;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    tu._sk = sk;
  }
  
  /**
   * Linear scan by serial number in which the first match wins, so a duplicate serial hides later
   * units; null when none matches.
   */
  static GDCTestUnit exists(String memberName)
  {
    for (int i = 0; i < _units.size(); i++)
    {
      if (getSN(i).equals(memberName))
        return (GDCTestUnit) _units.get(i);
    }
    return null;
  }
  
  public static void abortTest(int index)
  {
    if (index >= _units.size()) return;
  }
  
  public static GDCTestUnit getUnit(int index)
  {
    if (index >= _units.size()) return null;
    return (GDCTestUnit) _units.get(index);
  }
  
  public static String getError(int index)
  {
    if (index >= _units.size()) return null;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._error;
  }
  
  public static String getWarning(int index)
  {
    if (index >= _units.size()) return null;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._warning;
  }
  
  public String getWarning()
  {
    return _warning;
  }
  
  public static JTextField currentTest(int index)
  {
    if (index >= _units.size()) return null;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._currentTest;
  }
  
  public static long getFailureTime(int index)
  {
    if (index >= _units.size()) return 0;
    GDCTestUnit tu = (GDCTestUnit) _units.get(index);
    return tu._failureTime;
  }
  
  static int count()
  {
    return _count;
  }
  
  /**
   * Blocks the calling thread, checking completed between Misc.sleep(1000) calls, so the caller
   * learns of a finished worker only at the next check. The result is true only when the worker
   * reached the end still connected.
   */
  boolean runXSCommand(String s)
  {
    XSCommandWorker w = new XSCommandWorker(this, this, s);
    w.start();
    while (!w.completed())
    {
      Misc.sleep(1000);
    }
    return w.result();
  }
  
  void runTest(boolean b, int t)
  {
  }
  
  // Worker thread to run a command on the unit over telnet
  
  static class XSCommandWorker extends Thread
  {
    GDCTestUnit _tu;
    String _command;
    boolean _interactive;
    /**
     * Volatile so the polling loop in runXSCommand sees the change. _result is written before
     * _completed is set, so the caller reads its final value.
     */
    volatile boolean _completed;
    boolean _result;
    
    XSCommandWorker(GDCTestUnit parent, GDCTestUnit tu, String command)
    {
      _tu = tu;
      // The trailing carriage return makes the stage 6 send a complete line.
      _command = command + "\r"; // add carriage return
      _completed = false;
      _result = false;
      _interactive = false;
    }
    
    public void interrupt()
    {
      super.interrupt();
    }
    
    public boolean completed()
    {
      return _completed;
    }
    
    public boolean result()
    {
      return _result;
    }
    
    public void interactiveStatus(String port, String status)
    {
      if (_interactive)
      {
        _stf.statusMsg(port + ": " + status);
      }
    }
    
    /**
     * setError also stamps the unit's failure time; the status text, dialog and display refresh
     * happen only in interactive mode.
     */
    public void error(String err)
    {
      _tu.setError(err);
      if (_interactive)
      {
        _stf.statusMsg("Ready");
        GUI.info(err);
        _stf.updateGUIDisplay(GroupDataCollectFrame.jScrollPane1, true);
      }
    }
    
    /**
     * Counts each Misc.sleep(100) as 100 ms and polls timeoutSec * 10 times, so 20 allows 200
     * polls, about 20 s. run does not check the flag; after a timeout the next read simply finds
     * nothing.
     */
    boolean waitSomething(SimpleSocket sk, int timeoutSec)
    {
      for (int i = 0; i < timeoutSec * 10; i++)
      {
        if (dataAvailable(sk))
        {
          return true;
        }
        Misc.sleep(100);
      }
      return false;
    }
    
    boolean dataAvailable(SimpleSocket sk)
    {
      try
      {
        if (sk.getInputStream().available() <= 0)
          return false;
        return true;
      }
      catch (IOException e)
      {
        return false;
      }
    }
    
    /**
     * Non-blocking read that gives -1 when nothing is buffered or on IOException, so a read never
     * stalls the worker.
     */
    int getTelnetByte(SimpleSocket sk)
    {
      try
      {
        if (sk.getInputStream().available() <= 0)
          return -1;
        return sk.getInputStream().read();
      }
      catch (IOException e)
      {
        return -1;
      }
    }
    
    boolean sendTelnetByte(SimpleSocket sk, int b)
    {
      try
      {
        sk.getOutputStream().write(b);
        return true;
      }
      catch (IOException e)
      {
        return false;
      }
    }
    
    /**
     * Reads and drops bytes until one equals c. The timeout counts only silence, because each byte
     * received resets ms to the full value. With 30000, a unit that keeps sending can hold this
     * well past 30 s, while 300 empty polls in a row return false.
     */
    boolean wait(SimpleSocket sk, int c, int timeoutmsec)
    {
      int ms = timeoutmsec;
      
      while (ms > 0)
      {
        int rcv = getTelnetByte(sk);
        if (rcv >= 0)
        {
          DateFormat df = new SimpleDateFormat("HH:mm:ss");
          df.setTimeZone(TimeZone.getTimeZone("GMT"));
          df.format(new Date());
          if (rcv == c)
          {
            return true;
          }
          ms = timeoutmsec;
        }
        else
        {
          Misc.sleep(100);
          ms -= 100;
        }
      }
      return false;
    }
    
    /**
     * Drains input until timeoutmsec passes with nothing arriving; 1000 needs ten empty polls in a
     * row. Everything read is discarded, so the next wait starts on fresh output.
     */
    void waitIdle(SimpleSocket sk, int timeoutmsec)
    {
      int ms = timeoutmsec;
      while (ms > 0)
      {
        int b = getTelnetByte(sk);
        if (b >= 0)
        {
          ms = timeoutmsec;
          continue;
        }
        Misc.sleep(100);
        ms -= 100;
      }
    }
    
    boolean sendTelnetBuf(SimpleSocket sk, String buf)
    {
      if (!buf.equals("\r"))
      {
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        df.format(new Date());
      }
      try
      {
        sk.getOutputStream().write(buf.getBytes());
        return true;
      }
      catch (IOException e)
      {
        return false;
      }
    }
    
    public void run()
    {
      interactiveStatus(_tu._eth1, "Telnet login");
      
      // A new connection is made for each command. Every exit below sets _completed before
      // returning, since runXSCommand keeps polling until it is set.
      SimpleSocket sk = new SimpleSocket(_tu._eth1, GroupDataCollectFrame.TELNETPORT);
      try
      {
        sk.connect();
      }
      catch (Exception e)
      {
        error(_tu._eth1 + ": Telnet connection cannot be made");
        _completed = true;
        return;
      }
      interactiveStatus(_tu._eth1, "Negotiating telnet");
      
      // Part 1, negotiate the telnet environment
      
      boolean b;
      int dt, opt;
      waitSomething(sk, 20);
      if (sk.isConnected())
      {
        // Each pass handles one telnet command. 255 (IAC) starts it, and after 253 (DO) the option
        // byte is answered with 255 252 (WONT) and the same option, refusing it. For any other
        // command the option byte is read and dropped. The first byte that is not 255, including
        // -1 when nothing arrived, ends the loop and is consumed.
        for (;;)
        {
          waitSomething(sk, 20);
          int c = getTelnetByte(sk);
          if (c == 255)
          {
            waitSomething(sk, 20);
            opt = getTelnetByte(sk);
            if (opt == 253)
            {
              waitSomething(sk, 20);
              dt = getTelnetByte(sk);
              sendTelnetByte(sk, 255);
              sendTelnetByte(sk, 252);
              sendTelnetByte(sk, dt);
            }
            else
            {
              getTelnetByte(sk);
            }
          }
          else
            break;
        }
      }
      
      // Part 2, get xstream login prompt
      
      if (sk.isConnected())
      {
        // Waits up to 30 s of silence for byte 58, lets the output settle, then sends the user
        // name and a carriage return.
        b = wait(sk, 58, 30000);
        if (!b)
        {
          error(_tu._eth1 + ": Cannot get telnet login (2r)");
          sk.disconnect();
          _completed = true;
          return;
        }
        waitIdle(sk, 1000);
        sendTelnetBuf(sk, "root");
        sendTelnetByte(sk, 0x0D);
      }
      
      // Part 4, get xstream pwd prompt
      
      if (sk.isConnected())
      {
        b = wait(sk, 58, 20000);
        if (!b)
        {
          error(_tu._eth1 + ": Cannot get telnet pwd request");
          sk.disconnect();
          _completed = true;
          return;
        }
        waitIdle(sk, 1000);
        // The password is sent without a line ending; the first carriage return in the next
        // stage's loop completes it.
        sendTelnetBuf(sk, GroupDataCollectSetupDlg.getRootPassword());
      }
      
      // Part 5, get xstream command prompt
      
      if (sk.isConnected())
      {
        // Makes up to 20 tries, each sending a carriage return and waiting up to 20 s of silence
        // for byte 35.
        for (b = false, dt = 0; dt < 20; dt++)
        {
          sendTelnetByte(sk, 0x0D);
          if (wait(sk, 35, 20000))
          {
            b = true;
            break;
          }
        }
        if (!b)
        {
          error(_tu._eth1 + ": Cannot get the telnet prompt (er)");
          sk.disconnect();
          _completed = true;
          return;
        }
        waitIdle(sk, 1000);
      }
      // Part 6, send the command and wait for the prompt again
      sendTelnetBuf(sk, _command);
      // The same wait after the command means exit is sent only once byte 35 is seen again.
      if (sk.isConnected())
      {
        for (b = false, dt = 0; dt < 20; dt++)
        {
          sendTelnetByte(sk, 0x0D);
          if (wait(sk, 35, 20000))
          {
            b = true;
            break;
          }
        }
        if (!b)
        {
          error(_tu._eth1 + ": Cannot get the telnet prompt (erb)");
          sk.disconnect();
          _completed = true;
          return;
        }
        waitIdle(sk, 1000);
      }
      sendTelnetBuf(sk, "exit\r");

      // Part 7, disconnect
      
      // The stages above are skipped once the connection is gone, so only a connection kept to
      // the end means the command was sent
      if (sk.isConnected())
      {
        sk.disconnect();
        _result = true;
      }
      else
      {
        error(_tu._eth1 + ": Telnet connection lost");
      }
      _completed = true;
      return;
    }
  }
}
