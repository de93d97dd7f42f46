/*
 * Routes every player connection through one NIO Selector served by a single background thread.
 * createConnection turns a stream URI into a ConnectionConfig, builds an Icecast, RTMP or SLDP
 * connection and registers it and its listeners under a new id. It then starts the thread if
 * needed and queues the connection so that connect() runs on that thread. Each loop pass hands
 * ready keys to the connection attached to them. On its own interval it also connects queued
 * connections, restarts idle senders, applies batched play and cancel requests and checks
 * inactivity. Listener callbacks are posted to the Handler each PlayerListener supplies. Releasing
 * the last connection interrupts and joins the thread, and a later createConnection starts a new
 * one.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    private String userAgent = "SLDPLib/1.0.9";
    /**
     * Id to connection. Presence here gates playStream, cancelStream and playStreams, and an empty
     * map stops the loop thread.
     */
    private Map<Integer, BaseConnection> connectionMap = new ConcurrentHashMap<>();
    /**
     * Connections created on caller threads but not yet connected; the loop thread drains it.
     */
    private Queue<BaseConnection> connectionQueue = new ConcurrentLinkedQueue<>();
    private Map<Integer, StreamListener> clientMap = new ConcurrentHashMap<>();
    private Map<Integer, SldpPlayer.PlayerListener> listenerMap = new ConcurrentHashMap<>();
    /**
     * Shared by every connection; the loop treats each key's attachment as the BaseConnection that
     * owns it.
     */
    private Selector selector;
    /**
     * playMap and cancelMap are plain HashMaps. playStream, cancelStream, processWaitingCommands
     * and releaseConnection, which fill and drain them, are all synchronized on this instance.
     */
    private Map<Integer, Vector<BaseConnection.PlayRequest>> playMap = new HashMap<>();
    private Map<Integer, Vector<Integer>> cancelMap = new HashMap<>();

    /**
     * If Selector.open throws, the exception is only printed and selector stays null.
     */
    private ConnectionManager() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static final ConnectionManager INSTANCE = new ConnectionManager();
    /**
     * Pre-incremented before use, so the first id is 1 and ids are never handed out twice; -1 is
     * kept for failure.
     */
    private int connectionIdCounter;
    private Thread connectionThread;
    /**
     * These four hold uptimeMillis stamps that the process methods compare against their own
     * intervals.
     */
    private long lastWaitingConnectsCheckTime;
    private long lastWaitingSendersCheckTime;
    private long lastWaitingCommandsCheckTime;
    private long lastInactivityCheckTime;

    /**
     * Does nothing while a thread exists. The timers are reset first, so each periodic check waits
     * its full interval after start; a queued connection is connected only once 500 ms have
     * passed.
     */
    private void startConnectionThread() {
        if (connectionThread != null) return;
        resetTimers();
        connectionThread = new Thread() {
            @Override
            public void run() {
                Log.v(TAG, "connectionThread started");
                try {
                    while (!isInterrupted()) {
                        // Waits at most 250 ms, so the timed checks below still run when no socket
                        // is ready; selector.wakeup() ends the wait early.
                        selector.select(250);
                        for (SelectionKey selectionKey : selector.selectedKeys()) {
                            if (!selectionKey.isValid()) {
                                continue;
                            }
                            BaseConnection connection = (BaseConnection) selectionKey.attachment();
                            if (null == connection) {
                                Log.e(TAG, "connection is null");
                                break;
                            }
                            connection.processEvent(selectionKey);
                        }
                        // The selector never removes handled keys from its selected set itself;
                        // without this they would be dispatched again on the next pass.
                        selector.selectedKeys().clear();

                        long timeNow = SystemClock.uptimeMillis();

                        processWaitingConnects(timeNow);

                        processWaitingSenders(timeNow);

                        processWaitingCommands(timeNow);

                        processTimeout(timeNow);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "connectionThread failed");
                }
            }
        };
        connectionThread.start();
    }

    private void resetTimers() {
        long timeNow = SystemClock.uptimeMillis();
        lastWaitingConnectsCheckTime = timeNow;
        lastWaitingSendersCheckTime = timeNow;
        lastWaitingCommandsCheckTime = timeNow;
        lastInactivityCheckTime = timeNow;
    }

    /**
     * Runs at most every 500 ms and drains the whole queue. With the last check at 1000, a call at
     * 1400 returns and a call at 1500 connects.
     */
    private void processWaitingConnects(long timeNow) throws IOException {
        // check if a connection needs to be established
        if (timeNow - lastWaitingConnectsCheckTime < 500) {
            return;
        }
        lastWaitingConnectsCheckTime = timeNow;

        while (true) {
            BaseConnection connection = connectionQueue.poll();
            if (connection == null) return;
            connection.connect();
        }
    }

    /**
     * Every 200 ms, calls onSend on each valid key's connection whose send buffer has exactly 0
     * bytes remaining, which restarts sending there.
     */
    private void processWaitingSenders(long timeNow) {
        // check if there are stopped senders that need to be restarted
        if (timeNow - lastWaitingSendersCheckTime < 200) {
            return;
        }
        lastWaitingSendersCheckTime = timeNow;

        for (SelectionKey key : selector.keys()) {
            if (!key.isValid()) {
                continue;
            }
            BaseConnection connection = (BaseConnection) key.attachment();
            if (null == connection) {
                Log.e(TAG, "null connection");
                continue;
            }
            if (connection.getSendBufferRemaining() != 0) {
                continue;
            }
            connection.onSend();
        }
    }

    /**
     * Synchronized with playStream, cancelStream and releaseConnection, so the plain HashMaps are
     * not changed while being walked. Runs at most once per 1000 ms.
     */
    synchronized private void processWaitingCommands(long timeNow) {
        // check if a stream needs to be established
        if (timeNow - lastWaitingCommandsCheckTime < 1000) {
            return;
        }
        lastWaitingCommandsCheckTime = timeNow;

        // check if a stream needs to be cancelled; before the plays, so that a stream released by
        // its cancel is played again in the same batch
        if (cancelMap != null) {
            // Ids whose connection has been released are skipped, and their entries are dropped by
            // the clear below.
            for (int connection_id : cancelMap.keySet()) {
                BaseConnection connection = connectionMap.get(connection_id);
                if (connection != null) {
                    connection.cancelStreams(cancelMap.get(connection_id));
                }
            }
            cancelMap.clear();
        }

        if (playMap != null) {
            for (int connection_id : playMap.keySet()) {
                BaseConnection connection = connectionMap.get(connection_id);
                if (connection != null) {
                    connection.playStreams(playMap.get(connection_id));
                }
            }
            playMap.clear();
        }
    }

    /**
     * Uses a strict "greater than", so a check comes only after more than 2000 ms. At exactly 2000
     * ms elapsed none runs, unlike the other checks, which proceed once their interval is reached.
     */
    private void processTimeout(long timeNow) {
        // check for connection timeout
        if (timeNow - lastInactivityCheckTime > 2000) {
            for (SelectionKey key : selector.keys()) {
                BaseConnection connection = (BaseConnection) key.attachment();
                if (null == connection) {
                    Log.e(TAG, "null connection");
                    continue;
                }
                connection.verifyInactivity();
            }
            lastInactivityCheckTime = timeNow;
        }
    }

    /**
     * The interrupt ends the loop at its next isInterrupted test, and join waits for the thread to
     * finish. If the caller itself is interrupted while joining, its flag is restored; the field
     * is cleared either way so that the next start builds a new thread.
     */
    private void stopConnectionThread() {
        if (connectionThread != null) {
            Log.v(TAG, "stop connectionThread");
            try {
                connectionThread.interrupt();
                connectionThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                connectionThread = null;
            }
            Log.v(TAG, "connectionThread stopped");
        }
    }

    Selector getSelector() {
        return selector;
    }

    /**
     * Returns the new id, or -1 when the URI lacks a scheme or host, the scheme is unsupported,
     * the path is too short, or any exception is thrown. Synchronized, so connectionIdCounter
     * still holds this call's id when it is stored and returned.
     */
    synchronized int createConnection(StreamConfig streamConfig, StreamListener player, SldpPlayer.PlayerListener app) {

        String originalUri = streamConfig.uri;

        try {
            Uri uri = Uri.parse(originalUri);
            String scheme = uri.getScheme();
            if (scheme == null) {
                Log.e(TAG, "failed to parse scheme, uri=" + uri);
                return -1;
            }
            String host = uri.getHost();
            if (host == null) {
                Log.e(TAG, "failed to parse host, uri=" + uri);
                return -1;
            }
            // Uri.getPort gives -1 when the URI has no port. findDefaultPort may also give -1 for
            // a scheme it does not know.
            int port = uri.getPort();
            ConnectionConfig config = new ConnectionConfig();
            // The id is consumed here, so a failure further down still advances the counter.
            config.connectionId = ++connectionIdCounter;
            config.host = host;
            config.port = port != -1 ? port : findDefaultPort(scheme);
            config.ssl = isSecure(scheme);
            BaseConnection connection;

            switch (SldpPlayer.findScheme(originalUri)) {
                case ICECAST: {
                    String userInfo = uri.getUserInfo();
                    // User and password are set only when the user info splits into exactly two
                    // parts. "a:b:c" gives three and "a:" gives one, so both are ignored.
                    if (userInfo != null) {
                        String[] userInfoList = userInfo.split(":");
                        if (userInfoList.length == 2) {
                            config.user = userInfoList[0];
                            config.pass = userInfoList[1];
                        }
                    }
                    // Drops the path's leading slash: "/live.mp3" becomes "live.mp3".
                    config.stream = uri.getPath().substring(1);
                    connection = new IcecastConnection(config);
                    break;
                }
                case RTMP:
                case SLDP: {
                    // uri with stream
                    String[] splittedPath = originalUri.split("/");
                    if (splittedPath.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + uri);
                        return -1;
                    }
                    // rtmp://host/app/app1/app2/stream name?params#fragment
                    config.app = splittedPath[3];
                    // Joins every part between index 3 and the last one: the example above gives
                    // app "live/app2" and stream "cam".
                    for (int i = 4; i < splittedPath.length - 1; i++) {
                        config.app += "/" + splittedPath[i];
                    }
                    config.stream = splittedPath[splittedPath.length - 1];

                    // The parsed scheme picks the class for both cases: "rtmp" in any case gives
                    // RtmpConnection, and anything else here gives SldpConnection.
                    if (scheme.equalsIgnoreCase("rtmp")) {
                        connection = new RtmpConnection(config);
                    } else {
                        connection = new SldpConnection(config);
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "unsupported scheme=" + scheme);
                    return -1;
                }
            }

            connectionMap.put(connectionIdCounter, connection);
            clientMap.put(connectionIdCounter, player);
            // An app may play without a listener; a map of its own cannot hold a null.
            if (app != null) {
                // Absent listeners simply have no entry, so the notify methods find null and
                // return.
                listenerMap.put(connectionIdCounter, app);
            }
            // Started before queuing so a thread exists to drain the queue. The wakeup ends the
            // current 250 ms select wait early, but the connect still waits for its 500 ms
            // interval.
            startConnectionThread();
            connectionQueue.add(connection);
            selector.wakeup();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    /**
     * Pending plays and cancels are dropped under the lock, so processWaitingCommands cannot apply
     * them after this. The close and map removals run outside the lock.
     */
    void releaseConnection(int connectionId) {
        synchronized (this) {
            if (playMap != null) {
                playMap.remove(connectionId);
            }
            if (cancelMap != null) {
                cancelMap.remove(connectionId);
            }
        }
        BaseConnection connection = connectionMap.remove(connectionId);
        if (connection != null) {
            connection.close();
        }

        clientMap.remove(connectionId);
        listenerMap.remove(connectionId);

        // When the last connection goes, the loop thread is stopped; createConnection starts it
        // again.
        if (connectionMap.isEmpty()) {
            stopConnectionThread();
        }
    }

    /**
     * Ignored for ids with no live connection. The request is applied by the loop thread within
     * about a second.
     */
    synchronized void playStream(int connectionId, BaseConnection.PlayRequest request) {
        if (!connectionMap.containsKey(connectionId)) return;
        if (!playMap.containsKey(connectionId)) {
            playMap.put(connectionId, new Vector<BaseConnection.PlayRequest>());
        }
        playMap.get(connectionId).add(request);
        // The later request for a stream takes effect: a cancel of it asked for before is dropped
        // (from a copy, since the batch may be going through the queued one).
        Vector<Integer> cancels = cancelMap.get(connectionId);
        if (cancels != null) {
            cancels = new Vector<>(cancels);
            cancels.removeAll(Collections.singleton(request.streamId));
            cancelMap.put(connectionId, cancels);
        }
    }

    /**
     * Ignored for ids with no live connection. The id joins the batch that processWaitingCommands
     * applies before plays.
     */
    synchronized void cancelStream(int connectionId, int stream_id) {
        if (!connectionMap.containsKey(connectionId)) return;
        if (!cancelMap.containsKey(connectionId)) {
            cancelMap.put(connectionId, new Vector<Integer>());
        }
        cancelMap.get(connectionId).add(stream_id);
        // and a play of it asked for before is dropped.
        Vector<BaseConnection.PlayRequest> plays = playMap.get(connectionId);
        if (plays != null) {
            for (Iterator<BaseConnection.PlayRequest> i = plays.iterator(); i.hasNext(); ) {
                if (i.next().streamId == stream_id) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Unlike playStream, hands the requests to the connection at once on the caller's thread,
     * bypassing the batch.
     */
    synchronized void playStreams(int connectionId, Vector<BaseConnection.PlayRequest> streams) {
        if (!connectionMap.containsKey(connectionId)) return;
        BaseConnection connection = connectionMap.get(connectionId);
        if (connection != null) {
            connection.playStreams(streams);
        }
    }

    SldpPlayer.STREAM_TYPE getStreamType(int connectionId, int streamId) {
        BaseConnection connection = connectionMap.get(connectionId);
        return connection.getStreamByStreamId(streamId).getType();
    }

    Collection<StreamBuffer> getStreamInfo(int connectionId) {
        BaseConnection connection = connectionMap.get(connectionId);
        return connection.getStreamInfo();
    }

    /**
     * Gives 0 for an id that is unknown or already released; getBytesRecv below does the same.
     */
    long getBytesSent(int connectionId) {
        BaseConnection connection = connectionMap.get(connectionId);
        if (connection == null) return 0;
        return connection.getBytesSent();
    }

    long getBytesRecv(int connectionId) {
        BaseConnection connection = connectionMap.get(connectionId);
        if (connection == null) return 0;
        return connection.getBytesRecv();
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    String getUserAgent() {
        return userAgent;
    }

    StreamListener getStreamListener(int connectionId) {
        return clientMap.get(connectionId);
    }

    /**
     * Always logs the change. The callback runs on the listener's Handler thread, not the loop
     * thread, and is silently dropped when there is no listener or no Handler.
     */
    void notifyOnStateChange(final int connectionId, final SldpPlayer.CONNECTION_STATE state, final SldpPlayer.STATUS status, final JSONObject info) {
        Log.d(TAG, String.format("onConnectionStateChanged: id=%d state=%s status=%s", connectionId, state, status));
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }

        final Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(connectionId, state, status, info);
            }
        });
    }

    /**
     * The byte array is passed to the Handler thread as is, without a copy.
     */
    void onIcyMeta(final int connectionId, final byte[] meta) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }

        final Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIcyMeta(connectionId, meta);
            }
        });
    }

    void onRtmpMeta(final int connectionId, final JSONObject metadata) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }

        final Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpMeta(connectionId, metadata);
            }
        });
    }

    /**
     * The same three schemes that findDefaultPort maps to 443.
     */
    private static boolean isSecure(String scheme) {
        return scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("sldps") || scheme.equalsIgnoreCase("wss");
    }

    /**
     * Gives "http" 8000, "https", "sldps" and "wss" 443, "sldp" and "ws" 80, and "rtmp" 1935, all
     * compared without regard to case; any other scheme gives -1.
     */
    private static int findDefaultPort(String scheme) {
        int port = -1;
        if (scheme.equalsIgnoreCase("http")) {
            port = 8000;
        } else if (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("sldps") || scheme.equalsIgnoreCase("wss")) {
            port = 443;
        } else if (scheme.equalsIgnoreCase("sldp") || scheme.equalsIgnoreCase("ws")) {
            port = 80;
        } else if (scheme.equalsIgnoreCase("rtmp")) {
            port = 1935;
        }
        return port;
    }
}
