/*
 * Holds a named flashcard deck with its sync state and card list. Decks sort with the default deck
 * first and the rest by name. Equality and hashing ignore the case of the name, so "Verbs" and
 * "verbs" count as the same deck. delete flags the deck DELETED when logged in and otherwise
 * removes it from the manager's list. LegacySerializationFix moves data from the old single-letter
 * fields into the current ones.
 */
package com.talrilio.flashcards;

import androidx.annotation.NonNull;

import com.talrilio.connect.SyncState;

import java.io.Serializable;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Pattern;

public class Deck implements Comparable<Deck>, Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public SyncState syncState = SyncState.NEW;
    private String name;
    public LinkedList<Flashcard> flashcards = new LinkedList<>();

    // Legacy serialized field names; Java serialization matches fields by name, so they must stay as is.
    @Deprecated
    public LinkedList<Flashcard> c;
    @Deprecated
    public int a;
    @Deprecated
    public SyncState b;
    @Deprecated
    private String d;

    /**
     * Runs only when deserialization left flashcards null and the legacy list c is set. It copies
     * id, name, state and cards across, then fixes each card the same way. A second call does
     * nothing, because flashcards is no longer null.
     */
    public void LegacySerializationFix() {
        if (flashcards == null) {
            if (c != null) {
                id = a;
                name = d;
                syncState = b;
                flashcards = c;
                d = null;
                c = null;
                for (Flashcard card : flashcards) {
                    card.LegacySerializationFix();
                }
            }
        }
    }

    public Deck(String newName) throws InvalidParameterException {
        setName(newName);
    }

    Flashcard getFlashcard(URI uri) {
        for (Flashcard card : flashcards) {
            if (card.equalsUrl(uri))
                return card;
        }
        return null;
    }

    public int getLearnedCount() {
        int counter = 0;
        for (Flashcard card : flashcards) {
            if (card.isLearned)
                counter++;
        }
        return counter;
    }

    void setNameInternal(String name) {
        this.name = name;
    }

    /**
     * Trims the name, then rejects null, blank input and any name containing &, ', ", < or >. For
     * example, "  Verbs " is stored as "Verbs", while "A&B" throws. Every accepted name resets
     * syncState to NEW.
     */
    public void setName(String newName) throws InvalidParameterException {
        if (newName == null)
            throw new InvalidParameterException();
        newName = newName.trim();
        if (newName.length() == 0)
            throw new InvalidParameterException();
        if (Pattern.compile("[&'\"<>]").matcher(newName).find())
            throw new InvalidParameterException();
        name = newName;
        syncState = SyncState.NEW;
    }

    public String getName() {
        return name;
    }

    void delete() {
        if (FlashcardManager.current.isLoggedIn())
            syncState = SyncState.DELETED;
        else
            FlashcardManager.current.decks.remove(this);
    }

    public void reshuffle() {
        Collections.shuffle(flashcards);
    }

    public boolean isDefaultDeck() {
        return equals(FlashcardManager.current.defaultDeck);
    }

    /**
     * Any deck compared with the default deck sorts after it, so Collections.sort puts the default
     * deck first. Other decks sort by case-sensitive name.
     */
    @Override
    public int compareTo(@NonNull Deck other) {
        if (other.isDefaultDeck())
            return 1;
        else if (isDefaultDeck())
            return -1;
        else
            return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        String cardCount = "";
        if (flashcards.size() != 0)
            cardCount = " (" + flashcards.size() + ")";
        return name + cardCount;
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.US).hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof Deck && name.equalsIgnoreCase(((Deck) other).name);
    }

}
