/*
 * Dialog that edits one stored piece of user equipment, chosen by the id passed to newInstance.
 * onCreateView loads the whole equipment list from Settings, finds the matching entry and fills
 * the form. The date field opens a DatePickerDialog, whose result comes back through onDateSet as
 * formatted text. OK validates the fields, copies them into that same list entry and stores the
 * whole list. Delete, after confirmation, removes or retires the entry and stores the list. In
 * both cases the hosting activity is told through EditListener if it implements it.
 */
package com.galravan.flightcenter;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.EquipmentStatus;
import com.galravan.uav.data.UserEquipmentDto;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditEquipmentFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {
    /**
     * Callback the host activity implements to learn that an entry was saved or deleted. The
     * fragment checks for it with instanceof and skips the call when the activity doesn't
     * implement it.
     */
    public static interface EditListener {
        void updateEquipment(UserEquipmentDto equipment);

        void deleteEquipment(UserEquipmentDto equipment);
    } // end of interface EditListener

    private static final String TAG = "EditEquipment";
    /**
     * Argument key that carries the equipment id from newInstance to onCreateView.
     */
    private static final String EQIPMENT_ID = "equipmentId";

    /**
     * Full list as loaded from Settings. userEquipment is one element of it, so changes made to
     * userEquipment are saved by storing this list.
     */
    private List<UserEquipmentDto> equipment;
    private UserEquipmentDto userEquipment;
    private EditText nameEdit;
    private EditText shortNameEdit;
    private EditText serialEdit;
    private CheckBox defaultCheck;
    private EditText dateEdit;

    private void cancelClicked() {
        dismiss();
    }

    /**
     * Asks for confirmation first; nothing changes until onConfirm runs.
     */
    private void deleteClicked() {
        UiUtils.showConfirm(R.string.equipment_delete_title, R.string.equipment_delete_info,
                new UiUtils.ConfirmListener() {
                    public void onConfirm() {
                        // Equipment with a negative id is removed, anything else is retired
                        if (userEquipment.getId() < 0) {
                            Log.i(TAG, "Removing equipment");
                            // remove depends on the list still holding this same entry from
                            // onCreateView. If nothing is removed the list is not stored, but the
                            // listener is still called and the dialog still closes.
                            boolean removed = equipment.remove(userEquipment);
                            if (removed) {
                                Settings.storeEquipment(equipment, getContext());
                            } else {
                                Log.i(TAG, "Couldn't remove equipment");
                            }

                        } else {
                            Log.i(TAG, "Setting equipment status to retired");
                            // Retired entries stay in the stored list, so the record is kept; the
                            // activity's list shows only current equipment.
                            userEquipment.setStatus(EquipmentStatus.RETIRED);
                            Settings.storeEquipment(equipment, getContext());
                        }
                        if (getActivity() instanceof EditListener) {
                            EditListener listener = (EditListener) getActivity();
                            listener.deleteEquipment(userEquipment);
                        }
                        dismiss();
                    }
                }, getContext());
    }

    private void editDate() {
        Calendar calendar = Calendar.getInstance();
        // Starts the picker at the saved added date, not at whatever text is in the field.
        calendar.setTime(userEquipment.getAdded());
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.show();

    }

    /**
     * The id goes in the arguments bundle, so it is still there when the framework recreates the
     * fragment.
     */
    public static EditEquipmentFragment newInstance(long equipmentId) {
        EditEquipmentFragment fragment = new EditEquipmentFragment();
        Bundle args = new Bundle();
        args.putLong(EQIPMENT_ID, equipmentId);
        fragment.setArguments(args);
        return fragment;
    }

    private void okClicked() {
        // All checks run before any setter, so a failed check or a date that won't parse returns
        // with the entry unchanged. For example, a blank short name shows the alert and leaves the
        // dialog open.
        if (nameEdit.getText().length() == 0 || shortNameEdit.getText().length() == 0) {
            UiUtils.showAlert(R.string.equip_name_err_title, R.string.equip_name_err_explan,
                    getContext());
            return;
        }
        String dateStr = dateEdit.getText().toString();
        try {
            // The shown text was written in the same Settings date format, by onCreateView or
            // onDateSet, so it parses back unless the user typed something else.
            Date date = Settings.getDateFormat().parse(dateStr);
            userEquipment.setAdded(date);
        } catch (ParseException e) {
            UiUtils.showAlert(R.string.invalid_date, R.string.invalid_date_explan, getActivity());
            return;
        }
        userEquipment.setName(nameEdit.getText().toString());
        userEquipment.setShortName(shortNameEdit.getText().toString());
        userEquipment.setSerial(serialEdit.getText().toString());
        userEquipment.setSelected(defaultCheck.isChecked());
        userEquipment.setUpdated(new Date());

        // Stores the whole list, because the edited object lives inside it.
        Settings.storeEquipment(equipment, getContext());

        // dismiss sits inside this check, so the dialog closes only when the host implements
        // EditListener.
        if (getActivity() instanceof EditListener) {
            ((EditListener) getActivity()).updateEquipment(userEquipment);
            dismiss();
        }
    }

    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.edit_eqip_title);
        View displayView = inflater.inflate(R.layout.fragment_edit_equipment, container, false);

        // Reloads from Settings each time the view is created, so the form shows the stored state.
        equipment = Settings.getEquipment(getContext());
        List<EquipmentDto> availableEquip = Settings.getAvailableEquipment(getContext());
        long equipmentId = getArguments().getLong(EQIPMENT_ID);
        // There is no break here, so if ids repeat the last match wins.
        for (UserEquipmentDto e : equipment) {
            if (e.getId() == equipmentId) {
                userEquipment = e;
            }
        }
        EquipmentDto typeInfo = null;
        // Looks up the type definition by the entry's equipment id to show type, make and model,
        // which this form cannot edit.
        for (EquipmentDto e : availableEquip) {
            if (e.getId() == userEquipment.getEquipmentId()) {
                typeInfo = e;
                break;
            }
        }
        ((TextView) displayView.findViewById(R.id.equip_type_text)).setText(typeInfo
                .getEquipmentType().toString());
        ((TextView) displayView.findViewById(R.id.equip_make_text)).setText(typeInfo
                .getManufacturer());
        ((TextView) displayView.findViewById(R.id.equip_model_text)).setText(typeInfo.getModel());
        dateEdit = (EditText) displayView.findViewById(R.id.equip_added_text);
        dateEdit.setText(Settings.getDateFormat().format(userEquipment.getAdded()));
        dateEdit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                editDate();
            }
        });
        nameEdit = (EditText) displayView.findViewById(R.id.equip_name_edit);
        nameEdit.setText(userEquipment.getName());
        // Puts the cursor at the end of the existing text.
        nameEdit.setSelection(nameEdit.getText().length());
        shortNameEdit = (EditText) displayView.findViewById(R.id.equip_short_name_edit);
        shortNameEdit.setText(userEquipment.getShortName());
        shortNameEdit.setSelection(shortNameEdit.getText().length());
        serialEdit = (EditText) displayView.findViewById(R.id.equip_serial_edit);
        serialEdit.setText(userEquipment.getSerial());
        serialEdit.setSelection(serialEdit.getText().length());
        defaultCheck = (CheckBox) displayView.findViewById(R.id.equip_selected);
        defaultCheck.setChecked(userEquipment.isSelected());
        // Each button routes to one of the private handlers above.
        displayView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteClicked();
            }
        });
        displayView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                okClicked();
            }
        });
        displayView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelClicked();
            }
        });
        return displayView;
    }

    /* (non-Javadoc)
     * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set changes year, month and day but keeps the current time of day. Month is
        // zero-based in both DatePicker and Calendar, so it passes through unchanged.
        calendar.set(year, monthOfYear, dayOfMonth);
        // Only the text field changes here; the entry's added date is updated when OK parses this
        // text.
        dateEdit.setText(Settings.getDateFormat().format(calendar.getTime()));

    }
} // end of class EditEquipmentFragment
