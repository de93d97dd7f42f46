package com.dorsara.libsldp;
import java.nio.ByteBuffer;
// SKELETON: to be replaced
class RtmpHelper {
    static class RtmpHelperException extends Exception {}
    static void rtmp_write_string(ByteBuffer b, String s) {}
    static void rtmp_write_number(ByteBuffer b, double d) {}
    static void rtmp_write_bool(ByteBuffer b, byte v) {}
    static void rtmp_write_null(ByteBuffer b) {}
    static void rtmp_write_object_start(ByteBuffer b) {}
    static void rtmp_write_field_name(ByteBuffer b, String s) {}
    static void rtmp_write_object_end(ByteBuffer b) {}
    static String rtmp_read_string(ByteBuffer b, int offset) throws RtmpHelperException { throw new RtmpHelperException(); }
    static double rtmp_read_number(ByteBuffer b, int offset) throws RtmpHelperException { throw new RtmpHelperException(); }
    static boolean rtmp_read_bool(ByteBuffer b, int offset) throws RtmpHelperException { throw new RtmpHelperException(); }
    static int rtmp_read_object_type(ByteBuffer b, int offset) throws RtmpHelperException { throw new RtmpHelperException(); }
    static int rtmp_read_array_len(ByteBuffer b, int offset) throws RtmpHelperException { throw new RtmpHelperException(); }
    static String rtmp_get_field_name(ByteBuffer b, int offset) throws RtmpHelperException { throw new RtmpHelperException(); }
    static int rtmp_skip_field(ByteBuffer b, int offset, int a, int c) throws RtmpHelperException { throw new RtmpHelperException(); }
}
