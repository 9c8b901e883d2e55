// Stand-in for the Sinch SDK (com.sinch.android.rtc.calling.CallClient), a calling service that cannot
// be had here. Places calls to other clients of this process (looked up by user id) and keeps this
// client's calls by call id.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallClient {
    private final SinchClient client;
    private final List<CallClientListener> listeners = new ArrayList<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();

    public CallClient(SinchClient client) {
        this.client = client;
    }

    public void addCallClientListener(CallClientListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Calls the client started under remoteUserId. It is told through onIncomingCall and this side
     * gets onCallProgressing; if no such client is started (or it does not support calling) the call
     * ends at once.
     */
    public Call callUser(String remoteUserId) {
        String callId = UUID.randomUUID().toString();
        Call outgoing = new Call(this, callId, remoteUserId, Call.Direction.OUTGOING);
        register(outgoing);

        SinchClient callee = SinchClient.findStarted(remoteUserId);
        if (callee == null || callee == client || !callee.isCallingSupported()) {
            outgoing.endLocally();
            return outgoing;
        }
        CallClient calleeClient = callee.getCallClient();
        Call incoming = new Call(calleeClient, callId, client.getLocalUserId(), Call.Direction.INCOMING);
        Call.link(outgoing, incoming);
        calleeClient.register(incoming);
        calleeClient.deliverIncoming(incoming);
        outgoing.progressing();
        return outgoing;
    }

    /** This client's call with the given id, or null. */
    public Call getCall(String callId) {
        synchronized (calls) {
            return calls.get(callId);
        }
    }

    void register(Call call) {
        synchronized (calls) {
            calls.put(call.getCallId(), call);
        }
    }

    void unregister(Call call) {
        synchronized (calls) {
            if (calls.get(call.getCallId()) == call) {
                calls.remove(call.getCallId());
            }
        }
    }

    private void deliverIncoming(final Call call) {
        Call.onMainLooper(new Runnable() {
            @Override
            public void run() {
                List<CallClientListener> snapshot;
                synchronized (listeners) {
                    snapshot = new ArrayList<>(listeners);
                }
                for (CallClientListener listener : snapshot) {
                    listener.onIncomingCall(CallClient.this, call);
                }
            }
        });
    }

    /** Ends every call of this client (used when the client terminates). */
    public void hangupAll() {
        List<Call> snapshot;
        synchronized (calls) {
            snapshot = new ArrayList<>(calls.values());
        }
        for (Call call : snapshot) {
            call.hangup();
        }
    }
}
