/*
 * Plays streams through SldpPlayer against an external streaming server, whose plain and TLS
 * addresses come from system properties, and against SilentServer, a loopback thread that writes a
 * fixed ICY response. The listener records each playback and connection change as "STATE/STATUS"
 * in mEvents, keeps ICY metadata blocks in mMeta and keeps the last connection info in mInfo. A
 * ShadowAudioTrack listener copies every write to an audio track into mAudio. Tests wait on these
 * through Host.runUntil, and tearDown removes the static shadow listener so it does not outlive
 * the test instance.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.dorsara.libsldp.SldpPlayer.CONNECTION_STATE;
import com.dorsara.libsldp.SldpPlayer.PLAYBACK_STATE;
import com.dorsara.libsldp.SldpPlayer.STATUS;
import com.dorsara.libsldp.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Icecast playback through SldpPlayer, against icecast2 as .ci/run starts it (-Dicecast and
 * -DicecastTls give host:port) and against a loopback server in the test.
 */
@RunWith(RobolectricTestRunner.class)
public class IcecastTest {
    /**
     * Without the properties both addresses point at a server on the local machine.
     */
    private static final String ICECAST = System.getProperty("icecast", "127.0.0.1:8000");
    private static final String ICECAST_TLS = System.getProperty("icecastTls", "127.0.0.1:8443");

    /**
     * CopyOnWriteArrayList lets tests search and print these lists while callbacks may still add
     * to them.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final List<byte[]> mMeta = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
    /**
     * Collects every buffer handed to any shadow audio track, in call order, under a lock on
     * mAudio.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudioListener =
            (track, data, format) -> {
                synchronized (mAudio) {
                    mAudio.write(data, 0, data.length);
                }
            };
    private JSONObject mInfo;
    private SldpPlayer mPlayer;

    private final SldpPlayer.PlayerListener mListener = new SldpPlayer.PlayerListener() {
        // The player gets its callback handler from getHandler, and this one is bound to the main
        // looper.
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onPlaybackStateChanged(PLAYBACK_STATE state, STATUS status, String message) {
            mEvents.add(state + "/" + status);
        }

        @Override
        public void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject obj) {
            // Keeps only the latest object; the 404 test reads statusCode and statusText from it.
            mInfo = obj;
            mEvents.add(state + "/" + status);
        }

        @Override
        public Handler getHandler() {
            return mHandler;
        }

        @Override
        public void onIcyMeta(int connectionId, byte[] b) {
            mMeta.add(b);
        }

        @Override
        public void onRtmpMeta(int connectionId, JSONObject meta) {
        }
    };

    @Before
    public void setUp() {
        Host.setUp();
        ShadowAudioTrack.addAudioDataListener(mAudioListener);
        mPlayer = new SldpPlayer();
        mPlayer.setListener(mListener);
    }

    @After
    public void tearDown() {
        mPlayer.release();
        ShadowAudioTrack.removeAudioDataListener(mAudioListener);
    }

    /**
     * Starts a stream and requires a positive id.
     */
    private int play(String uri) {
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        int id = mPlayer.createStream(config);
        assertTrue(id > 0);
        return id;
    }

    /**
     * Waits up to timeoutMs for this exact event string and lists all events so far in the failure
     * message.
     */
    private void expect(String event, long timeoutMs) {
        boolean seen = Host.runUntil(() -> mEvents.contains(event), timeoutMs);
        assertTrue(event + " not in " + mEvents, seen);
    }

    /**
     * Passes once any audio bytes have reached a track within 3 s.
     */
    private void expectAudio() {
        assertTrue(Host.runUntil(() -> mAudio.size() > 0, 3000));
    }

    @Test
    public void mp3MountPlaysWithIcyMetadata() {
        play("http://" + ICECAST + "/mp3");
        // Asked for before the player and its track exist, kept for them.
        mPlayer.setVolume(0.25f);
        expect("PLAYING/SUCCESS", 10000);
        assertEquals(0.25f, mPlayer.getVolume(), 0);
        // CONNECTED/SUCCESS must come first, before any playback event.
        assertEquals("CONNECTED/SUCCESS", mEvents.get(0));
        assertTrue(Host.runUntil(() -> !mMeta.isEmpty(), 5000));
        String meta = new String(mMeta.get(0), StandardCharsets.ISO_8859_1);
        // A metadata block is the title padded with NUL bytes to a multiple of 16 bytes.
        assertTrue(meta, meta.matches("StreamTitle='.*';\0*") && meta.length() % 16 == 0);
        expectAudio();
    }

    @Test
    public void aacMountPlaysOverTlsWithBasicAuthorization() {
        // The user and password in the URI have to reach the server as Basic authorization for the
        // private mount to play.
        play("https://listener:secret@" + ICECAST_TLS + "/private");
        expect("PLAYING/SUCCESS", 10000);
        expectAudio();
    }

    @Test
    public void unknownMountEndsWithHandshakeFailAndStatus() throws Exception {
        play("http://" + ICECAST + "/nothing");
        expect("DISCONNECTED/HANDSHAKE_FAIL", 5000);
        // The status line of the refused response reaches the listener in the connection info.
        assertEquals(404, mInfo.getInt("statusCode"));
        assertEquals("File Not Found", mInfo.getString("statusText"));
    }

    @Test
    public void refusedPortEndsWithConnFail() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        play("http://127.0.0.1:" + port + "/mp3");
        assertTrue(Host.runUntil(() -> !mEvents.isEmpty(), 5000));
        // The failure must be the only event, with no CONNECTED before it.
        assertEquals("[DISCONNECTED/CONN_FAIL]", mEvents.toString());
    }

    /** Sends a header and count MP3 frames with a metadata block every 4096 bytes, then goes silent. */
    private static class SilentServer extends Thread {
        /**
         * Exactly 16 bytes, so its length byte is 1 (counted in 16-byte units) and no padding is
         * needed.
         */
        static final byte[] META = "StreamTitle='A';".getBytes(StandardCharsets.ISO_8859_1);
        /**
         * Bound in the constructor, so uri() works before the thread accepts.
         */
        final ServerSocket mSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream mFrames = new ByteArrayOutputStream();
        final CountDownLatch mAccepted = new CountDownLatch(1);
        final CountDownLatch mClosed = new CountDownLatch(1);
        private final int mCount;

        SilentServer(int count) throws Exception {
            mCount = count;
            // Each frame is filled with its own index, so a byte out of place shows up in the
            // comparison of the test below.
            for (int i = 0; i < count; i++) {
                // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417 bytes.
                byte[] frame = new byte[417];
                Arrays.fill(frame, (byte) i);
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[3] = (byte) 0xC4;
                mFrames.write(frame);
            }
            // Starts serving from the constructor; the socket is already bound, so the client may
            // connect at once.
            start();
        }

        @Override
        public void run() {
            // Both sockets close when run ends, and only then is mClosed counted down.
            try (ServerSocket server = mSocket; Socket s = server.accept()) {
                mAccepted.countDown();
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                out.write("ICY 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 4096\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // The body comes in a later read: bytes after the header wait for the next one.
                Thread.sleep(300);
                byte[] body = mFrames.toByteArray();
                // Writes the body in 4096-byte blocks, each followed by a metadata length byte; 80
                // frames are 33360 bytes, eight full blocks and one of 592.
                for (int p = 0; p < body.length; p += 4096) {
                    out.write(body, p, Math.min(4096, body.length - p));
                    // The title once, then empty blocks, as icecast2 sends them.
                    out.write(p == 0 ? 1 : 0);
                    if (p == 0) {
                        out.write(META);
                    }
                }
                out.flush();
                // Reads until the client closes, so mClosed shows that the client dropped the
                // connection.
                while (in.read() >= 0) {
                    // until the client closes
                }
            } catch (Exception e) {
                // the client closed first (broken pipe or reset)
            } finally {
                mClosed.countDown();
            }
        }

        String uri() {
            return "http://127.0.0.1:" + mSocket.getLocalPort() + "/mp3";
        }
    }

    @Test
    public void silentStreamFailsWithNoDataAndIsClosed() throws Exception {
        // 80 frames of 1152 samples are about 2 s of audio, after which the server only waits, and
        // the player is expected to report NO_DATA.
        SilentServer server = new SilentServer(80);
        play(server.uri());
        expect("FAILED/NO_DATA", 10000);
        expect("DISCONNECTED/CONN_FAIL", 6000);
        // The server must see the connection closed within 1 s of the disconnect event.
        assertTrue(server.mClosed.await(1, TimeUnit.SECONDS));
        // Either of the last two may come first.
        assertEquals("[CONNECTED/SUCCESS, PLAYING/SUCCESS]", mEvents.subList(0, 2).toString());
        // Exactly four events: the two checked plus FAILED/NO_DATA and DISCONNECTED/CONN_FAIL.
        assertEquals(4, mEvents.size());
        // The metadata reaches onIcyMeta whole and the audio holds exactly the frames (the last
        // one waits for the next header), whatever the decoder took of them so far.
        assertEquals(1, mMeta.size());
        assertArrayEquals(SilentServer.META, mMeta.get(0));
        byte[] frames = server.mFrames.toByteArray();
        byte[] audio = mAudio.toByteArray();
        // At least 40 frames, 40 * 417 = 16680 bytes, must reach the track, and those bytes must
        // equal the start of the frames with the metadata removed.
        assertTrue(audio.length + " bytes", audio.length >= 40 * 417);
        assertArrayEquals(Arrays.copyOf(frames, audio.length), audio);
    }

    @Test
    public void releaseClosesSocketStopsSelectorAndEndsPlayer() throws Exception {
        // One frame is enough, since the test only needs an accepted connection.
        SilentServer server = new SilentServer(1);
        play(server.uri());
        assertTrue(Host.runUntil(() -> server.mAccepted.getCount() == 0, 5000));
        // Reads the private connectionThread field so the test can check that release ends that
        // thread.
        Field field = ConnectionManager.class.getDeclaredField("connectionThread");
        field.setAccessible(true);
        Thread selectorThread = (Thread) field.get(ConnectionManager.INSTANCE);
        mPlayer.release();
        assertTrue(server.mClosed.await(2, TimeUnit.SECONDS));
        assertFalse(selectorThread.isAlive());
        // After release the player refuses new streams with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> mPlayer.createStream(new StreamConfig()));
    }
}
