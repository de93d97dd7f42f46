/*
 * Parses frame width, height and scale fields from the start of a VP8 frame. It returns null when
 * the data is too short, when bit 0 of the first byte is set, or when bytes 3 to 5 differ from the
 * expected values.
 */
package com.dorsara.libsldp;

class Vp8Info {
    int width;
    int height;
    int hscale;
    int vscale;

    Vp8Info() {
        width = 0;
        height = 0;
        hscale = 0;
        vscale = 0;
    }

    static Vp8Info getVp8Info(byte[] buffer, int len) {
        if (len < 3) {
            return null;
        }
        int frame_type = BitStreamReader.toUnsigned(buffer[0]) & 1;
        if (frame_type != 0) {
            return null;
        }
        if (len < 10) {
            return null;
        }
        if (BitStreamReader.toUnsigned(buffer[3]) != 0x9d ||
                BitStreamReader.toUnsigned(buffer[4]) != 0x01 ||
                BitStreamReader.toUnsigned(buffer[5]) != 0x2a) {

            return null;
        }
        Vp8Info vp8_info = new Vp8Info();
        // Little-endian 16-bit value: the low 14 bits are the size and the top 2 bits the scale;
        // for example, bytes 0x80 and 0x07 give 1920 with scale 0.
        int tmp = BitStreamReader.toUnsigned(buffer[6]) | BitStreamReader.toUnsigned(buffer[7]) << 8;
        vp8_info.hscale = tmp >> 14;
        vp8_info.width = tmp & 0x3FFF;
        tmp = BitStreamReader.toUnsigned(buffer[8]) | BitStreamReader.toUnsigned(buffer[9]) << 8;
        vp8_info.vscale = tmp >> 14;
        vp8_info.height = tmp & 0x3FFF;
        return vp8_info;
    }
}
