/*
 * Single-choice picker started for a result. It lists the GenericIdPair options from the OPTIONS
 * extra, optionally after a None row, puts a checkmark on the one matching SELECTED_ID, and
 * filters by name as the user types. Tapping a row returns RESULT_OK with the chosen id in
 * SELECTED_ID, or -1 for None, and finishes.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityComboBox extends ActivityWithStandardTitle {

	private UITableView tableView;
	private List<GenericIdPair> options;

	boolean hasNone;
	SearchView searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.activity_popup_listview);
		searchView = (SearchView)findViewById(R.id.searchView);
		searchView.setVisibility(View.VISIBLE);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				callSearch(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				callSearch(newText);
				return true;
			}

			public void callSearch(String query) {
				bindTableView(filterList(query));
			}

		});
		setTitle(getIntent().getStringExtra("TITLE"));

		tableView = (UITableView) findViewById(R.id.tableView);

		options = (List<GenericIdPair>) getIntent().getSerializableExtra(
				"OPTIONS");
		hasNone = getIntent().getBooleanExtra("HAS_NONE", true);

		bindTableView(options);
	}

	List<GenericIdPair> filterList(String query){

		// An empty query shows the full list; otherwise it keeps the entries whose name contains
		// the query ignoring case, skipping null and id -1 entries.
		if(query.isEmpty()){
			return options;
		}
		List<GenericIdPair> filteredObjects = new ArrayList<GenericIdPair>();
		for (GenericIdPair combo:options){
			if(combo == null || combo.id==-1){
				continue;
			}
			if(combo.name.toLowerCase().contains(query.toLowerCase())){
				filteredObjects.add(combo);
			}
		}
		return filteredObjects;

	}
	void bindTableView(final List<GenericIdPair>liveOptions){
		tableView.clear();

		// With no SELECTED_ID the default is -1, which puts the checkmark on the None row.
		int selectedOption = getIntent().getIntExtra("SELECTED_ID", -1);
		if (hasNone) {
			BasicItem item = new BasicItem(
					StringTableManager.stringForCode("AD4023"));
			if (selectedOption == -1)
				item.setAccessoryType(BasicItem.BasicItemAccessoryType.checkmark);
			item.setClickable(true);
			tableView.addBasicItem(item);
		}

		// shownOptions maps row positions to options, because skipped null or id -1 entries make
		// the input list's indexes unusable.
		final List<GenericIdPair> shownOptions = new ArrayList<GenericIdPair>();
		for (GenericIdPair data : liveOptions) {
			if(data == null || data.id==-1){
				continue;
			}
			shownOptions.add(data);
			BasicItem item = new BasicItem(data.name);
			if (selectedOption == data.id)
				item.setAccessoryType(BasicItem.BasicItemAccessoryType.checkmark);
			item.setClickable(true);
			tableView.addBasicItem(item);
		}

		tableView.setClickListener(new UITableView.ClickListener() {
			@Override
			public void onClick(int index) {

				Intent returnIntent = new Intent();
				// Shifting past the None row makes index -1 mean None; with None shown, row 0
				// returns -1 and row 2 returns the id of shownOptions.get(1).
				if (hasNone)
					index--;

				if (index == -1)
					returnIntent.putExtra("SELECTED_ID", -1);
				else {
					GenericIdPair data = shownOptions.get(index);
					returnIntent.putExtra("SELECTED_ID", data.id);
				}
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		tableView.commit();
	}
}
