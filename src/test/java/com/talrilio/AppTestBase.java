/*
 * Base for the Robolectric tests. The servers start once per class, and each test begins from
 * cleared app statics and AppCompat screen state. Helpers launch the main screen and step the main
 * looper. The launch helpers, pageFinished and waitFor all rest on idle(), because work that
 * background threads post back runs only when the main looper is drained. pageFinished plays the
 * WebView's part of reporting a finished load. reportedData is the one value it carries between
 * calls, and it is reset before each test.
 */
package com.talrilio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.facebook.FacebookSdk;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.stubs.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the stand-in servers up (with the JDK's TLS, which trusts their certificate), the app's static state cleared between tests (a
 * real process starts with none), the main screen started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the stand-in's certificate
public abstract class AppTestBase {
	/**
	 * Classes whose static fields clearStaticState resets; each must be on the classpath, since
	 * Class.forName otherwise fails the setup of every test.
	 */
	private static final String[] STATIC_STATE = {
			"com.talrilio.Settings", "com.talrilio.activity.MainActivityBase",
			"com.talrilio.page.bookmarks.MasterBookmarkManager", "com.talrilio.flashcards.FlashcardManager",
			"com.talrilio.activity.BookmarksView", "com.talrilio.activity.flashcards.FlashcardsActivity",
			"com.talrilio.flashcards.Flashcard" };

	@BeforeClass
	public static void startServers() throws Exception {
		StubServer.start();
		// The SDK's install ping waits for Google's ad-id service, which never answers here; on
		// threads of its own, each test's waiting ping leaves AsyncTask's pool to the app.
		FacebookSdk.setExecutor(Executors.newCachedThreadPool());
	}

	@Before
	public void clearStaticState() throws Exception {
		// Resets the record pageFinished keeps, so each test starts as if nothing had been
		// reported.
		reportedData = null;
		// the screens of earlier tests are gone in a new process: AppCompat would recreate them
		// on a night-mode change
		Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
		delegates.setAccessible(true);
		((Collection<?>) delegates.get(null)).clear();
		// Set only after the list is empty, so the mode change cannot reach a screen left by an
		// earlier test.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		// Primitives and Strings keep their values. Collections are emptied in place, which leaves
		// final ones usable, and other non-final, non-array references become null. For example, a
		// static final List is cleared, a static object reference is nulled, and a static int
		// stays as it was.
		for (String name : STATIC_STATE)
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || f.getType().isPrimitive() || f.getType() == String.class)
					continue;
				// Needed because most of these fields are private.
				f.setAccessible(true);
				if (f.get(null) instanceof Collection)
					((Collection<?>) f.get(null)).clear();
				else if (!Modifier.isFinal(m) && !f.getType().isArray())
					f.set(null, null);
			}
	}

	/**
	 * Built with setup(), so the screen has gone through create, start and resume; its homepage
	 * may still be loading.
	 */
	protected static ActivityController<MainActivityFREE> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivityFREE.class, intent).setup();
	}

	/**
	 * The main screen, started and with its homepage loaded (the WebView's finish reported); its
	 * controller delivers later intents as Android does.
	 */
	protected static ActivityController<MainActivityFREE> startMainController() {
		ActivityController<MainActivityFREE> controller = launch();
		// Only once this flag is set is there a homepage load for pageFinished to report.
		waitFor(() -> controller.get().homepageLoadingStarted);
		pageFinished(controller.get().webView);
		return controller;
	}

	protected static MainActivityFREE startMain() {
		return startMainController().get();
	}

	/**
	 * The load data last reported by pageFinished, compared by identity to tell a new HTML load
	 * from one already reported.
	 */
	private static Object reportedData;

	/** What the WebView reports once it has shown the page it was last given (HTML or a URL). */
	protected static void pageFinished(android.webkit.WebView web) {
		idle();
		ShadowWebView shadow = shadowOf(web);
		ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
		// The HTML's base URL is reported when that HTML load is new, or when no URL was ever
		// loaded; otherwise the URL loaded since is reported. Example: a homepage's HTML first
		// gives its base URL; after a loadUrl the same data object equals reportedData, so the
		// loaded URL is reported.
		String url = data != null && (data != reportedData || shadow.getLastLoadedUrl() == null) ? data.baseUrl : shadow.getLastLoadedUrl();
		reportedData = data;
		// Calls the app's own WebViewClient, so one must already be set on the view.
		shadow.getWebViewClient().onPageFinished(web, url);
		// Runs what the client posted in response.
		idle();
	}

	/** The screen's action bar menu. */
	protected static Menu menu(Activity screen) {
		idle();
		// The idle first runs any queued menu rebuild, so the items match the screen's current
		// state.
		return ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	/** Taps a visible item of the screen's action bar menu. */
	protected static void tapMenu(Activity screen, int id) {
		// Fails on a hidden item, which a user could not tap; performIdentifierAction returns
		// false when nothing handled the item, failing the next check.
		assertTrue("menu item not visible", menu(screen).findItem(id).isVisible());
		assertTrue(menu(screen).performIdentifierAction(id, 0));
		idle();
	}

	/** A private field of the app, read as it holds it. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, Class<?> c, String name) {
		try {
			// getDeclaredField finds only fields declared on c itself, not inherited ones; o is
			// null for a static field. The unchecked cast fails only where the caller uses the
			// value as another type.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become an AssertionError, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	protected static void waitFor(BooleanSupplier condition) {
		// Bounded by 20 s of wall time. Between checks it sleeps 20 ms for background threads and
		// drains the main looper, since their results reach the app only through posts to it.
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Rethrown unchecked because waitFor declares no checked exceptions.
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	/** The HTML last handed to the WebView, or null. */
	protected static String html(android.webkit.WebView web) {
		ShadowWebView shadow = shadowOf(web);
		if (shadow.getLastLoadDataWithBaseURL() != null)
			return shadow.getLastLoadDataWithBaseURL().data;
		return shadow.getLastLoadData() == null ? null : shadow.getLastLoadData().data;
	}
}
