/*
 * Keeps the list of bookmark folders in memory and stores it in a private app file as a byte count
 * followed by the serialized folder objects. The constructor loads that file. add, clear and
 * createNew write it back through save. Name lookups ignore case. When the user is logged in,
 * removing a folder marks it DELETED instead of dropping it, and createNew can then bring that
 * name back by replacing the deleted entry.
 */
package com.talrilio.page.bookmarks;

import android.content.Context;

import com.talrilio.Settings;
import com.talrilio.connect.SyncState;
import com.talrilio.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarkFolderManager {

	public final LinkedList<BookmarkFolder> items = new LinkedList<BookmarkFolder>();
	/**
	 * Only isLimitReached reads this limit; add and createNew do not check it.
	 */
	private final int FOLDER_LIMIT = 100;
	private Context _context;
	private String _fileName;
	
	BookmarkFolderManager(Context context, String fileName) {
		_fileName = fileName;
		_context = context;
		
			// Any failure, such as a missing file or corrupt data, is only logged, and items keeps
			// whatever folders were read before the failure.
			try {
				ObjectInputStream ois;
				ois = new ObjectInputStream(new BufferedInputStream(_context.openFileInput(_fileName)));
				try {
					// The count is one signed byte, matching writeByte in save, so counts from 0
					// to 127 read back as written.
					byte length = ois.readByte();
					for (int i = 0; i < length; ++i) {
						Object o = ois.readObject(); 
						if (o instanceof BookmarkFolder){
							items.add((BookmarkFolder) o);
						}
					}
				} finally {
					ois.close();
				}
			} catch (Exception e) {
				Utils.logW("No stored data found (or data corrupted) in '" + fileName + "'.");
			}
	}
	
	public boolean isLimitReached(){
		return items.size() >= FOLDER_LIMIT;
	}
	/**
	 * Returns the stored instance that equals the argument, matched by name ignoring case or by
	 * the same non-zero folderId, or null when there is none.
	 */
	public BookmarkFolder get(BookmarkFolder folder){
		int i = items.indexOf(folder);
		return i == -1 ? null : items.get(i);
	}

	/**
	 * Write failures are logged and not rethrown, so callers cannot tell whether the file was
	 * updated.
	 */
	public void save() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(_context.openFileOutput(_fileName, Context.MODE_PRIVATE)));
			try {
				oos.writeByte(items.size());

				for (BookmarkFolder i : items) {
					oos.writeObject(i);
				}
			} finally {
				oos.close();
			}
		} catch (Exception e) {
			Utils.logE("Unable to save file '" + _fileName + "'.");
		}
	}

	public void add(BookmarkFolder folder) {
		items.add(folder);
		save();
	}

	public void clear() {
		items.clear();
		save();
	}

	public boolean contains(BookmarkFolder element) {
		for(BookmarkFolder folder : items){
			if(folder.equals(element)){
				return true;
			}
		}
		return false;
	}

	public int count() {
		return items.size();
	}

	/**
	 * Returns the first folder whose name matches ignoring case, including folders marked DELETED;
	 * null or empty names return null without searching.
	 */
	public BookmarkFolder getByName(String name) {
		if ((name == null) || (name.length() == 0)) {
			return null;
		}

		for(BookmarkFolder folder : items){
			if(folder.name.equalsIgnoreCase(name))
				return folder;
		}

		return null;
	}

	public BookmarkFolder getCurrent() {
		return getByName(Settings.getInstance(_context).getCurrentBookmarksFolder());
	}

	public void setCurrent(BookmarkFolder folder) {
		Settings.getInstance(_context).setCurrentBookmarksFolder(folder == null ? null : folder.name);
	}

	/**
	 * Throws for an invalid name. If a live folder with that name already exists, nothing happens.
	 * If the existing folder is marked DELETED, it is removed and a fresh NEW folder is added in
	 * its place.
	 */
	void createNew(String name) {
		if (!validateFolderName(name)) {
			throw new InvalidParameterException();
		}
		BookmarkFolder folder = getByName(name);
		if (folder != null) {
			if(folder.state != SyncState.DELETED) {
				return;
			}
			items.remove(folder);
		}

		add(new BookmarkFolder(name));
		save();
	}

	/**
	 * Rejects null, empty names and any name containing &, ', ", < or >.
	 */
	static boolean validateFolderName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		} else {
			Pattern p = Pattern.compile("[&'\"<>]");
			Matcher m = p.matcher(name);
			return !m.find();
		}
	}
	
	/**
	 * When logged in, the folder stays in the list marked DELETED; otherwise it is removed.
	 * Neither branch saves.
	 */
	void removeFolder(BookmarkFolder folder){
		BookmarkFolder f = get(folder);
		if(f == null) {
			return;
		}

		if(Settings.getInstance(_context).isUserLoggedIn()) {
			f.state = SyncState.DELETED;
		} else {
			items.remove(f);
		}
	}
	
}
