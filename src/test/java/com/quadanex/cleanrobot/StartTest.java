/*
 * Drives the whole app through AppDriver under native graphics, so screenshots hold real pixels.
 * The tests check that the launcher reaches the login screen, that a saved login takes a restarted
 * app to the main screen where each tab shows its own fragment, and that login still reaches the
 * main screen without any uncaught exception when the upgrade address returns an error page.
 */
package com.quadanex.cleanrobot;

import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.UrlInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsLogin() throws Exception {
        AppDriver app = AppDriver.start();
        app.await(ActivityLogin.class);
        System.out.println("Screen reached: " + app.describe());
        app.screenshot(new File("target/start.png"));
    }

    @Test
    public void savedUserGoesThroughSplashToMainWithItsTabs() throws Exception {
        AppDriver.login(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD).await(ActivityMain.class);
        // The first driver's login saves the user, so this fresh launch is expected to reach the
        // main screen without the login screen.
        AppDriver app = AppDriver.restart();
        ActivityMain main = app.await(ActivityMain.class);
        String[] fragments = {"HomeNewFragment", "ScheduleNewFragment", "RecordFragment", "ProfileFragment"};
        int[] tabs = {R.id.main_control_layout, R.id.main_schedule_layout, R.id.main_activity_layout, R.id.main_profile_layout};
        // describe() lists visible fragments right after the activity name, so the prefix check
        // requires the clicked tab's fragment to be the first visible one.
        for (int i = tabs.length - 1; i >= 0; i--) {
            app.click(tabs[i]);
            app.settle();
            assertTrue(app.describe(), app.describe().startsWith("ActivityMain / " + fragments[i]));
        }
    }

    @Test
    public void mainStartsWhenTheUpgradeServerAnswersWithAnErrorPage() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread without its own handler are collected instead of ending the
        // run. The previous handler is put back even when a step fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AppDriver app = AppDriver.start();
            app.await(ActivityLogin.class);
            UrlInfo.HTTP_URL_APP_UPGRADE = UrlInfo.HTTP_URL_APP_UPGRADE.replace("/service-publish/", "/moved/"); // 404 page
            app.logIn(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD);
            app.await(ActivityMain.class);
            // This waits up to 30 rounds of 100 ms, about 3 s, and stops at the first crash, so
            // late background failures are still caught.
            for (int i = 0; i < 30 && crashes.isEmpty(); i++) Thread.sleep(100);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), crashes);
    }
}
