/*
 * Lists the barcodes of one site so the user can open one, filter them by name, reported state and
 * a numeric comparison on their current value, scan a new serial barcode into the site, create a
 * task, or navigate to the client. On each resume the list is rebuilt. With an open visit it holds
 * the visit's barcodes that match the site name; otherwise it comes from an API call keyed by task
 * and site ids. buildTable then wraps the list in a ListArrayAdapter whose filter callback reads
 * the checkbox, value text and sign spinner state kept in fields. Each filter control calls
 * quickSearchChanged on that adapter once it exists.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.service.APICallGetClientNavigate;
import com.ixtetor.infowire.IOTApp.service.APICallGetSiteBarcodes;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityBarcodeList extends ActivityWithStandardTitle {

	/**
	 * Rows shown by the adapter; null until onResume fills it, and replaced on every resume.
	 */
	private List<BarcodeData> barcodes;

	/**
	 * Mirrors the checkbox; when true, filter drops barcodes already reported.
	 */
	private boolean onlyUnreported;

	/**
	 * Created by buildTable and null until barcodes arrive, so every listener checks it before
	 * refreshing the filter.
	 */
	ListArrayAdapter<BarcodeData> ad;

	/**
	 * Request code passed to the scan started from the menu and matched again in onActivityResult.
	 */
	final int REQUESTCODE_BARCODE_ADDMODE = 1000;

	/**
	 * Task id from the TASK_ID extra, 0 when absent; a positive id lets a site with a single
	 * barcode skip the list.
	 */
	int activeTaskId;

	SearchBox searchBox;

	private ListView listView;

	private CheckBox chkOnlyUnreported;

	EditText mEdtValue;

	/**
	 * Comparison sign for the value filter; its position (0 '=', 1 '<', 2 '>') picks the case in
	 * filter.
	 */
	Spinner mValuespinner;
	/**
	 * Sentinel meaning no value filter; valueFilter holds it whenever the value field is empty or
	 * not a number.
	 */
	static final int EMPTY_NUMBER = -9999992;
	float valueFilter = EMPTY_NUMBER;

	/**
	 * Site from the SITE extra; its name selects visit barcodes and its id goes to the API call.
	 */
	private GenericIdPair site;

	private TextView txtClientAndSite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.activity_barcodes_list);

		this.setTitle(StringTableManager.stringForCode("SC1004"));

		searchBox = (SearchBox) findViewById(R.id.searchBox);

		txtClientAndSite = (TextView) findViewById(R.id.txtClientAndSite);

		Intent intent = getIntent();
		activeTaskId = intent.getIntExtra("TASK_ID", 0);

		site = (GenericIdPair) intent.getSerializableExtra("SITE");

		listView = (ListView) findViewById(R.id.listview);

		mEdtValue = (EditText) findViewById(R.id.edtValue);
		// Allows signed decimals so the typed text can be parsed as a float, e.g. -2.5.
		mEdtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

		((TextView) findViewById(R.id.lblOnlyUnreported)).setText(StringTableManager.stringForCode("PM8028"));
		((TextView) findViewById(R.id.lblValue)).setText(StringTableManager.stringForCode("NV5001"));

		mValuespinner = (Spinner) findViewById(R.id.spnSign);
		// Order must match the switch in filter, which uses the selected position, not the text.
		String[] values = { "=", "<", ">" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		mValuespinner.setAdapter(adapter);
		mValuespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The adapter is only built after data loads, so selection events before that only
                // change the spinner.
                if (ad != null) ad.quickSearchChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
		
		chkOnlyUnreported = ((CheckBox) findViewById(R.id.chkOnlyUnreported));
        chkOnlyUnreported.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onlyUnreported = isChecked;
                if (ad != null) ad.quickSearchChanged();
            }
        });
        
        mEdtValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Parses the field into valueFilter: '3.5' gives 3.5, while an empty or unparsable
				// text such as '-' resets it to the sentinel, which switches the value filter off.
				if(mEdtValue.getText().length() > 0){
					try {
						valueFilter = Float.valueOf(mEdtValue.getText().toString());
					} catch (Exception e) {
						valueFilter = EMPTY_NUMBER;
					}
				}else {
					valueFilter = EMPTY_NUMBER;
				}
				if (ad != null) ad.quickSearchChanged();
			}
		});
	}

	/**
	 * Wraps barcodes in a ListArrayAdapter with callbacks for row layout, clicks and filtering,
	 * and installs it on the list; does nothing while barcodes is still null.
	 */
	private void buildTable() {

		if(barcodes == null) return;

		ad = new ListArrayAdapter<BarcodeData>(this, this.barcodes, new ListArrayAdapter.ListArrayAdapterFiller<BarcodeData>() {

			@Override
			public void createRow(ListArrayAdapter.ListViewHolder holder) {
				holder.subtitle.setVisibility(View.VISIBLE);
			}

			@Override
			public void fillRow(ListArrayAdapter.ListViewHolder holder, BarcodeData data) {
				// Rows are reused, so both icons are hidden first and only the ones this barcode
				// needs are shown again.
				holder.all.findViewById(R.id.image1).setVisibility(View.GONE);
				holder.all.findViewById(R.id.image2).setVisibility(View.GONE);

				if (data.isCloseVisit) {
					holder.all.findViewById(R.id.image1).setVisibility(View.VISIBLE);
					((ImageView) holder.all.findViewById(R.id.image1)).setImageResource(R.drawable.icon_close_visit);
				}

				if (data.isMandatory) {
					// The mandatory icon takes the second slot when the close-visit icon already
					// uses the first.
					int imageId = data.isCloseVisit ? R.id.image2 : R.id.image1;
					holder.all.findViewById(imageId).setVisibility(View.VISIBLE);
					((ImageView) holder.all.findViewById(imageId)).setImageResource(R.drawable.icon_mandatory);
				}

				// Setting the item row values
				if (data.currentValue != null && data.isReported && data.currentValue.length() > 0 && data.scoreType != BarcodeData.ScoreType.Hidden) {
					holder.value.setText(data.currentValue);
					holder.value.setVisibility(View.VISIBLE);
				} else {
					holder.value.setVisibility(View.GONE);
				}

				holder.text.setText(data.name);
				holder.subtitle.setText(data.description);

				// Hides the subtitle when there is no description text.
				if (data.description.length() > 0) {
					holder.subtitle.setVisibility(View.VISIBLE);
				} else {
					holder.subtitle.setVisibility(View.GONE);
				}
			}

			@Override
			public void listItemClicked(ListArrayAdapter.ListViewHolder holder, BarcodeData data) {
				// Opens the barcode screen for the tapped barcode with BARCODE_USED false, unlike
				// the scan path in onActivityResult, which passes true.
				Intent intent = new Intent(ActivityBarcodeList.this, ActivityBarcodeVisit.class);
				intent.putExtra("BARCODE", data.getBarcodeObject());
				intent.putExtra("TASK_ID", activeTaskId);
				intent.putExtra("BARCODE_USED", false);
				ActivityBarcodeList.this.startActivity(intent);
			}

			@Override
			public boolean filter(String searchString, BarcodeData data) {
				
				// Checks run in order: reported rows go when only-unreported is on, then the value
				// comparison, then a substring match of the search text on the lowercased name.
				if(onlyUnreported && data.isReported) return false;
				
				if(valueFilter != EMPTY_NUMBER){
					// With a value filter active, barcodes without a current value are always
					// excluded.
					if(data.currentValue == null || data.currentValue.length() == 0) return false;
					// Each case rejects rows failing the comparison. With '<' and a filter of 10,
					// a value of 12.5 fails because 12.5 > 10, while 10 itself passes, so '<' and
					// '>' include equality; '=' needs exact float equality.
					switch (mValuespinner.getSelectedItemPosition()) {
					case 0:
						if(Float.valueOf(data.currentValue) != valueFilter) return false;
						break;
					case 1:
						if(Float.valueOf(data.currentValue) > valueFilter) return false;
						break;
					case 2:
						if(Float.valueOf(data.currentValue) < valueFilter) return false;
						break;
					default:
						break;
					}
				}
				
				return data.name.toLowerCase().indexOf(searchString) >= 0;
			}

			@Override
			public void rightButtonClicked(BarcodeData item) {
			}
		}, R.layout.list_item_barcodelist_new);

		listView.setAdapter(ad);

		ad.setSearchBox(searchBox);

		// A new adapter starts unfiltered, so a search text, checkbox or value already set is
		// applied right away.
		if (searchBox.getSearchText().length() > 0 || onlyUnreported || mEdtValue.getText().length() > 0) {
			ad.quickSearchChanged();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// With an open visit the barcodes come from memory and the value filter row is shown;
		// otherwise that row is hidden and the list is fetched.
		if (Visit.hasOpenVisit()) {

			this.barcodes = new ArrayList<BarcodeData>();

			for (BarcodeData barcode : Visit.current().barcodes) {

				// Barcode site names are compared with the selected site's name, ignoring case.
				if (barcode.site.equalsIgnoreCase(site.name)) {
					this.barcodes.add(barcode);
				}
			}

			// Rebuilds the menu so the scan item, which onPrepareOptionsMenu adds only with an
			// open visit, can appear.
			this.invalidateOptionsMenu();
			this.txtClientAndSite.setText(Visit.current().clientName + " - " + site.name);
			this.txtClientAndSite.setVisibility(View.VISIBLE);
			buildTable();
			findViewById(R.id.layoutFilterValue).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.layoutFilterValue).setVisibility(View.GONE);
			// Shows a waiting placeholder until the response replaces it through buildTable.
			listView.setAdapter(new WaitingArrayAdapter(this));
			APIParameters params = new APIParameters();
			params.put("taskId", activeTaskId);
			params.put("siteId", site.id);

			new APICallGetSiteBarcodes().execute(this, params, new SimpleAPICallReceiver<APICallGetSiteBarcodes.Result>() {

				@Override
				public void gotResponse(ResponseStatus status, APICallGetSiteBarcodes.Result data) {
					// A task site holding exactly one barcode goes straight to that barcode and
					// finishes this screen, so back does not return to a one-item list.
					if (activeTaskId > 0 && data.barcodes.size() == 1) {
						// a task with a single barcode opens it directly
						Intent intent = new Intent(ActivityBarcodeList.this, ActivityBarcodeVisit.class);
						intent.putExtra("BARCODE", data.barcodes.get(0).getBarcodeObject());
						intent.putExtra("TASK_ID", activeTaskId);
						intent.putExtra("BARCODE_USED", false);
						ActivityBarcodeList.this.startActivity(intent);
						ActivityBarcodeList.this.finish();
						return;
					}

					txtClientAndSite.setText(data.clientName + " - " + data.siteName);
					txtClientAndSite.setVisibility(View.VISIBLE);
					barcodes = data.barcodes;
					buildTable();
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt from scratch each time, so its items follow whether a visit is open.
		menu.clear();

		if (Visit.hasOpenVisit()) {
			menu.add(StringTableManager.stringForCode("AD4016")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					doScanBarcode(StringTableManager.stringForCode("SC4005"), REQUESTCODE_BARCODE_ADDMODE);
					return false;
				}
			}).setIcon(R.drawable.icon_replace_barcode).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		menu.add(StringTableManager.stringForCode("NV5013")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				Intent intent = new Intent(ActivityBarcodeList.this, ActivityCreateTask.class);
				// The client comes from the open visit, or else from the CLIENT extra this screen
				// was started with.
				if (Visit.hasOpenVisit()) {
					Client client = new Client();
					client.id = Visit.current().clientId;
					client.name = Visit.current().clientName;
					intent.putExtra("CLIENT", client);
				} else {
					intent.putExtra("CLIENT", getIntent().getSerializableExtra("CLIENT"));
				}
				startActivity(intent);
				return false;
			}
		}).setIcon(R.drawable.icon_mandatory).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(StringTableManager.stringForCode("NV5033")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem arg0) {

				// Blank progress dialog; it is dismissed in both the response and the error
				// callbacks.
				final ProgressDialog dlg = ProgressDialog.show(ActivityBarcodeList.this, "", "");

				int clientId;
				if (Visit.hasOpenVisit()) {
					clientId = Visit.current().clientId;
				} else {
					Client client = (Client) getIntent().getSerializableExtra("CLIENT");
					clientId = client.id;
				}

				APIParameters params = new APIParameters();
				params.put("id", clientId);
				params.put("type", "C");
				new APICallGetClientNavigate().execute(ActivityBarcodeList.this, params, new SimpleAPICallReceiver<APICallGetClientNavigate.Result>() {

					@Override
					public void gotResponse(ResponseStatus status, APICallGetClientNavigate.Result data) {
						// An empty navigation result shows a message with the client name instead
						// of opening a map.
						if (data.isEmpty) {

							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBarcodeList.this);
							builder.setMessage(StringTableManager.stringForCode("PM9300") + " " + data.clientName);
							builder.setPositiveButton(R.string.button_ok, null);
							builder.show();

						} else {
							String uri;
							// Without both coordinates the map query is address plus city. With
							// lat '45.5' and lon '9.2' the URI becomes
							// 'geo:45.500000,9.200000?q=45.5,9.2'; Locale.ENGLISH keeps a dot as
							// the decimal separator.
							if (data.clientLat.isEmpty() || data.clientLon.isEmpty()) {
								uri = "geo:0,0?q=" + Uri.encode(data.clientAddress + "+" + data.clientCity);
							} else {
								uri = String.format(Locale.ENGLISH, "geo:%f,%f", Double.parseDouble(data.clientLat), Double.parseDouble(data.clientLon)) + "?q="
										+ (Double.parseDouble(data.clientLat) + "," + Double.parseDouble(data.clientLon));
							}

							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
							// Starting an activity from the application context rather than the
							// activity needs FLAG_ACTIVITY_NEW_TASK.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(intent);
						}

						dlg.dismiss();
					}

					@Override
					public void gotError(Context context, int tag, String message) {

						dlg.dismiss();
						super.gotError(context, tag, message);
					}
				});

				return false;
			}
		}).setIcon(R.drawable.icon_mandatory).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful return from the add-mode scan is handled; the raw text comes in the
		// SCAN_RESULT extra.
		if (requestCode == REQUESTCODE_BARCODE_ADDMODE && resultCode == RESULT_OK) {
			Barcode barcode = Barcode.parseRawBarcode(data.getStringExtra("SCAN_RESULT"));

			if (barcode == null || barcode.type == Barcode.Type.Unknown) {
				showSimpleTextForm(StringTableManager.stringForCode("PM3001"));
			} else {
				// Only a Serial barcode leads to the add screen, carrying this site and
				// BARCODE_USED true; any other type gets the same message as an unreadable one.
				switch (barcode.type) {
				case Serial:
					Intent intent = new Intent(this, ActivityAddBarcode.class);
					intent.putExtra("BARCODE", barcode);
					intent.putExtra("BARCODE_USED", true);
					intent.putExtra("SITE", site);
					startActivity(intent);
					break;
				default:
					showSimpleTextForm(StringTableManager.stringForCode("PM3001"));
					break;
				}
			}
		}
	}

}
