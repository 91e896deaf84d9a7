/*
 * Drives the app end to end through AppRun against an in-process Backend that each test starts and
 * stops, seeded with one super admin by AppRun.admin. A test clicks through screens by view id,
 * waits for activities and toast texts, and then checks the backend's store tables, the captcha
 * and SMS codes it recorded, or the app's saved preferences. The helpers loginScreen, settings and
 * accountManage reach the usual starting screens, and answerCaptcha clears the picture-code dialog
 * that comes before each registration or recovery SMS. The refusal tests also check that a failed
 * step leaves the stored account unchanged.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ImageView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CodeCountDownTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.DeviceApi;

/** Registration, password recovery, cancellation and the own-account jobs: #3, #4, #12-#22, #120. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PHONE = "13900000001";
    private Backend backend;
    private Map<String, Object> admin;

    @Before
    public void startBackend() throws Exception {
        // Started with port 0; AppRun reads the real port back through backend.port() when it
        // points ServerURL at this backend.
        backend = new Backend().start(0);
        // Tests read password and username from this map after the app changes them, so they rely
        // on it being the row the store updates.
        admin = AppRun.admin(backend);
        // These static fields would otherwise carry a countdown over from an earlier test in the
        // same JVM.
        CodeCountDownTimer.remainingMillis = 0;
        CodeCountDownTimer.lastSendTime = 0;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private SharedPreferences prefs(AppRun run) {
        // The same preferences file in which AppRun stores ServerURL.
        return run.app.getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE);
    }

    /** The log-in screen after the first-launch agreement. */
    private AppRun loginScreen() {
        AppRun run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        // Accepts the first-launch agreement dialog so the log-in form can be used.
        run.click(R.id.dialogConfirmButton);
        return run;
    }

    /** Logged in, tab 4 "我的". */
    private AppRun settings() {
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.fourth_tab);
        return run;
    }

    /** Logged in, tab 4, the account card. */
    private AppRun accountManage() {
        AppRun run = settings();
        run.click(R.id.cv_zgfg);
        run.expect(AccountManageActivity.class);
        return run;
    }

    /** Waits for the captcha dialog showing the backend's picture, types its code (or a wrong one) and confirms. */
    private void answerCaptcha(AppRun run, int image, int input, int ok, boolean right) {
        // Each code request records one captcha, and the callers keep the map at a single entry,
        // so the only value is the current code.
        run.await("captcha", () -> backend.captchaCodes.size() == 1);
        String code = backend.captchaCodes.values().iterator().next();
        // The dialog can show after the code is recorded, so the test waits for the dialog and its
        // input view as well.
        run.await("captcha dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(input) != null);
        // A drawable 120 pixels wide shows that the backend's picture was loaded into the dialog.
        assertEquals(120, ((ImageView) run.view(image)).getDrawable().getIntrinsicWidth());
        run.type(input, right ? code : "0000");
        run.click(ok);
    }

    private static String wrong(String code) {
        // Returns a six-digit code that surely differs from the real one: "000000" gives "111111",
        // and any other code gives "000000".
        return code.equals("000000") ? "111111" : "000000";
    }

    /** #3, #4: the agreement and privacy pages open from the log-in screen and close again. */
    @Test
    public void agreementAndPrivacyPages() {
        AppRun run = loginScreen();
        run.click(R.id.userAgreementView);
        run.expect(AgreementActivity.class);
        assertEquals("https://www.app.example/resources/greement.html",
                shadowOf((WebView) run.view(R.id.agreement_layout_webview)).getLastLoadedUrl());
        // The header back view closes the agreement page and returns to the log-in screen.
        run.click(R.id.layoutHeader_textView_back);
        run.expect(LoginActivity.class);
        run.click(R.id.privacyPolicyView);
        run.expect(PrivacyActivity.class);
        assertEquals("https://www.vendor.example/resources/policy.html",
                shadowOf((WebView) run.view(R.id.webview)).getLastLoadedUrl());
        run.click(R.id.button_back);
        run.expect(LoginActivity.class);
    }

    /** #13-#15: register with the captcha, the SMS code and an inspector's number; the new admin can log in. */
    @Test
    public void registration() {
        AppRun run = loginScreen();
        run.click(R.id.registerView);
        run.expect(Regist1Activity.class);
        run.type(R.id.phoneInput, PHONE);
        run.click(R.id.sendCodeView);
        answerCaptcha(run, R.id.captchaView, R.id.codeInput, R.id.okButton, true);
        // The toast arrives only after the backend accepts the captcha and records an SMS code for
        // this phone.
        run.expectToast("验证码已发送至当前手机");
        run.type(R.id.smsCodeInput, backend.smsCodes.get(PHONE));
        run.click(R.id.nextButton);
        run.expect(Regist2Activity.class);
        run.click(R.id.button_add_device_code);
        // The device number goes into the field with the customer-name id; once the lookup has
        // filled edit_text_device_number, the same field takes the customer name.
        run.type(R.id.edit_text_customerName, "12345678");
        run.click(R.id.button_get_sms_code);
        run.await("device code", () -> run.text(R.id.edit_text_device_number).contains("12345678"));
        run.type(R.id.edit_text_customerName, "新物业");
        run.type(R.id.edit_text_nickname, "王五");
        run.type(R.id.edit_text_password, "654321");
        run.click(R.id.button_regist_next2);
        run.expect(Regist3Activity.class);
        run.click(R.id.button_regist_next2);
        run.expect(LoginActivity.class);

        // Registration must create the user, a customer with the typed name, and exactly one
        // device under that customer.
        Map<String, Object> user = backend.store.table("users").where(u -> u.get("username").equals(PHONE)).get(0);
        assertEquals("王五", user.get("nickname"));
        assertEquals("新物业", backend.store.table("customers").get((Long) user.get("customerId")).get("name"));
        assertEquals(1, backend.store.table("devices").of((Long) user.get("customerId")).size());
        run.submitLogin(PHONE, "654321");
        // The new user's list of trusted devices does not hold this test device, so logging in
        // asks for SMS verification rather than opening the main screen.
        run.expect(SMSVerificationActivity.class);
    }

    /** #16, #17: a forgotten password is reset by captcha and SMS code; the new one logs in. */
    @Test
    public void passwordRecovery() throws InterruptedException {
        AppRun run = loginScreen();
        run.click(R.id.findPwdView);
        run.expect(FindPwd1Activity.class);
        run.type(R.id.editText_phone, AppRun.ADMIN);
        // Left before the captcha arrives: its late reply opens nothing.
        run.view(R.id.textView_send_code).performClick();
        run.click(R.id.textView_backButton);
        run.await("captcha", () -> backend.captchaCodes.size() == 1);
        // Real time passes so the late reply can arrive; expect then runs the looper, and the
        // reply must open no dialog.
        Thread.sleep(500);
        run.expect(LoginActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Cleared so that answerCaptcha's wait for exactly one captcha matches the next request.
        backend.captchaCodes.clear();
        run.click(R.id.findPwdView);
        run.expect(FindPwd1Activity.class);
        run.type(R.id.editText_phone, AppRun.ADMIN);
        run.click(R.id.textView_send_code);
        answerCaptcha(run, R.id.image_ocrCode, R.id.editText_ocrCode, R.id.button_ok, true);
        run.expectToast("验证码已发送至当前手机");
        run.type(R.id.editText_code, backend.smsCodes.get(AppRun.ADMIN));
        run.click(R.id.button_next);
        run.expect(FindPwd2Activity.class);
        run.type(R.id.editText_newPassword, "abcdef");
        run.type(R.id.editText_confirmPassword, "abcdef");
        run.click(R.id.button_next);
        run.expect(FindPwd3Activity.class);
        run.click(R.id.button_next);
        // Logging in with the new password proves the reset reached the backend.
        run.login(AppRun.ADMIN, "abcdef");
    }

    /** #19: tab 4 shows the own name, log-in name and role. */
    @Test
    public void settingsShowNameAndRole() {
        AppRun run = settings();
        run.assertText(R.id.tv_my_user_name, "张三");
        run.assertText(R.id.tv_logName, AppRun.ADMIN);
        run.assertText(R.id.tv_role, "超级管理员");
    }

    /** #12: log out clears the saved log-in and returns to the log-in screen. */
    @Test
    public void logOut() {
        AppRun run = accountManage();
        run.click(R.id.logoutLayout);
        run.click(R.id.confirmButton);
        run.expect(LoginActivity.class);
        // Logging out stores an empty token rather than removing the key; a removed key would read
        // as the null default instead.
        assertEquals("", prefs(run).getString("RefreshToken", null));
    }

    /** #18: the password is changed; the old one no longer logs in, the new one does. */
    @Test
    public void changePassword() {
        AppRun run = accountManage();
        run.click(R.id.changePwdLayout);
        run.expect(ChangePwdActivity.class);
        run.type(R.id.oldpwd_input, AppRun.PASSWORD);
        run.type(R.id.newpwd_input, "qwerty");
        run.type(R.id.repwd_input, "qwerty");
        run.click(R.id.submit_button);
        run.expectToast("密码修改成功，请重新登录");
        run.expect(LoginActivity.class);
        // The stored password must equal the backend's form of the new password.
        assertEquals(Backend.passwordForm("qwerty"), admin.get("password"));
        run.login(AppRun.ADMIN, "qwerty");
    }

    /** #20: the phone number (the log-in name) is changed after an SMS code to the new number, here after a log-in from a new phone. */
    @Test
    public void changePhone() {
        ((List<?>) admin.get("imeis")).clear();
        // With this device dropped from the trusted list and no saved token, logging in has to go
        // through SMS verification.
        Bean.getInstance().setRefreshToken(null);
        AppRun run = loginScreen();
        run.submitLogin(AppRun.ADMIN, AppRun.PASSWORD);
        run.expect(SMSVerificationActivity.class);
        run.click(R.id.resend_view);
        run.expectToast("验证码已发送至当前手机");
        run.type(R.id.auth_code_field, backend.smsCodes.get(AppRun.ADMIN));
        run.click(R.id.submit_button);
        run.expect(MainActivity.class);
        run.click(R.id.fourth_tab);
        run.click(R.id.cv_zgfg);
        run.expect(AccountManageActivity.class);
        run.click(R.id.changePhoneLayout);
        run.expect(ChangePhoneActivity.class);
        run.assertText(R.id.nickname_input, "张三");
        run.type(R.id.password_input, AppRun.PASSWORD);
        run.type(R.id.mobile_input, PHONE);
        // The same toast text was already shown by the resend, so without a reset expectToast
        // would match that older toast.
        ShadowToast.reset();
        run.click(R.id.send_code_view);
        run.expectToast("验证码已发送至当前手机");
        run.type(R.id.sms_code_input, backend.smsCodes.get(PHONE));
        run.click(R.id.submit_button);
        run.expectToast("修改手机号成功，请重新登录");
        run.expect(LoginActivity.class);
        // The change is written to the admin row itself, which then has the new number as its user
        // name.
        assertEquals(PHONE, admin.get("username"));
        run.login(PHONE, AppRun.PASSWORD);
    }

    /** #21: the own name is changed and shown after the new log-in. */
    @Test
    public void changeName() {
        AppRun run = accountManage();
        run.click(R.id.changeNameLayout);
        run.expect(ChangeNameActivity.class);
        run.assertText(R.id.name_input, "张三");
        run.type(R.id.name_input, "李四");
        run.click(R.id.button_confirm);
        run.expectToast("修改名称成功，请重新登录");
        // The new name is checked only after logging in again, as the success message requires.
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.fourth_tab);
        run.assertText(R.id.tv_my_user_name, "李四");
    }

    /** #22: the account is cancelled by SMS code from the log-in screen; it can no longer log in. */
    @Test
    public void cancelAccount() {
        AppRun run = loginScreen();
        run.click(R.id.cancelAccountView);
        run.expect(CancellationActivity.class);
        run.type(R.id.phone_input, AppRun.ADMIN);
        run.click(R.id.text_send_code);
        run.expectToast("验证码已发送至当前手机");
        run.type(R.id.code_input, backend.smsCodes.get(AppRun.ADMIN));
        run.type(R.id.reason_input, "不再使用");
        run.click(R.id.button_confirm);
        // button_confirm opens a confirmation, and button_ok accepts it.
        run.click(R.id.button_ok);
        run.expectToast("注销成功");
        run.expect(LoginActivity.class);
        // Cancelling removes the user row, so the next log-in is refused.
        assertTrue(backend.store.table("users").where(u -> u.get("username").equals(AppRun.ADMIN)).isEmpty());
        run.submitLogin(AppRun.ADMIN, AppRun.PASSWORD);
        run.expectToast(run.app.getString(R.string.notice_login_err));
    }

    /** #120: feedback from tab 4 is stored for the user. */
    @Test
    public void feedback() {
        AppRun run = settings();
        run.click(R.id.cv_xgpd);
        run.expect(SuggestActivity.class);
        run.type(R.id.editContent, "巡检记录能否按线路导出？");
        run.click(R.id.textViewSubmit);
        run.expectToast("感谢您的反馈,我们会尽快处理您的意见。");
        run.expect(MainActivity.class);
        // Feedback rows are stored under the admin's customer, and the newest submission is the
        // first row.
        List<Map<String, Object>> rows = backend.store.table("feedbacks").of((Long) admin.get("customerId"));
        assertEquals("巡检记录能否按线路导出？", rows.get(0).get("content"));
    }

    /** Registration and recovery refusals: a wrong captcha, an existing phone number, a wrong SMS code, a used number. */
    @Test
    public void registrationRefusals() {
        // A device with this number is registered to the existing customer first, so registering
        // it again is refused.
        DeviceApi.newDevice(backend.store, (Long) admin.get("customerId"), "12345678", "1号机", (Long) admin.get("areaId"));
        AppRun run = loginScreen();
        run.click(R.id.registerView);
        run.expect(Regist1Activity.class);
        run.type(R.id.phoneInput, AppRun.ADMIN);
        run.click(R.id.sendCodeView);
        answerCaptcha(run, R.id.captchaView, R.id.codeInput, R.id.okButton, false);
        run.expectToast("图形验证码错误 code：501");
        // With the captcha now right, the request is still refused because the admin's number is
        // already registered.
        run.click(R.id.sendCodeView);
        answerCaptcha(run, R.id.captchaView, R.id.codeInput, R.id.okButton, true);
        run.expectToast("手机号码已存在 code：100001");

        run.type(R.id.phoneInput, PHONE);
        run.click(R.id.sendCodeView);
        answerCaptcha(run, R.id.captchaView, R.id.codeInput, R.id.okButton, true);
        run.expectToast("验证码已发送至当前手机");
        // With a wrong SMS code, the app stays on the first registration screen.
        run.type(R.id.smsCodeInput, wrong(backend.smsCodes.get(PHONE)));
        run.click(R.id.nextButton);
        run.expectToast("验证码错误 code：501");
        run.type(R.id.smsCodeInput, backend.smsCodes.get(PHONE));
        run.click(R.id.nextButton);
        run.expect(Regist2Activity.class);
        run.click(R.id.button_add_device_code);
        run.type(R.id.edit_text_customerName, "12345678");
        run.click(R.id.button_get_sms_code);
        run.expectToast("巡检器设备号错误");
        // None of the refused steps created a user; only the seeded admin exists.
        assertEquals(1, backend.store.table("users").where(u -> true).size());
    }

    /** Own-account refusals: a wrong old password, a phone number in use, a wrong password, a wrong SMS code. */
    @Test
    public void ownAccountRefusals() {
        AppRun run = accountManage();
        run.click(R.id.changePwdLayout);
        run.expect(ChangePwdActivity.class);
        run.type(R.id.oldpwd_input, AppRun.PASSWORD);
        // A new password of only spaces is refused with the Alert2 string.
        run.type(R.id.newpwd_input, "   ");
        run.type(R.id.repwd_input, "   ");
        run.click(R.id.submit_button);
        run.expectToast(run.app.getString(R.string.Alert2));
        run.type(R.id.oldpwd_input, "wrong-password");
        run.type(R.id.newpwd_input, "qwerty");
        run.type(R.id.repwd_input, "qwerty");
        run.click(R.id.submit_button);
        run.expectToast("原密码错误");
        // The refused change leaves the stored password as it was.
        assertEquals(Backend.passwordForm(AppRun.PASSWORD), admin.get("password"));
        run.click(R.id.back_view);

        run.expect(AccountManageActivity.class);
        run.click(R.id.changePhoneLayout);
        run.expect(ChangePhoneActivity.class);
        run.type(R.id.password_input, AppRun.PASSWORD);
        run.type(R.id.mobile_input, AppRun.ADMIN);
        run.click(R.id.send_code_view);
        run.expectToast("手机号已存在");
        // This test already showed the wrong-password toast earlier, so the toasts are reset
        // before it is expected again.
        ShadowToast.reset();
        run.type(R.id.password_input, "wrong-password");
        run.type(R.id.mobile_input, PHONE);
        run.click(R.id.send_code_view);
        run.expectToast("原密码错误");
        // No SMS code was recorded for the new number after the wrong password.
        assertNull(backend.smsCodes.get(PHONE));
        run.type(R.id.password_input, AppRun.PASSWORD);
        run.click(R.id.send_code_view);
        run.expectToast("验证码已发送至当前手机");
        run.type(R.id.sms_code_input, wrong(backend.smsCodes.get(PHONE)));
        run.click(R.id.submit_button);
        // This screen's error text uses an ASCII colon, unlike the registration screen's.
        run.expectToast("验证码错误 code:501");
        // The wrong SMS code leaves the user name unchanged.
        assertEquals(AppRun.ADMIN, admin.get("username"));
    }
}
