/*
 * Checks what AppKeyServiceStub.asInterface returns for different binders, and that verifyKey
 * called on a proxy reaches the stub behind it.
 */
package com.calbevan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import com.calbevan.stubs.WidgetApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppKeyServiceStubTest {

    @Test
    public void asInterfaceGivesNullTheStubOrAProxy() {
        WidgetApp.KeyService service = new WidgetApp.KeyService();
        assertNull(AppKeyServiceStub.asInterface(null));
        // A binder that is itself the stub comes back as the same object, with no proxy around it.
        assertSame(service, AppKeyServiceStub.asInterface(service));
        // A plain Binder is wrapped in a proxy.
        assertTrue(AppKeyServiceStub.asInterface(new Binder()) instanceof AppKeyServiceProxy);
    }

    @Test
    public void theProxyReachesTheStubsVerifyKey() throws Exception {
        final String[] asked = new String[1];
        AppKeyServiceStub service = new AppKeyServiceStub() {
            @Override
            public boolean verifyKey(String key) {
                asked[0] = key;
                return false;
            }
        };
        // Through the proxy, both the key and the false answer pass unchanged.
        assertFalse(new AppKeyServiceProxy(service).verifyKey("com.example.game"));
        assertEquals("com.example.game", asked[0]);
    }
}
