/*
 * A SAX handler that builds a HomepageData from an XML feed divided into typed channel elements.
 * startElement records context: the current channel, the item count, the matchup column, the
 * horoscope entry, the ad position and the custom block. characters collects text into one shared
 * buffer. endElement takes the trimmed buffer, clears it, and stores the text in the field that
 * context selects. Anchor elements are written back into the buffer as HTML, so links survive
 * inside field text. Callers construct it with a birth date, run the parse, then read getData.
 */
package com.talrilio.homepage;

import com.talrilio.Settings;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.utils.Utils;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TfdXMLParser extends DefaultHandler
{
	private HomepageData data;

	public HomepageData getData()
	{
		return data;
	}
	
	/**
	 * The birth date goes on to the Horoscope; a time value of 0 means no sign, and horoscope
	 * channels are then skipped.
	 */
	TfdXMLParser(Date birthDate)
	{
		data = new HomepageData(birthDate);
	}
	
	/**
	 * Constants must match element local names exactly, because valueOf is case-sensitive.
	 */
	public enum Tag {
      root,header,language,copyright,lastBuildDate,pubDate,error,channel,item,link,part,definition,synonyms,usage,discussion,description,lived,title,
      a,img,group1,group2,word,date,pron,videoURL,unknown 
    };
	  
	public enum Channel {
      word_of_the_day,article_of_the_day,quote_of_the_day,this_day_in_history,todays_birthday,in_the_news,ad,matchup, horoscope, unknown,adPRO,custom, todays_holiday,
      es_word_of_the_day, es_matchup, mismatch, es_mismatch, idiom_of_the_day
    };    

	/**
	 * valueOf throws for an unlisted name, and for null when the type attribute is missing; both
	 * become unknown.
	 */
	private Channel getChannel(String str)
	{
		Channel c;
		try{
			c = Channel.valueOf(str);
		}
			catch(Exception e)
		{
			c = Channel.unknown;
		}
		return c;
	}

	private Tag getTag(String str)
	{
		
		Tag c;
		try{
			c = Tag.valueOf(str);
		}
			catch(Exception e)
		{
			c = Tag.unknown; 
		}
		return c;
	}
	
	/**
	 * Shared across elements; every non-anchor end tag clears it, so a parent element keeps only
	 * the text that follows its last child.
	 */
	private StringBuilder cStr = new StringBuilder();
    private Channel cChannel;
    /**
     * Counts item elements within the current channel; only the first item's fields are stored.
     */
    private int itemNum;
    
    /***** MATCHUP/MISMATCH *****/
    private int matchUpGroup, matchUpIdx, mismatchGroup, mismatchIdx;
    
    /***** HOROSCOPE *****/
    private Horoscope.HoroscopeData cHoroscope;
    private String cHoroscopeItemName;
    
    /***** AD+ ****/
    private boolean isBottomAd;
    
    /***** Custom block ****/
    private boolean includeCustomBlock;
    
    /**
     * Reset at each item start, so endElement writes text only into a block created for that same
     * item.
     */
    private WidgetItem currentCustomBlock;
    
    /**
     * Dispatch uses localName, which SAX fills only when the parser is namespace-aware; otherwise
     * every tag maps to unknown.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
    	Tag cTag = getTag(localName);

    	// Anchors return early and never end the field they sit in; their markup becomes part of
    	// that field's text.
    	if (cTag == Tag.a)
    	{
    		String link = atts.getValue("href");
    		if (link != null) cStr.append("<a href='" + link + "'>");
    		return;
    	}
    	if (cTag == Tag.unknown) return;
    	// Each channel start clears the custom flag, so one custom channel's setting cannot carry
    	// over to the next channel.
    	if (cTag == Tag.channel) 
    	{
    		cChannel = getChannel(atts.getValue("type"));
    		includeCustomBlock = false;
    	}
    	
    	if (cTag == Tag.item)
    		currentCustomBlock = null;
    	
    	// Elements before the first channel are ignored.
    	if (cChannel == null) return;
    	switch(cChannel)
    	{
		case es_word_of_the_day:
    	case word_of_the_day:
    	case article_of_the_day:
    	case todays_birthday:
    	case todays_holiday:
    	case quote_of_the_day:
    	case this_day_in_history:
    	case in_the_news:
    	case idiom_of_the_day:
    		if (cTag == Tag.channel) itemNum = 0;	
    		if (cTag == Tag.item) itemNum++;
    		// For example, an img in the second item sees itemNum 2 and is skipped.
    		if ((itemNum == 1) && (cTag == Tag.img))
    		{
    			HomepageData.DataBlock dataBlock = getChannelData(cChannel); 
    			if (dataBlock == null) break;
    			try
    			{
	    			dataBlock.img.link = atts.getValue("src");
	    			dataBlock.img.width = Integer.parseInt(atts.getValue("width"));
	    			dataBlock.img.height = Integer.parseInt(atts.getValue("height"));
    			}
    			catch(Exception e)
    			{
    				//just don't use the image in the case data downloaded from the server is not actual and fields in xml are not found
    			}
    		}
    		break;
		case es_matchup:
    	case matchup:
    		// group1 fills column 0 and group2 fills column 1, each starting again from row 0.
    		if (cTag == Tag.group1){matchUpGroup = 0; matchUpIdx = 0;}
    		if (cTag == Tag.group2){matchUpGroup = 1; matchUpIdx = 0;}
    		break;
		case es_mismatch:
    	case mismatch:
    		if (cTag == Tag.group1){mismatchGroup = 0; mismatchIdx = 0;}
    		if (cTag == Tag.group2){mismatchGroup = 1; mismatchIdx = 0;}
    		break;
    	case horoscope:
    		// With no sign, no entry is created and the item name is never set, so endElement also
    		// skips these items.
    		if (data.horoscope.zodiacSign == null) break;
    		if (cTag == Tag.date)
    		{
        		// Date.parse throws on a value it cannot read. The entry is added right away, and
        		// later item elements fill in its text.
        		Date dt = new Date(Date.parse(atts.getValue("value")));
    			cHoroscope = data.horoscope.new HoroscopeData();
    			cHoroscope.date = dt;
    			data.horoscope.add(cHoroscope);
    		}
    		if (cTag == Tag.item) cHoroscopeItemName = atts.getValue("name");
    		break;
    	case ad:
    	case adPRO:
    		
    		// The XOR selects one ad channel per build. In a free build, ad gives false^true,
    		// which is true, and adPRO gives true^true, which is false. In a paid build, only
    		// adPRO passes.
    		if((cChannel == Channel.adPRO ^ Utils.isFree()) && (cTag == Tag.item))
    		{
    			isBottomAd = "bottom".equals(atts.getValue("position"));
    		}
    		break;
    	case custom:
    		if(cTag == Tag.channel)
    		{
    			// Only an exact "Android" target enables the channel's items, and only "always"
    			// turns the bottom banner on.
    			includeCustomBlock = "Android".equals(atts.getValue("target"));
    			if(includeCustomBlock)
    			{
    				boolean showBottomBanner = (atts.getValue("showBottomBanner") != null) && ("always".equals(atts.getValue("showBottomBanner")));
    				try {
						Settings.getInstance(MainActivityBase.getThis()).setShowBottomBannerOnContentPages(showBottomBanner);
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    		}
    		else if(includeCustomBlock && cTag == Tag.item)
    		{
        		// Items without a position are skipped; type defaults to "ad", and only "info" or
        		// "ad" is accepted.
        		if(atts.getValue("position") == null) break;
        		String type = "ad";
        		if(atts.getValue("type") != null) type = atts.getValue("type").toLowerCase();
        		if(!("info".equals(type) || "ad".equals(type))) break; 
        		String position = atts.getValue("position").toLowerCase();
        		currentCustomBlock = getWidgetByCode(position);
        		if(currentCustomBlock == null) break;
        		currentCustomBlock.isAd = "ad".equals(type);
        		if(atts.getValue("minVer") != null) currentCustomBlock.minVersion = atts.getValue("minVer");
        		if(atts.getValue("maxVer") != null) currentCustomBlock.maxVersion = atts.getValue("maxVer");
        		// A block that fails the version check is left out of every list, but it stays
        		// current, so endElement still writes its text.
        		if(!checkCustomBlockVersion(currentCustomBlock)) break;
        		// Any position other than top or bottom names a content widget, and the block goes
        		// into the content list.
        		if(!(position.equals("top") || position.equals("bottom")))
        			data.customContentBlocks.add(currentCustomBlock);
        		else if(position.equals("top"))
        		{
        			currentCustomBlock.isCustom = true;
        			data.customTopBlocks.add(currentCustomBlock);
        		}
        		else if(position.equals("bottom"))
        		{
        			currentCustomBlock.isCustom = true;
        			data.customBottomBlocks.add(currentCustomBlock);
        		}
    		}
    	}
    }
    
    /**
     * Keeps the block only when minVersion ≤ APP_VERSION ≤ maxVersion, with both ends inclusive as
     * judged by Utils.isVersionLessOrEqual.
     */
    private static boolean checkCustomBlockVersion(WidgetItem wi)
    {
    	return Utils.isVersionLessOrEqual(Settings.APP_VERSION, wi.maxVersion) && Utils.isVersionLessOrEqual(wi.minVersion, Settings.APP_VERSION);
    }
    
    /**
     * Returns a new WidgetItem on each call, so each feed item gets its own object; an
     * unrecognized code gives null, and the item is then dropped.
     */
    private WidgetItem getWidgetByCode(String code)
    {
    	//HOMEPAGE WIDGETS
    	if(code.equals("word_of_the_day") || code.equals("es_word_of_the_day")) return new WidgetItem(Widget.WORD_OF_THE_DAY, "");
    	if(code.equals("article_of_the_day")) return new WidgetItem(Widget.ARTICLE_OF_THE_DAY, "");
    	if(code.equals("quote_of_the_day")) return new WidgetItem(Widget.QUOTE_OF_THE_DAY, "");
    	if(code.equals("this_day_in_history")) return new WidgetItem(Widget.DAY_IN_HISTORY, "");
    	if(code.equals("todays_birthday")) return new WidgetItem(Widget.TODAYS_BIRTHDAY, "");
    	if(code.equals("todays_holiday")) return new WidgetItem(Widget.TODAYS_HOLIDAY, "");
    	if(code.equals("in_the_news")) return new WidgetItem(Widget.IN_THE_NEWS, "");
    	if(code.equals("match_up") || code.equals("es_matchup")) return new WidgetItem(Widget.MATCHUP, "");
    	if(code.equals("mismatch") || code.equals("es_mismatch")) return new WidgetItem(Widget.MISMATCH, "");
    	if(code.equals("horoscope")) return new WidgetItem(Widget.HOROSCOPE, "");
    	if(code.equals("user_profile")) return new WidgetItem(Widget.USER_PROFILE, "");
    	if(code.equals("weather")) return new WidgetItem(Widget.WEATHER, "");
    	if(code.equals("hangman")) return new WidgetItem(Widget.HANGMAN, "");
    	if(code.equals("spelling_bee")) return new WidgetItem(Widget.SPELLING_BEE, "");
    	if(code.equals("word_maker")) return new WidgetItem(Widget.WORD_MAKER, "");
    	if(code.equals("idiom_of_the_day")) return new WidgetItem(Widget.IDIOM_OF_THE_DAY, "");
    	//CUSTOM BLOCK POSITION
    	if(code.equals("top") || code.equals("bottom")) return new WidgetItem(Widget.WORD_OF_THE_DAY, "");
    	return null;
    }
    
    /**
     * The word-of-the-day channels return null because their block is a WODBlock, not a DataBlock,
     * so the img branch breaks for them.
     */
    private HomepageData.DataBlock getChannelData(Channel ch)
    {
    	switch(ch)
    	{
    	case article_of_the_day:
    		return data.articleOfTheDay;
    	case todays_birthday:
    		return data.todaysBirthday;
    	case todays_holiday:
    		return data.todaysHoliday;
    	case quote_of_the_day:
    		return data.quoteOfTheDay;
    	case this_day_in_history:
    		return data.dayInHistory;
    	case in_the_news:
    		return data.inTheNews;
    	case idiom_of_the_day:
    		return data.idiomOfTheDay;
    	}
    	return null;
    }
    
    @Override
    public void endElement (String uri, String localName, String qName) throws SAXException
    {
    	Tag cTag = getTag(localName);
    	if (cTag == Tag.a)
    	{
    		cStr.append("</a>");
    		return;
    	}
    	// Every occurrence of the domain followed by a slash gets the lookup path inserted, so a
    	// word that follows the slash becomes the value of the word query parameter.
    	String str = cStr.toString().trim().replace(".thefreedictionary.com/", ".thefreedictionary.com/_/dict.aspx?h=1&word=");
    	// Cleared even for unknown tags, so their text never leaks into the next stored field.
    	cStr.delete(0, cStr.length());

    	if (cTag == Tag.unknown) return; 
    	if (cChannel == null) return;
    	switch(cChannel)
    	{
    	case es_word_of_the_day:
    	case word_of_the_day:
    		if (itemNum == 1)
    			switch (cTag)
    			{
    			case title:
    				data.wordOfTheDay.title = str;
    				break;
    			case link:
    				data.wordOfTheDay.link = str;
    				break;
    			case part:
    				data.wordOfTheDay.part = str;
    				break;
    			case definition:
    				data.wordOfTheDay.definition = str;
    				break;
    			case pron:
    				data.wordOfTheDay.pronunciation = str;
    				break;
    			case synonyms:
    				data.wordOfTheDay.synonyms = str;
    				break;
    			case usage:
    				data.wordOfTheDay.usage = str;
    				break;
    			}
    		break;
    		
    	case idiom_of_the_day:
    	case article_of_the_day:
    	case todays_birthday:
    	case todays_holiday:
    	case quote_of_the_day:
    	case this_day_in_history:
    	case in_the_news:
    		if (itemNum == 1)
    		{
    			HomepageData.DataBlock dataBlock = getChannelData(cChannel);
    			if (dataBlock == null) break;
    			switch (cTag)
    			{
    			case title:
    				dataBlock.title = str;
    				break;
    			case link:
    				dataBlock.link = str;
    				break;
    			case description:
    				dataBlock.description = str;
    				break;
    			case videoURL:
    				// For this channel, getChannelData returns the IdiomBlock, so the cast matches
    				// the object.
    				if(cChannel == Channel.idiom_of_the_day)
    					((HomepageData.IdiomBlock)dataBlock).videoUrl = str;
    				break;
    			}
    		}
    		break;
    		
    	case matchup:
    	case es_matchup:
    		try
    		{
    			// Only five rows exist; a sixth word in a group throws, the catch drops it, and
    			// the grid keeps the first five.
    			if (cTag == Tag.word)
    				data.matchUp[matchUpIdx++][matchUpGroup] = str;
    		}
    		catch(Exception e)
    		{
    			
    		}
    		break;
    	case mismatch:
    	case es_mismatch:
    		try
    		{
    			if (cTag == Tag.word)
    				data.mismatch[mismatchIdx++][mismatchGroup] = str;
    		}
    		catch(Exception e)
    		{
    			
    		}
    		break;
    	case horoscope:
    		if (cTag == Tag.item)
    		{
    			if(cHoroscopeItemName != null)
    			{	
    				// Text is kept when the name equals the sign case-insensitively, so "aries"
    				// fills Aries. The ad1 and ad2 items fill the ads, and the other signs are
    				// ignored. This relies on a date element having created cHoroscope first.
    				if (cHoroscopeItemName.equalsIgnoreCase(data.horoscope.zodiacSign.toString())) cHoroscope.horoscope = str;
    				if (cHoroscopeItemName.equalsIgnoreCase("ad1")) cHoroscope.ad1 = str;
    				if (cHoroscopeItemName.equalsIgnoreCase("ad2")) cHoroscope.ad2 = str; 
    			}
    		}
    		break;
    	case ad:
    	case adPRO:
    		if((cChannel == Channel.adPRO ^ Utils.isFree()) && (cTag == Tag.item))
    		{
    			// The position was recorded from this item's start tag.
    			if(isBottomAd)
    				data.bottomAd = str;
    			else
    				data.topAd = str;
    		}
    		break;
    	case custom:
    		if(cTag == Tag.item)
    			if(includeCustomBlock && (currentCustomBlock != null))
    				currentCustomBlock.data = str;
    		break;
    	}
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException
    {
    	// A text node can arrive in several chunks, so chunks are appended and read whole in
    	// endElement.
    	cStr.append(ch, start, length);
    }
}
