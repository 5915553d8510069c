// Stand-in for the android-uitableview library's br.com.dina.ui.widget.UITableView (not served, and
// the app uses a changed fork of it): a vertical list of rows laid out in full (no scrolling).
// Items are kept until clear(); commit() shows them, one child view per item in the order added, so
// the index given to the listeners counts every added item, ViewItems included. A BasicItem row
// reuses the app's own row layout list_item_not_round; a ViewItem row is the caller's view and
// never fires clicks; a BasicItem fires the click listener only when it is clickable.
package br.com.dina.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.BasicItem.BasicItemAccessoryType;
import br.com.dina.ui.model.ViewItem;

public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	public interface DisclosureClickListener {
		void onClick(int index);
	}

	private List<Object> items = new ArrayList<Object>();
	private ClickListener clickListener;
	private ClickListener longClickListener;
	private DisclosureClickListener disclosureClickListener;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addBasicItem(BasicItem item) {
		items.add(item);
	}

	public void addBasicItem(String title, String subtitle) {
		items.add(new BasicItem(title, subtitle));
	}

	/** A clickable row shows a chevron; a row that is not clickable is for reading only. */
	public BasicItem addBasicItem(String title, String subtitle, boolean clickable) {
		BasicItem item = new BasicItem(title, subtitle, clickable);
		if (clickable)
			item.setAccessoryType(BasicItemAccessoryType.disclosureIndicator);
		items.add(item);
		return item;
	}

	/** A row for reading only, with the value on its right. */
	public void addBasicItem(String title, String subtitle, String value) {
		BasicItem item = new BasicItem(title, subtitle, false);
		item.setValue(value);
		items.add(item);
	}

	public void addBasicItem(String title, BasicItemAccessoryType accessoryType) {
		items.add(new BasicItem(title, accessoryType));
	}

	public void addViewItem(ViewItem item) {
		items.add(item);
	}

	public Object getBasicItem(int index) {
		return items.get(index);
	}

	public Object getItemAtIndex(int index) {
		return items.get(index);
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	public void setLongClickListener(ClickListener listener) {
		longClickListener = listener;
	}

	public void setDisclosureClickListener(DisclosureClickListener listener) {
		disclosureClickListener = listener;
	}

	/** Shows only the app's waiting row until the next clear() or commit(). */
	public void setWaitingMode(Activity activity) {
		removeAllViews();
		addView(activity.getLayoutInflater().inflate(R.layout.list_item_waiting, this, false));
	}

	public void clear() {
		items.clear();
		removeAllViews();
	}

	public void commit() {
		removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof ViewItem)
				addView(((ViewItem) item).getView());
			else
				addView(createRow((BasicItem) item, i));
		}
	}

	private View createRow(BasicItem item, final int index) {
		View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_not_round, this, false);
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(item.getTitle());
		if (item.getTitleColor() != null)
			title.setTextColor(item.getTitleColor());
		TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
		subtitle.setText(item.getSubtitle());
		subtitle.setVisibility(item.getSubtitle() == null || item.getSubtitle().length() == 0 ? GONE : VISIBLE);
		TextView value = (TextView) row.findViewById(R.id.itemCount);
		value.setText(item.getValue());
		value.setVisibility(item.getValue() == null || item.getValue().length() == 0 ? GONE : VISIBLE);
		if (item.getValueColor() != null)
			value.setTextColor(item.getValueColor());

		ImageView image = (ImageView) row.findViewById(R.id.image);
		if (item.getBitmap() != null)
			image.setImageBitmap(item.getBitmap());
		else if (item.getDrawable() != -1)
			image.setImageResource(item.getDrawable());
		image.setVisibility(item.getBitmap() != null || item.getDrawable() != -1 ? VISIBLE : GONE);

		ImageView accessory = (ImageView) row.findViewById(R.id.chevron);
		accessory.setVisibility(item.getAccessoryType() == BasicItemAccessoryType.none ? GONE : VISIBLE);
		accessory.setClickable(false);
		switch (item.getAccessoryType()) {
			case checkmark:
				accessory.setImageResource(R.drawable.checkmark);
				break;
			case detailDisclosureIndicator:
				accessory.setImageResource(R.drawable.detail_disclosure);
				accessory.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (disclosureClickListener != null)
							disclosureClickListener.onClick(index);
					}
				});
				break;
			case disclosureIndicator:
			case dropdown:
				accessory.setImageResource(R.drawable.chevron);
				break;
		}

		if (item.isClickable()) {
			row.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (clickListener != null)
						clickListener.onClick(index);
				}
			});
		}
		row.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (longClickListener == null)
					return false;
				longClickListener.onClick(index);
				return true;
			}
		});
		return row;
	}
}
