/*
 * Activity that lists the user's current equipment and opens dialogs to add, edit, share or pick a
 * pack of equipment. It keeps two in-memory lists, userEquipment (current entries shown through
 * EquipmentAdapter) and availableEquipment (type definitions), and refills both from Settings.
 * Changes come back through callbacks: checkChanged from the adapter, updateEquipment and
 * deleteEquipment from EditEquipmentFragment, and packSelected, which builds new entries with
 * unique names and short names. The shown list leaves out retired entries, so storeEquipment
 * merges them back before each save.
 */
package com.galravan.flightcenter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.EquipmentStatus;
import com.galravan.uav.data.EquipmentType;
import com.galravan.uav.data.PackDto;
import com.galravan.uav.data.PackItemDto;
import com.galravan.uav.data.UserEquipmentDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EquipmentActivity extends AppCompatActivity implements EquipmentAdapter.CheckListener,
        EditEquipmentFragment.EditListener {
    private static final String TAG = "EquipmentActivity";

    /**
     * Owned by this activity and shared by reference with the adapter, so it is cleared and
     * refilled in place rather than replaced.
     */
    private List<UserEquipmentDto> userEquipment = new ArrayList<UserEquipmentDto>();
    private List<EquipmentDto> availableEquipment = new ArrayList<EquipmentDto>();
    private EquipmentAdapter adapter;
    private View addButton;
    private Button shareButton;

    /**
     * Set when the pack dialog is shown, so onResume offers packs at most once per activity
     * instance.
     */
    private boolean offeredPack;

    private void addEquipment() {
        FragmentManager fm = getSupportFragmentManager();
        Log.i(TAG, "Adding equipment");
        AddEquipmentFragment eqipment = AddEquipmentFragment.newInstance();
        eqipment.show(fm, "add_equipment");

    }

    private void addPack() {
        offeredPack = true;
        FragmentManager fm = getSupportFragmentManager();
        PackFragment packFragment = new PackFragment();
        packFragment.show(fm, "select_pack");
    }

    
    private void editItem(UserEquipmentDto equipemnt) {
        FragmentManager fm = getSupportFragmentManager();
        Log.i(TAG, "Editing item " + equipemnt.getId());
        EditEquipmentFragment eqipment = EditEquipmentFragment.newInstance(equipemnt.getId());
        eqipment.show(fm, "edit_equipment");
    }

    /**
     * Public entry point: passes count 1 and sub 1, so a unique name gets no suffix unless the
     * plain name or "name 1" is already taken, and a suffix then starts at 2.
     */
    public static String getUniqueName(List<UserEquipmentDto> equipment, EquipmentDto definition) {
        // Collects names only; the list passed in is not changed.
        List<String> names = new ArrayList<String>();
        if (equipment != null) {
            for (UserEquipmentDto e : equipment) {
                names.add(e.getName());
            }
        }
        return getUniqueName(names, 1, definition, 1);
    }

    /**
     * Changes shorts: the chosen short name is added, so later calls in the same pack loop skip
     * it.
     */
    private String getUniqueShortName(final List<String> shorts, String name) {
        // Short names are always first letter + a number
        int num = 1;
        while( true) {
            String first = name.substring(0, 1);
            // Example: for name "Camera 2" with "C1" already taken, "C1" is tried first and "C2"
            // is returned.
            String shortName = first + num++;
            if (!shorts.contains(shortName)) {
                // Keep track of short names so they don't get reused
                shorts.add(shortName); 
                return shortName;
            }
        }
    }

    /**
     * Load the user's equipment that hasn't been retired
     */
    private void loadUserEquipment() {
        // Clears and refills in place, so the adapter, which holds this same list, sees the new
        // contents.
        userEquipment.clear();
        List<UserEquipmentDto> equipment = Settings.getEquipment(this);
        if (equipment != null) {
            for (UserEquipmentDto e : equipment) {
                // Only display equipment that hasn't been retired
                if (e.getStatus() == EquipmentStatus.CURRENT) {
                    userEquipment.add(e);
                    // See if the control unit is available to enable share button
                    for( EquipmentDto auto : availableEquipment) {
                        if(auto.getId() == e.getEquipmentId()) {
                            if (auto.getEquipmentType() == EquipmentType.CONTROLLER) {
                                // Enabled when any current entry is a controller; this method only
                                // enables the button.
                                shareButton.setEnabled(true);
                            }
                        }
                        
                    }
                }
            }
        }
    }

    /**
     * Stores the listed equipment with the retired equipment that the list leaves out.
     */
    private void storeEquipment() {
        // Starts from a copy of the shown list, so adding the retired entries doesn't put them on
        // screen.
        List<UserEquipmentDto> equipment = new ArrayList<UserEquipmentDto>(userEquipment);
        List<UserEquipmentDto> stored = Settings.getEquipment(this);
        if (stored != null) {
            for (UserEquipmentDto e : stored) {
                // Anything not CURRENT is taken from storage unchanged, because userEquipment
                // never holds it.
                if (e.getStatus() != EquipmentStatus.CURRENT) {
                    equipment.add(e);
                }
            }
        }
        Settings.storeEquipment(equipment, this);
    }

    private void setupSharing() {
        FragmentManager fm = getSupportFragmentManager();
        Log.i(TAG, "Setup sharing");
        SetupSharingFragment shareSetup = SetupSharingFragment.newInstance();
        shareSetup.show(fm, "setup_sharing");
    }

    /* (non-Javadoc)
     * @see com.galravan.flightcenter.EquipmentAdapter.CheckListener#checkChanged(com.galravan.uav.data.UserEquipmentDto, boolean)
     */
    @Override
    public void checkChanged(UserEquipmentDto equipment, boolean isChecked) {
        // The adapter has already set the entry's selected flag, so storing is all that remains.
        Log.i(TAG, "Check changed " + equipment.getName() + " -> " + isChecked);
        // Store changes
        storeEquipment();
    }

    /* (non-Javadoc)
     * @see com.galravan.flightcenter.EditEquipmentFragment.EditListener#deleteEquipment(com.galravan.uav.data.UserEquipmentDto)
     */
    @Override
    public void deleteEquipment(UserEquipmentDto equipment) {
        Log.i(TAG, "Deleting equipment " + equipment);
        // Reloading drops the deleted entry: a removed one is gone from storage and a retired one
        // is filtered out.
        loadUserEquipment();
        adapter.notifyDataSetChanged();
        // If the deleted entry was the one being shared as, sharing is turned off and the user is
        // told.
        if (equipment.getId().equals(Settings.getShareAs(this))) {
            UiUtils.showAlert(R.string.share_disabled_title, R.string.share_disabled_explan, this);
            Settings.setShareAs(null, this);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment);
        // Get the list of equipment the user can have
        List<EquipmentDto> definition = Settings.getAvailableEquipment(this);
        if (definition != null) {
            availableEquipment.addAll(definition);
        }
        Log.i(TAG, "Available Equipment "
                + (definition == null ? "null" : definition.size()));
        // Adapter over the list of the user's equipment
        adapter = new EquipmentAdapter(this, userEquipment, availableEquipment, this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.fragment_equip_header, null);
        ListView equipList = (ListView) findViewById(R.id.equipment_list);
        equipList.addHeaderView(header);
        equipList.setAdapter(adapter);
        equipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Click on item at position " + position);
                // Ignore fist position because it is the header
                if (position > 0) {
                    UserEquipmentDto equipment = adapter.getItem(position - 1);
                    editItem(equipment);
                }
            }
        });

        addButton = findViewById(R.id.equip_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addEquipment();
            }
        });
        shareButton = (Button) findViewById(R.id.equip_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setupSharing();
            }
        });

        findViewById(R.id.share_help_icon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtils.showAlert(R.string.share_help_title,
                        R.string.share_help_message, EquipmentActivity.this);
            }
        });
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadUserEquipment();

        availableEquipment.clear();
        List<EquipmentDto> avail = Settings.getAvailableEquipment(this);
        if (avail != null) {
            availableEquipment.addAll(avail);
        }

        // Nothing can be added while no definitions are known.
        addButton.setEnabled(availableEquipment.size() > 0);
        
        // Offer pack selection once when the user has no equipment yet
        if (userEquipment.isEmpty() && !offeredPack && Settings.getPacks(this) != null) {
            addPack();
        }
        adapter.notifyDataSetChanged();
    }

    public void packSelected(PackDto pack) {
        Log.i(TAG, "Selected pack " + pack);

        // User has selected a pack so add all the equipment in it
        List<String> names = new ArrayList<String>();
        List<String> shortNames = new ArrayList<String>();
        for (UserEquipmentDto e : userEquipment) {
            names.add(e.getName());
            if (e.getShortName() != null) {
                shortNames.add(e.getShortName());
            }
        }
        for (PackItemDto item : pack.getItems()) {
            EquipmentDto definition = null;
            // A pack item whose equipment id has no definition is skipped without notice.
            for( EquipmentDto e : availableEquipment ) { 
                if( e.getId().equals(item.getEquipmentId())) {
                    definition = e;
                    break;
                }
            }
            if( definition != null) {
                for( int sub = 0; sub < item.getCount(); sub++) {
                    UserEquipmentDto equip = new UserEquipmentDto();
                    equip.setAdded(new Date());
                    equip.setUpdated(new Date());
                    equip.setEquipmentId(definition.getId());
                    // Generate equipment names based on model
                    String name = getUniqueName(names, item.getCount(), definition, sub);
                    String shortName = getUniqueShortName(shortNames, name);
                    equip.setName(name);
                    equip.setShortName(shortName);
                    names.add(name);
                    equip.setStatus(EquipmentStatus.CURRENT);
                    
                    // See if there isn't already equipment of this type associated with aircraft
                    // If not, make this the default
                    boolean defaultEquip = true;
                    for( UserEquipmentDto ue : userEquipment ) {
                        if (ue.getEquipmentId() == definition.getId()) {
                            defaultEquip = false;
                        }
                    }
                    // Each entry gets a fresh id from Settings.
                    equip.setId(Settings.getNewEquipmentId(this));
                    equip.setSelected(defaultEquip);
                    userEquipment.add(equip);
                    Log.i(TAG, "Adding new equipment id " + equip.getEquipmentId() + " -> " + name);
                    
                    // If we added the controller then we need to enable sharing
                    if (definition.getEquipmentType() == EquipmentType.CONTROLLER) {
                        shareButton.setEnabled(true);
                    }
                }
            }
        }
        // Stores and refreshes once, after all pack items are added.
        storeEquipment();
        adapter.notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see com.galravan.flightcenter.EditEquipmentFragment.EditListener#updateEquipment(com.galravan.uav.data.UserEquipmentDto)
     */
    @Override
    public void updateEquipment(UserEquipmentDto equipment) {
        Log.i(TAG, "Equipment edited " + equipment);
        // The dialog has already stored the change; reloading picks up the edited values and drops
        // a retired entry.
        loadUserEquipment();
        adapter.notifyDataSetChanged();
    }

    /**
     * A number is added when the plain name or "name 1" is taken, or when more than one of the
     * item is being added. The search then starts at sub + 1 and takes the first free number.
     * Example: names ["Camera"], count 1, sub 1 gives "Camera 2"; empty names with count 1 give
     * "Camera".
     */
    private static String getUniqueName(List<String> names, int count, EquipmentDto equip, int sub) {
        if (names.contains(equip.getName() + " 1") || names.contains(equip.getName()) || count > 1) {
            int i=sub+1;
            while (true) {
                String name = equip.getName() +" "+ (i++); 
                if( !names.contains(name)) {
                    return name;
                }
            }
        } else {
            return equip.getName();
        }
    }
} // end of class EquipmentActivity
