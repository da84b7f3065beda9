/*
 * Runs the bookmarks screen. It lists folders and bookmarks from the shared MasterBookmarkManager,
 * either the root (folders plus bookmarks with no folder) or the bookmarks of one folder.
 * refreshData rebuilds the shared data list under the manager's lock, sorts it and prunes the
 * selection. BookmarkAdapter draws each row from that list and writes checkbox changes into the
 * static selection sets, and refreshToolbar derives menu visibility from the folder, the list and
 * the selection. Each change (add, create or rename, delete, move) goes through the manager and
 * then sync(), which saves and starts a manager sync whose callback refreshes the screen again.
 */
package com.talrilio.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.talrilio.Language;
import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.connect.SyncState;
import com.talrilio.page.IBookmarkListItem;
import com.talrilio.page.PageInfo;
import com.talrilio.page.bookmarks.BookmarkFolder;
import com.talrilio.page.bookmarks.MasterBookmarkManager;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.DialogWithIcons;
import com.talrilio.utils.Utils;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class BookmarksView extends TFDActivity
{
    /**
     * These limits apply only while settings report ads visible and are compared with >=, so a
     * logged-in user with 1999 bookmarks may add one more but at 2000 gets the limit dialog.
     */
    private static final int BOOKMARK_LIMIT_REGISTERED_USER = 2000;
    private static final int BOOKMARK_LIMIT_UNREGISTERED_USER = 1000;


    /**
     * Stored through Settings and also used as the DialogWithIcons item ids in sortBookmarks, so
     * those ids and these values must stay the same.
     */
    private static final int SORT_CHRONOLOGICALLY = 0;
    private static final int SORT_ALPHABETICALLY = 1;
    /**
     * Static, so the selection belongs to the class rather than one activity instance and outlives
     * a recreated activity in the same process; refreshSelection drops entries no longer shown and
     * the row checkboxes add and remove entries.
     */
    private static HashSet<PageInfo> selectedBookmarks = new HashSet<>();
    private static HashSet<BookmarkFolder> selectedFolders = new HashSet<>();


	/**
	 * Wraps the same data list object, so refreshData changes rows in place and only has to notify
	 * the adapter.
	 */
	private BookmarkAdapter adapter;
    private LayoutInflater mInflater;
    private MasterBookmarkManager bookmarkManager;
    private Settings settings;
	/**
	 * Page passed in the intent extra; it is the candidate for the add action and stays null when
	 * no extra was given.
	 */
	private PageInfo _currentPage = null;
    /**
     * Set during a removal flow once at least one folder has been removed, so cancel paths later
     * in the same flow still sync that change.
     */
    private boolean isSomethingRemoved;
    /**
     * Stays null until onCreateOptionsMenu runs; refreshToolbar returns early until then.
     */
    private Menu optionsMenu;
    /**
     * Null means the root view; onCurrentFolderChanged copies it into the manager so the choice is
     * restored next time.
     */
    private BookmarkFolder currentFolder;

	/**
	 * Rows currently shown, rebuilt by refreshData and reordered by doSort; its size is compared
	 * with the selection size in removeSelected.
	 */
	LinkedList<IBookmarkListItem> data = new LinkedList<>();

    /**
     * Set by every sync and cleared in its completion callback, but only an active sync checks it
     * and backs off.
     */
    private boolean isSyncInProgress = false;

    /**
     * Shows the folder name inside a folder and the bookmarks page name at the root; does nothing
     * when there is no action bar.
     */
    private void refreshTitle()
    {
        ActionBar abar = getSupportActionBar();
        if (abar == null) return;

        if (currentFolder == null)
        {
            abar.setTitle(R.string.bookmarks_page_name);
        }
        else abar.setTitle(currentFolder.name);
    }

    /**
     * Order matters: the folder is stored in the manager, the data is rebuilt (which also prunes
     * the selection), and only then is the toolbar refreshed, since its visibility depends on the
     * new list and selection.
     */
    private void onCurrentFolderChanged()
    {
        refreshTitle();
        bookmarkManager.folders.setCurrent(currentFolder);
        refreshData();
        refreshToolbar();
    }

    /**
     * Example: at the root with two bookmarks selected, no folders selected and at least one
     * folder existing, move and delete are shown; also ticking a folder hides move but keeps
     * delete.
     */
    private void refreshToolbar()
    {
        if (optionsMenu == null) return;

        optionsMenu.findItem(R.id.menu_bookmark_add).setVisible(canAdd());
        // New lists can only be made at the root, and only while the manager's folder limit is not
        // reached.
        optionsMenu.findItem(R.id.menu_bookmark_new_list).setVisible(currentFolder == null && !bookmarkManager.folders.isLimitReached());
        optionsMenu.findItem(R.id.menu_bookmark_rename_list).setVisible(currentFolder != null);
        optionsMenu.findItem(R.id.menu_bookmark_move).setVisible(
                selectedBookmarks.size() > 0 && selectedFolders.size() == 0 && bookmarkManager.folders.count()>0);
        optionsMenu.findItem(R.id.menu_bookmark_delete).setVisible(selectedBookmarks.size() > 0 || selectedFolders.size() > 0);

        optionsMenu.findItem(R.id.menu_bookmark_select_all).setVisible(getCurrentNumberOfBookmarks()>0);

        // Refresh starts an active sync, so it is offered only to logged-in users.
        optionsMenu.findItem(R.id.menu_bookmark_refresh).setVisible(settings.isUserLoggedIn());

        // The same item switches roles: with 3 of 5 shown bookmarks selected it reads select all,
        // and with 5 of 5 it reads deselect all, matching what selectAll will do.
        optionsMenu.findItem(R.id.menu_bookmark_select_all)
                .setTitle(selectedBookmarks.size() < getCurrentNumberOfBookmarks() ? R.string.selectAll : R.string.deselectAll);
    }

    /**
     * Drops selected items no longer in data, for example root folders that were ticked before
     * opening a folder. Items are first collected into a separate list because removing from a
     * HashSet while a for-each loop walks it would throw ConcurrentModificationException.
     */
    private void refreshSelection()
    {
        if (selectedFolders.size() > 0)
        {
            LinkedList<BookmarkFolder> toRemoveFolders = new LinkedList<>();
            for (BookmarkFolder folder : selectedFolders)
            {
                // indexOf compares with equals, so an item counts as shown when an equal item is
                // listed.
                if (data.indexOf(folder) == -1) toRemoveFolders.add(folder);
            }
            selectedFolders.removeAll(toRemoveFolders);
        }
        if (selectedBookmarks.size() > 0)
        {
            LinkedList<PageInfo> toRemoveBookmarks = new LinkedList<>();
            for (PageInfo pinfo : selectedBookmarks)
            {
                if (data.indexOf(pinfo) == -1) toRemoveBookmarks.add(pinfo);
            }
            selectedBookmarks.removeAll(toRemoveBookmarks);
        }
    }

    private void refreshData()
    {
        // A sync rebuilds the lists on its own thread, under the manager's lock.
        synchronized (bookmarkManager)
        {
            try
            {
                // The list is cleared and refilled in place because the adapter holds this exact
                // list object.
                data.clear();

                // Folders are listed only at the root; inside a folder only that folder's
                // bookmarks appear. Folders and bookmarks in the DELETED state stay hidden.
                if (currentFolder == null)
                {
                    for (BookmarkFolder folder : bookmarkManager.folders.items)
                    {
                        if (folder.state != SyncState.DELETED) data.add(folder);
                    }
                }

                for (PageInfo pinfo : bookmarkManager.bookmarks.pages)
                {
                    // Membership is matched by folder name ignoring case, and at the root only
                    // bookmarks whose folder is null appear; for example a bookmark filed under
                    // "Verbs" shows inside a folder named "verbs".
                    boolean inTargetFolder = currentFolder == null
                            ? pinfo.folder == null : currentFolder.name.equalsIgnoreCase(pinfo.folder);
                    if (inTargetFolder && pinfo.state != SyncState.DELETED)
                    {
                        data.add(pinfo);
                    }
                }
                doSort();
                refreshSelection();
            }
            catch (ConcurrentModificationException e)
            {
                Utils.logE("Refresh failed (sync in progress).");
            }
        }
    }

    /**
     * Orders data by the saved sort mode and tells the adapter. Folders always come before
     * bookmarks. Within each kind, the alphabetical mode sorts names ascending ignoring case, and
     * any other mode puts newer items first by comparing rhs with lhs. Example: bookmarks created
     * on days 1, 3 and 2 are shown in the order 3, 2, 1 in chronological mode.
     */
    private void doSort()
    {
        final int sortMode = Settings.getInstance(this).getBookmarksSortMode();
        Utils.logD("BookmarksView: Sorting started");
        Collections.sort(data, new Comparator<IBookmarkListItem>()
        {
            @Override
            public int compare(IBookmarkListItem lhs, IBookmarkListItem rhs)
            {
                // A null item compares equal to anything, so it is left where the stable sort
                // finds it.
                if (lhs == null || rhs == null) return 0;

                if (lhs instanceof BookmarkFolder && rhs instanceof BookmarkFolder)
                {
                    BookmarkFolder lfld = (BookmarkFolder) lhs;
                    BookmarkFolder rfld = (BookmarkFolder) rhs;
                    return sortMode == SORT_ALPHABETICALLY
                            ? lfld.name.compareToIgnoreCase(rfld.name)
                            : rfld.created.compareTo(lfld.created);
                }
                else if (lhs instanceof PageInfo && rhs instanceof PageInfo)
                {
                    PageInfo lpage = (PageInfo) lhs;
                    PageInfo rpage = (PageInfo) rhs;
                    return sortMode == SORT_ALPHABETICALLY
                            ? lpage.word.compareToIgnoreCase(rpage.word)
                            : rpage.created.compareTo(lpage.created);
                }
                else return lhs instanceof PageInfo ? 1 : -1;
            }
        });
        Utils.logD("BookmarksView: Sorting finished");
        // The adapter is still null during the first sync started from onCreate, so this guard is
        // needed there.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void sync()
    {
        sync(false);
    }

    /**
     * An active sync (the refresh item) is skipped while another sync is running, but a passive
     * sync always proceeds. Local state is refreshed and saved before the manager syncs, and the
     * callback refreshes, saves and clears the flag once the manager reports completion.
     */
    private void sync(boolean activeSynchronization)
    {
        if (activeSynchronization && isSyncInProgress) return;
        isSyncInProgress = true;
        refreshToolbar();
        refreshData();
        bookmarkManager.save();
        setProgressBarIndeterminateVisibility(true);
        bookmarkManager.syncBookmarks(new Runnable()
        {
            @Override
            public void run()
            {
                refreshToolbar();
                refreshData();
                bookmarkManager.save();
                setProgressBarIndeterminateVisibility(false);
                isSyncInProgress = false;
            }
        }, activeSynchronization);
    }

    private boolean canAdd()
    {
        // Adding needs a bookmarkable page that is not already bookmarked; an entry in the DELETED
        // state counts as absent, so a removed page can be bookmarked again.
        if (_currentPage == null || !_currentPage.isBookmarkable()) return false;
        PageInfo pinfo = bookmarkManager.bookmarks.get(_currentPage);
        return pinfo == null || pinfo.state == SyncState.DELETED;
    }

    /**
     * Counts only bookmarks in the current view; folders are excluded, so the select-all logic
     * ignores them.
     */
    private int getCurrentNumberOfBookmarks()
    {
        int result = 0;
        for (IBookmarkListItem item : data)
        {
            if (item instanceof PageInfo) result++;
        }
        return result;
    }

    /**
     * Acts as a toggle: if fewer bookmarks are selected than shown, it selects every shown
     * bookmark; otherwise it clears them. Selected folders are cleared either way, so select all
     * never includes folders.
     */
    private void selectAll()
    {
        boolean doSelection = selectedBookmarks.size() < getCurrentNumberOfBookmarks();
        selectedBookmarks.clear();
        selectedFolders.clear();
        if (doSelection)
            for (IBookmarkListItem item : data)
            {
                if (item instanceof PageInfo) selectedBookmarks.add((PageInfo) item);
            }
        adapter.notifyDataSetChanged();
        refreshToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Kept so refreshToolbar can change item visibility later.
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmark_menu, optionsMenu);
        ActionBar abar = getSupportActionBar();
        if (abar != null) abar.setDisplayHomeAsUpEnabled(true);

        // Each menu icon is adjusted for dark mode before the menu is shown.
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_add));
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_sort));
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_new_list));
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_rename_list));
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_select_all));
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_move));
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_delete));
        DarkModeManager.adjustMenuIcon(this, optionsMenu.findItem(R.id.menu_bookmark_refresh));

        optionsMenu.findItem(R.id.menu_bookmark_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                addBookmark();
                return true;
            }
        });
        optionsMenu.findItem(R.id.menu_bookmark_sort).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sortBookmarks();
                return true;
            }
        });
        // One listener serves both new and rename; createOrRenameList tells them apart by whether
        // a folder is open.
        MenuItem.OnMenuItemClickListener createListener = new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                createOrRenameList();
                return true;
            }
        };
        optionsMenu.findItem(R.id.menu_bookmark_new_list).setOnMenuItemClickListener(createListener);
        optionsMenu.findItem(R.id.menu_bookmark_rename_list).setOnMenuItemClickListener(createListener);

        optionsMenu.findItem(R.id.menu_bookmark_select_all).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                selectAll();
                return true;
            }
        });
        optionsMenu.findItem(R.id.menu_bookmark_move).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                showMoveToDialog();
                return true;
            }
        });
        optionsMenu.findItem(R.id.menu_bookmark_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                removeSelected();
                return true;
            }
        });
        optionsMenu.findItem(R.id.menu_bookmark_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                sync(true);
                return true;
            }
        });
        // Sets the initial visibility now that the menu exists.
        refreshToolbar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up first goes from a folder back to the root, and only closes the screen when already at
        // the root.
        if (item.getItemId() == android.R.id.home)
        {
            if (currentFolder != null)
            {
                currentFolder = null;
                onCurrentFolderChanged();
            }
            else finish();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Android requires window features to be requested before content is set, so this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        settings = Settings.getInstance(this);
        bookmarkManager = MasterBookmarkManager.current;

        setContentView(R.layout.bookmarks);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reopens the folder the manager remembers as current.
        currentFolder = bookmarkManager.folders.getCurrent();
        refreshTitle();
        // Runs before the adapter exists; doSort skips notifying while the adapter is null.
        sync();
        adapter = new BookmarkAdapter(this, R.layout.wordlist_item, R.id.bookmark_title, data);
        ListView lv = (ListView) findViewById(R.id.bookmarks_List);
        lv.setAdapter(adapter);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onListItemClick( position);
            }
        });

		//extract page info out of bundle
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Read after the first sync and toolbar refresh, so the add item picks it up once the
			// menu is created.
			_currentPage = (PageInfo)extras.get("farlex.tfd.intent.extra.page");
		}
    }
    
	@Override
	protected void onStart() 
	{
		super.onStart();

	}

    /**
     * Returns true when the limit is hit, after showing a dialog, and false otherwise; no limit
     * applies when ads are not visible. Pressing OK finishes the screen with result 1 for the
     * logged-in limit or 2 for the signed-out limit, and cancel leaves it open.
     */
    private boolean CheckBookmarkLimitReached()
    {
        //bookmark limit check
        if (settings.isAdsVisible())
        {
            if (settings.isUserLoggedIn())
            {
                if (bookmarkManager.bookmarks.count() >= BOOKMARK_LIMIT_REGISTERED_USER)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.bookmarksLimitReachedPleaseBuy);
                    builder.setTitle(R.string.warning);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    setResult(1);
                                    BookmarksView.this.finish();
                                }
                            });
                    builder.setNegativeButton(R.string.cancel, null);

                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            }
            else if (bookmarkManager.bookmarks.count() >= BOOKMARK_LIMIT_UNREGISTERED_USER)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.bookmarksLimitReachedPleaseSignIn);
                builder.setTitle(R.string.warning);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                setResult(2);
                                BookmarksView.this.finish();
                            }
                        });
                builder.setNegativeButton(R.string.cancel, null);

                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        }
        return false;
    }

    /**
     * The limit check comes after canAdd, so no dialog is shown for a page that cannot be added
     * anyway.
     */
    private void addBookmark()
    {
        if (canAdd())
        {
            if(CheckBookmarkLimitReached()) return;

            // The page is filed in the open folder by name, or at the root when none is open; this
            // changes the passed page object itself.
            _currentPage.folder = currentFolder == null ? null : currentFolder.name;
            bookmarkManager.bookmarks.newBookmark(_currentPage);
            sync();
            Utils.toast(BookmarksView.this, R.string.bookmark_added);
        }
    }

    /**
     * Asks for a folder name, prefilled and selected when renaming the open folder. The input
     * filter removes the characters " ' & < > from typed or pasted text, so typing "a<b" yields
     * "ab", and a second filter caps the name at 70 characters.
     */
    private void createOrRenameList()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enterName);
        final EditText editText = new EditText(this);
        editText.setSingleLine();
        editText.setFilters(new InputFilter[]{new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // Returning null accepts the input unchanged; returning a string replaces it.
                if (source == null || source.length() == 0) return null;
                String s = source.toString();
                String fs = s.replaceAll("[\"'&<>]", "");
                if (s.equals(fs)) return null;//allowed
                return fs;
            }
        }, new InputFilter.LengthFilter(70)});
        if (currentFolder != null)
        {
            editText.setText(currentFolder.name);
            editText.selectAll();
        }
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String name = editText.getText().toString();
                        createOrRenameList(name);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alert = builder.create();
        // Asks for the soft keyboard to show with the dialog; the window can be null, hence the
        // check.
        if (alert.getWindow() != null)
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();

        editText.requestFocus();
    }

    /**
     * Rejects an empty name, ignores a rename to the exact same name (case-sensitive), and refuses
     * a name the manager already has. A new folder is created at the root; a rename also refreshes
     * the title and data. An InvalidParameterException from the manager is reported as an invalid
     * name.
     */
    private void createOrRenameList(String name)
    {
        if (name == null || name.isEmpty())
        {
            Utils.showMessageDialog(BookmarksView.this, R.string.invalidName);
            return;
        }
        if (currentFolder != null && currentFolder.name.equals(name)) return;//name not changed

        if (bookmarkManager.folders.getByName(name) != null)
        {
            Utils.showMessageDialog(BookmarksView.this, R.string.listAlreadyExists);
            return;
        }
        try
        {
            if (currentFolder == null)
            {
                bookmarkManager.newFolder(name);
            }
            else
            {
                bookmarkManager.renameFolder(currentFolder, name);
                onCurrentFolderChanged();
            }
            sync();
        }
        catch (InvalidParameterException e)
        {
            Utils.showMessageDialog(BookmarksView.this, R.string.invalidName);
        }
    }

    /**
     * Removes one selected bookmark at once, but asks first when there are more, putting the count
     * into {0}. Declining still syncs if folders were removed earlier in the same flow.
     */
    private void removeSelectedBookmarks()
    {
        if (selectedBookmarks.size() == 1)
        {
            bookmarkManager.bookmarks.removeBookmarks(selectedBookmarks);
            sync();
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.bkmDeleteBookmarksWarn).replace("{0}", "" + selectedBookmarks.size()))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            bookmarkManager.bookmarks.removeBookmarks(selectedBookmarks);
                            sync();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            if (isSomethingRemoved) sync();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Walks the selected folders one at a time, recursing after each removal. Empty folders go
     * silently; a folder with bookmarks needs confirmation. Once no folders remain, it goes on to
     * the selected bookmarks, or syncs if anything was removed. Example: one empty and one
     * non-empty folder selected, with the empty one taken first: it is removed, the other asks,
     * and cancelling still syncs because isSomethingRemoved is set.
     */
    private void removeSelectedFolders()
    {
        if (selectedFolders.size() == 0)
        {
            if (selectedBookmarks.size() == 0)
            {
                if (isSomethingRemoved) sync();
            }
            else removeSelectedBookmarks();
            return;
        }
        // HashSet order is unspecified, so the order of folder prompts is unspecified too.
        final BookmarkFolder fld = selectedFolders.iterator().next();
        if (bookmarkManager.bookmarks.getNumberOfBookmarksInFolder(fld) == 0)
        {
            bookmarkManager.removeFolder(fld);
            // Removing the folder from the selection before recursing is what makes the recursion
            // end.
            selectedFolders.remove(fld);
            isSomethingRemoved = true;
            removeSelectedFolders();
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.bkmFolderDeleteWarn).replace("{0}", fld.name))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            bookmarkManager.removeFolder(fld);
                            selectedFolders.remove(fld);
                            isSomethingRemoved = true;
                            removeSelectedFolders();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            if (isSomethingRemoved) sync();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Resets the removal flag, then adds an extra warning when a logged-in user at the root has
     * every listed item selected; for example 2 folders and 3 bookmarks with all 5 ticked.
     */
    private void removeSelected()
    {
        isSomethingRemoved = false;
        if (settings.isUserLoggedIn()
                && currentFolder == null
                && data.size() == selectedFolders.size() + selectedBookmarks.size())
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.remove_all_synchronized_bookmarks))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            removeSelectedFolders();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        else removeSelectedFolders();
    }

    /**
     * The chosen item's id is saved as the sort mode and the list is sorted again at once; data is
     * not reloaded.
     */
    private void sortBookmarks()
    {
        Utils.logD("BookmarksView - Sort bookmarks dialog");
        new DialogWithIcons(this)
        {
            @Override
            public void onItemClick(Item item)
            {
                settings.setBookmarksSortMode(item.id);
                doSort();
            }
        }.show(new DialogWithIcons.Item[]{
                new DialogWithIcons.Item(SORT_ALPHABETICALLY, getString(R.string.sort_alphabetically), 0),
                new DialogWithIcons.Item(SORT_CHRONOLOGICALLY, getString(R.string.sort_chronologically), 0)
        }, R.string.sort_bookmark);

    }

    /**
     * The array holds one slot per folder. At the root it lists every folder. Inside a folder, the
     * first slot moves to the root (tag null) and the rest are the other folders, so 1 + (count -
     * 1) fills it; the bounds check stops it writing past the end.
     */
    private void showMoveToDialog()
    {
        DialogWithIcons.Item[] items = new DialogWithIcons.Item[bookmarkManager.folders.count()];
        int i = 0;
        if (currentFolder != null && items.length > 0)
        {
            items[i] = new DialogWithIcons.Item(-1, getString(R.string.moveToRoot), R.drawable.folder, null);
            i++;
        }
        for (final BookmarkFolder folder : bookmarkManager.folders.items)
        {
            if (currentFolder != null && folder.equals(currentFolder)) continue;
            if (i < items.length)
            {
                items[i] = new DialogWithIcons.Item(folder.folderId, folder.name, R.drawable.folder, folder);
                i++;
            }
        }
        new DialogWithIcons(this)
        {
            @Override
            public void onItemClick(Item item)
            {
                // A null tag, from the root entry, moves the bookmarks to the root.
                moveBookmarks((BookmarkFolder) item.tag);
            }
        }.show(items, R.string.moveBookmarksTo);
    }

    /**
     * One selected bookmark moves at once; two or more ask first, with the count in {0} and the
     * target name or root text in {1}.
     */
    private void moveBookmarks(final BookmarkFolder toFolder)
    {
        if (selectedBookmarks.size() < 2)
        {
            doMoveBookmarks(toFolder);
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(BookmarksView.this);
            builder.setMessage(getString(R.string.bkmFolderMoveWarn)
                    .replace("{0}", selectedBookmarks.size() + "")
                    .replace("{1}", toFolder == null ? getString(R.string.toRoot) : toFolder.name))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            doMoveBookmarks(toFolder);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    private void doMoveBookmarks(final BookmarkFolder toFolder)
    {
        // The selection is cleared right after the move, so the moved bookmarks are not still
        // selected in the rebuilt list.
        bookmarkManager.bookmarks.moveBookmarks(selectedBookmarks, toFolder);
        selectedBookmarks.clear();
        sync();
    }

    /**
     * A folder click opens that folder inside this screen; a bookmark click sends the page to the
     * main activity and closes this screen.
     */
    public void onListItemClick(int position)
    {
        IBookmarkListItem item = adapter.getItem(position);
        if (item instanceof BookmarkFolder)
        {
            currentFolder = (BookmarkFolder) item;
            onCurrentFolderChanged();
        }
        else if (item instanceof PageInfo)
        {
            Intent intent = new Intent(this, Utils.getMainActivityClass());
            intent.setAction("farlex.tfd.openpage");
            intent.putExtra("farlex.tfd.intent.extra.page", (PageInfo) item);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Utils.logD("BookmarksView Activity destroyed");
    }

    private class BookmarkAdapter extends ArrayAdapter<IBookmarkListItem>
    {
        /**
         * Color for rows not yet synced; SYNC_COLOR follows the theme's primary text color.
         */
        private final int NOT_SYNC_COLOR = Color.parseColor("#de3e3e");
        private final int SYNC_COLOR = DarkModeManager.getPrimaryTextColor(BookmarksView.this);
        BookmarkAdapter(Context context, int resource, int textViewResourceId, List<IBookmarkListItem> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Binds a bookmark row: a non-English bookmark shows its language icon, an English one
         * shows its page icon adjusted for dark mode.
         */
        private View getBookmarkView(View convertView, final PageInfo page)
        {
            convertView.findViewById(R.id.bookmark_img).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.bookmark_folder_image).setVisibility(View.GONE);
            convertView.findViewById(R.id.bookmark_checkbox).setVisibility(View.VISIBLE);

            ImageView imgView = (ImageView) convertView.findViewById(R.id.bookmark_img);
            if (!page.lang.equalsIgnoreCase("en"))
            {
                Drawable langDrawable = Language.getIcon(BookmarksView.this, page.lang, true);
                imgView.setImageDrawable(langDrawable);
            }
            else
            {
                Drawable base = getResources().getDrawable(page.getIconResId());
                DarkModeManager.adjustDrawable(BookmarksView.this, base);
                imgView.setImageDrawable(base);
            }

            TextView text = (TextView) convertView.findViewById(R.id.bookmark_title);
            text.setText(page.word);
            Settings settings = Settings.getInstance(BookmarksView.this);
            // The unsynced color appears only when logged in and online; offline or signed-out
            // users see every row in the normal color.
            boolean isNotSync = settings.isUserLoggedIn() &&
                    !settings.isOfflineMode() &&
                    page.state != SyncState.SYNCED;
            text.setTextColor(isNotSync ? NOT_SYNC_COLOR : SYNC_COLOR);

            final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.bookmark_checkbox);
            // Rows are recycled, so the checked state and click listener are reset on every bind
            // from the shared selection set.
            checkbox.setChecked(selectedBookmarks.contains(page));

            checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click changes only the selection and the toolbar; the list is not
                    // reloaded.
                    if (checkbox.isChecked()) selectedBookmarks.add(page);
                    else selectedBookmarks.remove(page);
                    refreshToolbar();
                }
            });
            return convertView;
        }

        /**
         * Binds a folder row with the folder image in place of a page icon and the same unsynced
         * coloring and checkbox handling as bookmarks, using the folder selection set.
         */
        private View getBookmarkFolderView(View convertView, final BookmarkFolder folder)
        {
            TextView text = (TextView) convertView.findViewById(R.id.bookmark_title);
            text.setText(folder.name);

            Settings settings = Settings.getInstance(BookmarksView.this);
            boolean isNotSync = settings.isUserLoggedIn() &&
                    !settings.isOfflineMode() &&
                    folder.state != SyncState.SYNCED;
            text.setTextColor(isNotSync ? NOT_SYNC_COLOR : SYNC_COLOR);
            convertView.findViewById(R.id.bookmark_img).setVisibility(View.GONE);
            convertView.findViewById(R.id.bookmark_folder_image).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.bookmark_checkbox).setVisibility(View.VISIBLE);
            final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.bookmark_checkbox);
            checkbox.setChecked(selectedFolders.contains(folder));
            checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (checkbox.isChecked()) selectedFolders.add(folder);
                    else selectedFolders.remove(folder);
                    refreshToolbar();
                }
            });
            return convertView;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            // Reuses the recycled row when given one; otherwise inflates a new row, and the two
            // row binders show or hide the icon views to suit each item kind.
            if (convertView == null) convertView = mInflater.inflate(R.layout.bookmark_item, null);
            IBookmarkListItem item = getItem(position);
            if (item instanceof PageInfo)
                return getBookmarkView(convertView, (PageInfo) item);
            else if (item instanceof BookmarkFolder)
                return getBookmarkFolderView(convertView, (BookmarkFolder) item);
            else return convertView;
        }
    }
}
