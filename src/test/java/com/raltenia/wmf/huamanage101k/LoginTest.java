/*
 * Drives the app's start-up and log-in flows under Robolectric against an in-process backend that
 * is started on a free port before every test and stopped after it. Each test starts the app
 * through AppRun, works its views by id, and checks the outcome in three places: toasts and the
 * current screen, the app's private preferences file, and the Bean singleton. Several tests also
 * change backend rows directly to set up a case. The admin map reflects the server's own row, so
 * edits to it, such as clearing its device list, change what the server sees, and server-side
 * changes show up in it.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CodeCountDownTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import backend.AccountApi;
import backend.Backend;
import backend.DeviceApi;

/** Start-up and log-in: #1, #2, #5-#10, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Backend backend;
    private Map<String, Object> admin;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick any free port; the chosen port is read back through
        // backend.port(), as the server-address test does.
        backend = new Backend().start(0);
        // Kept so tests can edit the admin's row directly, for example by clearing its device list
        // or reading its customerId and areaId.
        admin = AppRun.admin(backend);
    }

    @After
    public void stopBackend() {
        // Stopping here means every test begins with a new backend and an empty store.
        backend.stop();
    }

    private SharedPreferences prefs(AppRun run) {
        // This file holds the refresh token, the agreement flag and the server URL. The name must
        // match the one the app writes to, or every assertion reads an empty file.
        return run.app.getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE);
    }

    /** #7: the right name and password open the main screen and save the refresh token, not the password. */
    @Test
    public void logInOpensMainScreen() {
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        // A saved refresh token shows the log-in was remembered; the next assertion shows the
        // password itself was not written.
        assertFalse(prefs(run).getString("RefreshToken", "").isEmpty());
        assertFalse(prefs(run).contains("Password"));
        assertEquals("张三", Bean.getInstance().getUserName());
    }

    /** #7: 301 wrong password, 302 expired account (the licence stays in force), and the agree box. */
    @Test
    public void logInRefusals() {
        AppRun run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        // Dismisses the first-launch agreement dialog so the log-in form can be used.
        run.click(R.id.dialogConfirmButton);
        run.type(R.id.usernameInput, AppRun.ADMIN);
        run.type(R.id.passwordInput, "wrong-password");
        run.click(R.id.loginButton);
        // The agree box is still unticked, so this attempt is refused before the password is
        // checked.
        run.expectToast("请阅读并同意示例应用的《用户协议》和《隐私政策》");
        ((CheckBox) run.view(R.id.agreeCheckBox)).setChecked(true);
        run.click(R.id.loginButton);
        run.expectToast(run.app.getString(R.string.notice_login_err));

        // Setting the customer's expiry to 0 puts it in the past, so the correct password typed
        // next is refused as expired and the app stays on the log-in screen.
        backend.store.table("customers").get((Long) admin.get("customerId")).put("expireTime", 0L);
        run.type(R.id.passwordInput, AppRun.PASSWORD);
        run.click(R.id.loginButton);
        run.expectToast("账号已过期");
        run.expect(LoginActivity.class);
    }

    /** #2: the agreement dialog on first launch; declining closes the app, agreeing is remembered. */
    @Test
    public void agreementDialogOnFirstLaunch() {
        AppRun run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run.click(R.id.dialogCancelButton);
        // Declining finishes every activity, which leaves AppRun's stack empty.
        assertTrue(run.stack.isEmpty());

        // Bean is a singleton that outlives the first run, so the device number is cleared here;
        // the assertion below then proves the second run sets it again.
        Bean.getInstance().setDeviceNumber(null);
        run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        // A back press is tried on the dialog first. The confirm button is clicked after it, so
        // the dialog is expected to still be showing.
        ShadowDialog.getLatestDialog().onBackPressed();
        run.click(R.id.dialogConfirmButton);
        assertTrue(prefs(run).getBoolean("Agreement", false));
        assertEquals(AppRun.DEVICE_ID, Bean.getInstance().getDeviceNumber());
    }

    /** #8 and #9: a log-in from a new phone (202) is confirmed by an SMS code, or by an inspector's number. */
    @Test
    public void newPhoneIsConfirmedBySmsOrDeviceNumber() {
        ((List<?>) admin.get("imeis")).clear();
        // This static last-send time carries over between tests in the same JVM, so it is reset
        // before the resend click below is checked.
        CodeCountDownTimer.lastSendTime = 0;
        AppRun run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        run.click(R.id.dialogConfirmButton);
        // The admin's device list was just emptied, so this log-in is expected to stop at SMS
        // verification rather than reach the main screen.
        run.submitLogin(AppRun.ADMIN, AppRun.PASSWORD);
        run.expect(SMSVerificationActivity.class);
        run.assertText(R.id.user_name_field, AppRun.ADMIN);
        run.click(R.id.resend_view);
        run.expectToast("验证码已发送至当前手机");
        String code = backend.smsCodes.get(AppRun.ADMIN);
        // Builds a code that always differs from the one the backend sent: 111111 if the real code
        // is 000000, otherwise 000000.
        run.type(R.id.auth_code_field, code.equals("000000") ? "111111" : "000000");
        run.click(R.id.submit_button);
        run.expectToast(run.app.getString(R.string.unknown_exception));
        run.type(R.id.auth_code_field, code);
        run.click(R.id.submit_button);
        run.expect(MainActivity.class);
        assertTrue(((List<?>) admin.get("imeis")).contains(AppRun.DEVICE_ID));

        ((List<?>) admin.get("imeis")).clear();
        // Removing the refresh token makes the next start show the form instead of logging in on
        // its own. The agreement stays accepted, so no dialog has to be dismissed, and the name
        // field is not typed because it is expected to be filled in already.
        prefs(run).edit().remove("RefreshToken").commit();
        // Registers device number 12345678 for this customer and area; 87654321 is then refused as
        // a wrong device number.
        DeviceApi.newDevice(backend.store, (Long) admin.get("customerId"), "12345678", "1号机", (Long) admin.get("areaId"));
        run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        run.type(R.id.passwordInput, AppRun.PASSWORD);
        ((CheckBox) run.view(R.id.agreeCheckBox)).setChecked(true);
        run.click(R.id.loginButton);
        run.expect(SMSVerificationActivity.class);
        run.click(R.id.device_verify_link);
        run.expect(DeviceVerificationActivity.class);
        run.type(R.id.device_code_input, "87654321");
        run.click(R.id.submit_button);
        run.expectToast("设备号错误");
        run.type(R.id.device_code_input, "12345678");
        run.click(R.id.submit_button);
        run.expect(MainActivity.class);
    }

    /** #1: the saved refresh token logs in at start-up; a 401 renews the token; a session taken over (402) goes to log-in. */
    @Test
    public void autoLoginRenewalAndTakeOver() {
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);

        // A second start with the saved refresh token is expected to reach the main screen without
        // the form.
        run = AppRun.start(backend);
        run.expect(MainActivity.class);

        String token = Bean.getInstance().getToken();
        // Invalidates every current access token, so the rename request below fails and the app
        // must renew its token before continuing.
        backend.expireTokens();
        run.current().startActivity(new android.content.Intent(run.current(), ChangeNameActivity.class));
        run.expect(ChangeNameActivity.class);
        run.type(R.id.name_input, "李四");
        run.click(R.id.button_confirm);
        run.await("renewed token", () -> !token.equals(Bean.getInstance().getToken()));
        // The stored nickname is unchanged, so this step checks only the token renewal.
        assertEquals("张三", admin.get("nickname"));

        // Revoking the sessions makes the refresh token fail at the next start, which sends the
        // app to the log-in form.
        backend.revokeSessions();
        run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        assertNotEquals(token, Bean.getInstance().getToken());
    }

    /** #5: the server address is changed in its dialog and saved. */
    @Test
    public void serverAddressIsChanged() {
        AppRun run = AppRun.start(backend);
        run.expect(LoginActivity.class);
        run.click(R.id.dialogConfirmButton);
        run.click(R.id.serverAddressView);
        // The dialog is expected to show the address of the running backend.
        run.assertText(R.id.serverUrlInput, "http://127.0.0.1:" + backend.port());
        run.type(R.id.serverUrlInput, "http://127.0.0.1:1");
        run.click(R.id.dialogConfirmButton);
        run.expectToast(run.app.getString(R.string.notice_server_updated));
        assertEquals("http://127.0.0.1:1", prefs(run).getString("ServerURL", ""));
        // The new address must reach both the preferences file and the static Bean.ServerURL.
        assertEquals("http://127.0.0.1:1", Bean.ServerURL);
    }

    /** #6: a newer version on the server opens the update dialog; #10: WeChat log-in without WeChat says so. */
    @Test
    public void updateCheckAndWeChat() {
        // Reports a version above the app's own so that the start-up check finds an update. The
        // field is static, so it is reset in finally for the tests that follow.
        AccountApi.appVersion = 99;
        try {
            AppRun run = AppRun.start(backend);
            run.expect(LoginActivity.class);
            run.click(R.id.dialogConfirmButton);
            // Waits for a dialog that is showing and has a confirm button; the agreement dialog
            // closed just before is no longer showing, so this one is the update dialog.
            run.await("update dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirmButton) != null
                    && ShadowDialog.getLatestDialog().isShowing());
            run.click(R.id.dialogCancelButton);
            // The third-party log-in is tried on a device without that client, which should
            // produce a toast rather than a crash.
            run.click(R.id.wechatLoginView);
            run.expectToast("您的设备未安装微信客户端");
        } finally {
            AccountApi.appVersion = 0;
        }
    }
}
