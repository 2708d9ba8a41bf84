/*
 * Holds one row of samples per channel, together with per-channel metadata: scale factors, titles,
 * codes, scan counts and start times, for channels sampled at one shared rate. Callers size the
 * storage with allocStorage and then fill each row and its metadata through the indexed setters.
 * setIndividualNScans replaces a row with a new zero-filled array of that channel's own length.
 * checkAggregateChannelTimes then cuts the rows down to the time window that all channels share,
 * and reports any failure through GUI.error. The getters return the fields and array references
 * directly.
 */
package kmi.utilities;

import kmi.guiutil.GUI;

//**********************************************************************
//   ChannelStorage
//
// Storage class for MS data
//**********************************************************************

class ChannelStorage
{
  private int _nChannels; //number of channels
  private int _nScans; //number of scans
  private int _nSps;
  private double _data[][] = null; //data for channels
  private int _fullScaleADC[] = null; //full scale of ADCs in counts
  private double _fullScale[] = null; //full scale of sensors in Volts
  private double _sensitivity[] = null; //sensor sensitivity
  private String _title[] = null; //title for each channel
  private String _channelID[] = null;
  private String _networkCode[] = null;
  private String _locationID[] = null;
  private String _individualStationID[] = null;
  private int _individualNScans[] = null;
  private long _individualStartTime[] = null;

  private String _header = null;

//------------------------------------------------------------------------------
ChannelStorage()
{
  _nChannels = 0;
  _nScans = 0;
  _nSps = 0;
  // Until setHeader is called, getHeader returns this prompt rather than header text.
  _header = "A file must be opened first!"; //default message
}

  //------------------------------------------------------------------------------
public void allocStorage(int nChannels, int nScans)
{
  // Every per-channel array is rebuilt, so calling this again throws away all stored data and
  // metadata. Afterwards, channel indexes 0 to nChannels-1 are valid.
  _nChannels = nChannels;
  _nScans = nScans;

  _data = new double [_nChannels][_nScans];
  _fullScaleADC = new int [_nChannels];
  _fullScale = new double [_nChannels];
  _sensitivity = new double[_nChannels];
  _title = new String[_nChannels];
  _channelID = new String[_nChannels];
  _networkCode = new String[_nChannels];
  _locationID = new String[_nChannels];
  _individualStationID = new String[_nChannels];
  _individualNScans = new int[_nChannels];
  _individualStartTime = new long[_nChannels];
}
   //------------------------------------------------------------------------------
  public boolean checkAggregateChannelTimes() { // check for channels that are desynchronized (time-wise)
    // Milliseconds per scan: 100 sps gives 10 ms. An _nSps of 0 makes it infinite.
    double msPerScan = 1000.0/(double)_nSps;
    // Start times are in milliseconds, to match msPerScan. setSps and each channel's start time
    // and scan count must be set before this runs. Example at 100 sps: channel 0 starts at 0 with
    // 1000 scans and ends at 10000, and channel 1 starts at 50 with 1000 scans and ends at 10050.
    // That gives a latest start of 50, an earliest end of 10000 and an earliest start of 0.
    long startDesync = Long.MIN_VALUE; // latest channel start
    long endDesync = Long.MAX_VALUE; // earliest channel end
    long startDesyncK2 = Long.MAX_VALUE; // earliest channel start
    for (int i = 0; i < _nChannels; i++) {
      if(startDesync < _individualStartTime[i])
        startDesync = _individualStartTime[i];
      if(startDesyncK2 > _individualStartTime[i])
        startDesyncK2 = _individualStartTime[i];
      // The long cast truncates each end time to a whole millisecond.
      long endTime = _individualStartTime[i] + (long) (_individualNScans[i] * msPerScan);
      if(endDesync > endTime)
        endDesync = endTime;
    }
    // Less than one second of shared data fails the check. In the example, 10000 - 50 = 9950,
    // which passes.
    if( (endDesync - startDesync) < (1000) ){
      GUI.error("* Channels do not share overlapping data times");
      return false;
    }
    // The alignment setting is multiplied by 1000 before it is compared with the millisecond
    // spread between the earliest and latest starts. In the example that spread is 50.
    if( (startDesync - startDesyncK2) > (MS2EVTSetupDlg._startTimeAlignment*1000)) {
      GUI.error("* Channels start time differences are excessive");
      return false;
    }

    // trim each channel to the common overlapping window
    int newScans = (int) ((endDesync - startDesync)/msPerScan);
    // The common length is the window divided by the scan period and truncated, so the example
    // gives 9950 / 10 = 995.
    int deltaScans = 0;
    for (int i = 0; i < _nChannels; i++) {
      // A channel that starts before the latest start drops its leading scans. In the example,
      // channel 0 gets deltaScans 5 and keeps its values 5 to 999, so its row must hold at least
      // newScans + deltaScans values. A channel that already starts at the latest start is left
      // untouched, so its row can stay longer than _nScans.
      deltaScans = (int)((startDesync- _individualStartTime[i])/msPerScan);
      if(deltaScans > 0){
        double tempData[] = new double [newScans];
        for(int j = 0; j < newScans; j++){
          tempData[j] = _data[i][j+deltaScans];
        }
        _data[i] = tempData;
        _individualStartTime[i] = startDesync;
      }
    }
    // _nScans becomes the common length that getScans reports. The per-channel _individualNScans
    // values are not changed here.
    _nScans = newScans;
    return true;
  }
 //------------------------------------------------------------------------------
// setData
public void setData(int chan, int scan, double data){
  // chan and scan must lie within the sizes set by allocStorage or setIndividualNScans. Otherwise
  // Java throws an index exception.
  _data[chan][scan] = data;
}

  //----------------------------------------
public void setBitWeights(int chan, int fullScaleADC, double fullScale, double sensitivity)
{
  _fullScaleADC[chan] = fullScaleADC;
  _fullScale[chan] = fullScale;
  _sensitivity[chan] = sensitivity;
}

  //----------------------------------------
  public void setTitle(int chan, String sTitle)
  {
    _title[chan] = sTitle;
  }

  //----------------------------------------
  public void setHeader(String sHeader)
  {
    _header = sHeader;
  }

  //----------------------------------------
public int getScans() // Get the # samples per channel
{
  return _nScans;
}
  //----------------------------------------
public int getChannels() // Get the # channels being sampled
{
  return _nChannels;
}
  //----------------------------------------
public void setSps(int s)
{
  _nSps = s;
}
  public void setIndividualNScans(int i, int n) {
    _individualNScans[i] = n;
    // The old row is discarded and a zero-filled row of length n takes its place, so call this
    // before setData for that channel.
    _data[i] = new double [n];
  }

  public void setIndividualStartTime(int i, long sT) {
    _individualStartTime[i] = sT;
  }
  //----------------------------------------
public int getSps()
{
  return _nSps;
}

  //----------------------------------------
public double[] getData(int chan)
{
  // Returns the stored array itself, so writes through it change this storage. After
  // checkAggregateChannelTimes, a trimmed channel returns a newer, shorter array.
  return _data[chan];
}

//----------------------------------------
 public void setChannelID(int chan, String id) {
 _channelID[chan] = id;
 }
  //----------------------------------------
  public String getChannelID(int chan){
    return _channelID[chan];
  }
  //----------------------------------------
  public void setNetworkCode(int chan, String id) {
 _networkCode[chan] = id;
 }
  //----------------------------------------
  public String getNetworkCode(int chan){
    return _networkCode[chan];
  }
  //----------------------------------------
  public void setLocationID(int chan, String id){
 _locationID[chan] = id;
 }
  //----------------------------------------
  public String getLocationID(int chan){
    return _locationID[chan];
  }
  //----------------------------------------
  public void setIndividualStationID(int chan, String id){
 _individualStationID[chan] = id;
 }
  //----------------------------------------
  public String getIndividualStationID(int chan){
    return _individualStationID[chan];
  }
  //----------------------------------------
  double getFullScale(int chan)
  {
    return _fullScale[chan];
  }
  //----------------------------------------
  double getFullScaleADC(int chan)
  {
    // The stored int count is widened to a double on return.
    return _fullScaleADC[chan];
  }
  //----------------------------------------
  double getSensitivity(int chan)
  {
    return _sensitivity[chan];
  }
  //----------------------------------------
  String getTitle(int chan)
  {
    return _title[chan];
  }
  //----------------------------------------
  int getIndividualNScans(int chan) {
    return _individualNScans[chan];
  }
  //----------------------------------------
  long getIndividualStartTime(int chan) {
    return _individualStartTime[chan];
  }

  //----------------------------------------
  String getHeader()
  {
    return _header;
  }


} //end class ChannelStorage
