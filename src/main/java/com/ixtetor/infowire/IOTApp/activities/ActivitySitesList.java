/*
 * Shows a searchable list of sites and routes a tapped site onward, together with the task id and
 * client it was given. The sites come from the open visit when there is one, and otherwise from
 * the Client in the "CLIENT" extra. The open-visit check comes first wherever a client is needed,
 * so an open visit wins over the extra. Sites with a map get an accessory that opens the site tool
 * web page for that site. The options menu is rebuilt on every prepare. Outside installation mode
 * it offers task creation. In every mode it offers navigation, which asks the server for the
 * client's location and opens a geo: URI in whatever app handles it.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCoordinatorList;
import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Site;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.model.enums.ApplicationMode;
import com.ixtetor.infowire.IOTApp.service.APICallGetClientNavigate;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.List;
import java.util.Locale;

public class ActivitySitesList extends ActivityWithStandardTitle {

    /**
     * Sites backing the adapter. They are chosen once in onCreate and not re-read afterwards.
     */
    private List<Site> sites;
    private ListView listView;
    SearchBox searchBox;
    /**
     * Task id from the "TASK_ID" extra, or 0 when the extra is missing. It is passed unchanged to
     * the next screen.
     */
    int activeTaskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Base-class overload that takes a layout. The search box and list view looked up below
        // come from this layout.
        super.onCreate(savedInstanceState, R.layout.activity_list_with_search_new);

        setTitle(StringTableManager.stringForCode("SC4000"));
        searchBox = (SearchBox) findViewById(R.id.searchBox);

        activeTaskId = getIntent().getIntExtra("TASK_ID", 0);

        // An open visit takes priority. Without one, the "CLIENT" extra must hold a Client,
        // because its sites field is read directly.
        if (Visit.hasOpenVisit()) {
            sites = Visit.current().sites;
        } else {
            sites = ((Client)getIntent().getSerializableExtra("CLIENT")).sites;
        }

        listView = (ListView) findViewById(R.id.listview);
        final ListArrayAdapter adapter = new ListArrayAdapter<>(this, sites, new ListArrayAdapter.ListArrayAdapterFiller<Site>() {

            @Override
            public void createRow(ListArrayAdapter.ListViewHolder holder) {
                // Rows show only the site name, so the subtitle is hidden once when the row view
                // is created.
                holder.subtitle.setVisibility(View.GONE);
            }

            @Override
            public void fillRow(ListArrayAdapter.ListViewHolder holder, Site data) {
                final Site site = data;
                holder.text.setText(site.name);
                // Only sites with a map get the detail-disclosure accessory; every other site gets
                // none.
                if (site.hasMap) {
                    holder.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.detailDisclosureIndicator);
                }
                else
                    holder.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.none);
            }

            @Override
            public boolean filter(String quickFilterString, Site data) {
                // Lower-cases the site name and keeps the site when the filter string occurs
                // anywhere in it. The filter string is used exactly as passed, and an empty string
                // matches every site because indexOf returns 0 for it.
                return data.name.toLowerCase().indexOf(quickFilterString) >= 0;
            }

            @Override
            public void rightButtonClicked(final Site data) {
                String siteToolUrl = SharedObjects.getUserPreferences().getObjEnv().urlSiteTool;

                // When no site tool URL is configured, tapping the button does nothing.
                if (siteToolUrl != null) {
                    String s = siteToolUrl;
                    // Values are appended as they are. For example, base "tool", phone "P", token
                    // "T" and site 42 give "tool?PhoneId=P&UserId=T&SiteId=42".
                    s = s + "?PhoneId=" + UserPreferencesManager.current().getPhoneId();
                    s = s + "&UserId="  + UserPreferencesManager.current().getMobileToken();
                    s = s + "&SiteId=" + data.id;

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    startActivity(i);
                }
            }

            @Override
            public void listItemClicked(ListArrayAdapter.ListViewHolder holder, Site data) {
                Class activityClass = null;

                // Quality mode leads to the barcode list, and any other mode leads to the
                // coordinator list.
                if (isModeQuality())
                    activityClass = ActivityBarcodeList.class;
                else
                    activityClass = ActivityCoordinatorList.class;

                Intent intent = new Intent(ActivitySitesList.this, activityClass);
                intent.putExtra("SITE", data);
                intent.putExtra("TASK_ID", activeTaskId);
                // The client extra is forwarded exactly as received, so it is null when this
                // screen was opened without one.
                intent.putExtra("CLIENT", getIntent().getSerializableExtra("CLIENT"));
                startActivity(intent);
            }
        });

        listView.setAdapter(adapter);
        adapter.setSearchBox(searchBox);

        // If the search box already holds text when the adapter is attached, the filter runs at
        // once so the list matches that text.
        if (searchBox.getSearchText().length() > 0) {
            adapter.quickSearchChanged();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Clearing first stops items from piling up, since this method runs each time the menu is
        // prepared.
        menu.clear();

        // Task creation is not offered in installation mode.
        if (UserPreferencesManager.current().getApplicationMode() != ApplicationMode.installation) {
            menu.add(StringTableManager.stringForCode("NV5013")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    Intent intent = new Intent(ActivitySitesList.this, ActivityCreateTask.class);

                    // With an open visit, a new Client carrying only the visit's client id and
                    // name is sent. Otherwise the received client extra is forwarded.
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
            }).setIcon(R.drawable.icon_mandatory).setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        menu.add(StringTableManager.stringForCode("NV5033")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                // Progress dialog with empty title and message. Both the response and the error
                // callback dismiss it.
                final ProgressDialog dlg = ProgressDialog.show(ActivitySitesList.this, "", "");

                int clientId;

                if (Visit.hasOpenVisit()) {
                    clientId = Visit.current().clientId;
                } else {
                    Client client = (Client)getIntent().getSerializableExtra("CLIENT");
                    clientId = client.id;
                }


                APIParameters params = new APIParameters();
                // The task screen makes this same call with type "T" and a task id; here "C" goes
                // with a client id.
                params.put("id", clientId);
                params.put("type", "C");
                new APICallGetClientNavigate().execute(ActivitySitesList.this, params, new SimpleAPICallReceiver<APICallGetClientNavigate.Result>() {
                    @Override
                    public void gotResponse(ResponseStatus status, APICallGetClientNavigate.Result data) {
                        // An empty result shows an alert naming the client instead of opening a
                        // map.
                        if (data.isEmpty) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivitySitesList.this);
                            builder1.setMessage(StringTableManager.stringForCode("PM9300") + " " + data.clientName);
                            builder1.setPositiveButton(R.string.button_ok, null);
                            builder1.show();
                        } else {
                            String geoUri="";

                            if (!data.clientLat.isEmpty() && !data.clientLon.isEmpty()) {
                                // Locale.ENGLISH keeps the dot as decimal separator. For example,
                                // lat "52.5" and lon "13.4" give
                                // "geo:52.500000,13.400000?q=52.5,13.4".
                                geoUri = String.format(Locale.ENGLISH, "geo:%f,%f", Double.parseDouble(data.clientLat), Double.parseDouble(data.clientLon));
                                geoUri = geoUri + "?q=" + Double.parseDouble(data.clientLat) + "," + Double.parseDouble(data.clientLon);
                            }
                            else {
                                // Without coordinates, address and city are joined with "+" and
                                // encoded as the query around 0,0. For example, "Main St 1" and
                                // "Town" give "geo:0,0?q=Main%20St%201%2BTown".
                                String clientAddress = data.clientAddress + "+" + data.clientCity;
                                geoUri = "geo:0,0?q=" + Uri.encode(clientAddress);
                            }

                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
                            // The map is started from the application context, which is not an
                            // activity, so FLAG_ACTIVITY_NEW_TASK is required.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }

                        dlg.dismiss();
                    }
                    @Override
                    public void gotError(Context context, int status, String errorMessage) {

                        dlg.dismiss();
                        // The dialog is dismissed before the base receiver's own error handling
                        // runs.
                        super.gotError(context, status, errorMessage);
                    }
                });
                return false;
            }
        }).setIcon(R.drawable.icon_mandatory).setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }
}
