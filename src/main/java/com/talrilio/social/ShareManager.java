/*
 * Offers a share menu and carries out sharing through Facebook, an email chooser, the SMS app, the
 * clipboard or the system share sheet. showDialog builds menu items with fixed ids and sends each
 * click to a ShareListener from the caller. Subclasses of ShareListener decide what to share and
 * use the protected helpers that route back into this manager. The SMS entry appears only when
 * some activity can handle the SMS intent, and that check is cached after its first run. Email
 * failures are silently ignored, while failures in SMS and the standard share sheet show a failure
 * toast.
 */
package com.talrilio.social;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.talrilio.R;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.utils.DialogWithIcons;

import java.util.ArrayList;
import java.util.List;

public class ShareManager {
	
	/**
	 * onItemClick matches on these ids, so each must stay distinct.
	 */
	private final static int SHARE_FACEBOOK = 0;
	private final static int SHARE_MAIL = 2;
	private final static int SHARE_SMS = 3;
	private final static int COPY_LINK = 4;
	private final static int MORE_SHARE_OPTIONS = 5;

	public FacebookSupport facebookSupport;
	private Context context;

	public ShareManager(MainActivityBase context) {
		this.context = context;
		facebookSupport = new FacebookSupport(context);
	}

	/**
	 * Subclasses implement the five click callbacks, and the protected helpers reach Facebook,
	 * email and SMS through sm.
	 */
	public static abstract class ShareListener {
		ShareManager sm;
		protected void shareFacebook(String title, String text, String subject, String url) {
			sm.facebookSupport.share(title, text, subject, url);
		}

		/**
		 * Sends no recipient, and the chooser title comes from the m_share string.
		 */
		protected void shareEMail(String subject, String message) {
			sm.sendEMail(subject, message, null, sm.context.getString(R.string.m_share));
		}

		protected void shareSMS(String text){
			sm.sendSMS(text);
		}

		protected ShareListener(ShareManager sm) {
			this.sm = sm;
		}

		public abstract void onShareFacebook();

		public abstract void onShareEMail();

		public abstract void onShareSMS();

		public abstract void onCopyLink();

		public abstract void onMoreShareOptions();
	}
	/**
	 * True when at least one activity matches the intent with the default category.
	 */
	private boolean isIntentResolvable(Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * null until the first check, so PackageManager is queried only once per manager.
	 */
	private Boolean _canDevSendSMS = null;

	private boolean canDeviceSendSMS() {
		if(_canDevSendSMS == null){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setType("vnd.android-dir/mms-sms");
			_canDevSendSMS = isIntentResolvable(i);
		}
		return _canDevSendSMS;
	}

	/**
	 * Items appear in the order Facebook, E-Mail, SMS (only when supported), copy link and more.
	 * The first three labels are fixed text, not string resources.
	 */
	public void showDialog(int dialogTitle, final ShareListener listener) {
		List<DialogWithIcons.Item> li = new ArrayList<>();
		li.add(new DialogWithIcons.Item(SHARE_FACEBOOK, "Facebook",R.drawable.social_facebook));
		li.add(new DialogWithIcons.Item(SHARE_MAIL, "E-Mail", R.drawable.social_mail));
		if(canDeviceSendSMS()) {
			li.add(new DialogWithIcons.Item(SHARE_SMS, "SMS", R.drawable.social_sms));
		}
		li.add(new DialogWithIcons.Item(COPY_LINK, context.getString( R.string.copy_link ), R.drawable.copy_link));
		li.add(new DialogWithIcons.Item(MORE_SHARE_OPTIONS, context.getString( R.string.more ), R.drawable.more));
		// toArray with a zero-length array returns a new array of the list's size.
		DialogWithIcons.Item[] items = new DialogWithIcons.Item[0];
		items = li.toArray(items);

		new DialogWithIcons(context) {
			@Override
			public void onItemClick(DialogWithIcons.Item item) {
				switch (item.id) {
					case SHARE_FACEBOOK:
						listener.onShareFacebook();
						break;
					case SHARE_MAIL:
						listener.onShareEMail();
						break;
					case SHARE_SMS:
						listener.onShareSMS();
						break;
					case COPY_LINK:
						listener.onCopyLink();
						break;
					case MORE_SHARE_OPTIONS:
						listener.onMoreShareOptions();
						break;
				}
			}
		}.show(items, dialogTitle);
	}

	/**
	 * addressTo may be null to leave the recipient empty. Any exception, including no activity
	 * able to handle the intent, is swallowed without a message.
	 */
	public void sendEMail(String subject, String message, String addressTo,
			String chooserTitle) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/html");

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (addressTo != null)
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { addressTo });

			intent.putExtra(Intent.EXTRA_TEXT, message);
			this.context.startActivity(Intent.createChooser(intent,
					chooserTitle));

		} catch (Exception e) {
		}
	}

	/**
	 * Uses the same intent type as the canDeviceSendSMS check, and shows a failure toast when no
	 * app starts.
	 */
	void sendSMS(String text) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.putExtra("sms_body", text);
		i.setType("vnd.android-dir/mms-sms");
		try {
			context.startActivity(i);
		} catch (Exception ex) {
			Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing when the clipboard service is missing; the clip is labelled "link".
	 */
	public void copyLinkToClipboard(String link) {
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(clip == null){
			return;
		}
		ClipData clipData = ClipData.newPlainText("link", link);
		clip.setPrimaryClip(clipData);
	}

	/**
	 * Same as copyLinkToClipboard, but the clip is labelled "text".
	 */
	public void copyTextToClipboard(String text) {
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(clip == null){
			return;
		}
		ClipData clipData = ClipData.newPlainText("text", text);
		clip.setPrimaryClip(clipData);
	}

	/**
	 * Sends plain text through the system chooser, and shows a failure toast if starting it
	 * throws.
	 */
	public void showStandardShareDialog(String title, String shareMessage) {
		try {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
			this.context.startActivity(Intent.createChooser(sharingIntent, title));
		} catch (Exception e) {
			Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
		}

	}
}
