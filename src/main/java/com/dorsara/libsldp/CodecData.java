/*
 * Extracts decoder setup data from a stream's sequence header and hands it to Android's
 * MediaFormat. parseSeqHeader picks a per-codec parser by mime type. Each parser checks lengths as
 * it walks the bytes and returns null on short or unsupported input; otherwise it returns a new
 * CodecData with the mime type, picture size or audio parameters, and the raw config blobs.
 * fillMediaFormat later turns those blobs into csd-0/csd-1 buffers, and getMaxInputSize sizes
 * decoder input buffers from width and height. Instances are built only by the static parsers,
 * which write the private fields directly.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class CodecData {
    private static final String TAG = "CodecData";

    /**
     * Defaults to AAC; each parser sets its own type on the object it returns.
     */
    private String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
    private int width;
    private int height;
    /**
     * Raw AAC AudioSpecificConfig; the parser stores the caller's array itself, not a copy.
     */
    private byte[] csd;
    private int sampleRate;
    private int channelCount;

    /* for AVC and HEVC */
    private byte[] sps;
    /**
     * For AVC, sps and pps each hold one bare NAL unit, the last one listed in the header; for
     * HEVC they hold every unit of that type, each already preceded by NAL_SEPARATOR.
     */
    private byte[] pps;

    /* for HEVC */
    private byte[] vps;

    byte[] getCsd() {
        return csd;
    }

    byte[] getVps() {
        return vps;
    }

    byte[] getSps() {
        return sps;
    }

    byte[] getPps() {
        return pps;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getMimeType() {
        return mime;
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getChannelCount() {
        return channelCount;
    }

    /**
     * Writes the codec-specific data for the stored mime type; MPEG audio, VP8 and VP9 set
     * nothing. It must follow a successful parse of the same type, because the arrays it reads are
     * filled only there; for HEVC vps, sps and pps must all be non-null.
     */
    void fillMediaFormat(MediaFormat format) {
        switch (getMimeType()) {
            case MediaFormat.MIMETYPE_AUDIO_AAC:
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
                break;
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                // The AVC parser stores SPS and PPS without start codes, so one is prepended here;
                // the SPS goes into csd-0 and the PPS into csd-1.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(concatenateByteArrays(NAL_SEPARATOR, sps)));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(concatenateByteArrays(NAL_SEPARATOR, pps)));
                break;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                // HEVC puts VPS, SPS and PPS into a single csd-0 buffer; they already carry start
                // codes, so they are simply appended in that order.
                final ByteBuffer hevc_csd_0 = ByteBuffer.allocate(vps.length + sps.length + pps.length);
                hevc_csd_0.put(vps);
                hevc_csd_0.put(sps);
                hevc_csd_0.put(pps);
                // flip sets the limit to the bytes written and rewinds the position to 0; without
                // it the buffer would look empty to whoever reads it.
                hevc_csd_0.flip();
                format.setByteBuffer("csd-0", hevc_csd_0);
                break;
        }
    }

    /**
     * Returns null when the mime type has no case here or the matching parser rejects the header;
     * header must be non-null.
     */
    static CodecData parseSeqHeader(String mimeType, byte[] header) {
        CodecData data = null;
        switch (mimeType) {
            case MediaFormat.MIMETYPE_AUDIO_AAC:
                data = parseAacSeqHeader(header);
                break;
            case MediaFormat.MIMETYPE_AUDIO_MPEG:
                data = parseMpegSeqHeader(header);
                break;
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                data = parseAvcSeqHeader(header);
                break;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                data = parseHevcSeqHeader(header);
                break;
            case MediaFormat.MIMETYPE_VIDEO_VP8:
                // VP8 and VP9 yield only dimensions, no codec-specific data; a null info object
                // leaves the result null.
                Vp8Info vp8_info = Vp8Info.getVp8Info(header, header.length);
                if (vp8_info != null) {
                    data = new CodecData();
                    data.mime = MediaFormat.MIMETYPE_VIDEO_VP8;
                    data.width = vp8_info.width;
                    data.height = vp8_info.height;
                }
                break;
            case MediaFormat.MIMETYPE_VIDEO_VP9:
                Vp9Info vp9_info = Vp9Info.getVp9Info(header, header.length);
                if (vp9_info != null) {
                    data = new CodecData();
                    data.mime = MediaFormat.MIMETYPE_VIDEO_VP9;
                    data.width = vp9_info.frame_width;
                    data.height = vp9_info.frame_height;
                }
                break;

        }
        return  data;
    }

    // AudioSpecificConfig from ISO/IEC 14496-3
    private static CodecData parseAacSeqHeader(byte[] buffer) {
        Log.d(TAG, String.format("parseAacSeqHeader %d", buffer.length));
        if (buffer.length < 2) {
            Log.e(TAG, "aac sequence header too short");
            return null;
        }

        CodecData data = new CodecData();
        data.mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        data.csd = buffer;

        // The top five bits of byte 0 are the object type; for header 0x12 0x10, (0x12 & 0xf8) >>
        // 3 = 2.
        final int objectType = (BitStreamReader.toUnsigned(buffer[0]) & 0xf8) >> 3;
        // Only types 1 to 6 are in the map; any other value looks up null and aborts the parse.
        final Integer aacObjectType = AAC_OBJECT_TYPE_MAP.get(objectType);
        if (aacObjectType == null) {
            Log.e(TAG, "Unsupported aac object type: " + objectType);
            return null;
        }
        Log.d(TAG, "aac object type: " + objectType);

        // The four-bit frequency index spans both bytes: the low three bits of byte 0 and the top
        // bit of byte 1. For 0x12 0x10 it is (2 << 1) | 0 = 4, which maps to 44100.
        final int frequencyIndex = (BitStreamReader.toUnsigned(buffer[0]) & 0x07) << 1 | (BitStreamReader.toUnsigned(buffer[1]) & 0x80) >> 7;
        // Indices 13 to 15 are not in the table, so they are rejected here.
        final Integer sampleRate = AAC_FREQUENCIES_MAP.get(frequencyIndex);
        if (sampleRate == null) {
            Log.e(TAG, "Unsupported aac frequency");
            return null;
        }
        data.sampleRate = sampleRate;
        Log.d(TAG, "aac frequency: " + sampleRate);

        // Channel configuration is bits 6..3 of byte 1; 0x10 gives 2. Zero and anything above 8
        // are rejected.
        final int channelConfiguration = (BitStreamReader.toUnsigned(buffer[1]) & 0x78) >> 3;
        if (channelConfiguration < 1 || channelConfiguration > 8) {
            Log.e(TAG, "Unsupported channel configuration");
            return null;
        }
        // Configuration 7 is 7.1, eight channels.
        data.channelCount = channelConfiguration == 7 ? 8 : channelConfiguration;
        Log.d(TAG, "channels: " + channelConfiguration);

        int frames_per_packet = (BitStreamReader.toUnsigned(buffer[1]) & 0x04) != 0 ? 960 : 1024;
        Log.v(TAG, "Frames per packet: " + frames_per_packet);

        return data;
    }

    // MPEG audio frame header: sync word, version, layer, sample rate index, channel mode
    private static CodecData parseMpegSeqHeader(byte[] buffer) {
        Log.d(TAG, String.format("parseMpegSeqHeader %d", buffer.length));
        // Four bytes are needed because the channel mode sits in byte 3.
        if (buffer.length < 4)
            return null;
        // Requires the 11-bit frame sync: all of byte 0 and the top three bits of byte 1.
        if ((BitStreamReader.toUnsigned(buffer[0]) & 0xff) != 0xff ||
                (BitStreamReader.toUnsigned(buffer[1]) & 0xe0) != 0xe0)
            return null;
        // Worked header 0xFF 0xFB 0x90 0x64: version is (0xFB & 0x18) >> 3 = 3, layer field 1
        // becomes abs(1 - 4) = 3, sample rate index is 0 and channel mode is 1.
        final int version = (BitStreamReader.toUnsigned(buffer[1]) & 0x18) >> 3;
        final int layer = Math.abs(((BitStreamReader.toUnsigned(buffer[1]) & 0x06) >> 1) - 4);
        final int srIdx = (BitStreamReader.toUnsigned(buffer[2]) & 0x0c) >> 2;
        final int chanMode = (BitStreamReader.toUnsigned(buffer[3]) & 0xc0) >> 6;
        // Version 1 and sample rate index 3 have no usable rate, and layer field 0 turns into 4.
        // All three are rejected before MPEG_SAMPLE_RATES is indexed.
        if (version == 1 || layer>=4 || srIdx>=3)
            return null;

        CodecData data = new CodecData();
        data.mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
        // For the example above, MPEG_SAMPLE_RATES[3][0] = 44100.
        data.sampleRate = MPEG_SAMPLE_RATES[version][srIdx];
        // Mode 3 is single channel and modes 0 to 2 count as two channels, so the example gives 2.
        data.channelCount = chanMode==3 ? 1 : 2;

        Log.d(TAG, "mpeg frequency: " + data.sampleRate);
        Log.d(TAG, "mpeg channel mode: " + chanMode);

        return data;
    }

    /* Example:
     * CodecData = 0x01 0xfe 0x14 0x45 0x71 0xf9
     * CodecData length = 6
     * CodecData[0 ]: 0x1
     * CodecData[1 ]: 0xfe
     * CodecData[2 ]: 0x14
     * CodecData[3 ]: 0x45
     * CodecData[4 ]: 0x71 & 0x3 == 0x1 - NAL length minus 1
     * CodecData[5 ]: 0xf9 & 0x1f == 0x1 - number of sps
     * CodecData[6 ]: 0x27, 0x42....
     * CodecData[11]: 0x01
     * CodecData[12]: 0x4 = pps length
     * CodecData[13]: 0x28 ...
     **/

    private static CodecData parseAvcSeqHeader(byte[] buffer) {
        Log.d(TAG, String.format("parseAvcSeqHeader %d", buffer.length));

        byte[] sps = null;
        byte[] pps = null;
        H264SpsInfo sps_info = null;

        // pos is the read offset and len the bytes left after it. Each read checks len first, so a
        // truncated header returns null instead of reading past the end.
        int pos = 0;
        int len = buffer.length;
        if (len < 6) {
            Log.e(TAG, "failed to read sps num");
            return null;
        }
        // As in the example above, the low five bits of byte 5 give the SPS count, and the first
        // SPS entry starts at offset 6.
        final int sps_num = (BitStreamReader.toUnsigned(buffer[5]) & 0x1f);
        Log.d(TAG, "sps_num: " + sps_num);
        pos += 6; len -= 6;

        for (int i = 0; i < sps_num; ++i) {
            if (len < 2) {
                Log.e(TAG, "failed to read sps length");
                return null;
            }

            // Each entry starts with a two-byte big-endian length.
            final int sps_len = (BitStreamReader.toUnsigned(buffer[pos]) << 8) | BitStreamReader.toUnsigned(buffer[pos+1]);
            Log.d(TAG, "sps_len: " + sps_len);
            pos += 2; len -= 2;
            if (len < sps_len) {
                Log.e(TAG, "failed to read sps");
                return null;
            }

            // Each pass overwrites sps and sps_info, so only the last SPS is kept and sets the
            // picture size. With zero SPS entries sps_info stays null and the parse fails below.
            sps = new byte[sps_len];
            System.arraycopy(buffer, pos, sps, 0, sps_len);
            pos += sps_len; len -= sps_len;

            sps_info = H264SpsInfo.getSpsInfo(sps, sps.length);
        }

        if (len < 1) {
            Log.e(TAG, "failed to read pps num");
            return null;
        }

        // The PPS count is the single byte that follows the last SPS.
        final int pps_num = buffer[pos];
        Log.d(TAG, "pps_num: " + pps_num);
        pos++; len--;

        for (int i = 0; i < pps_num; ++i) {
            if (len < 2) {
                Log.e(TAG, "failed to read pps length");
                return null;
            }

            final int pps_len = (BitStreamReader.toUnsigned(buffer[pos]) << 8) | BitStreamReader.toUnsigned(buffer[pos+1]);
            Log.d(TAG, "pps_len: " + pps_len);
            pos += 2; len -= 2;
            if (len < pps_len) {
                Log.e(TAG, "failed to read pps");
                return null;
            }

            // As with SPS, only the last PPS is kept; with zero entries pps stays null.
            pps = new byte[pps_len];
            System.arraycopy(buffer, pos, pps, 0, pps_len);
            pos += pps_len; len -= pps_len;

            Log.d(TAG, "end:" + pos + " len: " + len + " total: " + buffer.length);
        }

        // Dimensions come only from the SPS, so without a decodable one the header is rejected
        // even if PPS data was read.
        if (sps_info == null)
            return null;

        Log.d(TAG, "from sps: " + sps_info.width + "x" + sps_info.height);

        CodecData data = new CodecData();
        data.mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        data.sps = sps;
        data.pps = pps;
        data.width = sps_info.width;
        data.height = sps_info.height;

        return data;
    }

    /**
     * Walks an HEVC configuration record: fixed fields up to offset 22, then numOfArrays arrays,
     * each a type byte, a two-byte NAL count and that many length-prefixed NAL units.
     */
    private static CodecData parseHevcSeqHeader(byte[] buffer) {
        Log.d(TAG, String.format("parseHevcSeqHeader %d", buffer.length));

        byte[] vps = null;
        byte[] sps = null;
        byte[] pps = null;
        H265SpsInfo sps_info = null;

        // numOfArrays is at offset 22
        if (buffer.length < 23)
            return null;
        // Only configurationVersion 1 is accepted.
        if (1 != buffer[0]) {
            Log.e(TAG, "unsupported hevc configurationVersion=" + buffer[0]);
            return null;
        }

        int pos = 22;
        final int numOfArrays = buffer[pos++];
        int len = buffer.length - pos;

        for (int i = 0; i < numOfArrays; i++) {

            // The array header is three bytes, one type byte plus the two-byte NAL count, so len
            // drops by 3 while pos advances by 1 and then by 2.
            if (len < 3) {
                Log.e(TAG, "failed to read NAL unit array header, i=" + i);
                return null;
            }
            // Only the low six bits are the NAL unit type; the top two are the completeness and
            // reserved bits listed below.
            final int NAL_unit_type = buffer[pos++] & 0x3f;

            final int numNalus = (BitStreamReader.toUnsigned(buffer[pos]) << 8) | BitStreamReader.toUnsigned(buffer[pos+1]);
            pos += 2; len -= 3;

            for (int j = 0; j < numNalus; j++) {

                if (len < 2) {
                    Log.e(TAG, "failed to read NAL unit length, NAL_unit_type=" + NAL_unit_type);
                    return null;
                }

                final int nalUnitLength = (BitStreamReader.toUnsigned(buffer[pos]) << 8) | BitStreamReader.toUnsigned(buffer[pos+1]);
                pos += 2; len -= 2;

                if (len < nalUnitLength) {
                    Log.e(TAG, "failed to read NAL unit, NAL_unit_type=" + NAL_unit_type);
                    return null;
                }

                //u(1) - array_completeness
                //u(1) - reserved 0
                //u(6) - NAL_unit_type
                switch (NAL_unit_type) {
                    case 32:// VPS_NUT
                        vps = add_annexb_nalu(vps, buffer, pos, nalUnitLength);
                        break;
                    case 33:// SPS_NUT
                        // Only the first SPS is decoded for dimensions, from a bare copy without a
                        // start code. Later SPS units are still appended to sps.
                        if (null == sps) {
                            final byte[] tmp = new byte[nalUnitLength];
                            System.arraycopy(buffer, pos, tmp, 0, nalUnitLength);
                            sps_info = H265SpsInfo.getSpsInfo(tmp, nalUnitLength);
                        }
                        sps = add_annexb_nalu(sps, buffer, pos, nalUnitLength);
                        break;
                    case 34:// PPS_NUT
                        pps = add_annexb_nalu(pps, buffer, pos, nalUnitLength);
                        break;
                    // AUD, SEI and every other unlisted type are skipped; pos still moves past
                    // them below.
                    case 35:// AUD_NUT
                    case 39:// PREFIX_SEI_NUT
                    case 40:// SUFFIX_SEI_NUT
                }

                pos += nalUnitLength; len -= nalUnitLength;
            }
        }

        // A record with no SPS array leaves sps_info null, and the record is rejected.
        if (sps_info == null)
            return null;

        CodecData data = new CodecData();
        data.mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
        data.vps = vps;
        data.sps = sps;
        data.pps = pps;

        data.width = sps_info.width;
        data.height = sps_info.height;

        return data;
    }

    /**
     * Object types 1 to 6 map to themselves; the parser only checks that a key is present.
     */
    private static final Map<Integer, Integer> AAC_OBJECT_TYPE_MAP = createAacObjectTypeMap();
    private static Map<Integer, Integer> createAacObjectTypeMap() {
        Map<Integer, Integer> result = new HashMap<>();
        result.put(1, 1);
        result.put(2, 2);
        result.put(3, 3);
        result.put(4, 4);
        result.put(5, 5);
        result.put(6, 6);
        return Collections.unmodifiableMap(result);
    }


    /**
     * Maps the sampling frequency index to a rate in Hz. Indices 13 to 15 are absent, so looking
     * them up yields null.
     */
    static final Map<Integer, Integer> AAC_FREQUENCIES_MAP = createAacFrequenciesMap();
    private static Map<Integer, Integer> createAacFrequenciesMap() {
        Map<Integer, Integer> result = new HashMap<>();
        result.put(0, 96000);
        result.put(1, 88200);
        result.put(2, 64000);
        result.put(3, 48000);
        result.put(4, 44100);
        result.put(5, 32000);
        result.put(6, 24000);
        result.put(7, 22050);
        result.put(8, 16000);
        result.put(9, 12000);
        result.put(10, 11025);
        result.put(11, 8000);
        result.put(12, 7350);
        return Collections.unmodifiableMap(result);
    }

    // Indexed by [version][sample rate index]
    static final int[][] MPEG_SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

    static final int[][] MPEG_SAMPLE_SIZES = {{0, 384, 1152, 576}, {0, 0, 0, 0}, {0, 384, 1152, 576, 0}, {0, 384, 1152, 1152, 0}};

    static final int[][] MPEG_BIT_RATES = {{0, 0, 0, 0, 0}, {32, 32, 32, 32, 8}, {64, 48, 40, 48, 16}, {96, 56, 48, 56, 24}, {128, 64, 56, 64, 32}, {160, 80, 64, 80, 40}, {192, 96, 80, 96, 48}, {224, 112, 96, 112, 56}, {256, 128, 112, 128, 64}, {288, 160, 128, 144, 80}, {320, 192, 160, 160, 96}, {352, 224, 192, 176, 112}, {384, 256, 224, 192, 128}, {416, 320, 256, 224, 144}, {448, 384, 320, 256, 160}, {-1, -1, -1, -1, -1}};
    /**
     * Four-byte Annex B start code placed before each NAL unit in codec-specific data.
     */
    static final byte[] NAL_SEPARATOR = new byte[]{0x00, 0x00, 0x00, 0x01};

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Appends src[pos, pos + nalUnitLength) with a start code in front and returns the grown
     * array, or a fresh one when dst is null. For example, a 10-byte NAL gives 14 bytes, and a
     * second one brings the total to 28.
     */
    private static byte[] add_annexb_nalu(byte[] dst, byte[] src, int pos, int nalUnitLength) {
        if (dst == null) {
            dst = new byte[NAL_SEPARATOR.length + nalUnitLength];
            System.arraycopy(NAL_SEPARATOR, 0, dst, 0, NAL_SEPARATOR.length);
            System.arraycopy(src, pos, dst, NAL_SEPARATOR.length, nalUnitLength);
        } else {
            final byte[] tmp = new byte[NAL_SEPARATOR.length + nalUnitLength];
            System.arraycopy(NAL_SEPARATOR, 0, tmp, 0, NAL_SEPARATOR.length);
            System.arraycopy(src, pos, tmp, NAL_SEPARATOR.length, nalUnitLength);
            dst = concatenateByteArrays(dst, tmp);
        }
        return dst;
    }

    /**
     * Upper bound for one compressed frame: the pixel count times 1.5 for 4:2:0 chroma, divided by
     * a per-codec minimum compression ratio. It throws for any mime type not listed, audio
     * included.
     */
    static int getMaxInputSize(String sampleMimeType, int width, int height) {
        int maxPixels;
        int minCompressionRatio;
        switch (sampleMimeType) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                // Round up width/height to an integer number of macroblocks.
                maxPixels = ceilDivide(width, 16) * ceilDivide(height, 16) * 16 * 16;
                minCompressionRatio = 2;
                break;
            case MediaFormat.MIMETYPE_VIDEO_VP8:
                // VPX does not provide a ratio, so provide a safe estimate.
                maxPixels = width * height;
                minCompressionRatio = 2;
                break;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
            case MediaFormat.MIMETYPE_VIDEO_VP9:
                maxPixels = width * height;
                minCompressionRatio = 4;
                break;
            default:
                throw new RuntimeException();
        }
        // Estimate the maximum input size assuming three channel 4:2:0 subsampled input frames.
        return (maxPixels * 3) / (2 * minCompressionRatio);
    }

    /**
     * Integer ceiling for positive operands; ceilDivide(1080, 16) = 1095 / 16 = 68.
     */
    private static int ceilDivide(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }
}
