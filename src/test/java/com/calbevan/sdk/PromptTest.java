package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {

    @Test
    public void promptWithoutWidgetAppShowsTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppKeyChecker(activity, "prompt-test", false).promptUser(activity, "Level 2");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Free with AppKey!", shadowOf(dialog).getTitle().toString());
        assertEquals("Unlock Level 2 for free with AppKey. Get it now and unlock free premium content in many other great apps as well.", shadowOf(dialog).getMessage().toString());
        assertEquals("Get AppKey", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
