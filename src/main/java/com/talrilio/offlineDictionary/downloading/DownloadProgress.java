/*
 * Holds the download service's current status fields and builds the progress broadcast from them.
 * The service sets the public fields, asks isChanged, and sends getBroadcastIntent's intent. That
 * call records what was sent, so the next isChanged compares against it. DownloadObserver reads
 * the extras back through these same key constants.
 */
package com.talrilio.offlineDictionary.downloading;

import android.content.Context;
import android.content.Intent;

/**
 * What the download service reports: set by the service, broadcast as BROADCAST_PROGRESS to the
 * app's own receivers. Status: 0 in progress, 1 error, 3 has problems (no connection), 4 nothing
 * running (idle, completed or cancelled).
 */
public class DownloadProgress {

	/**
	 * Intent extra keys. Both the sender here and DownloadObserver read them through these
	 * constants.
	 */
	static final String EXTRA_STATUS = "status";
	static final String EXTRA_PROGRESS = "progress";
	static final String EXTRA_ACTION = "currentAction";
	static final String EXTRA_CAN_CANCEL = "canCancel";
	static final String EXTRA_ERROR = "errorDescription";
	static final String EXTRA_DOWNLOADED_SIZE = "downloadedSize";
	static final String EXTRA_TOTAL_SIZE = "totalSize";

	/**
	 * Public fields written directly by the service. The defaults describe the idle state, status
	 * 4.
	 */
	public int status = 4;
	public int progress = 0;
	public String currentAction = "";
	public boolean canCancel = false;
	public String errorDescription = "";
	public long downloadedSize = 0;
	public long totalSize = 0;

	private final Context context;

	// what the last broadcast carried
	private int sentStatus = -1;
	/**
	 * Starting at -1, these never match the initial status 4 and progress 0, so the first
	 * isChanged is always true.
	 */
	private int sentProgress = -1;
	private String sentAction = null;
	private boolean sentCanCancel = false;

	public DownloadProgress(Context context) {
		this.context = context;
	}

	/**
	 * True when status, progress, action or cancel state differ from the last broadcast.
	 */
	public boolean isChanged() {
		// errorDescription and the two byte counts are not compared, so a change in only those
		// gives false. They are still sent with the next broadcast.
		return status != sentStatus || progress != sentProgress || canCancel != sentCanCancel
				|| (currentAction == null ? sentAction != null : !currentAction.equals(sentAction));
	}

	public Intent getBroadcastIntent() {
		// Recorded before the intent is built, so isChanged stays false until a field changes
		// again. Call this only for an intent that is really sent, or that change goes unreported.
		sentStatus = status;
		sentProgress = progress;
		sentAction = currentAction;
		sentCanCancel = canCancel;

		Intent intent = new Intent(OfflineDictDownloadServiceBase.BROADCAST_PROGRESS);
		// Limits delivery to receivers inside this app's package.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_PROGRESS, progress);
		intent.putExtra(EXTRA_ACTION, currentAction);
		intent.putExtra(EXTRA_CAN_CANCEL, canCancel);
		intent.putExtra(EXTRA_ERROR, errorDescription);
		intent.putExtra(EXTRA_DOWNLOADED_SIZE, downloadedSize);
		intent.putExtra(EXTRA_TOTAL_SIZE, totalSize);
		return intent;
	}

	public static int getStatusFromIntent(Intent intent) {
		// A missing extra reads as 4, nothing running.
		return intent.getIntExtra(EXTRA_STATUS, 4);
	}
}
