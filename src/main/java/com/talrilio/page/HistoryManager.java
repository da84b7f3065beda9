/*
 * Keeps a browser-style back and forward list on top of PageManager's stored list, with the newest
 * page last. position marks the page shown now. goBack and goForward only move it, while add drops
 * the forward pages, appends, trims the oldest and saves. Only the pages are saved, so a new
 * instance starts at the newest.
 */
package com.talrilio.page;

import android.content.Context;

/**
 * Back and forward history: the pages in the order they were shown (oldest first) and the
 * position of the one shown now. Adding a page drops the pages ahead of that position.
 */
public class HistoryManager extends PageManager {

	/**
	 * Index in pages of the page shown now; -1 while the history is empty.
	 */
	private int position;

	/**
	 * A non-empty file name keeps the pages in that file (the position restarts at the newest).
	 * limit is the most pages kept, -1 for no limit.
	 */
	public HistoryManager(Context context, String fileName, int limit) {
		// Duplicates are allowed (unique false). The super constructor loads the pages first, so
		// their count can set the position.
		super(context, fileName, limit, false);
		// An empty list gives -1.
		position = pages.size() - 1;
	}

	/**
	 * Makes the page the newest step. A page equal to the one shown now replaces it instead of
	 * adding a second step for it (a reload).
	 */
	@Override
	public void add(PageInfo page) {
		if (page == null) {
			return;
		}
		// Example: pages A, B, C at position 0 after two goBack calls; adding D removes C and B,
		// leaving A, D.
		while (pages.size() > position + 1) {
			pages.removeLast();
		}
		// Uses PageInfo.equals, which ignores bookmark data. set stores the new object, so its
		// fields replace the old ones.
		if (position >= 0 && pages.get(position).equals(page)) {
			pages.set(position, page);
		} else {
			pages.addLast(page);
		}
		// A limit of 0 leaves the list empty, and the line below then sets position to -1.
		while (_limit >= 0 && pages.size() > _limit) {
			pages.removeFirst();
		}
		position = pages.size() - 1;
		save();
	}

	public boolean canGoBack() {
		return position > 0;
	}

	public boolean canGoForward() {
		return position < pages.size() - 1;
	}

	/**
	 * The previous page, which becomes the one shown; null when there is none.
	 */
	public PageInfo goBack() {
		if (!canGoBack()) {
			return null;
		}
		// The position moves before the read, so the returned page is the new current one.
		return pages.get(--position);
	}

	/**
	 * The next page, which becomes the one shown; null when there is none.
	 */
	public PageInfo goForward() {
		if (!canGoForward()) {
			return null;
		}
		return pages.get(++position);
	}

	@Override
	public void clear() {
		// super.clear also saves the empty list.
		super.clear();
		position = -1;
	}
}
