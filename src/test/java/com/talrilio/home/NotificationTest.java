/*
 * Follows daily notifications from the alarm to the screen that a tap opens. Alarms set by a boot
 * broadcast or by settings are read back from AlarmManager, and NotificationService is run with
 * the alarm's own intent. The posted text is compared with the feed, and sending the
 * notification's content intent must open the main screen on the widget. serviceRuns confirms
 * through the package manager that the intent resolves to the service, starts the service, and
 * waits until the item's text is posted.
 */
package com.talrilio.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.homepage.Widget;
import com.talrilio.notification.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/** Daily notifications, from the alarm to the widget the tap opens. */
public class NotificationTest extends HomeTestBase {
	private static final String ACTION = "farlex.free.wodNotification";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts NotificationService with the intent as Android delivers it, and waits for the item's text. */
	private Notification serviceRuns(Intent intent, int id) {
		// resolveService checks that the intent reaches NotificationService through the manifest.
		// The service is then built and started directly, with start id 1.
		assertEquals(NotificationService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The wait needs non-empty text as well as a posted notification with this id.
		waitFor(() -> shadowOf(nm).getNotification(id) != null
				&& shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void alarmStartsServiceWhichPostsItemAndOpensWidget() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // a new install's noon word of the day
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(app, "WORD_OF_THE_DAY");
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
		// The alarm's PendingIntent must start a foreground service.
		assertTrue(shadowOf(alarm.operation).isForegroundService());
		// Id 100 is the notification for the word of the day; its text must be the feed's word
		// title.
		Notification n = serviceRuns(shadowOf(alarm.operation).getSavedIntent(), 100);
		assertEquals(feedTitles(new Date(), "word").get("word_of_the_day"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the content intent starts the main screen, which is built from that intent. The
		// page must show w0 and not w15.
		n.contentIntent.send();
		MainActivityFREE main = Robolectric.buildActivity(MainActivityFREE.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> main.homepageLoadingStarted);
		pageFinished(main.webView);
		assertTrue(html(main.webView).contains("id=\"w0\""));
		assertFalse(html(main.webView).contains("id=\"w15\""));
	}

	/** A new install shows "Notify: 12:00" on the word of the day, so that alarm must be set from the first start. */
	@Test
	public void defaultNoonAlarmSetOnFirstStart() {
		MainActivityFREE main = startMain();
		assertTrue(html(main.webView).contains("notification(0)\">Notify: 12:00<"));
		assertNotNull(alarmFor(main, "WORD_OF_THE_DAY"));
	}

	/** A time passed today goes to tomorrow, one still to come stays today; each widget has its own alarm; boot sets them again. */
	@Test
	public void alarmTimesPerWidgetAndAfterBoot() throws Exception {
		// The article alarm is set at 00:00 and the quote alarm at 23:59.
		Settings.getInstance(app).notifications.set(Widget.ARTICLE_OF_THE_DAY, 0, 0);
		Settings.getInstance(app).notifications.set(Widget.QUOTE_OF_THE_DAY, 23, 59);
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long midnight = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_YEAR, 1);
		// 00:00 has always passed by the time the test runs, so the article alarm goes to
		// tomorrow's midnight and repeats every INTERVAL_DAY.
		assertEquals(day.getTimeInMillis(), alarmFor(app, "ARTICLE_OF_THE_DAY").getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(app, "ARTICLE_OF_THE_DAY").getIntervalMs());
		// 23:59 is (23 * 60 + 59) * 60000 = 86,340,000 ms after midnight. That alarm stays today
		// while the time is still to come and moves to tomorrow otherwise.
		long quote = midnight + (23 * 60 + 59) * 60000L;
		assertEquals(System.currentTimeMillis() < quote ? quote : day.getTimeInMillis() + (23 * 60 + 59) * 60000L,
				alarmFor(app, "QUOTE_OF_THE_DAY").getTriggerAtMs());
		// Removing the article's notification time must cancel its alarm.
		Settings.getInstance(app).notifications.remove(Widget.ARTICLE_OF_THE_DAY);
		assertNull(alarmFor(app, "ARTICLE_OF_THE_DAY"));

		clearStaticState(); // a reboot: the app's process and its alarms are gone
		// Every alarm is cancelled, so that only the boot broadcast can set them again.
		AlarmManager am = app.getSystemService(AlarmManager.class);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			am.cancel(a.operation);
		assertNull(alarmFor(app, "QUOTE_OF_THE_DAY"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// After boot, the quote alarm and the default word alarm return, but the removed article
		// alarm does not.
		assertNotNull(alarmFor(app, "QUOTE_OF_THE_DAY"));
		assertNotNull(alarmFor(app, "WORD_OF_THE_DAY"));
		assertNull(alarmFor(app, "ARTICLE_OF_THE_DAY"));
	}

	/** The quote shows its text only, other items "title: text" without tags; a wrong widget posts nothing; a tap in offline mode opens the widget online. */
	@Test
	public void notificationTextRulesAndTapFromOffline() throws Exception {
		// The feed is fetched first for comparison. The quote (id 102) shows only its description
		// and has the widget's name as title; the birthday (id 104) shows "title: text".
		Map<String, String[]> feed = feedItems(new Date(), "quote,birthday");
		Notification n = serviceRuns(new Intent(ACTION, Uri.parse("widget://QUOTE_OF_THE_DAY")), 102);
		assertEquals(feed.get("quote_of_the_day")[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.quote_of_the_day), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		n = serviceRuns(new Intent(ACTION, Uri.parse("widget://TODAYS_BIRTHDAY")), 104);
		String[] birthday = feed.get("todays_birthday");
		assertEquals(birthday[0] + ": " + birthday[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// An unknown widget name posts nothing, so the manager still holds only the two
		// notifications.
		Robolectric.buildService(NotificationService.class, new Intent(ACTION, Uri.parse("widget://NOTHING"))).create().startCommand(0, 2);
		idle();
		assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());

		// With offline mode on, the tap must switch it off and open the birthday widget's page
		// (w4) without w0. String.valueOf covers html being null before a page loads.
		Settings.getInstance(app).setMode(true);
		n.contentIntent.send();
		MainActivityFREE main = Robolectric.buildActivity(MainActivityFREE.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> String.valueOf(html(main.webView)).contains("id=\"w4\""));
		pageFinished(main.webView);
		assertFalse(main.settings.isOfflineMode());
		assertFalse(html(main.webView).contains("id=\"w0\""));
	}
}
