/*
 * Builds a 780×600 PNG plot from a folder of MiniSEED .m files, one file per channel. The plot is
 * either stacked waveform traces with one slot per channel, or a log-log power spectral density
 * plot of a range of channels with an optional limit polyline. The constructor parses a
 * "preamble|flags" argument and calls loadFileData, which lists the folder and calls loadMSeedData
 * for each file. Each call fills the inner ChannelStorage, and the last one trims every channel to
 * a common time window. The constructor then draws axes and labels, removes each channel's mean
 * and optionally filters it in place. It either draws traces with drawLinearData or computes
 * spectra for the log tick routines and drawLogData, and saveImage writes the result;
 * lowChan/highChan and xx1/yy1 are state shared between these methods.
 */
package kmi.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import kmi.guiutil.GUI;
import kmi.guiutil.KFont;
import kmi.guiutil.KImage;
import kmi.guiutil.PngEncoder;
import kmi.seismic.Filter;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.seismic.MultiStageIIRImpl;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;
import kmi.tools.UserMsg;

public class PlotToBMP
{

/**
 * Filled afresh by each loadFileData call; all drawing code reads channel data, rates and IDs from
 * it, so loading must succeed before any of it runs.
 */
ChannelStorage _channelStorage = null;

/**
 * Previous input and output of simpleFilter; zeroed per channel before filtering when no IIR
 * filter matches the sample rate.
 */
double				xx1=0, yy1=0;
/**
 * Half-open range [lowChan, highChan) of channels drawn in PSD mode; set by the constructor and
 * read by drawLogData for its loop.
 */
int lowChan=0, highChan=0;

/**
 * The plot area inside the margins below is 700 pixels wide (780-75-5) and 565 high (600-15-20),
 * figures the tick and data routines all rely on.
 */
static final int		height = 600;
static final int		width = 780;
static final int		LM_X = 75;
static final int		RM_X = 5;
static final int		TM_Y = 15;
static final int		BM_Y = 20;

/**
 * Character cell size used to estimate text widths and heights when placing labels by hand.
 */
static final int		CHAR_H = 12;
static final int		CHAR_W = 7;

/**
 * Coefficients of simpleFilter; the 20 sps case in the constructor declares local arrays with the
 * same names, which hide these only inside that switch.
 */
static final double	a2a =	-0.952079146;
static final double	b1a =	 0.976039573;

/**
 * Rows in the PSD value table, indexed by channel number, so plotted channel indices must stay
 * below this.
 */
static final int		MAX_CHAN=6;
/**
 * Capacity of each limit set; a flag string with more x,y pairs than this overruns the arrays.
 */
static final int		MAX_LIMITS=100;

/**
 * Divisor turning natural logs into base-10 logs throughout.
 */
static final double	log10 = Math.log(10);

// one color per plotted PSD channel
static final int[]	psdColors = new int[]{0,
															16711680,
															16777215,
															255,
															16776960,
															65535};
/**
 * All the work runs here. Arguments are joined with no separator and split on '|', so exactly one
 * '|' must be present or nothing happens; the flags part has its whitespace removed and is scanned
 * one character at a time.
 */
public PlotToBMP(String args[])
	{
	int			i, j;
	String	cmd = "";
	String	filename = "";
	String	limitDescription = "";
	double	dScale1 = 1;
	double	dScale2 = 1;
	int			pageMode = 0;
	// Starts at 1 and 'M' only sets 1 again, so with the shown flags mean removal is always on.
	int		meanRemove = 1;
	int		autoScale = 0;				// 1 = each channel scaled to its own peak
	int		sharedScale = 1;				// 1 = all channels scaled to the largest peak
	boolean		doFilter=false;
	int		psdMode = 0;
	int		subSet = 0;
	// Two limit sets: index 0 filled after 'L', index 1 after the '/' that follows it; the PSD
	// plot uses the set whose index equals subSet.
	int[]		nLimits = new int[2];
	double[][] xLimits = new double[2][MAX_LIMITS];
	double[][] yLimits = new double[2][MAX_LIMITS];
	int			operatingChannel=0;

	// Concatenating lets a preamble and flags split across several arguments still form one
	// string.
	for (i=0; i<args.length; ++i)
		cmd += args[i];

	StringTokenizer	tok = new StringTokenizer(cmd, "|");
	if (tok.countTokens() == 2)
		{
		filename = tok.nextToken();
		StringTokenizer	argToks = new StringTokenizer(tok.nextToken());
		while (argToks.hasMoreTokens())
			limitDescription += argToks.nextToken();
	
		char		prevLetter=0;

		// Only letters and separators have cases; digits, signs and points fall through, and each
		// number is handed to Misc.atoi or Misc.atod as the rest of the string after its letter.
		// Example: "L1,2~3,4/5,6" gives set 0 the points (1,2),(3,4) and set 1 a first point
		// (5,6).
		for (int ix=0; ix<limitDescription.length(); ++ix)
			switch (limitDescription.charAt(ix))
				{
				case 'F':
					doFilter = true;
					break;
				case 'M':
					meanRemove = 1;
					break;
				case 'P':
					psdMode = 1;
					break;
				case 'Q':						// 0 for channels 0(1)-2, 1 for channels 3(4)-5
					subSet = Misc.atoi(limitDescription.substring(ix+1));
					break;
				case 'L':
					prevLetter='L';
					operatingChannel = 0;
					nLimits[operatingChannel] = 0;	// reset limit count
					xLimits[operatingChannel][nLimits[operatingChannel]] =
							Misc.atod(limitDescription.substring(ix+1));
					break;
				// A comma completes a point: it stores y at the current index and then advances,
				// so the next '~' writes the next x.
				case ',':
					yLimits[operatingChannel][nLimits[operatingChannel]] =
							Misc.atod(limitDescription.substring(ix+1));
					nLimits[operatingChannel]++;		// advance pointer
					break;
				case '~':
					xLimits[operatingChannel][nLimits[operatingChannel]] =
							Misc.atod(limitDescription.substring(ix+1));
					break;
				case 'U':
					pageMode = Misc.atoi(limitDescription.substring(ix+1));
					break;
				case 'G':
					sharedScale = 1;
					autoScale = 0;
					break;
				case 'I':
					autoScale = 1;
					sharedScale = 0;
					break;
				case 'S':
					dScale1 = Misc.atod(limitDescription.substring(ix+1));
					autoScale = 0;
					sharedScale = 0;
					prevLetter='S';
					break;
				// '/' takes the second value of whichever of 'S' or 'L' came last. 'L' stays in
				// prevLetter through its ',' and '~' pairs because those cases leave it unchanged;
				// prevLetter is cleared here, so a later '/' does nothing.
				case '/':
					switch (prevLetter)
						{
						case 'S':
							dScale2 = Misc.atod(limitDescription.substring(ix+1));
							autoScale = 0;
							sharedScale = 0;
							break;
						case 'L':
							operatingChannel = 1;
							nLimits[operatingChannel] = 0;	// reset limit count
							xLimits[operatingChannel][nLimits[operatingChannel]] =
									Misc.atod(limitDescription.substring(ix+1));
						}
					prevLetter =0;
				}

		// Nothing is drawn or written if any file fails to load; loadFileData has already reported
		// the error.
		if (loadFileData(filename))		
			{
			KImage img = new KImage();
			img.setSize(width, height);

			// Waveform and PSD modes get different background fills.
			if (psdMode==0)
				img.fill(0, 0, width, height, 15790320);
			else
				img.fill(0, 0, width, height, 12632256);

			img.rectangle(LM_X, TM_Y, width - LM_X - RM_X, height - TM_Y - BM_Y, 0);

			// In waveform mode the 565-pixel height is split into equal integer slots, e.g. 565/3
			// = 188 per channel, with the remainder left unused at the bottom.
			int 	slotHeight = (height - TM_Y - BM_Y);

			if (psdMode==0)
				{
				slotHeight /= _channelStorage.getChannels();

				for (i=1; i<_channelStorage.getChannels(); ++i)
					img.line(LM_X, TM_Y + i*slotHeight, width - RM_X - 1, TM_Y + i*slotHeight, 0);
				}

			KFont				fontText = new KFont(img, 0, CHAR_H, 2);
			// Channel 0's start time, moved to the common start if loading trimmed it, formatted
			// with tzSwitch false.
			fontText.render(424, TM_Y, convertTime(_channelStorage.getIndividualStartTime(0), false));

			if (psdMode==0)	// not psd mode
				drawXLinearTickMarks(img);

			String			buffer="";

			if (psdMode==0)	// not psd mode
				{
				fontText.setAlign(11);
				fontText.render(0, height/2, "PEAK COUNTS");
				}
			else
				{
				// A request for the second page (subSet 1) writes a small placeholder file and
				// stops whenever all channels fit on the first page, that is with pageMode 0 or
				// three channels or fewer.
				if (pageMode == 0)
					{
					lowChan = 0;
					highChan = _channelStorage.getChannels();

					if (subSet == 1)
						{
						try
							{
							FileOutputStream		fs = new FileOutputStream(Misc.FILESEP + "qrpttemp" + Misc.FILESEP + "tossed.png");
							fs.write("Ignore Me\n".getBytes());
							fs.flush();
							fs.close();
							} catch(IOException ioe) { }

						return;
						}
					}
				else
					{
					if (_channelStorage.getChannels() <= 3)
						{
						lowChan = 0;
						highChan = _channelStorage.getChannels();

						if (subSet == 1)
							{
							try
								{
								FileOutputStream		fs = new FileOutputStream(Misc.FILESEP + "qrpttemp" + Misc.FILESEP + "tossed.png");
								fs.write("Ignore Me\n".getBytes());
								fs.close();
								fs.flush();
								} catch(IOException ioe) { }

							return;
							}
						}
					else
						{
						// Subset 0 plots channels 1-3 and subset 1 plots channels 4 up to 6. subSet also
						// selects the limit set below, so it must be 0 or 1.
						lowChan = subSet * 3;
						highChan = Math.min((subSet + 1) * 3, _channelStorage.getChannels());
						}
					}

				fontText.setAlign(9);
				buffer = "PSD (CTS2/HZ) -";

				// full label with channel names, used to center it

				for(i=lowChan; i<highChan; ++i)
					{
					buffer += " ";

					buffer += "CH"+(i+1)+ ":"+
								_channelStorage.getChannelID(i).toUpperCase();
					}

				// Half the full label's width in pixels is added to the middle, and each piece
				// drawn next steps y up by its own width, so the whole label ends up centered;
				// e.g. a 30-character label starts at y = 300 + 105 = 405.
				int y = (height/2) + ((buffer.length() * CHAR_W)/2);							// center and justified

				fontText.setColor(0);
				// "PSD (CTS" is 8 characters, hence the 8*CHAR_W step; the "2" is drawn 6 pixels
				// further left as an exponent.
				fontText.render(6, y, "PSD (CTS");
				y -= 8 * CHAR_W;
				fontText.render(0, y, "2");
				y -= CHAR_W;
				fontText.render(6, y, "/HZ) -");
				// The compound assignment truncates 3.5*12 = 42 back into the int y.
				y -= 3.5 * CHAR_H;
					
				// Colors restart at index 0 for the first plotted channel whatever lowChan is,
				// matching the color order in drawLogData.
				j=0;						// color index

				buffer = "";

				for(i=lowChan; i<highChan; ++i)
					{
					buffer = " CH" +(i+1)+ ":"+
														_channelStorage.getChannelID(i).toUpperCase();

					fontText.setColor(psdColors[j++]);
					fontText.render(6,y, buffer);
					y -= buffer.length()*CHAR_W;
					}
				}

			fontText.setAlign(4);

			DecimalFormat		fFormat = new DecimalFormat();
			fFormat.setMinimumFractionDigits(2);
			fFormat.setMaximumFractionDigits(2);
			fFormat.setGroupingUsed(false);
			for (j=0; j<_channelStorage.getChannels(); ++j)
				{
				if (psdMode==0)	// not psdMode
					{
					fontText.setColor(0);
					String		chName = "CH"+ (j+1)+ ":"+_channelStorage.getChannelID(j).toUpperCase();

					fontText.render(LM_X-CHAR_W, TM_Y + slotHeight*j + slotHeight/2 - 6,
						chName);
					}

				// With filtering on, the mean is rounded so that whole-number samples stay whole
				// before the int cast in the filter loop.
				if (meanRemove != 0)								// remove before filter
					_channelStorage.meanRemove(j, doFilter);

				if (doFilter)
					{
					Filter		f=null;

					// Only 1 and 20 sps have two-stage IIR coefficient sets; any other rate leaves
					// f null and falls back to simpleFilter.
					switch(_channelStorage.getSps())
						{
						case 1:
							double[]	b1 = new double[]{9.1497170000E-01, -1.8299430000E+00,  9.1497170000E-01};
							double[]	a1 = new double[]{1.0000000000E+00, 1.8226960000E+00, -8.3718200000E-01};
							double[]	b2 = new double[]{2.4972220000E-06, 1.4983330000E-05, 3.7458340000E-05,
															4.9944450000E-05, 3.7458340000E-05, 1.4983330000E-05,
															2.4972220000E-06};
							double[]	a2 = new double[]{1.0000000000E+00, 5.0294360000E+00, -1.0607040000E+01,
															1.1999310000E+01, -7.6754680000E+00, 2.6310540000E+00,
															-3.7745280000E-01};
							f = new MultiStageIIRImpl(0);
							((MultiStageIIRImpl)f).setStages(2);
							((MultiStageIIRImpl)f).setCoefficients(0, b1, a1);
							((MultiStageIIRImpl)f).setCoefficients(1, b2, a2);
							break;
						case 20:
							double[]	b1a = new double[]{0.9780304792086, -1.956060958417, 0.9780304792086};
							double[]	a1a = new double[]{1.0, 1.955578240319, -0.9565436765153};
							double[]	b2a = new double[]{0.03357179459164, 0.06714358918328, 0.03357179459164};
							double[]	a2a = new double[]{1.0, 1.418982792925, -0.553269971292};
							f = new MultiStageIIRImpl(0);
							((MultiStageIIRImpl)f).setStages(2);
							((MultiStageIIRImpl)f).setCoefficients(0, b1a, a1a);
							((MultiStageIIRImpl)f).setCoefficients(1, b2a, a2a);
						} // switch

					// Each channel starts the filter from cleared state.
					if (f != null)
						f.reset();
					else
						xx1=yy1=0;

					// run the first 1000 samples through the filter to settle its start-up transient

					double[]	stuff = _channelStorage.getData(j);
					// Feeds samples 0-999 once without storing outputs, so each channel needs at
					// least 1000 samples. The state is not reset afterwards, so the main pass
					// begins with the state left by sample 999.
					for (i=0; i<1000; ++i)
						if (f != null)
							f.filter((int)stuff[i] * 1000);
						else
							simpleFilter((int)stuff[i]);

					// Filtering is in place: getData returns the stored array, and setData
					// overwrites index i only after it has been read, while earlier inputs live on
					// in the filter state.
					for(i=0; i<stuff.length; ++i)
						if (f != null)
							{
							f.filter((int)stuff[i] * 1000);
							_channelStorage.setData(j, i, f.filtered()/ 1000.0);
							}
						else
							_channelStorage.setData(j, i, simpleFilter(stuff[i]));
					}
				}							// j loop

			if (psdMode == 0)
				for (j=0; j < _channelStorage.getChannels(); ++j)
					{
					fontText.setColor(16711680);
					// Adding .005 before two-decimal formatting pushes values upward, e.g. a peak
					// of 3.001 becomes 3.006 and shows as 3.01; the label sits at the top of the
					// channel's slot.
					fontText.render(LM_X-CHAR_W, TM_Y + slotHeight*j, fFormat.format(_channelStorage.getPeak(j)+ .005));
					double		iniMax = 0;
					// Full scale for the slot is one of three values: the channel's own peak plus
					// 5% ('I'), the largest peak of all channels plus 5% ('G', the default), or
					// the fixed 'S' values. With 'S', dScale1 applies to channels 1-3 and dScale2
					// from channel 4 on.
					if (autoScale != 0)		// own peak
						iniMax = _channelStorage.getPeak(j) * 1.05;
					else if (sharedScale != 0)		// shared
						{
						for (int n=0; n<_channelStorage.getChannels(); ++n)
							{
							double		thisScan = _channelStorage.getPeak(n) * 1.05;				// this is just max
							if (thisScan > iniMax)
								iniMax = thisScan;
							}
						}
					else// no sharing
						{
						iniMax = dScale1;
						if (j>=3)
							iniMax = dScale2;						// second set of channels
						}

						// Pixels per sample across the 700-pixel width. dCount is negative because
						// image y grows downward, so +iniMax maps to the top of the slot; e.g. a
						// 188-pixel slot with iniMax 500 gives dCount = -94/500 = -0.188.
						double	dXAdv = (width - LM_X - RM_X)/(double)_channelStorage.getScans();
						double	dCount = -(double)(slotHeight/2)/iniMax;
						drawLinearData(img,
							_channelStorage.getData(j),
							LM_X,
							TM_Y + slotHeight*j + slotHeight/2,
							dXAdv, dCount, 700, slotHeight/2, 255);
					}
			if (psdMode != 0)
				{
				// dMax starts at 0 and dMin at the largest double, so the first PSD value sets the
				// minimum.
				double			dMax = 0,
										dMin = Double.MAX_VALUE;
		
				double			dXMin = 0,
										dXMax = 0;

				double[] 		dFreqVector = null;
				double[][] 	stuff = new double[MAX_CHAN][];

				for (i=lowChan; i<highChan; ++i)
					{
					PSDDataSet		ds = new PSDDataSet(_channelStorage.getData(i), _channelStorage.getSps());

					// All channels share one frequency vector, taken from the first plotted
					// channel; loading trims every channel to the same length.
					if (dFreqVector == null)
						{
						dFreqVector = new double[ds.psdPoints()];
						for (j=0; j<ds.psdPoints(); ++j)
							dFreqVector[j] = ds.psdFreqAt(j);

						dXMin = dFreqVector[0];
						dXMax = dFreqVector[dFreqVector.length-1];
						}

					// save data until we sort overall maxes & mins

					stuff[i] = ds.psdValues();

					for (j=0; j<ds.psdPoints(); ++j)
						{
						double		val = ds.psdValueAt(j);
		
						if (val > dMax)
							dMax = val;
						if (val < dMin)
							dMin = val;
						}
					}						// i loop

				// Limit points widen both axis ranges, so the limit line always lies inside the
				// plot.
				for (j=0; j<nLimits[subSet]; ++j)
					{
					double dTemp = xLimits[subSet][j];
					if (dTemp > dXMax)
						dXMax = dTemp;
					if (dTemp < dXMin)
						dXMin = dTemp;

					dTemp = yLimits[subSet][j];
					if (dTemp > dMax)
						dMax = dTemp;
					if (dTemp < dMin)
						dMin = dTemp;
					}

				// Both tick routines and drawLogData derive their decade bounds from these same
				// four values.
				drawXLogTickMarks(img, dXMin, dXMax);
				drawYLogTickMarks(img, dMin, dMax);

				// now plot data

				drawLogData(img, dXMin, dXMax, dMin, dMax, dFreqVector, stuff, nLimits[subSet],
												xLimits[subSet], yLimits[subSet]);
				}

			// write image file

			saveImage(img, filename+ ".png");
			}
		}
	}

/**
 * First-order recursion y = b1a*(x - previous x) - a2a*previous y. Because a2a is negative, the
 * output is 0.976 times the input change plus 0.952 times the previous output. A constant input
 * therefore decays to zero, each output 0.952 of the one before; calls must come in sample order
 * for one channel at a time.
 */
double		simpleFilter(double dVal)	
	{
	double		yyA = (dVal - xx1) * b1a -
										yy1 * a2a;
	xx1 = dVal;
	yy1 = yyA;

	return(yyA);
	}

/**
 * Returns true only when at least one .m file is found and every one loads.
 */
boolean loadFileData(String filename)
	{
	_channelStorage = new ChannelStorage();

	// get list of .M files

	// A preamble without a folder names the current folder.
	int						sep = filename.lastIndexOf(File.separatorChar);
	// Only the folder part of the preamble is used; every qualifying .m file in that folder is
	// loaded.
	String				path = sep < 0 ? "." : filename.substring(0, sep);

	File				d = new File(path);
	File[]				list = d.listFiles();
	if (list == null)						// no such folder: no files
		list = new File[0];
	// File order follows the platform's pathname ordering.
	Arrays.sort(list);
	int						i=0;
	String				name;

	int						x;
	// Both passes must use the same test so fileList is sized exactly. Channel numbers follow
	// the file names' order.
	for(int ix=0; ix<list.length; ++ix)
		{
		name = list[ix].getName().toLowerCase();
		x = name.lastIndexOf('.');

		// Names are lowercased first, so ".M" also matches; x > 0 skips names that begin with the
		// dot, and the listed two-part suffixes are excluded.
		if (x > 0 && name.toLowerCase().substring(x).equals(".m")
			&& !name.endsWith(".deg.m") && !name.endsWith(".vep.m")
			&& !name.endsWith(".vec.m") && !name.endsWith(".vea.m")
			&& !name.endsWith(".vco.m") && !name.endsWith(".lcq.m")
			&& !name.endsWith(".lce.m") && !name.endsWith(".ax1.m")
			&& !name.endsWith(".ax2.m") && !name.endsWith(".ax3.m")
			&& !name.endsWith(".ax4.m") && !name.endsWith(".ax5.m")
			&& !name.endsWith(".ax6.m") && !name.endsWith(".ax7.m")
			&& !name.endsWith(".ax8.m"))
			++i;
		}

	String						fileList[] = new String[i];
	int								z=0;
	for(int ix=0; ix<list.length; ++ix)
		{
		name = list[ix].getName().toLowerCase();
		x = name.lastIndexOf('.');
		if (x > 0 && name.toLowerCase().substring(x).equals(".m")
				&& !name.endsWith(".deg.m") && !name.endsWith(".vep.m")
				&& !name.endsWith(".vec.m") && !name.endsWith(".vea.m")
				&& !name.endsWith(".vco.m") && !name.endsWith(".lcq.m")
				&& !name.endsWith(".lce.m") && !name.endsWith(".ax1.m")
				&& !name.endsWith(".ax2.m") && !name.endsWith(".ax3.m")
				&& !name.endsWith(".ax4.m") && !name.endsWith(".ax5.m")
				&& !name.endsWith(".ax6.m") && !name.endsWith(".ax7.m")
				&& !name.endsWith(".ax8.m"))
			{
			// The stored path keeps the original, not lowercased, name.
			fileList[z++] = path + File.separator + list[ix].getName();
			}
		}

	// fileList is never null here; an empty array is the failing case.
	if (fileList != null && fileList.length != 0)
		{
		for (int ix=0; ix<fileList.length; ++ix)		// load them
			if (!loadMSeedData(fileList[ix], ix, fileList.length))
				return(false);
		}
	else								// no .M files or no files at all
		{
		GUI.error("* No .m files in " + path);
		return(false);
		}

	return(true);
	}

/**
 * Loads one file into channel channelNum. The first file sizes storage for totalFiles channels and
 * sets the rate, and later files must match that rate. The last file triggers trimming of all
 * channels to their shared time window.
 */
boolean loadMSeedData(String filename, int channelNum, int totalFiles)
	{
	try
		{
		MiniSeedChannelHolder	seedHolder = new MiniSeedChannelHolder(9);
		StringBuffer					error = new StringBuffer();

		if (!seedHolder.readFile(filename, error))
			{
			GUI.error("* " + error.toString());
			seedHolder.cleanupBeforeExit();
			return(false);
			}

		if (channelNum == 0)
			{
			// The scan count here is only an initial size; setIndividualNScans below reallocates
			// each channel's array to its own length.
			_channelStorage.allocStorage(totalFiles, seedHolder.getScanCount());
			_channelStorage.setSps(seedHolder.getSamplerate());
			}
		else if (_channelStorage.getSps() != seedHolder.getSamplerate())
			{
			GUI.error("* Sample rates do not match");
			seedHolder.cleanupBeforeExit();
			return(false);
			}

		_channelStorage.setIndividualNScans(channelNum, seedHolder.getScanCount());
		_channelStorage.setIndividualStartTime(channelNum, seedHolder.getStartTimeMsec());
		// An empty ID is replaced by "Ch " and the 1-based channel number.
		if (seedHolder.getChannelID().length() == 0)
			_channelStorage.setChannelID(channelNum, "Ch " + (channelNum+1));
		else
			_channelStorage.setChannelID(channelNum, seedHolder.getChannelID());

		int			nScans = seedHolder.getScanCount();

		for (int n=0; n<nScans; ++n)
			_channelStorage.setData(channelNum, n, seedHolder.getMData(n));

		if (channelNum == totalFiles - 1)
			if (!_channelStorage.checkAggregateChannelTimes())
				{
				GUI.error("* Channels do not share overlapping data times");
				seedHolder.cleanupBeforeExit();
				return(false);
				}

	  // The holder is cleaned up on every path except an IOException.
	  seedHolder.cleanupBeforeExit();
		}
	catch (IOException ioe)
		{
		GUI.error(Language.translate("*** Can't process input file"));
		return(false);
		}

	return(true);
	}

/**
 * Labels the x axis in seconds from 0 to the record length. getScans and getSps are both int, so
 * the span is whole seconds rounded down. The one-second minimum overlap checked at load keeps it
 * at least 1, which the step search below needs in order to end.
 */
void drawXLinearTickMarks(KImage img)
	{
	KFont fontSmall = new KFont(img, 0, CHAR_H, 5);
	double  dMin=0,
					dMax=_channelStorage.getScans()/_channelStorage.getSps();

		// determine time flush left edge of plot for "0"

	double dScale=1;				// currently always 1 cts : 1 sec

	int		i;
	//						linear axis
	double d;
	// Starting at 1e-7, steps up by powers of ten to the first value not below the span.
	for (d=.0000001; d<Math.abs((dMax-dMin)*dScale); d*=10);
	i=0;
	// Divides by 2, 2.5 and 2 in turn (5, 2, 1 times a power of ten) until at least four divisions
	// fit. Example: a span of 600 gives 1000, then 500 (1.2), 200 (3) and 100 (6), so major
	// divisions are 100 and minor ticks fall every 20.
	while (Math.abs((dMax-dMin)*dScale)/d < 4)
		{
		switch (i)
			{
			case 0:
				d/=2;
				++i;
				break;
			case 1:
				d/=2.5;
				++i;
				break;
			case 2:
				d/=2;
				i=0;
			}
		}											// while

	double dMajor = d;													// labelled division
	d=d/5;																// 5 ticks per division
	dMin*=dScale;
	int		nTicks = (int)((dMin)/d);
	double dStart = nTicks*d;
	dMax*=dScale;

	double  dPixelsPerMsec = (double)(width - LM_X - RM_X) / (dMax-dMin);

	int		nTickSize = 10;

	for (double x=dStart; x<=dMax; x+=d)
		if (x<dMin)
			continue;
		else
			{
			nTicks = (int)(LM_X + (x-dMin) * dPixelsPerMsec);
			img.line(nTicks, height-1-BM_Y, nTicks, height-BM_Y-nTickSize, 0);
			}

	// now find/display labels

	dStart = (int)(dMin/dMajor)*dMajor;
	// Pixel spacing between labels; e.g. 100 s at 700/600 pixels per second gives 116.
	i=(int)(dMajor * dPixelsPerMsec);
	int l=0;

	DecimalFormat	tFormat = new DecimalFormat();

	// Tries 3 down to 0 decimals and keeps the first count for which every label fits within one
	// major spacing; if even 0 does not fit, l ends at -1 and no labels are drawn.
	l=3;
	while (l>=0)
		{
		tFormat.setMinimumFractionDigits(l);
		tFormat.setMaximumFractionDigits(l);
		tFormat.setGroupingUsed(false);

		int		q=0;

		for (double x=dStart; x<=dMax; x+=dMajor)
			if (tFormat.format(x).length() * CHAR_W > i)
				{
				q=1;
				break;
				}

		if (q==0)
			break;
		l--;
		}

	if (l>=0)
		for (double x=dStart; x<=dMax; x+=dMajor)
			if (x<dMin)
				continue;
			else
				{
				nTicks = (int)(LM_X + (x-dMin) * dPixelsPerMsec);
				// Major ticks get a second line one pixel to the right, so they show twice as
				// thick.
				img.line(nTicks+1, height-1-BM_Y, nTicks+1, height-BM_Y-nTickSize, 0);
				String	w = tFormat.format(x);
				// A label is drawn only if its half width stays left of the right margin.
				if (nTicks + (w.length() * CHAR_W)/2 < width - RM_X)
					fontSmall.render(nTicks, height-BM_Y, w);
				}
	}

/**
 * Log decade axis across 700 pixels. floor of the low log10 and ceil of the high log10 give whole
 * decades; e.g. 0.01 to 10 gives first decade -2 and 3 decades of 233 pixels. The range must cross
 * a power of ten, otherwise nDecades is 0 and the integer division throws.
 */
void drawXLogTickMarks(KImage img, double dPeriodMin, double dPeriodMax)
	{
	KFont font = new KFont(img, 0, CHAR_H, 5);
	double			dMin = dPeriodMin, dMax = dPeriodMax;
	double			dMinLog = Math.floor(Math.log(dMin)/log10);
	double			dMaxLog = Math.ceil(Math.log(dMax)/log10);
	int					nFirstDecade = (int)dMinLog;
	int 				nDecades = (int)(dMaxLog - dMinLog);

	int					i=0, j=0, k=0, nTicks, pixelsPerDecade;
	double 			dTemp;

	pixelsPerDecade = (width - LM_X - RM_X) / nDecades;

	// Ticks sit at j*10^i for j = 1..10, placed at LM_X + pixelsPerDecade*(i + log10 j). The last
	// decade gets only its j = 1 tick at the right end, and j = 10 lands on the next decade's j =
	// 1 position.
	for (i=0; i<=nDecades; ++i)					// number of decades
		for (j=1; j<10+1; ++j)					// number of divisions within a decade
			{
			if (j==1)
				k=1;
			else if (i==nDecades)
				break;
			else
				k = 0;

			dTemp = Math.log(j * Math.pow(10, i));
			nTicks = (int)(LM_X + pixelsPerDecade * dTemp/log10);

			img.line(nTicks, height-1-BM_Y,
							nTicks, height-BM_Y-10, 0);

			// Decade ticks are doubled and labeled "10" with the exponent nFirstDecade + i drawn
			// by a second render with different alignment, but only when it fits before the right
			// margin.
			if (k==1)							// there is a lower pixel shoulder !
				{
				img.line(nTicks+1, height-1-BM_Y,
									nTicks+1, height-BM_Y-10, 0);

				String temp = "" + (nFirstDecade + i);
				if (nTicks + temp.length() * CHAR_W < width - RM_X)
					{
					font.setAlign(4);
					font.render(nTicks, height-BM_Y+6, "10");
					font.setAlign(3);
					font.render(nTicks, height-BM_Y, temp);
					}
				}
			}
	}

/**
 * Same decade scheme as the x axis, measured up from the bottom of the plot (y = 580) over 565
 * pixels. Here dMinLog holds the top decade (ceil of log10 of the max) and dMaxLog the bottom one.
 * Example: 1e-3 to 1e2 gives 5 decades of 113 pixels.
 */
void drawYLogTickMarks(KImage img, double dMinPower, double dMaxPower)
	{
	KFont				font = new KFont(img, 0, CHAR_H, 5);

	double 			dMinLog = Math.ceil(Math.log(dMaxPower)/log10);
	double			dMaxLog = Math.floor(Math.log(dMinPower)/log10);
	int					nLastDecade = (int)dMinLog, nFirstDecade = (int)dMaxLog;
	int					nDecades = nLastDecade - nFirstDecade;

	int					i=0, j=0, k=0, nTicks, pixelsPerDecade;
	double			dTemp;

	pixelsPerDecade = (height - TM_Y - BM_Y) / nDecades;

	for (i=0; i<=nDecades; ++i)													// number of decades
		for (j=1; j<10+1; ++j)													// number of divisions within a decade
			{
			if (j==1)
				k=1;
			else if (i==nDecades)
				break;
			else
				k = 0;

			dTemp = Math.log(j * Math.pow(10, i));
			nTicks = (int)(height-BM_Y - pixelsPerDecade*dTemp/log10);

			img.line(LM_X, nTicks, LM_X+10, nTicks, 0);
			if (k==1)							// there is a lower pixel shoulder !
				{
				img.line(LM_X, nTicks+1, LM_X+10, nTicks+1, 0);
				String temp = "" + (nFirstDecade + i);
				// Labels are right-aligned by hand, one character wider than the exponent, left of
				// the axis.
				int nStringWidth = (temp.length()+1) * CHAR_W;
				font.setAlign(4);
				font.render(LM_X-nStringWidth, nTicks-6, "10");
				font.setAlign(3);
				font.render(LM_X-nStringWidth, nTicks-12, temp);
				}
			}
	}

/**
 * Draws a polyline with x = round(xScaling*index) and y = round(yScaling*value), both relative to
 * the origin; x is capped at xAxisWidth and y clamped to ±yAxisHeight so the trace stays in its
 * slot.
 */
private void drawLinearData(KImage graphics, double[] stuff, int xOrigin, int yOrigin,
		double xScaling, double yScaling, int xAxisWidth, int yAxisHeight, int color)
	{
	int prevYPixel = 0;
	int prevXPixel = 0;

	// draw curve

	for(int ix=0; ix<stuff.length; ++ix)
		{
		int				x = (int)Math.round(xScaling * (ix));
		int				y = (int)Math.round(yScaling * (stuff[ix] * 1));

		if (x>xAxisWidth)
			x = xAxisWidth;

		if (y>yAxisHeight)
			y = yAxisHeight;
		if (y<-yAxisHeight)
			y = -yAxisHeight;

		// The first segment starts and ends at the first point, so no line runs in from the
		// origin.
		if (ix == 0)
			{
			prevXPixel = x;
			prevYPixel = y;
			}

		graphics.line(prevXPixel + xOrigin, prevYPixel + yOrigin,
					x + xOrigin, y + yOrigin, color);

		prevXPixel = x;
		prevYPixel = y;
		}
	}

/**
 * Plots each channel's PSD and then the limit line on the same log-log scaling as the tick
 * routines.
 */
private void drawLogData(KImage graphics, double xLowLimit, double xHighLimit, double yLowLimit, double yHighLimit,
		double[] freqData, double[][] psd,
		int numXSegments, double[] xLimits, double[] yLimits)
	{			// xLowLimit, xHighLimit : Log(xLowLimit) & Log(xHighLimit) are the limits on the X-axis
					// yLowLimit, yHighLimit : Log(yLowLimit) & Log(yHighLimit) are the limits on the Y-axis
					// freqData is data set X, psd is data set Y

	int					nAxisHeight = height - TM_Y - BM_Y;
	int					nAxisWidth = width - LM_X - RM_X;

	int					nTemp;
	double			dMaxLog, dMinLog;

	int					colorIndex=0;

	// axis scaling: dMaxLog is the top Y decade, dMinLog the left X decade

	dMaxLog = Math.ceil(Math.log(yHighLimit)/log10);
	dMinLog = Math.floor(Math.log(yLowLimit)/log10);
	double 			yAxisDecades = dMaxLog-dMinLog;
	// Both operands are int, so pixels per decade is truncated like the tick routines' value, e.g.
	// 565/5 = 113, keeping curves on the same decade spacing as the ticks.
	double 			yPixelsPerOrderOfMag = nAxisHeight/(int)yAxisDecades;

	// dMinLog is reused from here on as the left x decade, while dMaxLog stays the top y decade.
	dMinLog = Math.floor(Math.log(xLowLimit)/log10);
	double 			xAxisDecades = Math.ceil(Math.log(xHighLimit)/log10) - dMinLog;
	double			xPixelsPerOrderOfMag = nAxisWidth / (int)xAxisDecades;

	for (nTemp=lowChan; nTemp<highChan; ++nTemp)
		{
		// Colors are taken in order from index 0 for the first plotted channel, so at most six
		// channels can be drawn.
		int		color = psdColors[colorIndex++];

		// process all points to know if anything is in range

		double 			dX0=0, dY0=0;		// old values

		double 			dX1=0, dY1=0;		// current values
		double			dFreq = freqData[0];

		dX0 = dataXScaling(freqData, 0, xPixelsPerOrderOfMag, LM_X, dMinLog);
		dY0 = dataYScaling(psd[nTemp], 0, yPixelsPerOrderOfMag, TM_Y, dMaxLog);

		int	nIndex=0;

		// Pixel arrays are sized to the full frequency vector; points are stored in order and then
		// joined pairwise.
		int[] 		topCurveXPixel = new int[freqData.length];
		int[] 		topCurveYPixel = new int[freqData.length];

		topCurveXPixel[nIndex] = (int)Math.round(dX0);
		topCurveYPixel[nIndex++] = (int)Math.round(dY0);

		for (int n=1; n<freqData.length; ++n)
			{
			// plot waveform

			dX1 = dataXScaling(freqData, n, xPixelsPerOrderOfMag, LM_X, dMinLog);
			dY1 = dataYScaling(psd[nTemp], n, yPixelsPerOrderOfMag, TM_Y, dMaxLog);

			if (dFreq >= xLowLimit || n <= xHighLimit)
				{
				topCurveXPixel[nIndex] = (int)Math.round(dX1);
				topCurveYPixel[nIndex++] = (int)Math.round(dY1);
				}

			dFreq = n;
			dX0 = dX1; dY0 = dY1;
			}

		for (int n=1; n<freqData.length; ++n)
			graphics.line(topCurveXPixel[n-1], topCurveYPixel[n-1],
					topCurveXPixel[n], topCurveYPixel[n],
					color);
		}

	// The limit line needs at least two points and is drawn in its own color with the same scaling
	// as the data.
	if (numXSegments >= 2)
		{
		double 			dX0=0, dY0=0;		// old values
		double 			dX1=0, dY1=0;		// current values
		double			dFreq = xLimits[0];
		int					nX0 = 0;

		dX0 = dataXScaling(xLimits, 0, xPixelsPerOrderOfMag, LM_X, dMinLog);
		dY0 = dataYScaling(yLimits, 0, yPixelsPerOrderOfMag, TM_Y, dMaxLog);

		int[] 		topCurveXPixel = new int[numXSegments];
		int[] 		topCurveYPixel = new int[numXSegments];

		topCurveXPixel[nX0] = (int)Math.round(dX0);
		topCurveYPixel[nX0++] = (int)Math.round(dY0);

		for (int n=1; n<numXSegments; ++n)
			{
			// plot normal limits

			dX1 = dataXScaling(xLimits, n, xPixelsPerOrderOfMag, LM_X, dMinLog);
			dY1 = dataYScaling(yLimits, n, yPixelsPerOrderOfMag, TM_Y, dMaxLog);

			if (dFreq >= xLowLimit || n <= xHighLimit)
				{
				topCurveXPixel[nX0] = (int)Math.round(dX1);
				topCurveYPixel[nX0++] = (int)Math.round(dY1);
				}

			dFreq = n;
			dX0 = dX1; dY0 = dY1;
			}

		for (int n=1; n<numXSegments; ++n)
			graphics.line(topCurveXPixel[n-1], topCurveYPixel[n-1],
					topCurveXPixel[n], topCurveYPixel[n],
					16711935);
		}
	}

/**
 * Pixel x of a value: the offset plus scale times its decades above the left decade. E.g. value 1,
 * left decade -2 and 233 pixels per decade give 75 + 233*2 = 541.
 */
double		dataXScaling(double[] stuff, int index, double scale, double offset,
																	double logXScale)
	{ return(offset + scale * (Math.log(stuff[index])/log10 - logXScale)); }

/**
 * Pixel y, measured down from the top: the offset plus scale times the decades below the top
 * decade. E.g. top decade 2, value 1 and 113 pixels per decade give 15 + 113*2 = 241.
 */
double		dataYScaling(double[] stuff, int index, double scale, double offset,
																	double logYScale)
	{ return(offset + scale * (logYScale - Math.log(stuff[index])/log10)); }

/**
 * Formats startTime as month, day, year and time to the millisecond, using LocalCalendar when
 * tzSwitch is set and GMTCalendar otherwise; 0 yields "none".
 */
private String convertTime(long startTime, boolean tzSwitch)
	{
	Calendar		dt;

	if (startTime == 0)
		return("none");
	if (tzSwitch)
		dt = new LocalCalendar(startTime);
	else
		dt = new GMTCalendar(startTime);
			
	StringBuffer	buffer = new StringBuffer();

	String			month = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";
	// MONTH is zero-based, so month*3 indexes the three-letter table; e.g. month 2 gives offset 6,
	// "MAR".
	int				x = dt.get(GregorianCalendar.MONTH)*3;
	buffer.append(month.substring(x, x + 3));

	buffer.append(" " + dt.get(GregorianCalendar.DAY_OF_MONTH));
	buffer.append(", " + dt.get(GregorianCalendar.YEAR));
	// Misc.itoa gets a field width of 2 for hours, minutes and seconds and 3 for milliseconds.
	buffer.append("  " + Misc.itoa(dt.get(GregorianCalendar.HOUR_OF_DAY), 2));
	buffer.append(":" + Misc.itoa(dt.get(GregorianCalendar.MINUTE), 2));
	buffer.append(":" + Misc.itoa(dt.get(GregorianCalendar.SECOND), 2));

	buffer.append("." + Misc.itoa(dt.get(GregorianCalendar.MILLISECOND), 3));

	return(buffer.toString());
	}

/**
 * The output file is opened before encoding, so a null encoding leaves an empty file behind; I/O
 * errors are printed, not thrown.
 */
public void saveImage(KImage graphics, String filename)
	{
	PngEncoder	pngEncode=new PngEncoder(graphics, 0, 9);

	try
		{
		FileOutputStream		fs = new FileOutputStream(filename);

		byte[]		png = pngEncode.pngEncode();

		if (png == null)						// error
			System.out.println("Null image");
		else
		 fs.write(png);

		 fs.flush();
		 fs.close();
		}
		catch (IOException ioe)
			{
			ioe.printStackTrace();
			}
	}

/**
 * With no arguments prints usage; otherwise the constructor does all the work.
 */
public static void main(String[] args)
	{
	if (args.length == 0)
		{
		UserMsg.log("PlotToBMP p/n 304835 v3.1");
		UserMsg.log("Copyright (c) 2005, Example Instruments, Inc.");
		UserMsg.log("");
		UserMsg.log("Usage: PlotToBMP filepreamble|flags");

		return;
		}

	new PlotToBMP(args);
	}

	/**
	 * Holds one double array per channel with its ID, sample count and start time, plus one sample
	 * rate for all channels.
	 */
	class ChannelStorage
		{
		private int				_nChannels;
		private int				_nScans;
		private int				_nSps;

		private double[][]	_data=null;
		private String[]		_channelID=null;
		private int[]				_individualNScans=null;
		private long[]			_individualStartTime=null;

		ChannelStorage()
			{
			_nChannels = 0;
			_nScans = 0;
			_nSps = 0;
			}

		/**
		 * Sets the channel count and creates the arrays; it must run before any per-channel
		 * setter.
		 */
		public void allocStorage(int nChannels, int nScans)
			{
			_nChannels = nChannels;
			_nScans = nScans;

			_data = new double[_nChannels][_nScans];
			_channelID = new String[_nChannels];
			_individualNScans = new int[_nChannels];
			_individualStartTime = new long[_nChannels];
			}

		/**
		 * Finds the window shared by all channels, from the latest start to the earliest end; each
		 * end is start plus count times the whole-millisecond sample length (1000/_nSps, e.g. 50
		 * at 20 sps), so rates must be 1 to 1000. Returns false when the window is under 1000 ms.
		 * Example at 20 sps: A starts at 0 and B at 1000, each with 100 samples. The window is
		 * 1000-5000, innerLength is 80, A drops its first 20 samples and B its last 20.
		 */
		public boolean checkAggregateChannelTimes()
			{
			int				i;
			long			sampleLength = 1000/_nSps;
			long			startTime = Long.MIN_VALUE;
			long			endTime = Long.MAX_VALUE;
			long			l;

			for (i=0; i<_nChannels; ++i)
				{
				if (startTime < _individualStartTime[i])
					startTime = _individualStartTime[i];
				l = _individualStartTime[i] + _individualNScans[i] * sampleLength;
				if (endTime > l)
					endTime = l;
				}

			// innerLength never exceeds any channel's count minus its skip, so the copy below
			// stays inside each array.
			int		innerLength = (int)((endTime - startTime)/sampleLength);

			if (endTime - startTime < 1000)
				return(false);
	
			for (i=0; i<_nChannels; ++i)
				{
				// Channels that start before the common start or end after the common end are cut
				// down to innerLength, so every array is _nScans long.
				int		skipValues = (int)((startTime - _individualStartTime[i])/sampleLength);
				if (skipValues > 0 || _data[i].length > innerLength)
					{
					double[]		w = new double[innerLength];
					for (int n=0; n<innerLength; ++n)
						w[n] = _data[i][n + skipValues];
					_data[i] = w;
					_individualStartTime[i] = startTime;
					}
				}

			_nScans = innerLength;

			return(true);
			}

		public void setData(int channel, int scan, double value)
			{ _data[channel][scan] = value; }

		public int getScans()
			{ return(_nScans); }

		public int getChannels()
			{ return(_nChannels); }

		public void setSps(int sps)
			{ _nSps = sps; }

		/**
		 * Replaces the channel's array with a new zeroed one of this length, so it must come
		 * before setData for that channel.
		 */
		public void setIndividualNScans(int channel, int value)
			{ _individualNScans[channel]=value; _data[channel]=new double[value]; }

		public void setIndividualStartTime(int channel, long value)
			{ _individualStartTime[channel]=value; }

		public int getSps()
			{ return(_nSps); }

		public double[] getData(int channel)
			{ return(_data[channel]); }

		public void setChannelID(int channel, String id)
			{ _channelID[channel] = id; }

		public String getChannelID(int channel)
			{ return(_channelID[channel]); }

		int getIndividualNScans(int channel)
			{ return(_individualNScans[channel]); }

		long getIndividualStartTime(int channel)
			{ return(_individualStartTime[channel]); }

		/**
		 * Largest absolute value from sample 60*_nSps onward, so the first minute is skipped;
		 * returns 0 when the record is a minute or shorter.
		 */
		double getPeak(int chan)
			{
			double	max = 0;

			for (int n=60*_nSps; n<_nScans; ++n)
				{
				double	value = Math.abs(_data[chan][n]);

				if (value > max)
					max = value;
				}
			return(max);
			}

		/**
		 * Subtracts the average of the first _nScans samples, rounded to a whole number when
		 * doRound is set.
		 */
		void meanRemove(int chan, boolean doRound)
			{
			double	sum = 0;

			for (int n=0; n<_nScans; ++n)
				sum += _data[chan][n];

			double	mean = sum/_nScans;

			if (doRound)
				mean = Math.round(mean);

			for (int n=0; n<_nScans; ++n)
				_data[chan][n] -= mean;
			}
		}
	}
