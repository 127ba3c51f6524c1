/*
 * Streams audio from a WebSocket radio server. run connects, sends a fixed series of SET commands,
 * then loops once a second sending a keepalive and applying any Config queued by addCommand.
 * Binary frames arrive in MyWebSocketClient on the socket's own thread: MSG frames fill
 * harness.serverValues, and SND frames are decoded, resampled, gain-adjusted and passed to the
 * sink. Both threads share the config field, so a queued Config also changes how later audio is
 * decoded and scaled. A close from either side stops the sink and this client.
 */
package net.norlanix.kiwi;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.norlanix.kiwi.RadioHarness.Config;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class KiwiClient extends RunStoppable {
    private Resampler resampler = new Resampler();
	private ImaAdpcmDecoder decoder =  new ImaAdpcmDecoder();
	private BlockingQueue<Config> commands = new LinkedBlockingQueue<Config>();
	private RadioHarness harness;
	private Config config;
	private String hostname;
	private RadioSink sink;

	public KiwiClient(RadioHarness harness, Config config, RadioSink sink) {
		this.harness = harness;
		this.config = config;
		this.hostname = config.server;
		this.sink = sink;
		// A host without a colon gets port 8073, so "radio" becomes "radio:8073".
		if (hostname.indexOf(':') < 0)
			hostname += ":8073";
	}

	/**
	 * Queued Configs are taken by run's loop, at most one per one-second pass.
	 */
	public void addCommand(Config c) {
		commands.add(c);
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis() / 1000;
		MyWebSocketClient client = null;
		try {
			// The path embeds the current Unix time in seconds.
			URI url = new URI("ws://" + hostname + "/no_wf/" + now + "/SND");
            log.info("KiwiClient connecting to URL: " + url);
            client = new MyWebSocketClient(url);
			client.connectBlocking();
			client.send("SET auth t=kiwi p=xyzzy");
			client.send("SET AR OK in=12000 out=44100");
			client.send("SET squelch=0 max=0");
			client.send("SET lms_autonotch=0");
			client.send("SET genattn=0");
			client.send("SET gen=0 mix=-1");
			client.send("SET ident_user=/android/");
			// Frequency plus the mode offset is divided by 1000 and printed with three decimals,
			// so 7100000 plus 0 sends freq=7100.000.
			client.send(String.format("SET mod=%s low_cut=%d high_cut=%d freq=%.3f",
					config.mode.name, config.mode.low_cut, config.mode.high_cut,
					(config.frequency + config.mode.offset) / 1000.0));
			client.send("SET agc=1 hang=0 thresh=-100 slope=6 decay=1000 manGain=50");
			client.send(String.format("SET compression=%d", config.compress ? 1 : 0));
			client.send("SET OVERRIDE inactivity_timeout=0");

			// Each pass sleeps one second, so the session ends after about 3600 seconds unless
			// stopping is requested first.
			for (int i = 0; i < 3600 && !getStopping(); i++) {
                try {
                    // Waits only 1 ms for a queued Config, so the keepalive is still sent about
                    // once a second.
                    Config c = commands.poll(1, TimeUnit.MILLISECONDS);
                    if (c != null) {
                        config = c;
                        client.send(String.format("SET mod=%s low_cut=%d high_cut=%d freq=%.3f",
                                config.mode.name, config.mode.low_cut, config.mode.high_cut,
                                (config.frequency + config.mode.offset) / 1000.0));
                    }
                } catch (InterruptedException e) {} // empty stmt
                client.send("SET keepalive");
                Thread.sleep(1000);
            }
		} catch (Exception e) {
			log.info("KiwiClient stops on exception: " + e);
		} finally {
		    if (client != null) {
                try {
                    client.closeConnection(666, "closeConnection");
                    log.info("closeConnection succeeded.");
                } catch (Exception e) {
                    log.info("closeConnection had exception: " + e);
                }
            }
		}
	}

	class MyWebSocketClient extends WebSocketClient {
		public MyWebSocketClient(URI url) {
			super(url);
		}

		@Override public void onOpen(ServerHandshake hd) {
			System.err.println("WebSocketClient onOpen: status=" + hd.getHttpStatus());
			System.err.println("WebSocketClient onOpen: status_message=" + hd.getHttpStatusMessage());
		}

		@Override public void onMessage(String message) {
			System.err.println("WebSocketClient onMessage TEXT: " + message);
			throw new RuntimeException("unexpected text message");
		}

		/**
		 * Splits on spaces: "a=b c" stores a as b and c as "+"; "a=b=c" keeps only b; "a=" splits
		 * into one part and is skipped.
		 */
		private void parseAndSaveServerValues(String body) {
			String[] kvps = body.split(" ");
			for (String kvp : kvps) {
				System.err.println("KV: " + kvp);
				if (kvp.contains("=")) {
					String[] kv = kvp.split("=");
					if (kv.length >= 2)
						harness.serverValues.put(kv[0], kv[1]);
				} else {
					harness.serverValues.put(kvp, "+");
				}
			}
		}

		@Override public void onMessage(ByteBuffer bbb) {
			int n = bbb.remaining();
			byte[] bb = new byte[n];
			bbb.get(bb);
			// Frames under 5 bytes throw. Otherwise the first three bytes name the frame type, and
			// a MSG body starts after byte 3.
			if (bb.length < 5)
				throw new RuntimeException("short message: " + new String(bb));
			String label = new String(bb, 0, 3);
			if (label.equals("MSG")) {
				String body = new String(bb, 4, bb.length - 4);
				parseAndSaveServerValues(body);
			}
			else if (label.equals("SND"))
				doAudio(bb);
			else
				log.error("Unknown label: <" + LogText.curly(label) + "> totlen=" + bb.length);
		}

		private void doAudio(byte[] bb) {
			// Audio starts after a 10-byte header at two bytes per sample. A 1034-byte frame gives
			// 512 samples, and an odd trailing byte is dropped.
			int n = (bb.length - 10) / 2;
			short[] af;
			if (config.compress)
				af = decoder.decode(bb, 10);
			else {
				// read af, big endian
				af = new short[n];
				for (int i = 0; i < n; i++) {
					int x = ((bb[i * 2 + 10] & 0xff) << 8) | (bb[i * 2 + 11] & 0xff);
					af[i] = (short) x;
				}
			}
			// Converts from 12000, the in= rate requested at startup, to config.rate before the
			// gain is applied.
			af = resampler.crudelyResample(12000, config.rate, af);
			resampler.applyGain(af, config.gain);
			sink.addAudio(af);
		}

		@Override public void onClose(int code, String reason, boolean remote) {
			System.err.println("WebSocketClient onClose: " + reason);
			// Besides the sink, this also calls stop on the enclosing KiwiClient whenever the
			// connection closes, whichever side closed it.
			sink.stop();
			KiwiClient.this.stop();
		}

		@Override public void onError(Exception ex) {
			System.err.println("WebSocketClient onError: " + ex);
		}
	}
}
