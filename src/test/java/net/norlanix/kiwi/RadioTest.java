package net.norlanix.kiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.norlanix.kiwi.RadioHarness.Mode;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class RadioTest {
  private final ReceiverStandIn standIn = new ReceiverStandIn(8073);
  private final RadioHarness radio = new RadioHarness();

  @Before
  public void setUp() throws Exception {
    RecordingAudioTrack.reset();
    standIn.start();
    assertTrue(standIn.await("listening"));
  }

  @After
  public void tearDown() throws Exception {
    radio.stop();
    assertTrue(RecordingAudioTrack.awaitRadioStopped());
    standIn.stop(1000);
  }

  private void play(long frequency, int gain, int rate, boolean compress) {
    radio.setConfig(new RadioHarness.Config("radio.example", frequency, Mode.USB, gain, rate, compress));
    radio.start();
  }

  @Test
  public void streamsUncompressedToneResampledWithGainAndStoresValues() throws Exception {
    play(7074000, 2000, 24000, false);
    short[] played = RecordingAudioTrack.awaitWrite(0);
    assertEquals(2 * ReceiverStandIn.FRAME_SAMPLES, played.length);
    for (int i = 0; i < ReceiverStandIn.FRAME_SAMPLES; i++) {
      assertEquals(2 * ReceiverStandIn.tone(i), played[2 * i]);
      assertEquals(played[2 * i], played[2 * i + 1]);
    }
    assertTrue(standIn.await("SET mod=usb low_cut=200 high_cut=2800 freq=7074.000"));
    assertTrue(standIn.await("SET compression=0"));
    assertTrue(radio.serverValues.get("load_cfg").startsWith("%7B%22rx_name%22"));
    assertEquals("30000000", radio.serverValues.get("bandwidth"));
    assertEquals("+", radio.serverValues.get("ready"));
    assertFalse(radio.serverValues.containsKey("owner"));
  }

  @Test
  public void streamsCompressedToneDecoded() throws Exception {
    play(7074000, 500, 8000, true);
    assertTrue(standIn.await("SET compression=1"));
    // The second frame, decoded and resampled 12000 > 8000, follows the tone at half gain.
    short[] played = RecordingAudioTrack.awaitWrite(1);
    assertEquals(ReceiverStandIn.FRAME_SAMPLES * 2 / 3, played.length);
    for (int i = 0; i < played.length; i++) {
      int expected = ReceiverStandIn.tone(ReceiverStandIn.FRAME_SAMPLES + i * 3 / 2) / 2;
      assertTrue(i + ": " + played[i] + " vs " + expected, Math.abs(played[i] - expected) < 400);
    }
  }

  @Test
  public void restartWithSameConnectionRetunesLiveClient() throws Exception {
    play(7074000, 1000, 12000, true);
    assertTrue(standIn.await("SET compression=1"));
    radio.setConfig(new RadioHarness.Config("radio.example", 7075000, Mode.USB, 1000, 12000, true));
    radio.restart();
    assertTrue(standIn.await("SET mod=usb low_cut=200 high_cut=2800 freq=7075.000"));
    synchronized (standIn.seen) {
      assertEquals(1, standIn.seen.stream().filter(s -> s.startsWith("open ")).count());
    }
  }

  @Test
  public void restartAfterStartWithTooLowFrequencyConnectsAgain() throws Exception {
    play(7074000, 1000, 12000, true);
    assertTrue(standIn.await("SET compression=1"));
    play(5000, 1000, 12000, true);
    radio.setConfig(new RadioHarness.Config("radio.example", 7075000, Mode.USB, 1000, 12000, true));
    radio.restart();
    assertTrue(standIn.await("SET mod=usb low_cut=200 high_cut=2800 freq=7075.000"));
  }

  @Test
  public void receiverClosingStopsSpeakerAndClient() throws Exception {
    play(7074000, 1000, 12000, true);
    RecordingAudioTrack.awaitWrite(0);
    for (WebSocket conn : standIn.getConnections()) conn.close();
    assertTrue(RecordingAudioTrack.awaitRadioStopped());
  }
}
