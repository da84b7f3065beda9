/*
 * Ties the bookmark and folder managers together, and the constructor publishes itself as the
 * static current instance. Construction creates the synchronizer, loads both stores, then runs
 * integrityCheck. Bookmarks link to folders only by name, so renaming and removing a folder also
 * update the bookmarks. After a server sync, resolveFoldersAfterSync rebuilds those names from
 * server folder ids. renameFolder and removeFolder do not save, so callers must call save.
 */
package com.talrilio.page.bookmarks;

import com.talrilio.activity.MainActivityBase;
import com.talrilio.connect.BookmarkSynchronizer;
import com.talrilio.connect.SyncState;
import com.talrilio.page.PageInfo;
import com.talrilio.utils.Utils;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.LinkedList;

public class MasterBookmarkManager {
	
	public final BookmarkManager bookmarks;
	public final BookmarkFolderManager folders;
	/**
	 * Holds the most recently constructed instance.
	 */
	public static MasterBookmarkManager current;
	
	private MainActivityBase base;
	private final BookmarkSynchronizer bookmarkSynchronizer;

	
	public LinkedList<PageInfo> getBookmarks(){
		return bookmarks.pages;
	}
	public	LinkedList<BookmarkFolder> getFolders(){
		return folders.items;
	}
	
	public void save(){
		bookmarks.save();
		folders.save();
	}
	
	public boolean isEmpty(){
		return bookmarks.count() == 0 && folders.count() == 0;
	}
	
	public MasterBookmarkManager(MainActivityBase base) {
		this.base = base;
		current = this;
		bookmarkSynchronizer = new BookmarkSynchronizer(base);
		bookmarks = new BookmarkManager(base);
		folders = new BookmarkFolderManager(base, "bookmark_lists.dat");
		integrityCheck();
	}

	
	/**
	 * When logged out, the callback runs right away, so onFinishedAction must be non-null on that
	 * path.
	 */
	public void syncBookmarks(Runnable onFinishedAction, boolean forceSync) {
		if(!base.settings.isUserLoggedIn()) {
			onFinishedAction.run();
			return;
		}
		bookmarkSynchronizer.sync(onFinishedAction, forceSync);
	}
	

	/**
	 * Bookmarks are renamed before the folder, because the match uses the old name. Names are
	 * compared ignoring case, and the new name is not checked against existing folders.
	 */
	public void renameFolder(BookmarkFolder folder, String newName) {
		if(!BookmarkFolderManager.validateFolderName(newName)) {
			throw new InvalidParameterException();
		}
  
		for (PageInfo i : bookmarks.pages) {
			if (folder.name.equalsIgnoreCase(i.folder)) {
				i.folder = newName;
			}
		}
		folder.state = SyncState.NEW;
		folder.name = newName;
	}
	

	public void newFolder(String folderName) {
		folders.createNew(folderName);
	}

	// Detaches bookmarks that point to folders which no longer exist
	public void integrityCheck(){
		boolean ok = true;
		for (PageInfo bkm : bookmarks.pages){
			if (bkm.folder != null) {
				if (folders.getByName(bkm.folder) == null) {
					Utils.logE("Bookmarks integrity check failed. Folder not found: " + bkm.folder);
					bkm.folder = null;
					ok = false;
				}
			}
		}

		if (ok) {
			Utils.logI("Bookmarks integrity check completed with no errors.");
		}
	}
	
	/**
	 * Every bookmark loses its folder first, and a serverFolderId of 0 leaves it detached. For
	 * example, a bookmark with serverFolderId 7 and a folder with folderId 7 named "Work" ends
	 * with folder "Work". An id that matches no folder leaves null.
	 */
	public void resolveFoldersAfterSync(){
		for(PageInfo i : bookmarks.pages){
			i.folder = null;
			if(i.serverFolderId != 0) {
				for (BookmarkFolder f : folders.items) {
					if (f.folderId == i.serverFolderId) {
						i.folder = f.name;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Bookmarks in the folder are handled before the folder itself, since both matches use its
	 * current name.
	 */
	public void removeFolder(BookmarkFolder folder){
		HashSet<PageInfo> itemsToRemove = new HashSet<PageInfo>();
		for(PageInfo p : bookmarks.pages){
			if( folder.name.equalsIgnoreCase(p.folder) ){
				itemsToRemove.add(p);
			}
		}
		bookmarks.removeBookmarks(itemsToRemove);
		folders.removeFolder(folder);
	}
	
	public void clear(){
		bookmarks.clear();
		folders.clear();
	}


	/**
	 * Logged out, everything is cleared; logged in, all folders and bookmarks are marked DELETED
	 * and a sync is started. Both paths then save.
	 */
	public void removeAll() {
		if(!base.settings.isUserLoggedIn()) {
			clear();
		} else {
			for (BookmarkFolder f : folders.items) {
				f.state = SyncState.DELETED;
			}
			for (PageInfo p : bookmarks.pages) {
				p.state = SyncState.DELETED;
			}
			bookmarkSynchronizer.sync(null, false);
		}
		save();
	}
}
