/*
 * Base activity that, on creation, finishes itself and hands its own intent to the service when
 * the service isn't ready, or to the launcher activity when the service is ready but the manager
 * isn't instantiated.
 */
package com.selletra.intercom;

import android.app.Activity;
import android.os.Bundle;

public class LinphoneGenericActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!LinphoneService.isReady()) {
			finish();
			startService(getIntent().setClass(LinphoneGenericActivity.this, LinphoneService.class));
		} else {
			if (!LinphoneManager.isInstanciated()) {
				finish();
				startActivity(getIntent().setClass(LinphoneGenericActivity.this, LinphoneLauncherActivity.class));
			} 
		}
	}
}
