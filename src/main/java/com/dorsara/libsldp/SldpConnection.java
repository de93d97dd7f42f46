package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SLDP client. The protocol is a WebSocket (RFC 6455) over TCP, or over TLS for sldps and wss.
 * <ul>
 * <li>Upgrade: {@code GET /app/stream HTTP/1.1} with Upgrade, Connection, Sec-WebSocket-Key,
 * Sec-WebSocket-Version 13 and User-Agent. The server answers 101, or 404 for an unknown stream;
 * anything but 101 ends DISCONNECTED with HANDSHAKE_FAIL, statusCode and statusText in mInfo.</li>
 * <li>Frames: the client's are masked, the server's not. Text frames carry JSON, binary frames
 * media. Fragmented messages are joined, a ping is answered with a pong of the same payload, a
 * close with a close.</li>
 * <li>After 101 the server sends the stream list: {@code {"command":"status","streams":[
 * {"stream_id":1,"name":"live/stream/320x180","type":"video","mime":"video/avc","width":320,
 * "height":180,"timescale":1000}, ...]}}, every track of every rendition a stream with its own id
 * and name. It becomes StreamBuffers in STOP, then SETUP and onStreamInfoReceived.</li>
 * <li>Client commands: {@code {"command":"play","streams":[{"stream_id":1,"offset":0,
 * "duration":0}]}} (offset ms behind live, duration ms to send, 0 until cancelled) and
 * {@code {"command":"cancel","streams":[1,2]}}. The server tells {@code {"command":"stopped",
 * "stream_id":1}} when it has ended a stream; the buffer then stops.</li>
 * <li>Media, one frame per binary message, big-endian: u32 stream_id, u8 kind (0 codec config,
 * 1 key frame, 2 frame), u64 dts and s32 composition offset in timescale units, payload. The codec
 * config (avcC, hvcC, AudioSpecificConfig) becomes the extradata; VP8, VP9 and MP3 have none.</li>
 * </ul>
 */
class SldpConnection extends BaseConnection {
    private static final String TAG = "SldpConnection";

    private enum CONNECTION_STATE {
        INITIAL,
        UPGRADE,
        OPEN,
        CLOSED
    }

    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private static final int MEDIA_HEADER_SIZE = 17;

    private CONNECTION_STATE mState = CONNECTION_STATE.INITIAL;
    private SldpPlayer.STATUS mStatus = SldpPlayer.STATUS.CONN_FAIL;
    private final HttpParser mHttpParser = new HttpParser();
    private final String mApp;
    private final String mStream;

    // A message being joined from fragments, and the opcode of its first frame.
    private ByteArrayOutputStream mMessage;
    private int mMessageOpcode;

    // Filled once from the stream list, read-only after that.
    private volatile Map<Integer, StreamBuffer> mStreams = Collections.emptyMap();

    private final SecureRandom mRandom = new SecureRandom();

    SldpConnection(ConnectionConfig config) throws IOException {
        super(config);
        mApp = config.app;
        mStream = config.stream;
    }

    @Override
    void onConnect() {
        Log.v(TAG, "onConnect");
        // From here on, a close that no other code reclassifies reports UNKNOWN_FAIL.
        mStatus = SldpPlayer.STATUS.UNKNOWN_FAIL;
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        byte[] key = new byte[16];
        mRandom.nextBytes(key);
        try {
            Append(String.format("GET /%s/%s HTTP/1.1\r\n", mApp, mStream));
            Append(String.format("Host: %s:%d\r\n", host_, port_));
            Append("Upgrade: websocket\r\n");
            Append("Connection: Upgrade\r\n");
            Append(String.format("Sec-WebSocket-Key: %s\r\n", Base64.encodeToString(key, Base64.NO_WRAP)));
            Append("Sec-WebSocket-Version: 13\r\n");
            Append(String.format("User-Agent: %s\r\n", ConnectionManager.INSTANCE.getUserAgent()));
            mState = CONNECTION_STATE.UPGRADE;
            Send("\r\n");
        } catch (IOException e) {
            Log.e(TAG, "upgrade request failed: " + e);
            close();
        }
    }

    /**
     * Closing happens only once, so DISCONNECTED is notified a single time.
     */
    @Override
    synchronized void close() {
        if (mState != CONNECTION_STATE.CLOSED) {
            mState = CONNECTION_STATE.CLOSED;
            super.close();
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, mStatus);
        }
    }

    @Override
    void onRecv(ByteBuffer bb) {
        if (mState == CONNECTION_STATE.UPGRADE) {
            int pos = mHttpParser.parse(bb.array(), bb.limit());
            if (pos < 0) {
                Log.e(TAG, "failed to parse upgrade response");
                close();
                return;
            }
            if (!mHttpParser.getComplete()) {
                return;
            }
            if (mHttpParser.getStatusCode() != 101) {
                mStatus = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                try {
                    mInfo.put("statusCode", mHttpParser.getStatusCode());
                    mInfo.put("statusText", mHttpParser.getStatusText());
                } catch (JSONException ignore) {
                }
                close();
                return;
            }
            bb.position(pos);
            mState = CONNECTION_STATE.OPEN;
        }
        if (mState != CONNECTION_STATE.OPEN) {
            bb.position(bb.limit());
            return;
        }
        while (mState == CONNECTION_STATE.OPEN && processFrame(bb)) {
        }
    }

    /**
     * Takes one whole frame from the buffer's position; false, with the position left, when the
     * frame is not complete yet.
     */
    private boolean processFrame(ByteBuffer bb) {
        int start = bb.position();
        int available = bb.limit() - start;
        if (available < 2) {
            return false;
        }
        int b0 = bb.get(start) & 0xFF;
        int b1 = bb.get(start + 1) & 0xFF;
        long length = b1 & 0x7F;
        int header = 2;
        if (length == 126) {
            header = 4;
            if (available < header) {
                return false;
            }
            length = bb.getShort(start + 2) & 0xFFFF;
        } else if (length == 127) {
            header = 10;
            if (available < header) {
                return false;
            }
            length = bb.getLong(start + 2);
        }
        boolean masked = (b1 & 0x80) != 0;
        if (masked) {
            header += 4;
        }
        if (available < header + length) {
            return false;
        }
        byte[] payload = new byte[(int) length];
        bb.position(start + header);
        bb.get(payload);
        if (masked) {
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= bb.get(start + header - 4 + (i & 3));
            }
        }
        onFrame((b0 & 0x80) != 0, b0 & 0x0F, payload);
        return true;
    }

    private void onFrame(boolean fin, int opcode, byte[] payload) {
        switch (opcode) {
            case OP_PING:
                sendFrame(OP_PONG, payload);
                return;
            case OP_PONG:
                return;
            case OP_CLOSE:
                Log.d(TAG, "close from server");
                sendFrame(OP_CLOSE, payload);
                close();
                return;
            case OP_TEXT:
            case OP_BINARY:
                if (!fin) {
                    mMessageOpcode = opcode;
                    mMessage = new ByteArrayOutputStream();
                    mMessage.write(payload, 0, payload.length);
                    return;
                }
                onMessage(opcode, payload);
                return;
            case OP_CONTINUATION:
                if (mMessage == null) {
                    return;
                }
                mMessage.write(payload, 0, payload.length);
                if (fin) {
                    byte[] message = mMessage.toByteArray();
                    mMessage = null;
                    onMessage(mMessageOpcode, message);
                }
                return;
            default:
                Log.w(TAG, "unknown opcode " + opcode);
        }
    }

    private void onMessage(int opcode, byte[] message) {
        if (opcode == OP_BINARY) {
            onMedia(ByteBuffer.wrap(message));
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(message, StandardCharsets.UTF_8));
            String command = json.optString("command");
            if (command.equals("status")) {
                onStatus(json.getJSONArray("streams"));
            } else if (command.equals("stopped")) {
                StreamBuffer stream = getStreamByStreamId(json.getInt("stream_id"));
                if (stream != null) {
                    stream.setState(StreamBuffer.STATE.STOP);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad message: " + e);
            close();
        }
    }

    private void onStatus(JSONArray list) throws JSONException {
        Map<Integer, StreamBuffer> streams = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String type = item.getString("type");
            StreamBuffer stream;
            if (type.equals("video")) {
                stream = StreamBuffer.createVideoBuffer();
                stream.setSize(new SldpPlayer.Size(item.getInt("width"), item.getInt("height")));
            } else if (type.equals("audio")) {
                stream = StreamBuffer.createAudioBuffer();
            } else {
                continue;
            }
            stream.setConnectionId(connectionId_);
            stream.setStreamId(item.getInt("stream_id"));
            stream.setStream(item.getString("name"));
            stream.setMimeType(item.getString("mime"));
            stream.setTimescale(item.optInt("timescale", 1000));
            streams.put(stream.getStreamId(), stream);
        }
        mStreams = streams;
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.SETUP, SldpPlayer.STATUS.SUCCESS);
        onStreamInfoReceived();
    }

    private void onMedia(ByteBuffer message) {
        if (message.remaining() < MEDIA_HEADER_SIZE) {
            return;
        }
        StreamBuffer stream = getStreamByStreamId(message.getInt());
        int kind = message.get();
        long dts = message.getLong();
        int offset = message.getInt();
        if (stream == null) {
            return;
        }
        byte[] payload = new byte[message.remaining()];
        message.get(payload);
        if (kind == 0) {
            stream.setExtradata(payload);
            return;
        }
        boolean keyFrame = kind == 1;
        switch (stream.getMimeType()) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                stream.writeAvcFrame(dts, offset, payload, keyFrame);
                break;
            case MediaFormat.MIMETYPE_VIDEO_VP8:
            case MediaFormat.MIMETYPE_VIDEO_VP9:
                stream.writeVp89Frame(dts, offset, payload, keyFrame);
                break;
            case MediaFormat.MIMETYPE_AUDIO_AAC:
                stream.writeAacFrame(dts, offset, payload);
                break;
            case MediaFormat.MIMETYPE_AUDIO_MPEG:
                stream.writeMp3Frame(dts, offset, payload);
                break;
            default:
                break;
        }
    }

    /**
     * Sends one masked frame; a failure closes the connection.
     */
    private void sendFrame(int opcode, byte[] payload) {
        int header = payload.length < 126 ? 2 : payload.length <= 0xFFFF ? 4 : 10;
        ByteBuffer frame = ByteBuffer.allocate(header + 4 + payload.length);
        frame.put((byte) (0x80 | opcode));
        if (header == 2) {
            frame.put((byte) (0x80 | payload.length));
        } else if (header == 4) {
            frame.put((byte) (0x80 | 126));
            frame.putShort((short) payload.length);
        } else {
            frame.put((byte) (0x80 | 127));
            frame.putLong(payload.length);
        }
        byte[] mask = new byte[4];
        mRandom.nextBytes(mask);
        frame.put(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.put((byte) (payload[i] ^ mask[i & 3]));
        }
        try {
            Send(frame.array());
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
            close();
        }
    }

    private void sendCommand(JSONObject command) {
        Log.d(TAG, "send " + command);
        sendFrame(OP_TEXT, command.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A closed connection sends nothing and reports no PLAY.
     */
    @Override
    void playStreams(Vector<PlayRequest> requests) {
        if (mState != CONNECTION_STATE.OPEN) {
            return;
        }
        JSONArray streams = new JSONArray();
        try {
            for (PlayRequest request : requests) {
                StreamBuffer stream = getStreamByStreamId(request.streamId);
                if (stream == null) {
                    continue;
                }
                stream.setState(StreamBuffer.STATE.PLAY);
                streams.put(new JSONObject()
                        .put("stream_id", request.streamId)
                        .put("offset", request.offset)
                        .put("duration", request.duration));
            }
            sendCommand(new JSONObject().put("command", "play").put("streams", streams));
        } catch (JSONException e) {
            Log.e(TAG, "play: " + e);
            return;
        }
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
    }

    /**
     * A stream the server has already ended (a probe past its duration) is released at once;
     * the others stop when the server says so.
     */
    @Override
    void cancelStreams(Vector<Integer> streamIds) {
        JSONArray streams = new JSONArray();
        for (Integer streamId : streamIds) {
            StreamBuffer stream = getStreamByStreamId(streamId);
            if (stream == null) {
                continue;
            }
            if (stream.getState() == StreamBuffer.STATE.PLAY) {
                streams.put(streamId);
                continue;
            }
            StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(connectionId_);
            if (listener != null) {
                listener.onBufferRelease(stream);
            }
        }
        if (streams.length() == 0) {
            return;
        }
        try {
            sendCommand(new JSONObject().put("command", "cancel").put("streams", streams));
        } catch (JSONException e) {
            Log.e(TAG, "cancel: " + e);
        }
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        return mStreams.get(streamId);
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        return new ArrayList<>(mStreams.values());
    }
}
