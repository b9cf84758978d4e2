// Stand-in for the SIP core library: credentials of one account, kept in memory.
package org.linphone.core;

/**
 * Holds one account's credentials in memory only; every getter returns its constructor argument
 * unchanged, and there are no setters.
 */
public class LinphoneAuthInfo {
    final String username, userid, passwd, ha1, realm, domain;

    LinphoneAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.passwd = passwd;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() { return username; }
    public String getUserId() { return userid; }
    public String getPassword() { return passwd; }
    public String getRealm() { return realm; }
    public String getDomain() { return domain; }
}
