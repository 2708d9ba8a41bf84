/*
 * Fills an array of size doubles with a 12-bit pseudo-random sequence. It computes halfSize values
 * from r = (r*2041 + 3235) & 0xFFF, seeded with 0 and scaled by 5.0 when the header is "Makalu",
 * and otherwise seeded with 2048 and scaled by 1.25. Each value is centred by subtracting 2048 and
 * then written twice in a row.
 */
package kmi.utilities;

public class EPISRTGenerator {

  boolean ESGDetermined;
  double[] epi_srt;
  int r[];
  int halfSize;
  int size;
  String header;

  public EPISRTGenerator(int s, String h) {
    size = s;
    header = h;
    halfSize = size/2;
    r = new int[halfSize];
    epi_srt = new double[size];
    ESGDetermined = false;
    epiSRT();
  }

  public double[] epi_srt() {
    epiSRT();
    return epi_srt;
  }

  boolean epiSRT(){
    if(!ESGDetermined){
      double volt_per_bit = 1.0;
      if(header.equals("Makalu")) {
        r[0] = 0;
        volt_per_bit = 5.0;
      }
      else {
        r[0] = 2048;
        volt_per_bit = 1.25;
      }
    for(int i = 1; i < halfSize; i++) {
      // Example with seed 2048: 2048*2041 + 3235 = 4183203, which masks to 1187, centres to -861
      // and scales to -1076.25. Because the mask keeps every term below 4096, the product always
      // fits in an int.
      r[i] = r[i-1]*2041 + 3235;
      r[i] = r[i] & 0xFFF; // 12-bit mask
    }
    for(int i = 0; i < halfSize; i++) {
      r[i] = r[i] - 2048; // center around zero
    }
    for(int i = 0; i < halfSize; i++) {
      epi_srt[2*i] = r[i]*volt_per_bit; // in volts
      epi_srt[2*i+1] = epi_srt[2*i]; // in volts
    }
    }
    return true;
  }
}
