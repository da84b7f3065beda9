/*
 * Shows the flashcards of the deck picked in a spinner and lets the user select, mark as learned,
 * delete, move, reshuffle and edit them. Changes are saved through FlashcardManager and, when the
 * user is logged in, pushed with sync. onCreate wires the deck spinner, whose selection sets
 * currentDeck and calls refresh; it then starts a sync and restores the saved scroll position.
 * onCreateOptionsMenu wires every menu action. The rows, refreshMenu and the menu handlers all
 * share the static selectedFlashcards set, currentDeck and isSyncInProgress. Most edits follow the
 * same order: change the cards, save, refresh the views, then sync.
 */
package com.talrilio.activity.flashcards;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.talrilio.R;
import com.talrilio.activity.TFDActivity;
import com.talrilio.connect.FlashcardSynchronizer;
import com.talrilio.connect.SyncState;
import com.talrilio.flashcards.Deck;
import com.talrilio.flashcards.DeckManager;
import com.talrilio.flashcards.Flashcard;
import com.talrilio.flashcards.FlashcardManager;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.DialogWithIcons;
import com.talrilio.utils.OkCancelDialog;
import com.talrilio.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FlashcardsActivity extends TFDActivity {

    private LayoutInflater mInflater;

    private FlashcardManager flashcardManager;
    private DeckManager deckManager;

    /**
     * Set only by the spinner's onDeckSelected callback; while it is null, refreshFlashcards and
     * refreshMenu return without doing anything.
     */
    private Deck currentDeck;
    /**
     * Taken from flashcardManager.getCurrentFlashcard(); when it is non-null, the edit item is
     * shown and the new-card item is hidden.
     */
    private Flashcard currentFlashcard;
    /**
     * Filled asynchronously by requestFlashcardFromCurrentPage; the new-card menu item edits it
     * only when currentFlashcard is null.
     */
    private Flashcard generatedFlashcard;

    /**
     * Backing list of flashcardAdapter, refilled in place by refreshFlashcards so the adapter
     * keeps the same list reference.
     */
    private ArrayList<Flashcard> flashcards = new ArrayList<>();
    private FlashcardAdapter flashcardAdapter;

    private ImageButton renameDeckButton;
    private ImageButton deleteDeckButton;

    /**
     * Captured in onCreateOptionsMenu; refreshMenu does nothing until then.
     */
    private Menu menu;
    /**
     * True from the start of sync until its callback runs; rows read it to decide whether their
     * sync icon spins, and a forced sync is dropped while it is true.
     */
    private boolean isSyncInProgress = false;

    /**
     * One Animation instance, loaded once and started on the status icon of every row that is
     * syncing.
     */
    Animation syncInProgressAnimation;
    private ListView flashcardListView;

    /**
     * Static, so the selection belongs to the class and not to one activity instance; it is
     * cleared on deck change and after delete or move, and its size is compared against
     * currentDeck.flashcards.size() throughout.
     */
    private static HashSet<Flashcard> selectedFlashcards = new HashSet<>();

    private void refreshCurrentFlashcard() {
        currentFlashcard = flashcardManager.getCurrentFlashcard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; this one enables the
        // setProgressBarIndeterminateVisibility calls made in sync.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        flashcardManager = FlashcardManager.current;
        syncInProgressAnimation = AnimationUtils.loadAnimation(this,
                R.anim.rotate);

        setContentView(R.layout.flashcards);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.flashcards);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Used by FlashcardAdapter.getView to inflate flashcard_item rows.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        flashcardAdapter = new FlashcardAdapter(this,
                R.layout.wordlist_item, R.id.bookmark_title, flashcards);

        flashcardListView = findViewById(R.id.flashcardList);
        flashcardListView.setAdapter(flashcardAdapter);

        renameDeckButton = findViewById(R.id.renameDeck);
        deleteDeckButton = findViewById(R.id.deleteDeck);

        // Tints the deck buttons' icons to suit dark mode.
        DarkModeManager.adjustDrawable(this, renameDeckButton.getDrawable());
        DarkModeManager.adjustDrawable(this, deleteDeckButton.getDrawable());

        Spinner decksSpinner = findViewById(R.id.decksSpinner);
        deckManager = new DeckManager(this);

        // Selecting a deck resets the selection, because selections are per deck; the full-deck
        // note is shown once the deck holds FLASHCARDS_PER_DECK_LIMIT or more cards.
        deckManager.initSpinner(decksSpinner, new DeckManager.OnDeckSelectedListener() {

            @Override
            public void onDeckSelected(Deck deck) {
                currentDeck = deck;
                selectedFlashcards.clear();
                findViewById(R.id.fullDeckTextView).setVisibility(deck.flashcards.size() < FlashcardManager.FLASHCARDS_PER_DECK_LIMIT ? View.GONE : View.VISIBLE);
                refresh();
            }

            @Override
            public void onDecksChanged() {
                // Any deck change made through DeckManager, such as a rename or removal, is pushed
                // to the server.
                sync();
            }
        });

        renameDeckButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both deck actions are handled by DeckManager; refreshFlashcards hides these
                // buttons for the default deck.
                deckManager.renameDeck();
            }
        });

        deleteDeckButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deckManager.removeDeck();
            }
        });

        // Returns at once when not logged in, so the screen also works offline.
        sync();

        // Deferred by 50 ms on the list's queue so the saved scroll position is applied after
        // onCreate has returned.
        flashcardListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                restoreState();
            }
        }, 50);
    }

    /**
     * refreshCurrentFlashcard must run before refreshMenu, because the menu's new and edit items
     * depend on currentFlashcard.
     */
    private void refresh() {
        deckManager.notifyDataSetChanged();
        refreshFlashcards();
        refreshCurrentFlashcard();
        refreshMenu();
    }

    private void refreshFlashcards() {
        if (currentDeck == null)
            return;

        // Cards whose syncState is DELETED stay in currentDeck.flashcards but are left out of the
        // visible list.
        flashcards.clear();
        for (Flashcard flashcard : currentDeck.flashcards) {
            if (flashcard.syncState != SyncState.DELETED)
                flashcards.add(flashcard);
        }

        flashcardAdapter.notifyDataSetChanged();

        // Compared by identity with the manager's default deck, which can be neither renamed nor
        // deleted.
        renameDeckButton.setVisibility(currentDeck == flashcardManager.defaultDeck ? View.GONE : View.VISIBLE);
        deleteDeckButton.setVisibility(currentDeck == flashcardManager.defaultDeck ? View.GONE : View.VISIBLE);

        // An empty deck swaps the list for the no-flashcards note.
        boolean isFlashcardsEmpty = flashcards.size() == 0;

        flashcardListView.setVisibility(isFlashcardsEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.noFlashcardsNote).setVisibility(isFlashcardsEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the {0} and {1} placeholders; for example, 3 selected cards in a deck of 20 gives
     * {0}=3 and {1}=20. Called only from refreshMenu, after its null check, so currentDeck is
     * non-null here.
     */
    private void refreshInfoPanel(int learnedFlashcardsCount) {
        TextView selectedTextView = findViewById(R.id.selectedTextView);

        selectedTextView.setVisibility(selectedFlashcards.size() > 0 ? View.VISIBLE : View.GONE);
        selectedTextView.setText(getString(R.string.selectedCounter)
                .replace("{0}", "" + selectedFlashcards.size())
                .replace("{1}", "" + currentDeck.flashcards.size()));

        TextView learnedTextView = findViewById(R.id.learnedTextView);

        learnedTextView.setVisibility(learnedFlashcardsCount <= 0 ? View.GONE : View.VISIBLE);
        learnedTextView.setText(getString(R.string.learnedCounter)
                .replace("{0}", "" + learnedFlashcardsCount)
                .replace("{1}", "" + currentDeck.flashcards.size()));
    }

    /**
     * Recomputes every action's visibility from the current deck, selection and learned flags; it
     * is called after each change to any of them.
     */
    private void refreshMenu() {
        if (currentDeck == null || menu == null)
            return;

        // New card needs three things: no current card, a generated card, and room left in the
        // deck.
        menu.findItem(R.id.newFlashcard).setVisible(
                currentFlashcard == null
                        && generatedFlashcard != null
                        && currentDeck.flashcards.size() < FlashcardManager.FLASHCARDS_PER_DECK_LIMIT);
        menu.findItem(R.id.editFlashcard).setVisible(currentFlashcard != null);

        int deckFlashcardsCount = currentDeck.flashcards.size();

        // setVisible returns the item, so the title can be chained; when every card is selected,
        // the item reads as deselect all.
        menu.findItem(R.id.selectAll).setVisible(deckFlashcardsCount > 0)
                .setTitle(deckFlashcardsCount == selectedFlashcards.size() ? R.string.deselectAll : R.string.selectAll);

        // Move is offered only if some other deck can take all selected cards; if the limit were
        // 100, a deck holding 98 could take 2 selected cards but not 3.
        boolean canMove = false;

        if (selectedFlashcards.size() > 0) {
            for (Deck deck : flashcardManager.decks) {
                if (deck.equals(currentDeck))
                    continue;

                if (deck.flashcards.size() + selectedFlashcards.size() <= FlashcardManager.FLASHCARDS_PER_DECK_LIMIT) {
                    canMove = true;
                    break;
                }
            }
        }

        menu.findItem(R.id.delete).setVisible(selectedFlashcards.size() > 0);
        menu.findItem(R.id.move).setVisible(canMove);
        // Reshuffling needs at least two cards.
        menu.findItem(R.id.reshuffle).setVisible(deckFlashcardsCount > 1);

        int learnedFlashcardsCount = currentDeck.getLearnedCount();

        menu.findItem(R.id.selectLearned).setVisible(learnedFlashcardsCount > 0);
        // Select-not-learned is shown only when some, but not all, cards are learned.
        menu.findItem(R.id.selectNotLearned).setVisible(learnedFlashcardsCount > 0 && learnedFlashcardsCount < deckFlashcardsCount);

        menu.findItem(R.id.unmarkAll).setVisible(learnedFlashcardsCount > 0);

        refreshInfoPanel(learnedFlashcardsCount);
    }

    /**
     * The edit screen reads its card from the static Flashcard.current, and a clone is placed
     * there rather than the list's own object. The result arrives in onActivityResult, which does
     * not check the request code.
     */
    private void EditFlashcard(Flashcard flashcard) {
        Flashcard.current = (Flashcard) flashcard.clone();

        Intent intent = new Intent(this, EditFlashcardActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.flashcards_menu, menu);

        // Shared by both items: edits the current card if there is one, otherwise the card
        // generated from the current page.
        MenuItem.OnMenuItemClickListener editMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                EditFlashcard(currentFlashcard != null
                        ? currentFlashcard
                        : generatedFlashcard);
                return true;
            }
        };

        DarkModeManager.adjustMenuIcon(this, menu.findItem(R.id.newFlashcard));
        DarkModeManager.adjustMenuIcon(this, menu.findItem(R.id.editFlashcard));
        DarkModeManager.adjustMenuIcon(this, menu.findItem(R.id.delete));
        DarkModeManager.adjustMenuIcon(this, menu.findItem(R.id.move));
        DarkModeManager.adjustMenuIcon(this, menu.findItem(R.id.selectAll));

        menu.findItem(R.id.newFlashcard).setOnMenuItemClickListener(editMenuItemClickListener);
        menu.findItem(R.id.editFlashcard).setOnMenuItemClickListener(editMenuItemClickListener);
        menu.findItem(R.id.selectAll).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Toggles the selection; with 5 of 8 cards selected it selects all 8, and with 8
                // of 8 it clears them.
                boolean shouldSelectAll = selectedFlashcards.size() < currentDeck.flashcards.size();
                selectedFlashcards.clear();

                if (shouldSelectAll)
                    selectedFlashcards.addAll(currentDeck.flashcards);

                flashcardAdapter.notifyDataSetChanged();
                refreshMenu();

                return true;
            }
        });

        menu.findItem(R.id.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An empty selection does nothing and a single card is deleted without asking; two
                // or more need confirmation that shows the count.
                if (selectedFlashcards.size() == 0)
                    return true;

                if (selectedFlashcards.size() == 1) {
                    doDeleteFlashcards();

                    return true;
                }

                new OkCancelDialog(FlashcardsActivity.this) {

                    @Override
                    public void onOKClick() {
                        doDeleteFlashcards();
                    }
                }.show(getString(R.string.deleteFlashcardsWarning).replace("{0}", "" + selectedFlashcards.size()));

                return true;
            }
        });

        menu.findItem(R.id.move).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showMoveToDialog();
                return true;
            }
        });

        // A user refresh forces a sync; the item's visibility is set once, when the menu is built.
        menu.findItem(R.id.refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sync(true);
                return true;
            }

        }).setVisible(flashcardManager.isLoggedIn());

        menu.findItem(R.id.reshuffle).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                reshuffle();
                return true;
            }
        });

        menu.findItem(R.id.selectLearned).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Replaces the selection, not adds to it.
                selectedFlashcards.clear();

                for (Flashcard flashcard : currentDeck.flashcards) {
                    if (flashcard.isLearned) {
                        selectedFlashcards.add(flashcard);
                    }
                }

                refreshMenu();
                flashcardAdapter.notifyDataSetChanged();

                return true;
            }
        });

        menu.findItem(R.id.selectNotLearned).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                selectedFlashcards.clear();

                for (Flashcard flashcard : currentDeck.flashcards) {
                    if (!flashcard.isLearned) {
                        selectedFlashcards.add(flashcard);
                    }
                }

                refreshMenu();
                flashcardAdapter.notifyDataSetChanged();

                return true;
            }
        });

        menu.findItem(R.id.unmarkAll).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new OkCancelDialog(FlashcardsActivity.this) {

                    @Override
                    public void onOKClick() {
                        // Unmarked cards are set to NEW so the next sync sends their changed
                        // learned flag; they are saved before syncing.
                        for (Flashcard flashcard : currentDeck.flashcards) {
                            if (flashcard.isLearned) {
                                flashcard.isLearned = false;
                                flashcard.syncState = SyncState.NEW;
                            }
                        }

                        refreshMenu();
                        flashcardAdapter.notifyDataSetChanged();
                        flashcardManager.save();
                        sync();
                    }
                }.show(getString(R.string.unmarkAllConfirmation));

                return true;
            }
        });

        // After the menu is built, its state is applied; a page-generated card is requested only
        // if there is neither a current nor a generated one.
        refreshCurrentFlashcard();
        refreshMenu();

        if (currentFlashcard == null && generatedFlashcard == null) {
            flashcardManager.requestFlashcardFromCurrentPage(new FlashcardManager.OnFlashcardReceivedListener() {

                @Override
                public void onFlashcardReceived(Flashcard flashcard) {
                    generatedFlashcard = flashcard;
                    refreshMenu();
                }

                // On failure generatedFlashcard stays null, so the new-card item stays hidden.
                @Override
                public void onFailed() {
                }
            });
        }

        return true;
    }

    /**
     * The selection is cleared before refresh so the menu and info panel no longer count the
     * deleted cards; save comes before sync so the deletions are stored locally first.
     */
    private void doDeleteFlashcards() {
        for (Flashcard flashcard : selectedFlashcards) {
            flashcard.delete();
        }

        selectedFlashcards.clear();
        flashcardManager.save();
        refresh();
        sync();
    }

    /**
     * Needs a selection, a current deck and at least one other deck; the targets follow the same
     * capacity rule as canMove in refreshMenu.
     */
    private void showMoveToDialog() {
        if (selectedFlashcards.size() == 0 || currentDeck == null || flashcardManager.decks.size() <= 1)
            return;

        ArrayList<DialogWithIcons.Item> items = new ArrayList<>();

        for (final Deck deck : flashcardManager.decks) {
            if (deck.equals(currentDeck)
                    || deck.flashcards.size() + selectedFlashcards.size() > FlashcardManager.FLASHCARDS_PER_DECK_LIMIT) {
                continue;
            }

            // Each dialog item carries its Deck as the tag, which onItemClick passes to
            // moveFlashcards.
            items.add(new DialogWithIcons.Item(0, deck.getName(), R.drawable.folder, deck));
        }

        new DialogWithIcons(this) {

            @Override
            public void onItemClick(final DialogWithIcons.Item item) {
                moveFlashcards((Deck) item.tag);
            }

        }.show(items.toArray(new DialogWithIcons.Item[items.size()]), R.string.moveTo);
    }

    /**
     * A single card moves immediately; two or more need confirmation. A null target is named as
     * the default deck in the message.
     */
    private void moveFlashcards(final Deck toDeck) {
        if (selectedFlashcards.size() < 2) {
            flashcardManager.moveFlashcards(selectedFlashcards, toDeck);
            selectedFlashcards.clear();
            refresh();
            sync();

            return;
        }

        new OkCancelDialog(this) {

            @Override
            public void onOKClick() {
                flashcardManager.moveFlashcards(selectedFlashcards, toDeck);
                selectedFlashcards.clear();
                refresh();
                sync();
            }

        }.show(getString(R.string.moveWarning)
                .replace("{0}", "" + selectedFlashcards.size())
                .replace("{1}", toDeck == null ? getString(R.string.defaultDeck) : toDeck.getName()));
    }

    /**
     * Deck contents are reloaded whatever the result, but a sync runs only when the editor reports
     * SUCCESS.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        deckManager.refresh();

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == EditFlashcardActivity.SUCCESS) {
            sync();
        }
    }

    /**
     * Stores "index,offset", where offset is the first visible row's top relative to the list
     * padding; row 12 scrolled 40 px up gives "12,-40". With no child views the offset is 0.
     */
    private void saveState() {
        int flashcardIndex = flashcardListView.getFirstVisiblePosition();
        View v = flashcardListView.getChildAt(0);
        int flashcardTop = (v == null) ? 0 : (v.getTop() - flashcardListView.getPaddingTop());

        flashcardManager.getSettings().setFlashcardScrollState(flashcardIndex + "," + flashcardTop);
    }

    /**
     * A missing value or one that does not split into exactly two parts is ignored.
     */
    private void restoreState() {
        String flashcardScrollState = flashcardManager.getSettings().getFlashcardScrollState();

        if (flashcardScrollState == null)
            return;

        String[] s = flashcardScrollState.split(",");

        if (s.length != 2)
            return;

        int flashcardIndex = Integer.parseInt(s[0]);
        int flashcardTop = Integer.parseInt(s[1]);

        flashcardListView.setSelectionFromTop(flashcardIndex, flashcardTop);
    }

    /**
     * Used by the Up button and by a row's open-page button; the scroll position is saved before
     * the screen closes.
     */
    private void exit() {
        saveState();
        sync();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A reshuffleDeckId of -1 means no deck is to be reshuffled.
     */
    private void sync() {
        sync(false);
    }

    private void sync(final boolean forceSync) {
        sync(-1, forceSync);
    }

    /**
     * Only a forced sync is dropped while another is running; an unforced one still proceeds and
     * sets the flag again.
     */
    private void sync(final int reshuffleDeckId, final boolean forceSync) {
        if (!flashcardManager.isLoggedIn())
            return;

        if (forceSync && isSyncInProgress)
            return;

        isSyncInProgress = true;
        // Rows in the NEW state start their spinning sync icon on this redraw.
        flashcardAdapter.notifyDataSetChanged(); // To show status
        setProgressBarIndeterminateVisibility(true);

        flashcardManager.sync(new FlashcardSynchronizer.Callback() {

            @Override
            public void run(FlashcardSynchronizer.Result result) {
                setProgressBarIndeterminateVisibility(false);
                isSyncInProgress = false;

                // A sync with nothing to do skips the deck reload and the toast.
                if (result == FlashcardSynchronizer.Result.NO_SYNC_REQUIRED)
                    return;

                deckManager.refresh();
                int toastMessageId = result == FlashcardSynchronizer.Result.SUCCESS ? R.string.done : R.string.ds_status_problem;

                // Background syncs stay silent; a result toast appears only for a user-forced sync
                // or a reshuffle.
                if (forceSync || reshuffleDeckId != -1) {
                    Utils.toast(
                            FlashcardsActivity.this,
                            toastMessageId);
                }
            }
        }, reshuffleDeckId, forceSync);
    }

    /**
     * Offline, the deck is shuffled locally and saved. Online, the deck id is passed to sync for
     * the default deck or any deck with a non-zero id; any other deck gets a plain sync.
     */
    private void reshuffle() {
        if (!flashcardManager.isLoggedIn()) {
            currentDeck.reshuffle();
            flashcardManager.save();
            refreshFlashcards();

            return;
        }

        if (currentDeck.isDefaultDeck() || currentDeck.id != 0) {
            sync(currentDeck.id, false);

            return;
        }

        sync();
    }

    /**
     * Binds each row to one card: two faces that flip on tap, plus controls for learned, select,
     * edit, delete and open page.
     */
    private class FlashcardAdapter extends ArrayAdapter<Flashcard> {

        FlashcardAdapter(Context context, int resourceId, int textViewResourceId,
                         List<Flashcard> objects) {
            super(context, resourceId, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View v;

            // Reuses the recycled row when given one, so every property below is reset explicitly.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.flashcard_item, parent, false);
            } else {
                v = convertView;
            }

            // Fresh animators are loaded on each bind, so the end listener added below attaches
            // once to its own animator.
            AnimatorSet mBackOutAnim, mBackInAnim, mForwardOutAnim, mForwardInAnim;

            mBackOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.flashcard_back_out_animation);
            mBackInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.flashcard_back_in_animation);
            mForwardOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.flashcard_forward_out_animation);
            mForwardInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.flashcard_forward_in_animation);

            // isInverted swaps the sides, putting the card's text on the front and the word on the
            // back.
            final Flashcard fc = getItem(position);

            ((TextView) v.findViewById(R.id.frontText)).setText(fc.isInverted ? fc.text : fc.word);
            ((TextView) v.findViewById(R.id.backText)).setText(fc.isInverted ? fc.word : fc.text);

            final View cardBack = v.findViewById(R.id.cardBack);
            final View cardFront = v.findViewById(R.id.cardFront);

            ImageView frontBackgroundImageView = v.findViewById(R.id.frontBackground);
            ImageView backBackgroundImageView = v.findViewById(R.id.backBackground);

            // Both faces are tinted with the card's colour for the current light or dark mode.
            int backgroundColor = fc.getBackgroundColor(DarkModeManager.isDarkMode(FlashcardsActivity.this));

            frontBackgroundImageView.setColorFilter(backgroundColor);
            backBackgroundImageView.setColorFilter(backgroundColor);

            // A recycled row may have been left flipped, so it is reset to show the front.
            cardFront.setAlpha(1);
            cardBack.setAlpha(0);
            cardFront.setRotationY(0);

            // A large camera distance, scaled by screen density, keeps the Y-axis flip from
            // looking distorted.
            float distance = 10000 * getResources().getDisplayMetrics().density;

            cardBack.setCameraDistance(distance);
            cardFront.setCameraDistance(distance);

            final ImageButton editButton = v.findViewById(R.id.editButton);
            final ImageButton deleteButton = v.findViewById(R.id.deleteButton);
            final ImageButton openPageButton = v.findViewById(R.id.openPageButton);

            final CheckBox learnedCheckBox = v.findViewById(R.id.learnedCheckBox);
            final CheckBox selectCheckbox = v.findViewById(R.id.selectCheckbox);

            final View[] controls = new View[]{editButton, deleteButton, openPageButton, learnedCheckBox, selectCheckbox};

            // Every row shows its controls too, which turning a card to its back hides.
            for (View control : controls) {
                control.setVisibility(View.VISIBLE);
            }

            cardFront.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored while the flip to the back is still running.
                    if (mBackOutAnim.isRunning())
                        return;

                    // A front alpha of 0 means the back is showing: flip forward and show the
                    // controls at once. Otherwise flip to the back; the controls are hidden only
                    // when that flip ends (see the listener below).
                    if (cardFront.getAlpha() == 0) {
                        mForwardOutAnim.setTarget(cardBack);
                        mForwardInAnim.setTarget(cardFront);
                        mForwardOutAnim.start();
                        mForwardInAnim.start();

                        for (View control : controls) {
                            control.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mBackOutAnim.setTarget(cardFront);
                        mBackInAnim.setTarget(cardBack);
                        mBackOutAnim.start();
                        mBackInAnim.start();
                    }
                }
            });

            mBackInAnim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    for (View control : controls) {
                        control.setVisibility(View.GONE);
                    }
                }
            });

            learnedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is set before setChecked, so binding fires it with the card's
                    // own value; this check keeps that from saving or marking the card.
                    if (fc.isLearned == isChecked)
                        return;

                    fc.isLearned = isChecked;
                    // Marked NEW and saved, but not synced here; a later sync will upload the
                    // change.
                    fc.syncState = SyncState.NEW;

                    flashcardManager.save();

                    refreshMenu();
                }
            });

            learnedCheckBox.setChecked(fc.isLearned);

            selectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Adds or removes the card in the static selection, then refreshes the menu so
                    // the selection-dependent items and the counter match.
                    if (isChecked) {
                        if (!selectedFlashcards.contains(fc)) {
                            selectedFlashcards.add(fc);
                        }
                    } else {
                        if (selectedFlashcards.contains(fc)) {
                            selectedFlashcards.remove(fc);
                        }
                    }

                    refreshMenu();
                }
            });

            // Restores this card's selection state on a recycled row after the listener is
            // attached.
            selectCheckbox.setChecked(selectedFlashcards.contains(fc));

            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditFlashcard(fc);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new OkCancelDialog(FlashcardsActivity.this) {

                        @Override
                        public void onOKClick() {
                            // Deleting a single card always asks for confirmation, then saves,
                            // refreshes and syncs like a bulk delete.
                            fc.delete();
                            flashcardManager.save();
                            refresh();
                            sync();
                        }
                    }.show(R.string.deleteFlashcardWarning);
                }
            });

            openPageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the card's page and leaves this screen through exit, which saves the
                    // scroll position and syncs.
                    flashcardManager.openFlashcardPage(fc);
                    exit();
                }
            });

            ImageView syncStatusImageView = v.findViewById(R.id.syncInProgressImage);

            DarkModeManager.adjustDrawable(FlashcardsActivity.this, syncStatusImageView.getDrawable());

            DarkModeManager.adjustDrawable(FlashcardsActivity.this, openPageButton.getDrawable());

            // The icon shows for cards not yet synced when logged in, and spins only while a sync
            // runs; a NEW card with no sync running shows a still icon.
            boolean isActive = flashcardManager.isLoggedIn() && fc.syncState == SyncState.NEW;

            syncStatusImageView.setVisibility(isActive ? View.VISIBLE : View.GONE);

            isActive = isActive && isSyncInProgress;

            if (isActive) {
                // setFillAfter keeps the icon at the animation's final state instead of snapping
                // back.
                syncInProgressAnimation.setFillAfter(true);
                syncStatusImageView.startAnimation(syncInProgressAnimation);
            } else
                syncStatusImageView.clearAnimation();

            return v;
        }
    }
}
