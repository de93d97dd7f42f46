/*
 * A stand-in for a real SLDP server, written for this project's tests and example only. It speaks the protocol
 * described at the top of SldpConnection and in the README (WebSocket, JSON stream list and commands, binary media
 * frames) over loopback TCP and TLS.
 *
 * Each argument NAME=FILE adds the Matroska/WebM FILE as one rendition of the stream NAME (e.g. live/stream). The
 * files are looped as a live source paced in real time: the live timeline runs from server start and loop k of a
 * file shifts its timestamps by k times the loop length, the longest duration among the renditions of a name, so the
 * renditions of a name share timestamps and key frames when their files do (same frame rate and GOP). The samples
 * have no B-frames (x264 -bf 0, x265 bframes=0), so block timestamps are decode timestamps and the composition
 * offset sent is always 0.
 *
 *   java -cp target/stubs sldpserver.SldpServer --port 8081 [--tls-port 8444 --keystore FILE --storepass PASS]
 *        NAME=FILE...
 */
package sldpserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SldpServer {
    /** The renditions of one stream name. */
    static final class Group {
        final String name;
        final List<Mkv.Track> tracks = new ArrayList<>();
        long loopMs;

        Group(String name) {
            this.name = name;
        }
    }

    static final Map<String, Group> GROUPS = new LinkedHashMap<>();
    private static final long START = System.nanoTime();

    /** Milliseconds on the live timeline. */
    static long now() {
        return (System.nanoTime() - START) / 1000000;
    }

    public static void main(String[] args) throws Exception {
        int port = 0, tlsPort = 0;
        String keystore = null, storepass = "";
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port")) port = Integer.parseInt(args[++i]);
            else if (a.equals("--tls-port")) tlsPort = Integer.parseInt(args[++i]);
            else if (a.equals("--keystore")) keystore = args[++i];
            else if (a.equals("--storepass")) storepass = args[++i];
            else if (a.indexOf('=') > 0) addRendition(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            else throw new IllegalArgumentException("unknown argument " + a);
        }
        if (port == 0 || GROUPS.isEmpty()) {
            System.err.println("usage: SldpServer --port N [--tls-port N --keystore FILE --storepass PASS] NAME=FILE...");
            System.exit(2);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        accept(new ServerSocket(port, 50, loopback), "sldp");
        if (tlsPort != 0) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            accept(ssl.getServerSocketFactory().createServerSocket(tlsPort, 50, loopback), "sldps");
        }
    }

    private static void addRendition(String name, String file) throws IOException {
        Mkv mkv = new Mkv(file);
        Group g = GROUPS.get(name);
        if (g == null) {
            g = new Group(name);
            GROUPS.put(name, g);
        }
        g.loopMs = Math.max(g.loopMs, mkv.durationMs);
        String video = null;
        for (Mkv.Track t : mkv.tracks) {
            if (t.isVideo()) video = name + "/" + t.width + "x" + t.height;
        }
        for (Mkv.Track t : mkv.tracks) {
            String trackName = t.isVideo() ? video : video != null ? video + "/audio" : name + "/audio";
            for (Mkv.Track o : g.tracks) {
                if (o.name.equals(trackName)) trackName += "/" + (g.tracks.size() + 1);
            }
            t.name = trackName;
            t.id = g.tracks.size() + 1;
            g.tracks.add(t);
            System.out.println(file + ": stream " + t.id + " " + t.name + " " + t.mime + " "
                    + (t.isVideo() ? t.width + "x" + t.height : (int) t.rate + " Hz " + t.channels + " ch") + ", "
                    + t.frames.size() + " frames");
        }
        System.out.println(name + ": loop " + g.loopMs + " ms");
    }

    private static void accept(final ServerSocket server, final String scheme) {
        System.out.println("listening on " + scheme + "://127.0.0.1:" + server.getLocalPort() + "/");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        new Thread(new Connection(s), "connection").start();
                    } catch (IOException e) {
                        System.out.println("accept: " + e);
                        return;
                    }
                }
            }
        }, scheme).start();
    }
}
