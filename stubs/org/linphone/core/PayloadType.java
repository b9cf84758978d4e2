// Stand-in for the SIP core library: a codec of the in-memory engine (its on/off flag is kept here).
package org.linphone.core;

public class PayloadType {
    private final String mime;
    private final int rate;
    boolean enabled = true;

    PayloadType(String mime, int rate) {
        this.mime = mime;
        this.rate = rate;
    }

    public String getMime() { return mime; }
    public int getRate() { return rate; }

    @Override
    public String toString() { return mime + "/" + rate; }
}
