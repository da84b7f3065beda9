/*
 * Login screen built on the shared base. The login button and the keyboard Done action both lead
 * to performLogin. A text watcher enables the button only while the email is valid and the
 * password is non-empty. Other links open password recovery in the browser or move to
 * registration.
 */
package com.talrilio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talrilio.R;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.Utils;

public class LoginActivity extends BaseLoginRegisterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, which looks up the sign-in buttons in this layout.
		setContentView(R.layout.login_activity);

		super.onCreate(savedInstanceState);
		initControls();
	}

	protected void initControls()	{

		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performLogin();
			}
		});

		((EditText)findViewById(R.id.loginPasswordEdit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done only submits when the fields are filled in; returning false otherwise
				// leaves the key to default editor handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (!isUserCredentialsTyped(R.id.loginEmailEdit, R.id.loginPasswordEdit, -1)) return false;
					performLogin();
					return true;
				}
				return false;
			}
		});


		findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recovery page gets the app language and the dark-mode query parameter so it
				// matches the app's appearance.
				Utils.openInBrowser("https://secure.lexicon.example/PasswordRecovery.aspx?lang=" + settings.getLanguage() + "&"
						+ DarkModeManager.darkModeQueryParameter(LoginActivity.this), getApplicationContext());
			}
		});

		// One watcher shared by both fields recomputes the button state after every edit to either
		// field.
		final TextWatcher loginTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				TextView loginButton = (TextView)findViewById(R.id.loginButton);
				loginButton.setEnabled(isUserCredentialsTyped(R.id.loginEmailEdit, R.id.loginPasswordEdit, -1));
			}
		};

		((EditText)findViewById(R.id.loginEmailEdit)).addTextChangedListener(loginTextWatcher);
		((EditText)findViewById(R.id.loginPasswordEdit)).addTextChangedListener(loginTextWatcher);

		findViewById(R.id.switchToRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing first removes the login screen from the back stack, so going back from
				// registration does not return here.
				LoginActivity.this.finish();
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				LoginActivity.this.startActivityForResult(intent, 31);
			}
		});

	}
	/**
	 * The typed state is already known here, so only length limits are checked; the outcome of the
	 * direct login arrives through the LoginContext callback set up in the base class.
	 */
	private void performLogin() {
		if (!isUserCredentialsCorrect(R.id.loginPasswordEdit, -1)) return;
		String email = ((EditText)findViewById(R.id.loginEmailEdit)).getText().toString();
		String password = ((EditText)findViewById(R.id.loginPasswordEdit)).getText().toString();
		directLoginManager.performLogin(email, password);
	}
}
