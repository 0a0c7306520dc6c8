/*
 * Shows the installed version name on the about screen. A tap on the intro row opens GuideActivity
 * with the extra page_from set to page_about, then closes this screen.
 */
package com.galvatro.android53kf.activity.set;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.revision.guide.GuideActivity;

/**
 * 关于我们: the app's version, and the feature intro (GuideActivity, whose skip comes back here).
 */
public class AboutUsActivity extends MainFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // If the package lookup fails, the version view keeps its layout text and the error is
        // only logged.
        try {
            ((TextView) findViewById(R.id.about_version_tv)).setText("版本 "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("AboutUsActivity", e.toString());
        }
        findViewById(R.id.about_intro_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, GuideActivity.class).putExtra("page_from", "page_about"));
        // Finishing takes this screen off the back stack, so Back from the guide does not return
        // to it.
        finish();
    }
}
