/*
 * Runs the app once under Robolectric, launched as the home screen would launch it, and records
 * what it shows. StubServer is started first, then MainActivityFREE is built from a launcher
 * intent. The main looper is drained until the activity sets homepageLoadingStarted, and the HTML
 * handed to the WebView is read. The finished load is then reported through the WebView's own
 * client. Next the window is laid out at a fixed 480 by 800 and drawn into a bitmap, and the
 * result is printed: the visible TextViews, then the page reduced to text by textOf.
 */
package com.talrilio.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrilio.activity.MainActivityFREE;
import com.talrilio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start (README): opens MainActivityFREE as Android's launcher would, with the stand-in servers
 * up, waits until the homepage has loaded, saves a screenshot of the window to target/start.png and
 * the HTML that the WebView was given to target/start.html, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume in one call, so anything
		// those steps request needs the servers already running.
		StubServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivityFREE activity = Robolectric.buildActivity(MainActivityFREE.class, launch).setup().get();

		// The first WebView in the window's view tree, found depth-first by find.
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		// the homepage is built off the UI thread from the feed, then handed to the WebView
		for (int i = 0; i < 300 && !activity.homepageLoadingStarted; i++) {
			// Each pass runs what the main looper has queued, then sleeps 100 ms so background
			// work can post back. The 300 passes bound the wait at about 30 s, after which the
			// test goes on without failing even if the flag never turned true.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// A final drain runs tasks posted after the loop's last check, so the HTML is read only
		// once they have run.
		shadowOf(Looper.getMainLooper()).idle();
		// Read before onPageFinished, so a load the app starts in reaction to the finish cannot
		// replace the HTML that is saved.
		String html = pageOf(web);
		// what the WebView reports once the page is shown
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// Runs what the client's finish handling posted.
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		// Measured and laid out at exactly 480 by 800, the same size as the bitmap, so the drawing
		// fills it edge to edge.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
		decor.draw(new Canvas(bmp));
		// The target directory must already exist; FileOutputStream throws rather than create it.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value 100 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// String.valueOf writes the text "null" when nothing was loaded, instead of failing.
		Files.write(new File("target/start.html").toPath(), String.valueOf(html).getBytes(StandardCharsets.UTF_8));

		System.out.println("=== The screen ===");
		System.out.println("Title: " + activity.getTitle());
		printTexts(decor);
		System.out.println("WebView base URL: " + shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		System.out.println("--- The page ---");
		System.out.println(html == null ? "(nothing loaded)" : textOf(html));
		System.out.println("Saved target/start.png and target/start.html");
	}

	/**
	 * Prefers what loadDataWithBaseURL was given over loadData; null when the WebView received
	 * neither, for instance after only a URL load.
	 */
	private static String pageOf(WebView web) {
		ShadowWebView shadow = shadowOf(web);
		if (shadow.getLastLoadDataWithBaseURL() != null)
			return shadow.getLastLoadDataWithBaseURL().data;
		if (shadow.getLastLoadData() != null)
			return shadow.getLastLoadData().data;
		return null;
	}

	/**
	 * Matches an opening tag whose style attribute holds display:none, any case, capturing the tag
	 * name. The style value must contain no quote before display. Example: <div class='x'
	 * style="display: none"> matches with group 1 "div".
	 */
	private static final Pattern HIDDEN = Pattern.compile("(?i)<(\\w+)[^>]*style=['\"][^'\"]*display:\\s*none[^>]*>");

	/** The page's text, without scripts, styles and the elements it hides. */
	private static String textOf(String html) {
		Matcher m = HIDDEN.matcher(html);
		// Each hidden element is cut out whole and the search restarts on the shortened text,
		// because the cut shifts every later offset.
		while (m.find()) {
			// the matching end tag, counting nested tags of the same name
			Matcher tags = Pattern.compile("(?i)<(/?)" + m.group(1) + "\\b[^>]*>").matcher(html);
			// With no matching end tag, end stays at the text length and everything from the
			// hidden tag onward is dropped.
			int depth = 0, end = html.length();
			// Counting starts at the hidden tag itself, which brings depth to 1; nested openings
			// of the same name add one, closings subtract one, and depth 0 marks its end. Example:
			// <div style='display:none'><div></div></div> goes 1, 2, 1, 0, ending after the last
			// </div>.
			for (tags.region(m.start(), html.length()); tags.find(); )
				if ((depth += tags.group(1).isEmpty() ? 1 : -1) == 0) {
					end = tags.end();
					break;
				}
			html = html.substring(0, m.start()) + html.substring(end);
			m = HIDDEN.matcher(html);
		}
		// In order: script and style blocks go with their content, line breaks and block ends
		// become newlines, other tags become spaces, four entities are decoded, and blank runs
		// collapse. Example: <p>A&amp;B</p><p>C</p> becomes "A&B\nC".
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
				.replaceAll("(?i)<br\\s*/?>|</(p|div|h\\d|li|tr|td)>", "\n")
				.replaceAll("<[^>]+>", " ")
				.replace("&nbsp;", " ").replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"")
				.replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
	}

	/**
	 * Depth-first over the view tree. Each TextView with text is printed with its class's simple
	 * name; that includes buttons and edit fields, which are TextViews too. A view that is not
	 * VISIBLE is skipped together with all its children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * Pre-order, depth-first: returns the first view of the type, the root itself included, or
	 * null; isInstance checks the cast, hence the suppressed warning.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
