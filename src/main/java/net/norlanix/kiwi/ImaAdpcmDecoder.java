package net.norlanix.kiwi;

// Standard IMA ADPCM.  The predictor and step index carry over from one
// call to the next, so one decoder serves a connection's whole stream.
public class ImaAdpcmDecoder {
  static final int[] STEPS = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
    337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
    1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
    8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
    32767
  };
  static final int[] INDEX_STEPS = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

  private int predictor = 0;
  private int index = 0;

  /**
   * Each byte from offset to the end holds two 4-bit codes, low nibble first, so n bytes give 2n
   * samples.
   */
  public short[] decode(byte[] bb, int offset) {
    short[] out = new short[(bb.length - offset) * 2];
    for (int i = offset; i < bb.length; i++) {
      out[(i - offset) * 2] = next(bb[i] & 0x0f);
      out[(i - offset) * 2 + 1] = next((bb[i] >> 4) & 0x0f);
    }
    return out;
  }

  private short next(int code) {
    int step = STEPS[index];
    int diff = step >> 3;
    if ((code & 4) != 0) diff += step;
    if ((code & 2) != 0) diff += step >> 1;
    if ((code & 1) != 0) diff += step >> 2;
    predictor += (code & 8) != 0 ? -diff : diff;
    predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
    index = Math.max(0, Math.min(STEPS.length - 1, index + INDEX_STEPS[code]));
    return (short) predictor;
  }
}
