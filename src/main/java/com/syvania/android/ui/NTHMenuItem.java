/*
 * Holds the display values for one menu row read by NTHMenuAdapter. Every string defaults to empty
 * and the icon to -1, which the adapter reads as "hide this part". The constructors set a growing
 * prefix of title, description, bold text and icon; right text, the "more" arrow and the
 * background colour can only be set through setters.
 */
package com.syvania.android.ui;

/** Menu item data rendered by NTHMenuAdapter
 *
 */
public class NTHMenuItem {
	private String title = "";
	private String description = "";
	private String boldText = "";
	private String rightText = "";
	/**
	 * -1 means no icon; any other value is passed to setImageResource as a drawable id.
	 */
	private int imageResource = -1;

	private boolean useMore = false;
	/**
	 * Read by Color.parseColor in the adapter; empty keeps the layout's background.
	 */
	private String bgColor = "";

	public NTHMenuItem(String title) {
		this.title = title;
	}

	public NTHMenuItem(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public NTHMenuItem(String title, String description, String boldText) {
		this.title = title;
		this.description = description;
		this.boldText = boldText;
	}

	public NTHMenuItem(String title, String description, String boldText, int imageResource) {
		this.title = title;
		this.description = description;
		this.boldText = boldText;
		this.imageResource = imageResource;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Must not be null, since the adapter calls equals on the value; the same holds for every
	 * string setter here.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBoldText() {
		return boldText;
	}

	public void setBoldText(String boldText) {
		this.boldText = boldText;
	}

	public String getRightText() {
		return rightText;
	}

	public void setRightText(String rightText) {
		this.rightText = rightText;
	}

	public int getImageResource() {
		return imageResource;
	}

	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}

	public boolean isUseMore() {
		return useMore;
	}

	public void setUseMore(boolean useMore) {
		this.useMore = useMore;
	}

	public void setBackgoundColor(String color) {
		this.bgColor = color;
	}

	public String getBackgoundColor() {
		return this.bgColor;
	}
}
