// Stand-in for the SIP core library: a plain holder of the core and the account server URL.
package org.linphone.core;

public class LinphoneAccountCreator {
    private final LinphoneCore core;
    private final String url;

    public LinphoneAccountCreator(LinphoneCore core, String url) {
        this.core = core;
        this.url = url;
    }
}
