/*
 * Drives the flashcard screens end to end under Robolectric. A test opens the list from the main
 * menu and feeds it the JSON that the page's script would return. It then starts the edit and
 * choose-text screens for a result and hands each result back by hand, because Robolectric does
 * not deliver results itself. A one-element array shared by the helpers holds the request of the
 * screen started last, so a test can answer the screen that made that request. Helpers that change
 * the UI idle the main looper afterwards, so layouts and spinner selections are reported before
 * anything is asserted.
 */
package com.talrilio.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrilio.R;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.activity.flashcards.ChooseDefinitionActivity;
import com.talrilio.activity.flashcards.EditFlashcardActivity;
import com.talrilio.activity.flashcards.FlashcardsActivity;
import com.talrilio.flashcards.Deck;
import com.talrilio.flashcards.Flashcard;
import com.talrilio.flashcards.FlashcardType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FlashcardsTest extends ListsTestBase {
	/**
	 * A headword with two definitions and two languages of two translations each. Index 1 of the
	 * language spinner picks French, and index 1 of the chosen texts picks "matou".
	 */
	static final String CAT = "{\"word\":\"cat\",\"def\":[\"A small feline.\",\"A spiteful woman.\"],"
			+ "\"trans\":[{\"lang\":\"de\",\"name\":\"German\",\"trans\":[\"Katze\",\"Kater\"]},"
			+ "{\"lang\":\"fr\",\"name\":\"French\",\"trans\":[\"chat\",\"matou\"]}]}";
	/**
	 * Has only a definition, so a new card for this page starts from "A domestic canine.".
	 */
	static final String DOG = "{\"word\":\"dog\",\"def\":[\"A domestic canine.\"]}";

	/** Lets the screens lay out and report spinner selections. */
	static void settle() {
		// Spinner selection callbacks and layout are posted to the main looper, so they run only
		// once 100 ms of virtual time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The flashcards screen opened from the main menu; the page's script answers with the JSON. */
	static FlashcardsActivity openFlashcards(MainActivityFREE main, String json) {
		// The menu tap only records an intent. The screen is then built from that intent, so its
		// extras are the ones the main screen sent.
		tapMenu(main, R.id.menu_flashcards);
		FlashcardsActivity fa = Robolectric.buildActivity(FlashcardsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		// Answers the script call that the screen evaluated on the page. A Java null leaves it
		// unanswered, which differs from the JSON text "null" that one test passes in.
		if (json != null)
			shadowOf(main.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
		return fa;
	}

	static <T extends Activity> T next(Activity from, Class<T> type, ShadowActivity.IntentForResult[] started) {
		// Takes the next request off Robolectric's queue and stores it for the caller, so it can
		// later be answered with receiveResult.
		started[0] = shadowOf(from).getNextStartedActivityForResult();
		// Fails at once if the last action started a different screen or none at all.
		assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, started[0].intent).setup().get();
		settle();
		return a;
	}

	/**
	 * Items are matched by Deck name, including the create-new entry, which the cast shows is also
	 * a Deck. Picking that entry opens a name dialog, which the tests then fill with enterName. If
	 * no item matches, an AssertionError is thrown.
	 */
	static void selectDeck(Activity a, String name) {
		Spinner s = a.findViewById(R.id.decksSpinner);
		for (int i = 0; i < s.getCount(); i++)
			if (((Deck) s.getItemAtPosition(i)).getName().equals(name)) {
				s.setSelection(i);
				settle();
				return;
			}
		throw new AssertionError("no deck " + name);
	}

	static String deck(Activity a) {
		return ((Deck) ((Spinner) a.findViewById(R.id.decksSpinner)).getSelectedItem()).getName();
	}

	/**
	 * Each row is made anew with no view to reuse, so every call reflects the adapter's current
	 * data. Clicks on these detached rows are how the tests press a card's buttons.
	 */
	static List<View> cards(FlashcardsActivity fa) {
		settle();
		ListView lv = fa.findViewById(R.id.flashcardList);
		List<View> r = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(lv.getAdapter().getView(i, null, lv));
		return r;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static List<String> fronts(FlashcardsActivity fa) {
		List<String> r = new ArrayList<>();
		for (View v : cards(fa))
			r.add(text(v, R.id.frontText));
		return r;
	}

	static List<String> backs(FlashcardsActivity fa) {
		List<String> r = new ArrayList<>();
		for (View v : cards(fa))
			r.add(text(v, R.id.backText));
		return r;
	}

	/** Saves the card the edit screen shows (Create) and hands its result to the flashcards screen. */
	static void create(FlashcardsActivity fa, EditFlashcardActivity edit, ShadowActivity.IntentForResult started) {
		tapMenu(edit, R.id.create);
		// A finishing screen shows that Create accepted the card. A disabled or refused Create
		// fails here.
		assertTrue(edit.isFinishing());
		// Answers the original request with the edit screen's result code. No data intent is
		// passed, so the flashcards screen has to reload its cards itself.
		shadowOf(fa).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
		settle();
	}

	@Test
	public void makeEditAndManageCards() throws Exception {
		// Filled by next(). It is overwritten by every screen started afterwards.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		MainActivityFREE main = onPage(startMain(), "cat");
		FlashcardsActivity fa = openFlashcards(main, CAT);
		tapMenu(fa, R.id.newFlashcard);
		EditFlashcardActivity edit = next(fa, EditFlashcardActivity.class, started);
		// Kept apart because opening the choose screen below overwrites started[0]. The card's
		// result must go back against this edit request.
		ShadowActivity.IntentForResult editStarted = started[0];
		// A new card starts with the first definition of the headword.
		assertEquals("A small feline.", ((TextView) edit.findViewById(R.id.flashcard_text)).getText().toString());

		// Switching to a translation card shows the language choice. The text becomes the first
		// translation in the chosen language.
		edit.findViewById(R.id.flashcard_type2).performClick(); // Translation
		settle();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.language_layout).getVisibility());
		((Spinner) edit.findViewById(R.id.language_spinner)).setSelection(1); // French
		settle();
		assertEquals("chat", ((TextView) edit.findViewById(R.id.flashcard_text)).getText().toString());
		edit.findViewById(R.id.choose_text_button).performClick();
		ChooseDefinitionActivity choose = next(edit, ChooseDefinitionActivity.class, started);
		ListView texts = choose.findViewById(R.id.definitionList);
		assertEquals(2, texts.getAdapter().getCount());
		// Position 1 picks the second of the two French translations.
		texts.performItemClick(null, 1, 1);
		shadowOf(edit).receiveResult(started[0].intent, shadowOf(choose).getResultCode(), null);
		assertEquals("matou", ((TextView) edit.findViewById(R.id.flashcard_text)).getText().toString());
		// After inverting, the chosen translation shows on the card's front and the headword on
		// its back, as the asserts below check.
		edit.findViewById(R.id.invert_switch).performClick();
		// Picking the create-new entry opens the name dialog. The deck named there becomes the
		// selected one.
		selectDeck(edit, edit.getString(R.string.createNewSet));
		enterName("Animals");
		settle();
		assertEquals("Animals", deck(edit));
		create(fa, edit, editStarted);
		// The list screen follows to the deck that took the new card.
		assertEquals("Animals", deck(fa));
		assertEquals(Arrays.asList("matou"), fronts(fa));
		assertEquals("cat", text(cards(fa).get(0), R.id.backText));
		// edited again, it keeps its chosen text and language
		cards(fa).get(0).findViewById(R.id.editButton).performClick();
		edit = next(fa, EditFlashcardActivity.class, started);
		// Reopening the card shows the translation that was picked by hand, not the first one of
		// the language.
		assertEquals("matou", text(edit.getWindow().getDecorView(), R.id.flashcard_text));
		edit.finish();
		fa.finish();

		fa = openFlashcards(onPage(main, "dog"), DOG);
		tapMenu(fa, R.id.newFlashcard);
		edit = next(fa, EditFlashcardActivity.class, started);
		// A new card on another page starts in the deck used last.
		assertEquals("Animals", deck(edit));
		create(fa, edit, started[0]);
		// Compared as sets because the order of the cards may change, and reshuffling must keep
		// the same cards.
		assertEquals(new HashSet<>(Arrays.asList("matou", "A domestic canine.")), new HashSet<>(fronts(fa)));
		tapMenu(fa, R.id.reshuffle);
		assertEquals(new HashSet<>(Arrays.asList("matou", "A domestic canine.")), new HashSet<>(fronts(fa)));

		// a row turned to its card's back, then shown for the other card: front up, controls back
		ListView list = fa.findViewById(R.id.flashcardList);
		// One row is flipped and then passed back as the view to reuse for another card. This
		// checks that reuse resets the flip.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.cardFront).performClick();
		// A full second lets the flip animation end before the hidden controls are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, row.findViewById(R.id.editButton).getVisibility());
		row = list.getAdapter().getView(1, row, list);
		assertEquals(1f, row.findViewById(R.id.cardFront).getAlpha(), 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.editButton).getVisibility());

		// The dog card is found by its front text, because the card order is not fixed.
		View dog = cards(fa).get(fronts(fa).indexOf("A domestic canine."));
		dog.findViewById(R.id.learnedCheckBox).performClick();
		assertEquals("Learned: 1 of 2", ((TextView) fa.findViewById(R.id.learnedTextView)).getText().toString());
		tapMenu(fa, R.id.selectLearned);
		assertEquals("Selected: 1 of 2", ((TextView) fa.findViewById(R.id.selectedTextView)).getText().toString());
		// Move offers the decks in a list dialog. Sending the learned card to the default deck
		// leaves only "matou" in this deck.
		tapMenu(fa, R.id.move);
		pick(fa.getString(R.string.defaultDeck));
		assertEquals(Arrays.asList("matou"), fronts(fa));
		fa.findViewById(R.id.renameDeck).performClick();
		enterName("Pets");
		settle();
		assertEquals("Pets", deck(fa));

		// restart: the decks, cards and the chosen deck are read back
		clearStaticState();
		main = startMain();
		fa = openFlashcards(main, null);
		assertEquals("Pets", deck(fa));
		assertEquals(Arrays.asList("matou"), fronts(fa));
		tapMenu(fa, R.id.selectAll);
		tapMenu(fa, R.id.delete);
		assertEquals(View.VISIBLE, fa.findViewById(R.id.noFlashcardsNote).getVisibility());
		fa.findViewById(R.id.deleteDeck).performClick(); // an empty deck goes without asking
		settle();
		// Deleting the selected deck moves the selection to the default deck.
		assertEquals(fa.getString(R.string.defaultDeck), deck(fa));
		Spinner decks = fa.findViewById(R.id.decksSpinner);
		assertEquals(2, decks.getCount()); // the default deck and "new deck"
		View card = cards(fa).get(0);
		// The dog card was moved here earlier and kept its learned mark.
		assertTrue(((android.widget.CheckBox) card.findViewById(R.id.learnedCheckBox)).isChecked());
		// Opening a card's page closes the list and loads that word in the main screen's WebView.
		card.findViewById(R.id.openPageButton).performClick();
		assertTrue(fa.isFinishing());
		assertTrue(shadowOf(main.webView).getLastLoadedUrl().endsWith("dict.aspx?word=dog"));
	}

	@Test
	public void deckNamesAndDeletingADeckWithCards() {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		FlashcardsActivity fa = openFlashcards(onPage(startMain(), "cat"), CAT);
		// The delete button is hidden while the default deck is selected.
		assertEquals(View.GONE, fa.findViewById(R.id.deleteDeck).getVisibility()); // the default deck stays
		selectDeck(fa, fa.getString(R.string.createNewSet));
		// A padded, mixed-case name still counts as taken.
		enterName(" default DECK ");
		assertEquals(fa.getString(R.string.deckAlreadyExists), message(dialog()));
		selectDeck(fa, fa.getString(R.string.createNewSet));
		enterName("a<b");
		assertEquals(fa.getString(R.string.invalidName), message(dialog()));
		settle();
		// After a refused name, the selection goes back to the default deck instead of staying on
		// the create-new entry.
		assertEquals(fa.getString(R.string.defaultDeck), deck(fa));
		selectDeck(fa, fa.getString(R.string.createNewSet));
		enterName("Verbs");
		settle();
		assertEquals("Verbs", deck(fa));

		tapMenu(fa, R.id.newFlashcard);
		EditFlashcardActivity edit = next(fa, EditFlashcardActivity.class, started);
		create(fa, edit, started[0]);
		// A deck with cards asks first. Cancelling keeps both the deck and its selection.
		fa.findViewById(R.id.deleteDeck).performClick();
		assertEquals(fa.getString(R.string.deleteDeckWarning), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		settle();
		assertEquals("Verbs", deck(fa));
		fa.findViewById(R.id.deleteDeck).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(fa.getString(R.string.defaultDeck), deck(fa));
		// Only the default deck and the create-new entry are left.
		assertEquals(2, ((Spinner) fa.findViewById(R.id.decksSpinner)).getCount());
		assertTrue(menuItem(fa, R.id.newFlashcard).isVisible()); // its card went with the deck
	}

	@Test
	public void thesaurusCardFailedPageAndConfirmations() {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		MainActivityFREE main = onPage(startMain(), "cat");
		// The JSON text "null" means the script found no headword, so no card can be made for this
		// page.
		FlashcardsActivity fa = openFlashcards(main, "null"); // the script found no headword
		assertFalse(menuItem(fa, R.id.newFlashcard).isVisible());
		// For a page with synonyms and antonyms, the type buttons become Synonym and Antonym. A
		// new card starts with the first synonym.
		fa = openFlashcards(main, "{\"word\":\"cat\",\"syn\":[\"kitty\",\"puss\"],\"ant\":[\"dog\"]}");
		tapMenu(fa, R.id.newFlashcard);
		EditFlashcardActivity edit = next(fa, EditFlashcardActivity.class, started);
		assertEquals("Synonym", text(edit.getWindow().getDecorView(), R.id.flashcard_type1));
		assertEquals("kitty", text(edit.getWindow().getDecorView(), R.id.flashcard_text));
		((TextView) edit.findViewById(R.id.flashcard_text)).setText("");
		// Create is disabled while the card text is empty.
		assertFalse(menuItem(edit, R.id.create).isEnabled());
		((TextView) edit.findViewById(R.id.flashcard_text)).setText("kitten");
		create(fa, edit, started[0]);
		// Once this page has its card, the new-card item is hidden and the edit item opens that
		// card instead.
		assertFalse(menuItem(fa, R.id.newFlashcard).isVisible());
		tapMenu(fa, R.id.editFlashcard); // this page has its card now
		edit = next(fa, EditFlashcardActivity.class, started);
		// An existing card is edited with Save, not Create.
		assertFalse(menuItem(edit, R.id.create).isVisible());
		assertEquals("kitten", text(edit.getWindow().getDecorView(), R.id.flashcard_text));
		edit.findViewById(R.id.flashcard_type2).performClick();
		// Switching to the second type replaces the typed text with the first antonym.
		assertEquals("dog", text(edit.getWindow().getDecorView(), R.id.flashcard_text));
		tapMenu(edit, R.id.save);
		shadowOf(fa).receiveResult(started[0].intent, shadowOf(edit).getResultCode(), null);
		// The saved edit shows on the card's back.
		assertEquals(Arrays.asList("dog"), backs(fa));

		fa = openFlashcards(onPage(main, "dog"), DOG);
		tapMenu(fa, R.id.newFlashcard);
		edit = next(fa, EditFlashcardActivity.class, started);
		create(fa, edit, started[0]);
		// Every card is marked learned, so Unmark All then has marks to clear.
		for (View card : cards(fa))
			card.findViewById(R.id.learnedCheckBox).performClick();
		tapMenu(fa, R.id.unmarkAll);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// With no card learned, the learned count is hidden.
		assertEquals(View.GONE, fa.findViewById(R.id.learnedTextView).getVisibility());
		tapMenu(fa, R.id.selectAll);
		tapMenu(fa, R.id.delete);
		// The bulk delete asks with the number of selected cards. Cancelling keeps them all.
		assertEquals("Delete 2 cards?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, cards(fa).size());
		// A row's own delete button asks with a separate single-card warning.
		cards(fa).get(0).findViewById(R.id.deleteButton).performClick();
		assertEquals(fa.getString(R.string.deleteFlashcardWarning), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, cards(fa).size());
	}

	@Test
	public void fullDeck() {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		MainActivityFREE main = onPage(startMain(), "cat");
		// A hundred cards are added straight to the default deck, without the UI, so the deck is
		// full before the screen opens.
		for (int i = 0; i < 100; i++)
			new Flashcard("w" + i, "t", null, URI.create("https://www.thefreedictionary.com/w" + i), FlashcardType.DEFINITION, false, false)
					.addFlashcardToDeck(main.flashcardManager.defaultDeck);
		FlashcardsActivity fa = openFlashcards(main, CAT);
		// A full deck shows its notice and offers no new card, although the page has a headword.
		assertEquals(View.VISIBLE, fa.findViewById(R.id.fullDeckTextView).getVisibility());
		assertFalse(menuItem(fa, R.id.newFlashcard).isVisible());
		// A new deck has room, so the card for this page can be made there.
		selectDeck(fa, fa.getString(R.string.createNewSet));
		enterName("Verbs");
		settle();
		tapMenu(fa, R.id.newFlashcard);
		EditFlashcardActivity edit = next(fa, EditFlashcardActivity.class, started);
		create(fa, edit, started[0]);
		selectDeck(fa, fa.getString(R.string.defaultDeck));
		// With all 100 default-deck cards selected, moving them would overfill the other deck.
		tapMenu(fa, R.id.selectAll);
		assertFalse(menuItem(fa, R.id.move).isVisible()); // Verbs can't take 100 more
	}
}
