/*
 * Wires the two browser-login buttons and then handles the intent the browser returns. The
 * intent's scheme and host are matched against the two callbacks, and the token or error is read
 * from its query. The token goes to LoginContext, which loads the profile off the UI thread and
 * reports through the shared callback.
 */
package com.talrilio.login;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.talrilio.R;
import com.talrilio.connect.FarlexConnect;
import com.talrilio.connect.RequestResult;
import com.talrilio.utils.Utils;

/**
 * Twitter and Yahoo logins run in the browser, on our server's page. The server sends the browser
 * back to the auth callback URL with the new user token ("token") or a message ("error"); the
 * screen passes that intent to onNewIntent, and the token loads the user's profile.
 */
public class ExternalLoginManager {
	private final LoginContext loginContext;

	public ExternalLoginManager(final LoginContext loginContext, ImageButton twitterButton, ImageButton yahooButton) {
		this.loginContext = loginContext;
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginContext.farlexConnect.loginTwitter();
			}
		});
		yahooButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginContext.farlexConnect.loginYahoo();
			}
		});
	}

	/**
	 * Intents other than the two auth callbacks are ignored.
	 */
	public void onNewIntent(Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) return;
		String callback = uri.getScheme() + "://" + uri.getHost();
		if (!callback.equals(FarlexConnect.getTwitterAuthCallback()) && !callback.equals(FarlexConnect.getYahooAuthCallback())) return;

		final String token = uri.getQueryParameter("token");
		// A missing or empty token counts as a failure; the server's error text is passed on when
		// present, otherwise the generic common_error string.
		if (token == null || token.isEmpty()) {
			String error = uri.getQueryParameter("error");
			Utils.logE("External login failed: " + error);
			if (error != null && !error.isEmpty()) loginContext.callback.onError(error);
			else loginContext.callback.onError(R.string.common_error);
			return;
		}
		// The profile request runs on a background thread, and its outcome arrives through the
		// same callback as the other logins.
		loginContext.execute(new LoginContext.Request() {
			@Override
			public RequestResult send() {
				return loginContext.farlexConnect.updateCurrentUserProfile(token);
			}
		});
	}
}
