/*
 * Drives a deck spinner that lists the manager's decks plus a trailing "create new" pseudo-deck,
 * and lets the user create, rename and remove decks through dialogs. initSpinner must run first,
 * because it sets the spinner, listener and adapter that every other method uses. Each change goes
 * through applyChanges, which saves, rebuilds the list via refreshData, stores the selected deck's
 * name in Settings and notifies the listener. After a cancelled or rejected dialog,
 * restoreCurrentSelection reselects the deck by its stored name.
 */
package com.talrilio.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.connect.SyncState;
import com.talrilio.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;

public class DeckManager {

    public interface OnDeckSelectedListener {
        abstract void onDeckSelected(Deck deck);
        abstract void onDecksChanged();
    }

    /**
     * Applies a create or rename for a name already checked as nonblank and unused. It returns the
     * affected deck, or null after showing an error, in which case the dialog restores the
     * previous selection.
     */
    private interface DoChangesAction {
        abstract Deck doChanges(String name);
    }

    private Activity activity;
    private FlashcardManager flashcardManager = FlashcardManager.current;
    private OnDeckSelectedListener listener;
    private final ArrayList<Deck> displayDecks = new ArrayList<>();
    private ArrayAdapter<Deck> decksAdapter;
    /**
     * Pseudo-deck shown last in the spinner. Selecting it opens the create dialog instead of
     * reporting a deck to the listener.
     */
    private Deck createNewDeckItem;
    private Spinner spinner;
    /**
     * Non-null only when initSpinner received a deck. The list is then limited to that deck plus
     * the decks below the card limit.
     */
    private Deck initialDeck;

    public DeckManager(Activity activity) {
        this.activity = activity;
        createNewDeckItem = new Deck(activity.getString(R.string.createNewSet));
    }

    private void createDeck() {
        createOrRenameDeck(activity, null, new DoChangesAction() {
            @Override
            public Deck doChanges(String name) {
                Deck deck;
                try {
                    deck = new Deck(name);
                } catch (InvalidParameterException e) {
                    Utils.showMessageDialog(activity, R.string.invalidName);
                    return null;
                }
                flashcardManager.decks.add(deck);
                return deck;
            }
        });
    }

    public void renameDeck() {
        final Deck deck = getSelectedDeck();
        // The default deck is never renamed or removed. This check compares identity, not the
        // name-based equals.
        if (deck == flashcardManager.defaultDeck)
            return;
        createOrRenameDeck(activity, deck, new DoChangesAction() {
            @Override
            public Deck doChanges(String name) {
                try {
                    deck.setName(name);
                } catch (InvalidParameterException e) {
                    Utils.showMessageDialog(activity, R.string.invalidName);
                    return null;
                }
                return deck;
            }
        });
    }

    public void removeDeck() {
        final Deck deck = getSelectedDeck();
        if (deck == flashcardManager.defaultDeck)
            return;
        // The deck shown before it in the spinner is selected in place of the one removed. A deck
        // at index 0, or one missing from the list (index -1 gives -2), is never removed.
        final int newPos = displayDecks.indexOf(deck) - 1;
        if (newPos < 0)
            return;
        // An empty deck is deleted without asking. A non-empty deck is deleted only after the user
        // presses OK in the warning dialog.
        if (deck.flashcards.size() == 0) {
            deck.delete();
            applyChanges();
            spinner.setSelection(newPos);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.deleteDeckWarning);
            builder.setTitle(R.string.warning);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deck.delete();
                    applyChanges();
                    spinner.setSelection(newPos);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }

    private void createOrRenameDeck(final Activity activity, final Deck deck, final DoChangesAction action) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.enterName);
        final EditText input = new EditText(activity);
        if (deck != null) {
            input.setText(deck.getName());
            input.selectAll();
        }
        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString().trim();
                // An empty entry, or the current name with only its case changed, counts as no
                // change and just reselects the saved deck. For example, renaming "Verbs" to
                // "VERBS" does nothing.
                if (name.length() == 0 || (deck != null && deck.getName().equalsIgnoreCase(name))) {
                    restoreCurrentSelection();
                    return;
                }
                // Rejects a name already used by another deck before the action runs.
                if (flashcardManager.getDeck(name) != null) {
                    Utils.showMessageDialog(activity, R.string.deckAlreadyExists);
                    restoreCurrentSelection();
                    return;
                }
                Deck result = action.doChanges(name);
                if (result == null) {
                    restoreCurrentSelection();
                    return;
                }
                applyChanges();
                int newPos = displayDecks.indexOf(result);
                // setSelection to the position already selected fires no selection event, so the
                // listener is called directly. Otherwise the selection change reaches
                // onItemSelected.
                if (spinner.getSelectedItemPosition() == newPos) {
                    onDeckSelected();
                } else {
                    spinner.setSelection(newPos);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreCurrentSelection();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restoreCurrentSelection();
            }
        });

        builder.show();
        input.requestFocus();
        Utils.showSoftKeyboard(input);
    }

    /**
     * The list is rebuilt before the selected name is saved, and the listener is told only after
     * both steps. The adapter must already exist, so this works only after initSpinner.
     */
    private void applyChanges() {
        FlashcardManager.current.save();
        refreshData();
        saveCurrentSelection();
        if (listener != null)
            listener.onDecksChanged();
    }

    private void refreshData() {
        Collections.sort(flashcardManager.decks);
        displayDecks.clear();
        for (Deck deck : flashcardManager.decks) {
            if (deck.syncState == SyncState.DELETED)
                continue;
            // With an initial deck, decks holding FLASHCARDS_PER_DECK_LIMIT cards or more are
            // hidden, except that deck itself. Without one, every non-deleted deck is listed.
            if (initialDeck != null && (initialDeck.equals(deck) || deck.flashcards.size() < FlashcardManager.FLASHCARDS_PER_DECK_LIMIT)) {
                displayDecks.add(deck);
            } else if (initialDeck == null) {
                displayDecks.add(deck);
            }
        }
        // The create entry is added only while fewer than DECKS_LIMIT entries are shown. The count
        // covers visible decks, not all decks.
        if (displayDecks.size() < FlashcardManager.DECKS_LIMIT)
            displayDecks.add(createNewDeckItem);
        decksAdapter.notifyDataSetChanged();
    }

    private void onDeckSelected() {
        Deck currentDeck = (Deck) spinner.getSelectedItem();
        // With nothing selected, the first entry is reported instead. After sorting, that is the
        // default deck whenever it is listed.
        if (currentDeck == null)
            currentDeck = (Deck) spinner.getItemAtPosition(0);
        if (listener != null && currentDeck != null)
            listener.onDeckSelected(currentDeck);
    }

    public void notifyDataSetChanged() {
        decksAdapter.notifyDataSetChanged();
    }

    public void initSpinner(Spinner spinner, OnDeckSelectedListener listener) {
        initSpinner(spinner, listener, null);
    }

    public void initSpinner(Spinner spinner, OnDeckSelectedListener listener, Deck initialDeck) {
        this.spinner = spinner;
        this.listener = listener;
        this.initialDeck = initialDeck;

        // The adapter wraps displayDecks itself, so refreshData can change the list in place and
        // only call notifyDataSetChanged.
        decksAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, displayDecks);
        decksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(decksAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Picking the pseudo-deck starts creation, and its name is not saved here as the
                // selection.
                if (getSelectedDeck() == createNewDeckItem)
                    createDeck();
                else {
                    saveCurrentSelection();
                    onDeckSelected();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // The list is filled after the adapter and listener are attached, so the selection made
        // below goes through onItemSelected.
        refreshData();
        if (initialDeck != null)
            spinner.setSelection(displayDecks.indexOf(initialDeck));
        else
            restoreCurrentSelection();
    }

    /**
     * Reports the restored deck even when its position did not change, because setSelection alone
     * would not fire in that case.
     */
    public void refresh() {
        refreshData();
        restoreCurrentSelection();
        onDeckSelected();
    }

    private Deck getSelectedDeck() {
        return (Deck) spinner.getSelectedItem();
    }

    private void restoreCurrentSelection() {
        // The saved name is looked up through the manager, so a name that no longer matches any
        // deck falls back to position 0.
        String deckName = Settings.getInstance(activity).getFlashcardDeckName();
        if (deckName != null) {
            Deck selectedDeck = FlashcardManager.current.getDeck(deckName);
            if (selectedDeck != null) {
                spinner.setSelection(displayDecks.indexOf(selectedDeck));
                return;
            }
        }
        spinner.setSelection(0);
    }

    private void saveCurrentSelection() {
        Deck currentDeck = getSelectedDeck();
        if (currentDeck != null)
            Settings.getInstance(activity).setFlashcardDeckName(currentDeck.getName());
    }
}
