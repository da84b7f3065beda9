/*
 * Registers an SDK callback on the login button; the SDK reports through callbackManager, which
 * only sees the results the screen forwards through onActivityResult. A successful SDK login
 * passes its access token to loginWithToken, which signs out of the SDK and sends the token to the
 * server through LoginContext. A cancel is only logged, and an SDK error shows the generic
 * message.
 */
package com.talrilio.login;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.talrilio.R;
import com.talrilio.connect.RequestResult;
import com.talrilio.utils.Utils;

/**
 * The Facebook button signs in through the Facebook SDK; its access token then logs in to our
 * server. The screen forwards its activity results here, where the SDK's callback manager reads
 * them.
 */
public class FacebookLoginManager {
	private final LoginContext loginContext;
	private final CallbackManager callbackManager;

	public FacebookLoginManager(LoginContext loginContext, LoginButton loginButton) {
		this.loginContext = loginContext;
		// One callback manager per instance; it is the one the button is registered with, so
		// forwarded results reach this callback only through it.
		callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				loginWithToken(loginResult.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				Utils.logD("Facebook login cancelled.");
			}

			@Override
			public void onError(FacebookException error) {
				Utils.logE("Facebook login error: " + error.toString());
				// The user sees only common_error; the SDK's exception text goes to the log.
				FacebookLoginManager.this.loginContext.callback.onError(R.string.common_error);
			}
		});
	}

	private void loginWithToken(final String accessToken) {
		// Only our server session is kept. Leaving the SDK's session keeps the button a login
		// button the next time this screen opens.
		LoginManager.getInstance().logOut();
		loginContext.execute(new LoginContext.Request() {
			@Override
			public RequestResult send() {
				return loginContext.farlexConnect.loginFacebook(accessToken);
			}
		});
	}

	/**
	 * Must receive every activity result of the screen for the SDK callback to fire.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
