package kmi.altus;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

import kmi.tools.ByteUtil;

/**
 * An EVT event file: a header followed by the samples of every used channel.<p>
 *
 * The layout is this project's own. Every number is big-endian (as DataOutputStream writes it);
 * text fields are ASCII, padded with zero bytes.<p>
 *
 * General part, 184 bytes:<br>
 * "KEVT" (4), header version (short), instrument type (short), serial number (int),
 * A/D bits (short), sample rate in samples a second (short), max channels (short),
 * installed channels (short), used channels (short), channel bitmap (int, bit n set when
 * physical channel n+1 is recorded), scan count (int), start time in UTC milliseconds (long),
 * trigger time (int), pre-event (short), post-event (short), minimum run time (short),
 * latitude (float), longitude (float), elevation (short), boot version (short),
 * DSP version (short), application version (short), battery voltage (float),
 * trigger bitmap (int), stream flags (int), trigger votes (short), detrigger votes (short),
 * two GPS last-lock times in UTC milliseconds (long each), station ID (8), site ID (16),
 * comment (64).<p>
 *
 * Then one 104-byte part for each physical channel: 18 for header versions 120 and 150, 12 for
 * the others:<br>
 * channel ID (8), network code (4), location code (4), sensor type (short), sensor serial
 * number (int), sensor gain (short), sensor range code (short), full scale in volts (float),
 * full scale of the A/D in counts (int), sensitivity in V/g (float), calibration coil
 * sensitivity (float), natural frequency (float), damping (float), azimuth (short),
 * altitude (short), offsets north, east and up (short each), trigger type (short),
 * trigger filter type (short), threshold (int), detrigger threshold (int), STA length (short),
 * LTA length (short), STA/LTA trigger ratio (short), STA/LTA detrigger percent (short),
 * channel votes (short), physical mapping (short), mean in counts (int), largest sample (int)
 * and its scan (int), smallest sample (int) and its scan (int).<p>
 *
 * The samples follow the header, scan after scan; each scan holds one 3-byte signed count
 * (24 bits, full scale 8388608) for each used channel, in the order of the channel bitmap.
 * A sample in millivolts is its count times the channel's full scale in millivolts / 8388608.
 */
public class GenericEvent {
  static final int GENERAL_SIZE = 184;
  static final int CHANNEL_SIZE = 104;
  static final int MAX_CHANNELS = 18;
  static final double FULL_SCALE_COUNTS = 8388608.0;
  static final int MAX_COUNT = 8388607;
  static final int MIN_COUNT = -8388608;
  private static final String MAGIC = "KEVT";

  // General part
  int _headerVersion = 0;
  int _instrumentType = 0;
  int _serialNumber = 0;
  int _a2dBits = 24;
  int _sampleRate = 0;
  int _maxChannels = 0;
  int _installedChan = 0;
  int _usedChannels = 0;
  int _channelBitmap = 0;
  int _scanCount = 0;
  long _startTime = 0;
  int _triggerTime = 0;
  int _preEvent = 0;
  int _postEvent = 0;
  int _minRunTime = 0;
  float _latitude = 0;
  float _longitude = 0;
  int _elevation = 0;
  int _bootVersion = 0;
  int _dspVersion = 0;
  int _appVersion = 0;
  float _batteryVoltage = 0;
  int _triggerBitmap = 0;
  int _streamFlags = 0;
  int _triggerVotes = 0;
  int _detriggerVotes = 0;
  long[] _gpsLastLock = new long[2];
  String _stationID = "";
  String _siteID = "";
  String _comment = "";

  // Channel parts, by 0-based physical channel
  String[] _channelID = new String[MAX_CHANNELS];
  String[] _networkCode = new String[MAX_CHANNELS];
  String[] _locationCode = new String[MAX_CHANNELS];
  int[] _sensorType = new int[MAX_CHANNELS];
  int[] _sensorSN = new int[MAX_CHANNELS];
  int[] _sensorGain = new int[MAX_CHANNELS];
  int[] _sensorRangeCode = new int[MAX_CHANNELS];
  float[] _fullScale = new float[MAX_CHANNELS];
  int[] _fullScaleADC = new int[MAX_CHANNELS];
  float[] _sensitivity = new float[MAX_CHANNELS];
  float[] _calCoilSensitivity = new float[MAX_CHANNELS];
  float[] _naturalFrequency = new float[MAX_CHANNELS];
  float[] _damping = new float[MAX_CHANNELS];
  int[] _azimuth = new int[MAX_CHANNELS];
  int[] _altitude = new int[MAX_CHANNELS];
  int[] _offsetN = new int[MAX_CHANNELS];
  int[] _offsetE = new int[MAX_CHANNELS];
  int[] _offsetUp = new int[MAX_CHANNELS];
  int[] _triggerType = new int[MAX_CHANNELS];
  int[] _triggerFilterType = new int[MAX_CHANNELS];
  int[] _threshold = new int[MAX_CHANNELS];
  int[] _detriggerThreshold = new int[MAX_CHANNELS];
  int[] _staLength = new int[MAX_CHANNELS];
  int[] _ltaLength = new int[MAX_CHANNELS];
  int[] _staltaTriggerRatio = new int[MAX_CHANNELS];
  int[] _staltaDetriggerPercent = new int[MAX_CHANNELS];
  int[] _channelVotes = new int[MAX_CHANNELS];
  int[] _physicalMapping = new int[MAX_CHANNELS];
  int[] _mean = new int[MAX_CHANNELS];
  int[] _maxPeak = new int[MAX_CHANNELS];
  int[] _maxPeakScan = new int[MAX_CHANNELS];
  int[] _minPeak = new int[MAX_CHANNELS];
  int[] _minPeakScan = new int[MAX_CHANNELS];

  /** 1-based physical channel of each used channel, by position */
  int[] _channelIndex = new int[MAX_CHANNELS];
  /** Samples in counts, [position][scan]; null until read or allocated */
  int[][] _data = null;

  public GenericEvent() {
    for (int i = 0; i < MAX_CHANNELS; i++) {
      _channelID[i] = "";
      _networkCode[i] = "";
      _locationCode[i] = "";
      _fullScale[i] = 2.5f;
      _fullScaleADC[i] = (int)FULL_SCALE_COUNTS;
      _channelIndex[i] = i + 1;
    }
  }

  /**
   * Header versions 120 and 150 hold 18 channels, the others 12.
   */
  static int channelsOfVersion(int version) {
    return (version == 120 || version == 150) ? MAX_CHANNELS : 12;
  }

  public int getHeaderSize() {
    return GENERAL_SIZE + channelsOfVersion(_headerVersion) * CHANNEL_SIZE;
  }

  /**
   * Reads the header of an EVT file. Returns false when the file is not an EVT file.
   */
  public boolean loadFromFile(String path) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
    try {
      byte[] general = new byte[GENERAL_SIZE];
      in.readFully(general);
      if (!new String(general, 0, 4, "US-ASCII").equals(MAGIC)) {
        return false;
      }
      int version = ByteUtil.toInt2(general, 4);
      byte[] header = new byte[GENERAL_SIZE + channelsOfVersion(version) * CHANNEL_SIZE];
      System.arraycopy(general, 0, header, 0, GENERAL_SIZE);
      in.readFully(header, GENERAL_SIZE, header.length - GENERAL_SIZE);
      return loadHeader(header);
    }
    catch (EOFException e) {
      return false;
    }
    finally {
      in.close();
    }
  }

  /**
   * Reads the samples that follow the header loaded by loadFromFile. On failure the reason is
   * put into failReason and false is returned.
   */
  public boolean readTimeSeriesFromFile(String path, StringBuffer failReason) {
    int[][] data = new int[_usedChannels][_scanCount];
    int scan = 0;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
      try {
        in.skipBytes(getHeaderSize());
        byte[] buf = new byte[3 * _usedChannels];
        for (scan = 0; scan < _scanCount; scan++) {
          in.readFully(buf);
          for (int ch = 0; ch < _usedChannels; ch++) {
            data[ch][scan] = (buf[3 * ch] << 16) | ((buf[3 * ch + 1] & 0xff) << 8) | (buf[3 * ch + 2] & 0xff);
          }
        }
      }
      finally {
        in.close();
      }
    }
    catch (EOFException e) {
      failReason.append("File is short: " + scan + " of " + _scanCount + " scans");
      return false;
    }
    catch (IOException e) {
      failReason.append(e.toString());
      return false;
    }
    _data = data;
    return true;
  }

  /**
   * Frees the samples.
   */
  public void cleanupBeforeExit() {
    _data = null;
  }

  /**
   * Sets the header from raw header bytes. Returns false when they are not an EVT header.
   */
  public boolean loadHeader(byte[] header) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
      if (!readText(in, 4).equals(MAGIC)) {
        return false;
      }
      _headerVersion = in.readShort();
      if (header.length < getHeaderSize()) {
        return false;
      }
      _instrumentType = in.readShort();
      _serialNumber = in.readInt();
      _a2dBits = in.readShort();
      _sampleRate = in.readShort();
      _maxChannels = in.readShort();
      _installedChan = in.readShort();
      _usedChannels = in.readShort();
      _channelBitmap = in.readInt();
      _scanCount = in.readInt();
      _startTime = in.readLong();
      _triggerTime = in.readInt();
      _preEvent = in.readShort();
      _postEvent = in.readShort();
      _minRunTime = in.readShort();
      _latitude = in.readFloat();
      _longitude = in.readFloat();
      _elevation = in.readShort();
      _bootVersion = in.readShort();
      _dspVersion = in.readShort();
      _appVersion = in.readShort();
      _batteryVoltage = in.readFloat();
      _triggerBitmap = in.readInt();
      _streamFlags = in.readInt();
      _triggerVotes = in.readShort();
      _detriggerVotes = in.readShort();
      _gpsLastLock[0] = in.readLong();
      _gpsLastLock[1] = in.readLong();
      _stationID = readText(in, 8);
      _siteID = readText(in, 16);
      _comment = readText(in, 64);
      int nch = channelsOfVersion(_headerVersion);
      for (int i = 0; i < nch; i++) {
        _channelID[i] = readText(in, 8);
        _networkCode[i] = readText(in, 4);
        _locationCode[i] = readText(in, 4);
        _sensorType[i] = in.readShort();
        _sensorSN[i] = in.readInt();
        _sensorGain[i] = in.readShort();
        _sensorRangeCode[i] = in.readShort();
        _fullScale[i] = in.readFloat();
        _fullScaleADC[i] = in.readInt();
        _sensitivity[i] = in.readFloat();
        _calCoilSensitivity[i] = in.readFloat();
        _naturalFrequency[i] = in.readFloat();
        _damping[i] = in.readFloat();
        _azimuth[i] = in.readShort();
        _altitude[i] = in.readShort();
        _offsetN[i] = in.readShort();
        _offsetE[i] = in.readShort();
        _offsetUp[i] = in.readShort();
        _triggerType[i] = in.readShort();
        _triggerFilterType[i] = in.readShort();
        _threshold[i] = in.readInt();
        _detriggerThreshold[i] = in.readInt();
        _staLength[i] = in.readShort();
        _ltaLength[i] = in.readShort();
        _staltaTriggerRatio[i] = in.readShort();
        _staltaDetriggerPercent[i] = in.readShort();
        _channelVotes[i] = in.readShort();
        _physicalMapping[i] = in.readShort();
        _mean[i] = in.readInt();
        _maxPeak[i] = in.readInt();
        _maxPeakScan[i] = in.readInt();
        _minPeak[i] = in.readInt();
        _minPeakScan[i] = in.readInt();
      }
    }
    catch (IOException e) {
      return false;
    }
    setHeaderChannelBitmap(_channelBitmap);
    return true;
  }

  /**
   * Sets the channel bitmap; the used channels take its physical channels in order.
   */
  public void setHeaderChannelBitmap(int bitmap) {
    _channelBitmap = bitmap;
    int pos = 0;
    for (int i = 0; i < MAX_CHANNELS && pos < _usedChannels; i++) {
      if ((bitmap & (1 << i)) != 0) {
        _channelIndex[pos++] = i + 1;
      }
    }
    for (; pos < MAX_CHANNELS; pos++) {
      _channelIndex[pos] = pos + 1;
    }
  }

  /**
   * Copies the raw header, getHeaderSize() bytes, into header.
   */
  public void storeHeader(byte[] header) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(getHeaderSize());
    try {
      writeHeader(new DataOutputStream(bytes));
    }
    catch (IOException e) {
      // not thrown by a byte array
    }
    System.arraycopy(bytes.toByteArray(), 0, header, 0, Math.min(header.length, bytes.size()));
  }

  public void writeHeader(DataOutputStream out) throws IOException {
    writeText(out, MAGIC, 4);
    out.writeShort(_headerVersion);
    out.writeShort(_instrumentType);
    out.writeInt(_serialNumber);
    out.writeShort(_a2dBits);
    out.writeShort(_sampleRate);
    out.writeShort(_maxChannels);
    out.writeShort(_installedChan);
    out.writeShort(_usedChannels);
    out.writeInt(_channelBitmap);
    out.writeInt(_scanCount);
    out.writeLong(_startTime);
    out.writeInt(_triggerTime);
    out.writeShort(_preEvent);
    out.writeShort(_postEvent);
    out.writeShort(_minRunTime);
    out.writeFloat(_latitude);
    out.writeFloat(_longitude);
    out.writeShort(_elevation);
    out.writeShort(_bootVersion);
    out.writeShort(_dspVersion);
    out.writeShort(_appVersion);
    out.writeFloat(_batteryVoltage);
    out.writeInt(_triggerBitmap);
    out.writeInt(_streamFlags);
    out.writeShort(_triggerVotes);
    out.writeShort(_detriggerVotes);
    out.writeLong(_gpsLastLock[0]);
    out.writeLong(_gpsLastLock[1]);
    writeText(out, _stationID, 8);
    writeText(out, _siteID, 16);
    writeText(out, _comment, 64);
    int nch = channelsOfVersion(_headerVersion);
    for (int i = 0; i < nch; i++) {
      writeText(out, _channelID[i], 8);
      writeText(out, _networkCode[i], 4);
      writeText(out, _locationCode[i], 4);
      out.writeShort(_sensorType[i]);
      out.writeInt(_sensorSN[i]);
      out.writeShort(_sensorGain[i]);
      out.writeShort(_sensorRangeCode[i]);
      out.writeFloat(_fullScale[i]);
      out.writeInt(_fullScaleADC[i]);
      out.writeFloat(_sensitivity[i]);
      out.writeFloat(_calCoilSensitivity[i]);
      out.writeFloat(_naturalFrequency[i]);
      out.writeFloat(_damping[i]);
      out.writeShort(_azimuth[i]);
      out.writeShort(_altitude[i]);
      out.writeShort(_offsetN[i]);
      out.writeShort(_offsetE[i]);
      out.writeShort(_offsetUp[i]);
      out.writeShort(_triggerType[i]);
      out.writeShort(_triggerFilterType[i]);
      out.writeInt(_threshold[i]);
      out.writeInt(_detriggerThreshold[i]);
      out.writeShort(_staLength[i]);
      out.writeShort(_ltaLength[i]);
      out.writeShort(_staltaTriggerRatio[i]);
      out.writeShort(_staltaDetriggerPercent[i]);
      out.writeShort(_channelVotes[i]);
      out.writeShort(_physicalMapping[i]);
      out.writeInt(_mean[i]);
      out.writeInt(_maxPeak[i]);
      out.writeInt(_maxPeakScan[i]);
      out.writeInt(_minPeak[i]);
      out.writeInt(_minPeakScan[i]);
    }
  }

  /**
   * Writes the samples of getScanCount() scans, after the header when withHeader is true.
   * Samples not held are written as 0.
   */
  public void writeData(DataOutputStream out, boolean withHeader) throws IOException {
    if (withHeader) {
      writeHeader(out);
    }
    byte[] buf = new byte[3 * _usedChannels];
    for (int scan = 0; scan < _scanCount; scan++) {
      for (int ch = 0; ch < _usedChannels; ch++) {
        int v = 0;
        if (_data != null && ch < _data.length && scan < _data[ch].length) {
          v = _data[ch][scan];
        }
        buf[3 * ch] = (byte)(v >> 16);
        buf[3 * ch + 1] = (byte)(v >> 8);
        buf[3 * ch + 2] = (byte)v;
      }
      out.write(buf);
    }
  }

  /**
   * Allocates room for the samples of scans scans on every used channel.
   */
  public void initialMemoryAlloc(int scans) {
    _data = new int[_usedChannels][scans];
  }

  /**
   * The used channels take the physical channels 1, 2, 3, ... in order.
   */
  public void initialChannelIndexes() {
    for (int i = 0; i < MAX_CHANNELS; i++) {
      _channelIndex[i] = i + 1;
    }
  }

  /**
   * Sets the scan count; with cut true the samples held are cut to that many scans.
   */
  public void setNewScanCount(int scans, boolean cut) {
    if (cut && _data != null) {
      for (int ch = 0; ch < _data.length; ch++) {
        if (_data[ch].length > scans) {
          int[] d = new int[scans];
          System.arraycopy(_data[ch], 0, d, 0, scans);
          _data[ch] = d;
        }
      }
    }
    _scanCount = scans;
  }

  /**
   * Drops the scans before scan and moves the start time on by their length.
   */
  public void deleteBeforeScan(int scan) {
    if (scan > _scanCount) {
      scan = _scanCount;
    }
    if (_data != null) {
      for (int ch = 0; ch < _data.length; ch++) {
        int n = Math.max(_data[ch].length - scan, 0);
        int[] d = new int[n];
        System.arraycopy(_data[ch], _data[ch].length - n, d, 0, n);
        _data[ch] = d;
      }
    }
    _scanCount -= scan;
    if (_sampleRate > 0) {
      _startTime += Math.round(scan * 1000.0 / _sampleRate);
    }
  }

  /**
   * The mean in counts of the channel at position ch is kept in its channel header.
   */
  public void updateEvtChannelData(int ch) {
    int phys = channelIndex(ch) - 1;
    long sum = 0;
    int n = Math.min(_scanCount, _data[ch].length);
    for (int scan = 0; scan < n; scan++) {
      sum += _data[ch][scan];
    }
    _mean[phys] = (n > 0) ? (int)(sum / n) : 0;
  }

  /**
   * Keeps the largest and smallest sample of each used channel, with their scans, in the
   * channel headers.
   */
  public void calculatePeaks() {
    if (_data == null) {
      return;
    }
    for (int ch = 0; ch < _usedChannels && ch < _data.length; ch++) {
      int phys = channelIndex(ch) - 1;
      int n = Math.min(_scanCount, _data[ch].length);
      _maxPeak[phys] = MIN_COUNT;
      _minPeak[phys] = MAX_COUNT;
      _maxPeakScan[phys] = 0;
      _minPeakScan[phys] = 0;
      for (int scan = 0; scan < n; scan++) {
        int v = _data[ch][scan];
        if (v > _maxPeak[phys]) {
          _maxPeak[phys] = v;
          _maxPeakScan[phys] = scan;
        }
        if (v < _minPeak[phys]) {
          _minPeak[phys] = v;
          _minPeakScan[phys] = scan;
        }
      }
      if (n == 0) {
        _maxPeak[phys] = 0;
        _minPeak[phys] = 0;
      }
    }
  }

  /**
   * Sample scan of the used channel at position ch, in millivolts.
   */
  public float getEvtData(int ch, int scan) {
    return (float)(_data[ch][scan] * (_fullScale[channelIndex(ch) - 1] * 1000.0) / FULL_SCALE_COUNTS);
  }

  /**
   * Sets sample scan of the used channel at position ch from millivolts; values past the full
   * scale are clipped to the 24-bit range.
   */
  public void setEvtData(int ch, int scan, double mV) {
    long counts = Math.round(mV * FULL_SCALE_COUNTS / (_fullScale[channelIndex(ch) - 1] * 1000.0));
    _data[ch][scan] = (int)Math.max(MIN_COUNT, Math.min(MAX_COUNT, counts));
  }

  /**
   * 1-based physical channel of the used channel at position.
   */
  public int channelIndex(int position) {
    return _channelIndex[position];
  }

  public void clearChannelVotes() {
    for (int i = 0; i < MAX_CHANNELS; i++) {
      _channelVotes[i] = 0;
    }
  }

  /**
   * The unit family: the tens of the instrument type (0 K2, 1 Etna, 2 MW, 3 Makalu, 4 Rock).
   */
  public int getUnitType() {
    return _instrumentType / 10;
  }

  public static String intToSensorType(int type) {
    if (type == 0) {
      return "None";
    }
    if (type == 10) {
      return "Accelerometer";
    }
    if ((type >= 11 && type <= 16) || type == 20) {
      return "FBA";
    }
    if (type == 32) {
      return "EpiSensor";
    }
    return "Sensor " + type;
  }

  /**
   * Range code 1 is 4 g, and each further code halves it (2 is 2 g).
   */
  public static String intToRangeCodeString(int code) {
    if (code < 1 || code > 8) {
      return "Unknown";
    }
    return (4.0 / (1 << (code - 1))) + " g";
  }

  /**
   * A gain of g gives a range of 2/g g.
   */
  public static String intToGainCodeString(int gain) {
    if (gain < 1) {
      return "Unknown";
    }
    return "x" + gain + " (" + (2.0 / gain) + " g)";
  }

  private static String readText(DataInputStream in, int length) throws IOException {
    byte[] b = new byte[length];
    in.readFully(b);
    int n = 0;
    while (n < length && b[n] != 0) {
      n++;
    }
    return new String(b, 0, n, "US-ASCII");
  }

  private static void writeText(DataOutputStream out, String s, int length) throws IOException {
    byte[] b = new byte[length];
    byte[] t = (s == null ? "" : s).getBytes("US-ASCII");
    System.arraycopy(t, 0, b, 0, Math.min(t.length, length));
    out.write(b);
  }

  // General header values
  public int getHeaderVersion() { return _headerVersion; }
  public void setHeaderVersion(int v) { _headerVersion = v; }
  public void setInstrumentType(int v) { _instrumentType = v; }
  public int getSerialNumber() { return _serialNumber; }
  public void setSerialNumber(int v) { _serialNumber = v; }
  public void setA2DBits(int v) { _a2dBits = v; }
  public int getSampleRate() { return _sampleRate; }
  public void setSampleRate(int v) { _sampleRate = v; }
  public void setMaxChannels(int v) { _maxChannels = v; }
  public void setInstalledChan(int v) { _installedChan = v; }
  public int getUsedChannels() { return _usedChannels; }
  public void setUsedChannels(int v) { _usedChannels = v; }
  public int getScanCount() { return _scanCount; }
  public long getStartTime() { return _startTime; }
  public void setStartTime(long v) { _startTime = v; }
  public void setTriggerTime(int v) { _triggerTime = v; }
  public void setPreEvent(int v) { _preEvent = v; }
  public void setPostEvent(int v) { _postEvent = v; }
  public void setMinRunTime(int v) { _minRunTime = v; }
  public float getLatitude() { return _latitude; }
  public void setLatitude(float v) { _latitude = v; }
  public float getLongitude() { return _longitude; }
  public void setLongitude(float v) { _longitude = v; }
  public int getElevation() { return _elevation; }
  public void setElevation(int v) { _elevation = v; }
  public void setBootVersion(int v) { _bootVersion = v; }
  public void setDspVersion(int v) { _dspVersion = v; }
  public void setAppVersion(int v) { _appVersion = v; }
  public void setBatteryVoltage(double v) { _batteryVoltage = (float)v; }
  public void setTriggerBitmap(int v) { _triggerBitmap = v; }
  public int getStreamFlags() { return _streamFlags; }
  public void setStreamFlags(int v) { _streamFlags = v; }
  public void setTriggerVotes(int v) { _triggerVotes = v; }
  public void setDetriggerVotes(int v) { _detriggerVotes = v; }
  public long getGpsLastLock(int i) { return _gpsLastLock[i]; }
  public String getStationID() { return _stationID; }
  public void setStationID(String v) { _stationID = v; }
  public String getSiteID() { return _siteID; }
  public void setComment(String v) { _comment = v; }

  // Channel header values, by 0-based physical channel
  public String getChannelID(int ch) { return _channelID[ch]; }
  public void setChannelID(String v, int ch) { _channelID[ch] = v; }
  public String getChannelNetworkCode(int ch) { return _networkCode[ch]; }
  public void setChannelNetworkCode(String v, int ch) { _networkCode[ch] = v; }
  public String getChannelLocationCode(int ch) { return _locationCode[ch]; }
  public void setChannelLocationCode(String v, int ch) { _locationCode[ch] = v; }
  public int getSensorType(int ch) { return _sensorType[ch]; }
  public void setSensorType(int v, int ch) { _sensorType[ch] = v; }
  public int getSensorSN(int ch) { return _sensorSN[ch]; }
  public void setSensorSN(int v, int ch) { _sensorSN[ch] = v; }
  public int getEpiSensorGain(int ch) { return _sensorGain[ch]; }
  public void setSensorGain(int v, int ch) { _sensorGain[ch] = v; }
  public int getSensorRangeCode(int ch) { return _sensorRangeCode[ch]; }
  public float getFullScale(int ch) { return _fullScale[ch]; }
  public void setFullScale(float v, int ch) { _fullScale[ch] = v; }
  public void setFullScaleADC(int v, int ch) { _fullScaleADC[ch] = v; }
  public float getSensitivity(int ch) { return _sensitivity[ch]; }
  public void setSensitivity(float v, int ch) { _sensitivity[ch] = v; }
  public float getCalCoilSensitivity(int ch) { return _calCoilSensitivity[ch]; }
  public void setCalCoilSensitivity(float v, int ch) { _calCoilSensitivity[ch] = v; }
  public float getNaturalFrequency(int ch) { return _naturalFrequency[ch]; }
  public void setNaturalFrequency(float v, int ch) { _naturalFrequency[ch] = v; }
  public float getDamping(int ch) { return _damping[ch]; }
  public void setDamping(float v, int ch) { _damping[ch] = v; }
  public int getSensorAzimuth(int ch) { return _azimuth[ch]; }
  public void setSensorAzimuth(int v, int ch) { _azimuth[ch] = v; }
  public int getSensorAltitude(int ch) { return _altitude[ch]; }
  public void setSensorAltitude(int v, int ch) { _altitude[ch] = v; }
  public void setSensorOffsetN(int v, int ch) { _offsetN[ch] = v; }
  public void setSensorOffsetE(int v, int ch) { _offsetE[ch] = v; }
  public void setSensorOffsetUp(int v, int ch) { _offsetUp[ch] = v; }
  public void setTriggerType(int v, int ch) { _triggerType[ch] = v; }
  public void setTriggerFilterType(int v, int ch) { _triggerFilterType[ch] = v; }
  public void setThreshold(int v, int ch) { _threshold[ch] = v; }
  public void setDetriggerThreshold(int v, int ch) { _detriggerThreshold[ch] = v; }
  public void setSTALength(int v, int ch) { _staLength[ch] = v; }
  public void setLTALength(int v, int ch) { _ltaLength[ch] = v; }
  public void setSTALTATriggerRatio(int v, int ch) { _staltaTriggerRatio[ch] = v; }
  public void setSTALTADetriggerPercent(int v, int ch) { _staltaDetriggerPercent[ch] = v; }
  public void setChannelVotes(int v, int ch) { _channelVotes[ch] = v; }
  public void setChannelPhysicalMapping(int v, int ch) { _physicalMapping[ch] = v; }
}
