/*
 * Shows the app name with the version that DeviceHelper reports, and wires three taps: back closes
 * the screen, and the two links open the agreement and privacy screens. onCreate has to set the
 * layout and run initViews before loadContent, because loadContent dereferences the view fields
 * that initViews looks up.
 */
package com.raltenia.wmf.huamanage101k;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltenia.wmf.utils.DeviceHelper;

/**
 * 关于我们: the app name and version, with links to the user agreement and the privacy policy.
 */
public class AboutUsActivity extends BaseActivity {

    private TextView backView, versionText, agreementView, privacyView;

    private void loadContent() {
        // Joins the app_name string, " V" and the version name; for a version name of 2.0 the text
        // reads "<app name> V2.0".
        versionText.setText(getResources().getString(R.string.app_name) + " V" + DeviceHelper.getVersionName(this));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Replaces the default exit animation, so the screen slides out to the right after
                // finish.
                overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_slide_right_out);
            }
        });
        //用户协议
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutUsActivity.this, AgreementActivity.class);
                startActivity(intent);
                // The two links share the same forward animation pair, which differs from the pair
                // used when going back.
                overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
            }
        });
        //隐私政策
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutUsActivity.this, PrivacyActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
            }
        });
    }

    // 初始化界面视图
    private void initViews() {
        backView = (TextView) findViewById(R.id.back_view);
        versionText = (TextView) findViewById(R.id.text_version);
        agreementView = (TextView) findViewById(R.id.text_agreement);
        privacyView = (TextView) findViewById(R.id.text_privacy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        DeviceHelper.setStatusBarTransparent(AboutUsActivity.this);
        initViews();

        loadContent();
    }

    /**
     * These lifecycle overrides only call super and add no behavior of their own.
     */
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
