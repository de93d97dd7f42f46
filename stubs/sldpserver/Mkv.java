/*
 * Loads the whole Matroska/WebM file into memory and walks its EBML elements recursively with one
 * shared cursor p. It fills each Track from its TrackEntry children and appends Frames from
 * SimpleBlock and BlockGroup elements. The constructor then drops tracks with no mapped MIME type
 * or no frames, and stretches durationMs to cover the last frame.
 */
package sldpserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tracks and frames of a Matroska/WebM file as Debian's ffmpeg writes it: sizes known, one frame per
 * SimpleBlock or BlockGroup > Block, no lacing. Timestamps are turned into milliseconds.
 */
final class Mkv {
    static final class Frame {
        final long ts;
        final boolean key;
        final byte[] data;

        Frame(long ts, boolean key, byte[] data) {
            this.ts = ts;
            this.key = key;
            this.data = data;
        }
    }

    static final class Track {
        int number, type, width, height, channels;
        double rate;
        String codecId, mime, name;
        byte[] config;
        int id;
        final List<Frame> frames = new ArrayList<>();

        boolean isVideo() {
            return type == 1;
        }
    }

    private static final int SEGMENT = 0x18538067, INFO = 0x1549A966, TIMESTAMP_SCALE = 0x2AD7B1, DURATION = 0x4489,
            TRACKS = 0x1654AE6B, TRACK_ENTRY = 0xAE, TRACK_NUMBER = 0xD7, TRACK_TYPE = 0x83, CODEC_ID = 0x86,
            CODEC_PRIVATE = 0x63A2, VIDEO = 0xE0, PIXEL_WIDTH = 0xB0, PIXEL_HEIGHT = 0xBA, AUDIO = 0xE1,
            SAMPLING_FREQUENCY = 0xB5, CHANNELS = 0x9F, CLUSTER = 0x1F43B675, TIMESTAMP = 0xE7, SIMPLE_BLOCK = 0xA3,
            BLOCK_GROUP = 0xA0, BLOCK = 0xA1, REFERENCE_BLOCK = 0xFB;

    final List<Track> tracks = new ArrayList<>();
    long durationMs;

    private final byte[] b;
    private int p;
    private long scale = 1000000;
    private double duration;
    private long clusterTs;
    private Track track;
    private int blockStart, blockEnd;
    private boolean referenced;

    Mkv(String path) throws IOException {
        b = Files.readAllBytes(Paths.get(path));
        parse(0, b.length);
        durationMs = (long) Math.ceil(duration * scale / 1e6);
        List<Track> known = new ArrayList<>();
        for (Track t : tracks) {
            t.mime = mime(t.codecId);
            if (t.mime == null || t.frames.isEmpty()) {
                System.out.println(path + ": track " + t.number + " (" + t.codecId + ") left out");
            } else {
                known.add(t);
                // The last frame lasts as long as the one before it.
                int n = t.frames.size();
                long last = t.frames.get(n - 1).ts;
                durationMs = Math.max(durationMs, n > 1 ? 2 * last - t.frames.get(n - 2).ts : last + 1);
            }
        }
        tracks.retainAll(known);
    }

    private static String mime(String codecId) {
        if (codecId == null) return null;
        if (codecId.equals("V_MPEG4/ISO/AVC")) return "video/avc";
        if (codecId.equals("V_MPEGH/ISO/HEVC")) return "video/hevc";
        if (codecId.equals("V_VP8")) return "video/x-vnd.on2.vp8";
        if (codecId.equals("V_VP9")) return "video/x-vnd.on2.vp9";
        if (codecId.startsWith("A_AAC")) return "audio/mp4a-latm";
        if (codecId.equals("A_MPEG/L3")) return "audio/mpeg";
        // Codec IDs outside this list, such as A_OPUS or A_VORBIS, give null, so their tracks are
        // dropped in the constructor.
        return null;
    }

    /** An EBML variable-size integer; the length marker is kept for IDs and dropped for sizes (-1: unknown). */
    private long vint(boolean id) {
        int first = b[p++] & 0xFF;
        int len = Integer.numberOfLeadingZeros(first) - 23;
        long v = id ? first : first & (0xFF >> len);
        boolean allOnes = v == (0xFF >> len);
        for (int i = 1; i < len; i++) {
            int x = b[p++] & 0xFF;
            allOnes &= x == 0xFF;
            v = (v << 8) | x;
        }
        return !id && allOnes ? -1 : v;
    }

    private long uint(int start, int end) {
        long v = 0;
        for (int i = start; i < end; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    private double flt(int start, int end) {
        long v = uint(start, end);
        return end - start == 4 ? Float.intBitsToFloat((int) v) : Double.longBitsToDouble(v);
    }

    private void parse(int start, int end) throws IOException {
        p = start;
        while (p < end) {
            int id = (int) vint(true);
            long size = vint(false);
            int s = p;
            int e = size < 0 ? end : (int) Math.min(end, s + size);
            switch (id) {
                case SEGMENT: case INFO: case TRACKS: case VIDEO: case AUDIO: case CLUSTER:
                    parse(s, e);
                    break;
                case TRACK_ENTRY:
                    track = new Track();
                    parse(s, e);
                    tracks.add(track);
                    break;
                case BLOCK_GROUP:
                    referenced = false;
                    blockStart = -1;
                    parse(s, e);
                    if (blockStart >= 0) block(blockStart, blockEnd, !referenced);
                    break;
                case TIMESTAMP_SCALE: scale = uint(s, e); break;
                case DURATION: duration = flt(s, e); break;
                case TRACK_NUMBER: track.number = (int) uint(s, e); break;
                case TRACK_TYPE: track.type = (int) uint(s, e); break;
                case CODEC_ID: track.codecId = new String(b, s, e - s, "US-ASCII").trim(); break;
                case CODEC_PRIVATE: track.config = java.util.Arrays.copyOfRange(b, s, e); break;
                case PIXEL_WIDTH: track.width = (int) uint(s, e); break;
                case PIXEL_HEIGHT: track.height = (int) uint(s, e); break;
                case SAMPLING_FREQUENCY: track.rate = flt(s, e); break;
                case CHANNELS: track.channels = (int) uint(s, e); break;
                case TIMESTAMP: clusterTs = uint(s, e); break;
                case SIMPLE_BLOCK: block(s, e, (b[blockHeader(s) - 1] & 0x80) != 0); break;
                case BLOCK: blockStart = s; blockEnd = e; break;
                case REFERENCE_BLOCK: referenced = true; break;
                default: break;
            }
            p = e;
        }
    }

    /** Offset just past the block header (track number, 16-bit relative timestamp, flags). */
    private int blockHeader(int s) {
        int save = p;
        p = s;
        vint(false);
        int end = p + 3;
        p = save;
        return end;
    }

    private void block(int s, int e, boolean key) throws IOException {
        int save = p;
        p = s;
        int number = (int) vint(false);
        short rel = (short) uint(p, p + 2);
        int flags = b[p + 2] & 0xFF;
        int data = p + 3;
        p = save;
        // Matroska allows Xiph, EBML and fixed-size lacing, but any of them makes this reader
        // throw instead of splitting the block into frames.
        if ((flags & 0x06) != 0) throw new IOException("laced block: not supported");
        for (Track t : tracks) {
            if (t.number == number) {
                // Frames of non-video tracks are always marked key, whatever the block flags or
                // ReferenceBlock say.
                t.frames.add(new Frame((clusterTs + rel) * scale / 1000000, key || t.type != 1,
                        java.util.Arrays.copyOfRange(b, data, e)));
            }
        }
    }
}
