/*
 * Robolectric tests of the main screen's share dialog. Each test opens the dialog from the menu,
 * checks which choices it lists, taps each one and reads what it handed on: a started intent
 * (unwrapped from any chooser), the clipboard, or the activity that the Facebook SDK starts.
 * sharingAPage registers an app for the SMS type so that the SMS choice appears, and shares a
 * searched page. The second test has no SMS app. It shares the app itself, a homepage feed item, a
 * new user's notification and a profile. Every share() reopens the dialog from the menu, so the
 * labels' order read by items() decides which row is clicked.
 */
package com.talrilio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.talrilio.Settings;
import com.talrilio.free.R;
import com.talrilio.homepage.Widget;
import com.talrilio.homepage.WordOfTheDayJS;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The share dialog's choices, each handing its text to its target. */
public class ShareTest extends SettingsTestBase {

	/**
	 * Reads the latest dialog's list labels in display order. share() turns a label into a row
	 * index with indexOf, which gives -1 for a label not listed.
	 */
	static List<String> items() {
		ListAdapter a = dialog().getListView().getAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(a.getItem(i).toString());
		return l;
	}

	/** Opens the share dialog from the menu and taps the item. */
	void share(String item) {
		tapMenu(R.id.menu_share);
		shadowOf(dialog()).clickOnItem(items().indexOf(item));
		idle();
	}

	/** The link that the Facebook SDK's ShareDialog passes to its (web) feed dialog. */
	String facebookLink() {
		// The SDK starts its own activity. The share arguments sit in a "params" bundle inside the
		// protocol's method-args extra, next to the hashtag checked below.
		Intent fb = shadowOf(main()).getNextStartedActivity();
		assertEquals("com.facebook.FacebookActivity", fb.getComponent().getClassName());
		Bundle args = fb.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
		assertEquals("#ExampleApp", args.getString("hashtag"));
		return args.getString("link");
	}

	String clip() {
		ClipboardManager clip = (ClipboardManager) main().getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the text of the first item of the primary clip. If nothing was copied, there is no
		// clip and this throws.
		return clip.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void sharingAPage() {
		// Registers an app that views the SMS type, so the device seems to have an SMS app and the
		// dialog offers the SMS choice.
		ResolveInfo smsApp = new ResolveInfo();
		smsApp.activityInfo = new ActivityInfo();
		smsApp.activityInfo.packageName = "com.example.sms";
		smsApp.activityInfo.name = "com.example.sms.Compose";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), smsApp);
		start();
		search("cat");
		String url = main().getCurrentPage().getDesktopUrl();
		// Text shares join the searched word and the page's desktop URL, for example "cat: "
		// followed by that URL. The link-only shares, Facebook and copy, carry the bare URL.
		String text = "cat: " + url;
		tapMenu(R.id.menu_share);
		assertEquals(List.of("Facebook", "E-Mail", "SMS", main().getString(R.string.copy_link), main().getString(R.string.more)), items());
		// Only the list is checked here. share() opens a fresh dialog for each choice.
		dialog().dismiss();

		share("Facebook");
		assertEquals(url, facebookLink());

		share("E-Mail");
		Intent mail = started(main());
		assertEquals("text/html", mail.getType());
		assertEquals("cat - " + main().getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

		share("SMS");
		Intent sms = started(main());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(text, sms.getStringExtra("sms_body"));

		share(main().getString(R.string.copy_link));
		assertEquals(url, clip());

		share(main().getString(R.string.more));
		Intent more = started(main());
		assertEquals("text/plain", more.getType());
		assertEquals(text, more.getStringExtra(Intent.EXTRA_TEXT));
	}

	static View popup(int button) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p.getContentView().findViewById(button);
	}

	@Test
	public void sharingTheAppAFeedItemANotificationAndAProfile() {
		start();
		// With nothing searched, the shares point at the store page for this app's package.
		String app = "https://play.google.com/store/apps/details?id=" + main().getPackageName();
		tapMenu(R.id.menu_share);
		// no SMS app on this device
		assertEquals(List.of("Facebook", "E-Mail", main().getString(R.string.copy_link), main().getString(R.string.more)), items());
		dialog().dismiss();
		share(main().getString(R.string.copy_link));
		assertEquals(app, clip());
		share("E-Mail");
		Intent appMail = started(main());
		assertEquals(main().getString(R.string.app_name), appMail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main().getString(R.string.share_app_message) + " " + app, appMail.getStringExtra(Intent.EXTRA_TEXT));

		// the homepage's script shares a feed item
		WordOfTheDayJS js = (WordOfTheDayJS) shadowOf(main().webView).getJavascriptInterface("WordOfTheDayJS");
		// Calls the interface that the homepage script would call, passing the word-of-the-day
		// widget's order value, a word and its text. This opens the same share dialog.
		js.share(Widget.WORD_OF_THE_DAY.getOrderValue(), "garden", "a plot of land");
		idle();
		shadowOf(dialog()).clickOnItem(items().indexOf("E-Mail"));
		Intent mail = started(main());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" from Example Lexicon"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("garden: http://www.lexicon.example/_/archive.htm?shr=w"));

		// a new user's welcome notification, shared to Facebook
		main().farlexConnect.register("share" + System.nanoTime() + "@example.com", "secret7", "Sharer");
		Settings settings = Settings.getInstance(main());
		// Read after registering, because the new user's profile carries the welcome notification.
		String notificationUrl = settings.userProfile.currentNotification.shareUrl;
		main().gotoHome();
		pageFinished(main().webView);
		popup(R.id.shareNotificationButton).performClick();
		idle();
		// Takes the first row by position. facebookLink() then checks that this row was Facebook
		// and that it carried the notification's URL.
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals(notificationUrl, facebookLink());

		// the profile, from the profile popup
		tapMenu(R.id.menu_userProfile);
		popup(R.id.shareProfileButton).performClick();
		idle();
		shadowOf(dialog()).clickOnItem(items().indexOf(main().getString(R.string.more)));
		// The profile URL must be set by now, since the expected message is built from it.
		assertTrue(settings.userProfile.profileUrl.startsWith("http"));
		assertEquals(main().getString(R.string.share_profile_message) + " " + settings.userProfile.profileUrl,
				started(main()).getStringExtra(Intent.EXTRA_TEXT));
	}
}
