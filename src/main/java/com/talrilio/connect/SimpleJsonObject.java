/*
 * Builds a flat JSON object as text by appending name/value pairs, each followed by a comma that
 * getJson trims. Only backslashes and double quotes in string values are escaped; names are
 * written as given.
 */
package com.talrilio.connect;

public class SimpleJsonObject {
    private final StringBuilder sb = new StringBuilder();

    private void addName(String name) {
        sb.append("\"").append(name).append("\":");
    }

    public void add(String name, String value) {
        addName(name);
        value = value.replace("\\", "\\\\");
        value = value.replace("\"", "\\\"");
        sb.append("\"").append(value).append("\",");
    }

    public void add(String name, Integer value) {
        addName(name);
        sb.append(value).append(",");
    }

    public void add(String name, boolean value) {
        add(name, value, true);
    }

    /**
     * With sendFalse false, a false value writes nothing; the two-argument overload writes both
     * values.
     */
    public void add(String name, boolean value, boolean sendFalse) {
        if (!value && !sendFalse)
            return;
        addName(name);
        sb.append(value ? "true" : "false").append(",");
    }

    /**
     * Returns null when nothing was added. Otherwise it drops the last comma, so "A":1, followed
     * by "B":true, becomes {"A":1,"B":true}.
     */
    public String getJson() {
        if (sb.length() == 0)
            return null;
        return "{" + sb.toString().substring(0, sb.length() - 1) + "}";
    }
}
