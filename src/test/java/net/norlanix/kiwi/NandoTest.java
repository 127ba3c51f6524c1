package net.norlanix.kiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NandoTest {
  @Test
  public void writesReceiverAudioToStdout() throws Exception {
    ReceiverStandIn standIn = new ReceiverStandIn(8073);
    standIn.start();
    assertTrue(standIn.await("listening"));
    PrintStream stdout = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      Nando.main(new String[] {"a", "b c"});
    } finally {
      System.setOut(stdout);
      standIn.stop(1000);
    }
    assertTrue(standIn.await("SET mod=usb low_cut=300 high_cut=2700 freq=5000.000"));
    assertTrue(standIn.await("SET compression=0"));
    assertTrue(standIn.await("closed"));
    byte[] out = captured.toByteArray();
    String head = "Hello World\n<a>\n<b c>\n";
    assertEquals(head, new String(out, 0, head.length(), StandardCharsets.US_ASCII));
    ByteBuffer pcm = ByteBuffer.wrap(out, head.length(), out.length - head.length()).order(ByteOrder.LITTLE_ENDIAN);
    // About 15 s at 12000 samples/s.
    assertTrue(pcm.remaining() / 2 > 12000 * 10);
    for (int i = 0; pcm.remaining() >= 2; i++) {
      assertEquals(ReceiverStandIn.tone(i), pcm.getShort());
    }
  }
}
