/*
 * Lets the user type an ad-free code in a dialog, checks its form locally and then asks a remote
 * service on a background thread whether it is valid. showDialog is the entry point: its OK button
 * passes the raw text to processCode. On a "1" reply the activity's onAdFreeCodeEntered runs on
 * the UI thread; any other outcome shows the wrong-code toast.
 */
package com.talrilio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import com.talrilio.activity.MainActivityFREE;
import com.talrilio.utils.Utils;

public class Coupons {

	private MainActivityFREE activity;

	public Coupons(MainActivityFREE activity) {
		this.activity = activity;
	}

	private void failed() {
		Utils.toast(activity, R.string.wrongCode);
	}

	private void processCode(String input) {
		final String code = input.trim();
		// After trimming, the code must be exactly ten ASCII letters: " abcdefghij " passes, while
		// "abc123defg" or nine letters fail at once with no network request.
		if (!code.matches("[a-zA-Z]{10}")) {
			failed();
			return;
		}

		// The remote check runs off the main thread, so the dialog returns immediately.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String res = Utils.readStringFromURL(
						"https://secure.coupon-service.example/api/checkAdFreeCode.ashx?code=" + code, true);
				// Only the exact reply "1" is accepted; a null or any other body takes the failure
				// branch.
				if ("1".equals(res)) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Utils.toast(activity, R.string.done);
							activity.onAdFreeCodeEntered();
						}
					});
				} else {
					failed();
				}
			}
		}).start();
	}

	public void showDialog() {
		final EditText input = new EditText(activity);
		input.setSingleLine();
		// Fifteen characters leave room for surrounding spaces that trim removes before the
		// ten-letter check.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.enterCode);

		alert.setView(input);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String code = input.getText().toString();
				processCode(code);
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

}
