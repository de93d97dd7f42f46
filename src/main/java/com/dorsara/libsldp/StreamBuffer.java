/*
 * Holds one stream's metadata (ids, name, MIME type, size, timescale, extradata) and a jitter
 * buffer of frames in a concurrent map sorted by message index. The write methods wrap each
 * payload in a BufferItem with a fresh frame id and pass it to write. Write keeps an item only in
 * PLAY, and for video only from the first key frame on. It gives each kept item the next message
 * index, records the first and latest timestamps and tells the listener onBufferReady once per
 * start. Readers walk the map with getItem and remove items with onConsumed. setState clears the
 * map on every real change. The listener is looked up through ConnectionManager by connection id
 * on each use and may be null.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One stream of a connection and its jitter buffer. The connection writes frames on the selector
 * thread; renderers read them by message index and release them with onConsumed.
 */
class StreamBuffer {
    private static final String TAG = "StreamBuffer";

    enum STATE {
        PLAY,
        STOP
    }

    private int mConnectionId;
    private int mStreamId;
    private String mStream;
    /**
     * Starts in STOP, so every frame written before setState(PLAY) is dropped.
     */
    private volatile STATE mState = STATE.STOP;
    private SldpPlayer.Size mSize;
    private volatile byte[] mExtradata;
    private int mTimescale = 1000;
    private final SldpPlayer.STREAM_TYPE mType;
    private volatile String mMimeType;

    /**
     * A concurrent sorted map, so renderers can read and remove entries while the writer adds them
     * under the buffer's lock.
     */
    private final ConcurrentSkipListMap<Long, BufferItem> mItems = new ConcurrentSkipListMap<>();
    /**
     * Counts only kept items and is never reset, so indices keep rising across PLAY restarts;
     * mNextFrameId also counts frames that write drops.
     */
    private long mNextMessageIndex;
    private long mNextFrameId;
    /**
     * False from each setState change until the first kept item; while it is false, the next kept
     * item becomes the start.
     */
    private volatile boolean mReady;
    /**
     * Replaced, not changed in place, by write; setState leaves both as they were.
     */
    private volatile Timestamp mStartTs = new Timestamp();
    private volatile Timestamp mEndTs = new Timestamp();

    /**
     * Told of every item kept (onProduced) and every item released (onConsumed).
     */
    private final Metrics mMetrics = new Metrics(this);

    private StreamBuffer(SldpPlayer.STREAM_TYPE type, String mimeType, SldpPlayer.Size size) {
        mType = type;
        mMimeType = mimeType;
        mSize = size;
    }

    static StreamBuffer createVideoBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.VIDEO, MediaFormat.MIMETYPE_VIDEO_AVC, new SldpPlayer.Size(0, 0));
    }

    static StreamBuffer createAudioBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.AUDIO, MediaFormat.MIMETYPE_AUDIO_AAC, new SldpPlayer.Size(0, 0));
    }

    static StreamBuffer createFakeBuffer(int width, int height) {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.VIDEO, MediaFormat.MIMETYPE_VIDEO_AVC, new SldpPlayer.Size(width, height));
    }

    int getConnectionId() {
        return mConnectionId;
    }

    void setConnectionId(int connectionId) {
        mConnectionId = connectionId;
    }

    int getStreamId() {
        return mStreamId;
    }

    void setStreamId(int streamId) {
        mStreamId = streamId;
    }

    String getStream() {
        return mStream;
    }

    void setStream(String stream) {
        mStream = stream;
    }

    STATE getState() {
        return mState;
    }

    /**
     * Going to PLAY starts the buffer anew: the next item is its start. Going from PLAY to STOP
     * drops the held items and tells the listener the buffer is released.
     */
    void setState(STATE state) {
        // Reading and setting the state under the lock keeps a change from slipping between
        // write's state check and its put.
        STATE previous;
        synchronized (this) {
            previous = mState;
            mState = state;
            // Setting the current state again keeps the items and the ready flag and calls no
            // listener.
            if (previous == state) {
                return;
            }
            mItems.clear();
            mReady = false;
        }
        // Runs after the lock is released, so the listener is called without the buffer's monitor
        // held.
        if (state == STATE.STOP) {
            Log.d(TAG, "stopped " + mStream);
            StreamListener listener = getListener();
            if (listener != null) {
                listener.onBufferRelease(this);
            }
        }
    }

    SldpPlayer.Size getSize() {
        return mSize;
    }

    void setSize(SldpPlayer.Size size) {
        mSize = size;
    }

    byte[] getExtradata() {
        return mExtradata;
    }

    void setExtradata(byte[] extradata) {
        mExtradata = extradata;
    }

    int getTimescale() {
        return mTimescale;
    }

    void setTimescale(int timescale) {
        mTimescale = timescale;
    }

    SldpPlayer.STREAM_TYPE getType() {
        return mType;
    }

    String getMimeType() {
        return mMimeType;
    }

    void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    Metrics metrics() {
        return mMetrics;
    }

    void writeAvcFrame(long ts, int compositionOffset, byte[] data, boolean keyFrame) {
        write(BufferItem.newAvcVideoBuffer(nextFrameId(), data, ts, compositionOffset, mTimescale, keyFrame));
    }

    void writeVp89Frame(long ts, int compositionOffset, byte[] data, boolean keyFrame) {
        // The key frame header carries the size that CodecData reads.
        if (keyFrame && mExtradata == null) {
            mExtradata = data;
        }
        write(BufferItem.newVp89VideoBuffer(nextFrameId(), data, ts, compositionOffset, mTimescale, keyFrame));
    }

    void writeAacFrame(long ts, int offset, byte[] data) {
        // Set on every frame; the MP3 path does the same with its own type.
        mMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        write(BufferItem.newAudioBuffer(nextFrameId(), data, ts, offset, mTimescale));
    }

    void writeMp3Frame(long ts, int offset, byte[] data) {
        mMimeType = MediaFormat.MIMETYPE_AUDIO_MPEG;
        // The frame header carries the rate and channels that CodecData reads.
        if (mExtradata == null) {
            mExtradata = data;
        }
        write(BufferItem.newAudioBuffer(nextFrameId(), data, ts, offset, mTimescale));
    }

    /**
     * Synchronized so that frames written from more than one thread still get distinct ids.
     */
    private synchronized long nextFrameId() {
        return mNextFrameId++;
    }

    private void write(BufferItem item) {
        boolean first;
        synchronized (this) {
            if (mState != STATE.PLAY) {
                return;
            }
            first = !mReady;
            // Video starts on a key frame.
            if (first && mType == SldpPlayer.STREAM_TYPE.VIDEO && !item.isKeyFrame()) {
                return;
            }
            item.setMessageIndex(mNextMessageIndex++);
            if (first) {
                mStartTs = item.ts();
                mReady = true;
            }
            mEndTs = item.ts();
            mItems.put(item.getMessageIndex(), item);
            mMetrics.onProduced(item);
        }
        // mReady stays true until the next setState, so onBufferReady fires once per start.
        if (first) {
            StreamListener listener = getListener();
            if (listener != null) {
                listener.onBufferReady(this);
            }
        }
    }

    /**
     * The held item with the lowest message index at or after index, or null.
     */
    BufferItem getItem(long index) {
        // ceilingEntry steps over indices that were consumed or cleared: with 7 and 8 held,
        // getItem(5) returns 7; it is null when the reader has caught up with the writer.
        Map.Entry<Long, BufferItem> entry = mItems.ceilingEntry(index);
        return entry != null ? entry.getValue() : null;
    }

    void onConsumed(BufferItem item) {
        // Removing an index that is no longer held leaves the map as it is, but Metrics is still
        // told.
        mItems.remove(item.getMessageIndex());
        mMetrics.onConsumed(item);
    }

    Timestamp startTs() {
        return mStartTs;
    }

    Timestamp endTs() {
        return mEndTs;
    }

    /**
     * Asks the connection to stop this stream; the buffer stops once the connection has done so.
     */
    void cancel() {
        // Changes no state here; the buffer stops only when setState(STOP) is called.
        ConnectionManager.INSTANCE.cancelStream(mConnectionId, mStreamId);
    }

    void signalStarvation() {
        StreamListener listener = getListener();
        if (listener != null) {
            listener.onStarvation(this);
        }
    }

    /**
     * Looked up on each call, so a listener changed by connection id takes effect at once.
     */
    private StreamListener getListener() {
        return ConnectionManager.INSTANCE.getStreamListener(mConnectionId);
    }
}
