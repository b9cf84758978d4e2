// Stand-in for the SIP core library: a parsed "sip:user@host[:port][;transport=tcp|tls]" address.
package org.linphone.core;

public class LinphoneAddress {
    public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls }

    private final String user, host;
    private final int port;
    private final TransportType transport;

    private LinphoneAddress(String user, String host, int port, TransportType transport) {
        this.user = user;
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    /**
     * This stub reads only the sip: scheme, user, host, port and transport, and drops any other
     * URI parameter. The real library also parses display names and sips: addresses.
     */
    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        String s = text == null ? "" : text.trim();
        if (!s.regionMatches(true, 0, "sip:", 0, 4)) throw new LinphoneCoreException("Not a sip address: " + text);
        String[] parts = s.substring(4).split(";");
        TransportType transport = TransportType.LinphoneTransportUdp;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim().toLowerCase();
            if (!p.startsWith("transport=")) continue;
            switch (p.substring(10)) {
                case "udp": transport = TransportType.LinphoneTransportUdp; break;
                case "tcp": transport = TransportType.LinphoneTransportTcp; break;
                case "tls": transport = TransportType.LinphoneTransportTls; break;
                default: throw new LinphoneCoreException("Unknown transport in " + text);
            }
        }
        String rest = parts.length > 0 ? parts[0] : "";
        String user = null;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            user = rest.substring(0, at);
            rest = rest.substring(at + 1);
            if (user.isEmpty()) throw new LinphoneCoreException("Empty user in " + text);
        }
        String host = rest, portText = null;
        int colon = rest.startsWith("[") ? rest.indexOf(':', Math.max(rest.indexOf(']'), 0)) : rest.indexOf(':');
        if (colon >= 0) {
            host = rest.substring(0, colon);
            portText = rest.substring(colon + 1);
        }
        if (host.isEmpty()) throw new LinphoneCoreException("No host in " + text);
        int port = 0;
        if (portText != null) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                port = -1;
            }
            if (port < 1 || port > 65535) throw new LinphoneCoreException("Bad port in " + text);
        }
        return new LinphoneAddress(user, host, port, transport);
    }

    public String getUserName() { return user; }
    public String getDomain() { return host; }
    public int getPort() { return port; }
    public TransportType getTransport() { return transport; }

    public String asString() {
        String s = "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "");
        if (transport == TransportType.LinphoneTransportTcp) s += ";transport=tcp";
        else if (transport == TransportType.LinphoneTransportTls) s += ";transport=tls";
        return s;
    }

    // No display names are kept here, so the URI alone is the whole address.
    public String asStringUriOnly() { return asString(); }

    @Override
    public String toString() { return asString(); }
}
