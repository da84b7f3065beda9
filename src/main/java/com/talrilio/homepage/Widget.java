package com.talrilio.homepage;

/**
 * Home page widgets. The order value of each widget is its bit position in the WidgetList
 * selection flags and its index into the WidgetList WIDGET_NAMES array.
 *
 * Widget order value must correspond to WIDGET_NAMES array elements order !
 */
public enum Widget {
    //home screen first
    USER_PROFILE(12),
    /**
     * Enum declaration order, not order value, sets EnumSet iteration order and the EnumSet.range
     * sets in WidgetList.
     */
    WHATS_NEW(17),

    //Widgets offered in All Archives menu
    WORD_OF_THE_DAY(0),
    /**
     * Moving an entry between WORD_OF_THE_DAY and IN_THE_NEWS changes FEED_WIDGETS and
     * ARCHIVE_WIDGETS.
     */
    IDIOM_OF_THE_DAY(15),
    ARTICLE_OF_THE_DAY(1),
    QUOTE_OF_THE_DAY(2),
    DAY_IN_HISTORY(3),
    TODAYS_BIRTHDAY(4),
    TODAYS_HOLIDAY(13),
    IN_THE_NEWS(5),

    //Not in archives
    WORDHUB(16),
    HANGMAN(7),
    SPELLING_BEE(8),
    WORD_MAKER(9),
    HOROSCOPE(10),
    MATCHUP(11),
    MISMATCH(14),

    WEATHER(6);

    /**
     * Must be unique and 0..31 to fit the int bit mask.
     */
    private int OrderValue;

    /**
     * Set OrderValue constructor
     * @param orderValue bit position and display name index of the widget
     */
    Widget(int orderValue) {
        this.OrderValue = orderValue;
    }
    
    // return 0-based bit position / index into WIDGET_NAMES
    public int getOrderValue() {
        return OrderValue;
    }
}
