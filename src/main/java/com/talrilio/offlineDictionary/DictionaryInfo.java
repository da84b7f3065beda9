/*
 * Splits a dictionary id into language, type, short id and subtype, and maps language codes to
 * display names. Example: id "en_def-x" gives lang "en", dictType "def", sId "en_def" and subType
 * "x". An id without '_' makes the constructor throw.
 */
package com.talrilio.offlineDictionary;

import android.content.Context;

import com.talrilio.Language;

import java.util.Hashtable;

public class DictionaryInfo {
	public String id;
	public String sId;
	String dictType;
	public String subType;
	public String lang;
	public int filesCount;
	public long size;
	String nameTranslations; 
	private Hashtable<String, String> names;

	/**
	 * A language without an entry yields null; "?" comes back only when the lookup throws, as
	 * Hashtable does for a null key.
	 */
	public String getName(Context c) {
		try {
			return names.get(Language.getCurrentLanguage(c));
		} catch (Exception e) {
			return "?";
		}		
	}
	
	public DictionaryInfo(String dictionaryId, String translations) {
		id = dictionaryId;
		String[] tmp;
		tmp = dictionaryId.split("_");
		lang = tmp[0];
		tmp = tmp[1].split("-");
		dictType = tmp[0];
		tmp = dictionaryId.split("-");
		sId = tmp[0];
		subType = tmp.length > 1 ? tmp[1] : null;

		nameTranslations = translations;
		
		names = new Hashtable<String, String>();
		tmp = translations.split("\\|");
		for (String trn : tmp) {			
			String[] ntrn = trn.split("@");
			// Translations come as "code@name" pairs split on '|'; a pair without exactly one '@'
			// is skipped.
			if (ntrn.length == 2) {
				names.put(ntrn[0], ntrn[1]);
			}
		}
	}
	
	public DictionaryInfo(String dictionaryId, String translations, int filesCount, long size) {
		this(dictionaryId, translations);
		this.filesCount = filesCount;
		this.size = size;
	}
}
