/*
 * Wraps the e-mail login and registration calls in LoginContext requests, so each runs off the UI
 * thread behind the wait dialog and reports to the shared callback. Both methods must be called on
 * the UI thread, as LoginContext.execute requires.
 */
package com.talrilio.login;

import com.talrilio.connect.RequestResult;

/**
 * Login and registration by e-mail and password. The screens check the input before calling.
 */
public class DirectLoginManager {
	private final LoginContext loginContext;

	public DirectLoginManager(LoginContext loginContext) {
		this.loginContext = loginContext;
	}

	public void performLogin(final String email, final String password) {
		loginContext.execute(new LoginContext.Request() {
			@Override
			public RequestResult send() {
				return loginContext.farlexConnect.loginDirect(email, password);
			}
		});
	}

	public void performRegister(final String email, final String password, final String name) {
		loginContext.execute(new LoginContext.Request() {
			@Override
			public RequestResult send() {
				return loginContext.farlexConnect.register(email, password, name);
			}
		});
	}
}
