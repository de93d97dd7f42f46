package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Writes decoded PCM to the AudioTrack once the player has started it, and serves the play
 * position as the clock that video follows.
 */
class AudioRenderer extends AudioRendererBase {
    private static final String TAG = "AudioRenderer";
    private static final int FRAME_BYTES_PER_CHANNEL = 2; // 16-bit PCM

    private final Object mClockLock = new Object();
    private byte[] mPcm = new byte[0];
    private boolean mReleased;

    /**
     * Frames written so far and the PTS where the written audio ends.
     */
    private long mWrittenFrames;
    private long mWrittenEndPtsMs = C.NO_VALUE;

    /**
     * The position never runs ahead of real time since the last point where the track reported
     * less, so a track whose head counts written rather than played frames still gives a
     * position that moves in real time.
     */
    private long mAnchorPtsMs;
    private long mAnchorRealTimeNs;

    @Override
    void drainDecoder() throws InterruptedException {
        // Nothing is written before the player calls play(): a full track would block the write
        // and with it the interrupt that ends this thread.
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }

        while (true) {
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufferIndex) {
                Log.d(TAG, mDecoder.getOutputFormat().toString());
                continue;
            }

            if (outputBufferIndex < 0)
                break;

            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || mBufferInfo.size == 0) {
                mDecoder.releaseOutputBuffer(outputBufferIndex, false);
                continue;
            }

            ByteBuffer outputBuffer = getOutputBuffer(outputBufferIndex);
            int size = mBufferInfo.size;
            long ptsMs = mBufferInfo.presentationTimeUs / 1000;
            if (mPcm.length < size) {
                mPcm = new byte[size];
            }
            outputBuffer.get(mPcm, 0, size);
            mDecoder.releaseOutputBuffer(outputBufferIndex, false);

            int written = mAudioTrack.write(mPcm, 0, size);
            if (written < 0) {
                Log.e(TAG, "AudioTrack.write failed: " + written);
                continue;
            }

            long frames = written / (FRAME_BYTES_PER_CHANNEL * mAudioTrack.getChannelCount());
            synchronized (mClockLock) {
                if (mWrittenEndPtsMs == C.NO_VALUE) {
                    mAnchorPtsMs = ptsMs;
                    mAnchorRealTimeNs = System.nanoTime();
                }
                mWrittenFrames += frames;
                mWrittenEndPtsMs = ptsMs + frames * 1000 / mSampleRate;
            }
        }
    }

    /**
     * Play position in ms from the PTS origin, -1 until the first PCM is written. The track's
     * head position says how much of the written audio is still to play: written audio ending at
     * PTS 5000 with 200 ms of it not yet played is at PTS 4800, which is 800 from origin 4000.
     */
    long getAudioTimeMs() {
        synchronized (mClockLock) {
            if (mWrittenEndPtsMs == C.NO_VALUE || mReleased) {
                return C.NO_VALUE;
            }

            long headFrames = mAudioTrack.getPlaybackHeadPosition() & 0xffffffffL;
            long pendingMs = (mWrittenFrames - headFrames) * 1000 / mSampleRate;
            long playedPtsMs = mWrittenEndPtsMs - pendingMs;

            long now = System.nanoTime();
            long realPtsMs = mAnchorPtsMs + TimeUnit.NANOSECONDS.toMillis(now - mAnchorRealTimeNs);
            if (playedPtsMs <= realPtsMs) {
                mAnchorPtsMs = playedPtsMs;
                mAnchorRealTimeNs = now;
            } else {
                playedPtsMs = realPtsMs;
            }
            return playedPtsMs - mStartPtsMs;
        }
    }

    @Override
    void release() {
        synchronized (mClockLock) {
            mReleased = true;
        }
        super.release();
    }
}
