/*
 * Plays audio and video through the platform MediaSync, which paces rendering: the video decoder
 * draws into an input surface that MediaSync creates, and audio buffers it has consumed are handed
 * back to AudioRendererV23 by id. Buffers arrive on playVideo and playAudio and the work is posted
 * to the handler; in audio-video mode the audio renderer starts only once both streams are known.
 * When the needed renderer reports STARTED, startPlayback sets speed 1 and begins mProgressWatch.
 * That watch derives the render position from MediaSync timestamps, records decoder buffer levels
 * and asks for rebuffering when the position falls behind real time.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaSync;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.dorsara.libsldp.SldpPlayer.MODE;
import com.dorsara.libsldp.SldpPlayer.PLAYBACK_STATE;
import com.dorsara.libsldp.SldpPlayer.STATUS;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.M)
class PlayerV23 extends Player {
    private static final String TAG = "PlayerV23";

    /**
     * Surface MediaSync creates for the video decoder to draw into; released on teardown.
     */
    private Surface mInputSurface;
    /**
     * Set null on release, after which playVideo and playAudio throw IllegalStateException.
     */
    private MediaSync mSync = new MediaSync();

    /**
     * Media time played since the first MediaSync timestamp, in ms; set by mProgressWatch and
     * compared with real time in verifyStarvation.
     */
    private long mRenderPositionMs; // current render position in ms
    /**
     * Anchor media time of the first timestamp seen, so the first reading gives position 0.
     */
    private long mStartMediaTimeUs = C.NO_VALUE; // anchor media time

    PlayerV23(Handler handler) {
        super(handler);

        // The cast relies on startAudioRenderer, the only place here that sets mAudioRenderer,
        // creating an AudioRendererV23.
        mSync.setCallback(new MediaSync.Callback() {
            @Override
            public void onAudioBufferConsumed(
                @NonNull MediaSync sync,
                @NonNull ByteBuffer audioBuffer,
                int bufferId) {
                ((AudioRendererV23) mAudioRenderer).releaseBuffer(bufferId);
            }
        }, null);

        // Errors are only logged; playback state is left unchanged.
        mSync.setOnErrorListener(new MediaSync.OnErrorListener() {
            @Override
            public void onError(@NonNull MediaSync mediaSync, int what, int extra) {
                Log.e(TAG, "MediaSync.OnError: " + what);
            }
        }, getHandler());
    }

    @Override
    void release() {
        release(new Runnable() {
            @Override
            public void run() {
                releaseVideoRenderer();
                releaseAudioRenderer();

                if (mInputSurface != null) {
                    mInputSurface.release();
                }

                if (mSync != null) {
                    // Speed 0 pauses MediaSync before it is released.
                    mSync.setPlaybackParams(new PlaybackParams().setSpeed(0.f));
                    mSync.release();
                    mSync = null;
                }

                mVideoStream = null;
                mAudioStream = null;

                Log.d(TAG, "release completed");
            }
        });
    }

    @Override
    void playLowestVideo(final StreamBuffer streamBuffer) {
        if (mMode == MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            return;
        }
    }

    @Override
    void playVideo(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }

        if (mMode == MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            return;
        }

        Log.d(TAG, "playVideo: " + buffer.getStream());

        // UPDATING_VIDEO is reported at once, before the handler task runs, both for a first
        // stream and for a switch.
        notifyOnStateChange(PLAYBACK_STATE.UPDATING_VIDEO, STATUS.SUCCESS);

        // A later buffer replaces the stream only if the renderer is adaptive; otherwise the task
        // returns and the current stream is kept.
        if (mVideoStream != null) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mVideoRenderer == null || !mVideoRenderer.isAdaptive()) {
                        return;
                    }
                    mVideoRenderer.switchTo(buffer);
                    mVideoStream = buffer;
                }
            });
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    playVideoInternal(buffer);
                }
            });
        }
    }

    /**
     * Runs on the handler. The first video buffer's start PTS sets mRenderStartPtsMs. In
     * audio-video mode whichever of this and playAudioInternal runs second starts the audio
     * renderer, since each needs the other stream; video-only waits for buffering instead, and any
     * other mode throws.
     */
    void playVideoInternal(final StreamBuffer buffer) {
        Log.d(TAG, "playVideoInternal:" + buffer.getStream());

        if (mVideoStream == null) {
            mRenderStartPtsMs = buffer.startTs().ptsMs();
        }

        mVideoStream = buffer;

        prepareVideoRenderer();

        switch (mMode) {
            case VIDEO_ONLY:
                getHandler().post(mMaybeStartVideo);
                break;
            case AUDIO_VIDEO:
                if (mAudioStream != null) {
                    startAudioRenderer();
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The renderer is prepared but not started here; mMaybeStartVideo starts it. A header that
     * can't be parsed throws IllegalArgumentException, while a prepare failure reports FAILED with
     * CODEC_ERROR.
     */
    void prepareVideoRenderer() {
        CodecData codecData = CodecData.parseSeqHeader(mVideoStream.getMimeType(),
            mVideoStream.getExtradata());
        if (codecData == null) {
            throw new IllegalArgumentException();
        }

        // MediaSync needs its output surface before it can create an input surface.
        mSync.setSurface(mSurface);

        mInputSurface = mSync.createInputSurface();

        mVideoRenderer = new VideoRendererV23();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(codecData);
        mVideoRenderer.setSurface(mInputSurface);
        try {
            mVideoRenderer.prepare();
        } catch (Exception e) {
            notifyOnStateChange(PLAYBACK_STATE.FAILED, STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    /**
     * Retries every C.START_CACHE_LVL_CHECK_TIME while there is no renderer or less than
     * mBufferingMs of video by DTS (700 of 1000 waits). Starting the renderer leads to its STARTED
     * callback, which calls startPlayback.
     */
    private Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            if (mVideoRenderer == null) {
                getHandler().postDelayed(mMaybeStartVideo, C.START_CACHE_LVL_CHECK_TIME);
                return;
            }

            long hasDuration = mVideoStream.endTs().dtsMs() - mVideoStream.startTs().dtsMs();
            Log.d(TAG, "hasDuration(ms.)=" + hasDuration + " buffering(ms.)=" + mBufferingMs);

            if (hasDuration >= mBufferingMs) {
                mVideoRenderer.start();
            } else {
                getHandler().postDelayed(mMaybeStartVideo, C.START_CACHE_LVL_CHECK_TIME);
            }
        }
    };

    @Override
    void startAudioRenderer() {
        mAudioRenderer = new AudioRendererV23();
        ((AudioRendererV23) mAudioRenderer).setMediaSync(mSync);
        initAndRunAudioRenderer();
    }

    @Override
    void playAudio(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }

        if (mMode == MODE.VIDEO_ONLY) {
            Log.v(TAG, "Ignore audio stream");
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                playAudioInternal(buffer);
            }
        });
    }

    /**
     * Audio-only starts at once; video-only throws IllegalStateException, though playAudio already
     * returns early in that mode.
     */
    void playAudioInternal(final StreamBuffer buffer) {
        mAudioStream = buffer;

        switch (mMode) {
            case AUDIO_VIDEO:
                if (mVideoStream != null) {
                    startAudioRenderer();
                }
                break;
            case AUDIO_ONLY:
                startAudioRenderer();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Polls every 100 ms until MediaSync yields a timestamp, then every 1000 ms, and ends once
     * mSync is null. Decoder buffer level is consumed media time minus render position: 5200
     * consumed at position 4800 gives 400 ms.
     */
    private Runnable mProgressWatch = new Runnable() {
        @Override
        public void run() {
            if (mSync == null) {
                return;
            }

            MediaTimestamp mediaTimestamp = mSync.getTimestamp();
            if (mediaTimestamp != null) {
                if (mStartMediaTimeUs == C.NO_VALUE) {
                    mStartMediaTimeUs = mediaTimestamp.getAnchorMediaTimeUs();
                }

                // Anchor times are in microseconds: 12500000 against a start of 10000000 gives
                // 2500 ms.
                mRenderPositionMs = TimeUnit.MICROSECONDS.toMillis(
                    mediaTimestamp.getAnchorMediaTimeUs() - mStartMediaTimeUs);

                if (mVideoRenderer != null && mVideoStream != null) {
                    long decoderBufferLvlMs =
                        ((VideoRendererV23) mVideoRenderer).getConsumedMs() - mRenderPositionMs;
                    mVideoStream.metrics().setDecoderBufferLvl(decoderBufferLvlMs);
                }

                if (mAudioRenderer != null && mAudioStream != null) {
                    long decoderBufferLvlMs =
                        mAudioRenderer.getConsumedMs() - mRenderPositionMs;
                    mAudioStream.metrics().setDecoderBufferLvl(decoderBufferLvlMs);
                }

                updateRenderRealTime();

                verifyStarvation();
            }

            getHandler().postDelayed(mProgressWatch, mediaTimestamp == null ? 100 : 1000);
        }
    };

    /**
     * Speed 1 starts MediaSync rendering. Called from the video STARTED callback, or from the
     * audio one in audio-only mode.
     */
    private void startPlayback() {
        mSync.setPlaybackParams(new PlaybackParams().setSpeed(1.f));
        notifyOnStateChange(PLAYBACK_STATE.PLAYING, STATUS.SUCCESS);
        getHandler().post(mProgressWatch);
    }

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;
        switch (state) {
            case STARTED:
                startPlayback();
                break;
        }
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;

        switch (state) {
            case INITIALIZED:
                if (mAudioRenderer != null) {
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(getVolume());
                }
                break;
            // With video, audio starting triggers the video buffering check and playback begins
            // when video starts; audio-only begins playback now.
            case STARTED:
                switch (mMode) {
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                    case AUDIO_ONLY:
                        startPlayback();
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
        }
    }

    @Override
    void verifyStarvation() {
        long renderMs = TimeUnit.NANOSECONDS
            .toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs); // elapsed real time in ms
        long millis = mRenderPositionMs - renderMs;

        // Position 8500 against elapsed 10000 with threshold 1000 is behind by 1500 and triggers
        // rebuffering, not failure; a position ahead of real time is not starvation.
        if (millis >= -mThresholdMs) {
            return;
        }

        // Only one stream is signalled, audio first, and BUFFERING rather than FAILED is reported.
        if (mAudioStream != null) {
            mAudioStream.signalStarvation();
        } else if (mVideoStream != null) {
            mVideoStream.signalStarvation();
        }

        notifyOnStateChange(PLAYBACK_STATE.BUFFERING, STATUS.SUCCESS);
    }
}
