/*
 * Lets a member reset a lost password using two server requests. The first sends the phone number
 * and asks for a code; the second sends the number, the code the server returned, the code the
 * user typed and the new password twice. Each request is built in the shared jsonRequest field,
 * and response() reads that field's method to tell which reply it is handling. After a successful
 * first reply the controls are locked and a two-minute SmsTimer runs, while an SMSReceiver copies
 * a six-digit code from a matching SMS and unlocks the controls early.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvania.android.app.DashBoardActivity;
import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LostPasswordActivity extends NTHTemplateActivity{

	private EditText txtPhoneNo;
	private EditText txtAuthCode;
	private Button btnSendAuthCode;
	private EditText txtPass;
	private EditText txtRePass;
	private Button btnChangeNewPass;
	/**
	 * Holds the code from the last successful sendLostPassAuthCode reply. It is cleared whenever
	 * the phone number is edited and is sent as strAuthCode with setNewPassword, so it stays empty
	 * until a code request succeeds.
	 */
	private String strAuthCode = "";
	private SmsTimer timer;
	private SMSReceiver smsReceiver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.lost_password);
		setTitle(getString(R.string.title_lost_password));
		
		init();
	}
	
	@Override
	protected void response()
	{
		super.response();
		
		try
		{
			// jsonRequest is replaced before every request, so its method names the request this
			// reply belongs to. Replies for any other method fall through untouched.
			if(jsonRequest.get("method").toString().equals("sendLostPassAuthCode"))
			{
				if(jsonResponse.get("result").toString().equals("OK"))
				{
					// Locking the number and the button blocks a second code request until the
					// timer finishes or stopTimer runs.
					txtPhoneNo.setEnabled(false);
					btnSendAuthCode.setEnabled(false);
					strAuthCode = jsonResponse.getString("code");
					
					// 120000 ms at a 1000 ms interval gives a countdown of about 120 ticks, each
					// of which relabels the button.
					timer = new SmsTimer(120000, 1000);
			        timer.start();
				}else{
					msg(jsonResponse.get("message").toString());
				}
			}else if(jsonRequest.get("method").toString().equals("setNewPassword"))
			{
				if(jsonResponse.get("result").toString().equals("OK"))
				{
					// A successful reset also logs the member in: the returned memberKey is stored
					// and four settings are switched on.
					Config config = new Config(cntxt);
					config.setMemberKey(jsonResponse.get("memberKey").toString());
					
					config.set("use_push", "1");
					config.set("use_vibration", "1");
					config.set("use_lock", "1");
					config.set("use_data_network", "1");
					
					AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
					alert.setMessage(jsonResponse.get("message").toString());
					alert.setPositiveButton(getString(R.string.alert_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							Intent itnt = new Intent(cntxt, DashBoardActivity.class);
							// CLEAR_TASK only takes effect together with NEW_TASK; the pair
							// empties the current task, so Back cannot return here after finish().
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
			// Any exception while reading the reply, such as a missing key, is printed and passed
			// to Utility.sendException instead of being thrown on.
			ex.printStackTrace();
			
			Utility.sendException(ex);
		}
	}
	
	private void init()
	{
		txtPhoneNo = (EditText)findViewById(R.id.txtPhoneNo);
		txtAuthCode = (EditText)findViewById(R.id.txtAuthCode);
		
		txtPhoneNo.addTextChangedListener(new TextWatcher() {  
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit to the number clears both the typed code and the issued one, so a code
				// meant for an earlier number is not sent with a new one.
				txtAuthCode.setText("");
				strAuthCode = "";
			}
		});
		
		btnSendAuthCode = (Button)findViewById(R.id.btnSendAuthCode);
		btnSendAuthCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This is only a length check: 10 or more characters passes, while a 9-character
				// entry shows the message and sends nothing.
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
		
		btnChangeNewPass = (Button)findViewById(R.id.btnChangeNewPass);
		btnChangeNewPass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Checks run in order: empty number, then empty typed code. The password fields go
				// to the server as typed, including the repeat entry.
				if(txtPhoneNo.getText().toString().equals(""))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
					alert.setMessage(getString(R.string.member_empty_phone_no));
					alert.setPositiveButton(getString(R.string.alert_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
					    }
					});
					alert.show();
				}else if(txtAuthCode.getText().toString().equals(""))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
					alert.setMessage(getString(R.string.member_empty_auth_code));
					alert.setPositiveButton(getString(R.string.alert_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
					    }
					});
					alert.show();
				}else{
				
					try
					{
						jsonRequest = util.getDefaultParams();
						jsonRequest.put("method", "setNewPassword");
						jsonRequest.put("phoneNo", txtPhoneNo.getText().toString());
						jsonRequest.put("strAuthCode", strAuthCode);
						jsonRequest.put("authCode", txtAuthCode.getText().toString());
						jsonRequest.put("newPassword", txtPass.getText().toString());
						jsonRequest.put("newRePassword", txtRePass.getText().toString());
						request();
					}catch(Exception ex){
						ex.printStackTrace();
						closeMsg(getString(R.string.error_message));
					}
				}
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling stops the tick and finish callbacks from touching this screen's views once it
		// is gone. The receiver is unregistered and nulled so it does not stay registered past the
		// activity.
		if(timer != null) timer.cancel();
		if(smsReceiver != null)
		{
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}
	
	private void sendAuthCode()
	{
		try
		{
			jsonRequest = util.getDefaultParams();
			jsonRequest.put("method", "sendLostPassAuthCode");
			jsonRequest.put("phoneNo", txtPhoneNo.getText().toString());
			request();
			
			IntentFilter intentFilter = new IntentFilter();  
			intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");  
			// Priority 1000 puts this receiver early in the order for the SMS broadcast. A
			// receiver left from an earlier tap is unregistered first, so repeated sends keep only
			// one registered.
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
	 * Restores the same controls as SmsTimer.onFinish, and also cancels and drops the timer, so a
	 * code SMS arriving early ends the countdown.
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
	
	class SmsTimer extends CountDownTimer
	{
		public SmsTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			// Integer division rounds down: 119500 ms is shown as 119.
			btnSendAuthCode.setText(getString(R.string.member_send_auth_code)+" ("+ millisUntilFinished / 1000+")");
		}

		public void onFinish() {
			txtPhoneNo.setEnabled(true);
			btnSendAuthCode.setEnabled(true);
			btnSendAuthCode.setText(getString(R.string.member_send_auth_code));
		}
	  }
	
	private class SMSReceiver extends BroadcastReceiver {
		private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(SMS_RECEIVED)){  
				Bundle bundle = intent.getExtras();
				if(bundle!=null){
					// Every PDU in the broadcast is parsed, but only the first message's body is
					// examined.
					Object[] pduses = (Object[])bundle.get("pdus");  
					SmsMessage[] messages = new SmsMessage[pduses.length];  
					for(int i=0;i<pduses.length;i++){  
						messages[i] = SmsMessage.createFromPdu((byte[])pduses[i]);  
					}  
					if(messages.length>=0){
						String msg = messages[0].getMessageBody();
						
						// Only a body that contains the app_name string counts as a code message;
						// other SMS leave the timer running.
						if(msg.indexOf(getString(R.string.app_name)) >= 0)
						{
							stopTimer();
							try{
								// Takes the first run of six digits, so a body containing 12345678
								// gives 123456. With no such run, the field is left unchanged.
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

}
