/*
 * Registration screen. The register button's enabled state follows isUserCredentialsTyped for the
 * email, password and display name fields. Registration starts from that button, or from the
 * keyboard's Done action on the display name field. performRegister runs a credential check, reads
 * the three fields and hands them to the inherited directLoginManager.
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

public class RegisterActivity extends BaseLoginRegisterActivity {
    /**
     * One watcher is shared by all three input fields. After every edit it re-evaluates whether
     * the register button is enabled.
     */
    private TextWatcher registerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            TextView regButton = (TextView) findViewById(R.id.registerButton);
            regButton.setEnabled(isUserCredentialsTyped(R.id.emailEdit, R.id.passwordEdit, R.id.displayNameEdit));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views already exist while the base
        // class's onCreate runs.
        setContentView(R.layout.register_activity);
        super.onCreate(savedInstanceState);
        initControls();
    }

    protected void initControls() {
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRegister();
            }
        });

        ((EditText) findViewById(R.id.displayNameEdit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done with the credentials typed starts registration and consumes the event.
                // Otherwise, returning false leaves the action to the default editor handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(isUserCredentialsTyped(R.id.emailEdit, R.id.passwordEdit, R.id.displayNameEdit)) {
                        performRegister();
                        return true;
                    }
                }
                return false;
            }
        });

        ((EditText) findViewById(R.id.emailEdit)).addTextChangedListener(registerTextWatcher);
        ((EditText) findViewById(R.id.passwordEdit)).addTextChangedListener(registerTextWatcher);
        ((EditText) findViewById(R.id.displayNameEdit)).addTextChangedListener(registerTextWatcher);

        findViewById(R.id.switchToLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and opens the login screen in its place.
                finish();
                Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivityForResult(i, 31);
            }
        });
    }

    protected void performRegister() {
        // Returns without registering when the password and display name check fails.
        if(!isUserCredentialsCorrect(R.id.passwordEdit, R.id.displayNameEdit)) return;
        String userEmail = ((EditText) findViewById(R.id.emailEdit)).getText().toString();
        String userPass = ((EditText) findViewById(R.id.passwordEdit)).getText().toString();
        String displayName = ((EditText) findViewById(R.id.displayNameEdit)).getText().toString();

        directLoginManager.performRegister(userEmail, userPass, displayName);
    }
}
