/*
 * Two-way bookmark sync run off the UI thread. Local bookmarks and folders that are not SYNCED are
 * serialized to JSON form fields and posted with the user token. The reply body goes to
 * settings.setUserProfile. On success the local lists are cleared and rebuilt from the bookmarks
 * and folders held in settings.userProfile, under the manager's lock, then saved. The caller's
 * callback runs on the UI thread whether or not anything was sent.
 */
package com.talrilio.connect;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.talrilio.R;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.page.PageInfo;
import com.talrilio.page.bookmarks.BookmarkFolder;
import com.talrilio.page.bookmarks.MasterBookmarkManager;
import com.talrilio.utils.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSynchronizer {

    private final MainActivityBase base;

    public BookmarkSynchronizer(MainActivityBase base)  {
        this.base = base;
    }


    /**
     * Serializes one pending bookmark. IsDeleted appears only for DELETED entries and Fld only
     * when there is a folder, so a plain new bookmark carries just Lang, Tab and Word.
     */
    private String bookmarkToJson(PageInfo bookmark) {
        SimpleJsonObject sjo = new SimpleJsonObject();
        sjo.add("Lang", bookmark.lang);
        sjo.add("Tab", bookmark.getBookmarkTab());
        if (bookmark.state == SyncState.DELETED) sjo.add("IsDeleted", true);
        sjo.add("Word", bookmark.word);
        if (bookmark.folder != null) sjo.add("Fld", bookmark.folder);
        return sjo.getJson();
    }

    private String folderToJson(BookmarkFolder folder) {
        SimpleJsonObject sjo = new SimpleJsonObject();
        // A folderId of 0 is left out, so such a folder is sent with Name only.
        if (folder.folderId != 0) sjo.add("Id", folder.folderId);
        sjo.add("Name", folder.name);
        if (folder.state == SyncState.DELETED) sjo.add("IsDeleted", true);
        return sjo.getJson();
    }


    /**
     * Returns null instead of an empty array when every bookmark is SYNCED, which lets DoSync drop
     * the form field. Two pending bookmarks give "[{...},{...}]".
     */
    private String getBookmarksJson() {
        ArrayList<String> jsonList = new ArrayList<>();
        for (PageInfo bm : base.bookmarkManager.getBookmarks()) {
            if (bm.state == SyncState.SYNCED) continue;
            jsonList.add(bookmarkToJson(bm));
        }
        if (jsonList.size() == 0) return null;
        return "[" + TextUtils.join(",", jsonList) + "]";
    }

    private String getFoldersJson() {
        ArrayList<String> jsonList = new ArrayList<>();
        for (BookmarkFolder f : base.bookmarkManager.getFolders()) {
            if (f.state == SyncState.SYNCED) continue;
            jsonList.add(folderToJson(f));
        }
        if (jsonList.size() == 0) return null;
        return "[" + TextUtils.join(",", jsonList) + "]";
    }

	/**
	 * forceSync sends the request even when nothing changed and turns on the result toast;
	 * callback may be null.
	 */
	public void sync(final Runnable callback, final boolean forceSync) {
        new AsyncTask<Void, Void, Boolean>(){
            private boolean DoSync() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                String bookmarksJson = getBookmarksJson();
                if (bookmarksJson != null) params.add(new BasicNameValuePair("FCBookmarks", bookmarksJson));
                String foldersJson = getFoldersJson();
                if (foldersJson != null) params.add(new BasicNameValuePair("FCBookmarkFolders", foldersJson));

                boolean hasUpdates = foldersJson != null || bookmarksJson != null;
                boolean isRevisionChanged = base.settings.getSyncedBookmarkVersion() != base.settings.userProfile.bookmarkVersion;
                // Skipped only when all three hold: not forced, nothing pending locally, and the
                // stored synced version equals the profile's bookmarkVersion. Stored 5 against
                // profile 6 still syncs with no local changes.
                if (!forceSync && !hasUpdates && !isRevisionChanged) {
                    Utils.logD("Bookmarks sync: nothing changed.");
                    return false;
                }
                Utils.logD("There are changes. Sync with server in progress...");
                RequestResult result = base.farlexConnect.updateBookmarks(params);
                if (result.isError) {
                    Utils.logE("Error sync bookmarks: " + result.errorMessage);
                    return false;
                }
                // Recorded only after a successful request, so a failed one is retried on the next
                // non-forced sync.
                base.settings.setSyncedBookmarkVersion(base.settings.userProfile.bookmarkVersion);
                return true;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // When nothing was sent or the request failed, the local lists stay as they are
                // and the callback still runs.
                if (!DoSync()) {
                    callBack();
                    return false;
                }

                MasterBookmarkManager manager = base.bookmarkManager;

                // The lists are rebuilt under the manager's lock, which the bookmarks screen
                // takes while it reads them.
                synchronized (manager) {
                    // Sync folders
                    JSONArray fJArr = base.settings.userProfile.bookmarkFolders;
                    // Clearing first means local items are replaced entirely by the profile's
                    // copy; the pending ones were just sent by DoSync.
                    manager.folders.items.clear();
                    for (int i = 0; i < fJArr.length(); i++) {
                        try {
                            JSONObject entry = fJArr.getJSONObject(i);
                            BookmarkFolder info = new BookmarkFolder(entry.getString("Name"));
                            info.folderId = entry.getInt("Id");
                            info.created = Utils.getDateFromString(entry.getString("Created"));
                            info.state =  SyncState.SYNCED;
                            manager.folders.add(info);
                        }
                        catch (JSONException e) {
                            Utils.logE("Error parse response on sync bookmark folders: " + e.getMessage());
                        }
                    }

                    // Sync bookmarks
                    JSONArray entries = base.settings.userProfile.bookmarks;
                    manager.bookmarks.pages.clear();
                    for (int i = 0; i < entries.length(); i++) {
                        try {
                            JSONObject entry = entries.getJSONObject(i);
                            // optString turns a missing Word into an empty string, while a missing
                            // Tab, Lang, FID or Created throws and drops the entry.
                            PageInfo info = new PageInfo(entry.optString("Word"), PageInfo.getTypeByBookmarkTab(entry.getString("Tab")),
                                    entry.getString("Lang"), 0,true);
                            // Only the server folder id is stored here; resolveFoldersAfterSync
                            // runs once both lists are rebuilt.
                            info.serverFolderId = entry.getInt("FID");
                            info.created = Utils.getDateFromString(entry.getString("Created"));
                            info.state =  SyncState.SYNCED;
                            manager.bookmarks.pages.add(info);
                        }
                        catch (JSONException e) {
                            Utils.logE("Error parse response on sync bookmarks: " + e.getMessage());
                        }
                    }

                    manager.resolveFoldersAfterSync();
                    manager.integrityCheck();
                }
                // Saved outside the lock, after both lists are complete.
                manager.save();
                callBack();
                return true;
            }

            // Posts to the UI thread because doInBackground runs on a worker thread; a null
            // callback is skipped.
            private void callBack() {
                base.runOnUiThread(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }

            @Override
            protected void onPostExecute(Boolean status) {
                // Non-forced syncs run silently; forced ones toast success or a problem based on
                // doInBackground's result.
                if (!forceSync) return;
                Utils.toast(base, status?R.string.done: R.string.ds_status_problem);
            }

        }.execute();
	}

}
