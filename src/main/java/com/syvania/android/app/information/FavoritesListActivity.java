/*
 * Shows the member's saved news in a paged list and lets them select rows and delete them.
 * loadFavoritesData resets paging, and loadData sends one getNewsToMember request per page, either
 * at start or when scrolling reaches the last row. response dispatches on the method name stored
 * in jsonRequest, appends parsed items or reloads after a deletion. The isLoading and canLoading
 * flags keep at most one page request pending and stop paging once a short page arrives. The items
 * list is shared with the adapter, so adapter changes and the checked flags read by
 * removeFavorites act on the same objects.
 */
package com.syvania.android.app.information;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.ui.NewsBrowser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesListActivity extends NTHTemplateActivity {
	/**
	 * Number of the last page requested; loadData increments it before sending, so the first
	 * request after a reset asks for page 1.
	 */
	private int page = 0;
	private final int limit = 10;
	private ArrayList<InfoItem> items;
	private DetailAdapter detailAdapter;
	/**
	 * Set while a page request is pending, so repeated scroll callbacks send only one request;
	 * cleared in the finally block of response.
	 */
	private boolean isLoading = false;
	/**
	 * Turned off when a page returns fewer than limit items, meaning no further pages exist.
	 */
	private boolean canLoading = true;
	boolean editMode = false;
	View edit_actions;
	Button btnCancel, btnDelete;
	private String adCategory;
	private String[] categoryCodes;
	private String[] categoryColor;

	private ListView infoList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		initControls();
		loadFavoritesData();
	}

	private void initControls() {
		((TextView) findViewById(R.id.title_name))
				.setText(R.string.title_favorites);
		((ImageView) findViewById(R.id.left_button))
				.setImageResource(R.drawable.browser_back_black);

		findViewById(R.id.back_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View click_event) {
						finish();
					}
				});
		edit_actions = findViewById(R.id.edit_actions);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnDelete = (Button) findViewById(R.id.btnDelete);

		findViewById(R.id.right_button).setVisibility(View.GONE);
		TextView right_text = (TextView) findViewById(R.id.right_text);
		right_text.setVisibility(View.VISIBLE);
		right_text.setText(R.string.title_edit);
		right_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View click_event) {
				// Only enters edit mode; leaving it is done through btnCancel.
				if (!editMode) {
					edit_actions.setVisibility(View.VISIBLE);
					editMode = true;
					detailAdapter.notifyDataSetChanged();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redrawing outside edit mode clears the checked flag of every row drawn.
				edit_actions.setVisibility(View.GONE);
				editMode = false;
				detailAdapter.notifyDataSetChanged();
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFavorites();
			}
		});

		infoList = (ListView) findViewById(R.id.info_list);
		infoList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// An empty list would satisfy the end test below with 0 + 0 == 0; the first page
				// is instead requested from onCreate.
				if (totalItemCount == 0)
					return;
				// True when the last row is on screen, for example rows 5 to 9 visible out of 10
				// gives 5 + 5 == 10.
				boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
				if (loadMore) {
					loadData();
				}
			}
		});
		items = new ArrayList<InfoItem>();
		detailAdapter = new DetailAdapter(cntxt, items);
		infoList.setAdapter(detailAdapter);
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent itnt = new Intent(cntxt, NewsBrowser.class);
				// The clicked position indexes items directly because the adapter is backed by
				// this same list.
				itnt.putExtra("news_id", items.get(position).getId());
				itnt.putExtra("news_title", items.get(position).getTitle());
				itnt.putExtra("news_content", items.get(position).getContent());
				itnt.putExtra("page_url", items.get(position).getAdUrl());
				itnt.putExtra("news_thumb_url", items.get(position).getThumbImgUrl());
				itnt.putExtra("ad_cate", items.get(position).getAdCate());
				itnt.putExtra("favorited", true);
				startActivity(itnt);
			}

		});
	}

	private void loadFavoritesData() {
		// Clearing the adapter empties items too, since ArrayAdapter keeps the list it was given.
		canLoading = true;
		detailAdapter.clear();
		page = 0;
		loadData();
	}

	private void loadData() {
		// Skips scroll-driven calls while a page is pending or after the final page.
		if (isLoading || !canLoading)
			return;
		isLoading = true;
		this.page++;
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "getNewsToMember");
			jsonRequest.put("page", page);
			jsonRequest.put("limit", limit);
			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		} catch (Exception e) {
			isLoading = false;
			e.printStackTrace();

		}
	}

	private void removeFavorites() {
		// Only rows whose checkbox was ticked in edit mode have checked set.
		JSONArray jsonRemoveIds = new JSONArray();
		for (InfoItem item : items) {
			if (item.isChecked())
				jsonRemoveIds.put(item.getId());
		}
		// With nothing selected no request is sent.
		if (jsonRemoveIds.length() == 0)
			return;
		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "deleteNewsToMember");
			jsonRequest.put("news_ids", jsonRemoveIds);
			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		} catch (Exception e) {
			isLoading = false;
			e.printStackTrace();
		}
	}

	protected void response() {
		super.response();
		// Stops here when needLogin is set.
		if (needLogin)
			return;
		try {
			// jsonRequest holds the most recent request, so its method name decides how this reply
			// is handled.
			if (jsonRequest.get("method").toString()
					.equals("getNewsToMember")) {
				if (jsonResponse.get("result").toString().equals("OK")) {
					JSONObject rs;
					JSONArray jsonInfoPics;
					JSONArray jsonInfoItems = jsonResponse
							.getJSONArray("item");
					// A short page, such as 7 items against a limit of 10, marks the end of the
					// favorites.
					if (jsonInfoItems.length() < limit)
						canLoading = false;
					for (int i = 0; i < jsonInfoItems.length(); i++) {
						rs = jsonInfoItems.getJSONObject(i);
						InfoItem item = new InfoItem();
						item.setId(rs.getString("news_id"));
						item.setTitle(rs.getString("title"));
						item.setContent(rs.getString("content"));
						item.setAdUrl(rs.getString("ad_url"));
						item.setAdFile(rs.getString("ad_file"));
						item.setAdCate(rs.getString("ad_cate"));
						if (rs.has("image_list") ) {
							jsonInfoPics = rs.getJSONArray("image_list");
							for (int j = 0; j < jsonInfoPics.length(); j++){
								// Skips blank entries and the literal text "null" in the image
								// list.
								if(!TextUtils.isEmpty(jsonInfoPics.getString(j))
									&& !"null".equals(jsonInfoPics.getString(j)))
									item.addPicture(jsonInfoPics.getString(j));
							}
						}
						detailAdapter.add(item);
					}
				} else
					closeMsg(jsonResponse.get("message").toString());
			} else if (jsonRequest.get("method").toString()
						.equals("deleteNewsToMember")) {
				if (jsonResponse.get("result").toString().equals("OK")) {
					Toast.makeText(this, R.string.success_delete_news, Toast.LENGTH_LONG).show();
					// Reloads from page 1 so the deleted rows disappear and paging restarts.
					loadFavoritesData();
				} else Toast.makeText(this, jsonResponse.get("message").toString(), Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();

			closeMsg(getString(R.string.error_message));
		} finally {
			// Clears the pending flag after success, failure or an exception, so later scrolling
			// can request again.
			isLoading = false;
		}
	}

	/**
	 * Builds each row from the shared items list, coloring the category label and showing
	 * checkboxes only in edit mode.
	 */
	private class DetailAdapter extends ArrayAdapter<InfoItem> {
		private final Context context;
		private final ArrayList<InfoItem> aryInfos;

		public DetailAdapter(Context context, ArrayList<InfoItem> menus) {
			super(context, R.layout.detail_item, menus);
			this.context = context;
			this.aryInfos = menus;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for each call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.favorites_item, parent,
					false);
			TextView titleText = (TextView) rowView
					.findViewById(R.id.txtTitle);
			CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
			TextView pubCate = (TextView) rowView.findViewById(R.id.txtCate);
			adCategory = aryInfos.get(position).getAdCate();
			// The category string is 1-based while the resource arrays are 0-based, so "3" selects
			// index 2 of both arrays.
			int cate_code = Integer.parseInt(adCategory) - 1;
			categoryCodes = getResources().getStringArray(
					R.array.category_code_arrays);
			categoryColor = getResources().getStringArray(R.array.category_color);
			pubCate.setText(categoryCodes[cate_code]);
			pubCate.setBackgroundColor(Color
					.parseColor(categoryColor[cate_code]));
			String txtTitle = aryInfos.get(position).getTitle();
			// Titles over 15 characters keep their first 15 plus "....." before HTML parsing, so
			// "Weekend market opens early" becomes "Weekend market ....." ahead of HTML parsing.
			if (txtTitle.length() > 15) {
				titleText.setText(Html.fromHtml(txtTitle.substring(0, 15)
						+ "....."));
			} else {
				titleText.setText(Html.fromHtml(txtTitle));
			}
			checkBox.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
			if (editMode) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(aryInfos.get(position).isChecked());
			} else {
				// Leaving edit mode discards selections as rows are redrawn, so a later delete
				// cannot pick up stale checks.
				aryInfos.get(position).setChecked(false);
				checkBox.setVisibility(View.GONE);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Writes the checkbox state back to the item, which removeFavorites later
					// reads.
					aryInfos.get(position).setChecked(isChecked);
				}
			});
			return rowView;
		}
	}

	/**
	 * Holds one favorite's fields as parsed from getNewsToMember, plus the checkbox state used for
	 * deletion.
	 */
	private class InfoItem {
		private boolean checked;
		private String id;
		private String title;
		private String content;
		private String adUrl;
		private String adCate;
		private String adFile;
		private ArrayList<String> picUrlList;

		public InfoItem() {

		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setAdFile(String adFile) {
			this.adFile = adFile;
		}

		/**
		 * Empty URLs are ignored, and the list is created on the first accepted picture.
		 */
		public void addPicture(String picUrl) {
			if (!TextUtils.isEmpty(picUrl)) {
				if (picUrlList == null)
					picUrlList = new ArrayList<String>();
				picUrlList.add(picUrl);
			}
		}

		public void setAdUrl(String detailsUrl) {
			this.adUrl = detailsUrl;
		}

		public String getAdUrl() {
			return this.adUrl;
		}

		/**
		 * Prefers the first picture; without pictures it returns adFile unless that names an
		 * ".mp4" file, in which case it returns null. An empty or null adFile is returned
		 * unchanged.
		 */
		public String getThumbImgUrl() {
			if (picUrlList != null && picUrlList.size() > 0)
				return picUrlList.get(0);
			else {
				if (TextUtils.isEmpty(adFile) || adFile.indexOf(".mp4") <= -1)
					return adFile;
			}
			return null;
		}

		public String getAdCate() {
			return adCate;
		}

		public void setAdCate(String adCate) {
			this.adCate = adCate;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean isChecked() {
			return this.checked;
		}
	}

}
