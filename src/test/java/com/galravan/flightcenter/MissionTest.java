package com.galravan.flightcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.missions.Mission;
import com.galravan.stubs.ServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = MissionTest.GpsStatusShadow.class)
public class MissionTest {
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        ServiceStandIn.forApp();
        ShadowLog.stream = System.out;
        ShadowPausedAsyncTask.overrideExecutor(background);
        ReflectionHelpers.setStaticField(FileUtils.class, "droneType", null);
        FileUtils.setEmail("pilot@example.com");
    }

    @org.robolectric.annotation.Implements(LocationManager.class)
    public static class GpsStatusShadow extends org.robolectric.shadows.ShadowLocationManager {
        @org.robolectric.annotation.Implementation
        @Override
        protected void removeGpsStatusListener(android.location.GpsStatus.Listener listener) {
        }
    }

    void run() {
        for (int i = 0; i < 5; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newMissionFromGpsThenEdit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.47);
        here.setLongitude(-0.001);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Intent intent = new Intent().putExtra(LaunchActivity.LIST_TYPE, MainActivity.ListType.MISSION.name());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(R.id.new_mission_button).performClick();
        run();
        DialogFragment start = (DialogFragment) main.getFragmentManager().findFragmentByTag("start_mission");
        Dialog dialog = start.getDialog();
        ((EditText) dialog.findViewById(R.id.mission_title)).setText("Park survey");
        dialog.findViewById(R.id.radio_current_gps).performClick();
        System.out.println("ok enabled " + dialog.findViewById(R.id.ok_button).isEnabled());
        dialog.findViewById(R.id.ok_button).performClick();
        run();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println(next + " " + next.getExtras());
        MissionActivity editor = Robolectric.buildActivity(MissionActivity.class, next).setup().get();
        run();
        System.out.println("title " + editor.getTitle());
        editor.singleTapConfirmedHelper(new GeoPoint(51.47, -0.001));
        editor.singleTapConfirmedHelper(new GeoPoint(51.471, -0.001));
        editor.singleTapConfirmedHelper(new GeoPoint(51.471, 0.0));
        run();
        Mission mission = ReflectionHelpers.getField(editor, "mission");
        System.out.println("wps " + mission.getWaypoints().size() + " sel " + mission.getSelected());
        editor.onItemSingleTapUp(1, null);
        shadowOf(editor).clickMenuItem(R.id.mission_raise);
        System.out.println("alt " + mission.getWaypoints().get(1).getAltitude());
        shadowOf(editor).clickMenuItem(R.id.mission_altitude);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("prompt " + prompt);
        shadowOf(editor).clickMenuItem(R.id.mission_undo);
        System.out.println("alt after undo " + mission.getWaypoints().get(1).getAltitude());
        shadowOf(editor).clickMenuItem(R.id.mission_split);
        run();
        System.out.println("title " + editor.getTitle());
        shadowOf(editor).clickMenuItem(R.id.mission_features);
        run();
        shadowOf(editor).clickMenuItem(R.id.mission_export);
        run();
        DialogFragment export = (DialogFragment) editor.getFragmentManager().findFragmentByTag("export");
        System.out.println("export " + export);
    }
}
