/*
 * Part of the backend stand-in (see Backend): admin users, roles, the privilege catalogue, departments (areas)
 * and patrolmen.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Store.map;

public class OrgApi {
    /** The privilege catalogue: code, then name (the client's permission codes, SystemFuctionsDefault). */
    static final String[] PRIVILEGES = {
            "100000", "组织管理", "110000", "管理员", "111000", "添加管理员", "112000", "修改管理员", "113000", "删除管理员",
            "114000", "重置密码", "120000", "巡检人员", "121000", "添加巡检人员", "122000", "修改巡检人员",
            "123000", "删除巡检人员", "130000", "部门管理", "131000", "添加部门", "132000", "修改部门", "133000", "删除部门",
            "140000", "权限管理", "141000", "添加权限", "142000", "修改权限", "143000", "删除权限",
            "200000", "巡检管理", "210000", "线路管理", "211000", "添加线路", "212000", "修改线路", "213000", "删除线路",
            "214000", "线路巡检点", "214100", "添加线路巡检点", "214200", "修改线路巡检点", "214300", "删除线路巡检点",
            "214400", "线路巡检点排序", "220000", "巡检点管理", "221000", "添加巡检点", "222000", "修改巡检点",
            "223000", "删除巡检点", "230000", "计划管理", "231000", "添加计划", "232000", "删除计划", "233000", "修改计划",
            "240000", "巡检器管理", "241000", "添加巡检器", "242000", "修改巡检器", "243000", "删除巡检器",
            "250000", "闹铃组", "280000", "对讲组", "280100", "添加对讲组", "280200", "修改对讲组", "280300", "删除对讲组",
            "280400", "添加对讲设备", "280500", "移除对讲设备",
            "300000", "记录查看", "310000", "巡更记录", "3130000", "测试记录", "3140000", "巡检统计", "3150000", "排班记录",
            "3160000", "隐患上报", "3161000", "处理隐患", "3162000", "删除隐患", "320000", "跌倒记录", "321000", "处理跌倒",
            "330000", "考核统计", "340000", "报警记录", "390000", "考核记录", "390100", "撤销考核",
            "400000", "系统管理", "420000", "操作日志", "430000", "报表邮件"};

    static void register(Backend b) {
        b.route("GET", "/areas", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> area : c.store.table("areas").of(c.customer())) {
                rows.add(map("id", area.get("id"), "parentId", area.get("parentId"), "name", area.get("name"),
                        "description", area.get("description")));
            }
            return rows;
        });
    }

    /** A code's parent in the catalogue: the longest other code that its digits extend, else none. */
    static String parent(String code) {
        String best = null;
        for (int i = 0; i < PRIVILEGES.length; i += 2) {
            String other = PRIVILEGES[i];
            String stem = other.replaceAll("0+$", "");
            if (!other.equals(code) && code.startsWith(stem) && (best == null || stem.length() > best.replaceAll("0+$", "").length())) {
                best = other;
            }
        }
        return best;
    }

    /** The permission codes of a user: every code for a super admin, else those of the user's roles. */
    static List<String> perms(Store store, Map<String, Object> user) {
        Set<String> codes = new LinkedHashSet<>();
        if (Boolean.TRUE.equals(user.get("superAdmin"))) {
            for (int i = 0; i < PRIVILEGES.length; i += 2) {
                codes.add(PRIVILEGES[i]);
            }
        } else {
            for (Object roleId : (List<?>) user.get("roleIds")) {
                Map<String, Object> role = store.table("roles").get(((Number) roleId).longValue());
                if (role != null) {
                    for (Object code : (List<?>) role.get("privilegeIds")) {
                        codes.add(code.toString());
                    }
                }
            }
        }
        return new ArrayList<>(codes);
    }
}
