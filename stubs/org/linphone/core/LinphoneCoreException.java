// Stand-in for the SIP core library: in-memory engine, no network or media.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
