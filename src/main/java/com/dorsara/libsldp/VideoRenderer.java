/*
 * Video renderer that leaves display of decoded frames to whoever reads an outside queue.
 * drainDecoder pushes each decoded output buffer index with its millisecond time onto the queue
 * given to setVideoOut, which must be set before the thread runs. releaseBuffer later renders or
 * drops a frame and records its time. calculateMetrics uses that recorded time to report how far
 * decoding runs ahead of display.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.util.Log;

import java.util.Queue;

class VideoRenderer extends VideoRendererBase {
    private static final String TAG = "VideoRenderer";
    private Timestamp mLastRenderedFrameTs;
    private Queue<RenderItem> mAvailableVideoBuffers;

    VideoRenderer() {
        mLastRenderedFrameTs = new Timestamp();
    }

    @Override
    void release() {
        super.release();

        if (mAvailableVideoBuffers != null) {
            mAvailableVideoBuffers.clear();
        }
    }

    void drainDecoder() {
        while (true) {
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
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

            RenderItem frame = new RenderItem();
            frame.index = outputBufferIndex;
            // Integer division truncates microseconds to milliseconds, so 33366 µs becomes 33 ms.
            frame.presentationTimeMs = mBufferInfo.presentationTimeUs / 1000;
            mAvailableVideoBuffers.add(frame);
        }
    }

    @Override
    void calculateMetrics() {
        Timestamp lastQueuedFrameTs = new Timestamp(mCurrentItem.ts().ptsMs());

        long decoderBufferLvlMs = 0;
        // The level stays zero until a frame with a positive time has been released; for example,
        // a last queued frame at 5000 ms and a last released frame at 4800 ms give 200 ms.
        if (mLastRenderedFrameTs.dtsMs() > 0) {
            decoderBufferLvlMs = lastQueuedFrameTs.dtsMs() - mLastRenderedFrameTs.dtsMs();
        }
        mStreamBuffer.metrics().setDecoderBufferLvl(decoderBufferLvlMs);

        mStreamBuffer.onConsumed(mCurrentItem); // release item from jitter buffer
    }

    void setVideoOut(Queue<RenderItem> out) {
        mAvailableVideoBuffers = out;
    }

    void releaseBuffer(RenderItem frame, boolean render) {
        mDecoder.releaseOutputBuffer(frame.index, render);
        mLastRenderedFrameTs = new Timestamp(frame.presentationTimeMs);
    }
}
