/*
 * Runs the ringing-call screen. On creation it picks the core's call in the IncomingReceived state
 * and shows the caller's user name. When both preview switches in ZCustomManager allow it, it asks
 * the server for the preview image and passes itself as the PreviewDelegate. The delegate methods
 * create a folder, store the downloaded bitmap as a PNG and show it. Accept answers the call and
 * opens CallActivity, decline ends the call, and both finish this screen.
 */
package com.selletra.intercom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCoreException;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the ringing call from an intercom, with accept and decline, and the intercom's preview
 * image when previews are enabled.
 */
public class CallIncomingActivity extends LinphoneGenericActivity implements ZOperationsManager.PreviewDelegate {
	private static CallIncomingActivity instance;
	private LinphoneCall mCall;

	public static CallIncomingActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;

		setContentView(R.layout.call_incoming);
		instance = this;
		// If several calls are ringing, the last one in the core's list is kept.
		for (LinphoneCall call : LinphoneManager.getLc().getCalls()) {
			if (call.getState() == LinphoneCall.State.IncomingReceived) mCall = call;
		}
		// With no ringing call the screen closes at once, before the preview request and the
		// buttons are set up.
		if (mCall == null) {
			finish();
			return;
		}
		String caller = LinphoneUtils.getUsernameFromAddress(mCall.getRemoteAddress().asStringUriOnly());
		((TextView) findViewById(R.id.contact_name)).setText(caller);
		if (ZCustomManager.USE_INCOMING_VIEW_TO_SHOW_PREVIEW && ZCustomManager.shouldShowADownloadedCaptureImagePreview()) {
			String previewName = ZCustomManager.lastPreviewImageNameReceived;
			// A missing preview name is sent as an empty string rather than null.
			ZCustomManager.ZC().comm.requestPreviewImageToServer(previewName == null ? "" : previewName, caller, this);
		}

		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer();
			}
		});
		findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decline();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it still points to this activity, so a newer screen's instance
		// survives this one's destruction.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private void answer() {
		try {
			LinphoneManager.getLc().acceptCall(mCall);
			startActivity(new Intent(this, CallActivity.class));
		} catch (LinphoneCoreException e) {
			ZCustomManager.ZC().zl("Cannot accept the call: " + e);
		}
		// Reached on success and on failure, so the ringing screen always closes once accept is
		// pressed.
		finish();
	}

	@Override
	public String storeDownloadedPreviewBitmap(Bitmap bitmap) {
		File folder = new File(getFilesDir(), "previews");
		createExternalFolder(folder.getAbsolutePath());
		// Each preview overwrites the same file, so only the last one is kept; on a write failure
		// null is returned instead of a path.
		File file = new File(folder, "last_preview.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			ZCustomManager.ZC().zl("PV: Cannot store the preview: " + e);
			return null;
		}
		return file.getAbsolutePath();
	}

	@Override
	public void handleDownloadedPreview(Bitmap bitmap) {
		// Ignored when no image arrived or the screen is already closing.
		if (bitmap != null && !isFinishing()) ((ImageView) findViewById(R.id.imageView)).setImageBitmap(bitmap);
	}

	@Override
	public void createExternalFolder(String folderPath) {
		new File(folderPath).mkdirs();
	}

	public void decline() {
		if (mCall != null) LinphoneManager.getLc().terminateCall(mCall);
		finish();
	}
}
