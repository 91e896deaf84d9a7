/*
 * Shows one hazard record passed in the launching Intent under "DangerDto", plays its image or
 * video from the server, and lets permitted users mark it processed or delete it. onCreate looks
 * up the views, wires the buttons, reads the record and starts either a background image download
 * or a streaming video. The Process and Delete buttons open dialogs whose confirm starts a worker
 * thread that posts to the server. Worker threads and HTTP callbacks never touch views themselves:
 * they post numbered messages to the shared handler, which shows or hides the spinner, shows
 * toasts, closes the screen or sends the user to login. findViews must run before bindListeners
 * and before any field is filled, or those view fields are still null.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.DangerDto;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 隐患详情
 */

public class AbnormalRecordDetails extends BaseActivity {
    /**
     * Record being shown, set once in onCreate from the Intent extra. If it is null, onCreate
     * fails at getType; the button listeners read its id at click time.
     */
    private DangerDto danger;
    /**
     * Current spinner. Message 1 creates it and dismissProgressDialog sets it back to null, so
     * each wait gets a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * App-wide singleton that supplies the server base URL, the auth token, the super-admin flag
     * and the authority list.
     */
    private Bean bean = Bean.getInstance();
    private TextView backView, deviceNameView, patrolmanView, createTimeView, statusView, nicknameView, procTimeView, remarkView;
    private ImageView previewImage;
    private VideoView videoView;
    private Button processButton, deleteButton;

    /**
     * Message codes: 1 shows the spinner with the given text. 2 hides it and shows an error toast,
     * and the screen stays. 3 hides it, shows a toast and closes the screen. 4 puts a decoded
     * bitmap into the preview. 402 hides it, shows a toast and replaces the task with the login
     * screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgressDialog();
                ToastUtils.showShortToast(AbnormalRecordDetails.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgressDialog();
                ToastUtils.showShortToast(getApplicationContext(), (String) msg.obj);
                finish();
                overridePendingTransition(R.anim.out_left_to_right, R.anim.out_right_to_left);
            }
            if (msg.what == 4) {
                // BitmapFactory.decodeStream returns null for data it cannot decode, which leaves
                // the preview blank.
                Bitmap bmp = (Bitmap) msg.obj;
                previewImage.setImageBitmap(bmp);// 显示图片
            }
            if (msg.what == 402) {
                dismissProgressDialog();
                ToastUtils.showShortToast(AbnormalRecordDetails.this,(String) msg.obj);
                // Clears this and the activities below it in the task, so Back from login cannot
                // return to screens that need a valid device.
                finishAffinity();//禁止反向返回上一个
                Intent intent = new Intent(AbnormalRecordDetails.this, LoginActivity.class);
                startActivity(intent);
            }
        }

    };

    /**
     * Starts the spinner, then posts the bare id as the body, so id 42 is sent as "42", with the
     * token header. Code 200 closes the screen, 401 shows an error and refreshes the token while
     * the screen stays so the user can retry, 402 goes to login, and anything else shows an error.
     * A reply lacking "errorMsg" or "data" makes getString throw, so even a 200 then lands in the
     * catch and shows the error toast.
     */
    private void deleteRecord(final Long id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.waitting)).sendToTarget();
                    String url = bean.ServerURL + "/api/v1/danger/remove";
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", bean.getToken());
                    String param = id + "";
                    HttpUtils.postJson(url, param, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                String errorMsg = json.getString("errorMsg");
                                String data = json.getString("data");
                                if (code == 200) {
                                    LogUtils.logDebug("删除隐患成功");
                                    handler.obtainMessage(3, "删除成功").sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                                    DeviceHelper.refreshToken(AbnormalRecordDetails.this);
                                }else if(code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.device_expired)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("删除隐患异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("删除隐患返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("删除设备Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same request and result handling as deleteRecord, but the body is a JSON object, e.g.
     * {"id":42,"remark":"fixed"}. An empty remark is sent as an empty string, and success closes
     * the screen with "处理完成".
     */
    private void processRecord(final Long id, final String remark) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.waitting)).sendToTarget();
                    String url = bean.ServerURL + "/api/v1/danger/proc";
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject param = new JSONObject();
                    param.put("id", id);
                    param.put("remark", remark);
                    HttpUtils.postJson(url, param.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                String errorMsg = json.getString("errorMsg");
                                String data = json.getString("data");
                                if (code == 200) {
                                    LogUtils.logDebug("处理隐患成功");
                                    handler.obtainMessage(3, "处理完成").sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                                    DeviceHelper.refreshToken(AbnormalRecordDetails.this);
                                }else if(code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.device_expired)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("处理隐患异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("处理隐患返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("处理设备Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Downloads the file on its own thread with a 5 s connect timeout, a 10 s read timeout and the
     * token header, then decodes the whole stream and hands the bitmap to the handler as message
     * 4. Errors are only logged: no spinner or toast is involved, so the preview just stays empty.
     */
    private void loadImage(final String url) {
        new Thread() {// 子线程
            public void run() {
                try {
                    URL u = new URL(url);
                    URLConnection connection = u.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Authorization", bean.getToken());
                    InputStream is = connection.getInputStream();// 得到文件的输入流
                    // 读取图片数据，将其解析成位图
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    handler.obtainMessage(4, bitmap).sendToTarget();
                    is.close();
                } catch (Exception e) {
                    LogUtils.logInfo("加载图片错误：" + e.getMessage());
                    e.printStackTrace();
                }
            }

            ;
        }.start();
    }

    /**
     * The null and isShowing checks let this run when no spinner exists, as in onDestroy or after
     * an earlier dismissal.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            // Cleared so that a later call skips the cancel.
            progressDialog = null;
        }
    }

    /**
     * The listeners read danger when clicked rather than when bound, which is why this can run in
     * onCreate before danger is assigned.
     */
    private void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.out_left_to_right, R.anim.out_right_to_left);
            }
        });
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProcessDialog("处理建议", danger.getId());
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// confirm
                showDeleteDialog("您确定要删除该记录吗？", danger.getId());
            }
        });
    }

    private void findViews() {
        backView = (TextView) findViewById(R.id.backView);
        deviceNameView = (TextView) findViewById(R.id.deviceNameView);
        patrolmanView = (TextView) findViewById(R.id.patrolmanView);
        createTimeView = (TextView) findViewById(R.id.createTimeView);
        statusView = (TextView) findViewById(R.id.statusView);
        nicknameView = (TextView) findViewById(R.id.nicknameView);
        procTimeView = (TextView) findViewById(R.id.procTimeView);
        remarkView = (TextView) findViewById(R.id.remarkView);
        processButton = (Button) findViewById(R.id.processButton);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        previewImage = (ImageView) findViewById(R.id.previewImage);//存储图片的控件
        videoView = (VideoView) findViewById(R.id.videoView);
    }

    /**
     * Confirmation dialog on the confirm_dialog layout. Confirm starts the delete thread and
     * closes the dialog, and the spinner from message 1 then takes over. Taps outside do not close
     * it.
     */
    private void showDeleteDialog(String msg, final Long id) {
        final Dialog dialog = new Dialog(AbnormalRecordDetails.this, R.style.MyDialog);
        dialog.setContentView(R.layout.confirm_dialog);
        TextView contentView = (TextView) dialog.findViewById(R.id.contentView);
        Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        contentView.setText(msg);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRecord(id);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The remark is read from the input only when confirm is pressed, so whatever the user typed,
     * including nothing, is sent.
     */
    private void showProcessDialog(String msg, final Long id) {
        final Dialog dialog = new Dialog(AbnormalRecordDetails.this, R.style.MyDialog);
        dialog.setContentView(R.layout.process_dialog);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        // In this layout the id contentView belongs to an EditText, not the TextView it names in
        // confirm_dialog.
        final EditText remarkInput = (EditText) dialog.findViewById(R.id.contentView);
        Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        tv_title.setText(msg);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRecord(id, remarkInput.getText().toString());
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Each call builds a new dialog and stores it in the field. Returning false from the key
     * listener leaves key handling to the dialog's defaults, so Back can still cancel it.
     */
    private void showProgressDialog(String msg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕其他区域不会让dialog消失
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Order matters: the layout, then the view lookup, then the listeners, then the record.
     * Everything after that fills views from the record.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abnormal_record_details);
        DeviceHelper.setStatusBarTransparent(this);
        findViews();
        bindListeners();
        danger = (DangerDto) getIntent().getSerializableExtra("DangerDto");
        // Only type 0 is shown as an image, and any other type is treated as video. Both fetch the
        // same view URL built from the record's uuid.
        if (danger.getType() == 0) {
            previewImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            loadImage(bean.ServerURL + "/api/v1/viewFile/view?uuid=" + danger.getUuid());
        } else {
            previewImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setMediaController(new MediaController(this));
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", bean.getToken());
            String url = bean.ServerURL + "/api/v1/viewFile/view?uuid=" + danger.getUuid();
            // The header map goes with the URI, so the video stream request also carries the
            // token.
            videoView.setVideoURI(Uri.parse(url), headers);
            videoView.start();
        }
        // Processed records hide the Process button entirely (GONE). The authority check below may
        // later set it to INVISIBLE instead.
        if (danger.isProc()) {
            processButton.setVisibility(View.GONE);
            statusView.setText("已处理");
        } else {
            statusView.setText("未处理");
        }
        deviceNameView.setText(danger.getDeviceName());
        patrolmanView.setText(danger.getPatrolmanName());
        // A null time leaves that field with its layout text.
        if (danger.getCreateTime() != null) {
            createTimeView.setText(DateUtils.formatTime(danger.getCreateTime().longValue(), "yyyy-MM-dd HH:mm:ss"));
        }
        nicknameView.setText(danger.getNickname());
        if (danger.getProcTime() != null) {
            procTimeView.setText(DateUtils.formatTime(danger.getProcTime().longValue(), "yyyy-MM-dd HH:mm:ss"));
        }
        remarkView.setText(danger.getRemark());
        //屏蔽按键
        if(!bean.isSuperAdmin() && !bean.getListAuthority().contains("3161000")){
            // Non-super-admins need authority "3161000" to see Process and "3162000" to see
            // Delete. INVISIBLE keeps the button's space in the layout.
            processButton.setVisibility(View.INVISIBLE);
        }
        if(!bean.isSuperAdmin() && !bean.getListAuthority().contains("3162000")){
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dropping queued messages first stops a late toast, close or bitmap from reaching a destroyed
     * screen. Dismissing the spinner avoids a dialog outliving its window.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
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
