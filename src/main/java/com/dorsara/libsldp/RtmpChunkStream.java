/*
 * Handles one RTMP chunk stream of an RtmpConnection. Each processChunk call parses a chunk header
 * against the state the previous chunk left (timestamp, length, type, stream id), copies the
 * payload into a buffer sized to the message, and dispatches the message by type once it is whole.
 * Chunk size and acknowledgement window messages update the connection, and ping requests are
 * answered. Audio, video and AMF0 data go to the RtmpMessageStream named by the message stream id,
 * while AMF0 command replies complete the connection's pending commands. Every header and payload
 * byte consumed is added to the connection's total_received_size_.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One chunk stream of an RTMP connection: reads its chunks, assembles their messages and hands
 * each complete message on. processChunk returns the flag bits that RtmpConnection.processChunks
 * documents.
 */
class RtmpChunkStream {
    private static final String TAG = "RtmpChunkStream";

    /**
     * These are bit flags OR-ed into processChunk's result, so one call can report for example
     * CHUNK_END | CLOSE | AUTH_FAIL.
     */
    static final int MORE_DATA = 1;
    static final int CLOSE = 2;
    static final int REPLY = 4;
    static final int CHUNK_END = 8;
    static final int AUTH_FAIL = 0x20;

    static final int SET_CHUNK_SIZE = 1;
    static final int ACKNOWLEDGEMENT = 3;
    static final int USER_CONTROL = 4;
    static final int WINDOW_ACK_SIZE = 5;
    static final int SET_PEER_BANDWIDTH = 6;
    static final int AUDIO = 8;
    static final int VIDEO = 9;
    static final int DATA_AMF0 = 18;
    static final int COMMAND_AMF0 = 20;

    static final int PING_REQUEST = 6;
    static final int PING_RESPONSE = 7;

    // Message header sizes of chunk types 0 to 3.
    private static final int[] MESSAGE_HEADER_SIZE = {11, 7, 3, 0};

    private final RtmpConnection connection_;
    private final int cs_id_;

    private int timestamp_;
    private int timestamp_delta_;
    private int message_length_;
    private int message_type_;
    private int message_stream_id_;
    // Set by a type 0-2 header that carried an extended timestamp: type 3 chunks then carry one too.
    private boolean extended_timestamp_;

    // The message being assembled (position = bytes so far), or null between messages.
    private ByteBuffer message_;
    // Payload bytes of the current chunk still to come; -1 when a chunk header comes next.
    private int chunk_left_ = -1;
    // Messages begun minus messages completed since get_message_complete_index was last called.
    private int message_complete_index_;

    RtmpChunkStream(RtmpConnection connection, int csId) {
        connection_ = connection;
        cs_id_ = csId;
    }

    /**
     * Reads one chunk, or the rest of one, from the buffer's position. A chunk whose header has not
     * fully arrived is left unconsumed (MORE_DATA | CHUNK_END: its basic header is read again); a
     * payload that has only partly arrived is consumed and kept here (MORE_DATA: the next call
     * resumes on this chunk stream).
     */
    int processChunk(ByteBuffer buffer) {
        // A negative chunk_left_ means a header is due; a nonzero readHeader result means the
        // header is incomplete and the buffer position was not moved.
        if (chunk_left_ < 0) {
            int result = readHeader(buffer);
            if (result != 0) {
                return result;
            }
        }
        // Takes what is available up to the end of this chunk; for example, with 200 bytes left in
        // the chunk and 50 in the buffer, it consumes 50 and returns MORE_DATA with 150 left.
        int size = Math.min(chunk_left_, buffer.remaining());
        buffer.get(message_.array(), message_.position(), size);
        message_.position(message_.position() + size);
        chunk_left_ -= size;
        connection_.total_received_size_ += size;
        if (chunk_left_ > 0) {
            return MORE_DATA;
        }
        chunk_left_ = -1;
        if (message_.position() < message_length_) {
            return CHUNK_END;
        }
        ByteBuffer message = message_;
        message_ = null;
        message_complete_index_--;
        return CHUNK_END | processMessage(message);
    }

    /**
     * Messages this chunk stream began minus those it completed since the last call, so that the
     * connection's running total counts the messages still being assembled.
     */
    int get_message_complete_index() {
        int index = message_complete_index_;
        message_complete_index_ = 0;
        return index;
    }

    private int readHeader(ByteBuffer buffer) {
        int start = buffer.position();
        int available = buffer.remaining();
        int first = buffer.get(start) & 0xff;
        // The two top bits of the first byte give the chunk type, fmt 0 to 3; a low six-bit value
        // of 0 or 1 means a 2- or 3-byte basic header, and anything else a 1-byte one.
        int fmt = first >> 6;
        int basic_size = (first & 0x3f) == 0 ? 2 : (first & 0x3f) == 1 ? 3 : 1;
        // For example fmt 0 with a 1-byte basic header needs 1 + 11 = 12 bytes, or 16 with an
        // extended timestamp.
        int header_size = basic_size + MESSAGE_HEADER_SIZE[fmt];
        if (available < header_size) {
            return MORE_DATA | CHUNK_END;
        }
        int p = start + basic_size;
        int timestamp = 0;
        // Type 3 headers carry no timestamp field, so whether an extended timestamp follows is
        // taken from the last type 0 to 2 header.
        boolean extended = extended_timestamp_;
        if (fmt < 3) {
            timestamp = read_u24(buffer, p);
            extended = timestamp == 0xffffff;
        }
        if (extended) {
            if (available < header_size + 4) {
                return MORE_DATA | CHUNK_END;
            }
            timestamp = buffer.getInt(start + header_size);
            header_size += 4;
        }
        buffer.position(start + header_size);
        connection_.total_received_size_ += header_size;

        if (fmt < 3) {
            extended_timestamp_ = extended;
        }
        // A type 0 to 2 header in the middle of a message starts a new one, so the partial message
        // is discarded and no longer counted.
        if (message_ != null && fmt < 3) {
            Log.w(TAG, "chunk stream " + cs_id_ + ": message dropped after " + message_.position() + " of " + message_length_ + " bytes");
            message_ = null;
            message_complete_index_--;
        }
        if (message_ == null) {
            // Type 0 gives an absolute timestamp; types 1 and 2 give a delta that is stored, and a
            // type 3 header starting a message adds the stored delta again.
            if (fmt == 0) {
                timestamp_ = timestamp;
                timestamp_delta_ = 0;
            } else {
                if (fmt < 3) {
                    timestamp_delta_ = timestamp;
                }
                timestamp_ += timestamp_delta_;
            }
            // Types 2 and 3 reuse the previous message length and type, and types 1 to 3 reuse the
            // previous stream id.
            if (fmt < 2) {
                message_length_ = read_u24(buffer, p + 3);
                message_type_ = buffer.get(p + 6) & 0xff;
            }
            if (fmt == 0) {
                // The message stream id is the one little-endian field of the header: bytes 01 00
                // 00 00 give 1.
                message_stream_id_ = Integer.reverseBytes(buffer.getInt(p + 7));
            }
            // A zero-length message gets an empty buffer and chunk_left_ 0, so processChunk
            // completes and dispatches it at once.
            message_ = ByteBuffer.allocate(message_length_);
            message_complete_index_++;
        }
        // Each chunk carries at most the incoming chunk size; with size 128, a 300-byte message
        // arrives as chunks of 128, 128 and 44.
        chunk_left_ = Math.min(connection_.get_incoming_chunk_size(), message_length_ - message_.position());
        return 0;
    }

    private static int read_u24(ByteBuffer buffer, int offset) {
        return ((buffer.get(offset) & 0xff) << 16) | ((buffer.get(offset + 1) & 0xff) << 8) | (buffer.get(offset + 2) & 0xff);
    }

    /**
     * The message lies in [0, position) of an unflipped buffer.
     */
    private int processMessage(ByteBuffer message) {
        int length = message.position();
        try {
            switch (message_type_) {
                case SET_CHUNK_SIZE:
                    // The top bit of the new chunk size is masked off; a message shorter than four
                    // bytes or a size of zero closes the connection.
                    if (length < 4 || (message.getInt(0) & 0x7fffffff) == 0) {
                        return CLOSE;
                    }
                    connection_.set_incoming_chunk_size(message.getInt(0) & 0x7fffffff);
                    break;
                case WINDOW_ACK_SIZE:
                    if (length >= 4) {
                        connection_.set_acknowledgement_size(message.getInt(0));
                    }
                    break;
                case SET_PEER_BANDWIDTH:
                    // Limits what this side sends unacknowledged; a player sends little, so the
                    // window is only logged.
                    if (length >= 4) {
                        Log.d(TAG, "peer bandwidth " + message.getInt(0));
                    }
                    break;
                case ACKNOWLEDGEMENT:
                    break;
                case USER_CONTROL:
                    // A ping request carries a 2-byte event type and then a 4-byte time, which
                    // sendPingResponse echoes back.
                    if (length >= 6 && message.getShort(0) == PING_REQUEST) {
                        return sendPingResponse(message.getInt(2));
                    }
                    break;
                case AUDIO:
                case VIDEO:
                case DATA_AMF0: {
                    RtmpMessageStream stream = connection_.get_message_stream(message_stream_id_);
                    if (stream == null) {
                        Log.w(TAG, "message type " + message_type_ + " on unknown message stream " + message_stream_id_);
                        break;
                    }
                    boolean done = message_type_ == AUDIO ? stream.processAudioMessage(message, timestamp_)
                            : message_type_ == VIDEO ? stream.processVideoMessage(message, timestamp_)
                            : stream.processDataMessageAMF0(message);
                    if (!done) {
                        Log.w(TAG, "message type " + message_type_ + " of " + length + " bytes not handled");
                    }
                    break;
                }
                case COMMAND_AMF0:
                    return processCommand(message);
                default:
                    Log.d(TAG, "message type " + message_type_ + " ignored");
                    break;
            }
        } catch (RtmpHelper.RtmpHelperException e) {
            Log.e(TAG, "message type " + message_type_ + ": " + e.getMessage());
            return CLOSE;
        }
        return 0;
    }

    private int sendPingResponse(int time) {
        // Builds a 12-byte type 0 chunk header on chunk stream 2 (first byte 2) with timestamp 0,
        // length 6, type USER_CONTROL and stream id 0. The 6-byte payload that follows is event
        // type 7 and the echoed time in big-endian order.
        byte[] packet = new byte[12 + 6];
        packet[0] = 2;
        packet[6] = 6;
        packet[7] = USER_CONTROL;
        packet[13] = PING_RESPONSE;
        packet[14] = (byte) (time >> 24);
        packet[15] = (byte) (time >> 16);
        packet[16] = (byte) (time >> 8);
        packet[17] = (byte) time;
        try {
            connection_.Send(packet);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return CLOSE;
        }
        return REPLY;
    }

    /**
     * _result and _error answer connect (transaction 1) and createStream (2); onStatus answers play
     * and is reported as transaction -1 with the message stream id as aux.
     */
    private int processCommand(ByteBuffer message) throws RtmpHelper.RtmpHelperException {
        String name = RtmpHelper.rtmp_read_string(message, 0);
        // An AMF0 string takes a type byte, a 2-byte length and its chars, so the transaction
        // number starts 3 + length bytes in and takes 9 bytes.
        int offset = 3 + name.length();
        double transaction = RtmpHelper.rtmp_read_number(message, offset);
        offset += 9;
        Log.d(TAG, "command " + name + " " + transaction);
        boolean error = name.equals("_error");
        if (error || name.equals("_result")) {
            RtmpConnection.RtmpCommandResponse response = connection_.get_command_response(transaction);
            if (response == RtmpConnection.RtmpCommandResponse.UNKNOWN) {
                return 0;
            }
            // The command object (or null) comes first, then the information.
            offset += RtmpHelper.rtmp_skip_field(message, offset, 0, 0);
            if (error) {
                Log.e(TAG, response + " refused: " + statusField(message, offset, "code") + " " + statusField(message, offset, "description"));
                return response == RtmpConnection.RtmpCommandResponse.CONNECT ? CLOSE | AUTH_FAIL : CLOSE;
            }
            if (response == RtmpConnection.RtmpCommandResponse.CONNECT) {
                int field = findField(message, offset, "clientid");
                // findField returns -1 when there is no clientid, and a clientid that is not a
                // number is also reported as -1.
                double clientid = field > 0 && RtmpHelper.rtmp_read_object_type(message, field) == RtmpHelper.AMF0_NUMBER
                        ? RtmpHelper.rtmp_read_number(message, field) : -1;
                connection_.success_command_response(transaction, clientid);
            } else if (response == RtmpConnection.RtmpCommandResponse.CREATE_STREAM) {
                double stream_id = RtmpHelper.rtmp_read_number(message, offset);
                // When the connection yields no message stream for the returned id, the connection
                // is closed.
                if (connection_.get_next_message_stream((int) stream_id) == null) {
                    return CLOSE;
                }
                connection_.success_command_response(transaction, stream_id);
            }
        } else if (name.equals("onStatus")) {
            // onStatus carries a null command object before the info object whose level and code
            // are read.
            offset += RtmpHelper.rtmp_skip_field(message, offset, 0, 0);
            String level = statusField(message, offset, "level");
            String code = statusField(message, offset, "code");
            Log.d(TAG, "onStatus " + level + " " + code);
            if ("error".equals(level)) {
                Log.e(TAG, code + " " + statusField(message, offset, "description"));
                return CLOSE;
            }
            // Only a start or reset answers a pending play, which the connection keeps under
            // transaction -1; the message's own stream id is passed on.
            if (("NetStream.Play.Start".equals(code) || "NetStream.Play.Reset".equals(code))
                    && connection_.get_command_response(-1) == RtmpConnection.RtmpCommandResponse.PLAY) {
                connection_.success_command_response(-1, message_stream_id_);
            }
        }
        return 0;
    }

    /**
     * The absolute offset of the named field's value in the object at offset, or -1.
     */
    private static int findField(ByteBuffer message, int offset, String name) throws RtmpHelper.RtmpHelperException {
        if (RtmpHelper.rtmp_read_object_type(message, offset) != RtmpHelper.AMF0_OBJECT) {
            return -1;
        }
        // Skips the object marker; each field is then a 2-byte length and name followed by a typed
        // value, until the 00 00 09 end.
        offset += 1;
        while (true) {
            String field = RtmpHelper.rtmp_get_field_name(message, offset);
            if (field == null) {
                return -1;
            }
            offset += 2 + field.length();
            if (field.equals(name)) {
                return offset;
            }
            offset += RtmpHelper.rtmp_skip_field(message, offset, 0, 0);
        }
    }

    private static String statusField(ByteBuffer message, int offset, String name) throws RtmpHelper.RtmpHelperException {
        int field = findField(message, offset, name);
        // A missing field or a value that is not a string gives null, which the callers log or
        // compare as it is.
        if (field < 0 || RtmpHelper.rtmp_read_object_type(message, field) != RtmpHelper.AMF0_STRING) {
            return null;
        }
        return RtmpHelper.rtmp_read_string(message, field);
    }
}
