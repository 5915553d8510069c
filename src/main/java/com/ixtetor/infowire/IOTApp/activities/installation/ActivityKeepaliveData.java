/*
 * Shows one keepalive record, passed as the "CHECK" extra, as a read-only table. onCreate reads
 * the record and calls buildTable once. The branding's hide-fields flag decides the rows: when
 * set, sensor class, fails, cpv and parent are dropped, and sensor level and counter rows are
 * shown instead.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.graphics.Color;
import android.os.Bundle;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Keepalive;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

public class ActivityKeepaliveData extends ActivityWithStandardTitle {
	private Keepalive keepalive;
	private UITableView _tableView;
	
	/**
	 * Reads the hide-fields flag on every build, then clears the table before adding rows so a
	 * rebuild never duplicates them.
	 */
	private void buildTable() {
		boolean hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();
		
		_tableView.clear();
		
		if(!hideFields) {
			_tableView.addBasicItem(StringTableManager.stringForCode("NV1002"), 
					(keepalive.sensorClass == SensorClass.camera) ?
					StringTableManager.stringForCode("NV1004") : StringTableManager.stringForCode("NV1003"), false);
		}
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(keepalive.id), false);
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1013"), keepalive.time, false);
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1014"), keepalive.battery, false);
		if(!hideFields) {
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1015"), keepalive.fails, false);
		} else {
			_tableView.addBasicItem(StringTableManager.stringForCode("AD9201"), keepalive.sensorLevel, false);
			_tableView.addBasicItem(StringTableManager.stringForCode("AD9202"), keepalive.sensorCounter, false);
		}
		
		// signal strength, coloured when the server sends a colour
		BasicItem item = new BasicItem(StringTableManager.stringForCode("NV1005"), null, false);
		// Signal strength row is built by hand so its value can be given its own colour.
		item.setValue(keepalive.rssi);
		try {
			// The colour arrives as hex without '#', e.g. "FF0000" becomes "#FF0000"; an
			// unparsable value is ignored and the default colour stays.
			if(keepalive.rssiColor != null) {
				item.setValueColor(Color.parseColor("#" + keepalive.rssiColor));
			}
		} catch (Exception ex) { }
		_tableView.addBasicItem(item);
		
		if(!hideFields) {
			_tableView.addBasicItem(StringTableManager.stringForCode("NV1006"), keepalive.cpv, false);
		}
		if(!hideFields) {
			_tableView.addBasicItem(StringTableManager.stringForCode("NV2500"), keepalive.parent, false);
		}
		// The more-info row appears only when the text is non-empty.
		if((keepalive.moreInfo != null) && (keepalive.moreInfo.length() > 0)) {
			// turn escaped line breaks into real ones
			keepalive.moreInfo = keepalive.moreInfo.replace("\\n\\r", "\r\n");
			_tableView.addBasicItem(StringTableManager.stringForCode("NV2501"), keepalive.moreInfo);
		}
		_tableView.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_list);
		
		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2503")));
		
		_tableView = (UITableView) findViewById(R.id.tableView);

		keepalive = (Keepalive) getIntent().getSerializableExtra("CHECK");
		
		buildTable();
	}
	
}
