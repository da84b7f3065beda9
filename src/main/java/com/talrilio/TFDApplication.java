/*
 * An Application subclass that publishes itself in a static field, starts the Facebook SDK and
 * app-event logging, holds the current TfdMode, and wraps its base context through
 * Language.createLocaleContext.
 */
package com.talrilio;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.talrilio.modes.TfdMode;

public class TFDApplication extends Application {
    /**
     * Assigned in onCreate, so the field is null until the application has been created.
     */
    public static TFDApplication app;
    public TFDApplication() {
        super();
    }

    private TfdMode currentMode = null;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // Android's manifest provider initialises the SDK first; where no provider runs, this does
        // (a second call is a no-op).
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Activation runs after the SDK initialisation call above.
        AppEventsLogger.activateApp(this);
    }

    /**
     * A null mode is ignored, so once set the mode can be replaced but never cleared.
     */
    public void setMode(TfdMode mode) {
        if(mode == null)
            return;
        currentMode = mode;
    }

    public TfdMode getMode() { return currentMode; }

    @Override
    protected void attachBaseContext(Context base) {
        // Hands the locale-wrapped context to the framework so resources load in the chosen
        // language.
        super.attachBaseContext(Language.createLocaleContext(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Language.createLocaleContext(this);
    }
}
