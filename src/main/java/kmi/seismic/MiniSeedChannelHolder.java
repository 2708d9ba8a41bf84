package kmi.seismic;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;

import edu.iris.dmc.seedcodec.Codec;
import edu.iris.dmc.seedcodec.CodecException;
import edu.iris.dmc.seedcodec.DecompressedData;
import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimException;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;

/**
 * One channel of MiniSEED data: data records of 2^exp bytes, each a 48-byte SEED fixed header,
 * blockette 1000 (encoding, word order, record length) and blockette 1001 (timing quality),
 * then Steim-1 frames from byte 64 on.
 * <BR>
 * Write side: new MiniSeedChannelHolder(numSamples, recLenExp, sampleRate), the set* IDs,
 * loadData, setTime, then compress_steim1 builds the records that getCompressedData hands out
 * as big-endian ints.
 * <BR>
 * Read side: new MiniSeedChannelHolder(recLenExp), then readFile reads every record of a file of
 * one channel; the header values come from the first record, the samples from all of them.
 */
public class MiniSeedChannelHolder
{
	private static final int HEADER_SIZE = 64;		// fixed header, blockettes 1000 and 1001
	private static final int FRAME_SIZE = 64;
	private static final int STEIM1 = 10;
	private static final int RAMSAMPLES = 100000;

	private int _recLenExp;
	private int _recLen;

	// write side
	private int _numSamples;
	private int _sampleRate;
	private int[] _samples = null;
	private byte[] _clock = null;
	private byte[] _station = new byte[0];
	private byte[] _network = new byte[0];
	private byte[] _location = new byte[0];
	private byte[] _channel = new byte[0];
	private int _startSec;
	private short _startMsec;
	private FileBasedIntArray _compressed = null;

	// read side
	private String _stationID = "";
	private String _networkCode = "";
	private String _locationID = "";
	private String _channelID = "";
	private int _year, _dayOfYear, _month, _day, _hour, _minute, _second, _100uSeconds;
	private int _timeCorrection;
	private int _timingQuality;
	private int _encodingFormat;
	private int _wordOrder;
	private int _readSampleRate;
	private long _startTimeMsec;
	private int _scanCount;

	/**
	 * Write side: numSamples samples at sampleRate samples a second into records of
	 * 2^recLenExp bytes.
	 */
	public MiniSeedChannelHolder(int numSamples, int recLenExp, int sampleRate)
	{
		_numSamples = numSamples;
		_recLenExp = recLenExp;
		_recLen = 1 << recLenExp;
		_sampleRate = sampleRate;
	}

	/**
	 * Read side: records of 2^recLenExp bytes.
	 */
	public MiniSeedChannelHolder(int recLenExp)
	{
		_recLenExp = recLenExp;
		_recLen = 1 << recLenExp;
	}

	public void setStationName(byte[] name)
	{
		_station = name;
	}

	public void setNetworkCode(byte[] code)
	{
		_network = code;
	}

	public void setLocationCode(byte[] code)
	{
		_location = code;
	}

	public void setChannelName(byte[] name)
	{
		_channel = name;
	}

	/**
	 * Copies the first numSamples counts and their clock qualities.
	 */
	public void loadData(FileBasedTempDataArray data)
	{
		_samples = new int[_numSamples];
		_clock = new byte[_numSamples];
		for (int i = 0; i < _numSamples; i++)
		{
			_samples[i] = data.get(i);
			_clock[i] = data.getClock(i);
		}
	}

	/**
	 * Start of the first sample, UTC: seconds since 1970 and milliseconds.
	 */
	public void setTime(int epochSec, short msec)
	{
		_startSec = epochSec;
		_startMsec = msec;
	}

	/**
	 * Compresses the loaded samples into Steim-1 records; the records are then held by
	 * getCompressedData. With list set, each record's start and sample count are printed.
	 * @return the number of records
	 */
	public int compress_steim1(boolean list)
	{
		int frames = (_recLen - HEADER_SIZE) / FRAME_SIZE;
		ArrayList<byte[]> records = new ArrayList<byte[]>();
		int offset = 0;
		int bias = 0;
		try
		{
			while (offset < _numSamples)
			{
				SteimFrameBlock block = Steim1.encode(_samples, frames, bias, offset);
				int n = block.getNumSamples();
				// start of this record in units of 100 usec
				long start = (long) _startSec * 10000 + _startMsec * 10 + (long) offset * 10000 / _sampleRate;
				byte[] rec = new byte[_recLen];
				makeHeader(ByteBuffer.wrap(rec), records.size() + 1, start, n, _clock[offset]);
				byte[] encoded = block.getEncodedData();
				System.arraycopy(encoded, 0, rec, HEADER_SIZE, Math.min(encoded.length, _recLen - HEADER_SIZE));
				records.add(rec);
				if (list)
					System.out.println("Record " + records.size() + ": " + n + " samples from " + start / 10000 + "." + start % 10000);
				bias = _samples[offset + n - 1];
				offset += n;
			}
		}
		catch (SteimException e)
		{
			System.err.println("* " + e.toString());
		}
		catch (IOException e)
		{
			System.err.println("* " + e.toString());
		}

		_compressed = new FileBasedIntArray("mseed", RAMSAMPLES, Math.max(1, records.size() * _recLen / 4));
		int k = 0;
		for (byte[] rec : records)
		{
			ByteBuffer bb = ByteBuffer.wrap(rec);
			while (bb.hasRemaining())
				_compressed.set(bb.getInt(), k++);
		}
		return records.size();
	}

	/**
	 * Fixed header and blockettes, big-endian, of one record.
	 */
	private void makeHeader(ByteBuffer bb, int sequence, long start100us, int numSamples, byte clock)
	{
		String seq = "000000" + sequence;
		bb.put(seq.substring(seq.length() - 6).getBytes());
		bb.put((byte) 'D');
		bb.put((byte) ' ');
		putID(bb, _station, 5);
		putID(bb, _location, 2);
		putID(bb, _channel, 3);
		putID(bb, _network, 2);

		Calendar cal = new GMTCalendar(start100us / 10);
		bb.putShort((short) cal.get(Calendar.YEAR));
		bb.putShort((short) cal.get(Calendar.DAY_OF_YEAR));
		bb.put((byte) cal.get(Calendar.HOUR_OF_DAY));
		bb.put((byte) cal.get(Calendar.MINUTE));
		bb.put((byte) cal.get(Calendar.SECOND));
		bb.put((byte) 0);
		bb.putShort((short) (start100us % 10000));

		bb.putShort((short) numSamples);
		bb.putShort((short) _sampleRate);		// sample rate factor
		bb.putShort((short) 1);					// sample rate multiplier
		bb.put((byte) 0);						// activity flags
		bb.put((byte) 0);						// I/O flags
		bb.put((byte) 0);						// data quality flags
		bb.put((byte) 2);						// blockettes that follow
		bb.putInt(0);							// time correction
		bb.putShort((short) HEADER_SIZE);		// beginning of data
		bb.putShort((short) 48);				// first blockette

		// blockette 1000
		bb.putShort((short) 1000);
		bb.putShort((short) 56);
		bb.put((byte) STEIM1);
		bb.put((byte) 1);						// big-endian
		bb.put((byte) _recLenExp);
		bb.put((byte) 0);

		// blockette 1001
		bb.putShort((short) 1001);
		bb.putShort((short) 0);
		bb.put(clock);
		bb.put((byte) 0);						// microseconds
		bb.put((byte) 0);
		bb.put((byte) ((_recLen - HEADER_SIZE) / FRAME_SIZE));
	}

	/**
	 * An ID left-aligned in len bytes, padded with blanks and cut to len.
	 */
	private static void putID(ByteBuffer bb, byte[] id, int len)
	{
		for (int i = 0; i < len; i++)
			bb.put(id != null && i < id.length ? id[i] : (byte) ' ');
	}

	/**
	 * The records built by compress_steim1, headers included, as big-endian ints.
	 */
	public FileBasedIntArray getCompressedData()
	{
		return _compressed;
	}

	/**
	 * Record length in bytes.
	 */
	public int getDataRecLen()
	{
		return _recLen;
	}

	/**
	 * Name of a file of this channel: the start date (yyyyMMdd, or yyyyddd when julian), then
	 * the hour and then minutes and seconds when asked, then .station, .network and .location
	 * when given, then the channel: nNameMode 1 names it chNN by its number, mode 2 by its
	 * name; extension adds ".mseed".
	 */
	public static String makeFileName(int epochSec, byte[] station, byte[] network, byte[] location, int channelNumber,
			byte[] channelName, boolean julian, boolean hour, boolean minSec, int nNameMode, boolean extension)
	{
		Calendar cal = new GMTCalendar(epochSec * 1000L);
		StringBuffer sb = new StringBuffer();
		sb.append(cal.get(Calendar.YEAR));
		if (julian)
			sb.append(Misc.itoa(cal.get(Calendar.DAY_OF_YEAR), 3));
		else
			sb.append(Misc.itoa(cal.get(Calendar.MONTH) + 1, 2)).append(Misc.itoa(cal.get(Calendar.DATE), 2));
		if (hour)
			sb.append(Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
		if (minSec)
			sb.append(Misc.itoa(cal.get(Calendar.MINUTE), 2)).append(Misc.itoa(cal.get(Calendar.SECOND), 2));
		sb.append('.').append(new String(station).trim());
		if (network != null && network.length > 0)
			sb.append('.').append(new String(network).trim());
		if (location != null && location.length > 0)
			sb.append('.').append(new String(location).trim());
		if (nNameMode == 2 && channelName != null && channelName.length > 0)
			sb.append('.').append(new String(channelName).trim());
		else
			sb.append(".ch").append(Misc.itoa(channelNumber, 2));
		if (extension)
			sb.append(".mseed");
		return sb.toString();
	}

	/**
	 * Frees what the write side holds.
	 */
	public void cleanup()
	{
		if (_compressed != null)
			_compressed.cleanup();
		_compressed = null;
		_samples = null;
		_clock = null;
	}

	/**
	 * Reads every data record of a file. The header values come from the first record.
	 * @return false, with the reason in errorMsg, when the file is not MiniSEED with records of
	 * 2^recLenExp bytes
	 */
	public boolean readFile(String path, StringBuffer errorMsg) throws IOException
	{
		byte[] file = Files.readAllBytes(new File(path).toPath());
		if (file.length == 0 || file.length % _recLen != 0)
		{
			errorMsg.append(path + ": not MiniSEED with " + _recLen + " byte records");
			return false;
		}
		int numRecs = file.length / _recLen;
		int[][] data = new int[numRecs][];
		int total = 0;
		Codec codec = new Codec();
		for (int r = 0; r < numRecs; r++)
		{
			int base = r * _recLen;
			ByteBuffer bb = ByteBuffer.wrap(file, base, _recLen).slice();
			char quality = (char) bb.get(6);
			if ("DRQM".indexOf(quality) < 0)
			{
				errorMsg.append(path + ": record " + (r + 1) + " is not a data record");
				return false;
			}
			// the header's byte order: the year reads right only one way round
			int year = bb.getShort(20);
			if (year < 1900 || year > 2500)
				bb.order(ByteOrder.LITTLE_ENDIAN);

			int numSamples = bb.getShort(30) & 0xffff;
			int encoding = -1;
			int wordOrder = 1;
			int quality1001 = 0;
			int next = bb.getShort(46) & 0xffff;
			while (next >= 48 && next + 8 <= _recLen)
			{
				int type = bb.getShort(next) & 0xffff;
				if (type == 1000)
				{
					encoding = bb.get(next + 4);
					wordOrder = bb.get(next + 5);
					if (bb.get(next + 6) != _recLenExp)
					{
						errorMsg.append(path + ": records are " + (1 << bb.get(next + 6)) + " bytes, not " + _recLen);
						return false;
					}
				}
				else if (type == 1001)
					quality1001 = bb.get(next + 4) & 0xff;
				int following = bb.getShort(next + 2) & 0xffff;
				if (following <= next)
					break;
				next = following;
			}
			if (encoding < 0)
			{
				errorMsg.append(path + ": record " + (r + 1) + " has no blockette 1000");
				return false;
			}

			if (r == 0)
			{
				_stationID = new String(file, base + 8, 5).trim();
				_locationID = new String(file, base + 13, 2).trim();
				_channelID = new String(file, base + 15, 3).trim();
				_networkCode = new String(file, base + 18, 2).trim();
				_year = bb.getShort(20);
				_dayOfYear = bb.getShort(22);
				_hour = bb.get(24);
				_minute = bb.get(25);
				_second = bb.get(26);
				_100uSeconds = bb.getShort(28);
				LocalDate date = LocalDate.ofYearDay(_year, _dayOfYear);
				_month = date.getMonthValue();
				_day = date.getDayOfMonth();
				_readSampleRate = (int) Math.round(sampleRate(bb.getShort(32), bb.getShort(34)));
				_timeCorrection = bb.getInt(40);
				_startTimeMsec = date.toEpochDay() * 86400000L + _hour * 3600000L + _minute * 60000L + _second * 1000L
						+ _100uSeconds / 10;
				// a correction not yet applied (activity flag bit 1) moves the start
				if ((bb.get(36) & 0x02) == 0)
					_startTimeMsec += _timeCorrection / 10;
				_timingQuality = quality1001;
				_encodingFormat = encoding;
				_wordOrder = wordOrder;
			}

			if (numSamples > 0)
			{
				int dataStart = bb.getShort(44) & 0xffff;
				byte[] block = new byte[_recLen - dataStart];
				System.arraycopy(file, base + dataStart, block, 0, block.length);
				try
				{
					DecompressedData dd = codec.decompress(encoding, block, numSamples, wordOrder == 0);
					data[r] = dd.getAsInt();
				}
				catch (CodecException e)
				{
					errorMsg.append(path + ": record " + (r + 1) + ": " + e.getMessage());
					return false;
				}
				total += data[r].length;
			}
		}

		_samples = new int[total];
		int k = 0;
		for (int r = 0; r < numRecs; r++)
		{
			if (data[r] != null)
			{
				System.arraycopy(data[r], 0, _samples, k, data[r].length);
				k += data[r].length;
			}
		}
		_scanCount = total;
		return true;
	}

	/**
	 * Samples a second from the SEED sample rate factor and multiplier.
	 */
	private static double sampleRate(int factor, int multiplier)
	{
		if (factor == 0 || multiplier == 0)
			return 0;
		double f = factor > 0 ? factor : -1.0 / factor;
		double m = multiplier > 0 ? multiplier : -1.0 / multiplier;
		return f * m;
	}

	/**
	 * Sample i in counts.
	 */
	public int getMData(int i)
	{
		return _samples[i];
	}

	public int getScanCount()
	{
		return _scanCount;
	}

	public int getSamplerate()
	{
		return _readSampleRate;
	}

	/**
	 * Start of the first sample, UTC milliseconds since 1970.
	 */
	public long getStartTimeMsec()
	{
		return _startTimeMsec;
	}

	public String getStationID()
	{
		return _stationID;
	}

	public String getNetworkCode()
	{
		return _networkCode;
	}

	public String getLocationID()
	{
		return _locationID;
	}

	public String getChannelID()
	{
		return _channelID;
	}

	public int getYear()
	{
		return _year;
	}

	public int getMonth()
	{
		return _month;
	}

	public int getDay()
	{
		return _day;
	}

	public int getHour()
	{
		return _hour;
	}

	public int getMinute()
	{
		return _minute;
	}

	public int getSecond()
	{
		return _second;
	}

	public int get100uSeconds()
	{
		return _100uSeconds;
	}

	/**
	 * Time correction of the first record, in units of 100 usec.
	 */
	public int getTimeCorrection()
	{
		return _timeCorrection;
	}

	/**
	 * Timing quality (0 to 100) from blockette 1001 of the first record, 0 without one.
	 */
	public int getTimingQuality()
	{
		return _timingQuality;
	}

	/**
	 * Blockette 1000 encoding format: 10 is Steim-1.
	 */
	public int getEncodingFormat()
	{
		return _encodingFormat;
	}

	/**
	 * Blockette 1000 word order: 1 is big-endian, 0 little-endian.
	 */
	public int getWordOrder()
	{
		return _wordOrder;
	}

	/**
	 * Record length in bytes.
	 */
	public int getDataRecordLength()
	{
		return _recLen;
	}

	/**
	 * Frees what the read side holds.
	 */
	public void cleanupBeforeExit()
	{
		_samples = null;
	}
}
