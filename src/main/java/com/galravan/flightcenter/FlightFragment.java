/*
 * Shows one flight's summary. newInstance stores the flight as JSON with an index, and onCreate
 * rebuilds them. onCreateView fills the text fields with formatted statistics, colours the FSK and
 * GPS values by Threshold, and attaches a GraphSource to each of four GraphViews. It then lists
 * the error events, with the list sized to fit them all. populateSummaryFields must run before
 * displayGraphs, because it is what assigns the graph views.
 */
package com.galravan.flightcenter;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galravan.flightcenter.graphs.GraphHint;
import com.galravan.flightcenter.graphs.GraphSampleType;
import com.galravan.flightcenter.graphs.GraphSampler;
import com.galravan.flightcenter.graphs.GraphSource;
import com.galravan.flightcenter.graphs.GraphView;
import com.galravan.flightcenter.telemetry.Threshold;
import com.galravan.uav.data.Formatter;
import com.galravan.uav.data.yuneec.ErrorEvent;
import com.galravan.uav.data.yuneec.Flight;

import java.util.List;

public class FlightFragment extends Fragment {
    private static final String TAG = "FlightFragment";

    /**
     * Argument keys. The flight travels as the string from toJson and is rebuilt with
     * Flight.fromJson.
     */
    private static final String ARG_FLIGHT = "flight";
    private static final String ARG_INDEX = "index";

    /**
     * Stays null unless arguments were set, so the fragment relies on being created through
     * newInstance.
     */
    private Flight flight;
    private int index;
    private GraphView fskGraph,altGraph,gpsGraph,voltageGraph;

    public FlightFragment() {
        // Required empty public constructor
    }

    /**
     * Storing the data in arguments rather than fields lets a recreated fragment rebuild its
     * flight and index in onCreate.
     */
    public static FlightFragment newInstance(Flight flight, int index) {
        FlightFragment fragment = new FlightFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FLIGHT, flight.toJson());
        args.putInt(ARG_INDEX,index);
        fragment.setArguments(args);
        return fragment;
    }


    private void populateSummaryFields(View view) {
        setText(R.id.valTelemetryFile,Integer.toString(index), view);

        Formatter time = Formatter.TIME;
        setText(R.id.valStartDate,time.format(flight.getStartTime()), view);
        setText(R.id.valEndDate,time.format(flight.getEndTime()), view);
        setText(R.id.valDuration,Formatter.MILLIS.format(flight.getDuration()), view);

        Formatter volts  = Formatter.VOLTS;
        setText(R.id.valStartVoltage, volts.format(flight.getStartVoltage()), view);
        setText(R.id.valEndVoltage, volts.format(flight.getEndVoltage()), view);
        // The lowest voltage is shown in parentheses next to the start and end voltages.
        setText(R.id.valLowVoltage,"("+volts.format(flight.getMinVoltage())+")", view);

        Formatter alt = Formatter.ALTITUDE;
        setText(R.id.valMinAltitude,alt.format(flight.getMinAltitude()), view);
        setText(R.id.valMaxAltitude, alt.format(flight.getMaxAltitude()), view);

        Formatter dist = Formatter.DISTANCE;
        setText(R.id.valDistance,dist.format(flight.getDistance()), view);
        setText(R.id.valFurthest,dist.format(flight.getMaxDistance()), view);

        setText(R.id.valMinFsk,Integer.toString(flight.getMinFsk()), view);
        setText(R.id.valMaxFsk,Integer.toString(flight.getMaxFsk()), view);
        setText(R.id.valAvFsk, Integer.toString(flight.getAverageFsk()), view);
        // Each value's text colour comes from the Threshold matching that same value.
        setColour(R.id.valMinFsk,Threshold.forFsk(flight.getMinFsk()), view);
        setColour(R.id.valMaxFsk,Threshold.forFsk(flight.getMaxFsk()), view);
        setColour(R.id.valAvFsk,Threshold.forFsk(flight.getAverageFsk()), view);

        Formatter oneDp = Formatter.ONE_DP;
        setText(R.id.valMinGPS, oneDp.format(flight.getMinGpsAcc()), view);
        setText(R.id.valMaxGPS, oneDp.format(flight.getMaxGpsAcc()), view);
        setText(R.id.valAvGPS,oneDp.format(flight.getAverageGpsAcc()), view);
        setColour(R.id.valMinGPS,Threshold.forGpsAcc(flight.getMinGpsAcc()), view);
        setColour(R.id.valMaxGPS,Threshold.forGpsAcc(flight.getMaxGpsAcc()), view);
        setColour(R.id.valAvGPS,Threshold.forGpsAcc(flight.getAverageGpsAcc()), view);

        // Assigning these here is what displayGraphs depends on.
        fskGraph = (GraphView) view.findViewById(R.id.graphFsk);
        altGraph = (GraphView) view.findViewById(R.id.graphAltitude);
        gpsGraph = (GraphView) view.findViewById(R.id.graphGps);
        voltageGraph = (GraphView) view.findViewById(R.id.graphVoltage);

    }

    private void setColour(int res,Threshold threshold, View view) {
        ((TextView)view.findViewById(res)).setTextColor(threshold.getColour());
    }


    private void setText(int res,String value, View view) {
        ((TextView)view.findViewById(res)).setText(value);
    }

    public void displayGraphs() {
        // samples is the telemetry sample count and width the duration in whole seconds.
        int samples = flight.getEndTelemetryIndex() - flight.getStartTelemetryIndex();
        int width = (int) (flight.getDuration()/1000);
        // grids is the whole number of minutes and dx the samples per minute, used as tick spacing
        // on the altitude graph. For example, a 150000 ms flight with 300 samples gives grids 2
        // and dx 150. Flights shorter than 2 minutes keep dx 0.
        long grids = flight.getDuration()/(60*1000);
        long dx = 0;
        if (grids >= 2) {
            dx = samples / grids;
        }


        // FSK uses a fixed range from -110 to -20. Each point's colour is taken from
        // Threshold.forFsk for that sample.
        GraphSource fsk = new GraphSource()
                .withRange(-110,-20,width)
                .asInvertedBar()
                .withSampleType(GraphSampleType.MIN)
                .withSampler(new GraphSampler() {
                    @Override
                    public float valueAtPoint(int index, GraphHint hint) {
                        int val = flight.getFskAt(index);
                        hint.setColour(Threshold.forFsk(val).getColour());
                        return val;
                    }
                });
        fskGraph.setGraphSource(fsk);

        // The top of the range is 10% above the maximum altitude: a maximum of 100 gives 110. The
        // x-axis is drawn at 0.
        GraphSource alt = new GraphSource()
                .withRange(flight.getMinAltitude(),flight.getMaxAltitude()*1.1f,width)
                .withXAxisAt(0)
                .withTicks(dx,5)
                .asLineGraph()
                .withSampler(new GraphSampler() {
                    @Override
                    public float valueAtPoint(int index, GraphHint hint) {
                        return flight.getAltitudeAt(index);
                    }
                });
        altGraph.setGraphSource(alt);

        // GPS accuracy uses a fixed range from 0 to 3, and each point is coloured by
        // Threshold.forGpsAcc.
        GraphSource gps = new GraphSource()
                .withRange(0,3,width)
                .withSampleType(GraphSampleType.MAX)
                .withSampler(new GraphSampler() {
                    @Override
                    public float valueAtPoint(int index, GraphHint hint) {
                        double val = flight.getGpsAt(index);
                        hint.setColour(Threshold.forGpsAcc(val).getColour());
                        return (float) val;
                    }
                });
        gpsGraph.setGraphSource(gps);

        // Voltage uses a fixed range from 13 to 17 as a line graph.
        GraphSource voltage = new GraphSource()
                .withRange(13,17,width)
                .asLineGraph()
                .withDefaultLineColour(0xff8080e0)
                .withSampler(new GraphSampler() {
                    @Override
                    public float valueAtPoint(int index, GraphHint hint) {
                        return flight.getVoltageAt(index);
                    }
                });
        voltageGraph.setGraphSource(voltage);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, flight and index keep their defaults.
        if (getArguments() != null) {
            flight = Flight.fromJson(getArguments().getString(ARG_FLIGHT));
            index = getArguments().getInt(ARG_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG,"Creating flight view");
        View view = inflater.inflate(R.layout.fragment_flight, container, false);
        populateSummaryFields(view);
        displayGraphs();

        ListView errorList = view.findViewById(R.id.errorListView);
        List<ErrorEvent> events = flight.getErrorEventList();
        // With no events the list is hidden and a no-errors string is shown. Otherwise the count
        // is shown.
        if (events.isEmpty()) {
            errorList.setVisibility(View.GONE);
            setText(R.id.valErrorList,getString(R.string.summaryNoErrors), view);
        } else {
            ErrorEventAdapter adapter = new ErrorEventAdapter(getActivity(),R.layout.error_list_item, events);
            errorList.setAdapter(adapter);
            setText(R.id.valErrorList,Integer.toString(events.size()), view);
            
            // Size the list to show every error without scrolling
            View item = adapter.getView(0,null,errorList);
            // measure(0,0) measures the first row at its natural size. Every row is assumed to
            // match it, so the height is rows times item height plus one divider between each pair
            // of rows. For example, 3 rows of 40 px with 2 px dividers give 3*40 + 2*2 = 124 px.
            item.measure(0,0);
            float height = events.size()*item.getMeasuredHeight() + (events.size()-1)*errorList.getDividerHeight();
            ViewGroup.LayoutParams params = errorList.getLayoutParams();
            params.height = (int) height;
            errorList.setLayoutParams(params);
        }

        return view;
    }
}
