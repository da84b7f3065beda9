/*
 * Fetches the daily XML feed for a set of widget codes and a date, parses it with a SAX handler
 * into HomepageData, and fills raw HTML templates by replacing %name% placeholders. getHomepage
 * keeps the last successfully parsed feed in data, together with the codes it was read for, under
 * the object's lock. It reuses that feed until the codes change or the data reports itself out of
 * date. getDailyArchive always reads afresh for the archive day and caches nothing. Both builders
 * read from the network on the calling thread; every widget is rendered by renderWidget through
 * readBlock.
 */
package com.talrilio.homepage;

import android.content.Context;
import android.text.TextUtils;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.notification.TfdNotifications;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.Utils;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Builds the online homepage and the daily archive from the daily feed. The feed read for the
 * homepage is kept and reused until it is out of date or other widget codes are needed.
 */
public class WordOfTheDayManager
{
	/**
	 * Base of the feed request; readDataFromWeb appends the w and date query parameters.
	 */
	private static final String FEED_URL = "http://www.lexicon.example/_/WoD/feed.aspx";

	/**
	 * Context used to reach settings, raw templates and strings.
	 */
	private MainActivityBase base;
	/**
	 * Last successfully parsed homepage feed, guarded by this. It stays null until a read succeeds
	 * and is replaced only by another successful read, so a failed refresh keeps serving the older
	 * data.
	 */
	private HomepageData data;
	/**
	 * The widget codes data was read for.
	 */
	private String dataCodes;

	public WordOfTheDayManager(MainActivityBase base)
	{
		this.base = base;
	}

	/**
	 * Today's feed for the comma-separated widget codes; null when it can't be read or parsed.
	 */
	public static HomepageData readDataFromWeb(Context context, String widgetCodes)
	{
		// Takes the current moment; SimpleDateFormat then formats it in the default time zone, so
		// the request names the local calendar day.
		return readDataFromWeb(context, widgetCodes, new Date());
	}

	private static HomepageData readDataFromWeb(Context context, String widgetCodes, Date day)
	{
		// The date uses the US locale so the digits stay ASCII whatever the device language; the
		// codes are URL-encoded because they are a comma-separated list.
		String url = FEED_URL + "?w=" + Utils.urlEncode(widgetCodes) + "&date=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
		String xml = Utils.readStringFromURL(url, true);
		// An empty reply gives null rather than empty data, so getHomepage can keep what it
		// already has.
		if (xml.length() == 0)
			return null;
		try
		{
			// The birthday from settings goes to the handler, just as it goes to the empty
			// HomepageData in getHomepage.
			TfdXMLParser parser = new TfdXMLParser(Settings.getInstance(context).getBirthday());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the handler reads localName, which only a namespace-aware parser fills
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
			return parser.getData();
		}
		catch (Exception e)
		{
			// Any parser or handler exception, such as one from a malformed feed, is logged and
			// gives null, the same as an empty reply.
			Utils.logE("Failed to parse the daily feed. " + e.toString());
			return null;
		}
	}

	/**
	 * The homepage with the visible widgets, or with the given widget only. Feed widgets whose
	 * data could not be read are left out.
	 */
	public String getHomepage(Widget oneWidgetOnly)
	{
		Settings settings = Settings.getInstance(base);
		WidgetList widgetList = settings.widgetList;
		EnumSet<Widget> widgets = widgetList.getVisibleWidgets();
		// The feed is requested for every visible widget even when only one widget is shown, so
		// the cache keeps matching the full homepage. For example, with A and B visible and
		// oneWidgetOnly C, codes for A, B and C are read but only C is rendered.
		EnumSet<Widget> feedWidgets = EnumSet.copyOf(widgets);
		if (oneWidgetOnly != null)
		{
			feedWidgets.add(oneWidgetOnly);
			widgets = EnumSet.of(oneWidgetOnly);
		}
		String codes = widgetList.getWidgetCodes(feedWidgets);

		HomepageData page;
		// The lock makes the check, read and store one step, so two concurrent calls neither both
		// fetch nor pair data with the other call's codes; a second caller waits while the network
		// read runs.
		synchronized (this)
		{
			// A failed read leaves data and dataCodes unchanged, so the page falls back to the
			// older feed even when that feed was read for other codes.
			if (data == null || !codes.equals(dataCodes) || data.isOutOfDate(base))
			{
				Utils.logD("Reading the daily feed: " + codes);
				HomepageData fresh = readDataFromWeb(base, codes);
				if (fresh != null)
				{
					data = fresh;
					dataCodes = codes;
				}
			}
			// page is taken under the lock, so the rendering below works on one object even if
			// another call replaces data in the meantime.
			page = (data != null) ? data : new HomepageData(settings.getBirthday());
		}

		boolean adsVisible = settings.isAdsVisible();
		StringBuilder blocks = new StringBuilder();
		// EnumSet iterates in Widget's declaration order, and that order sets the sequence of
		// blocks; each widget is followed by the custom blocks placed at it.
		for (Widget widget : widgets)
		{
			blocks.append(renderWidget(widget, page, false));
			blocks.append(customBlocks(page.customContentBlocks, widget, adsVisible));
		}

		StringBuilder sb = Utils.ReadSourceHTML(base, R.raw.homepage);
		DarkModeManager.setColors(base, sb);
		Utils.SBReplaceAll(sb, "%boxColor%", DarkModeManager.getHomepageBoxBackgroundColor(base));
		Utils.SBReplace(sb, "%lang%", settings.getLanguage());
		// At the top the feed's ad comes before the custom top blocks, and at the bottom after the
		// custom bottom blocks; either ad is left out when ads are hidden or the feed has none.
		Utils.SBReplace(sb, "%topBlocks%", ((adsVisible && page.topAd != null) ? page.topAd : "") + customBlocks(page.customTopBlocks, null, adsVisible));
		Utils.SBReplace(sb, "%bottomBlocks%", customBlocks(page.customBottomBlocks, null, adsVisible) + ((adsVisible && page.bottomAd != null) ? page.bottomAd : ""));
		Utils.SBReplace(sb, "%widgets%", blocks.toString());
		return sb.toString();
	}

	/**
	 * The archive widgets available in the current language, for the day Settings.getArchiveDate
	 * gives.
	 */
	public String getDailyArchive()
	{
		Settings settings = Settings.getInstance(base);
		// The archive day comes from settings, and the feed read here never touches the cached
		// data.
		Date day = settings.getArchiveDate();
		EnumSet<Widget> widgets = settings.widgetList.getAvailableWidgets();
		// The intersection keeps only widgets that are both available in the current language and
		// part of ARCHIVE_WIDGETS, so only their codes are requested.
		widgets.retainAll(WidgetList.ARCHIVE_WIDGETS);

		HomepageData archive = readDataFromWeb(base, settings.widgetList.getWidgetCodes(widgets), day);
		StringBuilder blocks = new StringBuilder();
		if (archive != null)
		{
			for (Widget widget : widgets)
				blocks.append(renderWidget(widget, archive, true));
		}
		// An empty result covers both a failed read and a feed whose widgets all rendered as empty
		// strings.
		if (blocks.length() == 0)
			blocks.append(base.getString(R.string.hp_not_available));

		StringBuilder sb = Utils.ReadSourceHTML(base, R.raw.daily_archive);
		DarkModeManager.setColors(base, sb);
		Utils.SBReplaceAll(sb, "%boxColor%", DarkModeManager.getHomepageBoxBackgroundColor(base));
		// Long date format in the device's default locale, unlike the fixed US-format date sent to
		// the server.
		Utils.SBReplace(sb, "%date%", DateFormat.getDateInstance(DateFormat.LONG).format(day));
		Utils.SBReplace(sb, "%widgets%", blocks.toString());
		return sb.toString();
	}

	/**
	 * The widget's block from its raw page; "" for a feed widget without data.
	 */
	private String renderWidget(Widget widget, HomepageData page, boolean isArchive)
	{
		Settings settings = Settings.getInstance(base);
		StringBuilder sb;
		switch (widget)
		{
		case WORD_OF_THE_DAY:
			HomepageData.WODBlock wod = page.wordOfTheDay;
			// A null title marks a widget the feed had no data for, and the widget is then left
			// off the page.
			if (wod.title == null)
				return "";
			sb = readBlock(R.raw.hp_word_of_the_day, widget);
			Utils.SBReplace(sb, "%link%", wod.link);
			Utils.SBReplace(sb, "%title%", wod.title);
			Utils.SBReplace(sb, "%pron%", wod.pronunciation);
			Utils.SBReplace(sb, "%part%", wod.part);
			Utils.SBReplace(sb, "%definition%", wod.definition);
			Utils.SBReplace(sb, "%synonyms%", wod.synonyms);
			Utils.SBReplace(sb, "%usage%", wod.usage);
			fillNotification(sb, widget, isArchive);
			break;
		case IDIOM_OF_THE_DAY:
		case ARTICLE_OF_THE_DAY:
		case QUOTE_OF_THE_DAY:
		case DAY_IN_HISTORY:
		case TODAYS_BIRTHDAY:
		case TODAYS_HOLIDAY:
		case IN_THE_NEWS:
			// The cast relies on getData returning a DataBlock for each of these seven widgets.
			HomepageData.DataBlock block = (HomepageData.DataBlock)page.getData(widget);
			if (block.title == null)
				return "";
			// Quote of the day has its own template; the other six widgets share hp_feed_item.
			sb = readBlock(widget == Widget.QUOTE_OF_THE_DAY ? R.raw.hp_quote_of_the_day : R.raw.hp_feed_item, widget);
			Utils.SBReplace(sb, "%link%", block.link);
			Utils.SBReplace(sb, "%title%", block.title);
			// Image markup is inserted only when the block has an image link; otherwise the
			// placeholder becomes empty.
			Utils.SBReplace(sb, "%img%", (block.img.link != null) ? block.img.toHTML() : "");
			Utils.SBReplace(sb, "%description%", block.description);
			fillNotification(sb, widget, isArchive);
			break;
		case MATCHUP:
		case MISMATCH:
			// Row i fills %wi% from column 0 and, from column 1, %di% for Match Up or %ci% for
			// Mismatch; for example, Match Up row 2 fills %w2% and %d2%. An unset first word means
			// the feed had no game data.
			String[][] words = (widget == Widget.MATCHUP) ? page.matchUp : page.mismatch;
			if (words[0][0] == null)
				return "";
			sb = readBlock(widget == Widget.MATCHUP ? R.raw.hp_matchup : R.raw.hp_mismatch, widget);
			for (int i = 0; i < words.length; i++)
			{
				Utils.SBReplaceAll(sb, "%w" + i + "%", htmlEncode(words[i][0]));
				Utils.SBReplaceAll(sb, (widget == Widget.MATCHUP ? "%d" : "%c") + i + "%", htmlEncode(words[i][1]));
			}
			break;
		case HOROSCOPE:
			sb = readBlock(R.raw.hp_horoscope, widget);
			Utils.SBReplace(sb, "%horoscope%", page.horoscope.renderHTML(base));
			break;
		case USER_PROFILE:
			sb = readBlock(R.raw.hp_user_profile, widget);
			boolean loggedIn = settings.isUserLoggedIn();
			// Only the name is HTML-encoded here. Guests get the hp_guest string and a profile
			// block hidden by display:none, though points, level and brain are still filled from
			// the stored profile.
			Utils.SBReplace(sb, "%name%", loggedIn ? htmlEncode(settings.userProfile.name) : base.getString(R.string.hp_guest));
			Utils.SBReplace(sb, "%points%", Integer.toString(settings.userProfile.points));
			Utils.SBReplace(sb, "%level%", Integer.toString(settings.userProfile.level));
			Utils.SBReplace(sb, "%brain%", Integer.toString(settings.userProfile.brain));
			Utils.SBReplace(sb, "%profileStyle%", loggedIn ? "" : "display:none;");
			Utils.SBReplace(sb, "%profileUrl%", loggedIn ? settings.userProfile.profileUrl : "");
			break;
		case WHATS_NEW:
			sb = readBlock(R.raw.hp_whats_new, widget);
			Utils.SBReplace(sb, "%version%", Settings.APP_VERSION);
			break;
		case WEATHER:
			sb = readBlock(R.raw.hp_weather, widget);
			break;
		case HANGMAN:
			sb = readBlock(R.raw.hp_hangman, widget);
			break;
		case SPELLING_BEE:
			sb = readBlock(R.raw.hp_spelling_bee, widget);
			break;
		case WORD_MAKER:
			sb = readBlock(R.raw.hp_word_maker, widget);
			break;
		case WORDHUB:
			sb = readBlock(R.raw.hp_wordhub, widget);
			break;
		// Widgets without a case contribute nothing to the page.
		default:
			return "";
		}
		return sb.toString();
	}

	private StringBuilder readBlock(int rawId, Widget widget)
	{
		StringBuilder sb = Utils.ReadSourceHTML(base, rawId);
		// Every template gets the widget's order value as %widgetId% and its display name,
		// replaced wherever they occur.
		Utils.SBReplaceAll(sb, "%widgetId%", Integer.toString(widget.getOrderValue()));
		Utils.SBReplaceAll(sb, "%widgetName%", Settings.getInstance(base).widgetList.getDisplayName(widget));
		return sb;
	}

	/**
	 * The notification button shows the widget's notification time; the archive has none.
	 */
	private void fillNotification(StringBuilder sb, Widget widget, boolean isArchive)
	{
		TfdNotifications.FeedNotification n = Settings.getInstance(base).notifications.get(widget);
		Utils.SBReplace(sb, "%notifStyle%", isArchive ? "display:none;" : "");
		// Time uses %02d:%02d in the US locale, so hour 7 and minute 5 show as 07:05; a widget
		// without a notification entry shows the hp_notification_off string.
		Utils.SBReplace(sb, "%notifTime%", (n == null) ? base.getString(R.string.hp_notification_off) : String.format(Locale.US, "%02d:%02d", n.hour, n.minute));
	}

	/**
	 * The feed's custom blocks (all of them, or those placed at the given widget); ad blocks only
	 * while ads are shown.
	 */
	private static String customBlocks(ArrayList<WidgetItem> items, Widget position, boolean adsVisible)
	{
		StringBuilder sb = new StringBuilder();
		for (WidgetItem item : items)
		{
			// A null position selects blocks at every position, as the top and bottom slots need.
			// A block is shown only if it has data, and an ad block only while ads are visible;
			// each is wrapped in a div of class block.
			if ((position == null || item.position == position) && (adsVisible || !item.isAd) && item.data != null)
				sb.append("<div class='block'>").append(item.data).append("</div>");
		}
		return sb.toString();
	}

	private static String htmlEncode(String s)
	{
		// Null gives "" so a missing word renders as empty text.
		return (s == null) ? "" : TextUtils.htmlEncode(s);
	}
}
