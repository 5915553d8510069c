/*
 * Shows one checkpoint of an installation site in two read-only tables, with edit, delete and
 * drill-down actions. onCreate wires up the views, buttons and table clicks. Each onResume fetches
 * the site's coordinators from the server and stores the result in SharedObjects. It then looks up
 * the coordinator and the checkpoint by the ids in the launching intent and rebuilds both tables.
 * The coordinator and checkpoint fields stay null until that first response arrives, and after a
 * delete confirmed by the server the checkpoint is removed from its coordinator and the screen
 * closes.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.activities.ActivityAlertsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.activities.IntentConsts;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Checkpoint;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallDeleteCheckpoint;
import com.ixtetor.infowire.IOTApp.service.installation.APICallGetCoordinators;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

public class ActivityCheckpointData extends ActivityWithStandardTitle
{
    /**
     * Holds the checkpoint's own fields; buildTable clears and refills it on every coordinators
     * response.
     */
    private UITableView _tableView;
    /**
     * Holds three navigation rows; the click indexes 0, 1 and 2 depend on the order buildTable
     * adds them.
     */
    private UITableView _tableView2;
    /**
     * Set from the intent's COORDINATOR_ID after each coordinators response, and null before the
     * first one.
     */
    private Coordinator coordinator;
    /**
     * Looked up inside coordinator by the intent's checkpoint id; the button handlers return early
     * while it is null.
     */
    private Checkpoint checkpoint;

    @Override
    protected void onResume()
    {
        // Fetching here rather than in onCreate means that coming back from the edit screen shows
        // the server's current data.
        super.onResume();

        APIParameters parameters = new APIParameters();
        // The request is scoped to the site of the shared installation data.
        parameters.put("siteId", SharedObjects.getInstallationData().siteId);

        new APICallGetCoordinators().execute(this,parameters,new SimpleAPICallReceiver<InstallationData>()
        {
            @Override
            public void gotResponse(ResponseStatus responseStatus, InstallationData installationData)
            {
                // The fresh data is stored before the lookups below, which read through
                // InstallationData.current().
                SharedObjects.setInstallationData(installationData);

                // Both lookups use an id from the intent, not a position, and a missing extra
                // gives 0.
                coordinator = InstallationData.current().coordinators.get(getIntent().getIntExtra("COORDINATOR_ID", 0));

                checkpoint = coordinator.checkpoints.get(getIntent().getIntExtra(IntentConsts.CHECKPOINT_ID, 0));

                // Because the tables are filled only here, they stay empty until the response
                // arrives.
                buildTable();
            }
        });
    }

    /**
     * Refills both tables from checkpoint, so it may run only after checkpoint is set. The rows
     * depend on the branding's hideFields, on the sensor class and on which optional fields are
     * set. For example, a sensor-class checkpoint with hideFields false, a null type and area and
     * an empty description gets nine rows: class, id, MAC, name, sleep, alive, quit, reading and
     * retry.
     */
    private void buildTable()
    {
        boolean hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();

        // Clearing first stops the rows from doubling each time onResume runs again.
        _tableView.clear();
        if (!hideFields)
        {
            // Camera checkpoints get one class label and every other class gets the other.
            _tableView.addBasicItem(StringTableManager.stringForCode("NV1002"), checkpoint.sensorClass == SensorClass.camera ? StringTableManager.stringForCode("NV1004") : StringTableManager.stringForCode("NV1003"), false);
        }
        _tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(checkpoint.id), false);
        _tableView.addBasicItem(StringTableManager.stringForCode("PL1003"), checkpoint.MAC, false);
        _tableView.addBasicItem(StringTableManager.stringForCode("PL1005"), checkpoint.name, false);
        if (!hideFields)
        {
            _tableView.addBasicItem(StringTableManager.stringForCode("PL1004"), String.valueOf(checkpoint.sleep), false);
        }
        // The four timing rows apply only to the sensor class and are also hidden by hideFields.
        if (checkpoint.sensorClass == SensorClass.sensor && !hideFields)
        {
            _tableView.addBasicItem(StringTableManager.stringForCode("PL1011"), String.valueOf(checkpoint.alive), false);
            _tableView.addBasicItem(StringTableManager.stringForCode("PL1012"), String.valueOf(checkpoint.quit), false);
            _tableView.addBasicItem(StringTableManager.stringForCode("AD1113"), String.valueOf(checkpoint.reading), false);
            _tableView.addBasicItem(StringTableManager.stringForCode("AD1114"), String.valueOf(checkpoint.retry), false);
        }
        // type and area are nullable ids; null means none was chosen, so the row is left out.
        if (checkpoint.type != null)
        {
            _tableView.addBasicItem(StringTableManager.stringForCode("PL1006"), getComboString(InstallationData.current().checkpointTypes, checkpoint.type), false);
        }
        if (checkpoint.area != null)
        {
            _tableView.addBasicItem(StringTableManager.stringForCode("PL1007"), getComboString(InstallationData.current().areas, checkpoint.area), false);
        }
        // description must be non-null here, and an empty one hides the row.
        if (checkpoint.description.length() > 0)
        {
            _tableView.addBasicItem(StringTableManager.stringForCode("PL1008"), checkpoint.description);
        }

        _tableView.commit();

        _tableView2.clear();

        _tableView2.addBasicItem(StringTableManager.stringForCode("ML1024"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
        _tableView2.addBasicItem(StringTableManager.stringForCode("ML4101"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
        // This row shows checkpoint.alerts as its value and opens the alerts list.
        _tableView2.addBasicItem(StringTableManager.stringForCode("ML4000"), String.valueOf(checkpoint.alerts), true);

        _tableView2.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState,R.layout.activity_installation_item);

        // The title comes from the string table through the SC2016 code.
        setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2016")));

        // The tables are looked up here, before any coordinators response can call buildTable.
        _tableView = (UITableView)findViewById(R.id.tableView);
        _tableView2 = (UITableView)findViewById(R.id.tableView2);

        Button btnEdit = (Button)findViewById(R.id.btnEdit);
        Button btnDelete = (Button)findViewById(R.id.btnDelete);

        btnEdit.setText(StringTableManager.stringForCode("ML1020"));
        btnDelete.setText(StringTableManager.stringForCode("ML1021"));

        btnEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Nothing to act on until the coordinators request has answered.
                if (checkpoint == null)
                    return;

                Intent intent = new Intent(ActivityCheckpointData.this,ActivityCheckpointEdit.class);

                // Passing the checkpoint object puts the edit screen into edit mode, because that
                // screen treats a missing checkpoint as add mode.
                intent.putExtra("COORDINATOR_ID",coordinator.id);
                intent.putExtra(IntentConsts.CHECKPOINT,checkpoint);

                startActivity(intent);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Nothing to act on until the coordinators request has answered.
                if (checkpoint == null)
                    return;

                // The delete request is sent only from the confirm callback, after the user
                // agrees.
                Utils.confirm(ActivityCheckpointData.this, StringTableManager.stringForCode("ML1021"), StringTableManager.stringForCode("PM3004"), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        APIParameters parameters = new APIParameters();
                        parameters.put("checkpointId",checkpoint.id);

                        new APICallDeleteCheckpoint().execute(ActivityCheckpointData.this,parameters,new SimpleAPICallReceiver<Void>()
                        {
                            @Override
                            public void gotResponse(ResponseStatus responseStatus, Void obj)
                            {
                                // Integer.valueOf boxes the id so it is passed as the map key,
                                // matching the edit screen, which puts checkpoints keyed by id.
                                coordinator.checkpoints.remove(Integer.valueOf(checkpoint.id));

                                // Closing the screen here returns to the previous one once the
                                // local copy is updated.
                                finish();
                            }
                        });
                    }
                });

            }
        });

        // Row indexes follow the order in which buildTable adds them: 0 opens the check list, 1
        // the keepalive list and 2 the alerts list.
        _tableView2.setClickListener(new UITableView.ClickListener()
        {
            @Override
            public void onClick(int index)
            {
                if (index == 0)
                {
                    Intent intent = new Intent(ActivityCheckpointData.this,ActivityCheckList.class);

                    // Each target screen gets a Barcode that describes this checkpoint; the alerts
                    // list gets only the MAC.
                    Barcode barcode = new Barcode();
                    barcode.checkpointMAC = checkpoint.MAC;
                    barcode.sensorClass = checkpoint.sensorClass;
                    barcode.type = Barcode.Type.Checkpoint;
                    intent.putExtra("BARCODE",barcode);

                    startActivity(intent);
                }

                if (index == 1)
                {
                    Intent intent = new Intent(ActivityCheckpointData.this,ActivityKeepaliveList.class);

                    Barcode barcode = new Barcode();
                    barcode.checkpointMAC = checkpoint.MAC;
                    barcode.sensorClass = checkpoint.sensorClass;
                    barcode.type = Barcode.Type.Checkpoint;
                    intent.putExtra("BARCODE", barcode);

                    startActivity(intent);
                }

                if (index == 2)
                {
                    Intent intent = new Intent(ActivityCheckpointData.this,ActivityAlertsList.class);

                    Barcode barcode = new Barcode();
                    barcode.checkpointMAC = checkpoint.MAC;
                    intent.putExtra("BARCODE", barcode);

                    startActivity(intent);
                }
            }
        });

        // Without the edit-device preference, layoutBottom is hidden.
        if (!UserPreferencesManager.current().isEditDevice())
        {
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        }
    }
}
