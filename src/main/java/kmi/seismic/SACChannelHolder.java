package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;

/**
 * One channel as a binary SAC file (big-endian): a 632-byte header of 70 floats, 40 ints and
 * the 8 and 16 character strings, then one float per sample, in counts.
 * <BR>
 * Where the channel's values go: KSTNM station, KNETWK network, KINST instrument type,
 * KCMPNM channel name (CHnn by number without one), KEVNM original file name, KUSER0 sensor
 * type, KUSER1 station serial number, KUSER2 sensor serial number, SCALE bit weight
 * (microvolts a count), USER0 natural frequency, USER1 damping, USER2 channel number, STLA,
 * STLO, STEL station place, CMPAZ and CMPINC sensor orientation, LPSPOL left hand rule.
 */
public class SACChannelHolder
{
	private static final float UNDEF = -12345.0f;
	private static final int IUNDEF = -12345;
	private static final String KUNDEF = "-12345";

	// float header words
	private static final int DELTA = 0, DEPMIN = 1, DEPMAX = 2, SCALE = 3, B = 5, E = 6, STLA = 31, STLO = 32,
			STEL = 33, USER0 = 40, USER1 = 41, USER2 = 42, DEPMEN = 56, CMPAZ = 57, CMPINC = 58;
	// int header words, counted from the first int
	private static final int NZYEAR = 0, NZJDAY = 1, NZHOUR = 2, NZMIN = 3, NZSEC = 4, NZMSEC = 5, NVHDR = 6,
			NPTS = 9, IFTYPE = 15, IDEP = 16, IZTYPE = 17, LEVEN = 35, LPSPOL = 36, LOVROK = 37, LCALDA = 38;
	private static final int ITIME = 1, IUNKN = 5, IB = 9;

	private int _numSamples;
	private int _sampleRate;
	private int[] _samples = null;
	private float[] _floats = new float[70];
	private int[] _ints = new int[40];
	private String _station = "", _network = "", _instrument = "", _channelName = "", _origFileName = "",
			_channelType = "", _stationSN = "", _channelSN = "";
	private int _channelNumber = 0;

	public SACChannelHolder(int numSamples, int sampleRate)
	{
		_numSamples = numSamples;
		_sampleRate = sampleRate;
		java.util.Arrays.fill(_floats, UNDEF);
		java.util.Arrays.fill(_ints, IUNDEF);
	}

	/**
	 * Copies the first numSamples counts.
	 */
	public void loadData(FileBasedTempDataArray data)
	{
		_samples = new int[_numSamples];
		for (int i = 0; i < _numSamples; i++)
			_samples[i] = data.get(i);
	}

	public void setStationName(byte[] name)
	{
		_station = new String(name);
	}

	public void setNetworkCode(byte[] code)
	{
		_network = new String(code);
	}

	public void setStationSN(int sn)
	{
		_stationSN = "" + sn;
	}

	public void setInstrumentType(byte[] type)
	{
		_instrument = new String(type);
	}

	public void setChannelNumber(int number)
	{
		_channelNumber = number;
	}

	public void setChannelName(byte[] name)
	{
		_channelName = new String(name);
	}

	public void setChannelSN(int sn)
	{
		_channelSN = "" + sn;
	}

	public void setChannelNaturalFreq(double hz)
	{
		_floats[USER0] = (float) hz;
	}

	public void setChannelDamping(double damping)
	{
		_floats[USER1] = (float) damping;
	}

	/**
	 * Microvolts a count.
	 */
	public void setChannelBitWt(double bitWeight)
	{
		_floats[SCALE] = (float) bitWeight;
	}

	/**
	 * The sensor type's name.
	 */
	public void setChannelType(byte[] type)
	{
		_channelType = new String(type);
	}

	/**
	 * LPSPOL: true (positive polarity, left hand rule) for any sensor type but 0.
	 */
	public void setLeftHandRule(int sensorType)
	{
		_ints[LPSPOL] = sensorType != 0 ? 1 : 0;
	}

	public void setOrigFileName(byte[] name)
	{
		_origFileName = new String(name);
	}

	/**
	 * Start of the first sample, UTC: seconds since 1970 and milliseconds.
	 */
	public void setTime(int epochSec, short msec)
	{
		Calendar cal = new GMTCalendar(epochSec * 1000L + msec);
		_ints[NZYEAR] = cal.get(Calendar.YEAR);
		_ints[NZJDAY] = cal.get(Calendar.DAY_OF_YEAR);
		_ints[NZHOUR] = cal.get(Calendar.HOUR_OF_DAY);
		_ints[NZMIN] = cal.get(Calendar.MINUTE);
		_ints[NZSEC] = cal.get(Calendar.SECOND);
		_ints[NZMSEC] = cal.get(Calendar.MILLISECOND);
	}

	public void setLatitude(double degrees)
	{
		_floats[STLA] = (float) degrees;
	}

	public void setLongitude(double degrees)
	{
		_floats[STLO] = (float) degrees;
	}

	/**
	 * The station's elevation in metres (STEL).
	 */
	public void setDepth(double metres)
	{
		_floats[STEL] = (float) metres;
	}

	/**
	 * Sensor azimuth, degrees clockwise from north.
	 */
	public void setAzimuth(double degrees)
	{
		_floats[CMPAZ] = (float) degrees;
	}

	/**
	 * Sensor altitude, degrees up from horizontal; SAC's CMPINC counts from the vertical.
	 */
	public void setIncident(double altitude)
	{
		_floats[CMPINC] = (float) (90 - altitude);
	}

	/**
	 * Name of a SAC file: yyyydddhhmmss.ssss (yyyyMMddhhmmss.ssss unless julian, ssss in
	 * 100 usec), .station, then .chanid, or .chNN by number when chanid is empty, then ".sac"
	 * when extension.
	 */
	public static String makeFileName(int epochSec, int msec, byte[] station, int channelNumber, byte[] chanid,
			boolean julian, boolean extension)
	{
		Calendar cal = new GMTCalendar(epochSec * 1000L);
		StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.YEAR));
		if (julian)
			sb.append(Misc.itoa(cal.get(Calendar.DAY_OF_YEAR), 3));
		else
			sb.append(Misc.itoa(cal.get(Calendar.MONTH) + 1, 2)).append(Misc.itoa(cal.get(Calendar.DATE), 2));
		sb.append(Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2)).append(Misc.itoa(cal.get(Calendar.MINUTE), 2))
				.append(Misc.itoa(cal.get(Calendar.SECOND), 2)).append('.').append(Misc.itoa(msec * 10, 4));
		sb.append('.').append(new String(station).trim());
		if (chanid.length > 0)
			sb.append('.').append(new String(chanid).trim());
		else
			sb.append(".ch").append(Misc.itoa(channelNumber, 2));
		if (extension)
			sb.append(".sac");
		return sb.toString();
	}

	/**
	 * Writes the 632-byte header; loadData and setTime come first.
	 */
	public void writeHeader(DataOutputStream os) throws IOException
	{
		_floats[DELTA] = 1.0f / _sampleRate;
		_floats[B] = 0;
		_floats[E] = (float) (_numSamples - 1) / _sampleRate;
		if (_numSamples > 0)
		{
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			double sum = 0;
			for (int i = 0; i < _numSamples; i++)
			{
				min = Math.min(min, _samples[i]);
				max = Math.max(max, _samples[i]);
				sum += _samples[i];
			}
			_floats[DEPMIN] = min;
			_floats[DEPMAX] = max;
			_floats[DEPMEN] = (float) (sum / _numSamples);
		}
		_floats[USER2] = _channelNumber;
		_ints[NVHDR] = 6;
		_ints[NPTS] = _numSamples;
		_ints[IFTYPE] = ITIME;
		_ints[IDEP] = IUNKN;
		_ints[IZTYPE] = IB;
		_ints[LEVEN] = 1;
		_ints[LOVROK] = 1;
		_ints[LCALDA] = 0;
		if (_ints[LPSPOL] == IUNDEF)
			_ints[LPSPOL] = 0;

		for (int i = 0; i < _floats.length; i++)
			os.writeFloat(_floats[i]);
		for (int i = 0; i < _ints.length; i++)
			os.writeInt(_ints[i]);

		String channel = _channelName.trim().length() > 0 ? _channelName : "CH" + Misc.itoa(_channelNumber, 2);
		putK(os, _station, 8);
		putK(os, _origFileName, 16);
		for (int i = 0; i < 14; i++)		// KHOLE, KO, KA, KT0 to KT9, KF
			putK(os, "", 8);
		putK(os, _channelType, 8);
		putK(os, _stationSN, 8);
		putK(os, _channelSN, 8);
		putK(os, channel, 8);
		putK(os, _network, 8);
		putK(os, "", 8);					// KDATRD
		putK(os, _instrument, 8);
	}

	/**
	 * A string field, blank padded and cut to len; an empty one is written undefined.
	 */
	private static void putK(DataOutputStream os, String s, int len) throws IOException
	{
		s = s.trim();
		if (s.length() == 0)
			s = KUNDEF;
		for (int i = 0; i < len; i++)
			os.writeByte(i < s.length() ? s.charAt(i) : ' ');
	}

	/**
	 * Writes the samples, one float each.
	 */
	public void writeSamples(DataOutputStream os) throws IOException
	{
		for (int i = 0; i < _numSamples; i++)
			os.writeFloat(_samples[i]);
	}
}
