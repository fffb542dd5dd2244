/*
 * On creation, builds an AppKeyChecker for APP_ID and prompts for the feature named Level 2. It
 * then always shows the one-button dialog as well, so both may appear.
 */
package com.calbevan.example;

import android.app.Activity;
import android.os.Bundle;

import com.calbevan.pluginandroidalertdialog.AlertDialogWrapper;
import com.calbevan.sdk.AppKeyChecker;

/**
 * An app's part: on start it asks AppKey about a locked feature, prompting the user where it is
 * not unlocked, and makes the one-button dialog call that a host engine's plug-in makes.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-visible so that ExampleRun can build its cs= filter for this app's hits.
     */
    static final String APP_ID = "com.example.game";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppKeyChecker checker = new AppKeyChecker(this, APP_ID);
        checker.promptUser(this, "Level 2");
        new AlertDialogWrapper().OneButtonCloseDialog(this, "Level 2", "Level 2 is locked for now.", "OK");
    }
}
