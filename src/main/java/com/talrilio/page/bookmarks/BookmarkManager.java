/*
 * Specializes PageManager for bookmarks stored under "bookmark.online". On construction it moves
 * any pages from the older "bookmark.offline" store into this list, saves, and deletes the old
 * file. It then drops entries whose word is null. Bookmarks refer to folders by name, compared
 * ignoring case. Removals and moves change state in memory without saving.
 */
package com.talrilio.page.bookmarks;

import android.content.Context;

import com.talrilio.Settings;
import com.talrilio.connect.SyncState;
import com.talrilio.page.PageInfo;
import com.talrilio.page.PageManager;
import com.talrilio.utils.Utils;

import java.util.HashSet;
import java.util.LinkedList;

public class BookmarkManager extends PageManager {

	BookmarkManager(Context context) {
		super(context, "bookmark.online", -1, true);

		PageManager offline = new PageManager(context, "bookmark.offline", -1, true );
		if( offline.count() > 0 ){
			Utils.logI("Found old offline bookmarks. Converting it to new format.");
			pages.addAll(offline.pages);
			save();
			context.deleteFile("bookmark.offline");
		}

		LinkedList<PageInfo> brokenBookmarks = new LinkedList<PageInfo>();
		for (PageInfo bkm : pages){
			if( bkm.word == null ){
				brokenBookmarks.add(bkm);
			}
		}
		// The broken entries are removed in memory only; they stay in the file until the next
		// save.
		if( brokenBookmarks.size() > 0 ) {
			Utils.logE("Found " + brokenBookmarks.size() + " broken bookmark.");
			pages.removeAll(brokenBookmarks);
		}

	}
	
	@Override
	public PageInfo get(PageInfo page) {
		int i = pages.indexOf(page);
		return i == -1 ? null : pages.get(i);
	}
	
	/**
	 * When logged in, the stored bookmark is marked DELETED and kept; otherwise it is removed from
	 * pages.
	 */
	private void removeBookmark(PageInfo page) {
		PageInfo q = get(page);
		if(q == null) {
			return;
		}

		if(Settings.getInstance(_context).isUserLoggedIn()) {
			q.state = SyncState.DELETED;
		} else {
			pages.remove(q);
		}
	}
	
	public void removeBookmarks(HashSet<PageInfo> items) {
		for(PageInfo i : items){
			removeBookmark(i);
		}
	}

	/**
	 * Counts bookmarks whose folder name matches ignoring case, including bookmarks marked
	 * DELETED.
	 */
	public int getNumberOfBookmarksInFolder(BookmarkFolder folder) {
		if (folder == null) {
			return 0;
		}

		int i = 0;
		for(PageInfo p : pages){
			if (folder.name.equalsIgnoreCase(p.folder)){
				++i;
			}
		}

		return i;
	}

	/**
	 * An equal existing entry is removed first, so the new instance replaces it and moves to the
	 * end of the list.
	 */
	public void newBookmark(PageInfo page) {
		if(pages.contains(page)){
			pages.remove(page);
		}
		pages.add(page);
	}

	/**
	 * A null target folder detaches the bookmarks from any folder; each moved bookmark is reset to
	 * NEW.
	 */
	public void moveBookmarks(HashSet<PageInfo> listToMove, BookmarkFolder targetFolder) {
		for (PageInfo i : listToMove) {
			PageInfo b = get(i);
			if (b != null) {
				b.folder = targetFolder == null ? null : targetFolder.name;
				b.state = SyncState.NEW;
			}
		}
	}
}
