/*
 * Streams audio from an Icecast-style HTTP server. On connect it sends a GET request that asks for
 * inline metadata, then parses the response headers. In the PLAY state it strips ICY metadata
 * blocks out of the body and collects the audio bytes in a frame buffer. processAudio scans that
 * buffer for MP3 or ADTS AAC frame headers, confirms each frame by finding the next sync word, and
 * writes whole frames with computed timestamps to a single StreamBuffer. mState moves INITIAL,
 * GET_URL, PLAY, CLOSED; close reports mStatus, which is CONN_FAIL unless a non-200 reply set
 * HANDSHAKE_FAIL.
 */
package com.dorsara.libsldp;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

class IcecastConnection extends BaseConnection {
    private static final String TAG = "IcecastConnection";

    private enum CONNECTION_STATE {
        INITIAL,
        GET_URL,
        PLAY,
        CLOSED
    }

    private enum AUDIO_FORMAT {
        MP3,
        AAC,
        OGG,
        NONE
    }

    private CONNECTION_STATE mState = CONNECTION_STATE.INITIAL;
    private SldpPlayer.STATUS mStatus = SldpPlayer.STATUS.CONN_FAIL;
    private HttpParser mHttpParser = new HttpParser();
    /**
     * Offset in the current receive buffer where the next ICY metadata length byte is expected; it
     * counts down across buffers that hold only audio.
     */
    private int mMetadataPosition;

    private String mStream;
    private String mUser;
    private String mPass;

    /**
     * Audio bytes not yet parsed, 1 MiB; kept in write mode between calls, flipped for parsing and
     * compacted afterwards so a partial trailing frame carries over to the next receive.
     */
    private ByteBuffer mFrameBuffer = ByteBuffer.allocate(1024 * 1024);

    private StreamBuffer mAudioStream;
    private boolean mInitialized;
    private long mFrameCount; // total (all frames received)
    /**
     * Set once from the first valid frame and used by timestamp().
     */
    private int mSamplesPerFrame;

    private AUDIO_FORMAT mAudioFormat = AUDIO_FORMAT.NONE;

    private static final int MP3_HDR_SIZE = 4;
    private static final int ADTS_HDR_SIZE = 7;
    private static final int ADTS_CRC_SIZE = 2;

    /**
     * Timestamps written to the stream are in milliseconds.
     */
    private static final int TIMESCALE = 1000;

    IcecastConnection(ConnectionConfig cfg) throws IOException {
        super(cfg);
        mStream = cfg.stream;
        mUser = cfg.user;
        mPass = cfg.pass;
    }

    @Override
    void onConnect() {
        Log.v(TAG, "onConnect");
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        sendPlayRequest();
        mState = CONNECTION_STATE.GET_URL;
    }

    private void sendPlayRequest() {
        Log.v(TAG, "sendPlayRequest " + mStream);
        try {
            Append(String.format("GET /%s HTTP/1.1\r\n", mStream));
            Append(String.format("Host: %s:%s\r\n", host_, Integer.toString(port_)));
            Append("icy-metadata: 1\r\n");
            // Basic auth is added only when both user and password are non-empty; NO_WRAP keeps
            // the Base64 value on one header line.
            if (mUser != null && mPass != null && mUser.length() > 0 && mPass.length() > 0) {
                String key = String.format("%s:%s", mUser, mPass);
                Append(String.format("Authorization: Basic %s\r\n", Base64.encodeToString(key.getBytes("US-ASCII"), Base64.NO_WRAP)));
            }
            Append(String.format("User-Agent: %s\r\n", ConnectionManager.INSTANCE.getUserAgent()));
            // The bare CRLF ends the header block.
            Send("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    @Override
    void onRecv(ByteBuffer bb) {
        switch (mState) {
            case GET_URL: {
                // A negative result is a parse error; otherwise it is the offset where the body
                // starts once the headers are complete.
                int pos = mHttpParser.parse(bb.array(), bb.limit());
                if (pos < 0) {
                    Log.e(TAG, "failed to parse play response");
                    close();
                    return;
                }
                // Headers not finished yet: stay in GET_URL and wait for the next receive.
                if (!mHttpParser.getComplete()) {
                    break;
                }
                if (mHttpParser.getStatusCode() != 200) {
                    mStatus = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                    try {
                        mInfo.put("statusCode", mHttpParser.getStatusCode());
                        mInfo.put("statusText", mHttpParser.getStatusText());
                    } catch (JSONException ignore) {
                    }
                    close();
                    return;
                }
                // Interval from the response headers; a value of 0 or less means the body carries
                // no inline metadata (see the PLAY case).
                mMetadataPosition = mHttpParser.getMetadataInterval();
                bb.position(pos);
                // Any other content type leaves the format NONE, and processAudio then discards
                // the buffered bytes.
                if (mHttpParser.getContentType().equalsIgnoreCase("audio/mpeg")) {
                    mAudioFormat = AUDIO_FORMAT.MP3;
                } else if (mHttpParser.getContentType().equalsIgnoreCase("audio/aac") ||
                        mHttpParser.getContentType().equalsIgnoreCase("audio/aacp")) {
                    mAudioFormat = AUDIO_FORMAT.AAC;
                }
                // The stream buffer is created only once and stays the same object if the
                // handshake is parsed again.
                if(mAudioStream == null) {
                    mAudioStream = StreamBuffer.createAudioBuffer();
                    mAudioStream.setConnectionId(connectionId_);
                    mAudioStream.setStreamId(0);
                    mAudioStream.setTimescale(TIMESCALE);
                    mAudioStream.setState(StreamBuffer.STATE.PLAY);
                    mAudioStream.setStream(mStream);
                }
                onStreamInfoReceived();
                mState = CONNECTION_STATE.PLAY;
                break;
            }
            case PLAY: {
                // Without a metadata interval, every body byte is audio.
                if(mHttpParser.getMetadataInterval() <= 0) {
                    appendFrameData(bb.array(), bb.limit());
                    bb.position(bb.limit());
                } else {
                    processIcecastStream(bb);
                }
                // appendFrameData may have closed the connection on overflow, so parsing is
                // skipped once the state is no longer PLAY.
                if (mState == CONNECTION_STATE.PLAY) {
                    processAudio();
                }
                break;
            }
            default: {
                bb.position(bb.limit());
            }
        }
    }

    /**
     * Splits bb into audio and metadata. Example: with an interval of 16000 and a 20000-byte
     * buffer, bytes 0..15999 go to the frame buffer and byte 16000 = 2 gives 32 metadata bytes at
     * 16001..16032. compact then flip move bytes 16033.. to offset 0 with limit 3967, the counter
     * resets to 16000, and the loop repeats on the rest.
     */
    private void processIcecastStream(ByteBuffer bb) {
        while (true) {
            // The buffer ends before the next metadata block, so all of it is audio and the
            // remaining distance shrinks by its length.
            if (bb.limit() <= mMetadataPosition) {
                mMetadataPosition -= bb.limit();
                appendFrameData(bb.array(), bb.limit());
                bb.position(bb.limit());
                break;
            }

            // The length byte is read unsigned and counts 16-byte units, so a block can be 0..4080
            // bytes.
            int metaLen = BitStreamReader.toUnsigned(bb.get(mMetadataPosition)) * 16;

            // If the block is not fully in this buffer, stop without advancing past the audio
            // prefix or the block.
            if (bb.limit() < mMetadataPosition + 1 + metaLen) {
                Log.d(TAG, "incomplete metadata");
                break;
            }
            // A false result means the connection was closed, so the rest of the buffer is
            // dropped.
            if (!appendFrameData(bb.array(), mMetadataPosition)) {
                bb.position(bb.limit());
                break;
            }
            bb.position(mMetadataPosition + 1);
            if (metaLen > 0) {
                byte[] meta = new byte[metaLen];
                bb.get(meta);
                onIcyMeta(meta);
                bb.position(mMetadataPosition + 1 + metaLen);
            }
            mMetadataPosition = mHttpParser.getMetadataInterval();
            bb.compact();
            bb.flip();
        }
    }

    /**
     * Copies length bytes from the start of src. On overflow it drops all unparsed data first; if
     * the chunk still does not fit in an empty buffer it closes the connection and returns false.
     */
    private boolean appendFrameData(byte[] src, int length) {
        if (length > mFrameBuffer.remaining()) {
            Log.w(TAG, "frame buffer full, dropping unparsed data");
            mFrameBuffer.clear();
            if (length > mFrameBuffer.remaining()) {
                close();
                return false;
            }
        }
        mFrameBuffer.put(src, 0, length);
        return true;
    }

    /**
     * Each parser leaves the position after the last whole frame it wrote; compact moves the
     * unparsed tail to the front and returns the buffer to write mode.
     */
    private void processAudio() {
        mFrameBuffer.flip();
        if (mAudioFormat == AUDIO_FORMAT.MP3) {
            processMpeg();
        } else if (mAudioFormat == AUDIO_FORMAT.AAC) {
            processAac();
        } else {
            mFrameBuffer.position(mFrameBuffer.limit());
        }
        mFrameBuffer.compact();
    }

    /**
     * Scans one byte at a time for a 12-bit ADTS sync word 0xFFF, and accepts a frame only if the
     * next frame also starts with a sync word. The last frame in the buffer therefore waits for
     * more data.
     */
    private void processAac() {
        int p = 0;
        while (p + ADTS_HDR_SIZE + ADTS_CRC_SIZE < mFrameBuffer.limit()) {
            int syncword = (buffer(p, 0) << 4) | (buffer(p, 1) >> 4);
            if (syncword != 0xFFF) {
                p += 1;
                continue;
            }
            int protectionAbsent = buffer(p, 1) & 1;
            // 13-bit frame length: the low 2 bits of byte 3, all of byte 4 and the top 3 bits of
            // byte 5. The length includes the header.
            int frameLength = ((buffer(p, 3) & 3) << 11) | (buffer(p, 4) << 3) | (buffer(p, 5) >> 5);
            int srate = (buffer(p, 2) >> 2) & 0xF;
            if (CodecData.AAC_FREQUENCIES_MAP.get(srate) == null) {
                p += 1;
                continue;
            }
            // protection_absent 0 means a 2-byte CRC follows the 7-byte header; e.g. a 371-byte
            // frame without CRC has 364 payload bytes.
            int hdrSize = (protectionAbsent == 1) ? ADTS_HDR_SIZE : ADTS_HDR_SIZE + ADTS_CRC_SIZE;
            if (frameLength < hdrSize) {
                p += 1;
                continue;
            }
            int dataSize = frameLength - hdrSize;
            int n = p + frameLength;
            // The next frame's header must already be buffered to check it; otherwise stop and
            // keep the tail for the next call.
            if (n + hdrSize >= mFrameBuffer.limit()) {
                break;
            }
            int nextSyncword = (buffer(n, 0) << 4) | (buffer(n, 1) >> 4);
            if (nextSyncword != 0xFFF) {
                p += 1;
                continue;
            }
            // The first valid frame builds a 2-byte config: 5 bits of object type (profile field +
            // 1), 4 bits of frequency index and 4 bits of channel config. Example: profile 1,
            // index 4, 2 channels gives bytes 0x12 and 0x10.
            if (!mInitialized) {
                int profile = (buffer(p, 2) >> 6) & 3;
                int chan = ((buffer(p, 2) & 1) << 2) | (buffer(p, 3) >> 6);
                ++profile;
                ByteBuffer extradata = ByteBuffer.allocate(2);
                extradata.put(0, (byte) ((profile << 3) | (srate >> 1)));
                extradata.put(1, (byte) (((srate & 1) << 7) | (chan << 3)));
                mAudioStream.setExtradata(extradata.array());
                Log.v(TAG, String.format("aac header; offset=%d, protectionAbsent=%d, profile=%d, srate=%d, channel=%d, frameLength=%d",
                        p, protectionAbsent, profile, srate, chan, frameLength));
                // Each AAC frame in ADTS carries 1024 samples.
                mSamplesPerFrame = 1024;
                mInitialized = true;
            }
            // Only the payload, without header or CRC, is written to the stream.
            mFrameBuffer.position(p + hdrSize);
            byte[] data = new byte[dataSize];
            mFrameBuffer.get(data);
            int sampleRate = CodecData.AAC_FREQUENCIES_MAP.get(srate);
            mAudioStream.writeAacFrame(timestamp(sampleRate), 0, data);
            ++mFrameCount;
            mFrameBuffer.position(p + frameLength);
            p += frameLength;
        }
    }

    /**
     * Scans for an 11-bit frame sync and decodes the version, layer, sample rate, bitrate and
     * padding fields. Reserved version, layer and sample-rate values are skipped, as are the free
     * (0) and invalid (15) bitrate indexes. As with AAC, a frame is written only once the next
     * sync is seen.
     */
    private void processMpeg() {
        int p = 0;
        while (p + MP3_HDR_SIZE < mFrameBuffer.limit()) {
            if ((buffer(p, 0) & 0xFF) != 0xFF || (buffer(p, 1) & 0xE0) != 0xE0) {
                ++p;
                continue;
            }
            int versionIdx = (buffer(p, 1) & 0x18) >> 3;
            // Maps layer bits 3, 2, 1 to layers 1, 2, 3; bits 0 become 4 and are rejected below.
            int layerIdx = Math.abs(((buffer(p, 1) & 0x6) >> 1) - 4);
            int srateIdx = (buffer(p, 2) & 0xC) >> 2;
            int brateIdx = (buffer(p, 2) & 0xF0) >> 4;
            int pad = (buffer(p, 2) & 0x2) >> 1;
            if (versionIdx == 0x1 || layerIdx >= 4 || srateIdx >= 3 || 15 == brateIdx || 0 == brateIdx) {
                ++p;
                continue;
            }
            int sampleRate = CodecData.MPEG_SAMPLE_RATES[versionIdx][srateIdx];
            int bitRate;
            // With version 1 rejected, only version index 3 is odd and uses columns 0..2 by layer.
            // The other versions use column 3 for layer 1 and column 4 for layers 2 and 3.
            if ((versionIdx & 0x1) == 1) {
                bitRate = CodecData.MPEG_BIT_RATES[brateIdx][layerIdx - 1];
            } else {
                bitRate = CodecData.MPEG_BIT_RATES[brateIdx]
                        [((layerIdx & 2) >> 1) + 3];
            }
            int frameSize;
            // Layer 1 counts 4-byte slots. Layer 3 of versions 0 and 2 uses 72 and the rest use
            // 144; e.g. bitRate 128 at 44100 gives 1000*128*144/44100 = 417 bytes, or 418 with
            // padding.
            if (layerIdx == 1) {
                frameSize = (1000 * bitRate * 12) / sampleRate;
                frameSize = (frameSize + pad) * 4;
            } else if (layerIdx == 3 && (versionIdx == 0x0 || versionIdx == 0x2)) {
                frameSize = 1000 * bitRate * 72 / sampleRate;
                frameSize += pad;
            } else {
                frameSize = 1000 * bitRate * 144 / sampleRate;
                frameSize += pad;
            }
            int nxt = p + frameSize;
            if (nxt + MP3_HDR_SIZE >= mFrameBuffer.limit()) {
                break;
            }
            if ((buffer(nxt, 0) & 0xFF) != 0xFF || (buffer(nxt, 1) & 0xE0) != 0xE0) {
                ++p;
                continue;
            }
            if (!mInitialized) {
                Log.v(TAG, String.format("version=%d, layer=%d, sampleRate=%d, bitRate=%d, padding=%d, frameLength=%d",
                        versionIdx, layerIdx, sampleRate, bitRate, pad, frameSize));
                // Samples per frame come from a table indexed by version and layer.
                mSamplesPerFrame = CodecData.MPEG_SAMPLE_SIZES[versionIdx][layerIdx];
                mInitialized = true;
            }
            mFrameBuffer.position(p);
            byte[] data = new byte[frameSize];
            mFrameBuffer.get(data);

            mAudioStream.writeMp3Frame(timestamp(sampleRate), 0, data);
            ++mFrameCount;
            mFrameBuffer.position(p + frameSize);
            p += frameSize;
        }
    }

    /**
     * Absolute get, so reading a header byte never moves the buffer position; the result is
     * 0..255.
     */
    private int buffer(int pos, int offset) {
        return BitStreamReader.toUnsigned(mFrameBuffer.get(pos + offset));
    }

    /**
     * Milliseconds of audio before the frame being written; e.g. 1024 samples, frame 100, 44100 Hz
     * gives 102400000/44100 = 2321 ms. The first frame gets 0.
     */
    private long timestamp(int sample_rate) {
        return 1000 * mSamplesPerFrame * mFrameCount / sample_rate;
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        // Only stream id 0 is ever assigned.
        if (mAudioStream != null && mAudioStream.getStreamId() == streamId) {
            return mAudioStream;
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // Returns null until the response headers are accepted and the stream exists.
        if (mAudioStream != null) {
            Collection<StreamBuffer> list = new ArrayList<>();
            list.add(mAudioStream);
            return list;
        }
        return null;
    }

    private void onIcyMeta(byte[] metadata) {
        ConnectionManager.INSTANCE.onIcyMeta(connectionId_, metadata);
    }

    @Override
    synchronized void close() {
        // synchronized plus the state check make teardown and the disconnect notification happen
        // only once.
        if (mState != CONNECTION_STATE.CLOSED) {
            mState = CONNECTION_STATE.CLOSED;
            super.close();
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, mStatus);
        }
    }
}
