/*
 * Lists tasks and opens the details of a tapped one. The list is either the one in the TASKS extra
 * or, when that is absent, one fetched from the server for the current timestamp, with a waiting
 * adapter shown meanwhile. In select-task mode the details screen is started for a result, and a
 * returned task id is passed on as this activity's own result. A task choice therefore travels two
 * screens back up. A load error shows a message and closes the list once the message is dismissed.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Task;
import com.ixtetor.infowire.IOTApp.service.APICallGetTasks;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.List;

public class ActivityTaskList extends ActivityWithStandardTitle {

    ListView listView;
    SearchBox searchBox;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle, R.layout.activity_list_with_search_new);

        // Reset first, then set only when the intent carries the SELECT_TASK_MODE extra; its value
        // is not read.
        selectTaskMode = false;

        if (getIntent().hasExtra(SELECT_TASK_MODE)) {
            selectTaskMode = true;
        }

        setTitle(StringTableManager.stringForCode(selectTaskMode?"SC2500":"SC1013"));

        listView = (ListView) findViewById(R.id.listview);
        searchBox = (SearchBox) findViewById(R.id.searchBox);

        final APIParameters params = new APIParameters();
        // Timestamp sent as the "date" parameter of the task request.
        params.put("date", Utils.getTimeStamp());

        // Placeholder adapter shown until fillTasks replaces it with the real one.
        listView.setAdapter(new WaitingArrayAdapter(this));

        if (!getIntent().hasExtra(TASKS)) {
            new APICallGetTasks().execute(this, params, new SimpleAPICallReceiver<List<Task>>() {
                @Override
                public void gotResponse(ResponseStatus status, List<Task> data) {
                    fillTasks(data);
                }

                @Override
                public void gotError(Context context, int status, String errorMessage) {
                    // The list closes after the error message is dismissed, so it is not left
                    // empty on screen.
                    Utils.showSimpleTextForm(context, StringTableManager.stringForCode("ML2001"), errorMessage, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });

        }
        else {
            // A TASKS extra skips the server call, and the passed list is shown directly.
            fillTasks((List<Task>)getIntent().getSerializableExtra(TASKS));
        }
    }

    private void fillTasks(List<Task> tasks) {
        ListArrayAdapter adapter = new ListArrayAdapter(this, tasks, new ListArrayAdapter.ListArrayAdapterFiller<Task>() {

            @Override
            public void createRow(ListArrayAdapter.ListViewHolder holder) {
                // The subtitle carries the start date. The mandatory icon is set once here, and
                // fillRow only toggles its visibility.
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.image.setImageResource(R.drawable.icon_mandatory);
            }

            @Override
            public void fillRow(ListArrayAdapter.ListViewHolder holder, Task data) {
                final Task task = data;
                holder.text.setText(task.name);
                holder.subtitle.setText(task.fromDate);

                // The icon shows only for a positive info value.
                if (task.info > 0){
                    holder.image.setVisibility(View.VISIBLE);
                }
                else {
                    holder.image.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean filter(String quickFilterString, Task data) {
                // Lower-cases the task name and keeps it when the filter string occurs in it; an
                // empty string matches every task.
                return data.name.toLowerCase().indexOf(quickFilterString) >= 0;
            }

            @Override
            public void rightButtonClicked(final Task data) {

            }

            @Override
            public void listItemClicked(ListArrayAdapter.ListViewHolder holder, Task data) {

                // A task with id 0 closes the list instead of opening details.
                if (data.id == 0) {
                    finish();
                    return;
                }


                Intent intent = new Intent(ActivityTaskList.this, ActivityTaskData.class);
                intent.putExtra(ActivityTaskData.TASK, data);
                if (selectTaskMode) {
                    intent.putExtra(SELECT_TASK_MODE, true);
                    // Request code 1000. onActivityResult does not check it and relies on the
                    // TASK_ID extra instead.
                    startActivityForResult(intent, 1000);
                }
                else {
                    startActivity(intent);
                }
            }
        });

        listView.setAdapter(adapter);
        adapter.setSearchBox(searchBox);

        if (searchBox.getSearchText().length() > 0) {
            adapter.quickSearchChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK ) {
            // Only an OK result that carries TASK_ID is relayed, so a details screen closed
            // without choosing leaves this list open.
            if (intent.hasExtra("TASK_ID")) {
                int taskId = intent.getIntExtra("TASK_ID", 0);

                Intent in = new Intent();
                in.putExtra("TASK_ID", taskId);
                setResult(Activity.RESULT_OK, in);
                finish();
            }
        }
    }

    /**
     * True when the intent carried SELECT_TASK_MODE. It decides both the title and whether details
     * are opened for a result.
     */
    boolean selectTaskMode;
    /**
     * Extra keys shared with ActivityTaskData and with the screens that open this list.
     */
    public static String SELECT_TASK_MODE = "SELECT_TASK_MODE";
    public static String TASKS = "TASKS";

}
