/*
 * Tests PlayerV16's audio path under Robolectric. A thread writes AAC frames into a StreamBuffer
 * at the real-time rate, as a connection would, and the player renders them to a shadow
 * AudioTrack. Every playback state is recorded as "STATE/STATUS/message" and matched by prefix
 * while Host.runUntil waits for a condition up to a time limit. The audio clock is compared with
 * wall time since the first PCM reached the track. Shadow decoders are swapped in to test channel
 * handling and codec failures.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.dorsara.libsldp.example.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioRendererTest {
    private static final byte[] ASC = {0x12, 0x10}; // AAC LC, 44100 Hz, stereo
    /**
     * Used both as the timescale and as the sample rate, so timestamps count samples; each AAC
     * frame advances them by 1024, about 23.2 ms.
     */
    private static final int RATE = 44100;
    private static final long ORIGIN_MS = 10000;

    private final List<String> mStates = new CopyOnWriteArrayList<>();
    private volatile boolean mWriting = true;
    private Thread mWriter;
    private PlayerV16 mPlayer;
    /**
     * Zero until the track gets its first PCM; player() resets it and registers the listener that
     * sets it.
     */
    private volatile long mFirstWriteNs;

    private PlayerV16 player(SldpPlayer.MODE mode) {
        final Handler handler = new Handler(Looper.getMainLooper());
        mPlayer = new PlayerV16(handler);
        mFirstWriteNs = 0;
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> {
            if (mFirstWriteNs == 0) mFirstWriteNs = System.nanoTime();
        });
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
        // PLAY must be set before the thread starts, or write drops the frames.
        buffer.setState(StreamBuffer.STATE.PLAY);
        mWriter = new Thread() {
            public void run() {
                long t0 = System.nanoTime();
                for (long n = 0; mWriting; n++) {
                    // Timestamps in samples: with startMs 10000 the frames carry 441000, 442024,
                    // 443048 and so on.
                    buffer.writeAacFrame(startMs * RATE / 1000 + n * 1024, 0, new byte[300]);
                    // The time at which frame n+1 is due, e.g. 1024 * 1e9 / 44100 ≈ 23.2 ms after
                    // t0 for n = 0. Sleeping in 2 ms steps keeps writing near the real-time rate
                    // and lets mWriting stop the thread quickly.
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

    private BooleanSupplier state(final String prefix) {
        // True if any state recorded so far starts with prefix, earlier ones included.
        return () -> { for (String s : mStates) if (s.startsWith(prefix)) return true; return false; };
    }

    /** Real time since the audio began: the first PCM written to the track. */
    private long playedMs() {
        return (System.nanoTime() - mFirstWriteNs) / 1000000;
    }

    private long audioTimeMs() {
        // The clock is expected to read -1 while the track has not been played.
        return ((AudioRenderer) mPlayer.mAudioRenderer).getAudioTimeMs();
    }

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The writer is stopped and joined before the renderer is released; the origin test also
        // calls this between its runs.
        mWriting = false;
        if (mWriter != null) mWriter.join();
        if (mPlayer != null) mPlayer.releaseAudioRenderer();
    }

    @Test
    public void audioOnlyPlaysInRealTimeTakesVolumeAndStarvesWhenDataStops() {
        player(SldpPlayer.MODE.AUDIO_ONLY).playAudio(stream(ASC, ORIGIN_MS));
        assertTrue(Host.runUntil(state("PLAYING/SUCCESS"), 3000));

        // The result is ignored: the wait simply lasts 1.5 s unless playback fails, and the next
        // line asserts it did not.
        Host.runUntil(state("FAILED"), 1500);
        assertFalse(mStates.toString(), state("FAILED").getAsBoolean());
        // The clock follows real time, not the 800 ms written ahead nor the bytes written.
        assertEquals(playedMs(), audioTimeMs(), 250);

        mPlayer.setVolume(0.5f);
        assertEquals(0.5f, mPlayer.getVolume(), 0);

        // With no more frames the buffer runs dry, which is expected to end as FAILED/NO_DATA.
        mWriting = false;
        assertTrue(mStates.toString(), Host.runUntil(state("FAILED/NO_DATA"), 4000));
    }

    @Test
    public void audioClockStartsAtTheVideoOrigin() throws InterruptedException {
        // Audio starting 1 s before the origin is dropped up to it; audio starting 500 ms after
        // it is 500 ms into the clock.
        for (long offsetMs : new long[] {-1000, 500}) {
            player(SldpPlayer.MODE.AUDIO_VIDEO).mRenderStartPtsMs = ORIGIN_MS; // set by playVideo
            mPlayer.playAudio(stream(ASC, ORIGIN_MS + offsetMs));
            // The renderer has started but the track has not played, so the clock has not begun.
            assertTrue(Host.runUntil(() -> mPlayer.mAudioRenderState == RENDER_STATE.STARTED, 3000));
            assertEquals(-1, audioTimeMs());

            mPlayer.mAudioTrack.play(); // as mMaybeStartVideo does once video is buffered
            Host.runFor(1000);
            // Expected clock is played time plus max(0, offset): +500 ms for the late start, +0
            // for the early one, whose frames before the origin are dropped.
            assertEquals(playedMs() + Math.max(0, offsetMs), audioTimeMs(), 250);
            tearDown();
            // Restored after tearDown so the next run's writer thread loops.
            mWriting = true;
        }
    }

    @Test
    public void monoPcmOfAStereoHeaderIsWrittenOnBothChannels() {
        // As parametric stereo the other way round: the decoder reports its own channel count.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
            new ShadowMediaCodec.CodecConfig.Codec() {
                public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                    out.put(new byte[] {1, 2, 3, 4});
                }
                public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                }
            }));
        final List<byte[]> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        player(SldpPlayer.MODE.AUDIO_ONLY).playAudio(stream(ASC, ORIGIN_MS));
        assertTrue(Host.runUntil(() -> !written.isEmpty(), 3000));
        // Each two-byte mono sample goes to both channels: {1,2} and {3,4} become {1,2,1,2} and
        // {3,4,3,4}.
        assertEquals(java.util.Arrays.toString(new byte[] {1, 2, 1, 2, 3, 4, 3, 4}),
            java.util.Arrays.toString(written.get(0)));
    }

    @Test
    public void codecErrorsFailPlayback() {
        StreamBuffer video = StreamBuffer.createVideoBuffer();
        // An extradata the player cannot parse as a video sequence header.
        video.setExtradata(new byte[] {0, 0});
        player(SldpPlayer.MODE.VIDEO_ONLY).playVideo(video);
        assertTrue(Host.runUntil(state("FAILED/CODEC_ERROR/Can't parse video sequence header"), 2000));

        player(SldpPlayer.MODE.AUDIO_ONLY).playAudio(stream(new byte[] {0, 0}, ORIGIN_MS));
        assertTrue(Host.runUntil(state("FAILED/CODEC_ERROR/Can't parse audio sequence header"), 2000));

        // The exception's message is expected to appear as the status message of the failure.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
            (in, out) -> { throw new IllegalStateException("decoder broke"); }));
        // Clears the records of the two earlier failures before the third case.
        mStates.clear();
        player(SldpPlayer.MODE.AUDIO_ONLY).playAudio(stream(ASC, ORIGIN_MS));
        assertTrue(mStates.toString(), Host.runUntil(state("FAILED/CODEC_ERROR/decoder broke"), 3000));
    }
}
