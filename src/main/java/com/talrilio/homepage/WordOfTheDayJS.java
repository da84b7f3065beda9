/*
 * Bridges the home page's WebView scripts to native code. Each @JavascriptInterface method can be
 * called from page JavaScript. Word games fetch content over HTTP and keep progress in shared
 * Settings objects that their "changed" callbacks save and their "restore" calls return. Weather
 * markup is fetched, adjusted, and cached in a private file for thirty minutes, keyed to location,
 * language and unit. Dialogs, notifications and sharing are posted to the UI thread, because
 * bridge calls do not arrive on it.
 */
package com.talrilio.homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.talrilio.Language;
import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.connect.EventType;
import com.talrilio.notification.TfdNotifications;
import com.talrilio.page.PageInfo;
import com.talrilio.social.ShareManager;
import com.talrilio.utils.Config;
import com.talrilio.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WordOfTheDayJS {
    /**
     * Shared Settings instance holding every game's state plus location, language, units,
     * birthday, archive date and notifications; all methods read and write it directly.
     */
    private Settings settings;
    /**
     * Activity that hosts the WebView; used as the Context for dialogs and files, for UI-thread
     * posting, and for navigation.
     */
    private MainActivityBase base;

    public WordOfTheDayJS(MainActivityBase base) {
        this.base = base;
        settings = Settings.getInstance(base);
    }

    /**
     * Starts a new hangman round and returns the raw server response for the script to parse; the
     * language and current time go into the query, so each request is distinct.
     */
    @JavascriptInterface
    public String requestHangman() {
        // Replaces any saved game with an empty one before fetching, so later hangmanChanged calls
        // have an object to update.
        settings.hangmanGameData = new HangmanData("");
        return Utils.readStringFromURL(
                "http://www.lexicon.example/_/WoD/hangmanjs.aspx?f=1&lang=" + Language.getCurrentLanguage(
                        base) + "&r=" + System.currentTimeMillis(), true);
    }

    @JavascriptInterface
    public void hangmanChanged(String word, String guesses) {
        // Updates are dropped when no game exists, so a request or a restored game must come
        // before changes are kept.
        if(settings.hangmanGameData != null) {
            settings.hangmanGameData.word = word;
            settings.hangmanGameData.guesses = guesses;
            settings.saveHangmanGameData();
        }
    }

    @JavascriptInterface
    public String restoreHangman() {
        // An empty string tells the script there is nothing to resume.
        return settings.hangmanGameData != null ? settings.hangmanGameData.toString() : "";
    }

    @JavascriptInterface
    public String requestSpellingBee(int level, int n) {
        // Starting a new level discards the previous bee state; the totals are rebuilt from later
        // spellingBeeChanged calls.
        settings.spellingBeeData = new SpellingBeeData(level);
        return Utils.readStringFromURL(
                "http://www.lexicon.example/_/WoD/bee-js.aspx?l=" + level + "&n=" + n, true);
    }

    @JavascriptInterface
    public void spellingBeeChanged(int level, String word, String description, String sound, String currentValue, String finished, int totalGames, int totalWins) {
        if(settings.spellingBeeData != null) {
            settings.spellingBeeData.level = level;
            settings.spellingBeeData.word = word;
            settings.spellingBeeData.description = description;
            settings.spellingBeeData.sound = sound;
            settings.spellingBeeData.currentValue = currentValue;
            settings.spellingBeeData.finished = finished;
            // A zero total means "not reported" and leaves the stored count alone, so the counters
            // can never be reset to zero through this call.
            if(totalGames != 0)
                settings.spellingBeeData.totalGames = totalGames;
            if(totalWins != 0)
                settings.spellingBeeData.totalWins = totalWins;
            settings.saveSpellingBeeGameData();
        }
    }

    @JavascriptInterface
    public String restoreSpellingBee() {
        return settings.spellingBeeData != null ? settings.spellingBeeData.toJSONString() : "";
    }

    @JavascriptInterface
    public void wordMakerChanged(String answers, boolean finished, boolean chronological) {
        // Ignored until requestWordMaker has created the game object.
        if(settings.wordMakerGameData != null) {
            settings.wordMakerGameData.answers = answers;
            settings.wordMakerGameData.finished = finished;
            settings.wordMakerGameData.isChronological = chronological;
            settings.saveWordMakerGameData();
        }
    }

    @JavascriptInterface
    public String requestWordMaker(String lang) {
        // The whole response is kept as the game's content, so restoring can rebuild the same
        // puzzle without another request.
        String res = Utils.readStringFromURL("http://lexicon.example/_/wordmaker.ashx?lang=" + lang, true);
        settings.wordMakerGameData = new WordMakerData(lang, res);
        // Saved right away so a fresh puzzle survives even if no answer is ever given.
        settings.saveWordMakerGameData();
        return res;
    }

    @JavascriptInterface
    public String restoreWordMaker(String lang) {
        // Saved progress is returned only for the same language, so switching language starts over
        // instead of mixing puzzles.
        if(settings.wordMakerGameData != null && lang != null && lang.equals(settings.wordMakerGameData.lang))
            return settings.wordMakerGameData.toString();
        else
            return "";
    }

    @JavascriptInterface
    public String requestWordHub(String lang) {
        // Same service as the word maker, but with a seven-letter seed; nothing is stored until
        // saveWordHub is called.
        return Utils.readStringFromURL("http://www.lexicon.example/_/wordmaker.ashx?seedSize=7&lang=" + lang, true);
    }

    @JavascriptInterface
    public void saveWordHub(String lang, String status, String gameState) {
        // Every call overwrites the stored state, finished or not.
        settings.wordHubGameData = new WordHubData(lang, gameState);
        settings.saveWordHubGameData();

        // Stats are sent only for a finished game with a signed-in user.
        if(status.equals("finished") && settings.isUserLoggedIn()) {
            // The state must split into exactly five ';' fields; fields 1 to 3 are sent as found,
            // total and points, and any other shape skips reporting. For example, "x;12;40;85;y"
            // sends found=12, total=40, points=85.
            String[] s = gameState.split(";");
            if(s.length == 5) {
                ArrayList<NameValuePair> dataToSend = new ArrayList<>();
                dataToSend.add(new BasicNameValuePair("found", s[1]));
                dataToSend.add(new BasicNameValuePair("total", s[2]));
                dataToSend.add(new BasicNameValuePair("points", s[3]));
                base.getMode().registerEvent(EventType.PLAY_IN_WORDHUB, dataToSend);
            }
        }
    }

    @JavascriptInterface
    public void downloadWordHub() {
        // Any failure to open the store page shows a short "failed" toast instead of propagating
        // into the bridge.
        try {
            Config.MARKET.openWordHubUrl(base);
        } catch (Exception e) {
            Utils.toast(base, R.string.failed);
        }
    }

    @JavascriptInterface
    public String restoreWordHub(String lang) {
        // Returns the stored serialized state unchanged, only when the language matches, else
        // empty.
        if(settings.wordHubGameData != null && lang != null && lang.equals(settings.wordHubGameData.lang))
            return settings.wordHubGameData.serializedGameState;
        else
            return "";
    }

    /**
     * Created lazily and reused, so a new pronunciation stops the previous one instead of
     * overlapping it.
     */
    private AsyncPlayer player = null;

    @JavascriptInterface
    public void play(String url) {
        if (player == null)
            player = new AsyncPlayer("wod_pronunciation");

        // The application Context is used so playback does not hold on to the activity; the sound
        // plays once, not looped, on the music stream.
        player.play(base.getApplicationContext(), Uri.parse(url),
                false, AudioManager.STREAM_MUSIC);
    }

    /**
     * Reads the cached weather markup, or returns null when it is missing, unreadable, older than
     * thirty minutes, or saved for a different location, language or unit.
     */
    private String loadWeather() {
        try {
            DataInputStream dataInputStream =
                    new DataInputStream(base.openFileInput("weather2"));

            try {
                // The leading byte is a format marker written as 0 by saveWeather; it is read and
                // ignored. The read order must match the write order exactly.
                dataInputStream.readByte();
                long time = dataInputStream.readLong();
                // 30 * 60 * 1000 = 1,800,000 ms.
                final long THIRTY_MINUTES = 30 * 60 * 1000;

                if (new Date().getTime() - time > THIRTY_MINUTES)
                    return null;
                String location = dataInputStream.readUTF();
                String language = dataInputStream.readUTF();
                boolean isC = dataInputStream.readBoolean();

                // The cache is valid only for the exact settings it was fetched with, so changing
                // any of them forces a refetch.
                if (!settings.getLocation().equals(location) ||
                        !settings.getLanguage().equals(language) ||
                        settings.getIsWeatherUnitC() != isC)
                    return null;

                return dataInputStream.readUTF();
            } finally {
                // Closed even on the early stale returns.
                dataInputStream.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is normal on first run and only logs a warning; the method still
            // returns null.
            Utils.logW("Weather buffered data not found!");
        } catch (IOException e) {
            Utils.logE("Weather buffered data corrupted!");
        }
        return null;
    }

    /**
     * Writes one byte, timestamp, location, language, unit flag and markup, in the order
     * loadWeather reads them; MODE_PRIVATE replaces any earlier file. Failures are logged and the
     * markup is still returned by the caller.
     */
    private void saveWeather(String result) {
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(
                    base.openFileOutput("weather2", Context.MODE_PRIVATE));
            try {
                dataOutputStream.writeByte(0);
                dataOutputStream.writeLong(new Date().getTime());
                dataOutputStream.writeUTF(settings.getLocation());
                dataOutputStream.writeUTF(settings.getLanguage());
                dataOutputStream.writeBoolean(settings.getIsWeatherUnitC());
                dataOutputStream.writeUTF(result);
            } finally {
                dataOutputStream.close();
            }
        } catch (Exception e) {
            Utils.logE("Can't save weather data!");
            Utils.logE(e.getMessage());
        }
    }

    @JavascriptInterface
    public String getWeather() {
        // A page without the weather widget gets an empty string and triggers no network request.
        if (!settings.widgetList.isSelected(Widget.WEATHER))
            return "";

        String result = loadWeather();
        // An empty cached value counts as a miss.
        if (result != null && result.length() > 0)
            return result;

        Utils.logD("Request weather...");
        // The location is URL-encoded, the unit is C or F from settings, and five days are
        // requested; the timestamp makes each URL unique.
        result = Utils.readStringFromURL("http://www.lexicon.example/_/hp/Controls/" +
                "mobileWeather.aspx?location=" + Utils.urlEncode(settings.getLocation()) +
                "&Unit=" + (settings.getIsWeatherUnitC() ? "C" : "F") + "&NOD=5&Lang=" +
                settings.getLanguage() + "&date=" + new Date().getTime() + "&v=2", true);

        // The markup is rewritten only when both markers are present. It wraps the title text and
        // adds a location button whose onclick calls the page's changeLocation, which reaches the
        // bridge method of that name.
        if (result.contains("<div class='tit'>") && result.contains("<div id=\"WeatherContent\">")) {
            result = result.replace("<div class='tit'>", "<div class=\"tit\"><div class=\"tit-text\">");
            result = result.replace("<div id=\"WeatherContent\">", "<div class=\"tit-act\"><a href='' onclick='changeLocation();return false;'><img src='location.png' ></a></div><div style=\"clear:both\"></div></div>");
        }

        // Empty responses are not cached, so the next call retries.
        if (result.length() > 0)
            saveWeather(result);
        return result;
    }

    @JavascriptInterface
    public void setLocation(final String location) {
        // Bridge calls do not run on the UI thread; settings changes and navigation are posted to
        // it.
        base.runOnUiThread(new Runnable() {
            public void run() {
                // The incoming value is URL-decoded before storing, and the home page reloads so
                // the weather is requested again.
                settings.setLocation(Utils.urlDecode(location));
                base.gotoHome();
            }
        });
    }

    private void reloadWeather() {
        // Calls the page's reloadWeather only if the page defines it, so pages without weather
        // ignore this.
        base.webView.loadUrl("javascript:if(typeof reloadWeather == 'function') reloadWeather()");
    }

    @JavascriptInterface
    public void changeCF() {
        base.runOnUiThread(new Runnable() {
            public void run() {
                // Toggling the unit makes the cached entry's unit no longer match, so the reload
                // fetches fresh data.
                settings.changeWeatherUnits();
                reloadWeather();
            }
        });
    }

    @JavascriptInterface
    public void changeLocation() {
        base.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(base);
                alert.setMessage(R.string.location_prompt);

                final EditText input = new EditText(base);
                // The field is prefilled with the decoded location and fully selected, so typing
                // replaces it.
                input.setText(Utils.urlDecode(settings.getLocation()));
                input.selectAll();

                alert.setView(input);

                alert.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();
                                // The typed text is stored as entered, then only the weather is
                                // reloaded rather than the whole page.
                                settings.setLocation(value);
                                reloadWeather();
                            }
                        });

                // A null listener just dismisses the dialog.
                alert.setNegativeButton(R.string.cancel, null);
                alert.show();
                // Focus is requested after show so the text field is active in the open dialog.
                input.requestFocus();
            }
        });
    }

    @JavascriptInterface
    public void changeBirthday() {
        base.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(base);
                alert.setMessage(R.string.birthday_prompt);

                final DatePicker dp = new DatePicker(base);
                Date birthday = settings.getBirthday();
                // A birthday of time 0 means unset; the picker then keeps its default of today.
                if (birthday.getTime() != 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(birthday);
                    dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }

                alert.setView(dp);

                alert.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Calendar cal = Calendar.getInstance();
                                // The Calendar starts at the current moment, so the saved date
                                // keeps today's time of day with the picked year, month and day.
                                cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                                settings.setBirthday(cal.getTime());
                                base.gotoHome();
                            }
                        });

                alert.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                alert.show();
            }
        });
    }

    @JavascriptInterface
    public void openDailyArchive() {
        base.runOnUiThread(new Runnable() {
            public void run() {
                base.openDailyArchive();
            }
        });
    }

    @JavascriptInterface
    public void setDailyArchiveDate() {
        base.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(base);
                alert.setMessage(R.string.dailyArchiveDialogTitle);

                final DatePicker dp = new DatePicker(base);

                Date archiveDate = settings.getArchiveDate();

                // One Calendar is reused: first for the stored date, then for the limits, and
                // finally in the OK handler, where it still carries yesterday's time of day.
                final Calendar cal = Calendar.getInstance();
                cal.setTime(archiveDate);
                // The initial date is set before the limits are applied.
                dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                cal.setTime(new Date());
                // Earliest choice is 30 days before now.
                cal.add(Calendar.DAY_OF_YEAR, -30);
                dp.setMinDate(cal.getTime().getTime());

                cal.setTime(new Date());
                // Latest choice is yesterday, so today cannot be chosen as an archive date.
                cal.add(Calendar.DAY_OF_YEAR, -1);
                dp.setMaxDate(cal.getTime().getTime());

                alert.setView(dp);

                alert.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                                settings.setArchiveDate(cal.getTime());

                                // Saving and opening happen together, so OK always shows the
                                // archive for the chosen day.
                                base.openDailyArchive();
                            }
                        });

                alert.setNegativeButton(R.string.cancel, null);

                alert.show();
            }
        });
    }

    @JavascriptInterface
    public void changeNotification(final int widgetId) {
        base.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The script passes the widget's order value, not the enum, and this maps it back.
                final Widget widget = WidgetList.getWidgetByOrderValue(widgetId);

                GregorianCalendar gc = new GregorianCalendar();
                int hour = gc.get(Calendar.HOUR_OF_DAY);
                int minute = gc.get(Calendar.MINUTE);
                TfdNotifications.FeedNotification n = settings.notifications.get(widget);
                // An existing notification prefills its saved time; otherwise the picker starts at
                // the current time.
                if (n != null) {
                    hour = n.hour;
                    minute = n.minute;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(base);
                alert.setTitle(
                        base.getString(R.string.notification) + ": " + settings.widgetList.getDisplayName(widget)
                );

                final TimePicker tp = new TimePicker(base);
                tp.setCurrentHour(hour);
                tp.setCurrentMinute(minute);

                alert.setView(tp);

                alert.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Storing a time creates or replaces that widget's notification,
                                // then the home page reloads to show it.
                                settings.notifications.set(widget, tp.getCurrentHour(), tp.getCurrentMinute());
                                base.gotoHome();
                            }
                        });

                alert.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                // "Turn off" appears only when a notification already exists.
                if (n != null)
                    alert.setNeutralButton(R.string.turn_off,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    settings.notifications.remove(widget);
                                    base.gotoHome();
                                }
                            });
                alert.show();
            }
        });
    }

    /**
     * Returns the one-letter prefix for a shared link. Word of the day depends on the language,
     * "w" for en and "e" for es; other languages, and widgets not listed, give an empty prefix.
     */
    private String getShareId(Widget w, String language) {
        switch (w) {
            case WORD_OF_THE_DAY:
                switch (language) {
                    case "en":
                        return "w";
                    case "es":
                        return "e";
                    default:
                        return "";
                }
            case ARTICLE_OF_THE_DAY:
                return "a";
            case DAY_IN_HISTORY:
                return "h";
            case TODAYS_BIRTHDAY:
                return "b";
            case QUOTE_OF_THE_DAY:
                return "q";
            case IN_THE_NEWS:
                return "n";
            case TODAYS_HOLIDAY:
                return "c";
            case IDIOM_OF_THE_DAY:
                return "i";
            default:
                return "";
        }
    }

    private long getDaysCountSinceEpoch(Date time) {
        // The divisor is one day plus one second, 86,401,000 ms; for example, a time of
        // 864,010,000 ms gives 10.
        return time.getTime() / (60 * 60 * 24 * 1000 + 1000);
    }


    @JavascriptInterface
    public void share(final int widgetId, final String title, final String text) {
        // Signed-in users add "u" plus their encoded id to the link; others add nothing.
        final String encodedUserId = (settings.isUserLoggedIn() ?
                ("u" + settings.userProfile.encodedId) : "");

        final Widget widget = WidgetList.getWidgetByOrderValue(widgetId);
        // An unknown order value ends the call without showing a dialog.
        if (widget == null)
            return;
        // On the daily archive page the link points at the archive date; otherwise it uses now.
        Date time = base.getCurrentPage().type == PageInfo.TYPE_DAILY_ARCHIVE ?
                settings.getArchiveDate() : new Date();

        String language = settings.getLanguage();
        // The es language uses the es host and all others use www; the query is prefix, day count,
        // then user part. For example, en word of the day, day 19000 and id "abc" gives
        // shr=w19000uabc.
        final String shareUrl = "http://" + (language.equals("es") ? "es" : "www")
                + ".lexicon.example/_/archive.htm?shr=" +
                getShareId(widget, language) + getDaysCountSinceEpoch(time) + encodedUserId;

        base.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int widgetNameId = WidgetList.getDisplayNameId(widget);
                final String widgetName = base.getString(widgetNameId);

                // The dialog is titled by the widget's name resource; each listener callback
                // builds text for its channel from title, text and the link.
                base.shareManager.showDialog(
                        widgetNameId,
                        new ShareManager.ShareListener(base.shareManager) {
                            @Override
                            public void onShareSMS() {
                                switch (widget) {
                                    case WORD_OF_THE_DAY:
                                        // Word of the day sends the widget name, title and link,
                                        // the same as the group below.
                                        shareSMS(widgetName + ": " + title + " " + shareUrl);
                                        break;
                                    case ARTICLE_OF_THE_DAY:
                                    case DAY_IN_HISTORY:
                                    case TODAYS_BIRTHDAY:
                                    case TODAYS_HOLIDAY:
                                    case IDIOM_OF_THE_DAY:
                                        shareSMS(widgetName + ": " + title + " " + shareUrl);
                                        break;
                                    case QUOTE_OF_THE_DAY:
                                        // For a quote, the text itself is sent instead of the
                                        // title.
                                        shareSMS(widgetName + ": " + text + " " + shareUrl);
                                        break;
                                    case IN_THE_NEWS:
                                        // News omits the widget name and sends only the title and
                                        // link.
                                        shareSMS(title + " " + shareUrl);
                                        break;
                                }
                                // SMS, Facebook and e-mail each record a share event; copying the
                                // link and the standard share sheet record none.
                                base.getMode().registerEvent(EventType.SHARE_DAILY_FEED, null);
                            }

                            @Override
                            public void onShareFacebook() {
                                switch (widget) {
                                    case WORD_OF_THE_DAY:
                                    case ARTICLE_OF_THE_DAY:
                                    case DAY_IN_HISTORY:
                                    case TODAYS_BIRTHDAY:
                                    case QUOTE_OF_THE_DAY:
                                    case TODAYS_HOLIDAY:
                                    case IDIOM_OF_THE_DAY:
                                        // Every widget, news included, passes the same four
                                        // values.
                                        shareFacebook(widgetName, text, title, shareUrl);
                                        break;
                                    case IN_THE_NEWS:
                                        shareFacebook(widgetName, text, title, shareUrl);
                                        break;
                                }
                                base.getMode().registerEvent(EventType.SHARE_DAILY_FEED, null);
                            }

                            @Override
                            public void onShareEMail() {
                                switch (widget) {
                                    case WORD_OF_THE_DAY:
                                    case IDIOM_OF_THE_DAY:
                                        // Word and idiom e-mails carry only the title and link,
                                        // with no body text.
                                        shareEMail(widgetName + " from Example Lexicon",
                                                title + ": " + shareUrl);
                                        break;
                                    case ARTICLE_OF_THE_DAY:
                                    case DAY_IN_HISTORY:
                                    case TODAYS_BIRTHDAY:
                                    case TODAYS_HOLIDAY:
                                        shareEMail(widgetName + " from Example Lexicon",
                                                title + "\n\n\r" + text + "\n\n\r" + shareUrl);
                                        break;
                                    case QUOTE_OF_THE_DAY:
                                        // Quotes show the text in quotes followed by the title,
                                        // which acts as the author line.
                                        shareEMail(widgetName + " from Example Lexicon",
                                                "\"" + text + "\" - " + title + "\n\n\r" + shareUrl);
                                        break;
                                    case IN_THE_NEWS:
                                        shareEMail(widgetName + " from Example Lexicon",
                                                title + "\n\n\r" + text + "\n\n\r" + shareUrl);
                                        break;
                                }
                                base.getMode().registerEvent(EventType.SHARE_DAILY_FEED, null);
                            }

                            @Override
                            public void onCopyLink() {
                                // Copies only the link, with no title or text.
                                base.shareManager.copyLinkToClipboard(shareUrl);
                            }

                            @Override
                            public void onMoreShareOptions() {
                                String subject = widgetName + " from Example Lexicon.";
                                // The subject line is repeated at the top of the body, since only
                                // the body goes to the standard share dialog.
                                String body = subject + "\n\n\r" + title + ": " + shareUrl;
                                base.shareManager.showStandardShareDialog(base.getString(widgetNameId), body);
                            }
                        }
                );
            }
        });
    }
}
