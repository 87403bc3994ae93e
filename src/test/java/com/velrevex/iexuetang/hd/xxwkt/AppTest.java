/*
 * Checks what the Application sets up at start: the default uncaught exception handler is a
 * CrashHandler, and ValueConfig.mContext is the Application itself. It then opens two activities
 * and checks that ActivityManager.release marks both as finishing.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velrevex.iexuetang.hd.xxwkt.activities.ExitConfirmActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.bean.ValueConfig;
import com.velrevex.iexuetang.hd.xxwkt.utils.ActivityManager;
import com.velrevex.iexuetang.hd.xxwkt.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application's hooks: global context, crash handler, and the open activities that release() closes. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationInstallsItsHooksAndReleaseClosesOpenActivities() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(RuntimeEnvironment.getApplication(), ValueConfig.mContext);

        // freshStart runs before the activities open; the backend it returns is not used here.
        TestSupport.freshStart();
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ExitConfirmActivity exit = Robolectric.buildActivity(ExitConfirmActivity.class).setup().get();
        // Both activities were recorded through the lifecycle callbacks, so release finishes each
        // one; isFinishing turns true at once, before any destruction has run.
        ActivityManager.getInstance().release();
        assertTrue(home.isFinishing());
        assertTrue(exit.isFinishing());
    }
}
