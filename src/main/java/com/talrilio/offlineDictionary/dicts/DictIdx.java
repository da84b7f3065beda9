/*
 * Keeps one shared GlobalIndex of words for all languages (id, language, text, flag, alias type)
 * and answers lookups against it. Each fillRow binds an int, a UTF-8 string and two bytes, and
 * endDict adds indexes once filling is done. Most searches keep only rows whose flag shares a bit
 * with that language's DictFlags mask. getIndexForWord and _getIndexForWord write the matched
 * language into nfo.lang, and getWordForIndex and getDidYouMean then read it, so lookup order
 * matters.
 */
package com.talrilio.offlineDictionary.dicts;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.talrilio.offlineDictionary.DictionaryInfo;
import com.talrilio.offlineDictionary.OfflineDict;
import com.talrilio.page.Suggestion;
import com.talrilio.utils.Utils;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictIdx extends OfflineDict
{
	public DictIdx(DictionaryInfo nfo, SQLiteDatabase db)
	{
		super(nfo, db);
	}

	@Override
	public void startDict() throws DictException
	{
		// COLLATE NOCASE makes equality and ordering on txt ignore ASCII case, so exact lookups
		// match "Apple" against "apple".
		execSQL("CREATE TABLE IF NOT EXISTS GlobalIndex (id INT, lang CHAR(2) NOT NULL, txt TEXT COLLATE NOCASE, flag INT NOT NULL, alias_type INT NOT NULL);");
		execSQL("CREATE TABLE IF NOT EXISTS DictFlags (lang CHAR(2) NOT NULL UNIQUE, flag INT NOT NULL)");
	}

	@Override
	protected void startFill() throws DictException
	{
		prepareIns("INSERT INTO GlobalIndex (id, lang, txt, flag, alias_type) VALUES (?, '%lang', ?, ?, ?)");
	}

	@Override
	protected void fillRow() throws IOException, DictException
	{
		readAndBind(TfdDictDataType.tfdInt);
		readAndBind(TfdDictDataType.tfdUTF8String);
		readAndBind(TfdDictDataType.tfdByte);
		readAndBind(TfdDictDataType.tfdByte);
		insertRow();
	}

	@Override
    public void endDict() throws DictException
	{
		// The indexes are built after the bulk insert rather than kept up during it, and before
		// the base class finishes.
		execSQL("CREATE INDEX IF NOT EXISTS \"IX_GlobalIndex_ID\" ON \"GlobalIndex\" (\"id\" ASC)");
		execSQL("CREATE INDEX IF NOT EXISTS \"IX_GlobalIndex_TXT\" ON \"GlobalIndex\" (\"txt\" ASC)");
        super.endDict();
    }

	@Override
	public void removeDict() throws DictException
	{
		super.removeDict();
		execSQL("DELETE FROM GlobalIndex WHERE lang = '%lang'");
	}

	public int getIndexForWord(String inputWord)
	{
		Utils.logD("Staring searching for word...");
		// An exact hit prefers rows in the current nfo.lang but may switch nfo.lang to another
		// language.
		int idx = _getIndexForWord(inputWord);
		if (idx != -1)
			return idx;

		Utils.logD("Try another case...");
		String test = lowcaseAndRemoveDiacritics(inputWord);
		idx = _getIndexForWord(test);
		if (idx != -1)
			return idx;

		Utils.logD("Try another word forms...");
		// Morphology works on the lowercased form and only on English entries, so a hit switches
		// nfo.lang to English.
		idx = _morph(test);
		if (idx != -1)
		{
			nfo.lang = "en";
			return idx;
		}

		Utils.logD("Word not found.");
		return -1;
	}

	public StringBuilder advancedSearch(String newText, boolean isStartOnly)
	{
		// isStartOnly gives a prefix match ("cat" → "cat%"); otherwise it is a suffix match
		// ("%cat").
		String likeParam = isStartOnly ? (newText.trim() + "%") : ("%" + newText.trim());
		// If a language has no DictFlags row the subquery yields NULL, the comparison is not true,
		// and its words are left out.
		Cursor cursor = db.rawQuery("SELECT DISTINCT txt, lang FROM GlobalIndex g WHERE txt LIKE ? AND flag & (SELECT flag FROM DictFlags WHERE lang = g.lang ) <> 0 ORDER BY txt LIMIT 500", new String[] { likeParam });
		try
		{
			StringBuilder ret = new StringBuilder();

			while (cursor.moveToNext())
			{
				String word = cursor.getString(0);
				String l = cursor.getString(1);
				ret.append(String.format(Locale.US, "<p><img class='advImg' src='flags/%s.png'/>%s</p>", l, createLink(word, l)));
			}
			return ret;
		}
		finally
		{
			cursor.close();
		}
	}

	public ArrayList<Suggestion> getSuggestions(String txt)
	{
		String likeParam = lowcaseAndRemoveDiacritics(txt) + "%";
		Utils.logD("Getting suggestions...");
		// Alias rows of type 2 are shown as the type 0 word with the same id and language. LIMIT
		// 50 caps raw rows before repeats are merged.
		Cursor cursor = db.rawQuery("select lang, case alias_type when 2 then (select txt from GlobalIndex where id = g.id and lang = g.lang and alias_type = 0) else txt end ttt  from GlobalIndex g where txt like ? AND flag & (SELECT flag FROM DictFlags WHERE lang = g.lang ) <> 0 order by txt limit 50", new String[] { likeParam });
		try
		{
			ArrayList<Suggestion> ret = new ArrayList<Suggestion>();
			Suggestion lastO = null;
			int count = 0;
			// Only adjacent repeats are merged, which works because rows are ordered by txt.
			while (cursor.moveToNext() && (count < 10))
			{
				String l = cursor.getString(0);
				String w = cursor.getString(1);

				// A repeat of the previous word adds its language to that suggestion, if new,
				// instead of a new entry, and does not count toward the 10.
				if ((lastO != null) && w.equalsIgnoreCase(lastO.word))
				{
					if (!lastO.lang.contains(l))
						lastO.lang.add(l);
					continue;
				}

				lastO = new Suggestion(w, l);
				ret.add(lastO);
				count++;
			}

			return ret;
		}
		finally
		{
			cursor.close();
		}
	}

	public boolean checkWordExists(String word, String lang)
	{
		Cursor cursor = db.rawQuery("select 1 from GlobalIndex g where txt = ? and lang = ? and flag & (SELECT flag FROM DictFlags WHERE lang = g.lang ) <> 0", new String[] { word.trim(), lang });

		int count = cursor.getCount();
		cursor.close();

		return count > 0;
	}

	/**
	 * Links the whole text if it is a known word. Otherwise it splits on ';' or ',' and links each
	 * known part, rejoining with ", ". For example, "a;b" becomes "a, b". checkWordExists trims
	 * each part, so " b" still matches "b".
	 */
	private String _tryConvertToLinks(String word, String lang)
	{
		if (checkWordExists(word, lang))
			return createLink(word, lang);

		StringBuilder ret = new StringBuilder();
		for(String curr: word.split(";|,"))
		{
			if (ret.length() > 0)
				ret.append(", ");

			if (checkWordExists(curr, lang))
				ret.append(createLink(curr, lang));
			else
				ret.append(curr);
		}
		return ret.toString();
	}

	
	/**
	 * Group 1 is the text between the last tag inside a ds- div and its closing </div>. For
	 * example, "<div class="ds-x"><b>n.</b>cat</div>" yields "cat".
	 */
	Pattern regExConvToLnk = Pattern.compile("<div class=\"ds-\\w*\">.*?([^<>]*)</div>", Pattern.CASE_INSENSITIVE);
	public String tryConvertToLinks(String txt, String lang)
	{
		if (txt.length() == 0)
			return "";

		Matcher m = regExConvToLnk.matcher(txt);
		StringBuilder ret = new StringBuilder(txt);
		int idx = 0;
		boolean findSmth = false;
		while (m.find())
		{
			String newContent = _tryConvertToLinks(m.group(1), lang);
			// Match positions refer to the original text, so idx adds the net length change of
			// earlier replacements. Replacing "cat" (3 chars) with a 20-char link shifts later
			// positions by 17.
			ret.replace(m.start(1) + idx, m.end(1) + idx, newContent);
			idx += (newContent.length() - (m.end(1) - m.start(1)));
			findSmth = true;
		}
		// Without any ds- div, the whole text is treated as a word list.
		if (!findSmth)
			return _tryConvertToLinks(txt, lang);
		else
			return ret.toString();
	}

	public String getDidYouMean(String word)
	{
		if (nfo.lang.equalsIgnoreCase("zh"))
			return "";

		word = lowcaseAndRemoveDiacritics(word);

		ArrayList<String> res = new ArrayList<String>();
		String test;

		// Tries every single-letter deletion and every swap of adjacent letters. For "wrod", the
		// swap at 0 gives "rwod" and the swap at 1 gives "word".
		for (int i = 0; i < word.length(); i++)
		{
			//Missed letter
			test = word.substring(0, i) + word.substring(i + 1);
			if (checkWordExists(test, nfo.lang) && !res.contains(test))
				res.add(test);

			//Exchanged letters
			if (i < word.length() - 1)
			{
				test = word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2);
				if (checkWordExists(test, nfo.lang) && !res.contains(test))
					res.add(test);
			}
		}

		// For words longer than 4 letters, this does a prefix search that drops the last 2 letters
		// (5–6 letters) or the last 3 (longer words). For "hauses", it searches "haus%" and keeps
		// words of 5–7 letters.
		if ((word.length() > 4) && (!nfo.lang.equalsIgnoreCase("ar")) && (!nfo.lang.equalsIgnoreCase("en")))
		{
			int cut = (word.length() > 6) ? 3 : 2;
			String[] other = getWordsLike(word.substring(0, word.length() - cut) + "%", nfo.lang);
			int count = 0;
			for (String s : other)
				if ((Math.abs(s.length() - word.length()) <= 1) && (count++ < 6) && !res.contains(s))
					res.add(s);
		}

		StringBuilder ret = new StringBuilder();
		for (String s : res)
		{
			if (ret.length() > 0)
				ret.append(", ");
			ret.append(createLink(s, nfo.lang));
		}

		return ret.toString();

	}

	public String getWordForIndex(int index)
	{
		// The id is built into the SQL text, and alias_type 0 selects the main form in nfo.lang.
		Cursor cursor = db.rawQuery("select txt from GlobalIndex where id = " + index + " and lang = ? and alias_type = 0 limit 1", new String[] { nfo.lang });
		try
		{
			if (cursor.moveToFirst())
				return cursor.getString(0);
			else
				return "";
		}
		finally
		{
			cursor.close();
		}
	}

	private String[] getWordsLike(String word, String lang)
	{
		Cursor cursor = db.rawQuery("select txt from GlobalIndex g where txt LIKE ? and lang = ? and flag & (SELECT flag FROM DictFlags WHERE lang = g.lang ) <> 0", new String[] { word.trim(), lang });
		try
		{
			// The array is sized from the row count before the rows are read.
			String[] ret = new String[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext())
				ret[index++] = cursor.getString(0);

			return ret;
		}
		finally
		{
			cursor.close();
		}
	}

	private int _getIndexForWord(String word, String lang)
	{
		Cursor cursor = db.rawQuery("select id from GlobalIndex where txt = ? and lang = ? limit 1", new String[] { word, lang });
		try
		{
			if (cursor.moveToFirst())
				return cursor.getInt(0);
			else
				return -1;
		}
		finally
		{
			cursor.close();
		}
	}

	private int _getIndexForWord(String word)
	{
		// "lang != ?" is 0 for the current language, so its rows sort first.
		Cursor cursor = db.rawQuery("select id, lang from GlobalIndex where txt = ? order by lang != ? limit 1", new String[] { word, nfo.lang });
		try
		{
			if (cursor.moveToFirst())
			{
				nfo.lang = cursor.getString(1);
				return cursor.getInt(0);
			}
			else
				return -1;
		}
		finally
		{
			cursor.close();
		}
	}

	private boolean _isSuff(String word, String sfx)
	{
		// At least two letters must remain before the suffix: "cities" qualifies for "ies", but
		// "dies" does not.
		return word.endsWith(sfx) && (word.length() > (sfx.length() + 1));
	}

	private int _tst(String word, int len, String newEnd)
	{
		// Drops len letters, appends newEnd and looks the result up in English only.
		return _getIndexForWord(word.substring(0, word.length() - len) + newEnd, "en");
	}

	private int _tst(String word, int len)
	{
		return _tst(word, len, "");
	}

	/**
	 * Checks run in order and the first hit wins. A word ending in "ies" that fails its own check
	 * then goes on to the "es" and "s" checks. For example, "boxes" tries "boxe", then "box".
	 */
	private int _morph(String word)
	{
		int t;

		if (_isSuff(word, "ies"))
		{
			// cities -> city
			t = _tst(word, 3, "y");
			if (t != -1) return t;
		}

		if (_isSuff(word, "es"))
		{
			t = _tst(word, 1);
			if (t != -1) return t;
			t = _tst(word, 2);
			if (t != -1) return t;
		}

		if (_isSuff(word, "s"))
		{
			t = _tst(word, 1);
			if (t != -1) return t;
		}

		if (_isSuff(word, "ing"))
		{
			t = _tst(word, 3, "e");
			if (t != -1) return t;
			t = _tst(word, 3);
			if (t != -1) return t;
		}

		if (_isSuff(word, "ed"))
		{
			t = _tst(word, 2, "e");
			if (t != -1) return t;
			t = _tst(word, 2);
			if (t != -1) return t;
			// Handles a doubled consonant: in "stopped", the letters at positions 3 and 4 are both
			// 'p', so dropping three letters gives "stop".
			if ((word.length() > 5) && (word.charAt(word.length() - 4) == word.charAt(word.length() - 3)))
			{
				t = _tst(word, 3);
				if (t != -1) return t;
			}

		}


		if (_isSuff(word, "men"))
		{
			// "firemen" → "fireman".
			t = _tst(word, 2, "an");
			if (t != -1) return t;
		}

		if (_isSuff(word, "est"))
		{
			// "fastest" → "fast"; "latest" tries "lat", then "late".
			t = _tst(word, 3);
			if (t != -1) return t;
			t = _tst(word, 2);
			if (t != -1) return t;
		}

		if (_isSuff(word, "er"))
		{
			// "taller" → "tall"; "later" tries "lat", then "late".
			t = _tst(word, 2);
			if (t != -1) return t;
			t = _tst(word, 1);
			if (t != -1) return t;
		}

		return -1;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String lowcaseAndRemoveDiacritics(String word)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			// NFD splits accented letters into a base letter and combining marks, and the regex
			// then removes the marks, so "Café" becomes "cafe". On older APIs the text is only
			// lowercased.
			return Normalizer.normalize(word, Normalizer.Form.NFD)
				      .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
		}
		else
			return word.toLowerCase();
	}

	@Override
	public String renderArticle(int idx)
	{
		return null;
	}
}
