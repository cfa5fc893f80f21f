/*
 * Tracks whether the user is logged in and which feature entitlements are active, worked out from
 * a list of FeatureWithExpiry entries. updateFeatures is where the flags are recomputed and the
 * user is marked logged in; the constructor delegates to it. logUserOut and resetFeatures clear
 * the flags again, and the getters only report what the last update or reset left behind.
 */
package com.galravan.flightcenter.components;

import android.content.Context;

import com.galravan.flightcenter.Settings;
import com.galravan.flightclient.model.FeatureType;
import com.galravan.flightclient.model.FeatureWithExpiry;

import java.util.Date;
import java.util.List;

public class FeatureManager {
    private boolean featuresEnabled;
    private boolean hasPaid;
    private boolean hasExpired;
    private List<FeatureWithExpiry> featureList;
    private boolean isLoggedIn;

    public FeatureManager(List<FeatureWithExpiry> featureList, Context context) {
        updateFeatures(featureList, context);
    }

    public boolean featuresEnabled() {
        return featuresEnabled;
    }

    public List<FeatureWithExpiry> getFeatureList() {
        return featureList;
    }

    public boolean hasExpired() {
        return hasExpired;
    }

    /**
     * True after any non-null update, and false again after resetFeatures or logUserOut.
     */
    public boolean hasFeatures() {
        return featureList != null;
    }

    public boolean hasPaid() {
        return hasPaid;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void logUserOut() {
        isLoggedIn = false;
        resetFeatures();
    }

    public void resetFeatures() {
        hasExpired = false;
        featureList = null;
        featuresEnabled = false;
        hasPaid = false;
    }

    public void updateFeatures(List<FeatureWithExpiry> newFeatureList, Context context) {
        // A null list leaves every flag unchanged, including the login state, so constructing with
        // null leaves the user logged out.
        if (newFeatureList == null) {
            return;
        }
        this.featureList = newFeatureList;
        this.featuresEnabled = false;
        this.hasPaid = false;
        hasExpired = false;
        Settings.setLastChecked(System.currentTimeMillis(), context);
        isLoggedIn = true;
        // Each flag starts false and only valid entries turn them on. An expired basic H entry
        // sets hasExpired, but a later valid entry clears it, so the result depends on list order.
        for (FeatureWithExpiry f : featureList) {
            if (f.getExpires() != null && f.getExpires().before(new Date())) {
                // expired
                if (f.getFeatureType() == FeatureType.TYPHOON_H_BASIC) {
                    hasExpired = true;
                }
                continue;
            }
            // The paid cases have no break and fall through to the basic cases, so a valid paid
            // entry also enables features. Types not listed here change nothing.
            switch (f.getFeatureType()) {
                case TYPHOON_H_PAID:
                case H520_PAID:
                case HPLUS_PAID:
                     {
                        hasPaid = true;
                    }
                case TYPHOON_H_BASIC:
                case H520_BASIC:
                case HPLUS_BASIC:
                     {
                        featuresEnabled = true;
                        hasExpired = false;
                        break;
                    }
            }
        }
    }
}
