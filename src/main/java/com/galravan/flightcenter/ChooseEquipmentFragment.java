/*
 * Lets the user move equipment between a chosen list and an available list, then reports the
 * chosen IDs to the hosting activity. getInstance writes the equipment, chosen IDs and ID map as
 * JSON into the arguments. onCreateView parses them back and sorts each item into one of the two
 * lists. A click in either list records the row and enables the matching add or remove button,
 * which moves that item between the adapters. OK passes the chosen list's IDs, in order, to an
 * EquipmentListener activity, while Cancel drops the moves.
 */
package com.galravan.flightcenter;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galravan.uav.data.UserEquipmentDto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment allows the user to choose from amongst equipment owned/
 * available to them.
 */
public class ChooseEquipmentFragment extends DialogFragment {
    private static final String TAG = "ChooseEquipmentFragment";
    private static final String USER_EQUIPMENT = "user.equipment";
    private static final String CHOSEN_EQUIPMENT = "chosen.equipment";
    private static final String ID_MAP = "id.map";

    /**
     * A single shared Gson both writes the arguments and reads them back, so the JSON forms match.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private View removeButton, addButton;
    private ListView usedList, availList;
    private ArrayAdapter<QuickEquip> usedAdapter, availAdapter;
    /**
     * These are the last clicked rows in each list. Each one is valid only until the next move,
     * which is why every move disables its button.
     */
    private int usedPosition, availPosition;
    private List<UserEquipmentDto> userEquipment;
    private List<Long> chosenEquipment;
    /**
     * Each key is a chosen ID and its value is the equipment ID it translates to. The map is null
     * when none was passed.
     */
    Map<Long, Long> equipmentIdMap;

    public ChooseEquipmentFragment() {
    }

    /**
     * Create a new instance of this fragment using the provided values
     *
     * @param equipment
     *     All equipment owned/available to the user
     * @param chosen
     *     IDs of equipment the user has already chosen
     * @param idMap
     *     Maps from a locally stored ID to its duplicate in the back end
     * @return a new instance of the fragment
     */
    public static ChooseEquipmentFragment getInstance(List<UserEquipmentDto> equipment,
            List<Long> chosen, Map<Long, Long> idMap) {
        ChooseEquipmentFragment fragment = new ChooseEquipmentFragment();
        Bundle args = new Bundle();
        // Everything is stored as JSON strings in the bundle. A null idMap is written as JSON null
        // and parses back to null.
        args.putString(USER_EQUIPMENT, GSON.toJson(equipment));
        args.putString(CHOSEN_EQUIPMENT, GSON.toJson(chosen));
        args.putString(ID_MAP, GSON.toJson(idMap));
        fragment.setArguments(args);
        return fragment;
    }

    private void announceChanges() {
        List<Long> result = new ArrayList<>();
        // IDs are reported in chosen-list order. Items chosen from the start come in equipment
        // order, followed by any added later in the order they were moved.
        for (int i = 0; i < usedAdapter.getCount(); i++) {
            QuickEquip item = usedAdapter.getItem(i);
            Log.i(TAG, "Item chosen " + item.getId() + " : " + item.toString());
            result.add(item.getId());
        }
        // If the activity does not implement the listener, the choice is only logged, but the
        // dialog still closes.
        if (getActivity() instanceof EquipmentListener) {
            ((EquipmentListener) getActivity()).equipmentListChanged(result);
        } else {
            Log.w(TAG, "Parent activity cannot hear me");
        }
        dismiss();
    }

    private void addEquipment() {
        // This uses the row from the last click. The button is then disabled, so a second press
        // cannot move whichever row now sits at that old position.
        QuickEquip item = availAdapter.getItem(availPosition);
        usedAdapter.add(item);
        availAdapter.remove(item);
        addButton.setEnabled(false);
    }

    private void removeEquipment() {
        QuickEquip item = usedAdapter.getItem(usedPosition);
        usedAdapter.remove(item);
        availAdapter.add(item);
        removeButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.add_eqip_title);
        Bundle args = getArguments();
        userEquipment =
                GSON.fromJson(args.getString(USER_EQUIPMENT),
                        new TypeToken<ArrayList<UserEquipmentDto>>() {
                        }.getType());
        chosenEquipment =
                GSON.fromJson(args.getString(CHOSEN_EQUIPMENT), new TypeToken<ArrayList<Long>>() {
                }.getType());
        equipmentIdMap =
                GSON.fromJson(args.getString(ID_MAP), new TypeToken<HashMap<Long, Long>>() {
                }.getType());
        View v = inflater.inflate(R.layout.fragment_choose_equipment, container, false);
        List<QuickEquip> usedEquipList = new ArrayList<>();
        List<QuickEquip> availEquipList = new ArrayList<>();
        for (UserEquipmentDto equipment : userEquipment) {
            boolean selected = false;
            // An item counts as chosen when a chosen ID equals its own ID, or when the map
            // translates a chosen ID to its ID. For example, chosen [7] with map {7: 42} selects
            // the item with ID 42 as well as one with ID 7.
            for (Long chosenId : chosenEquipment) {
                if (chosenId.equals(equipment.getId())) {
                    selected = true;
                    break;
                }
                if (equipmentIdMap == null) {
                    continue;
                }
                // Does the IdMap contain a translation?
                Long otherId = equipmentIdMap.get(chosenId);
                // get returns null for an ID that has no translation, and equals(null) is false,
                // so such IDs can only match directly.
                if (equipment.getId().equals(otherId)) {
                    selected = true;
                    break;
                }
            }
            QuickEquip quickEquip = new QuickEquip(equipment.getName(), equipment.getId());
            if (selected) {
                usedEquipList.add(quickEquip);
            } else {
                availEquipList.add(quickEquip);
            }
        }
        addButton = v.findViewById(R.id.btnEquipmentAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseEquipmentFragment.this.addEquipment();
            }
        });
        // Both buttons start disabled until a row is clicked.
        addButton.setEnabled(false);

        removeButton = v.findViewById(R.id.btnEquipmentRemove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseEquipmentFragment.this.removeEquipment();
            }
        });
        removeButton.setEnabled(false);

        usedAdapter = new ArrayAdapter<>(getContext(), R.layout.equipment_spinner_layout,
                usedEquipList);
        usedList = (ListView) v.findViewById(R.id.equip_used_list);
        availList = (ListView) v.findViewById(R.id.equip_avail_list);
        usedList.setAdapter(usedAdapter);
        usedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChooseEquipmentFragment.this.usedPosition = position;
                // Clearing the other list's selection and disabling its button leaves only one
                // move possible, and it matches the single highlighted row.
                availList.clearChoices();
                availList.requestLayout();
                addButton.setEnabled(false);
                removeButton.setEnabled(position >= 0);
            }
        });

        availAdapter = new ArrayAdapter<>(getContext(), R.layout.equipment_spinner_layout,
                availEquipList);
        availList.setAdapter(availAdapter);
        availList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChooseEquipmentFragment.this.availPosition = position;
                usedList.clearChoices();
                usedList.requestLayout();
                removeButton.setEnabled(false);
                addButton.setEnabled(position >= 0);
            }
        });

        // OK button reports the chosen equipment
        View ok = v.findViewById(R.id.ok_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                announceChanges();
            }
        });
        // Cancel button closes without changes
        View cancel = v.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Activities that can hear about any changes should implement this.
     */
    public interface EquipmentListener {
        /**
         * This receives the full list of chosen equipment IDs, not only the ones that changed.
         */
        void equipmentListChanged(List<Long> selectedEquipment);
    }

    /**
     * Minimal equipment item shown in the lists
     */
    private class QuickEquip {
        private Long id;
        private String name;

        public QuickEquip(String name, Long id) {
            this.name = name;
            this.id = id;
        }

        public Long getId() {
            return id;
        }

        @Override
        public String toString() {
            // ArrayAdapter builds each row's text from toString, so the lists show the equipment
            // name.
            return name;
        }
    }
}
