/*
 * Checks that createPromoText follows the default locale: Spanish texts under es, and the English
 * texts under it.
 */
package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PromoTextBuilderTest {

    @Test
    @Config(qualifiers = "es")
    public void textsFollowTheDefaultLanguage() {
        PromoText promo = PromoTextBuilder.createPromoText();
        assertEquals("¡Actualízate gratis! Consigue AppKey", promo.title);
        // The message is a format text whose %s takes the feature name.
        assertEquals("¡AppKey desbloqueará Level 2 totalmente gratis! Además, al tener AppKey también conseguirás cosas geniales en otras aplicaciones. Infórmate más ya. Solo se tarda un minuto.", String.format(promo.message, "Level 2"));
        assertEquals("Conseguir AppKey", promo.actionLabel);
        assertEquals("Cerrar", promo.closeLabel);
    }

    @Test
    @Config(qualifiers = "it")
    public void otherLanguagesGetEnglish() {
        PromoText promo = PromoTextBuilder.createPromoText();
        assertEquals("Free with AppKey!", promo.title);
        // Left unformatted, the English message still holds its %s slot.
        assertEquals("Unlock %s for free with AppKey. Get it now and unlock free premium content in many other great apps as well.", promo.message);
        assertEquals("Get AppKey", promo.actionLabel);
        assertEquals("Close", promo.closeLabel);
    }
}
