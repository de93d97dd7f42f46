package com.dorsara.libsldp;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.dorsara.libsldp.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpTest {
    static final String URI = System.getProperty("rtmp.uri", "rtmp://127.0.0.1/live/test");

    static class Events implements SldpPlayer.PlayerListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<JSONObject> metas = new CopyOnWriteArrayList<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String message) {
            log.add(state + "/" + status);
        }
        public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject obj) {
            log.add(state + "/" + status);
        }
        public Handler getHandler() { return handler; }
        public void onIcyMeta(int id, byte[] b) {}
        public void onRtmpMeta(int id, JSONObject meta) { metas.add(meta); }
    }

    static SldpPlayer play(String uri, Events events) throws Exception {
        SldpPlayer player = new SldpPlayer();
        player.setListener(events);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        assertNotEquals(-1, player.createStream(config));
        return player;
    }

    // AMF0 values written with RtmpHelper: String, Double, Boolean, null, or Object[] {name, value, ...}.
    static byte[] amf(Object... values) {
        ByteBuffer b = ByteBuffer.allocate(4096);
        for (Object v : values) {
            if (v instanceof String) RtmpHelper.rtmp_write_string(b, (String) v);
            else if (v instanceof Number) RtmpHelper.rtmp_write_number(b, ((Number) v).doubleValue());
            else if (v instanceof Boolean) RtmpHelper.rtmp_write_bool(b, (byte) ((Boolean) v ? 1 : 0));
            else if (v == null) RtmpHelper.rtmp_write_null(b);
            else {
                Object[] fields = (Object[]) v;
                RtmpHelper.rtmp_write_object_start(b);
                for (int i = 0; i < fields.length; i += 2) {
                    RtmpHelper.rtmp_write_field_name(b, (String) fields[i]);
                    b.put(amf(fields[i + 1]));
                }
                RtmpHelper.rtmp_write_object_end(b);
            }
        }
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    // A message as a type 0 chunk and type 3 continuations of 128 bytes.
    static byte[] message(int csId, int type, int msId, int ts, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ext = ts >= 0xffffff;
        int t = ext ? 0xffffff : ts;
        out.write(csId);
        out.write(new byte[] {(byte) (t >> 16), (byte) (t >> 8), (byte) t,
                (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, (byte) type,
                (byte) msId, (byte) (msId >> 8), (byte) (msId >> 16), (byte) (msId >> 24)}, 0, 11);
        for (int i = 0; i < payload.length || i == 0; i += 128) {
            if (i > 0) out.write(0xc0 | csId);
            if (ext) out.write(new byte[] {(byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts}, 0, 4);
            out.write(payload, i, Math.min(128, payload.length - i));
        }
        return out.toByteArray();
    }

    @Test
    public void playsFromNginx() throws Exception {
        Host.setUp();
        Events events = new Events();
        SldpPlayer player = play(URI, events);
        assertTrue(events.log.toString(), Host.runUntil(() -> !events.metas.isEmpty() && player.getSize() != null, 8000));
        assertEquals("[CONNECTED/SUCCESS, SETUP/SUCCESS, PLAY/SUCCESS]", events.log.subList(0, 3).toString());
        JSONObject meta = events.metas.get(0);
        assertEquals(7, meta.getInt("videocodecid"));
        assertEquals(new SldpPlayer.Size(meta.getInt("width"), meta.getInt("height")), player.getSize());
        player.release();
    }

    @Test
    public void unknownApplicationDisconnects() throws Exception {
        Events events = new Events();
        SldpPlayer player = play(URI.replaceFirst("//([^/]+)/[^/]+/", "//$1/nosuchapp/"), events);
        assertTrue(events.log.toString(), Host.runUntil(() -> events.log.contains("DISCONNECTED/UNKNOWN_FAIL"), 5000));
        assertFalse(events.log.contains("SETUP/SUCCESS"));
        player.release();
    }

    // A server that refuses connect (status null) or answers play with the status, then sends a ping
    // and data with a small acknowledgement window, and closes.
    static List<String> scripted(String status, Events events) throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                in.readFully(new byte[1537]);
                byte[] reply = new byte[1 + 2 * 1536];
                reply[0] = 3;
                out.write(reply);
                in.readFully(new byte[1536]);
                read(in);
                read(in);
                if (status == null) {
                    out.write(message(3, 20, 0, 0, amf("_error", 1, null, new Object[] {"level", "error", "code", "NetConnection.Connect.Rejected"})));
                    seen.add("eof " + in.read());
                    return;
                }
                int sent = write(out, message(2, 5, 0, 0, new byte[] {0, 0, 0, (byte) 200}));
                sent += write(out, message(3, 20, 0, 0, amf("_result", 1, null, new Object[] {"code", "NetConnection.Connect.Success", "clientid", 5})));
                read(in);
                sent += write(out, message(3, 20, 0, 0, amf("_result", 2, null, 1)));
                read(in);
                // Stream Begin comes alone before the play reply.
                sent += write(out, message(2, 4, 0, 0, new byte[] {0, 0, 0, 0, 0, 1}));
                Thread.sleep(300);
                sent += write(out, message(5, 20, 1, 0, amf("onStatus", 0, null, new Object[] {"level", status.endsWith("Start") ? "status" : "error", "code", status})));
                if (!status.endsWith("Start")) {
                    seen.add("eof " + in.read());
                    return;
                }
                sent += write(out, message(2, 4, 0, 0, new byte[] {0, 6, 1, 2, 3, 4}));
                for (int i = 0; i < 3; i++) {
                    Thread.sleep(100);
                    sent += write(out, message(5, 18, 1, 0, amf("onMetaData", new Object[] {"title", new String(new char[150])})));
                }
                s.setSoTimeout(1000);
                try {
                    while (true) {
                        seen.add(read(in));
                    }
                } catch (java.net.SocketTimeoutException e) {
                    seen.add("sent " + sent);
                }
            } catch (Exception e) {
                seen.add(e.toString());
            }
        }).start();
        play("rtmp://127.0.0.1:" + server.getLocalPort() + "/app/stream", events);
        assertTrue(events.log.toString(), Host.runUntil(() -> events.log.contains("DISCONNECTED/" + (status == null ? "AUTH_FAIL" : "UNKNOWN_FAIL")), 8000));
        server.close();
        return seen;
    }

    static int write(OutputStream out, byte[] bytes) throws Exception {
        out.write(bytes);
        out.flush();
        return bytes.length;
    }

    // A client message: a 12-byte header and its payload in one chunk; "type:payload" in hex.
    static String read(DataInputStream in) throws Exception {
        byte[] header = new byte[12];
        in.readFully(header);
        byte[] payload = new byte[((header[4] & 0xff) << 16) | ((header[5] & 0xff) << 8) | (header[6] & 0xff)];
        in.readFully(payload);
        StringBuilder text = new StringBuilder(header[7] + ":");
        for (byte b : payload) text.append(String.format("%02x", b));
        return text.toString();
    }

    @Test
    public void refusedConnectOrPlayDisconnects() throws Exception {
        Events events = new Events();
        assertEquals("[eof -1]", scripted(null, events).toString());
        assertEquals("[CONNECTED/SUCCESS, DISCONNECTED/AUTH_FAIL]", events.log.toString());
        events = new Events();
        assertEquals("[eof -1]", scripted("NetStream.Play.StreamNotFound", events).toString());
        assertEquals("[CONNECTED/SUCCESS, SETUP/SUCCESS, DISCONNECTED/UNKNOWN_FAIL]", events.log.toString());
    }

    @Test
    public void answersPingsAndAcknowledges() throws Exception {
        Events events = new Events();
        List<String> seen = scripted("NetStream.Play.Start", events);
        assertEquals("[CONNECTED/SUCCESS, SETUP/SUCCESS, PLAY/SUCCESS, DISCONNECTED/UNKNOWN_FAIL]", events.log.toString());
        assertTrue(seen.toString(), seen.contains("4:000701020304"));
        int sent = Integer.parseInt(seen.get(seen.size() - 1).substring(5));
        long last = 0;
        for (String m : seen) {
            if (m.startsWith("3:")) {
                long ack = Long.parseLong(m.substring(2), 16);
                assertTrue(seen.toString(), ack > last);
                last = ack;
            }
        }
        // Each acknowledgement carries all bytes received so far: the last leaves less than the window.
        assertTrue(seen + " sent " + sent, last > sent - 200);
        assertEquals(3, events.metas.size());
    }

    // A connection past play, with the message stream that createStream gave; metas collects onRtmpMeta.
    static RtmpConnection connection(List<JSONObject> metas) throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.app = "live";
        config.stream = "test";
        RtmpConnection c = new RtmpConnection(config) {
            @Override
            void onRtmpMeta(JSONObject meta) {
                metas.add(meta);
            }
        };
        c.state_ = RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES;
        c.get_next_message_stream(1);
        return c;
    }

    @Test
    public void metadataThroughNestedValues() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(512);
        b.put(amf("@setDataFrame", "onMetaData"));
        int start = b.position();
        b.put((byte) 8).putInt(6);
        RtmpHelper.rtmp_write_field_name(b, "tags");
        b.put(amf((Object) new Object[] {"title", "t", "inner", new Object[] {"n", 1}}));
        RtmpHelper.rtmp_write_field_name(b, "list");
        b.put((byte) 10).putInt(3).put(amf(1, "a", new Object[] {"b", true}));
        RtmpHelper.rtmp_write_field_name(b, "ecma");
        b.put((byte) 8).putInt(1);
        RtmpHelper.rtmp_write_field_name(b, "x");
        b.put(amf(2));
        RtmpHelper.rtmp_write_object_end(b);
        for (String name : new String[] {"width", "height", "videocodecid", "audiocodecid"}) {
            RtmpHelper.rtmp_write_field_name(b, name);
            b.put(amf(name.equals("width") ? 320 : name.equals("height") ? 180 : 7));
        }
        RtmpHelper.rtmp_write_object_end(b);
        assertEquals(b.position() - start, RtmpHelper.rtmp_skip_field(b, start, 0, 0));

        List<JSONObject> metas = new CopyOnWriteArrayList<>();
        RtmpConnection c = connection(metas);
        assertTrue(c.get_message_stream(1).processDataMessageAMF0(b));
        assertEquals("{\"tags\":{\"title\":\"t\",\"inner\":{\"n\":1}},\"list\":[1,\"a\",{\"b\":true}],\"ecma\":{\"x\":2},"
                + "\"width\":320,\"height\":180,\"videocodecid\":7,\"audiocodecid\":7}", metas.get(0).toString());
        assertEquals(new SldpPlayer.Size(320, 180), c.videoStream.getSize());
        assertNotNull(c.audioStream);
    }

    @Test
    public void assemblesChunks() throws Exception {
        byte[] frame = new byte[200];
        frame[0] = 0x2f; // MP3
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(message(4, 8, 1, 0x1000000, frame)); // type 0 and type 3, extended timestamp
        s.write(new byte[] {0x44, 0, 0, 20, 0, 0, 3, 8, 0x2f, 1, 2}); // type 1, +20
        s.write(new byte[] {(byte) 0x84, 0, 0, 30, 0x2f, 3, 4}); // type 2, +30
        s.write(new byte[] {(byte) 0xc4, 0x2f, 5, 6}); // type 3, +30 again
        s.write(message(2, 1, 0, 0, new byte[] {0, 0, 1, 0})); // chunk size 256
        s.write(new byte[] {0x44, 0, 0, 1, 0, 0, (byte) 200, 8}); // one chunk of 200 bytes
        s.write(frame);
        byte[] bytes = s.toByteArray();

        RtmpConnection c = connection(null);
        // Read as BaseConnection reads: what processChunks leaves past the position comes first
        // next time. Splits inside a header and inside a payload.
        ByteBuffer in = ByteBuffer.allocate(bytes.length);
        int from = 0;
        for (int to : new int[] {10, 100, bytes.length}) {
            in.put(bytes, from, to - from).flip();
            c.processChunks(in);
            in.compact();
            from = to;
        }
        assertEquals(bytes.length, c.total_received_size_);
        long[] ts = {0x1000000, 0x1000014, 0x1000032, 0x1000050, 0x1000051};
        int[] sizes = {199, 2, 2, 2, 199};
        for (int i = 0; i < ts.length; i++) {
            BufferItem item = c.audioStream.getItem(i);
            assertEquals(ts[i], item.ts().dtsMs());
            assertEquals(sizes[i], item.getData().length);
        }
        assertNull(c.audioStream.getItem(ts.length));
    }
}
