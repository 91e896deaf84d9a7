/*
 * Shows the details of one alarm passed as a Serializable AlarmDto under the "AlarmDto" extra by
 * the alarm list, filling each text view once in onCreate. The back button finishes the screen
 * with the same animation the list uses.
 */
package com.raltenia.wmf.huamanage101k;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltenia.wmf.bean.AlarmDto;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;

public class WarningRecordDetails extends BaseActivity {

    private TextView backButton;
    private TextView deviceNameView;
    private TextView deviceCodeView;
    private TextView patrolmanNameView;
    private TextView createTimeView;
    private TextView statusView;
    private TextView lookUserNameView;
    private TextView lookTimeView;
    private TextView remarkView;

    /**
     * Record read from the launching Intent; it is not changed after it is read.
     */
    private AlarmDto alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warning_records_details);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();

        // The extra must be present, since the calls below use the record without a null check.
        alarm = (AlarmDto) getIntent().getSerializableExtra("AlarmDto");
        deviceNameView.setText(alarm.getDeviceName());
        deviceCodeView.setText(alarm.getDeviceCode());
        patrolmanNameView.setText(alarm.getPatrolmanName());
        createTimeView.setText(DateUtils.formatTime(alarm.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
        // The status wording matches the handled and unhandled text in the list rows.
        if (alarm.isLook()) {
            statusView.setText("已处理");
        } else {
            statusView.setText("未处理");
        }
        lookUserNameView.setText(alarm.getLookUserName());
        // The handled time is shown only when it is set; otherwise the view keeps its layout text.
        if (alarm.getLookTime() != null) {
            lookTimeView.setText(DateUtils.formatTime(alarm.getLookTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        remarkView.setText(alarm.getRemark());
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

    /**
     * The view ids must exist in warning_records_details, because onCreate writes to each of these
     * views.
     */
    private void initViews() {
        backButton = findViewById(R.id.back);
        deviceNameView = findViewById(R.id.deviceName);
        deviceCodeView = findViewById(R.id.deviceNumber);
        patrolmanNameView = findViewById(R.id.patrolmanName);
        createTimeView = findViewById(R.id.createTime);
        statusView = findViewById(R.id.status);
        lookUserNameView = findViewById(R.id.lookUserName);
        lookTimeView = findViewById(R.id.lookTime);
        remarkView = findViewById(R.id.remark);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.out_to_right);
            }
        });
    }
}
