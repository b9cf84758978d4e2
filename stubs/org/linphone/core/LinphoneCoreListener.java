// Stand-in for the SIP core library: in-memory engine, no network or media.
package org.linphone.core;

/**
 * Only callState here; the library's listener declares many more callbacks.
 */
public interface LinphoneCoreListener {
    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
