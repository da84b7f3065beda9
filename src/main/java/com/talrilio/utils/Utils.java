/*
 * Provides static helpers used across the app: tagged logging with debug output off by default,
 * string replacement and URL coding, date and version parsing, edition and user-agent text,
 * dialogs and toasts callable from any thread, blocking HTTP reads, cache, storage and database
 * access, the XOR encodings of offline data and offline ad placeholders. Most failures are logged
 * and turned into null, "" or a default rather than thrown. The cache read and write helpers throw
 * IOException. The only state is the debug flag.
 */
package com.talrilio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talrilio.R;
import com.talrilio.TFDApplication;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.offlineDictionary.DictionaryFactory;
import com.talrilio.page.PageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers shared by the whole app: logging, text, network, files, dialogs and edition checks.
 */
public class Utils {

    private static final String TAG = "TFD";
    private static final String FREE_PACKAGE = "com.talrilio.free";
    /**
     * Used for both connecting and reading, so one request can wait up to about twice this long.
     */
    private static final int CONNECTION_TIMEOUT_MS = 15000;

    /**
     * Keys of the two byte encodings (see cryptE and cryptI).
     */
    private static final byte[] KEY_E = "TfdDownloadStream".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEY_I = "TfdStoredArticle".getBytes(StandardCharsets.US_ASCII);

    /**
     * Debug messages are written only after UtilsDev.init turns them on.
     */
    private static boolean debugLog = false;

    /**
     * Package-private, so only code in this package can switch debug logging.
     */
    static void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    // ---------------------------------------------------------------- logging

    public static void logD(String msg) {
        // String.valueOf makes a null message print as "null".
        if (debugLog) Log.d(TAG, String.valueOf(msg));
    }

    public static void logI(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logW(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logE(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    // ---------------------------------------------------------------- text

    /**
     * Replaces the first occurrence of what; a null replacement counts as "".
     */
    public static void SBReplace(StringBuilder sb, String what, String with) {
        // Only the first match is replaced; no match leaves sb unchanged.
        int idx = sb.indexOf(what);
        if (idx != -1) {
            sb.replace(idx, idx + what.length(), with == null ? "" : with);
        }
    }

    /**
     * Replaces every occurrence of what. The search goes on after the inserted text, so a
     * replacement that contains what (e.g. "%" to "%25") is not replaced again.
     */
    public static void SBReplaceAll(StringBuilder sb, String what, String with) {
        if (with == null) with = "";
        int idx = sb.indexOf(what);
        while (idx != -1) {
            sb.replace(idx, idx + what.length(), with);
            // Example: "a%b%" with "%" to "%25" gives "a%25b%25".
            idx = sb.indexOf(what, idx + with.length());
        }
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding: a space becomes "+" and "/" becomes "%2F". If the encoding fails, the
            // input comes back unencoded.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String urlDecode(String s) {
        try {
            // Malformed escapes, such as a trailing "100%", return the input unchanged. "+"
            // decodes to a space.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads the "Created" dates of the account server, e.g. "2024-05-01T13:45:00" (local time).
     * An unreadable date gives the current time.
     */
    public static Date getDateFromString(String date) {
        try {
            // A new formatter per call avoids sharing SimpleDateFormat between threads. Text after
            // the seconds, such as a fraction, is ignored, and the date is read in the device's
            // time zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException | NullPointerException e) {
            logE("Wrong date format: " + date);
            return new Date();
        }
    }

    /**
     * Whole hours from 'from' to 'to'; negative when 'to' is earlier.
     */
    public static long hoursDifference(Date to, Date from) {
        // Integer division truncates toward zero: 90 minutes gives 1, and -90 minutes gives -1.
        return (to.getTime() - from.getTime()) / (60 * 60 * 1000);
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0, so
     * "1.2" <= "1.2.0" and "1.10" > "1.9".
     */
    public static boolean isVersionLessOrEqual(String v1, String v2) {
        // Split on a literal dot. Example: "1.10" against "1.9" compares 10 with 9 and gives
        // false; versions equal in every part give true.
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            long n1 = i < p1.length ? versionPart(p1[i]) : 0;
            long n2 = i < p2.length ? versionPart(p2[i]) : 0;
            if (n1 != n2) return n1 < n2;
        }
        return true;
    }

    private static long versionPart(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    // ---------------------------------------------------------------- edition and app

    /**
     * The free edition is the app installed as com.talrilio.free.
     */
    public static boolean isFree() {
        return FREE_PACKAGE.equals(TFDApplication.app.getPackageName());
    }

    public static Class<?> getMainActivityClass() {
        return MainActivityFREE.class;
    }

    /**
     * The version name up to its first character that is neither a digit nor a dot, e.g. "5.2.1"
     * for "5.2.1-free"; "0" when the package has none.
     */
    public static String getSimpleAppVersion(Context context) {
        String version = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            logE("Failed to read the app version. " + e.toString());
        }
        if (version == null) return "0";
        int end = 0;
        while (end < version.length() && (Character.isDigit(version.charAt(end)) || version.charAt(end) == '.')) end++;
        return end == 0 ? "0" : version.substring(0, end);
    }

    /**
     * The app's part of the user agent, e.g. "TFDApp/1.0 (Android 14; free; com.talrilio.free)".
     */
    public static String getUserAgentAppPart(Context context) {
        return "TFDApp/" + getSimpleAppVersion(context) + " (Android " + Build.VERSION.RELEASE + "; "
                + (isFree() ? "free" : "pro") + "; " + context.getPackageName() + ")";
    }

    public static int getDisplayWidthInDp(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        // dp = pixels / density, rounded. Example: 1080 px at density 2.625 gives 411.
        return Math.round(outMetrics.widthPixels / density);
    }

    // ---------------------------------------------------------------- UI

    /**
     * May be called from any thread; the dialog is shown on the activity's UI thread.
     */
    public static void showMessageDialog(final Activity activity, final String message) {
        // Runs at once when already on the UI thread, otherwise it is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public static void showMessageDialog(Activity activity, int messageId) {
        showMessageDialog(activity, activity.getString(messageId));
    }

    /**
     * May be called from any thread; the toast is posted to the main thread.
     */
    public static void toast(final Context context, final int resId) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        };
        // Toast needs a Looper thread, so calls from other threads are posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static ProgressDialog showPleaseWait(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        // It can't be cancelled by the user, so the caller must dismiss the returned dialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void openInBrowser(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-activity context, such as the application, start the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logE("No application can open " + url);
        }
    }

    // ---------------------------------------------------------------- network

    /**
     * The body as UTF-8 text; "" when the request fails or the status is not 200.
     */
    public static String readStringFromURL(String url, boolean noCache) {
        byte[] data = readBytesFromURL(url, noCache);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The body; null when the request fails or the status is not 200. noCache keeps any
     * installed HTTP cache out of the request.
     */
    public static byte[] readBytesFromURL(String url, boolean noCache) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            conn.setReadTimeout(CONNECTION_TIMEOUT_MS);
            conn.setUseCaches(!noCache);
            // Sends the request. Any status other than 200, including redirects the connection
            // doesn't follow, gives null.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                logE("HTTP " + status + " for " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            logE("Failed to read " + url + ". " + e.toString());
            return null;
        } finally {
            // Runs on every path, including after readAll has returned.
            if (conn != null) conn.disconnect();
        }
    }

    // ---------------------------------------------------------------- resources and files

    /**
     * The raw resource as UTF-8 text; null when it can't be read.
     */
    public static StringBuilder ReadSourceHTML(Context context, int resId) {
        try {
            InputStream in = context.getResources().openRawResource(resId);
            try {
                // The whole resource is read into memory before conversion.
                return new StringBuilder(new String(readAll(in), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            logE("Failed to read raw resource " + resId + ". " + e.toString());
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Unpacks gzip data; null when it is not valid gzip.
     */
    public static byte[] Unzip(byte[] data) {
        if (data == null) return null;
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            logE("Unzip failed. " + e.toString());
            return null;
        }
    }

    /**
     * Encoding of the downloaded offline files (the download manager page and the dictionary
     * data): every byte XOR the byte of KEY_E at the same position modulo the key length. It is
     * its own inverse, and changes the array in place.
     */
    public static void cryptE(byte[] data) {
        // Applying it twice restores the original bytes.
        xor(data, KEY_E);
    }

    /**
     * Encoding of the article blobs stored in the offline database: the same scheme as cryptE
     * with KEY_I. Its own inverse, in place.
     */
    public static void cryptI(byte[] data) {
        xor(data, KEY_I);
    }

    private static void xor(byte[] data, byte[] key) {
        if (data == null) return;
        for (int i = 0; i < data.length; i++) {
            // Positions count from the start of the given array. With a 16-byte key, byte 20 uses
            // key[4], so data must be decoded from the same starting offset it was encoded from.
            data[i] ^= key[i % key.length];
        }
    }

    /**
     * The folder of the offline database.
     */
    public static File getStorage(Context context) {
        return context.getFilesDir();
    }

    /**
     * Opens an existing database for reading; null when the file is missing or can't be opened.
     */
    public static SQLiteDatabase tryOpenDB(File file) {
        // A missing file is reported as null before any open is attempted.
        if (!file.exists()) return null;
        try {
            // Read-only, and without localized collators, so opening needs no locale setup written
            // into the file.
            return SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            logE("Failed to open database " + file.getPath() + ". " + e.toString());
            return null;
        }
    }

    public static DictionaryFactory getDictionaryFactory() {
        return new DictionaryFactory();
    }

    public static void writeCacheFile(Context context, String name, byte[] data) throws IOException {
        // Replaces any existing file with the same name.
        FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * The cached bytes, or null when there is no such file or it is older than maxAgeMinutes.
     */
    public static byte[] readCacheFile(Context context, String name, int maxAgeMinutes) throws IOException {
        File f = new File(context.getCacheDir(), name);
        // 60L makes the product a long, so large ages don't overflow int. Example: 30 minutes
        // gives 1,800,000 ms. A file dated in the future counts as fresh.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > maxAgeMinutes * 60L * 1000L) {
            return null;
        }
        FileInputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    public static void deleteCacheFile(Context context, String name) {
        // The result is ignored; a missing file is not an error.
        new File(context.getCacheDir(), name).delete();
    }

    public static long getTotalMemorySize(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Size in bytes as block count times block size, computed in long.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getAvailableMemorySize(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Counts only the blocks available to apps, not the total free space.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    // ---------------------------------------------------------------- offline ads (free edition)

    public static String getOfflineTopAd() {
        // The ids tell the slots apart; all three share the tfdAd class.
        return "<div id='tfdTopAd' class='tfdAd'>" + AD_LABEL + "</div>";
    }

    public static String getOfflineBottomAd() {
        return "<div id='tfdBottomAd' class='tfdAd'>" + AD_LABEL + "</div>";
    }

    public static String getHomepageOfflineAd() {
        return "<div id='tfdHpBottomAd' class='tfdAd'>" + AD_LABEL + "</div>";
    }

    /**
     * Offline pages carry only placeholder ad blocks, which need no loading script.
     */
    public static String getOfflineAdsScript(boolean isHomepage, PageInfo page, String userAgent) {
        return "";
    }

    /**
     * A compile-time constant, so the methods above can use it although it is declared last.
     */
    private static final String AD_LABEL = "Advertisement";
}
