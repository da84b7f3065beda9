/*
 * Pushes locally changed flashcards and decks to the server on an AsyncTask, then rebuilds local
 * flashcard data from the server's reply. sync builds form parameters from each card not in the
 * SYNCED state and each such non-default deck, or only a deck id in reshuffle mode. It sends them
 * through the connection object held by base and parses the returned decks and cards into a
 * SparseArray keyed by deck id, which it hands to FlashcardManager.current. It then sets the
 * stored synced version and the profile's flashcard version from the reply and posts a Result to
 * the UI thread. Cards and decks are written as JSON by hand with SimpleJsonObject.
 */
package com.talrilio.connect;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;

import com.talrilio.activity.MainActivityBase;
import com.talrilio.flashcards.Deck;
import com.talrilio.flashcards.Flashcard;
import com.talrilio.flashcards.FlashcardManager;
import com.talrilio.flashcards.FlashcardType;
import com.talrilio.utils.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashcardSynchronizer {
    /**
     * Supplies the flashcard manager, the settings with the user profile, the server connection
     * and the UI thread used during a sync.
     */
    private final MainActivityBase base;

    public FlashcardSynchronizer(MainActivityBase base) {
        this.base = base;
    }

    /**
     * NO_SYNC_REQUIRED is reported when nothing local changed and the stored synced version equals
     * the profile's, so no request is sent.
     */
    public enum Result {SUCCESS, FAILED, NO_SYNC_REQUIRED}

    public interface Callback {
        void run(Result result);
    }

    /**
     * DeckName is left out for the default deck and LangTo when null. The three flags are written
     * only when true because sendFalse is false, so a card that is not learned has no IsLearned
     * key. Text is HTML-escaped here and unescaped again in getFlashcardFromJson.
     */
    private String flashcardToJson(Flashcard flashcard) {
        SimpleJsonObject json = new SimpleJsonObject();
        if (!flashcard.deck.isDefaultDeck())
            json.add("DeckName", flashcard.deck.getName());
        if (flashcard.langTo != null)
            json.add("LangTo", flashcard.langTo);
        json.add("Word", flashcard.word);
        json.add("Text", Html.escapeHtml(flashcard.text));
        json.add("Url", flashcard.url.toString());
        json.add("CardType", flashcard.type.getValue());
        json.add("IsReversed", flashcard.isInverted, false);
        json.add("IsLearned", flashcard.isLearned, false);
        // DELETED cards are still sent; their deletion travels only as this flag.
        json.add("IsDeleted", flashcard.syncState == SyncState.DELETED, false);
        return json.getJson();
    }

    private String deckToJson(Deck deck) {
        SimpleJsonObject json = new SimpleJsonObject();
        // Id 0 is treated as no server id, so the key is left out; IsDeleted is written only when
        // true.
        if (deck.id != 0)
            json.add("Id", deck.id);
        json.add("Name", deck.getName());
        if (deck.syncState == SyncState.DELETED)
            json.add("IsDeleted", true);
        return json.getJson();
    }

    /**
     * Walks every deck, the default deck included, and returns null rather than "[]" when no card
     * is pending, so prepareRequest can leave the parameter out.
     */
    private String getFlashcardsJson() {
        ArrayList<String> jsonFlashcards = new ArrayList<String>();
        for (Deck deck : base.flashcardManager.decks) {
            for (Flashcard c : deck.flashcards) {
                if (c.syncState != SyncState.SYNCED)
                    jsonFlashcards.add(flashcardToJson(c));
            }
        }
        if (jsonFlashcards.size() == 0)
            return null;

        return "[" + TextUtils.join(",", jsonFlashcards) + "]";
    }

    private String getDecksJson() {
        ArrayList<String> jsonDecks = new ArrayList<String>();
        for (Deck deck : base.flashcardManager.decks) {
            // The default deck is never sent as a deck entry, though getFlashcardsJson still sends
            // its cards, without DeckName.
            if (deck.isDefaultDeck()) continue;
            if (deck.syncState != SyncState.SYNCED)
                jsonDecks.add(deckToJson(deck));
        }
        if (jsonDecks.size() == 0)
            return null;

        return "[" + TextUtils.join(",", jsonDecks) + "]";
    }

    /**
     * Decks from the server are marked SYNCED; a missing Name or Id throws and fails the whole
     * sync.
     */
    private Deck getDeckFromJson(JSONObject jsonDeck) throws JSONException {
        Deck deck = new Deck(jsonDeck.getString("Name"));
        deck.syncState = SyncState.SYNCED;
        deck.id = jsonDeck.getInt("Id");
        return deck;
    }

    /**
     * Maps a missing or JSON-null field to a Java null instead of calling getString on it.
     */
    private String getString(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    private Flashcard getFlashcardFromJson(JSONObject jsonFlashcard) throws JSONException, URISyntaxException {
        // Word, Text and LangTo may come back null through getString, but Url, CardType,
        // IsReversed and IsLearned are required and throw if absent. A malformed Url throws
        // URISyntaxException, and doInBackground reports either error as FAILED.
        Flashcard flashcard = new Flashcard(
                getString(jsonFlashcard, "Word"),
                Html.fromHtml(getString(jsonFlashcard, "Text")).toString(),
                getString(jsonFlashcard, "LangTo"),
                new URI(jsonFlashcard.getString("Url")),
                FlashcardType.fromValue(jsonFlashcard.getInt("CardType")),
                jsonFlashcard.getBoolean("IsReversed"),
                jsonFlashcard.getBoolean("IsLearned"));
        flashcard.syncState = SyncState.SYNCED;
        return flashcard;
    }

    /**
     * A reshuffleDeckId of -1 means a normal sync; any other value sends only that deck id to the
     * reshuffle call and skips the change check. forceSync sends a normal request even when
     * nothing changed. When callback is not null, it receives the Result on the UI thread.
     */
    public void sync(final Callback callback, final int reshuffleDeckId, final boolean forceSync) {
        final boolean isReshuffleMode = reshuffleDeckId != -1;
        // Request building, the network call, parsing and applying all run in doInBackground; only
        // the callback moves to the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            private ArrayList<NameValuePair> prepareRequest() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                if (isReshuffleMode) {
                    params.add(new BasicNameValuePair("FCDeckId", Integer.toString(reshuffleDeckId)));
                } else {
                    String jsonFlashcards = getFlashcardsJson();
                    if (jsonFlashcards != null)
                        params.add(new BasicNameValuePair("FCFlashcards", jsonFlashcards));
                    String jsonDecks = getDecksJson();
                    if (jsonDecks != null)
                        params.add(new BasicNameValuePair("FCFlashcardDecks", jsonDecks));

                    // Skipping needs all three conditions: no forced sync, no pending cards or
                    // decks, and equal versions. For example, a stored version of 7 and a profile
                    // version of 8 still send an empty request, so the reply can be applied.
                    if (!forceSync && jsonDecks == null && jsonFlashcards == null &&
                            base.settings.getSyncedFlashcardVersion() == base.settings.userProfile.flashcardVersion) {
                        Utils.logD("Flashcards sync: nothing changed.");
                        // Returning null rather than an empty list tells doInBackground to report
                        // NO_SYNC_REQUIRED.
                        return null;
                    }
                }
                return params;
            }

            private RequestResult sendRequest(ArrayList<NameValuePair> params) {
                Utils.logD("There are Flashcard changes. Sync with server in progress...");
                RequestResult result;
                if (isReshuffleMode)
                    result = base.farlexConnect.reshuffleFlashcardsDeck(params);
                else
                    result = base.farlexConnect.updateFlashcards(params);
                // A result flagged as an error with a non-empty message is logged and turned into
                // null, which doInBackground reports as FAILED.
                if (result.isError && !result.errorMessage.isEmpty()) {
                    Utils.logE("Error sync flashcards: " + result.errorMessage);
                    return null;
                }
                return result;
            }

            // Rebuilds the whole deck set from the reply. A fresh default deck goes under key 0,
            // then each FCDecks entry under its Id, then each FCFlashcards entry is attached to
            // the deck its DeckId names. A DeckId of 0 lands in the default deck. A DeckId not in
            // the map gives a null deck, so the add throws and the sync fails.
            private SparseArray<Deck> processResponse(JSONObject json) throws Exception {
                SparseArray<Deck> mapDecks = new SparseArray<>();
                mapDecks.append(0, FlashcardManager.current.createDefaultDeck());
                JSONArray jsonDecks = json.getJSONArray("FCDecks");
                for (int i = 0; i < jsonDecks.length(); i++) {
                    JSONObject jsonDeck = jsonDecks.getJSONObject(i);
                    Deck deck = getDeckFromJson(jsonDeck);
                    // append is tuned for rising keys but still places out-of-order ids correctly;
                    // a duplicate id replaces the earlier deck.
                    mapDecks.append(deck.id, deck);
                }
                JSONArray jsonFlashcards = json.getJSONArray("FCFlashcards");
                for (int i = 0; i < jsonFlashcards.length(); i++) {
                    JSONObject jsonFlashcard = jsonFlashcards.getJSONObject(i);
                    Flashcard flashcard = getFlashcardFromJson(jsonFlashcard);
                    flashcard.deck = mapDecks.get(jsonFlashcard.getInt("DeckId"));
                    flashcard.deck.flashcards.add(flashcard);
                }
                return mapDecks;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The Boolean returned is not read, as no onPostExecute is overridden; outcomes
                // travel only through callBack.
                ArrayList<NameValuePair> request = prepareRequest();
                if (request == null) {
                    callBack(Result.NO_SYNC_REQUIRED);
                    return true;
                }
                RequestResult result = sendRequest(request);
                if (result == null) {
                    callBack(Result.FAILED);
                    return false;
                }
                try {
                    // The version is read before anything is applied, so a reply without
                    // FCFlashcardVersion fails with local data untouched.
                    int newFlashCardVersion = result.responseJson.getInt("FCFlashcardVersion");
                    SparseArray<Deck> mapDecks = processResponse(result.responseJson);
                    FlashcardManager.current.applySyncedDataFromServer(mapDecks);
                    // Settings and the in-memory profile are updated only after
                    // applySyncedDataFromServer returns, so both hold the version that the next
                    // prepareRequest compares.
                    base.settings.setSyncedFlashcardVersion(newFlashCardVersion);
                    if (base.settings.userProfile != null)
                        base.settings.userProfile.flashcardVersion = newFlashCardVersion;
                } catch (Exception ex) {
                    // Any parse or apply error, including a card naming an unknown deck, ends as
                    // FAILED.
                    Utils.logE("Error parse response on sync flashcards: " + ex.getMessage());
                    ex.printStackTrace();
                    callBack(Result.FAILED);
                    return false;
                }
                callBack(Result.SUCCESS);
                return true;
            }

            // The Result is posted to base's UI thread because doInBackground runs off it; the
            // null check lets callers pass no callback.
            private void callBack(final Result result) {
                base.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.run(result);
                    }
                });
            }
        }.execute();
    }
}
