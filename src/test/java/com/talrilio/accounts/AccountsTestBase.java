/*
 * Drives the account screens the way a user reaches them, keeping the running main screen's
 * controller and activity in fields every helper shares. Robolectric records started screens
 * instead of running them. Each step therefore taps a view, takes the matching intent with
 * started, and builds that screen from it. backToMain hands the result intent to the main screen
 * through its controller and waits for the homepage and the login sync. openMain must run first,
 * since most helpers use main and controller.
 */
package com.talrilio.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrilio.AppTestBase;
import com.talrilio.R;
import com.talrilio.activity.LoginActivity;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.activity.RegisterActivity;
import com.talrilio.connect.UserProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The account screens as a user reaches them: the profile popup's "register now", the register
 * screen's "log in" link, their results back to the main screen.
 */
abstract class AccountsTestBase extends AppTestBase {
	/**
	 * Long enough for the register screen's checks, unlike the "abc" the tests use to fail them.
	 */
	static final String PASSWORD = "secret1";
	ActivityController<MainActivityFREE> controller;
	MainActivityFREE main;

	void openMain() {
		controller = startMainController();
		main = controller.get();
	}

	/** A dictionary page searched and its load reported. */
	void openPage(String word) {
		// doSearch only starts the load; pageFinished reports it so the app's finish handling
		// runs.
		main.doSearch(word);
		pageFinished(main.webView);
	}

	void tapMenu(int id) {
		tapMenu(main, id);
	}

	static PopupWindow latestPopup() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String dialogMessage() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
	}

	/**
	 * True if a ProgressDialog is among the dialogs Robolectric records as shown, even one already
	 * dismissed.
	 */
	static boolean waitDialogShown() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				return true;
		return false;
	}

	/** The profile popup's points and brain, read and closed again. */
	String[] pointsAndBrain() {
		tapMenu(R.id.menu_userProfile);
		View v = latestPopup().getContentView();
		String[] shown = {text(v, R.id.pointsCount), text(v, R.id.brainLevel)};
		latestPopup().dismiss();
		return shown;
	}

	RegisterActivity openRegister() {
		tapMenu(R.id.menu_userProfile);
		latestPopup().getContentView().findViewById(R.id.registerNowButton).performClick();
		return Robolectric.buildActivity(RegisterActivity.class, started(RegisterActivity.class)).setup().get();
	}

	ActivityController<LoginActivity> openLogin() {
		RegisterActivity register = openRegister();
		register.findViewById(R.id.switchToLogin).performClick();
		// The login screen is reached through the register screen, so this also passes through the
		// profile popup.
		return Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The next screen of that class that any screen started (others skipped), or null. */
	static Intent started(Class<?> screen) {
		Intent i;
		// Consumes the application's queue of started intents, dropping other screens', so each
		// intent is returned at most once; null when none of that class remains.
		while ((i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
				return i;
		return null;
	}

	/**
	 * The screen's success starts the main screen (singleTask) with the login result; a homepage
	 * is rebuilt, fetching the profile again, before the user goes on.
	 */
	void backToMain() {
		// A one-element array lets the lambda keep the intent it found.
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = started(MainActivityFREE.class)) != null);
		// Read before the intent is delivered, since delivery can change what the main screen
		// shows.
		boolean home = main.isHomepage();
		// Cleared so the wait below sees a new homepage load, not an earlier one.
		main.homepageLoadingStarted = false;
		controller.newIntent(intent[0]);
		if (home) {
			waitFor(() -> main.homepageLoadingStarted);
			pageFinished(main.webView);
		}
		// the sync that a login starts has met the server
		if (main.settings.isUserLoggedIn())
			waitFor(() -> main.settings.getSyncedBookmarkVersion() == (int) field(main.settings.userProfile, UserProfile.class, "bookmarkVersion")
					&& main.settings.getSyncedFlashcardVersion() == (int) field(main.settings.userProfile, UserProfile.class, "flashcardVersion"));
	}

	String register(String name) {
		// Unique per call, for example "ann" followed by the nanoTime digits and "@mail.example".
		String email = name.toLowerCase() + System.nanoTime() + "@mail.example";
		RegisterActivity register = openRegister();
		type(register, R.id.emailEdit, email);
		type(register, R.id.passwordEdit, PASSWORD);
		type(register, R.id.displayNameEdit, name);
		register.findViewById(R.id.registerButton).performClick();
		backToMain();
		return email;
	}

	LoginActivity typeLogin(String email, String password) {
		LoginActivity login = openLogin().get();
		type(login, R.id.loginEmailEdit, email);
		type(login, R.id.loginPasswordEdit, password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** What the settings screen's "log out" sends. */
	void logOut() {
		// Delivered directly, so the settings screen need not be opened.
		controller.newIntent(new Intent(main, MainActivityFREE.class).setAction("farlex.tfd.logOut"));
		idle();
	}

	/** The app's data gone (files, preferences, memory), then the app started again. */
	void freshInstall() throws Exception {
		// The old screen is finished before its data goes, so openMain below starts a new main
		// screen over emptied storage.
		controller.pause().stop().destroy();
		Application app = RuntimeEnvironment.getApplication();
		for (File f : app.getFilesDir().listFiles())
			f.delete();
		// commit writes at once, so the cleared preferences are stored before the app starts
		// again.
		app.getSharedPreferences("TFDPreferences", 0).edit().clear().commit();
		// Resets the statics as a new process would have them.
		clearStaticState();
		openMain();
	}
}
