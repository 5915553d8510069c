/*
 * Lets the user register a scanned barcode as a new item in the current visit, or edit one already
 * added, with a name, description, template, site and area. onCreate checks the serial against the
 * visit's barcode lists, then finds or builds the NewBarcodeData record that every other method
 * edits. Template, site and area are picked in ActivityComboBox and come back through
 * onActivityResult, which redraws the table with buildTable. onPause and saveBarcode copy the text
 * fields into the record and add it to, or remove it from, visit.addedBarcodes before saving the
 * visit.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.NewBarcodeData;
import com.ixtetor.infowire.IOTApp.model.ReplaceBarcodeData;
import com.ixtetor.infowire.IOTApp.model.Site;
import com.ixtetor.infowire.IOTApp.model.Template;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.managers.StringTableManager;

import java.io.Serializable;

public class ActivityAddBarcode extends ActivityWithStandardTitle 
{
	private UITableView tableView;
	private Barcode barcode;
	private Visit visit;
	private Button btnAddBarcode;
	private EditText txtName;
	private EditText txtDescription;
	/**
	 * The record being edited; after onCreate it is either an entry already in visit.addedBarcodes
	 * or a fresh one that only saveBarcode adds to that list.
	 */
	private NewBarcodeData newBarcode;
		
	private static final int ACTIVITY_SELECT_TEMPLATE = 1001;
	private static final int ACTIVITY_SELECT_SITE = 1002;
	private static final int ACTIVITY_SELECT_AREA = 1003;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.layout.activity_edit_screen);
		
		barcode = (Barcode)getIntent().getSerializableExtra("BARCODE");
		setTitle(StringTableManager.stringForCode("SC4005"));
		
		tableView = (UITableView) findViewById(R.id.tableView);

		visit = Visit.current();
		
		// Serials are compared ignoring case, and a null scanned serial skips this check; a match
		// shows a message whose callback finishes the activity.
		for (BarcodeData b : visit.barcodes) 
		{
			if (barcode.serial != null && barcode.serial.equalsIgnoreCase(b.serial)) 
			{
				showSimpleTextForm(StringTableManager.stringForCode("SC4005"), 
					StringTableManager.stringForCode("PM8031"), new Runnable(){
					public void run() {
						ActivityAddBarcode.this.finish();
					}});
			}
		}
		
		// This comparison is case-sensitive; on a match the method returns before buildTable runs,
		// so txtName and btnAddBarcode stay null, which is why onPause checks txtName.
		for (ReplaceBarcodeData b : visit.replacedBarcodes) 
		{
			if (b.sourceSerialId.equals(barcode.serial) || b.targetSerialId.equals(barcode.serial)) 
			{
				showSimpleTextForm(StringTableManager.stringForCode("SC4005"), 
					StringTableManager.stringForCode("PM8018"), new Runnable(){
					public void run() {
						ActivityAddBarcode.this.finish();
					}});
				return;
			}
		}
		
		// Reusing the entry already in the list means later edits change that entry in place
		// rather than adding a duplicate.
		for (NewBarcodeData b : visit.addedBarcodes) 
		{
			if (b.SerialId.equals(barcode.serial)) 
			{
				newBarcode = b;
				break;
			}
		}
		
		if (newBarcode == null)
		{
			newBarcode = new NewBarcodeData();
			newBarcode.SerialId = barcode.serial;
		
			if (visit.templates != null && visit.templates.size() > 0)
			{
				// There is no break, so if several templates share the product code, the last one
				// in the list wins.
				for (Template temp : visit.templates) 
				{
					if (temp.productCode.equalsIgnoreCase(barcode.defaultTemplate)) 
					{
						newBarcode.template = temp.id;
					}
				}
			}
			
			if (visit.sites != null && visit.sites.size() > 0) 
			{
				Site site = (Site)getIntent().getSerializableExtra("SITE");
				
				// Without a SITE extra the first site in the visit is the default; with no sites
				// at all the site stays unset.
				if (site == null) 
				{
					newBarcode.site = visit.sites.get(0).id;
				}
				else
				{
					newBarcode.site = site.id;	
				}
			}
		}
		
		buildTable();
		
		tableView.setClickListener(new UITableView.ClickListener() {
			@Override
			public void onClick(int index) {
				// The indices follow the row order in buildTable: 0 serial, 1 name, 2 template, 3
				// site, 4 area, 5 description, so rows 0, 1 and 5 do nothing here. Area and
				// template offer a "none" choice; site does not.
				switch (index) {
				case 4:
				{
					Intent i = new Intent(ActivityAddBarcode.this, ActivityComboBox.class);
					i.putExtra("SELECTED_ID", newBarcode.area);
					i.putExtra("OPTIONS", (Serializable)visit.areas);
					i.putExtra("HAS_NONE", true);
					i.putExtra("TITLE", StringTableManager.stringForCode("PL1007"));
					startActivityForResult(i, ACTIVITY_SELECT_AREA);
				}
				break;
				case 3:
				{
					Intent i = new Intent(ActivityAddBarcode.this, ActivityComboBox.class);
					i.putExtra("SELECTED_ID", newBarcode.site);
					i.putExtra("OPTIONS", (Serializable)visit.sites);
					i.putExtra("HAS_NONE", false);
					i.putExtra("TITLE", StringTableManager.stringForCode("PL2001"));
					startActivityForResult(i, ACTIVITY_SELECT_SITE);
				}
				break;
				case 2:
				{
					Intent i = new Intent(ActivityAddBarcode.this, ActivityComboBox.class);
					i.putExtra("SELECTED_ID", newBarcode.template);
					i.putExtra("OPTIONS", (Serializable)visit.templates);
					i.putExtra("HAS_NONE", true);
					i.putExtra("TITLE", StringTableManager.stringForCode("AD1044"));
					startActivityForResult(i, ACTIVITY_SELECT_TEMPLATE);
				}
				break;
				}
			}
		});
		
		// btnAddBarcode is only looked up inside buildTable, so this line depends on buildTable
		// having run above.
		btnAddBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveBarcode();
			}
		});
		
		txtName.requestFocus();
	}
	
	@Override
	public void onPause() 
	{
		// Opening a picker with startActivityForResult also pauses this screen, so the text copied
		// here survives the buildTable rebuild that follows onActivityResult.
		if (txtName==null) 
		{
			super.onPause();
			return;
		}
		
		newBarcode.name = txtName.getText().toString();
		newBarcode.description = txtDescription.getText().toString();
		
        // A record that was already added (isNew false) but whose name is now blank is taken out
        // of the visit and marked new again, so saveBarcode would add it back.
        if (isNullOrEmpty(newBarcode.name) && !newBarcode.isNew) 
        {
       	 	visit.addedBarcodes.remove(newBarcode);
       	 	newBarcode.isNew=true;
			visit.save();
        }
		
		super.onPause();
	}
	
	private void saveBarcode()
	{
		// A name of only spaces is rejected here, but the untrimmed text is what gets stored.
		if ( txtName.getText().toString().trim().length() == 0 )
		{
			showSimpleTextForm(StringTableManager.stringForCode("PM8017").replace("{0}", StringTableManager.stringForCode("AD1042")));
			return;
		}
			
		newBarcode.name = txtName.getText().toString();
		newBarcode.description = txtDescription.getText().toString();
		
		// isNew false is used to mean the record is already in addedBarcodes, so this check
		// prevents adding it twice.
		if (newBarcode.isNew) 
		{
			newBarcode.isNew = false;
			visit.addedBarcodes.add(newBarcode);
		}
		
		visit.save();
		showSimpleTextForm(StringTableManager.stringForCode("SC4005"), 
				StringTableManager.stringForCode("PM8025"), new Runnable(){
				public void run() {
					ActivityAddBarcode.this.finish();
				}});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode == RESULT_OK) 
		{
			// The picker sends -1 for "none", which is stored as null; for example, clearing the
			// area sets area to null and redraws the row empty.
			int i = data.getIntExtra("SELECTED_ID", -1);
			Integer id;
			if (i==-1) 
			{
				id = null;
			}
			else
			{
				id = i;
			}
			if (requestCode==ACTIVITY_SELECT_AREA) 
			{
				newBarcode.area = id;
			}
			
			if (requestCode==ACTIVITY_SELECT_SITE) 
			{
				newBarcode.site = id;
			}
			
			if (requestCode==ACTIVITY_SELECT_TEMPLATE)
			{
				newBarcode.template = id;
			}
			 
			buildTable();
		}
	}
	
	/**
	 * Rebuilds every row from newBarcode and replaces txtName and txtDescription with new views
	 * each time, so typed text must already be copied into newBarcode before this runs.
	 */
	public void buildTable() 
	{
		tableView.clear();
		tableView.addBasicItem(StringTableManager.stringForCode("AD4001"), newBarcode.SerialId, false);
		
		{
			View textBoxRow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_textbox_medium, null);
			ViewItem item = new ViewItem(textBoxRow);
			tableView.addViewItem(item);
			
			TextView label = (TextView)textBoxRow.findViewById(R.id.title);
			label.setText(StringTableManager.stringForCode("AD1042"));			
			
			txtName= (EditText)textBoxRow.findViewById(R.id.textBox);
			txtName.setText(newBarcode.name);
			
		}
		
		tableView.addBasicItem(StringTableManager.stringForCode("AD9112"), getComboString(Visit.current().templates, newBarcode.template),true);
		tableView.addBasicItem(StringTableManager.stringForCode("PL2001"), getComboString(Visit.current().sites, newBarcode.site),true);
		tableView.addBasicItem(StringTableManager.stringForCode("PL1007"), getComboString(Visit.current().areas, newBarcode.area),true);
		
		{
			View textBoxRow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_textbox_big, null);
			ViewItem item = new ViewItem(textBoxRow);
			tableView.addViewItem(item);
			
			txtDescription = (EditText)textBoxRow.findViewById(R.id.textBox);
			txtDescription.setHint(StringTableManager.stringForCode("AD1047"));
			txtDescription.setText(newBarcode.description);
		}
		
		tableView.commit();
		
		btnAddBarcode = (Button)findViewById(R.id.btnSave);
		btnAddBarcode.setText(StringTableManager.stringForCode("AD4016"));
	}

}
