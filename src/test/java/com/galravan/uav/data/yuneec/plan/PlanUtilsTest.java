/*
 * Reads the survey.plan resource with PlanUtils.readPlan and checks its mission: cruise speed,
 * home altitude and three items, each cast to its own type — a simple item, a survey and a
 * corridor scan — with camera and transect values from the nested parts. A second case builds
 * minimal plans with an unknown complex type or an unknown item type and expects
 * JsonSyntaxException whose cause carries a message naming the type.
 */
package com.galravan.uav.data.yuneec.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;

/**
 * A QGroundControl .plan read into its mission items.
 */
public class PlanUtilsTest {
    @Test
    public void planRead() throws Exception {
        Plan plan;
        try (InputStream in = getClass().getResourceAsStream("/survey.plan")) {
            plan = PlanUtils.readPlan(in);
        }
        Mission mission = plan.getMission();
        assertEquals(15, mission.getCruiseSpeed());
        assertEquals(10, mission.getPlannedHomePosition()[2], 0);
        List<Item> items = mission.getItems();
        assertEquals(3, items.size());
        SimpleItem takeoff = (SimpleItem) items.get(0);
        assertEquals(22, takeoff.getCommand());
        // The params list keeps a null entry at index 3, and index 4 holds the latitude 51.5.
        assertNull(takeoff.getParams().get(3));
        assertEquals(51.5, takeoff.getParams().get(4), 1e-6);

        Survey survey = (Survey) items.get(1);
        assertEquals(45, survey.getAngle());
        TransectStyleComplexItem transects = survey.getTransectStyleComplexItem();
        assertEquals(40, transects.getCameraCalc().getDistanceToSurface(), 0);
        assertEquals(70, transects.getCameraCalc().getSideOverlap(), 0);
        assertEquals(2, transects.getItems().size());
        // Each transect is itself a simple item, and index 5 of its params holds the longitude.
        assertEquals(-0.1193, ((SimpleItem) transects.getItems().get(1)).getParams().get(5), 1e-6);

        CorridorScan corridor = (CorridorScan) items.get(2);
        assertEquals(20, corridor.getCorridorWidth(), 0);
        assertEquals(50, corridor.getTransectStyleComplexItem().getCameraCalc().getDistanceToSurface(), 0);
    }

    @Test
    public void unknownItemTypesRefused() throws Exception {
        // Each case holds the item type, an extra JSON field or nothing, and the expected message.
        String[][] cases = {{"ComplexItem", "\"complexItemType\": \"structureScan\"", "Unknown complex type structureScan"},
                {"MissionItem", "", "Unknown item type MissionItem"}};
        for (String[] c : cases) {
            // An empty second entry adds no field, so the MissionItem case has only its type.
            String json = "{\"mission\": {\"items\": [{\"type\": \"" + c[0] + "\"" + (c[1].isEmpty() ? "" : ", " + c[1]) + "}]}}";
            try {
                PlanUtils.readPlan(new ByteArrayInputStream(json.getBytes()));
                fail(c[0]);
            } catch (JsonSyntaxException e) {
                // readPlan wraps the message in the cause of the JsonSyntaxException, so the check
                // reads the cause.
                assertEquals(c[2], e.getCause().getMessage());
            }
        }
    }
}
