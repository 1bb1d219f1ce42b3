/*
 * Shows the about screen: a back button that closes it, the installed version read from the
 * package manager, and a button that opens TermsActivity with mandatory set to false, so the terms
 * are only viewed and never forced.
 */
package com.veltera.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 关于：应用名称、版本，以及只读模式的用户协议（TermsActivity 非强制）。
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        // A failed lookup and a null versionName both end as an empty string, so the formatted
        // version line never shows null.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // the version line stays without a number
        }
        ((TextView) findViewById(R.id.tv_about_version)).setText(
                getString(R.string.about_version, version == null ? "" : version));

        findViewById(R.id.btn_about_terms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, TermsActivity.class);
                intent.putExtra("mandatory", false);
                startActivity(intent);
            }
        });
    }
}
