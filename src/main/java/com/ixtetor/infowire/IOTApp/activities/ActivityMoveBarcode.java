/*
 * Lets the user move one barcode, received in the intent under "BARCODE", to another site. It
 * first loads the clients the barcode may be moved to, through an API call keyed by the barcode
 * id, and lists them. Picking a client with exactly one site moves the barcode at once; otherwise
 * that client's sites are listed and picking one moves it. The mModeSites flag records which list
 * is on screen, so Back from the site list returns to the client list instead of closing the
 * activity. A successful move shows the server's status text and closes the activity once that
 * message is dismissed.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Site;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.service.APICallGetClientsToMoveBarcodes;
import com.ixtetor.infowire.IOTApp.service.APICallMoveBarcode;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.FinishingAPICallReceiver;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter.ListArrayAdapterFiller;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter.ListViewHolder;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.List;

public class ActivityMoveBarcode extends ActivityWithStandardTitle {

    private ListView listView;
    /**
     * Set once in onCreate and read by both API calls, so the "BARCODE" extra has to be present
     * before showClients runs.
     */
    BarcodeData mBarcodeToMove;
    /**
     * Adapter for the client list; rebuilt on every client load.
     */
    ListArrayAdapter<Client> ad;
    /**
     * Adapter for the site list of the client picked last.
     */
    ListArrayAdapter<Site> sd;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState, R.layout.activity_list_new);
        
        setTitle(StringTableManager.stringForCode("SC5000"));
        mBarcodeToMove = (BarcodeData) getIntent().getSerializableExtra("BARCODE");
        
        listView = (ListView)findViewById(R.id.listview);
        // The client list is always the first screen and is filled asynchronously.
        showClients();
    }

    /**
     * Set to true only in showSites and back to false only in onBackPressed.
     */
    boolean mModeSites = false; //false means we show the clients, true means we show the sites to choose for the move
    private void showClients()
    {
        // A waiting adapter fills the list while the request runs; gotResponse replaces it with
        // the client adapter.
        listView.setAdapter(new WaitingArrayAdapter(this));
        APIParameters params = new APIParameters();
        params.put("BarcodeIdToMove", mBarcodeToMove.id);
        new APICallGetClientsToMoveBarcodes().execute(this, params, new FinishingAPICallReceiver<List<Client>>() {
            @Override
            public void gotResponse(ResponseStatus status, List<Client> response) {

                ad = new ListArrayAdapter<Client>(ActivityMoveBarcode.this, response, new ListArrayAdapterFiller<Client>() {
                    @Override
                    public void fillRow(ListViewHolder holder, Client row) {

                        holder.text.setText(row.name);
                    }

                    @Override
                    public void createRow(ListViewHolder holder) {

                        holder.subtitle.setVisibility(View.GONE);
                        holder.value.setTextColor(getResources().getColor(R.color.alert_color));
                    }

                    @Override
                    public void listItemClicked(ListViewHolder holder, Client clicked) {

                        // A client with exactly one site skips the site list, e.g. a client whose
                        // only site is S moves straight to S; any other count, including zero,
                        // opens the site list.
                        if(clicked.sites.size() == 1)
                        {
                            doMoveBarcodes(clicked.sites.get(0));
                        }
                        else
                        {
                            showSites(clicked);
                        }
                    }

                    @Override
                    public void rightButtonClicked(Client clicked) {
                    }

                    @Override
                    public boolean filter(String filterText, Client row) {

                        // A row matches when filterText occurs anywhere in the lower-cased name,
                        // e.g. "me" matches "Acme".
                        return (row.name.toLowerCase().indexOf(filterText) >= 0);
                    }
                });

                listView.setAdapter(ad);
            }
        });
    }

    /**
     * Builds the site list from the Client object already loaded, with no network call, and then
     * switches to site mode so that Back returns to the clients.
     */
    private void showSites(Client client) {

        List<Site> list = client.sites;
        sd = new ListArrayAdapter<Site>(this, list, new ListArrayAdapterFiller<Site>() {
            @Override
            public void fillRow(ListViewHolder holder, Site row) {

                holder.text.setText(row.name);
            }

            @Override
            public void createRow(ListViewHolder holder) {

                holder.subtitle.setVisibility(View.GONE);
                holder.value.setTextColor(getResources().getColor(R.color.alert_color));
            }

            @Override
            public void listItemClicked(ListViewHolder holder, Site clicked) {

                doMoveBarcodes(clicked);
            }

            @Override
            public void rightButtonClicked(Site clicked) {
            }

            @Override
            public boolean filter(String filterText, Site row) {

                return (row.name.toLowerCase().indexOf(filterText) >= 0);
            }
        });

        listView.setAdapter(sd);
        mModeSites = true;
    }

    /**
     * Sends the barcode id, the chosen site id and the current visit's id, so a current Visit must
     * exist when a site is picked.
     */
    private void doMoveBarcodes(Site s) {

        APIParameters apiParams = new APIParameters();
        apiParams.put("BarcodeIdToMove", mBarcodeToMove.id);
        apiParams.put("SelectedSite", s.id);
        apiParams.put("VisitId", Visit.current().visitId);
        new APICallMoveBarcode().execute(this, apiParams, new FinishingAPICallReceiver<String>() {

            @Override
            public void gotError(Context ctx, int status, final String errorText) {

                // The error form is shown only when a context is passed; its dismiss action does
                // nothing, so the user stays on the current list and can pick again.
                if(ctx != null)
                    Utils.showSimpleTextForm(ctx, StringTableManager.stringForCode("ML2001"), errorText, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void gotResponse(ResponseStatus status, String response) {

                // On success the server's status text is shown, and the activity finishes only
                // after the user dismisses it.
                Utils.showSimpleTextForm(ActivityMoveBarcode.this, StringTableManager.stringForCode("SC5000"), status.text, new Runnable() {
                    @Override
                    public void run() {

                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back from the site list does not reuse the old client adapter; showClients makes a fresh
        // API call.
        if(mModeSites)
        {
            mModeSites = false;
            showClients();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
