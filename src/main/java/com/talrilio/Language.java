/*
 * Maps short language codes to display names, flag icons and bitmask selections, and builds
 * locale-adjusted contexts from the language stored in Settings. ALL_LANGUAGES and LANG_CODES are
 * parallel arrays: a mask bit at index i selects the code at index i. Names and flags are looked
 * up by resource name built from the code ("lang_xx" strings, "flag_xx" drawables). The current
 * language always comes from Settings, so isRTL, getCurrentLanguageName and createLocaleContext
 * all reflect the same stored value.
 */
package com.talrilio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.Locale;

public class Language {
	public static final String LANG_ENGLISH = "en";
	public static final String LANG_SPANISH = "es";
	public static final String LANG_FRENCH = "fr";
	public static final String LANG_GERMAN = "de";
	public static final String LANG_ITALIAN = "it";
	public static final String LANG_GREEK = "el";
	public static final String LANG_NORWEGIAN = "no";
	public static final String LANG_DUTCH = "nl";
	public static final String LANG_RUSSIAN = "ru";
	public static final String LANG_PORTUGUESE = "pt";
	public static final String LANG_CHINESE = "zh";
	public static final String LANG_ARABIC = "ar";
	public static final String LANG_TURKISH = "tr";
	public static final String LANG_POLISH = "pl";
	public static final String LANG_HEBREW = "he";

	/**
	 * Order must match LANG_CODES index for index; reordering one without the other maps mask bits
	 * to the wrong codes.
	 */
	private final static String[] ALL_LANGUAGES = { LANG_ENGLISH, LANG_SPANISH, LANG_FRENCH, LANG_GERMAN, LANG_ITALIAN,
			LANG_GREEK, LANG_NORWEGIAN, LANG_DUTCH, LANG_RUSSIAN, LANG_PORTUGUESE, LANG_CHINESE, LANG_ARABIC,
			LANG_TURKISH, LANG_POLISH, LANG_HEBREW };

	/**
	 * Each entry is the mask tested for the language at the same index in ALL_LANGUAGES.
	 */
	private final static int[] LANG_CODES = { 0x7FF, 1 << 16, 1 << 17, 1 << 18, 1 << 19, 1 << 20, 1 << 21, 1 << 22, 1 << 23, 1 << 24, 1 << 25, 1 << 26, 1 << 27, 1 << 28, 1 << 29 };

	/**
	 * Collects every language whose mask shares a bit with code, in array order. Example: code =
	 * (1 << 17) | 1 matches 0x7FF (bit 0) and 1 << 17, giving ["en", "fr"]. A zero code gives an
	 * empty list.
	 */
	public static ArrayList<String> getLangsByCode(Integer code) {
		ArrayList<String> langs = new ArrayList<>();
		for (int i = 0; i < LANG_CODES.length; ++i) {
			if ((code & LANG_CODES[i]) != 0) {
				langs.add(ALL_LANGUAGES[i]);
			}
		}
		return langs;
	}

	/**
	 * Case-insensitive membership test against all fifteen codes; null gives false.
	 */
	public static boolean IsLanguage(String lang) {
		if (lang == null) {
			return false;
		}
		for (String l : ALL_LANGUAGES) {
			if (l.equalsIgnoreCase(lang)) {
				return true;
			}
		}
		return false;
	}

	public Language(String langId, String name) {
		this.langId = langId;
		this.name = name;
	}

	// Objects variables
	public String langId;
	public String name;

	/**
	 * Skips Hebrew, so the returned list has fourteen entries even though IsLanguage and
	 * getLangsByCode still accept "he".
	 */
	public static ArrayList<Language> getLanguages(Context context) {
		ArrayList<Language> res = new ArrayList<>();

		for (String langId : ALL_LANGUAGES) {
			if (!langId.equals(LANG_HEBREW)) {
				res.add(new Language(langId, getLangName(context, langId)));
			}
		}

		return res;
	}

	/**
	 * Any failure, such as a missing flag resource or a drawable that is not a BitmapDrawable, is
	 * swallowed and yields null, so callers must handle a null icon.
	 */
	public static Drawable getIcon(Activity activity, String lang, boolean withPressedState) {
		try {
			int id = activity.getResources().getIdentifier("drawable/flag_" + lang, null, activity.getPackageName());
			Drawable normalDrawable = activity.getResources().getDrawable(id);
			if (!withPressedState) {
				return normalDrawable;
			}

			// selector drawable with a shifted image for the 'pressed' state
			StateListDrawable states = new StateListDrawable();

			// bitmap(s) (from resources)
			Bitmap bmpNormal = ((BitmapDrawable) normalDrawable).getBitmap();
			// The pressed image copies the flag 4 px right and 4 px down onto a canvas the same
			// size, leaving a transparent strip at the top and left and clipping 4 px at the right
			// and bottom.
			int shiftX = 4;
			int shiftY = 4;
			int newHeight = normalDrawable.getIntrinsicHeight();
			int newWidth = normalDrawable.getIntrinsicWidth();
			Bitmap bmpPressed = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmpPressed);
			Paint paint = new Paint();
			canvas.drawBitmap(bmpNormal, shiftX, shiftY, paint);

			// drawable(s)
			Drawable drawableNormal = normalDrawable;
			Drawable drawablePressed = new BitmapDrawable(activity.getResources(), bmpPressed);

			// finally create actual selector
			states.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
			states.addState(new int[] {}, drawableNormal);

			return states;
		} catch (Exception e) {
			return null;
		}
	}

	public Drawable getIcon(Activity activity) {
		return getIcon(activity, langId, false);
	}

	/**
	 * Only the Arabic code, compared case-insensitively, counts as right-to-left here.
	 */
	public static boolean isRTL(Context context) {
		String lang = getCurrentLanguage(context);
		return lang.equalsIgnoreCase(LANG_ARABIC);
	}

	public static String getCurrentLanguage(Context context) {
		return Settings.getInstance(context).getLanguage();
	}

	/**
	 * An unknown code gives resource id 0, getString then throws, and the caught exception returns
	 * "Unknown".
	 */
	private static String getLangName(Context context, String lang) {
		try {
			String resName = "lang_" + lang;
			int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
			return context.getString(resId);
		} catch (Exception e) {
			return "Unknown";
		}
	}

	public static String getCurrentLanguageName(Context context) {
		return getLangName(context, getCurrentLanguage(context));
	}

	/**
	 * Returns a context whose configuration uses the language chosen in the
	 * settings, and makes that language the default locale.
	 */
	public static Context createLocaleContext(Context context) {
		// Prefers the application context for reading settings and resources, falling back to the
		// given context if it is null.
		Context adjustedContext = context.getApplicationContext();
		if (adjustedContext == null) {
			adjustedContext = context;
		}

		String lang = Settings.getLanguage(adjustedContext);
		// Side effect: the JVM default locale changes for the whole process, not only for the
		// returned context.
		Locale.setDefault(new Locale(lang));

		Resources res = adjustedContext.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(new Locale(lang));
		// The base configuration is copied from adjustedContext, but the new context is derived
		// from the original context passed in.
		adjustedContext = context.createConfigurationContext(config);
		return adjustedContext;
	}

}
