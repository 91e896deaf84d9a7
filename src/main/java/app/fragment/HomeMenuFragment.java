/*
 * Builds the home menu of eleven entries, each of which opens a management screen. Every click
 * reads the shared Bean singleton at that moment. A super admin goes straight through; anyone else
 * gets the screen only if their authority list holds that entry's six-digit code, and otherwise
 * sees a short insufficient-authority toast. onCreateView finds all eleven layouts first and only
 * then wires the listeners, because setupClickListeners dereferences every field. The handlers
 * receive the inflated view's context and cast it to Activity for the transition animation.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.huamanage101k.AdminAccount;
import com.raltenia.wmf.huamanage101k.AuthorityManager;
import com.raltenia.wmf.huamanage101k.ClockManager;
import com.raltenia.wmf.huamanage101k.DepartmentManager;
import com.raltenia.wmf.huamanage101k.DeviceManager;
import com.raltenia.wmf.huamanage101k.EmailManager;
import com.raltenia.wmf.huamanage101k.LineManager;
import com.raltenia.wmf.huamanage101k.NodeManager;
import com.raltenia.wmf.huamanage101k.PatrolAccount;
import com.raltenia.wmf.huamanage101k.PlanManager;
import com.raltenia.wmf.huamanage101k.R;
import com.raltenia.wmf.huamanage101k.TalkManager;
import com.raltenia.wmf.utils.ToastUtils;

/**
 * 首页菜单
 */
public class HomeMenuFragment extends Fragment {
    private LinearLayout lineLayout;//线路管理
    private LinearLayout nodeLayout;//站点管理
    private LinearLayout planLayout;//巡更计划
    private LinearLayout deviceLayout;//设备管理
    private LinearLayout emailLayout;//邮件管理
    private LinearLayout authorityLayout;//权限管理
    private LinearLayout clockLayout;//打卡管理
    private LinearLayout departmentLayout;//部门管理
    private LinearLayout patrolLayout;//巡更员账户
    private LinearLayout talkLayout;//对讲平台管理
    private LinearLayout adminLayout;//管理员账户
    /**
     * Fetched once per fragment, but isSuperAdmin and getListAuthority are queried on every click.
     * Authority changes made later in the singleton therefore take effect without recreating the
     * view.
     */
    private Bean bean = Bean.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_menu, container, false);
        nodeLayout = ((LinearLayout) view.findViewById(R.id.node_layout));
        lineLayout = ((LinearLayout) view.findViewById(R.id.line_layout));
        planLayout = ((LinearLayout) view.findViewById(R.id.plan_layout));
        deviceLayout = ((LinearLayout) view.findViewById(R.id.device_layout));
        emailLayout = ((LinearLayout) view.findViewById(R.id.email_layout));
        authorityLayout = ((LinearLayout) view.findViewById(R.id.authority_layout));
        clockLayout = ((LinearLayout) view.findViewById(R.id.clock_layout));
        departmentLayout = ((LinearLayout) view.findViewById(R.id.department_layout));
        patrolLayout = ((LinearLayout) view.findViewById(R.id.patrol_layout));
        talkLayout = ((LinearLayout) view.findViewById(R.id.talk_layout));
        adminLayout = ((LinearLayout) view.findViewById(R.id.admin_layout));
        // view.getContext() must be an Activity, since each handler casts it to call
        // overridePendingTransition.
        setupClickListeners(view.getContext());
        return view;
    }

    /**
     * 设置点击事件
     */
    private void setupClickListeners(final Context context) {
        //线路管理
        lineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Super admins skip the code check; everyone else needs "210000" in
                // getListAuthority(). For example, an account whose list holds only "220000" gets
                // the toast here but reaches the station screen in the next handler.
                if (bean.isSuperAdmin()) {
                    // The fade/hold pair passed to overridePendingTransition only applies when
                    // called right after startActivity, which is why each branch repeats the call
                    // immediately after starting the screen.
                    Intent intent = new Intent(context, LineManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    if (bean.getListAuthority().contains("210000")) {
                        Intent intent = new Intent(context, LineManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        // A denied click stays on this screen. The toast is the only feedback, and
                        // the click is not remembered or retried.
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //站点管理
        nodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The super-admin branch and the code branch build the same Intent separately, so
                // a change of target screen or animation has to be made in both places.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, NodeManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "220000" gates the station screen. Holding it opens only this entry, because
                    // each handler tests its own code alone.
                    if (bean.getListAuthority().contains("220000")) {
                        Intent intent = new Intent(context, NodeManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //巡更计划
        planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because isSuperAdmin is checked first, a super admin reaches the plan screen
                // even when the authority list is empty.
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, PlanManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "230000" gates the patrol plan screen.
                    if (bean.getListAuthority().contains("230000")) {
                        Intent intent = new Intent(context, PlanManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //设备管理
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, DeviceManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "240000" gates device management. Holding several codes never widens access
                    // beyond the screens those exact codes name.
                    if (bean.getListAuthority().contains("240000")) {
                        Intent intent = new Intent(context, DeviceManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //邮件管理
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, EmailManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "430000" gates email management. For example, a list holding just "430000"
                    // opens this entry and gets the toast for the other ten.
                    if (bean.getListAuthority().contains("430000")) {
                        Intent intent = new Intent(context, EmailManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //权限管理
        authorityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, AuthorityManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "140000" gates the authority management screen, checked against the list as
                    // it stands at the moment of the click.
                    if (bean.getListAuthority().contains("140000")) {
                        Intent intent = new Intent(context, AuthorityManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //打卡管理
        clockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    // If the target activity is not declared in the manifest, startActivity throws
                    // ActivityNotFoundException, and nothing here catches it.
                    Intent intent = new Intent(context, ClockManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "250000" gates clock-in management.
                    if (bean.getListAuthority().contains("250000")) {
                        Intent intent = new Intent(context, ClockManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //部门管理
        departmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, DepartmentManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "130000" gates department management; the code branch is reached only when
                    // isSuperAdmin() is false.
                    if (bean.getListAuthority().contains("130000")) {
                        Intent intent = new Intent(context, DepartmentManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //对讲平台管理
        talkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, TalkManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "280000" gates intercom platform management.
                    if (bean.getListAuthority().contains("280000")) {
                        Intent intent = new Intent(context, TalkManager.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //巡更员账户
        patrolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, PatrolAccount.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "120000" gates the patrol officer account screen.
                    if (bean.getListAuthority().contains("120000")) {
                        Intent intent = new Intent(context, PatrolAccount.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });

        //管理员账户
        adminLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, AdminAccount.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                } else {
                    // "110000" gates the administrator account screen, so a non-super admin
                    // holding this code can open it too.
                    if (bean.getListAuthority().contains("110000")) {
                        Intent intent = new Intent(context, AdminAccount.class);
                        startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.fade, R.anim.hold);
                    } else {
                        ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                    }
                }
            }
        });
    }
}
