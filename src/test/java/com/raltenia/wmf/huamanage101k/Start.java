package com.raltenia.wmf.huamanage101k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.Map;

import backend.Backend;

/**
 * The program's start in its host (README: "Start"): the backend stand-in starts beside the app (-Dbackend.port,
 * default a free port) and the app's ServerURL setting points at it; Robolectric creates MyApplication and launches
 * SplashActivity from the manifest; the app runs until it settles on a screen. With -Dbackend.admin=phone:password
 * the backend holds that registered customer and the start logs in with it. Each screen reached is printed and drawn
 * to target/screens/<Screen>.png. Not a test: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        File screens = new File(System.getProperty("screens", "target/screens"));
        Backend backend = new Backend().start(Integer.getInteger("backend.port", 0));
        System.out.println("[start] backend stand-in on http://127.0.0.1:" + backend.port());
        String admin = System.getProperty("backend.admin", "");
        if (!admin.isEmpty()) {
            ((List<String>) backend.seed(admin).get("imeis")).add(AppRun.DEVICE_ID);
        }
        AppRun run = AppRun.start(backend);
        String shown = settle(run, screens, null);
        if (!admin.isEmpty()) {
            run.login(admin.split(":")[0], admin.split(":")[1]);
            settle(run, screens, shown);
        }
        backend.stop();
    }

    private static String settle(AppRun run, File screens, String shown) throws Exception {
        long quietUntil = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quietUntil) {
            run.step();
            String now = run.current().getClass().getSimpleName();
            if (!now.equals(shown)) {
                shown = now;
                quietUntil = System.currentTimeMillis() + 3000;
                System.out.println("[start] reached " + now + ": " + run.screenshot(screens));
            }
            Thread.sleep(20);
        }
        System.out.println("[start] settled on " + shown);
        return shown;
    }
}
