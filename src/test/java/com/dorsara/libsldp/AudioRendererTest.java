package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioRendererTest {
    private static final byte[] ASC = {0x12, 0x10}; // AAC LC, 44100 Hz, stereo
    private static final int RATE = 44100;
    private static final long ORIGIN_MS = 10000;

    private final List<String> mStates = new CopyOnWriteArrayList<>();
    private volatile boolean mWriting = true;
    private Thread mWriter;
    private PlayerV16 mPlayer;

    private PlayerV16 player(SldpPlayer.MODE mode) {
        final Handler handler = new Handler(Looper.getMainLooper());
        mPlayer = new PlayerV16(handler);
        mPlayer.setMode(mode);
        mPlayer.setBuffering(800);
        mPlayer.setThreshold(400);
        mPlayer.setListener(new SldpPlayer.PlayerListener() {
            public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String message) {
                mStates.add(state + "/" + status + "/" + message);
            }
            public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE s, SldpPlayer.STATUS st, JSONObject o) {}
            public Handler getHandler() { return handler; }
            public void onIcyMeta(int id, byte[] b) {}
            public void onRtmpMeta(int id, JSONObject meta) {}
        });
        return mPlayer;
    }

    /** An AAC stream written in real time from a thread, as a connection does; pts from startMs. */
    private StreamBuffer stream(byte[] asc, final long startMs) {
        final StreamBuffer buffer = StreamBuffer.createAudioBuffer();
        buffer.setTimescale(RATE);
        buffer.setExtradata(asc);
        buffer.setState(StreamBuffer.STATE.PLAY);
        mWriter = new Thread() {
            public void run() {
                long t0 = System.nanoTime();
                for (long n = 0; mWriting; n++) {
                    buffer.writeAacFrame(startMs * RATE / 1000 + n * 1024, 0, new byte[300]);
                    long due = t0 + (n + 1) * 1024 * 1000000000L / RATE;
                    while (mWriting && System.nanoTime() < due) {
                        try { Thread.sleep(2); } catch (InterruptedException e) { return; }
                    }
                }
            }
        };
        mWriter.start();
        return buffer;
    }

    private boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    private BooleanSupplier state(final String prefix) {
        return () -> { for (String s : mStates) if (s.startsWith(prefix)) return true; return false; };
    }

    private long audioTimeMs() {
        return ((AudioRenderer) mPlayer.mAudioRenderer).getAudioTimeMs();
    }

    @After
    public void tearDown() throws InterruptedException {
        mWriting = false;
        if (mWriter != null) mWriter.join();
        if (mPlayer != null) mPlayer.releaseAudioRenderer();
    }

    @Test
    public void audioOnlyPlaysInRealTimeTakesVolumeAndStarvesWhenDataStops() {
        player(SldpPlayer.MODE.AUDIO_ONLY).playAudio(stream(ASC, ORIGIN_MS));
        assertTrue(runUntil(state("PLAYING/SUCCESS"), 3000));
        long t0 = System.nanoTime();

        runUntil(state("FAILED"), 1500);
        assertFalse(mStates.toString(), state("FAILED").getAsBoolean());
        // The clock follows real time, not the 800 ms written ahead nor the bytes written.
        assertEquals((System.nanoTime() - t0) / 1000000, audioTimeMs(), 250);

        mPlayer.setVolume(0.5f);
        assertEquals(0.5f, mPlayer.getVolume(), 0);

        mWriting = false;
        assertTrue(mStates.toString(), runUntil(state("FAILED/NO_DATA"), 4000));
    }

    @Test
    public void audioClockStartsAtTheVideoOrigin() throws InterruptedException {
        // Audio starting 1 s before the origin is dropped up to it; audio starting 500 ms after
        // it is 500 ms into the clock.
        for (long offsetMs : new long[] {-1000, 500}) {
            player(SldpPlayer.MODE.AUDIO_VIDEO).mRenderStartPtsMs = ORIGIN_MS; // set by playVideo
            mPlayer.playAudio(stream(ASC, ORIGIN_MS + offsetMs));
            assertTrue(runUntil(() -> mPlayer.mAudioRenderState == RENDER_STATE.STARTED, 3000));
            assertEquals(-1, audioTimeMs());

            mPlayer.mAudioTrack.play(); // as mMaybeStartVideo does once video is buffered
            long t0 = System.nanoTime();
            runUntil(() -> false, 1000);
            long expected = (System.nanoTime() - t0) / 1000000 + Math.max(0, offsetMs);
            assertEquals(expected, audioTimeMs(), 250);
            tearDown();
            mWriting = true;
        }
    }

    @Test
    public void codecErrorsFailPlayback() {
        player(SldpPlayer.MODE.AUDIO_ONLY).playAudio(stream(new byte[] {0, 0}, ORIGIN_MS));
        assertTrue(runUntil(state("FAILED/CODEC_ERROR/Can't parse audio sequence header"), 2000));

        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
            (in, out) -> { throw new IllegalStateException("decoder broke"); }));
        mStates.clear();
        player(SldpPlayer.MODE.AUDIO_ONLY).playAudio(stream(ASC, ORIGIN_MS));
        assertTrue(mStates.toString(), runUntil(state("FAILED/CODEC_ERROR/decoder broke"), 3000));
    }
}
