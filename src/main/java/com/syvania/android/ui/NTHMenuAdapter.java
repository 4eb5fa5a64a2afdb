/*
 * Builds one list row per NTHMenuItem by inflating the menu_item layout and filling in its title,
 * optional description, bold text, right-hand text, icon, background colour and trailing "more"
 * image. An optional text field counts as absent when it equals the empty string, and its view is
 * then set to GONE so it takes no space. An image resource of -1 hides the icon. Each call
 * inflates a fresh row, so convertView is never reused.
 */
package com.syvania.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvania.android.app.R;

import java.util.ArrayList;

/** NTHMenuAdapter
 *  Renders menu items.
 *
 */
public class NTHMenuAdapter extends ArrayAdapter<NTHMenuItem>  {
	private final Context context;
	/**
	 * Same list handed to the superclass; rows are read from it by position, so changes to it show
	 * on the next redraw.
	 */
	private final ArrayList<NTHMenuItem> aryMenus;

	public NTHMenuAdapter(Context context, ArrayList<NTHMenuItem> menus) {
		super(context, R.layout.menu_item, menus);
		this.context = context;
		this.aryMenus = menus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false so the ListView, not the inflater, adds the row to the parent.
		View rowView = inflater.inflate(R.layout.menu_item, parent, false);

		// objects
		RelativeLayout layoutBg		= (RelativeLayout) rowView.findViewById(R.id.menuBg);
		TextView txtTitle 			= (TextView) rowView.findViewById(R.id.menuTitle);
		TextView txtDescription 	= (TextView) rowView.findViewById(R.id.menuDesc);
		TextView txtBoldText 		= (TextView) rowView.findViewById(R.id.menuBoldText);
		TextView txtRightText 		= (TextView) rowView.findViewById(R.id.menuRightText);
		ImageView imgIcon			= (ImageView) rowView.findViewById(R.id.menuIcon);
		ImageView imgMore			= (ImageView) rowView.findViewById(R.id.menuIconMore);

		// The int overload takes 0 to 255, so 70 makes the arrow roughly 27 percent opaque.
		imgMore.setAlpha(70);

		// set values
		txtTitle.setText(aryMenus.get(position).getTitle());

		// background color
		if(!aryMenus.get(position).getBackgoundColor().equals("")) {
			// parseColor throws on a string it cannot read; the empty string is skipped by the
			// check above, leaving the layout's own background.
			layoutBg.setBackgroundColor(Color.parseColor(aryMenus.get(position).getBackgoundColor()));
		}

		// A null field would make this equals call throw, so every text field must be non-null.
		if(aryMenus.get(position).getDescription().equals("")) 	txtDescription.setVisibility(View.GONE);
		else txtDescription.setText(aryMenus.get(position).getDescription());

		if(aryMenus.get(position).getBoldText().equals("")) 	txtBoldText.setVisibility(View.GONE);
		else txtBoldText.setText(aryMenus.get(position).getBoldText());

		if(aryMenus.get(position).getRightText().equals("")) 	txtRightText.setVisibility(View.GONE);
		else txtRightText.setText(aryMenus.get(position).getRightText());

		// -1 is the NTHMenuItem default and means no icon.
		if(aryMenus.get(position).getImageResource() != -1) imgIcon.setImageResource(aryMenus.get(position).getImageResource());
		else imgIcon.setVisibility(View.GONE);

		if(!aryMenus.get(position).isUseMore())	imgMore.setVisibility(View.GONE);

		return rowView;
	}
}
