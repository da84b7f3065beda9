/*
 * Holds a WordHub game's language and serialized state, which are saved in settings as the two
 * joined by "///" and parsed back by splitting on that separator.
 */
package com.talrilio.homepage;

/**
 * Game state for WordHub widget
 */
public class WordHubData {
    public String lang;
    String serializedGameState;

    WordHubData(String lang, String words) {
        this.lang = lang;
        serializedGameState = words;
    }

    @Override
    public String toString() {
        return lang + "///" + serializedGameState;
    }

    public static WordHubData fromSettingsString(String widgetData) {
        if (widgetData == null)
            return null;

        String[] fields = widgetData.split("///");
        // A state that itself contains "///" gives extra fields and is rejected with null.
        if (fields.length != 2)
            return null;

        WordHubData result = new WordHubData(fields[0], fields[1]);
        return result;
    }

    public String toSettingsString() {
        return toString();
    }
}
