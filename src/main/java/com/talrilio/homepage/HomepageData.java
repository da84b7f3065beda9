/*
 * Holds one downloaded set of homepage content: a block per daily widget, a horoscope, ad strings,
 * two 5x2 word-pair grids and three lists of custom widget items. The constructor creates every
 * block up front, each tagged with its widget, so the parser can fill fields in place and getData
 * can map a widget back to its block. isOutOfDate decides whether the whole object should be
 * replaced, using the horoscope's sign and the construction time. The block classes are non-static
 * inner classes, so each carries a reference to its enclosing HomepageData, and serializing a
 * block also serializes that instance.
 */
package com.talrilio.homepage;

import android.content.Context;

import com.talrilio.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class HomepageData implements Serializable
{
	private static final long serialVersionUID = 2L;
    public abstract class BlockBase implements Serializable
    {
    	private static final long serialVersionUID = 1L;
        public String title, link;
        public Widget widget;
        BlockBase(Widget widget)
        {
        	this.widget = widget;
        }
    }
    
    public class Img implements Serializable
    {
    	private static final long serialVersionUID = 1L;
        public String link;
        public int width, height;
        
        String toHTML()
        {
        	return "<img src=\"" + link + "\" width='" + width + "px' height='" + height +"px' align='left' class='ArtImg' />";
        }
    }
    
    public class DataBlock extends BlockBase implements Serializable
    {
    	private static final long serialVersionUID = 1L;
        public Img img;
        public String description;
        DataBlock(Widget widget)
        {
        	super(widget);
        	img = new Img();
        }
    }
    
    class IdiomBlock extends DataBlock implements Serializable
    {
    	private static final long serialVersionUID = 1L;
        String videoUrl;
        
        IdiomBlock()
        {
        	super(Widget.IDIOM_OF_THE_DAY);        	
        }
    }
    
    public class WODBlock extends BlockBase implements Serializable
    {
    	private static final long serialVersionUID = 1L;
        String part, pronunciation, usage;
        public String definition, synonyms;
        WODBlock()
        {
        	super(Widget.WORD_OF_THE_DAY);        	
        }
    }
    
    WODBlock wordOfTheDay;
    DataBlock articleOfTheDay, quoteOfTheDay, dayInHistory, todaysBirthday, todaysHoliday, inTheNews;
    IdiomBlock idiomOfTheDay;
    public Horoscope horoscope;
    String topAd, bottomAd;
    public String mismatch[][];
    String matchUp[][];
    ArrayList<WidgetItem> customContentBlocks;
    ArrayList<WidgetItem> customTopBlocks;
    ArrayList<WidgetItem> customBottomBlocks;

    /**
     * Set when the object is constructed, not when parsing finishes; isOutOfDate measures the
     * data's age from it.
     */
    private Date downloadDate;
    
    HomepageData(Date birthDate)
    {
    	horoscope = new Horoscope(birthDate);
    	// Five rows of pairs; the parser writes group1 words to column 0 and group2 words to
    	// column 1 of the next row.
    	mismatch = new String[5][2]; 
    	matchUp = new String[5][2]; 
    	wordOfTheDay = new WODBlock();
    	articleOfTheDay = new DataBlock(Widget.ARTICLE_OF_THE_DAY);
    	quoteOfTheDay = new DataBlock(Widget.QUOTE_OF_THE_DAY);
    	dayInHistory = new DataBlock(Widget.DAY_IN_HISTORY);
    	todaysBirthday = new DataBlock(Widget.TODAYS_BIRTHDAY);
    	todaysHoliday = new DataBlock(Widget.TODAYS_HOLIDAY);
    	inTheNews = new DataBlock(Widget.IN_THE_NEWS);
    	idiomOfTheDay = new IdiomBlock();
    	customContentBlocks = new ArrayList<WidgetItem>();
    	customTopBlocks = new ArrayList<WidgetItem>();
    	customBottomBlocks = new ArrayList<WidgetItem>();
    	downloadDate = new Date();
    }

	/**
	 * Only the eight blocks created in the constructor are returned; any other widget, such as the
	 * horoscope or matchup, gets null.
	 */
	public BlockBase getData(Widget widget) 
	{
		switch(widget)
		{
		case ARTICLE_OF_THE_DAY:
			return articleOfTheDay;
		case DAY_IN_HISTORY:
			return dayInHistory;
		case TODAYS_HOLIDAY:
			return todaysHoliday;
		case IN_THE_NEWS:
			return inTheNews;
		case QUOTE_OF_THE_DAY:
			return quoteOfTheDay;
		case TODAYS_BIRTHDAY:
			return todaysBirthday;
		case WORD_OF_THE_DAY:
			return wordOfTheDay;
		case IDIOM_OF_THE_DAY:
			return idiomOfTheDay;
		}
		return null;
	}

	/**
	 * A birthday whose time value is 0 makes isActual return true, so an unset birthday never
	 * forces a refresh; only the age check can. The limit is 7,200,000 ms, which is 2 × 60 × 60 ×
	 * 1000.
	 */
	boolean isOutOfDate(Context context) 
	{
		//horoscope is not actual today
		if (!horoscope.isActual(Settings.getInstance(context).getBirthday())) return true;
		// data is older than two hours
		return (((new Date()).getTime() - downloadDate.getTime()) > 7200000L);
	}
}
