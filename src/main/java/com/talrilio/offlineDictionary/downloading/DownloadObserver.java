/*
 * Turns each progress broadcast from the download service into one call of the offline homepage's
 * setProgress script and stores it with the new status. It then hands the script to the current
 * mode's listener, and reports a status change only when the number differs from the previous
 * broadcast's. register and unregister are guarded by the registered flag, so repeating either
 * call does nothing more.
 */
package com.talrilio.offlineDictionary.downloading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talrilio.activity.MainActivityBase;
import com.talrilio.modes.TfdMode;
import com.talrilio.utils.Utils;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Receives the download service's progress broadcasts for the main screen. Keeps the last status
 * and the script that shows it on the offline homepage (setProgress, defined there), and passes
 * both to the current mode's listener.
 */
public class DownloadObserver extends BroadcastReceiver {

	/**
	 * Implemented by modes. OnProgressUpdated gets every broadcast's script; OnStatusChanged runs
	 * after it, only when the status number changed.
	 */
	public static abstract class ProgressListener {
		public abstract void OnProgressUpdated(String lastProgressJs);

		public abstract void OnStatusChanged(int old, int current);
	}

	// 0 in progress, 1 error, 3 has problems, 4 nothing running (the service's statuses)
	public int cStatus = 4;
	/**
	 * Stays null until the first broadcast arrives after construction.
	 */
	public String lastProgressJs = null;

	private final MainActivityBase activity;
	private boolean registered = false;

	public DownloadObserver(MainActivityBase activity) {
		this.activity = activity;
	}

	public void register() {
		if (registered) return;
		activity.registerReceiver(this, new IntentFilter(OfflineDictDownloadServiceBase.BROADCAST_PROGRESS));
		registered = true;
	}

	public void unregister() {
		if (!registered) return;
		// If the receiver is already gone, the failure is only logged and the flag is still
		// cleared, so a later register works again.
		try {
			activity.unregisterReceiver(this);
		} catch (Exception e) {
			Utils.logE("Failed to unregister download observer! " + e.toString());
		}
		registered = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Saved before it is overwritten, so the comparison at the end can see whether this
		// broadcast changed the status.
		int old = cStatus;
		cStatus = DownloadProgress.getStatusFromIntent(intent);
		// Locale.US keeps the numbers in plain ASCII digits. JSONObject.quote turns each string
		// into a quoted, escaped JS literal, and a missing string into "". Example: status 0,
		// progress 42, action "Unpacking", cancel true, no error, 1024 of 4096 bytes gives
		// setProgress(0, 42, "Unpacking", true, "", 1024, 4096);
		lastProgressJs = String.format(Locale.US, "setProgress(%d, %d, %s, %b, %s, %d, %d);",
				cStatus,
				intent.getIntExtra(DownloadProgress.EXTRA_PROGRESS, 0),
				JSONObject.quote(intent.getStringExtra(DownloadProgress.EXTRA_ACTION)),
				intent.getBooleanExtra(DownloadProgress.EXTRA_CAN_CANCEL, false),
				JSONObject.quote(intent.getStringExtra(DownloadProgress.EXTRA_ERROR)),
				intent.getLongExtra(DownloadProgress.EXTRA_DOWNLOADED_SIZE, 0),
				intent.getLongExtra(DownloadProgress.EXTRA_TOTAL_SIZE, 0));

		// Status and script are already stored at this point, so they are kept even when there is
		// no mode or listener to notify.
		TfdMode mode = activity.getMode();
		ProgressListener listener = mode == null ? null : mode.getDownloadProgressListener();
		if (listener == null) return;
		listener.OnProgressUpdated(lastProgressJs);
		if (old != cStatus)
			listener.OnStatusChanged(old, cStatus);
	}
}
