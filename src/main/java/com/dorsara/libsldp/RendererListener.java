/*
 * Callbacks through which renderers report state and reach the player's handler.
 */
package com.dorsara.libsldp;

import android.os.Handler;

interface RendererListener {
    Handler getHandler();

    void onVideoRenderStateChanged(RENDER_STATE state);

    void onAudioRenderStateChanged(RENDER_STATE state);
}
