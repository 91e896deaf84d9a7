/*
 * Part of the backend stand-in (see Backend): log-in and its confirmations, token renewal, registration, password
 * recovery, account cancellation, the own-account calls, feedback and the update check.
 */
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static backend.Store.map;

public class AccountApi {
    /** Minutes an access token lives (then 401 until renewed), days a new customer's licence runs. */
    static long tokenMinutes = Long.getLong("backend.tokenMinutes", 30);
    static long licenceDays = Long.getLong("backend.licenceDays", 365);
    /** The app version that the update check announces (0: none newer). */
    public static double appVersion = Double.parseDouble(System.getProperty("backend.appVersion", "0"));

    static void register(Backend b) {
        b.route("GET", "/login_android", c -> login(c, c.required("username"), c.str("password"), c.str("imei")));
        b.route("POST", "/sendSms", c -> {
            Store.Session pending = pending(c);
            b.sendSms(user(c, pending).get("username").toString(), "login");
            return null;
        });
        b.route("POST", "/login_android_sms", c -> {
            Store.Session pending = pending(c);
            Map<String, Object> user = user(c, pending);
            b.checkSms(user.get("username").toString(), "login", c.str("code"));
            return confirm(c, pending, user);
        });
        b.route("POST", "/login_android_device", c -> {
            Store.Session pending = pending(c);
            String code = c.str("code");
            if (c.store.table("devices").of(pending.customerId).stream().noneMatch(d -> d.get("code").equals(code))) {
                throw new Backend.Fail(502, "设备号错误");
            }
            return confirm(c, pending, user(c, pending));
        });
        b.route("GET", "/refreshToken", c -> {
            Store.Session old = c.backend.sessions.get(String.valueOf(c.headerToken()));
            if (old == null || old.revoked || !c.headerToken().equals(old.refreshToken)) {
                throw new Backend.Fail(402, "登录已失效，请重新登录");
            }
            c.backend.sessions.remove(old.token);
            old.token = Backend.randomCode("0123456789abcdef", 32);
            old.expiresAt = System.currentTimeMillis() + tokenMinutes * 60_000;
            c.backend.sessions.put(old.token, old);
            return sessionData(c, old, c.store.table("users").get(old.userId));
        });

        for (String flow : new String[]{"regist", "resetPwd"}) {
            b.route("GET", "/" + flow + "/captcha", c -> captcha(c));
            b.route("POST", "/" + flow + "/sendSmsCodeEx", c -> {
                String phone = c.required("username");
                String key = c.str("captchaKey");
                String code = key == null ? null : c.backend.captchaCodes.remove(key);
                if (code == null || !code.equalsIgnoreCase(String.valueOf(c.str("captchaCode")))) {
                    throw new Backend.Fail(501, "图形验证码错误");
                }
                boolean exists = byName(c.store, phone) != null;
                if (flow.equals("regist") && exists) {
                    throw new Backend.Fail(100001, "手机号码已存在");
                }
                if (flow.equals("resetPwd") && !exists) {
                    throw new Backend.Fail(501, "用户不存在");
                }
                c.backend.sendSms(phone, flow);
                return null;
            });
            b.route("POST", "/" + flow + "/validSmsCode", c -> {
                String phone = c.required("username");
                c.backend.checkSms(phone, flow, c.str("code"));
                String token = Backend.randomCode("0123456789abcdef", 32);
                c.store.table("flowTokens").insert(map("token", token, "phone", phone, "purpose", flow));
                return token;
            });
        }
        b.route("POST", "/regist/validDeviceCode", c -> {
            flow(c, "regist");
            if (!freeDeviceCode(c.store, c.str("code"))) {
                throw new Backend.Fail(501, "巡检器设备号错误");
            }
            return null;
        });
        b.route("POST", "/regist/doRegist", c -> {
            String phone = flow(c, "regist");
            c.backend.checkSms(phone, "regist", c.str("smsCode"));
            if (byName(c.store, phone) != null) {
                throw new Backend.Fail(100001, "手机号码已存在");
            }
            String codes = c.required("deviceCodes");
            for (String code : codes.split(",")) {
                if (!freeDeviceCode(c.store, code.trim())) {
                    throw new Backend.Fail(501, "巡检器设备号错误");
                }
            }
            registerCustomer(c.store, phone, c.required("password"), c.required("customerName"),
                    c.required("nickname"), codes);
            return null;
        });
        b.route("POST", "/resetPwd/doResetPwd", c -> {
            String phone = flow(c, "resetPwd");
            c.backend.checkSms(phone, "resetPwd", c.str("smsCode"));
            byName(c.store, phone).put("password", c.required("newPwd"));
            return null;
        });
        b.route("POST", "/cancelAccount/sendSmsCode", c -> {
            String phone = c.required("username");
            if (byName(c.store, phone) == null) {
                throw new Backend.Fail(501, "参数错误");
            }
            c.backend.sendSms(phone, "cancel");
            return null;
        });
        b.route("POST", "/cancelAccount/doCancel", c -> {
            String phone = c.required("username");
            c.backend.checkSms(phone, "cancel", c.str("smsCode"));
            Map<String, Object> user = byName(c.store, phone);
            c.store.table("users").remove((Long) user.get("id"));
            revoke(c.backend, (Long) user.get("id"));
            return null;
        });

        b.route("POST", "/changePwd", c -> {
            Map<String, Object> user = c.user();
            if (!Objects.equals(user.get("password"), c.str("oldPwd"))) {
                throw new Backend.Fail(301, "原密码错误");
            }
            if (!Objects.equals(c.required("newPwd"), c.str("rePwd"))) {
                throw new Backend.Fail(501, "两次密码不一致");
            }
            user.put("password", c.str("newPwd"));
            c.log("修改密码");
            return null;
        });
        b.route("POST", "/changeNickname", c -> {
            c.user().put("nickname", c.required("nickname"));
            c.log("修改名称");
            return null;
        });
        b.route("POST", "/sendChangeMobileSmsCode", c -> {
            String mobile = changeMobileCheck(c);
            c.backend.sendSms(mobile, "changeMobile");
            return null;
        });
        b.route("GET", "/validChangeSmsCode", c -> {
            c.session();
            c.backend.checkSms(c.required("newMobile"), "changeMobile", c.str("smsCode"));
            return null;
        });
        b.route("POST", "/doChangeMobile", c -> {
            String mobile = changeMobileCheck(c);
            c.backend.checkSms(mobile, "changeMobile", c.str("smsCode"));
            Map<String, Object> user = c.user();
            user.put("username", mobile);
            if (c.str("nickname") != null && !c.str("nickname").isEmpty()) {
                user.put("nickname", c.str("nickname"));
            }
            c.log("修改手机号");
            revoke(c.backend, (Long) user.get("id"));
            return null;
        });
        b.route("POST", "/feedbacks", c -> {
            c.store.table("feedbacks").insert(map("customerId", c.customer(), "userId", c.session().userId,
                    "content", c.required("content")));
            c.log("意见反馈");
            return null;
        });
        b.route("GET", "/apk/UpdateApp.html", c -> new Backend.Raw("application/json",
                Backend.JSON.writeValueAsBytes(map("version", appVersion, "description", "", "apkurl", ""))));
    }

    /** Registers a customer: its root department, its super admin and its devices. Returns the admin's row. */
    public static Map<String, Object> registerCustomer(Store store, String phone, String password, String company,
                                                       String nickname, String deviceCodes) {
        Map<String, Object> customer = store.table("customers").insert(map("name", company,
                "expireTime", System.currentTimeMillis() + licenceDays * 24 * 3600_000L));
        Object customerId = customer.get("id");
        Map<String, Object> root = store.table("areas").insert(map("customerId", customerId, "parentId", null,
                "name", company, "description", ""));
        for (String code : deviceCodes.split(",")) {
            if (!code.trim().isEmpty()) {
                DeviceApi.newDevice(store, (Long) customerId, code.trim(), code.trim(), (Long) root.get("id"));
            }
        }
        return store.table("users").insert(map("customerId", customerId, "username", phone, "nickname", nickname,
                "password", password, "areaId", root.get("id"), "superAdmin", true, "firstLogin", true,
                "roleIds", new ArrayList<Long>(), "imeis", new ArrayList<String>()));
    }

    static Map<String, Object> byName(Store store, String username) {
        List<Map<String, Object>> users = store.table("users").where(u -> u.get("username").equals(username));
        return users.isEmpty() ? null : users.get(0);
    }

    private static Object login(Call c, String username, String password, String imei) {
        Map<String, Object> user = byName(c.store, username);
        if (user == null || !Objects.equals(user.get("password"), password)) {
            throw new Backend.Fail(301, "用户名或密码错误");
        }
        Map<String, Object> customer = c.store.table("customers").get((Long) user.get("customerId"));
        if ((Long) customer.get("expireTime") < System.currentTimeMillis()) {
            throw new Backend.Fail(302, "账号已过期");
        }
        Store.Session session = newSession(c.backend, user, imei);
        if (!((List<?>) user.get("imeis")).contains(String.valueOf(imei))) {
            session.pending = true;
            Map<String, Object> data = sessionData(c, session, user);
            data.remove("refreshToken");
            throw new Backend.Fail(202, "请验证新设备", data);
        }
        return activate(c, session, user);
    }

    private static Store.Session newSession(Backend b, Map<String, Object> user, String imei) {
        Store.Session session = new Store.Session();
        session.userId = (Long) user.get("id");
        session.customerId = (Long) user.get("customerId");
        session.imei = String.valueOf(imei);
        session.token = Backend.randomCode("0123456789abcdef", 32);
        session.refreshToken = Backend.randomCode("0123456789abcdef", 32);
        session.expiresAt = System.currentTimeMillis() + tokenMinutes * 60_000;
        b.sessions.put(session.token, session);
        return session;
    }

    /** A full log-in: older sessions of the user are taken over (402 for them). */
    private static Map<String, Object> activate(Call c, Store.Session session, Map<String, Object> user) {
        for (Store.Session other : c.backend.sessions.values()) {
            if (other != session && other.userId == session.userId) {
                other.revoked = true;
            }
        }
        session.pending = false;
        c.backend.sessions.put(session.refreshToken, session);
        Map<String, Object> data = sessionData(c, session, user);
        user.put("firstLogin", false);
        return data;
    }

    private static Map<String, Object> confirm(Call c, Store.Session pending, Map<String, Object> user) {
        @SuppressWarnings("unchecked")
        List<String> imeis = (List<String>) user.get("imeis");
        imeis.add(pending.imei);
        return activate(c, pending, user);
    }

    private static Store.Session pending(Call c) {
        Store.Session session = c.backend.sessions.get(String.valueOf(c.str("token")));
        if (session == null || !session.pending) {
            throw new Backend.Fail(501, "参数错误");
        }
        return session;
    }

    private static Map<String, Object> user(Call c, Store.Session session) {
        return c.store.table("users").get(session.userId);
    }

    static Map<String, Object> sessionData(Call c, Store.Session session, Map<String, Object> user) {
        return map("nickname", user.get("nickname"), "token", session.token, "refreshToken", session.refreshToken,
                "superAdmin", user.get("superAdmin"), "firstLogin", user.get("firstLogin"),
                "perms", OrgApi.perms(c.store, user));
    }

    private static void revoke(Backend b, Long userId) {
        for (Store.Session session : b.sessions.values()) {
            if (session.userId == userId) {
                session.revoked = true;
            }
        }
    }

    private static String flow(Call c, String purpose) {
        String phone = c.required("username");
        List<Map<String, Object>> tokens = c.store.table("flowTokens").where(t -> t.get("token").equals(c.str("token"))
                && t.get("phone").equals(phone) && t.get("purpose").equals(purpose));
        if (tokens.isEmpty()) {
            throw new Backend.Fail(501, "参数错误");
        }
        return phone;
    }

    private static boolean freeDeviceCode(Store store, String code) {
        return code != null && code.matches("\\d{8}|\\d{15}")
                && store.table("devices").where(d -> d.get("code").equals(code)).isEmpty();
    }

    private static String changeMobileCheck(Call c) {
        String mobile = c.required("newMobile");
        if (!mobile.matches("1\\d{10}")) {
            throw new Backend.Fail(501, "参数错误");
        }
        if (!Objects.equals(c.user().get("password"), c.str("password"))) {
            throw new Backend.Fail(301, "密码错误");
        }
        if (byName(c.store, mobile) != null) {
            throw new Backend.Fail(100001, "手机号码已存在");
        }
        return mobile;
    }

    private static Map<String, Object> captcha(Call c) throws Exception {
        String code = Backend.randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
        String key = Backend.randomCode("0123456789abcdef", 16);
        c.backend.captchaCodes.put(key, code);
        System.out.println("[backend] captcha " + key + ": " + code);
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(code, 14, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return map("captchaKey", key, "captchaImg", "data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()));
    }
}
