/*
 * Carries one audio or video frame with its frame id, a Timestamp built from pts, unit and scale,
 * a key-frame flag, bit flags and a message index. Only the static factories create instances, and
 * each factory fixes the frame type. The message index stays -1 until setMessageIndex is called.
 * The AVC factory rewrites the given array in place before storing it, so the caller's array is
 * changed and then held.
 */
package com.dorsara.libsldp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

class BufferItem {

    /**
     * Source retention drops this marker at compile time, so it only documents which ints carry
     * flag values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BufferFlag {}

    private byte[] mData;
    private long mFrameId;
    private long mMessageIndex;
    private Timestamp mTimestamp;
    private FRAME_TYPE mFrameType;
    private boolean mKeyFrame;
    private int mFlags;

    enum FRAME_TYPE {
        VIDEO,
        AUDIO
    }

    private BufferItem(long frameId, FRAME_TYPE frameType, byte[] data, long pts, int unit, int scale, boolean keyFrame) {
        mFrameId = frameId;
        mFrameType = frameType;
        mMessageIndex = -1;
        mData = data;
        mTimestamp = new Timestamp(pts, unit, scale);
        mKeyFrame = keyFrame;
    }

    static BufferItem newAudioBuffer(long frameId, byte[] data, long timestamp, int unit, int scale) {
        return new BufferItem(frameId, FRAME_TYPE.AUDIO, data, timestamp, unit, scale, false);
    }

    static BufferItem newVp89VideoBuffer(long frameId, byte[] data, long timestamp, int unit, int scale, boolean keyFrame) {
        return new BufferItem(frameId, FRAME_TYPE.VIDEO, data, timestamp, unit, scale, keyFrame);
    }

    static BufferItem newAvcVideoBuffer(long frameId, byte[] data, long timestamp, int unit, int scale, boolean keyFrame) {
        // Replace each 4-byte NALU length prefix in place with an Annex B start code (00 00 00 01)
        int dataShift = 0;
        // Requires more than four bytes left, so a trailing prefix with no payload is not
        // rewritten.
        while (dataShift < data.length && data.length - dataShift > 4) {
            byte[] naluSize = new byte[4];
            for (int i = 0; i < naluSize.length; ++i) {
                naluSize[i] = data[dataShift + i];
            }
            // ByteBuffer reads big-endian, so the prefix 00 00 00 05 gives 5, and the next prefix
            // is then read at dataShift 9.
            int nalusize = ByteBuffer.wrap(naluSize).getInt();
            if (nalusize < 0) {
                break;
            }
            data[dataShift] = 0;
            data[dataShift + 1] = 0;
            data[dataShift + 2] = 0;
            data[dataShift + 3] = 1;
            // A size running past the array end stops the scan, but only after this prefix has
            // been rewritten.
            if (nalusize > data.length - dataShift - naluSize.length) {
                break;
            }
            dataShift += nalusize + naluSize.length;
        }
        return new BufferItem(frameId, FRAME_TYPE.VIDEO, data, timestamp, unit, scale, keyFrame);
    }

    void setFlags(@BufferFlag int flags) {
        mFlags = flags;
    }

    @BufferFlag
    int getFlags() {
        return mFlags;
    }

    FRAME_TYPE getMessageType() {
        return mFrameType;
    }

    Timestamp ts() {
        return mTimestamp;
    }

    long getFrameId() {
        return mFrameId;
    }

    void setMessageIndex(long messageIndex) {
        mMessageIndex = messageIndex;
    }

    long getMessageIndex() {
        return mMessageIndex;
    }

    byte[] getData() {
        return mData;
    }

    void setData(byte[] data) {
        mData = data;
    }

    boolean isKeyFrame() {
        return mKeyFrame;
    }
}
