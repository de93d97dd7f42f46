/*
 * Plays a live audio and/or video stream by pacing decoder output itself: a TimeAnimator tick
 * takes decoded frames from a shared queue and shows each one when its presentation time, measured
 * from the first video PTS, is due. Stream buffers arrive through playVideo and playAudio, and the
 * work is posted to the handler, where renderers are built and their state callbacks decide when
 * to start. Playback begins only once the buffered span reaches mBufferingMs. In audio-video mode
 * the audio clock replaces animator time and late frames are dropped. Each tick, or the audio
 * watch in audio-only mode, compares render progress with elapsed real time and fails with NO_DATA
 * when a stream lags past mThresholdMs.
 */
package com.dorsara.libsldp;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dorsara.libsldp.SldpPlayer.MODE;
import com.dorsara.libsldp.SldpPlayer.PLAYBACK_STATE;
import com.dorsara.libsldp.SldpPlayer.STATUS;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * API 16 (Jelly Bean) is the level at which TimeAnimator became available.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class PlayerV16 extends Player {
    private static final String TAG = "PlayerV16";

    /**
     * Passed to the VideoRenderer in startVideoRenderer as its video out; the render tick peeks at
     * the head and removes frames one at a time, in queue order.
     */
    private Queue<RenderItem> mAvailableVideoBuffers = new ConcurrentLinkedQueue<>();

    /**
     * Its time listener is set to mVideoRenderRoutine only when the video start check passes;
     * release ends it and sets it null, and handler tasks treat null as released.
     */
    private TimeAnimator mTimeAnimator = new TimeAnimator();
    /**
     * Audio clock position read by verifyStarvation; set by the render tick in audio-video mode
     * and by mAudioStarvationWatch in audio-only mode.
     */
    private long mAudioRenderPositionMs; // metric
    /**
     * Time of the last released or dropped frame relative to mRenderStartPtsMs, in ms; compared
     * with elapsed real time to detect video starvation.
     */
    private long mVideoRenderPtsMs; // metric

    PlayerV16(Handler handler) {
        super(handler);
    }

    @Override
    void release() {
        release(new Runnable() {
            @Override
            public void run() {
                // Ending the animator before the renderers are released stops further render ticks
                // from touching them, and the null makes pending handler tasks return early.
                if (mTimeAnimator != null) {
                    mTimeAnimator.end();
                    mTimeAnimator = null;
                }
                releaseVideoRenderer();
                releaseAudioRenderer();
            }
        });
    }

    @Override
    void playLowestVideo(StreamBuffer streamBuffer) {
    }

    @Override
    void playVideo(final StreamBuffer buffer) {
        // Audio-only mode takes no video, so the buffer is cancelled and not played.
        if (mMode == MODE.AUDIO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s", buffer.getStream(), buffer.getType(),
                mMode));
            buffer.cancel();
            return;
        }

        Log.d(TAG, String.format("Play %s %s %s", buffer.getStream(), buffer.getType(), mMode));

        // A second video buffer means a stream switch: only an adaptive renderer can take it in
        // place, on the handler; otherwise the new buffer is cancelled and the current stream
        // keeps playing.
        if (mVideoStream != null) {
            if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Release may run between posting this task and running it.
                        if (mVideoRenderer == null || mTimeAnimator == null) {
                            return;
                        }

                        mVideoRenderer.switchTo(buffer);
                        mVideoStream = buffer;
                        notifyOnStateChange(PLAYBACK_STATE.UPDATING_VIDEO, STATUS.SUCCESS);
                    }
                });
            } else {
                Log.e(TAG, String.format("Ignore switch to %s", buffer.getStream()));
                buffer.cancel();
            }
        } else {
            // The first buffer's start PTS becomes the zero point for frame times;
            // maybeStartAudioRenderer waits for mRenderStartPtsMs to be set before starting audio.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mVideoStream = buffer;
                    mRenderStartPtsMs = mVideoStream.startTs().ptsMs();
                    startVideoRenderer();
                    notifyOnStateChange(PLAYBACK_STATE.UPDATING_VIDEO, STATUS.SUCCESS);
                }
            });
        }
    }

    /**
     * Builds the decoder from the stream's sequence header; a header that can't be parsed, or an
     * exception from prepare or start, reports FAILED with CODEC_ERROR. Passing
     * mAvailableVideoBuffers as video out lets the render tick decide when each decoded frame is
     * shown or dropped.
     */
    private void startVideoRenderer() {
        CodecData codecData = CodecData.parseSeqHeader(mVideoStream.getMimeType(),
            mVideoStream.getExtradata());
        if (codecData == null) {
            notifyOnStateChange(PLAYBACK_STATE.FAILED, STATUS.CODEC_ERROR, "Can't parse video sequence header");
            return;
        }

        mVideoRenderer = new VideoRenderer();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(codecData);
        mVideoRenderer.setSurface(mSurface);
        ((VideoRenderer) mVideoRenderer).setVideoOut(mAvailableVideoBuffers);
        try {
            mVideoRenderer.prepare();
            mVideoRenderer.start();
        } catch (Exception e) {
            notifyOnStateChange(PLAYBACK_STATE.FAILED, STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;

        // In video-only mode a started decoder begins the buffering check; in audio-video mode
        // that check is left to the audio renderer's STARTED callback, so playback waits for
        // audio.
        switch (state) {
            case STARTED:
                switch (mMode) {
                    case VIDEO_ONLY:
                        getHandler().post(mMaybeStartVideo);
                        break;
                    case AUDIO_VIDEO:
                        break;
                }
                break;
            case FAILED:
                notifyOnStateChange(PLAYBACK_STATE.FAILED, STATUS.CODEC_ERROR);
                break;
        }
    }

    /**
     * Polls every C.START_CACHE_LVL_CHECK_TIME until the video buffer spans mBufferingMs by DTS
     * (endTs minus startTs); with mBufferingMs 1000, a span of 600 reposts and 1200 starts. It
     * stops without reposting once the state leaves UPDATING_VIDEO or the player is released.
     */
    private Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            if (mState != PLAYBACK_STATE.UPDATING_VIDEO || mVideoStream == null ||
                mVideoRenderer == null || mTimeAnimator == null) {
                return;
            }

            long hasDuration = mVideoStream.endTs().dtsMs() - mVideoStream.startTs().dtsMs();
            Log.d(TAG, String.format("Video cache %dms", hasDuration));

            // Starting the animator begins frame rendering, and the audio track, if already
            // initialized, starts output in the same step.
            if (hasDuration >= mBufferingMs) {
                mTimeAnimator.setTimeListener(mVideoRenderRoutine);
                mTimeAnimator.start();
                if (mAudioTrack != null) {
                    mAudioTrack.play();
                }
                notifyOnStateChange(PLAYBACK_STATE.PLAYING, STATUS.SUCCESS);
            } else {
                getHandler().postDelayed(mMaybeStartVideo, C.START_CACHE_LVL_CHECK_TIME);
            }
        }
    };

    /**
     * TimeAnimator calls this on each animation frame with playTimeMs as time since it started. In
     * audio-video mode that value is replaced by the audio renderer's clock, so video follows
     * audio, and the tick is skipped while there is no renderer or the clock reads C.NO_VALUE.
     */
    private TimeAnimator.TimeListener mVideoRenderRoutine = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long playTimeMs, long deltaMs) {
            if (mMode == MODE.AUDIO_VIDEO) {
                if (mAudioRenderer == null) {
                    return;
                }

                // sync video with audio

                playTimeMs = ((AudioRenderer) mAudioRenderer).getAudioTimeMs();
                if (playTimeMs == C.NO_VALUE) {
                    return;
                }
                pushVideo(playTimeMs);
                // Stored only after a valid clock read, for the starvation check below.
                mAudioRenderPositionMs = playTimeMs;
            } else {
                pushVideo(playTimeMs);
            }

            updateRenderRealTime();

            verifyStarvation();
        }
    };

    /**
     * Repeats while pushVideoFrame reports a dropped frame, so every late frame at the head is
     * discarded in one tick; it stops at the first frame that is shown or not yet due, or at an
     * empty queue, so at most one frame is shown per tick.
     */
    private void pushVideo(long playTimeMs) {
        while (!pushVideoFrame(playTimeMs)) {
        }
    }

    /**
     * Frame time is PTS minus mRenderStartPtsMs, the same scale as playTimeMs. With PTS 10300,
     * start 10000 and play time 400, frame time is 300 and diff -100; if that is below
     * -C.DRIFT_TOLERANCE in audio-video mode the frame is dropped and false returned, otherwise
     * 300 < 400 renders it. In video-only mode late frames are rendered, not dropped, and a frame
     * at or after play time stays queued.
     */
    private boolean pushVideoFrame(long playTimeMs) {
        boolean frameReleased = true;
        RenderItem frame = mAvailableVideoBuffers.peek();
        if (frame != null) {
            long frameTimeMs = frame.presentationTimeMs - mRenderStartPtsMs;
            long diff = frameTimeMs - playTimeMs;
            if (diff < -C.DRIFT_TOLERANCE && mMode == MODE.AUDIO_VIDEO) {
                // too late for this frame, drop and try next
                Log.d(TAG, "Drift=" + diff + "ms presentationTimeMs=" + frame.presentationTimeMs);
                releaseOutputBuffer(frame, false);
                frameReleased = false;
            } else if (frameTimeMs < playTimeMs) {
                releaseOutputBuffer(frame, true);
            }
        }
        return frameReleased;
    }

    /**
     * remove() takes the head, which is the frame just peeked; with render false the buffer is
     * returned without being shown, yet mVideoRenderPtsMs still advances.
     */
    private void releaseOutputBuffer(RenderItem frame, boolean render) {
        mAvailableVideoBuffers.remove();
        ((VideoRenderer) mVideoRenderer).releaseBuffer(frame, render);
        mVideoRenderPtsMs = frame.presentationTimeMs - mRenderStartPtsMs; // metric
    }

    @Override
    void playAudio(final StreamBuffer buffer) {
        if (mMode == MODE.VIDEO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s", buffer.getStream(), buffer.getType(),
                mMode));
            buffer.cancel();
            return;
        }

        Log.d(TAG, String.format("Play %s %s %s", buffer.getStream(), buffer.getType(), mMode));

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mAudioStream = buffer;
                // Audio-only starts at once; with video, audio waits until the first video buffer
                // has set the PTS zero point.
                switch (mMode) {
                    case AUDIO_ONLY:
                        startAudioRenderer();
                        break;
                    case AUDIO_VIDEO:
                        maybeStartAudioRenderer();
                        break;
                }
            }
        });
    }

    /**
     * Re-posts itself every 100 ms, with no retry limit, until mRenderStartPtsMs has been set.
     */
    private void maybeStartAudioRenderer() {
        if (mRenderStartPtsMs != C.NO_VALUE) {
            startAudioRenderer();
        } else {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartAudioRenderer();
                }
            }, 100);
        }
    }

    @Override
    void startAudioRenderer() {
        mAudioRenderer = new AudioRenderer();
        initAndRunAudioRenderer();
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;

        switch (state) {
            case INITIALIZED:
                // Cached so the start checks can call play() on it; it takes the volume set so far.
                if (mAudioRenderer != null) {
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(getVolume());
                }
                break;
            // Audio-only waits for the audio buffer level; audio-video runs the video check, which
            // also calls play() on the cached track.
            case STARTED:
                switch (mMode) {
                    case AUDIO_ONLY:
                        getHandler().post(mMaybeStartAudio);
                        break;
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                }
                break;
            case FAILED:
                notifyOnStateChange(PLAYBACK_STATE.FAILED, STATUS.CODEC_ERROR,
                    mAudioRenderer != null ? mAudioRenderer.getErrorMessage() : "");
                break;
        }
    }

    /**
     * Polls like mMaybeStartVideo but for audio and only while BUFFERING; once mBufferingMs of
     * audio is held it starts the track, reports PLAYING and starts the starvation watch, since no
     * animator tick runs in audio-only mode.
     */
    private Runnable mMaybeStartAudio = new Runnable() {
        @Override
        public void run() {
            if (mState != PLAYBACK_STATE.BUFFERING || mAudioStream == null ||
                mAudioRenderer == null || mAudioTrack == null) {
                return;
            }

            long hasDuration = mAudioStream.endTs().dtsMs() - mAudioStream.startTs().dtsMs();
            Log.d(TAG, String.format("Audio cache %dms", hasDuration));

            if (hasDuration >= mBufferingMs) {
                mAudioTrack.play();

                notifyOnStateChange(PLAYBACK_STATE.PLAYING, STATUS.SUCCESS);

                getHandler().postDelayed(mAudioStarvationWatch, C.WATCH_STARVATION_INTERVAL);
            } else {
                getHandler().postDelayed(mMaybeStartAudio, C.START_CACHE_LVL_CHECK_TIME);
            }
        }
    };

    /**
     * Repeats every C.WATCH_STARVATION_INTERVAL, sampling the audio clock the animator would
     * otherwise read; a null renderer ends the chain.
     */
    private Runnable mAudioStarvationWatch = new Runnable() {
        @Override
        public void run() {
            if (mAudioRenderer == null) {
                return;
            }

            mAudioRenderPositionMs = ((AudioRenderer) mAudioRenderer).getAudioTimeMs();

            updateRenderRealTime();

            verifyStarvation();

            getHandler().postDelayed(mAudioStarvationWatch, C.WATCH_STARVATION_INTERVAL);
        }
    };

    /**
     * Elapsed real time since render start is checked against each stream's progress. With
     * mThresholdMs 1000 and 6000 ms elapsed, an audio position of 4500 fails (6000 > 5500), while
     * 5200 passes (6000 is not above 6200).
     */
    @Override
    void verifyStarvation() {
        long renderMs = TimeUnit.NANOSECONDS
            .toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs); // elapsed real time in ms

        if (mAudioStream != null) {
            long audioLagMs = mAudioRenderPositionMs - renderMs;
            if (renderMs > mAudioRenderPositionMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No audio data %dms", audioLagMs));
                notifyStarvation();
            }
        }

        // Each stream is checked on its own, so either one lagging is enough to fail.
        if (mVideoStream != null) {
            // compare only with known PTS of last rendered frame
            long videoLagMs = mVideoRenderPtsMs - renderMs;
            if (renderMs > mVideoRenderPtsMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No video data %dms", videoLagMs));
                notifyStarvation();
            }
        }
    }

    /**
     * Keeps FAILED from being reported again when both streams lag in one check or on later ticks.
     */
    private void notifyStarvation() {
        if (mState != PLAYBACK_STATE.FAILED) {
            notifyOnStateChange(PLAYBACK_STATE.FAILED, STATUS.NO_DATA);
        }
    }
}
