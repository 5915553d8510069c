/*
 * Creates a new checkpoint or edits an existing one in a form built inside a UITableView, sends it
 * to the server, and stores the result in its coordinator's checkpoint map. A checkpoint extra in
 * the intent selects edit mode. Without that extra, add mode builds a fresh checkpoint from the
 * intent's sensor class and optional MAC, plus the installation's default timings. buildTable
 * creates new EditText fields and swaps the field references each time it runs, so save copies the
 * form back into checkpoint before each rebuild and on pause. Type and area come back from
 * ActivityComboBox through onActivityResult, and saveItem validates the form before save and
 * sendToServer run, in that order.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.ixtetor.infowire.IOTApp.activities.IntentConsts;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Checkpoint;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallAddCheckpoint;
import com.ixtetor.infowire.IOTApp.service.installation.APICallReplaceCheckpoint;
import com.ixtetor.infowire.IOTApp.service.installation.APICallUpdateCheckpoint;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.Serializable;

public class ActivityCheckpointEdit extends ActivityWithStandardTitle
{
    /**
     * These references are replaced on every buildTable. The alive, quit, reading and retries
     * fields exist only for the sensor class with hideFields false, and they are read only under
     * that same condition.
     */
    private EditText txtMAC;
    private EditText txtName;
    private EditText txtSleep;
    private EditText txtAlive;
    private EditText txtQuit;
    private EditText txtReading;
    private EditText txtRetries;
    private EditText txtDescription;
    private UITableView tableView;

    /**
     * True when the intent carried no checkpoint; it picks between the add and update calls and
     * between two sets of title and button labels.
     */
    boolean addMode;

    /**
     * Taken from the active branding. When true, the class, sleep and four timing fields are not
     * shown, checked or saved.
     */
    boolean hideFields;

    /**
     * The form writes into this object, and it is the object sent to the server and stored in the
     * coordinator's map.
     */
    private Checkpoint checkpoint;

    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    private int ACTIVITY_EDIT_TYPE = 1000;
    private int ACTIVITY_EDIT_AREA = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState,R.layout.activity_edit_screen);

        hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();

        // Null when the screen is opened to add a new checkpoint.
        checkpoint = (Checkpoint)getIntent().getSerializableExtra(IntentConsts.CHECKPOINT);

        addMode = checkpoint == null;

        if (addMode)
        {
            checkpoint = new Checkpoint();
            // Add mode reads the sensor class from the SENSOR_TYPE extra.
            checkpoint.sensorClass = (SensorClass)getIntent().getSerializableExtra("SENSOR_TYPE");

            if (getIntent().hasExtra("MAC"))
            {
                checkpoint.MAC = getIntent().getStringExtra("MAC");
            }

            // The name starts out as the MAC, which is still null when no MAC extra was given.
            checkpoint.name = checkpoint.MAC;
            // The timing fields start from the installation-wide defaults.
            checkpoint.sleep = InstallationData.current().defaultCheckpointSleep;
            checkpoint.alive = InstallationData.current().defaultCheckpointAlive;
            checkpoint.quit = InstallationData.current().defaultCheckpointQuit;
            checkpoint.reading = InstallationData.current().defaultCheckpointReading;
            checkpoint.retry = InstallationData.current().defaultCheckpointRetry;
        }

        setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode(addMode ? "SC2015" : "SC2017")));

        tableView = (UITableView)findViewById(R.id.tableView);

        Button btnSave = (Button)findViewById(R.id.btnSave);

        btnSave.setText(StringTableManager.stringForCode(addMode ? "ML1017" : "ML1022"));

        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveItem();
            }
        });

        // The table is built only after checkpoint is ready, so the fields start with its values.
        buildTable();
    }

    /**
     * Collects the labels of required fields left blank into a comma-separated list. If any are
     * blank, it shows PM8017 with {0} replaced by the list and changes nothing. Otherwise it
     * copies the form and sends it. For example, a sensor checkpoint with a blank MAC and a blank
     * name produces the PL1003 label, then ", ", then the PL1005 label.
     */
    private void saveItem()
    {
        String errorList = "";

        // Trimming means a field that holds only spaces counts as blank.
        if (txtMAC.getText().toString().trim().length() == 0)
        {
            errorList = StringTableManager.stringForCode("PL1003");
        }
        if (!hideFields && txtSleep.getText().toString().trim().length() == 0)
        {
            // The separator goes in only when an earlier label is already in the list.
            if (errorList.length() > 0)
            {
                errorList += ", ";
            }
            errorList += StringTableManager.stringForCode("PL1004");
        }
        if (checkpoint.sensorClass == SensorClass.sensor && !hideFields)
        {
            if (txtAlive.getText().toString().trim().length() == 0)
            {
                if (errorList.length() > 0)
                {
                    errorList += ", ";
                }
                errorList += StringTableManager.stringForCode("PL1011");
            }
            // The name is checked only inside this sensor block.
            if (txtName.getText().toString().trim().length() == 0)
            {
                if (errorList.length() > 0)
                {
                    errorList += ", ";
                }
                errorList += StringTableManager.stringForCode("PL1005");
            }
            if (txtQuit.getText().toString().trim().length() == 0)
            {
                if (errorList.length() > 0)
                {
                    errorList += ", ";
                }
                errorList += StringTableManager.stringForCode("PL1012");
            }
            if (txtReading.getText().toString().trim().length() == 0)
            {
                if (errorList.length() > 0)
                {
                    errorList += ", ";
                }
                errorList += StringTableManager.stringForCode("AD1113");
            }
            if (txtRetries.getText().toString().trim().length() == 0)
            {
                if (errorList.length() > 0)
                {
                    errorList += ", ";
                }
                errorList += StringTableManager.stringForCode("AD1114");
            }
        }

        if (errorList.length() > 0)
        {
            showSimpleTextForm(StringTableManager.stringForCode("PM8017").replace("{0}", errorList));
        }
        else
        {
            // save must run first, so the checkpoint that is sent holds the values from the form.
            save();
            sendToServer();
        }
    }

    /**
     * Sends checkpoint to the add or update call, adding coordinatorId in add mode. Either
     * response stores checkpoint in that coordinator's map under its id and closes the screen.
     */
    private void sendToServer()
    {
        final APIParameters parameters = new APIParameters();
        parameters.put("checkpoint", checkpoint);

        // A missing extra gives 0, which is also used to look up the coordinator.
        final int coordinatorId = getIntent().getIntExtra("COORDINATOR_ID", 0);

        if (addMode)
        {
            parameters.put("coordinatorId", coordinatorId);

            new APICallAddCheckpoint().execute(this, parameters, new SimpleAPICallReceiver<Integer>()
            {
                @Override
                public void gotResponse(ResponseStatus responseStatus, Integer obj)
                {
                    // The server assigns the new id, so the map key is only known at this point.
                    checkpoint.id = obj;
                    Coordinator coordinator = InstallationData.current().coordinators.get(coordinatorId);

                    coordinator.checkpoints.put(checkpoint.id, checkpoint);

                    finish();
                }
            });
        }
        else
        {
            new APICallUpdateCheckpoint().execute(this, parameters, new SimpleAPICallReceiver<Void>()
            {
                @Override
                public void gotResponse(ResponseStatus responseStatus, Void v)
                {
                    Coordinator coordinator = InstallationData.current().coordinators.get(coordinatorId);

                    // Putting with an existing id replaces the old entry in the map.
                    coordinator.checkpoints.put(checkpoint.id, checkpoint);

                    finish();
                }
            });
        }
    }

    /**
     * Copies the form into checkpoint without validating it. A blank numeric field becomes -1,
     * which buildTable shows as empty again. It also runs on pause, so typed values survive a
     * rebuild.
     */
    private void save()
    {
        // MAC and name are copied as typed, without trimming.
        checkpoint.MAC = txtMAC.getText().toString();
        checkpoint.name = txtName.getText().toString();

        if (!hideFields)
        {
            // Integer.valueOf throws on non-numeric text; the number input type and length filter
            // set in buildTable limit entry to at most 9 digits.
            checkpoint.sleep = txtSleep.getText().length() > 0 ? Integer.valueOf(txtSleep.getText().toString()) : -1;
        }
        if (checkpoint.sensorClass == SensorClass.sensor && !hideFields)
        {
            // Like sleep, an empty field becomes -1.
            checkpoint.alive = txtAlive.getText().length() > 0 ? Integer.valueOf(txtAlive.getText().toString()) : -1;
            checkpoint.quit = txtQuit.getText().length() > 0 ? Integer.valueOf(txtQuit.getText().toString()) : -1;
            checkpoint.reading = txtReading.getText().length() > 0 ? Integer.valueOf(txtReading.getText().toString()) : -1;
            checkpoint.retry = txtRetries.getText().length() > 0 ? Integer.valueOf(txtRetries.getText().toString()) : -1;
        }
        checkpoint.description = txtDescription.getText().toString();
    }

    /**
     * Clears and refills the form. The click listener identifies the tapped row by its title text
     * rather than its index, because which rows are present depends on hideFields, add mode and
     * the sensor class. For example, the SC5008 row sits at index 3 when editing with fields
     * shown, but at index 1 when adding with hideFields true.
     */
    private void buildTable()
    {
        tableView.clear();

        tableView.setClickListener(new UITableView.ClickListener()
        {
            @Override
            public void onClick(int index)
            {
                BasicItem basicItem = (BasicItem) tableView.getBasicItem(index);
                String name = basicItem.getTitle();

                // Titles are compared with the localized string for each code, which is the same
                // text the rows were added with.
                if (name.equals(StringTableManager.stringForCode("PL1006")))
                {
                    Intent intent = new Intent(ActivityCheckpointEdit.this,ActivityComboBox.class);

                    // type may be null here, meaning none is selected.
                    intent.putExtra("SELECTED_ID",checkpoint.type);
                    intent.putExtra("OPTIONS",(Serializable)InstallationData.current().checkpointTypes);
                    intent.putExtra("HAS_NONE", true);
                    intent.putExtra("TITLE",StringTableManager.stringForCode("PL1006"));

                    startActivityForResult(intent, ACTIVITY_EDIT_TYPE);
                }
                if (name.equals(StringTableManager.stringForCode("PL1007")))
                {
                    Intent intent = new Intent(ActivityCheckpointEdit.this,ActivityComboBox.class);

                    intent.putExtra("SELECTED_ID",checkpoint.area);
                    intent.putExtra("OPTIONS",(Serializable)InstallationData.current().areas);
                    intent.putExtra("HAS_NONE", true);
                    intent.putExtra("TITLE",StringTableManager.stringForCode("PL1007"));

                    startActivityForResult(intent, ACTIVITY_EDIT_AREA);
                }
                // The replace-MAC row asks for a new MAC in a dialog; an empty entry sends
                // nothing.
                if (name.equals(StringTableManager.stringForCode("SC5008")))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCheckpointEdit.this);
                    builder.setTitle(StringTableManager.stringForCode("NV5031"));

                    final EditText input = new EditText(ActivityCheckpointEdit.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    builder.setView(input);

                    builder.setPositiveButton(StringTableManager.stringForCode("IP1001"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final String newMac = input.getText().toString();

                            if (newMac.length() > 0)
                            {
                                APIParameters parameters = new APIParameters();
                                // The checkpoint still has its old MAC when it is sent, with the
                                // new MAC passed separately.
                                parameters.put("checkpoint",checkpoint);
                                parameters.put("newMac", newMac);

                                new APICallReplaceCheckpoint().execute(ActivityCheckpointEdit.this, parameters, new SimpleAPICallReceiver<Void>()
                                {
                                    @Override
                                    public void gotResponse(ResponseStatus responseStatus, Void obj)
                                    {
                                        // The local MAC is updated only after the server confirms
                                        // the replacement, then the table is rebuilt to show it.
                                        // The form is copied first, so the rebuild keeps what was
                                        // typed.
                                        save();
                                        checkpoint.MAC = newMac;

                                        buildTable();

                                        showSimpleTextForm(StringTableManager.stringForCode("NV5032") + newMac);
                                    }
                                });
                            }
                        }
                    });
                    builder.setNegativeButton(StringTableManager.stringForCode("ML1009"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            }
        });

        if (!hideFields)
        {
            tableView.addBasicItem(StringTableManager.stringForCode("NV1002"), checkpoint.sensorClass == SensorClass.camera ? StringTableManager.stringForCode("NV1004") : StringTableManager.stringForCode("NV1003"), false);
        }

        // The id row appears only when editing, because a new checkpoint gets its id only from the
        // add response.
        if (!addMode)
        {
            tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(checkpoint.id), false);
        }

        txtMAC = addEditableItemToTable(tableView, R.layout.list_item_textbox_medium, StringTableManager.stringForCode("PL1003"), checkpoint.MAC);
        // The MAC field accepts at most 16 characters.
        txtMAC.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

        tableView.addBasicItem(StringTableManager.stringForCode("SC5008"), BasicItem.BasicItemAccessoryType.disclosureIndicator);

        txtName = addEditableItemToTable(tableView, R.layout.list_item_textbox_medium, StringTableManager.stringForCode("PL1005"), checkpoint.name);

        if (!hideFields)
        {
            // A value of -1 shows as an empty field, the reverse of how save turns an empty field
            // into -1.
            txtSleep = addEditableItemToTable(tableView, R.layout.list_item_textbox, StringTableManager.stringForCode("PL1004"), (checkpoint.sleep == -1 ? "" : String.valueOf(checkpoint.sleep)));
            txtSleep.setInputType(InputType.TYPE_CLASS_NUMBER);
            // At most 9 digits, so the value always fits an int.
            txtSleep.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
        }

        if (checkpoint.sensorClass == SensorClass.sensor && !hideFields)
        {
            txtAlive = addEditableItemToTable(tableView, R.layout.list_item_textbox, StringTableManager.stringForCode("PL1011"), (checkpoint.alive == -1 ? "" : String.valueOf(checkpoint.alive)));
            txtAlive.setInputType(InputType.TYPE_CLASS_NUMBER);
            txtAlive.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
            txtQuit = addEditableItemToTable(tableView, R.layout.list_item_textbox, StringTableManager.stringForCode("PL1012"), (checkpoint.quit == -1 ? "" : String.valueOf(checkpoint.quit)));
            txtQuit.setInputType(InputType.TYPE_CLASS_NUMBER);
            txtQuit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
            txtReading = addEditableItemToTable(tableView, R.layout.list_item_textbox, StringTableManager.stringForCode("AD1113"), (checkpoint.reading == -1 ? "" : String.valueOf(checkpoint.reading)));
            txtReading.setInputType(InputType.TYPE_CLASS_NUMBER);
            txtReading.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
            txtRetries = addEditableItemToTable(tableView, R.layout.list_item_textbox, StringTableManager.stringForCode("AD1114"), (checkpoint.retry == -1 ? "" : String.valueOf(checkpoint.retry)));
            txtRetries.setInputType(InputType.TYPE_CLASS_NUMBER);
            txtRetries.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
        }

        // The type and area rows open ActivityComboBox through the title-matching listener above.
        tableView.addBasicItem(StringTableManager.stringForCode("PL1006"), getComboString(InstallationData.current().checkpointTypes, checkpoint.type), true);
        tableView.addBasicItem(StringTableManager.stringForCode("PL1007"), getComboString(InstallationData.current().areas, checkpoint.area), true);

        txtDescription = addEditableItemToTable(tableView, R.layout.list_item_textbox_big_title, StringTableManager.stringForCode("PL1008"), checkpoint.description);

        // Commit comes last, after every row has been added.
        tableView.commit();
    }

    /**
     * Acts only on RESULT_OK. A SELECTED_ID of -1, or none at all, is stored as null, and
     * requestCode decides whether type or area changes. The rebuild keeps what was typed, because
     * onPause saved the form when the picker opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            int retValue = data.getIntExtra("SELECTED_ID", -1);

            Integer id = (retValue == -1 ? null : retValue);

            if (requestCode == ACTIVITY_EDIT_TYPE)
            {
                checkpoint.type = id;
            }
            if (requestCode == ACTIVITY_EDIT_AREA)
            {
                checkpoint.area = id;
            }

            buildTable();
        }
    }

    @Override
    public void onPause()
    {
        // Copying the form here lets a rebuild after returning from a picker show what was typed.
        save();

        super.onPause();
    }

}
