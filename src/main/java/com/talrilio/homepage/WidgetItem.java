package com.talrilio.homepage;

import java.io.Serializable;

/**
 * Data element of a home page widget.
 */
public class WidgetItem implements Serializable {

    public Widget position;
    public String data;

    //if present, set the version limit for server widgets.
    String minVersion = "0.0.0.0", maxVersion = "99999.99999.99999.99999";
    boolean isCustom, isAd;

    /**
     * Version limits and flags keep their defaults until set after construction.
     */
    WidgetItem(Widget position, String data) {
        this.position = position;
        this.data = data;
    }
}
