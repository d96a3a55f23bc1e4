/*
 * Robolectric tests of the headline lists, plus shared helpers that the article tests reuse.
 * startNews swaps System.out for a stream that copies every printed speak line into spoken and its
 * bracketed voice part into lastVoice, then starts StandIn and initialises TTSWork; stopNews
 * clears the TTS and restores the old stream. The tests open lists and drive the main looper with
 * waitFor. They then compare rows, speech order, settings, volume keys and the network notice with
 * what the app does.
 */
package com.calvovel.memlisten;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvovel.memlisten.model.NewsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    // Texts the TTS stand-in logs as spoken, in order.
    static final List<String> spoken = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Holds the bracketed part of the last speak line, from '[' up to but not including ']'; it is
     * volatile because the printing thread writes it and the test thread reads it.
     */
    static volatile String lastVoice = "";
    /**
     * The original System.out, kept so that stopNews can restore it.
     */
    private static PrintStream out;

    static void startNews() {
        out = System.out;
        spoken.clear();
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String s) {
                // Only lines with this prefix count. For example, a line ending "[voice 1, speed
                // 7]: Hello" puts "[voice 1, speed 7" in lastVoice and "Hello" in spoken.
                if (s != null && s.startsWith("TTS stand-in: speak #")) {
                    lastVoice = s.substring(s.indexOf('['), s.indexOf(']'));
                    spoken.add(s.substring(s.indexOf("]: ") + 3));
                }
                // Every line is still printed through the original stream, which is autoflushed.
                super.println(s);
            }
        });
        StandIn.start();
        TTSWork.initTTS(RuntimeEnvironment.getApplication());
    }

    // The release runs on the synthesizer's thread: waiting for it keeps a row that finishes as
    // the test ends from reaching the next test's list.
    static void stopNews() throws InterruptedException {
        TTSWork.clearTts();
        Thread.sleep(100);
        // Restored last, so speak lines printed during the release are still captured.
        System.setOut(out);
    }

    @Before
    public void setUp() {
        startNews();
    }

    @After
    public void tearDown() throws InterruptedException {
        stopNews();
    }

    // Runs the main looper (advancing its clock by step ms per round) until c holds.
    static void waitFor(long step, BooleanSupplier c) throws InterruptedException {
        // At most 600 rounds, each idling the looper by step ms (0 runs only tasks already due)
        // and then sleeping 25 ms of real time for background threads, about 15 s in all; the
        // final assert fails the test if c still does not hold.
        for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(25);
        }
        assertTrue(c.getAsBoolean());
    }

    static NewsActivity openList(Intent in) throws InterruptedException {
        final NewsActivity ac = Robolectric.buildActivity(NewsActivity.class, in).setup().get();
        // A list counts as open once its adapter has at least one row.
        waitFor(0, () -> list(ac).getCount() > 0);
        return ac;
    }

    /**
     * Builds the extras NewsActivity reads: the source type, the first page path, the next-page
     * path and a fixed title.
     */
    static Intent listIntent(int type, String path, String next) {
        return new Intent().putExtra("newstype", type).putExtra("path", path)
                .putExtra("jsnxtpath", next).putExtra("title", "新闻");
    }

    static Intent sinaIntent() {
        return listIntent(0, "https://news.sina.cn/gn?vt=4&pos=8&cid=56261",
                "https://interface.sina.cn/wap_api/layout_col.d.json?&showcid=56261&col=56261");
    }

    static ListView list(NewsActivity ac) {
        return (ListView) ac.findViewById(R.id.news_list);
    }

    static NewsInfo item(NewsActivity ac, int i) {
        return (NewsInfo) list(ac).getItemAtPosition(i);
    }

    static void scrollToEnd(NewsActivity ac) {
        ListView lv = list(ac);
        // Selects the last row, idles 100 ms, then reports the idle scroll state by hand, which is
        // what starts loading the next page.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ac.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    // What the grid's cells start, plus Huanqiu, which only its type reaches.
    static List<Intent> siteIntents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.main_news_list);
        List<Intent> intents = new ArrayList<>();
        // Each cell click is captured as the Intent it would start, in grid order.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            intents.add(shadowOf(main).getNextStartedActivity());
        }
        intents.add(listIntent(1, "http://wap.huanqiu.com/", ""));
        return intents;
    }

    @Test
    public void gridCellsListHeadlinesAndScrollingLoadsMore() throws Exception {
        List<Intent> intents = siteIntents();
        // The stand-in's articles: title -> source.
        Map<String, String> sources = new HashMap<>();
        // Tab-separated lines, with '#' lines skipped: field 4 is the title and field 3 the
        // source, so each title maps to its expected source.
        for (String line : Files.readAllLines(Paths.get("stubs/data/news.txt")))
            if (!line.startsWith("#"))
                sources.put(line.split("\t")[4], line.split("\t")[3]);
        for (Intent in : intents) {
            int type = in.getIntExtra("newstype", -1);
            NewsActivity ac = openList(in);
            // n is the first page's size; rows at n and beyond come from the next page.
            final int n = list(ac).getCount();
            for (int i = 0; i < n; i++) {
                View row = list(ac).getAdapter().getView(i, null, list(ac));
                String title = ((TextView) row.findViewById(R.id.itemac_news_text)).getText().toString();
                String src = ((TextView) row.findViewById(R.id.itemac_news_source)).getText().toString();
                assertTrue(in.getStringExtra("title") + ": " + title, sources.containsKey(title));
                // Xinhua's first page carries no sources.
                assertEquals(title, type == 4 ? "" : sources.get(title), src);
            }
            // A row with a picture shows it once downloaded.
            waitFor(10, () -> list(ac).getChildCount() > 0);
            ImageView pic = null;
            // Takes the first visible row whose image URL is longer than the bare scheme, that is,
            // one with a picture, and waits for its drawable.
            for (int i = 0; i < list(ac).getChildCount() && pic == null; i++)
                if (item(ac, list(ac).getFirstVisiblePosition() + i).imUrl.length() > "https:".length())
                    pic = (ImageView) list(ac).getChildAt(i).findViewById(R.id.itemac_news_image);
            final ImageView im = pic;
            waitFor(10, () -> im.getDrawable() != null);
            // Intents of type 1 skip the paging check.
            if (type == 1)
                continue;
            scrollToEnd(ac);
            waitFor(0, () -> list(ac).getCount() > n);
            // The first row of the next page must carry its own source and a title not seen on the
            // first page.
            assertEquals(sources.get(item(ac, n).sTitle), item(ac, n).sSrc);
            for (int i = 0; i < n; i++)
                assertNotEquals(item(ac, i).sTitle, item(ac, n).sTitle);
            ac.finish();
        }
    }

    @Test
    public void readingGoesRowByRowIntoTheNextPage() throws Exception {
        // Reading starts at the first row a second after the list opens.
        ActivityController<NewsActivity> ctl = Robolectric.buildActivity(NewsActivity.class, sinaIntent()).setup();
        NewsActivity ac = ctl.get();
        waitFor(0, () -> list(ac).getCount() > 0);
        int n = list(ac).getCount();
        // Idles 250 ms per round until n + 1 entries were read; entries 0 to n must be the titles
        // of rows 0 to n in order, so reading crossed into the next page's first row.
        waitFor(250, () -> spoken.size() > n);
        for (int i = 0; i <= n; i++)
            assertEquals(item(ac, i).sTitle, spoken.get(i));
        assertEquals(n, ac.curPlayItem);
        // Tapping the row just read, in the pause before the next one, stops reading.
        waitFor(10, () -> item(ac, n).imageButton != null && shadowOf(item(ac, n).imageButton
                .getBackground()).getCreatedFromResId() == R.drawable.tts_play);
        // The click stops reading: curPlayItem becomes -1, and five more seconds add nothing to
        // spoken.
        item(ac, n).imageButton.performClick();
        assertEquals(-1, ac.curPlayItem);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(n + 1, spoken.size());
        // Leaving the list in the pause after a row: nothing more is read.
        item(ac, n + 1).imageButton.performClick();
        waitFor(10, () -> spoken.size() == n + 2 && shadowOf(item(ac, n + 1).imageButton
                .getBackground()).getCreatedFromResId() == R.drawable.tts_play);
        // Destroying the activity in that pause must keep the next row from being read, so the
        // count stays n + 2 after looper and real time pass.
        ctl.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        assertEquals(n + 2, spoken.size());
    }

    @Test
    public void settingsPopupKeepsChoicesAndRestartsTheRow() throws Exception {
        NewsActivity ac = openList(sinaIntent());
        // Waits for reading to start before opening the settings popup.
        waitFor(100, () -> spoken.size() > 0);
        shadowOf(ac).clickMenuItem(R.id.menu_newsset);
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View pop = pw.getContentView();
        assertTrue(pw.isShowing());
        // It shows the kept choice: auto-scroll is on unless turned off.
        assertEquals(ac.getResources().getColor(R.color.pop_sbutton_text_color),
                ((TextView) pop.findViewById(R.id.popvoice_autostrue)).getCurrentTextColor());
        // Turns auto-scroll off, sets the interval bar to 0, picks the male1 voice and speed 7;
        // the read button then closes the popup and restarts reading from row 0.
        pop.findViewById(R.id.popvoice_autosfalse).performClick();
        ((SeekBar) pop.findViewById(R.id.popvoice_seek_news)).setProgress(0);
        pop.findViewById(R.id.popvoice_vset_male1).performClick();
        ((SeekBar) pop.findViewById(R.id.popvoice_seek_speed)).setProgress(7);
        spoken.clear();
        pop.findViewById(R.id.popvoice_read).performClick();
        assertFalse(pw.isShowing());
        waitFor(100, () -> spoken.size() > 0);
        assertEquals(item(ac, 0).sTitle, spoken.get(0));
        // Each choice is stored in config. The defaults passed differ from the expected values, so
        // the asserts prove that autoScroll false, INTERTIMER 0, tts_voice 1 and tts_speed 7 were
        // written. lastVoice shows that the voice and speed also reached the engine.
        SharedPreferences sp = ac.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertFalse(sp.getBoolean("autoScroll", true));
        assertEquals(0, sp.getInt("INTERTIMER", 2));
        assertEquals(1, sp.getInt("tts_voice", 0));
        assertEquals(7, sp.getInt("tts_speed", 3));
        assertTrue(lastVoice, lastVoice.contains("voice 1, speed 7"));
    }

    @Test
    public void volumeKeysOnTheList() throws Exception {
        NewsActivity ac = openList(sinaIntent());
        waitFor(100, () -> spoken.size() > 0);
        // While reading, volume up reads row 0 again, and volume down opens that row's article
        // with autoplay.
        ac.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor(0, () -> spoken.size() > 1);
        assertEquals(item(ac, 0).sTitle, spoken.get(1));
        ac.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Intent in = shadowOf(ac).getNextStartedActivity();
        assertEquals(DetailNewsActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(item(ac, 0).sUrl, in.getStringExtra("path"));
        assertTrue(in.getBooleanExtra("autoplay", false));
        // Not reading: the keys change the volume.
        item(ac, 1).imageButton.performClick();
        assertEquals(-1, ac.curPlayItem);
        AudioManager am = (AudioManager) ac.getSystemService(Context.AUDIO_SERVICE);
        // With reading stopped, volume up from 5 must raise STREAM_MUSIC to 6.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ac.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void noNetworkGivesTheNotice() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ActivityController<NewsActivity> first = Robolectric.buildActivity(NewsActivity.class, sinaIntent()).setup();
        // With the network present, no toast appears within 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertNull(ShadowToast.getTextOfLatestToast());
        // With no active network, a second list shows the notice toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<NewsActivity> second = Robolectric.buildActivity(NewsActivity.class, sinaIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("网络未连接，请检查网络设置！", ShadowToast.getTextOfLatestToast());
        // Once the lists are left, the check that runs every minute stops.
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        ShadowToast.reset();
        // Three simulated minutes after destroy must pass without any toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
