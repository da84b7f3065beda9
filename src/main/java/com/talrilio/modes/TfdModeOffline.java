package com.talrilio.modes;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.WebView;

import com.talrilio.Language;
import com.talrilio.R;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.connect.EventType;
import com.talrilio.offlineDictionary.DictionaryFactory;
import com.talrilio.offlineDictionary.DictionaryInfo;
import com.talrilio.offlineDictionary.OfflineDict;
import com.talrilio.offlineDictionary.dicts.DictIdx;
import com.talrilio.offlineDictionary.downloading.DownloadObserver;
import com.talrilio.offlineDictionary.downloading.OfflineDictDownloadServiceBase;
import com.talrilio.page.HistoryManager;
import com.talrilio.page.PageInfo;
import com.talrilio.page.PageManager;
import com.talrilio.page.Suggestion;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.OkCancelDialog;
import com.talrilio.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;

public class TfdModeOffline extends TfdMode {
    /**
     * Only deleted, in ClearOfflineDb; openDB reads only the newer file name.
     */
    private static final String DB_OLD_FILE_NAME = "offlineDict.db";
    public static final String DB_NEW_FILE_NAME = "offlineDict3.db";

    /**
     * Always set by the constructor; its db is null when the offline file could not be opened, and
     * each use checks for that.
     */
    private DatabaseInfo dbInfo;
    /**
     * Null when there is no database. Otherwise it holds every built dictionary, including dIndex
     * when one exists.
     */
    private OfflineDict[] dictList;
    /**
     * Created only when some installed id contains "_idx". When it is null, search, suggestions
     * and did-you-mean all return early.
     */
    private DictIdx dIndex;

    /**
     * Filled on the first successful DictList query and never reset here, so only a new instance,
     * built by restartMode, sees changed contents.
     */
    private DictionaryInfo[] installedDicts = null;
    private OfflineProgressListener progressListener = new OfflineProgressListener();
    private final String MANAGER_CACHE_FILE_NAME = "downloadman.dat";

    private static PageManager createRecentManager(MainActivityBase context) {
        return new PageManager(context, "recent.offline", 500, true);
    }

    /**
     * Cleared on every creation, so offline history always starts empty for each new mode
     * instance.
     */
    private static HistoryManager createHistoryManager(MainActivityBase context) {
        HistoryManager manager = new HistoryManager(context, "", 500);
        manager.clear(); //remove old history
        return manager;
    }

    /**
     * Each call makes fresh managers over the same storage, so no instance of this mode is needed
     * to clear them.
     */
    public static void clearRecent(MainActivityBase context) {
        createRecentManager(context).clear();
        createHistoryManager(context).clear();
    }

    /**
     * Opens the database on the calling thread before building the mode. restartMode also uses it
     * to rebuild everything after a download or a deletion.
     */
    public static void setThisMode(MainActivityBase context){
        DatabaseInfo dbInfo = openDB(context);
        context.setMode(new TfdModeOffline(context, dbInfo));
    }

    @Override
    public void close() {
        // The handle is null when openDB could not open the file, and then there is nothing to
        // close.
        if (dbInfo.db != null) {
            Utils.logD("DATABASE CLOSED! " + dbInfo.hashCode());
            dbInfo.db.close();
        }
    }

    private static DatabaseInfo openDB(MainActivityBase context)
    {
        // The recorded file length is later reported to the download manager page. A failed open
        // yields a null db and a size of 0.
        File f = new File(Utils.getStorage(context), DB_NEW_FILE_NAME);
        SQLiteDatabase db = Utils.tryOpenDB(f);
        if (db != null) {
            return new DatabaseInfo(db, f.length());
        }
        return new DatabaseInfo(null, 0);
    }

    @Override
    public void openPage(final PageInfo p, final WebView webView) {
        // Special pages are checked first because they do not need any dictionary. The home page
        // takes over when nothing is installed or a download is running.
        if (p.type == 13) {  // downloads mng page
            showManager(webView);
            return;
        }
        if (p.type == 10 || p.type == 11) {  // pronunciation key, from its raw page
            showPK(webView, p.getUrl(), p.type, false);
            return;
        }
        if (p.isHomepage() || !isAnyDictionaryInstalled() || isDownloading()) {
            LoadHomePage(webView);
            return;
        }
        // Trimming changes the caller's PageInfo. search may later overwrite its word and lang
        // with the index's canonical values.
        p.word = p.word.trim();
        base.setInProgress(MainActivityBase.IN_PROGRESS_CALLER_OFFLINE_ENGINE, true);
        // search runs off the UI thread. onPostExecute runs on the UI thread, so the WebView is
        // only touched there.
        new AsyncTask<Void, Void, StringBuilder>() {
            @Override
            protected StringBuilder doInBackground(Void... params) {
                return search(p);
            }

            @Override
            protected void onPostExecute(StringBuilder body) {
                super.onPostExecute(body);
                // Cleared before either branch, so both a found article and a not-found page end
                // the progress indicator.
                base.setInProgress(MainActivityBase.IN_PROGRESS_CALLER_OFFLINE_ENGINE, false);
                if (body != null && body.length() != 0) {
                    body.append("<br><br><br>");
                    Utils.SBReplace(body, "%lang%", p.lang);
                    // Must come after the %lang% replacement, or that placeholder would become
                    // %25lang%25 and never match. The ad placeholders use ## and are not affected.
                    Utils.SBReplaceAll(body, "%", "%25");
                    Utils.SBReplace(body, "##TOP_AD_BLOCK##", base.settings.isAdsVisible() ? Utils.getOfflineTopAd() : "" );
                    Utils.SBReplace(body, "##BOTTOM_AD_BLOCK##", base.settings.isAdsVisible() ? Utils.getOfflineBottomAd() : "" );
                    Utils.SBReplace(body, "##AD_LOAD_SCRIPT##", (base.settings.isAdsVisible() ?
                            Utils.getOfflineAdsScript(false, p, base.CURRENT_USER_AGENT): ""));
                    String html = body.toString();
                    Utils.logD("mmmDebug. openPage. webView.loadDataWithBaseURL p: " + p.toString());
                    // The "?" plus p.toString() base URL is what pageInfoFromUrl later strips back
                    // into a PageInfo.
                    webView.loadDataWithBaseURL("file:///android_asset/?" + p.toString(), html, "text/html", "utf-8", null);
                    webView.invalidate();
                } else {
                    showWordNotFound(webView, p);
                }
            }
        }.execute();
    }

    @Override
    public void registerLoggedInEvent(EventType type, ArrayList<NameValuePair> postData) {
        registerEventCompleted(type, postData);
    }

    @Override
    public void gotoAnchor(String word, PageInfo pInfo) {
        // The word is escaped so that quotes or backslashes in it cannot end the JavaScript string
        // literal.
        base.webView.loadUrl("javascript:gotoAnchor('" + escapeJsString(word) + "');");
    }

    private static String escapeJsString(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Sets the index language to the page language first. A nonzero searchMode uses
     * advancedSearch, with its flag true only for mode 1. Mode 0 resolves an exact index entry and
     * renders the article types in a fixed order: def, the, tra (or trs when tra gives nothing),
     * then tho.
     */
    protected StringBuilder search(PageInfo pInfo) {
        if (dIndex == null) return null;
        StringBuilder result = null;
        dIndex.nfo.lang = pInfo.lang;
        if (pInfo.searchMode != 0) {
            result = dIndex.advancedSearch(pInfo.word, pInfo.searchMode == 1);
        } else {
            int i = dIndex.getIndexForWord(pInfo.word);
            if (i == -1) return null;
            pInfo.word = dIndex.getWordForIndex(i);
            pInfo.lang = dIndex.nfo.lang;
            result = new StringBuilder();
            renderArticleFromDict("def", i, result);
            renderArticleFromDict("the", i, result);
            if (!renderArticleFromDict("tra", i, result))
                renderArticleFromDict("trs", i, result);
            renderArticleFromDict("tho", i, result);
        }
        // An empty body returns null, which makes openPage show the not-found page instead.
        if (result.length() == 0) return null;
        StringBuilder html = Utils.ReadSourceHTML(base, R.raw.offline_page_new);
        Utils.SBReplace(html, "%title%", pInfo.toString());
        Utils.SBReplace(html, "%body%", result.toString());
        Utils.SBReplace(html, "%fontSize%", Integer.toString(base.settings.getFontSize()));
        Utils.SBReplace(html, "%clink%", pInfo.getDesktopUrl());
        DarkModeManager.setColors(base, html);
        return html;
    }

    private void ClearOfflineDb()
    {
        Utils.logI("REMOVING offline dictionary...");
        new File(Utils.getStorage(base), DB_NEW_FILE_NAME).delete();
        //for backward compatibility
        new File(Utils.getStorage(base), DB_OLD_FILE_NAME).delete();
    }

    /**
     * A fresh instance reopens the database and re-reads DictList, since the installedDicts cache
     * belongs to each instance. The current page is then reloaded under it.
     */
    private void restartMode(){
        Utils.logW("RESTARTING MODE...");
        TfdModeOffline.setThisMode(base);
        base.reloadPage(false);
    }

    private void LoadHomePage(WebView webView)
    {
        Utils.logD("started LoadHomePage");
        StringBuilder html = Utils.ReadSourceHTML(base, R.raw.home_page_offline);
        // If the template cannot be read, nothing is loaded and the WebView keeps its current
        // page.
        if (html == null) return;
        Utils.SBReplace(html, "%LNG_OFFLINE_MODE_CAPTION%" , base.getString(R.string.offline_mode_caption));
        Utils.SBReplace(html, "%LNG_INTERNET_NOT_AVALIABLE%" , base.getString(R.string.ds_status_problem));
        Utils.SBReplace(html, "%LNG_SEND_FEEDBACK%" , base.getString(R.string.send_feedback));
        Utils.SBReplace(html, "%LNG_ADD_REMOVE_DICTIONARIES%" , base.getString(R.string.add_remove_dictionaries));
        Utils.SBReplace(html, "%LNG_CANCEL%" , base.getString(R.string.cancel));
        Utils.SBReplace(html, "%LNG_NO_OFFLINE_DATA_NOTE%" , base.getString(R.string.no_data_note));

        // "none" hides the first-time notice once dictionaries exist. An empty value leaves the
        // template's own display style.
        Utils.SBReplace(html, "%FIRST_TIME_NOTICE_DISPLAY%" , isAnyDictionaryInstalled() ? "none" : "");
        Utils.SBReplace(html, "%HP_BOTTOM_AD_BLOCK%", base.settings.isAdsVisible() ? Utils.getHomepageOfflineAd() : "" );
        Utils.SBReplace(html, "%HP_AD_LOAD_SCRIPT%", (base.settings.isAdsVisible() ?
                Utils.getOfflineAdsScript(true, base.getCurrentPage(), base.CURRENT_USER_AGENT): ""));

        DarkModeManager.setColors(base, html);

        String title = base.getTitlePage(html.toString());
        String imgPath = "file:///android_asset/";
        // The "?homepage" suffix is matched exactly by pageInfoFromUrl to return
        // PageInfo.HOMEPAGE. The string from getTitlePage is what gets loaded as the page content.
        webView.loadDataWithBaseURL(imgPath + "?homepage", title, "text/html" , "utf-8", null);
        Utils.logD("finished LoadHomePage");
    }

    @Override
    public PageInfo pageInfoFromUrl(String url) {
        if ("file:///android_asset/?homepage".equals(url)) {
            return PageInfo.HOMEPAGE;
        }
        if (url.startsWith("file:///android_asset/?")) {
            if (url.endsWith("&downloadManager")) {
                return PageInfo.createCustomPage("about://managerReq", 13); // page type
            }
            if (url.equals("file:///android_asset/?pk")) {
                return PageInfo.createCustomPage("file:///android_asset/?pk", 10); // page type
            }
            if (url.equals("file:///android_asset/?pk_ipa")) {
                return PageInfo.createCustomPage("file:///android_asset/?pk_ipa", 11); // page type
            }
            return new PageInfo(url.substring("file:///android_asset/?".length()));
        }
        return null;
    }

    /**
     * Takes the first &-separated field, which doShowManager fills with the language. For example,
     * "?en&en_def&..." gives "en".
     */
    private String getDownloadManagerPageLanguage(String url) {
        String str = url.substring("file:///android_asset/?".length());
        String[] parts = str.split("&");
        return parts[0];
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Load errors carry no PageInfo, so showErrorPage sets searchInOnlineMode to null for
        // them.
        Utils.logE("Error loading page. " + description);
        showErrorPage(view, base.getString(R.string.mof_error), null);
    }

    private boolean isDownloadManagerUrl(String url) {
        return url != null && (
                url.contains("&downloadManager")
                || url.equals("about://managerReq")
        );
    }

    private boolean isDownloadManagerVisible() {
        String url = base.webView.getUrl();
        return isDownloadManagerUrl(url);
    }

    @Override
    public boolean isBackForwardNavigationEnabled() {
        // && binds tighter than ||. So navigation is enabled on the manager page, or when a
        // dictionary is installed and no download is running.
        return isDownloadManagerVisible() || isAnyDictionaryInstalled() && !isDownloading();
    }

    @Override
    public boolean isPullDownToRefreshAvailable(String url) {
        return isDownloadManagerUrl(url);
    }

    @Override
    public void reloadNonArticlePage() {
        // Dropping the cached HTML makes showManager fetch the manager page from the network
        // again.
        if (isDownloadManagerVisible()) {
            clearDownloadManagerCache();
            showManager(base.webView);
        }
    }

    /**
     * Entries whose id contains "_idx" are not built directly. If at least one exists, a single
     * DictIdx is created under the id "??_idx" and added last. Every built dictionary then gets
     * the index, the full array and the context. Finally the download service is asked for a
     * status broadcast.
     */
    private TfdModeOffline(MainActivityBase context, DatabaseInfo dbInfo) {
        super(context);
        this.dbInfo = dbInfo;
        recentManager = createRecentManager(context);
        historyManager = createHistoryManager(context);
        if (dbInfo.db == null) {
            // not found offline dictionary..
        } else {
            Utils.logD("Loading offline dictionaries...");
            boolean hasIdx = false;
            DictionaryInfo[] installedDicts = getInstalledDicts();
            DictionaryFactory factory = Utils.getDictionaryFactory();
            if (installedDicts != null) {
                ArrayList<OfflineDict> dictList = new ArrayList<>();
                for (DictionaryInfo nfo : installedDicts) {
                    if (!nfo.id.contains("_idx")) {
                        OfflineDict dict = factory.createDictionary(nfo, dbInfo.db);
                        dictList.add(dict);
                    } else {
                        hasIdx = true;
                    }
                }
                if (hasIdx) {
                    // The cast relies on the factory returning a DictIdx for this id. The index
                    // starts in the app's current language, and search changes it per page.
                    dIndex = (DictIdx) factory.createDictionary(new DictionaryInfo("??_idx", "Really Global Index"), dbInfo.db);
                    dIndex.nfo.lang = Language.getCurrentLanguage(context);
                    dictList.add(dIndex);
                }
                // The array includes dIndex itself, so the index also receives the same
                // back-references in the loop below.
                this.dictList = dictList.toArray(new OfflineDict[dictList.size()]);
                for (OfflineDict d : dictList) {
                    d.dIndex = dIndex;
                    d.dictList = this.dictList;
                    d.context = context;
                }
            }
        }
        OfflineDictDownloadServiceBase.requestBroadcast(context);
    }

    private void refreshToolbarMode() {
        // Checked in priority order: a running download wins, then installed dictionaries. With
        // nothing installed, the mode depends on whether the manager page is showing.
        if (isDownloading()) {
            base.setToolbarMode(2);
        } else if (isAnyDictionaryInstalled()) {
            base.setToolbarMode(0);
        } else if (!isDownloadManagerVisible()) {
            base.setToolbarMode(1);
        } else {
            base.setToolbarMode(2);
        }
    }

    @Override
    public void Init() {
        refreshToolbarMode();
    }

    @Override
    public DownloadObserver.ProgressListener getDownloadProgressListener() {
        return progressListener;
    }

    /**
     * Receives callbacks from the download observer. It forwards progress scripts to the home page
     * and reacts to status changes.
     */
    private class OfflineProgressListener extends DownloadObserver.ProgressListener {
        @Override
        public void OnProgressUpdated(String lastProgressJs) {
            applyProgress(lastProgressJs);
        }

        @Override
        public void OnStatusChanged(int old, int current) {
            refreshToolbarMode();
            // reload dictionaries once the status switches to 4
            if (old != 4 && current == 4) {
                restartMode();
            }
        }
    }



    @SuppressLint("SetJavaScriptEnabled")
    private void applyProgress(String lastProgressJs) {
        if (base.isHomepage()) {
            if (lastProgressJs != null) {
                Utils.logD("started applyProgress " + lastProgressJs);
                WebView wv = base.webView;
                boolean jsEnabled = wv.getSettings().getJavaScriptEnabled();
                if (!jsEnabled) {
                    Utils.logD("applyProgress. enable JavaScript");
                    wv.getSettings().setJavaScriptEnabled(true);
                }
                wv.loadUrl("javascript:" + lastProgressJs);
                if (!jsEnabled) {
                    Utils.logD("applyProgress. disable JavaScript");
                    wv.getSettings().setJavaScriptEnabled(false);
                }
                Utils.logD("finished applyProgress");
            }
        } else {
            Utils.logD("CAN'T applyProgress (not a homepage): " + lastProgressJs);
        }
    }

    private boolean isAnyDictionaryInstalled() {
        // A failed DictList query returns an empty array, which also counts as nothing installed
        // here.
        if (dbInfo.db == null) return false;
        DictionaryInfo[] installedDicts = getInstalledDicts();
        return installedDicts != null && installedDicts.length > 0;
    }

    @Override
    public ArrayList<Suggestion> getSuggestions(String text) {
        // With no index there are no suggestions, and the caller gets null rather than an empty
        // list.
        if(dIndex == null) {
            return null;
        }
        ArrayList<Suggestion> result = dIndex.getSuggestions(text);
        return result;
    }

    /**
     * Appends a did-you-mean paragraph only when an index exists and it returns a non-empty
     * string. That string is inserted into the HTML as-is.
     */
    private void showWordNotFound(WebView webView, PageInfo pInfo) {
        StringBuilder msg = new StringBuilder(base.getString(R.string.mof_not_found));
        if (dIndex != null) {
            Utils.logD("Loading did you mean....");
            String dym = dIndex.getDidYouMean(pInfo.word);
            if (dym != null && dym.length() > 0) {
                msg.append("<br><p>");
                msg.append(base.getString(R.string.did_you_mean)).append(" ").append(dym);
                msg.append("</p>");
            }
            Utils.logD("Done with 'did you mean'");
        }
        showErrorPage(webView, msg.toString(), pInfo);
    }

    private void showErrorPage(WebView webView, String msg, PageInfo pInfo) {
        // The given page is stored for the switch-to-online action, and it is null for plain load
        // errors.
        base.searchInOnlineMode = pInfo;
        StringBuilder html = Utils.ReadSourceHTML(base, R.raw.error_page_offline);
        DarkModeManager.setColors(base, html);
        Utils.SBReplaceAll(html, "%msg%", msg);
        Utils.SBReplaceAll(html, "%addRemoveDict%", base.getString(R.string.add_remove_dictionaries));
        Utils.SBReplaceAll(html, "%switchToOnline%", base.getString(R.string.mof_switch_to_online));
        webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "utf-8", null);
        webView.invalidate();
    }

    /**
     * The target id is "<index language>_<type>"; for example, "en" and "tra" give "en_tra". Only
     * the first dictionary with that sId renders. The result is true only for a non-empty article,
     * so search falls back from tra to trs. It is false when no dictionary matches.
     */
    private boolean renderArticleFromDict(String type, int idx, StringBuilder result) {
        String id = dIndex.nfo.lang + "_" + type;
        boolean succ = false;
        for (OfflineDict d : dictList) {
            if (d.nfo.sId.equals(id)) {
                String article = d.renderArticle(idx);
                if (article != null) result.append(article);
                succ = article != null && article.length() > 0;
                break;
            }
        }
        return succ;
    }

    private void clearDownloadManagerCache() {
        Utils.deleteCacheFile(base, MANAGER_CACHE_FILE_NAME);
    }

    /**
     * Tries the cached copy first, passing 300 to readCacheFile, and a read error falls through to
     * the network. Downloaded bytes go through cryptE and Unzip. A failed cache write is only
     * logged, and the page is still returned. Any other exception gives null, which doShowManager
     * shows as a bad connection.
     */
    private String getDownloadManager() {
        try {
            byte[] dat = Utils.readCacheFile(base, MANAGER_CACHE_FILE_NAME, 300);
            if (dat != null) {
                Utils.logI("Got cached Download Manager!");
                return new String(dat, "UTF-8");
            }
        } catch (IOException ex) {
            //ignore
        }
        try {
            byte[] rawData = Utils.readBytesFromURL(OfflineDictDownloadServiceBase.getDownloadURL(base.getString(R.string.download_manager_file_name)), true);
            Utils.cryptE(rawData);
            byte[] uncompressedData = Utils.Unzip(rawData);
            if (uncompressedData == null) return null;
            try {
                Utils.writeCacheFile(base, MANAGER_CACHE_FILE_NAME, uncompressedData);
            } catch (IOException ex) {
                Utils.logE("Can't save cache for Download Manager! " + ex.toString());
            }
            return new String(uncompressedData, "UTF-8");
        } catch (Exception ex) {
            Utils.logE(ex.toString());
            return null;
        }
    }

    /**
     * Remembers the first successful result. A missing database gives null. A query error gives an
     * empty array that is not cached, so later calls retry.
     */
    private DictionaryInfo[] getInstalledDicts() {
        if (installedDicts != null) {
            Utils.logD("Installed dicts (cached):" + Arrays.toString(installedDicts));
            return installedDicts;
        } else {
            if (dbInfo == null || dbInfo.db == null) {
                Utils.logW("Offline DATABASE not exists!");
                return null;
            } else {
                try {
                    Cursor cur = dbInfo.db.rawQuery("SELECT id, name FROM [DictList]", null);
                    ArrayList<DictionaryInfo> result = new ArrayList<>();
                    try {
                        while (cur.moveToNext()) {
                            result.add(new DictionaryInfo(cur.getString(0), cur.getString(1)));
                        }
                        return (installedDicts = result.toArray(new DictionaryInfo[result.size()]));
                    } finally {
                        // Closing in finally releases the cursor even when reading a row throws.
                        cur.close();
                    }
                } catch (Exception ex) {
                    Utils.logE("Failed to get intalled dictionaries. " + ex.toString()
                            + " db: " + (dbInfo.db == null ? "null" : dbInfo.db.hashCode()) );
                    return new DictionaryInfo[0];
                }
            }
        }
    }

    /**
     * Pairs the open handle, or null, with the file size that openDB measured.
     */
    static class DatabaseInfo {
        SQLiteDatabase db;
        long dbFileSize;
        DatabaseInfo(SQLiteDatabase db, long dbFileSize) {
            this.db = db;
            this.dbFileSize = dbFileSize;
        }
    }

    protected boolean isDownloading() {
        // Observer statuses 0 and 3 both count as a running download.
        return base.downloadObserver.cStatus == 0
                || base.downloadObserver.cStatus == 3;
    }

    @SuppressLint("StaticFieldLeak")
    private class GetOfflineManagerTask extends AsyncTask<Void,Integer,Long> {
        WebView webView;
        String downloadManager = null;
        GetOfflineManagerTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            downloadManager = getDownloadManager();
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            doShowManager(webView, downloadManager);
        }
    }

    private void showManager(WebView webView) {
        // Notifies the current page first. During a download the home page is shown instead, since
        // only there does applyProgress run progress scripts.
        webView.loadUrl("javascript:setDownloading()");
        if (isDownloading()) {
            base.gotoHome(); //looks like it's downloading...
            return;
        }
        new GetOfflineManagerTask(webView).execute();
    }

    private void doShowManager(WebView webView, String dlMng) {
        // A null page, from a failed fetch or a failed unzip, is reported to the current page
        // through setBadConnection.
        if (dlMng == null) {
            webView.loadUrl("javascript:setBadConnection()");
            return;
        }
        long availableSize = Utils.getAvailableMemorySize(Environment.getDataDirectory());
        long totalSize = Utils.getTotalMemorySize(Environment.getDataDirectory());

        DictionaryInfo[] dicts = getInstalledDicts();
        StringBuilder installedDicts = new StringBuilder();
        if (dicts != null) {
            for (DictionaryInfo dict : dicts) {
                if (installedDicts.length() != 0) installedDicts.append(';');
                installedDicts.append(dict.id);
            }
        }

        // For example, language en, installed en_def and en_idx, 1000 bytes free, 5000 total and a
        // 200-byte database give "?en&en_def;en_idx&1000;5000;0;0&200&0&downloadManager". The
        // suffix is what isDownloadManagerUrl and pageInfoFromUrl recognize.
        String pageName = "?" + Language.getCurrentLanguage(base) + "&"
                + installedDicts.toString() + "&"
                + availableSize + ";" + totalSize + ";0;0&"
                + dbInfo.dbFileSize + "&0"
                + "&downloadManager";

        if (DarkModeManager.isDarkMode(base)) {
            String appBackgroundColor = DarkModeManager.getPrimaryBackgroundColorHex(base);
            String boxBackgroundColor = DarkModeManager.getHomepageBoxBackgroundColor(base);
            String textColor = DarkModeManager.getPrimaryTextColorHex(base);

            // The regex matches only uppercase "BODY {" and rewrites it to a lowercase rule that
            // adds the background color. The other two replacements change exact literal text
            // only.
            dlMng = dlMng.replaceAll("BODY\\s*\\{", "body {background-color:" + appBackgroundColor + ";");
            dlMng = dlMng.replace("color: black;", "color: " + textColor + ";");
            dlMng = dlMng.replace("#E4EAED", boxBackgroundColor);
        }

        // The same URL is passed as the base URL and as the history URL, so the manager page's URL
        // shows up as its own entry.
        webView.loadDataWithBaseURL("file:///android_asset/" + pageName,
                dlMng, "text/html" , "utf-8",
                "file:///android_asset/" + pageName);
        webView.invalidate();
    }

    /**
     * Shared by onPageStarted and shouldOverrideUrlLoading, and returns true when the URL was
     * handled here. Dictionary removal and download cancelling both ask for confirmation first.
     * The saveLangTo and sendFeedback commands take everything after the first '?'.
     */
    private boolean processUrl(final WebView view, String url) {
        if (url.startsWith("about://killOfflineDict")) {
            new OkCancelDialog(base) {
                @Override
                public void onOKClick() {
                    ClearOfflineDb();
                    base.gotoHome();
                    restartMode();
                }
            }.show(R.string.clear_offline_db_prompt);
            return true;
        }
        // This bare data URL is treated as handled, so it is never loaded or parsed further.
        if (url.equals("data:text/html,")) {
            Utils.logD("processUrl. Skip. url: " + url);
            return true;
        }
        if (url.equals("about://managerReq")) {
            showManager(view);
            return true;
        }
        if (url.startsWith("tfd://saveLangTo?")) {
            base.settings.setTranslateToLanguage(url.substring(url.indexOf('?') + 1));
            return true;
        }
        if (url.startsWith("about://pk")) {
            showPronunciationKey(view);
            return true;
        }
        if(url.startsWith("about://startOfflineDictDownload")) {
            // The mode returns to the home page before the service starts, so progress scripts
            // have a page to run on. The full URL is passed to the service.
            base.gotoHome();
            OfflineDictDownloadServiceBase.start(base, url);
            return true;
        }
        if(url.startsWith("tfd://sendFeedback?")) {
            base.sendFeedback(URLDecoder.decode(url.substring(url.indexOf('?') + 1)));
            return true;
        }
        if(url.startsWith("about://cancelDownloading")) {
            new OkCancelDialog(base) {
                @Override
                public void onOKClick() {
                    OfflineDictDownloadServiceBase.cancel(base);
                }
                @Override
                public void onCancelClick() {
                    // Declining restores the cancel button on the page, which it may have changed
                    // when the command was sent.
                    view.loadUrl("javascript:restoreCancelBtn()");
                }

            }.show(R.string.ds_cancel_prompt, R.string.yes, R.string.no);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPageStarted(WebView view, String url, Bitmap favicon) {
        return processUrl(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // After every load, the toolbar is synced and the latest progress script is replayed.
        // applyProgress ignores pages other than the home page.
        refreshToolbarMode();
        applyProgress(base.downloadObserver.lastProgressJs);
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (processUrl(view, url)) {
            return true;
        }
        Utils.logI("URL request (" + url.length() + "): " + url);
        if (url.contains("http://") || url.contains("https://")) {
            Utils.openInBrowser(url, base.getApplicationContext());
            return true;
        } else if (url.startsWith("file:///android_asset/")) {
            String[] parts = url.substring("file:///android_asset/".length()).split("/");
            String word, lang;
            if (parts.length == 1) {
                word = URLDecoder.decode(parts[0]);
                lang = "en";
            } else if (parts.length == 2 && Language.IsLanguage(parts[0])) {
                lang = parts[0];
                word = URLDecoder.decode(parts[1]);
            } else {
                return true;
            }
            PageInfo pInfo = new PageInfo(word, 0, lang, 0, true);
            base.doSearch(pInfo);
            return true;
        }
        return false;
    }
}
