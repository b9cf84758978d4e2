// Stand-in for the SIP core library: a call of the in-memory engine, no media.
package org.linphone.core;

public class LinphoneCall {
    /**
     * Only a few of the real library's call states exist in this stub.
     */
    public enum State { IncomingReceived, Connected, StreamsRunning, Paused, CallEnd, CallReleased }

    State state = State.IncomingReceived;
    final LinphoneAddress remote;
    final String callId;
    final long start = System.currentTimeMillis();
    boolean answered;
    LinphoneCallLog log;

    LinphoneCall(LinphoneAddress remote, String callId) {
        this.remote = remote;
        this.callId = callId;
    }

    public State getState() { return state; }
    public LinphoneAddress getRemoteAddress() { return remote; }
    public LinphoneCallLog getCallLog() { return log; }
}
