/*
 * Base for the login and registration screens. onCreate loads settings, builds the server
 * connection, and builds one LoginContext whose callback returns to the main activity on success
 * or shows an error dialog. It then creates one manager per sign-in route, bound to buttons in the
 * layout. Because those buttons are looked up inside onCreate, a subclass must set its content
 * view before calling super.onCreate. Activity results and new intents are passed on to the
 * managers, and helper methods check the typed email, password and name.
 */
package com.talrilio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.connect.FarlexConnect;
import com.talrilio.login.DirectLoginManager;
import com.talrilio.login.ExternalLoginManager;
import com.talrilio.login.FacebookLoginManager;
import com.talrilio.login.GoogleLoginManager;
import com.talrilio.login.LoginContext;
import com.talrilio.utils.Config;
import com.talrilio.utils.MarketType;
import com.talrilio.utils.Utils;

public class BaseLoginRegisterActivity extends TFDActivity {
	protected FarlexConnect farlexConnect;
	protected Settings settings;
	/**
	 * Named reference to this activity for use inside the anonymous callbacks and runnables below.
	 */
	final BaseLoginRegisterActivity activity = this;
	private ProgressDialog waitDialog;
	/**
	 * Guards hideWaitDialog so it does nothing when no dialog is showing; calling showWaitDialog
	 * twice keeps only the latest dialog reference.
	 */
	private boolean isWaitDialogVisible = false;

	protected void showWaitDialog() {
		waitDialog = Utils.showPleaseWait(this);
		isWaitDialogVisible = true;
	}

	protected void hideWaitDialog() {
		if (!isWaitDialogVisible) return;
		waitDialog.dismiss();
		isWaitDialogVisible = false;
	}

	DirectLoginManager directLoginManager;
	FacebookLoginManager facebookManager;
	ExternalLoginManager externalLoginManager;
	GoogleLoginManager googleManager;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// facebookManager is always created in onCreate, while googleManager stays null on the
		// Amazon market, hence the check.
		facebookManager.onActivityResult(requestCode, resultCode, data);
		if(googleManager != null) googleManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent data) {
		// Hands incoming intents to the external sign-in manager before the default handling.
		externalLoginManager.onNewIntent(data);
		super.onNewIntent(data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = Settings.getInstance(this);
		farlexConnect = new FarlexConnect(settings, this);

		// Errors can come either as text or as a string resource id, and each is shown in a
		// message dialog.
		LoginContext loginContext = new LoginContext(this, farlexConnect, new LoginContext.Callback() {
			@Override
			public void onSuccess() {
				returnToParentActivity();
			}
			@Override
			public void onError(String error) {
				Utils.showMessageDialog(activity, error);
			}
			@Override
			public void onError(int resourceId) {
				Utils.showMessageDialog(activity, resourceId);
			}
		});

		// On the Amazon market the Google button is hidden and no Google manager exists.
		if(Config.MARKET == MarketType.AMAZON) findViewById(R.id.googleLoginButton).setVisibility(View.GONE);
		else googleManager = new GoogleLoginManager(loginContext, (SignInButton)findViewById(R.id.googleLoginButton));
		facebookManager = new FacebookLoginManager(loginContext, (LoginButton)findViewById(R.id.facebookLoginButton));
		externalLoginManager = new ExternalLoginManager(loginContext, (ImageButton)findViewById(R.id.twitterLoginButton), (ImageButton)findViewById(R.id.yahooLoginButton));
		directLoginManager = new DirectLoginManager(loginContext);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.fc_login);
		}
		// No menu items are inflated; returning true with the action bar set up gives just an up
		// arrow and the login title.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow simply closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only checks that the fields are filled in, without showing any message: the email must pass
	 * Utils.isValidEmail, the password must be non-empty, and the name must be non-empty when a
	 * name field id is given. Passing -1 for nameEditResource skips the name, as login does.
	 */
	public boolean isUserCredentialsTyped(int emailEditResource, int passwordEditResource, int nameEditResource) { 
		String email, pass;
		EditText editEmail = (EditText)findViewById(emailEditResource);
		EditText editPassword = (EditText)findViewById(passwordEditResource);
		email = editEmail.getText().toString();
		pass = editPassword.getText().toString();

		if(!Utils.isValidEmail(email)) return false;
		else if(pass.equals("")) return false;
		if(nameEditResource != -1) {
			EditText editName = (EditText)findViewById(nameEditResource);
			String name = editName.getText().toString();
			if(name.equals("")) return false;
		}
		return true;
	}


	/**
	 * Checks length rules and shows a dialog on failure. A password outside 5..32 gives a generic
	 * wrong email or password message when there is no name field (login), or an out-of-range
	 * message otherwise. An empty name returns false with no dialog, while a name outside 2..32
	 * does show one.
	 */
	protected boolean isUserCredentialsCorrect(int passwordEditResource, int nameEditResource) {
		String pass;
		int minPasswordLen, maxPasswordLen;
		EditText editPassword = (EditText)findViewById(passwordEditResource);
		pass = editPassword.getText().toString();
		
		minPasswordLen = 5;
		maxPasswordLen = 32;

		// Both bounds are inclusive: 5 and 32 characters pass, while 4 or 33 fail.
		if (pass.length() < minPasswordLen || pass.length() > maxPasswordLen) {
			if (nameEditResource == -1) {
				Utils.showMessageDialog(activity, getString(R.string.fc_wrong_email_or_password));
			} else {
				Utils.showMessageDialog(activity, getString(R.string.fc_password_is_out_of_range));
			}
			return false;
		}
		if(nameEditResource != -1) {
			EditText editName = (EditText)findViewById(nameEditResource);
			String name = editName.getText().toString();
			if(name.equals("")) return false;
			if(name.length() < 2 || name.length() > 32) {
				Utils.showMessageDialog(activity, getString(R.string.fc_name_is_out_of_range));
				return false;
			}
		}

		return true;
	}

	/**
	 * Posted to the UI thread so login callbacks on other threads can use it. Starting from the
	 * application context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP removes activities above an
	 * existing main activity, and the extra tells it the login or registration succeeded.
	 */
	protected void returnToParentActivity() {
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Context context = activity.getApplicationContext();
				Intent intent = new Intent(activity, Utils.getMainActivityClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(MainActivityBase.LOGIN_REGISTER_ACTIVITY, Activity.RESULT_OK);

				context.startActivity(intent);
			}
		});  
	}
}
