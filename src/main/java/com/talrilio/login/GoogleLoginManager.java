/*
 * Builds sign-in options that ask for an id token and the e-mail, and the button starts Google's
 * sign-in activity with its own request code. onActivityResult turns the returned intent into an
 * account and sends its id token to the server through LoginContext. Cancelling is silent, and
 * other failures show the generic error.
 */
package com.talrilio.login;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.talrilio.R;
import com.talrilio.connect.RequestResult;
import com.talrilio.utils.Utils;

/**
 * The Google button starts Google sign-in; the id token it returns logs in to our server. The
 * screen forwards its activity results here.
 */
public class GoogleLoginManager {
	/**
	 * Request code that tells this sign-in's result apart from the other results the screen
	 * forwards here.
	 */
	private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1002;
	private final LoginContext loginContext;
	private final GoogleSignInOptions options;

	public GoogleLoginManager(LoginContext loginContext, SignInButton signInButton) {
		this.loginContext = loginContext;
		// The id token is asked for our server, named by its client id (the token's audience).
		options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(loginContext.activity.getString(R.string.google_server_client_id))
				.requestEmail()
				.build();
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new client is made on every tap from the options built once in the
				// constructor.
				GoogleSignInClient signInClient = GoogleSignIn.getClient(GoogleLoginManager.this.loginContext.activity, options);
				GoogleLoginManager.this.loginContext.activity.startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored here.
		if (requestCode != REQUEST_CODE_GOOGLE_SIGN_IN) return;
		final String idToken;
		try {
			// getResult throws ApiException when sign-in failed or was cancelled, so idToken is
			// assigned only on success.
			GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
			idToken = account.getIdToken();
		} catch (ApiException e) {
			// Backing out of Google's screen is no error.
			if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) return;
			// Only the status code is logged; the user sees common_error.
			Utils.logE("Google sign-in failed: " + e.getStatusCode());
			loginContext.callback.onError(R.string.common_error);
			return;
		}
		loginContext.execute(new LoginContext.Request() {
			@Override
			public RequestResult send() {
				return loginContext.farlexConnect.loginGoogle(idToken);
			}
		});
	}
}
