/*
 * Stores definition text in a Definition table keyed by rowid and renders one entry as HTML.
 * startDict recreates the table and startFill prepares the insert. Each fillRow call binds an int
 * id and a Latin-1 text from the data stream and inserts one row. renderArticle reads that text
 * back by rowid and wraps it for display.
 */
package com.talrilio.offlineDictionary.dicts;

import android.database.sqlite.SQLiteDatabase;

import com.talrilio.offlineDictionary.DictionaryInfo;
import com.talrilio.offlineDictionary.OfflineDict;

import java.io.IOException;

public class DictDef extends OfflineDict
{
	public DictDef(DictionaryInfo nfo, SQLiteDatabase db)
	{
		super(nfo, db);
	}

	@Override
	protected int getDictFlag()
	{
		return DICT_FLAG_DEFINITION;
	}

	@Override
	public void startDict() throws DictException
	{
		execSQL("DROP TABLE IF EXISTS Definition");
		execSQL("CREATE TABLE Definition (txt TEXT)");
	}

	@Override
	protected void startFill() throws DictException
	{
		prepareIns("INSERT INTO Definition (rowid, txt) VALUES (?, ?)");
	}

	@Override
	protected void fillRow() throws IOException, DictException
	{
		readAndBind(TfdDictDataType.tfdInt);
		readAndBind(TfdDictDataType.tfdLatin1String, true);
		insertRow();
	}

	@Override
	public void removeDict() throws DictException
	{
		super.removeDict();
		execSQL("DROP TABLE IF EXISTS Definition");
	}

	@Override
	public String renderArticle(int idx)
	{
		String ret = extractDataFromBLOB("select txt from Definition where rowid = ?", idx);
		// Text that begins with bare table rows gets an enclosing table element; an empty result
		// stays empty and gets no anchor or div.
		if (ret.startsWith("<tr>"))
			ret = "<table>" + ret + "</table>";
		if (ret.length() > 0 )
			ret = "<a name='definition'></a><div id='definition'>" + ret + "</div>";
		return ret;
	}
}
