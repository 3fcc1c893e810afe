/*
 * Secondary screen that shows a single web fragment for the URL passed in the FROM_URL extra of
 * its launching intent.
 */
package com.lanvetia.app.view;

import android.os.Bundle;

import com.lanvetia.app.R;

public class WebActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fra);
        installFragment(R.id.main_content, getWebFragment());
    }
}
