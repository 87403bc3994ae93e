package com.velrevex.iexuetang.hd.xxwkt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.catalog.DetailCatalogActivity;
import com.velrevex.iexuetang.hd.xxwkt.course_detail.CourseDetailActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.Backend;
import stubserver.StubServer;

/** Test helpers: the replacement server, waiting for background requests, signing in. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Backend server() {
        try {
            return StubServer.ensureStarted();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, moving its clock on 20 ms a turn, until the condition holds
     * (background requests post their results there).
     */
    public static void waitUntil(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in time");
    }

    /** The text a TextView of the activity shows. */
    public static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's toasts carry their own TextView (BaseActivity.showToast). */
    public static String latestToast() {
        final android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return null;
        return toast.getView() instanceof android.widget.TextView
                ? ((android.widget.TextView) toast.getView()).getText().toString()
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** The newest code the server sent to this phone (the SMS a person would read), or null. */
    public static String codeSentTo(String phone) {
        final Backend server = server();
        synchronized (server) {
            long newest = -1;
            String code = null;
            for (java.util.Map.Entry<String, String[]> issued : server.phoneCodes.entrySet()) {
                if (issued.getValue()[0].equals(phone) && Long.parseLong(issued.getKey()) > newest) {
                    newest = Long.parseLong(issued.getKey());
                    code = issued.getValue()[1];
                }
            }
            return code;
        }
    }

    /** Starts each test signed out: SPHelper keeps its preferences across tests otherwise. */
    public static Backend freshStart() {
        settleEarlierTests();
        SPHelper.getInstance().clear();
        return server();
    }

    /**
     * Lets the work an earlier test left running (requests, AsyncTasks) answer before this test
     * opens a window. Robolectric resets the main looper between tests, barrier tokens included,
     * so a late answer that dismisses or lays out one of the earlier test's windows would remove
     * a barrier of this test's windows; such an answer fails on its stale window here instead.
     */
    private static void settleEarlierTests() {
        final long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            final boolean running = backgroundWorkRunning();
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException staleWindow) {
                continue;
            }
            if (!running && !backgroundWorkRunning()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether another thread is running the app's code or an AsyncTask. */
    private static boolean backgroundWorkRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                final String name = frame.getClassName();
                if (name.startsWith("com.velrevex.") || name.startsWith("com.alvoro.") || name.startsWith("android.os.AsyncTask")) return true;
            }
        }
        return false;
    }

    /** Signs in as a seed user, the way LoginActivity stores a successful login. */
    public static void signIn(String uid, String phone, boolean vip) {
        SPHelper.getInstance().save(SPHelper.KEY_UID, uid);
        SPHelper.getInstance().save(SPHelper.KEY_PHONE, phone);
        SPHelper.getInstance().setVIPState(vip);
    }
    /** Opens a course's detail screen and waits for its reply. */
    public static CourseDetailActivity detail(String courseId) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class).putExtra("EXTRA_COURSER_ID", courseId);
        final CourseDetailActivity activity = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        waitUntil(() -> activity.isFinishing() || ((TextView) activity.findViewById(R.id.tv_counts)).length() > 0);
        return activity;
    }

    /** Opens a course's catalog from its detail screen and waits for its three rows. */
    public static DetailCatalogActivity catalog(String courseId) {
        final CourseDetailActivity activity = detail(courseId);
        activity.findViewById(R.id.ll_catalog).performClick();
        final DetailCatalogActivity catalog = Robolectric.buildActivity(DetailCatalogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final RecyclerView list = catalog.findViewById(R.id.rv_catalog);
        waitUntil(() -> list.getChildCount() == 3);
        return catalog;
    }
}
