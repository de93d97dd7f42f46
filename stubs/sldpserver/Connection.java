/*
 * Serves one TCP client as a WebSocket endpoint. run() reads the HTTP upgrade and answers 404 when
 * the path names no group or the key is missing; otherwise it answers 101 with the SHA-1 accept
 * value, sends a status list of the group's tracks, starts a ping thread and reads frames in a
 * loop. A play command starts one Sender thread per track, replacing any earlier one, at a
 * position on a timeline that repeats the track's frames every loopMs; a cancel command halts and
 * awaits the Sender and then reports stopped. Every write goes through one lock that also updates
 * lastSent, which the ping thread reads. When reading ends, each Sender in the map is halted and
 * the socket is closed.
 */
package sldpserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One client: the WebSocket upgrade, the stream list, play and cancel commands, one Sender thread per stream. */
final class Connection implements Runnable {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int TEXT = 1, BINARY = 2, CLOSE = 8, PING = 9, PONG = 10;

    private final Socket socket;
    private final String peer;
    private DataInputStream in;
    private OutputStream out;
    private SldpServer.Group group;
    private final Map<Integer, Sender> senders = new HashMap<>();
    private volatile boolean open = true;
    private volatile long lastSent;

    Connection(Socket socket) {
        this.socket = socket;
        this.peer = "[" + socket.getLocalPort() + "<-" + socket.getPort() + "]";
    }

    private void log(String s) {
        System.out.println(SldpServer.now() + " " + peer + " " + s);
    }

    @Override
    public void run() {
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            if (handshake()) {
                sendStatus();
                startKeepAlive();
                readFrames();
            }
        } catch (java.io.EOFException e) {
            log("closed by the client");
        } catch (IOException e) {
            log("closed: " + e);
        } finally {
            open = false;
            synchronized (senders) {
                for (Sender s : senders.values()) s.halt();
                senders.clear();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            log("disconnected");
        }
    }

    private boolean handshake() throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new IOException("end of stream in request");
            head.write(c);
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        String[] request = lines[0].split(" ");
        String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "").replaceFirst("^/+", "") : "";
        String key = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                key = line.substring(colon + 1).trim();
            }
        }
        group = SldpServer.GROUPS.get(path);
        if (group == null || key == null) {
            log("GET /" + path + ": 404");
            write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            return false;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        log("GET /" + path + ": 101");
        write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return true;
    }

    private void sendStatus() throws IOException {
        StringBuilder sb = new StringBuilder("{\"command\":\"status\",\"streams\":[");
        for (Mkv.Track t : group.tracks) {
            if (t.id > 1) sb.append(',');
            sb.append("{\"stream_id\":").append(t.id).append(",\"name\":\"").append(t.name)
                    .append("\",\"type\":\"").append(t.isVideo() ? "video" : "audio")
                    .append("\",\"mime\":\"").append(t.mime).append('"');
            if (t.isVideo()) sb.append(",\"width\":").append(t.width).append(",\"height\":").append(t.height);
            sb.append(",\"timescale\":1000}");
        }
        sendText(sb.append("]}").toString());
    }

    /** The client closes a connection that stays silent for 2 s: ping it when nothing else was sent for 1 s. */
    private void startKeepAlive() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (open) {
                        Thread.sleep(250);
                        if (open && SldpServer.now() - lastSent >= 1000) send(PING, new byte[0]);
                    }
                } catch (InterruptedException | IOException ignored) {
                }
            }
        }, "keepalive");
        t.setDaemon(true);
        t.start();
    }

    private void readFrames() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOp = 0;
        while (true) {
            int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
            int op = b0 & 0x0F;
            long len = b1 & 0x7F;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            if (op == CLOSE) {
                log("close");
                send(CLOSE, payload.length >= 2 ? java.util.Arrays.copyOf(payload, 2) : new byte[0]);
                return;
            } else if (op == PING) {
                send(PONG, payload);
                continue;
            } else if (op == PONG) {
                continue;
            }
            if (op != 0) {
                messageOp = op;
                message.reset();
            }
            message.write(payload);
            if ((b0 & 0x80) != 0 && messageOp == TEXT) command(new String(message.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static long number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    private Mkv.Track track(long id) {
        return id >= 1 && id <= group.tracks.size() ? group.tracks.get((int) id - 1) : null;
    }

    private void command(String json) throws IOException {
        log("<- " + json);
        Matcher cmd = Pattern.compile("\"command\"\\s*:\\s*\"(\\w+)\"").matcher(json);
        Matcher list = Pattern.compile("\"streams\"\\s*:\\s*\\[(.*)\\]").matcher(json);
        if (!cmd.find() || !list.find()) return;
        if (cmd.group(1).equals("play")) {
            List<String> requests = new ArrayList<>();
            Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(list.group(1));
            while (m.find()) requests.add(m.group());
            // Video first: audio asked in the same command starts at the first audio frame at or after the video start.
            long now = SldpServer.now();
            Long videoStart = null;
            for (int pass = 0; pass < 2; pass++) {
                for (String r : requests) {
                    Mkv.Track t = track(number(r, "stream_id"));
                    if (t == null || t.isVideo() != (pass == 0)) continue;
                    long offset = number(r, "offset");
                    long pos;
                    if (t.isVideo()) {
                        pos = offset > 0 ? keyAtOrBefore(t, now - offset) : atOrAfter(t, now, true);
                        if (videoStart == null) videoStart = liveTs(t, pos);
                    } else {
                        pos = atOrAfter(t, videoStart != null ? videoStart : now - offset, false);
                    }
                    play(t, pos, number(r, "duration"));
                }
            }
        } else if (cmd.group(1).equals("cancel")) {
            for (String id : list.group(1).split(",")) {
                Sender s;
                synchronized (senders) {
                    s = senders.remove(Integer.parseInt(id.trim()));
                }
                if (s != null) {
                    s.halt();
                    s.await();
                    stopped(s.track);
                }
            }
        }
    }

    private void play(Mkv.Track t, long pos, long duration) {
        Sender s = new Sender(t, pos, duration);
        Sender old;
        synchronized (senders) {
            old = senders.put(t.id, s);
        }
        if (old != null) {
            old.halt();
            old.await();
        }
        log("play " + t.id + " " + t.name + " from " + liveTs(t, pos) + (duration > 0 ? " for " + duration : ""));
        s.start();
    }

    private void stopped(Mkv.Track t) throws IOException {
        log("stopped " + t.id);
        sendText("{\"command\":\"stopped\",\"stream_id\":" + t.id + "}");
    }

    // A position counts frames from the start of loop 0: loop pos / n, frame pos % n of the track's n frames.
    private long liveTs(Mkv.Track t, long pos) {
        int n = t.frames.size();
        return t.frames.get((int) (pos % n)).ts + pos / n * group.loopMs;
    }

    /** The first frame (key frame if asked) whose live timestamp is at or after ts. */
    private long atOrAfter(Mkv.Track t, long ts, boolean key) {
        int n = t.frames.size();
        long loop = Math.max(0, Math.floorDiv(ts, group.loopMs));
        for (long pos = loop * n; ; pos++) {
            if ((!key || t.frames.get((int) (pos % n)).key) && liveTs(t, pos) >= ts) return pos;
        }
    }

    /** The newest key frame whose live timestamp is at or before ts; the first key frame if there is none. */
    private long keyAtOrBefore(Mkv.Track t, long ts) {
        int n = t.frames.size();
        for (long pos = (Math.floorDiv(ts, group.loopMs) + 1) * n - 1; pos >= 0; pos--) {
            if (t.frames.get((int) (pos % n)).key && liveTs(t, pos) <= ts) return pos;
        }
        return atOrAfter(t, 0, true);
    }

    private void sendText(String s) throws IOException {
        send(TEXT, s.getBytes(StandardCharsets.UTF_8));
    }

    private void send(int op, byte[] payload) throws IOException {
        int len = payload.length;
        ByteBuffer b = ByteBuffer.allocate(len + 10);
        b.put((byte) (0x80 | op));
        if (len < 126) {
            b.put((byte) len);
        } else if (len < 65536) {
            b.put((byte) 126).putShort((short) len);
        } else {
            b.put((byte) 127).putLong(len);
        }
        b.put(payload);
        write(java.util.Arrays.copyOf(b.array(), b.position()));
    }

    private void write(byte[] bytes) throws IOException {
        synchronized (this) {
            out.write(bytes);
            out.flush();
            lastSent = SldpServer.now();
        }
    }

    /** Sends one stream from a position: codec config, then the frames paced on the live timeline. */
    private final class Sender extends Thread {
        final Mkv.Track track;
        private long pos;
        private final long duration;
        private volatile boolean halted;

        Sender(Mkv.Track track, long pos, long duration) {
            super("stream " + track.id);
            this.track = track;
            this.pos = pos;
            this.duration = duration;
        }

        void halt() {
            halted = true;
            interrupt();
        }

        void await() {
            boolean interrupted = false;
            while (isAlive()) {
                try {
                    super.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }

        private void media(int kind, long ts, byte[] data) throws IOException {
            send(BINARY, ByteBuffer.allocate(17 + data.length).putInt(track.id).put((byte) kind).putLong(ts)
                    .putInt(0).put(data).array());
        }

        @Override
        public void run() {
            try {
                long start = liveTs(track, pos);
                long end = duration > 0 ? start + duration : Long.MAX_VALUE;
                if (track.config != null) media(0, start, track.config);
                while (!halted) {
                    long ts = liveTs(track, pos);
                    if (ts >= end) break;
                    long wait = ts - SldpServer.now();
                    if (wait > 0) {
                        Thread.sleep(wait);
                        continue;
                    }
                    Mkv.Frame f = track.frames.get((int) (pos % track.frames.size()));
                    media(f.key ? 1 : 2, ts, f.data);
                    pos++;
                }
                synchronized (senders) {
                    if (halted || senders.get(track.id) != this) return;
                    senders.remove(track.id);
                }
                stopped(track);
            } catch (InterruptedException | IOException ignored) {
            }
        }
    }
}
