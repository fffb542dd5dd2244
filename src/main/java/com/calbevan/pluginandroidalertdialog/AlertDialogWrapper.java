/*
 * Shows a one-button alert dialog with a caller-given title, message and button label, plus an
 * icon decoded from the Base64 text that Base64key returns. OneButtonCloseDialog can be called
 * from any thread. It wraps building the dialog in a Runnable and posts it to the activity's UI
 * thread, where keyIcon builds the icon drawable.
 */
package com.calbevan.pluginandroidalertdialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

public class AlertDialogWrapper {

    public void OneButtonCloseDialog(final Activity activity, final String title, final String message, final String buttonText) {
        final Runnable dialogRunnable = new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setCancelable(true);
                dialog.setTitle(title);
                dialog.setIcon(keyIcon(activity));
                dialog.setMessage(message);
                // The listener is empty because pressing the positive button already dismisses the
                // dialog, and no other action follows the click.
                dialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }
        };
        activity.runOnUiThread(dialogRunnable);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Drawable keyIcon(Context context) {
        BitmapDrawable bd = null;
        // Below Gingerbread no bitmap is decoded and null is returned as the icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            byte[] decodedString = Base64.decode(Base64key.tooString(), Base64.DEFAULT);
            Bitmap icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // DENSITY_DEFAULT is 160, so the bitmap is marked as 320 dpi and is drawn at half its
            // pixel size on a 160-dpi screen.
            icon.setDensity(DisplayMetrics.DENSITY_DEFAULT * 2);
            bd = new BitmapDrawable(context.getResources(), icon);
        }
        return bd;
    }
}
