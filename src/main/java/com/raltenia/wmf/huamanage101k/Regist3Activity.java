/*
 * Shows the last sign-up screen, which only offers Back and Done. Done finishes the first two
 * sign-up screens through their static instance fields and then this one, so the whole sign-up
 * flow leaves the back stack at once, while Back closes only this screen. Its handler uses the
 * same what codes as Regist2Activity for the spinner and toasts, and onDestroy clears pending
 * messages and any open spinner.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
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

/**
 * 注册
 */

public class Regist3Activity extends BaseActivity {

    private TextView backButton;    // 返回按钮
    private Button doneButton;    // 完成按钮


    private ProgressDialog progressDialog = null;   // 加载框

    {
        Bean.getInstance(); // 获取全局数据单例
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_3);


        DeviceHelper.setStatusBarTransparent(this); // 背景全屏、状态栏透明
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();

    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
            }
        });

        // 完成按钮
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 结束上级注册页面
                if (Regist1Activity.instance != null) {
                    // Each instance is null-checked because that screen may already have been
                    // destroyed and cleared its field.
                    Regist1Activity.instance.finish();
                }
                if (Regist2Activity.instance != null) {
                    Regist2Activity.instance.finish();
                }

                // 返回登录页面
                overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
                // Finishing these three screens returns to whichever activity sits below them in
                // the back stack.
                finish();
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        backButton = findViewById(R.id.text_button_back);
        doneButton = findViewById(R.id.button_regist_next2);
    }


    /**
     * 显示加载框
     *
     * @param content 提示文字
     */
    private void showProgressDialog(String content) {
        // Unlike Regist2Activity, an existing spinner is not closed first; the field simply points
        // at the new dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(content);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // 不拦截任何按键
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        progressDialog.show();
    }

    /**
     * 关闭加载框
     */
    private void dismissProgressDialog() {
        // Nulls the field only after cancelling a dialog that is still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /****************************************************************************************
     * 子线程消息 *
     ****************************************************************************************/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //弹出加载框
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }

            //服务器数据返回异常
            if (msg.what == 2) {
                dismissProgressDialog();
                ToastUtils.showShortToast(Regist3Activity.this, (String) msg.obj);
            }

            // what 3 only closes the spinner here, with no other effect.
            if (msg.what == 3) {
                dismissProgressDialog();
            }

        }
    };
}
