/*
 * Runs the screen of an answered call: it takes the core's current call, shows the caller's user
 * name, asks the server for that caller's door codes and binds the door and hang-up buttons. The
 * static instance is set in onCreate and cleared in onDestroy. While it is set, other code can use
 * it to mark a door button selected or show a toast.
 */
package com.selletra.intercom;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.linphone.core.LinphoneCall;

/**
 * The call in progress: the door buttons send their door's code, hang up ends the call.
 */
public class CallActivity extends LinphoneGenericActivity {
	private static CallActivity instance;
	private static final int[] DOOR_BUTTONS = { R.id.open_door_1, R.id.open_door_2, R.id.open_door_3 };

	public static CallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;

		setContentView(R.layout.call);
		instance = this;
		// Without a current call the screen closes before any listener is bound.
		final LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call == null) {
			finish();
			return;
		}
		String caller = LinphoneUtils.getUsernameFromAddress(call.getRemoteAddress().asStringUriOnly());
		((TextView) findViewById(R.id.current_contact_name)).setText(caller);
		ZCustomManager.ZC().comm.requestDoorCodeToServer(caller);

		for (int i = 0; i < DOOR_BUTTONS.length; i++) {
			// Door numbers start at 1, so button index 0 opens door 1.
			final int door = i + 1;
			findViewById(DOOR_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZCustomManager.ZC().openDoor(door);
				}
			});
		}
		findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneManager.getLc().terminateCall(call);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public void markAsSelectedDoor(boolean selected, int doorNumber) {
		// Numbers outside 1..3 are ignored, so the array is never read out of range.
		if (doorNumber >= 1 && doorNumber <= DOOR_BUTTONS.length) {
			findViewById(DOOR_BUTTONS[doorNumber - 1]).setSelected(selected);
		}
	}

	public void displayCustomToast(String message, int duration) {
		Toast.makeText(this, message, duration).show();
	}
}
