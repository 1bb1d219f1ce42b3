/*
 * A screen with a back button and a sponsor entry that opens SponsorActivity, with no state of its
 * own.
 */
package com.veltera.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MemberActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 赞助支持入口
        findViewById(R.id.btn_sponsor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the sponsor screen on top, so back returns here.
                Intent intent = new Intent(MemberActivity.this, SponsorActivity.class);
                startActivity(intent);
            }
        });
    }
}
