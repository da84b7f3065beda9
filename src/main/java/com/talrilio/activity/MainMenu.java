/*
 * Builds and drives the main activity's action bar menu. init inflates the menu, wires each item's
 * click to a call on MainActivityBase, sets up the SearchView and the logo, and then marks the
 * object initialized. Afterwards the activity pushes state in through updateNavigation,
 * onDisplayModeChanged, onSearchWordChanged and the login hook, and this class shows, hides, dims
 * or expands items to match. The SearchView listeners work the other way: they switch the activity
 * between display modes and refresh its search list as the query changes. Several entry points
 * return early until init has run.
 */
package com.talrilio.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.connect.UserProfilePopupManager;
import com.talrilio.utils.DarkModeManager;
import com.talrilio.utils.Utils;

//contains main menu logic (including ActionBar menu)
public class MainMenu {
	private Settings settings;	//application settings
	/**
	 * The menu handed to init. Later lookups go through it, so it stays null until init runs.
	 */
	private Menu menu;
	private MainActivityBase activity;
	/**
	 * Becomes true only at the end of init, after the menu and searchView exist. Guarded methods
	 * return early while it is false.
	 */
	private boolean initialized = false;
	private SearchView searchView;
	private UserProfilePopupManager userProfilePopupManager;
	/**
	 * The last query text, either assigned by the activity through onSearchWordChanged or recorded
	 * by the query listener. onQueryTextChange ignores text equal to it (case ignored), and
	 * onDisplayModeChanged writes it back into the field on entering mode 1.
	 */
	private String lastAssignedSearchString = "";
	/**
	 * The iconified state last requested through setSearchIconified, so a repeated request for the
	 * same state is skipped. It starts false, and the query focus listener switches modes only
	 * while it is false.
	 */
	private boolean searchIconified = false;


	/**
	 * Must be called with the newly created options menu before the other methods. Settings is
	 * loaded first because initMenuItems reads it. Items and search are wired before the flag is
	 * raised, and updateNavigation runs last because it returns early until the flag is true.
	 */
	public void init(Menu menu, MainActivityBase activity) {
		settings = Settings.getInstance(activity);
		this.menu = menu;
		this.activity = activity;

		activity.getMenuInflater().inflate(R.menu.main_menu, menu);
		initMenuItems(menu);
		initSearch(menu);
        //init toolbar
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false); //only show logo
			actionBar.setDisplayHomeAsUpEnabled(true);
			// A width above 550 dp picks the big logo. For example, 600 dp gives toolbar_logo_big,
			// while exactly 550 dp gives the small one.
			int img = Utils.getDisplayWidthInDp(activity) > 550 ? R.drawable.toolbar_logo_big : R.drawable.toolbar_logo_small;
            actionBar.setHomeAsUpIndicator(img); //set logo
        }
		initialized = true;
		updateNavigation();
	}
	
	/**
	 * Does nothing before init, so a call made earlier is dropped, not applied later.
	 */
	void setSearchVisibility(boolean visible) {
		if(!initialized) return;
		setMenuItemVisible(R.id.menu_search, visible);		
	}

    void updateMenuAfterLoginOrLogout() {
        updateUserProfileMenuItem();
    }

	/**
	 * Swaps in the icon the current user profile reports and re-applies the dark mode adjustment,
	 * because the new drawable replaces the one adjusted in initMenuItems. Returns early while
	 * settings is still null before init.
	 */
	void updateUserProfileMenuItem() {
		if(settings == null) return;
		MenuItem menuItem = getMenuItem(menu, R.id.menu_userProfile);
		menuItem.setIcon(settings.userProfile.getBrainImageResourceId());
        DarkModeManager.adjustMenuIcon(activity, menuItem);
	}

	void searchClearFocus() {
		if(!initialized) return;		
		searchView.clearFocus();	
	}
	
	/**
	 * Records text the activity put into the search field, so the query listener treats the echo
	 * of that text as already handled.
	 */
	void onSearchWordChanged(String newSearchWord) {
		this.lastAssignedSearchString = newSearchWord;
	}


	private void setSearchIconified(boolean iconified) {
		// Touches the view only on a real change after init.
		if(!initialized || searchIconified == iconified) return;
        searchIconified = iconified;
		searchView.setIconified(iconified);
		//set twice on purpose
		searchView.setIconified(iconified);
	}

	/**
	 * Disabling dims the icon to alpha 100 out of 255, about 39 percent opacity, and enabling
	 * restores 255. Items without an icon only change their enabled flag.
	 */
	private void setMenuItemEnabledStatus(int itemId, boolean isEnabled) {
		MenuItem menuItem = menu.findItem(itemId);
		menuItem.setEnabled(isEnabled);
		Drawable icon = menuItem.getIcon();
		if(icon != null) {
			if (isEnabled) icon.setAlpha(255);
			else icon.setAlpha(100);
		}
	}

	private void setMenuItemVisible(int itemId, boolean isVisible) {
		MenuItem menuItem = menu.findItem(itemId);
		menuItem.setVisible(isVisible);
	}

	/**
	 * Sets the dark mode icons and click listeners of the menu items. Each listener forwards to
	 * the activity and returns true to consume the click.
	 */
	private void initMenuItems(Menu menu) {
		// Created before the profile item's listener, which calls toggle on it.
		userProfilePopupManager = new UserProfilePopupManager(activity);

		DarkModeManager.adjustMenuIcon(activity, menu.findItem(R.id.menu_share));
		DarkModeManager.adjustMenuIcon(activity, menu.findItem(R.id.menu_manageBookmarks));
		DarkModeManager.adjustMenuIcon(activity, menu.findItem(R.id.menu_flashcards));
		DarkModeManager.adjustMenuIcon(activity, menu.findItem(R.id.menu_active_flashcards));
        DarkModeManager.adjustMenuIcon(activity, menu.findItem(R.id.menu_userProfile));

		getMenuItem(menu, R.id.menu_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
				return true;
			}
		});

		getMenuItem(menu, R.id.menu_setOnlineMode).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.setMode(false);
				return true;
			}
		});						

		getMenuItem(menu, R.id.menu_setOfflineMode).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.setMode(true);
				return true;
			}
		});

		getMenuItem(menu, R.id.menu_findOnPage).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.openFindOnPage();
				return true;
			}
		});

		getMenuItem(menu, R.id.menu_manageBookmarks).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.showBookmarkManager();
				return true;
			}
		});

		getMenuItem(menu, R.id.menu_flashcards).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.showFlashcards();
				return true;
			}
		});

		// Both flashcard items open the same screen. updateNavigation shows only one of them,
		// depending on whether a flashcard is current.
		getMenuItem(menu, R.id.menu_active_flashcards).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.showFlashcards();
				return true;
			}
		});

		getMenuItem(menu, R.id.menu_dailyArchive).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.openDailyArchive();
				return true;
			}
		});

		getMenuItem(menu, R.id.menu_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				activity.share();
				return true;
			}
		});

		MenuItem rateUsItem = getMenuItem(menu, R.id.menu_rateUs);
		// Rate us gets a listener only when the activity allows rating; otherwise the item is
		// hidden.
		if(activity.canRateUs()) {
			rateUsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					activity.rateUsNow();
					return true;
				}
			});
		}
		else {
			//hide rate us option
			rateUsItem.setVisible(false);
		}	
		
		// Sets the profile icon from the current login state. settings was assigned in init before
		// this point.
		updateMenuAfterLoginOrLogout();
		
		MenuItem showRecommendedAppsOnGooglePlayStore = getMenuItem(menu, R.id.m_show_recommended_apps);
		// Needs both the activity's permission and visible ads; if either is false, the item is
		// hidden.
		if(activity.canShowRecommendedApps() && settings.isAdsVisible()) {
			showRecommendedAppsOnGooglePlayStore.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					activity.showRecommendedApps();
					return true;
				}
			});
		}
		else {
			//hide show recommended apps option
			showRecommendedAppsOnGooglePlayStore.setVisible(false);
		}
		
		//add on click listener for the user profile widget
		getMenuItem(menu, R.id.menu_userProfile).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				userProfilePopupManager.toggle();
				return true;
			}
		});

        getMenuItem(menu, R.id.m_send_feedback).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        activity.sendFeedback("");
                        return true;
                    }
                });
	}

	private MenuItem getMenuItem(Menu menu, int menuItemId) {
		return menu.findItem(menuItemId);
	}

	/**
	 * Ties the search item's SearchView to the activity's display modes. Focus or a tap on the
	 * icon enters mode 1, closing leaves it, text changes refresh the search list, and submitting
	 * runs a search.
	 */
	private void initSearch(Menu menu) {
		searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
		searchView.setMaxWidth(Integer.MAX_VALUE); //expand to match parent
		searchView.setQueryHint(activity.getResources().getString(R.string.search_hint));
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
                    //switch to search mode when the search field gets focus
                    if (!searchIconified && activity.currDispMode != 1) {
                        activity.setDisplayMode(1);
                    }
				}
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {				
				// An empty or null submission is swallowed. Returning true tells SearchView the
				// query was handled.
				if(query == null || query.length() == 0) return true;
				activity.doSearch(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// For example, after the activity assigns "Apple", a change to "apple" returns
				// here without refreshing. A change to "Appl" is recorded, updates the option
				// buttons and refreshes the list if mode 1 is active.
				if(lastAssignedSearchString != null && lastAssignedSearchString.equalsIgnoreCase(newText))
					return true;

				lastAssignedSearchString = newText;
				updateSearchOptionsEnabledStatus(newText);
				if(activity.currDispMode == 1) {
					activity.searchList.refresh(newText);
				}
				return true;
			}
		});
		
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Only mode 0 switches to search on an icon tap.
				if(activity.currDispMode == 0) {
					activity.setDisplayMode(1);
				}
			}
		});

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    activity.hideSoftKeyboard();
                }
            }
        });

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing changes mode only while in mode 1. It returns to the previous mode, or
				// to mode 0 when the previous mode was also 1, so closing never stays in search.
				if(activity.currDispMode == 1) {
					if(activity.prevDispMode != 1) {
						activity.setDisplayMode(activity.prevDispMode);
					}
					else {
						//use home mode (back from search)
						activity.setDisplayMode(0);
					}
				}
                // Returning false keeps SearchView's default close behavior of clearing and
                // collapsing the field.
                return false;
            }
		});		
	}


	
	//search options make sense only when query string is not empty!
	private void updateSearchOptionsEnabledStatus(String currSearchText) {
		// Whitespace counts as empty: "  " disables the option buttons, while " a " enables them.
		boolean isEnabled = currSearchText != null && currSearchText.trim().length() > 0;
		if(isEnabled) {
			activity.setSearchOptionsButtonsEnabledStatus(true);
		}
		else {
			activity.setSearchOptionsButtonsEnabledStatus(false);
		}
	}
	
	/**
	 * Returns an empty string before init instead of reading a search view that does not exist
	 * yet.
	 */
	String getSearchText() {
		if(!initialized) return "";
		return searchView.getQuery().toString();
	}

	
	//update main menu items status
	void updateNavigation() {
		if(!initialized) return;
		setMenuItemEnabledStatus(R.id.menu_share, activity.canShare());			
		// The online and offline items are opposites, so exactly one of them is visible for either
		// offline mode value.
		setMenuItemVisible(R.id.menu_setOnlineMode, activity.settings.isOfflineMode());
		setMenuItemVisible(R.id.menu_setOfflineMode, !activity.settings.isOfflineMode());
		setMenuItemEnabledStatus(R.id.menu_manageBookmarks, activity.isBookmarksEnabled());
		boolean isCurrentFlashcard = activity.isCurrentFlashcard();
		// Likewise only one flashcard item shows: the active variant while a flashcard is current,
		// the plain one otherwise.
		setMenuItemVisible(R.id.menu_flashcards, !isCurrentFlashcard);
		setMenuItemVisible(R.id.menu_active_flashcards, isCurrentFlashcard);
	}	
	
	void onDisplayModeChanged(int newDisplMode) {
		Utils.logD("onDisplayModeChanged " + newDisplMode);
		// Entering mode 1 expands the field and restores the last assigned query. setQuery with
		// submit false fills the field without searching. Because the text equals
		// lastAssignedSearchString, the query listener skips it, so the option buttons are updated
		// here instead. Any other mode collapses the field.
		if(newDisplMode == 1) {
			setSearchIconified(false); //expand if iconified
			searchView.setQuery(lastAssignedSearchString, false);
			updateSearchOptionsEnabledStatus(lastAssignedSearchString);
		}
		else {
			setSearchIconified(true);
		}
	}


}
