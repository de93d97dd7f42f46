package com.dorsara.libsldp;
// SKELETON: to be replaced
class AudioRenderer extends AudioRendererBase {
    long getAudioTimeMs() { return -1; }
}
