/*
 * Helpers shared by the homepage tests. They reach the JavaScript bridge registered on the main
 * WebView, run an action and wait for the homepage to reload, find the repeating alarm scheduled
 * for a widget, and return the latest dialog. They also fetch the daily feed over HTTP and parse
 * its XML channels into maps keyed by channel type, so tests can compare page or notification text
 * with what the server gives for a chosen day.
 */
package com.talrilio.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;

import com.talrilio.AppTestBase;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.homepage.WordOfTheDayJS;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** What the homepage tests share: the bridge the main screen registered, page reloads, the stand-in's feed. */
abstract class HomeTestBase extends AppTestBase {
	/**
	 * The feed codes are sent as the w parameter; startShowsTodaysFeed expects seven channels back
	 * for these seven codes.
	 */
	static final String FEED_CODES = "word,idiom,article,quote,history,birthday,holiday";

	/** The bridge object the homepage's script reaches as window.WordOfTheDayJS. */
	static WordOfTheDayJS js(MainActivityFREE main) {
		// The shadow WebView records each object passed to addJavascriptInterface under its name,
		// which makes the registered bridge retrievable here.
		return (WordOfTheDayJS) shadowOf(main.webView).getJavascriptInterface("WordOfTheDayJS");
	}

	/** Runs an action that reloads the homepage and waits until the new page is shown. */
	static String reloadsHome(MainActivityFREE main, Runnable action) {
		// The flag is cleared before the action runs, so the wait only ends on a load that this
		// action started. pageFinished then completes that load, so html returns the new page.
		main.homepageLoadingStarted = false;
		action.run();
		waitFor(() -> main.homepageLoadingStarted);
		pageFinished(main.webView);
		return html(main.webView);
	}

	/** The repeating alarm set for the widget through the context's or the application's AlarmManager, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarmFor(Context context, String widget) {
		for (Context c : new Context[] { context, context.getApplicationContext() })
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms())
				if (("widget://" + widget).equals(String.valueOf(shadowOf(a.operation).getSavedIntent().getData())))
					return a;
		return null;
	}

	static AlertDialog dialog() {
		// Pending main-looper tasks run first, so a dialog shown from a posted task already exists
		// when the latest one is read.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Channel type -> first item title of the stand-in's feed for the day. */
	static Map<String, String> feedTitles(Date day, String codes) throws Exception {
		// A LinkedHashMap keeps the feed's channel order.
		Map<String, String> titles = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> item : feedItems(day, codes).entrySet())
			titles.put(item.getKey(), item.getValue()[0]);
		return titles;
	}

	/** Channel type -> title and text (null when none) of the stand-in's feed for the day. */
	static Map<String, String[]> feedItems(Date day, String codes) throws Exception {
		// The date is formatted with Locale.US, so its digits stay ASCII whatever the default
		// locale is.
		String xml = get("http://www.lexicon.example/_/WoD/feed.aspx?w=" + codes + "&date="
				+ new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day));
		NodeList channels = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("channel");
		Map<String, String[]> items = new LinkedHashMap<>();
		for (int i = 0; i < channels.getLength(); i++) {
			Element c = (Element) channels.item(i);
			// A channel's first title is always read, so a channel without one throws. Its first
			// description becomes the text, or null when there is none. Keys are the channel's
			// type attribute, such as word_of_the_day, and a repeated type keeps the last channel.
			NodeList text = c.getElementsByTagName("description");
			items.put(c.getAttribute("type"), new String[] { c.getElementsByTagName("title").item(0).getTextContent(),
					text.getLength() == 0 ? null : text.item(0).getTextContent() });
		}
		return items;
	}
}
