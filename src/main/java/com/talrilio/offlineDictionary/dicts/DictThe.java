/*
 * Offline thesaurus dictionary backed by one table. startDict recreates the Thesaurus table, and
 * each fillRow reads an int and a Latin-1 string from the data file and inserts them as rowid and
 * txt. removeDict drops the table after the base cleanup, and renderArticle reads one row back as
 * HTML inside an anchor and a div.
 */
package com.talrilio.offlineDictionary.dicts;

import android.database.sqlite.SQLiteDatabase;

import com.talrilio.offlineDictionary.DictionaryInfo;
import com.talrilio.offlineDictionary.OfflineDict;

import java.io.IOException;

public class DictThe extends OfflineDict
{
	public DictThe(DictionaryInfo nfo, SQLiteDatabase db)
	{
		super(nfo, db);
	}

	@Override
	protected int getDictFlag()
	{
		return DICT_FLAG_THESAURUS;
	}

	@Override
	public void startDict() throws DictException
	{
		execSQL("DROP TABLE IF EXISTS Thesaurus");
		// Like Definition: the rowid is the block number read from the data file.
		execSQL("CREATE TABLE Thesaurus (txt TEXT)");
	}

	@Override
	protected void startFill() throws DictException
	{
		prepareIns("INSERT INTO Thesaurus (rowid, txt) VALUES (?, ?)");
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
		execSQL("DROP TABLE IF EXISTS Thesaurus");
	}

	@Override
	public String renderArticle(int idx)
	{
		// An empty text is returned as it is, with no wrapper or anchor.
		String ret = extractDataFromBLOB("select txt from Thesaurus where rowid = ?", idx);
		// Synonyms that are headwords of the index become links to their articles.
		if (ret.length() > 0)
			ret = "<a name='thesaurus'></a><div id='thesaurus'>" + dIndex.tryConvertToLinks(ret, nfo.lang) + "</div>";
		return ret;
	}
}
