package com.dorsara.libsldp;
import android.media.MediaSync;
// SKELETON: to be replaced
class AudioRendererV23 extends AudioRendererBase {
    void setMediaSync(MediaSync sync) {}
    void releaseBuffer(int bufferId) {}
}
