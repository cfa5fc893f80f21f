/*
 * Shows a dialog where the user picks one of their own controller equipment items to share as, or
 * turns sharing off. onCreateView builds the choices by matching the user's equipment against the
 * available equipment list, keeping only controller entries, and preselects the id stored in
 * Settings. okClicked saves the chosen id through Settings, with null meaning sharing is off. It
 * then shows an alert, tells a SharingListener activity and closes the dialog. The list and
 * spinner are created in onCreateView, so okClicked depends on that having run first.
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
import android.widget.Button;
import android.widget.Spinner;

import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.EquipmentType;
import com.galravan.uav.data.UserEquipmentDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for users to set up sharing as a controller.
 *
 */
public class SetupSharingFragment extends DialogFragment {

    /**
     * Log tag for the line written when a sharing choice is saved.
     */
    private static final String TAG = "SetupSharing";
    /**
     * Spinner entries in display order. Index 0 is always the disabled entry with a null id, so a
     * spinner position indexes this list directly.
     */
    private List<Controller> controllerList;
    /**
     * Enabled and disabled by the spinner's selection listener set up in onCreateView.
     */
    private Button okButton;

    private Spinner controllerSpinner;

    public SetupSharingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SetupSharingFragment.
     */
    public static SetupSharingFragment newInstance() {
        return new SetupSharingFragment();
    }

    private void okClicked() {
        // The bounds check lets a spinner with no selection (position -1) return early and leave
        // the dialog open.
        int pos = controllerSpinner.getSelectedItemPosition();
        if (pos < 0 || pos >= controllerList.size()) {
            // Nothing selected
            return;
        }

        Controller controller = controllerList.get(pos);
        Log.i(TAG, "Set sharing to " + controller.id);
        // A null id stores the "not sharing" state, and the alert below picks its message from the
        // same null test.
        Settings.setShareAs(controller.id, getContext());
        if (controller.id != null) {
            UiUtils.showAlert(R.string.sharing_title, R.string.now_sharing, getActivity());
        } else {
            UiUtils.showAlert(R.string.sharing_title, R.string.not_sharing, getActivity());
        }

        // An activity that does not implement SharingListener still gets the saved setting, but no
        // callback.
        if (getActivity() instanceof SharingListener) {
            SharingListener sharingListener = (SharingListener) getActivity();
            sharingListener.nowSharingAs(controller.id);
        }
        // Reached only after saving and notifying, while the early return above keeps the dialog
        // open.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().setTitle(R.string.setup_sharing_title);

        View view = inflater.inflate(R.layout.fragment_setup_sharing, container, false);
        okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okClicked();
            }
        });

        // Supplies each equipment item's type, matched against the user's items by equipment id.
        List<EquipmentDto> equipJsonList = Settings.getAvailableEquipment(getContext());
        List<UserEquipmentDto> userEquipmentDtos = Settings.getEquipment(getContext());

        controllerSpinner = view.findViewById(R.id.spin_controller);
        controllerList = new ArrayList<>();
        // The disabled entry goes in first so that the default selection of 0 means sharing off.
        controllerList.add(new Controller(getString(R.string.sharing_disabled), null));

        Long currentlySharingAs = Settings.getShareAs(getContext());
        // Stays 0, the disabled entry, when the stored id matches none of the listed controllers.
        int selectedPos = 0;
        if (userEquipmentDtos != null) {
            for (UserEquipmentDto uEquipDto : userEquipmentDtos) {
                // Each user item is checked against every available item, so it is listed once for
                // each controller entry that carries its equipment id.
                for (EquipmentDto equipDto : equipJsonList) {
                    if (equipDto.getEquipmentType() == EquipmentType.CONTROLLER
                            && equipDto.getId() == uEquipDto.getEquipmentId()) {
                        // equals returns false when nothing is stored (null), so no controller
                        // gets preselected in that case.
                        if (uEquipDto.getId().equals(currentlySharingAs)) {
                            // Read before the add, so size() is the index the new entry is about
                            // to take. With the disabled entry and one controller already listed,
                            // size is 2 and the match lands at position 2.
                            selectedPos = controllerList.size();
                        }
                        controllerList.add(new Controller(uEquipDto.getName(), uEquipDto.getId()));
                    }
                }
            }
        }

        // ArrayAdapter shows each Controller through toString, which returns its name.
        ArrayAdapter<Controller> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, controllerList);
        controllerSpinner.setAdapter(adapter);
        controllerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                okButton.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                okButton.setEnabled(false);
            }
        });
        // Called after the listener is attached, so the selection callback reaches it and enables
        // OK.
        controllerSpinner.setSelection(selectedPos);

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * Host activity callback. It receives the saved user equipment id, or null when sharing was
     * turned off.
     */
    public interface SharingListener {
        void nowSharingAs(Long userEquipmentId);
    }

    /**
     * Pairs a display name with a user equipment id. The id is null only for the disabled entry.
     */
    private class Controller {
        String name;
        Long id;

        public Controller(String name, Long id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
