/*
 * Shows the details of one sensor check, received as a serializable Check extra, as a table. Which
 * rows appear depends on the branding's hide-fields flag and on whether the sensor is a camera.
 * Tapping the table fetches the check's image from the server by check id, behind a blank progress
 * dialog, and shows it full size in a dialog.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.activities.IntentConsts;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Check;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallGetCheckImage;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

public class ActivityCheckData extends ActivityWithStandardTitle {

	private UITableView _tableView;
	private Check check;
	// Table data
	private void buildTable() {
		// When the branding hides fields, the sensor-type, fails and cpv rows are left out, and
		// the sensor level and counter rows are shown in place of fails.
		boolean _hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();
		// Clearing first means a later call rebuilds the table instead of appending duplicate
		// rows.
		_tableView.clear();
		
		if (!_hideFields){
		_tableView.addBasicItem(StringTableManager.stringForCode("NV1002"),
				(check.sensorClass == SensorClass.camera) ? StringTableManager.stringForCode("NV1004") : StringTableManager.stringForCode("NV1003"), false);
		}
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(check.id), false);
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1013"), check.time, false);
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1014"), check.battery, false);
		
		if (!_hideFields){
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1015"), check.fails, false);
			} else {
				_tableView.addBasicItem(StringTableManager.stringForCode("AD9201"), check.sensorLevel, false);
				_tableView.addBasicItem(StringTableManager.stringForCode("AD9202"), check.sensorCounter, false);
			}
		
		BasicItem rssiItem = new BasicItem(StringTableManager.stringForCode("NV1005"), null, false);
		rssiItem.setValue(check.rssi);
		try {
			// The color arrives without a leading '#', so "FF0000" becomes "#FF0000" before
			// parsing; a null color skips this step.
			if (check.rssiColor != null) {
				rssiItem.setValueColor(Color.parseColor("#" + check.rssiColor));
			}
		} catch (Exception ex) {
			// invalid color, keep the default
		}
		_tableView.addBasicItem(rssiItem);
		
		if (!_hideFields){
		_tableView.addBasicItem(StringTableManager.stringForCode("NV1006"), check.cpv, false);
		}
		// Only camera checks get the row with a disclosure indicator that invites the user to tap
		// for the image.
		if (check.sensorClass==SensorClass.camera){
				_tableView.addBasicItem(StringTableManager.stringForCode("NV1007"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
		}

		// Rows added above are not displayed until commit is called.
		_tableView.commit();
	}

	/**
	 * Expects a Picture whose bitmap is ready; the only OK button just closes the dialog.
	 */
	private void loadPhoto(Picture pic) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		ImageView image = (ImageView)layout.findViewById(R.id.fullimage);
		image.setImageBitmap(pic.getBitmap());
		builder.setView(layout);
		builder.setPositiveButton(StringTableManager.stringForCode(
				"IP1001"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle, R.layout.activity_list);

		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2019")));

		_tableView = (UITableView) findViewById(R.id.tableView);

		// The CHECK extra must be present, because buildTable dereferences check straight away.
		check = (Check)getIntent().getSerializableExtra(IntentConsts.CHECK);
		buildTable();

		_tableView.setClickListener(new UITableView.ClickListener() {
			// The index is not inspected, so a tap on any row requests the image for this check.
			public void onClick(int index) {
				final ProgressDialog dlg = ProgressDialog.show(
						ActivityCheckData.this, "", "");
				APIParameters parameters = new APIParameters();
				parameters.put("checkId", check.id);
				new APICallGetCheckImage().execute(
						ActivityCheckData.this,
						parameters,
						new SimpleAPICallReceiver<Picture>() {
							@Override
							public void gotResponse(ResponseStatus responseStatus, Picture response) {
								// The progress dialog is closed before the image dialog opens, on
								// success and on error alike.
								dlg.dismiss();
								loadPhoto(response);
							}

							@Override
							public void gotError(Context context, int code, String message) {
								dlg.dismiss();
								// After closing the dialog, the error goes to the receiver's
								// default handling.
								super.gotError(context, code, message);
							}
						});
			}
		});
	}
}
