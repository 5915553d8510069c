/*
 * Form for adding a new router or editing an existing one. A missing ROUTER extra puts it in add
 * mode, where a new router is built from the SENSOR_TYPE extra, an optional MAC and the
 * installation's default alive value. buildTable creates the edit boxes and save copies them back
 * into the router. saveItem checks the required fields, saves, and calls the add or the update
 * API. On response it stores the router in the coordinator's router map and finishes. The area is
 * picked in ActivityComboBox, and onActivityResult rebuilds the form after the pick.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityComboBox;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.model.installation.Router;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallAddRouter;
import com.ixtetor.infowire.IOTApp.service.installation.APICallUpdateRouter;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.Serializable;

public class ActivityRouterEdit extends ActivityWithStandardTitle {

    private Router router;
    private EditText txtMAC;
    private EditText txtName;
    private EditText txtAlive;
    private EditText txtDescription;
    private UITableView tableView;
    /**
     * Request code used to recognise the area picker's result in onActivityResult.
     */
    private int ACTIVITY_EDIT_AREA = 1001;
    boolean addMode;
    boolean hideFields;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_edit_screen);

        // The same flag drives buildTable, saveItem and save, so alive is only checked and copied
        // when its box was created.
        hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();
        router = (Router)getIntent().getSerializableExtra("ROUTER");

        addMode = (router==null);
        if(addMode) {
            router = new Router();
            router.sensorClass= (SensorClass)getIntent().getSerializableExtra("SENSOR_TYPE");
            if(getIntent().hasExtra("MAC"))
                router.MAC = getIntent().getStringExtra("MAC");
            // The name starts as the MAC, so the required name field is filled in when a MAC was
            // supplied.
            router.name = router.MAC;
            router.alive = InstallationData.current().defaultRouterAlive;
        }
        setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode(addMode ? "SC2010" : "SC2012")));

        tableView = (UITableView) findViewById(R.id.tableView);
        Button btnSave = (Button) findViewById(R.id.btnSave);

        btnSave.setText(StringTableManager.stringForCode( addMode ? "ML1017" : "ML1022"));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();
            }
        });

        buildTable();

    }

    private void saveItem() {
        // Collects the labels of empty required fields joined by ", ". For example, an empty MAC
        // and an empty name give "MAC-label, Name-label", which replaces {0} in the message.
        String error = "";

        if(txtMAC.getText().toString().trim().length()==0) {
            error = StringTableManager.stringForCode("PL1003");
        }
        if(txtName.getText().toString().trim().length()==0) {
            if(error.length()>0)
                error+=", ";
            error+=StringTableManager.stringForCode("PL1005");
        }
        // Same condition as in buildTable; txtAlive is only created when it holds, and is null
        // otherwise.
        if(router.sensorClass == SensorClass.sensor && !hideFields) {
            if (txtAlive.getText().toString().trim().length() == 0) {
                if (error.length() > 0)
                    error += ", ";
                error += StringTableManager.stringForCode("PL1011");
            }
        }


        if(error.length()>0) {
            showSimpleTextForm(StringTableManager.stringForCode("PM8017").replace("{0}",error));
            return;
        }

        // Copies the form into the router before sending, so the server receives the edited
        // values.
        save();

        sendToServer();
    }

    private void sendToServer() {
        APIParameters apiParams = new APIParameters();
        apiParams.put("router", router);

        // Defaults to 0 when absent. The callbacks use it to find the coordinator whose router map
        // is updated.
        final int coordinatorId = getIntent().getIntExtra("COORDINATOR_ID", 0);

        if(addMode) {
            apiParams.put("coordinatorId", coordinatorId);
            new APICallAddRouter().execute(this, apiParams, new SimpleAPICallReceiver<Integer>() {
                @Override
                public void gotResponse(ResponseStatus status, Integer result) {
                    // The server returns the new router's id. It is set before the put so the
                    // router is stored under that id.
                    router.id = result;
                    InstallationData.current().coordinators.get(coordinatorId).routers.put(router.id, router);
                    finish();
                }
            });
        } else {
            new APICallUpdateRouter().execute(this, apiParams, new SimpleAPICallReceiver<Void>() {
                @Override
                public void gotResponse(ResponseStatus status, Void result) {
                    // Puts the edited router back under its id. ActivityRouterData rereads the map
                    // on resume and shows the changes.
                    InstallationData.current().coordinators.get(coordinatorId).routers.put(router.id, router);
                    finish();
                }
            });
        }
    }


    private void save() {
        // Values are stored as typed; only the checks in saveItem trim them.
        router.MAC = txtMAC.getText().toString();
        router.name = txtName.getText().toString();
        router.description = txtDescription.getText().toString();

        // An empty alive box is stored as -1, which buildTable turns back into an empty box.
        if(router.sensorClass == SensorClass.sensor && !hideFields)
            router.alive = txtAlive.getText().length()>0?Integer.valueOf(txtAlive.getText().toString()):-1;

    }

    private void buildTable() {
        // Cleared first because buildTable runs again after each area pick.
        tableView.clear();

        // Rows are matched by title, not index, because the positions shift: the type row depends
        // on hideFields and the id row on addMode.
        tableView.setClickListener(new UITableView.ClickListener() {
            @Override
            public void onClick(int index) {
                BasicItem c = (BasicItem) tableView.getBasicItem(index);

                if (c.getTitle().equals(StringTableManager.stringForCode("PL1007"))) {
                    Intent i = new Intent(ActivityRouterEdit.this, ActivityComboBox.class);
                    i.putExtra("SELECTED_ID", router.area);
                    i.putExtra("OPTIONS",(Serializable) InstallationData.current().areas);
                    // HAS_NONE lets the user clear the area; the picker then returns -1, which
                    // onActivityResult maps to null.
                    i.putExtra("HAS_NONE",true);
                    i.putExtra("TITLE",StringTableManager.stringForCode("PL1007"));
                    startActivityForResult(i, ACTIVITY_EDIT_AREA);
                }
            }
        });
        if(!hideFields)
            tableView.addBasicItem(StringTableManager.stringForCode("NV1002"), router.sensorClass == SensorClass.camera ? StringTableManager.stringForCode("NV1004") : StringTableManager.stringForCode("NV1003"), false);
        // A new router has no server id yet, so the id row is shown only when editing.
        if(!addMode) {
            tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(router.id), false);
        }

        txtMAC = addEditableItemToTable(tableView, R.layout.list_item_textbox_medium, StringTableManager.stringForCode("PL1003"), router.MAC);
        // The MAC box accepts at most 16 characters.
        txtMAC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        txtName= addEditableItemToTable(tableView, R.layout.list_item_textbox_medium, StringTableManager.stringForCode("PL1005"), router.name);

        if(router.sensorClass == SensorClass.sensor && !hideFields) {
            txtAlive = addEditableItemToTable(tableView, R.layout.list_item_textbox,
                    StringTableManager.stringForCode("PL1011"),
                    router.alive == -1 ? "" : String.valueOf(router.alive));
            txtAlive.setInputType(InputType.TYPE_CLASS_NUMBER);
            // At most 9 digits, so the value always fits an int.
            txtAlive.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
        }

        // The area row is the only clickable row (last argument true); tapping it opens the picker
        // through the listener above.
        tableView.addBasicItem( StringTableManager.stringForCode("PL1007"), getComboString(InstallationData.current().areas, router.area), true);
        txtDescription= addEditableItemToTable(tableView, R.layout.list_item_textbox_big_title, StringTableManager.stringForCode("PL1008"), router.description);

        tableView.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, so cancelling the picker leaves the area unchanged.
        if(resultCode==RESULT_OK)
        {
            int val = data.getIntExtra("SELECTED_ID",-1);
            // -1 means no area was chosen and is stored as null.
            Integer selectedId = val==-1 ? null : val;
            if(requestCode==ACTIVITY_EDIT_AREA)
                router.area=selectedId;
            // The form is rebuilt from the router's fields. Text typed before the picker opened
            // survives because onPause saved it into the router.
            buildTable();
        }
    }

    @Override
    public void onPause() {
        // Copies the boxes into the router whenever the screen is paused, for example when the
        // area picker opens, so the rebuild afterwards does not lose typed text.
        save();
        super.onPause();
    }
}
