/*
 * Runs the login screen: connect sends the typed user name and password to the server through
 * comm. genericLogIn, reachable through the static instance, builds the SIP account. It adds the
 * auth info and proxy config to the core and makes the account the default. Then it refreshes or
 * opens the main screen, closes itself and schedules the settings preset on the UI thread.
 */
package com.selletra.intercom.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.selletra.intercom.LinphoneActivity;
import com.selletra.intercom.LinphoneManager;
import com.selletra.intercom.R;
import com.selletra.intercom.UIThreadDispatcher;
import com.selletra.intercom.ZCustomManager;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Login screen: the typed credentials go to the server first; the SIP account is created once it
 * accepts them.
 */
public class AssistantActivity extends Activity {
	private static AssistantActivity instance;
	private EditText username, password;

	public static AssistantActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assistant);
		instance = this;

		username = findViewById(R.id.assistant_username);
		password = findViewById(R.id.assistant_password);
		findViewById(R.id.assistant_connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				ZCustomManager.ZC().comm.requestPreLoginToServer(username.getText().toString(), password.getText().toString());
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (instance == this) instance = null;
		super.onDestroy();
	}

	// domain is "host[:port]"; the account's identity is sip:username@host
	public void genericLogIn(String username, String userid, String password, String displayName, String domain, LinphoneAddress.TransportType transport) {
		// For example, domain "pbx:5062" gives host "pbx" for the identity and the auth info, and
		// proxy "sip:pbx:5062" with the port kept.
		String host = domain.split(":")[0];
		String proxy = "sip:" + domain;
		// UDP or any other transport adds no parameter; TCP and TLS append a transport parameter
		// to the proxy URI.
		if (transport == LinphoneAddress.TransportType.LinphoneTransportTcp) proxy += ";transport=tcp";
		else if (transport == LinphoneAddress.TransportType.LinphoneTransportTls) proxy += ";transport=tls";

		try {
			LinphoneCore lc = LinphoneManager.getLc();
			// The last argument enables registration for the new account.
			LinphoneProxyConfig prxCfg = lc.createProxyConfig("sip:" + username + "@" + host, proxy, null, true);
			lc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(username, userid, password, null, null, host));
			lc.addProxyConfig(prxCfg);
			lc.setDefaultProxyConfig(prxCfg);
		} catch (LinphoneCoreException e) {
			ZCustomManager.ZC().zl("FL: Cannot create the account: " + e);
			return;
		}

		// An existing main screen only needs its account labels refreshed; otherwise it is
		// started.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().refreshAccounts();
		} else {
			startActivity(new Intent(this, LinphoneActivity.class));
		}
		finish();
		instance = null; // closing: later dialogs and answers go to the main screen

		// Settings are preset on each login, then the side menu shows the account. It runs after
		// the login's own steps, so its loading is not hidden by theirs.
		UIThreadDispatcher.dispatch(new Runnable() {
			@Override
			public void run() {
				ZCustomManager.ZC().schedullePreconfiguration(true);
			}
		});
	}

	public void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public void goToUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
