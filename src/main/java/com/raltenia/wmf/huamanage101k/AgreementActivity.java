/*
 * Shows a static agreement page in a WebView, which loads one fixed address as soon as the views
 * are bound in onCreate. The header back button closes the screen with a slide-out animation, and
 * the other lifecycle overrides only call through to the superclass.
 */
package com.raltenia.wmf.huamanage101k;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltenia.wmf.utils.DeviceHelper;

public class AgreementActivity extends BaseActivity {
    private TextView backButton;
    private WebView webView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_layout);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindClickListeners();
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

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_slide_right_out);
            }
        });
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.layoutHeader_textView_back);
        webView = (WebView) findViewById(R.id.agreement_layout_webview);
        // No WebView settings are changed first, so the page loads with the platform defaults.
        webView.loadUrl("https://www.app.example/resources/greement.html");
    }
}
