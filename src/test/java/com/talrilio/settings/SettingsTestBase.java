/*
 * Shared helpers for the settings and share tests. start() builds the main screen through a
 * controller kept in a field, and main() reads the screen back from it. deliver() passes intents
 * to that same controller, so they reach the running screen through onNewIntent and do not create
 * a new one. The other helpers drive the menu, build the settings screen from the intent its menu
 * item starts, and work the latest alert dialog. start() must run before any helper that calls
 * main(), because the controller is null until then.
 */
package com.talrilio.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrilio.AppTestBase;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.activity.SettingsActivity;
import com.talrilio.free.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen kept by its controller (so intents reach onNewIntent), its menu and the settings
 * screen.
 */
abstract class SettingsTestBase extends AppTestBase {
	ActivityController<MainActivityFREE> controller;

	@Before
	public void granted() {
		// installed apps hold their normal permissions (INTERNET, asked by the Facebook SDK)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	MainActivityFREE main() {
		return controller.get();
	}

	MainActivityFREE start() {
		controller = startMainController();
		return main();
	}

	/** A word looked up as the search field submits it. */
	void search(String word) {
		main().doSearch(word);
		pageFinished(main().webView);
	}

	Menu menu() {
		return menu(main());
	}

	void tapMenu(int id) {
		tapMenu(main(), id);
	}

	/** The settings screen as its menu item opens it. */
	SettingsActivity openSettings() {
		tapMenu(R.id.menu_settings);
		// Under Robolectric the menu item only records the intent it started, so the settings
		// activity is built by hand from that intent and run through setup(), which creates,
		// starts and resumes it.
		Intent intent = shadowOf(main()).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	static Preference pref(SettingsActivity settings, String key) {
		// The preference fragment is looked up in the activity's content container. A key with no
		// preference gives null.
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return f.findPreference(key);
	}

	/** The intent a preference sent, delivered to the running main screen (singleTask: onNewIntent). */
	void deliver(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test unless the preference aimed its intent at the main screen.
		assertEquals(MainActivityFREE.class.getName(), intent.getComponent().getClassName());
		controller.newIntent(intent);
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		// Clicks the given button of the most recent alert dialog, then idles so the work posted
		// by the click runs before the test goes on.
		dialog().getButton(button).performClick();
		idle();
	}

	static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static Intent started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// A share wrapped in a chooser is unwrapped to the intent inside, so tests check the real
		// target's type and extras. If nothing was started, the result is null.
		return i != null && Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
	}
}
