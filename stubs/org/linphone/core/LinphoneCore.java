// Stand-in for the SIP core library: in-memory engine, no network or media. Accounts, credentials and
// call logs are kept in a java.util.Properties file at the config path, like the real engine's config file.
package org.linphone.core;

import org.linphone.mediastream.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    private final String configPath;
    private volatile LinphoneCoreListener listener;
    private final List<LinphoneProxyConfig> proxies = new CopyOnWriteArrayList<>();
    private final List<LinphoneAuthInfo> auths = new CopyOnWriteArrayList<>();
    private final List<LinphoneCall> calls = new CopyOnWriteArrayList<>();
    private final List<LinphoneCallLog> logs = new CopyOnWriteArrayList<>(); // newest first
    private final PayloadType[] audioCodecs = { new PayloadType("opus", 48000), new PayloadType("speex", 16000),
            new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000), new PayloadType("G722", 8000), new PayloadType("GSM", 8000) };
    private final PayloadType[] videoCodecs = { new PayloadType("VP8", 90000), new PayloadType("H264", 90000),
            new PayloadType("MP4V-ES", 90000), new PayloadType("H263", 90000) };
    private final StringBuffer dtmfsSent = new StringBuffer();
    private volatile char tonePlaying; // 0 when no local DTMF tone is playing
    private volatile LinphoneProxyConfig defaultProxy;
    private volatile int incomingTimeout = 30;
    private volatile boolean reachable = true;

    LinphoneCore(LinphoneCoreListener listener, String configPath) {
        this.listener = listener;
        this.configPath = configPath;
        load();
    }

    // accounts

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
        return new LinphoneProxyConfig(this, identity, LinphoneAddress.parse(identity), proxy, enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        if (cfg == null || proxies.contains(cfg)) return;
        proxies.add(cfg);
        cfg.update();
        save();
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (cfg == null || !proxies.remove(cfg)) return;
        if (defaultProxy == cfg) defaultProxy = null;
        // The account state is set at once here, whereas the real core unregisters over the
        // network and reports the result later.
        cfg.setState(cfg.getState() == RegistrationState.RegistrationOk ? RegistrationState.RegistrationCleared : RegistrationState.RegistrationNone);
        save();
    }

    public LinphoneProxyConfig[] getProxyConfigList() { return proxies.toArray(new LinphoneProxyConfig[0]); }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxy = cfg;
        save();
    }

    public LinphoneProxyConfig getDefaultProxyConfig() { return defaultProxy; }

    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxies) cfg.update();
    }

    // credentials

    public void addAuthInfo(LinphoneAuthInfo info) {
        if (info == null) return;
        for (LinphoneAuthInfo old : auths) {
            if (same(old.username, info.username) && same(old.domain, info.domain)) auths.remove(old);
        }
        auths.add(info);
        save();
        for (LinphoneProxyConfig cfg : proxies) {
            if (cfg.getState() == RegistrationState.RegistrationFailed) cfg.update(); // retried with the new credentials
        }
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        if (auths.remove(info)) save();
    }

    public LinphoneAuthInfo[] getAuthInfosList() { return auths.toArray(new LinphoneAuthInfo[0]); }

    // A null realm or domain in the query is ignored; a null one in an auth info matches any.
    public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        for (LinphoneAuthInfo info : auths) {
            if (same(info.username, username)
                    && (domain == null || info.domain == null || info.domain.equalsIgnoreCase(domain))
                    && (realm == null || info.realm == null || info.realm.equals(realm))) return info;
        }
        return null;
    }

    private static boolean same(String a, String b) { return a == null ? b == null : a.equals(b); }

    // calls

    /** The host's part: puts an incoming call from the given address into the core. */
    public LinphoneCall receiveIncomingCall(String fromSipAddress, String callId) {
        LinphoneAddress from;
        try {
            from = LinphoneAddress.parse(fromSipAddress);
        } catch (LinphoneCoreException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        LinphoneCall call = new LinphoneCall(from, callId);
        calls.add(call);
        changeState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    /**
     * In this stub acceptCall reports Connected and then StreamsRunning to the listener before it
     * returns. The real core reports call states later, from its iterate loop.
     */
    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call == null || !calls.contains(call) || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        call.answered = true;
        changeState(call, LinphoneCall.State.Connected, "Connected");
        if (call.state == LinphoneCall.State.Connected) changeState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /**
     * Here CallEnd and CallReleased are both reported at once inside terminateCall, whereas the
     * real core releases the call later.
     */
    public void terminateCall(LinphoneCall call) {
        if (call == null || !calls.remove(call)) return;
        call.log = new LinphoneCallLog(call.start, call.callId, call.remote, call.answered ? "Success" : "Declined");
        logs.add(0, call.log);
        save();
        changeState(call, LinphoneCall.State.CallEnd, "Call ended");
        changeState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    private void changeState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        LinphoneCoreListener l = listener;
        if (l != null) l.callState(this, call, state, message);
    }

    public LinphoneCall[] getCalls() { return calls.toArray(new LinphoneCall[0]); }

    public int getCallsNb() { return calls.size(); }

    public LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.StreamsRunning || call.state == LinphoneCall.State.Connected) return call;
        }
        return null;
    }

    public boolean isIncall() {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.StreamsRunning || call.state == LinphoneCall.State.Connected
                    || call.state == LinphoneCall.State.Paused) return true;
        }
        return false;
    }

    /**
     * Calls go straight to Paused in this stub, with no Pausing state in between as in the real
     * core.
     */
    public void pauseAllCalls() {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.StreamsRunning || call.state == LinphoneCall.State.Connected) {
                changeState(call, LinphoneCall.State.Paused, "Call paused");
            }
        }
    }

    /**
     * Resuming goes straight to StreamsRunning here, with no Resuming state as in the real core.
     */
    public void resumeCall(LinphoneCall call) {
        if (call != null && calls.contains(call) && call.state == LinphoneCall.State.Paused) {
            changeState(call, LinphoneCall.State.StreamsRunning, "Call resumed");
        }
    }

    // An incoming call is never ended by time here: the timeout is only kept.
    public int getIncomingTimeout() { return incomingTimeout; }
    public void setIncomingTimeout(int seconds) { incomingTimeout = seconds; }

    // network

    public void setNetworkReachable(boolean isReachable) {
        reachable = isReachable;
        refreshRegisters();
    }

    public boolean isNetworkReachable() { return reachable; }

    // DTMF

    public void sendDtmf(char digit) {
        // Digits are only recorded here, and only while a call is up, whereas the real core sends
        // them over the call.
        if (isIncall()) dtmfsSent.append(digit);
    }

    /** The host's part: every digit sent during calls, in order. */
    public String getDtmfsSent() { return dtmfsSent.toString(); }

    /**
     * Only the digit is remembered here: no tone is played and the duration is ignored, unlike the
     * real core.
     */
    public void playDtmf(char digit, int durationMs) { tonePlaying = digit; }
    public void stopDtmf() { tonePlaying = 0; }

    // codecs

    public PayloadType[] getAudioCodecs() { return audioCodecs.clone(); }
    public PayloadType[] getVideoCodecs() { return videoCodecs.clone(); }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        if (!isOwn(pt)) throw new LinphoneCoreException("Unknown payload type: " + pt);
        pt.enabled = enable;
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) { return isOwn(pt) && pt.enabled; }

    private boolean isOwn(PayloadType pt) {
        for (PayloadType p : audioCodecs) if (p == pt) return true;
        for (PayloadType p : videoCodecs) if (p == pt) return true;
        return false;
    }

    // call logs

    public LinphoneCallLog[] getCallLogs() { return logs.toArray(new LinphoneCallLog[0]); }

    public void removeCallLog(LinphoneCallLog log) {
        if (logs.remove(log)) save();
    }

    /**
     * destroy only drops the listener here and leaves calls and state in place, whereas the real
     * core is freed.
     */
    public void destroy() { listener = null; }

    // persistence

    synchronized void save() {
        if (configPath == null) return;
        Properties p = new Properties();
        List<LinphoneProxyConfig> cfgs = new ArrayList<>(proxies);
        p.setProperty("proxy.count", String.valueOf(cfgs.size()));
        p.setProperty("proxy.default", String.valueOf(cfgs.indexOf(defaultProxy)));
        for (int i = 0; i < cfgs.size(); i++) {
            LinphoneProxyConfig c = cfgs.get(i);
            put(p, "proxy." + i + ".identity", c.getIdentity());
            put(p, "proxy." + i + ".proxy", c.getProxy());
            put(p, "proxy." + i + ".register", String.valueOf(c.registerEnabled()));
            put(p, "proxy." + i + ".expires", String.valueOf(c.getExpires()));
        }
        List<LinphoneAuthInfo> infos = new ArrayList<>(auths);
        p.setProperty("auth.count", String.valueOf(infos.size()));
        for (int i = 0; i < infos.size(); i++) {
            LinphoneAuthInfo a = infos.get(i);
            put(p, "auth." + i + ".username", a.username);
            put(p, "auth." + i + ".userid", a.userid);
            put(p, "auth." + i + ".passwd", a.passwd);
            put(p, "auth." + i + ".ha1", a.ha1);
            put(p, "auth." + i + ".realm", a.realm);
            put(p, "auth." + i + ".domain", a.domain);
        }
        List<LinphoneCallLog> records = new ArrayList<>(logs);
        p.setProperty("log.count", String.valueOf(records.size()));
        for (int i = 0; i < records.size(); i++) {
            LinphoneCallLog l = records.get(i);
            put(p, "log." + i + ".timestamp", String.valueOf(l.getTimestamp()));
            put(p, "log." + i + ".callid", l.getCallId());
            put(p, "log." + i + ".from", l.getFrom().asString());
            put(p, "log." + i + ".status", l.getStatus());
        }
        File file = new File(configPath);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "SIP core config (stand-in)");
        } catch (IOException e) {
            Log.e(e, "Cannot write the config file " + configPath);
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) p.setProperty(key, value);
    }

    private void load() {
        if (configPath == null || !new File(configPath).isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(configPath)) {
            p.load(in);
        } catch (IOException e) {
            Log.e(e, "Cannot read the config file " + configPath);
            return;
        }
        int nProxies = count(p, "proxy.count", 0), def = count(p, "proxy.default", -1);
        for (int i = 0; i < nProxies; i++) {
            String k = "proxy." + i + ".";
            try {
                LinphoneProxyConfig cfg = createProxyConfig(p.getProperty(k + "identity"), p.getProperty(k + "proxy"), null,
                        Boolean.parseBoolean(p.getProperty(k + "register")));
                cfg.setExpires(Integer.parseInt(p.getProperty(k + "expires", "3600")));
                proxies.add(cfg);
                if (i == def) defaultProxy = cfg;
            } catch (LinphoneCoreException | NumberFormatException e) {
                Log.w(e, "Skipping a bad account in " + configPath);
            }
        }
        for (int i = 0, n = count(p, "auth.count", 0); i < n; i++) {
            String k = "auth." + i + ".";
            auths.add(new LinphoneAuthInfo(p.getProperty(k + "username"), p.getProperty(k + "userid"), p.getProperty(k + "passwd"),
                    p.getProperty(k + "ha1"), p.getProperty(k + "realm"), p.getProperty(k + "domain")));
        }
        for (int i = 0, n = count(p, "log.count", 0); i < n; i++) {
            String k = "log." + i + ".";
            try {
                logs.add(new LinphoneCallLog(Long.parseLong(p.getProperty(k + "timestamp")), p.getProperty(k + "callid"),
                        LinphoneAddress.parse(p.getProperty(k + "from")), p.getProperty(k + "status")));
            } catch (LinphoneCoreException | NumberFormatException e) {
                Log.w(e, "Skipping a bad call log in " + configPath);
            }
        }
        refreshRegisters();
    }

    private static int count(Properties p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getProperty(key, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
