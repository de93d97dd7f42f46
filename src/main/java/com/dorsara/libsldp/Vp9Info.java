package com.dorsara.libsldp;

class Vp9Info {
    int render_width = 0;
    int render_height = 0;
    int frame_width = 0;
    int frame_height = 0;

    static Vp9Info getVp9Info(byte[] buffer, int len) {
        /*
        Width and height are encoded in the keyframe header, whose layout
        differs slightly between VP9 profiles.
        Only width and height are extracted, not the full metadata.
        If the header cannot be parsed for any reason,
        this function silently returns null.
         */
        try {
            BitStreamReader brs = new BitStreamReader(buffer, len);

            int frame_marker = brs.read_uv(2);
            if (frame_marker != 0b10)
                return null;

            int profile_low_bit = brs.read_1_bit();
            int profile_high_bit = brs.read_1_bit();
            // The low profile bit comes first in the stream, so reading 1 then 0 gives profile 1.
            int profile = (profile_high_bit << 1) | profile_low_bit;
            // Profile 3 has one extra reserved bit here; not skipping it would shift every later
            // field by one bit.
            if (profile == 3) {
                brs.skip(1);
            }

            int show_existing_frame = brs.read_1_bit();
            if (show_existing_frame != 0)
                return null;

            int frame_type = brs.read_1_bit();
            brs.skip(2); //also contains show_frame and error_resilient

            if (frame_type != 0) //Only key frames are parsed
                return null;

            int[] FRAME_SYNC_CODE = {0x49, 0x83, 0x42};
            for (int i = 0; i < FRAME_SYNC_CODE.length; i++) {
                int code = brs.read_u8();
                if (FRAME_SYNC_CODE[i] != code)
                    return null; //wrong signature
            }

            // Profiles 2 and 3 carry a bit-depth bit here.
            if (profile >= 2) {
                brs.skip(1); // bit depth
            }

            int CS_RGB = 7;
            int color_space = brs.read_uv(3);
            if (color_space != CS_RGB) {
                brs.skip(1); // color_range_full
                if (profile == 1 || profile == 3) {
                    brs.skip(3); //subsampling x, y and unused
                }
            } else { //CS_RGB
                if (profile == 1 || profile == 3) {
                    brs.skip(1); //unused
                }
            }

            Vp9Info vp9_info = new Vp9Info();

            // Two 8-bit reads form a 16-bit value, high byte first, since << binds tighter than |.
            // For example, 0x04 then 0xFF gives 1279, so the width is 1280.
            int frame_width_minus_1 = brs.read_u8() << 8 | brs.read_u8();
            // Render size starts equal to the frame size and changes only if the flag below is
            // set.
            vp9_info.frame_width = vp9_info.render_width = frame_width_minus_1 + 1;

            int frame_height_minus_1 = brs.read_u8() << 8 | brs.read_u8();
            vp9_info.frame_height = vp9_info.render_height = frame_height_minus_1 + 1;

            int render_and_frame_size_different = brs.read_1_bit();
            if (render_and_frame_size_different != 0) {
                int render_width_minus_1 = brs.read_u8() << 8 | brs.read_u8();
                vp9_info.render_width = render_width_minus_1 + 1;
                int render_height_minus_1 = brs.read_u8() << 8 | brs.read_u8();
                vp9_info.render_height = render_height_minus_1 + 1;
            }

            return vp9_info;
        } catch (BitStreamReader.BitStreamReaderException ignored) {
            return null;
        }
    }
}
