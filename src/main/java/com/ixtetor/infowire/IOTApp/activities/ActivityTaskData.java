/*
 * Shows the Task passed in the TASK extra across two tables: the upper one for details, the lower
 * one for actions. Optional client-group and user-group rows open their member names, and the info
 * row opens a web page for the task. The lower table depends on the mode. In select-task mode a
 * single button returns the task id to the caller as the activity result. Otherwise it offers
 * barcode scanning, navigation to the task's client location, and the clients list for the task. A
 * scan comes back through onActivityResult, and a normal or serial barcode opens the barcode visit
 * screen with this task id.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Task;
import com.ixtetor.infowire.IOTApp.service.APICallGetClientNavigate;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.Locale;

public class ActivityTaskData extends ActivityWithStandardTitle {

    /**
     * tableView holds the task's fields and info rows; tableView2 holds the action buttons.
     */
    private UITableView tableView, tableView2;
    private Task _task;
    /**
     * Set whenever the intent has the SELECT_TASK_MODE extra; the extra's value is never read.
     */
    boolean selectTaskMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState, R.layout.activity_task_data);

        if (getIntent().hasExtra(ActivityTaskList.SELECT_TASK_MODE)) {
            selectTaskMode = true;
        }

        // Expected to be present, since every row below reads from it.
        _task = (Task)getIntent().getSerializableExtra(TASK);

        setTitle(StringTableManager.stringForCode(selectTaskMode?"SC2501":"SC1014"));

        tableView = (UITableView) findViewById(R.id.tableView);
        tableView2 = (UITableView) findViewById(R.id.tableView2);

        tableView.addBasicItem(StringTableManager.stringForCode("AD1041"), String.valueOf(_task.id));
        tableView.addBasicItem(StringTableManager.stringForCode("AD1042"), _task.name);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1043"), _task.type);
        tableView.addBasicItem(StringTableManager.stringForCode("AD9113"), _task.template);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1045"), _task.fromDate);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1046"), _task.toDate);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1047"), _task.description);

        // Group rows are added only for non-empty names. Each row's title is the group name
        // itself, which the click listener later matches on.
        if (!isNullOrEmpty(_task.clientGroupName)) {
            BasicItem btn = new BasicItem(_task.clientGroupName);
            btn.setAccessoryType(BasicItem.BasicItemAccessoryType.disclosureIndicator);
            btn.setClickable(true);
            tableView.addBasicItem(btn);
        }

        if (!isNullOrEmpty(_task.userGroupName)) {
            BasicItem btn = new BasicItem(_task.userGroupName);
            btn.setAccessoryType(BasicItem.BasicItemAccessoryType.disclosureIndicator);
            btn.setClickable(true);
            tableView.addBasicItem(btn);
        }

        // Whether info is non-zero picks the row's text, and the same test is passed as the third
        // argument.
        String infoText = _task.info != 0 ? StringTableManager.stringForCode("AD1018") : StringTableManager.stringForCode("AD1019");
        tableView.addBasicItem(StringTableManager.stringForCode("AD1048"), infoText, _task.info != 0);
        // All items are added before commit; the click listener is attached afterwards.
        tableView.commit();

        tableView.setClickListener(new UITableView.ClickListener() {
            @Override
            public void onClick(int index) {
                // Rows are matched by title rather than index, because the optional group rows
                // shift positions. Matching is checked in order: client group, then user group,
                // then the info label.
                BasicItem item = (BasicItem) tableView.getItemAtIndex(index);

                if (item.getTitle().equals(_task.clientGroupName)) {
                    boolean first = true;
                    String text = "";

                    // Joins the names with CRLF. For example, ["A","B","C"] becomes "A\r\nB\r\nC",
                    // and an empty list gives "".
                    for (String s : _task.clientNames) {

                        if (first) {
                            first = false;
                        } else {
                            text+= "\r\n";
                        }

                        text += s;
                    }

                    showSimpleTextForm(_task.clientGroupName, text);
                }
                else if (item.getTitle().equals(_task.userGroupName)) {
                    boolean first = true;
                    String text = "";
                    // Same joining as for client names, applied to the user group members.
                    for (String s : _task.userNames) {

                        if (first) {
                            first = false;
                        } else {
                            text+= "\r\n";
                        }

                        text += s;
                    }

                    showSimpleTextForm(_task.userGroupName, text);
                }
                else if (item.getTitle().equals(StringTableManager.stringForCode("AD1048"))) {

                    // Trimmed urlWap, then the phone id, the mobile token, a quoted literal screen
                    // name and the task id. For example, task 7 ends in
                    // "&ScreenName=\"Task_Data\"&TaskId=7".
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(UserPreferencesManager.current().getObjEnv().urlWap.trim() + "?PhoneId="
                                    + UserPreferencesManager.current().getPhoneId() + "&UserId="
                                    + UserPreferencesManager.current().getMobileToken() + "&ScreenName=\"Task_Data\"&TaskId="
                                    + _task.id));

                    startActivity(myIntent);
                }
            }
        });


        // In select mode the table has one highlighted button. The listener ignores the index, so
        // any tap returns the result.
        if (selectTaskMode) {
            BasicItem btn = new BasicItem(StringTableManager.stringForCode("NV5007"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
            btn.setTitleColor(getResources().getColor(R.color.highlight_button_color));
            tableView2.addBasicItem(btn);

            tableView2.setClickListener(new UITableView.ClickListener() {
                @Override
                public void onClick(int index) {
                    // The TASK_ID result is read by ActivityTaskList.onActivityResult, which
                    // passes it on to its own caller.
                    Intent in = new Intent();
                    in.putExtra("TASK_ID", _task.id);
                    setResult(Activity.RESULT_OK, in);
                    finish();
                }
            });
        }
        else {


            // The three rows are added in a fixed order, and the listener below depends on it:
            // index 0 scans, 1 navigates, 2 opens the clients list.
            tableView2.addBasicItem(StringTableManager.stringForCode("PM8024"), BasicItem.BasicItemAccessoryType.disclosureIndicator);

            BasicItem button = new BasicItem(StringTableManager.stringForCode("NV5033"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
            button.setClickable(true);
            tableView2.addBasicItem(button);

            button = new BasicItem(StringTableManager.stringForCode("NV5007"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
            button.setTitleColor(getResources().getColor(R.color.highlight_button_color));
            button.setClickable(true);
            tableView2.addBasicItem(button);

            tableView2.setClickListener(new UITableView.ClickListener() {
                @Override
                public void onClick(int index) {
                    if (index == 0) {
                        // Starts a scan with request code 0. onActivityResult handles the result
                        // and checks only the result code, not the request code.
                        doScanBarcode(StringTableManager.stringForCode("IP1002"), 0);
                    } else if (index == 1) {


                        // Same navigation flow as the sites list, except the id is the task id and
                        // the type is "T".
                        final ProgressDialog dlg = ProgressDialog.show(ActivityTaskData.this, "", "");

                        APIParameters params = new APIParameters();
                        params.put("id", _task.id);
                        params.put("type", "T");
                        new APICallGetClientNavigate().execute(ActivityTaskData.this, params, new SimpleAPICallReceiver<APICallGetClientNavigate.Result>() {
                            @Override
                            public void gotResponse(ResponseStatus status, APICallGetClientNavigate.Result data) {
                                // An empty result shows an alert with the client name; otherwise a
                                // geo: URI is built and opened.
                                if (data.isEmpty) {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityTaskData.this);
                                    builder1.setMessage(StringTableManager.stringForCode("PM9300") + " " + data.clientName);
                                    builder1.setPositiveButton(R.string.button_ok, null);
                                    builder1.show();
                                } else {
                                    String geoUri="";

                                    // Coordinates are used when both are non-empty; otherwise the
                                    // encoded address and city are queried around 0,0.
                                    if (!data.clientLat.isEmpty() && !data.clientLon.isEmpty()) {
                                        geoUri = String.format(Locale.ENGLISH, "geo:%f,%f", Double.parseDouble(data.clientLat), Double.parseDouble(data.clientLon));
                                        geoUri = geoUri + "?q=" + Double.parseDouble(data.clientLat) + "," + Double.parseDouble(data.clientLon);
                                    }
                                    else {
                                        String clientAddress = data.clientAddress + "+" + data.clientCity;
                                        geoUri = "geo:0,0?q=" + Uri.encode(clientAddress);
                                    }

                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
                                    // Started from the application context, so a new task flag is
                                    // required.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                }

                                dlg.dismiss();
                            }

                            @Override
                            public void gotError(Context context, int status, String errorMessage) {
                                dlg.dismiss();
                                super.gotError(context, status, errorMessage);
                            }
                        });
                    }

                    // This is a separate if rather than part of the chain above, but only index 2
                    // reaches it.
                    if (index == 2) {
                        Intent intent = new Intent(ActivityTaskData.this, ActivityClientsList.class);
                        intent.putExtra("TASK_ID", _task.id);
                        startActivity(intent);
                    }
                }
            });
        }

        tableView2.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only OK results are handled, so a cancelled scan does nothing.
        if(resultCode == RESULT_OK){
            // Parses the raw scanned text from the "SCAN_RESULT" extra into a Barcode whose type
            // selects the branch below.
            Barcode barcode = Barcode.parseRawBarcode(intent.getStringExtra("SCAN_RESULT"));

            // No image is captured on this path, so an empty array is sent as BARCODE_IMAGE.
            byte[] data = new byte[0];

            switch (barcode.type) {
                case Normal:
                case Serial:
                    Intent i = new Intent(this, ActivityBarcodeVisit.class);
                    i.putExtra("BARCODE", barcode);
                    i.putExtra("BARCODE_USED", true);
                    i.putExtra("TASK_ID", _task.id);
                    // BARCODE_USED is set to true, and TASK_ID ties the visit to the task shown
                    // here.
                    i.putExtra("BARCODE_IMAGE", data);
                    startActivity(i);

                    break;

                // Any barcode type other than Normal or Serial shows a message instead of opening
                // a visit.
                default:
                    showSimpleTextForm(StringTableManager.stringForCode("PM3001"));
            }
        }
    }

    /**
     * Extra key for the Task. ActivityTaskList uses it when opening this screen.
     */
    public static final String TASK = "TASK";
}
