package com.dorsara.libsldp.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device under Robolectric: the decoders it lists, a clock that runs in step with real time,
 * and a Surface for a SurfaceView. Call setUp() first in each test (Robolectric resets shadows between tests).
 */
public final class Host {
    private static final String[] VIDEO = {
            MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_VP9};
    private static final String[] AUDIO = {
            MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_MPEG};

    private Host() {
    }

    /**
     * Lists the decoders the library plays with (ShadowMediaCodec then copies each input buffer to
     * an output buffer with its pts) and pauses frame callbacks so they follow the clock.
     */
    public static void setUp() {
        // One codec info holds every type: MediaCodec.getCodecInfo() of a codec made by type finds
        // no name under Robolectric and takes the list's first entry.
        List<CodecCapabilities> capabilities = new ArrayList<>();
        for (String mime : VIDEO) {
            capabilities.add(capabilities(mime, true));
            // The default fake codec has 512-byte buffers, too small for a key frame.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
                    (in, out) -> out.put(in)));
        }
        for (String mime : AUDIO) {
            capabilities.add(capabilities(mime, false));
            // and for an MP3 frame above 160 kbit/s.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024,
                    (in, out) -> out.put(in)));
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.decoder")
                .setCapabilities(capabilities.toArray(new CodecCapabilities[0]))
                .build());
        // A TimeAnimator's frames then wait for the clock that runFor advances, as on a device.
        ShadowChoreographer.setPaused(true);
        disposeDeadChoreographers();
    }

    /**
     * Robolectric keeps one vsync time for all Choreographers and hands each vsync to the oldest;
     * one left by a player's HandlerThread that has ended would take them all, and no later
     * animator would get a frame.
     */
    @SuppressWarnings("unchecked")
    private static void disposeDeadChoreographers() {
        try {
            Field active = ShadowPausedChoreographer.class.getDeclaredField("activeChoreographers");
            Field looper = Choreographer.class.getDeclaredField("mLooper");
            Method dispose = Choreographer.class.getDeclaredMethod("dispose");
            active.setAccessible(true);
            looper.setAccessible(true);
            dispose.setAccessible(true);
            for (Choreographer c : new ArrayList<>((Set<Choreographer>) active.get(null))) {
                if (!((Looper) looper.get(c)).getThread().isAlive()) {
                    dispose.invoke(c);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static CodecCapabilities capabilities(String mime, boolean video) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecCapabilitiesBuilder builder = CodecCapabilitiesBuilder.newBuilder()
                .setProfileLevels(new CodecProfileLevel[0]);
        if (video) {
            format.setFeatureEnabled(CodecCapabilities.FEATURE_AdaptivePlayback, true);
            builder.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        return builder.setMediaFormat(format).build();
    }

    /** Runs the main looper for ms of real time, advancing the clock with it. */
    public static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * Runs the main looper (where the listener's Handler lives) until condition holds or timeoutMs
     * of real time pass; SystemClock advances in step with real time. Returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long start = System.nanoTime();
        long clockStart = SystemClock.uptimeMillis();
        while (true) {
            long elapsed = (System.nanoTime() - start) / 1000000;
            long ahead = clockStart + elapsed - SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(ahead, 0)));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (elapsed >= timeoutMs) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Gives the SurfaceView a Surface, as a device does when it is laid out: its callbacks get
     * surfaceCreated with a holder whose getSurface() is real (Robolectric's holder has none).
     */
    public static void createSurface(SurfaceView view) {
        final Surface surface = new Surface(new SurfaceTexture(0));
        final ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
