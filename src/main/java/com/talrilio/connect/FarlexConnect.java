/*
 * Client for the dictionary web API, where every call is an HTTPS form POST to API_URL plus a
 * relative name and ".ashx". sendRequest is the single path for all requests. It returns a
 * RequestResult that starts as an error with the generic common_error text. The result becomes
 * success only on an empty 200 body or a JSON reply without an "error" key. Logged-in calls add
 * the stored UToken, login and registration calls add the profile's brain and points, and on
 * request a successful reply is stored as the user profile in Settings; social logins instead open
 * a login page in the browser.
 */
package com.talrilio.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FarlexConnect {
	private Activity activity;
	private Context context;
    private Settings settings;

    private final static String API_URL = "https://api.dictionary.example/api/";
    private static final int REQUEST_CODE_AUTH_SOCIAL_ACCOUNT = 1001;

    /**
     * Builds a fresh client for each request and sets the browser-compatible verifier on that
     * client's https socket factory.
     */
    private DefaultHttpClient getHttpsClient() {
        // HTTPS client with hostname verification
        DefaultHttpClient httpClient = new DefaultHttpClient();
        SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
        SSLSocketFactory sf = (SSLSocketFactory) schemeRegistry.getScheme("https").getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        return httpClient;
    }
	
	public FarlexConnect(Settings setts, Activity act) {
	  settings = setts;
      this.activity = act;
      this.context = this.activity.getApplicationContext();

    }

    /**
     * Prefixes "X " to the app's agent string; it is sent as the User-Agent header and URL-encoded
     * into the external login address.
     */
    private String makeUserAgentString() {
        return "X " + Utils.getUserAgentAppPart(activity.getApplicationContext());
    }

    /**
     * doParseUserProfile decides whether a successful reply body is handed to
     * settings.setUserProfile; userToken is used only in that step.
     */
    private RequestResult sendRequest(String relativeUri, ArrayList<NameValuePair> params, String userToken, boolean doParseUserProfile) {
        RequestResult result = new RequestResult();
        result.isError = true;
        result.errorMessage = context.getResources().getString(R.string.common_error);

        HttpClient client = this.getHttpsClient();
        HttpPost post = new HttpPost(API_URL + relativeUri + ".ashx");
        // With null params no entity is set and the POST has no body; an encoding failure is
        // logged and the request still goes out without a body.
        if (params != null) {
            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                entity.setContentEncoding(HTTP.UTF_8);
                post.setEntity(entity);
            } catch (UnsupportedEncodingException e ) {
                e.printStackTrace();
                Utils.logE("FarlexConnect.sendRequest: Encoding error.");
            }
        }

        post.setHeader("User-Agent", this.makeUserAgentString());
        HttpResponse response;
        // Every exception below is only logged, and the result is returned as it stood at that
        // point, normally the default error.
        try {
            response = client.execute(post);
            HttpEntity entity = response.getEntity();
            // A null entity is only logged here; EntityUtils.toString then throws, and the last
            // catch returns the default error.
            if (entity == null) Utils.logE("FarlexConnect.sendRequest: Response entity is null.");

            StatusLine status = response.getStatusLine();
            String out = EntityUtils.toString(entity);
            // An empty body with status 200 counts as success
            if (out.equals("") && status.toString().equals("HTTP/1.1 200 OK")) {
                result.isError = false;
                result.errorMessage = "";
                return result;
            }

            JSONObject j = new JSONObject(out);
            if (j.has("error")) {
                // Only "user" replaces the generic message with the server's, and "noAuth" also
                // logs the user out locally; every branch leaves isError true.
                switch(j.getString("error")) {
                    case "no/bad UA":
                        Utils.logE("[System Error] " + "FarlexConnect.sendRequest: " + out);
                        break;
                    case "user":
                        result.errorMessage = j.getString("message");
                        Utils.logE("[User Error] " + "FarlexConnect.sendRequest: " + out);
                        break;
                    case "noAuth":
                        settings.logoutUser();
                        Utils.logE("FarlexConnect.sendRequest: User logged out " + out);
                        break;
                    default:
                        Utils.logE("FarlexConnect.sendRequest: Unspecified error " + out);
                        break;
                }
            } else {
                // Any JSON object without an "error" key counts as success and is returned in
                // responseJson.
                result.isError = false;
                result.errorMessage = "";
                result.responseJson = j;

                if (doParseUserProfile) {
                    // Fill in a missing token with the one the request was made with
                    if (out.contains("\"Token\":null") && userToken != null) {
                        out = out.replace("\"Token\":null", "\"Token\":\"" + userToken + "\"");
                    }
                    settings.setUserProfile(out);
                }
            }
            
        } catch (ClientProtocolException e) {
        	Utils.logE("FarlexConnect.sendRequest: ClientProtocolException " + e.toString());
       	} catch (IOException e) {
            Utils.logE("FarlexConnect.sendRequest: IOException " + e.toString());
       	} catch (JSONException e) {
            Utils.logE("FarlexConnect.sendRequest: JSONException " + e.toString());
       	} catch (Exception e) {
            Utils.logE("FarlexConnect.sendRequest: NException " + e.toString());
       	}
        return result;
    }

    /**
     * This two-argument form stores the reply as the user profile; bookmark updates go through it.
     */
    private RequestResult sendLoggedInRequest(String relativeURI, ArrayList<NameValuePair> params) {
       return sendLoggedInRequest(relativeURI, params, true);
    }

    /**
     * A null params becomes a new list; otherwise the caller's own list is changed by the appended
     * UToken pair.
     */
    private RequestResult sendLoggedInRequest(String relativeURI, ArrayList<NameValuePair> params, boolean doParseUserProfile) {
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(new BasicNameValuePair("UToken", settings.userProfile.token));
        return sendRequest(relativeURI, params, settings.userProfile.token, doParseUserProfile);
    }

    /**
     * Maps an event type to its endpoint; an unlisted type leaves the relative path empty, so the
     * POST goes to API_URL followed by ".ashx".
     */
    public RequestResult registerLoggedInEvent(EventType eventType, ArrayList<NameValuePair> params) {
        String relativeURL = "";
        switch (eventType) {
            case PAGE_VIEW: relativeURL = "event/pageView"; break;
            case WON_IN_SPELLING_BEE: relativeURL = "event/gameBee"; break;
            case WON_IN_HANGMAN: relativeURL = "event/gameHangman"; break;
            case PLAY_IN_MATCH_UP: relativeURL = "event/gameMatchUp"; break;
            case PLAY_IN_MISMATCH: relativeURL = "event/gameMismatch"; break;
            case PLAY_IN_WORDS_WITHIN_WORDS: relativeURL = "event/gameWWW"; break;
            case PLAY_IN_WORDHUB: relativeURL = "event/gameWordHub"; break;
            default: break;
        }
        return sendLoggedInRequest(relativeURL, params);
    }

    /**
     * params must not be null. It sends a null token, so no token is filled in, and a successful
     * reply is stored as the user profile.
     */
    private RequestResult sendPreLoginRegisterRequest(String relativeURI, ArrayList<NameValuePair> params)  {
        params.add(new BasicNameValuePair("brain", String.valueOf(settings.userProfile.brain)));
        params.add(new BasicNameValuePair("points", String.valueOf(settings.userProfile.points)));
        return this.sendRequest(relativeURI, params, null, true);
    }

    public RequestResult loginFacebook(String accessToken) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("accessToken", accessToken));
        return sendPreLoginRegisterRequest("loginFacebook", params);
    }

    public RequestResult loginGoogle(String idToken) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idToken", idToken));
        return sendPreLoginRegisterRequest("loginGoogle", params);
    }

    /**
     * Picks the free or paid build's callback scheme from Utils.isFree; it is passed to the
     * browser login as the callback.
     */
    public static String getTwitterAuthCallback() {
        return Utils.isFree() ? "thefreedictionary://twitter_auth" : "thefreedictionarypro://twitter_auth";
    }

    public static String getYahooAuthCallback() {
        return Utils.isFree() ? "thefreedictionary://yahoo_auth" : "thefreedictionarypro://yahoo_auth";
    }

    /**
     * The agent string and callback are URL-encoded; points and brain are appended as plain
     * numbers.
     */
    private void loginSocialNetwork(String mode, String callback) {
        // Opens the external login page in the browser
        String url = API_URL + "/loginExt.ashx?FarlexUA=" + Utils.urlEncode(this.makeUserAgentString()) + "&mode=" + mode
                + "&callback=" + Utils.urlEncode(callback)
                + "&points=" + String.valueOf(settings.userProfile.points)
                + "&brain=" + String.valueOf(settings.userProfile.brain);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivityForResult(intent, REQUEST_CODE_AUTH_SOCIAL_ACCOUNT);
    }

    public void loginTwitter() {
        String callbackUrl = getTwitterAuthCallback();
        loginSocialNetwork("twitter", callbackUrl);
    }

    public void loginYahoo() {
        String callbackUrl = getYahooAuthCallback();
        loginSocialNetwork("yahoo", callbackUrl);
    }

    public RequestResult register(String email, String password, String name) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("psw", password));
        params.add(new BasicNameValuePair("Name", name));
        return sendPreLoginRegisterRequest("registration", params);
    }


    /**
     * Sent without the user token and without storing the reply. Match-up and mismatch shares use
     * the same endpoint, and an unlisted type posts to the empty path.
     */
    public RequestResult registerShareEvent(EventType eventType, ArrayList<NameValuePair> params) {
        String relativeURL = "";
        switch (eventType) {
            case SHARE_APP: relativeURL = "share/app"; break;
            case SHARE_PROFILE: relativeURL = "share/profile"; break;
            case SHARE_DAILY_FEED: relativeURL = "share/dailyFeed"; break;
            case SHARE_SPELLING_BEE: relativeURL = "share/bee"; break;
            case SHARE_HANGMAN: relativeURL = "share/hangman"; break;
            case SHARE_MATCH_UP:
            case SHARE_MISMATCH:relativeURL = "share/matchUp"; break;
            case SHARE_NOTIFICATION: relativeURL = "share/badge"; break;
            case SHARE_PAGE: relativeURL = "share/page"; break;
            default: break;
        }
        return sendRequest(relativeURL, params, null, false);
    }



    /**
     * Uses the caller's token rather than the stored profile's, and stores the reply as the
     * profile, filling a null Token with it.
     */
    public RequestResult updateCurrentUserProfile(String userToken) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UToken", userToken));
        return sendRequest("player/getCurrent", params, userToken, true);
    }

    /**
     * Unlike register and the social logins, this sends no brain or points values.
     */
    public RequestResult loginDirect(String email, String password) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("psw", password));

        return sendRequest("login", params, null, true);
    }



    /**
     * Package-private for the sync task; its reply replaces the stored user profile.
     */
    RequestResult updateBookmarks(ArrayList<NameValuePair> params) {
        return sendLoggedInRequest("player/update", params);
    }

    /**
     * Flashcard calls leave the stored profile unchanged by passing false.
     */
    RequestResult updateFlashcards(ArrayList<NameValuePair> params) {
        return sendLoggedInRequest("flashcards/update", params, false);
    }

    RequestResult reshuffleFlashcardsDeck(ArrayList<NameValuePair> params) {
        return sendLoggedInRequest("flashcards/reshuffle", params, false);
    }
}
