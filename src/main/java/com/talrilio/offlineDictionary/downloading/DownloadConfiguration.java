/*
 * Turns the stored request string of a DownloadState into a configuration. It reads mode, revision
 * and the dictionary list from the query, sums their sizes, opens the offline database, and
 * creates one OfflineDict per dictionary through the factory. DictNum in the state indexes dict,
 * so getCurrentDictionary follows the download as it advances. The open database is returned in db
 * and is closed here only when setup fails.
 */
package com.talrilio.offlineDictionary.downloading;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talrilio.modes.TfdModeOffline;
import com.talrilio.offlineDictionary.DictionaryFactory;
import com.talrilio.offlineDictionary.DictionaryInfo;
import com.talrilio.offlineDictionary.OfflineDict;
import com.talrilio.offlineDictionary.dicts.DictIdx;
import com.talrilio.utils.Utils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * One download or removal, built from the manager page's request:
 * "about://startOfflineDictDownload?mode=Install&rev=REV&dict=D&dict=D..." where mode is Install or
 * Remove, rev the folder of the data revision on the server, and each D (URL-encoded)
 * "id;filesCount;size;translations", e.g. "en_def;1;2048;en@English Dictionary". Dictionaries
 * are processed in the order given.
 */
public class DownloadConfiguration {

	public static enum DownloadMode {
		Install,
		Remove
	}

	/**
	 * Where a download stands; Settings saves it after every file so it can continue after a
	 * restart.
	 */
	public static class DownloadState {
		/**
		 * DictNum must stay below dict.length, or getCurrentDictionary throws.
		 */
		public int DictNum = 0;
		public int FileNum = 0;
		public long downloadedSize = 0;
		public String rawRequest;

		public DownloadState(String rawRequest) {
			this.rawRequest = rawRequest;
		}
	}

	public OfflineDict[] dict;
	public long totalSize = 0;
	public String dictRevisionPath = null;
	public SQLiteDatabase db;
	public DownloadMode mode = DownloadMode.Install;
	public DownloadState state;

	private DownloadConfiguration(DownloadState state) {
		this.state = state;
	}

	public OfflineDict getCurrentDictionary() {
		return dict[state.DictNum];
	}

	/**
	 * Parses the request and opens the offline database for writing (creating it, its
	 * dictionary list and the index tables when missing). Throws on a bad request or a database problem.
	 */
	public static DownloadConfiguration getDownloadConfiguration(Context context, DownloadState state) throws Exception {
		DownloadConfiguration cfg = new DownloadConfiguration(state);
		ArrayList<DictionaryInfo> infos = new ArrayList<DictionaryInfo>();

		String request = state.rawRequest;
		int q = request.indexOf('?');
		if (q < 0)
			throw new Exception("Bad download request: " + request);
		// Parameters without '=' are skipped and unknown names ignored; a repeated mode or rev
		// keeps the last value, while every dict adds one dictionary.
		for (String param : request.substring(q + 1).split("&")) {
			int eq = param.indexOf('=');
			if (eq < 0) continue;
			String name = param.substring(0, eq);
			String value = URLDecoder.decode(param.substring(eq + 1), "UTF-8");
			if (name.equals("mode")) {
				// valueOf throws IllegalArgumentException for anything but Install or Remove,
				// which aborts the whole request.
				cfg.mode = DownloadMode.valueOf(value);
			} else if (name.equals("rev")) {
				cfg.dictRevisionPath = value;
			} else if (name.equals("dict")) {
				// The limit of 4 keeps any ';' inside the translations part;
				// "en_def;1;2048;en@English Dictionary" gives id en_def, 1 file, size 2048 and the
				// rest as translations. Fewer than three parts throws
				// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
				String[] parts = value.split(";", 4);
				DictionaryInfo nfo = new DictionaryInfo(parts[0], parts.length > 3 ? parts[3] : "", Integer.parseInt(parts[1]), Long.parseLong(parts[2]));
				cfg.totalSize += nfo.size;
				infos.add(nfo);
			}
		}
		// A request with no dict or a total size of zero is rejected before the database is
		// opened.
		if (infos.isEmpty() || cfg.totalSize <= 0)
			throw new Exception("Bad download request: " + request);

		File f = new File(Utils.getStorage(context), TfdModeOffline.DB_NEW_FILE_NAME);
		// An existing file is opened as it is, so a continued download keeps the tables already
		// filled.
		cfg.db = SQLiteDatabase.openOrCreateDatabase(f, null);
		try {
			cfg.db.execSQL("CREATE TABLE IF NOT EXISTS DictList (id TEXT NOT NULL, name TEXT)");

			DictionaryFactory factory = Utils.getDictionaryFactory();
			cfg.dict = new OfflineDict[infos.size()];
			for (int i = 0; i < cfg.dict.length; i++) {
				cfg.dict[i] = factory.createDictionary(infos.get(i), cfg.db);
				if (cfg.dict[i] == null)
					throw new Exception("Unknown dictionary type: " + infos.get(i).id);
				// The index's tables are shared by every dictionary of its language (created only
				// if missing), so a cancel or removal before its first file still finds them.
				if (cfg.dict[i] instanceof DictIdx)
					cfg.dict[i].startDict();
			}
		} catch (Exception e) {
			// Closing before rethrowing keeps a failed setup from leaving the database open.
			cfg.db.close();
			throw e;
		}
		Utils.logD("DATABASE opened for WRITING: " + f.getPath());
		return cfg;
	}
}
