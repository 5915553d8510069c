/*
 * Backs an Android list with a private copy of the given items and a second, filtered list that
 * the view actually shows; getCount, getItem, getView and both click listeners all index the
 * filtered list. Row appearance, matching and click handling go to a ListArrayAdapterFiller. A
 * SearchBox attached through setSearchBox calls quickSearchChanged on each edit, which runs the
 * Filter, and publishResults then replaces the filtered list's contents and notifies the view.
 */
package com.ixtetor.infowire.IOTApp.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListArrayAdapter<T> extends BaseAdapter implements Filterable, QuickSearchClient {
	public static class ListViewHolder {
		public TextView text;
		public TextView subtitle;
		public TextView secondSubtitle;
		public TextView value;
		public ImageView image;
		public ImageView imgRight;
		public View all;

		public int position;

		/**
		 * Only the right-hand image changes: detailDisclosureIndicator turns its clickability on,
		 * disclosureIndicator and dropdown turn it off, and checkmark and none leave it as it was.
		 */
		public void setAccessoryType(ListItemAccessoryType listItemAccessoryType) {
			switch (listItemAccessoryType) {
				case checkmark:
					imgRight.setVisibility(View.VISIBLE);
					imgRight.setImageResource(R.drawable.checkmark);
					break;
				case detailDisclosureIndicator:
					imgRight.setVisibility(View.VISIBLE);
					imgRight.setImageResource(R.drawable.detail_disclosure);
					imgRight.setClickable(true);
					break;
				case disclosureIndicator:
				case dropdown:
					imgRight.setClickable(false);
					imgRight.setImageResource(R.drawable.chevron);
					imgRight.setVisibility(View.VISIBLE);
					break;
				case none:
					imgRight.setVisibility(View.GONE);
					break;
			}
		}
	}

	public enum ListItemAccessoryType {
		none, disclosureIndicator, checkmark, dropdown, detailDisclosureIndicator
	}

	private final Activity context;
	private ArrayList<T> values;
	/**
	 * Items currently shown; positions from getView and the click listeners refer to this list,
	 * not to values.
	 */
	private ArrayList<T> filteredValues;

	public interface ListArrayAdapterFiller<T> {
		void fillRow(ListViewHolder holder, T item);

		void createRow(ListViewHolder holder);

		boolean filter(String string, T item);

		void listItemClicked(ListViewHolder holder, T item);

		void rightButtonClicked(T item);
	}

	private final ListArrayAdapterFiller<T> filler;

	private int layout;

	private Filter filter;

	public ListArrayAdapter(Activity context, List<T> values, ListArrayAdapterFiller<T> filler) {
		this.context = context;
		// Both lists are copies, so later changes to the caller's list are not seen; at first
		// every item is shown.
		this.values = new ArrayList<>(values);
		this.filteredValues = new ArrayList<T>();
		this.filteredValues.addAll(values);
		this.filler = filler;
		this.layout = R.layout.list_item_not_round;

	}

	public ListArrayAdapter(Activity context, List<T> values, ListArrayAdapterFiller<T> filler, int layout) {
		this(context, values, filler);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// reuse views
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layout, null);
			ListViewHolder holder = new ListViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.secondSubtitle = (TextView) convertView.findViewById(R.id.secondSubtitle);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.value = (TextView) convertView.findViewById(R.id.itemCount);
			holder.imgRight = (ImageView) convertView.findViewById(R.id.chevron);
			// The holder is read from the tag two parents up, so the chevron must sit two levels
			// below the row view that carries the tag.
			holder.imgRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListViewHolder h = (ListViewHolder) ((View)v.getParent().getParent()).getTag();
					
					filler.rightButtonClicked(filteredValues.get(h.position));
				}
			});

			LinearLayout container = (LinearLayout) convertView.findViewById(R.id.itemContainer);
			container.setClickable(true);
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListViewHolder h = (ListViewHolder) ((View) v.getParent()).getTag();
					filler.listItemClicked(h, filteredValues.get(h.position));
				}
			});
			convertView.setTag(holder);
			// holder.all is set only for a custom layout; with the default layout it stays null.
			if (layout != R.layout.list_item_not_round) {

				holder.all = convertView;
			}
			filler.createRow(holder);

		}

		ListViewHolder holder = (ListViewHolder) convertView.getTag();
		// Updated on every bind, new or recycled, because the click listeners read it to pick the
		// item; a recycled row therefore reports its current item.
		holder.position = position;
		this.filler.fillRow(holder, filteredValues.get(position));

		return convertView;
	}

	private SearchBox searchBox;

	public void setSearchBox(SearchBox b) {
		searchBox = b;
		searchBox.setSearchClient(this);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					filteredValues.clear();

					filteredValues.addAll((Collection<? extends T>) results.values);

					// The choice looks at the unfiltered list, so a filter that matches nothing
					// still calls notifyDataSetChanged as long as values is non-empty.
					if (values.size() > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults results = new FilterResults();
					ArrayList<T> filtered = new ArrayList<T>();
					// Scans the full values list rather than the current matches, so widening the
					// text brings items back. Example: constraint "Ab" becomes "ab", each item
					// goes through filler.filter, and matches keep their original order.
					for (T r : values) {
						if (filler.filter(constraint.toString().toLowerCase(), r)) {
							filtered.add(r);
						}

					}

					results.count = filtered.size();
					results.values = filtered;
					return results;
				}
			};
		}
		return filter;
	}

	@Override
	public int getCount() {
		return filteredValues.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered list, so an item's id changes when the filter changes.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void quickSearchChanged() {
		// setSearchBox must have been called first; until then searchBox is null.
		getFilter().filter(searchBox.getSearchText());
	}



}
