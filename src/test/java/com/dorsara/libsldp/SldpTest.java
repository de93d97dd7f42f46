/*
 * Runs SldpPlayer end to end under Robolectric and checks its behaviour through the states it
 * reports. framesFromScriptedServer plays a WebSocket server by hand on a thread to check framing,
 * fragmentation, ping, close and the play command. The other tests connect to a local SLDP server
 * at LIVE or TLS and poll the recorded states with Host.runUntil. Each Listener pairs one player
 * with the "STATE STATUS" strings from both of its callbacks, in arrival order. open() puts every
 * listener into players, so tearDown releases each player after every test.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.dorsara.libsldp.SldpPlayer.MODE;
import com.dorsara.libsldp.SldpPlayer.Size;
import com.dorsara.libsldp.example.Host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SLDP through SldpPlayer: a scripted WebSocket server for the frame rules, then the stand-in server
 * of stubs/ on ports sldp.port and sldp.tlsPort (default 8081 and 8444, started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class SldpTest {
    static final String LIVE = "://127.0.0.1:" + Integer.getInteger("sldp.port", 8081) + "/live/";
    static final String TLS = "://127.0.0.1:" + Integer.getInteger("sldp.tlsPort", 8444) + "/live/";

    /**
     * Playback and connection callbacks both append to the one states list, so tests can assert
     * their order across both kinds, as in "[CONNECTED SUCCESS, SETUP SUCCESS, PLAY SUCCESS,
     * DISCONNECTED UNKNOWN_FAIL]".
     */
    static class Listener implements SldpPlayer.PlayerListener {
        final List<String> states = new CopyOnWriteArrayList<>();
        final SldpPlayer player = new SldpPlayer();
        /**
         * Only the JSON of the latest connection callback is kept; the refusal test reads
         * statusCode 404 from it.
         */
        volatile JSONObject info;
        /**
         * The value returned by createStream, needed by getStreams, playStream and
         * ConnectionManager lookups.
         */
        int id;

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

        String size() {
            // Gives the player's current size as "WxH", for example "640x360", or null while the
            // player has none.
            Size size = player.getSize();
            return size != null ? size.toString() : null;
        }

        /** The connection's video buffer of that size is in PLAY. */
        boolean playing(String size) {
            // Returns the state of the first video buffer with a matching size, and false when
            // there is none, so a buffer that has been dropped reads as not playing.
            for (StreamBuffer s : ConnectionManager.INSTANCE.getStreamInfo(id)) {
                if (s.getSize().toString().equals(size) && s.getType() == SldpPlayer.STREAM_TYPE.VIDEO) {
                    return s.getState() == StreamBuffer.STATE.PLAY;
                }
            }
            return false;
        }
    }

    final List<Listener> players = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        // Releases every player registered in players, including the one that playsWithoutListener
        // adds by hand.
        for (Listener l : players) {
            l.player.release();
        }
    }

    Listener open(String uri, MODE mode, StreamConfig config) {
        Listener l = new Listener();
        players.add(l);
        // Writes uri and mode into the caller's config, so a config passed in by a test is
        // changed.
        config.uri = uri;
        config.mode = mode;
        // The listener and surface are set before createStream, so they are already in place when
        // the connection starts.
        l.player.setListener(l);
        l.player.setSurface(new Surface(new SurfaceTexture(0)));
        l.id = l.player.createStream(config);
        return l;
    }

    Listener open(String uri, MODE mode) {
        return open(uri, mode, new StreamConfig());
    }

    boolean allHave(String state, long timeoutMs) {
        // Becomes true once every opened player has recorded the state, and returns false if the
        // timeout runs out first.
        return Host.runUntil(() -> players.stream().allMatch(l -> l.has(state)), timeoutMs);
    }

    static void frame(DataOutputStream out, int first, byte[] payload) throws IOException {
        // The first byte carries FIN and the opcode, for example 0x89 for a final ping. The length
        // goes into a single byte with no mask bit, so payloads must stay under 126 bytes.
        out.write(first);
        out.write(payload.length);
        out.write(payload);
    }

    /** Reads one client frame, checks that it is masked, returns opcode byte then payload. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        // The client must mask what it sends, so the mask bit of the second byte is asserted. A
        // length marker of 126 is followed by a 16-bit length.
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        assertTrue("client frames are masked", (b1 & 0x80) != 0);
        int length = b1 & 0x7F;
        if (length == 126) {
            length = in.readUnsignedShort();
        }
        byte[] mask = new byte[4];
        in.readFully(mask);
        // The payload array is one byte longer so that index 0 can hold the first frame byte; a
        // pong for {1, 2, 3} comes back as {0x8A, 1, 2, 3}.
        byte[] payload = new byte[length + 1];
        payload[0] = (byte) b0;
        in.readFully(payload, 1, length);
        for (int i = 0; i < length; i++) {
            // Unmasks with the four key bytes taken in turn by index modulo 4.
            payload[i + 1] ^= mask[i & 3];
        }
        return payload;
    }

    /**
     * A scripted server: the stream list comes in two fragments with a ping between them, the
     * play command (with offsetMs) must come back masked, and a close is answered with a close.
     */
    @Test
    public void framesFromScriptedServer() throws Exception {
        // Port 0 picks any free port, and the socket is bound to loopback with a backlog of 1.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Entries arrive in order: the request line, the play command text, and then the client's
        // reply opcode to the close. Any failure adds a "failed:" entry instead.
        final List<String> seen = new CopyOnWriteArrayList<>();
        Thread script = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                StringBuilder request = new StringBuilder();
                // Reads the request head one byte at a time until the blank line that ends it.
                while (!request.toString().endsWith("\r\n\r\n")) {
                    request.append((char) in.readUnsignedByte());
                }
                seen.add(request.toString().split("\r\n")[0]);
                // The 101 carries no Sec-WebSocket-Accept header; the expected CONNECTED SUCCESS
                // shows that the client goes on regardless.
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                String list = "{\"command\":\"status\",\"streams\":[{\"stream_id\":7,\"name\":\"a/s/audio\","
                        + "\"type\":\"audio\",\"mime\":\"audio/mp4a-latm\",\"timescale\":1000}]}";
                byte[] bytes = list.getBytes(StandardCharsets.UTF_8);
                // The status text is split into a text frame without FIN (bytes 0 to 19), then a
                // ping, then a final continuation frame (0x80) with the rest. The client has to
                // join the two pieces across the control frame.
                frame(out, 0x01, Arrays.copyOfRange(bytes, 0, 20));
                frame(out, 0x89, new byte[]{1, 2, 3});
                frame(out, 0x80, Arrays.copyOfRange(bytes, 20, bytes.length));
                out.flush();
                // The pong must echo the ping payload and must come before the play command.
                assertArrayEquals(new byte[]{(byte) 0x8A, 1, 2, 3}, readFrame(in));
                byte[] play = readFrame(in);
                // Starting at offset 1 skips the opcode byte that readFrame puts first.
                seen.add(new String(play, 1, play.length - 1, StandardCharsets.UTF_8));
                // Close frame with status code 1000 (0x03E8), which the client must answer with a
                // close of its own.
                frame(out, 0x88, new byte[]{0x03, (byte) 0xE8});
                out.flush();
                // Stored as two hex digits; "88" is a final close frame.
                seen.add(String.format("%02x", readFrame(in)[0]));
            } catch (Throwable e) {
                // Catching Throwable also catches the AssertionErrors that readFrame and
                // assertArrayEquals throw on this thread, so they appear in seen instead of being
                // lost with the thread.
                seen.add("failed: " + e);
            }
        });
        script.start();

        StreamConfig config = new StreamConfig();
        config.offsetMs = 1500;
        Listener l = open("sldp://127.0.0.1:" + server.getLocalPort() + "/a/s", MODE.AUDIO_ONLY, config);
        assertTrue(Host.runUntil(() -> l.has("DISCONNECTED UNKNOWN_FAIL"), 10000));
        // A play on the closed connection sends nothing and reports no PLAY.
        ConnectionManager.INSTANCE.playStream(l.id, new BaseConnection.PlayRequest(7, 0, 0));
        // Gives a stray PLAY time to arrive; the exact states list asserted at the end would then
        // fail.
        Host.runFor(1500);
        script.join(5000);
        server.close();

        assertEquals("GET /a/s HTTP/1.1", seen.get(0));
        JSONObject play = new JSONObject(seen.get(1)).getJSONArray("streams").getJSONObject(0);
        assertEquals(7, play.getInt("stream_id"));
        // The offset in the play command comes from config.offsetMs (1500).
        assertEquals(1500, play.getInt("offset"));
        assertEquals("88", seen.get(2));
        // The stream list from the status message can still be read after the disconnect.
        assertEquals(1, l.player.getStreams(l.id, SldpPlayer.STREAM_TYPE.AUDIO).size());
        assertEquals("[CONNECTED SUCCESS, SETUP SUCCESS, PLAY SUCCESS, DISCONNECTED UNKNOWN_FAIL]",
                l.states.toString());
    }

    @Test
    public void playsEachModeOverSldpAndWss() {
        // All four players run at once: the three modes over plain sldp, and audio with video over
        // wss on the TLS port.
        Listener av = open("sldp" + LIVE + "stream", MODE.AUDIO_VIDEO);
        open("sldp" + LIVE + "stream", MODE.VIDEO_ONLY);
        open("sldp" + LIVE + "stream", MODE.AUDIO_ONLY);
        open("wss" + TLS + "stream", MODE.AUDIO_VIDEO);
        assertTrue(allHave("PLAYING SUCCESS", 20000));
        List<String> sizes = new ArrayList<>();
        for (SldpPlayer.StreamInfo info : av.player.getStreams(av.id, SldpPlayer.STREAM_TYPE.VIDEO)) {
            sizes.add(info.size.toString());
        }
        // Renditions are listed smallest first, and with a default config the player starts on
        // 320x180.
        assertEquals("[320x180, 640x360]", sizes.toString());
        assertEquals("320x180", av.size());
    }

    @Test
    public void initialResolutionPicksRenditionAtOrBelow() {
        StreamConfig config = new StreamConfig();
        // Of 320x180 and 640x360, the largest rendition at or below 700x400 is 640x360.
        config.initialResolution = new Size(700, 400);
        Listener l = open("sldp" + LIVE + "stream", MODE.VIDEO_ONLY, config);
        assertTrue(allHave("PLAYING SUCCESS", 20000));
        assertEquals("640x360", l.size());
    }

    @Test
    public void eachCodecPlays() {
        open("sldp" + LIVE + "hevc", MODE.VIDEO_ONLY);
        open("sldp" + LIVE + "vp8", MODE.VIDEO_ONLY);
        open("sldp" + LIVE + "vp9", MODE.AUDIO_VIDEO);
        assertTrue(allHave("PLAYING SUCCESS", 20000));
    }

    @Test
    public void refusesUnknownStreamMissingVideoAndNoServer() {
        // Three refusals: an unknown path gets a 404, which becomes HANDSHAKE_FAIL; an audio-only
        // stream opened VIDEO_ONLY gives NO_VIDEO_TRACK; and port 1, with nothing listening, gives
        // CONN_FAIL.
        Listener unknown = open("sldp" + LIVE + "nothing", MODE.AUDIO_VIDEO);
        Listener audio = open("sldp" + LIVE + "audio", MODE.VIDEO_ONLY);
        Listener none = open("sldp://127.0.0.1:1/live/stream", MODE.AUDIO_VIDEO);
        assertTrue(Host.runUntil(() -> unknown.has("DISCONNECTED HANDSHAKE_FAIL")
                && audio.has("DISCONNECTED NO_VIDEO_TRACK") && none.has("DISCONNECTED CONN_FAIL"), 10000));
        assertEquals(404, unknown.info.optInt("statusCode"));
        // A failed connect reports only the disconnect, with no CONNECTED before it.
        assertEquals("[DISCONNECTED CONN_FAIL]", none.states.toString());
    }

    @Test
    public void switchesRenditionUpAndBack() {
        Listener l = open("sldp" + LIVE + "stream", MODE.VIDEO_ONLY);
        assertTrue(allHave("PLAYING SUCCESS", 20000));
        int states = l.states.size();
        // Stream 1 is the 320x180 rendition already playing, so asking for it again must add no
        // state within 1.5 s.
        l.player.playStream(l.id, 1);
        Host.runFor(1500);
        assertEquals(states, l.states.size());

        l.player.playStream(l.id, 3);
        // A switch counts as done only when the reported size has changed and the old rendition's
        // buffer has left PLAY.
        assertTrue(Host.runUntil(() -> "640x360".equals(l.size()) && !l.playing("320x180"), 15000));
        // The count of UPDATING_VIDEO SUCCESS is 2 after the first switch and 3 after the second.
        assertEquals(2, Collections.frequency(l.states, "UPDATING_VIDEO SUCCESS"));
        l.player.playStream(l.id, 1);
        assertTrue(Host.runUntil(() -> "320x180".equals(l.size()) && !l.playing("640x360"), 15000));
        assertEquals(3, Collections.frequency(l.states, "UPDATING_VIDEO SUCCESS"));
        Host.runFor(3000);
        // Waits 3 s more to make sure the switches left playback without a NO_DATA failure.
        assertFalse(l.states.toString(), l.has("FAILED NO_DATA"));
    }

    /** Probes climb from 256x144 through 512x288 to the limit, then playback switches to it. */
    @Test
    public void autoQualityClimbsToLimit() {
        StreamConfig config = new StreamConfig();
        config.initialResolution = new Size(256, 144);
        // Auto quality starts from 256x144 and must not go above 768x432. The 90 s timeout leaves
        // room for probing 512x288 before reaching the limit.
        config.resolutionLimit = new Size(768, 432);
        Listener l = open("sldp" + LIVE + "abr", MODE.AUDIO_VIDEO, config);
        assertTrue(allHave("PLAYING SUCCESS", 20000));
        l.player.setAutoQuality();
        assertTrue(Host.runUntil(() -> "768x432".equals(l.size()) && !l.playing("256x144"), 90000));
        assertFalse(l.states.toString(), l.has("FAILED NO_DATA"));
    }

    /**
     * The rendition that the server has just ended a probe of is chosen by hand, after
     * setAutoQuality(): the switch happens and the choice stays (no higher rendition is probed).
     */
    @Test
    public void switchesToRenditionJustProbedAndStays() {
        Listener l = open("sldp" + LIVE + "abr", MODE.VIDEO_ONLY);
        // With no initial resolution set, the test waits for the 512x288 buffer to play and then
        // to stop playing.
        assertTrue(Host.runUntil(() -> l.playing("512x288"), 20000));
        assertTrue(Host.runUntil(() -> !l.playing("512x288"), 10000));
        l.player.setAutoQuality();
        // The manual choice of stream 3 (512x288) is made after setAutoQuality and must win over
        // it.
        l.player.playStream(l.id, 3);
        assertTrue(Host.runUntil(() -> "512x288".equals(l.size()) && !l.playing("256x144"), 15000));
        // Over the next 8 s the 768x432 rendition must never reach PLAY.
        assertFalse(Host.runUntil(() -> l.playing("768x432"), 8000));
    }

    /** Without a listener playback starts all the same: the audio track plays. */
    @Test
    public void playsWithoutListener() throws Exception {
        // setListener is never called on this player, so playback runs with no listener at all.
        Listener l = new Listener(); // its player only, released in tearDown
        players.add(l);
        StreamConfig config = new StreamConfig();
        config.uri = "sldp" + LIVE + "stream";
        l.player.setSurface(new Surface(new SurfaceTexture(0)));
        l.player.createStream(config);
        // Reads the private mPlayer field by reflection to reach the audio track.
        Field field = SldpPlayer.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        assertTrue(Host.runUntil(() -> {
            try {
                Player player = (Player) field.get(l.player);
                // The track may not exist yet, so the check polls until it exists and its play
                // state is PLAYSTATE_PLAYING.
                return player != null && player.mAudioTrack != null
                        && player.mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 20000));
    }

    /** After release() the probe timer ticks no more (its tick would throw on the emptied player). */
    @Test
    public void releaseStopsProbeTimer() {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches uncaught exceptions from any thread, such as a timer tick
        // after release; the finally block puts the previous handler back even if an assertion
        // fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            Listener l = open("sldp" + LIVE + "stream", MODE.VIDEO_ONLY);
            assertTrue(allHave("PLAYING SUCCESS", 20000));
            l.player.release();
            // Runs the looper for 6 s after release so that any tick still scheduled gets the
            // chance to fire.
            Host.runFor(6000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals("[]", uncaught.toString());
    }
}
