package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.AccountApi;
import backend.Backend;

/**
 * Runs the app as its host would: launches the manifest's launcher activity, starts each activity that the app starts
 * (the previous one paused and stopped), and resumes the previous one when the current one finishes. Time on the main
 * looper moves on while the tests wait, so delayed posts and the replies of the backend stand-in arrive.
 */
public class AppRun {
    public static final String DEVICE_ID = "robolectric-device";
    public static final String ADMIN = "13800000000";
    public static final String PASSWORD = "123456";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Backend backend;

    private AppRun(Backend backend) {
        this.backend = backend;
    }

    /** Points the app's ServerURL setting at the backend (when given) and launches the launcher activity. */
    public static AppRun start(Backend backend) {
        AppRun run = new AppRun(backend);
        Settings.Secure.putString(run.app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(run.app).grantPermissions(Manifest.permission.INTERNET);
        if (backend != null) {
            run.app.getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE).edit()
                    .putString("ServerURL", "http://127.0.0.1:" + backend.port()).commit();
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(run.app.getPackageName());
        ResolveInfo launcher = run.app.getPackageManager().queryIntentActivities(main, 0).get(0);
        run.open(main.setClassName(run.app, launcher.activityInfo.name));
        return run;
    }

    private void open(Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the main looper run for a while; then opens what was started and closes what finished. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            }
        }
        boolean closed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> gone = stack.remove(i);
                if (i == stack.size()) {
                    gone.pause().stop();
                    closed = true;
                }
                gone.destroy();
            }
        }
        if (closed && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().start().resume();
        }
    }

    /** Waits (at most 20 s) until the condition holds. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " on " + current().getClass().getSimpleName()
                        + ", last toast: " + ShadowToast.getTextOfLatestToast());
            }
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        step();
    }

    /** Waits until the given screen is the one in front, and returns it. */
    public <T extends Activity> T expect(Class<T> screen) {
        await(screen.getSimpleName(), () -> screen.isInstance(current()));
        return screen.cast(current());
    }

    /** Waits until a toast with this text has been shown. */
    public void expectToast(String text) {
        await("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** A view of the dialog in front, else of the screen in front. */
    public <V extends View> V view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        V view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = current().findViewById(id);
        }
        if (view == null) {
            fail("no view " + app.getResources().getResourceEntryName(id) + " on " + current().getClass().getSimpleName());
        }
        return view;
    }

    public void click(int id) {
        View view = view(id);
        view.performClick();
        step();
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void assertText(int id, String expected) {
        assertEquals(expected, text(id));
    }

    /** A customer registered with the backend: its super admin, whose phone this test device is already trusted on. */
    public static Map<String, Object> admin(Backend backend) {
        Map<String, Object> admin = AccountApi.registerCustomer(backend.store, ADMIN, Backend.passwordForm(PASSWORD),
                "示例物业", "张三", "");
        ((List<String>) admin.get("imeis")).add(DEVICE_ID);
        return admin;
    }

    /** On the log-in screen: accepts the agreement if asked, logs in and returns the main screen. */
    public MainActivity login(String username, String password) {
        expect(LoginActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            click(R.id.dialogConfirmButton);
        }
        submitLogin(username, password);
        return expect(MainActivity.class);
    }

    /** On the log-in screen: types the name and password, ticks the agreement and taps log-in. */
    public void submitLogin(String username, String password) {
        type(R.id.usernameInput, username);
        type(R.id.passwordInput, password);
        ((CheckBox) view(R.id.agreeCheckBox)).setChecked(true);
        click(R.id.loginButton);
    }

    /** Draws the screen in front into a PNG file. */
    public File screenshot(File dir) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, current().getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
