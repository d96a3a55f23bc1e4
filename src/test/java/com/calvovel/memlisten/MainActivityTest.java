/*
 * Robolectric tests of the start screen. One covers the grid of five news sources, where each cell
 * opens NewsActivity with its type and title. The other covers the books menu, which lists .txt
 * files from the data folder in a DialogCommon and opens the chosen one in ReadActivity.
 */
package com.calvovel.memlisten;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calvovel.memlisten.ui.DialogCommon;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsFiveNewsSourcesThatOpenTheirList() {
        // As Android recreates it, e.g. on rotation.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        GridView grid = (GridView) activity.findViewById(R.id.main_news_list);
        // Gives the grid a 1000 by 2000 layout before its adapter and item click are used.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        String[] names = {"新浪国内新闻", "新浪国际新闻", "凤凰资讯", "新华网", "搜狐新闻"};
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            TextView text = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_news_text);
            assertEquals(names[i], text.getText().toString());
        }
        // The cell at position 2 must start NewsActivity with newstype 3 and its own title.
        grid.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("newstype", -1));
        assertEquals("凤凰资讯", started.getStringExtra("title"));
    }

    @Test
    public void bookshelfListsTheBooksAndOpensTheChosenOne() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(Constants.fileDir + Constants.MyDataPath);
        dir.mkdirs();
        // One .txt and one .doc file: only the .txt file gets a button, so the second button and
        // commondlg_layout stay GONE.
        new File(dir, "西游记.txt").createNewFile();
        new File(dir, "说明.doc").createNewFile();
        shadowOf(activity).clickMenuItem(R.id.menu_books);
        DialogCommon dlg = (DialogCommon) ShadowDialog.getLatestDialog();
        assertEquals("西游记.txt", ((Button) dlg.findViewById(R.id.commondlg_btn0)).getText().toString());
        assertEquals(View.GONE, dlg.findViewById(R.id.commondlg_btn1).getVisibility());
        assertEquals(View.GONE, dlg.findViewById(R.id.commondlg_layout).getVisibility());
        // Choosing the book closes the dialog once delayed work runs, and starts ReadActivity with
        // the absolute path and the name without .txt.
        dlg.findViewById(R.id.commondlg_btn0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dlg.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(dir, "西游记.txt").getAbsolutePath(), started.getStringExtra("bookpath"));
        assertEquals("西游记", started.getStringExtra("bookname"));

        // Opened again, the dialog's cancel button carries the exit label and only closes the
        // dialog, so no activity is started.
        shadowOf(activity).clickMenuItem(R.id.menu_books);
        dlg = (DialogCommon) ShadowDialog.getLatestDialog();
        assertEquals("退出", ((Button) dlg.findViewById(R.id.commondlg_cancel)).getText().toString());
        dlg.findViewById(R.id.commondlg_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dlg.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
