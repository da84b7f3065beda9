/*
 * Keeps each widget's daily notification time, persists the list through Settings and registers
 * one repeating daily alarm per entry to start the notification service. The stored string joins
 * entries with '&', each written as orderValue:lastRunDay:hour:minute. The constructor parses that
 * string and save writes it back. set and remove change the list, save it and re-register all
 * alarms; doneForToday only saves. lastRunDay is the day of month an entry last ran, or 0, and
 * registerNotifications uses it to decide whether today's time still counts.
 */
package com.talrilio.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.talrilio.Settings;
import com.talrilio.homepage.Widget;
import com.talrilio.homepage.WidgetList;
import com.talrilio.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TfdNotifications {

	/**
	 * Equality and hash use only the widget, so a fresh instance with any times matches the stored
	 * entry for that widget.
	 */
	public static class FeedNotification {
		public Widget widget;
		int lastRunDay;
		public int hour; 
		public int minute;
		
		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof FeedNotification && widget.equals(((FeedNotification)o).widget);
		}
		
		@Override
		public int hashCode() {
			return widget.hashCode();
		}
		
		FeedNotification() {}

		FeedNotification(Widget wd, int lastRd, int h, int m) {
			widget = wd;
			lastRunDay = lastRd;
			hour = h;
			minute = m;
		}
	}
	
	private ArrayList<FeedNotification> notifications;
	private Context context;

	public TfdNotifications(Context context, String storedData) {
		this.context = context;
		notifications = new ArrayList<TfdNotifications.FeedNotification>();
		
		//first time enables the widget with order value 0 at noon
		if (DEFAULT_NOTIFICATION_SETTINGS.equals(storedData))
			storedData = "0:" + getLastRunDay(12, 0) + ":12:0";
		
		// A malformed entry ends parsing: entries before it are kept and the rest are silently
		// dropped.
		if (storedData != null) {
			try {
	    		String[] notifSettings = storedData.split("&");
	    		for (String nSet : notifSettings) {
	    			String[] nData = nSet.split(":");
	    			FeedNotification fn = new FeedNotification();
	    			fn.widget = WidgetList.getWidgetByOrderValue(Integer.parseInt(nData[0]));
	    			fn.lastRunDay = Integer.parseInt(nData[1]);
	    			fn.hour = Integer.parseInt(nData[2]);
	    			fn.minute = Integer.parseInt(nData[3]);
	    			notifications.add(fn);
	    		}
			} catch (Exception e) {				
			}
		}
	}
	
	public static final String DEFAULT_NOTIFICATION_SETTINGS = "TFD_DEFAULT";

	public FeedNotification get(Widget widget) {
		for (FeedNotification fn : notifications) {
			if (fn.widget.equals(widget))
				return fn;
		}		
		return null;
	}
	
	public void remove(Widget widget) {
		// Only the widget matters for equality, so the zero times are irrelevant; the loop removes
		// every entry for the widget.
		FeedNotification fn = new FeedNotification(widget, 0, 0, 0);
		while (notifications.remove(fn));
		save();
		registerNotifications();
	}

	/**
	 * Returns 0 while the given time is still ahead today, otherwise today's day of month.
	 * Example: at 09:30 with 12:00, 570 < 720 gives 0; at 13:00 it gives today's day.
	 */
	private int getLastRunDay(int hr, int min) {
		GregorianCalendar cal = new GregorianCalendar();
		boolean yesterday = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) < (hr * 60 + min);
		return yesterday ? 0 : cal.get(Calendar.DAY_OF_MONTH);
	}

	public void set(Widget widget, int hr, int min) {
		// A time already past today counts as done today, so the first alarm is scheduled for
		// tomorrow.
		FeedNotification fn = new FeedNotification(widget, getLastRunDay(hr, min), hr, min);
		while (notifications.remove(fn));
		notifications.add(fn);
		save();
		registerNotifications();
	}

	/**
	 * Matches the enum constant by identity. A widget without an entry is ignored and nothing is
	 * saved. Alarms are not re-registered.
	 */
	void doneForToday(Widget widget) {
		for (FeedNotification fn : notifications) {
			if (fn.widget == widget) {
				Calendar c = new GregorianCalendar();
				fn.lastRunDay = c.get(Calendar.DAY_OF_MONTH);
				save();
				return;
			}
		}
	}
	
	/**
	 * Example: two entries are written as "0:15:12:0&2:0:8:30".
	 */
	private void save() {
		StringBuilder nset = new StringBuilder();
		for (FeedNotification fn : notifications) {
			if (nset.length() > 0)
				nset.append("&");
			nset.append(fn.widget.getOrderValue());
			nset.append(":");
			nset.append(fn.lastRunDay);
			nset.append(":");
			nset.append(fn.hour);
			nset.append(":");	
			nset.append(fn.minute);			
		}

		Settings stngs = Settings.getInstance(context);
		stngs.setNotifications(nset.toString());
	}

	private PendingIntent getNotifIntent(Widget widget) {
		PendingIntent result;
		String action = Utils.isFree() ? "farlex.free.wodNotification" : "farlex.pro.wodNotification";
		Intent intent = new Intent(action);
		// The data URI keeps each widget's PendingIntent distinct, so cancelling one widget's
		// alarm leaves the others.
		intent.setData(Uri.parse("widget://" + widget.toString()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// On O and later the alarm starts the service in the foreground, which is why the service
		// calls startForeground at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			result = PendingIntent.getForegroundService(context, 0, intent, 0);
		} else {
			result = PendingIntent.getService(context, 0, intent, 0);
		}
		return result;
	}

	private String dateFormat(GregorianCalendar c) {
	    SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss", Locale.US);
	    df.setCalendar(c);
	    return df.format(c.getTime());
	}
	
	/**
	 * Cancels the alarm of every feed widget first, so removed entries lose theirs, then adds a
	 * daily repeating alarm for each entry.
	 */
	public void registerNotifications() {
		AlarmManager almgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (null == almgr) {
			return;
		}

		//first clearing all alarms
		for (Widget wgt : WidgetList.FEED_WIDGETS) {
			Utils.logI("Removing notification for: " + wgt.toString());
			almgr.cancel(getNotifIntent(wgt));
		}
		
		for (FeedNotification fn : notifications) {
			GregorianCalendar now = new GregorianCalendar();
			// Seconds and milliseconds are zero, so the alarm targets the exact minute.
			GregorianCalendar timeForFeed = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), fn.hour, fn.minute);

			// Example for 12:00 at 13:00 on day 15: with lastRunDay 15 the alarm moves to tomorrow
			// at 12:00. With lastRunDay 0 it stays at today's 12:00, which is already past, so
			// AlarmManager fires it at once.
			if (now.compareTo(timeForFeed) == 1 && fn.lastRunDay == now.get(Calendar.DAY_OF_MONTH))//feed time passed
				timeForFeed.add(Calendar.DAY_OF_MONTH, 1);

			Utils.logI("Adding notification for: " + fn.widget.toString() + ". Fire on: " + dateFormat(timeForFeed));
			// RTC does not wake the device, so an alarm due during sleep is delivered when the
			// device wakes.
			almgr.setRepeating(AlarmManager.RTC, timeForFeed.getTimeInMillis(), AlarmManager.INTERVAL_DAY, getNotifIntent(fn.widget));
		}
	}
}
