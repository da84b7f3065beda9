/*
 * Reads night mode from the current resource configuration and turns it into colors, hex strings,
 * drawable inversion and a URL query parameter. init applies the stored preference through
 * AppCompatDelegate, and isDarkMode then reads the resulting uiMode. The color helpers either
 * branch on isDarkMode or resolve a theme attribute, so each result follows the configuration of
 * the context passed in.
 */
package com.talrilio.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.talrilio.R;
import com.talrilio.Settings;

public class DarkModeManager {

    /**
     * Color matrix mapping each RGB channel c to 255 - c while keeping alpha; for example a gray
     * channel 0x44 (68) becomes 0xBB (187).
     */
    private static final float[] NEGATIVE_FILTER =
            {
                    -1.0f,     0,     0,    0, 255.0f,
                    0,    -1.0f,     0,    0, 255.0f,
                    0,     0,    -1.0f,     0, 255.0f,
                    0,     0,     0,    1.0f, 0.0f
            };

    public static Boolean isDarkMode(Context context) {
        // Masks uiMode down to its night bits so the other flags packed into it, such as the UI
        // mode type, don't affect the comparison.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static String darkModeQueryParameter(Context context) {
        return "mode=" + (isDarkMode(context) ? "dark" : "normal");
    }

    public static void init(Context context){
        // The stored setting is passed straight through, so it must hold one of
        // AppCompatDelegate's MODE_NIGHT_* values.
        AppCompatDelegate.setDefaultNightMode(Settings.getInstance(context).getDarkMode());
    }

    public static void adjustDrawable(Context context, Drawable drawable){
        // Clearing the filter in light mode undoes an inversion applied earlier to the same
        // drawable, for example after the theme switches back.
        if(isDarkMode(context))
            drawable.setColorFilter(new ColorMatrixColorFilter(NEGATIVE_FILTER));
        else
            drawable.clearColorFilter();
    }

    public static void adjustMenuIcon(Context context, MenuItem item){
        Drawable drawable = item.getIcon();
        adjustDrawable(context, drawable);
    }

    private static int getColor(AppCompatActivity activity, int colorAttr) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed so data holds the final color; if the
        // attribute can't be resolved, data keeps its initial 0.
        activity.getTheme().resolveAttribute(colorAttr, typedValue, true);
        return typedValue.data;
    }

    private static String colorToHex(int color){
        // Drops the alpha byte and pads to six hex digits; for example 0xFF3F51B5 becomes
        // "#3F51B5".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static int getPrimaryBackgroundColor(AppCompatActivity activity){
        return getColor(activity, R.attr.colorPrimary);
    }

    public static String getPrimaryBackgroundColorHex(AppCompatActivity activity) {
        return colorToHex(getPrimaryBackgroundColor(activity));
    }

    public static int getPrimaryTextColor(AppCompatActivity activity){
        // Parses the hex literal, so the int and string forms of the text color agree.
        return Color.parseColor(getPrimaryTextColorHex(activity));
    }

    public static String getPrimaryTextColorHex(AppCompatActivity activity){
        return isDarkMode(activity)?"#eeeeee":"#444444";
    }

    public static String getHomepageBoxBackgroundColor(AppCompatActivity activity) {
        return isDarkMode(activity) ? "#111111" : "#ffffff";
    }

    public static int getPopupBackgroundColor(AppCompatActivity activity){
        return Color.GRAY;
    }

    /**
     * Fills the "%color%" and "%background-color%" placeholders in the builder
     */
    public static void setColors(AppCompatActivity activity, StringBuilder builder){
        // The text color comes from the dark-mode switch, while the background comes from the
        // theme's colorPrimary attribute.
        Utils.SBReplaceAll(builder, "%color%", getPrimaryTextColorHex(activity));
        Utils.SBReplaceAll(builder, "%background-color%", getPrimaryBackgroundColorHex(activity));
    }

}
