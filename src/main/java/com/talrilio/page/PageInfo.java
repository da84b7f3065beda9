/*
 * Describes one page the app can show and converts it between its forms: the URL to load, the site
 * address, the stored string form, the bookmark tab and the icon. Word pages build their host from
 * the language and the type's subdomain. Custom pages give their own url, and the homepage and
 * daily archive give local asset addresses. create(Uri) and PageInfo(String) parse the forms back.
 * equals and hashCode decide which pages count as the same in the page lists.
 */
package com.talrilio.page;

import android.net.Uri;

import com.talrilio.Language;
import com.talrilio.R;
import com.talrilio.connect.SyncState;
import com.talrilio.homepage.Widget;
import com.talrilio.utils.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * A page the app shows: a word in a dictionary (word, lang, type, searchMode, isDictionary), a
 * custom page known by its URL (url, type), the homepage (no word, no URL, type 0, optionally
 * one widget) or the daily archive (type 14). Bookmarks are PageInfos too, with their folder and
 * sync data.
 * <p>
 * Types, as the modes set them: 0 dictionary, 1 acronyms, 2 encyclopedia2, 3 financial,
 * 5 idioms, 6 legal, 7 medical, 8 encyclopedia, 9 secure page, 10 pronunciation key,
 * 11 IPA pronunciation key, 12 thesaurus, 13 offline download manager, 14 daily archive.
 * Search modes: 0 the word, 1 starts with, 2 ends with, 3 in the definitions.
 */
public class PageInfo implements IBookmarkListItem, Serializable {
    /**
     * PageManager stores pages by Java serialization. Changing this makes older files fail to
     * load, and they are then read as empty.
     */
    private static final long serialVersionUID = 1L;

    private static final String LOCAL_URL = "file:///android_asset/";
    private static final String DICTIONARY_DOMAIN = "thefreedictionary.com";
    private static final String THESAURUS_DOMAIN = "freethesaurus.com";
    private static final int TYPE_THESAURUS = 12;
    public static final int TYPE_DAILY_ARCHIVE = 14;

    /**
     * Subdomain of each type's site; null where the subdomain is the language.
     */
    private static final String[] TYPE_PREFIXES = {
            null, "acronyms", "encyclopedia2", "financial-dictionary", null, "idioms",
            "legal-dictionary", "medical-dictionary", "encyclopedia"
    };

    /**
     * The bookmark "Tab" of each type up to 12; the other types are kept as "dictionary".
     */
    private static final String[] BOOKMARK_TABS = {
            "dictionary", "acronyms", "encyclopedia2", "financial", "dictionary", "idioms",
            "legal", "medical", "encyclopedia", "dictionary", "dictionary", "dictionary", "thesaurus"
    };

    /**
     * Letters of search modes 1 to 3 in a page URL's word parameter ("word=s%2Fcat").
     */
    private static final String SEARCH_MODE_LETTERS = "sed";

    /**
     * Equal to any new PageInfo() left at its defaults, since equals compares content.
     */
    public static final PageInfo HOMEPAGE = new PageInfo();

    public String word;
    public int type;
    /**
     * The default applies to the homepage, custom pages and strings without "lang/".
     */
    public String lang = Language.LANG_ENGLISH;
    public int searchMode;
    public boolean isDictionary = true;
    public String url;
    public Widget widgetToShow;

    // bookmark data
    public String folder;
    public int serverFolderId;
    /**
     * Bookmark defaults. created is the construction time and is carried through serialization.
     */
    public SyncState state = SyncState.NEW;
    public Date created = new Date();

    /**
     * The homepage; with widgetToShow or type set, one of its variants.
     */
    public PageInfo() {
    }

    public PageInfo(String word, int type, String lang, int searchMode, boolean isDictionary) {
        this.word = word;
        this.type = type;
        this.lang = lang;
        this.searchMode = searchMode;
        this.isDictionary = isDictionary;
    }

    /**
     * Reads a word page back from its toString() form, "lang/word" with optional "&m=searchMode",
     * "&t=type" and "&s" (a search page). Without "lang/" the language is English.
     */
    public PageInfo(String str) {
        // The word was Uri-encoded by toString, so an "&" in it is "%26" and can't split. Example:
        // "de/Katze&t=12" gives lang de, word Katze, type 12.
        String[] parts = str.split("&");
        int slash = parts[0].indexOf('/');
        // With no slash, the whole first part is the word and lang keeps its default.
        if (slash == -1) {
            word = Uri.decode(parts[0]);
        } else {
            lang = parts[0].substring(0, slash);
            word = Uri.decode(parts[0].substring(slash + 1));
        }
        for (int i = 1; i < parts.length; i++) {
            try {
                if (parts[i].startsWith("m=")) {
                    searchMode = Integer.parseInt(parts[i].substring(2));
                } else if (parts[i].startsWith("t=")) {
                    type = Integer.parseInt(parts[i].substring(2));
                } else if (parts[i].equals("s")) {
                    isDictionary = false;
                }
            } catch (NumberFormatException e) {
                // A bad number leaves that field at its default and the remaining options are
                // still read. Unknown options are ignored.
                Utils.logE("Wrong page option '" + parts[i] + "' in " + str);
            }
        }
    }

    public static PageInfo createCustomPage(String url, int type) {
        PageInfo page = new PageInfo();
        page.url = url;
        page.type = type;
        return page;
    }

    /**
     * The word page of a desktop URL (as getDesktopUrl makes it), e.g.
     * "https://de.thefreedictionary.com/Katze"; null for any other URL.
     */
    public static PageInfo create(Uri uri) {
        String host = uri.getHost();
        // Only single-segment paths such as "/Katze" qualify; "/_/dict.aspx" has two segments and
        // gives null.
        if (host == null || uri.getPathSegments().size() != 1) {
            return null;
        }
        host = host.toLowerCase(Locale.US);
        int dot = host.indexOf('.');
        String prefix = dot == -1 ? "" : host.substring(0, dot);
        // Any prefix Language.IsLanguage rejects leaves the language English.
        String lang = Language.IsLanguage(prefix) ? prefix.toLowerCase(Locale.US) : Language.LANG_ENGLISH;

        int type = 0;
        // The leading dot in the suffix check keeps hosts such as "xfreethesaurus.com" from
        // matching.
        if (host.equals(THESAURUS_DOMAIN) || host.endsWith("." + THESAURUS_DOMAIN)) {
            type = TYPE_THESAURUS;
        } else if (host.equals(DICTIONARY_DOMAIN) || host.endsWith("." + DICTIONARY_DOMAIN)) {
            // Starts at 1 because index 0 is the plain dictionary; null entries never equal a
            // prefix. Example: "medical-dictionary.thefreedictionary.com" gives type 7.
            for (int i = 1; i < TYPE_PREFIXES.length; i++) {
                if (prefix.equals(TYPE_PREFIXES[i])) type = i;
            }
        } else {
            return null;
        }
        // Pages read from a site address are always the plain dictionary article, search mode 0.
        return new PageInfo(uri.getPathSegments().get(0), type, lang, 0, true);
    }

    public boolean isHomepage() {
        // Type 14 keeps the daily archive out, while a page with only widgetToShow set still
        // counts as the homepage.
        return word == null && url == null && type == 0;
    }

    /**
     * Only dictionary articles of a word can be bookmarked (or made into flashcards).
     */
    public boolean isBookmarkable() {
        return word != null && word.length() > 0 && url == null && type != TYPE_DAILY_ARCHIVE
                && searchMode == 0 && isDictionary;
    }

    private String getHost() {
        // English and a null language both use "www".
        String langPrefix = lang == null || lang.equalsIgnoreCase(Language.LANG_ENGLISH) ? "www" : lang.toLowerCase(Locale.US);
        if (type == TYPE_THESAURUS) {
            return langPrefix + "." + THESAURUS_DOMAIN;
        }
        // Type subdomains carry no language: type 7 in German still gives
        // medical-dictionary.thefreedictionary.com. Types past the table or with a null entry fall
        // back to the language host.
        if (type < TYPE_PREFIXES.length && TYPE_PREFIXES[type] != null) {
            return TYPE_PREFIXES[type] + "." + DICTIONARY_DOMAIN;
        }
        return langPrefix + "." + DICTIONARY_DOMAIN;
    }

    /**
     * The URL the app loads: a word's page on the site (what TfdModeOnline.pageInfoFromUrl reads
     * back), a custom page's own URL, or the local homepage and daily archive addresses.
     */
    public String getUrl() {
        if (url != null) {
            return url;
        }
        if (word == null) {
            if (type == TYPE_DAILY_ARCHIVE) {
                return LOCAL_URL + "?dailyArchive";
            }
            return LOCAL_URL + "?homepage" + (widgetToShow != null ? "&widget=" + widgetToShow.toString() : "");
        }
        String modePrefix = searchMode > 0 && searchMode <= SEARCH_MODE_LETTERS.length()
                ? SEARCH_MODE_LETTERS.charAt(searchMode - 1) + "/" : "";
        return "https://" + getHost() + "/_/" + (isDictionary ? "dict.aspx" : "search.aspx")
                + "?word=" + Utils.urlEncode(modePrefix + word);
    }

    /**
     * The word's dictionary article itself, whatever search mode this page has.
     */
    public String getDirectLink() {
        if (word == null) {
            return getUrl();
        }
        // Drops the mode prefix and always uses dict.aspx.
        return "https://" + getHost() + "/_/dict.aspx?word=" + Utils.urlEncode(word);
    }

    /**
     * The page's address on the web site, as shared and as flashcards are known by.
     */
    public String getDesktopUrl() {
        if (url != null) {
            return url;
        }
        if (word == null) {
            // The homepage and the daily archive both share as the site root.
            return "https://www." + DICTIONARY_DOMAIN + "/";
        }
        // Uri.encode puts the word in the path ("ice cream" becomes "ice%20cream"). create decodes
        // it through getPathSegments.
        return "https://" + getHost() + "/" + Uri.encode(word);
    }

    public String getBookmarkTab() {
        // Types past the table, such as 13 and 14, are saved as "dictionary", which reads back as
        // type 0.
        return type >= 0 && type < BOOKMARK_TABS.length ? BOOKMARK_TABS[type] : BOOKMARK_TABS[0];
    }

    /**
     * An unknown tab gives 0, the dictionary.
     */
    public static int getTypeByBookmarkTab(String tab) {
        for (int i = 0; i < BOOKMARK_TABS.length; i++) {
            // Matching ignores case and the first match wins, so "dictionary" always gives 0,
            // never 4 or 9 to 11. A null tab matches nothing and also gives 0.
            if (BOOKMARK_TABS[i].equalsIgnoreCase(tab)) return i;
        }
        return 0;
    }

    public int getIconResId() {
        // Types 2 and 8 share the encyclopedia icon; unlisted types get the dictionary icon.
        switch (type) {
            case 1: return R.drawable.page_icon_acronyms;
            case 2:
            case 8: return R.drawable.page_icon_encyclopedia;
            case 3: return R.drawable.page_icon_financial;
            case 5: return R.drawable.page_icon_idioms;
            case 6: return R.drawable.page_icon_legal;
            case 7: return R.drawable.page_icon_medical;
            case TYPE_THESAURUS: return R.drawable.page_icon_thesaurus;
            default: return R.drawable.page_icon_dictionary;
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Pages are equal when they show the same thing; folder, sync state and dates don't count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageInfo)) {
            return false;
        }
        PageInfo p = (PageInfo) o;
        // widgetToShow is compared by reference. The language ignores case, so "DE" equals "de".
        return type == p.type && searchMode == p.searchMode && isDictionary == p.isDictionary
                && same(word, p.word) && same(url, p.url) && widgetToShow == p.widgetToShow
                && (lang == null ? p.lang == null : lang.equalsIgnoreCase(p.lang));
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, and lowercases lang to follow its
        // case-insensitive comparison.
        int h = type * 31 + searchMode;
        h = h * 31 + (word == null ? 0 : word.hashCode());
        h = h * 31 + (url == null ? 0 : url.hashCode());
        h = h * 31 + (lang == null ? 0 : lang.toLowerCase(Locale.US).hashCode());
        return h;
    }

    /**
     * A word page as "lang/word" (the word URI-encoded) plus "&m=searchMode", "&t=type" and "&s"
     * where they differ from the plain dictionary article; PageInfo(String) reads it back. Other
     * pages give their URL, "homepage" (with "&widget=...") or "dailyArchive".
     */
    @Override
    public String toString() {
        if (url != null) {
            return url;
        }
        if (word == null) {
            if (type == TYPE_DAILY_ARCHIVE) {
                return "dailyArchive";
            }
            return "homepage" + (widgetToShow != null ? "&widget=" + widgetToShow.toString() : "");
        }
        StringBuilder sb = new StringBuilder();
        // The word is encoded so that "&" and "/" inside it can't be read as separators; the
        // language is not encoded. Example: word "R&D", lang de, type 1 gives "de/R%26D&t=1".
        sb.append(lang).append('/').append(Uri.encode(word));
        if (searchMode != 0) sb.append("&m=").append(searchMode);
        if (type != 0) sb.append("&t=").append(type);
        if (!isDictionary) sb.append("&s");
        return sb.toString();
    }
}
