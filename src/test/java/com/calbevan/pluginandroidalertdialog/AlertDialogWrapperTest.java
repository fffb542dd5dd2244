/*
 * Checks that the one-button dialog, requested from a non-UI thread, appears with its title,
 * message, icon and cancelable flag, and that its button dismisses it.
 */
package com.calbevan.pluginandroidalertdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogWrapperTest {

    @Test
    public void aDialogCalledFromAnotherThreadShowsAndItsButtonCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread plugin = new Thread(() -> new AlertDialogWrapper().OneButtonCloseDialog(activity, "Level 2", "Locked for now.", "OK"));
        plugin.start();
        // Joining first means the call has returned. Idling the main looper then runs whatever the
        // call posted there, so the dialog is read only after both have happened.
        plugin.join();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("Level 2", shadowOf(dialog).getTitle().toString());
        assertEquals("Locked for now.", shadowOf(dialog).getMessage().toString());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        // The dismissal is asserted only after another idle, which lets any work the click posted
        // run first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
