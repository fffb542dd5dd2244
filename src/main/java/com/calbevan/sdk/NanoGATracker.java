/*
 * Builds Google Analytics Measurement Protocol hit URLs and posts them over HTTP. The constructor
 * fixes the part shared by every hit in baseHitUrl: protocol version, tracking id, a client id
 * kept in SharedPreferences, app name, version and language. setCampaign stores source and medium
 * parameters in campaignParams. sendAppView, sendException and sendTiming each append their hit
 * type and fields to both, then sendUri parses the string and hands it to a UrlRequestThread,
 * while sendHit does the POST with one retry. Parse and network failures are logged and the hit is
 * dropped rather than thrown to the caller.
 */
package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/* Minimal Google Analytics Measurement Protocol client that posts hits over HTTP.
 */

public class NanoGATracker {
    private static boolean DEBUG = true;
    private static final String VERSION = "1";
    /**
     * Used for both the socket read timeout and the connection timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Extra attempts after the first, so a hit is POSTed at most twice.
     */
    private static final int MAX_RETRIES = 1;
    private static final String BASE_URL = "http://www.google-analytics.com/collect";
    private static final String TAG = "NanoGA";
    /**
     * Static, so each constructor call overwrites it for every instance.
     */
    static boolean debugLogging = false;

    /**
     * Names the SharedPreferences file that holds the client id, so it must be set before
     * getClientId runs.
     */
    String prefsName;
    Context mContext;
    String campaignParams;
    String baseHitUrl;
    String packagePrefix;

    public NanoGATracker() {
    }

    public NanoGATracker(final Context context, final String trackingId, final String appName, final String packagePrefix, final String appVersion, final String prefsName, final boolean debugging) {
        campaignParams = "";
        this.packagePrefix = "";
        mContext = context;
        debugLogging = debugging;
        this.prefsName = prefsName;
        this.packagePrefix = packagePrefix;
        // The client id is read only after mContext and prefsName are assigned, because
        // getClientId reads SharedPreferences through them.
        final String cid = getClientId();
        // Built once, so a later change of locale is not reflected. trackingId, appName and
        // appVersion go in as given, without URL encoding.
        baseHitUrl = BASE_URL + "?v=" + VERSION + "&tid=" + trackingId + "&cid=" + cid + "&an=" + appName + "&av=" + appVersion + "&ul=" + Locale.getDefault().getLanguage();
    }

    /**
     * Builds "RootCause:message (first matching frame)", e.g. "SocketTimeoutException:timeout
     * (com.calbevan.sdk.X.run(X.java:10))". The name comes from the deepest cause; the message and
     * frames come from the outer exception. Any failure yields fixed text instead of an exception.
     */
    private static String summarizeException(final Exception error, final String prefix) {
        String summary = null;
        if (error == null) {
            summary = "null exception";
        } else {
            String message, name, location = null;
            Throwable parent = error;
            name = "";

            // get the bottom name
            try {
                // Follows getCause to the innermost throwable. For example, a RuntimeException
                // wrapping an IOException yields the name IOException.
                while (parent.getCause() != null) {
                    parent = parent.getCause();
                }
                name = parent.getClass().getSimpleName();
            } catch (final Exception e) {
            }
            try {
                name = name == null ? "" : name;

                // get the message
                try {
                    message = error.getMessage();
                } catch (final Exception e) {
                    message = null;
                }
                message = message == null ? "" : message;

                // get the first stack element whose class starts with the package prefix
                final StackTraceElement[] stackTrace = error.getStackTrace();
                for (int i = 0; i < stackTrace.length; i++) {
                    final StackTraceElement element = stackTrace[i];
                    // Takes the first frame, counted from the top of the outer exception's trace,
                    // whose class name starts with the prefix.
                    if (element.getClassName().startsWith(prefix)) {
                        location = element.toString();
                        break;
                    }
                }
                location = location == null ? "no stack elements match package prefix" : location;
                summary = name + ":" + message + " (" + location + ")";
            } catch (final Exception e) {
                summary = "Exception while generating exception summary";
            }
        }
        return summary;
    }

    private String buildParams(final String param, final String[] list) {
        String params = "";

        // At most 20 entries are sent, numbered from 1. A null entry is skipped but keeps its
        // number, so {"a", null, "b"} with param "cd" gives "&cd1=a&cd3=b".
        final int length = Math.min(list.length, 20);
        for (int i = 0; i < length; i++) {
            if (list[i] != null) {
                params += "&" + param + (i + 1) + "=" + urlEncode(list[i]);
            }
        }
        return params;
    }

    private String getPrefString(final String key, final String defaultValue) {
        final SharedPreferences settings = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    static String urlEncode(final String message) {
        // URL-encodes a value, returns an empty string on failure
        String encoded = "";
        try {
            encoded = URLEncoder.encode(message, "UTF8");
        } catch (final Exception e) {
        }
        return encoded;
    }

    private void putPrefString(final String key, final String value) {
        SharedPreferences.Editor editor;
        final SharedPreferences settings = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    static void sendHit(final URI url) {
        try {
            final HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setIntParameter("http.socket.timeout", TIMEOUT_MS);
            httpClient.getParams().setIntParameter("http.connection.timeout", TIMEOUT_MS);

            final HttpPost post = new HttpPost(url);

            post.setHeader("User-Agent", System.getProperty("http.agent"));

            // allow for one retry
            int status = 0;
            int tries = 0;
            // Trace: a failed first try leaves tries at 1, which still passes tries <=
            // MAX_RETRIES, so a second POST follows. After it tries is 2 and the loop ends
            // whatever the status.
            do {
                NanoLogger.logDebug("POSTing - " + url.toString());
                try {
                    final HttpResponse response = httpClient.execute(post);
                    final StatusLine statusLine = response.getStatusLine();
                    status = statusLine.getStatusCode();
                    // Frees the connection, so the retry can use it
                    EntityUtils.consume(response.getEntity());
                    NanoLogger.logDebug("Response StatusLine=" + statusLine.toString() + ", StatusCode=" + status);
                } catch (final ClientProtocolException e) {
                    NanoLogger.logDebug("Communication error - " + e.getMessage());
                } catch (final IOException e) {
                    NanoLogger.logDebug("Communication error - " + e.getMessage());
                }
                tries++;
            } while (status != 200 && tries <= MAX_RETRIES);
            httpClient.getConnectionManager().shutdown();
        }
        // catch-all: failures are only logged
        catch (final Exception e) {
            NanoLogger.logError("Exception occured when sending hit to Google Analytics", e);
        }
    }

    final String getClientId() {
        String clientId = getPrefString("CID", "default");
        if (clientId == "default") {
            clientId = UUID.randomUUID().toString();
            putPrefString("CID", clientId);
        }
        return clientId;
    }

    private void sendUri(final String uri) {
        try {
            final URI u = new URI(uri);
            // The parsed URI and this tracker go to a new UrlRequestThread, which is started here.
            // A string that fails to parse is only logged.
            new UrlRequestThread(this, u).start();
        } catch (final URISyntaxException e) {
            NanoLogger.logError("Unable to parse uriString", e);
        }

    }

    public void sendAppView(final PromoTextBuilder paramsToAdd) {
        NanoLogger.logDebug("NanoGA.send (appview) called");
        // cacheKey is sent as the screen name (cd) and is the only required field. Without it
        // nothing is sent.
        if (paramsToAdd.cacheKey == null) {
            NanoLogger.logDebug("NanoGA.send (appview) exiting, screenName is required");
        } else {
            String uri = baseHitUrl + campaignParams + "&t=appview" + "&cd=" + urlEncode(paramsToAdd.cacheKey);
            if (paramsToAdd.headers != null) {
                // Headers become custom dimensions cd1 to cd20, after the screen name.
                uri += buildParams("cd", paramsToAdd.headers);
            }
            sendUri(uri);
        }
    }

    // Events are not sent; this only logs
    public void sendEvent(final NanoLogger paramsToAdd) {
        NanoLogger.logDebug("NanoGA.send (event) called");
        NanoLogger.logDebug("NanoGA.send (event) exiting, both category and action are required");
    }

    public void sendException(final ErrorInfo paramsToAdd) {
        NanoLogger.logDebug("NanoGA.send (exception) called");
        String uri = baseHitUrl + campaignParams + "&t=exception";
        // The description is the exception summary, using packagePrefix to choose which stack
        // frame is reported.
        uri += "&exd=" + urlEncode(summarizeException(paramsToAdd.error, packagePrefix));
        if (paramsToAdd.headers != null) {
            uri += buildParams("cd", paramsToAdd.headers);
        }
        sendUri(uri);
    }

    public void sendTiming(final ResponseData paramsToAdd) {
        NanoLogger.logDebug("NanoGA.send (timings) called");
        String uri = baseHitUrl + campaignParams + "&t=timing";
        // contentType is the timing value in milliseconds and is appended unencoded, while the
        // label is URL-encoded. For example, label INSTALLED and value 1500 add
        // "&utt=1500&utl=INSTALLED".
        if (paramsToAdd.contentType != null) {
            uri += "&utt=" + paramsToAdd.contentType;
        }
        if (paramsToAdd.label != null) {
            uri += "&utl=" + urlEncode(paramsToAdd.label);
        }
        if (paramsToAdd.urls != null) {
            uri += buildParams("cd", paramsToAdd.urls);
        }
        sendUri(uri);
    }

    /**
     * Each call replaces the previous campaign parameters. Only source (cs) and medium (cm) are
     * added to the hit.
     */
    public void setCampaign(final String name, final String source, final String medium) {
        campaignParams = "";
        if (source != null && source != "") {
            campaignParams += "&cs=" + urlEncode(source);
        }
        if (medium != null && medium != "") {
            campaignParams += "&cm=" + urlEncode(medium);
        }
    }
}
