/*
 * Decoder thread that feeds compressed video from a StreamBuffer into a MediaCodec and can switch
 * to another StreamBuffer mid-stream. The setters and prepare must run before the thread starts,
 * because run uses the decoder that prepare creates. Each loop pass lets the subclass drain
 * output, fetches the next item by message index, copies it into an input buffer and passes it to
 * the subclass metrics before dropping it. A buffer given to switchTo replaces the current one
 * when the current item reaches its start time.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

abstract class VideoRendererBase extends Thread {
    private static final String TAG = "VideoRendererBase";
    StreamBuffer mStreamBuffer;
    BufferItem mCurrentItem;
    /**
     * Index of the next item to request from the stream buffer.
     */
    private long mMessageIndex;

    private CodecData mCodecData;
    private int mMaxWidth = 3840;
    private int mMaxHeight = 2160;

    MediaCodec mDecoder;
    final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private Surface mSurface;

    /**
     * Set only by prepare on API 19 and above; it stays false otherwise, so a switch then throws.
     */
    private boolean mAdaptive;
    private RendererListener mListener;
    private StreamBuffer mNextBuffer;

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setCodecData(CodecData data) {
        mCodecData = data;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setMaxVideoSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    boolean isAdaptive() {
        return mAdaptive;
    }

    /**
     * The listener is called on its own handler's thread; the call is dropped when there is no
     * listener or no handler.
     */
    void notifyOnStateChange(final RENDER_STATE state) {
        Log.d(TAG, String.format("onVideoRenderStateChanged: state=%s", state));
        if (mListener == null) {
            return;
        }
        Handler handler = mListener.getHandler();
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            public void run() {
                mListener.onVideoRenderStateChanged(state);
            }
        });
    }

    void prepare() throws IOException {
        mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());

        if (Build.VERSION.SDK_INT >= 19) {
            MediaCodecInfo info = mDecoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mCodecData.getMimeType());
            mAdaptive = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
            Log.d(TAG, "FEATURE_AdaptivePlayback:" + mAdaptive);
            boolean tunneling = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
            Log.d(TAG, "FEATURE_TunneledPlayback:" + tunneling);
            Log.d(TAG, info.getName());
        }

        MediaFormat format = MediaFormat.createVideoFormat(mCodecData.getMimeType(), mCodecData.getWidth(), mCodecData.getHeight());
        mCodecData.fillMediaFormat(format);
        // Input buffer capacity is derived from the maximum dimensions rather than the stream's
        // current width and height.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CodecData.getMaxInputSize(mCodecData.getMimeType(), mMaxWidth, mMaxHeight));
        Log.d(TAG, "Expect max video: " + new SldpPlayer.Size(mMaxWidth, mMaxHeight).toString());

        Log.d(TAG, format.toString());
        mDecoder.configure(format, mSurface, null, 0); // flags != CONFIGURE_FLAG_ENCODE for video decoding
        mDecoder.start();
    }

    @Override
    public void run() {
        notifyOnStateChange(RENDER_STATE.STARTED);
        try {
            // Interrupting the thread ends the loop, or makes the sleep throw
            // InterruptedException; either way release follows.
            while (!isInterrupted()) {
                drainDecoder();
                getCompressedFrame();

                if (mCurrentItem == null) {
                    TimeUnit.MILLISECONDS.sleep(C.SLEEP_TIME);
                    continue;
                }

                int inputBufferIndex = mDecoder.dequeueInputBuffer(C.DEQUEUE_TIMEOUT); // in us, 1/10 sec
                // No free input buffer: the current item is kept and retried on the next pass.
                if (inputBufferIndex < 0)
                    continue;

                ByteBuffer inputBuffer;
                // Before API 21 the shared input buffer array is used and must be cleared by hand.
                if (Build.VERSION.SDK_INT < 21) {
                    inputBuffer = mDecoder.getInputBuffers()[inputBufferIndex];
                    inputBuffer.clear();
                } else {
                    inputBuffer = mDecoder.getInputBuffer(inputBufferIndex);
                }

                // The current item is already past the pending buffer's start, so the switch point
                // was missed and the switch is dropped.
                if (mNextBuffer != null && mCurrentItem.ts().pts() > mNextBuffer.startTs().pts()) {
                    Log.d(TAG, "Too late to switch");
                    cancelSwitch();
                }

                // A switch happens only on the exact start timestamp. The old buffer is cancelled,
                // codec data is parsed from the new buffer's extradata, and fetching restarts at
                // index 0 of the new buffer, whose first item must match that timestamp.
                if (mNextBuffer != null && mCurrentItem.ts().pts() == mNextBuffer.startTs().pts()) {
                    if (!mAdaptive)
                        throw new UnsupportedOperationException(); // non-adaptive codec does not support switch
                    Log.d(TAG, "Ready to switch; pts=" + mCurrentItem.ts().ptsMs() + "; next pts=" + mNextBuffer.startTs().ptsMs());
                    BufferItem switchToFrame = mNextBuffer.getItem(0);
                    if (switchToFrame != null && switchToFrame.ts().equals(mNextBuffer.startTs())) {
                        mStreamBuffer.cancel();
                        mCodecData = CodecData.parseSeqHeader(mNextBuffer.getMimeType(), mNextBuffer.getExtradata());
                        mStreamBuffer = mNextBuffer;
                        mNextBuffer = null;
                        mCurrentItem = null;
                        mMessageIndex = 0;
                        getCompressedFrame();
                        Log.d(TAG, "Send switch keyframe; pts=" + mCurrentItem.ts().ptsMs());
                        // Parameter sets go ahead of the keyframe in the same input buffer, so the
                        // decoder gets the new stream's parameters with it.
                        writeCodecData(inputBuffer);
                    } else {
                        Log.d(TAG, "Can't switch to initial frame");
                        cancelSwitch();
                    }
                }
                queueInputBuffer(inputBuffer, inputBufferIndex);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared.
            Thread.currentThread().interrupt();
        }

        release();
    }

    abstract void drainDecoder();

    /**
     * Fetches only when no item is pending; a null result leaves the index unchanged, so the same
     * index is requested again.
     */
    private void getCompressedFrame() {
        if (mCurrentItem == null) {
            mCurrentItem = mStreamBuffer.getItem(mMessageIndex);
            if (mCurrentItem != null) {
                // Follows the returned item's own message index rather than the requested one.
                mMessageIndex = mCurrentItem.getMessageIndex() + 1;
            }
        }
    }

    private void writeCodecData(ByteBuffer inputBuffer) {
        // Only AVC gets codec data here: SPS and PPS, each preceded by the NAL separator.
        if (mStreamBuffer.getMimeType().equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            inputBuffer.put(CodecData.NAL_SEPARATOR);
            inputBuffer.put(mCodecData.getSps());
            inputBuffer.put(CodecData.NAL_SEPARATOR);
            inputBuffer.put(mCodecData.getPps());
        }
    }

    private void queueInputBuffer(ByteBuffer inputBuffer, int inputBufferIndex) {
        inputBuffer.put(mCurrentItem.getData());
        // Flipping limits the buffer to what was written, covering any codec data plus the frame.
        inputBuffer.flip();
        mDecoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.remaining(), mCurrentItem.ts().ptsUs(), 0);

        // Metrics run before mCurrentItem is cleared, because subclasses read it.
        calculateMetrics();

        mCurrentItem = null;
    }

    abstract void calculateMetrics();

    private void cancelSwitch() {
        if (mNextBuffer != null) {
            mNextBuffer.cancel();
            mNextBuffer = null;
        }
    }

    void switchTo(StreamBuffer buffer) {
        mNextBuffer = buffer;
    }

    /**
     * Cancels the pending and current stream buffers and frees the decoder; run calls this once
     * its loop ends.
     */
    void release() {
        cancelSwitch();

        if (mDecoder != null)
            mDecoder.release();

        if (mStreamBuffer != null) {
            mStreamBuffer.cancel();
        }
    }
}
