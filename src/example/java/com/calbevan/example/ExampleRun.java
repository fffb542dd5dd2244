/*
 * Runs ExampleActivity on two simulated devices and prints the dialogs it showed, the activity it
 * started and the analytics hits it sent. Each test calls run, which starts the shared collect
 * server and grants INTERNET. On the second device it also sets up the widget app with a running
 * service. It then builds and idles the activity, reads Robolectric's shadows, and waits on
 * CollectEndpoint for the expected number of new hits.
 */
package com.calbevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.calbevan.stubs.CollectEndpoint;
import com.calbevan.stubs.WidgetApp;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Boots ExampleActivity under Robolectric, with INTERNET granted and the collect stand-in running,
 * on a device without the widget app and on one with its stand-in, and prints what a user sees.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleRun {

    /**
     * Name-ascending order runs device1 before device2, so the printed output keeps that order.
     */
    @Test
    public void device1WithoutTheWidgetApp() throws Exception {
        run("Device without the widget app", false, 3);
    }

    @Test
    public void device2WithTheWidgetApp() throws Exception {
        run("Device with the widget app's stand-in", true, 1);
    }

    private static void run(String device, boolean widgetApp, int hitsExpected) throws Exception {
        CollectEndpoint.start();
        String campaign = "cs=" + ExampleActivity.APP_ID;
        // CollectEndpoint keeps every hit for the whole JVM, and both tests share APP_ID. The
        // count taken here marks where this run's hits begin, so device2 skips the hits device1
        // already printed.
        int hitsBefore = CollectEndpoint.hits(campaign).size();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        if (widgetApp) {
            WidgetApp.install(application);
            WidgetApp.startService(application, new WidgetApp.KeyService());
        }
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted there, such as a service bind
        // answer, before the shown dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + device);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            AlertDialog dialog = (AlertDialog) shown;
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("Dialog: " + shadow.getTitle());
            System.out.println("  " + shadow.getMessage());
            // Only visible buttons are printed, so a dialog that set one button shows just that
            // one.
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(button).getVisibility() == android.view.View.VISIBLE) {
                    System.out.println("  [" + dialog.getButton(button).getText() + "]");
                }
            }
        }
        // Only the first activity started is read; null means none was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Activity started: " + started.getComponent().flattenToShortString()
                    + " CALLERID=" + started.getStringExtra("CALLERID")
                    + " REASON=" + started.getIntExtra("REASON", -1)
                    + " BENEFIT=" + started.getStringExtra("BENEFIT"));
        }
        // await gives up after ten seconds and returns whatever matched, so a slow run prints
        // fewer hits rather than failing.
        List<String> hits = CollectEndpoint.await(campaign, hitsBefore + hitsExpected);
        for (String hit : hits.subList(hitsBefore, hits.size())) {
            System.out.println("Hit: " + hit);
        }
    }
}
