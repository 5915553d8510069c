/*
 * Lists the sensor checks for the checkpoint or router held in the BARCODE extra, and opens the
 * detail screen for the one tapped. The list starts empty in onCreate. Each time the screen
 * resumes, it shows a waiting adapter, asks the server for checks by MAC and sensor-class letter,
 * and swaps in a real adapter when the response arrives.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.activities.IntentConsts;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Check;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.FinishingAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallGetChecks;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter.ListArrayAdapterFiller;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter.ListViewHolder;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityCheckList extends ActivityWithStandardTitle {

	private List<Check> checks;
	private ListView listView;

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle, R.layout.activity_list_new);

		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2018")));

		checks = new ArrayList<>();
		listView = (ListView) findViewById(R.id.listview);
	}

	/**
	 * Checks are fetched here rather than in onCreate, so the list is reloaded every time the
	 * screen comes back to the foreground.
	 */
	public void onResume() {
		super.onResume();

		Barcode barcode = (Barcode) getIntent().getSerializableExtra(IntentConsts.BARCODE);

		listView.setAdapter(new WaitingArrayAdapter(this));
		APIParameters parameters = new APIParameters();
		parameters.put("checkpointMac", barcode.checkpointMAC);
		// The class letter depends on the barcode type; a barcode that is neither a Checkpoint nor
		// a Router sends only the MAC.
		if (barcode.type == Barcode.Type.Checkpoint)
			parameters.put("checkpointClass", barcode.sensorClass.getCheckpointLetter());
		if (barcode.type == Barcode.Type.Router)
			parameters.put("checkpointClass", barcode.sensorClass.getRouterLetter());

		new APICallGetChecks().execute(this, parameters, new FinishingAPICallReceiver<List<Check>>() {
			public void gotResponse(ResponseStatus responseStatus, List<Check> response) {
				// The response replaces the whole list, and buildTable then installs a new adapter
				// in place of the waiting one.
				checks = response;
				buildTable();
			}
		});
	}

	private void buildTable() {
		ListArrayAdapter adapter = new ListArrayAdapter<Check>(this, checks, new ListArrayAdapterFiller<Check>() {
			public void createRow(ListViewHolder holder) {
				// Every row drops its subtitle and starts with the camera icon; fillRow then hides
				// the icon for checks that are not from a camera.
				holder.subtitle.setVisibility(View.GONE);
				holder.image.setImageResource(R.drawable.icon_camera);
			}

			public void fillRow(ListViewHolder holder, Check item) {
				holder.text.setText(item.time);
				if (item.sensorClass == SensorClass.camera)
					holder.image.setVisibility(View.VISIBLE);
				else
					holder.image.setVisibility(View.GONE);
			}

			public boolean filter(String query, Check item) {
				return false;
			}

			public void listItemClicked(ListViewHolder holder, Check item) {
				Intent intent = new Intent(ActivityCheckList.this, ActivityCheckData.class);
				// ActivityCheckData reads this Check back under the same CHECK key.
				intent.putExtra(IntentConsts.CHECK, item);
				startActivity(intent);
			}

			public void rightButtonClicked(Check item) {
			}
		});
		listView.setAdapter(adapter);
	}
}
