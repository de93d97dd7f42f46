/*
 * Callbacks that report stream info by id, and buffer readiness, low or critical levels with a
 * timecode, release and starvation.
 */
package com.dorsara.libsldp;

interface StreamListener {
    void onStreamInfoReceived(int id);
    void onBufferReady(StreamBuffer buffer);
    void onLowBuffer(StreamBuffer buffer, long timecode_ms);
    void onCriticalBuffer(StreamBuffer buffer, long timecode_ms);
    void onBufferRelease(StreamBuffer buffer);
    void onStarvation(StreamBuffer buffer);

}
