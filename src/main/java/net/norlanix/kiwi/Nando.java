/*
 * Runs from the command line: it opens a WebSocket to a fixed receiver URL whose path includes the
 * current time in seconds, sends a fixed sequence of SET commands, sends a keepalive once a second
 * ten times, and then closes. Incoming binary frames are told apart by their first three bytes.
 * MSG frames are parsed into a key/value map, and SND frames have their samples byte-swapped and
 * written as raw bytes to standard output. Text frames throw, and all diagnostics go to standard
 * error or the logger.
 */
package net.norlanix.kiwi;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Command-line utility for talking to a KiwiSDR. */
public class Nando {
      /**
       * Echoes each argument in angle brackets but does not otherwise use them; the run is always
       * the same fixed session.
       */
      public static void main(String[] args) {
        System.out.println("Hello World");
        for (String arg : args) {
            System.out.println("<" + arg + ">");
          }
        new Nando().Run();
      }
      
      public void Run() {
        long now = System.currentTimeMillis() / 1000;
        try {
            URI url = new URI("ws://radio.example:8073/no_wf/" + now + "/SND");
            System.err.println("Nando URL: " + url);

            MyWebSocketClient cl = new MyWebSocketClient(url);
            // connectBlocking waits for the handshake, and the extra second of sleep passes before
            // the first command is sent.
            cl.connectBlocking();
            Thread.sleep(1000);
            cl.send("SET auth t=kiwi p=PASSWORD");

            cl.send("SET AR OK in=12000 out=44100");

            cl.send("SET squelch=0 max=0");
            cl.send("SET lms_autonotch=0");
            cl.send("SET genattn=0");
            cl.send("SET gen=0 mix=-1");

            cl.send("SET ident_user=__Nando__");
            cl.send("SET mod=usb low_cut=300 high_cut=2700 freq=5000.000");
            cl.send("SET agc=1 hang=0 thresh=-100 slope=6 decay=1000 manGain=50");

            cl.send("SET compression=0");

            cl.send("SET OVERRIDE inactivity_timeout=0");
            // After the setup commands, the session waits 5 seconds and then sends ten keepalives
            // one second apart, about 15 seconds in all, before closing.
            Thread.sleep(5000);
            final String keepAlive = "SET keepalive";
            for (int i = 0; i < 10; i++) {
                cl.send(keepAlive);
                Thread.sleep(1000);
              }
            cl.closeConnection(666, "closeConnection");

          } catch (Exception ex) {
            System.err.println("Nando stops on exception: " + ex);
          }
      } /*run*/

    class MyWebSocketClient extends WebSocketClient {
        Logger log = LoggerFactory.getLogger(MyWebSocketClient.class);
        private Map<String,String> serverValues = new HashMap<>();
      
        public MyWebSocketClient(URI url) {
            super(url);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            System.err.println("WebSocketClient onOpen: status=" + handshakedata.getHttpStatus()); 
            System.err.println("WebSocketClient onOpen: status_message=" + handshakedata.getHttpStatusMessage()); 
          }

        @Override
        public void onMessage(String message) {
            System.err.println("WebSocketClient onMessage TEXT: " + message); 
            throw new RuntimeException("unexpected text message");
          }
          
        /**
         * Splits on single spaces; "a=1" stores a→1, "a=1=2" stores a→1 and drops the rest, "a="
         * is skipped because split leaves one part, and a bare word is stored with "<default>".
         */
        private void parseAndSaveServerValues(String s) {
            String[] items = s.split(" ");
            for (String item : items) {
                System.err.println("KV: " + item);
                if (item.contains("=")) {
                    String[] kv = item.split("=");
                    if (kv.length >= 2) {
                        serverValues.put(kv[0], kv[1]);
                    }
                } else {
                    serverValues.put(item, "<default>");
                }
            }
        }
      
        @Override
        public void onMessage(ByteBuffer buf) {
            // Copies the buffer's remaining bytes into a new array so they can be indexed from 0.
            int n = buf.remaining();
            byte[] bb = new byte[n];
            buf.get(bb);
            if (bb.length < 5) {
                throw new RuntimeException("short message: " + new String(bb));
            }
            String label = new String(bb, 0, 3);
            if (label.equals("MSG")) {
                // Byte 3 is skipped as the separator, so "MSG a=1 b" passes "a=1 b" to the parser.
                String argument = new String(bb, 4, bb.length - 4);
                parseAndSaveServerValues(argument);
            } else if (label.equals("SND")) {
                log.info("Got SND: totlen=" + bb.length);
                doAudio(bb);
            } else {
                log.error("Unknown label: <" + LogText.curly(label) + "> totlen=" + bb.length);
            }
        }
          
        /**
         * The samples are swapped in place in bb, and only the bytes after the 10-byte header are
         * written to standard output.
         */
        private void doAudio(byte[] bb) {
            // swap the byte order of each 16-bit sample after the 10-byte header
            for (int i = 10;  i < bb.length;  i += 2) {
                byte t = bb[i];
                bb[i] = bb[i+1];
                bb[i+1] = t;
            }
            System.out.write(bb, 10, bb.length - 10);
        }
          
        @Override
        public void onClose(int code, String reason, boolean remote) {
            System.err.println("WebSocketClient onClose: " + reason); 
          }

        @Override
        public void onError(Exception ex) {
            System.err.println("WebSocketClient onError: " + ex); 
          }
      } /*MyWebSocketClient*/
}
