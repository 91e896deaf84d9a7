/*
 * Shows a fixed policy page in a WebView, with a back button that closes the screen using a custom
 * transition. The remaining lifecycle overrides only call super.
 */
package com.raltenia.wmf.huamanage101k;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltenia.wmf.utils.DeviceHelper;

public class PrivacyActivity extends BaseActivity {
    private TextView backButton;
    private WebView webView;

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyActivity.this.finish();
                overridePendingTransition(R.anim.image_in, R.anim.image_out);
            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.button_back);
        webView = findViewById(R.id.webview);
        // Loading starts during onCreate, before listeners are set.
        webView.loadUrl("https://www.vendor.example/resources/policy.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        DeviceHelper.setStatusBarTransparent(PrivacyActivity.this);
        // initViews must run first, because setListeners uses the backButton found there.
        initViews();
        setListeners();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
