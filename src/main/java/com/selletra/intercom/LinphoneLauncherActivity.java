/*
 * Starts the screen flow. If the service is already ready it moves on at once; otherwise it starts
 * LinphoneService and polls every 30 ms on the main thread until isReady is true. It then opens
 * the terms screen when the legal condition check asks for it, or else the main screen with this
 * intent's extras, and finishes.
 */
package com.selletra.intercom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Start screen: starts the service, waits until it is ready, then opens the terms or the main
 * screen.
 */
public class LinphoneLauncherActivity extends Activity {
	private static final int SERVICE_POLL_DELAY = 30;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_screen);

		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (LinphoneService.isReady()) {
						onServiceReady();
					} else if (!isFinishing()) {
						mHandler.postDelayed(this, SERVICE_POLL_DELAY);
					}
				}
			});
		}
	}

	protected void onServiceReady() {
		Intent next;
		if (TermsActivity.checkVersionLegalCondition()) {
			next = new Intent(this, TermsActivity.class).putExtra("fromView", "LAUNCHER");
		} else {
			next = new Intent(this, LinphoneActivity.class);
			// Extras are forwarded only to the main screen, not to the terms screen.
			if (getIntent().getExtras() != null) next.putExtras(getIntent().getExtras());
		}
		startActivity(next);
		finish();
	}
}
