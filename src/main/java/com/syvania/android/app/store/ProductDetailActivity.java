/*
 * Shows one store product whose fields arrive as string extras from the launching intent, and lets
 * the user buy it. onCreate reads the extras, then init binds them to the views and wires the
 * purchase button. A temporary user is offered registration, while any other user confirms and
 * sends a purchaseProduct request through the inherited request and response pair. response then
 * reports success, or, for a missing receive address or payment ID, offers to open the account
 * screen; purchaseDialog holds whichever dialog was built last.
 */
package com.syvania.android.app.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.app.etc.AccountActivity;
import com.syvania.android.app.member.RegisterPolicyActivity;
import com.syvania.android.ui.ImageView;
import com.syvania.android.ui.NTHTemplateActivity;

public class ProductDetailActivity extends NTHTemplateActivity {
	private ImageView imgProductThumb;
	private Dialog purchaseDialog;
	
	private TextView txtProductTitle
	,txtProductSalesCount
	,txtProductPrice
	,txtProductDescription;
	
	private Button btnPurchase;
	
	/**
	 * Product fields copied from the intent extras in onCreate; sq is the product key sent back
	 * with the purchase request, and category only feeds the screen title.
	 */
	private String sq
	,thumb
	,title
	,category
	,salesCount
	,description
	,price;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_store_detail);
	
		Intent intent = getIntent();
		
		sq 			= intent.getExtras().getString("sq");
		thumb		= intent.getExtras().getString("thumb");
		title		= intent.getExtras().getString("title");
		category	= intent.getExtras().getString("category");
		salesCount	= intent.getExtras().getString("salesCount");
		price		= intent.getExtras().getString("price");
		description	= intent.getExtras().getString("description");
		
		// If menu_store reads "Store" and category is "Books", the title becomes "Store > Books".
		setTitle(getString(R.string.menu_store)+" > " + category);
		
		init();
	}
	private void init(){
		imgProductThumb			= (ImageView)findViewById(R.id.imgProductThumb);
		
		// A thumbnail load failure is only logged, so the text fields below are still filled.
		try {
			imgProductThumb.setImageURL(thumb);
		} catch (Exception e) {e.printStackTrace();}
		
		txtProductTitle			= (TextView)findViewById(R.id.txtProductTitle);
		txtProductTitle.setText(title);
		
		txtProductSalesCount	= (TextView)findViewById(R.id.txtProductSalesCount);
		txtProductSalesCount.setText(salesCount);
		
		txtProductPrice			= (TextView)findViewById(R.id.txtProductPrice);
		txtProductPrice.setText(price);
		
		txtProductDescription	= (TextView)findViewById(R.id.txtProductDescription);
		// The description is rendered as HTML markup rather than shown as plain text.
		txtProductDescription.setText(Html.fromHtml(description));
		
		// 구매
		btnPurchase	= (Button)findViewById(R.id.btnPurchase);
		btnPurchase.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 회원 체크
				if(!cfg.getEnt("is_temp_user").equals("0")){
					AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
					builder.setTitle(R.string.purchase);
					builder.setMessage(R.string.need_to_register);
					
					builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent itnt = new Intent(cntxt, RegisterPolicyActivity.class);
							// NEW_TASK lets the stored context start the activity, and CLEAR_TOP
							// removes activities above an existing registration screen in the
							// task; finish() then closes this detail screen.
							itnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							cntxt.startActivity(itnt);
							finish();
						}
					});
					builder.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					purchaseDialog = builder.create();
					purchaseDialog.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
					builder.setTitle(R.string.purchase);
					builder.setMessage(R.string.do_you_purchase_product);
					
					builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The confirmation closes before the request is built from the default
							// parameters plus method, member key and product sq; any failure while
							// building or sending shows the generic error message.
							dialog.dismiss();
							try{
								jsonRequest = util.getDefaultParams();
								jsonRequest.put("method", "purchaseProduct");
								jsonRequest.put("memberKey", cfg.getMemberKey());
								jsonRequest.put("sq", sq);
								request();
							}catch(Exception e){
								e.printStackTrace();
								msg(getString(R.string.error_message));
							}
						}
					});
					builder.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					purchaseDialog = builder.create();
					purchaseDialog.show();
				}
			}
		});
	}
	
	@Override
	protected void	response(){
		super.response();

		// Replies are ignored while needLogin is set, and only replies to a purchaseProduct
		// request are handled here.
		if(!needLogin){
			try{
				if(jsonRequest.get("method").toString().equals("purchaseProduct")){
					if(jsonResponse.get("result").toString().equals("OK")){
						closeMsg(getString(R.string.purchase_completed));
					}else{
						String message = jsonResponse.get("message").toString();
						// Only these two failure codes get a dialog offering to open
						// AccountActivity so the missing detail can be filled in; any other
						// message text is shown as-is through msg.
						if(message.equals("EMPTY_RECEIVE_ADDRESS") || message.equals("EMPTY_ALIPAY_ID")){
							AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
							builder.setTitle(R.string.purchase);
							if(message.equals("EMPTY_RECEIVE_ADDRESS"))
								builder.setMessage(R.string.empty_recive_address);
							else
								builder.setMessage(R.string.empty_alipay_id);
							
							builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent itnt = new Intent(cntxt, AccountActivity.class);
									startActivity(itnt);
								}
							});
							
							builder.setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							
							purchaseDialog = builder.create();
							purchaseDialog.show();
						}else{
							msg(jsonResponse.get("message").toString());
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				closeMsg(getString(R.string.error_message));
			}
		}
	}

}
