/*
 * Shows ten cards that lead to record and statistics screens, and lets a tap through only for a
 * super admin or a user holding that card's code. onCreateView inflates fragment_records, stores
 * each card in a field and then calls bindLister, which attaches one click listener per card.
 * Every listener reads the Bean object at tap time, not at setup. A permitted tap starts the
 * screen and overrides its transition. A refused tap shows a short toast instead.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.huamanage101k.AbnormalRecordActivity;
import com.raltenia.wmf.huamanage101k.AssessmentRecordActivity;
import com.raltenia.wmf.huamanage101k.AssessmentStatisticsActivity;
import com.raltenia.wmf.huamanage101k.FallRecordActivity;
import com.raltenia.wmf.huamanage101k.OperateLogActivity;
import com.raltenia.wmf.huamanage101k.PatrolRecordActivity;
import com.raltenia.wmf.huamanage101k.PatrolStatisticsActivity;
import com.raltenia.wmf.huamanage101k.R;
import com.raltenia.wmf.huamanage101k.TaskShiftsActivity;
import com.raltenia.wmf.huamanage101k.TestRecordActivity;
import com.raltenia.wmf.huamanage101k.WarningRecordActivity;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

public class RecordMenuFragment extends Fragment {

    /**
     * One field per menu card, assigned by the lookups in onCreateView and then used by bindLister
     * to attach that card's listener; no other code reads them.
     */
    private CardView cv_patrolRecord;
    private CardView cv_patrolStatistics;
    private CardView cv_warningRecord;
    private CardView cv_taskShifts;
    private CardView cv_fallRecord;
    private CardView cv_abnormalRecord;
    private CardView cv_testRecord;
    private CardView cv_operateLog;
    private CardView cv_assessmentRecord;
    private CardView cv_assessmentStatistics;
    /**
     * Taken from Bean.getInstance when this fragment object is created; the listeners ask it for
     * isSuperAdmin and getListAuthority at tap time, so the answer reflects whatever it holds at
     * that moment rather than at view creation.
     */
    private Bean bean = Bean.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; container is still passed so the layout root gets matching layout params.
        View view = inflater.inflate(R.layout.fragment_records, container, false);
        // All ten lookups must succeed before bindLister runs, since it calls setOnClickListener
        // on each field with no null check; an id missing from fragment_records would throw there.
        cv_assessmentStatistics = (CardView) view.findViewById(R.id.cv_assessmentStatistics);
        cv_assessmentRecord = (CardView) view.findViewById(R.id.cv_assessmentRecord);
        cv_patrolStatistics = (CardView) view.findViewById(R.id.cv_patrolStatistics);
        cv_patrolRecord = (CardView) view.findViewById(R.id.cv_patrolRecord);
        cv_warningRecord = (CardView) view.findViewById(R.id.cv_warningRecord);
        cv_taskShifts = (CardView) view.findViewById(R.id.cv_taskShifts);
        cv_fallRecord = (CardView) view.findViewById(R.id.cv_fallRecord);
        cv_abnormalRecord = (CardView) view.findViewById(R.id.cv_abnormalRecord);
        cv_testRecord = (CardView) view.findViewById(R.id.cv_testRecord);
        cv_operateLog = (CardView) view.findViewById(R.id.cv_operateLog);
        TextView tv_title = (TextView) view.findViewById(R.id.bd_title);
        // Each listener builds its Intent from this context and casts it to Activity for the
        // transition call, so a context that is not an Activity would throw on the first tap.
        bindLister(view.getContext());
        return view;
    }

    @Override
    public void onResume() {
        // Only logs on each resume; nothing is rebuilt, so the cards keep the listeners attached
        // when the view was created.
        LogUtils.logInfo("刷新了第三界面");
        super.onResume();
    }

    /**
     * Every card gets the same three-way rule: a super admin always passes, other users pass only
     * when getListAuthority contains that card's code, and the rest see the authorityInsufficient
     * toast. context is captured by each anonymous listener and so lives as long as the views do.
     */
    private void bindLister(Context context) {
        //考核统计
        cv_assessmentStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The super-admin test runs first, so a super admin opens the screen even when the
                // rights value holds no codes at all; the code check is never reached for them.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, AssessmentStatisticsActivity.class);
                    // startActivity here is the fragment's method; overridePendingTransition must
                    // come right after it because it only changes the transition of the launch
                    // just requested, and both branches pass the same pair of values.
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("330000")) {    //330000 考核统计
                    Intent intent = new Intent(context, AssessmentStatisticsActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    // The toast is the only feedback on refusal; nothing is logged and no screen
                    // opens.
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        //考核记录
        cv_assessmentRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the card above, with only the target screen and the code checked
                // changed; an edit to one block does not carry over to the others.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, AssessmentRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("390000")) {    //390000 考核记录
                    Intent intent = new Intent(context, AssessmentRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        //巡更统计
        cv_patrolStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked case: a user who is not a super admin and whose rights hold only "310000"
                // gets the toast on this card, while the patrol record card below opens, because
                // each card checks only its own code.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, PatrolStatisticsActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("3140000")) {    //3140000 巡更统计
                    Intent intent = new Intent(context, PatrolStatisticsActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        //巡更记录
        cv_patrolRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This card needs "310000"; holding one of the two patrol codes never unlocks the
                // other patrol screen.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, PatrolRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("310000")) { //310000 巡更记录
                    Intent intent = new Intent(context, PatrolRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });

        //任务班次
        cv_taskShifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches build an identical Intent; the if only decides whether to launch,
                // so a new target class has to be changed in both.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, TaskShiftsActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("3150000")) {    //3150000排班记录
                    Intent intent = new Intent(context, TaskShiftsActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });

        //报警记录
        cv_warningRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Warning records follow the same rule; the launch context is the one captured in
                // bindLister, not the clicked view v, which no listener here uses.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, WarningRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("340000")) { //340000 报警记录
                    Intent intent = new Intent(context, WarningRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        //跌倒记录
        cv_fallRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, FallRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("320000")) {    //320000跌倒记录
                    Intent intent = new Intent(context, FallRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        //巡更人员异常记录
        cv_abnormalRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The abnormal-record code is checked with the same contains call as the others,
                // so its match rule is whatever contains means for the value getListAuthority
                // returns.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, AbnormalRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("3160000")) {   //3160000 巡更人员异常记录
                    Intent intent = new Intent(context, AbnormalRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        //测试记录
        cv_testRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Test records: if the rights value holds no codes, only the super-admin branch
                // can open this screen.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, TestRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("3130000")) {   //3130000 测试记录
                    Intent intent = new Intent(context, TestRecordActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        //操作日志
        cv_operateLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Last of the ten blocks; removing a card from fragment_records means removing its
                // field, its lookup in onCreateView and its block here together, or the lookup or
                // listener call will fail.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, OperateLogActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("420000")) {    //420000 操作日志
                    Intent intent = new Intent(context, OperateLogActivity.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(
                            2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
    }

}
