package com.galravan.flightcenter.sync;

import static com.galravan.flightcenter.SummaryActivityTest.FLIGHT;
import static com.galravan.flightcenter.SummaryActivityTest.equipment;
import static com.galravan.flightcenter.SummaryActivityTest.logIn;
import static com.galravan.flightcenter.SummaryActivityTest.putLog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravan.flightcenter.MapActivityTest;
import com.galravan.flightcenter.NoteManager;
import com.galravan.flightcenter.R;
import com.galravan.flightcenter.Settings;
import com.galravan.flightcenter.SummaryActivity;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.uav.data.yuneec.Summary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The summary list built from the telemetry logs, its quick equipment columns and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryListTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The headings of the first quick equipment columns, null where a column is hidden. */
    private static List<String> columns(SummaryListActivity activity, int count) {
        List<String> headings = new ArrayList<>();
        // There are five quick columns, so count must be at most 5, or subList throws.
        for (int id : new int[] {R.id.check1_button, R.id.check2_button, R.id.check3_button, R.id.check4_button,
                R.id.check5_button}) {
            View column = activity.findViewById(id);
            // A hidden column gives null, so the list shows which columns are shown as well as
            // their headings.
            headings.add(column.getVisibility() == View.VISIBLE ? text(column, id) : null);
        }
        return headings.subList(0, count);
    }

    @Test
    public void listBuildsSummariesAndTogglesEquipment() throws Exception {
        logIn();
        File log = putLog("Telemetry_00001.csv", FLIGHT);
        // The note is set before the list opens. It shows on the row and becomes the built
        // summary's title.
        NoteManager.setNoteFor(log.getAbsolutePath(), "Park", RuntimeEnvironment.getApplication());
        SummaryListActivity activity = Robolectric.buildActivity(SummaryListActivity.class).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.summary_list);
        // The summary row is child 1 of the list, not child 0.
        View row = list.getChildAt(1);
        assertEquals("Summary_00001", text(row, R.id.summary_name));
        assertEquals("Park", text(row, R.id.summary_note));
        assertEquals("Sun Jan 15/14:06", text(row, R.id.summary_date));
        // The batteries are the first columns, the selected one ticked on the new summary.
        assertEquals(Arrays.asList("B1", "B2", null), columns(activity, 3));
        SummaryItem item = SummaryHandler.INSTANCE.getItems().get(0);
        assertEquals(Arrays.asList(-2L), item.getEquipmentList());

        // The controller is ticked in the quick choice drop-down and gets a column.
        Spinner spinner = (Spinner) activity.findViewById(R.id.quick_choice_spinner);
        // Drop-down position 0 is the title row, so 1 is the first piece of equipment.
        View choice = spinner.getAdapter().getDropDownView(1, null, spinner);
        assertEquals("ST16 (S1)", text(choice, R.id.text));
        choice.findViewById(R.id.checkbox).performClick();
        // The new controller column goes first and pushes the batteries one place to the right.
        assertEquals(Arrays.asList("S1", "B1", "B2"), columns(activity, 3));

        // Battery 2 replaces battery 1 on the summary; the controller is added beside it.
        shadowOf(list).populateItems();
        // The row is fetched again because the earlier view may have been replaced.
        row = list.getChildAt(1);
        // After the shift, column 3 is B2 and column 1 is S1. The ids are recorded in the order
        // they are clicked.
        row.findViewById(R.id.check3_button).performClick();
        row.findViewById(R.id.check1_button).performClick();
        assertEquals(Arrays.asList(-3L, -1L), item.getEquipmentList());
        // An empty drawable state means unticked and one entry means ticked, so B1 is now off and
        // B2 on.
        assertEquals(0, row.findViewById(R.id.check2_button).getDrawableState().length);
        assertEquals(1, row.findViewById(R.id.check3_button).getDrawableState().length);

        // A tap builds the summary from the log, then opens it.
        shadowOf(list).performItemClick(1);
        MapActivityTest.run();
        // Media, both reads of the log, the summary and its file: five steps, all reported.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, progress.getMax());
        assertEquals(5, progress.getProgress());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
        // The extra holds the file name only, not a path.
        assertEquals("Summary_00001.dat", next.getStringExtra(SummaryActivity.SUMMARY_FILE_EXTRA));
        Summary summary = Summary.fromJson(new FileReader(new File(FileUtils.getSummaryDir(), "Summary_00001.dat")));
        // The equipment ticked in the list is written into the built summary, in the same order.
        assertEquals(Arrays.asList(-3L, -1L), summary.getEquipment());
        assertEquals("Park", summary.getTitle());
        assertEquals(1, summary.getFlightList().size());

        // Without sharing, the bar offers it; the dialog shares as the controller.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_share_bar).getVisibility());
        activity.findViewById(R.id.share_button).performClick();
        // Idling the main looper lets the sharing dialog fragment attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("setup_sharing").getView();
        ((Spinner) dialog.findViewById(R.id.spin_controller)).setSelection(1);
        dialog.findViewById(R.id.ok_button).performClick();
        // Spinner position 1 is the controller, id -1, which becomes the share-as equipment.
        assertEquals(Long.valueOf(-1), Settings.getShareAs(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.no_share_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
    }

    @Test
    public void quickChoicesToggleAndStay() throws Exception {
        logIn();
        putLog("Telemetry_00001.csv", FLIGHT);
        // Controllers have equipmentId 1 and batteries 2. The retired battery is left out of the
        // columns and the drop-down.
        equipment("[{id:-1,equipmentId:1,name:ST16,shortName:S1,status:CURRENT},{id:-4,equipmentId:1,name:'ST16 2',"
                + "shortName:S2,status:CURRENT},{id:-2,equipmentId:2,name:'Battery 1',status:CURRENT,selected:true},"
                + "{id:-3,equipmentId:2,name:'Battery 2',status:CURRENT},{id:-5,equipmentId:2,name:Old,status:RETIRED}]");
        ActivityController<SummaryListActivity> controller = Robolectric.buildActivity(SummaryListActivity.class).setup();
        SummaryListActivity activity = controller.get();
        // Batteries without short names get their initial and a number.
        assertEquals(Arrays.asList("B1", "B2"), columns(activity, 2));

        // The drop-down offers the current equipment under a title row that cannot be ticked.
        Spinner spinner = (Spinner) activity.findViewById(R.id.quick_choice_spinner);
        // The title row plus the four current pieces of equipment.
        assertEquals(5, spinner.getAdapter().getCount());
        // The title row's box is invisible, so it cannot be ticked.
        assertEquals(View.INVISIBLE, spinner.getAdapter().getDropDownView(0, null, spinner).findViewById(R.id.checkbox).getVisibility());
        spinner.getAdapter().getDropDownView(1, null, spinner).findViewById(R.id.checkbox).performClick();
        spinner.getAdapter().getDropDownView(2, null, spinner).findViewById(R.id.checkbox).performClick();
        // Only four of the five columns are shown, one for each current piece of equipment.
        assertEquals(Arrays.asList("S1", "S2", "B1", "B2", null), columns(activity, 5));

        // Both controllers can be on one summary; a second click takes one off.
        ListView list = (ListView) activity.findViewById(R.id.summary_list);
        shadowOf(list).populateItems();
        View row = list.getChildAt(1);
        row.findViewById(R.id.check1_button).performClick();
        row.findViewById(R.id.check2_button).performClick();
        SummaryItem item = SummaryHandler.INSTANCE.getItems().get(0);
        // The already ticked battery stays first, and the controllers follow in click order.
        assertEquals(Arrays.asList(-2L, -1L, -4L), item.getEquipmentList());
        row.findViewById(R.id.check1_button).performClick();
        assertEquals(Arrays.asList(-2L, -4L), item.getEquipmentList());

        // The columns and the summary's equipment stay when the list is left and opened again.
        controller.pause().stop().destroy();
        // Clearing the in-memory items makes the reopened list read them again, so the equipment
        // below must have been saved.
        SummaryHandler.INSTANCE.getItems().clear();
        activity = Robolectric.buildActivity(SummaryListActivity.class).setup().get();
        assertEquals(Arrays.asList("S1", "S2", "B1", "B2"), columns(activity, 4));
        assertEquals(Arrays.asList(-2L, -4L), SummaryHandler.INSTANCE.getItems().get(0).getEquipmentList());
    }

    @Test
    public void equipmentOutsideTheCatalogueGetsNoColumn() throws Exception {
        logIn();
        equipment("[{id:-1,equipmentId:1,name:ST16,shortName:S1,status:CURRENT},"
                + "{id:-2,equipmentId:99,name:Gimbal,shortName:G1,status:CURRENT}]");
        SummaryListActivity activity = Robolectric.buildActivity(SummaryListActivity.class).setup().get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.quick_choice_spinner);
        // Position 2 is the gimbal, whose equipmentId 99 has no column. It is ticked first to show
        // it takes no column.
        spinner.getAdapter().getDropDownView(2, null, spinner).findViewById(R.id.checkbox).performClick();
        spinner.getAdapter().getDropDownView(1, null, spinner).findViewById(R.id.checkbox).performClick();
        // Only the controller gets a column, even though the gimbal was ticked first.
        assertEquals(Arrays.asList("S1", null), columns(activity, 2));
    }
}
