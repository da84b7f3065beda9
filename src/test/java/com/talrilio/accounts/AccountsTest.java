/*
 * End-to-end tests of accounts through the real screens against StubServer: registration, logging
 * out from settings and back in, refused input, server error messages and points scoring. They
 * also cover three sign-ins: one that returns through a browser callback, Facebook and Google.
 * Each test opens the main screen with openMain and moves between screens by tapping views and
 * building the screens their intents start. backToMain carries a login result home. register makes
 * a fresh e-mail from the name and System.nanoTime, so tests share one server without their
 * accounts clashing.
 */
package com.talrilio.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.preference.PreferenceFragmentCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.talrilio.R;
import com.talrilio.activity.LoginActivity;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.activity.RegisterActivity;
import com.talrilio.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;

public class AccountsTest extends AccountsTestBase {

	@Test
	public void registerLogOutAndLogIn() throws Exception {
		openMain();
		String email = register("Ann");
		assertTrue(main.settings.isUserLoggedIn());
		assertEquals("Ann", main.settings.userProfile.name);
		// register leaves the welcome popup showing; it is the latest popup at this point.
		PopupWindow welcome = latestPopup();
		assertTrue(welcome.isShowing());
		assertTrue(text(welcome.getContentView(), R.id.notificationMessage).contains("Welcome, Ann"));
		welcome.dismiss();
		// the profile, stored again without its notification, keeps the user's page
		assertEquals("http://secure.app-host.example/user/" + main.settings.userProfile.id, main.settings.userProfile.profileUrl);

		// log out from the settings screen, confirmed
		tapMenu(R.id.menu_settings);
		// The tap only records the started intent; the settings screen is built from that intent.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
		PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		prefs.findPreference("logOut").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Logging out sends the main screen an intent, and newIntent hands it to the running
		// screen as Android delivers to a singleTask activity.
		controller.newIntent(started(MainActivityFREE.class));
		idle();
		assertFalse(main.settings.isUserLoggedIn());

		// Logging in with the same e-mail and PASSWORD shows the account outlived the logout on
		// the server.
		typeLogin(email, PASSWORD);
		backToMain();
		assertTrue(main.settings.isUserLoggedIn());
		assertEquals("Ann", main.settings.userProfile.name);
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		openMain();
		String email = register("Bob");
		logOut();
		typeLogin(email, "wrong-one");
		// The wait dialog is shown while the request runs; once the latest dialog is something
		// else, it holds the server's answer.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("No account has this e-mail and password.", dialogMessage());
		assertFalse(main.settings.isUserLoggedIn());
	}

	@Test
	public void badEmailOrShortPasswordIsRefusedBeforeAnyRequest() {
		openMain();
		RegisterActivity register = openRegister();
		// An e-mail without a domain keeps the button disabled even with a valid password and
		// name.
		type(register, R.id.emailEdit, "ann@");
		type(register, R.id.passwordEdit, PASSWORD);
		type(register, R.id.displayNameEdit, "Ann");
		assertFalse(register.findViewById(R.id.registerButton).isEnabled());

		type(register, R.id.emailEdit, "ann@mail.example");
		// With the e-mail valid the button works, and each remaining check answers with its own
		// out-of-range message: "abc" as password, "A" as name.
		type(register, R.id.passwordEdit, "abc");
		register.findViewById(R.id.registerButton).performClick();
		assertEquals(register.getString(R.string.fc_password_is_out_of_range), dialogMessage());
		type(register, R.id.passwordEdit, PASSWORD);
		type(register, R.id.displayNameEdit, "A");
		register.findViewById(R.id.registerButton).performClick();
		assertEquals(register.getString(R.string.fc_name_is_out_of_range), dialogMessage());

		// The login screen checks the short password itself and answers with the generic wrong
		// e-mail or password message.
		LoginActivity login = typeLogin("ann@mail.example", "abc");
		assertEquals(login.getString(R.string.fc_wrong_email_or_password), dialogMessage());
		idle();
		// No wait dialog was ever shown in this test, so none of these inputs produced a request.
		assertFalse(waitDialogShown());
	}

	@Test
	public void pageViewsRaisePointsShownInProfilePopup() {
		openMain();
		// On the cleared state, logged out, the popup shows 10 points and brain 20.
		assertArrayEquals(new String[] {"10", "20"}, pointsAndBrain());
		// logged out, TfdMode scores locally: +5 points, +10 brain
		openPage("cat");
		assertArrayEquals(new String[] {"15", "30"}, pointsAndBrain());

		register("Cid");
		latestPopup().dismiss();
		// logged in, the server scores it (+5 points, +2 brain) and the popup shows its profile
		openPage("dog");
		// The server's score reaches the profile after the page has finished, so the test waits
		// for the points before reading the popup.
		waitFor(() -> main.settings.userProfile.points == 20);
		tapMenu(R.id.menu_userProfile);
		android.view.View popup = latestPopup().getContentView();
		assertEquals("Cid", text(popup, R.id.userName));
		assertEquals("20", text(popup, R.id.pointsCount));
		assertEquals("32", text(popup, R.id.brainLevel));
	}

	/** The browser's part: the stand-in sign-in page's form sent with the account name. */
	private static String signInPage(Uri page, String account) throws Exception {
		// The browser's request, with the account appended as one more query parameter, so page
		// must already carry a query. Redirects are not followed, so the 302's Location, the
		// callback URI for the app, can be returned.
		HttpURLConnection c = (HttpURLConnection) new URL(page + "&account=" + account).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	@Test
	public void twitterCallbackWithTokenLogsIn() throws Exception {
		openMain();
		ActivityController<LoginActivity> login = openLogin();
		login.get().findViewById(R.id.twitterLoginButton).performClick();
		// The button starts another activity for a result; its data URI is the sign-in page the
		// browser would show.
		Uri page = shadowOf(login.get()).getNextStartedActivityForResult().intent.getData();

		// a cancelled sign-in comes back with its error
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInPage(page, ""))));
		// An empty account name makes the server redirect with an error, which the login screen
		// shows as a dialog.
		assertEquals("Sign-in was cancelled.", dialogMessage());

		// The same login screen takes a second callback through newIntent, this time with an
		// account.
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInPage(page, "tweety"))));
		backToMain();
		assertTrue(main.settings.isUserLoggedIn());
		assertEquals("tweety", main.settings.userProfile.name);
	}

	@Test
	public void facebookTokenAndGoogleIdTokenReachServerLogin() throws Exception {
		openMain();
		// Facebook's screen can't run: its result, as the SDK's activity returns it
		Activity login = openLogin().get();
		login.findViewById(R.id.facebookLoginButton).performClick();
		IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
		// The request the SDK put into the started intent, read under the SDK's extra key.
		Bundle request = signIn.intent.getBundleExtra("com.facebook.LoginFragment:Request");
		// System.nanoTime keeps the token unique per run.
		AccessToken token = new AccessToken("fb-token-" + System.nanoTime(), "1234", "99", Collections.singletonList("public_profile"),
				null, null, AccessTokenSource.WEB_VIEW, null, null, null);
		Parcelable loginRequest = request.getParcelable("request");
		// The SDK's own private factory builds the success result, reached by reflection with the
		// request's runtime class as its parameter type, so the result carries the exact request
		// the login screen sent.
		Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
				.getDeclaredMethod("createTokenResult", loginRequest.getClass(), AccessToken.class);
		tokenResult.setAccessible(true);
		Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, loginRequest, token));
		// Delivered to the login screen as the answer to that same intent, as onActivityResult
		// would receive it.
		shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, data);
		backToMain();
		assertEquals("Facebook user", main.settings.userProfile.name);

		// Logged out first, so the Google login starts from no account.
		logOut();
		// Google's screen can't run either: its account with the id token (a JWT naming the user)
		login = openLogin().get();
		((ViewGroup) login.findViewById(R.id.googleLoginButton)).getChildAt(0).performClick();
		signIn = shadowOf(login).getNextStartedActivityForResult();
		// sub is unique per run; the payload is base64url-encoded without padding, as JWT parts
		// are.
		String payload = "{\"sub\":\"g" + System.nanoTime() + "\",\"name\":\"Gail\"}";
		String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
		// zab builds the account the sign-in screen would return, carrying idToken.
		GoogleSignInAccount account = GoogleSignInAccount.zab("1", idToken, "gail@mail.example", "Gail", null, null, null,
				4102444800L, "1", new HashSet<>());
		// Extras under the keys the sign-in result is read from, with a success status.
		data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
		shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, data);
		backToMain();
		assertEquals("Gail", main.settings.userProfile.name);
	}
}
