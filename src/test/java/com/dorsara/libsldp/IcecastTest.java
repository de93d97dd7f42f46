package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.dorsara.libsldp.SldpPlayer.CONNECTION_STATE;
import com.dorsara.libsldp.SldpPlayer.PLAYBACK_STATE;
import com.dorsara.libsldp.SldpPlayer.STATUS;
import com.dorsara.libsldp.example.Host;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcecastTest {
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private JSONObject mLastInfo;
    private SldpPlayer mPlayer;

    private final SldpPlayer.PlayerListener mListener = new SldpPlayer.PlayerListener() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onPlaybackStateChanged(PLAYBACK_STATE state, STATUS status, String message) {
            mEvents.add(state + "/" + status);
        }

        @Override
        public void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject obj) {
            mLastInfo = obj;
            mEvents.add(state + "/" + status);
        }

        @Override
        public Handler getHandler() {
            return mHandler;
        }

        @Override
        public void onIcyMeta(int connectionId, byte[] b) {
            mEvents.add("icy");
        }

        @Override
        public void onRtmpMeta(int connectionId, JSONObject meta) {
        }
    };

    @Before
    public void setUp() {
        Host.setUp();
        mPlayer = new SldpPlayer();
        mPlayer.setListener(mListener);
    }

    @After
    public void tearDown() {
        mPlayer.release();
    }

    private int play(String uri) {
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        return mPlayer.createStream(config);
    }

    @Test
    public void refusedPortEndsWithConnFail() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertTrue(play("http://127.0.0.1:" + port + "/mp3") > 0);
        assertTrue(Host.runUntil(() -> !mEvents.isEmpty(), 5000));
        assertEquals("[DISCONNECTED/CONN_FAIL]", mEvents.toString());
    }
}
