package com.dorsara.libsldp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF0 values. Writers put a value with its type marker at the buffer's position. Readers take an
 * absolute offset that points at the value's type marker and never move the position; the value
 * must lie below the buffer's limit.
 *
 * Strings are written as UTF-8 and read as ISO-8859-1, one char per byte, so that a string read
 * at offset takes 3 + length() bytes and a field name 2 + length(), as the callers count them.
 */
class RtmpHelper {

    static class RtmpHelperException extends Exception {
        RtmpHelperException(String message) {
            super(message);
        }
    }

    static final int AMF0_NUMBER = 0;
    static final int AMF0_BOOLEAN = 1;
    static final int AMF0_STRING = 2;
    static final int AMF0_OBJECT = 3;
    static final int AMF0_NULL = 5;
    static final int AMF0_UNDEFINED = 6;
    static final int AMF0_REFERENCE = 7;
    static final int AMF0_ECMA_ARRAY = 8;
    static final int AMF0_OBJECT_END = 9;
    static final int AMF0_STRICT_ARRAY = 10;
    static final int AMF0_DATE = 11;
    static final int AMF0_LONG_STRING = 12;
    static final int AMF0_UNSUPPORTED = 13;
    static final int AMF0_XML_DOCUMENT = 15;
    static final int AMF0_TYPED_OBJECT = 16;

    // Objects nested deeper than this are refused rather than recursed into.
    private static final int MAX_DEPTH = 32;

    static void rtmp_write_string(ByteBuffer buffer, String value) {
        buffer.put((byte) AMF0_STRING);
        rtmp_write_field_name(buffer, value);
    }

    static void rtmp_write_number(ByteBuffer buffer, double value) {
        buffer.put((byte) AMF0_NUMBER);
        buffer.putDouble(value);
    }

    static void rtmp_write_bool(ByteBuffer buffer, byte value) {
        buffer.put((byte) AMF0_BOOLEAN);
        buffer.put(value);
    }

    static void rtmp_write_null(ByteBuffer buffer) {
        buffer.put((byte) AMF0_NULL);
    }

    static void rtmp_write_object_start(ByteBuffer buffer) {
        buffer.put((byte) AMF0_OBJECT);
    }

    static void rtmp_write_field_name(ByteBuffer buffer, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }

    static void rtmp_write_object_end(ByteBuffer buffer) {
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) AMF0_OBJECT_END);
    }

    private static void need(ByteBuffer buffer, int offset, long size) throws RtmpHelperException {
        if (offset < 0 || offset + size > buffer.limit()) {
            throw new RtmpHelperException("AMF0 value at " + offset + " of " + size + " bytes passes " + buffer.limit());
        }
    }

    private static void expect(ByteBuffer buffer, int offset, int type) throws RtmpHelperException {
        int actual = rtmp_read_object_type(buffer, offset);
        if (actual != type) {
            throw new RtmpHelperException("AMF0 type " + actual + " at " + offset + ", expected " + type);
        }
    }

    private static String read_chars(ByteBuffer buffer, int offset, int length) throws RtmpHelperException {
        need(buffer, offset, length);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (buffer.get(offset + i) & 0xff);
        }
        return new String(chars);
    }

    private static int read_u16(ByteBuffer buffer, int offset) throws RtmpHelperException {
        need(buffer, offset, 2);
        return buffer.getShort(offset) & 0xffff;
    }

    static String rtmp_read_string(ByteBuffer buffer, int offset) throws RtmpHelperException {
        expect(buffer, offset, AMF0_STRING);
        return read_chars(buffer, offset + 3, read_u16(buffer, offset + 1));
    }

    static double rtmp_read_number(ByteBuffer buffer, int offset) throws RtmpHelperException {
        expect(buffer, offset, AMF0_NUMBER);
        need(buffer, offset + 1, 8);
        return buffer.getDouble(offset + 1);
    }

    static boolean rtmp_read_bool(ByteBuffer buffer, int offset) throws RtmpHelperException {
        expect(buffer, offset, AMF0_BOOLEAN);
        need(buffer, offset + 1, 1);
        return buffer.get(offset + 1) != 0;
    }

    static int rtmp_read_object_type(ByteBuffer buffer, int offset) throws RtmpHelperException {
        need(buffer, offset, 1);
        return buffer.get(offset) & 0xff;
    }

    /**
     * The 4-byte count of an ECMA or strict array; offset points just past the type marker.
     */
    static int rtmp_read_array_len(ByteBuffer buffer, int offset) throws RtmpHelperException {
        need(buffer, offset, 4);
        return buffer.getInt(offset);
    }

    /**
     * The name of the object field at offset, or null where the object end (00 00 09) is.
     */
    static String rtmp_get_field_name(ByteBuffer buffer, int offset) throws RtmpHelperException {
        int length = read_u16(buffer, offset);
        if (length == 0 && rtmp_read_object_type(buffer, offset + 2) == AMF0_OBJECT_END) {
            return null;
        }
        return read_chars(buffer, offset + 2, length);
    }

    /**
     * Returns skipped plus the bytes the value at offset takes, type marker included, through
     * nested objects and arrays; depth counts the objects around it. Callers pass 0, 0.
     */
    static int rtmp_skip_field(ByteBuffer buffer, int offset, int depth, int skipped) throws RtmpHelperException {
        if (depth > MAX_DEPTH) {
            throw new RtmpHelperException("AMF0 nesting too deep at " + offset);
        }
        int type = rtmp_read_object_type(buffer, offset);
        int size;
        switch (type) {
            case AMF0_NUMBER:
                size = 9;
                break;
            case AMF0_BOOLEAN:
                size = 2;
                break;
            case AMF0_STRING:
                size = 3 + read_u16(buffer, offset + 1);
                break;
            case AMF0_NULL:
            case AMF0_UNDEFINED:
            case AMF0_UNSUPPORTED:
                size = 1;
                break;
            case AMF0_REFERENCE:
                size = 3;
                break;
            case AMF0_DATE:
                size = 11;
                break;
            case AMF0_LONG_STRING:
            case AMF0_XML_DOCUMENT: {
                long length = rtmp_read_array_len(buffer, offset + 1) & 0xffffffffL;
                need(buffer, offset + 5, length);
                size = 5 + (int) length;
                break;
            }
            case AMF0_STRICT_ARRAY: {
                long count = rtmp_read_array_len(buffer, offset + 1) & 0xffffffffL;
                size = 5;
                for (long i = 0; i < count; i++) {
                    size += rtmp_skip_field(buffer, offset + size, depth + 1, 0);
                }
                break;
            }
            case AMF0_OBJECT:
            case AMF0_ECMA_ARRAY:
            case AMF0_TYPED_OBJECT: {
                // The ECMA array's count is only a hint: its fields run to the object end too.
                size = type == AMF0_OBJECT ? 1 : type == AMF0_ECMA_ARRAY ? 5 : 3 + read_u16(buffer, offset + 1);
                while (true) {
                    String name = rtmp_get_field_name(buffer, offset + size);
                    if (name == null) {
                        size += 3;
                        break;
                    }
                    size += 2 + name.length();
                    size += rtmp_skip_field(buffer, offset + size, depth + 1, 0);
                }
                break;
            }
            default:
                throw new RtmpHelperException("AMF0 type " + type + " can't be skipped at " + offset);
        }
        need(buffer, offset, size);
        return skipped + size;
    }
}
