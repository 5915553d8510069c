/*
 * A list adapter that always reports exactly one row: a waiting item inflated once in the
 * constructor and returned for every position.
 */
package com.ixtetor.infowire.IOTApp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class WaitingArrayAdapter extends BaseAdapter {

    View view;
    Object stub;

    public WaitingArrayAdapter(Activity activityContext){

        view = activityContext.getLayoutInflater().inflate(R.layout.list_item_waiting,null);


    }


    @Override
    public Object getItem(int i) {

        if(stub==null) stub = new Object();
        return stub;
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    /**
     * Ignores the recycled view and returns the same inflated view each time.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        return this.view;
    }


    @Override
    public int getCount() {
        return 1;
    }
}
