/*
 * Decoder thread for API 23 and above that schedules each decoded frame for rendering itself and
 * tracks how much media has been queued since the first frame.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.util.Log;

@TargetApi(23)
class VideoRendererV23 extends VideoRendererBase {
    private static final String TAG = "VideoRendererV23";
    private Timestamp mFirstFrameTs;
    private long mConsumedMs;

    long getConsumedMs() { return mConsumedMs; } // ms queued to decoder since first frame

    void drainDecoder() {
        while (true) {
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(mBufferInfo,0); // timeout, us

            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufferIndex) {
                Log.d(TAG, mDecoder.getOutputFormat().toString());
                continue;
            }

            if (outputBufferIndex < 0)
                break;

            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                mDecoder.releaseOutputBuffer(outputBufferIndex, false);
                continue;
            }

            // The second argument is a render time in nanoseconds, made by multiplying
            // presentation microseconds by 1000; for example, 2,000,000 µs becomes 2,000,000,000
            // ns.
            mDecoder.releaseOutputBuffer(outputBufferIndex, mBufferInfo.presentationTimeUs * 1000);
        }
    }

    void calculateMetrics() {
        if (mFirstFrameTs == null) {
            mFirstFrameTs = new Timestamp(mCurrentItem.ts().ptsMs());
        }

        // Elapsed media since the first queued frame; for example, a first frame at 10000 ms and a
        // current frame at 12500 ms give 2500.
        mConsumedMs = mCurrentItem.ts().ptsMs() - mFirstFrameTs.ptsMs();
        mStreamBuffer.onConsumed(mCurrentItem); // release item from jitter buffer
    }
}
