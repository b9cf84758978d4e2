/*
 * Runs the main screen. A side menu shows the default account's address and registration state and
 * lists two entries, settings and about, which fill the shared fragmentContainer. Each display
 * first clears the container through removeSettings, so the settings fragment and the about view
 * are not shown together. The static instance lets other code refresh the account, show toasts or
 * hide the keyboard. When no default account exists, creation sends the user to the login
 * assistant.
 */
package com.selletra.intercom;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selletra.intercom.assistant.AssistantActivity;

import org.linphone.core.LinphoneProxyConfig;

/**
 * Main screen: a side menu with the default account and its entries, and a container that shows
 * the settings or the about page.
 */
public class LinphoneActivity extends LinphoneGenericActivity {
	public static LinphoneActivity instance;
	public static boolean goingToSettingsToPreconfigure = false;

	private View sideMenu;
	private ViewGroup fragmentContainer;

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;

		setContentView(R.layout.main);
		instance = this;
		sideMenu = findViewById(R.id.side_menu);
		fragmentContainer = findViewById(R.id.fragmentContainer);

		findViewById(R.id.side_menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles the menu: a visible menu closes, and a hidden or gone one
				// opens.
				openOrCloseSideMenu(sideMenu.getVisibility() != View.VISIBLE);
			}
		});
		ListView menuItems = findViewById(R.id.item_list);
		menuItems.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.menu_settings), getString(R.string.menu_about) }));
		menuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the adapter's array: 0 is settings, and any other position is
				// about.
				if (position == 0) displaySettings();
				else displayAbout();
				openOrCloseSideMenu(false);
			}
		});

		refreshAccounts();
		// Checked after refreshAccounts, so with no account the labels stay empty while the
		// assistant opens.
		if (LinphoneManager.getLc().getDefaultProxyConfig() == null) {
			displayAssistant();
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public void openOrCloseSideMenu(boolean open) {
		// Opening re-reads the default account, so a login or deletion since the last look shows
		// up.
		if (open) refreshAccounts();
		sideMenu.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	public void refreshAccounts() {
		// With no default account both labels get empty strings; otherwise they get the address
		// and the state's toString text.
		LinphoneProxyConfig proxy = LinphoneManager.getLc().getDefaultProxyConfig();
		((TextView) findViewById(R.id.main_account_address)).setText(proxy == null ? "" : proxy.getAddress().asStringUriOnly());
		((TextView) findViewById(R.id.main_account_status)).setText(proxy == null ? "" : proxy.getState().toString());
	}

	private void removeSettings() {
		Fragment current = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		// commitNow removes the fragment synchronously, so it is gone before removeAllViews clears
		// what is left, such as an inflated about page.
		if (current != null) getFragmentManager().beginTransaction().remove(current).commitNowAllowingStateLoss();
		fragmentContainer.removeAllViews();
	}

	public void displayAbout() {
		removeSettings();
		// attachToRoot is true, so the about layout goes straight into the container, and the
		// returned view is the container that is searched below for the version label.
		View about = getLayoutInflater().inflate(R.layout.about, fragmentContainer, true);
		String version = "";
		try {
			// If the package info cannot be read, the version stays empty and the page is still
			// shown.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			ZCustomManager.ZC().zl("No version name: " + e);
		}
		((TextView) about.findViewById(R.id.about_android_version)).setText(getString(R.string.about_version, version));
	}

	public void displaySettings() {
		removeSettings();
		// commitAllowingStateLoss does not throw when it is called after the activity's state was
		// saved.
		getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new SettingsFragment()).commitAllowingStateLoss();
	}

	public void displayAssistant() {
		startActivity(new Intent(this, AssistantActivity.class));
	}

	public void displayCustomToast(String message, int duration) {
		displayCustomToast(message, duration, false, false);
	}

	// showIcon shows toastOK when success is true, else toastNotOK
	public void displayCustomToast(String message, int duration, boolean showIcon, boolean success) {
		View layout = getLayoutInflater().inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toastRoot));
		((TextView) layout.findViewById(R.id.toastMessage)).setText(message);
		layout.findViewById(R.id.toastOK).setVisibility(showIcon && success ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.toastNotOK).setVisibility(showIcon && !success ? View.VISIBLE : View.GONE);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	public void hideKeyboard() {
		View focus = getCurrentFocus();
		// When nothing has focus there is no window token and so no keyboard to hide.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public void hideKeyboard2() {
		// Unlike hideKeyboard, this sets the window's soft-input mode to always hidden rather than
		// hiding the keyboard once for the focused view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void goToUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
