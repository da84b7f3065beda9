/*
 * Keeps an ordered list of pages, newest first, and mirrors it to a private file by Java
 * serialization: a count, then that many objects. The constructor loads the list, and add and
 * clear rewrite the whole file. Code that changes pages directly must call save itself.
 * HistoryManager reuses the list and storage with its own order.
 */
package com.talrilio.page;

import android.content.Context;

import com.talrilio.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * A list of pages kept in an app-private file (recent pages, bookmarks). An empty file name keeps
 * the list in memory only.
 */
public class PageManager {

	/**
	 * Public and mutable; direct edits reach the file only on the next save.
	 */
	public final LinkedList<PageInfo> pages = new LinkedList<PageInfo>();
	protected Context _context;
	private final String _fileName;
	/**
	 * Most pages kept; -1 for no limit.
	 */
	protected final int _limit;
	/**
	 * When set, adding a page that is already listed moves it to the top instead of listing it
	 * twice.
	 */
	private final boolean _unique;

	/**
	 * Loads the list from the file. A missing or unreadable file leaves it empty, and any object
	 * that is not a PageInfo is skipped.
	 */
	public PageManager(Context context, String fileName, int limit, boolean unique) {
		_context = context;
		_fileName = fileName;
		_limit = limit;
		_unique = unique;

		// A null or empty file name keeps the list in memory only.
		if (!isPersistent()) {
			return;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(_context.openFileInput(_fileName)));
			try {
				// The stored count says how many objects follow. If reading fails midway, the
				// pages already read stay in the list.
				int length = ois.readInt();
				for (int i = 0; i < length; ++i) {
					Object o = ois.readObject();
					if (o instanceof PageInfo) {
						pages.add((PageInfo) o);
					}
				}
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			// One handler covers a missing file, corrupt data and classes that no longer match.
			Utils.logW("No stored data found (or data corrupted) in '" + fileName + "'.");
		}
	}

	private boolean isPersistent() {
		return _fileName != null && _fileName.length() > 0;
	}

	/**
	 * Rewrites the whole file. Failures are only logged.
	 */
	public void save() {
		if (!isPersistent()) {
			return;
		}
		try {
			// MODE_PRIVATE replaces the file's content rather than appending.
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(_context.openFileOutput(_fileName, Context.MODE_PRIVATE)));
			try {
				oos.writeInt(pages.size());
				for (PageInfo p : pages) {
					oos.writeObject(p);
				}
			} finally {
				oos.close();
			}
		} catch (Exception e) {
			Utils.logE("Unable to save file '" + _fileName + "'.");
		}
	}

	/**
	 * Puts the page first (the newest), drops the oldest pages over the limit and saves.
	 */
	public void add(PageInfo page) {
		if (page == null) {
			return;
		}
		if (_unique) {
			// Removes the equal entry, so a listed page with other bookmark data is replaced by
			// the new object, not kept alongside it.
			pages.remove(page);
		}
		pages.addFirst(page);
		// Example: limit 3 with three pages; adding one makes four, and the oldest, last, is
		// dropped.
		while (_limit >= 0 && pages.size() > _limit) {
			pages.removeLast();
		}
		save();
	}

	public PageInfo get(PageInfo page) {
		// Returns the stored object, not the argument, so a lookup page yields the stored folder
		// and sync data.
		int i = pages.indexOf(page);
		return i == -1 ? null : pages.get(i);
	}

	public int count() {
		return pages.size();
	}

	public void clear() {
		pages.clear();
		save();
	}
}
