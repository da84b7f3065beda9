/*
 * Handles one start request per widget. It takes the widget from the host of the intent's data
 * URI, fetches the daily feed on a background thread and posts a notification with that widget's
 * text under id 100 plus the widget's order value. On Android O and later it first shows an
 * empty-text notification through startForeground. The final notification reuses the same id, so
 * it replaces that placeholder. The notification channel is created lazily, once per service
 * instance.
 */
package com.talrilio.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.homepage.HomepageData;
import com.talrilio.homepage.Widget;
import com.talrilio.homepage.WidgetList;
import com.talrilio.homepage.WordOfTheDayManager;
import com.talrilio.utils.Utils;

public class NotificationServiceBase extends Service {

	private static final String NOTIFICATION_CHANNEL_ID = "tfd_wod_notification_channel";
	/**
	 * Set once the channel exists, so later notifyUser calls on this instance skip the system
	 * call; it is not persisted.
	 */
	private boolean isNotificationChannel = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void createNotificationChannel(){
		// Channels exist only on Android O and later, so older versions return without creating
		// one.
		if (isNotificationChannel || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The flag stays false here, so the next notifyUser call tries again.
		if (null == notificationManager)
			return;

    	CharSequence name = getString(R.string.dictionary);
	    int importance = NotificationManager.IMPORTANCE_HIGH;
	    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
	    notificationManager.createNotificationChannel(mChannel);

		isNotificationChannel = true;
	}
	
	private void notifyUser(int id, Widget wgt, String wdTitle, String data) {

		createNotificationChannel();
		
        Intent intent = new Intent(this, Utils.getMainActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("farlex.tfd.showwidget");
        // The host is the widget's enum name, the same form onStart reads back with
        // Widget.valueOf.
        intent.setData(Uri.parse("widget://" + wgt.toString()));
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setSmallIcon(R.drawable.icon_mono);
        builder.setColor(0xFF2484C6);
        builder.setContentTitle(wdTitle);
        builder.setContentText(data);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);

        Notification n = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, n);
        } else {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.notify(id, n);
        }
	}

	@Override
	public void onStart(Intent intent, final int startId) {
		Utils.logD("Notification service started!");
		final Widget wgt;
		// A null intent, a missing data URI or a host that is not a Widget constant all end the
		// request here.
		try {
			Uri data = intent.getData();
			wgt = Widget.valueOf(data.getHost());	
		} catch (Exception e) {
			Utils.logE("Wrong action (notification service)");
			return;
		}
		final String wdTitle = getString(WidgetList.getDisplayNameId(wgt));
		// Example: a widget with order value 2 gets id 102, shared by the placeholder and the
		// final notification.
		final int id = 100 + wgt.getOrderValue();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    // A service started with startForegroundService must call startForeground promptly, so
		    // this notification appears before the network fetch starts.
		    notifyUser(id, wgt, wdTitle, "");
		}
	
		Settings.getInstance(this).notifications.doneForToday(wgt);//marking as done for the day so in case of failure it will run tomorrow.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HomepageData dailyFeed;
					Utils.logD("Trying getting daily feed....");
					// Below O the loop retries every 10 seconds until a feed arrives. On O and
					// later the first failure ends it.
					do {
						Settings stngs = Settings.getInstance(NotificationServiceBase.this);
						WidgetList wdl = stngs.widgetList;
						// The visible widget list is re-read on each attempt, so a change between
						// retries is used in the next request.
						String visibleList = wdl.getWidgetCodes(wdl.getVisibleWidgets());
						dailyFeed = WordOfTheDayManager.readDataFromWeb(NotificationServiceBase.this,  visibleList);
						if (dailyFeed == null) {
							Utils.logE("Failed to get daily feed (notification service).");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								Utils.logE("Exitting service (Android O or higher)...");
								// stopForeground(false) keeps the placeholder visible; the finally
								// block then stops the service.
								stopForeground(false);
								return;
							}
							Utils.logI("Will try get daily feed again in 10 sec...");
							try {
								// wait needs this runnable's monitor and serves as a 10-second
								// pause; an interrupt only makes the retry come sooner.
								synchronized(this) {
									wait(10 * 1000);
								}
							} catch (InterruptedException e1) { }
						}
					}
					while (dailyFeed == null);

					Utils.logI("Notification service got dayly feed!");

					HomepageData.BlockBase wdData = dailyFeed.getData(wgt);
					if (wdData == null) {
						Utils.logE("No data found!");
						return;
					}

					// Only b and i tags are stripped from the title, while every tag is stripped
					// from the description.
					String dialogData = wdData.title.replaceAll("<b>|</b>|<i>|</i>", "");

					String description = null;
					if (wdData instanceof HomepageData.DataBlock) {
						description = ((HomepageData.DataBlock)wdData).description.replaceAll("<[^>]+>", "");
					}

					// Word of the day shows the title alone. Quote of the day shows only the
					// description, which is null when the block is not a DataBlock. Other widgets
					// show "title: description" when a description exists, e.g. "serendipity" and
					// "<i>n.</i> luck" become "serendipity: n. luck".
					switch (wgt) {
					case WORD_OF_THE_DAY: break;
					case QUOTE_OF_THE_DAY: dialogData = description; break;
					default: if (description != null) dialogData += ": " + description;
					}

					// On O and later this replaces the placeholder under the same id;
					// stopForeground(false) then detaches the service but leaves the notification
					// shown.
					notifyUser(id, wgt, wdTitle, dialogData);
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						stopForeground(false);
				    }
				} catch (Exception e) {
					Utils.logE("Something went completely wrong (notification service)");
				} finally {
					// Done or given up: the service, and a placeholder still in the foreground, go.
					stopSelf(startId);
				}
			}});
		t.start();
	}

}
