package com.talrilio.page;

/**
 * An entry of the bookmarks list: a bookmarked page (PageInfo) or a bookmark folder.
 */
public interface IBookmarkListItem {
}
