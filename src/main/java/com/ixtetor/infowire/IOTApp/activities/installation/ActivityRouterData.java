/*
 * Detail screen for one router of a coordinator in the in-memory installation data. onResume looks
 * up the coordinator and router by the ids passed in extras and rebuilds both tables, so changes
 * stored by ActivityRouterEdit appear on return. The first table lists the router's properties.
 * The second links to the keepalive list and the check list, each given a Barcode built from the
 * router. Edit opens ActivityRouterEdit with this router. Delete goes through a confirmation,
 * calls the server, then removes the router from the coordinator's map and closes.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.model.installation.Router;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallDeleteRouter;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

public class ActivityRouterData extends ActivityWithStandardTitle {

    private Coordinator coordinator;
    private Router router;
    private UITableView _tableView;
    private UITableView _tableView2;

    @Override
    protected void onResume() {
        super.onResume();
        // Both lookups use the ids from the intent extras and fall back to 0 when an extra is
        // absent.
        this.coordinator = InstallationData.current().coordinators.get(getIntent().getIntExtra("COORDINATOR_ID",0));
        // Done in onResume, not onCreate, so a router that the edit screen put back into the map
        // is fetched again when this screen returns.
        this.router = this.coordinator.routers.get(getIntent().getIntExtra("ROUTER_ID",0));
        buildTable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_installation_item);
        setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2011")));

        _tableView = (UITableView) findViewById(R.id.tableView);
        _tableView2 = (UITableView) findViewById(R.id.tableView2);

        Button btnEdit = (Button) findViewById(R.id.btnEdit);
        Button btnDelete = (Button) findViewById(R.id.btnDelete);
        btnEdit.setText(StringTableManager.stringForCode("ML1020"));
        btnDelete.setText(StringTableManager.stringForCode("ML1021"));
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityRouterData.this, ActivityRouterEdit.class);
                // Passes the coordinator id so the edit screen can store the saved router back in
                // that coordinator's router map.
                i.putExtra("COORDINATOR_ID",coordinator.id);
                i.putExtra("ROUTER",router);
                startActivity(i);
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deletion is wrapped in a Runnable and handed to Utils.confirm along with the
                // delete title and the prompt text.
                Utils.confirm(ActivityRouterData.this, StringTableManager.stringForCode("ML1021"), StringTableManager.stringForCode("PM3004"), new Runnable() {
                    @Override
                    public void run() {
                        APIParameters apiParams = new APIParameters();
                        apiParams.put("routerId", router.id);
                        new APICallDeleteRouter().execute(ActivityRouterData.this, apiParams, new SimpleAPICallReceiver<Void>() {
                            @Override
                            public void gotResponse(ResponseStatus status, Void result) {
                                // Drops the router from the in-memory map, keyed by its id, so
                                // screens built from InstallationData stop listing it, then closes
                                // this now-stale screen.
                                coordinator.routers.remove(Integer.valueOf(router.id));
                                finish();
                            }
                        });
                    }
                });
            }
        });

        _tableView2.setClickListener(new UITableView.ClickListener() {
            @Override
            public void onClick(int index) {
                // Indexes follow the order of rows in buildTable: 0 is the keepalive list and 1 is
                // the check list. Row 1 only exists when hideFields is false.
                if(index==0) {
                    Intent intent = new Intent(ActivityRouterData.this, ActivityKeepaliveList.class);
                    // A Barcode is built with type Router, so the keepalive list sends the router
                    // class letter of the router's sensor class.
                    Barcode barcode = new Barcode();
                    barcode.checkpointMAC = router.MAC;
                    barcode.sensorClass = router.sensorClass;
                    barcode.type = Barcode.Type.Router;
                    intent.putExtra("BARCODE", barcode);
                    startActivity(intent);
                }
                if(index==1) {
                    Intent intent = new Intent(ActivityRouterData.this, ActivityCheckList.class);
                    Barcode barcode = new Barcode();
                    barcode.checkpointMAC = router.MAC;
                    barcode.sensorClass = router.sensorClass;
                    barcode.type = Barcode.Type.Router;
                    intent.putExtra("BARCODE", barcode);
                    startActivity(intent);
                }
            }
        });

        // The bottom bar holds the edit and delete buttons; it is hidden when the user's
        // preferences do not allow editing devices.
        if(!UserPreferencesManager.current().isEditDevice()) {
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        }
    }

    private void buildTable() {
        // The active branding's hideFields flag hides the type row, the alive row and the check
        // list link.
        boolean hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();
        // Both tables are cleared before rows are added because buildTable runs on every resume;
        // without this, rows would pile up.
        _tableView.clear();
        // The type row shows one label for cameras and another for every other sensor class.
        if(!hideFields)
            _tableView.addBasicItem(StringTableManager.stringForCode("NV1002"), StringTableManager.stringForCode(router.sensorClass == SensorClass.camera ? "NV1004" : "NV1003") , false);
        _tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(router.id), false);
        _tableView.addBasicItem(StringTableManager.stringForCode("PL1003"), router.MAC, false);
        _tableView.addBasicItem( StringTableManager.stringForCode("PL1005"), router.name, false);
        // The alive value is only shown for routers of the sensor class.
        if(router.sensorClass == SensorClass.sensor && !hideFields) {
            _tableView.addBasicItem(StringTableManager.stringForCode("PL1011"),
                    String.valueOf(router.alive), false);
        }
        // Area is optional. When set, its id is turned into a label from the installation's area
        // list.
        if(router.area!=null)
            _tableView.addBasicItem( StringTableManager.stringForCode("PL1007"), getComboString(InstallationData.current().areas, router.area), false);
        // The description must not be null, or length() throws. An empty description adds no row.
        if(router.description.length()>0)
            _tableView.addBasicItem( StringTableManager.stringForCode("PL1008"), router.description);
        _tableView.commit();
        _tableView2.clear();
        // Row order here defines the indexes handled by the click listener in onCreate.
        _tableView2.addBasicItem(StringTableManager.stringForCode("ML4101"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
        if(!hideFields)
            _tableView2.addBasicItem(StringTableManager.stringForCode("ML1024"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
        _tableView2.commit();
    }
}
