package net.norlanix.kiwi;

// Makes text safe to put in a log line.
public final class LogText {
  /**
   * Each character outside printable ASCII is written as its hex code in curly braces, so
   * "\u0001AB" gives "{01}AB".
   */
  public static String curly(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (c >= ' ' && c <= '~') {
        sb.append(c);
      } else {
        sb.append(String.format("{%02X}", (int) c));
      }
    }
    return sb.toString();
  }
}
