/*
 * Runs one non-blocking SocketChannel registered on ConnectionManager's selector, with this object
 * attached to its key; processEvent handles connect, read and write readiness in turn. Without
 * TLS, socket bytes go straight into recv_. With TLS, they land in netIn_, unwrap decrypts them
 * into recv_, and wrap encrypts send_ into netOut_. onConnect runs once, when the socket is up or
 * the handshake has finished, and onRecv then sees recv_ after each read. Any exception in connect
 * or processEvent closes the connection, as does verifyInactivity when nothing was received
 * between two calls.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One non-blocking socket on ConnectionManager's selector, with TLS through SSLEngine when the
 * config asks for it. Subclasses speak the protocol in onConnect and onRecv, and queue output with
 * Append and Send. All of it runs on the selector thread.
 */
abstract class BaseConnection {
    private static final String TAG = "BaseConnection";

    /**
     * A stream to play: duration 0 plays on, a nonzero one is a probe that stops after that many
     * ms. The offset asks the server to start that many ms behind live.
     */
    static class PlayRequest {
        int streamId;
        int offset;
        int duration;

        PlayRequest(int streamId, int offset, int duration) {
            this.streamId = streamId;
            this.offset = offset;
            this.duration = duration;
        }
    }

    final String host_;
    final int port_;
    final int connectionId_;
    JSONObject mInfo = new JSONObject();

    private final boolean ssl_;
    private final SocketChannel channel_;
    private SelectionKey key_;
    /**
     * engine_ stays null until the TCP connect completes under TLS; flush does nothing while it is
     * null.
     */
    private SSLEngine engine_;
    /**
     * Set just before onConnect, and read only passes recv_ to onRecv once it is true.
     */
    private boolean connected_;
    /**
     * volatile, so a thread other than the one that called close still sees the flag.
     */
    private volatile boolean closed_;

    // Plain bytes received and not yet consumed by onRecv, kept from index 0.
    private ByteBuffer recv_ = ByteBuffer.allocate(64 * 1024);
    // Plain bytes queued to go out, and under TLS the encrypted ones waiting for the socket.
    private ByteBuffer send_ = ByteBuffer.allocate(64 * 1024);
    /**
     * Encrypted bytes not yet unwrapped, and encrypted bytes not yet written; both are sized from
     * the session's packet buffer size and are null without TLS.
     */
    private ByteBuffer netIn_;
    private ByteBuffer netOut_;

    private long bytesSent_;
    private long bytesRecv_;
    /**
     * Starts at -1 because bytesRecv_ is never negative, so the first verifyInactivity call can
     * never close the connection.
     */
    private long lastCheckedRecv_ = -1;

    BaseConnection(ConnectionConfig config) throws IOException {
        host_ = config.host;
        port_ = config.port;
        connectionId_ = config.connectionId;
        ssl_ = config.ssl;
        channel_ = SocketChannel.open();
        channel_.configureBlocking(false);
    }

    abstract void onConnect();

    abstract void onRecv(ByteBuffer buffer);

    abstract StreamBuffer getStreamByStreamId(int streamId);

    abstract Collection<StreamBuffer> getStreamInfo();

    void onSend() {
    }

    /**
     * Runs on the selector thread. A failure closes the connection.
     */
    void connect() {
        try {
            // A connect that succeeds at once runs onChannelConnected here; otherwise OP_CONNECT
            // fires later and processEvent finishes it.
            key_ = channel_.register(ConnectionManager.INSTANCE.getSelector(), SelectionKey.OP_CONNECT, this);
            if (channel_.connect(new InetSocketAddress(host_, port_))) {
                onChannelConnected();
            }
        } catch (Exception e) {
            Log.e(TAG, "connect failed: " + e);
            close();
        }
    }

    void processEvent(SelectionKey key) {
        try {
            if (key.isConnectable()) {
                // false means the connect is still pending, so the next OP_CONNECT tries again; a
                // refused connect throws and is closed by the catch.
                if (!channel_.finishConnect()) {
                    return;
                }
                onChannelConnected();
            }
            // isValid is checked before each step because the step before it may have closed the
            // connection and cancelled the key, and a cancelled key throws on isReadable.
            if (key.isValid() && key.isReadable()) {
                read();
            }
            if (key.isValid() && key.isWritable()) {
                flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "connection " + connectionId_ + " failed: " + e);
            close();
        }
    }

    private void onChannelConnected() throws IOException {
        // Interest moves from OP_CONNECT to OP_READ; flush adds OP_WRITE only while output is
        // pending.
        key_.interestOps(SelectionKey.OP_READ);
        if (!ssl_) {
            connected_ = true;
            onConnect();
            return;
        }
        try {
            engine_ = SSLContext.getDefault().createSSLEngine(host_, port_);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        engine_.setUseClientMode(true);
        netIn_ = ByteBuffer.allocate(engine_.getSession().getPacketBufferSize());
        netOut_ = ByteBuffer.allocate(engine_.getSession().getPacketBufferSize());
        // The engine starts out needing to wrap, so the flush below produces and sends the first
        // handshake record.
        engine_.beginHandshake();
        flush();
    }

    private void read() throws IOException {
        int n;
        if (!ssl_) {
            // Guarantees at least 4096 free bytes without discarding unconsumed ones.
            recv_ = ensureRoom(recv_, 4096);
            n = channel_.read(recv_);
        } else {
            netIn_ = ensureRoom(netIn_, 4096);
            n = channel_.read(netIn_);
        }
        if (n < 0) {
            Log.d(TAG, "connection " + connectionId_ + " closed by peer");
            close();
            return;
        }
        bytesRecv_ += n;
        if (ssl_) {
            // unwrap may queue handshake replies in netOut_ or close the connection, hence the
            // flush and the closed_ check before onConnect.
            unwrap();
            flush();
            if (closed_) {
                return;
            }
            if (!connected_ && isHandshakeDone()) {
                connected_ = true;
                onConnect();
            }
        }
        // onRecv gets recv_ flipped for reading, and compact moves whatever it left unread to
        // index 0. For example, with 100 bytes of which onRecv reads 60, the next read appends
        // after the remaining 40.
        if (connected_ && recv_.position() > 0) {
            recv_.flip();
            onRecv(recv_);
            recv_.compact();
        }
    }

    private void unwrap() throws IOException {
        // compact at the end keeps a partial record for the next read.
        netIn_.flip();
        while (netIn_.hasRemaining()) {
            SSLEngineResult result = engine_.unwrap(netIn_, recv_);
            runDelegatedTasks();
            // The decrypted record did not fit, so recv_ grows by the application buffer size and
            // the same input is unwrapped again.
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                recv_ = ensureRoom(recv_, engine_.getSession().getApplicationBufferSize());
                continue;
            }
            // netIn_ is compacted back to write mode before closing, matching the normal exit.
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                netIn_.compact();
                close();
                return;
            }
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                // The rest of the record comes with a later read.
                break;
            }
            // A handshake reply is encrypted at once; a pass that neither consumed nor produced
            // bytes ends the loop so it cannot spin.
            if (engine_.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                wrap();
            } else if (result.bytesConsumed() == 0 && result.bytesProduced() == 0) {
                break;
            }
        }
        netIn_.compact();
    }

    private void wrap() throws IOException {
        send_.flip();
        while (true) {
            boolean handshaking = engine_.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP;
            // Application bytes stay in send_ until the handshake is done; until then only
            // handshake records are wrapped.
            if (!handshaking && !(isHandshakeDone() && send_.hasRemaining())) {
                break;
            }
            SSLEngineResult result = engine_.wrap(send_, netOut_);
            runDelegatedTasks();
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                netOut_ = ensureRoom(netOut_, engine_.getSession().getPacketBufferSize());
            } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                break;
            }
        }
        // Any plain bytes not yet encrypted go back to index 0 of send_.
        send_.compact();
    }

    private boolean isHandshakeDone() {
        SSLEngineResult.HandshakeStatus status = engine_.getHandshakeStatus();
        return status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                || status == SSLEngineResult.HandshakeStatus.FINISHED;
    }

    private void runDelegatedTasks() {
        Runnable task;
        while ((task = engine_.getDelegatedTask()) != null) {
            task.run();
        }
    }

    private void flush() throws IOException {
        // Before the connection exists, Append only queues; the queued bytes go out on a later
        // flush.
        if (closed_ || key_ == null || !channel_.isConnected()) {
            return;
        }
        ByteBuffer out = send_;
        if (ssl_) {
            if (engine_ == null) {
                return;
            }
            wrap();
            out = netOut_;
        }
        out.flip();
        // The socket may take only part of the buffer; bytesSent_ counts what it took, which is
        // ciphertext under TLS.
        bytesSent_ += channel_.write(out);
        boolean pending = out.hasRemaining();
        out.compact();
        if (key_.isValid()) {
            // OP_WRITE is requested only while bytes remain, since a writable socket would
            // otherwise wake the selector on every pass; a later write event calls flush again.
            key_.interestOps(pending ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
        }
    }

    /**
     * The buffer must be in write mode, and callers must keep the returned buffer. For example,
     * capacity 65536 at position 65000 with room 4096 has only 536 bytes free, so a buffer of
     * max(131072, 69096) = 131072 bytes is made and the 65000 bytes are copied into it.
     */
    private static ByteBuffer ensureRoom(ByteBuffer buffer, int room) {
        if (buffer.remaining() >= room) {
            return buffer;
        }
        ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + room));
        buffer.flip();
        bigger.put(buffer);
        return bigger;
    }

    void Append(String data) {
        Append(data.getBytes(StandardCharsets.UTF_8));
    }

    void Append(byte[] data) {
        Append(data, 0, data.length);
    }

    private void Append(byte[] data, int offset, int length) {
        // Only queues the bytes; nothing is written until Send or a write event calls flush.
        send_ = ensureRoom(send_, length);
        send_.put(data, offset, length);
    }

    void Send(String data) throws IOException {
        Append(data);
        flush();
    }

    void Send(byte[] data) throws IOException {
        Append(data);
        flush();
    }

    void Send(byte[] data, int offset, int length) throws IOException {
        Append(data, offset, length);
        flush();
    }

    /**
     * Bytes queued that have not reached the socket yet.
     */
    int getSendBufferRemaining() {
        // Under TLS this adds plain bytes not yet encrypted to encrypted bytes not yet written.
        return send_.position() + (netOut_ != null ? netOut_.position() : 0);
    }

    void close() {
        // closed_ is set first, so flush and verifyInactivity do nothing from here on; cancelling
        // the key takes the channel off the selector.
        closed_ = true;
        if (key_ != null) {
            key_.cancel();
        }
        try {
            channel_.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
    }

    /**
     * Called every 2 s: a connection that received nothing since the previous call is closed.
     */
    void verifyInactivity() {
        if (closed_) {
            return;
        }
        // An unchanged count means no byte arrived since the previous check.
        if (lastCheckedRecv_ == bytesRecv_) {
            Log.w(TAG, "connection " + connectionId_ + " inactive, closing");
            close();
            return;
        }
        lastCheckedRecv_ = bytesRecv_;
    }

    void notifyOnStateChange(SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status) {
        // The listener gets mInfo as it is now: its call is posted, and mInfo may change before.
        JSONObject info;
        try {
            info = new JSONObject(mInfo.toString());
        } catch (JSONException e) {
            info = new JSONObject();
        }
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId_, state, status, info);
    }

    void onStreamInfoReceived() {
        // No listener may be registered for this connection id, in which case the event is
        // dropped.
        StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(connectionId_);
        if (listener != null) {
            listener.onStreamInfoReceived(connectionId_);
        }
    }

    /**
     * Streams that the server sends without being asked only change state here.
     */
    void playStreams(Vector<PlayRequest> requests) {
        for (PlayRequest request : requests) {
            StreamBuffer stream = getStreamByStreamId(request.streamId);
            if (stream != null) {
                stream.setState(StreamBuffer.STATE.PLAY);
            }
        }
    }

    void cancelStreams(Vector<Integer> streamIds) {
        for (Integer streamId : streamIds) {
            StreamBuffer stream = getStreamByStreamId(streamId);
            if (stream != null) {
                stream.setState(StreamBuffer.STATE.STOP);
            }
        }
    }

    long getBytesSent() {
        return bytesSent_;
    }

    long getBytesRecv() {
        return bytesRecv_;
    }
}
