package com.raltenia.wmf.huamanage101k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** #1, first branch: started with no saved refresh token, the splash screen hands over to log-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void withoutRefreshTokenSplashOpensLogin() {
        AppRun run = AppRun.start(null);
        run.expect(LoginActivity.class);
    }
}
