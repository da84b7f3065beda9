/*
 * Settings screen. The activity only hosts SettingsFragment and adds an up button that closes the
 * screen. The fragment loads the preference XML, fills the dark mode, language and home page
 * widget lists from Settings, and shows or hides the market, redeem and logout entries based on
 * the current state. Many actions are sent back to the main activity as an intent whose action
 * string names the request, such as showing the font size dialog, changing dark mode or language,
 * clearing recent items or logging out. Widget selection and bookmark removal are applied directly
 * here.
 */
package com.talrilio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.homepage.Widget;
import com.talrilio.page.bookmarks.MasterBookmarkManager;
import com.talrilio.utils.Config;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.OkCancelDialog;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class SettingsActivity extends TFDActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The up button closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the preference list. Its listeners either change Settings directly or hand the
     * request to the main activity through an intent.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        private Settings settings;
        private Activity activity;

        /**
         * Targets the concrete class of the running MainActivityBase instance and carries the
         * request only as the intent action.
         */
        private void startMainActivity(String action) {
            Intent intent = new Intent(getActivity(), MainActivityBase.getThis().getClass());
            intent.setAction(action);
            startActivity(intent);
        }

        /**
         * First of the confirmations. OK dismisses this dialog and goes on to
         * promptRemoveAllBookmarks; Cancel only dismisses.
         */
        private void removeAllBookmarks() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.bookmark_remove_all_prompt))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            promptRemoveAllBookmarks();
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        private void promptRemoveAllBookmarks() {
            // Logged-in users get a second dialog about synchronized bookmarks before removal,
            // while logged-out users have them removed at once.
            if(settings.isUserLoggedIn()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.remove_all_synchronized_bookmarks))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                MasterBookmarkManager.current.removeAll();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                MasterBookmarkManager.current.removeAll();
            }
        }

        /**
         * Each key must name a preference in the loaded XML, because findPreference's result is
         * used directly. Each icon is passed to DarkModeManager for the current mode.
         */
        private void adjustIcons(String[] preferences) {
            for(String p: preferences) {
                Preference pref = findPreference(p);
                Drawable icon = pref.getIcon();
                DarkModeManager.adjustDrawable(getContext(), icon);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML is loaded first because every findPreference below depends on it. activity
            // and settings are captured here for the dialogs and listeners.
            setPreferencesFromResource(R.xml.settings, rootKey);
            activity = getActivity();
            settings = Settings.getInstance(getContext());

            adjustIcons(new String[] { "fontSize", "darkMode", "language"});

            findPreference("fontSize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startMainActivity("farlex.tfd.showFontSizeDialog");
                    return true;
                }
            });

            int darkMode = settings.getDarkMode();
            ListPreference darkModePreference = (ListPreference)findPreference("darkMode");
            // ListPreference holds strings, so the int mode is stored as text and parsed back in
            // the listener. For example, mode 2 becomes "2", and choosing "1" sends the extra mode
            // as 1.
            darkModePreference.setValue("" + darkMode);
            darkModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intent = new Intent(getActivity(), MainActivityBase.getThis().getClass());
                    intent.setAction("farlex.tfd.setDarkMode");
                    intent.putExtra("mode", Integer.parseInt((String)newValue));
                    startActivity(intent);
                    // Returning true lets the preference keep the newly chosen value.
                    return true;
                }
            });

            String language = settings.getLanguage();
            ListPreference languagePreference = (ListPreference)findPreference("language");
            languagePreference.setValue(language);
            languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intent = new Intent(getActivity(), MainActivityBase.getThis().getClass());
                    intent.setAction("farlex.tfd.setLanguage");
                    intent.putExtra("lang", (String)newValue);
                    startActivity(intent);
                    return true;
                }
            });

            // Counter c gives each available widget the same index in the display names and in the
            // values, which are the widget's string form. Selected widgets also go into the set
            // that preselects their checkboxes.
            final EnumSet<Widget> availableItems = settings.widgetList.getAvailableWidgets();
            String[] entries = new String[availableItems.size()];
            String[] entryValues = new String[availableItems.size()];
            final Set<String> values = new HashSet<String>();
            int c = 0;
            for(Widget widget: availableItems) {
                entries[c] = settings.widgetList.getDisplayName(widget);
                entryValues[c] = widget + "";
                if(settings.widgetList.isSelected(widget)) {
                    values.add(widget + "");
                }
                c++;
            }

            MultiSelectListPreference customizeHomepagePreference = (MultiSelectListPreference)findPreference("customizeHomepage");
            customizeHomepagePreference.setEntries(entries);
            customizeHomepagePreference.setEntryValues(entryValues);
            customizeHomepagePreference.setValues(values);
            customizeHomepagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new set holds the checked values. Each available widget is selected or
                    // unselected against it, so unchecking all of them unselects every widget, and
                    // then the main activity is told to rebuild the home page.
                    Set<String> newValues = (Set<String>)newValue;
                    for(Widget widget : availableItems) {
                        if(newValues.contains(widget + "")) {
                            settings.widgetList.select(widget);
                        } else {
                            settings.widgetList.unselect(widget);
                        }
                    }
                    startMainActivity("farlex.tfd.updateHome");
                    return true;
                }
            });

            findPreference("clearRecent").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new OkCancelDialog(getActivity()) {
                        @Override
                        public void onOKClick() {
                            // Recent items are cleared by the main activity, and only after OK.
                            startMainActivity("farlex.tfd.clearRecent");
                        }
                    }.show(R.string.recent_remove_all_prompt);
                    return true;
                }
            });

            Preference clearBookmarks = findPreference("clearBookmarks");
            // Disabled when there are no bookmarks, as checked once while the screen is built.
            clearBookmarks.setEnabled(!MasterBookmarkManager.current.isEmpty());
            clearBookmarks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    removeAllBookmarks();
                    return true;
                }
            });

            Preference recommendedApps = findPreference("recommendedApps");
            // Shown only when the market reports the recommended apps feature.
            recommendedApps.setVisible(Config.MARKET.isRecommendedAppsFeatureAvailable());
            recommendedApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Config.MARKET.showRecommendedAppsInStore(getActivity());
                    return true;
                }
            });


            Preference redeemCode = findPreference("redeemCode");
            // Shown only while ads are visible.
            redeemCode.setVisible(settings.isAdsVisible());
            redeemCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startMainActivity("farlex.tfd.redeemCode");
                    return true;
                }
            });

            Preference logOut = findPreference("logOut");
            // Shown only while a user is logged in.
            logOut.setVisible(settings.isUserLoggedIn());
            logOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The confirmation title depends on language: English uses
                    // fc_logout_confirmation, and any other language uses the plain logout string.
                    int titleId = settings.getLanguage().equalsIgnoreCase("en") ? R.string.fc_logout_confirmation : R.string.logout;
                    new AlertDialog.Builder(activity)
                            .setTitle(titleId)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Logout is requested from the main activity only on Yes; No
                                    // just closes the dialog.
                                    startMainActivity("farlex.tfd.logOut");
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    return true;
                }
            });
        }
    }
}
