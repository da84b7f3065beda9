/*
 * Base activity that runs DarkModeManager.init before the superclass onCreate, and that swaps the
 * base context for the one returned by Language.createLocaleContext before attaching it, so
 * subclasses that call through get both steps.
 */
package com.talrilio.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.talrilio.Language;
import com.talrilio.utils.DarkModeManager;

public class TFDActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        DarkModeManager.init(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        Context modifiedContext = Language.createLocaleContext(newBase);
        super.attachBaseContext(modifiedContext);
    }
}
