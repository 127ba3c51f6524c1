package net.norlanix.kiwi;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Records what Speaker plays: Robolectric's own shadow drops short writes. */
@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {
  static final List<short[]> written = new ArrayList<>();

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    synchronized (written) {
      written.add(Arrays.copyOfRange(data, offset, offset + size));
      written.notifyAll();
    }
    return size;
  }

  static void reset() {
    synchronized (written) {
      written.clear();
    }
  }

  /** Waits up to 10 s for the i-th buffer played. */
  static short[] awaitWrite(int i) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    synchronized (written) {
      while (written.size() <= i && System.currentTimeMillis() < end) written.wait(100);
      return written.get(i);
    }
  }

  /** Waits up to 5 s until no thread runs a Speaker or a KiwiClient; false if one still does. */
  static boolean awaitRadioStopped() throws InterruptedException {
    for (int tries = 0; tries < 50; tries++) {
      boolean running = false;
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
        for (StackTraceElement e : stack) {
          running |= e.getMethodName().equals("run") && (e.getClassName().equals(Speaker.class.getName())
              || e.getClassName().equals(KiwiClient.class.getName()));
        }
      }
      if (!running) return true;
      Thread.sleep(100);
    }
    return false;
  }
}
