/*
 * Counts bytes produced into and consumed from one StreamBuffer, estimates how much playback is
 * buffered, and runs a bandwidth probe. Callers reset the byte counters themselves. Each consumed
 * item recomputes the buffer level and warns the connection's stream listener when it is low or
 * critical. A probe runs canStartProbe, startProbe, then onProduced moves it from SHOULD_START to
 * IN_PROGRESS to DONE; after isProbeDone the fields are read and onGetProbeResults returns it to
 * NONE.
 */
package com.dorsara.libsldp;

class Metrics {
    private static final String TAG = "Metrics";

    enum PROBE_STATE {
        NONE,
        SHOULD_START,
        IN_PROGRESS,
        DONE
    }

    PROBE_STATE probe = PROBE_STATE.NONE;

    long bytesBandwidth;
    long bytesRate;
    long bytesProbe;
    long probeStartDtsMs;
    long probeDurationMs;
    long bufferLvlMs;
    long probeStartRealTimeNs;
    long probeEndRealTimeNs;

    private StreamBuffer buffer;

    private static final int LOW_BUFFER_MS = 500;
    private static final int CRITICAL_BUFFER_MS = 200;

    long testStartTimeNs = -1;
    private static final long TEST_DURATION = 10;
    private static final long NSEC_IN_SEC = 1000L * 1000L * 1000L;

    private static final long PROBE_BIAS_MS = 100;

    private long mDecoderBufferLvlMs;

    void setDecoderBufferLvl(long value) {
        mDecoderBufferLvlMs = value;
    }

    Metrics(StreamBuffer _buffer) {
        buffer = _buffer;
    }

    /**
     * The first item after startProbe fixes the probe's start DTS and wall clock.
     */
    void onProduced(BufferItem item) {
        bytesBandwidth += item.getData().length;
        if (probe == PROBE_STATE.SHOULD_START) {
            probeStartDtsMs = item.ts().dtsMs();
            probeStartRealTimeNs = System.nanoTime();
            probe = PROBE_STATE.IN_PROGRESS;
        }
        if (probe == PROBE_STATE.IN_PROGRESS) {
            bytesProbe += item.getData().length;
            // Ends within 100 ms of the target and stores the span actually covered; e.g. start
            // 5000 and duration 2000 end at DTS 6900, and the duration becomes 1900.
            if (item.ts().dtsMs() + PROBE_BIAS_MS >= probeStartDtsMs + probeDurationMs) {
                probeDurationMs = item.ts().dtsMs() - probeStartDtsMs;
                probeEndRealTimeNs = System.nanoTime();
                probe = PROBE_STATE.DONE;
            }
        }
    }

    void onConsumed(BufferItem item) {
        bytesRate += item.getData().length;
        // Level is the decoder's buffered ms plus the span from this item to the newest buffered
        // item; e.g. 100 + (1300 - 1000) = 400, which is under 500 and triggers onLowBuffer. Under
        // 200, only onCriticalBuffer fires.
        bufferLvlMs = mDecoderBufferLvlMs + (buffer.endTs().dtsMs() - item.ts().dtsMs());
        if(bufferLvlMs < CRITICAL_BUFFER_MS) {
            StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(buffer.getConnectionId());
            if(listener != null) {
                listener.onCriticalBuffer(buffer, bufferLvlMs);
            }
        } else if(bufferLvlMs < LOW_BUFFER_MS) {
            StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(buffer.getConnectionId());
            if(listener != null) {
                listener.onLowBuffer(buffer, bufferLvlMs);
            }
        }
    }

    void resetRate() {
        bytesRate = 0;
    }

    void resetBandwidth() {
        bytesBandwidth = 0;
    }

    void startProbe(long durationMs) {
        bytesProbe = 0;
        probeStartDtsMs = 0;
        probeDurationMs = durationMs;
        probeStartRealTimeNs = 0;
        probeEndRealTimeNs = 0;
        probe = PROBE_STATE.SHOULD_START;
    }

    boolean canStartProbe() {
        return probe == PROBE_STATE.NONE ||
                probe == PROBE_STATE.DONE;
    }

    boolean isProbeDone() {
        return probe == PROBE_STATE.DONE;
    }

    void onGetProbeResults() {
        probe = PROBE_STATE.NONE;
    }

    long getProbeRealTimeMs() {
        return (probeEndRealTimeNs - probeStartRealTimeNs) / 1000000;
    }
}
