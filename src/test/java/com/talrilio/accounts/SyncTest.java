/*
 * Tests that bookmarks and flashcards sync with the account from start to finish. A user registers
 * and keeps pages through the real screens and the shared managers. Each test then reinstalls,
 * logs out, removes a deck or changes the server from a second client, and checks what each screen
 * lists once its sync has ended. open builds a screen from the main menu and waits through synced,
 * which polls the screen's isSyncInProgress flag; tap runs a screen's own menu action and waits
 * the same way. Tests work on the static MasterBookmarkManager.current and
 * FlashcardManager.current, so each step sees the state the previous one left.
 */
package com.talrilio.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.talrilio.R;
import com.talrilio.activity.BookmarksView;
import com.talrilio.activity.flashcards.FlashcardsActivity;
import com.talrilio.connect.SyncState;
import com.talrilio.flashcards.Deck;
import com.talrilio.flashcards.DeckManager;
import com.talrilio.flashcards.Flashcard;
import com.talrilio.flashcards.FlashcardManager;
import com.talrilio.flashcards.FlashcardType;
import com.talrilio.page.PageInfo;
import com.talrilio.page.bookmarks.MasterBookmarkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SyncTest extends AccountsTestBase {

	/** A screen of the main menu, once its first sync has ended. */
	<T extends Activity> T open(int menuItem, Class<T> screen) {
		// The menu tap comes first, so that the main screen has started an intent for this screen
		// class before the activity is built from it.
		tapMenu(menuItem);
		T activity = Robolectric.buildActivity(screen, started(screen)).setup().get();
		synced(activity);
		return activity;
	}

	static void synced(Activity screen) {
		// The flag is looked up through field on the screen's own runtime class. waitFor keeps
		// polling while it is true, so a screen with no sync running passes at once.
		waitFor(() -> !(Boolean) field(screen, screen.getClass(), "isSyncInProgress"));
	}

	static void tap(Activity screen, int menuItem) {
		// BookmarksView keeps its menu in a field named optionsMenu and the other screens in one
		// named menu. performIdentifierAction runs the item as if it were chosen, and the wait
		// after it covers actions that start a sync.
		String menu = screen instanceof BookmarksView ? "optionsMenu" : "menu";
		((Menu) field(screen, screen.getClass(), menu)).performIdentifierAction(menuItem, 0);
		synced(screen);
	}

	/** The words the screen lists (bookmarks or flashcards). */
	static List<String> words(Activity screen, int list) {
		// Each adapter item must be a Flashcard or a PageInfo; any other item type would fail the
		// cast.
		ListAdapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
		List<String> words = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			words.add(item instanceof Flashcard ? ((Flashcard) item).word : ((PageInfo) item).word);
		}
		// Sorted, so assertions do not depend on display order: a screen listing owl then cat
		// gives [cat, owl].
		Collections.sort(words);
		return words;
	}

	/** A card of the current page, kept as the card editor keeps it. */
	void makeCard() throws Exception {
		// The card takes the current page's word, the definition "about <word>" and the page's
		// desktop URL as its URI.
		Flashcard card = new Flashcard(main.getCurrentPage().word, "about " + main.getCurrentPage().word, null,
				new URI(main.getCurrentPage().getDesktopUrl()), FlashcardType.DEFINITION, false, false);
		// The card is added to the default deck and the manager saves, so the card is stored like
		// any card made in the app and is there for the next sync to send.
		card.addFlashcardToDeck(FlashcardManager.current.defaultDeck);
		FlashcardManager.current.save();
	}

	/** The current page bookmarked and a card made of it. */
	void keep(String word) throws Exception {
		// Opens the page, opens the bookmarks screen for it and adds it there. The screen is then
		// finished, so the next open builds a fresh one, and finally a card is made of the same
		// page.
		openPage(word);
		BookmarksView bookmarks = open(R.id.menu_manageBookmarks, BookmarksView.class);
		tap(bookmarks, R.id.menu_bookmark_add);
		bookmarks.finish();
		makeCard();
	}

	/**
	 * Three words are kept. Then dog's bookmark and owl's card are removed locally, and each
	 * removal is synced by opening its screen. After a fresh install and a login, exactly
	 * bookmarks cat and owl and cards cat and dog must come back.
	 */
	@Test
	public void bookmarksAndFlashcardsComeBackOnFreshInstall() throws Exception {
		openMain();
		String email = register("Sam");
		keep("cat");
		keep("dog");
		keep("owl");
		// dog's bookmark and owl's card deleted again
		for (PageInfo page : MasterBookmarkManager.current.bookmarks.pages)
			if (page.word.equals("dog"))
				MasterBookmarkManager.current.bookmarks.removeBookmarks(new HashSet<>(Collections.singleton(page)));
		// Opening the bookmarks screen runs its sync, which pushes the removal of dog before the
		// lists are compared.
		assertEquals(Arrays.asList("cat", "owl"), words(open(R.id.menu_manageBookmarks, BookmarksView.class), R.id.bookmarks_List));
		assertEquals(Arrays.asList("cat", "dog", "owl"), words(open(R.id.menu_flashcards, FlashcardsActivity.class), R.id.flashcardList));
		// The loop walks a copy of the deck's list, so deleting a card cannot disturb the
		// iteration.
		for (Flashcard card : new ArrayList<>(FlashcardManager.current.defaultDeck.flashcards))
			if (card.word.equals("owl"))
				card.delete();
		FlashcardManager.current.save();
		// The flashcards screen is opened once more so that its sync sends the owl deletion before
		// the install is wiped.
		open(R.id.menu_flashcards, FlashcardsActivity.class);

		freshInstall();
		typeLogin(email, PASSWORD);
		backToMain();
		// the main screen syncs after the login, before either screen opens
		waitFor(() -> MasterBookmarkManager.current.bookmarks.pages.size() == 2 && FlashcardManager.current.defaultDeck.flashcards.size() == 2);
		assertEquals(Arrays.asList("cat", "owl"), words(open(R.id.menu_manageBookmarks, BookmarksView.class), R.id.bookmarks_List));
		assertEquals(Arrays.asList("cat", "dog"), words(open(R.id.menu_flashcards, FlashcardsActivity.class), R.id.flashcardList));
	}

	@Test
	public void logoutClearsLocalBookmarksAndFlashcards() throws Exception {
		// After a logout, a local bookmark and card kept while logged in must be gone from both
		// screens.
		openMain();
		register("Lou");
		keep("cat");
		logOut();
		assertTrue(words(open(R.id.menu_manageBookmarks, BookmarksView.class), R.id.bookmarks_List).isEmpty());
		assertTrue(words(open(R.id.menu_flashcards, FlashcardsActivity.class), R.id.flashcardList).isEmpty());
	}

	@Test
	public void removedDeckGivesWayToTheDeckShownBeforeIt() throws Exception {
		openMain();
		register("Dee");
		FlashcardsActivity cards = open(R.id.menu_flashcards, FlashcardsActivity.class);
		// A was removed here, its removal not yet synced: kept marked, not shown
		Deck removed = new Deck("A");
		removed.syncState = SyncState.DELETED;
		FlashcardManager.current.decks.addAll(Arrays.asList(removed, new Deck("B"), new Deck("C")));
		((DeckManager) field(cards, FlashcardsActivity.class, "deckManager")).refresh();
		Spinner decks = cards.findViewById(R.id.decksSpinner);
		decks.setSelection(2); // C
		idle();
		assertEquals("C", ((Deck) decks.getSelectedItem()).getName());
		cards.findViewById(R.id.deleteDeck).performClick(); // empty, so no question
		// Deleting C must select B, the deck shown just before it, and not A, which comes earlier
		// in the manager's list but is hidden.
		assertEquals("B", ((Deck) decks.getSelectedItem()).getName());
		// The test waits for the sync started by the deletion to end before it finishes.
		synced(cards);
	}

	/** The same account's other device, changing its bookmarks on the server. */
	void otherDeviceBookmarks(String json) throws Exception {
		// POSTs the account token and a JSON bookmark list as form fields, with its own
		// User-Agent. URLEncoder escapes the JSON's quotes and brackets for the form body. A 200
		// response is required, so the refresh that follows works against the changed server data.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.dictionary.example/api/player/update.ashx").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("User-Agent", "X other device");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("UToken=" + main.settings.userProfile.token + "&FCBookmarks=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void forcedRefreshAndDeckReshuffleGoThroughServer() throws Exception {
		openMain();
		register("Fay");
		openPage("owl");
		BookmarksView bookmarks = open(R.id.menu_manageBookmarks, BookmarksView.class);
		PageInfo owl = main.getCurrentPage();
		// The entry uses the current page's lang and bookmark tab, so it matches the page as the
		// app keys its own bookmarks.
		otherDeviceBookmarks("[{\"Lang\":\"" + owl.lang + "\",\"Tab\":\"" + owl.getBookmarkTab() + "\",\"Word\":\"owl\"}]");
		tap(bookmarks, R.id.menu_bookmark_refresh);
		assertEquals(Collections.singletonList("owl"), words(bookmarks, R.id.bookmarks_List));
		assertEquals(bookmarks.getString(R.string.done), ShadowToast.getTextOfLatestToast());

		for (String word : new String[] {"cat", "dog", "eel"}) {
			openPage(word);
			makeCard();
		}
		FlashcardsActivity cards = open(R.id.menu_flashcards, FlashcardsActivity.class);
		int version = main.settings.getSyncedFlashcardVersion();
		// Both the refresh and the reshuffle toast the same done text. Clearing the toasts here
		// makes the check below prove that the reshuffle showed its own.
		ShadowToast.reset();
		tap(cards, R.id.reshuffle);
		// the server's shuffle is a new version of the cards
		assertEquals(version + 1, main.settings.getSyncedFlashcardVersion());
		assertEquals(cards.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("cat", "dog", "eel"), words(cards, R.id.flashcardList));
	}
}
