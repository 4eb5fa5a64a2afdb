/*
 * Lets the user recommend the app through a set of share buttons or by showing a QR code in a
 * dialog. onCreate wires each button to one method of a Share helper, except the QR button, which
 * builds a dialog whose image is loaded from a remote QR service given the stored shortUrl. The
 * SHARE_MODE and SHARE_RESULT config keys are emptied on creation. onResume empties SHARE_MODE
 * again while SHARE_RESULT is still empty, so a mode left from a share with no result does not
 * persist.
 */
package com.syvania.android.app.dashboard;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syvania.android.app.R;
import com.syvania.android.ui.ImageView;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Config;
import com.syvania.android.util.Share;

import java.net.MalformedURLException;

public class RecommendActivity extends NTHTemplateActivity{

    private Config cfg;
    private Share share;
    private Dialog qrCodeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_dashboard_recommend_friends);
        this.setTitle(getString(R.string.recommend_firend));
        // cntxt is inherited; it is set here before Share and the QR dialog use it as their
        // context.
        cntxt = this;

        share = new Share(cntxt);
        cfg = new Config(this);
        // Both keys start empty on each creation, which is the state onResume compares against.
        cfg.set("SHARE_MODE", "");
        cfg.set("SHARE_RESULT", "");

        LinearLayout btnWeChat = (LinearLayout)findViewById(R.id.btnWeChat);
        btnWeChat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                share.weChat();
            }
        });

        LinearLayout btnWeChatCircle = (LinearLayout)findViewById(R.id.btnWeChatCircle);
        btnWeChatCircle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                share.weChatCircle();
            }
        });

        LinearLayout btnQQ = (LinearLayout)findViewById(R.id.btnQQ);
        btnQQ.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                share.qq();
            }
        });

        LinearLayout btnQQZone = (LinearLayout)findViewById(R.id.btnQQZone);
        btnQQZone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                share.qqZone();
            }
        });

        LinearLayout btnQrCode = (LinearLayout)findViewById(R.id.btnQrCode);
        btnQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap; the field keeps only the latest one, and that
                // is the one the cancel button dismisses.
                qrCodeDialog = new Dialog(cntxt);
                qrCodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // Android requires window features to be requested before content is set, so this
                // call must come before setContentView.
                qrCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                qrCodeDialog.setContentView(R.layout.tab_share_qrcode);
                ImageView imgQrCode = (ImageView)qrCodeDialog.findViewById(R.id.imgQrCode);

                try{
                    // The shortUrl value is URL-encoded so characters such as & or spaces stay
                    // inside the text parameter instead of splitting the query.
                    imgQrCode.setImageURL("http://qr.liantu.com/api.php?text="+Uri.encode(cfg.getEnt("shortUrl")));
                }catch(MalformedURLException e){
                    // On a malformed URL the exception is only printed and the dialog still opens,
                    // without a QR image.
                    e.printStackTrace();
                }

                Button closeQrCodeBtn = (Button) qrCodeDialog.findViewById(R.id.btnCancel);
                closeQrCodeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qrCodeDialog.dismiss();
                    }
                });
                qrCodeDialog.show();
            }
        });

        LinearLayout btnSms = (LinearLayout)findViewById(R.id.btnSms);
        btnSms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                share.sms();
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        // If a share left no result by the time the screen returns to the foreground, the pending
        // mode is dropped; a non-empty result leaves both keys untouched.
        if(cfg.getEnt("SHARE_RESULT").equals("")){
            cfg.set("SHARE_MODE", "");
        }
    }
}
