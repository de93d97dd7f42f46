package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaSync;
import android.util.Log;

/**
 * Queues decoded PCM into the MediaSync, which plays it on the AudioTrack and clocks the video;
 * MediaSync hands each buffer back through releaseBuffer once played.
 */
@TargetApi(23)
class AudioRendererV23 extends AudioRendererBase {
    private static final String TAG = "AudioRendererV23";
    private MediaSync mSync;
    private final Object mDecoderLock = new Object();
    private boolean mReleased;

    void setMediaSync(MediaSync sync) {
        mSync = sync;
    }

    @Override
    void prepare() throws java.io.IOException {
        super.prepare();
        mSync.setAudioTrack(mAudioTrack);
    }

    @Override
    void drainDecoder() {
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

            // The buffer id is the output buffer index, so releaseBuffer can return it.
            mSync.queueAudio(getOutputBuffer(outputBufferIndex), outputBufferIndex,
                mBufferInfo.presentationTimeUs);
        }
    }

    /**
     * Called from MediaSync's callback once the buffer has been played.
     */
    void releaseBuffer(int bufferId) {
        synchronized (mDecoderLock) {
            if (!mReleased) {
                mDecoder.releaseOutputBuffer(bufferId, false);
            }
        }
    }

    @Override
    void release() {
        // Drops the queued buffers before the decoder that owns them goes.
        mSync.flush();
        synchronized (mDecoderLock) {
            mReleased = true;
        }
        super.release();
    }
}
