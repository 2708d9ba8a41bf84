/*
 * Runs a command-line check of one recorded event file. It loads the file and its time series,
 * picks a first usable scan per channel from the header version, and takes channel 1 from that
 * scan onward. That channel is mean-removed and divided by a calibration factor, then paired with
 * a generated SRT wave of the same length. From the pair, TFDataSet computes gain and phase for
 * window types 0, 1 and 2, each set beside the EPITFGainTheoDataSet theoretical gain. All work
 * runs in the constructor, which main drives with the first argument, and every result goes out
 * through UserMsg.
 */
package kmi.utilities;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.altus.GenericEvent;
import kmi.tools.Complex;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.TFDataSet;
import kmi.tools.UserMsg;

//-----Test Main Program----------------------------------------------------

public class SensorAnalystTester {
   /**
    * Only the file path comes from outside; it is used both to load the event and to read its time
    * series, and every other setting is fixed here.
    */
   public SensorAnalystTester(String inputFiles_Str) {
      // baseline is both the start of the dip search below and the first scan used when no dip is
      // found.
      int baseline = 35;
      double frqStart = 4.0, corFreq = 200.0;
      // corFreq and currentOverlap go unchanged into every TFDataSet built below, and meanType
      // into both DataSets before their mean is removed.
      double currentOverlap = 0.63;
      int meanType = 0;
      // debug gates the Complex self-test, the per-scan dumps and the summary lines, and chooses
      // the full three-window table over the short four-column one.
      boolean debug = true;

      //*************************************
      int i, j = 0;

      try {
         if(debug) {
            Complex z = new Complex(1.0, 2.0);
            Complex z2 = new Complex(3.0, 4.0);
            Complex z3 = new Complex(0.0, 0.0);

            // If minus and times are complex subtraction and product, the lines should read -2.0
            // -2.0 for (1+2i)-(3+4i) and -5.0 10.0 for (1+2i)(3+4i), since 1*3-2*4 = -5 and
            // 1*4+2*3 = 10.
            z3.assign(z.minus(z2));
            UserMsg.info("Complex Number Minus Test: " + z3.re + " " + z3.im);
            z3.assign(z.times(z2));
            UserMsg.info("Complex Number Times Test: " + z3.re + " " + z3.im);
            z3.inverseAssign(z3);
            UserMsg.info("Complex Number inverse Test: " + z3.re + " " + z3.im);
         }

         //** load file
         GenericEvent evt = new GenericEvent();
         // If the file does not load, nothing is printed and only cleanupBeforeExit runs; a failed
         // time-series read instead reports the text that call appended to retMsg.
         if(evt.loadFromFile(inputFiles_Str)) {
            StringBuffer retMsg = new StringBuffer();
            if(evt.readTimeSeriesFromFile(inputFiles_Str, retMsg)) {

               //** Determine correct beginning scan for each channel
               float CalCoilSensitivity0 = 0.0f;
               float Sensitivity0 = 0.0f;
               double epiSensorGRange0 = 0.0;
               int i_val0 = 0;
               // Holds one first-scan index per used channel; entries the version branches do not
               // set keep Java's default of 0.
               int[] scanZero = new int[evt.getUsedChannels()];
               //** index starts with 35
               int scn_index = baseline;
               int hdrVers = evt.getHeaderVersion();
               // The header version alone decides the first scan: 140 uses scan 46 on every
               // channel, 130 searches the first three channels for a dip, and any other version
               // starts at scan 0.
               if(hdrVers == 140) {
                  for(i = 0; i < evt.getUsedChannels(); i++) {
                     scanZero[i] = 46;
                  }
               }
               else if(hdrVers == 130) {
                  // Dumps scans 36 to 45 of the first three channels as integers, using the same
                  // scale factor as the dip-search messages below.
                  if(debug) {
                     for(i = 0; i < 3; i++) {
                        UserMsg.info("Ch " + (i + 1));
                        for(j = 36; j < 46; j++) {
                           i_val0 = (int) (evt.getEvtData(i, j) * 8388.608 / 2.5);
                           UserMsg.info(" scn= " + j + "  " + i_val0);
                        }
                     }
                     UserMsg.info("Find SRT start - ");
                  }

                  //** Find the first scan after the "jump", for each Channel.
                  for(i = 0; i < 3; i++) {
                     int talkative = 0;
                     if(debug) {
                        talkative = 1;
                        UserMsg.info("Ch " + (i + 1));
                     }
                     else {
                        talkative = 0;
                     }
                     //** Look for a transition down and then back up around scan +6.
                     if(evt.getEvtData(i, scn_index + 5) > evt.getEvtData(i, scn_index + 6)
                           && evt.getEvtData(i, scn_index + 6) < evt.getEvtData(i, scn_index + 7)) {
                        if(talkative != 0) {
                           UserMsg.info("+5= " + (int) (evt.getEvtData(i, scn_index + 5) * 8388.608 / 2.5));
                           UserMsg.info("+6= " + (int) (evt.getEvtData(i, scn_index + 6) * 8388.608 / 2.5));
                           UserMsg.info("+7= " + (int) (evt.getEvtData(i, scn_index + 7) * 8388.608 / 2.5));
                           UserMsg.info("start scan = 37 (x)");
                        }
                        // The four tests run from the latest window to the earliest, and the first
                        // match wins. With scn_index 35 this one compares scans 40, 41 and 42, so
                        // a dip at scan 41 gives first scan 37, as does a dip at scan 40 in the
                        // next test.
                        scanZero[i] = 37;
                     }
                     //** Look for a transition down and then back up around scan +5.
                     else if(evt.getEvtData(i, scn_index + 4) > evt.getEvtData(i, scn_index + 5)
                           && evt.getEvtData(i, scn_index + 5) < evt.getEvtData(i, scn_index + 6)) {
                        if(talkative != 0) {
                           UserMsg.info("+4= " + (int) (evt.getEvtData(i, scn_index + 4) * 8388.608 / 2.5));
                           UserMsg.info("+5= " + (int) (evt.getEvtData(i, scn_index + 5) * 8388.608 / 2.5));
                           UserMsg.info("+6= " + (int) (evt.getEvtData(i, scn_index + 6) * 8388.608 / 2.5));
                           UserMsg.info("start scan = 37");
                        }
                        scanZero[i] = 37;
                     }
                     //** Look for a transition down and then back up around scan +4.
                     else if(evt.getEvtData(i, scn_index + 3) > evt.getEvtData(i, scn_index + 4)
                           && evt.getEvtData(i, scn_index + 4) < evt.getEvtData(i, scn_index + 5)) {
                        if(talkative != 0) {
                           UserMsg.info("+3= " + (int) (evt.getEvtData(i, scn_index + 3) * 8388.608 / 2.5));
                           UserMsg.info("+4= " + (int) (evt.getEvtData(i, scn_index + 4) * 8388.608 / 2.5));
                           UserMsg.info("+5= " + (int) (evt.getEvtData(i, scn_index + 5) * 8388.608 / 2.5));
                           UserMsg.info("start scan = 36");
                        }
                        // A dip at scan 39 (scn_index + 4) moves the first scan back by one, to
                        // 36.
                        scanZero[i] = 36;
                     }
                     //** Look for a transition down and then back up around scan +3.
                     else if(evt.getEvtData(i, scn_index + 2) > evt.getEvtData(i, scn_index + 3)
                           && evt.getEvtData(i, scn_index + 3) < evt.getEvtData(i, scn_index + 4)) {
                        if(talkative != 0) {
                           UserMsg.info("+2= " + (int) (evt.getEvtData(i, scn_index + 2) * 8388.608 / 2.5));
                           UserMsg.info("+3= " + (int) (evt.getEvtData(i, scn_index + 3) * 8388.608 / 2.5));
                           UserMsg.info("+4= " + (int) (evt.getEvtData(i, scn_index + 4) * 8388.608 / 2.5));
                           UserMsg.info("start scan = 35");
                        }
                        // A dip at scan 38 gives the same first scan as finding no dip at all.
                        scanZero[i] = baseline;
                     }
                     //** If no transition was found, start at 
                     //** the beginning of the stored scans (35).
                     else {
                        // Each test reads the scans on both sides of its middle scan, so scans 37
                        // through 42 must exist in every searched channel.
                        scanZero[i] = baseline;
                        if(talkative != 0) {
                           UserMsg.info(" default " + baseline);
                        }
                     }
                  }
               }
               else {
                  //** other header versions: no scans are skipped
                  for(i = 0; i < evt.getUsedChannels(); i++) {
                     scanZero[i] = 0;
                  }
               }

               if(debug) {
                  // Reads entries 0 to 2, so it needs at least three used channels.
                  UserMsg.info(" First Scan: " + scanZero[0] + " " + scanZero[1] + " " + scanZero[2]);
               }
               //** Use channel 1 only.
               i = 0;
               // With 1000 scans and a first scan of 37, length is 963 and b[0] holds scan 37;
               // length sizes every series passed to the transfer function code.
               int length = evt.getScanCount() - scanZero[i];
               double[] b = new double[length];
               //** The data are rescaled by (coil sensitivity * sensitivity * gain range / 4),
               //** where the gain range is 2 / sensor gain.
               CalCoilSensitivity0 = evt.getCalCoilSensitivity(i);
               Sensitivity0 = evt.getSensitivity(i);
               epiSensorGRange0 = 2.0 / evt.getEpiSensorGain(i);
               if(debug) {
                  UserMsg.info(" Header Version: " + hdrVers
                        + " Coil: " + CalCoilSensitivity0
                        + " Sensitivity: " + Sensitivity0 + " epiSensorGRange: " + epiSensorGRange0);
               }
               for(int jj = scanZero[i]; jj < evt.getScanCount(); jj++) {
                  b[jj - scanZero[i]] = evt.getEvtData(i, jj);
               }
               DataSet aK = new DataSet(b);

               // dataMean is taken before removeMean runs and is used only in the debug line that
               // prints the channel mean.
               double dataMean = aK.mean();
               aK.meanType(meanType);
               aK.removeMean();
               for(j = 0; j < length; j++) {
                  // The divisor is coil * sensitivity * range / 4. For coil 0.5, sensitivity 2.0
                  // and gain 1, the range is 2.0 and the divisor 0.5, so each value doubles. A
                  // zero coil or sensitivity makes the double division give infinity or NaN rather
                  // than throw.
                  b[j] = aK.valueAt(j) / (CalCoilSensitivity0 * Sensitivity0 * epiSensorGRange0 / 4.0);
               }
               if(debug) {
                  UserMsg.info("after rescale");
               }

               //** generate the SRT input wave
               EPISRTGenerator s_k = new EPISRTGenerator(length, "ETNA");
               // The generated wave is read at indices 0 to length-1, so it must be at least
               // length long to line up sample by sample with b.
               double[] real = s_k.epi_srt();

               if(debug) {
                  UserMsg.info(" EpiSRT Input Channel (Witout Mean Removed)");
                  for(j = 0; j < length; j++) {
                     UserMsg.info(" " + j + " " + real[j]);
                  }
               }

               //** rescale the srt data
               DataSet sK = new DataSet(real);
               // The input wave gets the same meanType and mean removal as the data channel, so
               // both TFDataSet series are treated alike.
               sK.mean();
               sK.meanType(meanType);
               sK.removeMean();
               for(j = 0; j < length; j++) {
                  real[j] = sK.valueAt(j);
               }

               //** Compute Transfer function Information
               TFDataSet tf = new TFDataSet(real, b, length, evt.getSampleRate(), corFreq, currentOverlap, 0);
               int tfpts = tf.tfPoints();
               double[] gain_factor = tf.gain_factor();
               double[] phase_factor = tf.phase_factor();
               double freqStep = tf.tfFreqStep();
               // 9.765625 Hz and 0.1024 s are reciprocals (1 / 9.765625 = 0.1024), so these two
               // pairs query the same point, once by frequency and once by period.
               double specificGainValue = tf.tfGainValueAtFreq(9.765625);
               double specificPhaseValue = tf.tfPhaseValueAtFreq(9.765625);
               double specificPeriodGainValue = tf.tfGainValueAtPeriod(0.1024);
               double specificPeriodPhaseValue = tf.tfPhaseValueAtPeriod(0.1024);
               double[] periodArray = new double[tfpts];
               double[] freq_array = new double[tfpts];
               // The frequency and period axes come from the type 0 result and are reused for
               // every window type in the printout.
               for(i = 0; i < tfpts; i++) {
                  freq_array[i] = tf.tfFreqAt(i);
                  periodArray[i] = tf.tfPeriodAt(i);
               }

               //** theoretical gain for each window type
               int winType = 0;
               // tfpts and freqStep from the type 0 result size every theoretical gain array, and
               // the table loop indexes the type 1 and 2 arrays up to tfpts. Each window type must
               // therefore give the same number of points.
               double[] theo_factor = new EPITFGainTheoDataSet(tfpts, freqStep, winType).gain_theo();

               winType = 1;
               // tf is replaced for each window type, so the earlier frequency queries,
               // phase_factor and the axis arrays all belong to the type 0 result.
               tf = new TFDataSet(real, b, length, evt.getSampleRate(), corFreq, currentOverlap, winType);
               double[] gain_factor2 = tf.gain_factor();
               double[] theo_factor2 = new EPITFGainTheoDataSet(tfpts, freqStep, winType).gain_theo();

               winType = 2;
               tf = new TFDataSet(real, b, length, evt.getSampleRate(), corFreq, currentOverlap, winType);
               double[] gain_factor3 = tf.gain_factor();
               double[] phase_factor3 = tf.phase_factor();
               double[] theo_factor3 = new EPITFGainTheoDataSet(tfpts, freqStep, winType).gain_theo();

               //*******************************************************
               //** print some data 
               String s0;
               // Result formatting
               DecimalFormat myuser_f = new DecimalFormat();
               // Every number prints with exactly five decimals and no grouping, so 1234.5 appears
               // as 1234.50000.
               myuser_f.setMinimumFractionDigits(5);
               myuser_f.setMaximumFractionDigits(5);
               myuser_f.setGroupingUsed(false);

               // *** Summary Output
               if(debug) {
                  int h, m, sec;
                  // getStartTime is passed to Date as milliseconds since the epoch, and the fields
                  // are read in GMT so the printed time does not depend on the machine's zone.
                  Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                  cal.setTime(new Date(evt.getStartTime()));
                  h = cal.get(Calendar.HOUR_OF_DAY);
                  m = cal.get(Calendar.MINUTE);
                  sec = cal.get(Calendar.SECOND);
                  String sTime = "";
                  sTime = Misc.itoa(h, 2) + ":" + Misc.itoa(m, 2) + ":" + Misc.itoa(sec, 2);
                  String sDate = "";
                  // h, m and sec are reused for year, month and day; Calendar.MONTH counts from
                  // zero, hence the + 1 below.
                  h = cal.get(Calendar.YEAR);
                  m = cal.get(Calendar.MONTH);
                  sec = cal.get(Calendar.DAY_OF_MONTH);
                  sDate = Misc.itoa(h, 4) + "/" + Misc.itoa(m + 1, 2) + "/" + Misc.itoa(sec, 2);
                  String print = new String("" + evt.getSerialNumber());
                  String serNum = new String(print + "," + inputFiles_Str);
                  String start = new String(serNum + "," + sTime);
                  // The summary line is comma-separated: serial number, file path, start time and
                  // start date, followed by one mean per used channel.
                  String dateSerNumStart = new String(start + "," + sDate);
                  //** get mean for all channels
                  for(i = 0; i < evt.getUsedChannels(); i++) {
                     double channelSum = 0;

                     // Each channel's mean starts at that channel's own first scan, so under
                     // version 130 any channel past the third is averaged over the whole record.
                     for(int jj = scanZero[i]; jj < evt.getScanCount(); jj++) {
                        channelSum += evt.getEvtData(i, jj);
                     }
                     // The divisor is the number of scans summed; a first scan equal to the scan
                     // count gives 0/0, which yields NaN rather than an exception.
                     dateSerNumStart += "," + myuser_f.format(channelSum / (evt.getScanCount() - scanZero[i]));
                  }
                  UserMsg.info(dateSerNumStart);
               }

               if(debug) {
                  UserMsg.info("" + "Mean for Data Channel (mv): " + myuser_f.format(dataMean));
               }

               if(debug) {
                  UserMsg.info(" Data Points: " + length
                        + "   Sample Rate: " + evt.getSampleRate()
                        + "              TF Points: " + tfpts);

                  UserMsg.info(" CorFreq(Hz): " + corFreq
                        + "  Overlap: " + currentOverlap
                        + "                  FreqStep (Hz): " + freqStep);

                  UserMsg.info(" TF   9.766 Hz       Gain: " + specificGainValue +
                        "     Phase: " + specificPhaseValue);

                  UserMsg.info(" TF 1/9.766 Second   Gain: " + specificPeriodGainValue + "     Phase: " + specificPeriodPhaseValue);
               }

               // ***** Load arrays and post them here
               if(debug) {
                  // Columns follow the header: type 0 gain and theory, type 1 gain and theory,
                  // type 0 phase, then type 2 gain, theory and phase.
                  UserMsg.info(" F(100Hz)  P(sec)  GainA(dB) TGainA(dB) Gain(dB) TGain(dB) Phase(deg) Gain     TGain   Phase(deg*PI/1000)");

                  for(int map_iter = 0; map_iter < tfpts; map_iter++) {
                     s0 = "  " + myuser_f.format(freq_array[map_iter] / 100.0);
                     s0 += "  " + myuser_f.format(periodArray[map_iter]);
                     s0 += "  " + myuser_f.format(gain_factor[map_iter]);
                     s0 += "  " + myuser_f.format(theo_factor[map_iter]);
                     s0 += "   " + myuser_f.format(gain_factor2[map_iter]);
                     s0 += "   " + myuser_f.format(theo_factor2[map_iter]);
                     s0 += "  " + myuser_f.format(phase_factor[map_iter]);
                     s0 += "   " + myuser_f.format(gain_factor3[map_iter]);
                     s0 += "  " + myuser_f.format(theo_factor3[map_iter]);
                     s0 += "  " + myuser_f.format(phase_factor3[map_iter]);
                     UserMsg.info(s0);
                  }
               }
               else {
                  // The short table prints only type 0 results: frequency divided by 100, gain,
                  // theoretical gain and phase.
                  for(int map_iter = 0; map_iter < tfpts; map_iter++) {
                     s0 = "  " + myuser_f.format(freq_array[map_iter] / 100.0);
                     s0 += "  " + myuser_f.format(gain_factor[map_iter]);
                     s0 += "   " + myuser_f.format(theo_factor[map_iter]);
                     s0 += "    " + myuser_f.format(phase_factor[map_iter]);
                     UserMsg.info(s0);
                  }
               }
            }
            else {
               UserMsg.error("* " + retMsg.toString());
            }
         }
         // Runs after a successful or a failed load alike, but is skipped when an IOException
         // leaves the try block.
         evt.cleanupBeforeExit();
      }
      catch(IOException e) {
         // Only IOException is caught; runtime errors such as an index past the stored scans
         // propagate out of the constructor.
         UserMsg.error("*** Can't deal with input file");
      }
   }

   static public void main(String args[]) {
      // Needs the input file path as its one argument; with no arguments, args[0] throws
      // ArrayIndexOutOfBoundsException.
      new SensorAnalystTester(args[0]);
   }
}
