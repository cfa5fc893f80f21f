/*
 * Checks the three licence flags a FeatureManager reports (features enabled, paid, expired) for
 * feature lists whose expiries are set relative to the current time. It also checks that a null
 * update leaves the earlier state in place until logUserOut clears it. features() builds each list
 * of FeatureWithExpiry objects, and flags() reads the three flags back as one space-separated
 * string, so a single assertEquals covers all of them.
 */
package com.galravan.flightcenter.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.galravan.flightclient.model.FeatureType;
import com.galravan.flightclient.model.FeatureWithExpiry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The licence flags the home menus follow, from each kind of feature list the service may send.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {
    /**
     * One day in milliseconds, 86,400,000. The L suffix makes it a long, so DAY and -DAY box to
     * Long as features() needs when it casts them.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void paidBasicExpiredAndOtherFeatures() {
        // enabled, paid, expired for each list
        assertFlags("true true false", features(FeatureType.HPLUS_PAID, DAY));
        assertFlags("true false false", features(FeatureType.H520_BASIC, null));
        assertFlags("false false true", features(FeatureType.TYPHOON_H_BASIC, -DAY));
        // Two lists holding only past expiries report neither enabled nor expired, unlike the
        // single expired TYPHOON_H_BASIC case just above.
        assertFlags("false false false", features(FeatureType.TYPHOON_H_PAID, -DAY, FeatureType.H520_BASIC, -DAY));
        assertFlags("true false false", features(FeatureType.TYPHOON_H_BASIC, -DAY, FeatureType.HPLUS_BASIC, DAY));
        // Neither of these two features turns any flag on, even with a future expiry or no expiry.
        assertFlags("false false false", features(FeatureType.MAPPING_PAID, DAY, FeatureType.SYNC_UPGRADE, null));
    }

    @Test
    public void nullListKeepsStateUntilReset() {
        FeatureManager manager = new FeatureManager(null, context);
        assertFalse(manager.isLoggedIn() || manager.hasFeatures());
        manager.updateFeatures(features(FeatureType.TYPHOON_H_PAID, DAY), context);
        // A null list after a real one keeps the TYPHOON_H_PAID flags and the logged-in state.
        manager.updateFeatures(null, context);
        assertEquals("true true false true", flags(manager) + " " + manager.isLoggedIn());
        manager.logUserOut();
        assertEquals("false false false false", flags(manager) + " " + manager.isLoggedIn());
        assertFalse(manager.hasFeatures());
    }

    private void assertFlags(String expected, List<FeatureWithExpiry> features) {
        assertEquals(expected, flags(new FeatureManager(features, context)));
    }

    private static String flags(FeatureManager manager) {
        return manager.featuresEnabled() + " " + manager.hasPaid() + " " + manager.hasExpired();
    }

    /** Pairs of a feature and its expiry in milliseconds from now, or null for none. */
    private static List<FeatureWithExpiry> features(Object... typeAndExpiry) {
        List<FeatureWithExpiry> list = new ArrayList<>();
        for (int i = 0; i < typeAndExpiry.length; i += 2) {
            FeatureWithExpiry feature = new FeatureWithExpiry();
            feature.setFeatureType((FeatureType) typeAndExpiry[i]);
            // Each odd position must hold a Long or null. An int literal such as 1000 would box to
            // Integer and make this cast throw ClassCastException.
            Long expiry = (Long) typeAndExpiry[i + 1];
            feature.setExpires(expiry == null ? null : new Date(System.currentTimeMillis() + expiry));
            list.add(feature);
        }
        return list;
    }
}
