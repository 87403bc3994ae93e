/*
 * Robolectric check that the home screen shows the customer service phone number from the stub
 * server, which startServer starts once for the whole class.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void homeScreenShowsServicePhoneFromServer() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView phone = activity.findViewById(R.id.vip_shop_server_phone);
        // The text stays empty until the server's reply reaches the main looper.
        waitUntil(() -> phone.getText().length() > 0);
        assertEquals("客服电话: 400-800-1234", phone.getText().toString());
    }
}
