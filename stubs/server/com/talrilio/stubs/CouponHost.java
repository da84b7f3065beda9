/*
 * Stand-in for secure.coupon-service.example, the ad-free code check (part of StubServer, https):
 * GET /api/checkAdFreeCode.ashx?code=CODE answers a plain-text body, "1" for a code that removes
 * the ads and "0" for one that does not, as Coupons reads it. It is a purchase check and no code
 * was ever sold here, so every code is refused ("0"); each code asked is kept in checkedCodes.
 */
package com.talrilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CouponHost implements HttpHandler {
	private static final String REFUSED = "0";

	/** The codes asked about, in order (for tests). */
	public static final List<String> checkedCodes = new CopyOnWriteArrayList<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equalsIgnoreCase("/api/checkAdFreeCode.ashx")) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		String code = StubServer.query(ex).get("code");
		if (code == null || code.isEmpty()) {
			StubServer.send(ex, 400, "text/plain", REFUSED);
			return;
		}
		checkedCodes.add(code);
		StubServer.send(ex, 200, "text/plain", REFUSED);
	}
}
