/*
 * Drives ReadActivity under Robolectric against a small generated book and checks page turning,
 * drawing, reading aloud, settings, bookmarks, the network check and chapter saving. Before each
 * test, setUp copies System.out into an in-memory log, writes the book file under
 * Constants.fileDir, initialises TTSWork and turns voice listening off in the "config"
 * preferences. tearDown clears TTS and restores the console. open launches the activity with an
 * intent carrying the book path and name. reopen first takes the old controller through pause,
 * stop and destroy, so tests can check what survives a restart. key, tap, screen and pop reach the
 * activity the way a user would, and spoken reads back what the speech engine printed.
 */
package com.calvovel.memlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvovel.memlisten.model.BookCatalogue;
import com.calvovel.memlisten.model.BookMarks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadActivityTest {
    /**
     * Each heading starts a chapter in the generated book; chaptersAreSavedOnce expects exactly
     * these three, in this order, as catalogue entries.
     */
    private static final String[] CHAPTERS = {"第一章 出发", "第二章 山路", "第三回 回家"};
    /**
     * Closing text after the last chapter, with no newline after it; the read-aloud test checks
     * that the final spoken text ends with it.
     */
    private static final String LAST = "全书完。";
    /**
     * The real console, kept so setUp can copy output into it and tearDown can put it back.
     */
    private final PrintStream out = System.out;
    /**
     * Everything printed during one test; spoken decodes it as UTF-8.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Application app;
    private SharedPreferences sp;
    private String path;
    private String book;
    private ActivityController<ReadActivity> ctl;

    @Before
    public void setUp() throws Exception {
        // Every byte goes both to log and to the console, and the stream encodes as UTF-8 so the
        // Chinese text decodes back intact in spoken.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true, "UTF-8"));
        app = RuntimeEnvironment.getApplication();
        // Must be set before the book path is built, because the book directory is fileDir plus
        // MyDataPath.
        Constants.fileDir = app.getExternalFilesDir(null).getAbsolutePath();
        TTSWork.initTTS(app);
        StringBuilder sb = new StringBuilder();
        // Each chapter is its heading line, then four paragraphs; each paragraph is a
        // full-width-space indent, a label with its chapter and paragraph number, and six copies
        // of one sentence.
        for (int c = 0; c < CHAPTERS.length; c++) {
            sb.append(CHAPTERS[c]).append('\n');
            for (int p = 1; p <= 4; p++) {
                sb.append("　　第").append(c + 1).append("章第").append(p).append("段：");
                for (int i = 0; i < 6; i++) sb.append("风吹过山岗，我们一路向前走。");
                // The second paragraph of every chapter ends in CRLF and the rest in LF, so the
                // tests that join pages back into book also cover a carriage return.
                sb.append(p == 2 ? "\r\n" : "\n");
            }
        }
        book = sb.append(LAST).toString();
        File dir = new File(Constants.fileDir + Constants.MyDataPath);
        dir.mkdirs();
        path = new File(dir, "山路.txt").getAbsolutePath();
        OutputStream os = new FileOutputStream(path);
        // Written as UTF-8; chaptersAreSavedOnce measures chapter offsets in UTF-8 bytes of this
        // same string.
        os.write(book.getBytes("UTF-8"));
        os.close();
        sp = app.getSharedPreferences("config", 0);
        // commit writes synchronously, so the value is stored before open launches the activity.
        sp.edit().putBoolean("voiceListining", false).commit();
    }

    @After
    public void tearDown() {
        TTSWork.clearTts();
        System.setOut(out);
    }

    private ReadActivity open() {
        Intent intent = new Intent(app, ReadActivity.class).putExtra("bookpath", path).putExtra("bookname", "山路");
        // setup runs create, start and resume and makes the activity visible; the controller is
        // kept so tests can drive later lifecycle steps.
        ctl = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        return ctl.get();
    }

    private ReadActivity reopen() {
        ctl.pause().stop().destroy();
        return open();
    }

    private static void key(ReadActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static PageWidget widget(ReadActivity a) {
        return (PageWidget) ((ViewGroup) a.findViewById(R.id.readac_layout)).getChildAt(0);
    }

    private static void tap(ReadActivity a, float x, float y) {
        // Each tap happens two seconds after the previous one on Robolectric's clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A down and an up at the same point form a tap; the tests use x 300 to turn forward and x
        // 20 to turn back.
        widget(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        widget(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap screen(ReadActivity a) {
        PageWidget w = widget(a);
        // Draws the widget at its laid-out size into an ARGB bitmap, so tests can read single
        // pixels.
        Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(b));
        return b;
    }

    private static View pop(ReadActivity a, int id) {
        // popupView is a private field, read by reflection so the settings controls can be clicked
        // without showing the popup.
        return ReflectionHelpers.<View>getField(a, "popupView").findViewById(id);
    }

    /**
     * Alpha is ignored, and each of red, green and blue may differ by up to 8; for example
     * 0x232323 is near 0x1C1C1C, because each channel differs by 7.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 9 && Math.abs(Color.green(pixel) - Color.green(color)) < 9
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 9;
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 1000 rounds, each idling the main looper and then sleeping 10 ms, so work posted
        // from background threads gets to run; after about ten seconds the final assert fails.
        for (int i = 0; i < 1000 && !cond.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.call());
    }

    // What the TTS stand-in began to speak; finished leaves out what was stopped midway.
    private List<String> spoken(boolean finished) throws Exception {
        // Each chunk after the prefix that starts with "speak #" is one utterance. substring(6,
        // ...) takes "#N" up to " [", and the text after "]: " is trimmed. For example, "speak #2
        // [voice 3, speed 7, pitch 2, volume 4]: 设置" gives #2 and 设置. The utterance is skipped
        // when finished is true and the log holds "dropped #2" on its own line.
        String all = log.toString("UTF-8");
        List<String> list = new ArrayList<>();
        for (String s : all.split("TTS stand-in: ")) {
            if (s.startsWith("speak #") && !(finished && all.contains("dropped " + s.substring(6, s.indexOf(" [")) + "\n"))) {
                list.add(s.substring(s.indexOf("]: ") + 3).trim());
            }
        }
        return list;
    }

    private List<String> spoken() throws Exception {
        return spoken(false);
    }

    private static String bare(String s) {
        // Removes ASCII whitespace and full-width spaces, so page breaks, indents and the trimming
        // of spoken text do not affect comparisons.
        return s.replaceAll("[\\s　]", "");
    }

    @Test
    public void opensAtTheStartDrawsTheTextAndReopensAtTheSavedPage() {
        ReadActivity a = open();
        // words holds the text of the page now shown.
        String first = a.words;
        assertTrue(first.startsWith(CHAPTERS[0] + "\n　　第1章第1段"));
        // Counts pixels close to the reading text colour; more than 500 shows that text was drawn,
        // not just the background.
        int text = 0;
        Bitmap shot = screen(a);
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                if (near(shot.getPixel(x, y), app.getResources().getColor(R.color.read_textColor))) text++;
            }
        }
        assertTrue("text pixels: " + text, text > 500);
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        String second = a.words;
        // Only true if no character is lost or repeated where the first page ends and the second
        // begins.
        assertTrue(book.startsWith(first + second));
        // A fresh launch must open at the saved second page, not at the start.
        assertEquals(second, reopen().words);
    }

    @Test
    public void keysAndTapsTurnBothWaysWithFirstAndLastPageNotices() {
        ReadActivity a = open();
        List<String> pages = new ArrayList<>();
        pages.add(a.words);
        // On the first page, volume up shows the first-page notice and leaves the page unchanged.
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("当前是第一页", ShadowToast.getTextOfLatestToast());
        assertEquals(pages.get(0), a.words);
        tap(a, 300, 200);
        String second = a.words;
        assertTrue(book.startsWith(pages.get(0) + second));
        tap(a, 20, 200);
        assertEquals(pages.get(0), a.words);
        // At most 40 forward presses. The press that raises the last-page notice records the final
        // page a second time, and the remove after the loop drops that copy.
        for (int i = 0; i < 40 && !"已经是最后一页了".equals(ShadowToast.getTextOfLatestToast()); i++) {
            key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
            pages.add(a.words);
        }
        pages.remove(pages.size() - 1);
        assertTrue(pages.size() > 4);
        // Joining all the pages must give back the whole book, including the CRLF endings.
        assertEquals(book, String.join("", pages));
        // Starts at the second-to-last page, since the last page is the one showing; each backward
        // press must restore exactly the page recorded before.
        for (int i = pages.size() - 2; i >= 0; i--) {
            key(a, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(pages.get(i), a.words);
        }
    }

    @Test
    public void readsAloudPageAfterPageAndStopsAfterTheLast() throws Exception {
        ReadActivity a = open();
        final TextView play = (TextView) pop(a, R.id.popvoice_read);
        play.performClick();
        assertEquals("停止朗读", play.getText().toString());
        // Waits for one utterance and stops it. After 300 ms there must still be only one, and it
        // must be the trimmed text of the page on screen.
        waitFor(() -> spoken().size() == 1);
        play.performClick();
        assertEquals("开始朗读", play.getText().toString());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, spoken().size());
        assertEquals(a.words.trim(), spoken().get(0));

        play.performClick();
        // Screen off and on while the page is read: it is read once more from its start, alone.
        waitFor(() -> spoken().size() == 2);
        ctl.pause().resume();
        // The last-page notice appears once reading has carried on to the end of the book.
        waitFor(() -> "已经是最后一页了".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // spoken(true) leaves out the stopped first utterance and the one cut short by pause, so
        // the joined finished texts must equal the book exactly once.
        List<String> said = spoken(true);
        assertTrue(said.size() > 5);
        assertTrue(said.get(said.size() - 1).endsWith(LAST));
        assertEquals(bare(book), bare(String.join("", said)));
    }

    @Test
    public void settingsAreKeptAndRedrawThePage() {
        ReadActivity a = open();
        String small = a.words;
        SeekBar font = (SeekBar) pop(a, R.id.popread_seek_font);
        // At the maximum the stored size equals the reading_max_text_size dimension in pixels;
        // larger text fits fewer characters, so the page is a shorter prefix from the same start.
        font.setProgress(font.getMax());
        int max = (int) app.getResources().getDimension(R.dimen.reading_max_text_size);
        assertEquals(max, sp.getInt("size", 0));
        String big = a.words;
        assertTrue(small.startsWith(big) && big.length() < small.length());

        // Background index 0 is stored and shows in the top-left corner pixel; bg_color4 sets the
        // night flag instead, and the corner becomes 0x1C1C1C.
        pop(a, R.id.bg_color0).performClick();
        assertEquals(0, sp.getInt("background", -1));
        assertTrue(near(screen(a).getPixel(2, 2), app.getResources().getColor(R.color.read_background0)));
        pop(a, R.id.bg_color4).performClick();
        assertTrue(sp.getBoolean("night", false));
        assertTrue(near(screen(a).getPixel(2, 2), 0x1C1C1C));

        // With page action 2 a key turn is still animating right after the key; with 3 the turn
        // has already finished.
        pop(a, R.id.tv_page_slow).performClick();
        assertEquals(2, sp.getInt("pageaction", -1));
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(!widget(a).isAnimationOver());
        pop(a, R.id.tv_page_none).performClick();
        assertEquals(3, sp.getInt("pageaction", -1));
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(widget(a).isAnimationOver());
        String page = a.words;

        // Switching the font model to 0 must change the drawn pixels of the same page.
        Bitmap before = screen(a);
        pop(a, R.id.fontmodel_normal).performClick();
        assertEquals(0, sp.getInt("fontmodel", -1));
        assertTrue(!before.sameAs(screen(a)));

        // After a restart the font model, page action, page and night background must all be
        // restored.
        a = reopen();
        assertEquals(0, a.fontmodel);
        assertEquals(3, widget(a).pageAction);
        assertEquals(page, a.words);
        assertTrue(near(screen(a).getPixel(2, 2), 0x1C1C1C));
    }

    @Test
    public void bookmarkStoresThePagesFirstLines() {
        ReadActivity a = open();
        // Turns one page first, so the stored begin is not 0 and the assert below can tell a real
        // position from an unset one.
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        pop(a, R.id.pop_mark).performClick();
        assertEquals("书签添加成功", ShadowToast.getTextOfLatestToast());
        List<BookMarks> marks = DataSupport.where("bookpath = ?", path).find(BookMarks.class);
        assertEquals(1, marks.size());
        BookMarks m = marks.get(0);
        // The bookmark's begin is the same position the activity saved under the book path plus
        // "begin".
        assertEquals(sp.getInt(path + "begin", -1), m.getBegin());
        assertNotEquals(0, m.getBegin());
        // The mark's text holds more than 20 characters and, ignoring whitespace, is the start of
        // the current page.
        assertTrue(m.getText().length() > 20 && bare(a.words).startsWith(bare(m.getText())));
        // Time has the form yyyy-MM-dd HH:mm followed by a space and two more digits.
        assertTrue(m.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\d\\d"));
    }

    @Test
    public void networkIsCheckedEveryMinuteUntilTheBookIsLeft() {
        open();
        // With a network available, no notice appears shortly after opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertNull(ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the notice appears once a minute of clock time has passed.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("网络未连接，请检查网络设置！", ShadowToast.getTextOfLatestToast());
        // After destroy, three more minutes pass with no notice, so the repeating check has
        // stopped.
        ctl.pause().stop().destroy();
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chaptersAreSavedOnce() throws Exception {
        open();
        // Chapters are saved in the background, so the test polls until all three rows exist.
        waitFor(() -> DataSupport.where("bookpath = ?", path).find(BookCatalogue.class).size() == 3);
        reopen();
        // Gives a second launch time to save again; the count must still be three.
        Thread.sleep(300);
        List<BookCatalogue> list = DataSupport.where("bookpath = ?", path).find(BookCatalogue.class);
        assertEquals(3, list.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(CHAPTERS[i], list.get(i).getBookCatalogue());
            // The start position is the heading's UTF-8 byte offset, so the first chapter is at 0
            // and later ones count 3 bytes for each Chinese character before them.
            int at = book.substring(0, book.indexOf(CHAPTERS[i])).getBytes("UTF-8").length;
            assertEquals(at, list.get(i).getBookCatalogueStartPos());
        }
    }
}
