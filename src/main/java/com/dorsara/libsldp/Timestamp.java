/*
 * Holds a media timestamp as a decode time, a presentation offset and a timescale in ticks per
 * second, and converts it to milliseconds or microseconds. The no-argument and single-value
 * constructors use a millisecond timescale with zero offset, so their values pass through the
 * conversions unchanged.
 */
package com.dorsara.libsldp;

import java.util.concurrent.TimeUnit;

class Timestamp {
    private static final String TAG = "Timestamp";
    private static final int TIMESCALE_MS = 1000;
    private long dts;
    private int offset;
    private int timescale;

    Timestamp() {
        dts = 0;
        offset = 0;
        timescale = TIMESCALE_MS;
    }

    Timestamp(long pts) {
        dts = pts;
        offset = 0;
        timescale = TIMESCALE_MS;
    }

    Timestamp(long _dts, int _offset, int _timescale) {
        dts = _dts;
        offset = _offset;
        timescale = _timescale;
    }

    /**
     * Get DTS in milliseconds
     * @return DTS in milliseconds
     */
    long dtsMs() {
        // A millisecond timescale needs no conversion; otherwise, for example, dts 180000 at
        // timescale 90000 gives 2.0 s, which is truncated to 2000 ms.
        if (timescale == TIMESCALE_MS)
            return dts;
        // in case of fraction dts
        return (long) (((double) dts / timescale) * 1000d);
    }

    /**
     * Get PTS in milliseconds
     * @return PTS in milliseconds
     */
    long ptsMs() {
        if (timescale == TIMESCALE_MS)
            return dts + offset;
        // in case of fraction pts
        return (long) (((double) (dts + offset) / timescale) * 1000d);
    }

    long ptsUs() {
        return TimeUnit.MILLISECONDS.toMicros(ptsMs());
    }

    /**
     * Raw presentation time in timescale ticks, not milliseconds.
     */
    long pts() { return dts + offset;}

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        Timestamp that = (Timestamp) other;
        return timescale == that.timescale &&
                dts == that.dts &&
                offset == that.offset;
    }
}
