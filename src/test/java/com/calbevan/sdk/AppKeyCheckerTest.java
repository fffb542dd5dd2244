/*
 * Drives AppKeyChecker under Robolectric, shaping the device with WidgetApp and reading analytics
 * hits from CollectEndpoint. The collect server and its hit list live for the whole JVM, so each
 * test uses its own app id. Each test filters on cs= plus that id plus a trailing &, so that, for
 * example, prompt does not match prompt-de. Answers that arrive synchronously are read with
 * next(0). Answers that depend on a service bind need idle() first, because the bind answer is
 * delivered on the main looper.
 */
package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.calbevan.stubs.CollectEndpoint;
import com.calbevan.stubs.WidgetApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppKeyCheckerTest {
    /**
     * No dontAllow reason is negative, so allow and the denials can share one queue of integers.
     */
    private static final int ALLOWED = -1;
    private Application application;
    private Activity activity;

    /** Records the checker's answers; allow() is recorded as ALLOWED. */
    private static final class Answers implements AppKeyCheckerCallback {
        final BlockingQueue<Integer> reasons = new LinkedBlockingQueue<>();

        @Override
        public void allow() {
            reasons.add(ALLOWED);
        }

        @Override
        public void dontAllow(int reason) {
            reasons.add(reason);
        }

        /**
         * poll returns null when nothing arrives in time. With zero seconds it never waits, so the
         * answer must already be queued.
         */
        Integer next(int seconds) throws InterruptedException {
            return reasons.poll(seconds, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        CollectEndpoint.start();
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static List<String> hits(String appId, int count) throws InterruptedException {
        return CollectEndpoint.await("cs=" + appId + "&", count);
    }

    /** The hits after a second's quiet, for asserting that no more arrive. */
    private static List<String> quietHits(String part) throws InterruptedException {
        // This can only show the hits that arrived within the second, not that none arrive later.
        Thread.sleep(1000);
        return CollectEndpoint.hits(part);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setNewUserTime(long msAgo) {
        // commit writes synchronously, so the stored start time is in place before the next prompt
        // runs.
        application.getSharedPreferences("appkey_prefs", Context.MODE_PRIVATE).edit()
                .putLong("NEWUSER_TIME", new Date().getTime() - msAgo).commit();
    }

    /** Checks the latest dialog's texts, and returns it. */
    private static AlertDialog assertDialog(String title, String message, String positive, String negative) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(negative, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    @Test
    public void firstRunSendsNewUserOncePerInstall() throws Exception {
        // Two checkers for one id send a single NEWUSER hit between them; the third argument true
        // turns analytics on.
        new AppKeyChecker(application, "first-run", true);
        new AppKeyChecker(application, "first-run", true);

        assertTrue(hits("first-run", 1).get(0).endsWith("&an=AppKeySdk&av=6&ul=en&cs=first-run&cm=sdk&t=appview&cd=NEWUSER&cd1=first-run"));
        assertEquals(1, quietHits("cs=first-run&").size());
    }

    @Test
    public void analyticsIsOffWithoutInternetOrWhenNotAllowed() throws Exception {
        // This checker still has INTERNET, because the denial comes only after it, so its silence
        // comes from the false flag alone.
        new AppKeyChecker(application, "not-allowed", false).promptUser(activity, "Level 2");
        shadowOf(application).denyPermissions(Manifest.permission.INTERNET);
        new AppKeyChecker(application, "no-internet", true);
        idle();

        assertEquals(0, quietHits("cs=not-allowed&").size());
        // No extra wait is needed here, because quietHits just above already slept a second after
        // both checkers were made.
        assertEquals(0, CollectEndpoint.hits("cs=no-internet&").size());
    }

    @Test
    public void priorUserIsSentOnceAndNoLaterStep() throws Exception {
        // Installing before the checker exists makes the first hit PRIORUSER instead of NEWUSER,
        // and the count of one shows that no INSTALLED hit follows.
        WidgetApp.install(application);
        AppKeyChecker checker = new AppKeyChecker(application, "prior-user", true);
        Answers answers = new Answers();
        checker.checkAccess(answers);

        // Reason 1, for a service that is not running, is given synchronously, without any looper
        // work.
        assertEquals(Integer.valueOf(1), answers.next(0));
        assertTrue(hits("prior-user", 1).get(0).endsWith("&t=appview&cd=PRIORUSER&cd1=prior-user"));
        assertEquals(1, quietHits("cs=prior-user&").size());
    }

    @Test
    public void emptyAppIdLeavesTheCampaignSourceOut() throws Exception {
        new AppKeyChecker(application, "", true);

        // The text has cm directly after ul, so it only matches a hit with no cs parameter.
        assertEquals(1, CollectEndpoint.await("&ul=en&cm=sdk&t=appview&cd=NEWUSER&cd1=", 1).size());
    }

    @Test
    public void checkAccessAnswersByTheWidgetAppsState() throws Exception {
        AppKeyChecker checker = new AppKeyChecker(application, "check-access", true);
        Answers answers = new Answers();
        checker.checkAccess(answers);
        assertEquals(Integer.valueOf(0), answers.next(0));
        assertEquals(0, checker.accessStatus);

        WidgetApp.install(application);
        checker.checkAccess(answers);
        assertEquals(Integer.valueOf(1), answers.next(0));
        assertEquals(1, checker.accessStatus);

        WidgetApp.startService(application, new WidgetApp.KeyService());
        checker.checkAccess(answers);
        // KeyService refuses every key, and its bind answer needs the main looper, so idle() runs
        // before reason 2 is read.
        idle();
        assertEquals(Integer.valueOf(2), answers.next(0));
        assertEquals(2, checker.accessStatus);
        // INSTALLED is sent only once across the second and third checks; the trailing & keeps
        // longer cd values from matching.
        assertEquals(1, CollectEndpoint.await("cs=check-access&cm=sdk&t=appview&cd=INSTALLED&", 1).size());
        assertEquals(1, quietHits("cs=check-access&cm=sdk&t=appview&cd=INSTALLED&").size());
    }

    @Test
    public void checkAccessDeniesWith4OnABinderErrorOrARefusedBind() throws Exception {
        WidgetApp.install(application);
        // The bind hands back a null binder. Using it throws NullPointerException, which becomes
        // reason 4 plus an exception hit sent through Logger.logError.
        WidgetApp.startService(application, null);
        AppKeyChecker checker = new AppKeyChecker(application, "binder-error", true);
        Answers answers = new Answers();
        checker.checkAccess(answers);
        idle();
        assertEquals(Integer.valueOf(4), answers.next(0));
        assertEquals(4, checker.accessStatus);
        String exceptionHit = CollectEndpoint.await("cs=binder-error&cm=sdk&t=exception&", 1).get(0);
        assertTrue(exceptionHit, exceptionHit.contains("&exd=NullPointerException"));
        assertTrue(exceptionHit.endsWith("&cd1=binder-error"));

        // An unbindable component makes bindService fail outright, and reason 4 then comes back
        // synchronously, without idle().
        shadowOf(application).declareComponentUnbindable(WidgetApp.SERVICE);
        checker.checkAccess(answers);
        assertEquals(Integer.valueOf(4), answers.next(0));
    }

    @Test
    public void theGuaranteeDeniesWith4OnlyWhenTheServiceNeverConnects() throws Exception {
        WidgetApp.install(application);
        WidgetApp.startService(application, new WidgetApp.KeyService());
        Answers connectedAnswers = new Answers();
        new AppKeyChecker(application, "connected", false).checkAccess(connectedAnswers);
        idle();
        assertEquals(Integer.valueOf(2), connectedAnswers.next(0));

        AppKeyChecker checker = new AppKeyChecker(application, "no-connection", false);
        Answers answers = new Answers();
        // No idle() follows, so the queued bind answer never runs and the service never connects.
        checker.checkAccess(answers);
        // Nothing arrives within 4 seconds, then reason 4 arrives within the next 3. The fallback
        // therefore fires 4 to 7 seconds after the call, from a thread other than the paused main
        // looper.
        assertNull(answers.next(4));
        assertEquals(Integer.valueOf(4), answers.next(3));
        Thread.sleep(100); // the guarantee sets accessStatus just after its callback
        assertEquals(4, checker.accessStatus);
        // The first checker's fallback time has also passed by now, yet it gave no second answer,
        // because its service had connected.
        assertNull(connectedAnswers.next(0));
    }

    @Test
    public void promptWithoutTheWidgetAppShowsTheDialogAndGetOpensTheMarket() throws Exception {
        AppKeyChecker checker = new AppKeyChecker(activity, "prompt", true);
        // With the start 90000 ms back, utt becomes 90000 plus the few milliseconds the test
        // takes, hence the 9 followed by four digits matched below.
        setNewUserTime(90000);
        checker.promptUser(activity, "Level 2");
        idle();

        AlertDialog dialog = assertDialog("Free with AppKey!", "Unlock Level 2 for free with AppKey. Get it now and unlock free premium content in many other great apps as well.", "Get AppKey", "Close");
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals(1, CollectEndpoint.await("cs=prompt&cm=sdk&t=appview&cd=AWARE&", 1).size());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The referrer carries the app id as utm_source and sdk as utm_medium.
        assertEquals("market://details?id=com.calbevan.widget&referrer=utm_source=prompt&utm_medium=sdk", market.getDataString());
        assertEquals(1, CollectEndpoint.await("cs=prompt&cm=sdk&t=appview&cd=INTERESTED&", 1).size());
        // Two timing hits are awaited and may arrive in either order, so the pattern on the first
        // one accepts either label.
        String timing = CollectEndpoint.await("cs=prompt&cm=sdk&t=timing&", 2).get(0);
        assertTrue(timing, timing.matches(".*&t=timing&utt=9\\d{4}&utl=(AWARE|INTERESTED)&cd1=prompt"));
    }

    @Test
    public void closeOnlyClosesAndNoTimingPastAnHour() throws Exception {
        AppKeyChecker checker = new AppKeyChecker(activity, "close", true);
        // With the start an hour back, no timing hit is sent at all, as the last assertion shows.
        setNewUserTime(3600000);
        checker.promptUser(activity, "Level 2");
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<String> hits = quietHits("cs=close&");
        // The two hits are NEWUSER and AWARE, as without any click, so Close sends none of its
        // own.
        assertEquals(hits.toString(), 2, hits.size());
        assertEquals(0, CollectEndpoint.hits("cs=close&cm=sdk&t=timing&").size());
    }

    @Test
    @Config(qualifiers = "de")
    public void promptShowsTheDefaultLanguageOrTheOverrides() throws Exception {
        AppKeyChecker checker = new AppKeyChecker(activity, "prompt-de", false);
        // Under the de qualifier the built-in texts come in German.
        checker.promptUser(activity, "Level 2");
        idle();
        assertDialog("Gratis-Upgrade! Ganz einfach mit AppKey", "AppKey schaltet Level 2 vollkommen gratis frei! Mit AppKey haben Sie außerdem Zugang zu tollen Sachen auf anderen Apps. Erfahren Sie jetzt mehr. Es dauert nur eine Minute.", "AppKey holen", "Schließen");

        // The setters replace all four texts for later prompts. The message given replaces the
        // format text, so no feature name is inserted.
        checker.setDialogTitle("Title");
        checker.setDialogMessage("Message");
        checker.setDialogPositiveButton("Yes");
        checker.setDialogNegativeButton("No");
        checker.promptUser(activity, "Level 2");
        idle();
        assertDialog("Title", "Message", "Yes", "No");
    }

    @Test
    public void promptWithTheWidgetAppOpensItsHomeActivity() throws Exception {
        WidgetApp.install(application);
        WidgetApp.startService(application, new WidgetApp.KeyService());
        // promptUser runs without an earlier checkAccess and still reaches the running service.
        // The service's refusal, reason 2, opens the widget's home activity instead of the dialog.
        new AppKeyChecker(activity, "prompt-home", false).promptUser(activity, "Level 2");
        idle();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(WidgetApp.HOME, home.getComponent());
        assertEquals("SDK", home.getStringExtra("CALLERID"));
        // REASON carries the access reason and BENEFIT the feature name passed to promptUser.
        assertEquals(2, home.getIntExtra("REASON", -1));
        assertEquals("Level 2", home.getStringExtra("BENEFIT"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promptForAnotherReasonDoesNothingWhenHomeDoesNotResolve() {
        AppKeyChecker checker = new AppKeyChecker(activity, "prompt-none", false);
        // accessStatus is set by hand to 1 while the widget app is absent, so its home activity
        // cannot resolve.
        checker.accessStatus = 1;
        checker.promptUser(activity, "Level 2");
        idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openAppKeyOpensHomeOrSaysItIsNotInstalled() throws Exception {
        AppKeyChecker checker = new AppKeyChecker(activity, "open", false);
        checker.openAppKey();
        assertEquals("AppKey not installed", ShadowToast.getTextOfLatestToast());

        Thread worker = new Thread(checker::openAppKey);
        worker.start();
        worker.join();
        // From a worker thread no second toast appears. The message goes to the log under the
        // SDK's tag instead, even with debug logging off.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("AppKey not installed", ShadowLog.getLogsForTag("AppKeySdk").get(0).msg);

        WidgetApp.install(application);
        // Once the widget app is installed, openAppKey starts its home activity directly; no
        // running service is needed.
        checker.openAppKey();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(WidgetApp.HOME, home.getComponent());
        assertEquals("OPENUNLOCKED", home.getStringExtra("CALLERID"));
    }

    @Test
    public void debugLoggingSendsInfoLinesToTheLog() throws Exception {
        AppKeyChecker checker = new AppKeyChecker(application, "logging", true);
        checker.checkAccess(new Answers());
        assertTrue(ShadowLog.getLogsForTag("AppKeySdk").isEmpty());

        // The flag is static in AKTracker and shared by every checker in the JVM, so the finally
        // block turns it off again for later tests.
        checker.setDebugLogging(true);
        try {
            WidgetApp.install(application);
            checker.checkAccess(new Answers());
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppKeySdk");
            assertEquals(Log.INFO, logs.get(0).type);
            assertEquals("Called", logs.get(0).msg);
            assertTrue(logs.stream().anyMatch(item -> item.msg.equals("step=INSTALLED")));
        } finally {
            checker.setDebugLogging(false);
        }
    }
}
