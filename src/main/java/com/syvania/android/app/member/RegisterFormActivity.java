/*
 * Handles member sign-up as a series of server requests that share the jsonRequest field. On
 * creation, registerForm fetches the referral reward text and a verification code that is shown as
 * an image. sendAuthCode asks for a code for the phone number, and memberRegister submits the
 * form. response() branches on the method stored in jsonRequest. After a successful code request,
 * a two-minute SmsTimer counts down on the send button, while an SMSReceiver copies a six-digit
 * code from a matching SMS and ends the countdown. A successful registration saves the member key
 * and default settings, then opens the shopping page in a fresh task.
 */
package com.syvania.android.app.member;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.ui.ImageView;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterFormActivity extends NTHTemplateActivity{

	private EditText txtPhoneNo;
	private EditText txtAuthCode;
	private Button btnSendAuthCode;
	private Button btnRegisterForm;
	private EditText txtPass;
	private EditText txtRePass;
	private SMSReceiver smsReceiver;
	private SmsTimer timer;
	/**
	 * Holds the code from the last successful sendAuthCode reply. It stays empty until such a
	 * reply arrives and is submitted as strAuthCode.
	 */
	private String strAuthCode = "";
	private EditText txtRecommendId;
	private LinearLayout layoutRecommend;
	
	private ImageView imgVertificationCode;
	/**
	 * Set from the registerForm reply. It is used both to build the image URL and, unchanged, as
	 * strVertificationCode on submission.
	 */
	private String vertificationCode;
	
	private EditText txtVertificationCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_form);
		setTitle(getString(R.string.title_member_form));
		
		init();
		// init() runs first so the view fields that the registerForm reply writes to have already
		// been looked up.
		requestSetting();
		
		// Pre-fills the number from util.getMobileNo(); the field stays editable until a code
		// request succeeds.
		txtPhoneNo.setText(util.getMobileNo());
	}

	private void requestSetting()
	{
		try
		{   
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "registerForm");
			request();
			
		}catch(Exception ex){
			ex.printStackTrace();
			closeMsg(getString(R.string.error_message));
		}
	}
	
	private void sendAuthCode()
	{
		try
		{
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "sendAuthCode");
			jsonRequest.put("phoneNo", txtPhoneNo.getText().toString());
			request();
			
			IntentFilter intentFilter = new IntentFilter();  
			intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");  
			// Priority 1000 puts this receiver early in the order for the SMS broadcast. Any
			// receiver from an earlier tap is unregistered first, so repeated sends keep only one
			// registered.
			intentFilter.setPriority(1000);  
			if(smsReceiver != null) unregisterReceiver(smsReceiver);
			smsReceiver = new SMSReceiver();  
			registerReceiver(smsReceiver,intentFilter);
		}catch(Exception ex){
			ex.printStackTrace();
			closeMsg(getString(R.string.error_message));
		}
	}
	
	/**
	 * Same reset as SmsTimer.onFinish, plus it cancels and drops the timer; the SMS receiver calls
	 * it when a code message arrives before the two minutes end.
	 */
	private void stopTimer()
	{
		txtPhoneNo.setEnabled(true);
		btnSendAuthCode.setEnabled(true);
		btnSendAuthCode.setText(getString(R.string.member_send_auth_code));
		
		if(timer != null)
		{
			timer.cancel(); 
			timer = null;
		}
	}
	
	private void init()
	{
		TextView lbPhoneNo = (TextView)findViewById(R.id.lbPhoneNo);
		// Each required label gets the require_mark string prepended and is parsed with
		// Html.fromHtml, so markup in that resource is rendered rather than shown as text.
		lbPhoneNo.setText(Html.fromHtml(getString(R.string.require_mark)+" "+lbPhoneNo.getText()));
		
		TextView lbAuthCode = (TextView)findViewById(R.id.lbAuthCode);
		lbAuthCode.setText(Html.fromHtml(getString(R.string.require_mark)+" "+lbAuthCode.getText()));
		
		TextView lbPassword = (TextView)findViewById(R.id.lbPassword);
		lbPassword.setText(Html.fromHtml(getString(R.string.require_mark)+" "+lbPassword.getText()));
		
		TextView lbRePassword = (TextView)findViewById(R.id.lbRePassword);
		lbRePassword.setText(Html.fromHtml(getString(R.string.require_mark)+" "+lbRePassword.getText()));
		
		TextView lbVertificationCode = (TextView)findViewById(R.id.lbVertificationCode);
		lbVertificationCode.setText(Html.fromHtml(getString(R.string.require_mark)+" "+lbVertificationCode.getText()));
		
		txtPhoneNo = (EditText)findViewById(R.id.txtPhoneNo);
		txtAuthCode = (EditText)findViewById(R.id.txtAuthCode);
		btnSendAuthCode = (Button)findViewById(R.id.btnSendAuthCode);
		btnSendAuthCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This is only a length check: 10 or more characters passes, while 9 characters
				// shows the message and sends nothing.
				if(txtPhoneNo.getText().toString().length() < 10)msg(getString(R.string.member_empty_phone_no));
				else
				{
					// isMustProgress is set only for the duration of the sendAuthCode() call.
					isMustProgress = true;
					sendAuthCode();
					isMustProgress = false;
				}
			}
		});
		
		txtPass = (EditText)findViewById(R.id.txtPass);
		txtRePass = (EditText)findViewById(R.id.txtRePass);
		
		layoutRecommend = (LinearLayout)findViewById(R.id.layoutRecommend);
		
		txtRecommendId = (EditText)findViewById(R.id.txtRecommendId);
		// A non-empty initRecommendId in config is put into the field and the whole recommend
		// section is hidden, so the user does not see or edit it.
		if(!cfg.getEnt("initRecommendId").equals(""))
		{
			txtRecommendId.setText(cfg.getEnt("initRecommendId"));
			layoutRecommend.setVisibility(LinearLayout.GONE);
		}
		
		txtVertificationCode = (EditText)findViewById(R.id.txtVertificationCode);
		
		btnRegisterForm = (Button)findViewById(R.id.btnRegisterForm);
		btnRegisterForm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				try{
					
					jsonRequest = util.getDefaultParams();
					jsonRequest.put("method", "memberRegister");
					jsonRequest.put("memberKey", cfg.getMemberKey());
					jsonRequest.put("mobile", txtPhoneNo.getText().toString());
					jsonRequest.put("pass", txtPass.getText().toString());
					jsonRequest.put("rePass", txtRePass.getText().toString());
					// Each server-issued code (strAuthCode, strVertificationCode) is sent next to
					// the user's entry for it (authCode, vertificationCode). No field is checked
					// on the device before sending.
					jsonRequest.put("strAuthCode", strAuthCode);
					jsonRequest.put("authCode", txtAuthCode.getText().toString());
					jsonRequest.put("strVertificationCode", vertificationCode);
					jsonRequest.put("vertificationCode", txtVertificationCode.getText().toString());
					// The configured initRecommendId takes precedence over the field's text
					// whenever it is non-empty.
					if(!cfg.getEnt("initRecommendId").equals(""))
					{
						jsonRequest.put("recommendId", cfg.getEnt("initRecommendId"));
					}else{
						jsonRequest.put("recommendId", txtRecommendId.getText().toString());
					}
					
				}catch(Exception ex){
					ex.printStackTrace();
					Utility.sendException(ex);
				}
				
				request();
				
			}
		});
		
		imgVertificationCode = (ImageView)findViewById(R.id.imgVertificationCode);
	}
	
	@Override
	protected void response()
	{
		super.response();
		try
		{   
			if(jsonRequest.get("method").toString().equals("registerForm"))
			{
				String recommendPoint = jsonResponse.getString("recommendPoint");
				String currency = getString(R.string.currency);
				String recommendMsg = getString(R.string.member_recommend_msg);
				
				// replaceAll takes a regular expression, hence the escaped braces. The literal
				// {point}{currency} becomes the point, a space and the currency text in red bold;
				// for example, a point of 500 gives 500 followed by the currency string.
				recommendMsg = recommendMsg.replaceAll("\\{point\\}\\{currency\\}", "<font color='red'><strong>"+recommendPoint+" "+currency+"</strong></font>");
				
				TextView txtRecommendMsg = (TextView)findViewById(R.id.txtRecommendMsg);
				txtRecommendMsg.setText(Html.fromHtml(recommendMsg));
				
				vertificationCode = jsonResponse.getString("vertificationCode");
				// The code is URL-encoded as UTF-8 and appended as the code query parameter of
				// vertification.php under Utility.getAppUrl().
				imgVertificationCode.setImageBitmap(Utility.getBitmapFromURL(Utility.getAppUrl()+"vertification.php?code="+URLEncoder.encode(vertificationCode, "UTF-8")));
				
			}else if(jsonRequest.get("method").toString().equals("sendAuthCode"))
			{
				
				if(jsonResponse.get("result").toString().equals("OK")) {
					// Locking the number and the button blocks another request until the timer
					// finishes or an SMS stops it. 120000 ms at 1000 ms intervals gives about 120
					// ticks.
					txtPhoneNo.setEnabled(false);
					btnSendAuthCode.setEnabled(false);
					strAuthCode = jsonResponse.getString("code");
					
					timer = new SmsTimer(120000, 1000);
			        timer.start();
				}else{
					msg(jsonResponse.get("message").toString());
				}
			}else if(jsonRequest.get("method").toString().equals("memberRegister"))
			{
				if(jsonResponse.get("result").toString().equals("OK"))
				{
					// Writes through the shared cfg, and unlike the lost-password flow also sets
					// is_temp_user to 0.
					cfg.setMemberKey(jsonResponse.get("memberKey").toString());
					cfg.set("use_push", "1");
					cfg.set("use_vibration", "1");
					cfg.set("use_lock", "1");
					cfg.set("use_data_network", "1");
					cfg.set("is_temp_user", "0");
					
					AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
					alert.setMessage(getString(R.string.member_register_message));
					alert.setPositiveButton(getString(R.string.alert_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							Intent itnt = new Intent(cntxt, ShoppingmalPage.class);
							// CLEAR_TASK only takes effect together with NEW_TASK; the pair
							// empties the current task, so Back cannot return to the form.
							itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							itnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							cntxt.startActivity(itnt);
							finish();
					    }
					});
					alert.show();
					
				}else{
					msg(jsonResponse.get("message").toString());
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			Utility.sendException(ex);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling keeps timer callbacks from touching the views after destruction;
		// unregistering keeps the receiver from outliving the activity.
		if(timer != null) timer.cancel();
		if(smsReceiver != null)
		{
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}
	
	private class SMSReceiver extends BroadcastReceiver {
		private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(SMS_RECEIVED)){  
				Bundle bundle = intent.getExtras();
				if(bundle!=null){
					// Every PDU is parsed, but only the first message's body is examined.
					Object[] pduses = (Object[])bundle.get("pdus");  
					SmsMessage[] messages = new SmsMessage[pduses.length];  
					for(int i=0;i<pduses.length;i++){  
						messages[i] = SmsMessage.createFromPdu((byte[])pduses[i]);  
					}  
					if(messages.length>=0){
						String msg = messages[0].getMessageBody();
						
						// Only a body containing the app_name string is treated as a code message;
						// other SMS leave the countdown running.
						if(msg.indexOf(getString(R.string.app_name)) >= 0)
						{
							stopTimer();
							try{
								// The first run of six digits wins: a body containing 12345678
								// yields 123456. With no match, the field is left unchanged.
								Pattern p = Pattern.compile("[0-9]{6}");  
							    Matcher m = p.matcher(msg);  
							    if (m.find()){
							    	txtAuthCode.setText(m.group().trim());
							    }
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}  
				}else{
					return;
				}  
			}
		}
	}
	
	
	class SmsTimer extends CountDownTimer
	{
		public SmsTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			// Integer division rounds down: 119500 ms shows as 119.
			btnSendAuthCode.setText(getString(R.string.member_send_auth_code)+" ("+ millisUntilFinished / 1000+")");
		}

		public void onFinish() {
			txtPhoneNo.setEnabled(true);
			btnSendAuthCode.setEnabled(true);
			btnSendAuthCode.setText(getString(R.string.member_send_auth_code));
		}
	  }
}
