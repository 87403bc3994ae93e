package com.velrevex.iexuetang.hd.xxwkt;

import static org.junit.Assert.assertTrue;

import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.main_class_1).isFocusable());
    }
}
