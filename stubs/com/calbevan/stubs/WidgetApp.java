package com.calbevan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.calbevan.widget.AppKeyServiceStub;

import java.util.Collections;

/**
 * Stand-in for the widget app (package com.calbevan.widget), another app on the device that is
 * not rebuilt here. It sets the Robolectric device up as if that app were installed: the package,
 * its activity com.calbevan.app.HomeActivity resolving, and its started service
 * com.calbevan.widget.AppKeyService running and answering bindService with a KeyService.
 */
public final class WidgetApp {
    public static final String PACKAGE = "com.calbevan.widget";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, "com.calbevan.widget.AppKeyService");
    public static final ComponentName HOME = new ComponentName(PACKAGE, "com.calbevan.app.HomeActivity");

    private WidgetApp() {
    }

    /** Installs the package and lets HomeActivity resolve; its service is not running yet. */
    public static void install(Application application) {
        // Only the name is set, with no version or declared components, unlike the package info of
        // a really installed app.
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);

        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = PACKAGE;
        home.activityInfo.name = HOME.getClassName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent().setComponent(HOME), home);
    }

    /** Lists the service as started and running, and has bindService hand back this binder. */
    public static void startService(Application application, IBinder binder) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = SERVICE;
        running.started = true;
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Application.ACTIVITY_SERVICE);
        // This replaces the running-service list with this one entry, whereas a real device lists
        // its other services too.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, binder);
    }

    /** The widget's binder. verifyKey stands for the unlock check, which stays in force. */
    public static final class KeyService extends AppKeyServiceStub {
        @Override
        public boolean verifyKey(String key) {
            return false;
        }
    }
}
