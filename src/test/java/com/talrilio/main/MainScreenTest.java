/*
 * Checks the main screen one job at a time, then the rules those jobs rest on. Each test starts
 * the screen through a controller and works it the way a user would: through the menu, the search
 * view, touches on the WebView and calls into its WebViewClient. Asserts read what the shadow
 * WebView last loaded. Recreation by intent swaps the activity, so recreateBy re-reads it from the
 * controller and first trims AppCompat's list of open screens.
 */
package com.talrilio.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import com.talrilio.AppTestBase;
import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.homepage.WordOfTheDayJS;
import com.talrilio.modes.TfdModeOnline;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;

/** The main screen's jobs, run through its menu, search field and WebView client. */
public class MainScreenTest extends AppTestBase {
	/**
	 * Searched words are appended to this prefix. In dark mode, "&mode=dark" follows the word.
	 */
	private static final String DICT = "https://www.thefreedictionary.com/_/dict.aspx?word=";
	/**
	 * Kept because recreating the screen replaces the activity, and only controller.get() returns
	 * the new one.
	 */
	private ActivityController<MainActivityFREE> controller;
	private MainActivityFREE main;

	private void start() {
		controller = startMainController();
		main = controller.get();
	}

	private Menu menu() {
		return menu(main);
	}

	private void tap(int itemId) {
		tapMenu(main, itemId);
	}

	private SearchView searchView() {
		// The search field is the action view of the menu's search item, so the menu must exist
		// before this is called.
		return (SearchView) menu().findItem(R.id.menu_search).getActionView();
	}

	/** Taps the search icon and types the text. */
	private void type(String text) {
		searchView().setIconified(false);
		// A submit flag of false only types the text. search() then submits the same text with
		// true.
		searchView().setQuery(text, false);
		idle();
	}

	private void search(String word) {
		type(word);
		searchView().setQuery(word, true);
		idle();
	}

	private String listText(int count) {
		ListView list = main.findViewById(R.id.searchList);
		// Suggestions arrive asynchronously, so this waits until at least count rows exist. Every
		// item is followed by ';', so one row "cat" reads "cat;".
		waitFor(() -> list.getAdapter().getCount() >= count);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(list.getAdapter().getItem(i)).append(';');
		return sb.toString();
	}

	private String url() {
		return shadowOf(main.webView).getLastLoadedUrl();
	}

	private String baseUrl() {
		// The homepage and built pages come from loadDataWithBaseURL. Their base URL identifies
		// them, while getLastLoadedUrl keeps the last real page.
		return shadowOf(main.webView).getLastLoadDataWithBaseURL().baseUrl;
	}

	private WebViewClient client() {
		return shadowOf(main.webView).getWebViewClient();
	}

	private boolean follow(String link) {
		// True means the client took the link itself, by loading it, opening a browser or playing
		// a sound. False leaves the WebView to load it.
		boolean handled = client().shouldOverrideUrlLoading(main.webView, link);
		idle();
		return handled;
	}

	/** Sends the main screen an intent (as Settings does) after which it is made anew. */
	private void recreateBy(Runnable action) {
		MainActivityFREE old = main;
		keepScreens(old);
		action.run();
		idle();
		main = controller.get();
		// Proves the intent really recreated the screen, rather than being handled in place.
		assertNotSame(old, main);
	}

	/**
	 * Keeps only this screen in AppCompat's list, which a night-mode change recreates: the other
	 * screens the test built are not open.
	 */
	@SuppressWarnings("unchecked")
	private static void keepScreens(AppCompatActivity screen) {
		// Reads AppCompat's static set of open delegates by reflection. The null target is used
		// because the field is static.
		Collection<WeakReference<AppCompatDelegate>> delegates = (Collection<WeakReference<AppCompatDelegate>>) field(null, AppCompatDelegate.class, "sActivityDelegates");
		// Screens that earlier steps built but never closed would be recreated too. Only this
		// screen's delegate is kept.
		delegates.removeIf(ref -> ref.get() != screen.getDelegate());
	}

	private void swipe(float x0, float x1) {
		swipe(x0, x1, 0, 100);
	}

	/** A stroke from x0 to x1 that drops by dy pixels in ms milliseconds. */
	private void swipe(float x0, float x1, float dy, long ms) {
		// All three events share down time t. The move comes at half the duration and half the
		// way, and y starts at 100. For example, swipe(50, 300) goes 250 px right in 100 ms with
		// no drop.
		long t = SystemClock.uptimeMillis();
		main.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		main.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 100 + dy / 2, 0));
		main.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, 100 + dy, 0));
		idle();
	}

	/**
	 * A depth-first search that returns the view itself if it matches, else the first match among
	 * its children, else null.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), c);
				if (found != null)
					return found;
			}
		return null;
	}

	// ---- one test a job

	@Test
	public void startShowsHomepageBuiltFromFeed() {
		start();
		// The homepage is built locally and loaded under an asset base URL.
		assertEquals("file:///android_asset/?homepage", baseUrl());
		String html = html(main.webView);
		// feed widgets whose data could not be read are left out
		for (String title : new String[] { "Word of the Day", "Article of the Day", "Quote of the Day", "Horoscope", "Weather" })
			assertTrue(title, html.contains("<div class=\"tit\">" + title));
		// The word-of-the-day title links to its dictionary page.
		assertTrue(html.contains("id=\"title0\" href=\"http://www.thefreedictionary.com/_/dict.aspx?h=1&word="));
		assertTrue(main.homepageLoadingFinished);
	}

	@Test
	public void typingListsSuggestionsFromServer() {
		start();
		type("ca");
		assertEquals(View.VISIBLE, main.findViewById(R.id.searchLayout).getVisibility());
		// Only the start is checked, because the server may list more words.
		assertTrue(listText(1).startsWith("cat;car;card;"));
		main.onBackPressed();
		// Back closes the open search list and stays on the homepage.
		assertEquals(View.GONE, main.findViewById(R.id.searchLayout).getVisibility());
		assertTrue(main.isHomepage());
	}

	@Test
	public void submitLoadsDictionaryPageAndKeepsItRecent() {
		start();
		search("cat");
		assertEquals(DICT + "cat", url());
		assertEquals(View.GONE, main.findViewById(R.id.searchLayout).getVisibility());
		// the search icon again: the word is back in the field, the list its suggestions
		searchView().setIconified(false);
		idle();
		assertEquals("cat", searchView().getQuery().toString());
		// Reopening the search shows the last word again. An empty query then lists recent pages,
		// which at this point is only "cat".
		assertTrue(listText(2).startsWith("cat;catalog;"));
		type("");
		assertEquals("cat;", listText(1));
	}

	@Test
	public void emptySubmitSearchesNothing() {
		start();
		// A blank query loads nothing, disables the starts-with button and records no recent page.
		type("  ");
		searchView().setQuery("  ", true);
		main.findViewById(R.id.searchStartsWith).performClick();
		idle();
		assertFalse(main.findViewById(R.id.searchStartsWith).isEnabled());
		assertNull(url());
		assertTrue(main.isHomepage());
		assertEquals(0, main.getMode().recentManager.count());
	}

	@Test
	public void backForwardAndSwipeMoveThroughHistory() {
		start();
		search("cat");
		search("dog");
		main.onBackPressed();
		assertEquals(DICT + "cat", url());
		// A rightward swipe goes back and a leftward one goes forward, so this reaches the
		// homepage before "cat".
		swipe(50, 300);
		assertTrue(main.isHomepage());
		assertEquals("file:///android_asset/?homepage", baseUrl());
		swipe(300, 50);
		assertEquals(DICT + "cat", url());
		swipe(300, 50);
		assertEquals(DICT + "dog", url());
	}

	@Test
	public void searchModeButtons() {
		start();
		type("cat");
		assertTrue(main.findViewById(R.id.searchEndsWith).isEnabled());
		main.findViewById(R.id.searchEndsWith).performClick();
		idle();
		// An ends-with search puts "e/", URL-encoded, before the word and sets search mode 2.
		assertEquals(DICT + "e%2Fcat", url());
		assertEquals(2, main.getCurrentPage().searchMode);
	}

	@Test
	public void menuSwitchesOfflineAndOnline() {
		start();
		tap(R.id.menu_setOfflineMode);
		assertTrue(Settings.getInstance(main).isOfflineMode());
		assertTrue(html(main.webView).contains(main.getString(R.string.offline_mode_caption)));
		assertFalse(menu().findItem(R.id.menu_setOfflineMode).isVisible());
		// Reset so that waitFor sees the online homepage start again, not the first start's flag.
		main.homepageLoadingStarted = false;
		tap(R.id.menu_setOnlineMode);
		assertFalse(Settings.getInstance(main).isOfflineMode());
		waitFor(() -> main.homepageLoadingStarted);
		assertTrue(html(main.webView).contains("Word of the Day"));
		assertTrue(menu().findItem(R.id.menu_setOfflineMode).isVisible());
	}

	@Test
	public void pageViewEarnsPointsOnce() {
		start();
		int points = main.settings.userProfile.points;
		search("cat");
		// Finishing the same page twice, then loading the key page, adds 5 points in all.
		pageFinished(main.webView);
		pageFinished(main.webView);
		assertTrue(follow("https://www.thefreedictionary.com/_/pk.htm"));
		pageFinished(main.webView);
		assertEquals(points + 5, main.settings.userProfile.points);
	}

	@Test
	public void pronunciationKeyAndSound() {
		start();
		search("cat");
		assertTrue(follow("https://www.thefreedictionary.com/_/pk.htm"));
		// The pronunciation key is built locally, and pull-to-refresh is off while it shows.
		assertEquals("file:///android_asset/?pk", baseUrl());
		assertTrue(html(main.webView).contains("pronunciation key"));
		assertFalse(main.findViewById(R.id.swipeRefreshLayout).isEnabled());
		ShadowWebView.LoadDataWithBaseURL key = shadowOf(main.webView).getLastLoadDataWithBaseURL();
		search("dog");
		main.onBackPressed();
		// the key again from its raw page, the page ahead kept
		assertNotSame(key, shadowOf(main.webView).getLastLoadDataWithBaseURL());
		assertEquals("file:///android_asset/?pk", baseUrl());
		assertEquals(DICT + "dog", url());
		// Going back to the key keeps "dog" ahead in the history.
		assertTrue(main.getMode().historyManager.canGoForward());
		main.onBackPressed();
		assertEquals(DICT + "cat", url());
		assertTrue(main.findViewById(R.id.swipeRefreshLayout).isEnabled());

		// A MediaInfo of 1000 ms duration and no preparation delay, so prepared sounds can play at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A .wav resource requested by the page becomes a request for the matching lower-cased
		// mp3, which the player then plays.
		client().onLoadResource(main.webView, "https://img.thefreedictionary.com/pp/wav.ashx/US/en/Cat.wav");
		idle();
		// The player is private to the online mode, so it is read by reflection.
		MediaPlayer mp = (MediaPlayer) field(main.getMode(), TfdModeOnline.class, "mp");
		assertEquals(DataSource.toDataSource("https://img.thefreedictionary.com/pron/mp3/us/en/cat.mp3"), shadowOf(mp).getDataSource());
		assertTrue(mp.isPlaying());
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void findOnPage() {
		start();
		search("cat");
		tap(R.id.menu_findOnPage);
		View bar = main.findViewById(R.id.findOnPageLayout);
		assertEquals(View.VISIBLE, bar.getVisibility());
		android.widget.EditText text = main.findViewById(R.id.findText);
		text.setText("cat");
		main.findViewById(R.id.findClose).performClick();
		// Closing the bar hides it and clears the search text.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("", text.getText().toString());
		tap(R.id.menu_findOnPage);
		// Back closes an open find bar without leaving the page.
		main.onBackPressed();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(DICT + "cat", url());
		// selecting text on the page starts the platform's action mode
		assertNotNull(main.webView.startActionMode(new android.view.ActionMode.Callback() {
			public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) { return true; }
			public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) { return false; }
			public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) { return false; }
			public void onDestroyActionMode(android.view.ActionMode mode) { }
		}));
	}

	@Test
	public void dailyArchiveAndItsDate() {
		start();
		tap(R.id.menu_dailyArchive);
		waitFor(() -> html(main.webView).contains("Daily Archive:"));
		assertEquals("file:///android_asset/?dailyArchive", baseUrl());
		// The archive first shows yesterday's date.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -1);
		assertTrue(html(main.webView).contains(DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime())));

		((WordOfTheDayJS) shadowOf(main.webView).getJavascriptInterface("WordOfTheDayJS")).setDailyArchiveDate();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		day.add(Calendar.DAY_OF_YEAR, -3);
		// Sets the picker three days before the date shown, then confirms. The archive reloads for
		// that date.
		find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String date = DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime());
		waitFor(() -> html(main.webView).contains("Daily Archive: " + date));
	}

	@Test
	public void fontSizeDialog() {
		start();
		search("cat");
		// The font-size dialog opens through an intent delivered to the running screen.
		controller.newIntent(new Intent("farlex.tfd.showFontSizeDialog"));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.fontSizeSeekBar)).setProgress(22 - Settings.FONT_SIZE_MIN);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The new size reaches both the WebView and the settings, and the page stays loaded.
		assertEquals(22, main.webView.getSettings().getDefaultFontSize());
		assertEquals(22, main.settings.getFontSize());
		assertEquals(DICT + "cat", url());
	}

	@Test
	public void darkModeUrls() {
		start();
		search("cat");
		// The dark-mode intent recreates the screen, after which the current page reloads with the
		// dark parameter.
		recreateBy(() -> controller.newIntent(new Intent("farlex.tfd.setDarkMode").putExtra("mode", 2)));
		assertEquals(DICT + "cat&mode=dark", url());
		// Links are taken by the client so that they load with the dark parameter.
		assertTrue(follow(DICT + "dog"));
		assertEquals(DICT + "dog&mode=dark", url());
		main.onBackPressed();
		assertEquals(DICT + "cat&mode=dark", url());
	}

	@Test
	public void languageFromSearchFlag() {
		start();
		type("");
		main.findViewById(R.id.searchLanguage).performClick();
		idle();
		ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The list has 14 languages, and index 3 is Deutsch. Picking it recreates the screen, and
		// later searches use that language's dictionary.
		assertEquals(14, languages.getAdapter().getCount());
		assertEquals("Deutsch", languages.getAdapter().getItem(3).toString());
		recreateBy(() -> languages.performItemClick(null, 3, 3));
		assertEquals("de", Settings.getInstance(main).getLanguage());
		search("Katze");
		assertEquals("https://de.thefreedictionary.com/_/dict.aspx?word=Katze", url());
	}

	// ---- the rules the jobs rest on

	@Test
	public void suggestionsOfOtherLanguagesAndRecentPages() {
		start();
		type("ga");
		// Matches in other languages carry their language code. Picking one loads that language's
		// dictionary.
		assertEquals("garden;gato (es);", listText(2));
		ListView list = main.findViewById(R.id.searchList);
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("https://es.thefreedictionary.com/_/dict.aspx?word=gato", url());
		search("cat");
		type("");
		// Recent pages are listed newest first. Opening "gato" again moves it to the front.
		assertEquals("cat;gato;", listText(2));
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("https://es.thefreedictionary.com/_/dict.aspx?word=gato", url());
		type("");
		assertEquals("gato;cat;", listText(2));
	}

	@Test
	public void historyRules() {
		start();
		search("cat");
		search("dog");
		main.onBackPressed();
		search("cow");
		// A new search after going back drops "dog" from ahead, so a forward swipe stays on "cow".
		swipe(300, 50);
		assertEquals(DICT + "cow", url());
		// A drop of 150 px over 200 px is too steep, and 500 ms is too slow. Neither swipe counts.
		swipe(50, 250, 150, 100); // too steep
		swipe(50, 300, 0, 500); // too slow
		assertEquals(DICT + "cow", url());
		// Back from "cow" goes to "cat", because "dog" left the history.
		swipe(50, 300);
		assertEquals(DICT + "cat", url());
		main.onBackPressed();
		assertTrue(main.isHomepage());
		main.onBackPressed();
		// Back on the homepage closes the screen.
		assertTrue(main.isFinishing());
		// Recent pages are newest first, with each word once.
		assertEquals("cow;dog;cat;", concat(main.getMode().recentManager.pages));
	}

	private static String concat(Iterable<?> pages) {
		StringBuilder sb = new StringBuilder();
		for (Object p : pages)
			sb.append(((com.talrilio.page.PageInfo) p).word).append(';');
		return sb.toString();
	}

	@Test
	public void linksInPages() {
		start();
		search("cat");
		// Other-language dictionary links are left to the WebView (false), but the current page's
		// language, mode and word are read from the link: "s/" gives mode 1.
		assertFalse(follow("https://es.thefreedictionary.com/_/dict.aspx?word=s%2Fgato"));
		assertEquals("es", main.getCurrentPage().lang);
		assertEquals(1, main.getCurrentPage().searchMode);
		assertEquals("gato", main.getCurrentPage().word);
		assertFalse(follow("https://medical-dictionary.thefreedictionary.com/_/dict.aspx?word=heart"));
		// Another dictionary's page records its own page type.
		assertEquals(7, main.getCurrentPage().type);
		// With dark mode off, a link carrying the dark parameter is taken by the client and loaded
		// without it.
		assertTrue(follow(DICT + "dog&mode=dark"));
		assertEquals(DICT + "dog", url());
		assertEquals("dog", main.getCurrentPage().word);
		// Outside links open in a browser. The current page stays the same.
		assertTrue(follow("https://example.org/page"));
		Intent browser = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals("https://example.org/page", browser.getDataString());
		assertEquals("dog", main.getCurrentPage().word);
		main.onBackPressed();
		// Back returns to the other dictionary's page.
		assertEquals(7, main.getCurrentPage().type);
	}

	@Test
	public void errorPageSwitchesToOffline() {
		start();
		search("cat");
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The error page is loaded with loadData and offers
		// a link to offline mode.
		client().onReceivedError(main.webView, -2, "no network", DICT + "cat");
		idle();
		String html = shadowOf(main.webView).getLastLoadData().data;
		assertTrue(html.contains(main.getString(R.string.mon_error)));
		assertTrue(html.contains("tfd://switchToOffline"));
		// The app's own scheme links are handled by the client and switch the mode both ways.
		assertTrue(follow("tfd://switchToOffline"));
		assertTrue(Settings.getInstance(main).isOfflineMode());
		assertTrue(html(main.webView).contains(main.getString(R.string.offline_mode_caption)));
		assertTrue(follow("tfd://switchToOnline"));
		assertFalse(Settings.getInstance(main).isOfflineMode());
	}

	@Test
	public void soundFailsQuietlyAndReplays() {
		start();
		search("cat");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String bad = "https://img.thefreedictionary.com/pron/mp3/bad.mp3";
		// setDataSource throws for this source. The failure hides the progress bar and leaves the
		// player stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new java.io.IOException("no file"));
		assertTrue(follow(bad));
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		MediaPlayer mp = (MediaPlayer) field(main.getMode(), TfdModeOnline.class, "mp");
		assertFalse(mp.isPlaying());
		String good = "https://img.thefreedictionary.com/pron/mp3/cat.mp3";
		assertTrue(follow(good));
		assertTrue(mp.isPlaying());
		mp.pause();
		// Tapping a paused sound again plays it again.
		assertTrue(follow(good));
		assertTrue(mp.isPlaying());
		// tapped again while its sound is still being prepared
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
		String dog = "https://img.thefreedictionary.com/pron/mp3/dog.mp3";
		assertTrue(follow(dog));
		assertTrue(follow(dog));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(mp.isPlaying());
	}
}
