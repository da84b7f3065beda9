/*
 * Exercises the bookmarks screen through its menu and rows. Covered are adding pages, the
 * newest-first order, creating, renaming and rejecting lists, moving, sorting, select all, deletes
 * with their confirmations, and the state after a restart. It also checks the guest limit of 1000
 * and opening a bookmark in the main screen. Rows are read by rendering each adapter view and
 * taking its bookmark_title text. openBookmarks keeps the intent it launched, so a test can return
 * the screen's result to the main screen.
 */
package com.talrilio.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrilio.R;
import com.talrilio.activity.BookmarksView;
import com.talrilio.activity.LoginActivity;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.page.PageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class BookmarksTest extends ListsTestBase {

	/**
	 * Set by every openBookmarks call and read back by guestBookmarkLimit to deliver the screen's
	 * result.
	 */
	private static ShadowActivity.IntentForResult started;

	/** The bookmarks screen opened from the main menu, as the main screen starts it (request 11, the page). */
	private static BookmarksView openBookmarks(MainActivityFREE main) {
		tapMenu(main, R.id.menu_manageBookmarks);
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(11, started.requestCode);
		return Robolectric.buildActivity(BookmarksView.class, started.intent).setup().get();
	}

	private static View row(BookmarksView bv, String text) {
		ListView lv = bv.findViewById(R.id.bookmarks_List);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// getView is called with no view to reuse, so each row is built new and bound as the
			// adapter binds it now.
			View v = lv.getAdapter().getView(i, null, lv);
			if (text.equals(((TextView) v.findViewById(R.id.bookmark_title)).getText().toString()))
				return v;
		}
		throw new AssertionError("no row " + text);
	}

	private static List<String> rows(BookmarksView bv) {
		// Pending main-looper work runs first, so updates to the list after a menu action or
		// dialog are visible.
		idle();
		ListView lv = bv.findViewById(R.id.bookmarks_List);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.bookmark_title)).getText().toString());
		return r;
	}

	private static void tick(BookmarksView bv, String text) {
		row(bv, text).findViewById(R.id.bookmark_checkbox).performClick();
		idle();
	}

	private static void tapRow(BookmarksView bv, String text) {
		ListView lv = bv.findViewById(R.id.bookmarks_List);
		// The row's position from rows is passed as both position and id.
		int i = rows(bv).indexOf(text);
		lv.performItemClick(row(bv, text), i, i);
		idle();
	}

	private static String title(BookmarksView bv) {
		return bv.getSupportActionBar().getTitle().toString();
	}

	private static void addPage(MainActivityFREE main, String word) throws InterruptedException {
		Thread.sleep(2); // pages made in the same millisecond would tie in the newest-first order
		BookmarksView bv = openBookmarks(onPage(main, word));
		tapMenu(bv, R.id.menu_bookmark_add);
		bv.finish();
	}

	@Test
	public void addListMoveRenameSortSelectDeleteOpen() throws Exception {
		MainActivityFREE main = startMain();
		addPage(main, "apple");
		addPage(main, "zebra");
		addPage(main, "mango");
		BookmarksView bv = openBookmarks(main);
		// The newest bookmark comes first: mango, zebra, apple.
		assertEquals(Arrays.asList("mango", "zebra", "apple"), rows(bv));
		// Add is hidden because the current page, mango, is bookmarked already.
		assertTrue(!menuItem(bv, R.id.menu_bookmark_add).isVisible()); // this page is bookmarked already

		tapMenu(bv, R.id.menu_bookmark_new_list);
		enterName("Animals");
		// Lists are shown above the bookmarks.
		assertEquals(Arrays.asList("Animals", "mango", "zebra", "apple"), rows(bv));

		// After select all, the menu item offers to deselect all. Unticking mango leaves two
		// bookmarks to move, which the confirmation counts.
		tapMenu(bv, R.id.menu_bookmark_select_all);
		assertEquals(bv.getString(R.string.deselectAll), menuItem(bv, R.id.menu_bookmark_select_all).getTitle().toString());
		tick(bv, "mango");
		tapMenu(bv, R.id.menu_bookmark_move);
		pick("Animals");
		assertEquals("Move 2 bookmarks to Animals?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Animals", "mango"), rows(bv));

		tapRow(bv, "Animals");
		assertEquals("Animals", title(bv));
		assertEquals(Arrays.asList("zebra", "apple"), rows(bv));
		// Alphabetical gives apple, zebra and chronological gives back the newest first.
		// Alphabetical is set again, so the restart checks that the sort was stored.
		tapMenu(bv, R.id.menu_bookmark_sort);
		pick(bv.getString(R.string.sort_alphabetically));
		assertEquals(Arrays.asList("apple", "zebra"), rows(bv));
		tapMenu(bv, R.id.menu_bookmark_sort);
		pick(bv.getString(R.string.sort_chronologically));
		assertEquals(Arrays.asList("zebra", "apple"), rows(bv));
		tapMenu(bv, R.id.menu_bookmark_sort);
		pick(bv.getString(R.string.sort_alphabetically));
		tapMenu(bv, R.id.menu_bookmark_rename_list);
		enterName("Zoo");
		assertEquals("Zoo", title(bv));

		// restart: a new process reads what was stored, and the screen reopens in the list it showed
		clearStaticState();
		// After the restart, the test waits until the homepage starts loading and only then opens
		// bookmarks.
		ActivityController<MainActivityFREE> mc = launch();
		waitFor(() -> mc.get().homepageLoadingStarted);
		main = mc.get();
		bv = openBookmarks(main);
		assertEquals("Zoo", title(bv));
		assertEquals(Arrays.asList("apple", "zebra"), rows(bv));

		tapMenu(bv, R.id.menu_bookmark_select_all);
		tapMenu(bv, R.id.menu_bookmark_delete);
		assertEquals("Delete 2 bookmarks?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(), rows(bv));
		// Home goes up from the list to the root, whose title is bookmarks_page_name.
		shadowOf(bv).clickMenuItem(android.R.id.home);
		assertEquals(bv.getString(R.string.bookmarks_page_name), title(bv));
		tick(bv, "Zoo");
		tapMenu(bv, R.id.menu_bookmark_delete); // an empty list goes without asking
		assertEquals(Arrays.asList("mango"), rows(bv));

		tapRow(bv, "mango");
		// Tapping a bookmark finishes the screen and starts the main screen. The new intent must
		// load the dictionary page for mango.
		assertTrue(bv.isFinishing());
		mc.newIntent(shadowOf(bv).getNextStartedActivity()); // the running main screen (singleTask) gets it
		idle();
		assertTrue(shadowOf(main.webView).getLastLoadedUrl(), shadowOf(main.webView).getLastLoadedUrl().endsWith("dict.aspx?word=mango"));
	}

	@Test
	public void guestBookmarkLimit() {
		MainActivityFREE main = onPage(startMain(), "cat");
		// 999 bookmarks are added straight to the manager; the current page, cat, makes the
		// 1000th.
		for (int i = 0; i < 999; i++)
			main.bookmarkManager.bookmarks.newBookmark(new PageInfo("w" + i, 0, "en", 0, true));
		BookmarksView bv = openBookmarks(main);
		tapMenu(bv, R.id.menu_bookmark_add); // the 1000th is still allowed
		assertEquals(1000, main.bookmarkManager.bookmarks.count());

		bv = openBookmarks(onPage(main, "dog"));
		tapMenu(bv, R.id.menu_bookmark_add);
		// A 1001st page brings the limit dialog. Its positive button finishes the screen without
		// adding anything, and the returned result makes the main screen start LoginActivity.
		AlertDialog d = dialog();
		assertEquals(bv.getString(R.string.bookmarksLimitReachedPleaseSignIn), message(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(bv.isFinishing());
		assertEquals(1000, main.bookmarkManager.bookmarks.count());
		shadowOf(main).receiveResult(started.intent, shadowOf(bv).getResultCode(), null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listNamesMoveToRootAndDeletingAList() {
		MainActivityFREE main = startMain();
		BookmarksView bv = openBookmarks(main);
		// The homepage cannot be bookmarked, so add is hidden there.
		assertFalse(menuItem(bv, R.id.menu_bookmark_add).isVisible()); // the homepage is no bookmark
		bv = openBookmarks(onPage(main, "cat"));
		tapMenu(bv, R.id.menu_bookmark_add);
		tapMenu(bv, R.id.menu_bookmark_new_list);
		enterName("Animals");
		tapMenu(bv, R.id.menu_bookmark_new_list);
		// List names are compared without case, so ANIMALS clashes with Animals.
		enterName("ANIMALS");
		assertEquals(bv.getString(R.string.listAlreadyExists), message(dialog()));
		tapMenu(bv, R.id.menu_bookmark_new_list);
		enterName("<&>"); // the field drops these characters: nothing is left
		assertEquals(bv.getString(R.string.invalidName), message(dialog()));
		tapMenu(bv, R.id.menu_bookmark_new_list);
		// The quote character is dropped from the name, which leaves Birds. The rows are compared
		// as a set.
		enterName("Bi\"rds");
		assertEquals(new HashSet<>(Arrays.asList("Animals", "Birds", "cat")), new HashSet<>(rows(bv)));

		tapRow(bv, "Birds");
		tapMenu(bv, R.id.menu_bookmark_rename_list);
		// A rename that clashes without case is refused, and the title stays Birds.
		enterName("animals");
		assertEquals(bv.getString(R.string.listAlreadyExists), message(dialog()));
		assertEquals("Birds", title(bv));
		shadowOf(bv).clickMenuItem(android.R.id.home);

		tick(bv, "cat");
		tapMenu(bv, R.id.menu_bookmark_move);
		pick("Animals");
		tapRow(bv, "Animals");
		tick(bv, "cat");
		tapMenu(bv, R.id.menu_bookmark_move);
		// Inside Animals, the move dialog offers only the root and Birds, not the list the
		// bookmark is already in. Moving to the root leaves Animals empty.
		assertEquals(2, dialog().getListView().getAdapter().getCount()); // the root and Birds
		pick(bv.getString(R.string.moveToRoot));
		assertEquals(Arrays.asList(), rows(bv));
		shadowOf(bv).clickMenuItem(android.R.id.home);
		tick(bv, "cat");
		tapMenu(bv, R.id.menu_bookmark_move);
		pick("Animals");

		// Deleting a list that holds a bookmark asks first. Negative keeps the list; positive
		// deletes it with cat, which leaves only Birds and no bookmarks.
		tick(bv, "Animals");
		tapMenu(bv, R.id.menu_bookmark_delete);
		assertEquals("The list Animals holds bookmarks. Delete it with its bookmarks?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(rows(bv).contains("Animals"));
		tapMenu(bv, R.id.menu_bookmark_delete);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Birds"), rows(bv));
		assertEquals(0, main.bookmarkManager.bookmarks.count());
	}
}
