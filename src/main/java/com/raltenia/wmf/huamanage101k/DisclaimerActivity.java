/*
 * Shows a disclaimer screen: a WebView loads the remote disclaimer page, a TextView renders the
 * statement string resource as HTML, and the back view closes the screen. onCreate must call
 * initViews before loadContent, because loadContent uses the views that initViews finds.
 */
package com.raltenia.wmf.huamanage101k;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltenia.wmf.utils.DeviceHelper;

public class DisclaimerActivity extends BaseActivity {

    private TextView backView, disclaimerText;
    private WebView webView;

    private void loadContent() {
        // Loaded over the network, so the page content comes from the server rather than from the
        // app.
        webView.loadUrl("https://www.vendor.example/app/resources/disclaimer.html");
        // Html.fromHtml turns the markup in the string resource into styled text.
        disclaimerText.setText(Html.fromHtml(getResources().getString(R.string.text_statementText)));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and plays a transition animation while returning to the
                // previous one.
                finish();
                overridePendingTransition(2130771987, 2130771992);
            }
        });
    }

    // 初始化界面视图
    private void initViews() {
        backView = (TextView) findViewById(R.id.back_view);
        disclaimerText = (TextView) findViewById(R.id.text_disclaimerText);
        webView = (WebView) findViewById(R.id.web_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        DeviceHelper.setStatusBarTransparent(DisclaimerActivity.this);
        initViews();

        loadContent();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }
}
