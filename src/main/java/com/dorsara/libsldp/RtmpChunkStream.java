package com.dorsara.libsldp;
import java.nio.ByteBuffer;
// SKELETON: to be replaced
class RtmpChunkStream {
    RtmpChunkStream(RtmpConnection connection, int csId) {}
    int processChunk(ByteBuffer buffer) { return 2; }
    int get_message_complete_index() { return 0; }
}
