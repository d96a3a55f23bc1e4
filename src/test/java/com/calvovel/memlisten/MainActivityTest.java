package com.calvovel.memlisten;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsFiveNewsSourcesThatOpenTheirList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.main_news_list);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        String[] names = {"新浪国内新闻", "新浪国际新闻", "凤凰资讯", "新华网", "搜狐新闻"};
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            TextView text = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_news_text);
            assertEquals(names[i], text.getText().toString());
        }
        grid.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("newstype", -1));
        assertEquals("凤凰资讯", started.getStringExtra("title"));
    }
}
