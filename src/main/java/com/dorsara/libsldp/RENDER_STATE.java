package com.dorsara.libsldp;

/**
 * States that the audio and video renderers report to their RendererListener.
 */
enum RENDER_STATE {
    INITIALIZED,
    STARTED,
    FAILED
}
