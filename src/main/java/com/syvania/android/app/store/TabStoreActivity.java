/*
 * Lists store products by category and opens the detail screen for a tapped product. onCreate
 * binds an empty item list to the adapter and calls loadStore(0), which highlights the chosen
 * category label and sends a getStore request. response builds the category strip once from the
 * first successful reply, then refills the list from each reply's item array. Tapping a row sends
 * getProduct with the row's view id, which getView set from the product's sq, and a successful
 * reply forwards the product fields as string extras to ProductDetailActivity.
 */
package com.syvania.android.app.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.ImageView;
import com.syvania.android.ui.NTHTemplateActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabStoreActivity extends NTHTemplateActivity {
	private ListView				lvProduct;
	private ProductAdapter			productAdapter;
	private ArrayList<ProductItem>	items;
	private LinearLayout			productCategoryLayout;
	/**
	 * Set after the first successful getStore reply so later replies refresh only the products,
	 * not the category labels.
	 */
	private boolean					isCategoryLoaded	= false;
	/**
	 * Category names in reply order; entry i belongs to the label whose view id is i+1.
	 */
	private ArrayList<String>		categories;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_store);
		
		productCategoryLayout	= (LinearLayout)findViewById(R.id.productCategoryLayout);
		    
		items = new ArrayList<ProductItem>();
		productAdapter	= new ProductAdapter(cntxt, items);
		lvProduct		= (ListView)findViewById(R.id.lvProduct);
		lvProduct.setAdapter(productAdapter);
		
		categories		= new ArrayList<String>();
		
		lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					jsonRequest = util.getDefaultParams();
					jsonRequest.put("method", "getProduct");
					// The row's view id is the sq that getView parsed into an integer, so this
					// sends the product key, not the list position.
					jsonRequest.put("sq", view.getId());
					jsonRequest.put("memberKey", cfg.getMemberKey());
					request();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Index 0 is the "all" label, and the request still carries category 0 because the test
		// below skips only negative values.
		loadStore(0);
	}
	
	private void loadStore(int category){
		// Every label turns grey and only the child whose index equals category turns black; this
		// works because the "all" label is child 0 with id 0 and named category i is child i+1
		// with id i+1, so loadStore(2) blackens the second named category.
		for(int i=0; i<productCategoryLayout.getChildCount(); i++){
			// 카테고리
			TextView txtCate	= (TextView)productCategoryLayout.getChildAt(i);

			// 색상 변경
			txtCate.setTextColor(Color.parseColor("#CCCCCC"));
			if(i == category){
				txtCate.setTextColor(Color.parseColor("#000000"));
			}
		}
		
		try{
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "getStore");
			if(category > -1){
				jsonRequest.put("category", category);
			}
			jsonRequest.put("memberKey", cfg.getMemberKey());
			request();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void	response(){
		super.response();

		if(!needLogin){
			try{
				String resultCode = jsonResponse.get("result").toString();
				
				// The request's method tells which call this reply answers; the getProduct and
				// getStore branches are checked independently.
				if(jsonRequest.get("method").toString().equals("getProduct")){
					if(resultCode.equals("OK")){
						Intent intent = new Intent(getApplicationContext(), ProductDetailActivity.class);
						
						intent.putExtra("sq", jsonResponse.getString("sq"));
						intent.putExtra("title", jsonResponse.getString("title"));
						intent.putExtra("category", jsonResponse.getString("category"));
						intent.putExtra("thumb", jsonResponse.getString("thumb"));
						intent.putExtra("salesCount", jsonResponse.getString("salesCount"));
						intent.putExtra("description", jsonResponse.getString("description"));
						intent.putExtra("price", jsonResponse.getString("price"));
						
						startActivity(intent);
					}else{
						closeMsg(jsonResponse.get("message").toString());
					}
				}
				
				if(jsonRequest.get("method").toString().equals("getStore")){
					if(resultCode.equals("OK")){
						JSONArray		jsonCategory;
						// 카테고리
						if(!isCategoryLoaded){
							// 컨텐츠를 모두 삭제한다.
							productCategoryLayout.removeAllViews();

							// 카테고리
							jsonCategory	= jsonResponse.getJSONArray("categories");

							// 카테고리 (전체)
							String	cate;
							TextView txtCate	= new TextView(cntxt);
							txtCate.setText(getString(R.string.all));
							txtCate.setTextColor(Color.parseColor("#000000"));
							txtCate.setPadding(util.convertDpToPixel(15), util.convertDpToPixel(15), util.convertDpToPixel(15), util.convertDpToPixel(15));
							txtCate.setId(0);
							txtCate.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loadStore(v.getId());
								}
							});
							productCategoryLayout.addView(txtCate);

							// 카테고리
							for(int i=0; i<jsonCategory.length(); i++){
								cate	= jsonCategory.getString(i);

								categories.add(i, cate);

								// 카테고리
								TextView txtCate1	= new TextView(cntxt);
								txtCate1.setText(cate);
								txtCate1.setTextColor(Color.parseColor("#CCCCCC"));
								txtCate1.setPadding(util.convertDpToPixel(15), util.convertDpToPixel(15), util.convertDpToPixel(15), util.convertDpToPixel(15));
								txtCate1.setId(i+1);
								txtCate1.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										loadStore(v.getId());
									}
								});
								productCategoryLayout.addView(txtCate1);
							}

							isCategoryLoaded	= true;
						}
						
						// ArrayAdapter.clear and add edit the items list passed in and refresh the
						// ListView, so only the current category's products remain after this
						// loop.
						productAdapter.clear();
						
						JSONArray		jsonProducts;
						JSONObject		rs;
						ProductItem		item;
						
						// Each product object must hold sq, title, thumb, description and price; a
						// missing key throws and falls through to the generic error message.
						jsonProducts		= jsonResponse.getJSONArray("item");
					
						for(int i=0; i<jsonProducts.length(); i++){
							rs							= jsonProducts.getJSONObject(i);
							item	= new ProductItem();
							item.setSq(rs.getString("sq"));
							item.setTitle(rs.getString("title"));
							item.setThumb(rs.getString("thumb"));
							item.setDescription(rs.getString("description"));
							item.setPrice(rs.getString("price"));
							productAdapter.add(item);
						}
					}else{
						closeMsg(jsonResponse.get("message").toString());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				closeMsg(getString(R.string.error_message));
			}
		}
	}
	
	/**
	 * Holds one row's strings; category and salesCount are not kept here because the detail screen
	 * receives them from the getProduct reply.
	 */
	private class ProductItem {
		private String sq;
		private String title;
		private String thumb;
		private String description;
		private String price;
		
		public ProductItem() {}
		
		public String getSq() {
			return sq;
		}
		
		public void setSq(String sq) {
			this.sq	= sq;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title	= title;
		}
		
		public String getThumb() {
			return thumb;
		}
		
		public void setThumb(String thumb) {
			this.thumb	= thumb;
		}
		
		public String getPrice() {
			return price;
		}
		
		public void setPrice(String price) {
			this.price	= price;
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setDescription(String description) {
			this.description	= description;
		}
	}

	/**
	 * Keeps its own reference to the list passed in, the same list ArrayAdapter edits through
	 * clear and add, so aryProducts.get(position) always sees the current contents.
	 */
	private class ProductAdapter extends ArrayAdapter<ProductItem> {
		private final Context context;
		private final ArrayList<ProductItem> aryProducts;

		public ProductAdapter(Context context, ArrayList<ProductItem> menus) {
			super(context, R.layout.product_item, menus);
			this.context		= context;
			this.aryProducts	= menus;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A fresh row is inflated on every call and convertView is ignored, so no state from a
			// recycled row carries over.
			LayoutInflater	inflater	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView				= inflater.inflate(R.layout.product_item, parent, false);

			ImageView imgThumb			= (ImageView)rowView.findViewById(R.id.imgThumb);
			TextView txtTitle			= (TextView)rowView.findViewById(R.id.txtTitle);
			TextView txtDescription		= (TextView)rowView.findViewById(R.id.txtDescription);
			TextView txtPrice			= (TextView)rowView.findViewById(R.id.txtPrice);

			try{
				imgThumb.setImageURL(aryProducts.get(position).getThumb());
			} catch(Exception e){
				e.printStackTrace();
			}
			// Title, description and price are all rendered as HTML markup.
			txtTitle.setText(Html.fromHtml(aryProducts.get(position).getTitle()));
			txtDescription.setText(Html.fromHtml(aryProducts.get(position).getDescription()));
			txtPrice.setText(Html.fromHtml(aryProducts.get(position).getPrice()));
			// sq is parsed as a base-10 integer and stored as the row's view id for the item click
			// listener, e.g. sq "42" gives id 42; a non-numeric sq throws NumberFormatException
			// here.
			rowView.setId(Integer.parseInt(aryProducts.get(position).getSq(), 10));
			
			return rowView;
		}
	}
}
