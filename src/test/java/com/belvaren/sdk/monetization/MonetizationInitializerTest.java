/*
 * Checks that MonetizationInitializer takes a promotion id from its argument, refuses a second one
 * from the manifest, and refuses to start with none. unitTestMode and
 * DonateServiceUtils.forcedPromotionId are static, so tearDown resets both for the tests that run
 * afterwards.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonetizationInitializerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MonetizationConfiguration.unitTestMode = true;
    }

    @After
    public void tearDown() throws Exception {
        MonetizationConfiguration.unitTestMode = false;
        DonateServiceUtils.forcedPromotionId = null;
    }

    @Test
    public void startsWithTheGivenPromotionIdAndRefusesTwoOrNone() throws Exception {
        new MonetizationInitializer("promo-1", app);
        assertEquals("promo-1", new DonateServiceUtils(app).getPromotionId());

        // The manifest meta-data is edited in place on Robolectric's package info, so the next
        // initializer sees a second promotion id under this key.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("com.belvaren.sdk.monetization.PROMOTION_ID", "promo-2");
        try {
            new MonetizationInitializer("promo-1", app);
            fail("two promotion ids accepted");
        } catch (PurchaseConfigurationException expected) {
        }

        info.metaData = new Bundle();
        // Cleared so that the id given to the first construction no longer counts when the last
        // construction must find none.
        DonateServiceUtils.forcedPromotionId = null;
        try {
            new MonetizationInitializer(app);
            fail("no promotion id accepted");
        } catch (PurchaseConfigurationException expected) {
        }
    }
}
