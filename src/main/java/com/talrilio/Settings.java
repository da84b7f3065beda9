/*
 * Keeps the app's persistent preferences in one private SharedPreferences file and serves them
 * through a single, lazily created Settings object. The constructor reads most values into fields
 * once. It also runs one-time steps: a widget-bit migration, creating a first-run unique id and a
 * version check. It then builds the guest or signed-in user profile. Later setters update the
 * field and write the preference with apply, while some getters read the file on every call. Game
 * data, the widget list and the user profile are held as objects and turned into strings only when
 * a save or update method runs.
 */
package com.talrilio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.talrilio.connect.UserProfile;
import com.talrilio.flashcards.FlashcardManager;
import com.talrilio.flashcards.FlashcardType;
import com.talrilio.homepage.HangmanData;
import com.talrilio.homepage.SpellingBeeData;
import com.talrilio.homepage.WidgetList;
import com.talrilio.homepage.WordHubData;
import com.talrilio.homepage.WordMakerData;
import com.talrilio.notification.TfdNotifications;
import com.talrilio.offlineDictionary.downloading.DownloadConfiguration;
import com.talrilio.page.bookmarks.MasterBookmarkManager;
import com.talrilio.utils.Config;
import com.talrilio.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class Settings {
    /**
     * These inclusive bounds are enforced only by getFontSize. setFontSize stores any value as
     * given, and the value is clamped when read.
     */
    public static final int FONT_SIZE_MIN = 12;
    public static final int FONT_SIZE_MAX = 26;

    /**
     * These are the values stored under rateUsStatus; a fresh install reads RATE_STATUS_REMIND.
     */
    public static final int RATE_STATUS_REMIND = 0;
    public static final int RATE_STATUS_RATED = 1;
    public static final int RATE_STATUS_NEVER_REMIND = 2;
    public static final int RATE_STATUS_REMIND_LATER = 3;

    /**
     * Set on every construction from the running app and compared again by checkVersion against
     * the stored appVersion.
     */
    public static String APP_VERSION;
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static Settings instance = null;
    private SharedPreferences settings;
    private static final String PREFS_NAME = "TFDPreferences";
    private Context appContext;
    private int totalArticleViewed;
    private int rateUsStatus;
    private String location;
    private Date birthday;
    /**
     * Holds epoch 0 until an ad is recorded. The field is public, but only setFullScreenAdShownAt
     * also writes it to the file.
     */
    public Date fullScreenAdShownAt;
    private String currentBookmarksFolder;
    private int bookmarksSortMode;
    public TfdNotifications notifications;
    public WidgetList widgetList;
    public WordMakerData wordMakerGameData;
    public WordHubData wordHubGameData;
    public SpellingBeeData spellingBeeData;
    public HangmanData hangmanGameData;
    private boolean showBottomBannerOnContentPages;
    private boolean isWeatherUnitC;
    /**
     * A string of digits from System.currentTimeMillis taken on the first run. It is never
     * regenerated while the key exists, and the ad-free flags are checked against it.
     */
    private String uniqueId;
    /**
     * -1 means no synced version is recorded; logoutUser resets both values to -1.
     */
    private int syncedBookmarkVersion;
    private int syncedFlashcardVersion;
    public UserProfile userProfile;

    private Settings(Context context) {
        // Prefers the application context so the long-lived singleton does not keep the caller's
        // context. It falls back to the given context if that returns null.
        appContext = context.getApplicationContext();
        if (appContext == null)
            appContext = context;

        APP_VERSION = Utils.getSimpleAppVersion(appContext);
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        totalArticleViewed = settings.getInt("totalArticleViewed", 0);
        rateUsStatus = settings.getInt("rateUsStatus", RATE_STATUS_REMIND);
        location =settings.getString("location", "New York");
        // A missing key yields epoch 0, so birthday is non-null after construction.
        birthday = new Date(settings.getLong("birthday", 0));
        fullScreenAdShownAt = new Date(settings.getLong("fullScreenAdShownAt", 0));
        currentBookmarksFolder = settings.getString("currentBookmarksFolder", null);
        int widgetListDef = 1048575;
        int widgetListValue = settings.getInt("WidgetList", widgetListDef);
        // The flag makes the OR run only once per install. Bits the user already turned off
        // elsewhere stay as stored; only these four are forced on.
        if(!settings.getBoolean("widgetListAutoCorrected60", false)) {
            // One-time migration: enable widgets added later
            widgetListValue |= 0x4000 | 0x8000 | 0x10000 | 0x20000;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("WidgetList", widgetListValue);
            editor.apply();

            editor.putBoolean("widgetListAutoCorrected60", true);
            editor.apply();
        }

        widgetList = new WidgetList(context, widgetListValue);
        isWeatherUnitC = settings.getBoolean("isWeatherUnitC", false);
        bookmarksSortMode = settings.getInt("bookmarksSortMode", 0);
        notifications = new TfdNotifications(context, settings.getString("notifications", "TFD_DEFAULT"));
        showBottomBannerOnContentPages = settings.getBoolean("showBottomBannerOnContentPages", false);

        // Each game object stays null when nothing was saved, and the matching save method then
        // returns without writing.
        String saved = settings.getString("wordMakerGameData", null);
        if (saved != null)
            wordMakerGameData = WordMakerData.fromSettingsString(saved);

        saved = settings.getString("wordHubGameData", null);
        if (saved != null)
            wordHubGameData = WordHubData.fromSettingsString(saved);

        saved = settings.getString("spellingBeeGameData", null);
        if (saved != null)
            spellingBeeData = SpellingBeeData.fromSettingsString(saved);

        saved = settings.getString("hangmanGameData", null);
        if (saved != null)
            hangmanGameData = HangmanData.fromSettingsString(saved);

        // Runs after settings is assigned because it reads the stored userProfile string.
        initUserProfile();

        uniqueId = settings.getString("uniqueId", null);
        // A null result means the key was never written, which is treated as the first run; the
        // new id is persisted at once.
        if (uniqueId == null) {
            Utils.logW("Unique ID not found! First run?");
            uniqueId = Long.toString(System.currentTimeMillis());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("uniqueId", uniqueId);
            editor.apply();
        }

        syncedBookmarkVersion = settings.getInt("syncedBookmarkVersion", -1);
        syncedFlashcardVersion = settings.getInt("syncedFlashcardVersion", -1);

        // Runs last, once every field is loaded, and only logs and records the version.
        checkVersion(appContext);
    }

    /**
     * Writes appVersion only when it differs from the stored one. A null previous value is logged
     * as a first run and any other mismatch as an update; an equal value does nothing.
     */
    private void checkVersion(Context context) {
        String prevVersion = settings.getString("appVersion", null);
        String curVersion = Utils.getSimpleAppVersion(context);
        if (!curVersion.equals(prevVersion)) {
            if (prevVersion == null) {
                Utils.logW("=== First app run! ===");
            } else {
                Utils.logW("=== Application was updated! ===");
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("appVersion", curVersion);
            editor.apply();
        }
    }

    /**
     * Only the first caller's context is used; later calls return the same object whatever context
     * they pass.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    /**
     * Read from the file on every call rather than cached, so the value reflects setMode
     * immediately.
     */
    public boolean isOfflineMode() {
        return settings.getBoolean("offlineMode", false);
    }

    public void setMode(boolean mode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("offlineMode", mode);
        editor.apply();
    }

    /**
     * Applies guest defaults only while no token is present. For example, points 0 becomes 10,
     * brain 0 becomes 20 and brain 30 becomes 15, and the result is saved. Because this also runs
     * in the constructor, a stored non-zero brain is halved again on each new process while logged
     * out.
     */
    private void initUserProfile() {
        userProfile = getUserProfile();
        if (userProfile.token.isEmpty()) {
            if (userProfile.points == 0) {
                userProfile.points = 10;
            }
            if (userProfile.brain == 0) {
                userProfile.brain = 20;
            } else {
                userProfile.brain /= 2;
            }
            updateUserProfile();
        }
    }

    /**
     * Round-trips the in-memory profile through its settings string, so the field afterwards
     * matches what was stored, including any merged notification.
     */
    public void updateUserProfile() {
        setUserProfile(userProfile.toSettingsString());
        userProfile = getUserProfile();
    }

    /**
     * An empty string skips the notification merge and stores "" as the profile; logoutUser relies
     * on this to wipe it. Any other string first gets the current notification applied by the
     * existing profile object.
     */
    public void setUserProfile(String profile) {
        if (!profile.equals("")) {
            profile = userProfile.applyCurrentNotification(profile);
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userProfile", profile);
        editor.apply();

        userProfile = getUserProfile();
    }

    /**
     * Returns null when the stored text throws JSONException, because the exception is swallowed.
     */
    public UserProfile getUserProfile() {
        UserProfile profile = null;
        try {
            profile = UserProfile.fromSettingsString(settings.getString("userProfile", null));
        } catch (JSONException e) {
        }

        return profile;
    }

    /**
     * Order matters here: the profile is cleared and guest defaults are rebuilt before the synced
     * versions reset to -1. Local bookmarks and flashcards are then cleared and saved, so the next
     * sync starts from empty data.
     */
    public void logoutUser() {
        setUserProfile("");
        initUserProfile();
        setSyncedBookmarkVersion(-1);
        MasterBookmarkManager.current.clear();
        MasterBookmarkManager.current.save();
        setSyncedFlashcardVersion(-1);
        FlashcardManager.current.clear();
        FlashcardManager.current.save();
    }

    /**
     * Clears the pending notification and persists it through updateUserProfile, so the next
     * setUserProfile has nothing to merge.
     */
    public void onNotificationProcessed() {
        userProfile.currentNotification = null;
        updateUserProfile();
    }

    public boolean isUserLoggedIn() { return !userProfile.token.isEmpty();  }

    public String getLanguage() {
        return settings.getString("language", "en");
    }

    /**
     * Reads the same file and key without creating the singleton, for callers that only hold a
     * Context.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("language", "en");
    }

    @SuppressLint("ApplySharedPref")
    public void setLanguage(String language) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("language", language);
        // commit writes to disk synchronously before returning, unlike the apply used by most
        // other setters.
        editor.commit();
    }

    public int getFontSize() {
        // A stored 30 returns 26 and a stored 8 returns 12; 18 is used when nothing is stored.
        int fontSize = settings.getInt("fontSize", 18);
        if (fontSize > FONT_SIZE_MAX)
            fontSize = FONT_SIZE_MAX;
        if (fontSize < FONT_SIZE_MIN)
            fontSize = FONT_SIZE_MIN;
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("fontSize", fontSize);
        editor.apply();
    }

    public int getHpBlockWidth() {
        return settings.getInt("hpBlockWidth", 0);
    }

    public void setHpBlockWidth(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("hpBlockWidth", value);
        editor.apply();
    }

    /**
     * The value is converted from milliseconds to whole seconds. For example, 1500 ms becomes "1".
     * Anything under 1000 ms, including the missing-key default, gives 0 and returns an empty
     * string.
     */
    public String getLastSessionTime() {
        Long time = settings.getLong("lastSessionTime", 0L);

        // Seconds
        time = time / 1000;

        if (time == 0) {
            return "";
        }

        return time.toString();
    }

    /**
     * Stamps lastActivityTime with now on every call. On the first call the stored 0 is replaced
     * by now, so the gap is 0 and no session is recorded.
     */
    public void RefreshPreviousActivityTime() {
        long lastActivityTime = settings.getLong("lastActivityTime", 0L);
        long currentTime = System.currentTimeMillis();
        if (lastActivityTime == 0) {
            lastActivityTime = currentTime;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastActivityTime", currentTime);
        // The threshold is eight hours in milliseconds (28,800,000). A longer gap saves the
        // previous activity time as lastSessionTime, which getLastSessionTime reports in seconds.
        if ((currentTime - lastActivityTime) > 1000 * 3600 * 8) {
            editor.putLong("lastSessionTime", lastActivityTime);
        }
        editor.apply();
    }

    public String getTranslateToLanguage() {
        return settings.getString("translateToLanguage", null);
    }

    public void setTranslateToLanguage(String language) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("translateToLanguage", language);
        editor.apply();
    }

    /**
     * Returns the new running total. -2 is returned only if an exception escapes the increment or
     * the write.
     */
    public int incArticleViewedCounter() {
        try {
            totalArticleViewed++;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("totalArticleViewed", totalArticleViewed);
            editor.apply();
            return totalArticleViewed;
        } catch (Exception e) {

        }
        return -2;
    }

    public int getRateUsStatus() {
        return rateUsStatus;
    }

    public void setRateUsStatus(int rateUsStatus) {
        this.rateUsStatus = rateUsStatus;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rateUsStatus", rateUsStatus);
        editor.apply();
    }

    public int getSyncedBookmarkVersion() {
        return syncedBookmarkVersion;
    }

    public void setSyncedBookmarkVersion(int version) {
        syncedBookmarkVersion = version;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("syncedBookmarkVersion", syncedBookmarkVersion);
        editor.apply();
    }

    public int getSyncedFlashcardVersion() {
        return syncedFlashcardVersion;
    }

    public void setSyncedFlashcardVersion(int version) {
        syncedFlashcardVersion = version;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("syncedFlashcardVersion", syncedFlashcardVersion);
        editor.apply();
    }

    public void saveWordMakerGameData() {
        if (wordMakerGameData == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("wordMakerGameData", wordMakerGameData.toSettingsString());
        editor.apply();
    }

    public void saveWordHubGameData() {
        if (wordHubGameData == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("wordHubGameData", wordHubGameData.toSettingsString());
        editor.apply();
    }

    public void saveSpellingBeeGameData() {
        if (spellingBeeData == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("spellingBeeGameData", spellingBeeData.toString());
        editor.apply();
    }

    public void saveHangmanGameData() {
        if (hangmanGameData == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("hangmanGameData", hangmanGameData.toString());
        editor.apply();
    }

    public int getBookmarksSortMode() {
        return bookmarksSortMode;
    }

    public void setBookmarksSortMode(int mode) {
        bookmarksSortMode = mode;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("bookmarksSortMode", bookmarksSortMode);
        editor.apply();
    }

    /**
     * Returns null when no raw request is stored. Otherwise the counters are restored onto a state
     * rebuilt from that request, each defaulting to 0.
     */
    public DownloadConfiguration.DownloadState loadDownloadState() {
        String data = settings.getString("DownloadStateRawRequest", null);
        if (data == null)
            return null;
        DownloadConfiguration.DownloadState state = new DownloadConfiguration.DownloadState(data);

        state.DictNum = settings.getInt("DownloadStateDictNum", 0);
        state.FileNum = settings.getInt("DownloadStateFileNum", 0);
        state.downloadedSize = settings.getLong("DownloadStateDownloadedSize", 0);

        return state;
    }

    /**
     * Uses the same key as loadDownloadState, so a true result means loadDownloadState returns a
     * non-null state.
     */
    public boolean isDownloadState() {
        String data = settings.getString("DownloadStateRawRequest", null);
        if (data == null)
            return false;

        return true;
    }

    public void saveDownloadState(DownloadConfiguration.DownloadState state) {
        SharedPreferences.Editor editor = settings.edit();

        // SharedPreferences treats a null string as a removal of the key, so saving null makes
        // isDownloadState false. The counter keys are left in the file but are not read while the
        // request is absent.
        editor.putString("DownloadStateRawRequest", state == null ? null : state.rawRequest);
        if (state != null) {
            editor.putInt("DownloadStateDictNum", state.DictNum);
            editor.putInt("DownloadStateFileNum", state.FileNum);
            editor.putLong("DownloadStateDownloadedSize", state.downloadedSize);
        }
        editor.apply();
    }

    /**
     * Null or empty falls back to the same default the constructor uses.
     */
    public String getLocation() {
        if (location == null || location.isEmpty())
            return "New York";
        return location;
    }

    /**
     * Null or empty input is ignored, keeping the previous location in memory and on disk.
     */
    public void setLocation(String location) {
        if (location == null || location.isEmpty())
            return;

        this.location = location;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("location", location);
        editor.apply();
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;

        SharedPreferences.Editor editor = settings.edit();
        // birthday must be non-null because getTime is called on it.
        editor.putLong("birthday", birthday.getTime());
        editor.apply();
    }

    public String getCurrentBookmarksFolder() {
        return currentBookmarksFolder;
    }

    public void setCurrentBookmarksFolder(String folder) {
        currentBookmarksFolder = folder;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("currentBookmarksFolder", currentBookmarksFolder);
        editor.apply();
    }

    /**
     * Accepts the stored date only inside a window running from 30 days ago to yesterday, both
     * measured at the current time of day. A missing key reads 0, which falls outside the window,
     * so yesterday is returned.
     */
    public Date getArchiveDate() {
        Long archiveDate = settings.getLong("archiveDate", 0L);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, - 30);

        // Oldest allowed date (30 days back)
        Date beforeDate = calendar.getTime();

        // Newest allowed date (yesterday)
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date yesterdayDate = calendar.getTime();

        // Out of range: fall back to yesterday
        if (archiveDate < beforeDate.getTime() || archiveDate > yesterdayDate.getTime()) {
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            return calendar.getTime();
        }
        else {
            return new Date(archiveDate);
        }
    }

    /**
     * No range check is made on write; getArchiveDate enforces the window on every read.
     */
    public void setArchiveDate(Date archiveDate) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("archiveDate", archiveDate.getTime());
        editor.apply();
    }

    public String getFlashcardDefaultLangTo() {
        return settings.getString("flashcardDefaultLangTo", "en");
    }

    public void setFlashcardDefaultLangTo(String flashcardDefaultLangTo) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("flashcardDefaultLangTo", flashcardDefaultLangTo);
        editor.apply();
    }

    public FlashcardType getFlashcardDefaultType() {
        // The type is stored as its int value; 0 is the default passed to fromValue.
        return FlashcardType.fromValue(settings.getInt("flashcardDefaultType", 0));
    }

    public void setFlashcardDefaultType(FlashcardType type) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("flashcardDefaultType", type.getValue());
        editor.apply();
    }

    public boolean getFlashcardDefaultIsInverted() {
        return settings.getBoolean("flashcardDefaultIsInverted", false);
    }

    public void setFlashcardDefaultIsInverted(boolean flashcardDefaultIsInverted) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("flashcardDefaultIsInverted", flashcardDefaultIsInverted);
        editor.apply();
    }

    public String getFlashcardDeckName() {
        return settings.getString("flashcardDeckName", null);
    }

    public void setFlashcardDeckName(String flashcardDeckName) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("flashcardDeckName", flashcardDeckName);
        editor.apply();
    }

    public int getDarkMode() {
        // Stores an AppCompatDelegate night-mode constant, and MODE_NIGHT_NO is the default.
        return settings.getInt("darkMode", AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void setDarkMode(int darkMode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("darkMode", darkMode);
        editor.apply();
    }

    public String getLastPage() {
        return settings.getString("lastPage", null);
    }

    @SuppressLint("ApplySharedPref")
    public void setLastPage(String lastPage) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastPage", lastPage);
        // Written synchronously with commit, like the language setting.
        editor.commit();
    }

    public String getFlashcardScrollState() {
        return settings.getString("flashcardScrollState", null);
    }

    public void setFlashcardScrollState(String flashcardScrollState) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("flashcardScrollState", flashcardScrollState);
        editor.apply();
    }

    /**
     * date must be non-null because getTime is called on it.
     */
    public void setFullScreenAdShownAt(Date date) {
        this.fullScreenAdShownAt = date;
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("fullScreenAdShownAt", date.getTime());
        editor.apply();
    }

    public void setShowBottomBannerOnContentPages(boolean value) {
        showBottomBannerOnContentPages = value;

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showBottomBannerOnContentPages", showBottomBannerOnContentPages);
        editor.apply();
    }

    public boolean needShowBottomBannerOnContentPages() {
        return showBottomBannerOnContentPages;
    }

    /**
     * Changes made to widgetList stay in memory until this method writes its current bit value.
     */
    public void saveWidgetList() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("WidgetList", widgetList.getValue());
        editor.apply();
    }

    /**
     * Flips the cached unit and persists it, so two calls restore the original setting.
     */
    public void changeWeatherUnits() {
        isWeatherUnitC = !isWeatherUnitC;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isWeatherUnitC", isWeatherUnitC);
        editor.apply();
    }

    public boolean getIsWeatherUnitC() {
        return isWeatherUnitC;
    }

    /**
     * Only the preference is written; the notifications object built in the constructor is not
     * rebuilt here.
     */
    public void setNotifications(String notifications) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("notifications", notifications);
        editor.apply();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    // Symmetric character substitution: applying it twice yields the original string
    private String encStr(String code){
        StringBuilder result= new StringBuilder();
        // Digits and the ten listed characters swap, and anything else passes through unchanged.
        // For example, "1203" becomes "wesu", and "wesu" maps back to "1203".
        for(int j=0;j  < code.length(); j++) {
            char ch = code.charAt(j);
            switch(ch) {
                case '0': ch = 's'; break;
                case '1': ch = 'w'; break;
                case '2': ch = 'e'; break;
                case '3': ch = 'u'; break;
                case '4': ch = 'v'; break;
                case '5': ch = 'z'; break;
                case '6': ch = '-'; break;
                case '7': ch = 'a'; break;
                case '8': ch = 'd'; break;
                case '9': ch = 'o'; break;

                case 'w': ch = '1'; break;
                case 'e': ch = '2'; break;
                case 'u': ch = '3'; break;
                case 'v': ch = '4'; break;
                case 'z': ch = '5'; break;
                case '-': ch = '6'; break;
                case 'a': ch = '7'; break;
                case 'd': ch = '8'; break;
                case 's': ch = '0'; break;
                case 'o': ch = '9'; break;
            }
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Stores the swapped form of uniqueId. isAdFreeUpgradePurchased swaps it back and compares, so
     * a token copied from an install with a different id fails the check.
     */
    public void setAdFreeUpgradePurchased() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("addFreeUpgradeToken", encStr(this.uniqueId));
        editor.apply();
    }

    /**
     * Removing the key makes isAdFreeUpgradePurchased return false on the next call.
     */
    public void setAdFreeUpgradeRevoked() {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("addFreeUpgradeToken");
        editor.apply();
    }

    public boolean isAdFreeUpgradePurchased() {
        String token = settings.getString("addFreeUpgradeToken", null);
        if(token == null || token.isEmpty())
            return false;
        return encStr(token).equals(this.uniqueId);
    }

    /**
     * Uses the same scheme as the upgrade token but under a separate key, so each flag can be
     * checked independently.
     */
    public void setAdFreeCodeEntered() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("addFreeCodeKey", encStr(this.uniqueId));
        editor.apply();
    }

    private boolean isAdFreeCodeEntered() {
        String key = settings.getString("addFreeCodeKey", null);
        if(key == null || key.isEmpty())
            return false;
        return encStr(key).equals(this.uniqueId);
    }

    /**
     * Ads show only when every condition holds: a free build, bit 1 clear in the market flags,
     * neither ad-free flag set, and no logged-in profile asking to hide ads.
     */
    public boolean isAdsVisible() {
        return Utils.isFree() &&
                (Config.MARKET.flags & 1) == 0 &&
                !isAdFreeUpgradePurchased() &&
                !isAdFreeCodeEntered() && !(isUserLoggedIn() && userProfile.hideAds);
    }

    /**
     * Rounds a count up to the next reminder step: 5, 30, 90, 270 or 810. For example, 0 returns 5
     * and 31 returns 90. A negative input returns -9, and anything above 810 returns -8.
     */
    public int getNextReminderCounter(int value) {
        if (value < 0)
            return -9;

        if (value <= 5)
            return 5;

        if (value <= 30)
            return 30;

        if (value <= 90)
            return 90;

        if (value <= 270)
            return 270;

        if (value <= 810)
            return 810;

        return -8;
    }
}
