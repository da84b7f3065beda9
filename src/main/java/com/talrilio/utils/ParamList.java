/*
 * Keeps an ordered list of name/value string pairs, filled through add or the single-item
 * factories, and joins them into a URL-encoded form body with toPostString; int values are stored
 * as their decimal strings.
 */
package com.talrilio.utils;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

// Class to hold request parameters.
public class ParamList {

    /**
     * Insertion order is kept and duplicate names are allowed, so a repeated name appears once per
     * add in the output.
     */
    private ArrayList<Pair<String, String>> data;

    public ParamList() {
        data = new ArrayList<Pair<String, String>>();
    }

    public static ParamList createSingleItem(String key, int value) {
        return createSingleItem(key, String.valueOf(value));
    }

    public static ParamList createSingleItem(String key, String value) {
        ParamList result = new ParamList();
        result.add(key, value);
        return result;
    }

    public void add(String name, String value) {
        data.add(new Pair<String, String>(name, value));
    }

    public void add(String name, int value) {
        add(name, String.valueOf(value));
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Index must be in 0..getCount()-1, otherwise ArrayList throws IndexOutOfBoundsException.
     */
    public String getValue(int index) {
        return data.get(index).second;
    }

    /**
     * Example: pairs ("a b","1") and ("c","x&y") give "a+b=1&c=x%26y"; an empty list gives "".
     */
    public String toPostString() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> pair : data) {
            // The first flag puts "&" only between pairs, so there is no leading or trailing
            // separator.
            if (!first) {
                builder.append("&");
            }
            first = false;

            builder.append(URLEncoder.encode(pair.first, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        return builder.toString();
    }
}
