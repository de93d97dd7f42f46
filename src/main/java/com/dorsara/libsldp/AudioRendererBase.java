package com.dorsara.libsldp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Decoder feed thread for audio: waits until the buffer holds mBufferingMs, reports STARTED, then
 * takes compressed items from mStreamBuffer in message order, queues them to MediaCodec and leaves
 * the PCM output to subclasses. prepare must run before start.
 */
abstract class AudioRendererBase extends Thread {
    private static final String TAG = "AudioRendererBase";
    StreamBuffer mStreamBuffer;
    private BufferItem mCurrentItem;
    private long mMessageIndex;

    private CodecData mCodecData;
    private RendererListener mListener;

    MediaCodec mDecoder;
    final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    AudioTrack mAudioTrack;
    int mSampleRate;

    /**
     * PTS origin in ms; NO_VALUE means the first queued item sets it.
     */
    volatile long mStartPtsMs = C.NO_VALUE;
    private int mBufferingMs;

    private long mFirstItemPtsMs = C.NO_VALUE;
    private volatile long mConsumedMs;
    private volatile String mErrorMessage = "";

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setCodecData(CodecData data) {
        mCodecData = data;
    }

    void setStartPts(long pts) {
        mStartPtsMs = pts;
    }

    void setBuffering(int ms) {
        mBufferingMs = ms;
    }

    AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    String getErrorMessage() {
        return mErrorMessage;
    }

    long getConsumedMs() { return mConsumedMs; } // ms queued to decoder since first item

    void notifyOnStateChange(final RENDER_STATE state) {
        Log.d(TAG, String.format("onAudioRenderStateChanged: state=%s", state));
        if (mListener == null) {
            return;
        }
        Handler handler = mListener.getHandler();
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            public void run() {
                mListener.onAudioRenderStateChanged(state);
            }
        });
    }

    @SuppressWarnings("deprecation")
    void prepare() throws IOException {
        mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());
        MediaFormat format = MediaFormat.createAudioFormat(mCodecData.getMimeType(),
            mCodecData.getSampleRate(), mCodecData.getChannelCount());
        mCodecData.fillMediaFormat(format);
        Log.d(TAG, format.toString());
        mDecoder.configure(format, null, null, 0);
        mDecoder.start();

        mSampleRate = mCodecData.getSampleRate();
        int channelConfig = mCodecData.getChannelCount() == 1 ?
            AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig,
            AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
        notifyOnStateChange(RENDER_STATE.INITIALIZED);
    }

    @Override
    public void run() {
        try {
            // Counted from the PTS origin where audio starts before it, since that part is
            // dropped. Example: start 1000, origin 1500 and end 3500 give 2000 ms cached; with
            // mBufferingMs 2000 the renderer starts.
            while (mStreamBuffer.endTs().dtsMs()
                - Math.max(mStreamBuffer.startTs().dtsMs(), mStartPtsMs) < mBufferingMs) {
                TimeUnit.MILLISECONDS.sleep(C.START_CACHE_LVL_CHECK_TIME);
            }
            notifyOnStateChange(RENDER_STATE.STARTED);

            while (!isInterrupted()) {
                drainDecoder();
                getCompressedFrame();

                if (mCurrentItem == null) {
                    TimeUnit.MILLISECONDS.sleep(C.SLEEP_TIME);
                    continue;
                }

                // Audio older than the PTS origin (taken from video) is dropped, so the audio
                // clock starts where the video does.
                if (mStartPtsMs != C.NO_VALUE && mCurrentItem.ts().ptsMs() < mStartPtsMs) {
                    mStreamBuffer.onConsumed(mCurrentItem);
                    mCurrentItem = null;
                    continue;
                }

                int inputBufferIndex = mDecoder.dequeueInputBuffer(C.DEQUEUE_TIMEOUT);
                // mCurrentItem is kept and retried on the next pass.
                if (inputBufferIndex < 0)
                    continue;

                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT < 21) {
                    inputBuffer = mDecoder.getInputBuffers()[inputBufferIndex];
                    inputBuffer.clear();
                } else {
                    inputBuffer = mDecoder.getInputBuffer(inputBufferIndex);
                }
                queueInputBuffer(inputBuffer, inputBufferIndex);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the loop ends and release still runs.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // MediaCodec.CodecException and the other decoder failures are unchecked.
            Log.e(TAG, "Audio decoder failed", e);
            mErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            notifyOnStateChange(RENDER_STATE.FAILED);
        }

        release();
    }

    /**
     * Takes decoded PCM from mDecoder and returns each output buffer to it when done.
     */
    abstract void drainDecoder();

    private void getCompressedFrame() {
        if (mCurrentItem == null) {
            mCurrentItem = mStreamBuffer.getItem(mMessageIndex);
            if (mCurrentItem != null) {
                mMessageIndex = mCurrentItem.getMessageIndex() + 1;
            }
        }
    }

    private void queueInputBuffer(ByteBuffer inputBuffer, int inputBufferIndex) {
        inputBuffer.put(mCurrentItem.getData());
        inputBuffer.flip();
        mDecoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.remaining(), mCurrentItem.ts().ptsUs(), 0);

        long ptsMs = mCurrentItem.ts().ptsMs();
        if (mFirstItemPtsMs == C.NO_VALUE) {
            mFirstItemPtsMs = ptsMs;
            if (mStartPtsMs == C.NO_VALUE) {
                mStartPtsMs = ptsMs;
            }
        }
        mConsumedMs = ptsMs - mFirstItemPtsMs;

        mStreamBuffer.onConsumed(mCurrentItem); // release item from jitter buffer
        mCurrentItem = null;
    }

    /**
     * The output buffer of index as a buffer holding just the decoded bytes.
     */
    ByteBuffer getOutputBuffer(int index) {
        ByteBuffer outputBuffer;
        if (Build.VERSION.SDK_INT < 21) {
            outputBuffer = mDecoder.getOutputBuffers()[index];
        } else {
            outputBuffer = mDecoder.getOutputBuffer(index);
        }
        outputBuffer.position(mBufferInfo.offset);
        outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
        return outputBuffer;
    }

    void release() {
        if (mDecoder != null) {
            mDecoder.release();
        }

        if (mAudioTrack != null) {
            // The player plays the track and sets its volume on its handler, so the track is
            // released there too: a failure right after STARTED must not release it under a
            // pending play().
            final AudioTrack track = mAudioTrack;
            Handler handler = mListener != null ? mListener.getHandler() : null;
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        track.release();
                    }
                });
            } else {
                track.release();
            }
        }

        if (mStreamBuffer != null) {
            mStreamBuffer.cancel();
        }
    }
}
