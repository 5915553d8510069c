/*
 * Lists the intervals passed in the INTERVALS extra as table rows. Each row shows the interval
 * name, with 'from - to' as its value, colored by the interval's color. The whole list is rendered
 * with one commit after the loop.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Interval;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.List;

public class ActivityBarcodeScale extends Activity {
	private UITableView tableView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_popup_listview);

		setTitle(StringTableManager.stringForCode("SC4004"));

		tableView = (UITableView) findViewById(R.id.tableView);

		Intent intent = getIntent();
		List<Interval> intervals = (List<Interval>) intent.getSerializableExtra("INTERVALS");

		for (Interval interval : intervals) {

			BasicItem item = new BasicItem(interval.name);
			item.setValue(String.valueOf(interval.from) + " - " + String.valueOf(interval.to));
			try {
				// The stored color has no alpha, so 'ff' is prefixed for full opacity; '00ff00'
				// becomes '#ff00ff00'. A value that fails to parse leaves the row's default color.
				item.setValueColor(Color.parseColor("#ff" + interval.color));
			} catch (Exception e) {

			}

			Log.v("infowire", interval.color);

			tableView.addBasicItem(item);
		}

		tableView.commit();
	}

}
