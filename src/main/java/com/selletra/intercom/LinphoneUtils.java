/*
 * Extracts the user part of a SIP address, dropping an optional sip: prefix and everything from
 * the @ on.
 */
package com.selletra.intercom;

/**
 * Helpers on SIP address text.
 */
public final class LinphoneUtils {

	private LinphoneUtils() {
	}

	// "sip:user@domain" gives "user"; an address without a user part gives ""
	public static String getUsernameFromAddress(String address) {
		if (address.startsWith("sip:")) address = address.substring(4);
		int at = address.indexOf('@');
		return at >= 0 ? address.substring(0, at) : "";
	}
}
