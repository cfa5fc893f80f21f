package com.galravan.flightcenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.missions.Mission;
import com.galravan.flightcenter.missions.MissionList;
import com.galravan.flightcenter.sync.MediaHandler;
import com.galravan.flightcenter.telemetry.TelemetryContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of the type named by the LaunchActivity.LIST_TYPE extra. A row opens its file,
 * and its note button edits the file's note. The mission list also starts new missions.
 */
public class MainActivity extends AppCompatActivity implements StartMissionFragment.CreateListener {

    private static final String TAG = "MainActivity";

    public enum ListType {MEDIA, CABLE_CAM, MISSION, TELEMETRY}

    private ListType listType;
    private ListView fileList;
    private BaseFileItemAdapter adapter;

    /**
     * Opens telemetry and cable cam files on the map, and missions in the editor. Media items
     * open through their own adapter.
     */
    private void open(int position) {
        FileItem item = adapter.getItem(position);
        if (listType == ListType.MISSION) {
            startActivity(new Intent(this, MissionActivity.class)
                    .putExtra("mission-file", item.getFullPath()));
        } else {
            startActivity(new Intent(this, MapActivity.class).putExtra(
                    listType == ListType.TELEMETRY ? "telemetry-file" : "cable-cam-file",
                    item.getFullPath()));
        }
    }

    /**
     * The adapters leave the note button without a listener, so each row gets one here.
     */
    private View withNoteButton(View row) {
        row.findViewById(R.id.note_button).setOnClickListener(button -> {
            FileItem item = adapter.getItem(fileList.getPositionForView(button));
            UiUtils.editNote(item.getFullPath(), this, note -> {
                adapter.notifyDataSetChanged();
                return true;
            });
        });
        return row;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listType = ListType.valueOf(getIntent().getStringExtra(LaunchActivity.LIST_TYPE));
        View newMission = findViewById(R.id.new_mission_button);
        newMission.setVisibility(listType == ListType.MISSION ? View.VISIBLE : View.GONE);
        newMission.setOnClickListener(view ->
                new StartMissionFragment().show(getFragmentManager(), "start_mission"));
        fileList = (ListView) findViewById(R.id.file_list);
        if (listType != ListType.MEDIA) {
            fileList.setOnItemClickListener((parent, view, position, id) -> open(position));
        }
    }

    /**
     * The list is read again on each resume, so missions and notes made elsewhere show. The media
     * list shows the media items, read with the metadata of new videos.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listType == ListType.MEDIA) {
            MediaHandler.INSTANCE.syncMedia();
            fileList.setAdapter(new MediaItemAdapter(this, MediaHandler.INSTANCE.getForPeriod(
                    Long.MIN_VALUE, Long.MAX_VALUE, 0), null, getSupportFragmentManager()));
            return;
        }
        int noteIcon = android.R.drawable.ic_menu_edit;
        if (listType == ListType.MISSION) {
            MissionList missions = new MissionList();
            List<FileItem> items = new ArrayList<>();
            for (int i = 0; i < missions.getSize(); i++) {
                items.add(missions.getItem(i));
            }
            adapter = new MissionItemAdapter(this, items, noteIcon) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return withNoteButton(super.getView(position, convertView, parent));
                }
            };
        } else {
            List<FileItem> items;
            if (listType == ListType.TELEMETRY) {
                items = TelemetryContent.updateTelemetryList();
            } else {
                items = new SimpleFileList(".dmw", FileUtils.getCableCamDir(this)).updateFileList();
            }
            adapter = new FileItemAdapter(this, items, noteIcon) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return withNoteButton(super.getView(position, convertView, parent));
                }
            };
        }
        fileList.setAdapter(adapter);
    }

    /**
     * The title also becomes the new mission's note, which the mission list shows.
     */
    @Override
    public void missionCreate(String title, double lat, double lng) {
        try {
            Mission mission = Mission.newMission(title, new LatLong(lat, lng));
            NoteManager.setNoteFor(mission.getFullpath(), title, this);
            startActivity(new Intent(this, MissionActivity.class)
                    .putExtra("mission-file", mission.getFullpath()));
        } catch (IOException e) {
            Log.e(TAG, "IO Exception creating mission", e);
        }
    }
}
