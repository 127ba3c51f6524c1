package net.norlanix.kiwi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import net.norlanix.kiwi.RadioHarness.Mode;

import org.junit.Test;

public class RulesTest {
  private final Resampler resampler = new Resampler();
  private final short[] in = {1, 2, 3, 4, 5, 6};

  @Test
  public void resamplesToEachOutputRate() {
    assertArrayEquals(new short[] {1, 2, 4, 5}, resampler.crudelyResample(12000, 8000, in));
    assertSame(in, resampler.crudelyResample(12000, 12000, in));
    assertArrayEquals(new short[] {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6}, resampler.crudelyResample(12000, 24000, in));
    short[] x4 = resampler.crudelyResample(12000, 48000, in);
    assertArrayEquals(new short[] {6, 6, 6, 6}, Arrays.copyOfRange(x4, 20, 24));
    assertEquals(24, x4.length);
  }

  @Test
  public void rejectsUnsupportedRates() {
    assertThrows(RuntimeException.class, () -> resampler.crudelyResample(8000, 12000, in));
    assertThrows(RuntimeException.class, () -> resampler.crudelyResample(12000, 44100, in));
  }

  @Test
  public void gainScalesAndClamps() {
    short[] samples = {20000, -20000, 100};
    resampler.applyGain(samples, 2000);
    assertArrayEquals(new short[] {32767, -32767, 200}, samples);
  }

  @Test
  public void modesSurviveAPickle() {
    for (Mode m : Mode.values()) {
      assertSame(m, Mode.unpickle(m.pickle()));
    }
    assertSame(Mode.NONE, Mode.unpickle("am:1:2:3"));
    assertSame(Mode.NONE, Mode.unpickle(""));
  }

  @Test
  public void decodesImaAdpcmFromFreshStateAndCarriesState() {
    ImaAdpcmDecoder decoder = new ImaAdpcmDecoder();
    // Code 7 at step 7 adds 7/8 + 7 + 7/2 + 7/4 = 11 and moves the index to 8 (step 16); code 0
    // then adds 16/8 = 2 and moves it back to 7.
    assertArrayEquals(new short[] {11, 13}, decoder.decode(new byte[] {99, 0x07}, 1));
    // Code 8 at step 14 subtracts 1, code 0 at step 13 adds 1: only with the state carried over.
    assertArrayEquals(new short[] {12, 13}, decoder.decode(new byte[] {0x08}, 0));
    byte[] up = new byte[100];
    Arrays.fill(up, (byte) 0x77);
    short[] out = new ImaAdpcmDecoder().decode(up, 0);
    assertEquals(Short.MAX_VALUE, out[out.length - 1]);
  }
}
