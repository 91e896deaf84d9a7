/*
 * Shows the last step of password recovery, whose only action closes the whole flow: the finish
 * button finishes the step one and step two screens through their static instance fields, then
 * this one. The handler and progress helpers use the same message codes as the earlier steps: 1
 * shows a progress dialog, 2 closes it and toasts the text, and 3 only closes it.
 */
package com.raltenia.wmf.huamanage101k;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.ToastUtils;

// 找回密码第三步
public class FindPwd3Activity extends BaseActivity {

    private TextView backButton;
    private Button finishButton;
    private ProgressDialog progressDialog;

    // 确保 Bean 单例已初始化
    {
        Bean.getInstance();
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(FindPwd3Activity.this,(String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpwd3);

        DeviceHelper.setStatusBarTransparent(this);

        initViews();
        bindListeners();
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.textView_backButton);
        // The finish button reuses the button_next id, as in the earlier steps' layouts.
        finishButton = (Button) findViewById(R.id.button_next);

    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_out_from_top, R.anim.anim_out_to_top);
            }
        });

        // 点击完成
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static instance fields of the earlier steps are null when this process did
                // not create them or they were destroyed, so each is checked. Finishing them
                // first leaves nothing behind to return to once this screen closes.
                if (FindPwd1Activity.instance != null) {
                    FindPwd1Activity.instance.finish();
                }
                if (FindPwd2Activity.instance != null) {
                    FindPwd2Activity.instance.finish();
                }
                // The exit animation is set before finish() so that the closing of this last
                // screen uses the same slide as the back buttons.
                overridePendingTransition(R.anim.anim_out_from_top, R.anim.anim_out_to_top);

                finish();
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Unlike the earlier steps, this does not call dismissProgress first, so the field always
     * holds only the newest dialog.
     */
    private void showProgress(String msg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false); // 用户不能通过点击对话框之外的地方取消对话框
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Queued messages are dropped and any progress dialog is closed before the window goes
        // away; with no static instance field here, nothing else needs clearing.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
