package net.norlanix.kiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class MainActivityTest {
  private static final String SERVER = "radio.example:8073/";
  private final ReceiverStandIn standIn = new ReceiverStandIn(8073);
  private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

  @Before
  public void setUp() throws Exception {
    RecordingAudioTrack.reset();
    standIn.start();
    assertTrue(standIn.await("listening"));
    controller.setup();
  }

  @After
  public void tearDown() throws Exception {
    controller.pause().stop().destroy();
    assertTrue(RecordingAudioTrack.awaitRadioStopped());
    standIn.stop(1000);
  }

  private View screen() {
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    return content.getChildAt(0);
  }

  private static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    if (v instanceof ListView) {
      ListView list = (ListView) v;
      for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    } else if (v instanceof TextView) {
      out.add(((TextView) v).getText().toString());
    }
    return out;
  }

  private static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
    if (v instanceof ViewGroup && !(v instanceof ListView)) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T found = find(((ViewGroup) v).getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Clicks the first list entry that starts with the prefix, as a tap does. */
  private void click(String prefix) {
    ListView list = screen() instanceof ListView ? (ListView) screen() : find(screen(), ListView.class, null);
    List<String> labels = texts(list);
    for (int i = 0; i < labels.size(); i++) {
      if (labels.get(i).startsWith(prefix)) {
        list.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no entry " + prefix + " in " + labels);
  }

  private void back() {
    controller.get().onBackPressed();
  }

  private void assertShows(String... entries) {
    assertTrue(texts(screen()).toString(), texts(screen()).containsAll(List.of(entries)));
  }

  private void playStandIn() throws Exception {
    click("Server");
    click(SERVER);
    RecordingAudioTrack.awaitWrite(0);
  }

  @Test
  public void launchShowsMainMenu() {
    assertEquals(List.of("Ham Listen for KiwiSDR", "",
        "+100", "+10", "+1", "+0.1", "-100", "-10", "-1", "-0.1",
        "Freq: 5000.000 kHz", "Mode: AM", "Server: ", "Geek Menu"), texts(screen()));
  }

  @Test
  public void tuningButtonsRetune() throws Exception {
    playStandIn();
    find(screen(), Button.class, "+1").performClick();
    find(screen(), Button.class, "-0.1").performClick();
    assertShows("Freq: 5000.900 kHz");
    assertTrue(standIn.await("SET mod=am low_cut=-5000 high_cut=5000 freq=5000.900"));
  }

  @Test
  public void presetFrequencySetsFrequency() {
    click("Freq");
    assertShows("-> Type your own frequency <-", "7034.000", "14300.000");
    click("7034.000");
    assertEquals("7034.000", ShadowToast.getTextOfLatestToast());
    assertShows("Freq: 7034.000 kHz");
  }

  @Test
  public void typedFrequencyIsSavedAndReused() {
    click("Freq");
    click("-> Type your own");
    EditText field = find(screen(), EditText.class, "0.000");
    assertShows("Enter frequency in kHz.", "Save");
    field.setText("7074.5");
    find(screen(), Button.class, "Save").performClick();
    assertShows("Freq: 7074.500 kHz");
    click("Freq");
    click("-> Type your own");
    field = find(screen(), EditText.class, "7074.500");
    field.setText("");
    find(screen(), Button.class, "Save").performClick();
    assertShows("Freq: 7074.500 kHz");
  }

  @Test
  public void modeListSetsMode() {
    click("Mode");
    assertEquals(List.of("NONE", "AM", "CW", "LSB", "USB", "AM_Narrow", "CW_Narrow", "LSB_Narrow", "USB_Narrow"),
        texts(screen()).subList(1, 10));
    click("USB_Narrow");
    assertEquals("USB_Narrow", ShadowToast.getTextOfLatestToast());
    assertShows("Mode: USB_Narrow");
  }

  @Test
  public void serverListStartsAndStopsRadio() throws Exception {
    click("Server");
    assertShows("(none)", "203.0.113.10:8073/", SERVER);
    click(SERVER);
    assertShows("Server: " + SERVER);
    RecordingAudioTrack.awaitWrite(0);
    click("Server");
    click("(none)");
    assertShows("Server: ");
    assertTrue(RecordingAudioTrack.awaitRadioStopped());
  }

  @Test
  public void geekMenuRestartsRadioWithEachSetting() throws Exception {
    playStandIn();
    click("Geek Menu");
    click("Compression: On");
    click("Compression: off");
    assertTrue(standIn.await("SET compression=0"));
    assertShows("Compression: Off");
    click("Rate");
    assertShows("Crude Resample: 8000", "Best: 12000", "Crude Resample: 48000");
    click("Crude Resample: 24000");
    RecordingAudioTrack.reset();
    assertEquals(2 * ReceiverStandIn.FRAME_SAMPLES, RecordingAudioTrack.awaitWrite(1).length);
    assertShows("Rate: 24000");
    click("AF Gain");
    click("AF Gain: 10 db");
    RecordingAudioTrack.reset();
    short max = 0;
    for (short s : RecordingAudioTrack.awaitWrite(1)) max = (short) Math.max(max, s);
    assertEquals(Short.MAX_VALUE, max);
    assertShows("AF Gain: \u00d7 10.00");
  }

  @Test
  public void serverParamsListValuesSortedAndGoBackToGeekMenu() throws Exception {
    playStandIn();
    click("Geek Menu");
    click("View server params");
    assertEquals(List.of("bandwidth = 30000000", "load_cfg.rx_name = Stand-in receiver",
        "load_cfg.rx_location = This machine", "load_cfg.antenna.type = dipole",
        "load_cfg.antenna.height = 10", "ready = +"), texts(screen()));
    back();
    assertShows("View server params");
  }

  @Test
  public void serverParamsSkipLoadCfgWithBadEscape() throws Exception {
    standIn.values = "load_cfg=%7B%22rx_name%22%3A%22100%%22%7D bandwidth=30000000";
    playStandIn();
    click("Geek Menu");
    click("View server params");
    assertEquals(List.of("bandwidth = 30000000"), texts(screen()));
  }

  @Test
  public void mainMenuShowsReceiverNameAndLocation() throws Exception {
    playStandIn();
    click("Geek Menu");
    back();
    assertShows("Stand-in receiver\nThis machine", "Geek Menu");
  }

  @Test
  public void backGoesUpOneLevel() {
    for (String sub : new String[] {"Mode", "Freq", "Server", "Geek Menu"}) {
      click(sub);
      back();
      assertShows("Geek Menu", "Freq: 5000.000 kHz");
    }
    click("Freq");
    click("-> Type your own");
    back();
    assertShows("Geek Menu");
    click("Geek Menu");
    for (String sub : new String[] {"Compression", "Rate", "AF Gain"}) {
      click(sub);
      back();
      assertShows("Compression: On", "Rate: 12000");
    }
    back();
    assertFalse(controller.get().isFinishing());
    back();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void rotationRebuildsMainMenuAndKeepsPlaying() throws Exception {
    playStandIn();
    MainActivity activity = controller.get();
    click("Geek Menu");
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    assertSame(activity, controller.get());
    assertShows("Freq: 5000.000 kHz", "Server: " + SERVER);
    RecordingAudioTrack.reset();
    RecordingAudioTrack.awaitWrite(1);
    synchronized (standIn.seen) {
      assertFalse(standIn.seen.contains("closed"));
    }
  }

  @Test
  public void savedStateSurvivesRecreation() throws Exception {
    click("Freq");
    click("7034.000");
    click("Mode");
    click("USB");
    playStandIn();
    controller.recreate();
    assertShows("Freq: 7034.000 kHz", "Mode: USB", "Server: " + SERVER);
    RecordingAudioTrack.reset();
    RecordingAudioTrack.awaitWrite(0);
  }

  @Test
  public void pauseStopsAudio() throws Exception {
    playStandIn();
    controller.pause();
    assertTrue(RecordingAudioTrack.awaitRadioStopped());
    assertTrue(standIn.await("closed"));
  }
}
