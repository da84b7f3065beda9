/*
 * Installs or removes offline dictionaries as a background Android service. Static helpers send
 * start, refresh and cancel commands, onStart turns them into shared state, and a worker thread
 * walks the configured dictionaries one file at a time. start() first asks any running instance
 * for its status through a one-shot broadcast receiver, and it launches a new run only when the
 * reply reports status 4. The worker and onStart share cfg, _cancel and currentProgress; the
 * cancel flag and progress updates are guarded by the service's monitor. The resume position is
 * saved in Settings after every step, and the worker's finally block clears it, closes the
 * database and stops the service.
 */
package com.talrilio.offlineDictionary.downloading;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.offlineDictionary.OfflineDict;
import com.talrilio.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Locale;

public abstract class OfflineDictDownloadServiceBase extends Service {

	public static final String BROADCAST_PROGRESS = "farlex.download.progress";
	public static final String ACTION_SHOW_DOWNLOAD = "farlex.download.display";
	private final static String NOTIFICATION_CHANNEL_ID = "tfd_download_channel";
	
	private final static String ACTION_REFRESH = "farlex.download.refresh";
	private final static String ACTION_CANCEL = "farlex.download.cancel";

	private final static String DOWNLOAD_SERVICE_URL = "http://data.host.example/GetDictData.ashx";

	private final int DOWNLOAD_PROGRESS_NOTIFICATION_ID = 1;
	private final int DOWNLOAD_ERROR_NOTIFICATION_ID = 2;
	private final int DOWNLOAD_COMPLETED_NOTIFICATION_ID = 3;
	
	private boolean _cancel = false;
	private Settings settings;
	/**
	 * Non-null only while a run is active: onStart treats null as "not running" and the worker's
	 * finally resets it. It is volatile because the worker thread writes it and onStart reads it
	 * on the main thread.
	 */
	private volatile DownloadConfiguration cfg;
	/**
	 * Created lazily in onStart and reused for every broadcast, so a refresh request always
	 * reports the last known state of this instance.
	 */
	private DownloadProgress currentProgress = null;
	private boolean isNotificationChannel = false;
	
	/**
	 * Sent as the v parameter of every download URL.
	 */
	public static final int LAST_DB_VERSION = 3;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
	
	/**
	 * Formatted with Locale.US so the version is always written in ASCII digits; the filename goes
	 * through Utils.urlEncode before it is placed in the fn parameter.
	 */
	public static String getDownloadURL(String filename) {
		return String.format(Locale.US, "%s?d=android&fn=%s&v=%d", DOWNLOAD_SERVICE_URL, Utils.urlEncode(filename), LAST_DB_VERSION);	
	}

	/**
	 * The concrete service class is resolved by name at run time; when it is absent this returns
	 * null, and every caller then skips the start.
	 */
	private static Intent getServiceIntent(final Context context) {
		try {
			return new Intent(context,
					Class.forName("com.talrilio.offlineDictionary.downloading.OfflineDictDownloadService"));
		} catch (ClassNotFoundException e) {
			Utils.logE("OfflineDictDownloadService IS NOT FOUND IN PACKAGE! Failed to create intent.");
			e.printStackTrace();
			return null;
		}
	}
	
	public static void continueIfNeeded(final Context context) {
		Settings settings = Settings.getInstance(context);
		if(settings.isDownloadState()) {
			Utils.logI("RECOVERING DOWNLOADING....");
			start(context, null);
		}
	}
	
	public static void start(final Context context, final String config) {
		Utils.logI("Testing, if service already started...");
		// The receiver is registered before requestBroadcast so the service's reply cannot arrive
		// unheard; it unregisters itself on the first reply. Only status 4 is taken as idle, and
		// any other status drops the start request.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				int status = DownloadProgress.getStatusFromIntent(intent);
				Utils.logI("Got answer from service! Current status: " + status);
				try {
					context.unregisterReceiver(this);
				}
				catch(Exception e) {
					Utils.logE("Failed to unregister receiver! " + e.toString());					
				}

				if(status == 4) {
					// Service is not busy - start it
					Intent svcService = getServiceIntent(receiverContext);
					if(svcService != null) {
						// A null config is the resume path: onStart then falls back to the
						// download state saved in Settings.
						if(config != null) {
							svcService.putExtra("request", config);
						}
						receiverContext.startService(svcService);
					}
				}
			}
		}, new IntentFilter(BROADCAST_PROGRESS));
		// Starts the service with ACTION_REFRESH; an idle service answers with its status and
		// stops itself again.
		requestBroadcast(context);
	}
	
	// Stop downloading service
	public static void cancel(final Activity activity) {
		_doAction(activity, ACTION_CANCEL);
	}
	
	public static void requestBroadcast(final Context context) {
		_doAction(context, ACTION_REFRESH);
	}
	
	/**
	 * The progress, error and completion notifications all open the main activity with
	 * ACTION_SHOW_DOWNLOAD.
	 */
	private Intent getOpenProgressIntent() {
		Intent launchIntent = new Intent(this, Utils.getMainActivityClass());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.setAction(ACTION_SHOW_DOWNLOAD);
		return launchIntent;
	}
	 
	private static void _doAction(final Context context, final String action) {
		Intent svcService = getServiceIntent(context);
		if(svcService == null) return;
		svcService.setAction(action);
		context.startService(svcService);
	}
			
	@Override
	public void onStart(final Intent intent, final int startId) {
		try {
			settings = Settings.getInstance(this);
			if (currentProgress == null) {
				currentProgress = new DownloadProgress(this);
			}
			
			// 1. Process current command (from intent)
			final String action = intent != null ? intent.getAction() : null;
			if(action != null) {
				if(action.contentEquals(ACTION_REFRESH)) {
					Utils.logD("'" + "RequestBroadcast" + "' command recerved.");
					// Refresh is answered even when no run is active, which is what lets start()
					// detect an idle service.
					sendBroadcast(currentProgress.getBroadcastIntent());
					if(cfg == null) { // service is not run
						stopSelf();
					}
					return;
				}
				if(cfg == null) { // service is not run - no other commands should be processed
					stopSelf();
					return;
				}
				// Cancel only sets the flag; the worker notices it at the top of its next loop
				// pass, so the file currently in flight still finishes.
				if(action.contentEquals(ACTION_CANCEL)) {
					Utils.logD("'" + "Cancel" + "' command recerved.");
					synchronized(this) {
						_cancel = true;	
					}
					final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					if(mgr == null) return;
					// The progress notification is removed at once instead of waiting for the
					// worker to reach the flag.
					mgr.cancel(DOWNLOAD_PROGRESS_NOTIFICATION_ID);
					return;
				}
				
				// Other commands are ignored.
				return;
			}
			
			// 2. Init service if needed
			if(cfg == null) {
				Utils.logI("Starting new service...");

				// A saved state takes precedence over the intent's request, so an interrupted run
				// resumes instead of the newly requested one starting.
				DownloadConfiguration.DownloadState state = settings.loadDownloadState();
				if(state == null) {
					Utils.logI("No pending download. Getting request from Intent...");
					if(intent == null || intent.getExtras() == null || intent.getExtras().getString("request") == null) {
						stopSelf();
						return;
					}
					state = new DownloadConfiguration.DownloadState(intent.getExtras().getString("request"));
				}
				else {
					Utils.logI("Pending download found!");			
				}

				try {
					cfg = DownloadConfiguration.getDownloadConfiguration(this, state);
				}
				catch(Exception e) {
					Utils.logE("Failed to start/continue downloading with given configuration. It may caused by bad config or db problem. " + e.toString());
					// The saved state is cleared so the next launch does not retry the same
					// failing configuration; the failure is reported with status 1.
					settings.saveDownloadState(null);
					currentProgress.errorDescription = e.toString();
					currentProgress.status = 1; // error
					sendBroadcast(currentProgress.getBroadcastIntent());
					stopSelf();
					return;
				}

				//Start new thread for downloading
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Background priority keeps the database writes and network reads from
						// competing with the UI thread.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						_download();
					}
				}).start();
			}
			
			super.onStart(intent, startId);
		}
		catch(Exception e){
			Log.e("TFD", "OfflineDictDownloadService FAILED onStart(). Something goes very wrong. " + e.toString());
			e.printStackTrace();	
		}
	}
	
	private void createNotificationChannel() {
		// The channel is created once per instance; below Android O channels do not exist and the
		// builder's channel id is ignored.
		if(isNotificationChannel || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(mgr == null) return;
		
	 	final CharSequence name = getString(R.string.dictionary);
	    final int importance = NotificationManager.IMPORTANCE_LOW;
	    final NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
	    mgr.createNotificationChannel(mChannel);
	    isNotificationChannel = true;
	}
	
	private void _downloadError(String errMessage) {
		final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(mgr == null) return;
		// The error gets its own notification id, so it stays visible after the ongoing progress
		// notification is cancelled.
		mgr.cancel(DOWNLOAD_PROGRESS_NOTIFICATION_ID);
		String text = getString(cfg.mode == DownloadConfiguration.DownloadMode.Install ?
				R.string.ds_download_failed
				: R.string.ds_removal_failed);
		
      	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getOpenProgressIntent(), 0);
      	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.icon_mono);
		builder.setContentTitle(text);
		builder.setContentText(errMessage);
		builder.setContentIntent(contentIntent);
		mgr.notify(DOWNLOAD_ERROR_NOTIFICATION_ID, builder.build());
		
		currentProgress.errorDescription = text + " " + errMessage;
		currentProgress.status = 1; // error
		sendBroadcast(currentProgress.getBroadcastIntent());
	}
	
	/**
	 * Only reached when the loop runs out of dictionaries; a cancelled run returns before this
	 * point.
	 */
	private void _downloadCompleted() {
		final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(mgr == null) return;
		mgr.cancel(DOWNLOAD_PROGRESS_NOTIFICATION_ID);
		
		String text = getString(cfg.mode == DownloadConfiguration.DownloadMode.Install ?
			R.string.ds_download_done
			: R.string.ds_removal_done);
		
      	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getOpenProgressIntent(), 0);
      	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.icon_mono);
		builder.setContentTitle(text);
		builder.setContentIntent(contentIntent);
		// Auto-cancel removes the completion notice once the user taps it.
		builder.setAutoCancel(true);
		mgr.notify(DOWNLOAD_COMPLETED_NOTIFICATION_ID, builder.build());
		
		currentProgress.status = 4; // completed
		sendBroadcast(currentProgress.getBroadcastIntent());
	}
	
	private void _refreshNotification() {
		final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(mgr == null) return;
		
		String text = "";
		// Only status 0 (running) and 3 (problems) update the notification; any other status
		// returns without touching it.
		switch(currentProgress.status) {
		case 0: // in progress
			try {
				if(currentProgress.progress == 0) { // skip this step - infinite progressbar
					break;
				}
				// The format string receives the percentage, e.g. 42 for 42 percent.
				text = String.format(getString(R.string.ds_inprogress_text), currentProgress.progress);
			}
			catch(Exception e) {
				Utils.logE("Wrong progress format!");
			}
			break;
		case 3: // has problems
			text = getString(R.string.ds_status_problem);
			break;
		default:
			return;
		}

      	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getOpenProgressIntent(), 0);
      	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.icon_mono);
		builder.setContentTitle(currentProgress.currentAction);
		builder.setContentText(text);
		builder.setContentIntent(contentIntent);
		// Ongoing plus FLAG_NO_CLEAR keeps the user from swiping the progress notice away while
		// the run is active.
		builder.setOngoing(true);
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR; 
		mgr.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID, notification);
	}
	
	protected void _download() {
		try {
			createNotificationChannel();
			
			int numOfErrors = 0;
			// state.DictNum indexes cfg.dict and state.FileNum indexes the file within that
			// dictionary; both survive restarts through the saved state.
			while (cfg.state.DictNum < cfg.dict.length) {
				
				OfflineDict dict = cfg.getCurrentDictionary();  
				synchronized (this) {
					currentProgress.currentAction = dict.nfo.getName(this);
					// Percent done uses long arithmetic before narrowing, e.g. 30,000,000 of
					// 120,000,000 bytes gives 25.
					currentProgress.progress = (int)(cfg.state.downloadedSize * 100 / cfg.totalSize);
					currentProgress.status = 0; 
					// Cancel outranks the error count; three or more consecutive failed files
					// switch the status to 3, but the loop keeps retrying.
					if(_cancel) {
						currentProgress.status = 4;
					}
					else if(numOfErrors >= 3) {
						currentProgress.status = 3;
					}
					
					currentProgress.downloadedSize = cfg.state.downloadedSize;
					currentProgress.totalSize = cfg.totalSize;
					currentProgress.canCancel = cfg.mode != DownloadConfiguration.DownloadMode.Remove; 
					// Broadcasts and the notification are refreshed only when isChanged reports a
					// difference.
					if(currentProgress.isChanged()) {
						sendBroadcast(currentProgress.getBroadcastIntent());
						_refreshNotification();
					}
					
					// On cancel during install, the dictionary being filled is removed;
					// dictionaries finished earlier stay, and the return still runs the finally
					// block.
					if(_cancel) {
						if(cfg.mode == DownloadConfiguration.DownloadMode.Install) {
							dict.removeDict();
						}
						return;
					}
				}
				

				switch (cfg.mode) {
				case Install:
				{
					// For example, id "en_med" and FileNum 7 give "en/med/007", and a revision
					// path "r2" turns it into "r2/en/med/007".
					String filename = dict.nfo.id.replace('_', '/') + String.format(Locale.US, "/%03d", cfg.state.FileNum);
					if (cfg.dictRevisionPath != null && cfg.dictRevisionPath.length() > 0)
						filename = cfg.dictRevisionPath + (cfg.dictRevisionPath.endsWith("/") ? "" : "/") + filename;
					Utils.logD("Loading file " + filename + "...");

					long timeStarted = SystemClock.uptimeMillis();

					// The download is decrypted in place and then unzipped; a null at either step
					// counts as a failed file.
					byte[] binData = Utils.readBytesFromURL(getDownloadURL(filename), true);
					byte[] unzippedData = null;
					if(binData != null) {
						Utils.cryptE(binData);
						unzippedData = Utils.Unzip(binData);
					}

					if(unzippedData == null) { // hardcoded:( Number of errors to show that it lost connection 
						// A failed file is retried indefinitely with a one-second pause; DictNum
						// and FileNum stay unchanged, and continue skips saving the state.
						numOfErrors++;
						// a pause before the file is asked for again
						SystemClock.sleep(1000);
						continue;
					}

					// write data into the database
					dict.data = new DataInputStream(new ByteArrayInputStream(unzippedData));
					// Each file's writes form one transaction; if fillTable throws, endTransaction
					// runs without success and rolls them back, and the exception reaches the
					// error handler below.
					cfg.db.beginTransaction();
					try {
						// startDict runs before the first file and endDict after the last, e.g.
						// with filesCount 3 the files 0, 1 and 2 are loaded before DictNum
						// advances.
						if (cfg.state.FileNum == 0) {
							dict.startDict();
						}
						dict.fillTable();

						cfg.state.FileNum++;
						if (cfg.state.FileNum >= dict.nfo.filesCount) {
							dict.endDict();
							cfg.state.DictNum++;
							cfg.state.FileNum = 0;
						}

						// Adds the downloaded byte count, still encrypted and compressed, to the
						// running total.
						cfg.state.downloadedSize += binData.length;

						Utils.logD("Loading file done in " + (SystemClock.uptimeMillis() - timeStarted) + " ms.");
						cfg.db.setTransactionSuccessful();
						// The error counter counts consecutive failures only, so a good file
						// resets it.
						numOfErrors = 0;
					} finally {
						cfg.db.endTransaction();
					}
					break;
				}
				case Remove:
					// Removal handles a whole dictionary per pass, each inside its own
					// transaction.
					cfg.db.beginTransaction();
					try {
						dict.removeDict();
						cfg.state.DictNum++;
						cfg.db.setTransactionSuccessful();
					} finally {
						cfg.db.endTransaction();
					}
					break;
				default:;
				}
				// Saved after every step so a restarted service resumes at the next unfinished
				// file or dictionary.
				settings.saveDownloadState(cfg.state);
			}
			_downloadCompleted();
		}
		catch(Exception e) {
			_downloadError(e.toString());
			return;
		}
		finally {
			// Runs after completion, cancel or error alike: the database is closed, cfg is cleared
			// so onStart treats the service as idle, and the saved state is wiped so nothing
			// resumes.
			Utils.logD("STOPPING DOWNLOADING SERVICE...");
			cfg.db.close();
			Utils.logD("DATABASE closed for WRITING!");
			cfg = null;
			settings.saveDownloadState(null);
			stopSelf();
			Utils.logD("DOWNLOADING SERVICE STOPPED.");
		}
	}
}
