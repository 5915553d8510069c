/*
 * Shows details of one barcode from the open visit. The Barcode passed in the BARCODE extra is
 * looked up in Visit.current() to get its BarcodeData, which supplies the title and the rows. The
 * rows are the serial when the barcode has one, otherwise the numeric id, then site, area and
 * type; commit renders them.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.managers.StringTableManager;

public class ActivityBarcodeMoreInfo extends ActivityBase {
	private UITableView tableView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_popup_listview);

		Intent intent = getIntent();
		Barcode barcode = (Barcode) intent.getSerializableExtra("BARCODE");
		BarcodeData barcodeData = Visit.current().getBarcodeDataByBarcode(barcode);

		setTitle(barcodeData.name);

		tableView = (UITableView) findViewById(R.id.tableView);

		// The test is on the passed barcode's serial, while the value shown comes from
		// barcodeData.
		if (!isNullOrEmpty(barcode.serial)) {
			tableView.addBasicItem(StringTableManager.stringForCode("AD4001"), null, barcodeData.serial);
		} else {
			tableView.addBasicItem(StringTableManager.stringForCode("AD1004"), null, String.valueOf(barcodeData.id));
		}

		tableView.addBasicItem(StringTableManager.stringForCode("AD1006"), null, barcodeData.site);
		tableView.addBasicItem(StringTableManager.stringForCode("AD1007"), null, barcodeData.area);
		tableView.addBasicItem(StringTableManager.stringForCode("AD1008"), null, barcodeData.type);
		tableView.commit();
	}
}
