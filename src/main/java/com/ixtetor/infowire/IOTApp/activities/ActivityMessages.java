/*
 * Lists the message definitions of the barcode data found in the current visit for the BARCODE
 * extra, filtered through the search box. Tapping a row toggles its entry in
 * barcodeData.selectedMessages. The detail dialog then edits the MessageAnswer stored there: note,
 * value, measure unit, responsibility and, for catalog messages, a quantity. The adapter
 * callbacks, the dialog and its listeners all work on the shared barcodeData, visit and ad fields.
 * Edits end with the adapter being refreshed or re-filtered, so the row icons follow the
 * selection.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.CatalogItem;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.MessageAnswer;
import com.ixtetor.infowire.IOTApp.model.MessageDefinition;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityMessages extends ActivityWithStandardTitle {
	int activeTaskId;
	Visit visit;
	/**
	 * Null when the barcode has no data in the current visit, in which case buildTable leaves the
	 * list without an adapter.
	 */
	BarcodeData	barcodeData;
	

	private ListView listView;
	SearchBox	searchBox;
	
	ListArrayAdapter<MessageDefinition> ad = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_list_with_search_new);

		
        setTitle(StringTableManager.stringForCode("SC1007"));
        
        searchBox = (SearchBox)findViewById(R.id.searchBox);

        barcodeData = Visit.current().getBarcodeDataByBarcode((Barcode)getIntent().getSerializableExtra("BARCODE"));
        
        visit = Visit.current();
        
        listView = (ListView) findViewById(R.id.listview);

        
        buildTable();
        
        
    }    
    
    @Override
	public void onResume() {

    	super.onResume();
    }
    


    
    private void buildTable() {

    	if (barcodeData == null)
    		return;

        ad = new ListArrayAdapter<MessageDefinition>(this, barcodeData.getMessageGroup(), new ListArrayAdapter.ListArrayAdapterFiller<MessageDefinition>() {
			
			@Override
			public void createRow(ListArrayAdapter.ListViewHolder h) {
				h.subtitle.setVisibility(View.GONE);
			}

			@Override
			public void fillRow(ListArrayAdapter.ListViewHolder h, final MessageDefinition md) {
				h.text.setText(md.text);
				// A selected row shows a tick and the detail accessory, while an unselected row
				// shows only the plain disclosure accessory.
				if (barcodeData.isMessageSelected(md.id)){
					MessageAnswer ma = barcodeData.selectedMessages.get(md.id);
					h.image.setVisibility(View.VISIBLE);
					// double checkmark when the answer carries extra data
					if ((ma.value != null && ma.value.length() > 0) || 
						(ma.note != null && ma.note.length() > 0) ||
						(ma.responsibility != null && ma.responsibility > 0))
						h.image.setImageResource(R.drawable.checkmark_double);
					else
						h.image.setImageResource(R.drawable.checkmark);
					h.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.detailDisclosureIndicator);
				}
				else {
					h.image.setVisibility(View.GONE);
					h.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.disclosureIndicator);
				}
				}
				

			@Override
			public boolean filter(String query, MessageDefinition item) {
				// Only the item text is lowercased and the query is used as passed, so an item
				// with text "Valve" matches the query "alv".
				return item.text.toLowerCase().indexOf(query) >= 0;
			}

			@Override
			public void listItemClicked(ListArrayAdapter.ListViewHolder holder, MessageDefinition md) {
				// Tapping toggles the selection. A selected message loses its answer, including
				// any note or value, and an unselected one gets a fresh empty MessageAnswer.
				if (barcodeData.isMessageSelected(md.id)) {
					barcodeData.selectedMessages.remove(md.id);
				}
				else {
					barcodeData.selectedMessages.put(md.id, new MessageAnswer(md.id));
					// The answer must be in the map before rightButtonClicked runs, because the
					// dialog reads it from there.
					if (md.catId > 0)
						rightButtonClicked(md); // catalog items need a quantity
				}
				ad.notifyDataSetChanged();
			}
			
			@Override
			public void rightButtonClicked(final MessageDefinition md) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMessages.this);
			    builder.setTitle(md.text);
			    
			    // The dialog reads and edits this stored answer directly, so md must already be
			    // selected when this runs.
			    final MessageAnswer ma = barcodeData.selectedMessages.get(md.id);
			    // The spinners write to the answer at once; Cancel puts these back.
			    final Integer unitBefore = ma.unitId, responsibilityBefore = ma.responsibility;
			    
				// inflate message_value layout
				LayoutInflater inflater = (LayoutInflater)ActivityMessages.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Inflated without a parent because the dialog hosts it through setView.
				View v = inflater.inflate(R.layout.message_value, null);
				final EditText txtNote = (EditText)v.findViewById(R.id.txtNote);
				final EditText txtValue = (EditText)v.findViewById(R.id.txtValue);
				final EditText txtQty = (EditText)v.findViewById(R.id.edtCatQuantity);				
	            final Spinner spnUnit = (Spinner)v.findViewById(R.id.spnUnit);

				((TextView)v.findViewById(R.id.txtTitleNote)).setText(StringTableManager.stringForCode("AD1024")); 
				((TextView)v.findViewById(R.id.txtTitleValue)).setText(StringTableManager.stringForCode("AD1023")); 
				((TextView)v.findViewById(R.id.txtTitleUnit)).setText(StringTableManager.stringForCode("AD4005")); 
				((TextView)v.findViewById(R.id.txtTitleResponsibility)).setText(StringTableManager.stringForCode("AD9104")); 
				
				
				txtNote.setText(ma.note);
				txtValue.setText(ma.value);
				
				// init spinner with units				
		        if (visit.measureUnits != null && visit.measureUnits.size() > 0) {
		            ArrayList<CharSequence> aitems = new ArrayList<CharSequence>();
		            int	i = 1;
		            // Position 0 holds the leading string-table entry, so unit k of measureUnits
		            // sits at position k. For example, a unitId equal to the second unit's id
		            // gives defaultIdx 2. With no match the spinner starts at 0.
		            int	defaultIdx = 0;
		            
		            aitems.add(StringTableManager.stringForCode("AD4023"));
		            
		            for (GenericIdPair gip : visit.measureUnits) {
		            	aitems.add(gip.name);
		            	if (ma.unitId != null && ma.unitId == gip.id)
		            		defaultIdx = i;
		            	i++;
		            }
		            
		            // load into adapter
		            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ActivityMessages.this, android.R.layout.simple_spinner_item, aitems);
		            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		            spnUnit.setAdapter(adapter);

		            spnUnit.setSelection(defaultIdx);
		            spnUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		                @Override
		                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		                	if (position == 0) {
		                		ma.unitId = null;
		                	}
		                	else {
			               		// Subtracting 1 undoes the leading entry: position 3 reads
			               		// measureUnits.get(2).
			               		ma.unitId = visit.measureUnits.get(position - 1).id;		                	
		                	}
		                }

		                @Override
		                public void onNothingSelected(AdapterView<?> parent) {
		                	ma.unitId = null;
		                }
		            });		            

		        } else {
					// hide the unit row
		        	spnUnit.setVisibility(View.GONE);
		        	v.findViewById(R.id.txtTitleUnit).setVisibility(View.GONE);
		        }
		        
		        
				// ---------------------------------
				// Responsibility spinner
				final Spinner spnResponsibility = (Spinner)v.findViewById(R.id.spnResponsibility);

				// Built the same way as the unit spinner, with the leading entry at 0 and
				// responsibility k at position k.
				if (visit.responsibilities != null && visit.responsibilities.size() > 0) {
		            ArrayList<CharSequence> aitems = new ArrayList<CharSequence>();
		            int	i = 1;
		            int	defaultIdx = 0;
		            
		            aitems.add(StringTableManager.stringForCode("AD4023"));
		            
		            for (GenericIdPair gip : visit.responsibilities) {
		            	aitems.add(gip.name);
		            	if (ma.responsibility != null && ma.responsibility == gip.id)
		            		defaultIdx = i;
		            	i++;
		            }
		            
		            // load into adapter
		            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ActivityMessages.this, android.R.layout.simple_spinner_item, aitems);
		            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		            spnResponsibility.setAdapter(adapter);

		            spnResponsibility.setSelection(defaultIdx);
		            spnResponsibility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		                @Override
		                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		                	if (position == 0) {
		                		ma.responsibility = null;
		                	}
		                	else {
			               		ma.responsibility = visit.responsibilities.get(position - 1).id;		                	
		                	}
		                }

		                @Override
		                public void onNothingSelected(AdapterView<?> parent) {
		                	ma.responsibility = null;
		                }
		            });		            

		        } else {
					// hide the responsibility row
		        	spnResponsibility.setVisibility(View.GONE);
		        	v.findViewById(R.id.txtTitleResponsibility).setVisibility(View.GONE);
		        }
		        
		        // --------------------------------
				// open file button
				Button btnOpenFile = (Button)v.findViewById(R.id.btnOpenFile);


				// The button is shown only when the message has a non-empty guid.
				if (md.guid != null && md.guid.length() > 0) {
					btnOpenFile.setText(StringTableManager.stringForCode("NV2502"));
					
					btnOpenFile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							String uerl = UserPreferencesManager.current().getObjEnv().urlWap;
							String phoneId = UserPreferencesManager.current().getPhoneId();
							String mobileToken = UserPreferencesManager.current().getMobileToken();
							
							// Appends the phone id, the mobile token as UserId, a fixed screen
							// name and the guid as query parameters to the environment's WAP URL.
							// The link is then opened by whichever app handles ACTION_VIEW for it.
							Uri uri = Uri.parse(uerl.trim() + "?"
									+ "PhoneId=" + phoneId
									+ "&UserId=" + mobileToken
									+ "&ScreenName=Add_Message"
									+ "&guid=" + md.guid
									);

							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
				}
				else {
					btnOpenFile.setVisibility(View.GONE);
				}
				
		        
		        // --------------------------------
				// catalog item part
				if (md.catId > 0) {
					((TextView)v.findViewById(R.id.txtTitleCatId)).setText(StringTableManager.stringForCode("NV5022")); 
					((TextView)v.findViewById(R.id.txtTitleCatNum)).setText(StringTableManager.stringForCode("NV5023")); 
					((TextView)v.findViewById(R.id.txtTitleCatName)).setText(StringTableManager.stringForCode("NV5024")); 
					((TextView)v.findViewById(R.id.txtTitleCatUnit)).setText(StringTableManager.stringForCode("NV5025")); 
					((TextView)v.findViewById(R.id.txtTitleCatQuantity)).setText(StringTableManager.stringForCode("NV5026")); 
					
					((TextView)v.findViewById(R.id.txtCatId)).setText(String.valueOf(md.catId));
					
					// ci is used without a null check, so md.catId must name an item that exists
					// in the current visit.
					CatalogItem ci = Visit.current().getCatalogItemById(md.catId);
					
					((TextView)v.findViewById(R.id.txtCatNum)).setText(ci.num);
					((TextView)v.findViewById(R.id.txtCatName)).setText(ci.name);
					((TextView)v.findViewById(R.id.txtCatUnit)).setText(ci.unitName.length() > 0 ? ci.unitName : " - ");

					// Leaves the quantity field empty for a new answer.
					if (ma.catQty != null)
						txtQty.setText(ma.catQty);
					
					v.findViewById(R.id.layoutCatalogItem).setVisibility(View.VISIBLE);

				}
				else {
					v.findViewById(R.id.layoutCatalogItem).setVisibility(View.GONE);
				}
				
				
				
				

			    builder.setView(v);
			    builder.setInverseBackgroundForced(true);
			    // Only OK copies the note, value and quantity back; the spinners have already
			    // written their choices into the answer.
			    builder.setPositiveButton(StringTableManager.stringForCode("IP1001"), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dlg, int whichButton) {
			            	   ma.note = txtNote.getText().toString();
			            	   ma.value = txtValue.getText().toString();
			            	   
			            	   if (md.catId > 0) {
			            		   String txtStr = txtQty.getText().toString();
			            		   
			            		   // An empty field clears the quantity. A positive number is
			            		   // stored with two decimals and a dot whatever the locale, for
			            		   // example 3 becomes "3.00". Zero, negative or unparsable input
			            		   // leaves the previous quantity unchanged.
			            		   if (txtStr.length() == 0)
			            			   ma.catQty = null;
			            		   else {
			            			   try { 
			            				   
				            			   float qty = Float.parseFloat(txtStr);
				            			   
				            			   if (qty > 0)
				            				   ma.catQty = String.format(Locale.US, "%.2f", qty);
			            			   }
			            			   catch (Exception e) { }
			            		   }
			            	   }
			               }
			           });

			    builder.setNegativeButton(StringTableManager.stringForCode("ML1009"), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dlg, int whichButton) {
			               	ma.unitId = unitBefore;
			               	ma.responsibility = responsibilityBefore;
			               }
			           });
			    // Runs whenever the dialog closes, whether through OK, Cancel or any other way.
			    builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// if catalog item and qty was not entered - delete the item
						if (md.catId > 0 && ma.catQty == null) {
		            		   // Reached for a catalog message that has no valid quantity. For
		            		   // example, choosing one and entering 0 leaves catQty null, so a
		            		   // notice is shown and the answer is removed from the selection.
		            		   ma.catQty = null;
		            		   showSimpleTextForm(StringTableManager.stringForCode("NV5028"));
		            		   barcodeData.selectedMessages.remove(ma.id);
		            		   ad.notifyDataSetChanged();
						}

						// Re-applies the current search so the list reflects the edit, whether or
						// not anything was removed.
						ad.quickSearchChanged();
					}
				});
			    
			    // focus the qty field when a quantity is still missing
				if (md.catId > 0 && ma.catQty == null)
					txtQty.requestFocus();
				else
					txtValue.requestFocus();

			}
		});
          
        // Attached only after the adapter has been built, so the list stays empty when barcodeData
        // was null.
        listView.setAdapter(ad);
        
        ad.setSearchBox(searchBox);
        
        // Applies any text already in the search box when the table is built, so the first display
        // is filtered too.
        if (searchBox.getSearchText().length() > 0)
        	ad.quickSearchChanged();
    }
    
  
}
