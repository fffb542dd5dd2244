/*
 * Exercises the hits NanoGATracker sends to CollectEndpoint, each test under its own tracking id
 * so that its tid= filter ignores hits left by other tests. The retry path runs against a
 * throwaway local server.
 */
package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbevan.stubs.CollectEndpoint;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
public class NanoGATrackerTest {

    @Before
    public void setUp() throws Exception {
        CollectEndpoint.start();
    }

    private static NanoGATracker tracker(String trackingId) {
        // All these trackers share test_prefs, which is why two of them report one client id; App
        // and 7 appear in hits as an and av.
        return new NanoGATracker(RuntimeEnvironment.getApplication(), trackingId, "App", "com.calbevan.sdk", "7", "test_prefs", false);
    }

    private static String cid(String hit) {
        // Keeps only the cid value, and relies on another parameter following it.
        return hit.replaceAll(".*&cid=([^&]*)&.*", "$1");
    }

    @Test
    public void hitsArePostedWithTheCampaignAndDimensions() throws Exception {
        NanoGATracker tracker = tracker("UA-hits");
        // The first argument reaches no hit. The source is form-encoded, so game source is sent as
        // game+source.
        tracker.setCampaign("unused", "game source", "sdk");
        PromoTextBuilder appView = new PromoTextBuilder(tracker);
        appView.cacheKey = "Main screen";
        // Headers become numbered dimensions by position: a null is skipped but keeps its number,
        // giving cd1=a and cd3=b%26c with the & escaped.
        appView.headers = new String[] {"a", null, "b&c"};
        tracker.sendAppView(appView);
        ResponseData timing = new ResponseData(tracker);
        timing.contentType = "1500";
        timing.label = "AWARE";
        tracker.sendTiming(timing);
        // A null event sends nothing, as the count of two after a second shows.
        tracker.sendEvent(null);

        List<String> hits = CollectEndpoint.await("tid=UA-hits&", 2);
        String prefix = "v=1&tid=UA-hits&cid=" + cid(hits.get(0)) + "&an=App&av=7&ul=en&cs=game+source&cm=sdk&t=";
        assertTrue(hits.contains(prefix + "appview&cd=Main+screen&cd1=a&cd3=b%26c"));
        assertTrue(hits.contains(prefix + "timing&utt=1500&utl=AWARE"));
        Thread.sleep(1000);
        assertEquals(2, CollectEndpoint.hits("tid=UA-hits&").size());
    }

    @Test
    public void aMissingSourceOrScreenNameIsLeftOut() throws Exception {
        NanoGATracker tracker = tracker("UA-empty");
        tracker.setCampaign(null, null, "sdk");
        // An app view with no screen name is dropped entirely, and a timing hit with no fields
        // ends at t=timing, so only one hit arrives.
        tracker.sendAppView(new PromoTextBuilder(tracker));
        tracker.sendTiming(new ResponseData(tracker));

        List<String> hits = CollectEndpoint.await("tid=UA-empty&", 1);
        assertTrue(hits.get(0), hits.get(0).endsWith("&ul=en&cm=sdk&t=timing"));
        Thread.sleep(1000);
        assertEquals(1, CollectEndpoint.hits("tid=UA-empty&").size());
    }

    @Test
    public void theClientIdIsKeptInThePreferences() throws Exception {
        tracker("UA-cid1").sendTiming(new ResponseData(null));
        tracker("UA-cid2").sendTiming(new ResponseData(null));

        String first = cid(CollectEndpoint.await("tid=UA-cid1&", 1).get(0));
        assertEquals(36, first.length());
        // The second tracker reuses the id the first kept in test_prefs rather than making a new
        // one.
        assertEquals(first, cid(CollectEndpoint.await("tid=UA-cid2&", 1).get(0)));
    }

    @Test
    public void anExceptionHitSummarizesTheRootCause() throws Exception {
        ErrorInfo errorInfo = new ErrorInfo(null);
        errorInfo.error = new RuntimeException("outer", new IllegalStateException("inner"));
        errorInfo.headers = new String[] {"app"};
        tracker("UA-error").sendException(errorInfo);

        String hit = CollectEndpoint.await("tid=UA-error&", 1).get(0);
        // exd pairs the innermost cause's simple class name with the outer exception's message,
        // then gives one stack frame in parentheses; %3A, %28 and %29 encode :, ( and ).
        assertTrue(hit, hit.contains("&t=exception&exd=IllegalStateException%3Aouter+%28com.calbevan.sdk.NanoGATrackerTest.anExceptionHitSummarizesTheRootCause%28NanoGATrackerTest.java%3A"));
        assertTrue(hit.endsWith("%29%29&cd1=app"));
    }

    @Test
    public void aHitThatIsRefusedOnceIsPostedAgain() throws Exception {
        Queue<Integer> answers = new ConcurrentLinkedQueue<>(Arrays.asList(500, 200));
        // Port 0 lets the system choose a free port; the handler answers 500 and then 200, each
        // with a five-byte body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/collect", exchange -> {
            exchange.sendResponseHeaders(answers.poll(), 5);
            exchange.getResponseBody().write("error".getBytes());
            exchange.close();
        });
        server.start();
        // run is called directly, so the post and its retry both finish on the test thread before
        // the server stops.
        new UrlRequestThread(tracker("UA-retry"), new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/collect")).run();
        server.stop(0);
        // Both queued answers being used means the refused hit was posted a second time.
        assertTrue(answers.isEmpty());
    }
}
