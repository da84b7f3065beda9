/*
 * End-to-end tests of the app's offline dictionary, driven through the main activity's WebView,
 * menu and search field under Robolectric. Each test switches the app to offline mode, taps links
 * on the generated pages, and then plays Android's part by hand: `runServices` pops each intent
 * the app queued and delivers it to one download service instance. Most tests first install
 * through `installed()`, which taps the manager's Install link and waits until every service has
 * stopped. Other tests remove, cancel, resume after a reboot, or fail the download and check the
 * page, the menu, the notification and the saved settings. The `service` field carries the current
 * controller across these helpers, so a test is responsible for clearing it when a new process is
 * meant.
 */
package com.talrilio.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;


import com.talrilio.AppTestBase;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.free.R;
import com.talrilio.modes.TfdModeOffline;
import com.talrilio.offlineDictionary.downloading.DownloadConfiguration.DownloadState;
import com.talrilio.offlineDictionary.downloading.OfflineDictDownloadService;
import com.talrilio.offlineDictionary.downloading.OfflineDictDownloadServiceBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Offline mode: first-time page, download manager, download service, offline search, removal. */
public class OfflineTest extends AppTestBase {
	/**
	 * Marker of the first-time box as rendered visible; its presence means no dictionary is usable
	 * yet.
	 */
	private static final String FIRST_TIME = "id=\"firstTime\" class=\"box\" style=\"display:\"";
	/**
	 * Text from the cat article, used to recognise that the search landed on the entry for cat.
	 */
	private static final String CAT_ARTICLE = "A small domesticated carnivorous mammal";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by `serviceFor`, `runServices` and `finishServices`; null until the first intent is
	 * delivered, and set back to null to model a fresh process.
	 */
	private ServiceController<OfflineDictDownloadService> service;

	// ---- the user's side

	/** A link tapped on the page, as the WebView hands it to the app. */
	private static void tapLink(MainActivityFREE a, String url) {
		// The client must claim the URL (return true), otherwise the WebView would load it itself
		// and the app's handler never ran.
		assertTrue(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, url));
		idle();
	}

	/** Types into the search field; with submit, waits for the page it opens. */
	private static String type(MainActivityFREE a, String text, boolean submit) {
		// Kept to compare by identity: every load replaces the shadow's record, so even a page
		// with identical HTML counts as new.
		Object before = shadowOf(a.webView).getLastLoadDataWithBaseURL();
		SearchView search = (SearchView) menu(a).findItem(R.id.menu_search).getActionView();
		search.setIconified(false);
		search.setQuery(text, submit);
		if (submit)
			waitFor(() -> shadowOf(a.webView).getLastLoadDataWithBaseURL() != before);
		return html(a.webView);
	}

	/** The list under the search field for the text typed. */
	private static List<Object> suggestions(MainActivityFREE a, String text) {
		// Taken before the field opens so the observer below hangs on the same adapter the list
		// shows.
		ListAdapter items = ((ListView) a.findViewById(R.id.searchList)).getAdapter();
		// opening the field lists the recent pages first; only the answer for the text counts
		((SearchView) menu(a).findItem(R.id.menu_search).getActionView()).setIconified(false);
		idle();
		// A one-element array so the anonymous observer can set a flag the waiting lambda then
		// reads.
		boolean[] shown = { false };
		items.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown[0] = true;
			}
		});
		// The observer is registered only after the recent-pages list has settled, so the first
		// change it sees is the answer for the text.
		type(a, text, false);
		waitFor(() -> shown[0]);
		List<Object> words = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			words.add(items.getItem(i));
		return words;
	}

	/**
	 * Runs a tap that opens a page and returns that page's HTML once a new load has been recorded.
	 */
	private static String tapAndWait(MainActivityFREE a, Runnable tap) {
		Object before = shadowOf(a.webView).getLastLoadDataWithBaseURL();
		tap.run();
		waitFor(() -> shadowOf(a.webView).getLastLoadDataWithBaseURL() != before);
		return html(a.webView);
	}

	/**
	 * Starts the main screen, switches it to offline mode from the menu, and completes the page
	 * load so the first-time page is in place.
	 */
	private static MainActivityFREE offlineMain() {
		MainActivityFREE a = startMain();
		tapMenu(a, R.id.menu_setOfflineMode);
		pageFinished(a.webView);
		return a;
	}

	/** Opens the download manager and returns its Install or Remove link. */
	private static String managerLink(MainActivityFREE a, String mode) {
		tapLink(a, "about://managerReq");
		waitFor(() -> html(a.webView).contains("startOfflineDictDownload"));
		Matcher m = Pattern.compile("href=\"(about://startOfflineDictDownload\\?mode=" + mode + "[^\"]*)\"").matcher(html(a.webView));
		assertTrue(m.find());
		return m.group(1);
	}

	/**
	 * Installs the dictionaries and returns the activity once the search item is visible, the
	 * precondition for every search test.
	 */
	private MainActivityFREE installed() {
		MainActivityFREE a = offlineMain();
		tapLink(a, managerLink(a, "Install"));
		finishServices();
		assertTrue(menu(a).findItem(R.id.menu_search).isVisible());
		return a;
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- Android's side: the services the app starts, one instance at a time

	private OfflineDictDownloadService serviceFor(Intent intent) {
		// Reuses the live instance as Android would; a new one is built only when none exists yet
		// or the last one stopped itself.
		if (service == null || shadowOf(service.get()).isStoppedBySelf())
			service = Robolectric.buildService(OfflineDictDownloadService.class, intent).create();
		return service.get();
	}

	private void runServices() {
		Intent intent;
		// Drains the queue in order, so an intent started while handling another is delivered in
		// the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			serviceFor(intent).onStartCommand(intent, 0, 1);
			idle();
		}
	}

	/** Runs the services until all have stopped and nothing more was started. */
	private void finishServices() {
		// Repeats because a stopping service may have started the next one, e.g. the refresh that
		// queues the download in `downloadCanBeCancelled`.
		do {
			runServices();
			// Fails early when the tapped link started no service, instead of waiting on a null
			// controller.
			assertNotNull("no service started", service);
			waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	/** The notification's title and the intent its tap sends; null when none is shown. */
	private String notification(int id) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		if (n == null)
			return null;
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// E.g. "Dictionaries installed com.talrilio.activity.MainActivityFREE
		// farlex.download.display" for the finished install.
		return shadowOf(n).getContentTitle() + " " + tap.getComponent().getClassName() + " " + tap.getAction();
	}

	// ---- the jobs

	@Test
	public void switchToOfflineShowsFirstTimePage() {
		MainActivityFREE a = offlineMain();
		assertTrue(Settings.getInstance(a).isOfflineMode());
		assertTrue(html(a.webView).contains(FIRST_TIME));
		// No unreplaced localisation placeholder may be left in the page.
		assertFalse(html(a.webView).contains("%LNG_"));
		assertFalse(menu(a).findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void downloadFillsDatabaseReportsProgressAndNotifies() {
		MainActivityFREE a = offlineMain();
		String install = managerLink(a, "Install");
		// The manager page is loaded with a base URL ending in "&downloadManager".
		assertTrue(shadowOf(a.webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("&downloadManager"));
		List<String> progress = new ArrayList<>();
		// Records the progress script the activity's observer holds at each progress broadcast.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(a.downloadObserver.lastProgressJs);
			}
		}, new IntentFilter(OfflineDictDownloadServiceBase.BROADCAST_PROGRESS));
		tapLink(a, install);
		// Starting the install returns the user to the homepage while the download runs in the
		// background.
		assertTrue(a.isHomepage());
		finishServices();
		// Only a mid-way value passes: "setProgress(0, 42, \"English …" matches, while 0 or 100 as
		// the second argument does not.
		assertTrue(progress.toString(), progress.stream().anyMatch(js -> js.matches("setProgress\\(0, [1-9]\\d?, \"English .*")));
		assertEquals("Dictionaries installed com.talrilio.activity.MainActivityFREE farlex.download.display", notification(3));
		assertFalse(html(a.webView).contains(FIRST_TIME));
		assertTrue(menu(a).findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void searchFindsArticleOfBaseForm() {
		MainActivityFREE a = installed();
		String page = type(a, "cats", true);
		assertTrue(page.contains(CAT_ARTICLE));
		assertTrue(page.contains("<a href='en/kitten'>kitten</a>"));
		// The plural query ends on the base form's page: the base URL ends with "?en/cat".
		assertTrue(shadowOf(a.webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("?en/cat"));
		// English forms are found from another language too, and shown as English
		Settings.getInstance(a).setLanguage("es");
		assertTrue(type(a, "cats", true).contains(CAT_ARTICLE));
		assertTrue(shadowOf(a.webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("?en/cat"));
	}

	@Test
	public void pronunciationKeyShownAgainOnBack() {
		MainActivityFREE a = installed();
		type(a, "cat", true);
		tapLink(a, "about://pk");
		type(a, "dog", true);
		a.onBackPressed();
		// Back from the dog article goes to the pronunciation key page, leaving dog reachable
		// forward.
		assertEquals("file:///android_asset/?pk", shadowOf(a.webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(a.getMode().historyManager.canGoForward());
	}

	@Test
	public void misspellingOffersDidYouMeanLinks() {
		MainActivityFREE a = installed();
		String page = type(a, "cta", true);
		assertTrue(page.contains("Did you mean: <a href='en/cat'>cat</a>"));
		// The suggested link is tapped as a file URL under the asset folder, and it opens the cat
		// article.
		assertTrue(tapAndWait(a, () -> tapLink(a, "file:///android_asset/en/cat")).contains(CAT_ARTICLE));
	}

	@Test
	public void suggestionsComeFromIndex() {
		MainActivityFREE a = installed();
		// a dictionary whose index lists forms of a headword as its aliases (alias_type 2)
		Object info = field(a.getMode(), TfdModeOffline.class, "dbInfo");
		// A separate read-write connection, closed before searching, so the app's own connection
		// is left as it was.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(((SQLiteDatabase) field(info, info.getClass(), "db")).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String form : new String[] { "catches", "catching" })
			db.execSQL("INSERT INTO GlobalIndex (id, lang, txt, flag, alias_type) SELECT id, lang, ?, flag, 2 FROM GlobalIndex WHERE txt = 'catch'", new Object[] { form });
		db.close();
		// The forms match the prefix, yet the list still holds each headword once, so alias rows
		// do not appear as separate suggestions.
		assertEquals(List.of("cat", "catch", "cattle"), suggestions(a, "cat"));
		ListView list = a.findViewById(R.id.searchList);
		assertTrue(tapAndWait(a, () -> list.performItemClick(null, 0, 0)).contains(CAT_ARTICLE));
	}

	@Test
	public void advancedSearchListsMatches() {
		MainActivityFREE a = installed();
		// Fills the field without submitting; the starts-with button then searches on that prefix.
		type(a, "ca", false);
		String page = tapAndWait(a, () -> a.findViewById(R.id.searchStartsWith).performClick());
		for (String w : new String[] { "car", "card", "care", "careful", "castle", "cat", "catch", "cattle" })
			assertTrue(w, page.contains("<a href='en/" + w + "'>"));
		// A word outside the prefix must not be listed.
		assertFalse(page.contains("en/dog"));
	}

	@Test
	public void unknownWordShowsNotFound() {
		MainActivityFREE a = installed();
		String page = type(a, "zzqx", true);
		assertTrue(page.contains("Word not found in the offline dictionaries."));
		assertFalse(page.contains("Did you mean"));
	}

	@Test
	public void downloadCanBeCancelled() {
		MainActivityFREE a = offlineMain();
		tapLink(a, managerLink(a, "Install"));
		// The first queued intent is the refresh; handling it queues the download intent read
		// next.
		Intent refresh = shadowOf(app).getNextStartedService();
		serviceFor(refresh).onStartCommand(refresh, 0, 1);
		idle();
		Intent download = shadowOf(app).getNextStartedService();
		OfflineDictDownloadService s = serviceFor(download);
		// holding the service keeps its download before the first file while the user cancels on the homepage
		synchronized (s) {
			s.onStartCommand(download, 0, 1);
			tapLink(a, "about://cancelDownloading");
			confirm();
			// Delivers the cancel intent while the download is still held, so the cancel is
			// handled before any file arrives.
			runServices();
		}
		finishServices();
		assertNull(notification(3));
		assertFalse(Settings.getInstance(a).isDownloadState());
		// The observer's final status after a cancel.
		assertEquals(4, a.downloadObserver.cStatus);
		// Completes the homepage load so the first-time box is rendered again.
		pageFinished(a.webView);
		assertTrue(html(a.webView).contains(FIRST_TIME));
	}

	@Test
	public void interruptedDownloadContinuesAfterBoot() throws Exception {
		MainActivityFREE a = offlineMain();
		String install = managerLink(a, "Install");
		// the reboot came after the index, the first dictionary, was stored
		Matcher idx = Pattern.compile("&dict=(en_idx[^&]*)").matcher(install);
		assertTrue(idx.find());
		// Installs the index only, by dropping the def and the dict entries from the link.
		tapLink(a, install.replaceAll("&dict=en_(def|the)[^&]*", ""));
		finishServices();
		// A state saved as if the full download had stopped after its first dictionary: one
		// dictionary done and exactly the index's bytes counted.
		DownloadState state = new DownloadState(install);
		state.DictNum = 1;
		// The third semicolon-separated field of the decoded index entry is taken as the bytes
		// already stored.
		state.downloadedSize = Long.parseLong(URLDecoder.decode(idx.group(1), "UTF-8").split(";")[2]);
		Settings.getInstance(a).saveDownloadState(state);

		// The boot receiver is expected to find the saved state and start the download again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		service = null; // a new process
		finishServices();
		assertTrue(notification(3).startsWith("Dictionaries installed"));
		assertFalse(Settings.getInstance(a).isDownloadState());
		// A fresh activity, as after the reboot, must search the resumed install.
		MainActivityFREE b = launch().get();
		pageFinished(b.webView);
		assertTrue(type(b, "cats", true).contains(CAT_ARTICLE));
		// the index was not stored twice
		assertEquals(List.of("cat", "catch", "cattle"), suggestions(b, "cat"));
	}

	@Test
	public void removingDictionariesShowsFirstTimePage() {
		MainActivityFREE a = installed();
		tapLink(a, managerLink(a, "Remove"));
		finishServices();
		assertTrue(notification(3).startsWith("Dictionaries removed"));
		assertTrue(html(a.webView).contains(FIRST_TIME));
		assertFalse(menu(a).findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void switchBackToOnline() {
		MainActivityFREE a = offlineMain();
		// Cleared so the wait below sees the homepage load caused by this switch, not an earlier
		// one.
		a.homepageLoadingStarted = false;
		tapMenu(a, R.id.menu_setOnlineMode);
		assertFalse(Settings.getInstance(a).isOfflineMode());
		waitFor(() -> a.homepageLoadingStarted);
		// Only the element id is checked, as the online homepage must not hold the first-time box
		// at all.
		assertFalse(html(a.webView).contains("id=\"firstTime\""));
		assertTrue(menu(a).findItem(R.id.menu_setOfflineMode).isVisible());
	}

	// ---- faults the jobs rest on

	@Test
	public void notFoundPageSearchesOnlineAndManagesDictionaries() {
		MainActivityFREE a = installed();
		String page = type(a, "zzqx", true);
		// The not-found page links both to the manager and to an online search.
		assertTrue(page.contains("<a href=\"about://managerReq\">"));
		assertTrue(page.contains("<a href=\"tfd://switchToOnline\">Search online</a>"));
		tapLink(a, "tfd://switchToOnline");
		assertFalse(Settings.getInstance(a).isOfflineMode());
		// The online page is loaded for the word that was not found.
		assertTrue(shadowOf(a.webView).getLastLoadedUrl().endsWith("word=zzqx"));
	}

	@Test
	public void deletingAllOfflineDataShowsFirstTimePage() {
		MainActivityFREE a = installed();
		// Only opens the manager page; the Remove link itself is not used.
		managerLink(a, "Remove");
		// This path asks for confirmation and removes everything without the download service.
		tapLink(a, "about://killOfflineDict");
		confirm();
		assertTrue(html(a.webView).contains(FIRST_TIME));
		assertFalse(menu(a).findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void lostDataShowsConnectionProblemUntilCancelled() {
		MainActivityFREE a = offlineMain();
		// the server's data changed since the manager page was fetched: every file is missing
		tapLink(a, managerLink(a, "Install").replaceFirst("rev=\\w+", "rev=0"));
		// Uptime before the services run, to measure the wait between tries.
		long asked = SystemClock.uptimeMillis();
		runServices();
		// Waits for the observer to reach status 3, the same value the page's progress call below
		// is made with.
		waitFor(() -> a.downloadObserver.cStatus == 3);
		// a pause before each new try
		assertTrue(SystemClock.uptimeMillis() - asked >= 2000);
		// The page is told of the problem through its progress script with status 3.
		assertTrue(shadowOf(a.webView).getLastLoadedUrl().startsWith("javascript:setProgress(3, "));
		assertFalse(menu(a).findItem(R.id.menu_search).isVisible());
		tapLink(a, "about://cancelDownloading");
		confirm();
		// confirmed, not also turned down
		assertNotEquals("javascript:restoreCancelBtn()", shadowOf(a.webView).getLastLoadedUrl());
		finishServices();
		// Confirming the cancel also clears the saved download state, so no retry follows at the
		// next boot.
		assertFalse(Settings.getInstance(a).isDownloadState());
		assertTrue(html(a.webView).contains(FIRST_TIME));
	}
}
