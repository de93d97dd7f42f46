/*
 * Extracts the displayed picture width and height from an H.264 sequence parameter set NAL unit.
 * getSpsInfo checks the NAL header and strips emulation prevention bytes into a copy only when
 * h264_nal_equal_rbsp finds some. It then hands a BitStreamReader positioned at the payload to
 * seq_parameter_set_rbsp, which reads the syntax in order and skips every field that does not bear
 * on size. A read past the data ends in a null result.
 */
package com.dorsara.libsldp;

import java.nio.ByteBuffer;

/* H264 Specification, see 7.3.2.1.1 */
class H264SpsInfo {
    int width = 0;
    int height = 0;

    /**
     * Maps codeNum to a signed value: 0, 1, 2, 3, 4 give 0, 1, -1, 2, -2.
     */
    private static int read_se(BitStreamReader reader) throws BitStreamReader.BitStreamReaderException {
        int k = reader.read_ue();
        return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
    }

    // see 7.3.2.1.1.1 Scaling list syntax
    private static void scaling_list(BitStreamReader reader, int size) throws BitStreamReader.BitStreamReaderException {
        // The lists are parsed only to move the reader past them and their values are discarded;
        // once nextScale reaches 0, no more deltas are read for the remaining entries.
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                int delta_scale = read_se(reader);
                nextScale = (lastScale + delta_scale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    private static H264SpsInfo seq_parameter_set_rbsp(BitStreamReader reader) throws BitStreamReader.BitStreamReaderException {
        int profile_idc = reader.read_u8();
        reader.skip(8); // constraint_set0..5_flag, reserved_zero_2bits
        reader.skip(8); // level_idc
        reader.read_ue(); // seq_parameter_set_id

        int chroma_format_idc = 1;
        int separate_colour_plane_flag = 0;
        // Only these profiles carry the chroma format, bit depth and scaling matrix fields; other
        // profiles keep chroma_format_idc 1 (4:2:0) and no separate colour planes.
        switch (profile_idc) {
            case 100: case 110: case 122: case 244: case 44:
            case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
                chroma_format_idc = reader.read_ue();
                if (chroma_format_idc == 3) {
                    separate_colour_plane_flag = reader.read_1_bit();
                }
                reader.read_ue(); // bit_depth_luma_minus8
                reader.read_ue(); // bit_depth_chroma_minus8
                reader.skip(1); // qpprime_y_zero_transform_bypass_flag
                if (reader.read_1_bit() != 0) { // seq_scaling_matrix_present_flag
                    int count = (chroma_format_idc != 3) ? 8 : 12;
                    for (int i = 0; i < count; i++) {
                        if (reader.read_1_bit() != 0) { // seq_scaling_list_present_flag[i]
                            // The first six lists are 4x4 with 16 entries, the rest 8x8 with 64.
                            scaling_list(reader, i < 6 ? 16 : 64);
                        }
                    }
                }
                break;
        }

        reader.read_ue(); // log2_max_frame_num_minus4
        int pic_order_cnt_type = reader.read_ue();
        if (pic_order_cnt_type == 0) {
            reader.read_ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (pic_order_cnt_type == 1) {
            reader.skip(1); // delta_pic_order_always_zero_flag
            read_se(reader); // offset_for_non_ref_pic
            read_se(reader); // offset_for_top_to_bottom_field
            int num_ref_frames_in_pic_order_cnt_cycle = reader.read_ue();
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                read_se(reader); // offset_for_ref_frame[i]
            }
        }
        reader.read_ue(); // max_num_ref_frames
        reader.skip(1); // gaps_in_frame_num_value_allowed_flag

        // Dimensions are in 16x16 macroblocks; for example pic_width_in_mbs_minus1 119 gives 120 *
        // 16 = 1920 before cropping.
        int pic_width_in_mbs_minus1 = reader.read_ue();
        int pic_height_in_map_units_minus1 = reader.read_ue();
        int frame_mbs_only_flag = reader.read_1_bit();
        if (frame_mbs_only_flag == 0) {
            reader.skip(1); // mb_adaptive_frame_field_flag
        }
        reader.skip(1); // direct_8x8_inference_flag

        int crop_left = 0, crop_right = 0, crop_top = 0, crop_bottom = 0;
        if (reader.read_1_bit() != 0) { // frame_cropping_flag
            crop_left = reader.read_ue();
            crop_right = reader.read_ue();
            crop_top = reader.read_ue();
            crop_bottom = reader.read_ue();
        }

        // Crop offsets are in CropUnitX/CropUnitY (7-19..7-22). For example, 4:2:0 progressive
        // 1920x1088 with frame_crop_bottom_offset 4 gives 1088 - 4 * 2 = 1080.
        int cropUnitX, cropUnitY;
        if (separate_colour_plane_flag != 0 || chroma_format_idc == 0) { // ChromaArrayType 0
            cropUnitX = 1;
            cropUnitY = 2 - frame_mbs_only_flag;
        } else {
            int subWidthC = (chroma_format_idc == 3) ? 1 : 2;
            int subHeightC = (chroma_format_idc == 1) ? 2 : 1;
            cropUnitX = subWidthC;
            cropUnitY = subHeightC * (2 - frame_mbs_only_flag);
        }

        H264SpsInfo info = new H264SpsInfo();
        info.width = (pic_width_in_mbs_minus1 + 1) * 16 - cropUnitX * (crop_left + crop_right);
        // Without frame_mbs_only_flag a map unit is a field pair, so the height doubles:
        // pic_height_in_map_units_minus1 33 gives 2 * 34 * 16 = 1088.
        info.height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16
                - cropUnitY * (crop_top + crop_bottom);
        return info;
    }

    /**
     * sps holds an SPS NAL unit, its 1-byte header included. Returns null for another NAL unit
     * type or data too short to parse.
     */
    static H264SpsInfo getSpsInfo(byte[] sps, int size) {
        try {
            BitStreamReader reader = new BitStreamReader(sps, size);
            // The low five bits of the one-byte NAL header are nal_unit_type, and this read leaves
            // the reader at the start of the payload.
            int nal_unit_type = reader.read_u8() & 0x1f;
            if (nal_unit_type != 7) // Table 7-1: 7 is a sequence parameter set
                return null;

            // Without emulation prevention bytes the payload after the header is already the RBSP,
            // so the same reader continues from bit 8.
            if (h264_nal_equal_rbsp(sps, 1, size - 1)) {
                return seq_parameter_set_rbsp(reader);
            }
            // Otherwise the payload without its header byte is copied; the position ends at size -
            // 1, which h264_nal_2_rbsp takes as the length.
            ByteBuffer nal = ByteBuffer.allocate(size - 1);
            nal.put(sps, 1, size - 1);
            h264_nal_2_rbsp(nal);
            // The new reader starts at the first payload bit and covers only the bytes left after
            // stripping.
            return seq_parameter_set_rbsp(new BitStreamReader(nal.array(), nal.position()));
        } catch (BitStreamReader.BitStreamReaderException e) {
        }
        return null;
    }

    /* true when data[offset, offset + len) holds no emulation prevention byte (00 00 03) */
    static boolean h264_nal_equal_rbsp(byte[] data, int offset, int len) {
        // Starting two bytes in lets each byte be compared with the two before it; with len below
        // 3 nothing is checked and true is returned.
        for (int i = offset + 2; i < offset + len; i++) {
            if (data[i] == 3 && data[i - 1] == 0 && data[i - 2] == 0) {
                return false;
            }
        }
        return true;
    }

    /* drops the emulation prevention bytes from [0, position) in place; position becomes the new length */
    static void h264_nal_2_rbsp(ByteBuffer nal) {
        int len = nal.position();
        int out = 0;
        int zeros = 0;
        for (int i = 0; i < len; i++) {
            byte b = nal.get(i);
            // A 03 following two or more zero bytes is dropped and the zero count restarts, so 00
            // 00 03 00 00 03 01 becomes 00 00 00 00 01.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            nal.put(out++, b);
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        nal.position(out);
    }
}
