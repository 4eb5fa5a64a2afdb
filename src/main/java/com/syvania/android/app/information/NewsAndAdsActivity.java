/*
 * Shows a paged list of either news (type 1) or advertisements (type 0), fetched with the
 * "getAdAndNews" request, and opens the tapped row in a browser screen. Tab clicks, a long
 * horizontal swipe, pull-to-refresh and a return from SubscriptionActivity all go through
 * loadData(int), which resets the list and asks for page 1. Scrolling to the last row calls
 * loadData() for the next page. response() turns each reply into InfoItem rows that DetailAdapter
 * draws with a layout chosen by curInfoType. Both loadData methods and response() share page,
 * isLoading and canLoading; for news they also use the category indexes kept under the config key
 * "favor_info_cates".
 */
package com.syvania.android.app.information;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.syvania.android.app.Application;
import com.syvania.android.app.R;
import com.syvania.android.buyer.view.PullToRefreshBase;
import com.syvania.android.buyer.view.PullToRefreshListView;
import com.syvania.android.ui.CommonBrowser;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.ui.NewsBrowser;
import com.syvania.android.ui.ResizableImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAndAdsActivity extends NTHTemplateActivity {
	/**
	 * The type codes are sent unchanged as the request's "type" field; TYPE_NONE matches neither
	 * tab, so no tab is highlighted and getView inflates no row layout for it.
	 */
	private static int TYPE_NONE = -1;
	private static int TYPE_NEWS = 1;
	private static int TYPE_ADVERTISEMENT = 0;
	private static int FAVOR_CATEGORY_REQUEST = 100;

	private TextView txtNewsTab;
	private TextView txtAdsTab;
	private PullToRefreshListView pullListView;
	private DetailAdapter detailAdapter;
	private ListView infoListView;
	private ArrayList<InfoItem> items;

	/**
	 * page holds the number of the last page requested, and 0 means none yet, so the next
	 * loadData() asks for page 1; isLoading allows one request at a time; canLoading turns false
	 * once a page returns fewer than limit rows.
	 */
	private int page = 0;
	private final int limit = 10;
	private boolean isLoading = false, canLoading = true;

	int curInfoType = TYPE_NONE;
	int actTxtColor;
	int inActTxtColor;

	/**
	 * Category indexes parsed from config by retrieveFavorCagegoryIds each time the news list is
	 * restarted; only news requests send them.
	 */
	private ArrayList<Integer> favorCateIds = new ArrayList<Integer>();

	Application mApp;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);

		mApp = (Application) getApplication();
		initImageLoader();
		initControls();

		loadData(TYPE_NEWS);
	}

	private void initImageLoader() {
		imageLoader = mApp.getImageLoader();
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true) // 下载后是否保存在内存中
				.cacheOnDisk(true) // 下载后是否保存在本地磁盘中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.build();
	}

	private void initControls() {
		// Title
		((TextView) findViewById(R.id.title_name)).setText(R.string.title_recommand);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_name)).setTextSize(15);
		findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened for a result so that onActivityResult can reload the news list with the
				// categories chosen there.
				Intent itnt = new Intent(cntxt, SubscriptionActivity.class);
				startActivityForResult(itnt, FAVOR_CATEGORY_REQUEST);
			}
		});

		// News tabs
		txtNewsTab = (TextView) findViewById(R.id.tab_news);
		txtNewsTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadData(TYPE_NEWS);
			}
		});
		txtAdsTab = (TextView) findViewById(R.id.tab_ads);
		txtAdsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(TYPE_ADVERTISEMENT);
			}
		});

		// Pulling list
		pullListView = (PullToRefreshListView) findViewById(R.id.info_list);
		// A pull restarts the current type from page 1 rather than adding rows.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(curInfoType);
			}
		});
		infoListView = pullListView.getRefreshableView();

		infoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// An empty list has no bottom to reach; its first page is requested by
				// loadData(int) instead.
				if (totalItemCount == 0) {
					return;
				}

				// True when the last row is on screen, e.g. first visible 5 plus 5 visible equals
				// 10 in total, so page 2 is asked for; onScroll fires many times, and the
				// isLoading and canLoading checks in loadData() drop the repeats.
				boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
				if (loadMore) {
					loadData();
				}
			}
		});

		items = new ArrayList<InfoItem>();
		detailAdapter = new DetailAdapter(cntxt, items);
		infoListView.setAdapter(detailAdapter);

		infoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (items.get(position) == null) {
					return;
				}
				// Rows without an ad_url link do nothing when tapped.
				if (TextUtils.isEmpty(items.get(position).getAdUrl()))
					return;

				// The browser depends on the list shown now; news also passes its id, title and
				// thumbnail, and ads pass their id as "sq_ad".
				if (curInfoType == TYPE_NEWS) {
					Intent itnt = new Intent(cntxt, NewsBrowser.class);
					itnt.putExtra("news_id", items.get(position).getId());
					itnt.putExtra("news_title", items.get(position).getTitle());
					itnt.putExtra("page_url", items.get(position).getAdUrl());
					itnt.putExtra("news_thumb_url", items.get(position).getThumbImgUrl());

					startActivity(itnt);
				} else if (curInfoType == TYPE_ADVERTISEMENT) {
					Intent itnt = new Intent(cntxt, CommonBrowser.class);
					itnt.putExtra("page_url", items.get(position).getAdUrl());
					itnt.putExtra("sq_ad", items.get(position).getId());
					startActivity(itnt);
				}
			}
		});

		// Switches lists on a long horizontal swipe: leftward on news shows ads, rightward on ads
		// shows news; other directions are ignored.
		infoListView.setOnTouchListener(new View.OnTouchListener() {
			int lastX;
			int downX;
			int lastY, downY;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);

					// The swipe must cover more than half the screen width, e.g. over 540 px on a
					// 1080 px wide display, while drifting less than 150 px vertically.
					int minSlideDistance = (int) (0.5 * metrics.widthPixels);
					boolean bSlid2Right = (lastX - downX > 0);
					int xDistance = Math.abs(lastX - downX);
					int yDistance = Math.abs(lastY - downY);

					if (xDistance > minSlideDistance && yDistance < 150) {
						if (!bSlid2Right && curInfoType == TYPE_NEWS) {
							loadData(TYPE_ADVERTISEMENT);
						} else if (bSlid2Right && curInfoType == TYPE_ADVERTISEMENT) {
							loadData(TYPE_NEWS);
						}
					}
					break;
				default:
					break;
				}

				// Returning false leaves every event to the list, so scrolling, row clicks and
				// pull-to-refresh still work.
				return false;
			}
		});

		actTxtColor = getResources().getColor(R.color.black);
		inActTxtColor = getResources().getColor(R.color.zk_color_203);
	}

	private class InfoItem {
		private String id;
		private String title;
		private String content;
		private ArrayList<String> picUrlList;
		private String adFile;

		private String adUrl;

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

		public ArrayList<String> getPicUrlList() {
			return picUrlList;
		}

		/**
		 * Empty URLs are skipped, and the list is created on first use, so an item with no
		 * pictures returns null from getPicUrlList, which getView checks.
		 */
		public void addPicture(String picUrl) {
			if (TextUtils.isEmpty(picUrl)) {
				return;
			}

			if (picUrlList == null) {
				picUrlList = new ArrayList<String>();
			}

			picUrlList.add(picUrl);
		}

		public void setAdFile(String adFile) {
			this.adFile = adFile;
		}

		public void setAdUrl(String detailsUrl) {
			this.adUrl = detailsUrl;
		}

		public String getAdUrl() {
			return adUrl;
		}

		/**
		 * Thumbnail passed to NewsBrowser: the first picture, else ad_file, except that an ad_file
		 * containing ".mp4" yields null.
		 */
		public String getThumbImgUrl() {
			if (picUrlList != null && picUrlList.size() > 0) {
				return picUrlList.get(0);
			}
			if (!TextUtils.isEmpty(adFile) && adFile.indexOf(".mp4") > -1)
				return null;
			else {
				return adFile;
			}
		}
	}

	/**
	 * Restarts the list for dataType. Clearing the adapter also empties items, because
	 * ArrayAdapter stores the list it was given. With page at 0 the following loadData() asks for
	 * page 1; if a reply is still pending, that call returns early and response() requests page 1
	 * once the stale reply arrives.
	 */
	private void loadData(int dataType) {
		curInfoType = dataType;
		canLoading = true;
		detailAdapter.clear();
		page = 0;

		txtNewsTab.setTextColor(inActTxtColor);
		txtAdsTab.setTextColor(inActTxtColor);
		if (curInfoType == TYPE_NEWS) {
			txtNewsTab.setTextColor(actTxtColor);
		}
		if (curInfoType == TYPE_ADVERTISEMENT) {
			txtAdsTab.setTextColor(actTxtColor);
		}

		if (curInfoType == TYPE_NEWS) {
			retrieveFavorCagegoryIds();
		}

		loadData();
	}

	/**
	 * Splits the saved string on ':' and skips empty pieces, e.g. ":0:2:" gives [0, 2]; with
	 * nothing saved the list stays empty.
	 */
	private void retrieveFavorCagegoryIds() {
		favorCateIds.clear();

		String favorCates = cfg.getEnt("favor_info_cates");
		if (!TextUtils.isEmpty(favorCates)) {
			String[] ids = favorCates.split(":");
			if (ids != null && ids.length > 0)
				for (String id : ids) {
					if (!TextUtils.isEmpty(id))
						favorCateIds.add(Integer.parseInt(id));
				}
		} else {
			return;
		}
	}

	private void loadData() {
		if (isLoading || (!canLoading)) {
			return;
		}

		// The page number is raised before sending, so the request carries it and response() can
		// compare it with the current page.
		page++;
		isLoading = true;

		try {
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "getAdAndNews");
			jsonRequest.put("page", page);
			jsonRequest.put("limit", limit);
			jsonRequest.put("type", curInfoType);
			jsonRequest.put("memberKey", cfg.getMemberKey());

			JSONArray jsonIdList = new JSONArray();
			if (curInfoType == TYPE_NEWS) {
				for (int favId : favorCateIds) {
					// Saved indexes are sent one higher, e.g. [0, 2] goes out as [1, 3]; an empty
					// array goes out for ads or when no categories are saved.
					jsonIdList.put(favId + 1);
				}
			}
			jsonRequest.put("category_ids", jsonIdList);

			request();
		} catch (Exception e) {
			isLoading = false;
			e.printStackTrace();
		}
	}

	@Override
	protected void response() {
		// Stops the pull-to-refresh indicator before anything else, so it also stops when the
		// method returns early.
		pullListView.onRefreshComplete();

		super.response();

		// needLogin comes from the base class after super.response(); isLoading is cleared so a
		// later scroll or tab change can send again.
		if (needLogin) {
			isLoading = false;
			return;
		}
		// The list was restarted by loadData(int) while this page loaded: its rows are dropped and
		// the restarted list's first page is requested.
		if ("getAdAndNews".equals(jsonRequest.optString("method")) && jsonRequest.optInt("page") != page) {
			isLoading = false;
			loadData();
			return;
		}
		try {
			if (jsonRequest.get("method").toString().equals("getAdAndNews")) {
				if (jsonResponse.get("result").toString().equals("OK")) {
					JSONArray jsonInfoItems = jsonResponse.getJSONArray("item");
					// A short page ends paging, e.g. 7 rows with limit 10 means no later page is
					// requested until the list is restarted.
					if (jsonInfoItems.length() < limit) {
						canLoading = false;
					}

					for (int i = 0; i < jsonInfoItems.length(); i++) {
						JSONObject rs = jsonInfoItems.getJSONObject(i);

						InfoItem item = new InfoItem();
						item.setId(rs.getString("id"));
						item.setTitle(rs.getString("title"));
						item.setContent(rs.getString("content"));
						if (rs.has("image_list")) {
							JSONArray jsonInfoPics = rs.getJSONArray("image_list");
							for (int j = 0; j < jsonInfoPics.length(); j++) {
								// Entries that are empty or the literal text "null" are not kept
								// as pictures.
								if (!TextUtils.isEmpty(jsonInfoPics.getString(j))
										&& !"null".equals(jsonInfoPics.getString(j)))
									item.addPicture(jsonInfoPics.getString(j));
							}
						}
						if (rs.has("ad_file")) {
							item.setAdFile(rs.getString("ad_file"));
						}
						if (rs.has("ad_url")) {
							item.setAdUrl(rs.getString("ad_url"));
						}
						detailAdapter.add(item);
					}
				} else {
					// Steps page back, so the next scroll asks for the same page again.
					page--;
					closeMsg(jsonResponse.get("message").toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeMsg(getString(R.string.error_message));
		} finally {
			// Runs on every path through the try, so a failed parse never leaves further requests
			// blocked.
			isLoading = false;
		}
	}

	private class DetailAdapter extends ArrayAdapter<InfoItem> {
		private final Context context;
		private final ArrayList<InfoItem> aryInfos;

		public DetailAdapter(Context context, ArrayList<InfoItem> menus) {
			super(context, R.layout.detail_item, menus);
			this.context = context;
			this.aryInfos = menus;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on each call, with the layout picked from curInfoType at draw
			// time, so after a tab switch every row is drawn with the other type's layout.
			View rowView = null;
			TextView titleText = null;
			TextView contentText = null;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (curInfoType == TYPE_NEWS) {
				rowView = inflater.inflate(R.layout.news_item, parent, false);
			} else if (curInfoType == TYPE_ADVERTISEMENT) {
				rowView = inflater.inflate(R.layout.ads_item, parent, false);
			}

			if (curInfoType == TYPE_NEWS) {
				titleText = (TextView) rowView.findViewById(R.id.txtTitle);
				ResizableImageView adsPic = (ResizableImageView) rowView.findViewById(R.id.ivAds);
				contentText = (TextView) rowView.findViewById(R.id.txtContent);

				titleText.setText(Html.fromHtml(aryInfos.get(position).getTitle()));

				ArrayList<String> imgList = aryInfos.get(position).getPicUrlList();
				// News rows show only the first picture and hide the image when there is none.
				if (imgList == null || imgList.size() == 0) {
					adsPic.setVisibility(View.GONE);
				} else {
					imageLoader.displayImage(imgList.get(0), adsPic, options);
				}

				// Content that is empty or the text "null" hides the text view instead of showing
				// that word.
				if (TextUtils.isEmpty(aryInfos.get(position).getContent())
						|| "null".equals(aryInfos.get(position).getContent())) {
					contentText.setVisibility(View.GONE);
				} else {
					contentText.setText(Html.fromHtml(aryInfos.get(position).getContent()));
				}
			} else if (curInfoType == TYPE_ADVERTISEMENT) {
				titleText = (TextView) rowView.findViewById(R.id.txtTitle);
				ImageView newsPic1 = (ImageView) rowView.findViewById(R.id.ivPic1);
				ImageView newsPic2 = (ImageView) rowView.findViewById(R.id.ivPic2);
				ImageView newsPic3 = (ImageView) rowView.findViewById(R.id.ivPic3);
				contentText = (TextView) rowView.findViewById(R.id.txtContent);

				titleText.setText(Html.fromHtml(aryInfos.get(position).getTitle()));
				ArrayList<String> imgList = aryInfos.get(position).getPicUrlList();
				if (imgList == null || imgList.size() == 0) {
					rowView.findViewById(R.id.news_pictures).setVisibility(View.GONE);
				} else {
					// Missing pictures repeat the previous URL: one picture fills all three views,
					// and two pictures put the second in both the second and third views.
					String imgUrl1 = imgList.get(0);
					String imgUrl2 = (imgList.size() >= 2) ? (imgList.get(1)) : imgUrl1;
					String imgUrl3 = (imgList.size() >= 3) ? (imgList.get(2)) : imgUrl2;

					imageLoader.displayImage(imgUrl1, newsPic1, options);
					imageLoader.displayImage(imgUrl2, newsPic2, options);
					imageLoader.displayImage(imgUrl3, newsPic3, options);
				}

				if (TextUtils.isEmpty(aryInfos.get(position).getContent())
						|| "null".equals(aryInfos.get(position).getContent())) {
					contentText.setVisibility(View.GONE);
				} else {
					contentText.setText(Html.fromHtml(aryInfos.get(position).getContent()));
				}
			}

			return rowView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SubscriptionActivity sets RESULT_OK whenever it finishes, so coming back from it always
		// reloads news from page 1 with the categories saved there.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == FAVOR_CATEGORY_REQUEST) {
				curInfoType = TYPE_NONE;
				loadData(TYPE_NEWS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first cancels a running pull-to-refresh and only leaves the screen when none is
		// running.
		if (pullListView.isRefreshing()) {
			pullListView.onRefreshComplete();
		} else {
			finish();
		}
	}
}
