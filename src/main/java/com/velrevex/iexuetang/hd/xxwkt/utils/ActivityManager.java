/*
 * Keeps a list of live activities from lifecycle callbacks, once the single instance is registered
 * with the Application, so that release can finish them all at once. Only the create and destroy
 * callbacks change the list, and they share release's lock.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存打开中的Activity, 通过 Application 的生命周期回调得知
 */
public final class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManager INSTANCE = new ActivityManager();

    private final List<Activity> activities = new ArrayList<>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    /**
     * 关闭所有Activity并清空集合
     */
    public synchronized void release() {
        // Loops over a copy so that a removal by onActivityDestroyed, which takes the same
        // reentrant lock, cannot disturb the iteration; activities that are already finishing are
        // skipped.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Because the list is cleared here, later destroy callbacks for these activities find
        // nothing to remove.
        activities.clear();
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
