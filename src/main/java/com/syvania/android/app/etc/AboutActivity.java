/*
 * Shows an about screen. It reads the installed package's version name from the package manager
 * into txtVersion and renders the app_description string as HTML into txtDescription.
 */
package com.syvania.android.app.etc;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;

public class AboutActivity extends NTHTemplateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_etc_about);
        setTitle(getString(R.string.etc_about));

        init();
    }

    private void init(){
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        // Stays empty if the package lookup fails, so the label then reads "Version : " with
        // nothing after it.
        String version = "";
        try {
            PackageInfo infor = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            version = infor.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtVersion.setText("Version : " + version);

        TextView txtDescription = (TextView)findViewById(R.id.txtDescription);
        // Newline characters in the resource text become <br /> tags before Html.fromHtml, which
        // would otherwise collapse them into spaces.
        txtDescription.setText(Html.fromHtml(getString(R.string.app_description).replaceAll("\\\n", "<br />")));
    }
}
