package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Headers under /codec were taken once from Debian's ffmpeg output (avcC/hvcC boxes of 1-frame mp4
 * files, the first IVF frame, the esds AudioSpecificConfig, the first MPEG audio frame). */
@RunWith(RobolectricTestRunner.class)
public class CodecDataTest {

    /**
     * Reads the whole resource into memory; for a missing resource getResourceAsStream returns
     * null, so the read throws and the test fails.
     */
    private static byte[] res(String name) throws Exception {
        try (InputStream in = CodecDataTest.class.getResourceAsStream("/codec/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops on the first read that returns 0 or -1; a blocking stream given a non-empty
            // buffer returns 0 only at end of stream, so the whole resource is read.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Parses one header file and compares all four fields in one string, so a failure shows them
     * together with the file name as message; audio files expect 0x0 and video files 0/0. Filling
     * a fresh MediaFormat here only checks that it does not throw.
     */
    private static CodecData parse(String mime, String file, int width, int height, int rate, int channels) throws Exception {
        CodecData data = CodecData.parseSeqHeader(mime, res(file));
        assertNotNull(file, data);
        assertEquals(file, mime, data.getMimeType());
        assertEquals(file, width + "x" + height + " " + rate + "/" + channels,
                data.getWidth() + "x" + data.getHeight() + " " + data.getSampleRate() + "/" + data.getChannelCount());
        MediaFormat format = new MediaFormat();
        data.fillMediaFormat(format);
        return data;
    }

    @Test
    public void encoderHeadersGiveMimeSizeRateAndChannels() throws Exception {
        String avc = MediaFormat.MIMETYPE_VIDEO_AVC;
        // libx264 1920x1080 is coded 1088 high and cropped; these SPSs hold 00 00 03 escapes.
        CodecData high = parse(avc, "avc_high.avcC", 1920, 1080, 0, 0);
        parse(avc, "avc_444.avcC", 1920, 1080, 0, 0);        // High 4:4:4, crop unit 1
        parse(avc, "avc_interlaced.avcC", 1920, 1080, 0, 0); // frame_mbs_only 0, crop unit 4
        parse(avc, "avc_baseline.avcC", 320, 240, 0, 0);
        // A new format is filled because parse keeps none; csd-0 and csd-1 hold SPS and PPS, told
        // apart by byte 4, the NAL header just past a four-byte prefix (0x67 SPS, 0x68 PPS).
        MediaFormat format = new MediaFormat();
        high.fillMediaFormat(format);
        assertEquals(0x67, format.getByteBuffer("csd-0").get(4));
        assertEquals(0x68, format.getByteBuffer("csd-1").get(4));

        // libx265 hvc1: every array has array_completeness set; 426 wide needs a conformance window.
        CodecData hevc = parse(MediaFormat.MIMETYPE_VIDEO_HEVC, "hevc.hvcC", 426, 240, 0, 0);
        format = new MediaFormat();
        hevc.fillMediaFormat(format);
        ByteBuffer csd = format.getByteBuffer("csd-0");
        // HEVC puts all three parameter sets into csd-0 alone, so its size equals the sum of the
        // three arrays as the getters return them.
        assertEquals(hevc.getVps().length + hevc.getSps().length + hevc.getPps().length, csd.remaining());
        assertEquals(0x40, csd.get(4)); // VPS first

        // VP8 and VP9 sizes come from a key frame; rate and channels are expected to stay 0.
        parse(MediaFormat.MIMETYPE_VIDEO_VP8, "vp8.key", 352, 288, 0, 0);
        parse(MediaFormat.MIMETYPE_VIDEO_VP9, "vp9p0.key", 1280, 720, 0, 0);
        parse(MediaFormat.MIMETYPE_VIDEO_VP9, "vp9p1.key", 640, 360, 0, 0); // yuv444p, profile 1

        parse(MediaFormat.MIMETYPE_AUDIO_AAC, "aac.asc", 0, 0, 48000, 1);
        parse(MediaFormat.MIMETYPE_AUDIO_MPEG, "mp3.frame", 0, 0, 44100, 2); // MPEG-1 Layer III
        // At 24000 Hz this frame uses the MPEG-2 sample-rate table, half the MPEG-1 rates.
        parse(MediaFormat.MIMETYPE_AUDIO_MPEG, "mp2.frame", 0, 0, 24000, 1); // MPEG-2 Layer II
    }

    @Test
    public void spsOfAnotherUnitTypeOrTooShortGivesNull() throws Exception {
        // The SPS is cut out of the avcC box: byte 7 is the low byte of the first SPS length, and
        // the SPS starts at byte 8.
        byte[] avcC = res("avc_high.avcC");
        byte[] sps = Arrays.copyOfRange(avcC, 8, 8 + avcC[7]);
        // The whole SPS decodes to the cropped height of 1080, while only its first 6 bytes are
        // too few and give null.
        assertEquals(1080, H264SpsInfo.getSpsInfo(sps, sps.length).height);
        assertNull(H264SpsInfo.getSpsInfo(sps, 6));
        sps[0] = 0x68; // PPS
        assertNull(H264SpsInfo.getSpsInfo(sps, sps.length));
    }

    @Test
    public void icecastLayerIStreamReachesWriteMp3FrameFrameByFrame() throws Exception {
        // Layer I: 32 kbps, 44100 Hz, mono; (12 * 32000 / 44100 + padding) * 4 = 32 or 36 bytes
        int[] pads = {0, 1, 0, 0, 1, 0};
        // Binds an ephemeral loopback port with a backlog of 1; the server thread serves the one
        // connection the test makes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serverThread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                // Skips the request by counting the bytes of a blank line: crlf expects \r at even
                // counts and \n at odd ones, and any other byte resets it to 0.
                for (int crlf = 0; crlf < 4; ) crlf = in.read() == (crlf % 2 == 0 ? '\r' : '\n') ? crlf + 1 : 0;
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes("US-ASCII"));
                for (int pad : pads) { // a frame per write: the connection parses them as they come
                    Thread.sleep(50);
                    // Frame length is (12 * 32000 / 44100 + pad) * 4, and 12 * 32000 / 44100
                    // truncates to 8, giving 32 bytes or 36 with padding; bytes past the header
                    // stay zero.
                    byte[] frame = new byte[(8 + pad) * 4];
                    frame[0] = (byte) 0xFF;
                    frame[1] = (byte) 0xFF;
                    // Bit 1 of byte 2 is the padding flag, so pad 1 turns 0x10 into 0x12.
                    frame[2] = (byte) (0x10 | pad << 1);
                    frame[3] = (byte) 0xC0;
                    out.write(frame);
                }
                // Keeps the socket open so the client never sees end of stream; the interrupt in
                // the finally block ends this sleep.
                Thread.sleep(10000);
            } catch (Exception ignored) {
            }
        });
        serverThread.start();

        // Set from onBufferReady and read by the polling loop below.
        AtomicReference<StreamBuffer> ready = new AtomicReference<>();
        class Listener implements StreamListener, SldpPlayer.PlayerListener {
            public void onStreamInfoReceived(int id) {}
            public void onBufferReady(StreamBuffer buffer) { ready.set(buffer); }
            public void onLowBuffer(StreamBuffer buffer, long timecode_ms) {}
            public void onCriticalBuffer(StreamBuffer buffer, long timecode_ms) {}
            public void onBufferRelease(StreamBuffer buffer) {}
            public void onStarvation(StreamBuffer buffer) {}
            public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE s, SldpPlayer.STATUS st, String m) {}
            public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE s, SldpPlayer.STATUS st, JSONObject o) {}
            public Handler getHandler() { return null; }
            public void onIcyMeta(int id, byte[] b) {}
            public void onRtmpMeta(int id, JSONObject meta) {}
        }
        Listener listener = new Listener();
        StreamConfig config = new StreamConfig();
        config.uri = "http://127.0.0.1:" + server.getLocalPort() + "/live";
        // The same object serves as the stream listener and the player listener.
        int id = ConnectionManager.INSTANCE.createConnection(config, listener, listener);
        // the last frame waits for the next header, so all but one are written
        long lastTs = 1000L * 384 * (pads.length - 2) / 44100;
        try {
            for (int i = 0; i < 500 && (ready.get() == null || ready.get().endTs().dtsMs() < lastTs); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            StreamBuffer buffer = ready.get();
            assertNotNull(buffer);
            int count = 0;
            // Walks items by message index from 0 until getItem returns null; each must match its
            // frame's size and start at count * 384 samples, e.g. item 1 at 1000 * 384 / 44100 = 8
            // ms.
            for (BufferItem item = buffer.getItem(0); item != null; item = buffer.getItem(item.getMessageIndex() + 1)) {
                assertEquals((8 + pads[count]) * 4, item.getData().length);
                assertEquals(1000L * 384 * count / 44100, item.ts().dtsMs());
                count++;
            }
            // Five of the six frames arrive, because the sixth is held until another header
            // follows it.
            assertEquals(pads.length - 1, count);
            // The buffer's extradata parses back to the frames' 44100 Hz and mono.
            CodecData data = CodecData.parseSeqHeader(buffer.getMimeType(), buffer.getExtradata());
            assertEquals(44100, data.getSampleRate());
            assertEquals(1, data.getChannelCount());
        } finally {
            // Releases the connection before closing the server socket and waking the server
            // thread from its sleep.
            ConnectionManager.INSTANCE.releaseConnection(id);
            server.close();
            serverThread.interrupt();
        }
    }
}
