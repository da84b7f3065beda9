/*
 * Stand-in for the daily-feed site www.lexicon.example and lexicon.example (part of StubServer, not
 * the real service): the daily feed XML that TfdXMLParser reads, for a day and the widget codes
 * asked; the hangman, spelling bee, word maker and WordHub puzzles and the weather that
 * WordOfTheDayJS fetches; a tone standing in for a word's pronunciation; the page a shared feed
 * item links to. Everything is computed from the request and the data files in stubs/data
 * (words.txt, lexicon-*.txt). Formats: see the README's stand-in section.
 */
package com.talrilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class LexiconHost implements HttpHandler {
	/** Feed code asked by the app -> channel type written in the feed. */
	private static final Map<String, String> CHANNELS = new LinkedHashMap<>();
	static {
		CHANNELS.put("word", "word_of_the_day");
		CHANNELS.put("esword", "es_word_of_the_day");
		CHANNELS.put("idiom", "idiom_of_the_day");
		CHANNELS.put("article", "article_of_the_day");
		CHANNELS.put("quote", "quote_of_the_day");
		CHANNELS.put("history", "this_day_in_history");
		CHANNELS.put("birthday", "todays_birthday");
		CHANNELS.put("holiday", "todays_holiday");
		CHANNELS.put("matchup", "matchup");
		CHANNELS.put("esmatchup", "es_matchup");
		CHANNELS.put("mismatch", "mismatch");
		CHANNELS.put("esmismatch", "es_mismatch");
		CHANNELS.put("horoscope", "horoscope");
	}

	/** Share id letter (WordOfTheDayJS.getShareId) -> channel type. */
	private static final Map<Character, String> SHARE_IDS = new HashMap<>();
	static {
		SHARE_IDS.put('w', "word_of_the_day");
		SHARE_IDS.put('e', "es_word_of_the_day");
		SHARE_IDS.put('a', "article_of_the_day");
		SHARE_IDS.put('h', "this_day_in_history");
		SHARE_IDS.put('b', "todays_birthday");
		SHARE_IDS.put('q', "quote_of_the_day");
		SHARE_IDS.put('c', "todays_holiday");
		SHARE_IDS.put('i', "idiom_of_the_day");
	}

	private static final String[] SIGNS = {"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra",
			"Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces"};

	private static final String[] SKIES = {"Sunny", "Partly cloudy", "Cloudy", "Rain", "Showers", "Windy", "Fog", "Snow"};

	/** Language code -> bit mask of words.txt (as Language.LANG_CODES). */
	private static final String[] LANGS = {"en", "es", "fr", "de", "it", "el", "no", "nl", "ru", "pt", "zh", "ar", "tr", "pl", "he"};

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StubServer.query(ex);
		switch (path) {
		case "/_/WoD/feed.aspx":
			StubServer.send(ex, 200, "text/xml", feed(q.getOrDefault("w", ""), day(q.get("date"))));
			return;
		case "/_/WoD/hangmanjs.aspx":
			StubServer.send(ex, 200, "text/plain", hangman(q.getOrDefault("lang", "en"), q.getOrDefault("r", "")));
			return;
		case "/_/WoD/bee-js.aspx":
			StubServer.send(ex, 200, "application/json", spellingBee(number(q.get("l"), 2), number(q.get("n"), 0)));
			return;
		case "/_/wordmaker.ashx":
			StubServer.send(ex, 200, "text/plain", wordMaker(q.getOrDefault("lang", "en"), number(q.get("seedSize"), 0)));
			return;
		case "/_/hp/Controls/mobileWeather.aspx":
			StubServer.send(ex, 200, "text/html", weather(q.getOrDefault("location", ""), "C".equals(q.get("Unit")),
					Math.max(1, Math.min(10, number(q.get("NOD"), 5))), q.getOrDefault("Lang", "en"), q.get("date")));
			return;
		case "/_/archive.htm":
			String shared = sharedItem(q.getOrDefault("shr", ""));
			StubServer.send(ex, shared == null ? 404 : 200, "text/html", shared == null ? "no such item" : shared);
			return;
		}
		if (path.startsWith("/_/pron/") && path.endsWith(".wav")) {
			StubServer.send(ex, 200, "audio/wav", tone(path.substring(8, path.length() - 4)));
			return;
		}
		StubServer.send(ex, 404, "text/plain", "not found");
	}

	private static int number(String value, int def) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return def;
		}
	}

	/** The day asked (yyyy-MM-dd), today when missing, as its number since 1970-01-01. */
	private static long day(String date) {
		try {
			return LocalDate.parse(date).toEpochDay();
		} catch (Exception e) {
			return LocalDate.now().toEpochDay();
		}
	}

	private static <T> T pick(List<T> list, long n) {
		return list.get((int) Math.floorMod(n, (long) list.size()));
	}

	// ---------------------------------------------------------------- data

	/** lexicon-words.txt rows (word, lang, part, category, definition) of one language. */
	private static List<String[]> words(String lang) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : StubServer.dataLines("lexicon-words.txt")) {
			String[] f = line.split("\t");
			if (f.length == 5 && f[1].equals(lang))
				result.add(f);
		}
		return result;
	}

	/** lexicon-feed.txt rows (title, description) of one channel. */
	private static List<String[]> items(String channel) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : StubServer.dataLines("lexicon-feed.txt")) {
			String[] f = line.split("\t");
			if (f.length == 3 && f[0].equals(channel))
				result.add(new String[] {f[1], f[2]});
		}
		return result;
	}

	/** words.txt words whose language mask has the language's bit. */
	private static List<String> listWords(String lang) throws IOException {
		int idx = java.util.Arrays.asList(LANGS).indexOf(lang);
		int mask = idx <= 0 ? 0x7FF : 1 << (15 + idx);
		List<String> result = new ArrayList<>();
		for (String line : StubServer.dataLines("words.txt")) {
			String[] f = line.split("\t");
			if (f.length > 1 && (Integer.parseInt(f[1].trim()) & mask) != 0)
				result.add(f[0].toLowerCase());
		}
		return result;
	}

	// ---------------------------------------------------------------- feed

	private static String feed(String codes, long day) throws IOException {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n<header><language>en</language>"
				+ "<copyright>Stand-in feed</copyright><pubDate>" + LocalDate.ofEpochDay(day) + "</pubDate></header>\n");
		for (String code : codes.split(",")) {
			String channel = CHANNELS.get(code.trim());
			if (channel == null)
				continue;
			x.append("<channel type=\"").append(channel).append("\">");
			switch (channel) {
			case "word_of_the_day":
			case "es_word_of_the_day":
				wordOfTheDay(x, channel.startsWith("es_") ? "es" : "en", day);
				break;
			case "matchup":
			case "es_matchup":
				matchUp(x, channel.startsWith("es_") ? "es" : "en", day);
				break;
			case "mismatch":
			case "es_mismatch":
				mismatch(x, channel.startsWith("es_") ? "es" : "en", day);
				break;
			case "horoscope":
				horoscope(x, day);
				break;
			default:
				x.append(item(channel, day));
			}
			x.append("</channel>\n");
		}
		return x.append("</root>\n").toString();
	}

	private static String dictLink(String lang, String word) {
		return "http://" + (lang.equals("es") ? "es" : "www") + ".thefreedictionary.com/" + word.replace(' ', '+');
	}

	private static void wordOfTheDay(StringBuilder x, String lang, long day) throws IOException {
		List<String[]> words = words(lang);
		String[] w = pick(words, day * 7);
		StringBuilder synonyms = new StringBuilder();
		for (String[] other : words) {
			if (other[3].equals(w[3]) && !other[0].equals(w[0]) && synonyms.length() < 200) {
				if (synonyms.length() > 0)
					synonyms.append(", ");
				synonyms.append(anchor(lang, other[0]));
			}
		}
		x.append("<item><title>").append(esc(w[0])).append("</title><link>").append(esc(dictLink(lang, w[0])))
				.append("</link><part>").append(esc(w[2])).append("</part><pron>").append(esc(syllables(w[0])))
				.append("</pron><definition>").append(linkWords(lang, w[4], w[0])).append("</definition><synonyms>")
				.append(synonyms).append("</synonyms></item>");
	}

	/**
	 * A rough respelling: syllables split before a single consonant between vowels and after the
	 * first of several, e.g. "gar-den", "ca-re-ful".
	 */
	private static String syllables(String word) {
		String vowels = "aeiouy";
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < word.length(); i++) {
			s.append(word.charAt(i));
			if (vowels.indexOf(word.charAt(i)) < 0 || i + 1 >= word.length() || vowels.indexOf(word.charAt(i + 1)) >= 0)
				continue;
			int end = i + 1;
			while (end < word.length() && vowels.indexOf(word.charAt(end)) < 0)
				end++;
			if (end == word.length())
				continue;
			int cut = end - i - 1 == 1 ? i + 1 : i + 2;
			s.append(word, i + 1, cut).append('-');
			i = cut - 1;
		}
		return s.toString();
	}

	/** Spreads near seeds (consecutive days, similar strings) apart before they seed a Random. */
	private static Random random(long seed) {
		seed = (seed ^ (seed >>> 33)) * 0xff51afd7ed558ccdL;
		seed = (seed ^ (seed >>> 33)) * 0xc4ceb9fe1a85ec53L;
		return new Random(seed ^ (seed >>> 33));
	}

	private static void matchUp(StringBuilder x, String lang, long day) throws IOException {
		List<String[]> words = new ArrayList<>(words(lang));
		Collections.shuffle(words, random(day));
		StringBuilder g1 = new StringBuilder(), g2 = new StringBuilder();
		for (String[] w : words.subList(0, Math.min(5, words.size()))) {
			g1.append("<word>").append(esc(w[0])).append("</word>");
			g2.append("<word>").append(esc(w[4])).append("</word>");
		}
		x.append("<group1>").append(g1).append("</group1><group2>").append(g2).append("</group2>");
	}

	/** Four words of one category and one of another; group2 gives each word's category. */
	private static void mismatch(StringBuilder x, String lang, long day) throws IOException {
		Random rnd = random(day * 31 + 7);
		List<String[]> words = new ArrayList<>(words(lang));
		Collections.shuffle(words, rnd);
		Map<String, List<String[]>> byCategory = new LinkedHashMap<>();
		for (String[] w : words)
			byCategory.computeIfAbsent(w[3], k -> new ArrayList<>()).add(w);
		List<String> big = new ArrayList<>();
		for (Map.Entry<String, List<String[]>> e : byCategory.entrySet())
			if (e.getValue().size() >= 4)
				big.add(e.getKey());
		String category = pick(big, rnd.nextInt(1000));
		List<String[]> chosen = new ArrayList<>(byCategory.get(category).subList(0, 4));
		for (String[] w : words) {
			if (!w[3].equals(category)) {
				chosen.add(rnd.nextInt(5), w);
				break;
			}
		}
		StringBuilder g1 = new StringBuilder(), g2 = new StringBuilder();
		for (String[] w : chosen) {
			g1.append("<word>").append(esc(w[0])).append("</word>");
			g2.append("<word>").append(esc(w[3])).append("</word>");
		}
		x.append("<group1>").append(g1).append("</group1><group2>").append(g2).append("</group2>");
	}

	private static void horoscope(StringBuilder x, long day) throws IOException {
		List<String> sentences = StubServer.dataLines("lexicon-horoscope.txt");
		x.append("<date value=\"").append(LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))).append("\">");
		for (int s = 0; s < SIGNS.length; s++) {
			StringBuilder text = new StringBuilder();
			for (int k = 0; k < 3; k++)
				text.append(k > 0 ? " " : "").append(pick(sentences, day * 7 + s * 5 + k * 3));
			x.append("<item name=\"").append(SIGNS[s].toLowerCase()).append("\">").append(esc(text.toString())).append("</item>");
		}
		x.append("<item name=\"ad1\"></item><item name=\"ad2\"></item></date>");
	}

	private static String itemLink(String channel, String title) {
		switch (channel) {
		case "idiom_of_the_day":
			return "http://idioms.thefreedictionary.com/" + title.replace(' ', '+');
		case "quote_of_the_day":
			return "http://www.thefreedictionary.com/" + title.replace(' ', '+');
		default:
			return "http://encyclopedia.thefreedictionary.com/" + title.replaceAll(" \\(.*\\)", "").replace(' ', '+');
		}
	}

	private static String item(String channel, long day) throws IOException {
		String[] it = pick(items(channel), day);
		return "<item><title>" + esc(it[0]) + "</title><link>" + esc(itemLink(channel, it[0])) + "</link><description>"
				+ linkWords("en", it[1], null) + "</description></item>";
	}

	private static String anchor(String lang, String word) {
		return "<a href=\"" + esc(dictLink(lang, word)) + "\">" + esc(word) + "</a>";
	}

	/** The text, escaped, with each word of the language's lexicon linked to its dictionary page. */
	private static String linkWords(String lang, String text, String except) throws IOException {
		List<String> known = new ArrayList<>();
		for (String[] w : words(lang))
			known.add(w[0]);
		StringBuilder out = new StringBuilder();
		for (String token : text.split("(?<=[^\\p{L}])|(?=[^\\p{L}])")) {
			if (known.contains(token.toLowerCase()) && !token.equalsIgnoreCase(except))
				out.append(anchor(lang, token));
			else
				out.append(esc(token));
		}
		return out.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- games

	/** One word of the language, picked by the request's r value; "" when there is none. */
	private static String hangman(String lang, String r) throws IOException {
		List<String> candidates = new ArrayList<>();
		for (String w : listWords(lang))
			if (w.length() >= 4 && w.matches("\\p{L}+"))
				candidates.add(w);
		for (String[] w : words(lang))
			if (w[0].length() >= 4 && !candidates.contains(w[0]))
				candidates.add(w[0]);
		if (candidates.isEmpty())
			return "";
		return pick(candidates, random(r.hashCode()).nextInt(100000));
	}

	/** Level 1: up to 5 letters, 2: 6 or 7, 3: 8 or more; the n-th such word of the lexicon. */
	private static String spellingBee(int level, int n) throws IOException {
		List<String[]> candidates = new ArrayList<>();
		for (String[] w : words("en")) {
			int len = w[0].length();
			int wordLevel = len <= 5 ? 1 : len <= 7 ? 2 : 3;
			if (wordLevel == Math.max(1, Math.min(3, level)))
				candidates.add(w);
		}
		String[] w = pick(candidates, n);
		return "{\"word\":\"" + json(w[0]) + "\",\"description\":\"" + json(w[2] + ": " + w[4]) + "\",\"sound\":\""
				+ json(w[0] + ".wav") + "\"}";
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * "seed|answer,answer,...": a seed word (seedSize letters, or 7 or more when not given) picked
	 * by today's date, and every listed word of 3 or more letters spelled with its letters; "" when
	 * the language has no seed.
	 */
	private static String wordMaker(String lang, int seedSize) throws IOException {
		List<String> dictionary = new ArrayList<>();
		if (lang.equals("en"))
			dictionary.addAll(StubServer.dataLines("lexicon-wordgame.txt"));
		for (String w : listWords(lang))
			if (!dictionary.contains(w))
				dictionary.add(w);
		for (String[] w : words(lang))
			if (!dictionary.contains(w[0]))
				dictionary.add(w[0]);
		List<String> seeds = new ArrayList<>();
		for (String w : dictionary)
			if (seedSize > 0 ? w.length() == seedSize : w.length() >= 7)
				seeds.add(w);
		if (seeds.isEmpty())
			return "";
		String seed = pick(seeds, LocalDate.now().toEpochDay());
		List<String> answers = new ArrayList<>();
		for (String w : dictionary)
			if (w.length() >= 3 && spelledWith(w, seed))
				answers.add(w);
		answers.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
		return seed + "|" + String.join(",", answers);
	}

	private static boolean spelledWith(String word, String letters) {
		StringBuilder rest = new StringBuilder(letters);
		for (char c : word.toCharArray()) {
			int i = rest.indexOf(String.valueOf(c));
			if (i < 0)
				return false;
			rest.deleteCharAt(i);
		}
		return true;
	}

	// ---------------------------------------------------------------- weather

	/**
	 * A made-up forecast: each day's sky and temperatures follow from the location's name and the
	 * date, so the same place and day give the same weather in either unit.
	 */
	private static String weather(String location, boolean celsius, int days, String lang, String dateMs) {
		LocalDate first;
		try {
			first = Instant.ofEpochMilli(Long.parseLong(dateMs)).atZone(ZoneId.systemDefault()).toLocalDate();
		} catch (Exception e) {
			first = LocalDate.now();
		}
		String place = location.trim().isEmpty() ? "New York" : location.trim();
		Locale locale = new Locale(lang);
		StringBuilder h = new StringBuilder("<div class='tit'>" + esc(place) + "</div><div id=\"WeatherContent\">"
				+ "<table class='weather'>");
		for (int i = 0; i < days; i++) {
			LocalDate d = first.plusDays(i);
			Random rnd = random(place.toLowerCase().hashCode() * 1000003L + d.toEpochDay());
			int high = 30 - Math.abs(d.getMonthValue() - 7) * 4 + rnd.nextInt(8);
			int low = high - 4 - rnd.nextInt(7);
			String sky = SKIES[rnd.nextInt(low < 1 ? SKIES.length : SKIES.length - 1)];
			DayOfWeek dow = d.getDayOfWeek();
			h.append("<tr><td>").append(esc(dow.getDisplayName(TextStyle.SHORT, locale))).append("</td><td>").append(sky)
					.append("</td><td>").append(temperature(high, celsius)).append("</td><td>").append(temperature(low, celsius))
					.append("</td></tr>");
		}
		return h.append("</table></div>").toString();
	}

	private static String temperature(int celsius, boolean inCelsius) {
		return (inCelsius ? celsius : Math.round(celsius * 9 / 5.0f) + 32) + "&deg;" + (inCelsius ? "C" : "F");
	}

	// ---------------------------------------------------------------- sound, shared item

	/** A short 8 kHz 8-bit WAV: one tone per letter of the word, standing in for its pronunciation. */
	private static byte[] tone(String word) throws IOException {
		int rate = 8000, perLetter = rate / 8;
		String letters = word.toLowerCase().replaceAll("[^a-z]", "");
		byte[] pcm = new byte[Math.max(1, letters.length()) * perLetter];
		for (int i = 0; i < pcm.length; i++) {
			char c = letters.isEmpty() ? 'a' : letters.charAt(i / perLetter);
			double freq = 220 + (c - 'a') * 20;
			pcm[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes());
		le(out, 36 + pcm.length, 4);
		out.write("WAVEfmt ".getBytes());
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, rate, 4);
		le(out, rate, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.write("data".getBytes());
		le(out, pcm.length, 4);
		out.write(pcm);
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((value >> (8 * i)) & 0xFF);
	}

	/**
	 * shr = share id letter + the app's day count (milliseconds / 86401000) + optional "u" and the
	 * sharer's id: a page with that item of that day, as the feed gives it.
	 */
	private static String sharedItem(String shr) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([a-z])(\\d+)(u.*)?").matcher(shr);
		if (!m.matches() || !SHARE_IDS.containsKey(m.group(1).charAt(0)))
			return null;
		String channel = SHARE_IDS.get(m.group(1).charAt(0));
		long day = Instant.ofEpochMilli(Long.parseLong(m.group(2)) * 86401000L).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		String title, text;
		if (channel.endsWith("word_of_the_day")) {
			String[] w = pick(words(channel.startsWith("es_") ? "es" : "en"), day * 7);
			title = w[0];
			text = w[2] + ": " + w[4];
		} else {
			String[] it = pick(items(channel), day);
			title = it[0];
			text = it[1];
		}
		return "<html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
				+ "</h1><p>" + esc(text) + "</p><p>" + LocalDate.ofEpochDay(day) + "</p></body></html>";
	}
}
