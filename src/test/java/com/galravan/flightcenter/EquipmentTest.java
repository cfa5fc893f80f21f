/*
 * Drives the equipment screen through Robolectric. Each dialog is a fragment found by tag after
 * the main looper is idled, and the list is read by building its rows. The first test goes from
 * pack to add, edit, delete and share, checking both the list and Settings' stored equipment. The
 * second test logs a flight with local ids, lets an update give the equipment server ids, and
 * checks that summaries, quick columns, retiring and sharing follow the new ids.
 */
package com.galravan.flightcenter;

import static com.galravan.flightcenter.SummaryActivityTest.logIn;
import static com.galravan.flightcenter.SummaryActivityTest.putLog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.StateSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravan.flightcenter.sync.SummaryHandler;
import com.galravan.flightcenter.sync.SummaryItem;
import com.galravan.flightcenter.sync.SummaryListActivity;
import com.galravan.uav.data.EquipmentStatus;
import com.galravan.uav.data.UserEquipmentDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The equipment list, with packs, adding, editing, removing and sharing; and how equipment
 * keeps its place when the server gives it new ids.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {

    /**
     * Idles first, so the fragment transaction the click committed has run before the lookup.
     */
    private static View dialog(EquipmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The names in the equipment list, below its header. */
    private static List<String> names(EquipmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.equipment_list);
        // The shadow list builds its rows here. Without this, getChildAt would find no children.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        // Index 0 is the header row, so names start at index 1.
        for (int i = 1; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.equip_name_text)).getText().toString());
        }
        return names;
    }

    /**
     * Idles after each selection, so whatever the spinner's listener sets up has run before the
     * next step.
     */
    private static void select(View dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packAddEditRemoveAndShare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        logIn();
        EquipmentActivity activity = Robolectric.buildActivity(EquipmentActivity.class).setup().get();

        // With no equipment yet, the packs are offered.
        View pack = dialog(activity, "select_pack");
        // With no equipment, the first dialog offers the pack.
        assertEquals("Typhoon H", ((TextView) pack.findViewById(R.id.pack_name)).getText().toString());
        pack.findViewById(R.id.ok_button).performClick();
        assertEquals(Arrays.asList("Battery 1", "Battery 2", "ST16"), names(activity));
        assertTrue(activity.findViewById(R.id.equip_share_button).isEnabled());

        // Adding a battery: type, make and model, then a name made from it.
        activity.findViewById(R.id.equip_add_button).performClick();
        View add = dialog(activity, "add_equipment");
        // Once type, make and model are chosen, the name takes the next free battery number, 3,
        // after the pack's two batteries.
        select(add, R.id.spin_type, 2);
        select(add, R.id.spin_make, 1);
        select(add, R.id.spin_model, 1);
        assertEquals("Battery 3", ((EditText) add.findViewById(R.id.equip_name_edit)).getText().toString());
        assertEquals("B3", ((EditText) add.findViewById(R.id.equip_short_name_edit)).getText().toString());
        ((EditText) add.findViewById(R.id.equip_serial_edit)).setText("SN42");
        add.findViewById(R.id.ok_button).performClick();
        assertEquals(Arrays.asList("Battery 1", "Battery 2", "ST16", "Battery 3"), names(activity));

        // Editing it, then removing battery 2, which the server never knew.
        ListView list = (ListView) activity.findViewById(R.id.equipment_list);
        // Position 4 counts the header at 0, so it is Battery 3. Position 2 below is Battery 2.
        shadowOf(list).performItemClick(4);
        View edit = dialog(activity, "edit_equipment");
        ((EditText) edit.findViewById(R.id.equip_name_edit)).setText("Spare");
        edit.findViewById(R.id.ok_button).performClick();
        shadowOf(list).performItemClick(2);
        dialog(activity, "edit_equipment").findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Battery 2 was only local, so it leaves the stored list too. Index 2 is now the renamed
        // battery, which keeps its serial.
        assertEquals(Arrays.asList("Battery 1", "ST16", "Spare"), names(activity));
        List<UserEquipmentDto> stored = Settings.getEquipment(context);
        assertEquals("SN42", stored.get(2).getSerial());

        // Sharing as the controller.
        activity.findViewById(R.id.equip_share_button).performClick();
        View share = dialog(activity, "setup_sharing");
        // Position 1 picks the controller, which sits at stored index 1 once Battery 2 is gone.
        select(share, R.id.spin_controller, 1);
        share.findViewById(R.id.ok_button).performClick();
        assertEquals(stored.get(1).getId(), Settings.getShareAs(context));
    }

    @Test
    public void serverIdsStandForLocalIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A summary and quick columns made with local ids (battery 1 ticked), shared as the controller.
        logIn();
        // One telemetry log gives the summary whose quick columns are checked below.
        putLog("Telemetry_00001.csv", SummaryActivityTest.FLIGHT);
        Robolectric.buildActivity(SummaryListActivity.class).setup().pause();
        Settings.setShareAs(-1L, context);
        // A minute later the network changes: the home screen's update sends the equipment and gives it server ids.
        Settings.setLastChecked(0, context);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MapActivityTest.run();
        // Maps each local id to its server id, one for each of the pack's three items.
        Map<Long, Long> ids = Settings.getEquipmentIdMap(context);
        assertEquals(3, ids.size());

        // The column of battery 1 now stands for its server id, and still shows the old summary ticked.
        SummaryListActivity summaries = Robolectric.buildActivity(SummaryListActivity.class).setup().get();
        ListView list = (ListView) summaries.findViewById(R.id.summary_list);
        shadowOf(list).populateItems();
        // Row 1 is the first summary below the header, and check1_button is its first quick
        // column.
        View column = list.getChildAt(1).findViewById(R.id.check1_button);
        assertTrue(StateSet.stateSetMatches(new int[] {android.R.attr.state_checked}, column.getDrawableState()));
        SummaryItem item = SummaryHandler.INSTANCE.getItems().get(0);
        // Local id -2 was battery 1's, so the summary now lists battery 1's server id.
        assertEquals(Arrays.asList(ids.get(-2L)), item.getEquipmentList());
        // A second pass with the same map finds nothing to change and returns false.
        assertFalse(SummaryHandler.INSTANCE.updateEquipmentIds(ids));

        // Equipment the server knows is retired, not removed; sharing as it stops.
        EquipmentActivity activity = Robolectric.buildActivity(EquipmentActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.equipment_list)).performItemClick(1);
        dialog(activity, "edit_equipment").findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the controller leaves only the batteries in the list. In storage it stays at
        // index 2, retired, with its server id.
        assertEquals(Arrays.asList("Battery 1", "Battery 2"), names(activity));
        UserEquipmentDto retired = Settings.getEquipment(context).get(2);
        assertEquals(Arrays.asList(ids.get(-1L), EquipmentStatus.RETIRED), Arrays.asList(retired.getId(), retired.getStatus()));
        // The share-as id is cleared, and an alert explains that sharing stopped.
        assertNull(Settings.getShareAs(context));
        assertEquals(context.getString(R.string.share_disabled_explan),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
