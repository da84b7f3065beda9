/*
 * Derives a zodiac sign from a birth date and keeps a list of dated horoscope entries, then fills
 * an HTML template from the entry dated today. The sign is fixed at construction; a birth date
 * with time value 0 leaves it null, which means no birthday is set. isActual lets the owner detect
 * that a changed birthday now gives a different sign. Entries are appended through add while
 * parsing, and renderHTML either fills every placeholder from today's entry or hides the main div
 * and shows an error message.
 */
package com.talrilio.homepage;

import android.content.Context;
import android.text.format.DateFormat;

import com.talrilio.R;
import com.talrilio.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Horoscope implements Serializable
{
	private static final long serialVersionUID = 1L;
	public enum ZodiacSign {Aries, Taurus, Gemini, Cancer, Leo, Virgo, Libra, Scorpio, Sagittarius, Capricorn, Aquarius, Pisces};

	public class HoroscopeData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public Date date; 
		public String horoscope; 
		public String ad1; 
		public String ad2; 
	};
	
	public ZodiacSign zodiacSign;
	private List<HoroscopeData> horoscopes = new ArrayList<HoroscopeData>();
	
	/**
	 * Packs the date as month*100+day and checks ascending upper bounds. For example, March 15
	 * gives 315, which passes 219 and stops at 321 (Pisces), and December 25 gives 1225, which
	 * passes every bound and falls through to Capricorn. getMonth is zero-based, hence the +1, and
	 * both getters use the default time zone.
	 */
	static private ZodiacSign getZodiacSignFromDate(Date dt)
    {
        int month = dt.getMonth()+1;
        int day = dt.getDate();
        int monthDay = month * 100 + day;

        if (monthDay <= 120)       //use <=, not < !
            return ZodiacSign.Capricorn;
        if (monthDay <= 219)       //use <=, not < !
            return ZodiacSign.Aquarius;
        if (monthDay <= 321)
            return ZodiacSign.Pisces;
        if (monthDay <= 420)
            return ZodiacSign.Aries;
        if (monthDay <= 521)
            return ZodiacSign.Taurus;
        if (monthDay <= 621)
            return ZodiacSign.Gemini;
        if (monthDay <= 723)
            return ZodiacSign.Cancer;
        if (monthDay <= 823)
            return ZodiacSign.Leo;
        if (monthDay <= 923)
            return ZodiacSign.Virgo;
        if (monthDay <= 1023)
            return ZodiacSign.Libra;
        if (monthDay <= 1122)
            return ZodiacSign.Scorpio;
        if (monthDay <= 1221)
            return ZodiacSign.Sagittarius;
        return ZodiacSign.Capricorn;
    }	
	
	private String getSignSymbolHtml(ZodiacSign zs)
	{
		// The twelve zodiac symbols are consecutive Unicode code points starting at 9800, in enum
		// order: Aries (ordinal 0) gives &#9800; and Pisces (11) gives &#9811;. Reordering the
		// enum breaks this.
		return "&#" + (9800+zs.ordinal()) + ";";
	}
	
	public Horoscope(Date birthDate)
	{
		// A time value of 0 is treated as "birthday not set".
		if(birthDate.getTime() == 0)
			zodiacSign = null;
		else
			zodiacSign = getZodiacSignFromDate(birthDate);		
	}
	
	public boolean isActual(Date birthDay)
	{
    	// Also true when no birthday is set, so a missing birthday never marks the data as stale.
    	return (birthDay.getTime()==0) || (zodiacSign == getZodiacSignFromDate(birthDay));
	}
	
	public void add(HoroscopeData hs)
	{
		horoscopes.add(hs);
	}

	/**
	 * Compares year and day of year in the default calendar and returns the first match. It
	 * returns null when no entry is dated today, including when the list is empty.
	 */
	public HoroscopeData getCurrent() 
	{
		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar dt = new GregorianCalendar();
		for(HoroscopeData d:horoscopes)
		{
			dt.setTime(d.date);
			if (dt.get(Calendar.YEAR) == today.get(Calendar.YEAR) && dt.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
				return d;
		}
		return null;
	}

	public String renderHTML(Context context) 
	{
		HoroscopeData data = getCurrent();
		StringBuilder sb = Utils.ReadSourceHTML(context, R.raw.horoscope);
		Utils.SBReplace(sb,"%maindivstyle%", (data==null) ? "display:none;" : "");
		// A null sign means the birthday was never set; otherwise today's entry is simply missing.
		Utils.SBReplace(sb,"%errorMsg%", (data==null) ? ((zodiacSign == null) ? "Date of birth is not set." : "Horoscope is not available.") : "");
		// Without an entry, only the sign symbol is cleared; the date, text and ad placeholders
		// stay unreplaced inside the hidden div.
		if (data != null)
		{
			Utils.SBReplace(sb,"%signSymbol%", this.getSignSymbolHtml(zodiacSign));
			Utils.SBReplace(sb,"%date%", DateFormat.format("MM/dd/yyyy", data.date).toString());
			Utils.SBReplace(sb,"%horoscope%", data.horoscope);
			Utils.SBReplace(sb,"%ad1%", data.ad1);
			Utils.SBReplace(sb,"%ad2%", data.ad2);
		}
		else
			Utils.SBReplace(sb,"%signSymbol%", "");
		return sb.toString();
	}	
}
