/*
 * Shows the summary list held by SummaryHandler, with one check column per quick-choice piece of
 * equipment, a spinner for choosing those columns, and bars that prompt for equipment setup or
 * sharing. onCreate wires the adapters, header and buttons. onResume reloads equipment, bars,
 * column headers and the summary list, and starts network listening. onPause stores the quick
 * choices, stops listening, and saves the list only if an item was edited. Clicking a row runs a
 * background SummaryTask when no summary exists yet, then opens SummaryActivity, while SyncManager
 * and dialog callbacks redraw rows or recheck the bars.
 */
package com.galravan.flightcenter.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galravan.flightcenter.EquipmentActivity;
import com.galravan.flightcenter.R;
import com.galravan.flightcenter.Settings;
import com.galravan.flightcenter.SetupSharingFragment;
import com.galravan.flightcenter.SummaryActivity;
import com.galravan.flightcenter.UiUtils;
import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.EquipmentStatus;
import com.galravan.uav.data.EquipmentType;
import com.galravan.uav.data.UserEquipmentDto;

import java.util.ArrayList;
import java.util.List;

public class SummaryListActivity extends AppCompatActivity implements SummaryItemAdapter.ChangeListener,
    QuickChoiceAdapter.ChoiceChangeListener, SetupSharingFragment.SharingListener,
    SyncManager.SyncManagerListener, SyncFragment.SyncListener {

  private static final String TAG = "SummaryListActivity";


  /**
   * Set by itemChanged when an equipment check is toggled and cleared at the end of onResume, so
   * onPause writes the summary list only after edits made since the last resume.
   */
  private boolean changed;
  /**
   * Shared with itemAdapter, which reads the current quick choices from it to decide which check
   * buttons each row shows.
   */
  private EquipmentControl equipmentControl;
  private SummaryItemAdapter itemAdapter;

  // Quick column configuration
  private QuickChoiceAdapter choiceAdapter;
  private Spinner choiceSpinner;
  /**
   * Backing list of choiceAdapter, rebuilt by updateQuickChoice with a title entry first and then
   * one entry per current piece of equipment.
   */
  private List<CheckableChoice> quickChoiceList;
  private TextView serverStatusText;
  /**
   * Found with the adapter's check-button ids, so header view i labels check button i in every
   * row.
   */
  private TextView[] columnViews;
  private SyncManager syncManager;

  // Small header bars
  private View topBar;
  private View syncBar;
  private View shareBar;

  // List views
  private ListView summaryList;
  private View listHeader;

  private void editEquipment() {
    Intent intent = new Intent(this, EquipmentActivity.class);
    startActivity(intent);
  }

  /**
   * Reloads equipment and quick choices from Settings, then picks which bars to show from the
   * sharing state and the equipment owned.
   */
  private void equipmentChanged() {
    List<UserEquipmentDto> userEquipment = Settings.getEquipment(this);
    equipmentControl.refresh(userEquipment, Settings.getQuickChoice(this));
    updateQuickChoice(userEquipment);

    boolean sharing = userEquipment != null && Settings.getShareAs(this) != null;

    topBar.setVisibility(sharing ? View.VISIBLE : View.GONE);

    boolean hasController = false;
    // Controllers are looked for only when not sharing, so while sharing hasController stays false
    // and the share bar is hidden.
    if ((userEquipment != null) && (Settings.getShareAs(this) == null)) {
      for (UserEquipmentDto userEquip : userEquipment) {
        EquipmentDto definition = equipmentControl.getDefinition(userEquip);
        if ((definition != null) && (definition.getEquipmentType() == EquipmentType.CONTROLLER)) {
          hasController = true;
        }
      }
    }
    // Worked cases: sharing with equipment shows only the top bar; not sharing with a controller
    // shows only the share bar; not sharing without a controller, or with null equipment, shows
    // only the sync bar.
    syncBar.setVisibility(sharing || hasController ? View.GONE : View.VISIBLE);
    shareBar.setVisibility(hasController ? View.VISIBLE : View.GONE);
  }

  private void setupSharing() {
    FragmentManager manager = getSupportFragmentManager();
    Log.i(TAG, "Setup sharing");
    SetupSharingFragment fragment = SetupSharingFragment.newInstance();

    // Show dialog with attached fragment
    fragment.show(manager, "setup_sharing");
  }

  /**
   * Start activity to show the stats
   */
  private void showStats(SummaryItem item) {
    // Reached after generation too, and SummaryTask clears the generated flag when writing fails,
    // so a failed generation ends in this alert instead of opening the stats.
    if (!item.isSummaryGenerated()) {
      UiUtils.showAlert(R.string.missing_telemetry_title, R.string.missing_telemetry_message, this);
      return;
    }

    Intent summaryIntent = new Intent(this, SummaryActivity.class);
    summaryIntent.putExtra(SummaryActivity.SUMMARY_FILE_EXTRA, item.getSummaryFilename());
    startActivity(summaryIntent);
  }

  /**
   * Called when a summary is clicked - generate if necessary then start new activity
   */
  private void summaryClicked(final SummaryItem item) {

    // Generation runs off the UI thread; complete arrives through onPostExecute on the UI thread,
    // so dismissing the dialog and starting the activity there is allowed.
    if (!item.isSummaryGenerated()) {
      Log.i(TAG, "Generating summary");
      final ProgressDialog progress = new ProgressDialog(this);
      progress.setTitle(R.string.summary_progress_title);
      progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progress.show();

      String userEmail = Settings.getUserEmail(this);
      new SummaryTask(userEmail, new SummaryTask.SummaryListener() {
        @Override
        public void complete() {
          progress.dismiss();
          showStats(item);
        }

        @Override
        public void progress(int current, int total) {
          // The total is only known once the task computes its expected event count, so the
          // maximum is set again on every update.
          progress.setMax(total);
          progress.setProgress(current);
        }
      }).execute(item);
    } else {
      showStats(item);
    }
  }

  /**
   * Shows header column i only when a quick choice exists at index i; every column is hidden when
   * the choice list is null.
   */
  private void updateHeader() {
    List<EquipmentControl.QuickChoice> choiceList = equipmentControl.getChoiceList();
    for (int i = 0; i < columnViews.length; i++) {
      if ((choiceList != null) && (i < choiceList.size())) {
        EquipmentControl.QuickChoice choice = choiceList.get(i);
        columnViews[i].setText(choice.shortName);
        columnViews[i].setVisibility(View.VISIBLE);
      } else {
        columnViews[i].setVisibility(View.GONE);
      }
    }
  }


  /**
   * Only equipment with status CURRENT is offered, and each entry starts selected when
   * equipmentControl already lists its id as a quick choice.
   */
  private void updateQuickChoice(List<UserEquipmentDto> userEquipment) {
    quickChoiceList.clear();

    CheckableChoice titleChoice = new CheckableChoice();
    titleChoice.setTitle(getResources().getString(R.string.quick_dropdown));
    quickChoiceList.add(titleChoice);

    if (userEquipment != null) {
      for (UserEquipmentDto userDto : userEquipment) {
        if (userDto.getStatus() != EquipmentStatus.CURRENT) {
          continue;
        }
        CheckableChoice choice = new CheckableChoice();
        choice.setTitle(userDto.getName() + " (" + userDto.getShortName() + ")");
        choice.setEquipmentId(userDto.getId());

        choice.setSelected(equipmentControl.isQuickChoice(userDto.getId()));
        quickChoiceList.add(choice);
      }
    }

    choiceAdapter.notifyDataSetChanged();
  }

  ///////////////
  // Callbacks //
  ///////////////

  /**
   * Choice list has changed
   */
  @Override
  public void choiceChanged() {
    // Collects the ids of selected entries in list order, which becomes the order of the check
    // columns.
    List<Long> chosen = new ArrayList<>();
    for (CheckableChoice choice : quickChoiceList) {
      if (choice.isSelected()) {
        chosen.add(choice.getEquipmentId());
      }
    }
    Log.i(TAG, "Have chosen " + chosen.size());
    List<EquipmentControl.QuickChoice> choiceList =
        equipmentControl.updateChoiceList(Settings.getEquipment(this), chosen);
    // Stored at once, then the header and rows are redrawn so the check buttons match the new
    // columns.
    Settings.setQuickChoice(choiceList, this);
    updateHeader();
    itemAdapter.notifyDataSetChanged();
  }

  /**
   * Sync request
   */
  @Override
  public void doSync(SummaryItem item, boolean includeImages, boolean includeVideo) {
    syncManager.doSync(item, includeImages, includeVideo);
  }

  /**
   * An item in the list has been changed - flag it so the summary handler list is saved back to
   * file on pause
   */
  @Override
  public void itemChanged(int index) {
    changed = true;
  }

  /**
   * Request for sync of item
   */
  @Override
  public void itemSync(int index, SummaryItem item) {
    Log.i(TAG, "Starting sync dialog");
    FragmentManager manager = getSupportFragmentManager();
    // The sync status is read here and passed in when the dialog is created.
    SyncFragment fragment = SyncFragment.newInstance(item, syncManager.getStatus());

    // Show dialog with attached fragment
    fragment.show(manager, "sync.fragment");
  }

  /**
   * Called when sharing is flagged on or off
   */
  @Override
  public void nowSharingAs(Long shareId) {
    // Sharing changes which bars are shown, so they are recalculated before SyncManager reacts to
    // the change.
    equipmentChanged();
    syncManager.handleNetworkChange();
  }

  ///////////////////
  // Activity Hook //
  ///////////////////

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_summary_list);

    // Created before the adapter, which needs it to map check buttons to equipment.
    equipmentControl = new EquipmentControl(Settings.getAvailableEquipment(this),
        Settings.getEquipmentIdMap(this));
    // The adapter wraps the handler's own item list, so refreshList and sync updates only need
    // notifyDataSetChanged to show.
    itemAdapter = new SummaryItemAdapter(this, SummaryHandler.INSTANCE.getItems(),
        equipmentControl, this);

    // Set up the summary list, first get the header
    LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    listHeader = inflater.inflate(R.layout.summary_header, null);
    summaryList = (ListView) findViewById(R.id.summary_list);
    summaryList.addHeaderView(listHeader);
    summaryList.setAdapter(itemAdapter);
    summaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header view takes list position 0, so rows are offset by one: position 3 opens
        // adapter item 2, and clicks on the header are ignored.
        if (position > 0) {
          summaryClicked(itemAdapter.getItem(position - 1));
        }
      }
    });
    // The adapter looks these ids up by name at construction time, so the header must use the same
    // view ids as the row check buttons.
    int[] columnIds = itemAdapter.getColumnIds();
    columnViews = new TextView[columnIds.length];
    for (int i = 0; i < columnIds.length; i++) {
      columnViews[i] = (TextView) findViewById(columnIds[i]);
    }

    // Set up the quick choice and info bars
    quickChoiceList = new ArrayList<>();
    choiceAdapter = new QuickChoiceAdapter(this, R.layout.checkable_item, quickChoiceList, this);
    choiceSpinner = (Spinner) findViewById(R.id.quick_choice_spinner);
    choiceSpinner.setAdapter(choiceAdapter);

    serverStatusText = (TextView) findViewById(R.id.server_status);

    topBar = findViewById(R.id.top_bar);

    syncBar = findViewById(R.id.no_sync_bar);
    findViewById(R.id.equipment_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editEquipment();
      }
    });

    shareBar = findViewById(R.id.no_share_bar);
    findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setupSharing();
      }
    });

    syncManager = new SyncManager(this, this);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Save choices
    Settings.setQuickChoice(equipmentControl.getChoiceList(), this);
    // Paired with listenForNetworkChanges in onResume.
    syncManager.stopListeningForNetworkChanges();
    if (changed) {
      SummaryHandler.INSTANCE.saveList();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Runs before refreshList, so getDefaultEquipment reflects equipment that may have been edited
    // while the activity was paused.
    equipmentChanged();

    SummaryHandler handler = SummaryHandler.INSTANCE;
    handler.refreshList(equipmentControl.getDefaultEquipment(), this);
    updateHeader();
    Log.i(TAG, "Refresh summary list, " + handler.getItems().size());
    syncManager.listenForNetworkChanges();

    // Cleared after the refresh, so only user edits made from here on cause a save in onPause.
    changed = false;
  }


  @Override
  public void syncComplete(SummaryItem item) {
    itemAdapter.notifyDataSetChanged();
  }

  @Override
  public void syncOnLine(boolean online, String status) {
    // The online flag decides whether generated rows get an enabled sync icon, so all rows are
    // redrawn.
    serverStatusText.setText(status);
    itemAdapter.setOnline(online);
    itemAdapter.notifyDataSetChanged();
  }

  @Override
  public void syncUpdated() {
    itemAdapter.notifyDataSetChanged();
  }
}
