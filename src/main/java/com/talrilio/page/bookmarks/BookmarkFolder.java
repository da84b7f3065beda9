/*
 * Represents one bookmark folder with its sync state, server folder id, name and creation time,
 * and is serializable so the folder manager can store it in a file.
 */
package com.talrilio.page.bookmarks;

import com.talrilio.connect.SyncState;
import com.talrilio.page.IBookmarkListItem;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class BookmarkFolder implements IBookmarkListItem, Serializable {
	
	public SyncState state = SyncState.NEW;
	public int folderId;
	public String name;
	public Date created = new Date();

	public BookmarkFolder(String name){
		this.name = name;
	}

	/**
	 * Two folders are equal when their names match ignoring case, or when both have the same
	 * non-zero folderId; an id of 0 counts as having no server id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if(o != null && o instanceof BookmarkFolder){
			BookmarkFolder i = (BookmarkFolder)o;
			return name.equalsIgnoreCase( i.name ) ||
					(folderId != 0 && (folderId == i.folderId));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode(){
		return name.toLowerCase(Locale.US).hashCode();
	}

}
