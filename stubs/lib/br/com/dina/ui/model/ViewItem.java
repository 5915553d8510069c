// Stand-in for the android-uitableview library's br.com.dina.ui.model.ViewItem (not served): a row
// of UITableView that shows a caller's view as it is; it never fires the table's click listener.
package br.com.dina.ui.model;

import android.view.View;

public class ViewItem {

	private View view;

	public ViewItem(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}
}
