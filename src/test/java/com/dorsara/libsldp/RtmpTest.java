/*
 * Tests RTMP playback against an external RTMP server named by system properties and against a
 * scripted server thread that speaks just enough of the handshake and command exchange. Other
 * tests feed hand-built chunk bytes or AMF0 data straight into an RtmpConnection. Helpers build
 * AMF0 values (amf, ecma), wrap payloads into chunks (message) and decode the single-chunk
 * messages the client sends (read). Events records every state change as "STATE/STATUS" and every
 * onRtmpMeta object, and tests compare the logs as whole strings, so the order of events is
 * checked too.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.dorsara.libsldp.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpTest {
    /**
     * Both defaults use a local server and the app live, and only the stream names differ.
     */
    static final String URI = System.getProperty("rtmp.uri", "rtmp://127.0.0.1/live/test");
    static final String MP3_URI = System.getProperty("rtmp.mp3.uri", "rtmp://127.0.0.1/live/mp3");

    static class Events implements SldpPlayer.PlayerListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<JSONObject> metas = new CopyOnWriteArrayList<>();
        public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String message) {
            log.add(state + "/" + status);
        }
        public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject obj) {
            log.add(state + "/" + status);
        }
        /**
         * Returns a new handler on each call, always on the main looper.
         */
        public Handler getHandler() { return new Handler(Looper.getMainLooper()); }
        public void onIcyMeta(int id, byte[] b) {}
        public void onRtmpMeta(int id, JSONObject meta) { metas.add(meta); }
    }

    /**
     * Gives the player a surface so it can configure video, starts the URI and waits up to 8 s for
     * a logged event that starts with until; the caller must release the returned player.
     */
    static SldpPlayer play(String uri, Events events, String until) throws Exception {
        Host.setUp();
        SldpPlayer player = new SldpPlayer();
        player.setListener(events);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        assertNotEquals(-1, player.createStream(config));
        assertTrue(events.log.toString(), Host.runUntil(() -> events.log.stream().anyMatch(e -> e.startsWith(until)), 8000));
        return player;
    }

    // AMF0 values: String, Number, Boolean, null, Object[] {name, value, ...} as an object, byte[] as is.
    static byte[] amf(Object... values) {
        // A fixed 1024-byte buffer bounds each call's output, nested values included, and the
        // result is trimmed to the bytes written.
        ByteBuffer b = ByteBuffer.allocate(1024);
        for (Object v : values) {
            // Raw byte arrays go in untouched, so a test can splice in a prebuilt value such as a
            // strict or ECMA array.
            if (v instanceof byte[]) b.put((byte[]) v);
            else if (v instanceof String) RtmpHelper.rtmp_write_string(b, (String) v);
            else if (v instanceof Number) RtmpHelper.rtmp_write_number(b, ((Number) v).doubleValue());
            else if (v instanceof Boolean) RtmpHelper.rtmp_write_bool(b, (byte) ((Boolean) v ? 1 : 0));
            else if (v == null) RtmpHelper.rtmp_write_null(b);
            else {
                // An Object[] holds name and value pairs, and each value is encoded by a recursive
                // call, so it may be an object again.
                Object[] fields = (Object[]) v;
                RtmpHelper.rtmp_write_object_start(b);
                for (int i = 0; i < fields.length; i += 2) {
                    RtmpHelper.rtmp_write_field_name(b, (String) fields[i]);
                    b.put(amf(fields[i + 1]));
                }
                RtmpHelper.rtmp_write_object_end(b);
            }
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    // An ECMA array: an object with marker 8 and a count.
    static byte[] ecma(int count, Object... fields) {
        // Encodes the fields as an object, then replaces its one-byte marker with marker 8 and a
        // 4-byte count, copying the fields and end marker as they are; count is written as given
        // and need not match the fields.
        byte[] object = amf((Object) fields);
        return ByteBuffer.allocate(object.length + 4).put((byte) 8).putInt(count).put(object, 1, object.length - 1).array();
    }

    // A message as a type 0 chunk and type 3 chunks of 128 bytes.
    static byte[] message(int csId, int type, int msId, int ts, byte[] payload) {
        // Twice the payload plus 16 bytes covers the 12-byte header plus, per 128-byte chunk, one
        // type 3 byte and 4 extended timestamp bytes.
        ByteBuffer b = ByteBuffer.allocate(payload.length * 2 + 16);
        // The first int is the basic header byte (csId must be below 64 for this one-byte form)
        // and a 24-bit timestamp capped at 0xffffff; the second is the 24-bit length and the type
        // byte; the message stream id goes little-endian.
        b.putInt(csId << 24 | Math.min(ts, 0xffffff)).putInt(payload.length << 8 | type).putInt(Integer.reverseBytes(msId));
        for (int i = 0; i < payload.length; i += 128) {
            if (i > 0) b.put((byte) (0xc0 | csId));
            // From 0xffffff on, the full timestamp follows every chunk header, type 3 ones
            // included, as assemblesChunks does with 0x1000000.
            if (ts >= 0xffffff) b.putInt(ts);
            b.put(payload, i, Math.min(128, payload.length - i));
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void playsFromNginx() throws Exception {
        // Both streams must give the same event order, and the first onRtmpMeta must give the size
        // the player reports.
        for (String uri : new String[] {URI, MP3_URI}) {
            Events events = new Events();
            SldpPlayer player = play(uri, events, "PLAYING/SUCCESS");
            assertEquals("[CONNECTED/SUCCESS, SETUP/SUCCESS, PLAY/SUCCESS, UPDATING_VIDEO/SUCCESS, PLAYING/SUCCESS]", events.log.toString());
            JSONObject meta = events.metas.get(0);
            assertEquals(new SldpPlayer.Size(meta.getInt("width"), meta.getInt("height")), player.getSize());
            player.release();
        }
        // An unknown application name on the same server must end in DISCONNECTED/UNKNOWN_FAIL.
        play(URI.replaceFirst("//([^/]+)/[^/]+/", "//$1/nosuchapp/"), new Events(), "DISCONNECTED/UNKNOWN_FAIL").release();
    }

    // A server that refuses connect (status null) or answers play with the status, then sends a ping
    // and data past a small acknowledgement window, and closes. Returns what the client sent then.
    static List<String> scripted(String status, Events events) throws Exception {
        // Filled by the server thread and read by the caller after the join.
        List<String> seen = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // Handshake: C0 and C1 are 1537 bytes, the answer is version 3 followed by S1 and
                // S2 as 3072 zero bytes, and C2 is read and ignored.
                in.readFully(new byte[1537]);
                out.write(3);
                out.write(new byte[2 * 1536]);
                in.readFully(new byte[1536]);
                read(in); // set chunk size
                read(in); // connect
                if (status == null) {
                    // Refusing connect with _error for transaction 1 is expected to give
                    // AUTH_FAIL.
                    out.write(message(3, 20, 0, 0, amf("_error", 1, null, new Object[] {"level", "error", "code", "NetConnection.Connect.Rejected"})));
                    return;
                }
                out.write(message(3, 20, 0, 0, amf("_result", 1, null, new Object[] {"code", "NetConnection.Connect.Success"})));
                read(in);
                // The window comes alone between the answers to connect and createStream.
                out.write(message(2, 5, 0, 0, new byte[] {0, 0, 0, (byte) 200}));
                Thread.sleep(300);
                // Answers createStream for transaction 2 with message stream 1, which play and the
                // later data use.
                out.write(message(3, 20, 0, 0, amf("_result", 2, null, 1)));
                read(in);
                // Stream Begin comes alone before the answer to play.
                out.write(message(2, 4, 0, 0, new byte[] {0, 0, 0, 0, 0, 1}));
                Thread.sleep(300);
                // Only a status ending in Start is sent at level status and followed by metadata;
                // any other status is sent as an error.
                boolean start = status.endsWith("Start");
                out.write(message(5, 20, 1, 0, amf("onStatus", 0, null, new Object[] {"level", start ? "status" : "error", "code", status})));
                // User control event 6 is a ping request carrying 01020304, and the client must
                // answer with event 7 and the same value.
                out.write(message(2, 4, 0, 0, new byte[] {0, 6, 1, 2, 3, 4}));
                for (int i = 0; start && i < 3; i++) {
                    Thread.sleep(100);
                    // Each message carries a 150-character title, so it spans more than one
                    // 128-byte chunk, and the three together pass the 200-byte window several
                    // times.
                    out.write(message(5, 18, 1, 0, amf("onMetaData", new Object[] {"title", new String(new char[150])})));
                }
                // After 1 s without client messages the exchange is taken as finished; out.size()
                // counts every byte written, and 3073 (1 + 2 * 1536) removes the handshake.
                s.setSoTimeout(1000);
                try {
                    while (true) seen.add(read(in));
                } catch (SocketTimeoutException e) {
                    seen.add("sent " + (out.size() - 3073));
                }
            } catch (Exception e) {
                seen.add(e.toString());
            }
        });
        thread.start();
        // Play waits for any DISCONNECTED event, which follows the server closing its socket.
        play("rtmp://127.0.0.1:" + server.getLocalPort() + "/app/stream", events, "DISCONNECTED").release();
        thread.join(5000);
        server.close();
        return seen;
    }

    // A client message (a 12-byte header and its payload in one chunk) as "type:payload in hex".
    static String read(DataInputStream in) throws Exception {
        // Expects a 12-byte type 0 header with the whole payload in one chunk: bytes 4 to 6 are
        // the length and byte 7 the type.
        byte[] header = new byte[12];
        in.readFully(header);
        byte[] payload = new byte[ByteBuffer.wrap(header).getInt(4) >>> 8];
        in.readFully(payload);
        StringBuilder text = new StringBuilder(header[7] + ":");
        for (byte b : payload) text.append(String.format("%02x", b));
        return text.toString();
    }

    @Test
    public void refusedConnectOrPlayDisconnects() throws Exception {
        Events events = new Events();
        scripted(null, events);
        // A refused connect ends before SETUP, and a refused play ends after it.
        assertEquals("[CONNECTED/SUCCESS, DISCONNECTED/AUTH_FAIL]", events.log.toString());
        scripted("NetStream.Play.StreamNotFound", events = new Events());
        assertEquals("[CONNECTED/SUCCESS, SETUP/SUCCESS, DISCONNECTED/UNKNOWN_FAIL]", events.log.toString());
    }

    @Test
    public void answersPingsAndAcknowledges() throws Exception {
        Events events = new Events();
        List<String> seen = scripted("NetStream.Play.Start", events);
        assertEquals("[CONNECTED/SUCCESS, SETUP/SUCCESS, PLAY/SUCCESS, DISCONNECTED/UNKNOWN_FAIL]", events.log.toString());
        assertEquals(3, events.metas.size());
        // The ping answer must carry the same four timestamp bytes.
        assertTrue(seen.toString(), seen.contains("4:000701020304"));
        // Each acknowledgement counts all bytes received, so the last leaves less than the window.
        long[] acks = seen.stream().filter(m -> m.startsWith("3:")).mapToLong(m -> Long.parseLong(m.substring(2), 16)).toArray();
        int sent = Integer.parseInt(seen.get(seen.size() - 1).substring(5));
        // There must be more than one acknowledgement, and the last must lie within one 200-byte
        // window of all bytes sent.
        assertTrue(seen.toString(), acks.length > 1 && acks[acks.length - 1] > sent - 200);
    }

    // A connection past play, with the message stream from createStream; metas gets onRtmpMeta.
    static RtmpConnection connection(List<JSONObject> metas) throws Exception {
        // Builds the connection without a socket; onRtmpMeta is overridden to collect objects, so
        // metas may be null for tests that send no metadata.
        ConnectionConfig config = new ConnectionConfig();
        config.app = "live";
        config.stream = "test";
        RtmpConnection c = new RtmpConnection(config) {
            @Override
            void onRtmpMeta(JSONObject meta) {
                metas.add(meta);
            }
        };
        // Forces the state reached after play, so data messages are handled as frames, and creates
        // message stream 1, which the test messages use.
        c.state_ = RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES;
        c.get_next_message_stream(1);
        return c;
    }

    @Test
    public void metadataThroughNestedValues() throws Exception {
        // A strict array (marker 10, count 3) of a number, a string and an object, spliced raw
        // into the ECMA array below.
        byte[] list = amf(new byte[] {10, 0, 0, 0, 3}, 1, "a", new Object[] {"b", true});
        byte[] top = ecma(7, "tags", new Object[] {"title", "t", "inner", new Object[] {"n", 1}},
                "list", list, "ecma", ecma(1, "x", 2), "width", 320, "height", 180, "videocodecid", 7, "audiocodecid", 7);
        ByteBuffer b = ByteBuffer.allocate(512).put(amf("@setDataFrame", "onMetaData"));
        // Skipping from the start of top must consume exactly its bytes, nested ECMA and strict
        // arrays included.
        assertEquals(top.length, RtmpHelper.rtmp_skip_field(b.put(top), b.position() - top.length, 0, 0));

        List<JSONObject> metas = new CopyOnWriteArrayList<>();
        RtmpConnection c = connection(metas);
        // The @setDataFrame wrapper is accepted; objects and ECMA arrays become JSON objects,
        // strict arrays become JSON arrays, and whole numbers print without a fraction.
        assertTrue(c.get_message_stream(1).processDataMessageAMF0(b));
        assertEquals("{\"tags\":{\"title\":\"t\",\"inner\":{\"n\":1}},\"list\":[1,\"a\",{\"b\":true}],\"ecma\":{\"x\":2},"
                + "\"width\":320,\"height\":180,\"videocodecid\":7,\"audiocodecid\":7}", metas.get(0).toString());
        // Width and height from the metadata set the video stream's size, and the audio codec id
        // leads to an audio stream.
        assertEquals(new SldpPlayer.Size(320, 180), c.videoStream.getSize());
        assertNotNull(c.audioStream);
    }

    @Test
    public void assemblesChunks() throws Exception {
        // Every audio message starts with 0x2f, and the stored item drops that one byte: 200 bytes
        // give 199 and 3 give 2.
        byte[] frame = new byte[200];
        frame[0] = 0x2f; // MP3
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(message(4, 8, 1, 0x1000000, frame)); // type 0 and type 3, extended timestamp
        s.write(new byte[] {0x44, 0, 0, 20, 0, 0, 3, 8, 0x2f, 1, 2}); // type 1, +20
        s.write(new byte[] {(byte) 0x84, 0, 0, 30, 0x2f, 3, 4}); // type 2, +30
        s.write(new byte[] {(byte) 0xc4, 0x2f, 5, 6}); // type 3, +30 again
        s.write(message(2, 1, 0, 0, new byte[] {0, 0, 1, 0})); // chunk size 256
        s.write(new byte[] {0x44, 0, 0, 1, 0, 0, (byte) 200, 8}); // 200 bytes in one chunk
        s.write(frame);
        // An AVC header that does not parse (no SPS) and no metadata: no video, and the connection goes on.
        s.write(message(6, 9, 1, 0, new byte[] {0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1f, (byte) 0xff, (byte) 0xe0, 0}));
        // A video frame after a header that did not parse must not create a video stream.
        s.write(message(6, 9, 1, 40, new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65}));
        // This type 1 header on chunk stream 4 takes its delta from the last message on that chunk
        // stream, not from the video messages.
        s.write(new byte[] {0x44, 0, 0, 20, 0, 0, 3, 8, 0x2f, 7, 8}); // type 1, +20
        byte[] bytes = s.toByteArray();

        RtmpConnection c = connection(null);
        // Fed as BaseConnection feeds it, what is left past the position first in the next read;
        // split inside a header and inside a payload.
        ByteBuffer in = ByteBuffer.allocate(bytes.length);
        // The reads end at byte 10, inside the first 16-byte header with its extended timestamp,
        // and at byte 100, inside the first chunk's payload; compact moves the unread bytes to the
        // front for the next put.
        int from = 0;
        for (int to : new int[] {10, 100, bytes.length}) {
            in.put(bytes, from, to - from).flip();
            c.processChunks(in);
            in.compact();
            from = to;
        }
        // Every byte counts as received, headers included.
        assertEquals(bytes.length, c.total_received_size_);
        assertNull(c.videoStream);
        // Adding the deltas 20, 30, 30, 1 and 20 to 0x1000000 gives the offsets 20, 50, 80, 81 and
        // 101, that is 0x14, 0x32, 0x50, 0x51 and 0x65.
        long[] ts = {0x1000000, 0x1000014, 0x1000032, 0x1000050, 0x1000051, 0x1000065};
        int[] sizes = {199, 2, 2, 2, 199, 2};
        for (int i = 0; i < ts.length; i++) {
            assertEquals(ts[i], c.audioStream.getItem(i).ts().dtsMs());
            assertEquals(sizes[i], c.audioStream.getItem(i).getData().length);
        }
        // Exactly six audio items, no more.
        assertNull(c.audioStream.getItem(ts.length));
    }
}
