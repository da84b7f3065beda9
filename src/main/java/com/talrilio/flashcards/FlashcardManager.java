/*
 * Owns all decks and the cards in them, persisting them to a private file as an int count followed
 * by that many serialized Deck objects. The constructor loads that file, falls back to a single
 * default deck, renames the first deck to the localized default name, and re-links each card to
 * its deck because that link is not serialized. Card data is fetched by running a bundled script
 * inside a WebView and parsing the JSON it returns into a Flashcard for a listener. Syncing is
 * delegated to FlashcardSynchronizer, and the server result replaces the local decks while keeping
 * card data already fetched.
 */
package com.talrilio.flashcards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.connect.FlashcardSynchronizer;
import com.talrilio.connect.SyncState;
import com.talrilio.page.PageInfo;
import com.talrilio.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FlashcardManager {

    private static final String FILENAME = "flashcards.dat";
    static final int DECKS_LIMIT             = 100;
    public static final int FLASHCARDS_PER_DECK_LIMIT  = 100;

    public static FlashcardManager current;
    public ArrayList<Deck> decks = new ArrayList<>();
    public Deck defaultDeck;

    private MainActivityBase base;

    public interface OnFlashcardReceivedListener {
        void onFlashcardReceived(Flashcard flashcard);
        void onFailed();
    }

    public FlashcardManager(MainActivityBase base){
        this.base = base;
        // Set before loading so Flashcard and Deck code can reach the manager through the static
        // field.
        current = this;

        try {
            ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(base.openFileInput(FILENAME)));
            try {
                int decksCount = stream.readInt();
                // Objects that are not Decks are skipped but still counted. If reading fails
                // partway, decks read so far are kept and the failure is only logged.
                for (int i = 0; i < decksCount; i++) {
                    Object obj = stream.readObject();
                    if (obj instanceof Deck) {
                        Deck deck = (Deck) obj;
                        deck.LegacySerializationFix();
                        decks.add(deck);
                    }
                }
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            Utils.logW("No flashcards (or failed to read).");
        }

        if(decks.size() == 0){
            decks.add(createDefaultDeck());
        }

        defaultDeck = decks.get(0);
        // Whatever name the first deck was stored with, it is shown under the current locale's
        // default-deck string.
        defaultDeck.setNameInternal(base.getString(R.string.defaultDeck));

        linkFlashcards();
    }

    Deck getDeck(Deck sample){
        if(sample == null)
            return null;
        return getDeck(sample.getName());
    }

    public Settings getSettings(){
        return base.settings;
    }

    /**
     * Case-insensitive; the first deck with a matching name wins.
     */
    Deck getDeck(String name){
        for(Deck deck : decks){
            if(deck.getName().equalsIgnoreCase(name)){
                return deck;
            }
        }
        return null;
    }

    /**
     * Flashcard.deck is transient, so it is null after deserialization; delete, addFlashcardToDeck
     * and getOriginal need it restored.
     */
    private void linkFlashcards(){
        for(Deck deck : decks){
            for(Flashcard flashcard : deck.flashcards){
                flashcard.deck = deck;
            }
        }
    }

    public Deck createDefaultDeck(){
        Deck deck = new Deck(base.getString(R.string.defaultDeck));
        deck.syncState = SyncState.SYNCED;
        return deck;
    }

    /**
     * Overwrites the whole file in the same count-then-decks layout the constructor reads; errors
     * are only logged.
     */
    public void save(){
        try {
            ObjectOutputStream stream = new ObjectOutputStream(new BufferedOutputStream(
                    base.openFileOutput(FILENAME, Context.MODE_PRIVATE)));
            try {
                stream.writeInt(decks.size());
                for(Deck deck : decks){
                    stream.writeObject(deck);
                }
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            Utils.logE("Unable to save flashcards.");
        }
    }

    /**
     * Searches decks in list order and returns the first card found for the URL.
     */
    private Flashcard getFlashcard(URI url){
        for(Deck deck : decks){
            Flashcard flashcard = deck.getFlashcard(url);
            if(flashcard != null)
                return flashcard;
        }
        return null;
    }

    public Flashcard getCurrentFlashcard(){
        if(!base.isCurrentPageBookmarkable()){
            return null;
        }

        try {
            return getFlashcard(new URI(base.getCurrentPage().getDesktopUrl()));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void requestFlashcardFromWebView(final WebView webView, final boolean destroyWebView, final Uri flashcardUrl, final OnFlashcardReceivedListener listener) {
        StringBuilder sb = Utils.ReadSourceHTML(base.getApplicationContext(), R.raw.flashcard_data);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.evaluateJavascript(sb.toString(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String json) {
                if (listener == null)
                    return;

                try {
                    JSONObject jsonObj = new JSONObject(json);
                    Flashcard flashcard = new Flashcard(base, jsonObj, flashcardUrl);
                    listener.onFlashcardReceived(flashcard);
                } catch (Exception e) {
                    Utils.logE("Failed to process flashcard data");
                    listener.onFailed();
                    e.printStackTrace();
                }

                if (destroyWebView) {
                    webView.destroy();
                }
            }
        });
    }

    public void requestFlashcardFromCurrentPage(OnFlashcardReceivedListener listener) {
        if (!base.isCurrentPageBookmarkable()){
            return;
        }

        // Uses the visible WebView, so it is not destroyed afterwards.
        requestFlashcardFromWebView(base.webView, false, Uri.parse(base.getCurrentPage().getDesktopUrl()), listener);
    }

    /**
     * Waits 500 ms after the page finishes, then goes back to the UI thread. The Timer runs its
     * one task on its own thread, which the task ends, and WebView calls must run on the UI thread.
     */
    private void requestFlashcardWithDelay(final WebView webView, final boolean destroyWebView, final Uri flashcardUrl, final OnFlashcardReceivedListener listener) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                base.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestFlashcardFromWebView(webView, destroyWebView, flashcardUrl, listener);
                    }
                });
            }
        }, 500);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void requestFlashcardData(final Flashcard flashcard, final OnFlashcardReceivedListener listener) {
        PageInfo info = PageInfo.create(flashcard.getUrl());
        if(info == null){
            listener.onFailed();
            return;
        }
        final WebView webView = new WebView(base);
        webView.setWebViewClient(new WebViewClient() {
            private boolean failed;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (failed)
                    return;
                requestFlashcardWithDelay(webView, true, flashcard.getUrl(), listener);
            }

            /** Only the page itself failing fails the card; an image or other part may fail. */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame())
                    return;
                failed = true;
                listener.onFailed();
                webView.destroy();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(info.getDirectLink());
    }

    /**
     * Saves once after every card has been moved rather than after each.
     */
    public void moveFlashcards(HashSet<Flashcard> flashcards, Deck newDeck) {
        for(Flashcard flashcard : flashcards){
            flashcard.addFlashcardToDeck(newDeck);
        }
        this.save();
    }

    public void openFlashcardPage(Flashcard flashcard) {
        PageInfo info = PageInfo.create(flashcard.getUrl());
        if(info == null)
            return;
        base.doSearch(info);
    }

    public boolean isLoggedIn(){
        return base.settings.isUserLoggedIn();
    }

    /**
     * When logged out the callback runs at once with NO_SYNC_REQUIRED and nothing is contacted.
     */
    public void sync(FlashcardSynchronizer.Callback callback, final int reshuffleDeckId, final boolean forceSync) {
        if (!isLoggedIn()) {
            callback.run(FlashcardSynchronizer.Result.NO_SYNC_REQUIRED);
            return;
        }

        FlashcardSynchronizer synchronizer = new FlashcardSynchronizer(base);
        synchronizer.sync(callback, reshuffleDeckId, forceSync);
    }

    /**
     * The parameter shadows the field: decks is the server result and this.decks the local one.
     * Fetched data must be copied before this.decks is cleared, since getFlashcard searches the
     * local decks. SparseArray keeps keys sorted, so valueAt order follows ascending deck ids.
     */
    public void applySyncedDataFromServer(SparseArray<Deck> decks){
        // Extract all synced flashcards
        ArrayList<Flashcard> syncedFlashcards = new ArrayList<>();
        for(int i = 0; i < decks.size(); i++){
            Deck deck = decks.valueAt(i);
            for(Flashcard flashcard : deck.flashcards){
                syncedFlashcards.add(flashcard);
            }
        }

        // Copy loaded data from existing flashcards to the synced ones
        for(Flashcard flashcard : syncedFlashcards){
            Flashcard oldFlashcard = getFlashcard(flashcard.url);
            if(oldFlashcard != null){
                flashcard.copyDataFrom(oldFlashcard);
            }
        }

        // Now clear old data and apply new data
        this.decks.clear();
        for(int i = 0; i < decks.size(); i++){
            this.decks.add(decks.valueAt(i));
        }

        // SparseArray.get takes a key, so this is the server deck whose id is 0, not the first by
        // position.
        this.defaultDeck = decks.get(0);

        FlashcardManager.current.save();
    }

    /**
     * Leaves one fresh default deck; nothing is written to the file until save is called.
     */
    public void clear() {
        decks.clear();
        decks.add(createDefaultDeck());
        defaultDeck = decks.get(0);
    }
}
