/*
 * Plays mono 16-bit PCM at a fixed rate through an Android AudioTrack on its own thread. Producers
 * call addAudio to queue buffers, and run opens the track, drains the queue and releases the track
 * on exit, whether by stop, an empty buffer or an exception.
 */
package net.norlanix.kiwi;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Speaker extends RunStoppable implements RadioSink {
  private int rate;

  private AudioTrack track;
  BlockingQueue<short[]> queue;

  public Speaker(int rate) {
    this.track = null;
    this.queue = new LinkedBlockingQueue<>();
    this.rate = rate;
  }

  void startPlayer() {
    log.info("Speaker: starting player.");
    // Uses the smallest buffer Android allows for this rate and format.
    int bufsize = AudioTrack.getMinBufferSize(this.rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    this.track = new AudioTrack.Builder()
      .setAudioFormat(new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(this.rate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build())
      .setBufferSizeInBytes(bufsize)
      .build();
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    this.track.play();
    log.info("Speaker: player started.");
  }

  void stopPlayer() {
    log.info("Speaker: stopping player.");
    if (this.track != null) {
      this.track.stop();
      this.track.release();
      this.track = null;
    }
    log.info("Speaker: player stopped.");
  }

  public void run() {
    startPlayer();
    short[] buf = null;

    try {
      while (true) {
        try {
          // The one-second timeout lets the loop notice stop within about a second even when no
          // audio arrives.
          buf = this.queue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
          // Nothing was taken, so no buffer is played again; the stopping flag is checked below.
          buf = null;
        }
        // Checked before writing, so a buffer taken after stop is dropped.
        if (this.getStopping()) return;
        if (buf != null) {
          // A zero-length buffer acts as an end-of-stream marker and ends playback.
          if (buf.length == 0) return;
          this.track.write(buf, 0, buf.length);
        }
      }
    } catch (Exception ex) {
      log.error("Exception during Speaker: " + ex);
    } finally {
      stopPlayer();
    }
  }

  public void addAudio(short[] buf) {
    queue.add(buf);
  }
}
