/*
 * List adapter that shows each user equipment entry with its type, make and model, taken from a
 * shared list of definitions, plus a checkbox for the entry's selected flag. Rows are recycled
 * through an EquipmentHolder stored as the view tag. The holder is also the checkbox listener, so
 * a tick writes straight to the row's current entry and then tells the CheckListener.
 */
package com.galravan.flightcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.UserEquipmentDto;

import java.util.List;

public class EquipmentAdapter extends ArrayAdapter<UserEquipmentDto> {
    public static interface CheckListener {

        void checkChanged(UserEquipmentDto item, boolean selected);
    } // end of interface CheckListener

    /**
     * The caller's list, kept by reference, so later changes to it are used on the next getView.
     */
    private List<EquipmentDto> equipmentDefinitions;
    private CheckListener listener;

    public EquipmentAdapter(Context context, List<UserEquipmentDto> userEquipment,
            List<EquipmentDto> equipmentDefinitions, CheckListener listener) {
        super(context, R.layout.fragment_equipment, userEquipment);
        this.equipmentDefinitions = equipmentDefinitions;
        this.listener = listener;
    }

    /**
     * Linear search by id; returns null when no definition matches.
     */
    private EquipmentDto getDefinitionFor(long equipmentId) {
        for (EquipmentDto d : equipmentDefinitions) {
            if (d.getId() == equipmentId) {
                return d;
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserEquipmentDto equipment = getItem(position);
        EquipmentHolder holder = null;
        // A new row is inflated once and its views cached in a holder; a recycled row reuses its
        // tag.
        if (convertView == null) {
            holder = new EquipmentHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.fragment_equipment, parent, false);
            holder.typeView = (TextView) convertView.findViewById(R.id.equip_type_text);
            holder.makeView = (TextView) convertView.findViewById(R.id.equip_make_text);
            holder.modelView = (TextView) convertView.findViewById(R.id.equip_model_text);
            holder.nameView = (TextView) convertView.findViewById(R.id.equip_name_text);
            holder.serialView = (TextView) convertView.findViewById(R.id.equip_serial_text);
            holder.addedDate = (TextView) convertView.findViewById(R.id.equip_added_date);
            holder.selectedCheck = (CheckBox) convertView.findViewById(R.id.equip_selected);
            // The listener is set once per row view, not per bind, and reads holder.equipment at
            // the moment of the tick.
            holder.selectedCheck.setOnCheckedChangeListener(holder);
            convertView.setTag(holder);
        } else {
            holder = (EquipmentHolder) convertView.getTag();
        }
        // Set before setChecked below. If binding changes the checkbox state, the listener fires
        // and writes the value back to this item, the one being shown, rather than to the row's
        // previous item.
        holder.equipment = equipment;
        // Fill in the details only when the equipment definition is known
        EquipmentDto definition = getDefinitionFor(equipment.getEquipmentId());
        // Without a definition the type, make and model are left blank.
        if (definition != null) {
            holder.typeView.setText(definition.getEquipmentType().toString());
            holder.makeView.setText(definition.getManufacturer());
            holder.modelView.setText(definition.getModel());
        } else {
            holder.typeView.setText("");
            holder.makeView.setText("");
            holder.modelView.setText("");
        }
        holder.nameView.setText(equipment.getName());
        holder.serialView.setText(equipment.getSerial());
        holder.addedDate.setText(Settings.getDateFormat().format(equipment.getAdded()));
        holder.selectedCheck.setChecked(equipment.isSelected());
        return convertView;
    }

    /**
     * One per row view; holds the cached child views and the entry currently bound to the row.
     */
    private class EquipmentHolder implements CompoundButton.OnCheckedChangeListener {
        TextView typeView;
        TextView makeView;
        TextView modelView;
        TextView nameView;
        TextView serialView;
        TextView addedDate;
        CheckBox selectedCheck;
        UserEquipmentDto equipment;

        /* (non-Javadoc)
         * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Updates the in-memory entry first and leaves saving it to the listener.
            equipment.setSelected(isChecked);
            listener.checkChanged(equipment, isChecked);
        }
    } // end of class EquipmentHolder
} // end of class EquipmentAdapter
