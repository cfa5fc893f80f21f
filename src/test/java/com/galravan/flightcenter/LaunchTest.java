/*
 * Boots the app the way the device launcher does, using the manifest's launch intent. The splash
 * built from that intent must finish after starting the home menu. The home menu, built from the
 * intent the splash started, must open with only settings enabled, logout and the expiry notice
 * hidden, a zero mail count and the intro dialog. A second home menu must then show no new dialog.
 */
package com.galravan.flightcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The manifest's launcher starts the splash, which opens the home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensHomeMenuWithIntroOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the launcher entry in the manifest is what
        // gets checked, not a hand-built intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the splash through create, start and resume, and it must already have
        // called finish by the end.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the splash actually started, so any extras it adds reach the home
        // menu.
        LaunchActivity home = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
        assertTrue(home.findViewById(R.id.launch_settings).isEnabled());
        for (int id : new int[]{R.id.launch_login, R.id.launch_account, R.id.launch_telemetry,
                R.id.launch_stats, R.id.launch_media, R.id.launch_cable, R.id.launch_mission,
                R.id.launch_equipment}) {
            assertFalse(home.findViewById(id).isEnabled());
        }
        assertEquals(View.GONE, home.findViewById(R.id.launch_logout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.expired_id).getVisibility());
        // The mail counter starts at zero, shown in parentheses.
        assertEquals("(0)", ((TextView) home.findViewById(R.id.mail_count)).getText().toString());
        assertEquals(context.getString(R.string.intro_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The shown-dialog count carries across activities within one test, so an unchanged count
        // proves the intro is not shown again.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(LaunchActivity.class, next).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
