package com.dorsara.libsldp;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
// SKELETON: to be replaced
class SldpConnection extends BaseConnection {
    SldpConnection(ConnectionConfig config) throws IOException { super(config); }
    @Override void onConnect() {}
    @Override void onRecv(ByteBuffer bb) { bb.position(bb.limit()); }
    @Override StreamBuffer getStreamByStreamId(int id) { return null; }
    @Override Collection<StreamBuffer> getStreamInfo() { return Collections.emptyList(); }
}
