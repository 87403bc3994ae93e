package com.velrevex.iexuetang.hd.xxwkt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): Robolectric is the host. It creates the Application from the
 * manifest, opens the launcher activity as a launcher does, and prints what the home screen shows.
 * Not part of the test run (its name is not a test name); run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        TestSupport.server();
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView phone = home.findViewById(R.id.vip_shop_server_phone);
        TestSupport.waitUntil(() -> phone.getText().length() > 0);
        System.out.println("== " + home.getApplication().getClass().getSimpleName() + " started " + home.getClass().getSimpleName());
        print(home.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.isFocusable() && view.getId() != View.NO_ID) {
            System.out.println("  [" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
