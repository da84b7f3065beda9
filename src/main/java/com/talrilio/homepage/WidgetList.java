package com.talrilio.homepage;

import android.content.Context;

import com.talrilio.R;
import com.talrilio.Settings;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * WidgetList keeps the selected widgets as a bit mask; bit n is set when the widget
 * with order value n is selected.
 *
 * Widget order value must correspond to WIDGET_NAMES array elements order !
 */
public class WidgetList {
    /**
     * Entry n names the widget with order value n, so 18 entries cover values 0..17.
     */
    private static final int WIDGET_NAMES[] = {
            R.string.word_of_the_day, R.string.article_of_the_day, R.string.quote_of_the_day,
            R.string.day_in_history, R.string.todays_birthday, R.string.in_the_news,
            R.string.weather, R.string.hm_hangman, R.string.spelling_bee, R.string.wm_wordmaker,
            R.string.horoscope, R.string.matchup, R.string.fc_m_user_profile, R.string.todays_holyday,
            R.string.mismatch, R.string.idiom_of_the_day, R.string.wordhub, R.string.whats_new};

    /**
     * Range follows declaration order: WORD_OF_THE_DAY, IDIOM, ARTICLE, QUOTE, HISTORY, BIRTHDAY,
     * HOLIDAY and IN_THE_NEWS.
     */
    public static final EnumSet<Widget> FEED_WIDGETS =
            EnumSet.range(Widget.WORD_OF_THE_DAY, Widget.IN_THE_NEWS);

    /**
     * Same range but stops at TODAYS_HOLIDAY, leaving out IN_THE_NEWS.
     */
    public static final EnumSet<Widget> ARCHIVE_WIDGETS =
            EnumSet.range(Widget.WORD_OF_THE_DAY, Widget.TODAYS_HOLIDAY);

    private Context context;
    private int flg;

    public WidgetList(Context context, int flg) {
        this.flg = flg;
        this.context = context;
    }

    public int getValue() { return flg; }

    /** Is button Widget selected? */
    public boolean isSelected(Widget widget) {
        // Shift binds tighter than &, so this tests (1 << n) & flg. A widget not available in the
        // current language reads as unselected even with its bit set.
        return isAvailable(widget) && ((1 << widget.getOrderValue() & flg) != 0);
    }

    /**
     * add pos (if not already there) to select list and save the list if it changed.
     * @param pos widget to select
     */
    public void select(Widget pos) {  // turn on the bit of the widget order value
        int oldflg = flg;
        flg |= 1 << pos.getOrderValue();
        // Settings are written only when the bit actually changed, so selecting an already
        // selected widget saves nothing.
        if (oldflg != flg) Settings.getInstance(context).saveWidgetList();
    }

    public void unselect(Widget pos) {  // turn off the bit of the widget order value
        int oldflg = flg;
        // For order value 5, ~(1 << 5) clears bit 5 and keeps every other bit.
        flg &= ~(1 << pos.getOrderValue());
        if (oldflg != flg) Settings.getInstance(context).saveWidgetList();
    }

    /** get display name of the widget, or "???" if it has none */
    public String getDisplayName(Widget ord) {
        int id = getDisplayNameId(ord);
        return (id == -1) ? "???" : context.getString(id);
    }

    /** get display name string resource id of the widget, or -1 if it has none */
    public static int getDisplayNameId(Widget ord) {
        // An order value outside the array, or a null widget, throws here and becomes -1.
        try { return WIDGET_NAMES[ord.getOrderValue()]; }
        catch (Exception ignored) { return -1; }
    }

    /**
     Language availability:
     English: all widgets except In the News.
     Other languages: Weather, User profile and Whats New always; Hangman except Arabic and Chinese;
     Word of the Day, Matchup, Mismatch in Spanish; Word Maker and WordHub in a fixed list of languages.
     */
    private boolean isAvailable(Widget ordinal) {
        // Checked before the English shortcut, so this widget is unavailable in every language.
        if (ordinal == Widget.IN_THE_NEWS) return false;
        String lang = Settings.getInstance(context).getLanguage();
        // English returns here, so the "en" entries in the cases below are never reached.
        if (lang.equals("en")) return true; //all available languages
        switch (ordinal){
            case WORD_MAKER:
                return Arrays.asList("en", "es", "fr", "de", "it", "ru", "pt").contains(lang);
            case WEATHER:
            case USER_PROFILE:
            case WHATS_NEW:
                return true;
            case WORDHUB:
                return Arrays.asList("en", "es", "fr", "de", "it", "ru", "pt", "nl", "el", "no", "pl", "tr").contains(lang);
            case WORD_OF_THE_DAY:
            case MATCHUP:
            case MISMATCH:
                return lang.equals("en") || lang.equals("es");
            case HANGMAN:  //Hangman not available in Chinese or Arabic
                return !lang.equals("ar") && !lang.equals("zh");
        }
        // Widgets without a case, such as ARTICLE_OF_THE_DAY or SPELLING_BEE, are unavailable
        // outside English.
        return false;
    }

    /** Returns a collection of all widgets available for the current locale (may be intersection with all) */
    public EnumSet<Widget> getAvailableWidgets() {
        EnumSet<Widget> result = EnumSet.allOf(Widget.class);
        // EnumSet iterators never throw ConcurrentModificationException, so removing from the set
        // being iterated works here.
        for (Widget widget : result) {
            if ( !isAvailable(widget) ) {
                result.remove(widget);
            }
        }
        return result;
    }

    public EnumSet<Widget> getVisibleWidgets() {
        EnumSet<Widget> result = EnumSet.noneOf(Widget.class);
        // Result keeps declaration order, not order-value order.
        for ( Widget widget : getAvailableWidgets() ) {
            if ( isSelected(widget) ) result.add(widget);
        }
        return result;
    }


    /**
     * Returns a comma-separated list of widget codes to be fed to backends. Widget codes are server
     * representations of available widgets, order in the list is consistent with
     * getAvailableWidgets() order.
     * @param widgets collection of widgets
     * @return String contains a comma-separated list of widget codes, e.g.,
     * "article,quote,history,idiom".
     */
    public String getWidgetCodes(EnumSet<Widget> widgets) {
        StringBuilder sb = new StringBuilder();
        // EnumSet iterates in declaration order whatever order the caller added widgets in.
        // Widgets with no code are skipped, so an empty set or a set with no codes gives "".
        for ( Widget widget : widgets ) {
            String code = getCodeForWebRequest(widget);
            if ( code != null ) {
                // Comma goes only before the second and later codes, so no leading or trailing
                // comma.
                if ( sb.length() > 0 ) sb.append(",");
                sb.append(code);
            }
        }
        return sb.toString();
    }


    //for restoring menu state from settings, we convert from ordinal position to Widget
    public static Widget getWidgetByOrderValue(int position) {
        for (Widget widget : EnumSet.allOf(Widget.class)) {
            if (position == widget.getOrderValue()) return widget;
        }
        // No widget has this order value, for example a bit beyond 17.
        return null;
    }

    /**
     * Returns code that would represent this widget in the requests made to backends
     * @param widget
     * @return  null if this widget is native and has no counterparts in the web
     */
    public String getCodeForWebRequest(Widget widget) {
        if ( widget == Widget.IN_THE_NEWS ) return null;
        String lang = Settings.getInstance(context).getLanguage();
        switch (widget) {
            case HANGMAN:
                return null;
            case SPELLING_BEE:
                return null;
            case WEATHER:
                return null;
            case WORD_MAKER:
                return null;
            case USER_PROFILE:
                return null;
            case WORD_OF_THE_DAY:
                // Every language except Spanish gets the English code.
                switch (lang) {
                    case "es": return "esword";
                }
                return "word";
            case MATCHUP:
                switch (lang) {
                    case "es": return "esmatchup";
                    case "en": return "matchup";
                }
                // Languages other than Spanish and English have no web code.
                return null;
            case MISMATCH:
                switch (lang) {
                    case "es": return "esmismatch";
                    case "en": return "mismatch";
                }
                return null;
            case HOROSCOPE:
                return "horoscope";
            case ARTICLE_OF_THE_DAY:
                return "article";
            case QUOTE_OF_THE_DAY:
                return "quote";
            case DAY_IN_HISTORY:
                return "history";
            case TODAYS_BIRTHDAY:
                return "birthday";
            case TODAYS_HOLIDAY:
                return "holiday";
            case IDIOM_OF_THE_DAY:
                return "idiom";
            case WORDHUB:
                return null;
        }

        return null;
    }
}
