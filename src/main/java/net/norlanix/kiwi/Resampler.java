/*
 * Scales 16-bit PCM samples in place by a gain given in thousandths. It converts buffers at 12000
 * samples per second to 8000, 24000 or 48000 by dropping or repeating samples, with no filtering.
 */
package net.norlanix.kiwi;

// Collects some crude resampling techniques.
public class Resampler {

  /**
   * Gain is in thousandths: 1000 leaves samples unchanged, and 1500 turns 1000 into 1500. Results
   * are clamped to plus or minus 32767.
   */
  public void applyGain(short[] samples, int gain) {
    for (int i = 0; i < samples.length; i++) {
      int x = samples[i] * gain / 1000;
      if (x > Short.MAX_VALUE) x = Short.MAX_VALUE;
      if (x < -Short.MAX_VALUE) x = -Short.MAX_VALUE;
      samples[i] = (short)x;
    }
  }

  public short[] crudelyResample(int spsIn, int spsOut, short[] in) {
    short[] out = null;

    if (spsIn != 12000) {
      throw new RuntimeException(String.format("Resampler: Input rate %d not supported", spsIn));
    }

    int inLen = in.length;
    switch (spsOut) {
      case 8000:
        // Slice, resample 12>8.
        int outLen800 = (inLen * 2 ) / 3;
        out = new short[outLen800];
        for (int i = 0; i < outLen800; i++) {
          // Keeps two of every three samples: for 9 inputs, outLen800 is 6 and indices 0, 1, 3, 4,
          // 6 and 7 are taken.
          out[i] = in[i * 3 / 2];
        }
        break;
      // The input array itself is returned, so later changes to either one affect both.
      case 12000:
        // Input and output match, nothing to do.
        out = in;
        break;
      case 24000:
        // Cheezers resampling, 2:1
        int outLen2400 = inLen * 2;
        out = new short[outLen2400];
        for (int i = 0; i < inLen; i++) {
          out[i * 2 + 0] = in[i];
          out[i * 2 + 1] = in[i];
        }
        break;
      case 48000:
        // Cheezers resampling, 4:1
        int outLen4800 = inLen * 4;
        out = new short[outLen4800];
        for (int i = 0; i < inLen; i++) {
          out[i * 4 + 0] = in[i];
          out[i * 4 + 1] = in[i];
          out[i * 4 + 2] = in[i];
          out[i * 4 + 3] = in[i];
        }
        break;
      default:
        // Other output rates are not supported.
        throw new RuntimeException(String.format("Resampler: Output rate %d not supported", spsOut));
    }
    return out;
  }

}
