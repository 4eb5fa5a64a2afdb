/*
 * Lets the user pick categories in a grid built from three resource arrays (titles, colors,
 * images), with each category's position in the grid used as its id. The checked state starts from
 * the config key "favor_info_cates", and tapping a cell toggles it and redraws the grid. finish()
 * writes the checked positions back to that key as a colon-separated string and returns RESULT_OK,
 * which NewsAndAdsActivity reads to reload its news list.
 */
package com.syvania.android.app.information;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;

import java.util.ArrayList;

public class SubscriptionActivity extends NTHTemplateActivity {
	private GridView itemGrid;
	private DetailAdapter detailAdapter;
	private ArrayList<InfoItem> items;
	/**
	 * Stays true only when nothing has been saved yet, so that every category starts checked.
	 */
	private boolean bSellectAll = true;
	private ArrayList<Integer> favorCateIds = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription);

		retrieveFavorCagegoryIds();
		initControls();
	}

	/**
	 * Only a missing or empty value selects all; a saved ":" splits into no ids, so every box
	 * starts unchecked. Likewise ":0:2:" checks positions 0 and 2.
	 */
	private void retrieveFavorCagegoryIds() {
		String favorCates = cfg.getEnt("favor_info_cates");
		if (TextUtils.isEmpty(favorCates)) {
			bSellectAll = true;
		} else {
			bSellectAll = false;

			String[] ids = favorCates.split(":");
			if (ids.length > 0)
				for (String id : ids) {
					if (!TextUtils.isEmpty(id))
						favorCateIds.add(Integer.parseInt(id));
				}
		}
	}

	/**
	 * Writes the checked grid positions wrapped in colons, e.g. positions 0 and 2 give ":0:2:",
	 * and none checked gives ":".
	 */
	private void saveFavorCagegoryIds() {
		String favorCates = ":";
		for (int i = 0; i < items.size(); i++) {
			InfoItem cateItem = items.get(i);
			if (cateItem.isChecked()) {
				favorCates += i + ":";
			}
		}
		cfg.set("favor_info_cates", favorCates);
	}

	private void initControls() {
		// Title
		((TextView) findViewById(R.id.title_name)).setText(R.string.title_subscription);
		((ImageView) findViewById(R.id.left_button)).setImageResource(R.drawable.browser_back_black);
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.right_button).setVisibility(View.GONE);

		itemGrid = (GridView) findViewById(R.id.favor_grid);

		items = new ArrayList<InfoItem>();
		String[] titles = getResources().getStringArray(R.array.subscription_item_title);
		String[] colors = getResources().getStringArray(R.array.subscription_item_colors);
		int nItems = titles.length;
		TypedArray imgIds = getResources().obtainTypedArray(R.array.subscription_item_imgs);
		// Only as many cells as both titles and images provide are built; colors must have at
		// least that many entries, since it is indexed by the same i.
		nItems = Math.min(nItems, imgIds.length());
		for (int i = 0; i < nItems; i++) {
			InfoItem newItem = new InfoItem();
			newItem.setImgResId(imgIds.getResourceId(i, -1));
			newItem.setTitle(titles[i]);
			newItem.setColors(colors[i]);
			if (bSellectAll)
				newItem.setCheck(true);
			else {
				newItem.setCheck(favorCateIds.contains(i));
			}

			items.add(newItem);
		}
		// The TypedArray is released after the last getResourceId call and must not be read again.
		imgIds.recycle();

		detailAdapter = new DetailAdapter(cntxt, items);
		itemGrid.setAdapter(detailAdapter);
		itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the row's CheckBox, set by getView, so a cell without a tag is
				// ignored.
				CheckBox checkbox = (CheckBox) view.getTag();
				if (checkbox != null) {
					items.get(position).toggle();
					checkbox.setChecked(items.get(position).isChecked());
					// Redraws every cell so the color moves between the overlay and the title to
					// match the new state.
					detailAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private class InfoItem {
		private String title;
		private int imgResId;
		private boolean checked;
		private String colors;

		public InfoItem() {
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getImgResId() {
			return imgResId;
		}

		public void setImgResId(int resId) {
			imgResId = resId;
		}

		public void toggle() {
			checked = !checked;
		}

		public String getColors() {
			return colors;
		}

		public void setColors(String colors) {
			this.colors = colors;
		}

		public void setCheck(boolean checked) {
			this.checked = checked;
		}

		private boolean isChecked() {
			return checked;
		}
	}

	private class DetailAdapter extends ArrayAdapter<InfoItem> {
		private final ArrayList<InfoItem> aryInfos;
		LayoutInflater inflater;

		public DetailAdapter(Context context, ArrayList<InfoItem> menus) {
			super(context, R.layout.detail_item, menus);
			this.aryInfos = menus;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = null;
			TextView titleText = null;
			ImageView itemImage = null;
			ImageView alphaImage = null;
			CheckBox itemCheck = null;

			rowView = inflater.inflate(R.layout.subscription_item, parent, false);

			titleText = (TextView) rowView.findViewById(R.id.txtItem);
			itemImage = (ImageView) rowView.findViewById(R.id.ivItem);
			alphaImage = (ImageView) rowView.findViewById(R.id.ivAlpha);
			itemCheck = (CheckBox) rowView.findViewById(R.id.checkbox);

			titleText.setText(aryInfos.get(position).getTitle());
			itemImage.setImageResource(aryInfos.get(position).getImgResId());
			itemCheck.setChecked(aryInfos.get(position).isChecked());
			// Checked cells color the overlay image; unchecked ones color the title background;
			// each color string must be accepted by Color.parseColor.
			if (aryInfos.get(position).isChecked()) {
				alphaImage.setBackgroundColor(Color.parseColor(aryInfos.get(position).getColors()));
			} else {
				titleText.setBackgroundColor(Color.parseColor(aryInfos.get(position).getColors()));
			}

			rowView.setTag(itemCheck);
			return rowView;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	// The result has to be set before finishing, otherwise the caller never sees it
	@Override
	public void finish() {
		saveFavorCagegoryIds();
		setResult(Activity.RESULT_OK);
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Saves the current selection again when the activity is destroyed.
		saveFavorCagegoryIds();
	}
}
