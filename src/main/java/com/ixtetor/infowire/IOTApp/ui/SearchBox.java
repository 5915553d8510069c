/*
 * Compound search field that inflates the searchbox layout into itself, then wires an EditText and
 * a clear button. Each text change notifies the registered QuickSearchClient and shows the clear
 * button only while text is present; tapping clear empties the field and notifies the client.
 * Nothing is sent until setSearchClient is called.
 */
package com.ixtetor.infowire.IOTApp.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.managers.StringTableManager;

public class SearchBox extends RelativeLayout {

	private EditText _quickSearch;
	private ImageButton imgClear;

	private QuickSearchClient client;

	public SearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchBox(Context context) {
		super(context);
		init(context);
	}

	public SearchBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public String getSearchText() {
		return this._quickSearch.getText().toString();
	}

	public void setSearchClient(QuickSearchClient client) {
		this.client = client;
	}

	private void init(Context context) {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(infService);

		li.inflate(R.layout.searchbox, this);
		_quickSearch = (EditText) findViewById(R.id.quickSearch);
		// Skipped in the layout editor preview, where the string table lookup is not run.
		if (!this.isInEditMode()) {
			_quickSearch.setHint(StringTableManager.stringForCode("IP1007"));
		}
		imgClear = (ImageButton) findViewById(R.id.imgClear);
		imgClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setText also fires the TextWatcher below, so with a client set, clearing
				// non-empty text notifies it twice.
				_quickSearch.setText("");
				if (client != null) {
					client.quickSearchChanged();
				}
			}
		});
		
		_quickSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Fires on every edit, before afterTextChanged, so the client filters as the user
				// types.
				if (client != null) {
					client.quickSearchChanged();
				}

				if (s.length() > 0) {
					imgClear.setVisibility(VISIBLE);
				} else {
					imgClear.setVisibility(GONE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
}
