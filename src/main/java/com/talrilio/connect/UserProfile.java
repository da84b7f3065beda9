/*
 * Holds a user's profile and converts it to and from the JSON string kept in settings.
 * fromSettingsString fills the public fields from that string and derives the encoded id, the
 * profile and avatar URLs, the optional notification and the hideAds flag. On a parse error it
 * logs and returns the profile filled up to the failing key. toSettingsString writes the fields
 * back, splicing in the badge counts and notification as raw text. The brain score maps to one of
 * eight steps, used for an index and for two image sets.
 */
package com.talrilio.connect;

import com.talrilio.R;
import com.talrilio.utils.Utils;

import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    /**
     * Stripped from profileUrl by toSettingsString and added back by fromSettingsString, so only
     * the FCURL part is stored.
     */
    private static final String profileUrlPrefix = "http://secure.app-host.example/user/";
    private static final String avatarUrlPrefix = "http://secure.app-host.example/static/avatar/";
    public String token = "";
    public int points = 0;
    public int brain = 0;
    public int id = 0;
    public String encodedId = "";
    public int avaNum = 0;
    public int level = 0;
    public int meals = 0;
    /**
     * Always three counts; toSettingsString indexes 0 to 2 directly.
     */
    public int[] badgeCnt = {0, 0, 0};
    public String name = "";
    public String profileUrl;
    public String avatarUrl;

    public UserNotification currentNotification;

    public JSONArray bookmarks;
    JSONArray bookmarkFolders;
    /**
     * Both stay -1 until loaded. FlashcardSynchronizer compares flashcardVersion with the last
     * synced version to decide whether a sync can be skipped.
     */
    int bookmarkVersion = -1, flashcardVersion = -1;

    /**
     * Read from FCPrm, used to derive hideAds and written back unchanged by toSettingsString.
     */
    private int prm = 0;

    public boolean hideAds = false;

    /**
     * A null or empty string yields a profile with default field values. Parsing errors are caught
     * inside, so a missing required key leaves it and every later field at its default instead of
     * throwing.
     */
    public static UserProfile fromSettingsString(String strUserProfile) throws JSONException {
        UserProfile userProfile = new UserProfile();
        if (strUserProfile != null && !"".equals(strUserProfile)) {
            try {
                JSONObject obj = new JSONObject(strUserProfile);
                userProfile.token = obj.getString("Token");
                userProfile.id = obj.getInt("Id");
                // Derived rather than stored: toSettingsString does not write it, so it is rebuilt
                // from Id on each load.
                userProfile.encodedId = getEncodedId(userProfile.id);
                userProfile.points = obj.getInt("FCPoints");
                userProfile.brain = obj.getInt("FCBrain");
                userProfile.meals = obj.getInt("FCMeals");
                userProfile.name = obj.optString("Name");
                // A missing FCURL gives the bare prefix; toSettingsString strips the prefix again,
                // so a round trip keeps FCURL.
                userProfile.profileUrl = profileUrlPrefix + obj.optString("FCURL", "");
                userProfile.level = obj.getInt("FCLevel");

                // AvaNum is required. For the path below, id 12345 with avaNum 2 gives
                // 12/12345-2b.png after the avatar prefix; the division truncates as integer
                // division does for non-negative ids.
                userProfile.avaNum = obj.getInt("AvaNum");
                // Avatar path: <id / 1000>/<id>-<avaNum>b.png
                userProfile.avatarUrl = avatarUrlPrefix + Integer.toString((int) (userProfile.id * 1.0 / 1000.0)) + "/" +
                        Integer.toString(userProfile.id) + "-" + Integer.toString(userProfile.avaNum) + "b.png";

                // Exactly three entries are read; a shorter array throws and ends parsing here.
                JSONArray jsonBadgeCnt = obj.getJSONArray("FCBadgeCnt");
                int[] badgeCnt = new int[3];
                badgeCnt[0] = jsonBadgeCnt.getInt(0);
                badgeCnt[1] = jsonBadgeCnt.getInt(1);
                badgeCnt[2] = jsonBadgeCnt.getInt(2);
                userProfile.badgeCnt = badgeCnt;

                // The notification itself is optional, but when present all four of its fields are
                // required; it is what NotificationPopupManager shows.
                if (obj.has("FCNotif") && !obj.isNull("FCNotif")) {
                    JSONObject jsonNotification = obj.getJSONObject("FCNotif");
                    UserNotification notification = new UserNotification();
                    notification.id = jsonNotification.getString("Id");
                    notification.message = jsonNotification.getString("Msg");
                    notification.shareMessage = jsonNotification.getString("ShMsg");
                    notification.shareUrl = jsonNotification.getString("ShURL");
                    userProfile.currentNotification = notification;
                }

                // hideAds is set only when FCPrm is present, and it becomes true only when Id
                // equals a value derived from FCPrm.
                if (obj.has("FCPrm")) {
                    userProfile.prm = obj.getInt("FCPrm");
                    userProfile.hideAds = userProfile.id == (userProfile.prm ^ 0x145fee) - 27;
                }

                if (obj.has("FCBookmarks") && !obj.isNull("FCBookmarks")) {
                    userProfile.bookmarks = obj.getJSONArray("FCBookmarks");
                }

                if (obj.has("FCBookmarkFolders") && !obj.isNull("FCBookmarkFolders")) {
                    userProfile.bookmarkFolders = obj.getJSONArray("FCBookmarkFolders");
                }
                // Both versions are required and read last, so a missing one loses only these two
                // fields.
                userProfile.bookmarkVersion = obj.getInt("FCBookmarkVersion");
                userProfile.flashcardVersion = obj.getInt("FCFlashcardVersion");
            } catch (Exception ex) {
                Utils.logE("UserProfile.fromSettingsString() Error: " + ex.getMessage());
            }
        }
        return userProfile;
    }

    /**
     * The badge counts and notification are spliced in as raw text after the first "{". The profile
     * URL is written as its FCURL part; fromSettingsString rebuilds it and the avatar URL. Bookmarks
     * and folders are not written.
     */
    public String toSettingsString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Token", token);
            obj.put("Id", id);
            obj.put("FCPoints", points);
            obj.put("FCBrain", brain);
            obj.put("FCMeals", meals);
            obj.put("Name", name);
            obj.put("FCLevel", level);
            obj.put("AvaNum", avaNum);
            // Only the part after the prefix is stored; a null profileUrl puts a null, which makes
            // JSONObject drop the key.
            obj.put("FCURL", profileUrl == null ? null : profileUrl.substring(profileUrlPrefix.length()));
            obj.put("FCBookmarkVersion", bookmarkVersion);
            obj.put("FCFlashcardVersion", flashcardVersion);
            obj.put("FCPrm", prm);
        } catch (JSONException e) {
            Utils.logE("UserProfile.toSettingsString() JSONException: " + e.getMessage());
        }
        String json = obj.toString();
        String strbadgeCnt = "\"FCBadgeCnt\":[" + String.valueOf(badgeCnt[0]) + "," + String.valueOf(badgeCnt[1]) + "," + String.valueOf(badgeCnt[2]) + "]";
        // The badge text holds only digits and punctuation, so it needs no
        // Matcher.quoteReplacement, unlike the notification text. For example, counts 1, 0 and 2
        // make the string start {"FCBadgeCnt":[1,0,2], followed by the put fields.
        json = json.replaceFirst("\\{", "{" + strbadgeCnt + ",");
        return applyCurrentNotification(json);
    }

    /**
     * If the string already mentions FCNotif, replaces a "FCNotif":null literal with the
     * notification object; otherwise inserts the object after the first "{". Values go through
     * JSONObject.quote, and quoteReplacement keeps any $ or \ in them from being read as group
     * references. With no notification, the string is returned unchanged.
     */
    public String applyCurrentNotification(String json) {
        if (currentNotification != null) {
            String strNotif = "\"FCNotif\":{\"Id\":" + JSONObject.quote(currentNotification.id) + ",\"Msg\":" + JSONObject.quote(currentNotification.message) + ",\"ShMsg\":" + JSONObject.quote(currentNotification.shareMessage) + ",\"ShURL\":" + JSONObject.quote(currentNotification.shareUrl) + "}";
            if (json.contains("FCNotif"))
                json = json.replace("\"FCNotif\":null", strNotif);
            else
                json = json.replaceFirst("\\{", Matcher.quoteReplacement("{" + strNotif + ","));
        }
        return json;
    }

    // Maps the brain score to its image step: 0, 20, 40, 60, 80, 100, 150 or 200
    public int getBrainImageIndex() {
        int brainImageIndex = 0;
        // Each step runs up to the next threshold. For example, brain 75 falls in 60 to 79 and
        // gives 60, and any value below 20, negatives included, gives 0.
        if (brain >= 20 && brain < 40) brainImageIndex = 20;
        else if (brain >= 40 && brain < 60) brainImageIndex = 40;
        else if (brain >= 60 && brain < 80) brainImageIndex = 60;
        else if (brain >= 80 && brain < 100) brainImageIndex = 80;
        else if (brain >= 100 && brain < 150) brainImageIndex = 100;
        else if (brain >= 150 && brain < 200) brainImageIndex = 150;
        else if (brain >= 200) brainImageIndex = 200;
        return brainImageIndex;
    }

    /**
     * Uses the same thresholds as getBrainImageIndex to pick the toolbar image; a change to the
     * steps must be made in all three methods.
     */
    public int getBrainImageResourceId() {
        int imageResourceId = R.drawable.m_brain_toolbar_0;
        if (brain >= 20 && brain < 40) {
            imageResourceId = R.drawable.m_brain_toolbar_20;
        } else if (brain >= 40 && brain < 60) {
            imageResourceId = R.drawable.m_brain_toolbar_40;
        }
        else if (brain >= 60 && brain < 80) {
            imageResourceId = R.drawable.m_brain_toolbar_60;
        }
        else if (brain >= 80 && brain < 100) {
            imageResourceId = R.drawable.m_brain_toolbar_80;
        }
        else if (brain >= 100 && brain < 150) {
            imageResourceId = R.drawable.m_brain_toolbar_100;
        }
        else if (brain >= 150 && brain < 200) {
            imageResourceId = R.drawable.m_brain_toolbar_150;
        }
        else if (brain >= 200) {
            imageResourceId = R.drawable.m_brain_toolbar_200;
        }
        return imageResourceId;
    }

    /**
     * Profile-screen image set over the same brain ranges; for example, brain 150 gives brain_150.
     */
    public int getProfileBrainImageResourceId() {
        int imageResourceId = R.drawable.brain_0;
        if (brain >= 20 && brain < 40) {
            imageResourceId = R.drawable.brain_20;
        } else if (brain >= 40 && brain < 60) {
            imageResourceId = R.drawable.brain_40;
        }
        else if (brain >= 60 && brain < 80) {
            imageResourceId = R.drawable.brain_60;
        }
        else if (brain >= 80 && brain < 100) {
            imageResourceId = R.drawable.brain_80;
        }
        else if (brain >= 100 && brain < 150) {
            imageResourceId = R.drawable.brain_100;
        }
        else if (brain >= 150 && brain < 200) {
            imageResourceId = R.drawable.brain_150;
        }
        else if (brain >= 200) {
            imageResourceId = R.drawable.brain_200;
        }
        return imageResourceId;
    }

    /**
     * Writes the id in base 62, using key's characters as digits, least significant first. For
     * example, id 63 is 1×62+1 and yields key's character at index 1 twice. An id of 0 or below
     * gives an empty string.
     */
    private static String getEncodedId(int id) {
        StringBuilder encodedId = new StringBuilder();
        String key = "q1Qa2Az3Zx4Xs5Sw6We7E8d9Dc0CvVfFrRtTgGbBnNhHyYiIkKmMjJuUoOlLpP";
        while (id > 0) {
            encodedId.append(key.charAt(id % 62));
            id = id / 62;
        }
        return encodedId.toString();
    }
}
