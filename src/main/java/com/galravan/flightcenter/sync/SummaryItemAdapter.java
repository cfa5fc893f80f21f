package com.galravan.flightcenter.sync;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravan.flightcenter.R;
import com.galravan.flightcenter.UiUtils;
import com.galravan.uav.data.EquipmentType;

import java.util.List;

/**
 * Adapter for displaying a list of items in summary list view, this holds list of all summary
 * files and equipment list
 * 
 * Note this adapter class holds on to the actual internal SummaryHandler list - so there is no
 * need to handle updates to summary list
 * 
 * @see SummaryHandler
 */
public class SummaryItemAdapter extends ArrayAdapter<SummaryItem> {

  private static final String TAG = "SummaryItemAdapter";

  /**
   * Buttons and their ids are indexed 0 to 5; equipment choices beyond the sixth are never shown
   * as buttons.
   */
  private static final int BUTTON_COUNT = 6;
  private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
  private static final int[] UNCHECKED_STATE = {};

  /**
   * Formats one date argument as short weekday, short month, day of month, then hour and minute in
   * 24 hour time.
   */
  public static final String DATE_FORMAT = "%1$ta %1$tb %1$td/%1$tH:%1$tM";

  private EquipmentControl equipmentControl;
  private ChangeListener listener;
  private boolean online;

  // Resource ids of equipment check boxes
  private int[] checkBoxIds;

  /**
   * All three icons come from the same upload image, so the adapter shares these drawables across
   * every row.
   */
  private final Drawable syncIconDisabled;
  private final Drawable syncIconEnabled;
  private final Drawable syncIconSynced;

  /** Holder for item in list view */
  private class ViewHolder {
    public ImageView[] buttons;
    public ImageView icon;
    public SummaryItem item;
    public int position;

    public TextView date;
    public TextView name;
    public TextView note;

    /**
     * Handle a check button being clicked
     *
     * A general principal is that only one piece of equipment of each (non controller) category may be
     * selected for each item. E.g. only one battery may be used at once, and battery choices are
     * mutually exclusive.
     *
     * So when this method is called, the new equipment ID is set, then all equipment of same type is
     * removed.
     */
    public void clicked(final int index) {

      // Toggle both the UI and the underlying value without redrawing (we may need to toggle several
      // others).
      Long choiceId = equipmentControl.getChoiceId(index);

      // Position is set in getView before any click can arrive, so a recycled row always acts on
      // the item it currently shows.
      final SummaryItem toggled = getItem(position);
      boolean removed = toggled.toggleEquipment(choiceId);

      // The checked state is set opposite to the return of toggleEquipment, so a true return shows
      // the button unchecked.
      buttons[index].setImageState(removed ? UNCHECKED_STATE : CHECKED_STATE, false);

      EquipmentType equipmentType = equipmentControl.getChoiceType(index);

      // If equipment is not a controller, then all other equipment of same type must be removed
      if (equipmentType != EquipmentType.CONTROLLER) {
        // Controllers are skipped by the check above, so several controllers can stay selected on
        // one item.
        for (int i = 0; i < equipmentControl.getChoiceCount(); i++) {
          if (i != index) {
            EquipmentType check = equipmentControl.getChoiceType(i);
            if (check == equipmentType) {

              // Each other choice of the same type is removed and the summary marked stale, so it
              // is regenerated with the new equipment.
              toggled.removeEquipment(equipmentControl.getChoiceId(i));
              toggled.setSummaryGenerated(false);

              buttons[i].setImageState(UNCHECKED_STATE, false);
            }
          }
        }
      }

      // The listener only flags the item as changed; saving happens later, in the activity's
      // onPause.
      if (listener != null) {
        listener.itemChanged(position);
      }

      // Since summary flag may have changed, make sure main list is redrawn
      notifyDataSetChanged();
    }
  }

  public interface ChangeListener {
    /**
     * Called when the equipment choice for the item changed, so the activity can call save
     */
    void itemChanged(int index);

    void itemSync(int index, SummaryItem item);
  }

  public SummaryItemAdapter(Context context, List<? extends SummaryItem> objects,
      EquipmentControl equipmentControl, ChangeListener listener) {
    // The cast is unchecked but the adapter only reads items, so a list of any subtype is used as
    // is without copying.
    super(context, R.layout.summary_item, (List<SummaryItem>) objects);
    this.equipmentControl = equipmentControl;
    this.listener = listener;
    Resources resources = getContext().getResources();

    checkBoxIds = new int[BUTTON_COUNT];
    // Ids are found by name, check1_button to check6_button; a missing name yields id 0 and a
    // later lookup by that id fails.
    for (int i = 1; i <= BUTTON_COUNT; i++) {
      String name = "check" + i + "_button";
      checkBoxIds[i - 1] = resources.getIdentifier(name, "id", getContext().getPackageName());
      Log.i(TAG, "Got id for resource " + name + " -> " + checkBoxIds[i - 1]);
    }
    syncIconEnabled = resources.getDrawable(R.drawable.ic_cloud_upload);
    syncIconDisabled =
        UiUtils.convertDrawableToGrayScale(resources.getDrawable(R.drawable.ic_cloud_upload));
    syncIconSynced =
        UiUtils.convertDrawableToSelected(resources.getDrawable(R.drawable.ic_cloud_upload));
  }

  public int[] getColumnIds() {
    return checkBoxIds;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final SummaryItem item = getItem(position);

    ViewHolder holder;
    // Click listeners are attached once per inflated row and read the holder's position and item
    // at click time, so recycling stays correct.
    if (convertView == null) {
      holder = new ViewHolder();
      LayoutInflater inflater = LayoutInflater.from(getContext());
      convertView = inflater.inflate(R.layout.summary_item, parent, false);

      holder.name = (TextView) convertView.findViewById(R.id.summary_name);
      holder.date = (TextView) convertView.findViewById(R.id.summary_date);
      holder.note = (TextView) convertView.findViewById(R.id.summary_note);

      // Set a click handler for each check box
      holder.buttons = new ImageView[BUTTON_COUNT];
      for (int i = 1; i <= BUTTON_COUNT; i++) {
        final int buttonIndex = i - 1;
        holder.buttons[buttonIndex] =
            (ImageView) convertView.findViewById(checkBoxIds[buttonIndex]);
        holder.buttons[buttonIndex].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            holder.clicked(buttonIndex);
          }
        });
      }

      // The sync button reads the holder fields, not the captured position, because a recycled row
      // shows another item.
      final ViewHolder thisHolder = holder;
      holder.icon = (ImageView) convertView.findViewById(R.id.sync_button);
      holder.icon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.i(TAG, "Got sync click " + listener);
          if (listener != null) {
            listener.itemSync(thisHolder.position, thisHolder.item);
          }
        }
      });

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.position = position;
    holder.item = item;

    // Title and date
    String summaryFilename = item.getSummaryFilename();
    // Only the text before ".dat" is shown; with no ".dat" the whole filename is kept, e.g.
    // "flight1.dat" becomes "flight1".
    int extension = summaryFilename.indexOf(".dat");
    holder.name.setText(summaryFilename.substring(0, extension < 0 ? summaryFilename.length() : extension));
    holder.name.setEnabled(item.isSummaryGenerated());

    holder.date.setText(String.format(DATE_FORMAT, item.getTelemetryDate()));

    holder.note.setText(item.getNote());

    // Sync needs both a server connection and a generated summary; otherwise the grey icon is
    // shown and clicks are disabled.
    if (online && item.isSummaryGenerated()) {
      if (item.isSynchronized()) {
        holder.icon.setImageDrawable(syncIconSynced);
        holder.icon.setEnabled(true);
      } else {
        holder.icon.setImageDrawable(syncIconEnabled);
        holder.icon.setEnabled(true);
      }
    } else {
      holder.icon.setImageDrawable(syncIconDisabled);
      holder.icon.setEnabled(false);
    }


    for (int i = 0; i < BUTTON_COUNT; i++) {

      // Display only buttons that are in use in UI
      if (i < equipmentControl.getChoiceCount()) {

        // Check if equipment is selected (for either equipment id in slot)
        Long equipmentId = equipmentControl.getChoiceId(i);
        Long oldEquipmentId = equipmentControl.getOldChoiceId(i);
        boolean selected = item.hasEquipment(equipmentId);
        // An item counts as selected if it holds either the current or the older id for the slot,
        // so items saved under an earlier id still show checked.
        if (!selected && (oldEquipmentId != null)) {
          selected = item.hasEquipment(oldEquipmentId);
        }

        holder.buttons[i].setImageState(selected ? CHECKED_STATE : UNCHECKED_STATE, false);
        holder.buttons[i].setVisibility(View.VISIBLE);
      } else {
        holder.buttons[i].setVisibility(View.GONE);
      }
    }

    return convertView;
  }

  public void setOnline(boolean online) {
    this.online = online;
  }


}
