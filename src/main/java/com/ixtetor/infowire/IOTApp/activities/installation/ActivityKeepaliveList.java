/*
 * Shows the keepalive records of one device as a list. onCreate only sets up the list view. Each
 * onResume reads the Barcode extra, shows a waiting adapter and asks the server for keepalives,
 * sending the device MAC and a class letter chosen by the barcode type. When the response arrives,
 * buildTable swaps in an adapter that shows each keepalive's time and, for every type except
 * coordinators, opens ActivityKeepaliveData on tap. The row callbacks read the barcode field set
 * in onResume.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Keepalive;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.FinishingAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallGetKeepalives;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityKeepaliveList extends ActivityWithStandardTitle {

    private ListView listView;
    private List<Keepalive> keepalives;
    private Barcode barcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_list_new);
        setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2502")));

        // Starts as an empty list, so the field is not null before the first server response
        // replaces it.
        keepalives = new ArrayList<Keepalive>();

        listView = (ListView) findViewById(R.id.listview);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Read on every resume rather than once. The caller must supply a BARCODE extra: without
        // it barcode is null and the MAC lookup below throws a NullPointerException.
        barcode = (Barcode) getIntent().getSerializableExtra("BARCODE");
        // The waiting adapter stays in place until buildTable replaces it when the server answers.
        listView.setAdapter(new WaitingArrayAdapter(this));
        APIParameters apiParams = new APIParameters();
        apiParams.put("Mac", barcode.checkpointMAC);

        // The class letter depends on the device type. A barcode has one type, so at most one of
        // these three blocks adds Class; a type outside the three sends only the MAC.
        if(barcode.type == Barcode.Type.Checkpoint) {
            apiParams.put("Class", barcode.sensorClass.getCheckpointLetter());
        }

        if(barcode.type == Barcode.Type.Router) {
            apiParams.put("Class", barcode.sensorClass.getRouterLetter());
        }

        if(barcode.type == Barcode.Type.Coordinator) {
            apiParams.put("Class", barcode.sensorClass.getCoordinatorLetter());
        }

        // The callback overwrites the list with the server result and redraws, so each resume
        // reloads the list rather than appending to it.
        new APICallGetKeepalives().execute(this, apiParams, new FinishingAPICallReceiver<List<Keepalive>>() {
            @Override
            public void gotResponse(ResponseStatus status, List<Keepalive> result) {
                keepalives = result;
                buildTable();
            }
        });
    }

    private void buildTable() {
        ListArrayAdapter<Keepalive> adapter = new ListArrayAdapter<Keepalive>( this, keepalives, new ListArrayAdapter.ListArrayAdapterFiller<Keepalive>() {

            @Override
            public void createRow(ListArrayAdapter.ListViewHolder h) {
                // Row setup: the subtitle is hidden, and coordinators get no disclosure accessory
                // because taps on their rows do nothing.
                h.subtitle.setVisibility(View.GONE);
                h.image.setImageResource(R.drawable.icon_camera);
                if (barcode.type == Barcode.Type.Coordinator) {
                    h.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.none);
                }
                else {
                    h.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.detailDisclosureIndicator);
                }
            }

            @Override
            public void fillRow(ListArrayAdapter.ListViewHolder h, Keepalive item) {
                h.text.setText(item.time);
                // The icon is only shown for keepalives whose sensor class is camera.
                if(item.sensorClass==SensorClass.camera)
                    h.image.setVisibility(View.VISIBLE);
                else
                    h.image.setVisibility(View.GONE);
            }

            @Override
            public boolean filter(String textToSearch, Keepalive item) {
                return false;
            }

            @Override
            public void listItemClicked(ListArrayAdapter.ListViewHolder h, Keepalive keepalive) {
                // Mirrors the accessory choice in createRow: coordinator keepalives have no detail
                // screen.
                if(barcode.type != Barcode.Type.Coordinator) {
                    Intent intent = new Intent(ActivityKeepaliveList.this, ActivityKeepaliveData.class);
                    intent.putExtra("CHECK", keepalive);
                    startActivity(intent);
                }
            }

            @Override
            public void rightButtonClicked(Keepalive iotItem) {

            }
        });

        listView.setAdapter(adapter);
    }


}
