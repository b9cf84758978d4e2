// Stand-in for the SIP core library: builds the in-memory engine and its value objects.
package org.linphone.core;

/**
 * Builds the in-memory engine and its value objects directly with their constructors, with no
 * native library behind them.
 */
public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    private LinphoneCoreFactory() {}

    public static LinphoneCoreFactory instance() { return INSTANCE; }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String configPath) {
        return new LinphoneCore(listener, configPath);
    }

    public LinphoneAddress createLinphoneAddress(String sipUri) throws LinphoneCoreException {
        return LinphoneAddress.parse(sipUri);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new LinphoneAuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    public LinphoneAccountCreator createAccountCreator(LinphoneCore lc, String url) {
        return new LinphoneAccountCreator(lc, url);
    }
}
