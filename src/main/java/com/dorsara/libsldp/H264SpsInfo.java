package com.dorsara.libsldp;
import java.nio.ByteBuffer;
// SKELETON: to be replaced
class H264SpsInfo {
    int width;
    int height;
    static H264SpsInfo getSpsInfo(byte[] sps, int size) { return null; }
    static boolean h264_nal_equal_rbsp(byte[] data, int offset, int len) { return true; }
    static void h264_nal_2_rbsp(ByteBuffer nal) {}
}
