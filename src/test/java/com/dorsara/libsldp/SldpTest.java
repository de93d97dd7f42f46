package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SldpTest {
    static class Listener implements SldpPlayer.PlayerListener {
        final List<String> states = new CopyOnWriteArrayList<>();
        volatile JSONObject info;

        @Override
        public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String message) {
            states.add(state + " " + status);
        }

        @Override
        public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject obj) {
            states.add(state + " " + status);
            info = obj;
        }

        @Override
        public Handler getHandler() {
            return new Handler(Looper.getMainLooper());
        }

        @Override
        public void onIcyMeta(int connectionId, byte[] b) {
        }

        @Override
        public void onRtmpMeta(int connectionId, JSONObject meta) {
        }

        boolean has(String state) {
            return states.contains(state);
        }
    }

    SldpPlayer player = new SldpPlayer();
    Listener listener = new Listener();

    @After
    public void tearDown() {
        player.release();
    }

    static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    int start(String uri, SldpPlayer.MODE mode) {
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        config.mode = mode;
        player.setListener(listener);
        return player.createStream(config);
    }

    static void frame(DataOutputStream out, int first, byte[] payload) throws IOException {
        out.write(first);
        out.write(payload.length);
        out.write(payload);
    }

    /** Reads one client frame, checks that it is masked, returns opcode byte then payload. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        assertTrue("client frames are masked", (b1 & 0x80) != 0);
        int length = b1 & 0x7F;
        if (length == 126) {
            length = in.readUnsignedShort();
        }
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] payload = new byte[length + 1];
        payload[0] = (byte) b0;
        in.readFully(payload, 1, length);
        for (int i = 0; i < length; i++) {
            payload[i + 1] ^= mask[i & 3];
        }
        return payload;
    }

    /**
     * A scripted server: the stream list comes in two fragments with a ping between them, the
     * play command must come back masked, and a close is answered with a close.
     */
    @Test
    public void framesFromScriptedServer() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final List<String> seen = new CopyOnWriteArrayList<>();
        Thread script = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                StringBuilder request = new StringBuilder();
                while (!request.toString().endsWith("\r\n\r\n")) {
                    request.append((char) in.readUnsignedByte());
                }
                seen.add(request.toString().split("\r\n")[0]);
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                String list = "{\"command\":\"status\",\"streams\":[{\"stream_id\":7,\"name\":\"a/s/audio\","
                        + "\"type\":\"audio\",\"mime\":\"audio/mp4a-latm\",\"timescale\":1000}]}";
                byte[] bytes = list.getBytes(StandardCharsets.UTF_8);
                frame(out, 0x01, java.util.Arrays.copyOfRange(bytes, 0, 20));
                frame(out, 0x89, new byte[]{1, 2, 3});
                frame(out, 0x80, java.util.Arrays.copyOfRange(bytes, 20, bytes.length));
                out.flush();
                byte[] pong = readFrame(in);
                assertArrayEquals(new byte[]{(byte) 0x8A, 1, 2, 3}, pong);
                byte[] play = readFrame(in);
                seen.add(new String(play, 1, play.length - 1, StandardCharsets.UTF_8));
                frame(out, 0x88, new byte[]{0x03, (byte) 0xE8});
                out.flush();
                seen.add(String.format("%02x", readFrame(in)[0]));
            } catch (Throwable e) {
                seen.add("failed: " + e);
            }
        });
        script.start();

        int id = start("sldp://127.0.0.1:" + server.getLocalPort() + "/a/s", SldpPlayer.MODE.AUDIO_ONLY);
        assertTrue(runUntil(() -> listener.has("DISCONNECTED UNKNOWN_FAIL"), 10000));
        script.join(5000);
        server.close();

        assertEquals("GET /a/s HTTP/1.1", seen.get(0));
        JSONObject play = new JSONObject(seen.get(1)).getJSONArray("streams").getJSONObject(0);
        assertEquals(7, play.getInt("stream_id"));
        assertEquals("88", seen.get(2));
        assertEquals(1, player.getStreams(id, SldpPlayer.STREAM_TYPE.AUDIO).size());
        assertEquals("[CONNECTED SUCCESS, SETUP SUCCESS, PLAY SUCCESS, DISCONNECTED UNKNOWN_FAIL]",
                listener.states.toString());
    }
}
