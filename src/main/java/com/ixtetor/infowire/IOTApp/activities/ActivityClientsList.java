/*
 * Lists clients with their sites, loaded by APICallGetClientsWithSites each time the screen
 * resumes. The list filters by search text and by an "only with alerts" checkbox. Tapping a client
 * opens a site list, barcode list or coordinator list, and the row's right button opens that
 * client's alerts. When a positive TASK_ID is passed and the response holds exactly one client,
 * the list is skipped: the screen forwards straight to the next activity and finishes itself.
 * Alert counts, alert coloring and the checkbox are hidden when the app option equals "q".
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCoordinatorList;
import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.service.APICallGetClientsWithSites;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.FinishingAPICallReceiver;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter.ListArrayAdapterFiller;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter.ListItemAccessoryType;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter.ListViewHolder;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.List;

public class ActivityClientsList extends ActivityWithStandardTitle {

    /**
     * Read from the TASK_ID extra, 0 when absent. A positive value is sent as intTaskId, goes to
     * every opened screen, and enables auto-forwarding.
     */
    int activeTaskId;
    boolean onlyWithAlerts;
    CheckBox chkOnlyWithAlerts;
    SearchBox searchBox;
    ListArrayAdapter<Client> ad;
    /**
     * True when the app option equals "q", ignoring case. It hides the checkbox container, the
     * alert badges and the alert accessory.
     */
    boolean noAlerts = false;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_clients_list);

        setTitle(StringTableManager.stringForCode("SC1012"));
        searchBox = (SearchBox) findViewById(R.id.searchBox);

        activeTaskId = getIntent().getIntExtra("TASK_ID", 0);
        onlyWithAlerts = false;

        UserPreferencesManager userPreferencesManager = UserPreferencesManager.current();
        if (userPreferencesManager.getAppOption().equalsIgnoreCase("q"))
            noAlerts = true;

        chkOnlyWithAlerts = (CheckBox) findViewById(R.id.chkOnlyWithAlerts);
        chkOnlyWithAlerts.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before the first response arrives, ad is null, so the flag is only stored.
                // quickSearchChanged applies it once the adapter is built.
                onlyWithAlerts = isChecked;
                if (ad != null)
                    ad.quickSearchChanged();
            }
        });
        ((TextView) findViewById(R.id.lblOnlyWithAlerts)).setText(StringTableManager.stringForCode("PM8016"));
        if (noAlerts)
            findViewById(R.id.onlyWithAlertsContainer).setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.listview);
    }

    @Override
    public void onResume() {
        super.onResume();

        final APIParameters params = new APIParameters();
        if (activeTaskId > 0)
            params.put("intTaskId", activeTaskId);

        // A waiting adapter fills the list until the request answers. Because this runs in
        // onResume, the list reloads each time the screen comes back into view.
        listView.setAdapter(new WaitingArrayAdapter(this));
        (new APICallGetClientsWithSites()).execute(this, params, new FinishingAPICallReceiver<List<Client>>() {
            public void gotResponse(ResponseStatus status, List<Client> items) {
                // Auto-forward rule. No sites shows a message and then finishes. One site without
                // a map opens ActivityBarcodeList, whatever the application mode. Anything else
                // opens the site list. Finishing here means back skips this screen.
                if (activeTaskId > 0 && items.size() == 1) {
                    final Client cl = items.get(0);

                    if (cl.sites == null || cl.sites.size() == 0) {
                        showSimpleTextForm("", StringTableManager.stringForCode("AD4000"), new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else if (cl.sites.size() == 1 && !cl.sites.get(0).hasMap) {
                        Intent it = new Intent(ActivityClientsList.this, ActivityBarcodeList.class);
                        it.putExtra("SITE", cl.sites.get(0));
                        it.putExtra("TASK_ID", activeTaskId);
                        it.putExtra("CLIENT", cl);
                        ActivityClientsList.this.startActivity(it);
                        ActivityClientsList.this.finish();
                    } else {
                        Intent it = new Intent(ActivityClientsList.this, ActivitySitesList.class);
                        it.putExtra("CLIENT", cl);
                        it.putExtra("TASK_ID", activeTaskId);
                        ActivityClientsList.this.startActivity(it);
                        ActivityClientsList.this.finish();
                    }
                    return;
                }

                // A new adapter replaces the old one on every response. The checkbox listener
                // reaches it through the ad field.
                ad = new ListArrayAdapter<Client>(ActivityClientsList.this, items, new ListArrayAdapterFiller<Client>() {
                    @Override
                    public void createRow(ListViewHolder holder) {
                        holder.subtitle.setVisibility(View.GONE);
                        // The value view shows the alert count in the alert color. With noAlerts
                        // it is hidden for every row.
                        holder.value.setTextColor(getResources().getColor(R.color.alert_color));
                        if (noAlerts)
                            holder.value.setVisibility(View.GONE);
                    }

                    @Override
                    public void fillRow(ListViewHolder holder, Client item) {
                        holder.text.setText(item.name);

                        // A client with at least one alert shows its count and the
                        // detail-disclosure accessory, whose button leads to rightButtonClicked.
                        // Other clients get the plain disclosure indicator.
                        if (item.alertsCount > 0 && !noAlerts) {
                            holder.value.setText(String.valueOf(item.alertsCount));
                            holder.setAccessoryType(ListItemAccessoryType.detailDisclosureIndicator);
                            holder.value.setVisibility(View.VISIBLE);

                        } else {
                            holder.value.setVisibility(View.GONE);
                            holder.setAccessoryType(ListItemAccessoryType.disclosureIndicator);
                        }
                    }

                    @Override
                    public boolean filter(String value, Client item) {
                        // Clients with zero alerts are dropped while the checkbox is on. After
                        // that, the lowercased name must contain value. An empty value gives
                        // indexOf 0, so it matches every name.
                        if (onlyWithAlerts && item.alertsCount == 0)
                            return false;

                        return item.name.toLowerCase().indexOf(value) >= 0;
                    }

                    @Override
                    public void listItemClicked(ListViewHolder holder, Client item) {
                        // A client without sites only shows a message; nothing is opened.
                        if (item.sites == null || item.sites.size() == 0) {
                            showSimpleTextForm(StringTableManager.stringForCode("AD4000"));
                            return;
                        }

                        // One site without a map opens ActivityBarcodeList in quality mode and
                        // ActivityCoordinatorList otherwise. This screen stays open, so back
                        // returns to the list.
                        if (item.sites.size() == 1 && !item.sites.get(0).hasMap) {
                            Intent it = new Intent(ActivityClientsList.this, isModeQuality() ? ActivityBarcodeList.class : ActivityCoordinatorList.class);
                            it.putExtra("SITE", item.sites.get(0));
                            it.putExtra("TASK_ID", activeTaskId);
                            it.putExtra("CLIENT", item);
                            ActivityClientsList.this.startActivity(it);
                        } else {
                            Intent it = new Intent(ActivityClientsList.this, ActivitySitesList.class);
                            it.putExtra("CLIENT", item);
                            it.putExtra("TASK_ID", activeTaskId);
                            ActivityClientsList.this.startActivity(it);
                        }
                    }

                    @Override
                    public void rightButtonClicked(Client item) {
                        Intent it = new Intent(ActivityClientsList.this, ActivityAlertsList.class);
                        it.putExtra("CLIENT", item);
                        ActivityClientsList.this.startActivity(it);
                    }
                });
                listView.setAdapter(ad);
                // Linking the search box and running quickSearchChanged applies the current search
                // text and checkbox state to the new data right away.
                ad.setSearchBox(searchBox);
                ad.quickSearchChanged();
            }
        });
    }

}
