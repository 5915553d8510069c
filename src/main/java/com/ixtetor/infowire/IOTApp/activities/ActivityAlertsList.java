/*
 * Shows the alerts that are not yet reported for one or more checkpoints, and lets the user close
 * a selection of them in one go or open a single alert for detail. buildAlertsList picks the
 * source. An open visit comes first, and its checkpoints may be narrowed by a barcode MAC;
 * otherwise the alerts are fetched by client or by checkpoint MAC over the API.
 * createAlertsListForCheckpoints flattens the result into the shared alerts list, and buildTable
 * rebuilds the adapter over it. Selection lives in each Alert's selected flag, which the
 * select-all box, row taps, the close button state and doClose all read or write. Every close goes
 * through save, which either saves the open visit or posts the alerts, and then runs a
 * continuation.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.model.Alert;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.ClientCheckpoint;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.service.APICall;
import com.ixtetor.infowire.IOTApp.service.APICallCloseAlerts;
import com.ixtetor.infowire.IOTApp.service.APICallGetAlertsByClient;
import com.ixtetor.infowire.IOTApp.service.APICallGetAlertsByMAC;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ActivityAlertsList extends ActivityWithStandardTitle {

    /**
     * Stays null until createAlertsListForCheckpoints runs, which in the API branches happens only
     * after the response arrives. It holds the same Alert objects as the checkpoints it was built
     * from, so in the open-visit case any change here also changes the data in Visit.current().
     */
    List<Alert> alerts;
    private ListView listView;
    private Button btnClose;
    private CheckBox chkSelectAll;
    SearchBox searchBox;
    /**
     * Replaced with a new adapter each time buildTable runs.
     */
    ListArrayAdapter<Alert> ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_alerts_list);

        setTitle(StringTableManager.stringForCode("SC4002"));

        searchBox = (SearchBox)findViewById(R.id.searchBox);
        btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setText(StringTableManager.stringForCode("AD4012"));
        // Starts disabled; setLowerButtonState enables it once at least one alert is selected.
        btnClose.setEnabled(false);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClose();
            }
        });
        listView = (ListView)findViewById(R.id.listview);
        ((TextView)findViewById(R.id.lblSelectAll)).setText(StringTableManager.stringForCode("NV5005"));
        chkSelectAll = (CheckBox)findViewById(R.id.chkSelectAll);
        // This runs before the select-all listener below is attached, so building the list cannot
        // fire that listener.
        buildAlertsList();

        chkSelectAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The box can be toggled while an API load is still pending, when alerts is still
                // null.
                if (alerts == null) return;

                String query = searchBox.getSearchText();

                for (Alert a : alerts) {
                    boolean doit = true;
                    // With an empty query every alert is changed.
                    if ( query.length() > 0) {
                        // Select-all only changes alerts whose lowercased name contains the lowercased
                        // search text, so rows hidden by the search keep their selection.
                        doit = a.name.toLowerCase().indexOf(query.toLowerCase()) != -1;
                    }
                    if (doit) a.selected = isChecked;
                }
                // Rebuilding the table redraws the checkmarks for all rows and refreshes the close
                // button state.
                buildTable();
            }
        });

    }

    private void buildAlertsList() {
        // An open visit takes precedence over any CLIENT or BARCODE extra in the intent.
        if (Visit.hasOpenVisit()) {
            // We have an open visit. If we got a barcode, restrict to alerts in that
            // checkpoint; otherwise list alerts for all visited checkpoints.
            if (getIntent().hasExtra("BARCODE")) {
                Barcode barcode = (Barcode)getIntent().getSerializableExtra("BARCODE");
                ClientCheckpoint matchingCheckpoint = null;
                // Make sure the checkpoint is part of the current visit, which is the case
                // if one of the checkpoints in the plan has a MAC that matches the
                // checkpoint MAC in the barcode
                for (ClientCheckpoint cc : Visit.current().clientCheckpoints) {
                    // The comparison ignores case, so MACs that differ only in letter case still
                    // match; the first match wins.
                    if (cc.cpMAC.equalsIgnoreCase(barcode.checkpointMAC)) {
                        matchingCheckpoint = cc;
                        break;
                    }
                }
                // If no checkpoint matches, the alerts list stays null and a message is shown;
                // dismissing it closes the screen.
                if (matchingCheckpoint != null) {
                    List<ClientCheckpoint> checkpoints = new ArrayList<>();
                    checkpoints.add(matchingCheckpoint);
                    createAlertsListForCheckpoints(checkpoints);
                } else {
                    // We have a checkpoint but it's not part of the current visit
                    Utils.showSimpleTextForm(this, "", StringTableManager.stringForCode("PM8004"), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            } else {
                createAlertsListForCheckpoints(Visit.current().clientCheckpoints);
            }
        } else if (getIntent().hasExtra("CLIENT")) {
            Client client = (Client)getIntent().getSerializableExtra("CLIENT");
            // A waiting placeholder fills the list until the API response replaces it through
            // buildTable.
            listView.setAdapter(new WaitingArrayAdapter(this));
            APIParameters parms = new APIParameters();
            parms.put("clientId", String.valueOf(client.id));
            new APICallGetAlertsByClient().execute(this, parms, new SimpleAPICallReceiver<List<ClientCheckpoint>>() {
                public void gotResponse(ResponseStatus status, List<ClientCheckpoint> checkpoints) {
                    createAlertsListForCheckpoints(checkpoints);
                }
            });
        } else {
            // When there is no open visit and no CLIENT extra, the intent is expected to carry a
            // BARCODE extra.
            Barcode barcode = (Barcode)getIntent().getSerializableExtra("BARCODE");
            listView.setAdapter(new WaitingArrayAdapter(this));
            APIParameters parms = new APIParameters();
            parms.put("checkpointMAC", String.valueOf(barcode.checkpointMAC));
            new APICallGetAlertsByMAC().execute(this, parms, new SimpleAPICallReceiver<List<ClientCheckpoint>>() {
                public void gotResponse(ResponseStatus status, List<ClientCheckpoint> checkpoints) {
                    createAlertsListForCheckpoints(checkpoints);
                }
                @Override
                public void gotError(Context context, int errorCode, String errorMessage) {
                    Utils.showSimpleTextForm(context, StringTableManager.stringForCode("ML2001"), errorMessage, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a fresh list and skips alerts already reported, clearing the selection on the rest.
     * For example, checkpoint A holding alerts with index 3 (unreported) and index 1 (reported),
     * plus checkpoint B holding index 2 (unreported), gives the list [2, 3].
     */
    private void createAlertsListForCheckpoints(List<ClientCheckpoint> checkpoints) {
        alerts = new ArrayList<>();
        for (ClientCheckpoint cp : checkpoints) {
            for (Alert a : cp.alerts) {
                if (!a.reported) {
                    a.selected = false;
                    alerts.add(a);
                }
            }
        }
        Collections.sort(alerts, new Comparator<Alert>() {
            @Override
            public int compare(Alert lhs, Alert rhs) {
                // The comparator subtracts the indexes, which sorts the alerts in ascending index
                // order.
                return lhs.index - rhs.index;
            }
        });
        buildTable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result is handled; the request code is not checked, since this screen
        // starts just one kind of request.
        if (resultCode == Activity.RESULT_OK) {
            Alert receivedAlert = (Alert)data.getSerializableExtra("ALERT");
            // Find the alert returned and update its handling data
            for (Alert a : alerts) {
                // The returned alert is a separate object, so the match is made by id and its
                // fields are copied onto the alert in the list.
                if (a.id == receivedAlert.id) {
                    a.reportTime = receivedAlert.reportTime;
                    a.note = receivedAlert.note;
                    a.reported = true;
                    a.closeValue = receivedAlert.closeValue;
                    a.isFalse = receivedAlert.isFalse;
                    // After saving, the list is rebuilt from its source. The alert is now
                    // reported, so the rebuild leaves it out. The loop stops at the first id
                    // match.
                    save(new Runnable(){public void run(){buildAlertsList();}});
                    break;
                }
            }
        }
    }

    private void buildTable() {

        // Each call creates a new adapter over the same alerts list, so the selection flags carry
        // over.
        ad = new ListArrayAdapter<>(this, alerts, new ListArrayAdapter.ListArrayAdapterFiller<Alert>() {
            @Override
            public void createRow(ListArrayAdapter.ListViewHolder holder) {
                holder.image.setImageResource(R.drawable.checkmark);
                holder.value.setVisibility(View.VISIBLE);
            }

            @Override
            public void fillRow(ListArrayAdapter.ListViewHolder holder, Alert a) {
                holder.text.setText(a.name);
                holder.subtitle.setText(a.dateTime);
                holder.value.setText(String.valueOf(a.value));
                // The checkmark image is the only visible sign that a row is selected.
                holder.image.setVisibility(a.selected ? View.VISIBLE : View.GONE);
                if (!TextUtils.isEmpty(a.description)) {
                    holder.secondSubtitle.setVisibility(View.VISIBLE);
                    holder.secondSubtitle.setText(a.description);
                } else {
                    holder.secondSubtitle.setVisibility(View.GONE);
                }

                holder.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.detailDisclosureIndicator);
            }

            @Override
            public boolean filter(String query, Alert entity) {
                // Matches when the alert name, lowercased, contains the query.
                return entity.name.toLowerCase().indexOf(query) >= 0;
            }

            @Override
            public void listItemClicked(ListArrayAdapter.ListViewHolder holder, Alert a) {
                // A tap updates only this row's image and the button state, with no full rebuild.
                a.selected  = ! a.selected;
                holder.image.setVisibility(a.selected ? View.VISIBLE : View.GONE);
                setLowerButtonState();
            }

            @Override
            public void rightButtonClicked(Alert a) {
                Intent intent = new Intent(ActivityAlertsList.this, ActivityAlertsData.class);
                intent.putExtra("ALERT", a);
                // The detail screen sends back the edited alert, which onActivityResult merges
                // into the list.
                startActivityForResult(intent, 0);
            }
        });

        // The button state is set before the adapter goes on the list. After the search box is
        // attached, quickSearchChanged brings the new adapter in step with the box's current text.
        setLowerButtonState();
        listView.setAdapter(ad);
        ad.setSearchBox(searchBox);
        ad.quickSearchChanged();
    }

    private void setLowerButtonState() {
        boolean anySelected = false;
        // The scan stops at the first selected alert; a null entry also ends it, leaving the
        // button disabled unless an earlier alert was selected.
        for (int i = 0; i < alerts.size(); i++) {
            Alert a = alerts.get(i);
            if (a == null) {
                break;
            }
            if (a.selected) {
                anySelected = true;
                break;
            }
        }
        btnClose.setEnabled(anySelected);

    }

    private void doClose() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(StringTableManager.stringForCode("AD4012"));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alert_value, null);
        final EditText input = (EditText) view.findViewById(R.id.txtNote);
        final Spinner spnValue = (Spinner)view.findViewById(R.id.spnValue);

        final CheckBox chkFalse = (CheckBox)view.findViewById(R.id.chkFalse);
        final TextView lblItemIsFalse = (TextView)view.findViewById(R.id.lblItemIsFalse);
        lblItemIsFalse.setText(StringTableManager.stringForCode("NV2505"));

        ((TextView) view.findViewById(R.id.txtTitleNote)).setText(StringTableManager.stringForCode("AD1024"));
        ((TextView) view.findViewById(R.id.txtTitleValue)).setText(StringTableManager.stringForCode("AD9106"));
        ((TextView) view.findViewById(R.id.txtTitleFalse)).setText(StringTableManager.stringForCode("AD9105"));


        chkFalse.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lblItemIsFalse.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        List<String> values = new ArrayList<String>();
        // Entries run from 0 to 100 inclusive, 101 in all, so each position equals its value.
        for (int i = 0; i <= 100; i++) {
            values.add(String.valueOf(i));
        }
        @SuppressWarnings({"unchecked", "rawtypes"}) ArrayAdapter<String> dataAdapter =
                new ArrayAdapter(this,
                        android.R.layout.simple_spinner_item, values);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnValue.setAdapter(dataAdapter);
        // The default pick is position 1, the value "1".
        spnValue.setSelection(1);
        dialog.setView(view);

        dialog.setInverseBackgroundForced(true);
        dialog.setPositiveButton(StringTableManager.stringForCode("IP1001"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface subDialog, int which) {
                // Every selected alert gets the same note, time, value and false flag, including
                // selected alerts that the search currently hides; unselected alerts are left as
                // they are.
                for (Alert a : alerts) {
                    if (a.selected) {
                        a.reported = true;
                        a.reportTime = new Date();
                        a.note = input.getText().toString();
                        a.isFalse = chkFalse.isChecked();
                        // The item position is also the value per how the
                        // values for the spinner are generated
                        a.closeValue = String.valueOf(spnValue.getSelectedItemPosition());
                    }
                }
                // Once the save's continuation runs, the screen closes.
                save(new Runnable(){public void run(){finish();}});
            }

        });

        // Cancelling keeps the current selection and makes no change.
        dialog.setNegativeButton(StringTableManager.stringForCode("ML1009"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface subDialog, int which) {
            }
        });

        dialog.show();
        // Focus goes to the note field as the dialog opens.
        input.requestFocus();
    }

    /**
     * The runnable runs only after a successful save or after the visit-saved message is
     * dismissed.
     */
    private void save(final Runnable runnable) {
        // If we have an open visit, instead of trying to do an API call we simply put the
        // alert in the visit to be sent in the next visit save
        if (Visit.hasOpenVisit()) {
            // The changed alerts already sit inside the current visit's checkpoints, so saving the
            // visit keeps them.
            Visit.saveCurrent();
            showSimpleTextForm(StringTableManager.stringForCode("SC4002"), StringTableManager
                    .stringForCode("PM8032"), new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        } else {
            // With no network a message is shown and the continuation never runs. The alerts stay
            // marked reported in memory but are not sent.
            if (!APICall.isNetworkAvailable(this)) {
                showSimpleTextForm(StringTableManager.stringForCode("PM8023"));
                return;
            }
            Utils.doSyncTask(this, null, StringTableManager.stringForCode("AD4012"), new Runnable(){
                public void run() {
                    APIParameters parms = new APIParameters();
                    // The whole alerts list is sent, unselected and unreported entries included.
                    parms.put("alerts", alerts);
                    new APICallCloseAlerts().execute(ActivityAlertsList.this, parms, new SimpleAPICallReceiver<Void>() {
                        // The continuation runs only on a successful response.
                        public void gotResponse(ResponseStatus status, Void nothing) {
                            runnable.run();
                        }
                    });
                }
            });
        }
    }

}
