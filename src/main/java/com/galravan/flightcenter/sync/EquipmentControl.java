/*
 * Holds equipment definitions and an old-id to new-id map, loaded from Settings or passed in, and
 * builds per-user lists from them. refresh must run first: it rebuilds the default equipment ids
 * from selected items. It then either adopts a stored quick-choice list with ids remapped through
 * the map, or builds a battery-only default list. updateChoiceList later rebuilds the choice list
 * from the chosen CURRENT items. Accessors by position, isQuickChoice and updateChoiceList read
 * choiceList directly, so they need a list built by refresh with non-null user equipment.
 */
package com.galravan.flightcenter.sync;

import android.content.Context;
import android.util.Log;

import com.galravan.flightcenter.Settings;
import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.EquipmentStatus;
import com.galravan.uav.data.EquipmentType;
import com.galravan.uav.data.UserEquipmentDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Remembers local and remote equipment and fetches the proper matches
 */
public class EquipmentControl {
    private static final String TAG = "EquipmentControl";
    private final List<EquipmentDto> availableEquipment;
    private List<Long> defaultEquipment = new ArrayList<>();
    /**
     * Keys are old definition ids and values are new user-equipment ids, as used in refresh.
     */
    private final Map<Long, Long> equipmentIdMap;

    // Quick choice data
    private List<QuickChoice> choiceList;

    /**
     * Inner class, so each instance is tied to an EquipmentControl; id and oldId change in place
     * when refresh remaps stored choices.
     */
    public class QuickChoice {
        public final String name;
        public String shortName;
        public Long id;
        public Long oldId;
        public EquipmentType type;

        public QuickChoice(String name, String shortName, Long id, EquipmentType type) {
            this.name = name;
            this.id = id;
            this.shortName = shortName;
            this.type = type;
        }
    }

    public EquipmentControl(Context context) {
        this.availableEquipment = Settings.getAvailableEquipment(context);
        this.equipmentIdMap = Settings.getEquipmentIdMap(context);
    }

    public EquipmentControl(List<EquipmentDto> availableEquipment, Map<Long, Long> equipmentIdMap) {
        this.availableEquipment = availableEquipment;
        this.equipmentIdMap = equipmentIdMap;
    }

    /**
     * Keeps only batteries that have a definition, in input order.
     */
    private void createDefaultChoiceList(List<UserEquipmentDto> userEquipment) {
        if (null == choiceList) {
            choiceList = new ArrayList<>();
        }

        choiceList.clear();
        List<String> shortNames = new ArrayList<>();
        for (UserEquipmentDto equipment: userEquipment) {
            final EquipmentDto equipmentDto = getDefinition(equipment);
            if (null == equipmentDto) {
                continue;
            }

            if (equipmentDto.getEquipmentType() == EquipmentType.BATTERY) {
                String shortName = equipment.getShortName();
                if (null == shortName) {
                    int count = 1;
                    // Generated names are the first letter of the name plus a counter that skips
                    // names already used in this pass: "Alpha" and "Ace" become "A1" and "A2". An
                    // empty name makes substring throw.
                    do {
                        shortName = equipment.getName().substring(0, 1) + count++;
                    } while (shortNames.contains(shortName));
                }
                // Explicit short names are recorded unchecked, so two explicit duplicates both
                // stay.
                shortNames.add(shortName);

                QuickChoice choice = new QuickChoice(
                        equipment.getName(),
                        shortName,
                        equipment.getId(),
                        equipmentDto.getEquipmentType());
                choiceList.add(choice);
            }
        }
    }

    public int getChoiceCount() {
        return choiceList != null ? choiceList.size() : 0;
    }

    /**
     * Reads choiceList directly; an out-of-range position throws, as in the other accessors by
     * position.
     */
    public Long getChoiceId(int position) {
        return choiceList.get(position).id;
    }

    public List<QuickChoice> getChoiceList() {
        return choiceList;
    }

    public EquipmentType getChoiceType(int position) {
        return choiceList.get(position).type;
    }

    /**
     * Returns the live list, which the next refresh clears and refills.
     */
    public List<Long> getDefaultEquipment() {
        return defaultEquipment;
    }

    /**
     * Linear search by definition id; when no definitions are loaded or none match, it logs a
     * warning and returns null, and callers then skip that item.
     */
    public EquipmentDto getDefinition(UserEquipmentDto equipment) {
        if (availableEquipment != null) {
            for (EquipmentDto definition: availableEquipment) {
                if (definition.getId().longValue() == equipment.getEquipmentId()) {
                    return definition;
                }
            }
        }

        Log.w(TAG, "Can't find definition for equipment, no match for " + equipment.getEquipmentId());
        return null;
    }

    public Long getOldChoiceId(int position) {
        return choiceList.get(position).oldId;
    }

    public boolean isQuickChoice(Long equipmentId) {
        for (QuickChoice quickChoice: choiceList) {
            if (quickChoice.id.equals(equipmentId)) {
                return true;
            }
        }
        return false;
    }

    public void refresh(List<UserEquipmentDto> userEquipment, List<QuickChoice> storedChoiceList) {
        // Cleared even when userEquipment is null, so the defaults are then empty.
        defaultEquipment.clear();

        if (null == userEquipment) {
            Log.i(TAG, "No user equipment, returning");
            return;
        }

        for (UserEquipmentDto source: userEquipment) {
            if (source.isSelected()) {
                Log.i(TAG, "Adding default equipment " + source.getId());
                defaultEquipment.add(source.getId());
            }
        }

        if (storedChoiceList != null) {
            for (QuickChoice choice: storedChoiceList) {
                Log.i(TAG, "Stored choice is " + choice.id + " - " + choice.name + " " + choice.shortName);
            }

            // The Id map is old definition id = new user id
            if (equipmentIdMap != null) {
                // Example: with the map {7→42}, a stored choice with id 7 becomes id 42 with oldId
                // 7. The caller's QuickChoice objects are changed in place.
                for (Map.Entry<Long, Long> entry: equipmentIdMap.entrySet()) {
                    for (QuickChoice choice : storedChoiceList) {
                        if (choice.id.equals(entry.getKey())) {
                            choice.oldId = choice.id;
                            choice.id = entry.getValue();
                        }
                    }
                }
            }
            if (choiceList == null) {
                choiceList = new ArrayList<>();
            }
            choiceList.clear();
            // The internal list then holds the same QuickChoice objects as the stored list.
            choiceList.addAll(storedChoiceList);
        } else {
            Log.i(TAG, "Stored choice list is null");
            createDefaultChoiceList(userEquipment);
        }
    }

    /**
     * Unlike the default list, any equipment type can be chosen; order follows the equipment list,
     * not chosenIds. The returned list is the internal one, so later refreshes or updates change
     * it.
     */
    public List<QuickChoice> updateChoiceList(List<UserEquipmentDto> equipment, List<Long> chosenIds) {
        choiceList.clear();
        List<String> shortNames = new ArrayList<>();

        Log.i(TAG, "Updating choice list, chosen is " + chosenIds);
        for (UserEquipmentDto source: equipment) {
            if (source.getStatus() != EquipmentStatus.CURRENT) {
                Log.i(TAG, "Skipping equipment with status " + source.getStatus() + ": " + source.getName());
                continue;
            }

            if (!chosenIds.contains(source.getId())) {
                continue;
            }
            final EquipmentDto equipmentDto = getDefinition(source);
            if (null == equipmentDto) {
                continue;
            }

            String shortName = source.getShortName();
            if (null == shortName) {
                int count = 1;
                do {
                    shortName = source.getName().substring(0, 1) + count++;
                } while (shortNames.contains(shortName));
            }
            shortNames.add(shortName);

            QuickChoice choice = new QuickChoice(
                    source.getName(),
                    shortName,
                    source.getId(),
                    equipmentDto.getEquipmentType());
            choiceList.add(choice);
        }

        return choiceList;
    }
}
