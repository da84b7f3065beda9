/*
 * Stand-in for data.host.example, the offline dictionaries' download host (part of StubServer; not
 * the real service). Answers /GetDictData.ashx?d=android&fn=NAME&v=3 (OfflineDictDownloadServiceBase
 * .getDownloadURL) with a file gzipped and passed through the app's Utils.cryptE:
 * - fn=dlmanager.htm (the app's download_manager_file_name): the download-manager page, whose links
 *   are the about:// and tfd:// URLs that TfdModeOffline handles;
 * - fn=REV/LANG/TYPE/NNN: file NNN of dictionary LANG_TYPE (idx, def, the) of data revision REV,
 *   in the table format that OfflineDict.fillTable and the dictionary classes read.
 * The small English dictionary is made from stubs/data/offline-def.txt and offline-the.txt; the
 * formats are written down in the README's stand-in section.
 */
package com.talrilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talrilio.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class DataHost implements HttpHandler {
	private static final String MANAGER_FILE = "dlmanager.htm";
	/** Rows of one table in one downloaded file, so that a dictionary comes in several files. */
	private static final int ROWS_PER_FILE = 12;
	/** Articles per stored block (OfflineDict.extractDataFromBLOB: id >> 6 is the block). */
	private static final int BLOCK = 64;
	private static final int FLAG_DEF = 1, FLAG_THE = 2;

	/** One dictionary of the package: its id, names and downloadable files (as sent). */
	private static class Dict {
		final String id, names;
		final List<byte[]> files = new ArrayList<>();
		long size;

		Dict(String id, String names) {
			this.id = id;
			this.names = names;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/GetDictData.ashx")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		String fn = StubServer.query(ex).getOrDefault("fn", "");
		List<String> def = StubServer.dataLines("offline-def.txt");
		List<String> the = StubServer.dataLines("offline-the.txt");
		String rev = revision(def, the);
		Map<String, Dict> dicts = build(def, the);

		byte[] body = null;
		if (fn.equals(MANAGER_FILE)) {
			body = pack(managerPage(rev, dicts).getBytes(StandardCharsets.UTF_8));
		} else {
			// REV/LANG/TYPE/NNN
			String[] p = fn.split("/");
			if (p.length == 4 && p[0].equals(rev) && p[3].matches("\\d{3}")) {
				Dict d = dicts.get(p[1] + "_" + p[2]);
				int n = Integer.parseInt(p[3]);
				if (d != null && n < d.files.size())
					body = d.files.get(n);
			}
		}
		if (body == null)
			StubServer.send(ex, 404, "text/plain", "no such file: " + fn);
		else
			StubServer.send(ex, 200, "application/octet-stream", body);
	}

	/** The data revision: a checksum of the data files, so a download never mixes two versions. */
	private static String revision(List<String> def, List<String> the) {
		CRC32 crc = new CRC32();
		crc.update(String.join("\n", def).getBytes(StandardCharsets.UTF_8));
		crc.update(String.join("\n", the).getBytes(StandardCharsets.UTF_8));
		return Long.toHexString(crc.getValue());
	}

	/** en_idx, en_def and en_the with their files, from the two data files. */
	private static Map<String, Dict> build(List<String> def, List<String> the) throws IOException {
		Map<String, String> defArticles = new TreeMap<>();
		for (String line : def) {
			String[] f = line.split("\t");
			StringBuilder a = new StringBuilder("<h2>" + f[0] + "</h2><p><i>" + f[1] + "</i></p><ol>");
			for (String sense : f[2].split("\\s*\\|\\s*"))
				a.append("<li>").append(sense).append("</li>");
			defArticles.put(f[0], a.append("</ol>").toString());
		}
		Map<String, String> theArticles = new TreeMap<>();
		for (String line : the) {
			String[] f = line.split("\t");
			StringBuilder a = new StringBuilder("<h3>Synonyms</h3>");
			for (String group : f[1].split("\\s*\\|\\s*"))
				a.append("<div class=\"ds-list\">").append(group).append("</div>");
			theArticles.put(f[0], a.toString());
		}

		// the index: every headword, ids in alphabetical order
		TreeMap<String, Integer> flags = new TreeMap<>();
		for (String w : defArticles.keySet())
			flags.merge(w, FLAG_DEF, (a, b) -> a | b);
		for (String w : theArticles.keySet())
			flags.merge(w, FLAG_THE, (a, b) -> a | b);
		List<String> words = new ArrayList<>(flags.keySet());

		List<byte[]> idxRows = new ArrayList<>();
		for (int id = 0; id < words.size(); id++) {
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			writeInt(row, id);
			writeString(row, words.get(id).getBytes(StandardCharsets.UTF_8));
			row.write(flags.get(words.get(id)));
			row.write(0); // alias_type 0: the headword itself
			idxRows.add(row.toByteArray());
		}

		Map<String, Dict> dicts = new LinkedHashMap<>();
		dicts.put("en_idx", files(new Dict("en_idx", "en@English index"), 0, idxRows));
		dicts.put("en_def", files(new Dict("en_def", "en@English dictionary"), 1, blockRows(words, defArticles)));
		dicts.put("en_the", files(new Dict("en_the", "en@English thesaurus"), 2, blockRows(words, theArticles)));
		return dicts;
	}

	/** Rows of a Definition or Thesaurus table: block number and the block's articles split by tabs. */
	private static List<byte[]> blockRows(List<String> words, Map<String, String> articles) {
		List<byte[]> rows = new ArrayList<>();
		for (int block = 0; block * BLOCK < words.size(); block++) {
			StringBuilder text = new StringBuilder();
			for (int id = block * BLOCK; id < Math.min(words.size(), (block + 1) * BLOCK); id++) {
				if (id > block * BLOCK)
					text.append('\t');
				text.append(articles.getOrDefault(words.get(id), ""));
			}
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			writeInt(row, block);
			writeString(row, text.toString().getBytes(StandardCharsets.ISO_8859_1));
			rows.add(row.toByteArray());
		}
		return rows;
	}

	/** Splits the rows into files: 'T', the table number, the rows; each gzipped and encoded. */
	private static Dict files(Dict d, int table, List<byte[]> rows) throws IOException {
		for (int start = 0; start < rows.size(); start += ROWS_PER_FILE) {
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			file.write('T');
			file.write(table);
			for (byte[] row : rows.subList(start, Math.min(rows.size(), start + ROWS_PER_FILE)))
				file.write(row);
			byte[] packed = pack(file.toByteArray());
			d.files.add(packed);
			d.size += packed.length;
		}
		return d;
	}

	/** Gzip, then Utils.cryptE, as the app's download code undoes it (cryptE, then Unzip). */
	private static byte[] pack(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		byte[] result = out.toByteArray();
		Utils.cryptE(result);
		return result;
	}

	/** Little-endian, as OfflineDict.readInt reads it. */
	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	private static void writeString(ByteArrayOutputStream out, byte[] s) {
		writeInt(out, s.length);
		out.write(s, 0, s.length);
	}

	/** The request for the app: about://startOfflineDictDownload?mode=M&rev=R&dict=id;files;size;names... */
	private static String request(String mode, String rev, Iterable<Dict> dicts) {
		StringBuilder url = new StringBuilder("about://startOfflineDictDownload?mode=" + mode + "&rev=" + enc(rev));
		for (Dict d : dicts)
			url.append("&dict=").append(enc(d.id + ";" + d.files.size() + ";" + d.size + ";" + d.names));
		return url.toString();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * The download manager. The app loads it with a base URL whose query is
	 * "LANG&INSTALLED_IDS(;)&FREE;TOTAL;0;0&DB_SIZE&0&downloadManager"; its script marks what is
	 * installed. Its CSS holds the "BODY {", "color: black;" and "#E4EAED" that the app's dark mode
	 * replaces.
	 */
	private static String managerPage(String rev, Map<String, Dict> dicts) {
		long size = 0;
		StringBuilder ids = new StringBuilder();
		for (Dict d : dicts.values()) {
			size += d.size;
			ids.append(ids.length() > 0 ? " " : "").append(d.id);
		}
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
				+ "<title>Offline dictionaries</title>\n"
				+ "<style>\nBODY { color: black; font-family: sans-serif; margin: 12px; }\n"
				+ ".pkg { background-color: #E4EAED; padding: 10px; margin: 10px 0; }\n</style>\n"
				+ "<script>\n"
				+ "function kb(n) { return Math.round(n / 1024) + ' KB'; }\n"
				+ "window.onload = function() {\n"
				+ "\tvar q = location.search.substring(1).split('&');\n"
				+ "\tvar installed = q.length > 1 && q[1] ? q[1].split(';') : [];\n"
				+ "\tif (q.length > 2) document.getElementById('free').innerText = kb(q[2].split(';')[0]);\n"
				+ "\tvar pkgs = document.getElementsByClassName('pkg');\n"
				+ "\tfor (var i = 0; i < pkgs.length; i++) {\n"
				+ "\t\tvar ids = pkgs[i].getAttribute('data-dicts').split(' '), all = true, any = false;\n"
				+ "\t\tfor (var j = 0; j < ids.length; j++) { var has = installed.indexOf(ids[j]) >= 0; all = all && has; any = any || has; }\n"
				+ "\t\tpkgs[i].querySelector('.install').style.display = all ? 'none' : '';\n"
				+ "\t\tpkgs[i].querySelector('.remove').style.display = any ? '' : 'none';\n"
				+ "\t\tpkgs[i].querySelector('.state').innerText = all ? 'Installed' : (any ? 'Partly installed' : 'Not installed');\n"
				+ "\t}\n"
				+ "};\n"
				+ "</script>\n</head>\n<body>\n"
				+ "<h2>Offline dictionaries</h2>\n"
				+ "<p>Free space: <span id=\"free\"></span></p>\n"
				+ "<div class=\"pkg\" id=\"pkg_en\" data-dicts=\"" + ids + "\">\n"
				+ "<b>English</b> (dictionary, thesaurus), " + (size + 1023) / 1024 + " KB. <span class=\"state\"></span>\n"
				+ "<p><a class=\"install\" href=\"" + request("Install", rev, dicts.values()) + "\">Download</a>\n"
				+ "<a class=\"remove\" href=\"" + request("Remove", rev, dicts.values()) + "\">Remove</a></p>\n"
				+ "</div>\n"
				+ "<p><a href=\"about://killOfflineDict\">Delete all offline data</a></p>\n"
				+ "<p><a href=\"tfd://sendFeedback?Offline+dictionaries\">Send feedback</a></p>\n"
				+ "</body>\n</html>\n";
	}
}
