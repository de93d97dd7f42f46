package com.dorsara.libsldp;
import android.media.AudioTrack;
// SKELETON: to be replaced
abstract class AudioRendererBase extends Thread {
    void setListener(RendererListener l) {}
    void setStreamBuffer(StreamBuffer b) {}
    void setCodecData(CodecData d) {}
    void setStartPts(long pts) {}
    void setBuffering(int ms) {}
    void prepare() throws java.io.IOException {}
    AudioTrack getAudioTrack() { return null; }
    String getErrorMessage() { return ""; }
    long getConsumedMs() { return 0; }
}
