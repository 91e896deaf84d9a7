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
        b.route("POST", "/areas", c -> {
            Map<String, Object> parent = c.store.find("areas", c.lng("parentId"), c.customer());
            String name = c.required("name");
            c.store.table("areas").insert(map("customerId", c.customer(), "parentId", parent.get("id"),
                    "name", name, "description", c.str("description") == null ? "" : c.str("description")));
            c.log("添加部门：" + name);
            return null;
        });
        b.route("PUT", "/areas", c -> {
            Map<String, Object> area = c.store.find("areas", c.lng("id"), c.customer());
            area.put("name", c.required("name"));
            area.put("description", c.str("description"));
            c.log("修改部门：" + area.get("name"));
            return null;
        });
        b.route("DELETE", "/areas/{id}", c -> {
            Map<String, Object> area = c.store.find("areas", c.lng("id"), c.customer());
            if (area.get("parentId") == null) {
                throw new Backend.Fail(110005, "不能删除顶级部门");
            }
            if (!c.store.table("areas").where(a -> area.get("id").equals(a.get("parentId"))).isEmpty()) {
                throw new Backend.Fail(110001, "该部门下有子部门，不能删除");
            }
            // A department still holding accounts, patrolmen, checkpoints, lines or devices is kept.
            for (String table : new String[]{"users", "patrolmen", "checkpoints", "lines", "devices", "deviceRegists", "planEmails"}) {
                if (!c.store.table(table).where(row -> area.get("id").equals(row.get("areaId"))).isEmpty()) {
                    throw new Backend.Fail(110002, "该部门下还有数据，不能删除");
                }
            }
            c.store.table("areas").remove((Long) area.get("id"));
            c.log("删除部门：" + area.get("name"));
            return null;
        });

        b.route("GET", "/privileges", c -> {
            c.session();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = 0; i < PRIVILEGES.length; i += 2) {
                String parent = parent(PRIVILEGES[i]);
                rows.add(map("id", Long.valueOf(PRIVILEGES[i]), "parentId", parent == null ? null : Long.valueOf(parent),
                        "name", PRIVILEGES[i + 1]));
            }
            return rows;
        });
        b.route("GET", "/roles", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> role : c.store.table("roles").of(c.customer())) {
                List<Map<String, Object>> privileges = new ArrayList<>();
                for (Object code : (List<?>) role.get("privilegeIds")) {
                    privileges.add(map("id", Long.valueOf(code.toString()), "name", privilegeName(code.toString())));
                }
                rows.add(map("id", role.get("id"), "name", role.get("name"), "description", role.get("description"),
                        "privileges", privileges));
            }
            return rows;
        });
        b.route("POST", "/roles", c -> {
            Map<String, Object> role = map("customerId", c.customer());
            saveRole(c, role);
            c.store.table("roles").insert(role);
            c.log("添加权限组：" + role.get("name"));
            return null;
        });
        b.route("PUT", "/roles", c -> {
            Map<String, Object> role = c.store.find("roles", c.lng("id"), c.customer());
            saveRole(c, role);
            c.log("修改权限组：" + role.get("name"));
            return null;
        });
        b.route("DELETE", "/roles/{id}", c -> {
            Map<String, Object> role = c.store.find("roles", c.lng("id"), c.customer());
            c.store.table("roles").remove((Long) role.get("id"));
            for (Map<String, Object> user : c.store.table("users").of(c.customer())) {
                ((List<?>) user.get("roleIds")).remove(role.get("id"));
            }
            c.log("删除权限组：" + role.get("name"));
            return null;
        });

        b.route("GET", "/users", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> user : c.store.table("users").of(c.customer())) {
                List<Map<String, Object>> roles = new ArrayList<>();
                for (Object roleId : (List<?>) user.get("roleIds")) {
                    roles.add(map("id", roleId, "name", c.store.name("roles", roleId)));
                }
                rows.add(map("id", user.get("id"), "username", user.get("username"), "nickname", user.get("nickname"),
                        "areaId", user.get("areaId"), "areaName", c.store.name("areas", user.get("areaId")),
                        "createTime", user.get("createTime"), "roleDtos", roles));
            }
            return c.page(rows);
        });
        b.route("POST", "/users", c -> {
            // A new admin gets this password until someone resets it (PUT /users/{id}/pwd).
            Map<String, Object> user = map("customerId", c.customer(), "password", Backend.passwordForm(DEFAULT_PASSWORD),
                    "superAdmin", false, "firstLogin", true, "imeis", new ArrayList<String>());
            saveUser(c, user);
            c.store.table("users").insert(user);
            c.log("添加管理员：" + user.get("nickname"));
            return null;
        });
        b.route("PUT", "/users", c -> {
            Map<String, Object> user = c.store.find("users", c.lng("id"), c.customer());
            saveUser(c, user);
            c.log("修改管理员：" + user.get("nickname"));
            return null;
        });
        b.route("DELETE", "/users/{id}", c -> {
            Map<String, Object> user = c.store.find("users", c.lng("id"), c.customer());
            if (Boolean.TRUE.equals(user.get("superAdmin"))) {
                throw new Backend.Fail(501, "不能删除超级管理员");
            }
            c.store.table("users").remove((Long) user.get("id"));
            c.backend.sessions.values().removeIf(s -> s.userId == (Long) user.get("id"));
            c.log("删除管理员：" + user.get("nickname"));
            return null;
        });
        b.route("PUT", "/users/{id}/pwd", c -> {
            Map<String, Object> user = c.store.find("users", c.lng("id"), c.customer());
            if (!c.required("newPwd").equals(c.str("rePwd"))) {
                throw new Backend.Fail(501, "两次密码不一致");
            }
            user.put("password", c.str("newPwd"));
            c.log("重置密码：" + user.get("nickname"));
            return null;
        });

        b.route("GET", "/patrolman", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> man : c.store.table("patrolmen").of(c.customer())) {
                rows.add(map("id", man.get("id"), "name", man.get("name"), "areaId", man.get("areaId"),
                        "areaName", c.store.name("areas", man.get("areaId")), "card", man.get("card"),
                        "remark", man.get("remark"), "createTime", man.get("createTime")));
            }
            return rows;
        });
        b.route("GET", "/patrolmans", c -> {
            String search = c.str("search") == null ? "" : c.str("search");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> man : c.store.table("patrolmen").of(c.customer())) {
                if (String.valueOf(man.get("name")).contains(search) || String.valueOf(man.get("card")).contains(search)) {
                    rows.add(map("id", man.get("id"), "name", man.get("name")));
                }
            }
            return c.page(rows);
        });
        b.route("GET", "/areas/{id}/patrolmans/", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> man : c.store.table("patrolmen").of(c.customer())) {
                if (c.lng("id").equals(man.get("areaId"))) {
                    rows.add(map("id", man.get("id"), "name", man.get("name")));
                }
            }
            return rows;
        });
        b.route("POST", "/patrolmans", c -> {
            Map<String, Object> man = map("customerId", c.customer());
            savePatrolman(c, man);
            c.store.table("patrolmen").insert(man);
            c.log("添加巡检人员：" + man.get("name"));
            return null;
        });
        b.route("PUT", "/patrolmans", c -> {
            Map<String, Object> man = c.store.find("patrolmen", c.lng("id"), c.customer());
            savePatrolman(c, man);
            c.log("修改巡检人员：" + man.get("name"));
            return null;
        });
        b.route("DELETE", "/patrolmans/{id}", c -> {
            Map<String, Object> man = c.store.find("patrolmen", c.lng("id"), c.customer());
            c.store.table("patrolmen").remove((Long) man.get("id"));
            c.log("删除巡检人员：" + man.get("name"));
            return null;
        });
    }

    /** The password of a new admin. */
    public static final String DEFAULT_PASSWORD = "123456";

    private static void saveRole(Call c, Map<String, Object> role) {
        role.put("name", c.required("name"));
        role.put("description", c.str("description") == null ? "" : c.str("description"));
        List<String> codes = new ArrayList<>();
        for (Long id : c.ids("privileges")) {
            codes.add(id.toString());
        }
        role.put("privilegeIds", codes);
    }

    private static void saveUser(Call c, Map<String, Object> user) {
        String username = c.required("username");
        Map<String, Object> holder = AccountApi.byName(c.store, username);
        if (holder != null && holder != user) {
            throw new Backend.Fail(100001, "手机号码已存在");
        }
        String nickname = c.required("nickname");
        Object areaId = c.store.find("areas", c.lng("areaId"), c.customer()).get("id");
        List<Long> roleIds = new ArrayList<>();
        for (Long id : c.ids("roleDtos")) {
            roleIds.add((Long) c.store.find("roles", id, c.customer()).get("id"));
        }
        user.put("username", username);
        user.put("nickname", nickname);
        user.put("areaId", areaId);
        user.put("roleIds", roleIds);
    }

    private static void savePatrolman(Call c, Map<String, Object> man) {
        String card = c.required("card");
        if (c.store.table("patrolmen").of(c.customer()).stream().anyMatch(p -> p != man && card.equals(p.get("card")))) {
            throw new Backend.Fail(501, "卡号已存在");
        }
        String name = c.required("name");
        Object areaId = c.store.find("areas", c.lng("areaId"), c.customer()).get("id");
        man.put("name", name);
        man.put("card", card);
        man.put("areaId", areaId);
        man.put("remark", c.str("remark") == null ? "" : c.str("remark"));
    }

    private static String privilegeName(String code) {
        for (int i = 0; i < PRIVILEGES.length; i += 2) {
            if (PRIVILEGES[i].equals(code)) {
                return PRIVILEGES[i + 1];
            }
        }
        return "";
    }

    /**
     * A code's parent in the catalogue: the longest other code that its digits extend, else none. The 7-digit
     * codes extend only each other or a top-level code (3160000 hangs under 300000, 3161000 under 3160000).
     */
    static String parent(String code) {
        String best = null;
        for (int i = 0; i < PRIVILEGES.length; i += 2) {
            String other = PRIVILEGES[i];
            String stem = other.replaceAll("0+$", "");
            if (!other.equals(code) && code.startsWith(stem) && (other.length() == code.length() || stem.length() == 1)
                    && (best == null || stem.length() > best.replaceAll("0+$", "").length())) {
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
