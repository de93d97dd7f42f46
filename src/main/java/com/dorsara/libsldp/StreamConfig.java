package com.dorsara.libsldp;

public class StreamConfig {
    /* mode:
    default value: AUDIO_VIDEO
    */
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;
    public SldpPlayer.Size initialResolution; // initial resolution for the player
    public SldpPlayer.Size resolutionLimit;   // maximal allowed resolution
    public int offsetMs;
    public String uri;             // stream uri

    public int bufferingMs = 1000;
    public int thresholdMs = 1000;
    @Deprecated
    public int toleranceMs = 3000;

    /**
     * Final and fixed at true, so callers can read this flag but can never change it per stream.
     */
    public final boolean disableMediaSyncApi = true;
}
