/*
 * Collects package-wide timing, interval and tolerance constants, plus NO_VALUE set to -1; the
 * private constructor blocks instantiation.
 */
package com.dorsara.libsldp;

final class C {

    static final int DEQUEUE_TIMEOUT = 100 * 1000;
    static final int SLEEP_TIME = 30;
    static final int START_CACHE_LVL_CHECK_TIME = 100;
    static final int NO_VALUE = -1;
    static final int WATCH_STARVATION_INTERVAL = 100;
    static final int DRIFT_TOLERANCE = 300;

    private C() {}
}
