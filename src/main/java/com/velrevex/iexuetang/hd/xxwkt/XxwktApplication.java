/*
 * At application start, the preferences helper receives the context first and ValueConfig is
 * initialised next. A CrashHandler then becomes the handler for uncaught exceptions on threads
 * without their own, and ActivityManager receives every activity's lifecycle callbacks.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import android.app.Application;

import com.velrevex.iexuetang.hd.xxwkt.bean.ValueConfig;
import com.velrevex.iexuetang.hd.xxwkt.utils.ActivityManager;
import com.velrevex.iexuetang.hd.xxwkt.utils.CrashHandler;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

public class XxwktApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SPHelper.getInstance().initContext(this);
        ValueConfig.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        registerActivityLifecycleCallbacks(ActivityManager.getInstance());
    }
}
