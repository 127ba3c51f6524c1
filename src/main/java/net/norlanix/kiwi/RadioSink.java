package net.norlanix.kiwi;

// Abstraction layer for putting audio somewhere.
public interface RadioSink {
  // Called when it is time to stop the radio.
  void stop();

  // addAudio receives audio samples from the radio.
  void addAudio(short[] buf);
}
