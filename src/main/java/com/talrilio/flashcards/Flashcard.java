/*
 * Models one vocabulary card: a word, its page URL, and the definitions, synonyms, antonyms and
 * per-language translations read from a JSON object. A card built from JSON picks its language and
 * type from Settings, falling back to whatever the data supports, then fills text with the first
 * entry for that type. Equality and hashing use only the URL's host and path, so deck lists
 * locate, replace and remove cards by page rather than by instance. Cards moved, deleted or merged
 * after sync keep their back-reference to a Deck and their SyncState in step with
 * FlashcardManager.current, which must exist first.
 */
package com.talrilio.flashcards;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.connect.SyncState;

import java.io.Serializable;
import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flashcard implements Serializable, Cloneable {
    private static final long serialVersionUID = 1;

    /**
     * Static and transient, so it is shared by all cards and never written with a card.
     */
    public static transient Flashcard current;

    public FlashcardType type = FlashcardType.NONE;
    public transient Deck deck;
    public String langTo;
    public String word;
    public URI url;
    public String text;
    public boolean isInverted;
    public boolean isLearned;
    public SyncState syncState = SyncState.NEW;
    /**
     * True only for cards built from JSON or given data by copyDataFrom; the public constructor
     * leaves it false.
     */
    public boolean isDataLoaded = false;

    private String[] definitions;
    private String[] synonyms;
    private String[] antonyms;
    public Translation[] translations;

    public Flashcard(String word, String text, String langTo, URI url, FlashcardType type, boolean isInverted, boolean isLearned) {
        this.word = word;
        this.text = text;
        this.langTo = langTo;
        this.url = url;
        this.type = type;
        this.isInverted = isInverted;
        this.isLearned = isLearned;
        this.isDataLoaded = false;
    }

    // Fields of the old serialization format; their names must match the stored data.
    public FlashcardType a;
    public String b;
    public String c;
    public URI d;
    public String e;
    public boolean f;
    public boolean g;
    public SyncState h;

    /**
     * Fix class fields for old serialisation format
     */
    public void LegacySerializationFix(){
        // Copies the old-format fields into the current ones, then nulls the old string and URI
        // fields so they no longer hold references.
        type = a;
        langTo = b;
        word = c;
        url = d;
        text = e;
        isInverted = f;
        isLearned = g;
        syncState = h;

        b = null;
        c = null;
        d = null;
        e = null;
    }

    /**
     * Matches the language code ignoring case; returns null when there are no translations or none
     * match.
     */
    private Translation GetTranslation(String langCode){
        if(translations == null){
            return null;
        }
        for(Translation tr : translations){
            if(tr.langCode.equalsIgnoreCase(langCode)){
                return tr;
            }
        }
        return null;
    }

    /**
     * Absent or empty JSON arrays become null, and isTypeAvailable relies on that null to decide
     * which types the card offers.
     */
    private Flashcard(Context context, JSONObject json, URI url) throws Exception {
        this.word = json.getString("word");

        this.definitions = getStringArray(json, "def");
        this.synonyms = getStringArray(json, "syn");
        this.antonyms = getStringArray(json, "ant");
        this.translations = getTransArray(json, "trans");

        if(word == null){
            throw new Exception("Flashcard word not defined");
        }

        this.url = url;

        Settings settings = Settings.getInstance(context);

        this.isInverted = settings.getFlashcardDefaultIsInverted();
        // Prefers the default target language if the card has it, otherwise the first listed; e.g.
        // default "de" with translations fr, es gives "fr".
        if(translations != null && translations.length > 0){
            String defTrans = settings.getFlashcardDefaultLangTo();
            if(GetTranslation(defTrans) != null){
                this.langTo = defTrans;
            }else{
                this.langTo = translations[0].langCode;
            }
        }

        FlashcardType defType = settings.getFlashcardDefaultType();
        // If the preferred type has no data, takes the first available type in FlashcardType
        // declaration order; NONE is never available, so staying NONE means nothing matched.
        if(!isTypeAvailable(defType)){
            for(FlashcardType type : FlashcardType.values()){
                if(isTypeAvailable(type)){
                    this.type = type;
                    break;
                }
            }
        }else{
            this.type = defType;
        }

        if(this.type == FlashcardType.NONE){
            throw new Exception("Flashcard type not defined");
        }

        setCurrentText(0);
        isDataLoaded = true;
    }

    /**
     * Shares the other card's arrays rather than copying them; a card without loaded data leaves
     * this one unchanged.
     */
    public void copyDataFrom(Flashcard other){
        if(!other.isDataLoaded)
            return;

        definitions = other.definitions;
        synonyms = other.synonyms;
        antonyms = other.antonyms;
        translations = other.translations;

        isDataLoaded = true;
    }

    @Override
    public int hashCode() {
        // Requires a non-null url. Host and path, ignoring case, as equalsUrl compares them.
        return (url.getHost() + url.getPath()).toLowerCase(Locale.US).hashCode();
    }

    boolean equalsUrl(URI otherUrl) {
        if(otherUrl == null)
            return false;
        return url.getHost().equalsIgnoreCase(otherUrl.getHost())
                && url.getPath().equalsIgnoreCase(otherUrl.getPath());
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof Flashcard))
            return false;
        return equalsUrl(((Flashcard) obj).url);
    }

    /**
     * Shallow copy: the clone shares the arrays, translations and deck with this card.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Because equals compares URLs, this returns the card stored in the deck with the same page,
     * which may be a different instance from this one.
     */
    public Flashcard getOriginal() {
        if(deck == null)
            return null;
        int i = deck.flashcards.indexOf(this);
        if(i != -1){
            return deck.flashcards.get(i);
        }
        return null;
    }


    /**
     * Logged-in users keep the card in the deck marked DELETED; otherwise it is removed from the
     * list, matched by URL.
     */
    public void delete(){
        if(deck == null)
            return;

        if(FlashcardManager.current.isLoggedIn()){
            this.syncState = SyncState.DELETED;
        }else {
            this.deck.flashcards.remove(this);
        }
    }

    /**
     * The target is resolved by name through the manager, so a Deck that is not registered there
     * is ignored. A card already in the target with the same URL is replaced in place, keeping its
     * position; otherwise it is appended. Either way it is marked NEW.
     */
    public void addFlashcardToDeck(Deck other){
        Deck otherDeck = FlashcardManager.current.getDeck(other);
        if(otherDeck == null)
            return;

        // Remove from old deck
        if(deck != null && !deck.equals(otherDeck)){
            deck.flashcards.remove(this);
        }

        // Add to new deck
        this.deck = otherDeck;
        int index = otherDeck.flashcards.indexOf(this);
        if(index != -1){
            otherDeck.flashcards.remove(this);
            otherDeck.flashcards.add(index, this);
        }else{
            otherDeck.flashcards.add(this);
        }
        this.syncState = SyncState.NEW;
    }

    public int getChooseButtonTitle(){
        switch(type){
            case DEFINITION:
                return R.string.chooseDefinition;
            case TRANSLATION:
                return R.string.chooseTranslation;
            case SYNONYM:
                return R.string.chooseSynonym;
            case ANTONYM:
                return R.string.chooseAntonym;
        }
        // NONE yields 0, i.e. no string resource.
        return 0;
    }

    public int getBackgroundColor(boolean isDarkTheme) {
        if(isDarkTheme) {
            switch (type) {
                case DEFINITION:
                    return Color.argb(255, 95, 100, 102);
                case TRANSLATION:
                    return Color.argb(255, 97, 89, 102);
                case SYNONYM:
                    return Color.argb(255, 92, 102, 99);
                case ANTONYM:
                    return Color.argb(255, 102, 88, 88);
            }
        }else {
            switch (type) {
                case DEFINITION:
                    return Color.argb(255, 205, 216, 220);
                case TRANSLATION:
                    return Color.argb(255, 222, 203, 232);
                case SYNONYM:
                    return Color.argb(255, 213, 236, 229);
                case ANTONYM:
                    return Color.argb(255, 253, 218, 218);
            }
        }
        return Color.argb(255, 255, 255, 255);
    }

    public boolean isTypeAvailable(FlashcardType type){
        switch(type){
            case DEFINITION:
                // Definition is offered unless there are no definitions while synonyms or antonyms
                // exist, so a card with no data at all still reports it as available.
                return !(definitions == null && (synonyms != null || antonyms != null));
            case TRANSLATION:
                return translations != null;
            case SYNONYM:
                return synonyms != null;
            case ANTONYM:
                return antonyms != null;
        }
        return false;
    }

    /**
     * Returns the array for the current type; for translations, the entries of the langTo
     * language, or null if that language is absent.
     */
    public String[] getCurrentTexts(){
        switch(type){
            case DEFINITION:
                return definitions;
            case TRANSLATION:
                if(translations == null)
                    return null;
                Translation trans = GetTranslation(langTo);
                if(trans == null)
                    return null;
                return trans.trans;
            case SYNONYM:
                return synonyms;
            case ANTONYM:
                return antonyms;
        }
        return null;
    }

    /**
     * An out-of-range index falls back to 0: with three entries, 5 or -1 both select the first.
     * Null data leaves text unchanged.
     */
    public void setCurrentText(int idx){
        String[] values = getCurrentTexts(); 
        if(values == null)
            return;
        if(idx >= values.length)
            idx = 0;
        if(idx < 0)
            idx = 0;
        this.text = values[idx];
    }

    /**
     * Each element must be a JSON string for the cast to succeed.
     */
    private String[] getStringArray(JSONObject json, String name) throws JSONException {
        if (!json.has(name))
            return null;

        int i = 0;
        JSONArray array = json.getJSONArray(name);
        String[] strArray = new String[array.length()];
        for(i = 0; i < array.length(); i++){
            strArray[i] = (String)array.get(i);
        }

        if(strArray.length == 0)
            return null;
        return strArray;
    }

    private Translation[] getTransArray(JSONObject json, String name) throws JSONException {
        if (!json.has(name))
            return null;
        JSONArray array = json.getJSONArray(name);
        if(array.length() == 0)
            return null;

        int i = 0;
        Translation[] transArray = new Translation[array.length()];
        for(i = 0; i < array.length(); i++){
            JSONObject translation = (JSONObject)array.get(i);
            transArray[i] = new Translation(translation);
        }
        return transArray;
    }

    /**
     * True when either synonyms or antonyms are present.
     */
    public boolean isThesaurusCard(){
        return isTypeAvailable(FlashcardType.SYNONYM) || isTypeAvailable(FlashcardType.ANTONYM);
    }

    @Override
    public String toString() {
        return word;
    }

    Uri getUrl() {
        return Uri.parse(this.url.toString());
    }

    /**
     * An inner class, so each instance is tied to its enclosing Flashcard and uses its
     * getStringArray.
     */
    public class Translation implements Serializable {
        private static final long serialVersionUID = -4499846847120609580L;
        public String langCode;
        public String langName;
        String[] trans;

        Translation(JSONObject json) throws JSONException {
            langCode = json.getString("lang");
            langName = json.getString("name");
            trans = getStringArray(json, "trans");
        }
    }

    /**
     * Converts the Android Uri to a java.net.URI through its string form; a string the URI parser
     * rejects raises URISyntaxException.
     */
    Flashcard(Context context, JSONObject json, Uri flashcardUrl) throws Exception {
        this(context, json, new URI(flashcardUrl.toString()));
    }
}
