/*
 * Holds a Word Maker game's language, words, answers and finished and chronological flags, saved
 * in settings as five semicolon-separated fields and read back by position.
 */
package com.talrilio.homepage;

/**
 * Game state for word maker.
 */
public class WordMakerData {
    public String lang, words;
    String answers="";
    public boolean finished=false;
    boolean isChronological=true;

    WordMakerData(String lang, String words) {
        this.lang = lang;
        this.words = words;
    }

    @Override
    public String toString() {
        return words + ";" + answers + ";" + (finished ? "1" : "0") + ";" +
                (isChronological ? "1" : "0");
    }



    public static WordMakerData fromSettingsString(String widgetData) {
        if (widgetData == null)
            return null;

        String[] fields = widgetData.split(";");
        // Only the five-field form from toSettingsString parses; "en;abc;;0;1" keeps its empty
        // answers field because split drops only trailing empty strings.
        if (fields.length != 5) {
            return null;
        }

        WordMakerData result = new WordMakerData(fields[0], fields[1]);
        result.answers = fields[2];
        // Any flag text other than "1" reads as false.
        result.finished = fields[3].equals("1");
        result.isChronological = fields[4].equals("1");
        return result;
    }

    public String toSettingsString() {
        return lang + ";" + words + ";" + answers + ";" + (finished ? "1" : "0") + ";" +
                (isChronological ? "1" : "0");
    }
}
