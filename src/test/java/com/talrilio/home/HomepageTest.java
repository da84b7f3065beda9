/*
 * Exercises the homepage in the main WebView. The rendered HTML is compared with the live feed,
 * and settings are changed that reload the page. Each WordOfTheDayJS bridge method is called
 * directly, as the page's script calls it. clearStaticState between starts shows what state the
 * app stored. Dialogs, alarms, the clipboard and media playback are checked through Robolectric
 * shadows.
 */
package com.talrilio.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.activity.SettingsActivity;
import com.talrilio.homepage.Widget;
import com.talrilio.homepage.WordOfTheDayJS;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The homepage from the daily feed and every method of its bridge, called as its script calls them. */
public class HomepageTest extends HomeTestBase {

	@Test
	public void startShowsTodaysFeed() throws Exception {
		// Each of the seven titles must appear as the whole text of an element, between > and <.
		String page = html(startMain().webView);
		Map<String, String> titles = feedTitles(new Date(), FEED_CODES);
		assertEquals(7, titles.size());
		for (Map.Entry<String, String> t : titles.entrySet())
			assertTrue(t.getKey(), page.contains(">" + t.getValue() + "<"));
	}

	@Test
	public void widgetUnselectedInSettingsLeavesHomepage() {
		ActivityController<MainActivityFREE> controller = startMainController();
		MainActivityFREE main = controller.get();
		// While QUOTE_OF_THE_DAY is selected the page holds the element w2; unselecting it must
		// drop w2 but keep w0.
		assertTrue(html(main.webView).contains("id=\"w2\""));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		MultiSelectListPreference widgets = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).findPreference("customizeHomepage");
		Set<String> checked = new HashSet<>(widgets.getValues());
		checked.remove("QUOTE_OF_THE_DAY");
		// callChangeListener runs the preference's listener as a user change would and returns
		// true when the change is accepted. The activity intent that the listener starts is handed
		// to the running main screen through newIntent, and that triggers the reload.
		assertTrue(widgets.callChangeListener(checked));
		Intent sent = shadowOf(settings).getNextStartedActivity();
		String page = reloadsHome(main, () -> controller.newIntent(sent));
		assertFalse(page.contains("id=\"w2\""));
		assertTrue(page.contains("id=\"w0\""));
	}

	@Test
	public void gamesFetchedAndRestoredAfterRestart() throws Exception {
		MainActivityFREE main = startMain();
		WordOfTheDayJS js = js(main);
		// The reply is trimmed before its length is checked, so padding does not count toward the
		// four letters.
		String word = js.requestHangman().trim();
		assertTrue(word, word.length() >= 4);
		// With no guesses stored, restoreHangman later returns the word followed by "//".
		js.hangmanChanged(word, ""); // no letter guessed yet
		JSONObject bee = new JSONObject(js.requestSpellingBee(1, 0));
		js.spellingBeeChanged(1, bee.getString("word"), bee.getString("description"), bee.getString("sound"), "ab", "0", 0, 0);
		String sound = "http://www.lexicon.example/_/pron/" + bee.getString("sound");
		// The sound's data source is registered with a 500 ms duration, so ShadowMediaPlayer can
		// prepare it. Players are collected in a CopyOnWriteArrayList because the create listener
		// may add to it while waitFor's predicate streams over it.
		DataSource wav = DataSource.toDataSource(sound);
		ShadowMediaPlayer.addMediaInfo(wav, new ShadowMediaPlayer.MediaInfo(500, 0));
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		js.play(sound);
		waitFor(() -> players.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED
				&& wav.equals(shadowOf(p).getDataSource())));
		String maker = js.requestWordMaker("en");
		// The reply's second '|' part is a comma list, and its first entry is taken as the found
		// word: for "x|cat,dog" this gives cat.
		String found = maker.split("\\|")[1].split(",")[0];
		js.wordMakerChanged(found, false, true);
		String hub = js.requestWordHub("en");
		String[] hubWords = hub.split("\\|")[1].split(",");
		// The state is the reply plus ";1;", the word count, ";1;" and the first word; with three
		// words it ends in ";1;3;1;" and the first word. It must come back unchanged after a
		// restart.
		String hubState = hub + ";1;" + hubWords.length + ";1;" + hubWords[0];
		js.saveWordHub("en", "playing", hubState);
		js.downloadWordHub();
		// downloadWordHub must start an ACTION_VIEW activity.
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		clearStaticState(); // the process ends; the next start has only what the app stored
		js = js(startMain());
		assertEquals(word + "//", js.restoreHangman());
		JSONObject saved = new JSONObject(js.restoreSpellingBee());
		assertEquals(bee.getString("word"), saved.getString("word"));
		assertEquals("ab", saved.getString("currentValue"));
		// The restored word maker state is the original reply followed by ";", the found word and
		// ";0;1".
		assertEquals(maker + ";" + found + ";0;1", js.restoreWordMaker("en"));
		assertEquals(hubState, js.restoreWordHub("en"));
	}

	@Test
	public void weatherCachedAndUnitSwitched() throws Exception {
		// The first weather is in Fahrenheit for New York and leaves the weather2 file behind.
		// changeCF asks the page to call reloadWeather if that function is defined, and later
		// weather is in Celsius. After a restart the same Celsius HTML comes back, so both the
		// unit and the weather came from storage.
		MainActivityFREE main = startMain();
		WordOfTheDayJS js = js(main);
		String fahrenheit = js.getWeather();
		assertTrue(fahrenheit, fahrenheit.contains("<div class=\"tit-text\">New York</div>") && fahrenheit.contains("&deg;F"));
		assertTrue(main.getFileStreamPath("weather2").exists());
		js.changeCF();
		idle();
		assertEquals("javascript:if(typeof reloadWeather == 'function') reloadWeather()", shadowOf(main.webView).getLastLoadedUrl());
		String celsius = js.getWeather();
		assertTrue(celsius, celsius.contains("&deg;C") && !celsius.contains("&deg;F"));
		clearStaticState();
		assertEquals(celsius, js(startMain()).getWeather());
	}

	@Test
	public void locationAndBirthdayChangeHomepage() {
		MainActivityFREE main = startMain();
		WordOfTheDayJS js = js(main);
		// setLocation takes the URL-encoded name, with %20 for the space, and reloads the
		// homepage.
		reloadsHome(main, () -> js.setLocation("San%20Diego"));
		assertTrue(js.getWeather().contains(">San Diego</div>"));
		js.changeLocation();
		AlertDialog location = dialog();
		((EditText) shadowOf(location).getView()).setText("Oslo");
		// The positive button applies the name typed in the dialog's EditText; idle lets the
		// weather update before it is read.
		location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(js.getWeather().contains(">Oslo</div>"));

		assertTrue(html(main.webView).contains("Date of birth is not set."));
		js.changeBirthday();
		AlertDialog birthday = dialog();
		((DatePicker) shadowOf(birthday).getView()).updateDate(1990, Calendar.APRIL, 1);
		// Confirming a birthday reloads the page. The horoscope sign replaces the "not set" note
		// and the %horoscope% placeholder.
		String page = reloadsHome(main, () -> birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertTrue(page.contains("&#9800;")); // Aries
		assertFalse(page.contains("Date of birth is not set."));
		assertFalse(page.contains("%horoscope%"));
	}

	@Test
	public void archiveDateChosen() throws Exception {
		MainActivityFREE main = startMain();
		WordOfTheDayJS js = js(main);
		// The archive opens on yesterday by default. Its page must show that long-format date and
		// that day's article title.
		js.openDailyArchive();
		waitFor(() -> html(main.webView).contains("Daily Archive:"));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -1);
		assertTrue(html(main.webView).contains(DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime())));
		assertTrue(html(main.webView).contains(">" + feedTitles(day.getTime(), "article").get("article_of_the_day") + "<"));

		js.setDailyArchiveDate();
		AlertDialog picker = dialog();
		// The date moves nine more days back, ten days before today, before it is set in the
		// picker.
		day.add(Calendar.DAY_OF_YEAR, -9);
		((DatePicker) shadowOf(picker).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String date = DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime());
		waitFor(() -> html(main.webView).contains(date));
		for (String title : feedTitles(day.getTime(), FEED_CODES).values())
			assertTrue(title, html(main.webView).contains(">" + title + "<"));
		// Once the chosen day is shown, every feed title for it must be on the page, and the
		// current page must be of type 14.
		assertEquals(14, main.getCurrentPage().type);
	}

	@Test
	public void notificationTimeSetAndTurnedOff() {
		MainActivityFREE main = startMain();
		WordOfTheDayJS js = js(main);
		// changeNotification(15) opens a time dialog for the idiom widget's alarm. Choosing 07:30
		// must show on the page and set an alarm at 7 * 60 + 30 = 450 minutes after midnight.
		js.changeNotification(15);
		AlertDialog set = dialog();
		TimePicker time = (TimePicker) shadowOf(set).getView();
		time.setHour(7);
		time.setMinute(30);
		String page = reloadsHome(main, () -> set.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertTrue(page.contains("notification(15)\">Notify: 07:30<"));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarmFor(main, "IDIOM_OF_THE_DAY").getTriggerAtMs());
		assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

		js.changeNotification(15);
		AlertDialog off = dialog();
		// The neutral button turns the notification off: the page shows "off" and the idiom alarm
		// is gone.
		page = reloadsHome(main, () -> off.getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
		assertTrue(page.contains("notification(15)\">Notify: off<"));
		assertNull(alarmFor(main, "IDIOM_OF_THE_DAY"));
	}

	@Test
	public void shareDialogOfWidget() throws Exception {
		MainActivityFREE main = startMain();
		// The day is counted before sharing, so the link may carry that day or the next if the
		// count moves on in between. The regex escapes the dots of the host.
		long day = System.currentTimeMillis() / 86401000L; // the app's day count
		js(main).share(0, "window", "An opening");
		AlertDialog share = dialog();
		assertEquals(main.getString(R.string.word_of_the_day), shadowOf(share).getTitle().toString());
		String link = copyLink(main, share);
		assertTrue(link, link.matches("http://www\\.lexicon\\.example/_/archive\\.htm\\?shr=w(" + day + "|" + (day + 1) + ")"));
		// The copied link must serve a page that contains an h1.
		assertTrue(get(link).contains("<h1>"));
	}

	/** The archive's items have no notification button, and their share links name the archive's day. */
	@Test
	public void archiveItemsShareTheirDay() throws Exception {
		MainActivityFREE main = startMain();
		js(main).openDailyArchive();
		waitFor(() -> html(main.webView).contains("Daily Archive:"));
		// Archive items keep the notification button in the markup but hide it with display:none.
		assertTrue(html(main.webView).contains("style=\"display:none;\" onclick=\"notification(1)\""));
		js(main).share(1, "title", "text");
		String link = copyLink(main, dialog());
		// The link ends with "shr=a" and the archive date's day count, taken with the same divisor
		// as the share test.
		assertTrue(link, link.endsWith("shr=a" + main.settings.getArchiveDate().getTime() / 86401000L));
	}

	/** The page's game links: a won game counts on the server, a game's Share opens the dialog with the server's link. */
	@Test
	public void gameWonEarnsPointsAndItsShareHasServerLink() throws Exception {
		// HANGMAN is selected before the start, so the first page already holds its share link.
		Settings.getInstance(RuntimeEnvironment.getApplication()).widgetList.select(Widget.HANGMAN);
		MainActivityFREE main = startMain();
		assertTrue(html(main.webView).contains("href=\"tfd://registerEvent?SHARE_HANGMAN\""));
		// A nanoTime-based address gives every run a new account on the server.
		main.farlexConnect.register("player" + System.nanoTime() + "@mail.example", "secret7", "Player");
		int points = main.settings.userProfile.points;
		WebViewClient page = shadowOf(main.webView).getWebViewClient();
		assertTrue(page.shouldOverrideUrlLoading(main.webView, "tfd://registerEvent?WON_IN_HANGMAN"));
		waitFor(() -> main.settings.userProfile.points == points + 20);
		assertTrue(page.shouldOverrideUrlLoading(main.webView, "tfd://registerEvent?SHARE_HANGMAN"));
		// The share dialog is waited for because it opens only after the server's link arrives.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("http://secure.app-host.example/share/hangman", copyLink(main, dialog()));
	}

	/** In Spanish the feed is asked with the Spanish codes and widgets without one are left out; a hidden weather widget gives no weather. */
	@Test
	public void spanishHomepageAndHiddenWeather() throws Exception {
		// The language is set before the start, so the first homepage is built for Spanish. The
		// feed is checked with the esword code, w11 must be present and w1 absent.
		Settings.getInstance(RuntimeEnvironment.getApplication()).setLanguage("es");
		MainActivityFREE main = startMain();
		String page = html(main.webView);
		assertTrue(page.contains(">" + feedTitles(new Date(), "esword").get("es_word_of_the_day") + "<"));
		assertTrue(page.contains("id=\"w11\""));
		assertFalse(page.contains("id=\"w1\""));
		main.settings.widgetList.unselect(Widget.WEATHER);
		// With the weather widget unselected, getWeather returns an empty string.
		assertEquals("", js(main).getWeather());
	}

	/** Taps the share dialog's Copy link and returns what the clipboard holds. */
	private static String copyLink(MainActivityFREE main, AlertDialog share) {
		// The dialog's list is searched for the copy_link label, and the matching item is clicked.
		// The loop has no upper bound, so a dialog without that label ends in an exception from
		// the adapter. The clipboard's first item is returned as text.
		int copy = 0;
		while (!share.getListView().getAdapter().getItem(copy).toString().equals(main.getString(R.string.copy_link)))
			copy++;
		shadowOf(share).clickOnItem(copy);
		return main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
	}
}
