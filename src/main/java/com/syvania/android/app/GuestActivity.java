/*
 * Login screen for users without a session. It stops the ad service, wires the buttons for login,
 * registration and password recovery, and handles the login reply. The login button fills
 * jsonRequest and calls request(). response() then checks that the request method was login and,
 * on an OK result, writes default settings and opens ShoppingmalPage as a fresh task. Back presses
 * follow a two-step exit, with FinishTimer keeping isFinish true for two seconds after the first
 * press.
 */
package com.syvania.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.android.app.member.LostPasswordActivity;
import com.syvania.android.app.member.RegisterPolicyActivity;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.core.ADManager;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

/**
 * <p>Activity class for guest</p>
 * 
 */
public class GuestActivity extends NTHTemplateActivity {
    private ADManager adManager;
    private Button btnLogin;
    private Button btnRegister;
    private Button btnLostId;
    private EditText txtLoginPhoneNo;
    private EditText txtLoginPassword;
    /**
     * True only during the two seconds after a first back press. onKeyDown and FinishTimer share
     * it.
     */
    boolean isFinish = false;

    /** 
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guest);
        init();

        adManager = ADManager.getInstance(this);
        adManager.stopService();

        cfg.set("isFirstAdLoaded", "");
    }

    // init method.
    private void init() {
        txtLoginPhoneNo = (EditText) findViewById(R.id.txtLoginPhoneNo);
        txtLoginPassword = (EditText) findViewById(R.id.txtLoginPassword);
        
        btnLogin = (Button) findViewById(R.id.btnLogin);
        // btnLogin action
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If building the request throws, the error is reported but request() still runs
                // with whatever jsonRequest already holds.
                try {
                    jsonRequest = util.getDefaultParams();
                    jsonRequest.put("method", "login");
                    jsonRequest.put("phoneNo", txtLoginPhoneNo.getText().toString());
                    jsonRequest.put("password", txtLoginPassword.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.sendException(e);
                }
                request();
            }
        });
        
        btnRegister = (Button) findViewById(R.id.btnRegister);
        // btnRegister action
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
                Intent itnt = new Intent(cntxt, RegisterPolicyActivity.class);
                cntxt.startActivity(itnt);
            }
        });

        btnLostId = (Button) findViewById(R.id.btnLostId);
        // btnLostId action
        btnLostId.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                Intent itnt = new Intent(cntxt, LostPasswordActivity.class);
                cntxt.startActivity(itnt);
            }
        });

        TextView txtCopyright = (TextView) findViewById(R.id.txtCopyright);
        String strCopyright = "Copyright \u00a9 <strong>" +  getString(R.string.company) + "</strong> All Rights Reserved.";
        txtCopyright.setText(Html.fromHtml(strCopyright));

        TextView txtUrl = (TextView) findViewById(R.id.txtUrl);
        txtUrl.setClickable(true);
        txtUrl.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                util.loadUrl(getString(R.string.app_url));
            }
        });
    }    

    @Override
    protected void response() {
        super.response();
        // sign in
        try {
            // response() can answer other request methods, so only a login reply is handled here.
            if (jsonRequest.get("method").toString().equals("login")) {
                if (jsonResponse.get("result").toString().equals("OK")) {
                    // A successful login turns on lock, vibration, push and data-network use and
                    // marks the user as not temporary. It also clears buyer_id and shopping_key.
                    cfg.set("use_lock", "1");
                    cfg.set("use_vibration", "1");
                    cfg.set("use_push", "1");
                    cfg.set("use_data_network", "1");
                    cfg.set("is_temp_user", "0");

                    cfg.set("buyer_id", "");
                    cfg.set("shopping_key", "");

                    Intent itnt = new Intent(cntxt, ShoppingmalPage.class);
                    // CLEAR_TASK together with NEW_TASK starts ShoppingmalPage in a fresh task, so
                    // pressing back cannot return to this login screen.
                    itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    itnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    cntxt.startActivity(itnt);
                    finish();
                    
                } else {
                    // On a non-OK result the server's message is shown and the user stays on this
                    // screen.
                    msg(jsonResponse.get("message").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utility.sendException(e);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows the exit message and arms the timer. A second press within
        // two seconds finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFinish) {
                finish();
                return true;
            } else {
                Toast.makeText(cntxt, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
                FinishTimer timer = new FinishTimer(2000, 1);
                timer.start();
            }
        }
        // Returns false for every key and never calls super.onKeyDown.
        return false;
    }

    /**
     * The constructor sets isFinish and onFinish clears it 2000 ms later. Ticks are ignored.
     */
    class FinishTimer extends CountDownTimer {

        public FinishTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            isFinish = true;
        }

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            isFinish = false;
        }
    }
}
