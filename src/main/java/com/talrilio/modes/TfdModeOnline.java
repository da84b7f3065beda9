/*
 * Online mode. Article pages are loaded from the dictionary website directly into the WebView,
 * while the homepage, daily archive, pronunciation keys and error page are built locally and
 * loaded under the base class's pseudo-URLs. setThisMode builds the mode and gives it to the
 * activity; Init must then create the media player that playSnd and close rely on.
 * shouldOverrideUrlLoading and onLoadResource turn sound links into playback, key links into local
 * pages and other site links into dark-mode-adjusted loads. pageInfoFromUrl maps any loaded URL
 * back to a PageInfo that openPage can replay, and logged-in events are sent to the server on a
 * worker thread.
 */
package com.talrilio.modes;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import com.talrilio.Language;
import com.talrilio.R;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.connect.EventType;
import com.talrilio.connect.RequestResult;
import com.talrilio.homepage.Widget;
import com.talrilio.homepage.WordOfTheDayManager;
import com.talrilio.page.HistoryManager;
import com.talrilio.page.PageInfo;
import com.talrilio.page.PageManager;
import com.talrilio.page.Suggestion;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class TfdModeOnline extends TfdMode
{
	private MediaPlayer mp;
	/**
	 * Makes a blocking network read, so it must not run on the UI thread. An empty reply returns
	 * null. Otherwise, each reply line is expected to hold the suggestion text, a tab and a
	 * numeric language code.
	 */
	private static ArrayList<Suggestion> getSuggestionsStatic(String text)
	{
		String sug_link = "http://thefreedictionary.com/_/search/suggest.ashx?query="+Utils.urlEncode(text)+"&v=2";

		String sug_str = Utils.readStringFromURL(sug_link, true);
		if (sug_str.length() == 0)
			return null;

		ArrayList<Suggestion> suggs = new ArrayList<Suggestion>();
		// If any line fails to parse, such as one with no tab or a non-numeric code, the loop
		// stops and the suggestions parsed so far are returned instead of null.
		try
		{
			String[] lines = sug_str.split("\n");
			for (String line : lines)
			{
				String[] parts = line.split("\t");
				Suggestion sug = new Suggestion(parts[0], Language.getLangsByCode(Integer.parseInt(parts[1].trim())));
				suggs.add(sug);
			}
		}
		catch (Exception e)
		{
			Utils.logE("FAILED TO PARSE SUGGESTIONS");
		}

		return suggs;
	}

	public ArrayList<Suggestion> getSuggestions(String text)
	{
		return getSuggestionsStatic(text);
	}

	/**
	 * This is set only from onPrepared, so it names a URL the player has actually prepared.
	 */
	private String prevPlayedSound = null;

	/**
	 * Needs Init to have created mp. The same URL, once prepared, is replayed without preparing
	 * again. A new URL, or one that failed or is still preparing, resets the player first, because
	 * a data source can only be set after reset.
	 */
	public void playSnd(final String url)
	{
		if (url.equals(prevPlayedSound))
		{
			mp.start();
		}
		else
		{
			mp.reset();
			prevPlayedSound = null;

			// The progress indicator is switched on before preparing. It is switched off in all
			// three outcomes: prepared, error callback, or an exception thrown while setting up.
			base.setInProgress(MainActivityBase.IN_PROGRESS_CALLER_PRONUNCIATION, true);
			try 
			{
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setDataSource(url);
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Utils.logE("Play error: "+what+" / "+extra);
						base.setInProgress(MainActivityBase.IN_PROGRESS_CALLER_PRONUNCIATION, false);
                        Utils.toast(base, R.string.failed);
						// Returning false from an error listener makes MediaPlayer also call its
						// completion listener. No completion listener is set here.
						return false;
					}
				});

				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						Utils.logI("Play starting...");
						// The outer player is used rather than the listener argument, which is a
						// parameter named mp that hides the field.
						TfdModeOnline.this.mp.start();
						prevPlayedSound = url;
						Utils.logI("Play started");
						base.setInProgress(MainActivityBase.IN_PROGRESS_CALLER_PRONUNCIATION, false);
					}
				});

				Utils.logI("Play preparing...");
				mp.prepareAsync();
			} catch (Exception e)
			{
				base.setInProgress(MainActivityBase.IN_PROGRESS_CALLER_PRONUNCIATION, false);
				Utils.logE("Failed to play mp3 sound! URL: "+url);
				e.printStackTrace();
			}
			
		}
		
	}

	private WordOfTheDayManager wodManager;

	/**
	 * The constructor is private, so setThisMode is the only way to create this mode.
	 */
	private TfdModeOnline(MainActivityBase base)
	{
		super(base);
        recentManager = createRecentManager(base);
        historyManager = createHistoryManager(base);
        wodManager = new WordOfTheDayManager(base);
	}

	/**
	 * The parameter is not used; the decision rests on the activity's current page. Refresh is off
	 * when there is no current page, for the two pronunciation key pages, and for pages
	 * pageInfoFromUrl assigns type 9.
	 */
	public boolean isPullDownToRefreshAvailable(String currentUrl)
    {
        PageInfo pageInfo = base.getCurrentPage();
        return pageInfo != null && pageInfo.type != 9 &&
                pageInfo.type != 11 && pageInfo.type != 10;
    }

	/**
	 * The history is cleared every time it is created, so online history starts empty whenever
	 * this mode is built.
	 */
	private static HistoryManager createHistoryManager(MainActivityBase base)
	{
		HistoryManager hm = new HistoryManager(base, "", 500);
		hm.clear();
		return hm;
	}

	private static PageManager createRecentManager(MainActivityBase base) {
		return new PageManager(base, "recent.online", 500, true);
	}


	/**
	 * Builds throwaway managers over the same stores only to clear them, so it can be called
	 * without an active online mode.
	 */
	public static void clearRecent(MainActivityBase base)
	{
		createRecentManager(base).clear();
		createHistoryManager(base).clear();
	}

	public static void setThisMode(MainActivityBase base)
	{
		base.setMode(new TfdModeOnline(base));
	}

	/**
	 * Maps the optional one-letter prefix captured in pageInfoFromUrl: s gives 1, e gives 2, d
	 * gives 3, and a null, empty or other value gives 0.
	 */
	private int searchModeFromString(String mode_str) {
		if (mode_str == null || mode_str.length() == 0) return 0;
		else if (mode_str.equalsIgnoreCase("s")) return 1;
		else if (mode_str.equalsIgnoreCase("e")) return 2;
		else if (mode_str.equalsIgnoreCase("d")) return 3;
		else return 0;
	}

	public void openPage(PageInfo pageInfo, WebView webView)
	{
		if (pageInfo == null)
		{
			return;
		}

		// The checks run in this order: a single-widget homepage, the daily archive, the full
		// homepage, the key pages, and finally a remote URL. A remote URL gets the mode=dark
		// parameter adjusted to match the current setting before loading.
		if (pageInfo.widgetToShow != null)
		{
			LoadHomePage(webView, pageInfo.widgetToShow);
		}
		else if (pageInfo.type == PageInfo.TYPE_DAILY_ARCHIVE)
		{
			LoadDailyArchive(webView);
		}
		else if (pageInfo.isHomepage())
		{
			LoadHomePage(webView, null);
		}
		else if (pageInfo.type == 10 || pageInfo.type == 11)
			showPK(webView, pageInfo.getUrl(), pageInfo.type, false);
		else
			webView.loadUrl(processDarkModeUrl(pageInfo.getUrl()));
	}

	@Override
	public void registerLoggedInEvent(final EventType eventType, final ArrayList<NameValuePair> parameters) {
		// The request runs on a new thread because it blocks on the network. Completion
		// bookkeeping happens only on success; on failure the event stays unrecorded, so it can be
		// sent again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestResult eventRegisterResult = farlexConnect.registerLoggedInEvent(eventType, parameters);
				if (eventRegisterResult.isError) {
					Utils.logE("FC Event registration error: " + eventRegisterResult.errorMessage);
				} else {
					Utils.logI("FC Event registration success: EventType " + eventType.toString());
					registerEventCompleted(eventType, parameters);
				}
			}
		}).start();
	}

	/**
	 * Works on the WebView's live URL rather than on pageInfo. Any existing fragment is replaced,
	 * so "x#definition" with the anchor "#thesaurus" becomes "x#thesaurus".
	 */
	public void gotoAnchor(String anchor, PageInfo pageInfo)
	{
		String currUrl = base.webView.getUrl();
		if (currUrl.contains("#"))
		{
			currUrl = currUrl.substring(0, currUrl.indexOf("#"));
		}

		currUrl += anchor;
		base.webView.loadUrl(currUrl);
	}

	/**
	 * Fills the %msg% and %switchToOffline% placeholders in the raw error template. It loads the
	 * result without a base URL, so the error page does not map back to any PageInfo.
	 */
	private void _showErrorPage(WebView wview, String msg)
	{
		StringBuilder sb = Utils.ReadSourceHTML(base, R.raw.error_page_online);
		DarkModeManager.setColors(base, sb);

		Utils.SBReplaceAll(sb, "%msg%", msg);
		Utils.SBReplaceAll(sb, "%switchToOffline%", base.getString(R.string.to_offline_mode));
		wview.loadData(sb.toString(), "text/html", "utf-8");
		wview.invalidate();
	}

	public void Init()
	{
		// mp stays null until this runs, so playSnd, onLoadResource's sound branches and close all
		// depend on Init having been called first.
		base.setToolbarMode(0);
		
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public PageInfo pageInfoFromUrl(String str) {
		PageInfo pi = null;

		// The homepage check comes first because the single-widget form is HOMEPAGE_URL followed
		// by "&widget=" and the widget name. That form starts with HOMEPAGE_URL but is not equal
		// to it, and its widget is read back as a query parameter.
		if (str.startsWith(HOMEPAGE_URL)) {
			if (str.equals(HOMEPAGE_URL)) {
				pi = PageInfo.HOMEPAGE;
			}
			else {
				pi = new PageInfo();
				pi.widgetToShow = Widget.valueOf(Uri.parse(str).getQueryParameter("widget"));
			}
		}
		else if (str.equals(ARCHIVE_URL)) {
			pi = new PageInfo();
			pi.type = PageInfo.TYPE_DAILY_ARCHIVE;
			return pi;
		}
		else {
			// Group 1 is the URL without its fragment, group 2 the first host label, group 3 an
			// optional s, e or d followed by an encoded slash, and group 4 the word up to any #, &
			// or =. For example, a host label of "idioms" with "word=s%2Fcat#thesaurus" gives
			// searchMode 1, the word "cat" and type 5.
			Pattern pattern = Pattern.compile("(https?://([^.]+).*word=(?:([sed])%2F)?([^#&=]+)[^#]*)(?:#.*)?", Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(str);
			if (m.find()) {
				String url = m.group(1);
				String langCode = m.group(2);
				// The first host label becomes the language only when Language.IsLanguage accepts
				// it; otherwise the language is "en".
				String lang = Language.IsLanguage(langCode) ? langCode : "en";
				int searchMode = searchModeFromString(m.group(3));
				String word = Utils.urlDecode(m.group(4));
				// Any URL that contains "search.aspx" is marked as a search page rather than a
				// dictionary page.
				boolean isDictionary = !str.contains("search.aspx");
				pi = new PageInfo(word, getPageTypeByPrefix(langCode, url), lang, searchMode, isDictionary);
			} else if (str.contains(".thefreedictionary.com/_/MatchUp.aspx?")
					|| str.startsWith("http://encyclopedia.thefreedictionary.com/_/viewer.aspx?") 
					|| str.contains("thefreedictionary.com/_/viewer-app.aspx?")) {
				pi = PageInfo.createCustomPage(str, 0);
			} else if (str.contains("http://secure.thefreedictionary.com")) {
				pi = PageInfo.createCustomPage(str, 9);
			} else if (str.equals(PRONUNCIATION_KEY_URL)) {
				pi = PageInfo.createCustomPage(str, 10);
			} else if (str.equals(IPA_PRONUNCIATION_KEY_URL)) {
				pi = PageInfo.createCustomPage(str, 11);
			}
		}
		
		// Returns null for a URL that matches none of the cases.
		return pi;
	}

    /**
     * The host check runs before the label checks, so any URL containing freethesaurus.com gets 12
     * whatever its label. An unknown label, or a null prefix, gives 0.
     */
    private int getPageTypeByPrefix(String prefix, String url)
	{
		if (prefix == null)
			return 0;

		if (url.toLowerCase().contains("freethesaurus.com"))
		{
			return 12;
		}
		
		if (prefix.equals("medical-dictionary"))
			return 7;
		if (prefix.equals("legal-dictionary"))
			return 6;
		if (prefix.equals("financial-dictionary"))
			return 3;
		if (prefix.equals("acronyms"))
			return 1;
		if (prefix.equals("idioms"))
			return 5;
		if (prefix.equals("encyclopedia2"))
			return 2;
		if (prefix.equals("encyclopedia"))
			return 8;
		
		return 0;
	}
	
	public boolean shouldOverrideUrlLoading(WebView wview, String url)
	{
		// Sound links are played in place and the navigation is cancelled, so the current page
		// stays shown.
		if (url.toLowerCase().endsWith(".mp3") || url.toLowerCase().endsWith(".wav"))
		{
			playSnd(url);
			return true;
		}
		
		if (url.contains("/_/pk.htm"))
		{
			showPronunciationKey(wview);
			return true;
		}

		if (url.contains("/_/pk_ipa.htm"))
		{
			showIpaPronunciationKey(wview);
			return true;
		}

		// Site pages are kept inside the WebView. Returning false lets the WebView load the URL as
		// it is when no dark-mode change is needed; otherwise the adjusted URL is loaded instead.
		// Any other link opens in the external browser.
		if (url.contains("/_/dict.aspx") || url.contains("/_/search.aspx")
                || url.contains(".talrilio.com")
				|| url.contains("/_/MatchUp.aspx")
                || url.contains("/_/viewer.aspx")
                || url.contains("/_/viewer-app.aspx")
				|| url.contains("/secure.thefreedictionary.com"))
		{
            String newUrl = processDarkModeUrl(url);
            if (newUrl.equalsIgnoreCase(url)) {
                return false;
            } else {
                wview.loadUrl(newUrl);
                return true;
            }
		}

		Utils.openInBrowser(url, base.getApplicationContext());
		return true;
	}

    /**
     * In dark mode, mode=dark is appended, so "a?b=1" becomes "a?b=1&mode=dark". Otherwise the
     * parameter is removed wherever it sits, so "a?mode=dark&b=1" becomes "a?b=1" and
     * "a?mode=dark" becomes "a".
     */
    private String processDarkModeUrl(String url) {
        if (DarkModeManager.isDarkMode(base)) {
            if (!url.contains("mode=dark")) {
                return (url.contains("?")) ? (url + "&mode=dark") : (url + "?mode=dark");
            }
        } else {
            if (url.contains("mode=dark")) {
                return url.replace("&mode=dark", "").replace("?mode=dark&", "?").replace("?mode=dark", "");
            }
        }
        return url;
    }

    @Override
	public boolean onLoadResource(WebView view, String url)
	{
        // The whole URL is lowercased, so the mp3 URL built in this branch is lowercase too. For
        // example, ".../pp/wav.ashx/en/abc.wav" becomes ".../pron/mp3/en/abc.mp3".
        String lowUrl = url.toLowerCase();

		if (lowUrl.contains("/pp/wav.ashx/"))
		{
			lowUrl = lowUrl.replace("/pp/wav.ashx/", "/pron/mp3/");
			int idx = lowUrl.length();
			String wavStr = ".wav";
			int wavLen = wavStr.length();
			lowUrl = lowUrl.substring(0, idx-wavLen) + ".mp3";
			playSnd(lowUrl);
			return true;
		}

		// This branch takes the file name from the original-case URL, swaps its last four
		// characters for ".mp3", and plays it from the fixed mp3 folder on the same image host.
		if (lowUrl.startsWith("http://img.talrilio.com") && lowUrl.endsWith(".wav"))
        {
            String wavFile = url.substring(url.lastIndexOf("/") + 1);

            String mp3File = wavFile.substring(0, wavFile.length() - 4) + ".mp3";

            String newUrl = "http://img.talrilio.com/hm/mp3/" + mp3File;
            playSnd(newUrl);
            return true;
        }

		return false;
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Utils.logE("Error loading online page. " + description);
		// Any load error replaces the whole view with the local error page, whichever resource
		// failed.
		_showErrorPage(view, base.getString(R.string.mon_error));
	}

	private void LoadHomePage(final WebView webView, final Widget oneWidgetOnly)
	{
		// The single-widget URL has the same form that pageInfoFromUrl parses back into a
		// widgetToShow.
		final String pageUrl = (oneWidgetOnly == null) ? HOMEPAGE_URL : HOMEPAGE_URL + "&widget=" + oneWidgetOnly.toString();

		// The title page is shown at once as a placeholder while the background thread fetches the
		// real content.
		webView.loadDataWithBaseURL(pageUrl, base.getTitlePage(), "text/html", "utf-8", null);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				base.updateCurrentUserProfile();

				final String page = wodManager.getHomepage(oneWidgetOnly);

				// These flags are set on the worker thread after the content has been fetched but
				// before it is shown on the UI thread.
				base.homepageLoadingStarted = true;
				base.homepageLoadingFinished = false;

				base.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The same base URL is kept, so the finished page maps to the same
						// PageInfo as the placeholder.
						webView.loadDataWithBaseURL(pageUrl, page, "text/html", "utf-8", null);
						base.refreshAds();
					}
				});
			}
		}).start();
	}

	/**
	 * Uses the same two-step loading as LoadHomePage: placeholder first, then the fetched archive
	 * loaded on the UI thread under ARCHIVE_URL.
	 */
	private void LoadDailyArchive(final WebView webView)
	{
		webView.loadDataWithBaseURL(ARCHIVE_URL, base.getTitlePage(), "text/html", "utf-8", null);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String page = wodManager.getDailyArchive();

				base.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadDataWithBaseURL(ARCHIVE_URL, page, "text/html", "utf-8", null);
					}
				});
			}
		}).start();
	}

	public void close()
	{
		// After release the player cannot be used again, so this mode must not play sounds after
		// close.
		mp.release();
	}
}
