/*
 * Shows how the player is driven from an Activity. It creates a SldpPlayer when created and
 * registers itself as both the surface callback and the player listener. It starts a stream only
 * once the SurfaceView has a Surface, using the URI from the Intent extra and a 3840x2160
 * resolution limit. It prints each connection, playback and metadata event the player reports, and
 * releases the player in onDestroy.
 */
package com.dorsara.libsldp.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.StreamConfig;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Plays the URI given as the "uri" extra into a SurfaceView and prints every event of the player.
 */
public class ExampleActivity extends Activity implements SurfaceHolder.Callback, SldpPlayer.PlayerListener {
    public static final String EXTRA_URI = "uri";

    /**
     * getHandler returns this main-looper Handler, so listener calls posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SldpPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
        // The player exists from here on, but no stream is created until surfaceCreated supplies a
        // Surface for the video.
        mPlayer = new SldpPlayer();
        mPlayer.setListener(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface is handed to the player before createStream, so the stream starts with its
        // output already set.
        mPlayer.setSurface(holder.getSurface());
        StreamConfig config = new StreamConfig();
        config.uri = getIntent().getStringExtra(EXTRA_URI);
        // Probing runs on any stream with two or more renditions and needs a limit with three.
        config.resolutionLimit = new SldpPlayer.Size(3840, 2160);
        int connectionId = mPlayer.createStream(config);
        System.out.println("createStream " + config.uri + " -> " + connectionId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy.
        mPlayer.release();
        System.out.println("released");
        super.onDestroy();
    }

    @Override
    public void onConnectionStateChanged(int connectionId, SldpPlayer.CONNECTION_STATE state,
                                         SldpPlayer.STATUS status, JSONObject obj) {
        System.out.println("connection " + connectionId + " " + state + " " + status + " " + obj);
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String message) {
        // The message is appended only when it is non-null and non-empty, so a bare state line
        // gets no trailing space.
        System.out.println("playback " + state + " " + status + (message != null && !message.isEmpty() ? " " + message : ""));
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onIcyMeta(int connectionId, byte[] b) {
        // A block is padded with zeros to a multiple of 16 bytes.
        System.out.println("icy " + connectionId + " " + new String(b, StandardCharsets.UTF_8).trim());
    }

    @Override
    public void onRtmpMeta(int connectionId, JSONObject meta) {
        System.out.println("rtmp " + connectionId + " " + meta);
    }
}
