// Stand-in for the SIP core library: an account; its registration state is computed, nothing is sent.
package org.linphone.core;

public class LinphoneProxyConfig {
    private final LinphoneCore core;
    private final String identity, proxy;
    private final LinphoneAddress address;
    private boolean register, publish;
    private int expires = 3600, publishExpires = 3600;
    private LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(LinphoneCore core, String identity, LinphoneAddress address, String proxy, boolean register) {
        this.core = core;
        this.identity = identity;
        this.address = address;
        this.proxy = proxy;
        this.register = register;
    }

    public String getIdentity() { return identity; }
    public LinphoneAddress getAddress() { return address; }
    public String getProxy() { return proxy; }
    public String getRealm() { return null; } // no realm is ever set on these accounts
    public LinphoneCore.RegistrationState getState() { return state; }

    public void edit() {}

    /**
     * Sets the state at once from network reachability and stored credentials, whereas the library
     * sends a REGISTER and reports the result later.
     */
    public void done() {
        update();
        core.save();
    }

    void update() {
        if (!register || !core.isNetworkReachable()) state = LinphoneCore.RegistrationState.RegistrationNone;
        else if (core.findAuthInfo(address.getUserName(), null, address.getDomain()) != null) state = LinphoneCore.RegistrationState.RegistrationOk;
        else state = LinphoneCore.RegistrationState.RegistrationFailed;
    }

    void setState(LinphoneCore.RegistrationState state) { this.state = state; }

    public void enableRegister(boolean enable) { register = enable; }
    public boolean registerEnabled() { return register; }
    public void enablePublish(boolean enable) { publish = enable; }
    public void setPublishExpires(int seconds) { publishExpires = seconds; }
    public void pauseRegister() {} // registrations are never refreshed by time here, so nothing to pause
    public void setExpires(int seconds) { expires = seconds; }
    public int getExpires() { return expires; }
}
