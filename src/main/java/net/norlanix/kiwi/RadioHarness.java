package net.norlanix.kiwi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RadioHarness {
  public static class Config {
    public String server;
    public long frequency;
    public Mode mode;
    public int gain;
    public int rate;
    public boolean compress;

    public Config(String server, long frequency, Mode mode, int gain, int rate, boolean compress) {
      this.server = server;
      this.frequency = frequency;
      this.mode = mode;
      this.gain = gain;
      this.rate = rate;
      this.compress = compress;
    }
  }

  /**
   * Narrow entries reuse the wide entry's name, so a Mode is identified only by its name together
   * with its cut and offset values.
   */
  public enum Mode {
    NONE("", 0, 0, 0),
    AM("am", -5000, 5000, 0),
    CW("cw", 300, 700, -500),
    LSB("lsb", -2800, -200, 0),
    USB("usb", 200, 2800, 0),
    AM_Narrow("am", -3000, 3000, 0),
    CW_Narrow("cw", 470, 530, -500),
    LSB_Narrow("lsb", -2200, -300, 0),
    USB_Narrow("usb", 300, 2200, 0)
    ;

    public String name;
    public int low_cut;
    public int high_cut;
    public int offset;

    Mode(String aName, int aLow, int aHigh, int off) {
      this.name = aName;
      this.low_cut = aLow;
      this.high_cut = aHigh;
      this.offset = off;
    }

    // Convert our enum entry into a string for storage.
    public String pickle() {
      // Locale.ROOT keeps plain ASCII digits and minus signs whatever the device locale, so
      // Integer.parseInt can read the fields back.
      return String.format(Locale.ROOT, "%s:%d:%d:%d", name, low_cut, high_cut, offset);
    }

    /**
     * Accepts the four colon-separated fields that pickle writes, and all three numeric fields must
     * parse as ints or NumberFormatException is thrown. Any other field count, or no matching
     * entry, gives NONE.
     */
    public static Mode unpickle(String val) {
      String [] parts = val.split(":");
      if (parts.length == 4) {
        int lo = Integer.parseInt(parts[1]);
        int hi = Integer.parseInt(parts[2]);
        int off = Integer.parseInt(parts[3]);
        for (Mode m : Mode.values()) {
          if (m.name.equals(parts[0]) && m.low_cut == lo && m.high_cut == hi && m.offset == off) {
            return m;
          }
        }
      }
      return NONE;
    }
  }

  private KiwiClient client;
  private Speaker speaker;
  private Config next;
  private Config current = new Config("", 0, Mode.NONE, 1000, 12000, true);
  public Map<String,String> serverValues;

  public RadioHarness() {
    reset();
  }

  /**
   * Nulling both references makes the next restart() go through start().
   */
  synchronized public void stop() {
    if (client != null) { client.stop(); }
    client = null;
    if (speaker != null) {
      speaker.stop();
    }
    speaker = null;
  }

  // Set the desired config; it takes effect on the next start or restart.
  synchronized public void setConfig(Config cfg) {
    // For the server, we don't really have a unified "reconnect".
    if (cfg.server.equals("") || !cfg.server.equals(current.server)) {
      // Wants to be a new server.  Tear down.
      stop();
    }
    if (!cfg.server.equals("") && speaker == null) {
      // "next" is the config to use at Start time.
      next = cfg;
    }

    // "next" is the config to use at Rx Command time.
    next = cfg;
  }

  synchronized public Config getConfig() {
    return current;
  }

  /**
   * Always stops and drops any running speaker and client first. It returns with nothing new
   * started when the server is empty, the frequency is below 10000, or the mode is NONE.
   */
  synchronized public void start() {
    stop();
    if (next != null) current = next;
    if (current.server.equals("")) {
      // Shut down, don't start again.
      return;
    }
    if (current.frequency < 10000) {
      return;
    }
    if (current.mode == Mode.NONE) {
      return;
    }
    speaker = new Speaker(current.rate);
    client = new KiwiClient(this, current, speaker);
    // Each start gets a fresh serverValues map.
    serverValues = new HashMap<>();
    new Thread(speaker).start();
    new Thread(client).start();
  }

  synchronized public void restart() {
    if (speaker == null || client == null) {
      start();
    } else if (!current.server.equals(next.server) || current.compress != next.compress || current.rate != next.rate) {
      start();
    } else {
      // Same connection settings: hand 'next' to the running client as a command.
      client.addCommand(next);
    }
  }

  /**
   * Leaves the server empty, so start() launches nothing until setConfig supplies a server.
   */
  private void reset() {
    current.server = "";
    current.frequency = (long) 5e6;
    current.mode = Mode.AM;
  }
}
