/*
 * Parses the payloads of RTMP data, video and audio messages for one message stream and feeds the
 * results into the receiving connection's video and audio StreamBuffers. An AMF0 onMetaData
 * message becomes a JSON object handed to the connection, and its codec id fields may create the
 * buffers early. Otherwise the first parsable AVC sequence header, or the first audio message,
 * creates them. Video frames are forwarded only after an AVC sequence header has been stored as
 * extradata, and AAC frames only after an AAC sequence header. Each process method reads the
 * message with absolute gets from index 0 up to buffer.position(), so the caller must leave the
 * position at the end of the message.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RtmpMessageStream {

    /**
     * Video codec ids, carried in the low nibble of the first video message byte;
     * processVideoMessage accepts only AVC.
     */
    static final byte SORENSON_H263 = 2;
    static final byte SCREEN_VIDEO = 3;
    static final byte ON2VP6 = 4;
    static final byte ON2VP6_WITH_ALPHA_CHANNEL = 5;
    static final byte SCREEN_VIDEO_VERSION_2 = 6;
    static final byte AVC = 7;

    /**
     * AVC packet types, the byte that follows the first video byte.
     */
    static final byte AVC_SEQUENCE_HEADER = 0;
    static final byte AVC_NALU = 1;
    static final byte AVC_END_OF_SEQUENCE = 2;

    /**
     * Frame types from the high nibble of the first video byte; only KEY_FRAME marks a frame as a
     * key frame, and VIDEO_INFO_COMMAND_FRAME messages are skipped.
     */
    static final byte KEY_FRAME = 1;
    static final byte INTER_FRAME = 2;
    static final byte DISPOSABLE_INTER_FRAME = 3;
    static final byte GENERATED_KEY_FRAME = 4;
    static final byte VIDEO_INFO_COMMAND_FRAME = 5;

    /**
     * Sound formats from the high nibble of the first audio byte; processAudioMessage accepts only
     * MP3 and AAC.
     */
    static final byte MP3 = 2;
    static final byte PCMA = 7;
    static final byte PCMU = 8;
    static final byte AAC = 10;
    static final byte SPEEX = 11;

    /**
     * AAC packet types, the second audio byte.
     */
    static final byte AAC_SEQUENCE_HEADER = 0;
    static final byte AAC_RAW = 1;

    private static final String TAG = "RtmpMessageStream";

    /**
     * Owner of the shared videoStream and audioStream buffers, which this class creates and writes
     * into.
     */
    RtmpConnection receiver_;

    private int msg_id_;

    /**
     * Codec id locked in by the first video message, or -1 before any; a later message with
     * another id is rejected.
     */
    private int video_format_;
    /**
     * Set once an AVC sequence header has been stored; until then other AVC packets are dropped.
     */
    private boolean avc_descriptor_initialized_;

    /**
     * Sound format locked in by the first accepted audio message, or -1 before any.
     */
    private int sound_format_;
    /**
     * Set once an AAC sequence header has arrived; AAC data before it is rejected.
     */
    private boolean aac_initialized_;

    RtmpMessageStream(RtmpConnection receiver, int msg_id){
        receiver_ = receiver;
        msg_id_ = msg_id;
        video_format_ = -1;
        avc_descriptor_initialized_ = false;
        sound_format_ = -1;
        aac_initialized_ = false;
    }

    boolean processDataMessageAMF0 (ByteBuffer buffer){
        try {
            int offset = 0;
            String command = RtmpHelper.rtmp_read_string(buffer, offset);
            // An AMF0 string takes one type byte, two length bytes and the characters, hence 3
            // plus length; for "onMetaData" that is 13.
            offset += 3 + command.length();

            if(command.equalsIgnoreCase("@setDataFrame")){
                command = RtmpHelper.rtmp_read_string(buffer, offset);
                offset += 3 + command.length();
            }

            if(command.equalsIgnoreCase("onMetaData")){
                Log.d(TAG, "onMetaData");
                int object_type;

                boolean streamInfoUpdated = false;

                JSONObject metadata = new JSONObject();

                object_type = RtmpHelper.rtmp_read_object_type(buffer, offset);
                // AMF0 ECMA array (8) or object (3)
                if (RtmpHelper.AMF0_ECMA_ARRAY == object_type) {
                    // ECMA array: one type byte plus a four-byte count that is skipped; the loop
                    // below stops when rtmp_get_field_name returns null instead.
                    offset += 5;
                } else if (RtmpHelper.AMF0_OBJECT == object_type) {
                    offset += 1;
                } else {
                    return false;
                }

                int width = -1;
                int height = -1;

                while (true) {
                    // Each property is a two-byte length and name followed by a typed value.
                    String field_name = RtmpHelper.rtmp_get_field_name(buffer, offset);
                    if (null == field_name) {
                        break;
                    }
                    offset += 2 + field_name.length();
                    Log.d(TAG, field_name);
                    // putMeta only copies the value into the JSON result; offset is advanced by
                    // the branches below, so its return value is not used here. An exception from
                    // it fails the whole message.
                    putMeta(metadata, field_name, buffer, offset);
                    if(field_name.equalsIgnoreCase("width")) {
                        // Numbers are a type byte plus an eight-byte double, 9 bytes. If width
                        // comes after videocodecid the stream already exists and its size is
                        // updated here; otherwise the value is only kept for initVideoStream.
                        width = (int) RtmpHelper.rtmp_read_number(buffer, offset);
                        offset += 9;
                        if (receiver_.videoStream != null) {
                            receiver_.videoStream.getSize().width = width;
                        }
                    }else if(field_name.equalsIgnoreCase("height")) {
                        height = (int) RtmpHelper.rtmp_read_number(buffer, offset);
                        offset += 9;
                        if (receiver_.videoStream != null) {
                            receiver_.videoStream.getSize().height = height;
                        }
                    }else if(field_name.equalsIgnoreCase("videocodecid")) {
                        // The codec id value is read only to step over it; it does not select a
                        // codec.
                        object_type = RtmpHelper.rtmp_read_object_type (buffer, offset);
                        // AMF0 number (0) or string (2)
                        if (RtmpHelper.AMF0_NUMBER == object_type) {
                            RtmpHelper.rtmp_read_number(buffer, offset);
                            offset += 9;
                        }else if (RtmpHelper.AMF0_STRING == object_type){
                            String videocodecid = RtmpHelper.rtmp_read_string(buffer, offset);
                            offset += 3 + videocodecid.length();
                        }else{
                            offset += RtmpHelper.rtmp_skip_field(buffer, offset, 0, 0);
                        }

                        // The stream is created once, with whatever width and height were seen
                        // before this field, e.g. -1 and -1 if they come later.
                        if(receiver_.videoStream == null){
                            initVideoStream(width, height);
                            streamInfoUpdated = true;
                        }

                    }else if(field_name.equalsIgnoreCase("audiocodecid")) {
                        object_type = RtmpHelper.rtmp_read_object_type (buffer, offset);
                        if (RtmpHelper.AMF0_NUMBER == object_type) {
                            RtmpHelper.rtmp_read_number(buffer, offset);
                            offset += 9;
                        }else if (RtmpHelper.AMF0_STRING == object_type){
                            String audiocodecid = RtmpHelper.rtmp_read_string(buffer, offset);
                            offset += 3 + audiocodecid.length();
                        }else{
                            offset += RtmpHelper.rtmp_skip_field(buffer, offset, 0, 0);
                        }

                        if(receiver_.audioStream == null){
                            initAudioStream();
                            streamInfoUpdated = true;
                        }
                    }else{
                        offset += RtmpHelper.rtmp_skip_field(buffer, offset, 0, 0);
                    }
                }
                // Listeners hear about new streams before the metadata itself is delivered.
                if(streamInfoUpdated) {
                    receiver_.onStreamInfoReceived();
                }
                receiver_.onRtmpMeta(metadata);
            }
        }catch(Exception e){
            return false;
        }
        return true;
    }

    boolean processVideoMessage(ByteBuffer buffer, int timestamp){
        // position() is the message length; an empty message cannot hold the tag byte.
        if(buffer.position() < 1){
            Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
            return false;
        }
        // E.g. first byte 0x17 gives frame type 1 (key frame) and codec id 7 (AVC).
        int frame_type = (buffer.get(0) & 0xf0) >> 4;

        int codec_id = buffer.get(0) & 0xf;

        if(codec_id != AVC){
            Log.e(TAG, String.format("[VM] wrong codec %d", codec_id));
            return false;
        }

        if(video_format_ == -1){
            video_format_ = codec_id;
        }

        if(video_format_ != codec_id){
            Log.e(TAG, String.format("[VM] video codec changed %d->%d", video_format_, codec_id));
            return false;
        }

        // Command frames are accepted with nothing to forward.
        if(frame_type == VIDEO_INFO_COMMAND_FRAME){
            // skip
            return true;
        }

        int processed = 1;

        if(buffer.position() < processed + 1){
            Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
            return false;
        }

        if(video_format_ == AVC) {
            // get returns a signed byte, but every accepted type is 0 to 2, so no masking is
            // needed.
            int avc_packet_type = buffer.get(processed++);

            if(avc_packet_type != AVC_SEQUENCE_HEADER && avc_packet_type != AVC_NALU && avc_packet_type != AVC_END_OF_SEQUENCE){
                Log.e(TAG, String.format("[VM] avc packet type not supported %d", avc_packet_type));
                return false;
            }

            if(buffer.position() < processed + 3){
                Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
                return false;
            }

            // Big-endian 24-bit composition time offset read as unsigned; bytes 00 00 28 give 40.
            int composition_time_offset = ((buffer.get(processed) & 0xFF) << 16) +
                    ((buffer.get(processed + 1) & 0xFF) << 8) +
                    (buffer.get(processed + 2) & 0xFF);
            processed += 3;

            // Packets before the header are dropped yet reported as handled by returning true.
            if( ! avc_descriptor_initialized_ &&  avc_packet_type != AVC_SEQUENCE_HEADER){
                Log.e(TAG, "[VM] we need to have AVC SEQUENCE HEADER first");
                return true;
            }

            if(avc_packet_type == AVC_SEQUENCE_HEADER){
                // Copies everything after the five header bytes up to position(); this body is
                // parsed by CodecData and stored as extradata.
                byte[] avc_seq_header = new byte[buffer.position() - processed];
                for (int i = processed, j=0; i < buffer.position(); i++){
                    avc_seq_header[j++] = buffer.get(i);
                }

                // Only the first sequence header creates the stream, sized from the parsed header;
                // later headers just replace the extradata.
                if( receiver_.videoStream == null ) {
                    CodecData data = CodecData.parseSeqHeader(MediaFormat.MIMETYPE_VIDEO_AVC, avc_seq_header);
                    if(data != null) {
                        initVideoStream(data.getWidth(), data.getHeight());
                        receiver_.onStreamInfoReceived();
                    }
                }
                // Without a stream, the header is dropped and so are the frames until a good one.
                if( receiver_.videoStream == null ) {
                    Log.e(TAG, "[VM] can't parse AVC SEQUENCE HEADER");
                    return false;
                }
                avc_descriptor_initialized_ = true;
                receiver_.videoStream.setExtradata(avc_seq_header);
            }else if(avc_packet_type == AVC_NALU){
                // NALU payload after the five header bytes, written with the message timestamp and
                // composition offset. AVC_END_OF_SEQUENCE takes neither branch and writes nothing.
                byte[] avc_nalu = new byte[buffer.position() - processed];
                for (int i = processed, j=0; i < buffer.position(); i++){
                    avc_nalu[j++] = buffer.get(i);
                }
                receiver_.videoStream.writeAvcFrame(timestamp, composition_time_offset, avc_nalu, (frame_type == KEY_FRAME));
            }
            return true;
        }

        Log.e(TAG, String.format("unsupported video format %d", video_format_));

        return false;
    }

    boolean processAudioMessage(ByteBuffer buffer, int timestamp){
        if(buffer.position() < 1){
            Log.e(TAG, String.format("[AM] wrong message size %d", buffer.position()));
            return false;
        }
        // E.g. first byte 0xAF gives sound format 10 (AAC); the low nibble is not read.
        int sound_format = (buffer.get(0) & 0xf0) >> 4;
        int processed = 1;

        if(sound_format != MP3 && sound_format != AAC){
            Log.e(TAG, String.format("[AM] format not supported %d", sound_format));
            return false;
        }


        // The first accepted audio message creates the audio stream if metadata has not, and locks
        // the format for later messages.
        if(sound_format_ == -1){
            if (receiver_.audioStream == null) {
                initAudioStream();
                receiver_.onStreamInfoReceived();
            }
            sound_format_ = sound_format;
        }

        if(sound_format != sound_format_ ){
            Log.e(TAG, String.format("[AM] sound format changed %d->%d", sound_format_, sound_format));
            return false;
        }

        if(sound_format == AAC){

            // AAC needs a packet type byte after the format byte.
            if(buffer.position() < processed + 1){
                Log.e(TAG, String.format("[AM] wrong message size %d", buffer.position()));
                return false;
            }

            int aac_packet_type = buffer.get(processed++);

            if(!aac_initialized_ && aac_packet_type != AAC_SEQUENCE_HEADER){
                Log.e(TAG, "[AM] aac data MUST follow aac sequence header");
                return false;
            }

            if(aac_packet_type == AAC_SEQUENCE_HEADER){
                // A sequence header with fewer than two payload bytes is rejected before the flag
                // is set.
                if(buffer.position() < processed + 2){
                    Log.e(TAG, String.format("[AM] wrong message size %d", buffer.position()));
                    return false;
                }
                aac_initialized_ = true;

                // Sequence header body after the two header bytes, stored as extradata; no frame
                // is written for it.
                byte [] aac_seq_header = new byte[buffer.position() - processed];
                for (int i = processed, j=0; i < buffer.position(); i++){
                    aac_seq_header[j++] = buffer.get(i);
                }

                receiver_.audioStream.setExtradata(aac_seq_header);
                return true;
            }
        }

        // The frame starts after one byte for MP3 and after two for AAC, since processed was
        // advanced past the packet type.
        byte [] audio_frame = new byte[buffer.position() - processed];
        for (int i = processed, j=0; i < buffer.position(); i++){
            audio_frame[j++] = buffer.get(i);
        }

        switch(sound_format){
            case AAC:
                // Audio has no composition offset, so 0 is passed.
                receiver_.audioStream.writeAacFrame(timestamp, 0, audio_frame);
                break;
            case MP3:
                receiver_.audioStream.writeMp3Frame(timestamp, 0, audio_frame);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Creates the video buffer and registers it on the connection; timescale 1000 matches RTMP
     * millisecond timestamps. Stream id 1 is video and 2 is audio, and both are named app/stream
     * of the connection.
     */
    private void initVideoStream(final int width, final int height){
        receiver_.videoStream = StreamBuffer.createVideoBuffer();
        receiver_.videoStream.setTimescale(1000);
        receiver_.videoStream.setConnectionId(receiver_.connectionId_);
        receiver_.videoStream.setStreamId(1);
        receiver_.videoStream.setSize(new SldpPlayer.Size(width, height));
        receiver_.videoStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.videoStream.setStream(receiver_.app_ + "/" + receiver_.stream_);
    }

    /**
     * Same setup as initVideoStream, but without a size.
     */
    private void initAudioStream(){
        receiver_.audioStream = StreamBuffer.createAudioBuffer();
        receiver_.audioStream.setTimescale(1000);
        receiver_.audioStream.setConnectionId(receiver_.connectionId_);
        receiver_.audioStream.setStreamId(2);
        receiver_.audioStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.audioStream.setStream(receiver_.app_ + "/" + receiver_.stream_);
    }

    /**
     * Converts one AMF0 value at offset into JSON, under name when metadata is a JSONObject or
     * appended when it is a JSONArray, and returns the bytes the value takes. Types with no case
     * return 0 and failed nested reads return -1; callers of nested values treat any result not
     * above 0 as failure.
     */
    private static int putMeta(Object metadata, String name, ByteBuffer buffer, final int offset) throws RtmpHelper.RtmpHelperException, JSONException {
        int processed = 0;
        int object_type = RtmpHelper.rtmp_read_object_type (buffer, offset);
        switch(object_type) {
            case RtmpHelper.AMF0_NUMBER:
                if(metadata instanceof JSONObject) {
                    ((JSONObject)metadata).put(name, RtmpHelper.rtmp_read_number(buffer, offset));
                }else if(metadata instanceof JSONArray){
                    ((JSONArray)metadata).put(RtmpHelper.rtmp_read_number(buffer, offset));
                }
                // One type byte plus an eight-byte double.
                processed += 9;
                break;

            case RtmpHelper.AMF0_BOOLEAN:
                if(metadata instanceof JSONObject) {
                    ((JSONObject)metadata).put(name, RtmpHelper.rtmp_read_bool(buffer, offset));
                }else if(metadata instanceof JSONArray){
                    ((JSONArray)metadata).put(RtmpHelper.rtmp_read_bool(buffer, offset));
                }
                // One type byte plus one value byte.
                processed += 2;
                break;

            case RtmpHelper.AMF0_STRING:
                String string = RtmpHelper.rtmp_read_string(buffer, offset);
                if(metadata instanceof JSONObject) {
                    ((JSONObject)metadata).put(name, string);
                }else if(metadata instanceof JSONArray){
                    ((JSONArray)metadata).put(string);
                }
                processed += 3 + string.length();
                break;

            // Nested objects recurse into a fresh JSONObject; ECMA arrays also carry a four-byte
            // count, which must be positive.
            case RtmpHelper.AMF0_ECMA_ARRAY:
            case RtmpHelper.AMF0_OBJECT:
                int obj_offset = offset + 1;
                processed += 1;
                int array_len = 0;
                if(RtmpHelper.AMF0_ECMA_ARRAY == object_type) {
                    array_len = RtmpHelper.rtmp_read_array_len(buffer, obj_offset);
                    if(array_len <= 0){
                        return -1;
                    }
                    obj_offset += 4;
                    processed += 4;
                }
                JSONObject object = new JSONObject();
                while(true){
                    String field_name = RtmpHelper.rtmp_get_field_name(buffer, obj_offset);
                    if (null == field_name) {
                        break;
                    }
                    obj_offset += 2 + field_name.length();
                    processed +=  2 + field_name.length();
                    // obj_offset tracks the read position inside this object while processed
                    // totals the bytes for the caller.
                    int tmp_processed = putMeta(object, field_name, buffer, obj_offset);
                    if (tmp_processed > 0) {
                        obj_offset += tmp_processed;
                        processed += tmp_processed;
                    } else {
                        return -1;
                    }
                }
                // Counts the three-byte end marker after the last field, which the loop does not
                // advance over. E.g. an object holding one number field a takes 1 + 3 + 9 + 3 = 16
                // bytes.
                processed += 3;

                if(metadata instanceof JSONObject) {
                    ((JSONObject)metadata).put(name, object);
                }else if(metadata instanceof JSONArray){
                    ((JSONArray)metadata).put(object);
                }

                break;
            // Strict arrays hold a positive count and that many unnamed values, added to a
            // JSONArray with a null name.
            case RtmpHelper.AMF0_STRICT_ARRAY:
                obj_offset = offset + 1;
                processed += 1;

                array_len = RtmpHelper.rtmp_read_array_len(buffer, obj_offset);
                if(array_len <= 0){
                    return -1;
                }
                obj_offset += 4;
                processed += 4;

                JSONArray array = new JSONArray();


                for(int i=0; i < array_len; i++){
                    int tmp_processed = putMeta(array, null, buffer, obj_offset);
                    if (tmp_processed > 0) {
                        obj_offset += tmp_processed;
                        processed += tmp_processed;
                    } else {
                        return -1;
                    }
                }
                if(metadata instanceof JSONObject) {
                    ((JSONObject)metadata).put(name, array);
                }else if(metadata instanceof JSONArray){
                    ((JSONArray)metadata).put(array);
                }

                break;
        }
        return processed;
    }
}
