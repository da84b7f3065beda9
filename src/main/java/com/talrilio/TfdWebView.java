/*
 * Extends the WebView to add swipe detection, a password-style keyboard and an optional
 * replacement selection callback. A quick, mostly horizontal swipe is reported to an optional
 * listener. The keyboard is always requested in web-password style. Text-selection action modes
 * can be sent to the parent with a callback set from outside. Touch handling records the start
 * point and time on press, tracks movement while dragging, and measures the stroke on release.
 */
package com.talrilio;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class TfdWebView extends WebView {

	/**
	 * Receives swipe results: onSwipeBack when the finger moved left to right (start x smaller
	 * than end x), onSwipeForward otherwise.
	 */
	public static abstract class OnSwipeListener {
		public abstract void onSwipeBack();
		public abstract void onSwipeForward();
	}

	public OnSwipeListener onSwipeListener;

	long t0;
	float x0, y0;
	/**
	 * Milliseconds, compared with the difference of MotionEvent event times between press and
	 * release.
	 */
	private final int MAX_TIME = 400;
	private final int MIN_X_DP = 80, MAX_Y_DP = 30;
	private float lastTouchX;
	private float lastTouchY;

	/**
	 * Zero means the dp limits have not been turned into pixels yet; this happens on the first
	 * touch, when display metrics are available.
	 */
	private float minXpx = 0, maxYpx = 0;
	private boolean hasMoved = false;

	public TfdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public TfdWebView(Context context) {
		super(context);
		init();
	}
	public TfdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		getSettings().setBuiltInZoomControls(false);
		getSettings().setDisplayZoomControls(false);
	}

	/**
	 * Sticky: once the finger has gone more than 10 px from the press point on either axis, it
	 * stays true until the next ACTION_DOWN resets it.
	 */
	private boolean moved(MotionEvent e) {
		return hasMoved
				|| Math.abs(e.getX() - lastTouchX) > 10
				|| Math.abs(e.getY() - lastTouchY) > 10;
	}

	/**
	 * Scales by display density, e.g. 80 dp at density 2.0 gives 160 px.
	 */
	private float pxFromDp(float dp) {
		return dp * getContext().getResources().getDisplayMetrics().density;
	}


	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		if (!hasFocus()) requestFocus();
		if (minXpx == 0) {
			minXpx = pxFromDp(MIN_X_DP);
			maxYpx = pxFromDp(MAX_Y_DP);
		}

		// The WebView handles every event first, so scrolling and link taps still work whether or
		// not the stroke becomes a swipe.
		boolean webViewReaction = super.onTouchEvent(e);
		// Gesture state is only tracked while the view is clickable.
		if (isClickable())
			switch(e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = e.getX();
				lastTouchY = e.getY();
				x0 = e.getX();
				y0 = e.getY();
				t0 = e.getEventTime();
				hasMoved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				this.hasMoved = moved(e);
				break;

			case MotionEvent.ACTION_UP:
				float x1 = e.getX();
				float y1 = e.getY();
				long t1 = e.getEventTime();

				// Example at density 2.0 (minXpx 160): a stroke with dx 200, dy 60 in 300 ms is a
				// swipe; dy 120 fails because it is not below dx/2 = 100, and 450 ms fails the
				// time limit.
				float dx = Math.abs(x0 - x1), dy = Math.abs(y0 - y1);
				long dt = t1 - t0;

				// a quick, mostly horizontal stroke counts as a swipe
				if(dx > minXpx && dy < dx/2 && dt < MAX_TIME && onSwipeListener != null) {
					if(x0 < x1) onSwipeListener.onSwipeBack();
					else        onSwipeListener.onSwipeForward();
				}
				break;
			}


		// Returning true while clickable keeps the view receiving the rest of the gesture,
		// including the ACTION_UP that the swipe check needs.
		return webViewReaction || isClickable();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		final InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
		// Clears whatever variation the WebView chose and sets web password, keeping the input
		// class bits, so every focused page field is reported to the keyboard this way.
		outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;
		outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
		return inputConnection;
	}


	public ActionMode.Callback ActionModeCallback;

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// With no replacement callback the caller's mode starts as usual; otherwise the caller's
		// callback is ignored and the parent starts a mode with ActionModeCallback, or none when
		// the view is detached.
		if (ActionModeCallback == null)
			return super.startActionMode(callback);
		ViewParent parent = getParent();
		if (parent == null)
			return null;
		return parent.startActionModeForChild(this, ActionModeCallback);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		// Without ActionModeCallback the platform's typed overload runs, since the untyped one
		// calls back into this one. With it, the requested mode type is dropped.
		if (ActionModeCallback == null)
			return super.startActionMode(callback, type);
		return startActionMode(callback);
	}

}
