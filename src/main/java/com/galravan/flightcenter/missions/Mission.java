/*
 * Holds a flight mission's waypoints, selection and settings, and saves them as JSON through Gson.
 * Waypoint and selection edits are wrapped in a MissionAction. applyAction records each one in the
 * actions list at currentEdit, applies it and saves. Undo and redo move currentEdit along that
 * list and run each action's undo or apply. startCompoundAction and endCompoundAction bracket a
 * run of actions with marker entries, so undo and redo treat the run as one step, and saving waits
 * until the group closes. Listeners hear of waypoint inserts and removals.
 */
package com.galravan.flightcenter.missions;

import android.util.Log;

import com.galravan.flightcenter.Camera;
import com.galravan.flightcenter.cablecam.CableCamParser;
import com.galravan.flightcenter.cablecam.SplitChoice;
import com.galravan.flightcenter.cablecam.Waypoint;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.LatLong;

import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Mission {

    /**
     * Shared builder: getGson creates a fresh Gson from it on each call, so the action adapter
     * must be registered in the static block before any load or save.
     */
    private static final GsonBuilder gsonBuilder;
    private static final RuntimeTypeAdapterFactory<MissionAction> adapter;

    private static final String BACKUP_PREFIX = "~";
    private static final String TAG = "Mission";

    static {
        gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        // Lets the actions list, declared as MissionAction, be written and read back with each
        // entry's concrete class. An action class missing from this list cannot be saved or
        // loaded.
        adapter = RuntimeTypeAdapterFactory.of(MissionAction.class)
                .registerSubtype(AddWaypoint.class)
                .registerSubtype(DeleteWaypoint.class)
                .registerSubtype(BearingAction.class)
                .registerSubtype(AltitudeAction.class)
                .registerSubtype(StartCompoundAction.class)
                .registerSubtype(EndCompoundAction.class)
                .registerSubtype(GimbalPitchAction.class)
                .registerSubtype(GimbalYawAction.class)
                .registerSubtype(MoveAction.class)
                .registerSubtype(TakeoffPointAction.class)
                .registerSubtype(ClearSelectionAction.class)
                .registerSubtype(SelectAction.class)
                .registerSubtype(FeatureAction.class)
                .registerSubtype(SelectAllAction.class);
        registerType(adapter);
    }

    private String filename;
    private String title;

    private LatLong centrePoint;
    private LatLong takeoffPoint;

    private boolean locked;

    private float missionVelocity = 5.f;

    private float missionElevation = 0;

    /**
     * Undo history. Entries below currentEdit have been applied. Entries at or above it can be
     * redone until a new action discards them.
     */
    private List<MissionAction> actions = new ArrayList<>();
    private List<Waypoint> waypoints = new ArrayList<>();
    /**
     * Count of applied actions and the insertion point for the next one. Undo and redo index the
     * list from it, so it must stay within 0 to actions.size().
     */
    private int currentEdit = 0;

    /**
     * Not transient, so a group still open at save time is written to the file.
     */
    private boolean isInCompoundAction;

    /**
     * getCamera still falls back to this default when the field is null.
     */
    private Camera camera = Camera.STD_VIDEO;
    private String cableCamName;

    /**
     * Ordered by descending index through the comparator b - a, so first() is the highest selected
     * index. Being transient, the selection is neither written to nor read from the file.
     */
    private final transient TreeSet<Integer> selectedPoints = new TreeSet<>
        ((a, b) -> b - a);

    /**
     * Transient, so listeners are never saved, and a loaded mission starts with an empty list.
     */
    private transient List<WaypointListener> listeners = new ArrayList<>();

    /**
     * Gson returns null for an empty file. Only in that case is the backup copy beside it, written
     * by save with the '~' prefix, read instead.
     */
    public static Mission fromFile(String filename) throws IOException {
        final File file = new File(filename);
        final Reader in = new FileReader(file);
        final Mission newMission = getGson().fromJson(in, Mission.class);
        in.close();

        if (newMission == null) {
            final File backupFile = new File(file.getParent(), BACKUP_PREFIX + file.getName());
            if (backupFile.exists()) {
                Log.i(TAG, "Could not load file, reading backup " + backupFile.getAbsolutePath());
                final Reader backin = new FileReader(backupFile);
                final Mission newMissionBack = getGson().fromJson(backin, Mission.class);
                backin.close();
                return newMissionBack;
            } else {
                Log.i(TAG, "No backup file");
            }
        }
        return newMission;
    }

    private static Gson getGson() {
        return gsonBuilder.create();
    }

    /**
     * Finds the highest number among names of the form Mission_ followed by digits and returns one
     * more, zero-padded to four digits. Example: Mission_0007 and Mission_12 give 13, so
     * Mission_0013. With no matches the result is Mission_0001.
     */
    public static String getNewFilename() throws IOException {
        int max = 1;
        final MissionList ml = new MissionList();
        if (ml.getSize() > 0) {
            for (int i = 0; i < ml.getSize(); i++) {
                final String name = ml.getItem(i).getName();
                // The length test needs at least one character after the eight-character prefix.
                // Non-numeric suffixes are logged and skipped.
                if (name.startsWith("Mission_") && name.length() > 8) {
                    final String sequence = name.substring(8);
                    try {
                        final int seq = Integer.parseInt(sequence);
                        if (seq >= max) {
                            max = seq + 1;
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Could not parse mission id " + name);
                    }
                }
            }
        }

        String newName = "Mission_" + String.format("%04d", max);
        // Refuses a name whose file already exists, so a mission is never overwritten here.
        if (new File(FileUtils.getMissionDir(), newName).exists()) {
            throw new IOException("Mission file already exists " + newName);
        }
        return newName;
    }

    /**
     * Saves right away, so the new file exists on disk before the next call to getNewFilename.
     */
    public static Mission newMission(String title, LatLong centre) throws IOException {
        final String filename = getNewFilename();
        final Mission mission = new Mission();
        mission.setFilename(filename);
        mission.setTitle(title);
        mission.setCentrePoint(centre);
        mission.save();
        return mission;
    }

    private static void registerType(RuntimeTypeAdapterFactory<?> adapter) {
        gsonBuilder.registerTypeAdapterFactory(adapter);
    }

    /**
     * Records and applies one action. Any redoable entries past currentEdit are discarded, the
     * action is inserted and applied, and the file is saved unless a compound group is still open.
     */
    private void applyAction(MissionAction action) {
        // endCompoundAction clears the flag before calling here, so this test is true for the
        // closing marker.
        if (!isInCompoundAction && action instanceof EndCompoundAction) {
            // An empty group is erased. Example: start then end with nothing between leaves
            // neither marker in the history and currentEdit one lower than after the start.
            if (actions.get(currentEdit - 1) instanceof StartCompoundAction) {
                actions.remove(--currentEdit);
                return;
            }
        }

        // A new action after undos drops the undone branch, so those entries can no longer be
        // redone.
        while (actions.size() > currentEdit) {
            actions.remove(currentEdit);
        }

        // currentEdit moves past the new entry, so it stays equal to the number of applied
        // actions.
        actions.add(currentEdit++, action);
        action.apply(this);
        // Inside a group, saving waits for EndCompoundAction, giving one save per group. A failed
        // save is only logged, and the change stays in memory.
        if (!isInCompoundAction) {
            try {
                save();
            } catch (IOException e) {
                Log.e(TAG, "Save failed ", e);
            }
        }
    }

    public void addListener(WaypointListener waypointListener) {
        listeners.add(waypointListener);
    }

    /**
     *
     * @param index
     *        to add at
     * @param waypoint
     *        new Waypoint
     */
    public void addWaypoint(int index, Waypoint waypoint) {
        applyAction(new AddWaypoint(index, waypoint));
    }

    /**
     * Adjust positions of selected elements after a deletion.
     * @param index
     *        index of deleted element
     */
    public void adjustAfterDelete(int index) {
        // Indexes above the deleted one are gathered first and re-added after removal, because
        // changing the set while iterating it would fail. Example: {5, 2} after deleting 3 becomes
        // {4, 2}. An index equal to the deleted one stays selected.
        Set<Integer> oldSelections = new TreeSet<>();

        for (int i : selectedPoints) {
            if (i > index) {
                oldSelections.add(i);
            }
        }

        selectedPoints.removeAll(oldSelections);
        for (int i : oldSelections) {
            selectedPoints.add(i - 1);
        }
        // Also makes each waypoint's stored index match its new list position.
        renumberWaypoints();
    }

    /**
     * Adjust positions of selected elements after an addition.
     * @param index
     *        index where element was added
     */
    public void adjustAfterInsert(int index) {
        // Indexes at or above the insertion point move up by one, so each still names the same
        // waypoint. Example: {4, 1} with an insert at 1 becomes {5, 2}.
        Set<Integer> oldSelections = new TreeSet<>();

        for (int i : selectedPoints) {
            if (i >= index) {
                oldSelections.add(i);
            }
        }

        selectedPoints.removeAll(oldSelections);
        for (int i : oldSelections) {
            selectedPoints.add(i + 1);
        }
        renumberWaypoints();
    }

    public boolean canRedo() {
        return currentEdit < actions.size();
    }

    public boolean canUndo() {
        return currentEdit > 0;
    }


    public void clearSelection() {
        applyAction(new ClearSelectionAction());
    }

    public void deleteWaypoint(int index) {
        applyAction(new DeleteWaypoint(index));
    }

    public void endCompoundAction() {
        // Groups do not nest: only one can be open, and closing requires one to be open.
        if (!isInCompoundAction) {
            throw new IllegalStateException("Not in compound action");
        }
        // Cleared before applyAction, so the closing marker triggers the save and the empty-group
        // check there.
        isInCompoundAction = false;
        applyAction(new EndCompoundAction());
    }

    /**
     * Returns the live list, so a caller's changes alter the undo history directly.
     */
    public List<MissionAction> getActions() {
        return actions;
    }

    public String getCableCamName() {
        return cableCamName;
    }

    /**
     * Falls back to the standard video camera whenever the field is null, for example after
     * setCamera(null).
     */
    public Camera getCamera() {
        return camera == null ? Camera.STD_VIDEO : camera;
    }

    public LatLong getCentrePoint() {
        return centrePoint;
    }

    public int getCurrentEdit() {
        return currentEdit;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Resolves the filename inside the mission directory, the same place save writes to.
     */
    public String getFullpath() {
        return new File(FileUtils.getMissionDir(), filename).getAbsolutePath();
    }

    public Integer getLastSelected() {
        // Because of the descending order, this is the highest selected index, not the one
        // selected most recently.
        return selectedPoints.isEmpty() ? null : selectedPoints.first();
    }

    public float getMissionElevation() {
        return missionElevation;
    }

    public float getMissionVelocity() {
        return missionVelocity;
    }


    /**
     * Returns the live set, which actions such as ClearSelectionAction edit directly.
     */
    public Set<Integer> getSelected() {
        return selectedPoints;
    }

    public LatLong getTakeoffPoint() {
        return takeoffPoint;
    }

    public String getTitle() {
        return title;
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    public boolean hasSelection() {
        return !selectedPoints.isEmpty();
    }

    public boolean hasTakeoffPoint() {
        return takeoffPoint != null;
    }

    public boolean hasWaypoints() {
        return !waypoints.isEmpty();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Move one waypoint
     * @param index
     *        to move
     * @param lat
     *        new lat
     * @param lng
     *        new lng
     */
    public void moveWaypoint(int index, double lat, double lng) {
        applyAction(new MoveAction(index, lat, lng));
    }

    /**
     * Called by the actions, so changes made straight to getWaypoints() reach no listener.
     */
    public void notifyAdd(int index, Waypoint waypoint) {
        for (WaypointListener l : listeners) {
            l.addWaypoint(index, waypoint);
        }
    }

    public void notifyRemove(int index) {
        for (WaypointListener l : listeners) {
            l.removeWaypoint(index);
        }
    }

    /**
     * If the next entry opens a group, applies each action up to the matching EndCompoundAction
     * and leaves currentEdit just past it; otherwise applies one entry. Example: [Start, A, B,
     * End] with currentEdit 0 applies A, then B, and ends at 4.
     */
    public void redo() {
        if (canRedo()) {
            if (actions.get(currentEdit) instanceof StartCompoundAction) {
                MissionAction action;
                // Expects an EndCompoundAction to follow. Since groups cannot nest, the first one
                // found closes this group.
                while (!((action = actions.get(++currentEdit)) instanceof EndCompoundAction)) {
                    Log.i(TAG, "Redo: " + action);
                    action.apply(this);
                }
                currentEdit++;
            } else {
                Log.i(TAG, "Redo: " + actions.get(currentEdit));
                actions.get(currentEdit++).apply(this);
            }

            try {
                // Saved once per redo, whether it replayed one action or a whole group.
                save();
            } catch (IOException e) {
                Log.e(TAG, "Save failed ", e);
            }
        }
    }

    /**
     * Renumbers waypoint indexes after some kind of change to them
     */
    public void renumberWaypoints() {
        // FeatureAction keys its saved state by each waypoint's getIndex(), so that value must
        // equal the list position.
        for (int i = 0; i < waypoints.size(); i++) {
            waypoints.get(i).setIndex(i);
        }
    }

    /**
     * Save to disk
     */
    public void save() throws IOException {
        // Moves the current file to a '~' backup before writing, replacing any older backup, so a
        // failed write can be rolled back. On success the backup holds the previous version, which
        // fromFile falls back to.
        final File file = new File(FileUtils.getMissionDir(), filename);
        final File backupFile = new File(FileUtils.getMissionDir(), BACKUP_PREFIX + filename);
        if (file.exists()) {
            if (backupFile.exists()) {
                if (!backupFile.delete()) {
                    throw new IOException("Could not delete old backup file");
                }
            }
            // If the rename fails, nothing is written and the existing file is left as it was.
            if (!file.renameTo(backupFile)) {
                throw new IOException("Could not back up existing mission file");
            }
        }

        if (!FileUtils.getMissionDir().exists()) {
            // noinspection ResultOfMethodCallIgnored
            FileUtils.getMissionDir().mkdirs();
        }

        // Any failure while writing moves the backup back over the partial file and rethrows.
        // RuntimeException is caught as well because Gson reports serialization errors, such as an
        // unregistered action class, as unchecked exceptions.
        try {
            final Writer out = new FileWriter(file);
            getGson().toJson(this, out);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception writing file", e);
            if (backupFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                backupFile.renameTo(file);
            }
            throw e;
        } catch (RuntimeException e) {
            Log.e(TAG, "Exception writing file", e);
            if (backupFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                backupFile.renameTo(file);
            }
            throw e;
        }
    }

    /**
     *
     * @param index
     *        of waypoint to select
     * @param selected
     *        new selection state
     */
    public void select(int index, boolean selected) {
        applyAction(new SelectAction(index, selected));
    }

    public void selectAll(boolean selected) {
        applyAction(new SelectAllAction(selected));
    }

    public void setActions(List<MissionAction> actions) {
        this.actions = actions;
    }

    public void setAltitude(int index, double altitude) {
        applyAction(new AltitudeAction(index, altitude));
    }

    public void setBearing(int index, double bearing) {
        applyAction(new BearingAction(index, bearing));
    }

    public void setCableCamName(String cableCamName) {
        this.cableCamName = cableCamName;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setCentrePoint(LatLong centrePoint) {
        this.centrePoint = centrePoint;
    }

    /**
     * Undo and redo index the actions list from this value, so it must stay within 0 to
     * actions.size().
     */
    public void setCurrentEdit(int currentEdit) {
        this.currentEdit = currentEdit;
    }

    public void setFeatures(int index, boolean straighten, SplitChoice splitChoice) {
        // Records no action when nothing would change. Example: the waypoint is already
        // straightened and the call passes true with NONE.
        boolean  current = waypoints.get(index).isStraighten();
        if (current != straighten || splitChoice != SplitChoice.NONE) {
            applyAction(new FeatureAction(index, straighten, splitChoice));
        }
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setGimbalPitch(int index, double pitch) {
        applyAction(new GimbalPitchAction(index, pitch));
    }

    public void setGimbalYaw(int index, double bearing) {
        applyAction(new GimbalYawAction(index, bearing));
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setMissionElevation(float missionElevation) {
        this.missionElevation = missionElevation;
    }

    public void setMissionVelocity(float missionVelocity) {
        this.missionVelocity = missionVelocity;
    }

    public void setTakeoffPoint(LatLong takeoffPoint) {
        this.takeoffPoint = takeoffPoint;
        this.centrePoint = takeoffPoint;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void startCompoundAction() {
        // Only one group may be open at a time.
        if (isInCompoundAction) {
            throw new IllegalStateException("Already in compound action");
        }
        // Set before applyAction, so the start marker itself is not saved on its own.
        isInCompoundAction = true;
        applyAction(new StartCompoundAction());
    }

    /**
     * If the last applied entry closes a group, steps back past the EndCompoundAction and undoes
     * actions in reverse order until the StartCompoundAction, leaving currentEdit at the start
     * marker's position; otherwise undoes one entry. Example: [Start, A, B, End] with currentEdit
     * 4 undoes B, then A, and ends at 0.
     */
    public void undo() {
        if (canUndo()) {
            if (actions.get(currentEdit - 1) instanceof EndCompoundAction) {
                MissionAction action;
                currentEdit--;
                // Reverse order matters because position-based actions assume the list exactly as
                // it was right after they ran.
                while (!((action = actions.get(--currentEdit)) instanceof StartCompoundAction)) {
                    Log.i(TAG, "Undo: " + action);
                    action.undo(this);
                }
            } else {
                actions.get(--currentEdit).undo(this);
                Log.i(TAG, "Undo: " + actions.get(currentEdit));
            }

            try {
                // Saved once per undo, whether it reverted one action or a whole group.
                save();
            } catch (IOException e) {
                Log.e(TAG, "Save failed ", e);
            }
        }
    }

    public void updateTakeoffPoint(LatLong ll) {
        applyAction(new TakeoffPointAction(ll));
    }

    /**
     * Returns the position just past the highest selected index when next is true, or the lowest
     * selected index when false. With no selection the result is the list size or 0. Example:
     * selection {2, 5} among 8 waypoints gives 6 for next and 2 for previous.
     */
    public int getSelected(boolean next) {
        int point = next ? 0 : waypoints.size();
        for (int i : getSelected()) {
            if (next) {
                if (i >= point) {
                    point = i + 1;
                }
            } else {
                if (i < point) {
                    point = i;
                }
            }
        }
        // With no selection the loop leaves point at its start value, so both directions are set
        // explicitly here.
        if (!hasSelection()) {
            point = next ? waypoints.size() : 0;
        }
        return point;
    }

    public static Mission newMission(String title, CableCamParser parser) throws IOException {
        final String filename = getNewFilename();
        final Mission mission = new Mission();
        mission.setFilename(filename);
        mission.setTitle(title);
        mission.setCentrePoint(parser.getCentreGPS());
        // Waypoints are added directly, not through actions, so they cannot be undone and no
        // listener hears of them.
        mission.getWaypoints().addAll(parser.getWaypoints());
        mission.save();
        return mission;
    }
}
