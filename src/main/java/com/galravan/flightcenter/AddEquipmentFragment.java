/*
 * Runs a dialog for adding a piece of user equipment. The user picks a type, then a manufacturer,
 * then a model from the stored equipment definitions, and the name and short name are filled in
 * from that choice. Each spinner's selection callback rebuilds or disables the spinners below it
 * and clears the name. updateOkButton then recomputes whether OK is enabled from the make and
 * model validity flags and the name. The date field opens a date picker whose result comes back
 * through onDateSet. On OK the new entry is appended to the stored equipment list, saved through
 * Settings, and passed to the hosting activity if it listens for edits.
 */
package com.galravan.flightcenter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.EquipmentStatus;
import com.galravan.uav.data.EquipmentType;
import com.galravan.uav.data.UserEquipmentDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddEquipmentFragment extends DialogFragment
    implements DatePickerDialog.OnDateSetListener {

  /**
   * Position passed to the selection handlers when a spinner reports nothing selected;
   * typeSelected and makeSelected treat it like the hint at position 0.
   */
  private static final int NOTHING = -1;
  private static final String TAG = "AddEquipment";

  /**
   * Equipment already stored, loaded in onCreateView; it is used for unique names and short names,
   * and it is extended and saved on OK.
   */
  private List<UserEquipmentDto> userEquipment;
  private EditText dateEdit;
  private Spinner typeSpinner;
  private Spinner makeSpinner;
  private Spinner modelSpinner;
  /**
   * All available equipment definitions; the make and model lists are filtered from it.
   */
  private List<EquipmentDto> definitions;
  private ArrayList<CharSequence> makeList;
  private ArrayAdapter<CharSequence> makeAdapter;
  /**
   * Placeholder shown at model position 0, with a null id.
   */
  private SimpleModel hintModel;
  private ArrayList<SimpleModel> modelList;
  private ArrayAdapter<SimpleModel> modelAdapter;
  private Date addedDate;
  private EditText nameEdit;
  private EditText shortNameEdit;
  private EditText serialEdit;
  /**
   * Validity flags for the make and model choices; both must be true, with a non-empty name, for
   * OK to be enabled.
   */
  private boolean makeIsValid;
  private boolean modelIsValid;
  private Button okButton;
  private CheckBox defaultCheck;
  /**
   * Definition of the chosen model; its id becomes the new entry's equipment id on OK.
   */
  private EquipmentDto currentDefinition;
  /**
   * Last short name filled in automatically, so checkShortName can tell it from one the user typed
   * and replace it.
   */
  private String generatedShortName;

  /**
   * Fills an empty or generated short name from the first character of the name plus the lowest
   * counter not already used by stored equipment, e.g. "Quad" with Q1 and Q2 taken gives Q3. A
   * short name the user typed is left alone.
   */
  private void checkShortName() {
    List<String> shortNames = new ArrayList<>();
    if (userEquipment != null) {
      for (UserEquipmentDto e : userEquipment) {
        shortNames.add(e.getShortName());
      }
    }

    if ((shortNameEdit.getText().length() == 0
        || shortNameEdit.getText().toString().equals(generatedShortName))
        && (nameEdit.getText().length() != 0)) {
      String name = nameEdit.getText().toString();
      // The name is non-empty here, so taking its first character cannot fail.
      String shortName = name.substring(0, 1);
      int c = 1;
      while (shortNames.contains(shortName + c)) {
        c++;
      }
      shortName += c;
      shortNameEdit.setText(shortName);
      generatedShortName = shortName;
    }
  }

  /**
   * Resets the make spinner to only the hint, greys it out and marks the make invalid; the
   * selected view can be null, hence the check.
   */
  private void disableMakeSpinner() {
    makeList.clear();
    makeList.add(getContext().getString(R.string.spin_make_hint));
    makeSpinner.setEnabled(false);
    makeAdapter.notifyDataSetChanged();
    if (makeSpinner.getSelectedView() != null) {
      makeSpinner.getSelectedView().setEnabled(false);
    }
    makeIsValid = false;
  }

  /**
   * Same as disableMakeSpinner but for the model list, whose only entry becomes hintModel.
   */
  private void disableModelSpinner() {
    modelList.clear();
    modelList.add(hintModel);
    modelSpinner.setEnabled(false);
    modelAdapter.notifyDataSetChanged();
    if (modelSpinner.getSelectedView() != null) {
      modelSpinner.getSelectedView().setEnabled(false);
    }
    modelIsValid = false;
  }

  /**
   * Opens a date picker at the current added date; the chosen date returns via onDateSet because
   * this fragment is the listener.
   */
  private void editDate() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(addedDate);
    DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH));
    dialog.show();
  }

  /**
   * Builds the type list with the hint first, so spinner position p maps to
   * EquipmentType.values()[p - 1].
   */
  private ArrayAdapter<CharSequence> getTypeAdapter() {
    List<CharSequence> types = new ArrayList<>();
    types.add(getContext().getString(R.string.spin_type_hint));
    for (EquipmentType type : EquipmentType.values()) {
      types.add(type.toString());
    }
    return new ArrayAdapter<CharSequence>(getContext(),
        android.R.layout.simple_spinner_dropdown_item, types);
  }

  /**
   * Position 0 (the hint) or NOTHING makes the make invalid and empties the model spinner; any
   * other position reloads the models for that manufacturer. The name is cleared because it came
   * from the previous model, which also keeps OK disabled.
   */
  private void makeSelected(int selected) {
    Log.i(TAG, "Make selected " + selected);
    makeIsValid = (selected > 0);
    if (!makeIsValid) {
      disableModelSpinner();
    } else {
      updateModelSpinner(makeList.get(selected));
    }
    nameEdit.setText("");
    updateOkButton();
  }

  /**
   * Looks up the chosen model's definition by id and fills the name from it. Position 0 is the
   * hint, so the definition is dropped. If no definition matches the id, the previous one is kept
   * and only a log line is written.
   */
  private void modelSelected(int position) {
    SimpleModel model = modelList.get(position);
    Long modelId = model.id;
    Log.i(TAG, "Model selected is " + position + " id " + modelId);
    modelIsValid = (position > 0);
    if (!modelIsValid) {
      currentDefinition = null;
    } else {
      boolean found = false;
      for (EquipmentDto equip : definitions) {
        if (equip.getId().equals(modelId)) {
          selectModelDefinition(equip);
          found = true;
          break;
        }
      }
      if (!found) {
        Log.i(TAG, "Model not found!");
      }
    }

    updateOkButton();
  }

  /**
   * Creates the dialog with no arguments; all state is built in onCreateView.
   */
  public static AddEquipmentFragment newInstance() {
    AddEquipmentFragment fragment = new AddEquipmentFragment();
    return fragment;
  }

  /**
   * Refuses to save with an empty name or short name, showing an alert instead. Otherwise it
   * builds a current-status entry whose added and updated dates are both the chosen date, appends
   * it, stores the whole list and closes the dialog.
   */
  private void okClicked() {
    if ((nameEdit.getText().length() == 0)
        || (shortNameEdit.getText().length() == 0)) {
      UiUtils.showAlert(R.string.equip_name_err_title,
          R.string.equip_name_err_explan, getContext());
      return;
    }

    UserEquipmentDto eq = new UserEquipmentDto();
    eq.setId(Settings.getNewEquipmentId(getContext()));
    eq.setAdded(addedDate);
    eq.setUpdated(addedDate);
    // currentDefinition is set by selectModelDefinition when a model is chosen; OK is enabled only
    // while a model position above 0 is selected.
    eq.setEquipmentId(currentDefinition.getId());
    eq.setName(nameEdit.getText().toString());
    eq.setShortName(shortNameEdit.getText().toString());
    eq.setSerial(serialEdit.getText().toString());
    eq.setStatus(EquipmentStatus.CURRENT);
    eq.setSelected(defaultCheck.isChecked());

    // The stored list may be null, as checkShortName also allows, so a new one is started.
    if (userEquipment == null) {
      userEquipment = new ArrayList<>();
    }
    userEquipment.add(eq);
    Settings.storeEquipment(userEquipment, getContext());

    Activity activity = getActivity();
    // The host activity is told about the new entry only if it implements the edit listener.
    if (activity instanceof EditEquipmentFragment.EditListener) {
      ((EditEquipmentFragment.EditListener) activity).updateEquipment(eq);
    }
    dismiss();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    // Sets up the views in this order: the date, then the stored definitions and equipment that
    // the spinners read, then the three chained spinners with those below type starting disabled,
    // then the name fields, and finally the buttons, finishing with OK disabled.
    getDialog().setTitle(R.string.add_eqip_title);

    View fragmentView = inflater.inflate(
        R.layout.fragment_add_equipment, container, false);

    // The added date defaults to now until the picker changes it.
    addedDate = new Date();
    dateEdit = (EditText) fragmentView.findViewById(R.id.equip_added_text);
    dateEdit.setText(Settings.getDateFormat().format(addedDate));
    dateEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editDate();
      }
    });

    definitions = Settings.getAvailableEquipment(getContext());
    userEquipment = Settings.getEquipment(getContext());

    typeSpinner = (Spinner) fragmentView.findViewById(R.id.spin_type);
    makeSpinner = (Spinner) fragmentView.findViewById(R.id.spin_make);
    modelSpinner = (Spinner) fragmentView.findViewById(R.id.spin_model);

    ArrayAdapter<CharSequence> typeAdapter = getTypeAdapter();
    typeSpinner.setAdapter(typeAdapter);
    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        typeSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        typeSelected(NOTHING);
      }
    });

    makeList = new ArrayList<>();
    makeAdapter = new ArrayAdapter<CharSequence>(getContext(),
        android.R.layout.simple_spinner_dropdown_item, makeList);
    makeSpinner.setAdapter(makeAdapter);
    // Starts with only the hint and stays disabled until a type is chosen.
    disableMakeSpinner();
    makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        makeSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        makeSelected(NOTHING);
      }
    });

    // Built once and reused as entry 0 each time the model list is rebuilt.
    hintModel = new SimpleModel(
        getContext().getString(R.string.spin_model_hint), null);
    modelList = new ArrayList<>();
    modelAdapter = new ArrayAdapter<SimpleModel>(getContext(),
        android.R.layout.simple_spinner_dropdown_item, modelList);
    modelSpinner.setAdapter(modelAdapter);
    disableModelSpinner();
    modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        modelSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        modelSelected(NOTHING);
      }
    });

    nameEdit = (EditText) fragmentView.findViewById(R.id.equip_name_edit);
    // The short name is generated when the name field loses focus or the keyboard's Done action is
    // pressed; returning false leaves the default Done handling in place.
    nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          checkShortName();
        }
      }
    });
    nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          checkShortName();
        }
        return false;
      }
    });

    shortNameEdit = (EditText) fragmentView.findViewById(R.id.equip_short_name_edit);
    serialEdit = (EditText) fragmentView.findViewById(R.id.equip_serial_edit);

    defaultCheck = (CheckBox) fragmentView.findViewById(R.id.equip_selected);

    okButton = (Button) fragmentView.findViewById(R.id.ok_button);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        okClicked();
      }
    });
    View cancelButton = fragmentView.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    // No make or model is valid yet, so this disables OK.
    updateOkButton();
    return fragmentView;
  }

  /**
   * Calendar.getInstance keeps the current time of day and only the year, month and day are
   * replaced; the month is zero-based in both DatePicker and Calendar.
   */
  @Override
  public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    cal.set(year, month, day);
    dateEdit.setText(Settings.getDateFormat().format(cal.getTime()));
    addedDate = cal.getTime();
  }

  /**
   * Sets the name to a unique one for this definition among the stored equipment, then regenerates
   * the short name from it, replacing a generated short name but not a typed one.
   */
  private void selectModelDefinition(EquipmentDto newDefinition) {
    nameEdit.setText(EquipmentActivity.getUniqueName(userEquipment,
        newDefinition));
    checkShortName();
    currentDefinition = newDefinition;
  }

  /**
   * A position p above 0 selects EquipmentType.values()[p - 1], so position 1 is the first type.
   * The model spinner is reset either way because the make selection restarts at the hint.
   */
  private void typeSelected(int position) {
    Log.i(TAG, "Type selected: " + position);
    if (position <= 0) {
      disableMakeSpinner();
      disableModelSpinner();
    } else {
      updateMakeSpinner(EquipmentType.values()[position - 1]);
      disableModelSpinner();
    }
    nameEdit.setText("");
    updateOkButton();
  }

  /**
   * Lists each manufacturer of the given type once, after the hint, in the order first met in
   * definitions. The selection is reset to the hint, so the make stays invalid until the user
   * picks one.
   */
  private void updateMakeSpinner(EquipmentType type) {
    Log.i(TAG, "Equipment type is " + type);
    makeList.clear();
    makeList.add(getContext().getString(R.string.spin_make_hint));
    for (EquipmentDto equip : definitions) {
      if (equip.getEquipmentType() == type) {
        if (!makeList.contains(equip.getManufacturer())) {
          makeList.add(equip.getManufacturer());
        }
      }
    }
    makeSpinner.setSelection(0);
    makeSpinner.setEnabled(true);
    makeSpinner.getSelectedView().setEnabled(true);
    makeAdapter.notifyDataSetChanged();
    makeIsValid = false;
  }

  /**
   * Lists the models whose type matches the type spinner and whose manufacturer equals the given
   * one, each keeping its definition id for modelSelected. The type spinner is at a position above
   * 0 here, because the make spinner is only enabled after a type is chosen.
   */
  private void updateModelSpinner(CharSequence manufacturer) {
    modelList.clear();
    modelList.add(hintModel);
    EquipmentType type = EquipmentType.values()[typeSpinner.getSelectedItemPosition()
        - 1];
    Log.i(TAG,
        "Manufacturer is " + manufacturer + " type is " + type);

    for (EquipmentDto equip : definitions) {
      if (equip.getEquipmentType() == type) {
        if (equip.getManufacturer().equals(manufacturer)) {
          modelList.add(new SimpleModel(equip.getModel(), equip.getId()));
        }
      }
    }
    modelSpinner.setSelection(0);
    modelSpinner.setEnabled(true);
    modelSpinner.getSelectedView().setEnabled(true);
    modelAdapter.notifyDataSetChanged();
    modelIsValid = false;
  }

  /**
   * Called after each selection change; the name check matters because the name is cleared on
   * every type and make change.
   */
  private void updateOkButton() {
    boolean valid = makeIsValid && modelIsValid
        && (nameEdit.getText().length() > 0);
    okButton.setEnabled(valid);
  }

  /**
   * Model spinner entry: the adapter shows toString, which is the model text, while id links back
   * to the definition; the hint entry has a null id.
   */
  private class SimpleModel {

    private final String model;
    private final Long id;

    public SimpleModel(String model, Long id) {
      this.model = model;
      this.id = id;
    }

    @Override
    public String toString() {
      return model;
    }
  }
}
