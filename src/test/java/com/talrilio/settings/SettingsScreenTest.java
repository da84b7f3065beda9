/*
 * Tests that each preference of the settings screen changes the main screen. `SettingsTestBase`
 * opens the screen and delivers its result back to the main activity. `choose` stands in for a
 * list dialog closing, so the preference's change listener runs before the value is kept. The
 * tests cover font size, dark mode, language, clearing recent pages and bookmarks, the homepage
 * widgets, the recommended apps link, the redeem entry and log-out.
 */
package com.talrilio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import com.talrilio.Settings;
import com.talrilio.activity.SettingsActivity;
import com.talrilio.free.R;
import com.talrilio.homepage.Widget;
import com.talrilio.page.bookmarks.MasterBookmarkManager;
import com.talrilio.utils.DarkModeManager;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** Each preference of the settings screen takes effect on the main screen. */
public class SettingsScreenTest extends SettingsTestBase {

	/** As the list dialogs close: the change listener first, the value kept if it agrees. */
	private static void choose(Preference p, Object value) {
		// A listener that returns false vetoes the change, and the stored value then stays as it
		// was.
		if (p.callChangeListener(value)) {
			if (p instanceof ListPreference)
				((ListPreference) p).setValue((String) value);
			else
				((MultiSelectListPreference) p).setValues((Set<String>) value);
		}
	}

	@Test
	public void fontSizeDarkModeAndLanguage() {
		start();
		search("cat");
		SettingsActivity s = openSettings();
		pref(s, "fontSize").performClick();
		deliver(s);
		((SeekBar) dialog().findViewById(R.id.fontSizeSeekBar)).setProgress(20 - Settings.FONT_SIZE_MIN);
		ok();
		assertEquals(20, main().webView.getSettings().getDefaultFontSize());

		s = openSettings();
		// The value "2" is the one this test expects to give dark mode.
		choose(pref(s, "darkMode"), "2");
		deliver(s);
		assertTrue(DarkModeManager.isDarkMode(main()));
		// The current article is reloaded with the dark mode parameter in its URL.
		assertTrue(shadowOf(main().webView).getLastLoadedUrl(), shadowOf(main().webView).getLastLoadedUrl().contains("word=cat&mode=dark"));

		s = openSettings();
		// The chosen value is still stored when the screen is opened again.
		assertEquals("2", ((ListPreference) pref(s, "darkMode")).getValue());
		choose(pref(s, "language"), "es");
		deliver(s);
		// The change of language reaches the main activity's locale.
		assertEquals("es", main().getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals("es", ((ListPreference) pref(openSettings(), "language")).getValue());
	}

	@Test
	public void clearRecentClearBookmarksAndHomepageWidgets() {
		start();
		search("cat");
		// A bookmark is added so that clearing bookmarks below has something to remove.
		MasterBookmarkManager.current.bookmarks.newBookmark(main().getCurrentPage());
		assertFalse(main().getMode().recentManager.pages.isEmpty());
		SettingsActivity s = openSettings();
		pref(s, "clearRecent").performClick();
		// The confirmation comes first; delivering the result afterwards lets the main screen see
		// the cleared list.
		ok();
		deliver(s);
		assertTrue(main().getMode().recentManager.pages.isEmpty());

		s = openSettings();
		// Enabled only because the bookmark above exists.
		assertTrue(pref(s, "clearBookmarks").isEnabled());
		pref(s, "clearBookmarks").performClick();
		ok();
		assertTrue(MasterBookmarkManager.current.isEmpty());

		main().gotoHome();
		Settings settings = Settings.getInstance(main());
		Widget w = settings.widgetList.getVisibleWidgets().iterator().next();
		// The homepage marks each widget's block with "w" and its order value.
		String block = "id=\"w" + w.getOrderValue() + "\"";
		waitFor(() -> html(main().webView).contains(block));
		pageFinished(main().webView);
		s = openSettings();
		// A mutable copy of the selection with that widget's entry removed.
		Set<String> values = new HashSet<>(((MultiSelectListPreference) pref(s, "customizeHomepage")).getValues());
		assertTrue(values.remove(w.toString()));
		choose(pref(s, "customizeHomepage"), values);
		deliver(s);
		// the homepage built again, without that widget's block
		waitFor(() -> html(main().webView).contains("window.WordOfTheDayJS") && !html(main().webView).contains(block));
		assertFalse(settings.widgetList.isSelected(w));
	}

	@Test
	public void recommendedAppsRedeemCodeClearSyncedBookmarksAndLogOut() {
		start();
		Settings settings = Settings.getInstance(main());
		SettingsActivity s = openSettings();
		// Log-out stays hidden until a user is logged in.
		assertFalse(pref(s, "logOut").isVisible());
		pref(s, "recommendedApps").performClick();
		assertEquals("market://search?q=pub:Example+Publisher", shadowOf(s).getNextStartedActivity().getDataString());
		pref(s, "redeemCode").performClick();
		deliver(s);
		assertEquals(main().getString(R.string.enterCode), shadowOf(dialog()).getTitle().toString());

		// The timestamp gives each run a new account, so registering cannot clash with an earlier
		// run.
		main().farlexConnect.register("seven" + System.nanoTime() + "@example.com", "secret7", "Seven");
		search("cat");
		MasterBookmarkManager.current.bookmarks.newBookmark(main().getCurrentPage());
		s = openSettings();
		pref(s, "clearBookmarks").performClick();
		ok();
		// synchronized bookmarks: asked once more
		assertEquals(main().getString(R.string.remove_all_synchronized_bookmarks), shadowOf(dialog()).getMessage().toString());
		ok();
		// Removal completes asynchronously, so the test waits for the bookmark list to empty.
		waitFor(() -> MasterBookmarkManager.current.isEmpty());

		// Visible now that the registration has logged the user in.
		pref(s, "logOut").performClick();
		ok();
		deliver(s);
		assertFalse(settings.isUserLoggedIn());
	}
}
