/*
 * Changes a member's phone number through three server calls that share jsonRequest. getPhoneNo
 * runs on start and shows the current number; sendAuthCode asks for a verification SMS to the
 * entered number; setNewPhoneNo submits the number, the token returned by sendAuthCode and the
 * code the user typed. While waiting, a SmsTimer counts down two minutes with the number field and
 * send button disabled. An SMSReceiver, registered at send time, copies the first six-digit run
 * from a matching incoming message into the code field; onDestroy cancels the timer and
 * unregisters the receiver.
 */
package com.syvania.android.app.etc;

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
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.TripleDes;
import com.syvania.android.util.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePhoneNoActivity extends NTHTemplateActivity {
    private TextView txtNowPhoneNo;
    private EditText txtPhoneNo;
    private EditText txtAuthCode;

    /**
     * Value of "code" from a successful sendAuthCode reply, sent back as strAuthCode in
     * setNewPhoneNo; cleared whenever the phone number text changes.
     */
    private String strAuthCode = "";
    private SmsTimer timer;
    private Button btnSendAuthCode;
    private Button btnChangePhoneNo;
    private SMSReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_etc_change_phone_no);
        setTitle(getString(R.string.etc_change_phone_no));

        init();

        try{
            jsonRequest = util.getDefaultParams();
            jsonRequest.put("method", "getPhoneNo");
            jsonRequest.put("memberKey", cfg.getMemberKey());

            request();
        } catch(Exception e){
            e.printStackTrace();
            closeMsg(getString(R.string.error_message));
        }
    }

    private void init(){
        txtNowPhoneNo = (TextView)findViewById(R.id.txtNowPhoneNo);
        txtPhoneNo = (EditText)findViewById(R.id.txtPhoneNo);
        // Editing the number discards both the typed code and the stored token, so a code obtained
        // for one number is not kept once the number changes.
        txtPhoneNo.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                txtAuthCode.setText("");
                strAuthCode = "";
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        txtAuthCode = (EditText)findViewById(R.id.txtAuthCode);

        btnSendAuthCode = (Button)findViewById(R.id.btnSendAuthCode);
        btnSendAuthCode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Input shorter than 10 characters is rejected with the empty-number message; 10
                // or more characters passes.
                if (txtPhoneNo.getText().toString().length() < 10){
                    msg(getString(R.string.member_empty_phone_no));
                } else {
                    isMustProgress = true;
                    sendAuthCode();
                    isMustProgress = false;
                }
            }
        });

        btnChangePhoneNo = (Button)findViewById(R.id.btnChangePhoneNo);
        btnChangePhoneNo.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Unlike the send button, this checks only for empty text, not length.
                if (txtPhoneNo.getText().toString().equals("")){
                    AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
                    alert.setMessage(getString(R.string.member_empty_phone_no));
                    alert.setPositiveButton(getString(R.string.alert_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();
                } else if (txtAuthCode.getText().toString().equals("")){
                    AlertDialog.Builder alert = new AlertDialog.Builder(cntxt);
                    alert.setMessage(getString(R.string.member_empty_auth_code));
                    alert.setPositiveButton(getString(R.string.alert_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();
                } else {
                    try {
                        jsonRequest = util.getDefaultParams();
                        jsonRequest.put("method", "setNewPhoneNo");
                        jsonRequest.put("memberKey", cfg.getMemberKey());
                        jsonRequest.put("phoneNo", txtPhoneNo.getText().toString());
                        // Both the server-issued token and the typed code are sent; this class
                        // does not compare them itself.
                        jsonRequest.put("strAuthCode", strAuthCode);
                        jsonRequest.put("authCode", txtAuthCode.getText().toString());

                        request();

                    } catch(Exception e){
                        e.printStackTrace();
                        closeMsg(getString(R.string.error_message));
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both may still be live if the screen closes mid-countdown. The receiver is unregistered
        // at most once because its field is nulled.
        if (timer != null) timer.cancel();
        if (smsReceiver != null){
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    private void sendAuthCode(){
        try {
            jsonRequest = util.getDefaultParams();
            jsonRequest.put("method", "sendAuthCode");
            jsonRequest.put("phoneNo", txtPhoneNo.getText().toString());
            request();

            // The receiver is registered in the same call as the request, whatever the
            // sendAuthCode result turns out to be.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(1000);

            // A receiver from an earlier send is unregistered first, so repeated sends keep only
            // one registered.
            if (smsReceiver != null) unregisterReceiver(smsReceiver);
            smsReceiver = new SMSReceiver();
            registerReceiver(smsReceiver, filter);
        } catch(Exception e){
            e.printStackTrace();
            closeMsg(getString(R.string.error_message));
        }
    }

    /**
     * Called when a matching SMS arrives; it restores the send controls at once instead of waiting
     * out the countdown.
     */
    private void stopTimer(){
        txtPhoneNo.setEnabled(true);
        btnSendAuthCode.setEnabled(true);
        btnSendAuthCode.setText(getString(R.string.member_send_auth_code));
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void response(){
        super.response();

        if (!needLogin){
            try{
                String resultCode = jsonResponse.get("result").toString();

                // The decrypted mobile value is split on '|' and its second part is shown; a value
                // without '|' throws and lands in the catch.
                if (jsonRequest.get("method").toString().equals("getPhoneNo")){
                    if (resultCode.equals("OK")){
                        String[] tmp = TripleDes.decrypt(jsonResponse.getString("mobile")).split("\\|");

                        txtNowPhoneNo.setText(tmp[1]);
                    }
                } else if (jsonRequest.get("method").toString().equals("sendAuthCode")){
                    if (jsonResponse.get("result").toString().equals("OK")){
                        txtPhoneNo.setEnabled(false);
                        btnSendAuthCode.setEnabled(false);

                        strAuthCode = jsonResponse.getString("code");

                        // 120000 ms with 1000 ms ticks gives two minutes during which the number
                        // field and send button stay disabled.
                        timer = new SmsTimer(120000, 1000);
                        timer.start();
                    } else {
                        msg(jsonResponse.get("message").toString());
                    }
                } else if (jsonRequest.get("method").toString().equals("setNewPhoneNo")){
                    if (resultCode.equals("OK")){
                        closeMsg(jsonResponse.get("message").toString());
                    } else {
                        msg(jsonResponse.get("message").toString());
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
                Utility.sendException(e);
            }
        }
    }

    /**
     * An inner class, so it can call stopTimer and write to txtAuthCode of the enclosing activity.
     */
    private class SMSReceiver extends BroadcastReceiver {
        private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(SMS_RECEIVED)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // pdus holds the raw PDU byte arrays of the incoming message; each is decoded
                    // with SmsMessage.createFromPdu.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    if (messages.length >= 0) {
                        // Only the first decoded part's body is examined.
                        String msg = messages[0].getMessageBody();
                        // Messages without the app_name string are ignored; a match stops the
                        // countdown before the code is extracted.
                        if (msg.indexOf(getString(R.string.app_name)) >= 0){
                            stopTimer();

                            try{
                                // Takes the first run of six consecutive digits: for a body
                                // containing "code 482913 valid", 482913 fills the field, and a
                                // longer digit run yields its first six digits.
                                Pattern pattern = Pattern.compile("[0-9]{6}");
                                Matcher matcher = pattern.matcher(msg);

                                if ( matcher.find() ) {
                                    txtAuthCode.setText(matcher.group().trim());
                                }
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drives the send button's countdown label and re-enables input when time runs out.
     */
    class SmsTimer extends CountDownTimer {

        public SmsTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millis) {
            // millis / 1000 truncates, so 119500 ms left shows as 119.
            btnSendAuthCode.setText(getString(R.string.member_send_auth_code) + " (" + (millis / 1000) + ")");
        }

        @Override
        public void onFinish() {
            // Reaching zero re-enables input the same way stopTimer does, but leaves the timer
            // field pointing at this finished instance.
            txtPhoneNo.setEnabled(true);
            btnSendAuthCode.setEnabled(true);
            btnSendAuthCode.setText(getString(R.string.member_send_auth_code));
        }
    }
}
