// Stand-in for the Sinch SDK (com.sinch.android.rtc.calling.Call), a calling service that cannot be
// had here. One side of a call between two clients of this process; answer and hangup reach the
// CallListeners of both sides (on the main looper). No audio is carried.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one shared lock and, for a linked pair, a peer reference, so that answer and hangup change
 * both sides' state and timestamps in one step, unlike the Sinch SDK, where the other side learns
 * of them through the Sinch service. Listeners are still told later, through runnables posted to
 * the main looper, each working on a copy of its listener list. A call moves from INITIATING
 * through PROGRESSING and ESTABLISHED to ENDED; link puts the callee's side straight into
 * PROGRESSING, and hangup leaves a side that has already ENDED alone.
 */
public class Call {
    enum Direction { INCOMING, OUTGOING }

    enum State { INITIATING, PROGRESSING, ESTABLISHED, ENDED }

    private static final Object LOCK = new Object();

    private final CallClient owner;
    private final String callId;
    private final String remoteUserId;
    private final Direction direction;
    private final List<CallListener> listeners = new ArrayList<>();
    private final CallDetails details = new CallDetails(this);

    private Call peer;
    private State state = State.INITIATING;
    private long establishedAt = -1;
    private long endedAt = -1;

    Call(CallClient owner, String callId, String remoteUserId, Direction direction) {
        this.owner = owner;
        this.callId = callId;
        this.remoteUserId = remoteUserId;
        this.direction = direction;
    }

    static void link(Call a, Call b) {
        synchronized (LOCK) {
            a.peer = b;
            b.peer = a;
            b.state = State.PROGRESSING;
        }
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public CallDetails getDetails() {
        return details;
    }

    public void addCallListener(CallListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeCallListener(CallListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Answers an incoming call that is still ringing: both sides get onCallEstablished. */
    public void answer() {
        Call other;
        synchronized (LOCK) {
            if (direction != Direction.INCOMING || state != State.PROGRESSING || peer == null) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            other = peer;
            state = State.ESTABLISHED;
            establishedAt = now;
            other.state = State.ESTABLISHED;
            other.establishedAt = now;
        }
        dispatch(this, State.ESTABLISHED);
        dispatch(other, State.ESTABLISHED);
    }

    /** Ends (or rejects) the call: both sides get onCallEnded. */
    public void hangup() {
        Call other;
        synchronized (LOCK) {
            if (state == State.ENDED) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            state = State.ENDED;
            endedAt = now;
            other = peer;
            if (other != null && other.state != State.ENDED) {
                other.state = State.ENDED;
                other.endedAt = now;
            } else {
                other = null;
            }
        }
        owner.unregister(this);
        dispatch(this, State.ENDED);
        if (other != null) {
            other.owner.unregister(other);
            dispatch(other, State.ENDED);
        }
    }

    /** The outgoing side reached the callee, which is now ringing. */
    void progressing() {
        synchronized (LOCK) {
            if (state != State.INITIATING) {
                return;
            }
            state = State.PROGRESSING;
        }
        dispatch(this, State.PROGRESSING);
    }

    /** Ends a call that never reached anyone (callee not available). */
    void endLocally() {
        synchronized (LOCK) {
            state = State.ENDED;
            endedAt = SystemClock.elapsedRealtime();
        }
        owner.unregister(this);
        dispatch(this, State.ENDED);
    }

    int durationSeconds() {
        synchronized (LOCK) {
            if (establishedAt < 0) {
                return 0;
            }
            long end = endedAt >= 0 ? endedAt : SystemClock.elapsedRealtime();
            return (int) ((end - establishedAt) / 1000L);
        }
    }

    static void onMainLooper(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static void dispatch(final Call call, final State event) {
        onMainLooper(new Runnable() {
            @Override
            public void run() {
                List<CallListener> snapshot;
                synchronized (call.listeners) {
                    snapshot = new ArrayList<>(call.listeners);
                }
                for (CallListener listener : snapshot) {
                    switch (event) {
                        case PROGRESSING:
                            listener.onCallProgressing(call);
                            break;
                        case ESTABLISHED:
                            listener.onCallEstablished(call);
                            break;
                        case ENDED:
                            listener.onCallEnded(call);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
}
