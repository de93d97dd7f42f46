/*
 * Reads an H.265 sequence parameter set NAL unit to get the displayed picture size. getSpsInfo
 * checks the two-byte NAL header and reads the payload directly when it already equals its RBSP
 * form. Otherwise it copies the payload and strips emulation prevention bytes with the H264SpsInfo
 * helpers. h265_seq_parameter_set_rbsp skips profile, tier and level, reads the chroma format,
 * luma size and conformance window, and subtracts the cropped edges. Any read past the data gives
 * null.
 */
package com.dorsara.libsldp;

import java.nio.ByteBuffer;

/* H265 Specification, see 7.3.2 */
class H265SpsInfo {
    /**
     * Luma samples left after conformance window cropping; 0 until parsed.
     */
    int width = 0;
    int height = 0;

    // see 7.3.3 Profile, tier and level syntax
    private static boolean profile_tier_level(BitStreamReader reader, int sps_max_sub_layers_minus1) throws BitStreamReader.BitStreamReaderException {
        int MAX_SUB_LAYERS = 8;
        int[] sub_layer_profile_present_flag = new int[MAX_SUB_LAYERS];
        int[] sub_layer_level_present_flag = new int[MAX_SUB_LAYERS];

        // The general part is 2+1+5 profile bits, 32 compatibility flags, 4+43+1 constraint bits
        // and an 8-bit level, 96 in all.
        reader.skip(96); // general profile, tier and flags (88 bits), general_level_idc u(8)

        if (0 == sps_max_sub_layers_minus1) {
            return true;
        }

        for (int i = 0; i < sps_max_sub_layers_minus1; i++) {
            sub_layer_profile_present_flag[i] = reader.read_1_bit();
            sub_layer_level_present_flag[i] = reader.read_1_bit();
        }

        if (sps_max_sub_layers_minus1 > 0) {
            // Pads the flag pairs out to eight sub-layers: with sps_max_sub_layers_minus1 of 2, 6
            // pairs give 12 reserved bits.
            reader.skip((8 - sps_max_sub_layers_minus1) * 2);
        }

        for (int i = 0; i < sps_max_sub_layers_minus1; i++) {
            if (sub_layer_profile_present_flag[i] != 0) {
                reader.skip(88);
            }
            if (sub_layer_level_present_flag[i] != 0) {
                reader.skip(8); // u(8)
            }
        }

        return true;
    }

    // see 7.3.2.2 Sequence parameter set RBSP syntax
    private static H265SpsInfo h265_seq_parameter_set_rbsp(BitStreamReader reader) throws BitStreamReader.BitStreamReaderException {
        //sps_video_parameter_set_id 1 u(4)
        //sps_max_sub_layers_minus1 1 u(3)
        //sps_temporal_id_nesting_flag 1 u(1)
        int b = reader.read_u8();
        // The flag takes bit 0, so shifting by one and masking three bits gives the sub-layer
        // count minus one: 0x03 gives 1.
        int sps_max_sub_layers_minus1 = (b >> 1) & 0x07;

        // see 7.3.3 Profile, tier and level syntax
        if (!profile_tier_level(reader, sps_max_sub_layers_minus1)) {
            return null;
        }

        reader.read_ue(); // sps_seq_parameter_set_id
        int chroma_format_idc = reader.read_ue();

        //separate_colour_plane_flag 1 u(1)
        if (3 == chroma_format_idc) {
            reader.skip(1); // separate_colour_plane_flag
        }

        // 4:2:0 (1) scales offsets by 2 both ways, 4:2:2 (2) only across, and monochrome (0) or
        // 4:4:4 (3) not at all.
        int SubWidthC = 1, SubHeightC = 1;
        if (chroma_format_idc == 1 || chroma_format_idc == 2) {
            SubWidthC = 2;
        }
        if (chroma_format_idc == 1) {
            SubHeightC = 2;
        }

        int pic_width_in_luma_samples = reader.read_ue();
        int pic_height_in_luma_samples = reader.read_ue();

        int conformance_window_flag = reader.read_1_bit();
        int conf_win_left_offset = 0;
        int conf_win_right_offset = 0;
        int conf_win_top_offset = 0;
        int conf_win_bottom_offset = 0;

        if (conformance_window_flag != 0) {
            conf_win_left_offset = reader.read_ue();
            conf_win_right_offset = reader.read_ue();
            conf_win_top_offset = reader.read_ue();
            conf_win_bottom_offset = reader.read_ue();
        }

        H265SpsInfo info = new H265SpsInfo();
        // Offsets count chroma units: 1088 coded rows with a bottom offset of 4 in 4:2:0 give 1088
        // - 4*2 = 1080.
        info.width = pic_width_in_luma_samples - (conf_win_left_offset + conf_win_right_offset) * SubWidthC;
        info.height = pic_height_in_luma_samples - (conf_win_top_offset + conf_win_bottom_offset) * SubHeightC;

        return info;
    }

    static H265SpsInfo getSpsInfo(byte[] sps, int sps_size) {
        try {
            BitStreamReader reader = new BitStreamReader(sps, sps_size);
            int first_header_byte = reader.read_u8(); // 8
            int second_header_byte = reader.read_u8(); // 8
            // The low three bits hold nuh_temporal_id_plus1, which the spec never allows to be 0.
            if ((second_header_byte & 0x7) == 0)
                return null;
            // The type sits in bits 1 to 6 of the first byte, below the forbidden zero bit.
            int nal_unit_type = (first_header_byte & 0x7f) >> 1; // 6
            if (nal_unit_type != 33) // Table 7-1, NAL unit type codes: 33 is SPS_NUT
                return null;

            // When the payload after the two header bytes has no emulation prevention bytes, the
            // first reader, already past the header, is reused.
            if (H264SpsInfo.h264_nal_equal_rbsp(sps, 2, sps_size - 2)) {
                return h265_seq_parameter_set_rbsp(reader);
            } else {
                // skip emulation prevention byte 3
                ByteBuffer nal = ByteBuffer.allocate(sps_size - 2);
                nal.put(sps, 2, sps_size - 2);

                H264SpsInfo.h264_nal_2_rbsp(nal);
                // Reads only as many bytes as the buffer's position after conversion, not its full
                // capacity.
                BitStreamReader reader_rbsp = new BitStreamReader(nal.array(), nal.position());
                return h265_seq_parameter_set_rbsp(reader_rbsp);
            }
        } catch (BitStreamReader.BitStreamReaderException e) {
        }
        // Short or truncated data throws BitStreamReaderException, which also ends here as null.
        return null;
    }
}
