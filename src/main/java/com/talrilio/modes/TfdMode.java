/*
 * Base for the app's display modes. It holds what every mode shares and declares the WebView hooks
 * each mode must supply. Callers report page views and other events through registerPageView and
 * registerEvent. Share events go to the server on a worker thread; other events go to the
 * subclass's logged-in handler, or to a local profile update when no user is logged in. Finished
 * events come back through registerEventCompleted, which records the last page-view URL and the
 * one-time play flags that later calls check. It also renders the bundled pronunciation key pages
 * into a WebView.
 */
package com.talrilio.modes;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.talrilio.R;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.connect.EventType;
import com.talrilio.connect.FarlexConnect;
import com.talrilio.connect.RequestResult;
import com.talrilio.connect.UserProfile;
import com.talrilio.offlineDictionary.downloading.DownloadObserver;
import com.talrilio.page.HistoryManager;
import com.talrilio.page.PageInfo;
import com.talrilio.page.PageManager;
import com.talrilio.page.Suggestion;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

abstract public class TfdMode
{
    /**
     * These are pseudo-URLs under the asset root. The query tag after "?" names the built-in page,
     * and the same string is passed as the WebView base URL so that pageInfoFromUrl can recognise
     * the page again from the view's URL.
     */
    final String LOCAL_URL = "file:///android_asset/";
    final String HOMEPAGE_URL = LOCAL_URL + "?homepage";
    final String PRONUNCIATION_KEY_URL = LOCAL_URL + "?pk";
    final String IPA_PRONUNCIATION_KEY_URL = LOCAL_URL + "?pk_ipa";
    final String ARCHIVE_URL = LOCAL_URL + "?dailyArchive";
    /**
     * Fragment anchors that gotoAnchor appends to the current article URL to jump within the page.
     */
    public static final String ANCHOR_DEFINITION = "#definition";
    public static final String ANCHOR_THESAURUS = "#thesaurus";
    public static final String ANCHOR_TRANSLATION = "#translations";

    abstract public void Init();
    abstract public void close();
	abstract public void openPage(PageInfo info, WebView webView);
	abstract public boolean shouldOverrideUrlLoading(WebView view, String url);
	abstract public void gotoAnchor(String anchor, PageInfo info);
    abstract public boolean isPullDownToRefreshAvailable(String url);

	/**
	 * registerEvent calls this only when settings report a logged-in user. The online subclass
	 * sends the event on a worker thread and calls registerEventCompleted only after the server
	 * accepts it.
	 */
	protected abstract void registerLoggedInEvent(EventType eventType, ArrayList<NameValuePair> parameters);
	abstract public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	abstract public ArrayList<Suggestion> getSuggestions(String text);
	abstract public PageInfo pageInfoFromUrl(String url);

	public HistoryManager historyManager;
	public PageManager recentManager;

	/**
	 * Holds the last completed page-view URL, stored without its http or https scheme. It starts
	 * empty, and registerPageView rejects empty URLs before comparing, so the first real page view
	 * is never skipped.
	 */
	private String prevRegisteredUrl = "";
	/**
	 * Each flag is set once that game's play event completes. After that, registerEvent drops
	 * further events of that type for as long as this mode object lives.
	 */
	public boolean playInMatchUpWasRegistered = false;
    public boolean playInMismatchWasRegistered = false;

	protected MainActivityBase base;
	FarlexConnect farlexConnect;

	/**
	 * Default hooks for subclasses to override. Returning false lets the WebView handle the
	 * resource or page start itself.
	 */
	public boolean onLoadResource(WebView view, String url)
	{
	    return false;
	}

	public DownloadObserver.ProgressListener getDownloadProgressListener()
	{
	    return null;
	}

	public void reloadNonArticlePage() {
    }

	public boolean onPageStarted(WebView view, String url, Bitmap favicon)
	{
	    return false;
	}

    public void onPageFinished(WebView view, String url)
    {
    }

	public boolean isBackForwardNavigationEnabled()
	{
	    return true;
	}

	public void playSnd(String url)
	{ 
	}

	/**
	 * The connect object is read from base once, at construction, and every later request from
	 * this mode uses that reference.
	 */
	TfdMode(MainActivityBase base)
	{
	    this.base = base;
	    farlexConnect = base.farlexConnect;
	}

	/**
	 * Returns whatever mode base currently holds, which need not be this object.
	 */
	public TfdMode getMode()
	{
	    return base.getMode();
    }

    /**
     * Skips null and empty URLs, and a URL equal to the last completed page view, so a reload or a
     * repeated callback does not send the event twice in a row.
     */
    public void registerPageView(String url) {
        if (url == null || url.equals("")) return;

        String fixedUrl = url.replaceFirst("^https?://", "");

        // The comparison uses the value stored by registerEventCompleted. On the logged-in path
        // that value is written only after the server replies, so two quick calls for a new URL
        // can both get through.
        if (fixedUrl.equals(prevRegisteredUrl)) return;

        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("url", fixedUrl));
        registerEvent(EventType.PAGE_VIEW, parameters);
    }

    /**
     * The play flags are checked first, so a repeat play event returns before reaching the share
     * or login routing. Because && binds tighter than ||, each event type is paired with its own
     * flag.
     */
    public void registerEvent(final EventType eventType, final ArrayList<NameValuePair> parameters) {
        if ((eventType == EventType.PLAY_IN_MATCH_UP && playInMatchUpWasRegistered)
                || eventType == EventType.PLAY_IN_MISMATCH && playInMismatchWasRegistered) {
            return;
        }

        switch (eventType) {
            case SHARE_APP:
            case SHARE_PAGE:
            case SHARE_PROFILE:
            case SHARE_DAILY_FEED:
            case SHARE_NOTIFICATION:
            case SHARE_SPELLING_BEE:
            case SHARE_HANGMAN:
            case SHARE_MATCH_UP:
            case SHARE_MISMATCH:
                registerShareEvent(eventType, parameters);
                break;

            default:
                // Every non-share event takes one of two paths. Logged-in users get the subclass's
                // server handler; otherwise only the local profile counters change, and the event
                // is finished at once.
                if (base.settings.isUserLoggedIn())
                    registerLoggedInEvent(eventType, parameters);
                else
                    registerPreLoginEvent(eventType, parameters);
                break;

        }
    }

    /**
     * Share events are always sent to the server, whatever the login state. They never call
     * registerEventCompleted, so they neither update prevRegisteredUrl nor set the play flags.
     */
    private void registerShareEvent(final EventType eventType, final ArrayList<NameValuePair> parameters) {
        if (eventType == EventType.SHARE_SPELLING_BEE ||
                eventType == EventType.SHARE_HANGMAN ||
                eventType == EventType.SHARE_MATCH_UP ||
                eventType == EventType.SHARE_MISMATCH) {
            // For the four game share types, a successful reply opens the share dialog. The dialog
            // is posted to the UI thread because this runnable runs on a background thread, and it
            // is handed the reply's JSON.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final RequestResult eventRegisterResult = farlexConnect.registerShareEvent(eventType, parameters);
                    if (eventRegisterResult.isError && !eventRegisterResult.errorMessage.isEmpty()) {
                        Utils.showMessageDialog(base, eventRegisterResult.errorMessage);
                        Utils.logE("FC Event registration error: " + eventRegisterResult.errorMessage);
                    } else {
                        Utils.logI("FC Event registration success: EventType " + eventType.toString());

                        base.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                base.openShareGameDialog(eventType, eventRegisterResult.responseJson);
                            }
                        });
                    }
                }
            }).start();
        } else {
            // All other share types are sent without waiting, and only the outcome is logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestResult eventRegisterResult = farlexConnect.registerShareEvent(eventType, parameters);
                    if (eventRegisterResult.isError && !eventRegisterResult.errorMessage.isEmpty()) {
                        Utils.logE("FC Event registration error: " + eventRegisterResult.errorMessage);
                    } else {
                        Utils.logI("FC Event registration success: EventType " + eventType.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * This is the logged-out path. It grows the locally stored profile instead of contacting the
     * server, then finishes the event synchronously on the caller's thread.
     */
    private void registerPreLoginEvent(final EventType eventType, final ArrayList<NameValuePair> parameters) {
	    UserProfile up = base.settings.userProfile;
        // Brain grows by 10 while below 60, then by 1 while below 90, and stops changing after
        // that. Only the lower bound is checked, so 55 becomes 65 and then climbs 66, 67 and so on
        // until it reaches 90.
        if (up.brain < 60) {
            up.brain += 10;
        } else if (up.brain < 90) {
            ++up.brain;
        }

        // Points follow the same pattern: +5 below 200, +1 below 500, then no change. For example,
        // 195 becomes 200, and the next event gives 201.
        if (up.points < 200) {
            up.points += 5;
        } else if (up.points < 500) {
            ++up.points;
        }

        // The profile is saved before the completion step, so the update that follows sees the new
        // values.
        base.settings.updateUserProfile();
        registerEventCompleted(eventType, parameters);
    }

	/**
	 * This is the shared completion step for both the logged-in and logged-out paths. On the
	 * logged-in path it runs on the worker thread.
	 */
	void registerEventCompleted(final EventType eventType, final ArrayList<NameValuePair> parameters) {

        if (eventType == EventType.PAGE_VIEW) {
            // For PAGE_VIEW events, the parameter list must hold the URL as its first entry, in
            // the form registerPageView builds.
            prevRegisteredUrl = parameters.get(0).getValue();
        }

        if (eventType == EventType.PLAY_IN_MATCH_UP) {
            playInMatchUpWasRegistered = true;
        }

        if (eventType == EventType.PLAY_IN_MISMATCH) {
            playInMismatchWasRegistered = true;
        }

        // The activity refreshes after each completed event, whichever path finished it.
        base.updateAfterEventRegistration();
    }

    // page_type 10 is the regular pronunciation key, 11 the IPA one; a page of the history is shown
    // again without a new step
    void showPK(WebView view, String pk_url, int page_type, boolean newStep)
    {
        StringBuilder sb = Utils.ReadSourceHTML(base, page_type == 10 ? R.raw.pk: R.raw.pk_ipa);
        // If the raw resource cannot be read, the method returns without loading anything, and the
        // current page is left unchanged.
        if (sb == null)
            return;

        // The colour placeholders are filled in before the PageInfo is created, so a page reopened
        // from history also follows the current dark-mode setting.
        DarkModeManager.setColors(base, sb);

        PageInfo pinfo = PageInfo.createCustomPage(pk_url, page_type);
        // openPage passes false when it replays a history entry, so going back does not push the
        // same page again.
        if (newStep)
            base.setCurrentPage(pinfo);

        // Using the pseudo-URL as the base URL means a later read of the view's URL gives this key
        // URL, which pageInfoFromUrl maps back to type 10 or 11.
        view.loadDataWithBaseURL(pk_url, sb.toString(), "text/html", "utf-8", null);
    }

    void showPronunciationKey(WebView view)
    {
        showPK(view, PRONUNCIATION_KEY_URL, 10, true);
    }

    void showIpaPronunciationKey(WebView view)
    {
        showPK(view, IPA_PRONUNCIATION_KEY_URL, 11, true);
    }
}
