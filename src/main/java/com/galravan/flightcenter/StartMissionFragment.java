/*
 * Shows a dialog for naming a new mission and choosing its location in one of three ways: the
 * device's current location, a position taken from stored telemetry, or a place found by name
 * search. onCreateView wires the views and reads the last known network and GPS fixes. It also
 * starts AsyncTelemetry, which looks for the first telemetry file with valid GPS, while
 * AsyncSearch runs name lookups in the background and fills the result list. updateCreateButton
 * enables Create only when the checked option has a location, and createMission relies on that
 * when it reads the location. onResume and onPause add and remove live GPS updates, and the result
 * goes to the host activity through CreateListener.
 */
package com.galravan.flightcenter;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.GeocoderNominatim;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.telemetry.TelemetryContent;
import com.galravan.flightcenter.telemetry.TelemetryFactory;

import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment showing a dialog for creating a new mission at a chosen location.
 * Activities using this fragment must implement the CreateListener interface.
 */
public class StartMissionFragment extends DialogFragment
        implements View.OnClickListener, TextWatcher, GpsStatus.Listener, GpsStatus.NmeaListener {
    private static final String TAG = "StartMissionFragment";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onCreate from the package version code and left at 0 if that lookup fails. It is
     * passed on to the geocoder for each search.
     */
    int appVersion = 0;

    private String mParam1;
    private String mParam2;

    /**
     * Enabled by gpsListener when a live fix arrives, and relabelled with satellite counts in
     * onGpsStatusChanged.
     */
    private RadioButton gpsRadioButton;

    private RadioGroup radioGroup;
    private ListView locationList;
    private Button searchButton;
    private EditText missionTitle;
    private EditText locationName;
    private Button createButton;
    /**
     * Backed directly by searchItems, so changes to that list appear once notifyDataSetChanged is
     * called.
     */
    private ArrayAdapter<String> searchAdapter;
    private List<String> searchItems;
    private LocationManager locationManager;
    /**
     * Location used for the current-location option. It starts as the newer of the network and GPS
     * last fixes, and each live GPS update from gpsListener replaces it.
     */
    private Location lastKnownLocation;
    private View myView;

    /**
     * Runs parallel to searchItems: entry i is the address whose display name is row i, so a
     * tapped row position indexes this list.
     */
    private ArrayList<Address> addressList;
    /**
     * Centre of the first telemetry file with valid GPS, set by AsyncTelemetry. It stays null if
     * no file has one.
     */
    private LatLong telemetryLatLong;
    /**
     * Set when a search result is tapped. It is null until then, or when a tap happens while
     * another option is checked.
     */
    private LatLong chosenLocation;

    /**
     * Counts from the latest GPS status, shown on the GPS option as used/found.
     */
    private int satFound = 0;
    private int satFix = 0;

    private void createMission() {
        // Check everything is filled in
        boolean allFilled = true;
        // Titles need at least 3 characters: "ab" is rejected and "abc" passes.
        if (missionTitle.getText().length() <= 2) {
            allFilled = false;
        }

        if (!allFilled) {
            UiUtils.showAlert(R.string.mission_title_missing,
                    R.string.mission_title_required, getActivity());
            return;
        }

        if (getActivity() instanceof CreateListener) {
            CreateListener activity = (CreateListener) getActivity();
            LatLong loc = null;
            // Each case reads the location that updateCreateButton required to be non-null before
            // Create could be pressed.
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.radio_current_gps:
                    loc = new LatLong(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                    break;

                case R.id.radio_from_telemetry:
                    loc = telemetryLatLong;
                    break;

                case R.id.radion_search_name:
                    loc = chosenLocation;
                    break;
            }

            Log.i(TAG, "Creating mission for location " + radioGroup.getCheckedRadioButtonId()
            + " Lat " + loc.lat + " long " + loc.lng);
            // Sends the typed title and the chosen latitude and longitude to the host activity.
            activity.missionCreate(missionTitle.getText().toString(), loc.lat, loc.lng);
        } else {
            Log.e(TAG, "Parent activity isn't a Create Listener");
        }

        // Also runs when the host is not a CreateListener, so a valid title always closes the
        // dialog.
        dismiss();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment StartMissionFragment.
     */
    public static StartMissionFragment newInstance(String param1, String param2) {
        // Parameters go into the arguments bundle so that onCreate can read them back when the
        // fragment is recreated.
        StartMissionFragment fragment = new StartMissionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    private void noSearchResults() {
        UiUtils.showAlert(R.string.search_failed_title,
                R.string.search_no_results, getActivity());
    }

    /**
     * Calls the asynchronous job to search for a location matching the name entered into the
     * search field.
     */
    private void searchForLocation() {
        String searchText = locationName.getText().toString();
        Log.i(TAG, "Searching for locations using name '" + searchText + "'");

        // The account email, device id and app version go to the geocoder, and the results come
        // back in AsyncSearch.onPostExecute.
        String email = Settings.getUserEmail(getActivity());
        String deviceId = Settings.getDeviceId(getActivity());
        new AsyncSearch(email, deviceId, appVersion).execute(searchText);
    }

    private void showSearchFailed() {
        UiUtils.showAlert(R.string.search_failed_title,
                R.string.search_failed_message, getActivity());
    }

    private void updateCreateButton() {
        // With no option checked, the button keeps whatever state it had.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_current_gps:
                createButton.setEnabled(lastKnownLocation != null);
                break;

            case R.id.radio_from_telemetry:
                createButton.setEnabled(telemetryLatLong != null);
                break;

            case R.id.radion_search_name:
                createButton.setEnabled(chosenLocation != null);
                break;
        }
    }

    private void updateLastKnownLocation() {
        for (String provider: locationManager.getAllProviders()) {
            Log.i(TAG, "Got provider: " + provider);
        }

        // Returns only when both fine and coarse permission are missing; either one is enough to
        // go on.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Read outside the try, since either location permission allows the network provider's
        // last fix.
        Location networkLoc = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gpsLoc = null;
        try {
            gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            // Before Android 12 the GPS provider needs fine permission; coarse alone reads the
            // network location only.
        }

        // These criteria are used only to log the best enabled provider; they do not choose which
        // location is used.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        Log.i(TAG, "Wifi access on " + UiUtils.confirmWiFiAvailable(getActivity())
                + " airplane mode off " + UiUtils.confirmAirplaneModeOff(getActivity())
                + ". best provider is "
                + locationManager.getBestProvider(criteria, true));

        if (networkLoc != null) {
            Log.i(TAG, "Last known network location was at " + new Date(networkLoc.getTime()));
            lastKnownLocation = networkLoc;
        }
        if (gpsLoc != null) {
            Log.i(TAG, "Last known gps location was at " + new Date(gpsLoc.getTime()));
            // The newer fix wins. A network fix at time 1000 and a GPS fix at 2000 picks GPS,
            // while equal times keep the network fix.
            if (networkLoc == null || networkLoc.getTime() < gpsLoc.getTime()) {
                Log.i(TAG, "Using GPS location");
                lastKnownLocation = gpsLoc;
            }
        }

        // With no last fix of either kind, the current-location option is disabled until
        // gpsListener enables it on the first live fix.
        if (gpsLoc == null && networkLoc == null) {
            Log.i(TAG, "Neither network nor gps locations available. Network enabled "
                    + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    + ". GPS enabled "
                    + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            // Needs myView, which is why onCreateView calls this method only after inflating the
            // layout.
            myView.findViewById(R.id.radio_current_gps).setEnabled(false);
        }
    }

    private void updateSearchVisibility() {
        // The search widgets appear only for the name-search option, and GONE also frees their
        // space.
        int visibility = radioGroup.getCheckedRadioButtonId()
                == R.id.radion_search_name ? View.VISIBLE : View.GONE;

        locationName.setVisibility(visibility);
        locationList.setVisibility(visibility);
        searchButton.setVisibility(visibility);
        // Searching needs at least 3 characters, the same minimum the title uses.
        searchButton.setEnabled(locationName.getText().length() > 2);
        // The checked option may have changed, so the Create button is re-evaluated here too.
        updateCreateButton();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Shared by the title and location fields. Any edit re-evaluates the search widgets and
        // the Create button.
        updateSearchVisibility();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onClick(View view) {
        updateSearchVisibility();
        if (radioGroup.getCheckedRadioButtonId() == R.id.radion_search_name) {
            // Moves focus to the name field so the user can start typing at once.
            locationName.requestFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Fetched here so it is ready before onCreateView calls updateLastKnownLocation.
        locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);

        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve version code", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fresh lists are made on each view creation, before the adapter below is bound to them.
        searchItems = new ArrayList<>();
        addressList = new ArrayList<>();

        getDialog().setTitle(R.string.start_mission);

        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_start_mission, container, false);
        gpsRadioButton = myView.findViewById(R.id.radio_current_gps);
        gpsRadioButton.setOnClickListener(this);
        RadioButton telemetryButton = myView.findViewById(R.id.radio_from_telemetry);
        telemetryButton.setOnClickListener(this);
        // The telemetry option stays disabled until AsyncTelemetry reports a position.
        telemetryButton.setEnabled(false);
        myView.findViewById(R.id.radion_search_name).setOnClickListener(this);
        missionTitle = myView.findViewById(R.id.mission_title);
        locationName = myView.findViewById(R.id.location_name);
        locationList = myView.findViewById(R.id.location_list);
        searchButton = myView.findViewById(R.id.location_search_button);
        radioGroup = myView.findViewById(R.id.mission_radio_group);
        createButton = myView.findViewById(R.id.ok_button);

        myView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Title edits go through the same afterTextChanged, which does not check which field
        // changed.
        missionTitle.addTextChangedListener(this);
        locationName.addTextChangedListener(this);

        searchAdapter = new ArrayAdapter<>(myView.getContext(),
                R.layout.search_location_item, searchItems);
        locationList.setAdapter(searchAdapter);
        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // A tap counts only while name search is checked; otherwise chosenLocation is
                // cleared and Create is disabled for that option.
                if (radioGroup.getCheckedRadioButtonId() == R.id.radion_search_name
                    && pos != -1) {
                    // pos also indexes addressList, because onPostExecute fills both lists in the
                    // same order.
                    Address foundAddr = addressList.get(pos);
                    chosenLocation = new LatLong(foundAddr.getLatitude(), foundAddr.getLongitude());
                } else {
                    chosenLocation = null;
                }
                updateCreateButton();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchForLocation();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createMission();
            }
        });

        // Sets the widgets and the Create button from the option checked in the layout.
        updateSearchVisibility();

        updateLastKnownLocation();
        // Scans the telemetry files in the background; the result enables the telemetry option
        // later.
        new AsyncTelemetry().execute();

        return myView;
    }

    @Override
    public void onGpsStatusChanged(int i) {
        Log.i(TAG, "Got gps status change " + i);
        // Reset on every status change, so the counts describe only the current status.
        satFound = 0;
        satFix = 0;
        // Without fine permission the counts stay 0 and the label is not changed.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        Log.i(TAG, "Time to first fix = " + gpsStatus.getTimeToFirstFix());
        // Every satellite counts as found, and those used in the fix are also counted as fixed.
        // For example, 8 found with 5 used gives the label suffix "(5/8)".
        for (GpsSatellite sat: gpsStatus.getSatellites()) {
            if (sat.usedInFix()) {
                satFix++;
            }
            satFound++;
        }
        Log.i(TAG, String.valueOf(satFound) + " Used In Last Fix (" + satFix + ")");
        gpsRadioButton.setText(
                getResources().getText(R.string.mission_loc_current_gps)
                     + " ("+ satFix + "/" + satFound + ")");

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // NMEA sentences are only logged.
        Log.i(TAG, "Got NMEA status " + nmea);
    }

    /**
     * Receives the live GPS updates requested in onResume. A null location is ignored.
     */
    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "Got location " + location);
            if (location != null) {
                lastKnownLocation = location;
                gpsRadioButton.setEnabled(true);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.i(TAG, "Provider status changed " + s + "/" + i);
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.i(TAG, "Provider enabled");
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.i(TAG, "Provider disabled");
        }
    };

    @Override
    public void onPause() {
        // Updates stop while the dialog is paused.
        super.onPause();
        // onResume registers gpsListener again. No status listener is ever added, and Android 12
        // refuses the GpsStatus calls, so none is removed.
        locationManager.removeUpdates(gpsListener);
        Log.i(TAG, "Paused");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same rule as updateLastKnownLocation: either location permission is enough to
        // request updates.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS updates every 1000 ms with no minimum distance. Before Android 12 the GPS provider
        // refuses coarse permission alone, and no updates come.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
        } catch (SecurityException e) {
            // No GPS updates with coarse permission alone.
        }
    }

    /**
     * Host activity callback, given the mission title and the chosen latitude and longitude.
     */
    public interface CreateListener {
        void missionCreate(String title, double lat, double lng);
    }

    /**
     * Task to asynchronously search for a name and populate the list of locations with results.
     */
    private class AsyncSearch extends AsyncTask<String, Void, Integer> {

        /**
         * Account details and app version are passed to the geocoder for this search.
         */
        private String email;
        private String deviceId;
        private int appVersion;
        // Filled on the worker thread; the adapter's lists take them on the UI thread.
        private final List<String> foundItems = new ArrayList<>();
        private final List<Address> foundAddressList = new ArrayList<>();

        public AsyncSearch(String email, String deviceId, int appVersion) {
            this.email = email;
            this.deviceId = deviceId;
            this.appVersion = appVersion;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Only the first parameter is used, matching the single term searchForLocation passes.
            String searchTerm = params[0];
            Log.i(TAG, "Starting search");

            GeocoderNominatim geo = new GeocoderNominatim(email, deviceId,
                    appVersion);
            try {
                // Asks for at most 10 matches.
                List<Address> foundAddresses = geo.getFromLocationName(searchTerm, 10);
                for (Address addr : foundAddresses) {
                    Bundle addrExtras = addr.getExtras();
                    // Keeps only results with a display name and both coordinates, so every listed
                    // row can become a LatLong.
                    if (addrExtras.containsKey("display_name")
                            && addr.hasLatitude() && addr.hasLongitude()) {
                        foundItems.add(addrExtras.getString("display_name"));
                        foundAddressList.add(addr);
                    }
                }
            } catch (IOException e) {
                // In debug mode the exception is shown on the UI thread; -1 tells onPostExecute
                // the search failed.
                if (Settings.getDebugMode()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.showDebug(e, getActivity());
                        }
                    });
                }
                return -1;
            }

            // Returns the number of kept results, not the number found. With 10 found and 3
            // missing coordinates it returns 7, and 0 leads to the no-results alert.
            return foundItems.size();
        }

        @Override
        protected void onPostExecute(Integer resultCount) {
            // A failed search leaves the list as it was.
            if (resultCount >= 0) {
                searchItems.clear();
                searchItems.addAll(foundItems);
                addressList.clear();
                addressList.addAll(foundAddressList);
            }
            // Refreshes the list even when the search failed.
            searchAdapter.notifyDataSetChanged();
            locationList.requestFocus();
            // A dialog closed while the search ran has no activity to alert or hide a keyboard in.
            if (getActivity() == null) {
                return;
            }
            // 0 means nothing matched, a negative count means failure, and anything else means
            // results are showing.
            if (resultCount == 0) {
                noSearchResults();
            } else if (resultCount < 0) {
                showSearchFailed();
            } else {
                // No failures, got a result list to display. Hide the keyboard.
                Log.i(TAG, "Hiding keyboard");
                InputMethodManager imgr = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard using the dialog view's window token, so the result list is
                // visible.
                imgr.hideSoftInputFromWindow(myView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Finds a location from stored telemetry files, off the UI thread.
     */
    private class AsyncTelemetry extends AsyncTask<Void, Void, LatLong> {

        @Override
        protected LatLong doInBackground(Void... voids) {
            TelemetryContent allTelemetry = new TelemetryContent();
            int pos = 0;
            // Files are tried in list order and the first one with valid GPS wins. pos is advanced
            // inside the call, so a file that throws is logged and skipped rather than retried.
            while (allTelemetry.getSize() > pos) {
                try {
                    RouteProvider telemetry = TelemetryFactory.forFile(
                            allTelemetry.getItem(pos++).getFile(),
                            FileUtils.getDroneType(),
                            null);
                    if (telemetry.hasValidGps()) {
                        return telemetry.getCentreGPS();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't read telemetry", e);
                }
            }

            // No file had valid GPS, so the telemetry option stays disabled.
            return null;
        }

        @Override
        protected void onPostExecute(LatLong latLong) {
            // Runs on the UI thread, where the radio button can be changed. A null result keeps
            // the option disabled.
            telemetryLatLong = latLong;
            myView.findViewById(R.id.radio_from_telemetry).setEnabled(latLong != null);
            Log.i(TAG, "Got telemetry position " + latLong);
        }
    }
}
