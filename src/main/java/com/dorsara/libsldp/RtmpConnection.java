/*
 * Implements the client side of an RTMP playback session on top of BaseConnection, run as a state
 * machine in state_. After onConnect sends the C0+C1 handshake, each onRecv call moves the session
 * forward: C2 echo, chunk size and connect, then createStream, then play, then frame reception.
 * Incoming bytes are split by chunk stream id in processChunks and handed to per-id
 * RtmpChunkStream objects. Command replies reach success_command_response, which sets
 * reply_received_; onRecv checks that flag after each processChunks call before sending the next
 * command. close() runs at most once and reports status_ as the disconnect reason.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

class RtmpConnection extends BaseConnection {
    private static final String TAG = "RtmpConnection";

    /**
     * Sixteen-byte scratch array that no method shown here reads or writes.
     */
    byte[] rtmp_header = new byte[16];
    enum RtmpCommandResponse {
        UNKNOWN, CONNECT, CREATE_STREAM, PLAY
    };

    /**
     * Maps a reply's transaction id to a command only if it matches the command expected in the
     * current state: 1 in CONNECT, 2 in CREATE_STREAM, -1 in PLAY. A fractional id such as 2.5
     * fails the int round-trip check and yields UNKNOWN, as does 2.0 outside CREATE_STREAM.
     */
    RtmpCommandResponse get_command_response(double transactionId) {
        if ((int)transactionId != transactionId) {
            return RtmpCommandResponse.UNKNOWN;
        }
        switch((int)transactionId) {
            case 1:
                if (state_ == RTMP_CONNECTION_STATE.CONNECT) {
                    return RtmpCommandResponse.CONNECT;
                }
                break;
            case 2:
                if (state_ == RTMP_CONNECTION_STATE.CREATE_STREAM) {
                    return RtmpCommandResponse.CREATE_STREAM;
                }
                break;
            case -1:
                if (state_ == RTMP_CONNECTION_STATE.PLAY) {
                    return RtmpCommandResponse.PLAY;
                }
                break;
        }
        return RtmpCommandResponse.UNKNOWN;
    }

    enum RTMP_CONNECTION_STATE {
        INITIAL,
        C0C1,
        C2,
        CONNECT,
        CREATE_STREAM,
        PLAY,
        RECV_FRAMES,
        CLOSED
    }

    double clientid_ = -1;
    double rtmp_streamid_ = -1;
    boolean reply_received_ = false;
    /**
     * Records a successful reply for the command that matches state_ and sets reply_received_,
     * which onRecv checks after processChunks. A reply arriving in the wrong state closes the
     * connection. The id is truncated to int without an integer check, and ids other than 1, 2 and
     * -1 are ignored.
     */
    void success_command_response(double transactionId, double aux) {
        Log.d(TAG, "success_command_response");
        switch((int)transactionId) {
            case 1:
                if (state_ == RTMP_CONNECTION_STATE.CONNECT) {
                    // For transaction 1, aux is stored as the client id.
                    clientid_ = aux;
                    reply_received_ = true;
                    break;
                }
                close();
                break;
            case 2:
                if (state_ == RTMP_CONNECTION_STATE.CREATE_STREAM) {
                    // For transaction 2, aux becomes the message stream id that sendPlay later
                    // looks up and writes into its header.
                    rtmp_streamid_ = aux;
                    reply_received_ = true;
                    break;
                }
                close();
                break;
            case -1:
                // The play reply is accepted only if it names the same message stream that
                // createStream returned.
                if (state_ != RTMP_CONNECTION_STATE.PLAY || aux != rtmp_streamid_) {
                    close();
                    break;
                }
                reply_received_ = true;
                break;
        }
    }

    RTMP_CONNECTION_STATE state_ = RTMP_CONNECTION_STATE.INITIAL;
    /**
     * Starts as CONN_FAIL so a close before onConnect reports a connection failure. onConnect
     * changes it to UNKNOWN_FAIL, and processChunks may set AUTH_FAIL.
     */
    SldpPlayer.STATUS status_ = SldpPlayer.STATUS.CONN_FAIL;
    String app_;
    String stream_;

    RtmpConnection(ConnectionConfig config) throws IOException {
        super(config);
        app_ = config.app;
        stream_ = config.stream;
    }

    final int RTMP_HANDSHAKE_PACKET_SIZE = 1536;
    final byte RTMP_CLIENT_VER1 = 0x0A;
    final byte RTMP_CLIENT_VER2 = 0x00;
    final byte RTMP_CLIENT_VER3 = 0x00;
    final byte RTMP_CLIENT_VER4 = 0x01;
    final byte RTMP_PROTOCOL_VERSION = 0x03;
    final byte RTMP_SYSTEM_CHANNEL = 0x03;
    /**
     * Nine handshake bytes: the protocol version as C0, four zero bytes as the C1 time field, then
     * four client version bytes.
     */
    final byte[] RTMP_HANDSHAKE_HEADER = {
            RTMP_PROTOCOL_VERSION,
            0x00, 0x00, 0x00, 0x00, RTMP_CLIENT_VER1, RTMP_CLIENT_VER2, RTMP_CLIENT_VER3, RTMP_CLIENT_VER4};

    /**
     * Builds C0+C1 as 1537 bytes: the 9-byte header, then 1528 filler bytes written as 382
     * four-byte groups. Because 1528 divides by 4, the loop fills the buffer exactly and never
     * overflows. Before each group is written, one byte of the seed is replaced by the sum of two
     * others, rotating through the positions. A send failure closes the connection.
     */
    void sendHandshakeC0C1() {
        Log.d(TAG, "sendHandshakeC0C1");
        try {
            ByteBuffer handshakeC0C1 = ByteBuffer.allocate(1 + RTMP_HANDSHAKE_PACKET_SIZE);
            handshakeC0C1.put(RTMP_HANDSHAKE_HEADER);
            // The seed is the low 32 bits of the Unix time in seconds, stored little-endian.
            long seed = System.currentTimeMillis() / 1000L;
            byte[] seedBytes = new byte[4];
            seedBytes[0] = (byte) (seed & 0xff);
            seedBytes[1] = (byte) ((seed >> 8) & 0xff);
            seedBytes[2] = (byte) ((seed >> 16) & 0xff);
            seedBytes[3] = (byte) ((seed >> 24) & 0xff);
            int index = 0;
            while (handshakeC0C1.position() < handshakeC0C1.limit()) {
                switch (index % 4) {
                    case 0:
                        seedBytes[0] = (byte) (seedBytes[1] + seedBytes[2]);
                        break;
                    case 1:
                        seedBytes[1] = (byte) (seedBytes[2] + seedBytes[3]);
                        break;
                    case 2:
                        seedBytes[2] = (byte) (seedBytes[0] + seedBytes[1]);
                        break;
                    case 3:
                        seedBytes[3] = (byte) (seedBytes[0] + seedBytes[2]);
                        break;
                }
                handshakeC0C1.put(seedBytes);
                index = (index + 1) % 4;
            }
            Send(handshakeC0C1.array());
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    void sendHandshakeC2(ByteBuffer handshakeS0) {
        try {
            // Echoes S1 back as C2 by skipping the one-byte S0 at index 0 and sending the next
            // 1536 bytes.
            Send(handshakeS0.array(), 1, RTMP_HANDSHAKE_PACKET_SIZE);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }
    
    final int CONNECT_COMMAND_MAX_SIZE = 3*1024;
    final byte RTMP_NETWORK_CHANNEL = 0x02;
    final byte RTMP_CHUNK_SIZE_TYPE = 0x01;
    final int RTMP_PUBLISH_CHUNK_SIZE = 1024*1024;
    final byte RTMP_INVOKE_TYPE = 0x14;
    /**
     * Sends a Set Chunk Size control message: a 12-byte header on chunk stream 2 with payload
     * length 4 in byte 6 and type 1, then a big-endian 4-byte payload. For 1048576 the payload is
     * 00 10 00 00. Any exception closes the connection.
     */
    void sendSetChunkSize(int chunk_size) {
        Log.d(TAG, "sendSetChunkSize");

        try {
            byte packet[] = new byte[4 + 1 + 1 + 4 + 2];
            packet[0] = RTMP_NETWORK_CHANNEL;
            packet[6] = 4;
            packet[7] = RTMP_CHUNK_SIZE_TYPE;
            byte aux[] = new byte[4];
            aux[0] = (byte)(chunk_size >> 24);
            aux[1] = (byte)(chunk_size >> 16);
            aux[2] = (byte)(chunk_size >> 8);
            aux[3] = (byte) chunk_size;
            Append(packet);
            Send(aux);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Sends the AMF0 connect command with transaction id 1, the id that get_command_response and
     * success_command_response expect in CONNECT. The whole payload goes out as one message after
     * a single 12-byte header. onRecv sends Set Chunk Size first so the peer reads it as one chunk
     * and not as 128-byte pieces.
     */
    void sendConnect() {
        Log.d(TAG, "sendConnect");
        try {
            ByteBuffer buffer = ByteBuffer.allocate(CONNECT_COMMAND_MAX_SIZE);
            RtmpHelper.rtmp_write_string(buffer, "connect");
            RtmpHelper.rtmp_write_number(buffer, 1);
            RtmpHelper.rtmp_write_object_start(buffer);
            RtmpHelper.rtmp_write_field_name(buffer, "app");
            RtmpHelper.rtmp_write_string(buffer, app_);
            RtmpHelper.rtmp_write_field_name(buffer, "tcUrl");
            String tcUrl = "rtmp://" + host_ + ":" + port_ + "/" + app_;
            RtmpHelper.rtmp_write_string(buffer, tcUrl);
            RtmpHelper.rtmp_write_field_name(buffer, "flashVer");
            RtmpHelper.rtmp_write_string(buffer, "FMLE/3.0 (compatible; " + ConnectionManager.INSTANCE.getUserAgent() + ")");
            RtmpHelper.rtmp_write_field_name(buffer, "fpad");
            RtmpHelper.rtmp_write_bool(buffer, (byte) 0);
            RtmpHelper.rtmp_write_field_name(buffer, "capabilities");
            RtmpHelper.rtmp_write_number(buffer, 15);
            RtmpHelper.rtmp_write_field_name(buffer, "audioCodecs");
            RtmpHelper.rtmp_write_number(buffer, 0x404);
            RtmpHelper.rtmp_write_field_name(buffer, "videoCodecs");
            RtmpHelper.rtmp_write_number(buffer, 0x80);
            RtmpHelper.rtmp_write_field_name(buffer, "videoFunction");
            RtmpHelper.rtmp_write_number(buffer, 1);
            RtmpHelper.rtmp_write_object_end(buffer);
            byte packet[] = new byte[4 + 1 + 1 + 4 + 2];
            packet[0] = RTMP_SYSTEM_CHANNEL;
            // The length goes only into header bytes 5 and 6, so the payload must stay under 65536
            // bytes. The 3 KiB buffer already keeps it within that, and a longer payload would
            // overflow the buffer and be closed by the catch.
            int packet_size = buffer.position() & 0xFFFF;
            packet[5] = (byte)((packet_size >> 8) & 0xFF);
            packet[6] = (byte)(packet_size & 0xFF);
            packet[7] = RTMP_INVOKE_TYPE;
            Send(packet);
            Send(buffer.array(), 0, buffer.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Sends createStream with transaction id 2 and a null command object. Only header byte 6
     * carries the length, which is enough because the 128-byte buffer keeps the payload under 256
     * bytes.
     */
    void sendCreateStream() {
        Log.d(TAG, "sendCreateStream");
        try {
            ByteBuffer buffer = ByteBuffer.allocate(128);
            RtmpHelper.rtmp_write_string(buffer, "createStream");
            RtmpHelper.rtmp_write_number(buffer, 2);
            RtmpHelper.rtmp_write_null(buffer);
            byte packet[] = new byte[4 + 1 + 1 + 4 + 2];
            packet[0] = RTMP_SYSTEM_CHANNEL;
            int packet_size = buffer.position();
            packet[4] = 0x00;
            packet[5] = 0x00;
            packet[6] = (byte)((packet_size) & 0xFF);
            packet[7] = RTMP_INVOKE_TYPE;
            Append(packet);
            Send(buffer.array(), 0, buffer.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    private int last_message_stream_id_ = 0;
    private HashMap<Integer, RtmpMessageStream> messageStreams_ = new HashMap<>();

    /**
     * Registers a message stream. An id of 0 asks for a new id one past the highest seen, so if
     * the highest is 3 the new stream gets 4. A nonzero id that is already registered returns
     * null. Any other id is registered and raises last_message_stream_id_ if larger, so after
     * requesting 7 the next automatic id is 8.
     */
    RtmpMessageStream get_next_message_stream(int message_id) {
        if (0 == message_id) {
            message_id = ++last_message_stream_id_;
            RtmpMessageStream stream = new RtmpMessageStream(this, message_id);
            messageStreams_.put(message_id, stream);
            return stream;
        }
        if (null != messageStreams_.get(message_id)) {
            return null;
        }
        if (last_message_stream_id_ < message_id) {
            last_message_stream_id_ = message_id;
        }
        RtmpMessageStream stream = new RtmpMessageStream(this, message_id);
        messageStreams_.put(message_id, stream);
        return stream;
    }

    RtmpMessageStream get_message_stream(int message_id) {
        return messageStreams_.get(message_id);
    }

    static final int PLAY_COMMAND_MAX_SIZE = 3 * 1024;

    /**
     * Sends play with the stream name. The message stream for rtmp_streamid_ must already be
     * registered, otherwise the connection closes without sending anything.
     */
    private void sendPlay() {
        Log.d(TAG, "sendPlay");

        try {
            ByteBuffer buffer = ByteBuffer.allocate(PLAY_COMMAND_MAX_SIZE);
            RtmpHelper.rtmp_write_string(buffer, "play");
            RtmpHelper.rtmp_write_number(buffer, 3);
            RtmpHelper.rtmp_write_null(buffer);
            RtmpHelper.rtmp_write_string(buffer, stream_);

            RtmpMessageStream stream = get_message_stream((int)rtmp_streamid_);
            if (null == stream) {
                Log.e(TAG, "can't find stream_id=" + rtmp_streamid_);
                close();
                return;
            }

            byte packet[] = new byte[4 + 1 + 1 + 4 + 2];
            // Header byte 0 is 8, which puts the command on chunk stream 8 using the full 12-byte
            // header form.
            packet[0] = 8;
            int packet_size = buffer.position();
            packet[4] = 0x00;
            packet[5] = (byte)((packet_size >> 8) & 0xFF);
            packet[6] = (byte)(packet_size & 0xFF);
            packet[7] = RTMP_INVOKE_TYPE;
            int stream_id = (int) rtmp_streamid_;
            // Unlike the length field, the message stream id is written little-endian: stream id 1
            // becomes 01 00 00 00.
            packet[8] = (byte)(stream_id & 0xFF);
            packet[9] = (byte)((stream_id >> 8) & 0xFF);
            packet[10] = (byte)((stream_id >> 16) & 0xFF);
            packet[11] = (byte)((stream_id >> 24) & 0xFF);

            Append(packet);
            Send(buffer.array(), 0, buffer.position());

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Reports CONNECTED right away, then starts the handshake. From here an unexplained close
     * reports UNKNOWN_FAIL instead of CONN_FAIL.
     */
    @Override
    void onConnect() {
        Log.d(TAG, "onConnect");
        status_ = SldpPlayer.STATUS.UNKNOWN_FAIL;
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        sendHandshakeC0C1();
        state_ = RTMP_CONNECTION_STATE.C0C1;
    }

    /**
     * Synchronized and guarded by the CLOSED state, so the base socket is closed and DISCONNECTED
     * is reported only once, however many error paths call this.
     */
    @Override
    synchronized void close() {
        if (state_ != RTMP_CONNECTION_STATE.CLOSED) {
            state_ = RTMP_CONNECTION_STATE.CLOSED;
            super.close();
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status_);
        }
    }

    /**
     * Moves the session forward by one step per received buffer. Each command stage first feeds
     * the bytes to processChunks, then sends the next command only once reply_received_ is set.
     */
    @Override
    void onRecv(ByteBuffer byteBuffer) {
        switch (state_) {
            case C0C1:
                // S0+S1+S2 together take 1 + 2*1536 = 3073 bytes. Until that many have arrived,
                // the method returns without moving the position.
                if (byteBuffer.limit() < 1 + RTMP_HANDSHAKE_PACKET_SIZE * 2) {
                    return;
                }
                if (byteBuffer.get(0) != RTMP_PROTOCOL_VERSION) {
                    Log.e(TAG, "Invalid protocol version: " + byteBuffer.get(0));
                    close();
                    return;
                }
                sendHandshakeC2(byteBuffer);
                // Marks the whole buffer as used, including any bytes past the 3073 handshake
                // bytes.
                byteBuffer.position(byteBuffer.limit());
                // A failed send has closed the connection, and it stays closed.
                if (state_ == RTMP_CONNECTION_STATE.CLOSED) {
                    return;
                }
                state_ = RTMP_CONNECTION_STATE.C2;
                // Chunk size must go out before connect so the peer splits the connect payload by
                // the new size.
                sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);
                sendConnect();
                if (state_ == RTMP_CONNECTION_STATE.CLOSED) {
                    return;
                }
                state_ = RTMP_CONNECTION_STATE.CONNECT;
                break;
            case CONNECT:
                processChunks(byteBuffer);
                if (!reply_received_) {
                    return;
                }
                reply_received_ = false;
                sendCreateStream();
                state_ = RTMP_CONNECTION_STATE.CREATE_STREAM;
                break;
            case CREATE_STREAM:
                processChunks(byteBuffer);
                if (!reply_received_) {
                    return;
                }
                // The createStream reply has stored the stream id, so the listener gets SETUP
                // before play is sent.
                notifyOnStateChange(SldpPlayer.CONNECTION_STATE.SETUP, SldpPlayer.STATUS.SUCCESS);
                reply_received_ = false;
                sendPlay();
                state_ = RTMP_CONNECTION_STATE.PLAY;
                break;
            case PLAY:
                processChunks(byteBuffer);
                if (!reply_received_) {
                    return;
                }
                state_ = RTMP_CONNECTION_STATE.RECV_FRAMES;
                notifyOnStateChange(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
                break;
            case RECV_FRAMES:
                processChunks(byteBuffer);
                break;
            // INITIAL, C2 and CLOSED have no receive handling, so data in those states closes the
            // connection, which does nothing if it is already closed.
            default:
                close();
                break;
        }
    }

    /**
     * Only the C2 state is handled here, by sending chunk size and connect and moving to CONNECT,
     * the same steps onRecv takes after the C2 echo.
     */
    @Override
    void onSend() {
        switch (state_) {
            case C2:
                sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);
                sendConnect();
                state_ = RTMP_CONNECTION_STATE.CONNECT;
                break;
        }
    }

    /**
     * Starts at 128 bytes, the RTMP default, until the peer changes it through the setter.
     */
    int incoming_chunk_size_ = 128;
    /**
     * Acknowledgement window in bytes. While it is 0, processChunks sends no acknowledgements.
     */
    int acknowledgement_size_;

    void set_incoming_chunk_size(int incoming_chunk_size) {
        incoming_chunk_size_ = incoming_chunk_size;
    }

    int get_incoming_chunk_size() {
        return incoming_chunk_size_;
    }

    void set_acknowledgement_size(int acknowledgement_size) {
        acknowledgement_size_ = acknowledgement_size;
    }

    /**
     * True when the next byte starts a chunk basic header. False when a chunk was cut off and
     * chunk_stream must continue it on the next call.
     */
    boolean new_chunk = true;
    RtmpChunkStream chunk_stream;
    HashMap<Integer, RtmpChunkStream> chunk_streams = new HashMap<>();
    boolean wanted_to_reply_client;
    boolean shutdown_after_reply_;
    /**
     * Running sum of the values returned by get_message_complete_index(). Positive means the
     * acknowledgement step is skipped, negative closes the connection.
     */
    int pending_chunk_streams = 0;
    long total_received_size_ = 0, last_acknowledged_size_ = 0;
    int offset_ = 0;
    StreamBuffer videoStream, audioStream;

    /**
     * Reads chunks until the buffer is empty or a chunk stream asks for more data. The basic
     * header's low 6 bits give the chunk stream id, and the values 0 and 1 select the 2-byte and
     * 3-byte forms. Each chunk is then processed by the RtmpChunkStream for that id, created on
     * first use, and the flags it returns are acted on. If a header's extra bytes have not arrived
     * yet, it returns without moving the position.
     */
    void processChunks(ByteBuffer buffer) {
        offset_ = 0;
        try {
            while (buffer.remaining() > 0) {
                if (new_chunk) {
                    int cs_id = buffer.get(buffer.position()+0) & 0x3f;
                    if (cs_id == 0) {
                        if (buffer.remaining() < 2) return;
                        cs_id = (buffer.get(buffer.position() + 1) & 0xff) + 64;
                    }
                    else if (cs_id == 1) {
                        if (buffer.remaining() < 3) return;
                        // Three-byte form, low byte first: bytes 0x41 0x05 0x01 give (1 << 8) + 5
                        // + 64 = 325.
                        cs_id = ((buffer.get(buffer.position() + 2) & 0xff) << 8) + (buffer.get(buffer.position()+1) & 0xff) + 64;
                    }
                    if (cs_id < 2) {
                        close();
                        return;
                    }
                    chunk_stream = chunk_streams.get(cs_id);
                    if (null == chunk_stream) {
                        chunk_stream = new RtmpChunkStream(this, cs_id);
                        chunk_streams.put(cs_id, chunk_stream);
                    }
                }
                int result = chunk_stream.processChunk(buffer);
                if ((result & RtmpChunkStream.CLOSE) != 0) { // terminate connection
                    if ((result & RtmpChunkStream.AUTH_FAIL) != 0) {
                        status_ = SldpPlayer.STATUS.AUTH_FAIL;
                    }
                    close();
                    return;
                }
                if ((result & RtmpChunkStream.REPLY) != 0) { // reply to the client
                    wanted_to_reply_client = true;
                }
                // Bit 0x10 asks for a shutdown after replying and also marks a reply as wanted.
                if ((result&0x10) != 0) { // shutdown after reply
                    shutdown_after_reply_ = true;
                    wanted_to_reply_client = true;
                }
                if ((result & RtmpChunkStream.CHUNK_END) != 0) {
                    new_chunk = true;
                }
                else {
                    new_chunk = false;
                }
                // The chunk stream needs more bytes than remain, so it returns with new_chunk set
                // as above and keeps chunk_stream for the next buffer.
                if ((result & RtmpChunkStream.MORE_DATA) != 0) {
                    return;
                }
                pending_chunk_streams += chunk_stream.get_message_complete_index();
            }
            buffer.position(buffer.limit());
            if (pending_chunk_streams > 0) {
                return;
            }
            if (pending_chunk_streams < 0) {
                close();
                return;
            }
            if (acknowledgement_size_ > 0) {
                // Keeps the byte counters clear of the 32-bit range used by the acknowledgement.
                // Past 0xF0000000 both counters are shifted down by the last acknowledged total,
                // so 0xF0000100 and 0xF0000000 become 0x100 and 0.
                if (total_received_size_ >= 0xF0000000L) {
                    total_received_size_ -= last_acknowledged_size_;
                    last_acknowledged_size_ = 0;
                }
                long unacknowledged_size = total_received_size_ - last_acknowledged_size_;
                // With a window of 2500000 bytes, an acknowledgement goes out once 2500000 or more
                // bytes have arrived since the last one, and it carries the running total.
                if (unacknowledged_size >= acknowledgement_size_) {
                    if (!sendAcknowledgement((int) total_received_size_)) {
                        close();
                        return;
                    }
                    last_acknowledged_size_ = total_received_size_;
                    wanted_to_reply_client = true;
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Sends an Acknowledgement control message on chunk stream 2: a 12-byte header with length 4,
     * then the sequence number big-endian. Unlike the other senders it does not close on failure;
     * it returns false and leaves the close to the caller.
     */
    boolean sendAcknowledgement(int acknowledgement) {
        Log.d(TAG, "sendAcknowledgement");
        byte packet[] = new byte[4+1+1+4+2];
        packet[0] = RTMP_NETWORK_CHANNEL;
        packet[6] = 4;
        packet[7] = RtmpChunkStream.ACKNOWLEDGEMENT;
        byte aux[] = new byte[4];
        aux[0] = (byte)(acknowledgement >> 24);
        aux[1] = (byte)(acknowledgement >> 16);
        aux[2] = (byte)(acknowledgement >> 8);
        aux[3] = (byte)acknowledgement;

        try {
            Append(packet);
            Send(aux);
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Matches the id against the video stream first, then the audio stream. If both share the id
     * the video stream is returned, and null is returned when neither matches.
     */
    @Override
    StreamBuffer getStreamByStreamId(int stream_id) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, stream_id));
        if (videoStream != null && videoStream.getStreamId() == stream_id) {
            return videoStream;
        }
        else if (audioStream != null && audioStream.getStreamId() == stream_id) {
            return audioStream;
        }

        return null;
    }

    /**
     * Returns a new list with the video stream before the audio stream, leaving out any that is
     * unset. The list is empty when neither is set.
     */
    @Override
    Collection<StreamBuffer> getStreamInfo() {
        Collection<StreamBuffer> streams = new ArrayList<>();
        if (null != videoStream) {
            streams.add(videoStream);
        }
        if (null != audioStream) {
            streams.add(audioStream);
        }
        return streams;
    }

    void onRtmpMeta(JSONObject metadata) {
        // Passes the metadata to the shared manager tagged with this connection's id.
        ConnectionManager.INSTANCE.onRtmpMeta(connectionId_, metadata);
    }
}
