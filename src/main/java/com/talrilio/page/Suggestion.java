/*
 * A suggested word with the language codes it appears in. toString gives the bare word, so a list
 * adapter shows only the word.
 */
package com.talrilio.page;

import java.util.ArrayList;

/**
 * A word offered while typing, with the languages it exists in.
 */
public class Suggestion {
    public String word;
    public ArrayList<String> lang;

    public Suggestion(String word, ArrayList<String> lang) {
        this.word = word;
        this.lang = lang;
    }

    /**
     * Wraps a single language in a new one-item list.
     */
    public Suggestion(String word, String lang) {
        this.word = word;
        this.lang = new ArrayList<>();
        this.lang.add(lang);
    }

    @Override
    public String toString() {
        return word;
    }
}
