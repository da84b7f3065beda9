/*
 * Maps a dictionary's type code, compared case-insensitively, to the matching OfflineDict subclass
 * on the given database: "idx", "the" or "def". Any other code yields null, which callers must
 * handle.
 */
package com.talrilio.offlineDictionary;

import android.database.sqlite.SQLiteDatabase;

import com.talrilio.offlineDictionary.dicts.DictDef;
import com.talrilio.offlineDictionary.dicts.DictIdx;
import com.talrilio.offlineDictionary.dicts.DictThe;

public class DictionaryFactory {

	public OfflineDict createDictionary(DictionaryInfo dImp, SQLiteDatabase db) {
		if (dImp.dictType.equalsIgnoreCase("idx"))
			return new DictIdx(dImp, db);
		else if (dImp.dictType.equalsIgnoreCase("the"))
			return new DictThe(dImp, db);
		else if (dImp.dictType.equalsIgnoreCase("def"))
			return new DictDef(dImp, db);
		
		return null;
	}
}
