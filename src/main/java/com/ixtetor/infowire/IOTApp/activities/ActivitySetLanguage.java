/*
 * Lists the languages fetched from the server and marks the active one with a checkmark. A tap
 * reloads the string table for the chosen language and returns RESULT_OK once that reload
 * completes. The languages field holds only the entries that became rows, so a row's click index
 * is also an index into that list.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.BasicItem.BasicItemAccessoryType;
import br.com.dina.ui.widget.UITableView;
import br.com.dina.ui.widget.UITableView.ClickListener;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.service.APICallGetLanguages;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ActivitySetLanguage extends Activity {

    private UITableView tableView;
    private List<GenericIdPair> languages;

    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		setContentView(R.layout.activity_popup_listview);
		setTitle(StringTableManager.stringForCode("ML1005"));
		
		tableView = (UITableView) findViewById(R.id.tableView);
		// The table shows a waiting state until the language list arrives.
		tableView.setWaitingMode(this);
		
        new APICallGetLanguages().execute(this, null, new SimpleAPICallReceiver<List<GenericIdPair>>() {

            @Override
            public void gotResponse(ResponseStatus httpStatus, List<GenericIdPair> response) {

                tableView.clear();
                tableView.setClickListener(new ClickListener() {

                    @Override
                    public void onClick(int index) {

                        // The progress dialog is dismissed inside the refresh callback, once the
                        // new string table has been loaded.
                        final ProgressDialog progress = Utils.getStandardProgressDialog(ActivitySetLanguage.this);
                        // languages.get(index) works because rows and list entries are added
                        // together, in the same order, from the same filtered response.
                        SharedObjects.getStringTableManager().refresh(ActivitySetLanguage.this, languages.get(index).id, new Runnable() {

                            @Override
                            public void run() {

                                setResult(RESULT_OK);
                                progress.dismiss();
                                // finish is posted to the Handler of the thread running this
                                // callback, so it runs after the callback returns instead of
                                // inside it.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        finish();
                                    }
                                });
                            }
                        });

                    }
                });

                languages = new ArrayList<GenericIdPair>();
                int selectedId = SharedObjects.getUserPreferences().getActiveLanguageId();
                for(GenericIdPair l : response){
                    // Null entries and entries with id -1 get neither a row nor a list slot, which
                    // keeps the indexes aligned, e.g. a response [en, null, de] gives row 0 = en
                    // and row 1 = de.
                    if(l != null && l.id != -1)
                    {
                        languages.add(l);
                        BasicItem i = new BasicItem(l.name);
                        // Only the row whose id equals the active language id gets the checkmark.
                        if(l.id == selectedId)
                            i.setAccessoryType(BasicItemAccessoryType.checkmark);
                        i.setClickable(true);
                        tableView.addBasicItem(i);
                    }
                }

                tableView.commit();

			}
		});

	}
}
