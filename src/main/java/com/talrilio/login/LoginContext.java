/*
 * Holds the screen, connection and callback that a screen's login managers share. Each server
 * request runs on a new thread after a wait dialog is shown, and its outcome is posted back with
 * runOnUiThread. An error result passes its errorMessage to onError(String); any other result
 * calls onSuccess.
 */
package com.talrilio.login;

import android.app.Activity;
import android.app.ProgressDialog;

import com.talrilio.connect.FarlexConnect;
import com.talrilio.connect.RequestResult;
import com.talrilio.utils.Utils;

/**
 * What every login manager of one screen shares: the screen, its FarlexConnect and the callback
 * that gets the outcome. Requests run off the UI thread behind the wait dialog; the callback is
 * always called on the UI thread.
 */
public class LoginContext {
	public interface Callback {
		void onSuccess();
		void onError(String error);
		void onError(int resourceId);
	}

	/**
	 * One server call, made on a background thread.
	 */
	interface Request {
		/**
		 * Runs on the worker thread, so it must not touch views; it must return a non-null result,
		 * because execute reads isError from it.
		 */
		RequestResult send();
	}

	public final Activity activity;
	public final FarlexConnect farlexConnect;
	public final Callback callback;

	public LoginContext(Activity activity, FarlexConnect farlexConnect, Callback callback) {
		this.activity = activity;
		this.farlexConnect = farlexConnect;
		this.callback = callback;
	}

	/**
	 * Must be called on the UI thread, which shows the wait dialog. The stored profile is already
	 * updated by FarlexConnect when onSuccess runs.
	 */
	void execute(final Request request) {
		final ProgressDialog waitDialog = Utils.showPleaseWait(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RequestResult result = request.send();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog is closed before the callback runs, on the UI thread in both
						// the error and success cases.
						if (waitDialog != null) waitDialog.dismiss();
						if (result.isError) {
							Utils.logE("Login failed: " + result.errorMessage);
							callback.onError(result.errorMessage);
						} else {
							callback.onSuccess();
						}
					}
				});
			}
		}).start();
	}
}
