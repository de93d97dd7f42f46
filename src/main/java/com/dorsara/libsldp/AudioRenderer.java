package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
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
    private byte[] mRemixed = new byte[0];
    private int mOutputChannels; // of the decoder's PCM, 0 until it reports its format
    private boolean mReleased;

    /**
     * Frames written so far and the PTS where the written audio ends.
     */
    private long mWrittenFrames;
    private long mWrittenEndPtsMs = C.NO_VALUE;

    /**
     * The last point where the track's position was at or behind real time. The position never
     * moves faster than real time from it, so a track whose head counts frames written rather
     * than played (Robolectric's) still gives a position that moves in real time, and one that
     * stops where the written audio ends.
     */
    private long mAnchorPtsMs;
    private long mAnchorRealTimeNs;

    @Override
    void drainDecoder() {
        // Nothing is written before the player calls play(): a full track would block the write
        // and with it the interrupt that ends this thread.
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }

        while (true) {
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufferIndex) {
                MediaFormat format = mDecoder.getOutputFormat();
                Log.d(TAG, format.toString());
                // HE-AAC signalled only in the stream decodes to twice the rate its sequence
                // header gives, and parametric stereo to two channels where it gives one.
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                if (rate != mSampleRate) {
                    mAudioTrack.setPlaybackRate(rate);
                    synchronized (mClockLock) {
                        mSampleRate = rate;
                    }
                }
                mOutputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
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

            byte[] pcm = mPcm;
            int trackChannels = mAudioTrack.getChannelCount();
            if (mOutputChannels > 0 && mOutputChannels != trackChannels) {
                size = remix(size, mOutputChannels, trackChannels);
                pcm = mRemixed;
            }

            int written = mAudioTrack.write(pcm, 0, size);
            if (written < 0) {
                Log.e(TAG, "AudioTrack.write failed: " + written);
                continue;
            }

            long frames = written / (FRAME_BYTES_PER_CHANNEL * trackChannels);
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
     * Fits the 16-bit frames in mPcm to the track's channels into mRemixed: the first channels
     * are kept, the last one is repeated where the decoder gives fewer. Returns the new size.
     */
    private int remix(int size, int from, int to) {
        int frames = size / (FRAME_BYTES_PER_CHANNEL * from);
        int remixedSize = frames * FRAME_BYTES_PER_CHANNEL * to;
        if (mRemixed.length < remixedSize) {
            mRemixed = new byte[remixedSize];
        }
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < to; c++) {
                int src = (f * from + Math.min(c, from - 1)) * FRAME_BYTES_PER_CHANNEL;
                int dst = (f * to + c) * FRAME_BYTES_PER_CHANNEL;
                mRemixed[dst] = mPcm[src];
                mRemixed[dst + 1] = mPcm[src + 1];
            }
        }
        return remixedSize;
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
