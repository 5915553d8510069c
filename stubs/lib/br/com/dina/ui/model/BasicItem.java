// Stand-in for the android-uitableview library's br.com.dina.ui.model.BasicItem (not served, and
// the app uses a changed fork of it): a UITableView row with title, subtitle, right-hand value,
// left image, accessory and colours. Clickable unless told otherwise.
package br.com.dina.ui.model;

import android.graphics.Bitmap;

public class BasicItem {

	public enum BasicItemAccessoryType {
		none, disclosureIndicator, checkmark, dropdown, detailDisclosureIndicator
	}

	private String title;
	private String subtitle;
	private String value;
	private int drawable = -1;
	private Bitmap bitmap;
	private Integer titleColor;
	private Integer valueColor;
	private boolean clickable = true;
	private BasicItemAccessoryType accessoryType = BasicItemAccessoryType.none;

	public BasicItem(String title) {
		this.title = title;
	}

	public BasicItem(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	public BasicItem(String title, String subtitle, boolean clickable) {
		this.title = title;
		this.subtitle = subtitle;
		this.clickable = clickable;
	}

	public BasicItem(String title, BasicItemAccessoryType accessoryType) {
		this.title = title;
		this.accessoryType = accessoryType;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getDrawable() {
		return drawable;
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Integer getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public Integer getValueColor() {
		return valueColor;
	}

	public void setValueColor(int valueColor) {
		this.valueColor = valueColor;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public BasicItemAccessoryType getAccessoryType() {
		return accessoryType;
	}

	public void setAccessoryType(BasicItemAccessoryType accessoryType) {
		this.accessoryType = accessoryType;
	}
}
