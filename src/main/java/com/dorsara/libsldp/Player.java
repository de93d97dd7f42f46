/*
 * Abstract base for a player that drives audio and video renderer threads, each reading its own
 * StreamBuffer. It holds the settings subclasses read when starting renderers: mode, buffering,
 * threshold, maximum video size and volume. State changes are posted to the listener's handler.
 * Release work runs on the player's handler thread while the caller waits.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

abstract class Player implements RendererListener {
    private static final String TAG = "Player";

    private Handler mHandler;

    private SldpPlayer.PlayerListener mListener;

    AudioRendererBase mAudioRenderer;
    VideoRendererBase mVideoRenderer;

    StreamBuffer mVideoStream;
    StreamBuffer mAudioStream;

    Surface mSurface;

    SldpPlayer.MODE mMode = SldpPlayer.MODE.AUDIO_VIDEO;
    RENDER_STATE mAudioRenderState = RENDER_STATE.FAILED;
    RENDER_STATE mVideoRenderState = RENDER_STATE.FAILED;
    SldpPlayer.PLAYBACK_STATE mState = SldpPlayer.PLAYBACK_STATE.BUFFERING;

    /**
     * Default buffering and threshold, in milliseconds.
     */
    int mBufferingMs = 1000;
    int mThresholdMs = 1000;
    int mMaxWidth = 3840;
    int mMaxHeight = 2160;

    /**
     * C.NO_VALUE until updateRenderRealTime first runs.
     */
    long mRenderStartRealTimeNs = C.NO_VALUE; // start render at
    long mRenderRealTimeNs; // last render at

    AudioTrack mAudioTrack;
    long mRenderStartPtsMs = C.NO_VALUE;

    static final float GAIN_MAX = 1.0F;

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    Player(Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        mHandler = handler;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    abstract void release();

    /**
     * Drops every pending callback on the handler, posts the runnable as a FutureTask and blocks
     * until it finishes. The handler must run on another thread, or get() would wait forever.
     */
    void release(Runnable runnable) {
        Log.v(TAG, "release");
        getHandler().removeCallbacksAndMessages(null);
        Log.v(TAG, "post release Runnable");
        RunnableFuture<Void> f = new FutureTask<>(runnable, null);
        getHandler().post(f);
        try {
            f.get();
            Log.v(TAG, "release Runnable completed");
        } catch (InterruptedException | ExecutionException ignore) {}
    }

    void releaseVideoRenderer() {
        if (mVideoRenderer != null) {
            Log.v(TAG, "stop videoRenderer");
            try {
                // Interrupt asks the renderer thread to stop and join waits for it; if the wait is
                // interrupted the flag is restored, and the field is cleared in every case.
                mVideoRenderer.interrupt();
                mVideoRenderer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mVideoRenderer = null;
            }
            Log.v(TAG, "videoRenderer stopped");
        }
    }

    void releaseAudioRenderer() {
        if (mAudioRenderer != null) {
            Log.v(TAG, "stop audioRenderer");
            try {
                mAudioRenderer.interrupt();
                mAudioRenderer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mAudioRenderer = null;
            }
            Log.v(TAG, "audioRenderer stopped");
        }
    }

    void setListener(SldpPlayer.PlayerListener listener) {
        mListener = listener;
    }

    void notifyOnStateChange(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status) {
        notifyOnStateChange(state, status, "");
    }

    void notifyOnStateChange(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status,
                             final String detailMessage) {
        Log.d(TAG, String.format("onPlaybackStateChanged: state=%s status=%s", state, status));
        // The state is recorded even with no listener; the callback runs on the listener's own
        // handler thread.
        mState = state;
        if (mListener == null) {
            return;
        }
        Handler h = mListener.getHandler();
        if (h == null) {
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPlaybackStateChanged(state, status, detailMessage);
            }
        });
    }

    void updateRenderRealTime() {
        if (mRenderStartRealTimeNs == C.NO_VALUE) {
            mRenderStartRealTimeNs = System.nanoTime();
        }
        mRenderRealTimeNs = System.nanoTime();
    }

    abstract void verifyStarvation();

    abstract void playVideo(StreamBuffer vs);

    abstract void playAudio(StreamBuffer audioStream);

    abstract void playLowestVideo(StreamBuffer vs);

    void setMode(SldpPlayer.MODE mode) { mMode = mode; }

    void setBuffering(int val) {
        mBufferingMs = val;
    }

    void setThreshold(int val) {
        // The stored threshold is 100 ms above the requested one; e.g. 2000 becomes 2100.
        mThresholdMs = val + 100;
    }

    void setMaxVideoSize(SldpPlayer.Size size) {
        mMaxWidth = size.width;
        mMaxHeight = size.height;
    }

    private float mGain = GAIN_MAX;

    /**
     * Before Lollipop only the stereo call exists. With a track, the gain is kept only if the
     * track accepts it; without one it is stored for later.
     */
    void setVolume(float gain) {
        if(mAudioTrack != null) {
            int status;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                status = mAudioTrack.setStereoVolume(gain, gain);
            } else {
                status = mAudioTrack.setVolume(gain);
            }
            if(status == AudioTrack.SUCCESS) {
                mGain = gain;
            }
        } else {
            mGain = gain;
        }
    }

    float getVolume() {
        return mGain;
    }

    abstract void startAudioRenderer();

    /**
     * Requires the subclass to have set mAudioStream and mAudioRenderer; the codec data comes from
     * the stream's extradata. A parse failure, or an exception from prepare or start, is reported
     * as FAILED with CODEC_ERROR.
     */
    void initAndRunAudioRenderer() {
        // init audio
        CodecData data = CodecData.parseSeqHeader(mAudioStream.getMimeType(), mAudioStream.getExtradata());
        if (data == null) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, "Can't parse audio sequence header");
            return;
        }
        mAudioRenderer.setListener(this);
        mAudioRenderer.setStreamBuffer(mAudioStream);
        mAudioRenderer.setCodecData(data);
        mAudioRenderer.setStartPts(mRenderStartPtsMs);
        mAudioRenderer.setBuffering(mBufferingMs);
        try {
            mAudioRenderer.prepare();
            mAudioRenderer.start();
        } catch (Exception e) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }

    }

    /**
     * False whenever there is no video renderer.
     */
    boolean isAdaptive() {
        return mVideoRenderer != null && mVideoRenderer.isAdaptive();
    }
}
