/*
 * Stand-in for thefreedictionary.com's search suggestions (part of StubServer): answers
 * /_/search/suggest.ashx?query=PREFIX with the words of stubs/data/words.txt that start with the
 * prefix, one "word<TAB>language bit mask" line each, as TfdModeOnline reads them.
 */
package com.talrilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class SuggestHost implements HttpHandler {
	private static final int MAX_SUGGESTIONS = 10;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/_/search/suggest.ashx")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		String prefix = StubServer.query(ex).getOrDefault("query", "").trim().toLowerCase();
		StringBuilder out = new StringBuilder();
		int count = 0;
		if (!prefix.isEmpty()) {
			for (String line : StubServer.dataLines("words.txt")) {
				String[] parts = line.split("\t");
				if (parts[0].toLowerCase().startsWith(prefix) && count++ < MAX_SUGGESTIONS) {
					if (out.length() > 0)
						out.append('\n');
					out.append(parts[0]).append('\t').append(parts.length > 1 ? parts[1] : "2047");
				}
			}
		}
		StubServer.send(ex, 200, "text/plain", out.toString());
	}
}
