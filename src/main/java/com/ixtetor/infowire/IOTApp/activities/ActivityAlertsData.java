/*
 * Shows one alert's details and lets the user close it through a dialog that records a note, a
 * value from 0 to 100 and whether the alert was false. The alert comes in as the ALERT extra, and
 * two tables are filled from it in onCreate. Cancel returns RESULT_CANCELED. Confirming the dialog
 * in doClose fills the report fields and returns the changed alert as the ALERT extra with
 * RESULT_OK, leaving the caller to store or send it.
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
import android.widget.Spinner;
import android.widget.TextView;

import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Alert;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.service.APICall;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityAlertsData extends ActivityWithStandardTitle 
{
	private UITableView _tableView;
	private UITableView _tableView2;
	private Alert alert;
	private Button btnCancel;
	private Button btnClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.layout.activity_alert_data);
		
		setTitle(StringTableManager.stringForCode("SC4003"));
		
		alert = (Alert) getIntent().getSerializableExtra("ALERT");
		
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setText(StringTableManager.stringForCode("ML1009"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				ActivityAlertsData.this.finish();
			}
		});
		
		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setText(StringTableManager.stringForCode("AD4012"));
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doClose();
			}
		});
		
		_tableView = (UITableView) findViewById(R.id.tableView);
		
		// The id and value are shown as plain text; the false flag marks these rows as not
		// clickable, while the two-argument rows use the table's default.
		_tableView.addBasicItem(StringTableManager.stringForCode("AD4008"), String.valueOf(alert.id),false);
		_tableView.addBasicItem(StringTableManager.stringForCode("AD4009"), alert.dateTime);
		_tableView.addBasicItem(StringTableManager.stringForCode("AD4028"), String.valueOf(alert.value),false);
		
		_tableView.commit();
		
		_tableView2 = (UITableView) findViewById(R.id.tableView2);
		_tableView2.addBasicItem(StringTableManager.stringForCode("AD4010"), alert.name);
		_tableView2.addBasicItem(StringTableManager.stringForCode("AD4011"), alert.mac);
		// The description row is only added when the text is non-empty, so the second table can
		// have two or three rows.
		if (!TextUtils.isEmpty(alert.description)) 
		{
			_tableView2.addBasicItem(StringTableManager.stringForCode("NV5011"), alert.description);
		}
		
		_tableView2.commit();
	}
	
	private void doClose()
	{
		// Closing is blocked only when there is no open visit and no network; with an open visit
		// it works offline.
		if (!Visit.hasOpenVisit() && !APICall.isNetworkAvailable(this)) 
		{
			showSimpleTextForm(StringTableManager.stringForCode("PM8023"));
			return;
		}		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringTableManager.stringForCode("AD4012"));
		
		View alertValue = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_value, null);
		final EditText txtNote = (EditText) alertValue.findViewById(R.id.txtNote);
		final Spinner spnValue = (Spinner) alertValue.findViewById(R.id.spnValue);
		final CheckBox chkIsFalse = (CheckBox) alertValue.findViewById(R.id.chkFalse);
		final TextView txtItemIsFalse = (TextView) alertValue.findViewById(R.id.lblItemIsFalse);
		txtItemIsFalse.setText(StringTableManager.stringForCode("NV2505"));
		
		final TextView txtTitleNote = (TextView) alertValue.findViewById(R.id.txtTitleNote); 
		txtTitleNote.setText(StringTableManager.stringForCode("AD1024"));
		
		final TextView txtTitleValue = (TextView) alertValue.findViewById(R.id.txtTitleValue);
		txtTitleValue.setText(StringTableManager.stringForCode("AD9106"));
		
		final TextView txtTitleIsFalse = (TextView) alertValue.findViewById(R.id.txtTitleFalse);
		txtTitleIsFalse.setText(StringTableManager.stringForCode("AD9105"));
		
		chkIsFalse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The extra label under the checkbox is shown only while the alert is marked
				// false.
				txtItemIsFalse.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		List<String> items = new ArrayList<String>();
		// The spinner has 101 entries, "0" to "100", so each entry's position equals its number.
		for(int i = 0; i <=100; i++)
		{
			items.add(String.valueOf(i));
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnValue.setAdapter(dataAdapter);
		
		// The default value is position 1, which is the entry "1".
		spnValue.setSelection(1);
		
		builder.setView(alertValue);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(StringTableManager.stringForCode("IP1001"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				alert.reported = true;
				alert.reportTime = new Date();
				alert.note = txtNote.getText().toString();
				alert.isFalse = chkIsFalse.isChecked();		
				// The position is stored instead of the item text; because positions equal values,
				// picking "37" stores "37".
				alert.closeValue = String.valueOf(spnValue.getSelectedItemPosition());
				
				Intent i = new Intent();
				i.putExtra("ALERT", alert);
				setResult(Activity.RESULT_OK, i);
				ActivityAlertsData.this.finish();
			}
		});

		// The empty handler means Cancel only dismisses the dialog, leaves the alert unchanged and
		// keeps this screen open.
		builder.setNegativeButton(StringTableManager.stringForCode("ML1009"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
		
		// The focus request runs after show so the note box is focused once the dialog is on
		// screen.
		txtNote.requestFocus();
	}
}
