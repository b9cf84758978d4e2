// Stand-in for the SIP core library: the record a finished call leaves.
package org.linphone.core;

public class LinphoneCallLog {
    private final long timestamp;
    private final String callId, status;
    private final LinphoneAddress from;

    LinphoneCallLog(long timestamp, String callId, LinphoneAddress from, String status) {
        this.timestamp = timestamp;
        this.callId = callId;
        this.from = from;
        this.status = status;
    }

    public long getTimestamp() { return timestamp; }
    public String getCallId() { return callId; }
    public LinphoneAddress getFrom() { return from; }
    /**
     * The status is a plain string here, whereas the real library gives a call-status enum.
     */
    public String getStatus() { return status; }

    @Override
    public String toString() {
        return "CallLog[from=" + from + ", status=" + status + ", timestamp=" + timestamp + ", callId=" + callId + "]";
    }
}
