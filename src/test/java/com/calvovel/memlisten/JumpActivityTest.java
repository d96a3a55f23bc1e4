/*
 * Tests JumpActivity, the screen ReadActivity opens for moving around a book, on its three tabs:
 * chapters, bookmarks and percentage position. Each test writes a three-chapter text book, opens
 * it in ReadActivity and waits for its catalogue rows in the database. It then opens the jump
 * screen from the menu popup, acts on a tab and feeds the result back to ReadActivity. The reading
 * position is checked both in preferences, under the book path plus "begin", and in the shared
 * page factory.
 */
package com.calvovel.memlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvovel.memlisten.model.BookCatalogue;
import com.calvovel.memlisten.model.BookPageFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JumpActivityTest {
    private ReadActivity read;
    private String path;
    private SharedPreferences sp;
    private List<BookCatalogue> cata;
    private BookPageFactory factory;
    private ShadowActivity.IntentForResult req;

    @Before
    public void openBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sb = new StringBuilder();
        // Three chapters, each a heading and 60 lines, give several pages of text and three
        // catalogue entries.
        for (int c = 0; c < 3; c++) {
            sb.append("第").append("一二三".charAt(c)).append("章 起程\n");
            for (int i = 0; i < 60; i++) {
                sb.append("　　这是第").append(c + 1).append("章的第").append(i).append("行，用来排出好几页的文字。\n");
            }
        }
        File book = new File(app.getFilesDir(), "jump.txt");
        Files.write(book.toPath(), sb.toString().getBytes("UTF-8"));
        path = book.getPath();
        sp = app.getSharedPreferences("config", 0);
        // Committed rather than applied, so the value is stored before ReadActivity is built
        // below.
        sp.edit().putBoolean("voiceListining", false).commit();
        TTSWork.initTTS(app);
        Intent in = new Intent(app, ReadActivity.class).putExtra("bookpath", path).putExtra("bookname", "jump");
        read = Robolectric.buildActivity(ReadActivity.class, in).setup().get();
        // The catalogue rows appear after setup returns, so this polls up to 100 times at 50 ms,
        // about five seconds, until all three chapters are stored; otherwise cata keeps its
        // shorter list and the size checks fail.
        for (int i = 0; i < 100; i++) {
            cata = DataSupport.where("bookpath = ?", path).find(BookCatalogue.class);
            if (cata.size() == 3) {
                break;
            }
            Thread.sleep(50);
        }
    }

    /**
     * A full press, down then up, sent straight to ReadActivity's key handlers.
     */
    private void key(int code) {
        read.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        read.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Reuses the popup if it is still showing, otherwise opens it with the menu key first, then
     * clicks the given item in its content.
     */
    private void popClick(int id) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (pop == null || !pop.isShowing()) {
            key(KeyEvent.KEYCODE_MENU);
            pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        pop.getContentView().findViewById(id).performClick();
    }

    /**
     * factory is taken from the static Constants.pagefactory after the click. The request must
     * carry code 1000, and JumpActivity is built from that intent and switched to the tab: 0
     * chapters, 1 bookmarks, 2 position.
     */
    private JumpActivity jump(int tab) {
        popClick(R.id.pop_jump);
        factory = Constants.pagefactory;
        req = shadowOf(read).getNextStartedActivityForResult();
        assertEquals(1000, req.requestCode);
        JumpActivity j = Robolectric.buildActivity(JumpActivity.class, req.intent).setup().get();
        ((ViewPager) j.findViewById(R.id.jump_viewpager)).setCurrentItem(tab, false);
        // Lets the pager's page change settle before the tab's views are used.
        shadowOf(Looper.getMainLooper()).idle();
        return j;
    }

    /**
     * Requires the jump screen to have finished, passes its result code and data to ReadActivity,
     * and returns the saved begin offset, or -1 if none was saved.
     */
    private int back(JumpActivity j) {
        assertTrue(j.isFinishing());
        shadowOf(read).receiveResult(req.intent, shadowOf(j).getResultCode(), shadowOf(j).getResultIntent());
        return sp.getInt(path + "begin", -1);
    }

    @Test
    public void chapterTabJumpsToChapter() {
        assertEquals(3, cata.size());
        JumpActivity j = jump(0);
        ListView lv = (ListView) j.findViewById(R.id.cataframe_catalogue);
        TextView row = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.cata_item_title);
        assertEquals(cata.get(1).getBookCatalogue(), row.getText().toString());
        // Choosing the second row must move both the saved offset and the factory to that
        // chapter's start, which lies past 0.
        lv.performItemClick(null, 1, 1);
        int pos = cata.get(1).getBookCatalogueStartPos();
        assertTrue(pos > 0);
        assertEquals(pos, back(j));
        assertEquals(pos, factory.getM_mbBufBegin());
    }

    @Test
    public void markTabJumpsToBookmark() {
        // Volume down pages forward to an offset above 0, which the popup then bookmarks; the menu
        // key closes the popup and volume up pages back to 0.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        int marked = sp.getInt(path + "begin", -1);
        assertTrue(marked > 0);
        popClick(R.id.pop_mark);
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, sp.getInt(path + "begin", -1));
        JumpActivity j = jump(1);
        ListView lv = (ListView) j.findViewById(R.id.markframe_list);
        // Exactly one bookmark is listed, and choosing it restores the marked offset.
        assertEquals(1, lv.getCount());
        lv.performItemClick(null, 0, 0);
        assertEquals(marked, back(j));
        assertEquals(marked, factory.getM_mbBufBegin());
    }

    @Test
    public void positionTabOkJumpsToPercentage() {
        JumpActivity j = jump(2);
        ((SeekBar) j.findViewById(R.id.jumppage_seek)).setProgress(100);
        // Dragging alone moves the factory live: at 100 it begins short of the buffer end, and the
        // words shown include chapter 3's last line.
        assertTrue(factory.getM_mbBufBegin() < BookPageFactory.getM_mbBufLen());
        assertTrue(read.words.contains("这是第3章的第59行"));
        ((SeekBar) j.findViewById(R.id.jumppage_seek)).setProgress(50);
        // 50 percent of the buffer length with integer division; for example, a length of 9001
        // gives 4500. OK then saves that offset.
        int target = BookPageFactory.getM_mbBufLen() * 50 / 100;
        assertEquals("50%", ((TextView) j.findViewById(R.id.jumppage_mark)).getText().toString());
        assertEquals(target, factory.getM_mbBufBegin());
        j.findViewById(R.id.jumppage_ok).performClick();
        assertEquals(target, back(j));
    }

    @Test
    public void positionTabOkKeepsPlaceUnlessMoved() {
        // OK without moving the bar keeps the offset reached by one page forward.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        int start = sp.getInt(path + "begin", -1);
        assertTrue(start > 0);
        JumpActivity j = jump(2);
        j.findViewById(R.id.jumppage_ok).performClick();
        assertEquals(start, back(j));
        // A drag taken back with Cancel: the bar returns and OK keeps the place too.
        j = jump(2);
        SeekBar seek = (SeekBar) j.findViewById(R.id.jumppage_seek);
        int shown = seek.getProgress();
        seek.setProgress(60);
        j.findViewById(R.id.jumppage_cancel).performClick();
        assertEquals(shown, seek.getProgress());
        j.findViewById(R.id.jumppage_ok).performClick();
        assertEquals(start, back(j));
    }

    @Test
    public void cancelAndLeavingKeepPlace() {
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        int start = sp.getInt(path + "begin", -1);
        JumpActivity j = jump(2);
        SeekBar seek = (SeekBar) j.findViewById(R.id.jumppage_seek);
        seek.setProgress(60);
        j.findViewById(R.id.jumppage_cancel).performClick();
        // Cancel puts the factory back at the start offset but keeps the screen open.
        assertEquals(start, factory.getM_mbBufBegin());
        assertFalse(j.isFinishing());
        seek.setProgress(70);
        // Back from another tab, whose swipe may drop the position tab's view.
        ((ViewPager) j.findViewById(R.id.jump_viewpager)).setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Back, after a drag to 70 and a tab switch, must still cancel: the factory is restored,
        // the result is RESULT_CANCELED and the saved offset is unchanged.
        j.onBackPressed();
        assertEquals(start, factory.getM_mbBufBegin());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(j).getResultCode());
        assertEquals(start, back(j));
    }
}
