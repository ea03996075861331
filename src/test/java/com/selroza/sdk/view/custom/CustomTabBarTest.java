/*
 * Checks CustomTabBar placed in a set-up activity. Tabs come from a TabPropBean, and a simulated
 * click and onSelect each move the highlight and the sliding indicator. simulateTabClick and
 * onSelect take indexes from 0, while getCurrentIndex, getSelected and the listener report them
 * from 1, as the 2 to 3 and 0 to 1 assertions show. Colours are compared as resource values looked
 * up by name.
 */
package com.selroza.sdk.view.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selroza.sdk.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomTabBarTest {

    @Test
    public void tabsFromPropsSwitchByClickAndSelect() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomTabBar bar = new CustomTabBar(activity);
        // Attaching the bar to the content gives it a measured width, which the indicator check
        // needs.
        activity.setContentView(bar);
        TabPropBean prop = new TabPropBean();
        // Three tabs are configured, so the fourth slot is hidden.
        prop.tab_size = 3;
        prop.tab_text1 = "礼包";
        prop.tab_text2 = "充值";
        prop.tab_text3 = "客服";
        bar.initTabBar(prop);
        List<Integer> clicks = new ArrayList<>();
        bar.setOnTabCLickListener(clicks::add);
        // Idling runs the posted setup and layout work before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("充值", tab(bar, "tab_tv_2").getText().toString());
        assertEquals(View.GONE, bar.findViewById(id(bar, "tab_ll_4")).getVisibility());
        int selected = activity.getResources().getColor(MResource.getIdByName(activity, "color", "green3"));
        int normal = activity.getResources().getColor(MResource.getIdByName(activity, "color", "common_primary_text_m"));
        assertEquals(selected, tab(bar, "tab_tv_1").getCurrentTextColor());

        bar.simulateTabClick(2);
        // Moves the clock 300 ms so the indicator has finished moving before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, bar.getCurrentIndex());
        assertEquals(selected, tab(bar, "tab_tv_3").getCurrentTextColor());
        assertEquals(normal, tab(bar, "tab_tv_1").getCurrentTextColor());
        // The indicator slides two slots of width / 6.
        int width = bar.getMeasuredWidth();
        assertTrue(width > 0);
        // The width is divided by 6 as an integer before multiplying by 4, so the exact comparison
        // holds at any width.
        assertEquals(width / 6 * 4, bar.findViewById(id(bar, "tab_iv_1")).getTranslationX(), 0);

        // onSelect moves the highlight as well. The listener hears the click and then the select,
        // reported as 3 and then 1.
        bar.onSelect(0);
        assertEquals(1, bar.getSelected());
        assertEquals(List.of(3, 1), clicks);
        assertEquals(selected, tab(bar, "tab_tv_1").getCurrentTextColor());
    }

    private static int id(View bar, String name) {
        return MResource.getIdByName(bar.getContext(), "id", name);
    }

    private static TextView tab(View bar, String name) {
        return bar.findViewById(id(bar, name));
    }
}
