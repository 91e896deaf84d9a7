package com.raltenia.wmf.huamanage101k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start in its host (README: "Start"): Robolectric creates MyApplication and launches SplashActivity
 * from the manifest; the app runs until it settles on a screen. Each screen it reaches is printed and drawn to
 * target/screens/<Screen>.png. Not a test: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File screens = new File(System.getProperty("screens", "target/screens"));
        AppRun run = AppRun.start(null);
        String shown = null;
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
    }
}
