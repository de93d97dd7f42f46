/*
 * Plays one streaming connection at a time. createStream opens the connection through
 * ConnectionManager, and the StreamListener callbacks sort the connection's announced streams into
 * per-connection video and audio sets, create a Player, request streams and hand ready buffers to
 * that Player. For SLDP URIs with two or more video streams, a Timer task regularly probes the
 * next higher video stream alongside the current one and compares the measured throughput with the
 * current stream's data rate; passing probes lead to a switch upward. The fields mState and
 * mProbeStep coordinate that switching across the Timer thread, the listener callbacks and
 * mHandler's thread. The public control methods throw IllegalStateException once release() has
 * nulled mHandler.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Receives buffer events from the connection layer. A player holds at most one connection, because
 * createStream refuses a second one while mConnections is non-empty.
 */
public class SldpPlayer implements StreamListener {
    private static final String TAG = "SldpPlayer";

    public enum STREAM_TYPE {
        UNKNOWN,
        VIDEO,
        AUDIO
    }

    public enum MODE {
        AUDIO_ONLY,
        VIDEO_ONLY,
        AUDIO_VIDEO
    }

    // Connection state
    public enum CONNECTION_STATE {
        INITIALIZED,
        CONNECTED,
        SETUP,
        PLAY,
        DISCONNECTED
    }

    // Playback state
    public enum PLAYBACK_STATE {
        BUFFERING,
        PLAYING,
        UPDATING_VIDEO,
        FAILED
    }

    // Status codes reported to PlayerListener
    public enum STATUS {
        SUCCESS,            // Status code for successful playback event
        CONN_FAIL,          // Cannot connect to server
        AUTH_FAIL,          // Cannot login with provided auth info
        HANDSHAKE_FAIL,     // Handshake failed
        CODEC_ERROR,        // MediaCodec failed
        NO_VIDEO_TRACK,     // Cannot find supported video track
        NO_AUDIO_TRACK,     // Cannot find supported audio track
        NO_DATA,            // Server does not send any audio/video data
        UNKNOWN_FAIL        // Unknown error
    }

    // to obtain information about streams
    public static class StreamInfo {
        /**
         * Filled by getStreams; size is set only for VIDEO entries and stays null for audio.
         */
        public int id;
        public STREAM_TYPE type;
        public Size size;
    }

    /**
     * Width and height pair; equals compares both fields, and toString renders width 1280, height
     * 720 as 1280x720.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Uses floating-point division, so 1920x1080 gives about 1.778. A zero height yields
         * Infinity, or NaN when width is also zero, rather than an exception.
         */
        public double getRatio() {
            return  (double)width / height;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Size that = (Size) o;
            return width == that.width && height == that.height;
        }
    }

    // Callbacks for connection, playback and metadata events
    public interface PlayerListener {
        // get playback state
        void onPlaybackStateChanged(
                PLAYBACK_STATE state,
                STATUS status,
                String message);

        /**
         * Failures that onStreamInfoReceived detects are passed to
         * ConnectionManager.notifyOnStateChange with DISCONNECTED and an empty JSONObject.
         */
        void onConnectionStateChanged(
                int connectionId,
                CONNECTION_STATE state,
                STATUS status,
                JSONObject obj);

        Handler getHandler();
        void onIcyMeta(int connectionId, byte[] b);
        void onRtmpMeta(int connectionId, JSONObject meta);
    }

    // Receives connection and playback events
    private PlayerListener mListener;

    /**
     * Only stored here. createStream and createPlayer read it, so a listener set after those calls
     * does not reach the existing connection or Player.
     */
    public void setListener(PlayerListener listener) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mListener = listener;
    }

    // Output surface
    private Surface mSurface;

    /**
     * Stored for createPlayer and checked by createStream; changing it later does not touch a
     * Player that already exists.
     */
    public void setSurface(Surface surface) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mSurface = surface;
    }

    /**
     * Returns the size of the video buffer that onBufferReady last made current; it is null until
     * the first video buffer plays, and stays null for audio-only playback.
     */
    public Size getSize() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        if (mVideoStream != null) {
            return mVideoStream.getSize();
        }

        return null;
    }

    /**
     * Builds new StreamInfo objects from ConnectionManager's buffers for the connection, keeping
     * only those of the given type; the list is empty when none match.
     */
    public List<StreamInfo> getStreams(int connectionId, STREAM_TYPE type) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        List<StreamInfo> streams = new ArrayList<>();
        Collection<StreamBuffer> streamBuffers = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        for (StreamBuffer s : streamBuffers) {
            if (s.getType() == type) {
                StreamInfo info = new StreamInfo();
                info.id = s.getStreamId();
                info.type = s.getType();
                if (type == STREAM_TYPE.VIDEO) {
                    info.size = s.getSize();
                }
                streams.add(info);
            }
        }
        return streams;
    }

    /**
     * Manual quality selection. It is ignored while a switch is pending or the player is starved.
     * Any probe target is cancelled and probing marked suspended, which holds until setAutoQuality
     * resumes it, even when no Player exists or the Player is not adaptive and so no stream gets
     * requested.
     */
    public void playStream(int connectionId, int streamId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mState == STATE.WILL_SWITCH || mState == STATE.STARVATION) {
            return;
        }
        // A resume that an earlier setAutoQuality() posted would restart the probe suspended here.
        mHandler.removeCallbacks(mResumeProbe);
        suspendProbe();
        if (mPlayer != null && mPlayer.isAdaptive()) {
            Collection<StreamBuffer> streamBuffers = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
            // Asking for the stream that is already in PLAY state changes nothing.
            for (StreamBuffer s : streamBuffers) {
                if (s.getStreamId() == streamId && s.getState() == StreamBuffer.STATE.PLAY) {
                    Log.d(TAG, String.format("ignore %d %s %s %s",
                            s.getStreamId(), s.getStream(), s.getType(), s.getState()));
                    return;
                }
            }

            // WILL_SWITCH makes onBufferReady adopt the next video buffer as current and blocks
            // further playStream calls until then. The third argument is 0 here, unlike probe
            // requests, which pass mProbeDuration.
            mState = STATE.WILL_SWITCH;
            ConnectionManager.INSTANCE.playStream(connectionId, new BaseConnection.PlayRequest(streamId, 0, 0));
        }
    }

    /**
     * Cancels any probe target. After 5000 ms on mHandler's thread, mResumeProbe turns a SUSPENDED
     * step back into INITIAL, so the Timer task starts probing upward again.
     */
    public void setAutoQuality() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        suspendProbe();
        resumeProbe(5000);
    }

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Player mPlayer;

    /**
     * This handler thread is passed to every Player built by createPlayerV16, and it also runs the
     * delayed posts from resumeProbe.
     */
    public SldpPlayer() {
        mHandlerThread = new HandlerThread("com.dorsara.sldp_player");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Tears down in this order: connections, per-connection sets, Player, probe Timer, then
     * pending handler posts. Nulling mHandler is what makes later public calls throw.
     */
    public void release() {
        Log.v(TAG, "release SldpPlayer");

        for (Integer connectionId : mConnections.keySet()) {
            ConnectionManager.INSTANCE.releaseConnection(connectionId);
        }

        mConnections.clear();
        mVideos.clear();
        mAudios.clear();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        stopHandlerThread();
        Log.v(TAG, "SldpPlayer released");
    }

    /**
     * quit() discards pending messages. join waits at most 500 ms, so release can return while the
     * thread is still finishing. An interrupt during the wait is re-asserted on the calling
     * thread.
     */
    private void stopHandlerThread() {
        if (mHandlerThread != null) {
            Log.v(TAG, "quit handlerThread");
            boolean status = mHandlerThread.quit();
            Log.v(TAG, "stop handlerThread " + status);
            try {
                mHandlerThread.join(500);
                Log.v(TAG, "join handlerThread " + mHandlerThread.isAlive());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mHandlerThread = null;
            }
            Log.v(TAG, "handlerThread stopped");
        }
    }

    /**
     * Keyed by connection id. createStream adds each key to all three maps, and releaseConnection
     * and release remove it from all three.
     */
    private Map<Integer, StreamConfig> mConnections = new ConcurrentHashMap<>();
    private Map<Integer, NavigableSet<StreamBuffer>> mVideos = new ConcurrentHashMap<>();
    private Map<Integer, NavigableSet<StreamBuffer>> mAudios = new ConcurrentHashMap<>();

    public int createStream(StreamConfig config) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        Log.v(TAG, String.format("Running on %s %s %d",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));
        // Only one connection per player; a second call returns -1 and leaves the existing
        // connection alone.
        if (!mConnections.isEmpty()) {
            return -1;
        }
        mState = STATE.INITIAL;
        mProbeStep = STEP.INITIAL;

        SCHEME scheme = findScheme(config.uri);

        // HTTP and HTTPS URIs may run without a surface, and so may audio-only requests.
        if (mSurface == null && scheme != SCHEME.ICECAST && config.mode != MODE.AUDIO_ONLY) {
            throw new IllegalArgumentException("Passed null surface, but requested video playback");
        }

        int connectionId = ConnectionManager.INSTANCE.createConnection(config, this, mListener);
        // Registers only when ConnectionManager returns an id other than -1. The TreeSets keep
        // BufferComparator order, which findLowest, findHighest, findHigher and sendPlay's floor
        // rely on.
        if (connectionId != -1) {
            mConnections.put(connectionId, config);
            mVideos.put(connectionId, new TreeSet<>(new BufferComparator()));
            mAudios.put(connectionId, new TreeSet<>(new BufferComparator()));
        }

        return connectionId;
    }

    /**
     * Besides dropping the id from the maps, it discards the Player and the probe Timer whatever
     * the id, since this class keeps one Player for its single connection.
     */
    public void releaseConnection(int connectionId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        ConnectionManager.INSTANCE.releaseConnection(connectionId);
        mConnections.remove(connectionId);
        mVideos.remove(connectionId);
        mAudios.remove(connectionId);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Works at most once per Player: while a Player exists, further stream info is ignored. It
     * sorts the buffers into the video and audio sets, derives the mode the stream offers,
     * reconciles it with the requested mode and creates the Player. Only for SLDP schemes does it
     * also request playback and possibly start probing.
     */
    @Override
    public void onStreamInfoReceived(final int connectionId) {
        if (mPlayer != null) {
            Log.w(TAG, "Ignore stream info");
            return;
        }
        final StreamConfig config = mConnections.get(connectionId);
        final NavigableSet<StreamBuffer> video = mVideos.get(connectionId);
        final NavigableSet<StreamBuffer> audio = mAudios.get(connectionId);
        // Returns quietly for an id this player no longer tracks, for example after
        // releaseConnection.
        if (config == null || video == null || audio == null) {
            return;
        }
        Collection<StreamBuffer> streamBuffers = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        for (StreamBuffer s : streamBuffers)
        {
            Log.d(TAG, String.format("%d %s %s %s",
                    s.getStreamId(), s.getStream(), s.getType(), s.getState()));
            if (s.getType() == STREAM_TYPE.VIDEO) {
                // A TreeSet does not add a buffer that BufferComparator ranks equal to one already
                // present.
                video.add(s);
            } else if (s.getType() == STREAM_TYPE.AUDIO) {
                audio.add(s);
            }
        }

        // The mode the stream can offer; a stream with no tracks at all is reported as
        // UNKNOWN_FAIL.
        MODE mode;
        if (video.size() > 0 && audio.size() > 0) {
            mode = MODE.AUDIO_VIDEO;
        } else if (video.size() > 0) {
            mode = MODE.VIDEO_ONLY;
        } else if (audio.size() > 0) {
            mode = MODE.AUDIO_ONLY;
        } else {
            notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.UNKNOWN_FAIL);
            return;
        }

        // The requested mode narrows to what exists. AUDIO_VIDEO requested on a video-only stream
        // becomes VIDEO_ONLY, while VIDEO_ONLY requested on an audio-only stream fails with
        // NO_VIDEO_TRACK. config.mode is overwritten on the stored StreamConfig, so sendPlay,
        // maybeStartProbe and restarts see the resolved mode.
        switch(config.mode) {
            case AUDIO_VIDEO:
                config.mode = mode;
                break;
            case VIDEO_ONLY:
                if (mode == MODE.AUDIO_ONLY) {
                    notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.NO_VIDEO_TRACK);
                    return;
                }
                config.mode = MODE.VIDEO_ONLY;
                break;
            case AUDIO_ONLY:
                if (mode == MODE.VIDEO_ONLY) {
                    notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.NO_AUDIO_TRACK);
                    return;
                }
                config.mode = MODE.AUDIO_ONLY;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // Created before any play request is sent, since onBufferReady ignores buffers while
        // mPlayer is null.
        mPlayer = createPlayer(connectionId, mSurface, config);

        // This method sends play requests and starts probing only for SLDP schemes.
        if (findScheme(config.uri) == SCHEME.SLDP) {
            sendPlay(connectionId, config);
            maybeStartProbe(connectionId);
        }
    }

    private void notifyOnStateChange(final int connectionId, final CONNECTION_STATE state, final STATUS status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId, state, status, new JSONObject());
    }

    /**
     * Sends one batched request holding at most one video and one audio stream, both starting at
     * config.offsetMs.
     */
    private void sendPlay(int connectionId, StreamConfig config) {
        NavigableSet<StreamBuffer> video = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audio = mAudios.get(connectionId);
        if (video == null || audio == null) {
            return;
        }
        Vector<BaseConnection.PlayRequest> request = new Vector<>();
        if (config.mode != MODE.AUDIO_ONLY) {
            StreamBuffer matchScreen = null;
            // floor picks the greatest video buffer ranked at or below a placeholder buffer of
            // initialResolution. When none ranks that low, or no initialResolution is set, the
            // first buffer in set order is used.
            if (config.initialResolution != null) {
                matchScreen = video.floor(StreamBuffer.createFakeBuffer(config.initialResolution.width, config.initialResolution.height));
            }
            if (matchScreen != null) {
                request.add(new BaseConnection.PlayRequest(matchScreen.getStreamId(), config.offsetMs, 0));
            } else {
                Iterator<StreamBuffer> videoIterator = video.iterator();
                if (videoIterator.hasNext()) {
                    request.add(new BaseConnection.PlayRequest(videoIterator.next().getStreamId(), config.offsetMs, 0));
                }
            }
        }
        // Audio always takes the first buffer in set order.
        if (config.mode != MODE.VIDEO_ONLY) {
            Iterator<StreamBuffer> audioIterator = audio.iterator();
            if (audioIterator.hasNext()) {
                request.add(new BaseConnection.PlayRequest(audioIterator.next().getStreamId(), config.offsetMs, 0));
            }
        }
        ConnectionManager.INSTANCE.playStreams(connectionId, request);
    }

    /**
     * Progress of the Timer-driven probe; see STEP.
     */
    private STEP mProbeStep = STEP.INITIAL;
    private Timer mTimer;
    /**
     * The current video buffer, set by onBufferReady and compared against findHighest by the Timer
     * task.
     */
    private StreamBuffer mVideoStream;
    /**
     * The higher stream being probed; suspendProbe clears it, and so does onBufferRelease once a
     * switch to it is requested.
     */
    private StreamBuffer mNextVideoStream;
    private StreamBuffer mAudioStream;
    /**
     * The Timer waits 5000 ms before its first check, then checks every 1000 ms.
     */
    private static final int INITIAL_DELAY = 5000;
    private static final int QUERY_PERIOD = 1000;
    /**
     * Probe length starts at 1000 ms and doubles after each passing probe while it is below 5000,
     * so successive probes last 1000, 2000, 4000 and 8000 ms before the task decides whether to go
     * higher or switch.
     */
    private static final int START_PROBE_DURATION = 1000;
    private static final int MAX_PROBE_DURATION = 5000;
    private int mProbeDuration = START_PROBE_DURATION;
    /**
     * Switching state shared by the buffer callbacks, playStream and the Timer task; see STATE.
     */
    private STATE mState = STATE.INITIAL;

    /**
     * Schedules the probe task only when video is wanted and the connection has at least two video
     * streams. The task runs on the Timer's own thread and reads and writes mState, mProbeStep and
     * the buffer fields that the listener callbacks also use.
     */
    private void maybeStartProbe(final int connectionId) {
        final StreamConfig config = mConnections.get(connectionId);
        final NavigableSet<StreamBuffer> video = mVideos.get(connectionId);
        if (config == null || video == null) {
            return;
        }

        if (config.mode != MODE.AUDIO_ONLY && video.size() >= 2) {
            mTimer = new Timer();

            mProbeStep = STEP.INITIAL;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // There is nothing to compare until onBufferReady has chosen a current video
                    // buffer.
                    if (mVideoStream == null) {
                        return;
                    }
                    if (mProbeStep == STEP.SUSPENDED) {
                        return;
                    }
                    // The current stream is already the top one; resetting the step lets probing
                    // restart if the current stream changes later.
                    if (mVideoStream == findHighest(connectionId)) {
                        // Nothing to probe, wait new data
                        mProbeStep = STEP.INITIAL;
                        return;
                    }
                    // Requests a time-limited play of the next higher stream if that stream is
                    // stopped. Setting PROBE first makes onBufferReady treat its buffer as a probe
                    // target instead of switching to it.
                    if (mProbeStep == STEP.INITIAL) {
                        if (mVideoStream == null) {
                            return;
                        }
                        StreamBuffer upBuffer = findHigher(mVideoStream);

                        if (upBuffer.getState() == StreamBuffer.STATE.STOP) {
                            Log.d(TAG, "Want probe from " + mVideoStream.getStream() + " to " + upBuffer.getStream() + " for " + mProbeDuration);

                            // ignore onBufferReady
                            mState = STATE.PROBE;
                            mProbeStep = STEP.IN_PROGRESS;
                            ConnectionManager.INSTANCE.playStream(connectionId, new BaseConnection.PlayRequest(upBuffer.getStreamId(), 0, mProbeDuration));
                        }

                    } else {
                        // Every step other than INITIAL lands here and waits until both buffers
                        // report finished probes before evaluating.
                        if (mVideoStream == null || mNextVideoStream == null) {
                            return;
                        }

                        Metrics metrics1 = mVideoStream.metrics();
                        Metrics metrics2 = mNextVideoStream.metrics();
                        if (metrics2.isProbeDone() && metrics1.isProbeDone()) {
                            metrics1.onGetProbeResults();
                            metrics2.onGetProbeResults();
                            // Dividing bytes by 128 gives kilobits (8 bits per byte, 1024 bits per
                            // kilobit). Bandwidth uses the measured real time and Rate the
                            // requested probe length. For example, 64000 bytes over 2000 ms of
                            // real time give 250, and over a 1000 ms probe give 500.
                            double Bandwidth_probe = metrics1.bytesProbe / 128. / (metrics1.getProbeRealTimeMs() / 1000.);
                            double Rate_probe = metrics1.bytesProbe / 128. / (metrics1.probeDurationMs / 1000.);
                            double Bandwidth2_probe = metrics2.bytesProbe / 128. / (metrics2.getProbeRealTimeMs() / 1000.);
                            double Rate2_probe = metrics2.bytesProbe / 128. / (metrics2.probeDurationMs / 1000.);

                            double Bandwidth_total = Bandwidth_probe + Bandwidth2_probe;

                            // Combined throughput below the current stream's own rate drops the
                            // probe; resumeProbe re-enables it after 10 s.
                            if (Bandwidth_total < Rate_probe) {
                                suspendProbe();
                                resumeProbe(10000);
                                // data rate > bandwidth
                                return;
                            }

                            // A passing probe shorter than MAX_PROBE_DURATION is repeated at
                            // double length. Cancelling the target leads onBufferRelease, which
                            // sees PROBE with DO_NEXT, to request it again for the new
                            // mProbeDuration.
                            if (mProbeDuration < MAX_PROBE_DURATION) {
                                mProbeStep = STEP.DO_NEXT;
                                mProbeDuration = mProbeDuration * 2;
                                mNextVideoStream.cancel();
                            } else {
                                // After a full-length pass, tries the stream above the target if
                                // its height fits within resolutionLimit. The old target is
                                // replaced before its release arrives, so onBufferRelease no
                                // longer matches it, and the new target is requested here
                                // directly.
                                StreamBuffer higher = findHigher(mNextVideoStream);
                                if (higher != null && config.resolutionLimit.height >= higher.getSize().height) {
                                    mProbeDuration = START_PROBE_DURATION;
                                    mProbeStep = STEP.DO_NEXT;
                                    mNextVideoStream.cancel();

                                    mNextVideoStream = higher;
                                    ConnectionManager.INSTANCE.playStream(connectionId, new BaseConnection.PlayRequest(mNextVideoStream.getStreamId(), 0, mProbeDuration));
                                } else {
                                    // No further stream fits, so the target is marked for
                                    // switching. Its cancel leads onBufferRelease to request it
                                    // without a duration, and onBufferReady in WILL_SWITCH then
                                    // makes it current.
                                    mProbeDuration = START_PROBE_DURATION;
                                    mState = STATE.WILL_SWITCH;
                                    mProbeStep = STEP.DONE;
                                    mNextVideoStream.cancel();
                                }
                            }
                        }
                    }
                }

            };

            mTimer.schedule(task, INITIAL_DELAY, QUERY_PERIOD);

        } else {
            Log.v(TAG, "Probe not started" + "; mode=" + config.mode +
                    "; videos count=" + video.size());
        }

    }

    @Override
    public void onCriticalBuffer(StreamBuffer buffer, long bufferLevelMs) {
        // Not implemented yet
    }

    @Override
    public void onLowBuffer(StreamBuffer buffer, long bufferLevelMs) {
        // Not implemented yet
    }

    /**
     * Routes each ready buffer by type: an audio buffer always becomes current and plays, while a
     * video buffer is handled according to mState.
     */
    @Override
    public void onBufferReady(StreamBuffer buffer) {
        if (mPlayer == null) {
            Log.v(TAG, "Ignore buffer ready");
            return;
        }

        STREAM_TYPE stream_type = ConnectionManager.INSTANCE.getStreamType(buffer.getConnectionId(), buffer.getStreamId());

        switch(stream_type) {
            case VIDEO:
                // Load first video to surface
                switch (mState) {
                    // On first play or a pending switch, the buffer becomes current, and PLAY_ONE
                    // ends the switch.
                    case INITIAL:
                    case WILL_SWITCH:
                        mVideoStream = buffer;
                        mState = STATE.PLAY_ONE;

                        mPlayer.playVideo(buffer);
                        Log.d(TAG, "play" +  mVideoStream.getStream() + "; state=" + mState);
                        break;
                    // During a probe, a buffer of a different stream is the probe target. It and
                    // the current stream each start measuring for mProbeDuration when their
                    // metrics allow it.
                    case PROBE:
                        if (!buffer.getStream().equals(mVideoStream.getStream())) {
                            mNextVideoStream = buffer;
                            mProbeStep = STEP.IN_PROGRESS;

                            if (mNextVideoStream.metrics().canStartProbe()) {
                                mNextVideoStream.metrics().startProbe(mProbeDuration);
                            }
                            if (mVideoStream.metrics().canStartProbe()) {
                                mVideoStream.metrics().startProbe(mProbeDuration);
                            }
                        }
                        break;
                    // A downward move plays through playLowestVideo instead of playVideo.
                    case WILL_GO_DOWN:
                        mVideoStream = buffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playLowestVideo(buffer);
                        break;
                    default:
                        break;
                }
                break;
            case AUDIO:
                mAudioStream = buffer;
                mPlayer.playAudio(buffer);
                break;
            default:
                break;
        }
    }

    /**
     * Serves two purposes: restarting after STARVATION once every current buffer is stopped, and
     * continuing the probe sequence when the released buffer is the probe target.
     */
    @Override
    public void onBufferRelease(StreamBuffer buffer) {
        Log.d(TAG, "onBufferRelease: connection_id=" + buffer.getConnectionId() +
                "; stream=" + buffer.getStream());
        if (mState == STATE.STARVATION) {
            boolean canRestart = false;
            if (mVideoStream != null && mAudioStream != null) {
                canRestart = mVideoStream.getState() == StreamBuffer.STATE.STOP &&
                        mAudioStream.getState() == StreamBuffer.STATE.STOP;
            } else if (mVideoStream != null) {
                canRestart = mVideoStream.getState() == StreamBuffer.STATE.STOP;
            } else if (mAudioStream != null) {
                canRestart = mAudioStream.getState() == StreamBuffer.STATE.STOP;
            }
            // A restart requires that no Player exists and throws otherwise. It creates a new
            // Player and starts again from the lowest video stream.
            if (canRestart) {
                if (mPlayer != null) {
                    throw new RuntimeException();
                }
                StreamConfig config = mConnections.get(buffer.getConnectionId());
                if (config == null) {
                    return;
                }
                mPlayer = createPlayer(buffer.getConnectionId(), mSurface, config);
                mState = STATE.INITIAL;

                if (mVideoStream != null) {
                    // If the lowest stream is not stopped, it is cancelled and this call sends no
                    // play request.
                    mVideoStream = findLowest(buffer.getConnectionId());
                    if (mVideoStream.getState() != StreamBuffer.STATE.STOP) {
                        mVideoStream.cancel();
                        return;
                    }
                }

                // Both streams restart at toleranceMs minus bufferingMs; for example, 3000 and
                // 1000 give an offset of 2000.
                int offset = config.toleranceMs - config.bufferingMs;
                if (mAudioStream != null) {
                    ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(), new BaseConnection.PlayRequest(mAudioStream.getStreamId(), offset, 0));
                }
                if (mVideoStream != null) {
                    ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(), new BaseConnection.PlayRequest(mVideoStream.getStreamId(), offset, 0));
                }
            }
        } else if (buffer == mNextVideoStream) {
            // The probe has decided on a switch: the target is requested with duration 0 and
            // cleared, so later releases no longer match it.
            if (mState == STATE.WILL_SWITCH && mProbeStep == STEP.DONE) {
                mNextVideoStream = null;

                ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(),
                        new BaseConnection.PlayRequest(buffer.getStreamId(), 0, 0)
                );
            } else if (mState == STATE.PROBE && mProbeStep == STEP.DO_NEXT) {
                ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(),
                        new BaseConnection.PlayRequest(buffer.getStreamId(), 0, mProbeDuration));
            }
        }
    }

    @Override
    public void onStarvation(StreamBuffer buffer) {
    }

    private void cancelActiveBuffer() {
        if (mVideoStream != null) {
            Log.d(TAG, "Cancelled " + mVideoStream.getStream());
            mVideoStream.cancel();
            mVideoStream = null;
        }
    }

    /**
     * Does nothing when no probe target exists. Otherwise it cancels the target, sets the step to
     * SUSPENDED and the duration back to 1000 ms, which keeps the Timer task idle until
     * mResumeProbe runs.
     */
    private void suspendProbe() {
        if (mNextVideoStream != null) {
            // cancel
            Log.d(TAG, "Probe cancelled " + mNextVideoStream.getStream());
            mNextVideoStream.cancel();
            mNextVideoStream = null;
            mProbeStep = STEP.SUSPENDED;
            mProbeDuration = START_PROBE_DURATION;
        }
    }

    /**
     * Resets a suspended step to INITIAL after the delay on mHandler's thread; a probe under way
     * by then is left to finish. Pending posts are dropped by release() and by playStream().
     */
    private void resumeProbe(int delay) {
        mHandler.postDelayed(mResumeProbe, delay);
    }

    /**
     * Kept as a single instance so that playStream can remove pending posts of exactly this
     * runnable. Only a SUSPENDED step is changed; any other step is left as it is.
     */
    private final Runnable mResumeProbe = new Runnable() {
        @Override
        public void run() {
            if (mProbeStep == STEP.SUSPENDED) {
                mProbeStep = STEP.INITIAL;
            }
        }
    };

    /**
     * Returns the first element in BufferComparator order; iterator().next() throws
     * NoSuchElementException if the connection's video set is empty.
     */
    private StreamBuffer findLowest(int connectionId) {
        NavigableSet<StreamBuffer> video = mVideos.get(connectionId);
        if (video == null) {
            return null;
        }
        return video.iterator().next();
    }

    /**
     * Returns the last element in BufferComparator order, or null for an empty set or an unknown
     * connection.
     */
    private StreamBuffer findHighest(int connectionId) {
        NavigableSet<StreamBuffer> video = mVideos.get(connectionId);
        if (video == null) {
            return null;
        }
        return video.descendingIterator().hasNext() ? video.descendingIterator().next() : null;
    }

    /**
     * Returns the next element above buffer in set order, or null when buffer is already last or
     * its connection is unknown.
     */
    private StreamBuffer findHigher(StreamBuffer buffer) {
        NavigableSet<StreamBuffer> video = mVideos.get(buffer.getConnectionId());
        if (video == null) {
            return null;
        }
        return video.higher(buffer);
    }

    /**
     * INITIAL is ready to start a probe, IN_PROGRESS has one running, DO_NEXT repeats it with a
     * longer duration, DONE has requested a switch, and SUSPENDED pauses probing until
     * mResumeProbe runs.
     */
    private enum STEP {
        INITIAL,
        IN_PROGRESS,
        DO_NEXT,
        DONE,
        SUSPENDED,
    }

    /**
     * PLAY_ONE has one video stream playing, WILL_SWITCH makes the next video buffer current, and
     * PROBE treats other video buffers as probe targets. WILL_GO_DOWN and STARVATION select the
     * lowest-stream and restart paths in the buffer callbacks.
     */
    private enum STATE {
        INITIAL,
        PLAY_ONE,
        WILL_SWITCH,
        WILL_GO_DOWN,
        STARVATION,
        PROBE
    }

    private boolean isMediaSyncBanned(MODE mode) {

        if (mode == MODE.VIDEO_ONLY) {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                return false;
            }
            return true;
        }
        return false;
    }

    enum SCHEME {
        RTMP,
        SLDP,
        ICECAST,
        UNKNOWN,
    }

    /**
     * Always builds a PlayerV16 on mHandler's thread and configures it from the current listener,
     * volume and config; the scheme is only logged. The maximum video size comes from the
     * highest-ranked stream, so it is set before any stream plays.
     */
    private Player createPlayer(int connectionId, Surface surface, StreamConfig config) {
        SCHEME scheme = findScheme(config.uri);
        Log.d(TAG, "scheme=" + scheme);
        Log.d(TAG, "audio/video mode=" + config.mode);

        Player player = createPlayerV16(config);

        player.setListener(mListener);
        player.setVolume(mGain);
        player.setBuffering(config.bufferingMs);
        player.setThreshold(config.thresholdMs);

        player.setSurface(surface);
        player.setMode(config.mode);
        StreamBuffer highest = findHighest(connectionId);
        if (highest != null) {
            player.setMaxVideoSize(highest.getSize());
        }

        return player;
    }

    private PlayerV16 createPlayerV16(StreamConfig config) {
        return new PlayerV16(mHandler);
    }

    private PlayerV23 createPlayerV23(StreamConfig config) {
        return new PlayerV23(mHandler);
    }

    // The volume asked for, handed to each player as it is created.
    private float mGain = Player.GAIN_MAX;

    /**
     * Applied to the current Player at once and remembered in mGain for Players created later,
     * such as after a restart.
     */
    public void setVolume(float gain) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mGain = gain;
        if (mPlayer != null) {
            mPlayer.setVolume(gain);
        }
    }

    public float getVolume() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Without a player, reports the volume asked for (full volume 1.0 by default).
        return mPlayer != null ? mPlayer.getVolume() : mGain;
    }

    /**
     * Maps schemes case-insensitively: http and https to ICECAST; sldp, sldps, ws and wss to SLDP;
     * rtmp to RTMP. A string without a scheme, or with any other scheme, gives UNKNOWN.
     */
    static SCHEME findScheme(String uriStr) {
        Uri uri = Uri.parse(uriStr);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return SCHEME.UNKNOWN;
        }
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return SCHEME.ICECAST;
        }
        if (scheme.equalsIgnoreCase("sldp") || scheme.equalsIgnoreCase("sldps")  || scheme.equalsIgnoreCase("ws") || scheme.equalsIgnoreCase("wss")) {
            return SCHEME.SLDP;
        }
        if (scheme.equalsIgnoreCase("rtmp")) {
            return SCHEME.RTMP;
        }
        return SCHEME.UNKNOWN;
    }
}
