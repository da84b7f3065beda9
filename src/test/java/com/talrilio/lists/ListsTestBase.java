/*
 * Helpers used by the list-screen tests. onPage puts the main screen on a word's page by searching
 * and then marking the load as finished. The menu and dialog helpers find the item or the latest
 * alert dialog and act on it. Each dialog helper idles the looper before and after acting, so
 * dialogs that were posted appear and their button or item handlers have run before the test goes
 * on.
 */
package com.talrilio.lists;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;


import com.talrilio.AppTestBase;
import com.talrilio.activity.MainActivityFREE;

import org.robolectric.shadows.ShadowAlertDialog;


/** What the bookmarks and flashcards tests share: the main screen on a word page, taps on menu items and dialogs. */
public abstract class ListsTestBase extends AppTestBase {

	/** The main screen showing the word's dictionary page, as a search for it leaves it. */
	protected static MainActivityFREE onPage(MainActivityFREE main, String word) {
		main.doSearch(word);
		// The search only starts the load. Marking the page as finished is what lets the screen
		// treat the word's page as shown.
		pageFinished(main.webView);
		return main;
	}

	protected static MenuItem menuItem(Activity activity, int id) {
		MenuItem item = menu(activity).findItem(id);
		// Fails with a clear assertion when the menu lacks the id, instead of a
		// NullPointerException at the first use.
		assertNotNull(item);
		return item;
	}

	protected static AlertDialog dialog() {
		// Idles first, because a dialog opened by the last action may be posted and not yet
		// showing.
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		return d;
	}

	protected static String message(AlertDialog d) {
		// String.valueOf turns a missing message into "null" rather than throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	/** Types the name into the name dialog on screen and confirms it. */
	protected static void enterName(String name) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(name);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks a row of the list dialog on screen. */
	protected static void pick(String text) {
		AlertDialog d = dialog();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			if (text.equals(d.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no row " + text);
	}
}
