/*
 * Stand-in for the app's account API at api.dictionary.example (https; not the real service), part
 * of StubServer. It answers every FarlexConnect call, POST /api/<call>.ashx with a form body, and
 * the browser page /api/loginExt.ashx that Twitter and Yahoo logins open. Users, tokens, points,
 * brain, level, badges, notifications, bookmark folders and bookmarks, decks and flashcards live
 * in memory, per user, for the life of the JVM. The formats are written down in the README's
 * stand-in section (api.dictionary.example).
 */
package com.talrilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHost implements HttpHandler {
	/** Level n starts at LEVEL_POINTS[n - 1] points; there is a lev<n> drawable for each. */
	private static final int[] LEVEL_POINTS = {0, 100, 250, 500, 1000};
	private static final int MAX_BRAIN = 200;
	private static final int POINTS_PER_MEAL = 100;
	private static final String[] BADGES = {"bronze", "silver", "gold"};
	private static final String PROFILE_URL_PREFIX = "http://secure.app-host.example/user/";
	private static final String SHARE_URL_PREFIX = "http://secure.app-host.example/share/";
	/** The form of "Created" that the app's Utils.getDateFromString reads. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private static class Folder {
		int id;
		String name;
		String created;
	}

	private static class Bookmark {
		String lang, tab, word;
		int folderId;
		String created;
	}

	private static class Deck {
		int id;
		String name;
	}

	private static class Card {
		int deckId;
		String word, text, langTo, url;
		int type;
		boolean reversed, learned;
	}

	private static class User {
		int id;
		String email, password, name;
		int points, brain, level;
		int[] badges = new int[3];
		JSONObject notification;
		String lastPageView;
		final List<Folder> folders = new ArrayList<>();
		final List<Bookmark> bookmarks = new ArrayList<>();
		int bookmarkVersion = 1;
		final List<Deck> decks = new ArrayList<>();
		final List<Card> cards = new ArrayList<>();
		int flashcardVersion = 1;
	}

	private final Map<String, User> usersByEmail = new HashMap<>();
	/** Social accounts by "network:account" (facebook, google, twitter, yahoo). */
	private final Map<String, User> usersBySocial = new HashMap<>();
	private final Map<String, User> usersByToken = new HashMap<>();
	private final Map<String, Integer> shareCounts = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 1001, nextFolderId = 1, nextDeckId = 1;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// FarlexConnect's loginExt URL has a double slash ("/api//loginExt.ashx")
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		if (!path.startsWith("/api/") || !path.endsWith(".ashx")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		String call = path.substring("/api/".length(), path.length() - ".ashx".length());
		Map<String, String> form = StubServer.form(ex);
		if (call.equals("loginExt")) {
			loginExt(ex, form);
			return;
		}
		String reply;
		String agent = ex.getRequestHeaders().getFirst("User-Agent");
		if (agent == null || !agent.startsWith("X ")) {
			reply = error("no/bad UA", null);
		} else {
			try {
				synchronized (this) {
					reply = answer(call, form);
				}
			} catch (JSONException | RuntimeException e) {
				reply = error("user", "Bad request: " + e.getMessage());
			}
		}
		StubServer.send(ex, 200, "application/json", reply);
	}

	private String answer(String call, Map<String, String> form) throws JSONException {
		switch (call) {
			case "login": return login(form);
			case "registration": return register(form);
			case "loginFacebook": return loginFacebook(form);
			case "loginGoogle": return loginGoogle(form);
			default: break;
		}
		if (call.startsWith("share/"))
			return share(call.substring("share/".length()));

		String token = form.get("UToken");
		User user = token == null ? null : usersByToken.get(token);
		if (user == null)
			return error("noAuth", null);
		switch (call) {
			case "player/getCurrent":
				return profile(user, token);
			case "player/update":
				updateBookmarks(user, form);
				return profile(user, token);
			case "flashcards/update":
				updateFlashcards(user, form);
				return flashcards(user);
			case "flashcards/reshuffle":
				String refused = reshuffle(user, form);
				return refused != null ? refused : flashcards(user);
			default:
				break;
		}
		if (call.startsWith("event/")) {
			String refused = event(user, call.substring("event/".length()), form);
			return refused != null ? refused : profile(user, token);
		}
		return error("unknown call " + call, null);
	}

	// ---- accounts ----

	private String login(Map<String, String> form) throws JSONException {
		User user = usersByEmail.get(form.getOrDefault("email", "").trim().toLowerCase(Locale.US));
		if (user == null || !user.password.equals(form.get("psw")))
			return error("user", "No account has this e-mail and password.");
		return profile(user, newToken(user));
	}

	private String register(Map<String, String> form) throws JSONException {
		String email = form.getOrDefault("email", "").trim();
		String password = form.getOrDefault("psw", "");
		String name = form.getOrDefault("Name", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return error("user", "Please enter a valid e-mail address.");
		if (password.length() < 5 || password.length() > 32)
			return error("user", "Passwords have 5 to 32 characters.");
		if (name.length() < 2 || name.length() > 32)
			return error("user", "Names have 2 to 32 characters.");
		if (usersByEmail.containsKey(email.toLowerCase(Locale.US)))
			return error("user", "This e-mail is already registered.");
		User user = newUser(name, form);
		user.email = email;
		user.password = password;
		usersByEmail.put(email.toLowerCase(Locale.US), user);
		return profile(user, newToken(user));
	}

	/** A Facebook access token stands for the Facebook account it was issued to. */
	private String loginFacebook(Map<String, String> form) throws JSONException {
		String accessToken = form.getOrDefault("accessToken", "").trim();
		if (accessToken.isEmpty())
			return error("user", "Facebook login failed.");
		User user = socialUser("facebook", accessToken, "Facebook user", form);
		return profile(user, newToken(user));
	}

	/**
	 * A Google id token is a JWT: its payload's "sub" names the account and "name" or "email" the
	 * user. Any other token text stands for an account of its own.
	 */
	private String loginGoogle(Map<String, String> form) throws JSONException {
		String idToken = form.getOrDefault("idToken", "").trim();
		if (idToken.isEmpty())
			return error("user", "Google login failed.");
		String account = idToken;
		String name = "Google user";
		String[] parts = idToken.split("\\.");
		if (parts.length == 3) {
			try {
				JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
				account = payload.getString("sub");
				name = payload.optString("name", payload.optString("email", name));
			} catch (JSONException | IllegalArgumentException e) {
				return error("user", "Google login failed.");
			}
		}
		User user = socialUser("google", account, name, form);
		return profile(user, newToken(user));
	}

	/**
	 * Twitter and Yahoo (GET, in the browser). Without "account" it shows the stand-in for the
	 * network's sign-in page, a form asking for the account name; with it, it sends the browser
	 * to the callback with ?token=<user token>, or ?error=<message> when the name is left empty.
	 */
	private void loginExt(HttpExchange ex, Map<String, String> query) throws IOException {
		String mode = query.getOrDefault("mode", "");
		String callback = query.getOrDefault("callback", "");
		if (!(mode.equals("twitter") || mode.equals("yahoo")) || callback.isEmpty() || !query.containsKey("FarlexUA")) {
			StubServer.send(ex, 400, "text/html", "<html><body><p>Bad login request.</p></body></html>");
			return;
		}
		String account = query.get("account");
		if (account == null) {
			StringBuilder page = new StringBuilder("<html><body><form method=\"get\" action=\"/api/loginExt.ashx\">");
			for (String name : new String[] {"FarlexUA", "mode", "callback", "points", "brain"}) {
				if (query.containsKey(name))
					page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escapeHtml(query.get(name))).append("\">");
			}
			page.append("<p>Sign in with ").append(mode.equals("twitter") ? "Twitter" : "Yahoo").append(" (stand-in)</p>")
					.append("<p>Account: <input name=\"account\"></p><p><button type=\"submit\">Sign in</button></p></form></body></html>");
			StubServer.send(ex, 200, "text/html", page.toString());
			return;
		}
		String location;
		account = account.trim();
		if (account.isEmpty()) {
			location = callback + "?error=" + URLEncoder.encode("Sign-in was cancelled.", StandardCharsets.UTF_8);
		} else {
			synchronized (this) {
				User user = socialUser(mode, account, account, query);
				location = callback + "?token=" + URLEncoder.encode(newToken(user), StandardCharsets.UTF_8);
			}
		}
		ex.getResponseHeaders().set("Location", location);
		StubServer.send(ex, 302, "text/plain", location);
	}

	/** Finds the user of a social account, or makes one with the points and brain sent. */
	private User socialUser(String network, String account, String name, Map<String, String> form) {
		String key = network + ":" + account;
		User user = usersBySocial.get(key);
		if (user == null) {
			user = newUser(name, form);
			usersBySocial.put(key, user);
		}
		return user;
	}

	/** A new user keeps the points and brain earned before login, and gets a welcome notification. */
	private User newUser(String name, Map<String, String> form) {
		User user = new User();
		user.id = nextUserId++;
		user.name = name.length() > 32 ? name.substring(0, 32) : name;
		user.points = Math.max(0, parseInt(form.get("points"), 0));
		user.brain = Math.max(0, Math.min(MAX_BRAIN, parseInt(form.get("brain"), 0)));
		user.level = levelFor(user.points);
		notify(user, "p_1", "Welcome, " + user.name + "! You start with " + user.points + " points.", "I joined the dictionary");
		return user;
	}

	private String newToken(User user) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes)
			token.append(String.format("%02x", b));
		usersByToken.put(token.toString(), user);
		return token.toString();
	}

	/** The notification goes out once, with the next profile; a newer one replaces an unsent one. */
	private void notify(User user, String id, String message, String shareMessage) {
		JSONObject notification = new JSONObject();
		try {
			notification.put("Id", id);
			notification.put("Msg", message);
			notification.put("ShMsg", shareMessage);
			notification.put("ShURL", PROFILE_URL_PREFIX + user.id);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		user.notification = notification;
	}

	private String profile(User user, String token) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("Token", token);
		j.put("Id", user.id);
		j.put("Name", user.name);
		j.put("FCURL", String.valueOf(user.id));
		j.put("AvaNum", 0);
		j.put("FCPoints", user.points);
		j.put("FCBrain", user.brain);
		j.put("FCMeals", user.points / POINTS_PER_MEAL);
		j.put("FCLevel", user.level);
		j.put("FCBadgeCnt", new JSONArray().put(user.badges[0]).put(user.badges[1]).put(user.badges[2]));
		j.put("FCNotif", user.notification == null ? JSONObject.NULL : user.notification);
		user.notification = null;
		JSONArray folders = new JSONArray();
		for (Folder f : user.folders)
			folders.put(new JSONObject().put("Id", f.id).put("Name", f.name).put("Created", f.created));
		j.put("FCBookmarkFolders", folders);
		JSONArray bookmarks = new JSONArray();
		for (Bookmark b : user.bookmarks)
			bookmarks.put(new JSONObject().put("Word", b.word).put("Tab", b.tab).put("Lang", b.lang)
					.put("FID", b.folderId).put("Created", b.created));
		j.put("FCBookmarks", bookmarks);
		j.put("FCBookmarkVersion", user.bookmarkVersion);
		j.put("FCFlashcardVersion", user.flashcardVersion);
		return j.toString();
	}

	// ---- points ----

	private static int levelFor(int points) {
		int level = 1;
		while (level < LEVEL_POINTS.length && points >= LEVEL_POINTS[level])
			level++;
		return level;
	}

	/** Returns an error reply, or null when the event counted. */
	private String event(User user, String event, Map<String, String> form) {
		switch (event) {
			case "pageView":
				String url = form.getOrDefault("url", "");
				if (url.isEmpty())
					return error("user", "No page given.");
				// the same page twice in a row counts once
				if (url.equals(user.lastPageView))
					return null;
				user.lastPageView = url;
				award(user, 5, 2);
				return null;
			case "gameBee":
			case "gameHangman":
				award(user, 20, 5);
				badge(user, 0);
				return null;
			case "gameMatchUp":
			case "gameMismatch":
			case "gameWWW":
				award(user, 10, 3);
				return null;
			case "gameWordHub":
				int found = parseInt(form.get("found"), 0);
				int total = parseInt(form.get("total"), 0);
				award(user, Math.max(0, Math.min(100, parseInt(form.get("points"), 0))), 5);
				if (found > 0 && found == total)
					badge(user, 1);
				return null;
			default:
				return error("unknown event " + event, null);
		}
	}

	private void award(User user, int points, int brain) {
		user.points += points;
		user.brain = Math.min(MAX_BRAIN, user.brain + brain);
		int level = levelFor(user.points);
		if (level > user.level) {
			user.level = level;
			notify(user, "lev" + level, "You reached level " + level + "!", "I reached level " + level + " at the dictionary");
			if (level == LEVEL_POINTS.length)
				badge(user, 2);
		}
	}

	private void badge(User user, int kind) {
		user.badges[kind]++;
		notify(user, "badge_" + BADGES[kind], "You earned a " + BADGES[kind] + " badge!", "I earned a " + BADGES[kind] + " badge at the dictionary");
	}

	/** Shares carry no user: they are counted per kind; the reply gives the link and text to share. */
	private String share(String kind) throws JSONException {
		switch (kind) {
			case "app": case "profile": case "dailyFeed": case "bee": case "hangman": case "matchUp": case "badge": case "page":
				break;
			default:
				return error("unknown share " + kind, null);
		}
		int count = shareCounts.getOrDefault(kind, 0) + 1;
		shareCounts.put(kind, count);
		return new JSONObject().put("ShURL", SHARE_URL_PREFIX + kind).put("ShMsg", "Shared from the dictionary").put("Shares", count).toString();
	}

	// ---- bookmarks ----

	private void updateBookmarks(User user, Map<String, String> form) throws JSONException {
		boolean changed = false;
		String created = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
		if (form.containsKey("FCBookmarkFolders")) {
			JSONArray items = new JSONArray(form.get("FCBookmarkFolders"));
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String name = item.getString("Name");
				Folder folder = item.has("Id") ? findFolder(user, item.getInt("Id")) : null;
				if (folder == null)
					folder = findFolder(user, name);
				if (item.optBoolean("IsDeleted")) {
					if (folder != null) {
						final int id = folder.id;
						user.folders.remove(folder);
						user.bookmarks.removeIf(b -> b.folderId == id);
						changed = true;
					}
				} else if (folder == null) {
					folder = new Folder();
					folder.id = nextFolderId++;
					folder.name = name;
					folder.created = created;
					user.folders.add(folder);
					changed = true;
				} else if (!folder.name.equals(name)) {
					folder.name = name;
					changed = true;
				}
			}
		}
		if (form.containsKey("FCBookmarks")) {
			JSONArray items = new JSONArray(form.get("FCBookmarks"));
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String lang = item.getString("Lang"), tab = item.getString("Tab"), word = item.optString("Word");
				Bookmark bookmark = null;
				for (Bookmark b : user.bookmarks) {
					if (b.lang.equals(lang) && b.tab.equals(tab) && b.word.equalsIgnoreCase(word))
						bookmark = b;
				}
				if (item.optBoolean("IsDeleted")) {
					if (bookmark != null) {
						user.bookmarks.remove(bookmark);
						changed = true;
					}
					continue;
				}
				Folder folder = item.has("Fld") ? findFolder(user, item.getString("Fld")) : null;
				int folderId = folder == null ? 0 : folder.id;
				if (bookmark == null) {
					bookmark = new Bookmark();
					bookmark.lang = lang;
					bookmark.tab = tab;
					bookmark.word = word;
					bookmark.folderId = folderId;
					bookmark.created = created;
					user.bookmarks.add(bookmark);
					changed = true;
				} else if (bookmark.folderId != folderId) {
					bookmark.folderId = folderId;
					changed = true;
				}
			}
		}
		if (changed)
			user.bookmarkVersion++;
	}

	private static Folder findFolder(User user, int id) {
		for (Folder f : user.folders) {
			if (f.id == id)
				return f;
		}
		return null;
	}

	private static Folder findFolder(User user, String name) {
		for (Folder f : user.folders) {
			if (f.name.equalsIgnoreCase(name))
				return f;
		}
		return null;
	}

	// ---- flashcards ----

	private void updateFlashcards(User user, Map<String, String> form) throws JSONException {
		boolean changed = false;
		if (form.containsKey("FCFlashcardDecks")) {
			JSONArray items = new JSONArray(form.get("FCFlashcardDecks"));
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String name = item.getString("Name");
				Deck deck = item.has("Id") ? findDeck(user, item.getInt("Id")) : null;
				if (deck == null)
					deck = findDeck(user, name);
				if (item.optBoolean("IsDeleted")) {
					if (deck != null) {
						final int id = deck.id;
						user.decks.remove(deck);
						user.cards.removeIf(c -> c.deckId == id);
						changed = true;
					}
				} else if (deck == null) {
					newDeck(user, name);
					changed = true;
				} else if (!deck.name.equals(name)) {
					deck.name = name;
					changed = true;
				}
			}
		}
		if (form.containsKey("FCFlashcards")) {
			JSONArray items = new JSONArray(form.get("FCFlashcards"));
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String url = item.getString("Url");
				Card card = null;
				for (Card c : user.cards) {
					if (urlKey(c.url).equals(urlKey(url)))
						card = c;
				}
				if (item.optBoolean("IsDeleted")) {
					if (card != null) {
						user.cards.remove(card);
						changed = true;
					}
					continue;
				}
				if (card == null) {
					card = new Card();
					user.cards.add(card);
				}
				// a deck named but not sent (or deleted meanwhile) is made; no name is the default deck, 0
				if (item.has("DeckName")) {
					Deck deck = findDeck(user, item.getString("DeckName"));
					card.deckId = deck != null ? deck.id : newDeck(user, item.getString("DeckName")).id;
				} else {
					card.deckId = 0;
				}
				card.url = url;
				card.word = item.has("Word") ? item.getString("Word") : null;
				card.text = item.optString("Text");
				card.langTo = item.has("LangTo") ? item.getString("LangTo") : null;
				card.type = item.optInt("CardType");
				card.reversed = item.optBoolean("IsReversed");
				card.learned = item.optBoolean("IsLearned");
				changed = true;
			}
		}
		if (changed)
			user.flashcardVersion++;
	}

	/** Shuffles the cards of deck FCDeckId (0 is the default deck); null when done. */
	private String reshuffle(User user, Map<String, String> form) {
		int deckId = parseInt(form.get("FCDeckId"), -1);
		if (deckId != 0 && findDeck(user, deckId) == null)
			return error("user", "No such deck.");
		List<Integer> places = new ArrayList<>();
		List<Card> cards = new ArrayList<>();
		for (int i = 0; i < user.cards.size(); i++) {
			if (user.cards.get(i).deckId == deckId) {
				places.add(i);
				cards.add(user.cards.get(i));
			}
		}
		Collections.shuffle(cards, random);
		for (int i = 0; i < places.size(); i++)
			user.cards.set(places.get(i), cards.get(i));
		user.flashcardVersion++;
		return null;
	}

	private String flashcards(User user) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("FCFlashcardVersion", user.flashcardVersion);
		JSONArray decks = new JSONArray();
		for (Deck d : user.decks)
			decks.put(new JSONObject().put("Id", d.id).put("Name", d.name));
		j.put("FCDecks", decks);
		JSONArray cards = new JSONArray();
		for (Card c : user.cards) {
			cards.put(new JSONObject().put("DeckId", c.deckId)
					.put("Word", c.word == null ? JSONObject.NULL : c.word)
					.put("Text", c.text)
					.put("LangTo", c.langTo == null ? JSONObject.NULL : c.langTo)
					.put("Url", c.url)
					.put("CardType", c.type)
					.put("IsReversed", c.reversed)
					.put("IsLearned", c.learned));
		}
		j.put("FCFlashcards", cards);
		return j.toString();
	}

	private Deck newDeck(User user, String name) {
		Deck deck = new Deck();
		deck.id = nextDeckId++;
		deck.name = name;
		user.decks.add(deck);
		return deck;
	}

	private static Deck findDeck(User user, int id) {
		for (Deck d : user.decks) {
			if (d.id == id)
				return d;
		}
		return null;
	}

	private static Deck findDeck(User user, String name) {
		for (Deck d : user.decks) {
			if (d.name.equalsIgnoreCase(name))
				return d;
		}
		return null;
	}

	/** One card per page: host and path, ignoring case, as the app matches cards. */
	private static String urlKey(String url) {
		try {
			URI uri = new URI(url);
			if (uri.getHost() != null)
				return (uri.getHost() + uri.getPath()).toLowerCase(Locale.US);
		} catch (Exception ignored) {
		}
		return url.toLowerCase(Locale.US);
	}

	// ---- helpers ----

	/** {"error":...,"message":...}: FarlexConnect shows the message of "user" errors only. */
	private static String error(String error, String message) {
		return "{\"error\":" + JSONObject.quote(error) + (message == null ? "" : ",\"message\":" + JSONObject.quote(message)) + "}";
	}

	private static int parseInt(String value, int otherwise) {
		try {
			return value == null ? otherwise : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
