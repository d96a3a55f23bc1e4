/*
 * Robolectric tests for the article screen. Each run starts the speech capture from
 * NewsActivityTest, opens DetailNewsActivity with path, newstype 0 and autoplay extras, and
 * compares what its WebView shows with what was spoken. The tests cover autoplay from a list row
 * through to finishing, retry counting on a failed load, the play/pause menu, text size kept
 * between openings, and WebViewActivity loading its path.
 */
package com.calvovel.memlisten;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.calvovel.memlisten.NewsActivityTest.openList;
import static com.calvovel.memlisten.NewsActivityTest.spoken;
import static com.calvovel.memlisten.NewsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailNewsActivityTest {

    @Before
    public void setUp() {
        NewsActivityTest.startNews();
    }

    @After
    public void tearDown() throws InterruptedException {
        NewsActivityTest.stopNews();
    }

    /**
     * Reads the last HTML handed to loadDataWithBaseURL from the WebView's shadow, that is, the
     * article text as shown.
     */
    static String shown(DetailNewsActivity ac) {
        WebView wv = (WebView) ac.findViewById(R.id.news_webview);
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    static DetailNewsActivity open(String path, boolean autoplay) {
        Intent in = new Intent().putExtra("path", path).putExtra("newstype", 0).putExtra("autoplay", autoplay);
        return Robolectric.buildActivity(DetailNewsActivity.class, in).setup().get();
    }

    @Test
    public void rowOpensItsArticleWhichIsReadAndCloses() throws Exception {
        for (Intent li : NewsActivityTest.siteIntents()) {
            NewsActivity news = openList(li);
            ListView lv = (ListView) news.findViewById(R.id.news_list);
            // Clicking the first row starts DetailNewsActivity, and its Intent is replayed below,
            // so the autoplay extra it carries must be true.
            lv.getAdapter().getView(0, null, lv).performClick();
            Intent in = shadowOf(news).getNextStartedActivity();
            assertTrue(in.getBooleanExtra("autoplay", false));
            // Cleared once the list has opened, so only what the article screen itself reads is
            // checked.
            spoken.clear();
            DetailNewsActivity ac = Robolectric.buildActivity(DetailNewsActivity.class, in).setup().get();
            // The screen finishes itself once reading ends; every paragraph read must then appear
            // in the shown text, checked for each source.
            waitFor(0, ac::isFinishing);
            assertFalse(li.getStringExtra("title"), spoken.isEmpty());
            for (String p : spoken)
                assertTrue(p, shown(ac).contains(p));
        }
    }

    @Test
    public void failedLoadRetriesThenShowsTheFailure() throws Exception {
        DetailNewsActivity ac = open("https://nowhere.invalid/a.html", true);
        waitFor(0, ac::isFinishing);
        // The first attempt plus REPEAT_TIMES retries; for example, 3 retries give an nRepeat of
        // 4, after which the failure text is shown.
        assertEquals(Constants.REPEAT_TIMES + 1, ac.nRepeat);
        assertEquals("内容加载失败，请检查网络是否正常！", shown(ac));
    }

    @Test
    public void menuPlaysPausesAndKeepsTextSize() throws Exception {
        String path = NewsActivityTest.item(openList(NewsActivityTest.sinaIntent()), 0).sUrl;
        DetailNewsActivity ac = open(path, false);
        // Waits until the loading text is replaced; with autoplay false, nothing may have been
        // read yet.
        waitFor(0, () -> !shown(ac).startsWith("加载中"));
        assertTrue(spoken.isEmpty());
        shadowOf(ac).clickMenuItem(R.id.menu_newsplay);
        waitFor(0, () -> spoken.size() > 0);
        assertTrue(ac.bPlay);
        shadowOf(ac).clickMenuItem(R.id.menu_newsplay);
        assertFalse(ac.bPlay);
        // Ten steps up and one down, then the zoom is read from a second, freshly opened screen,
        // so the size must have been stored; 195 is what this sequence leaves.
        for (int i = 0; i < 10; i++)
            shadowOf(ac).clickMenuItem(R.id.menu_newsfonta);
        shadowOf(ac).clickMenuItem(R.id.menu_newsfontm);
        WebView wv = (WebView) open(path, false).findViewById(R.id.news_webview);
        assertEquals(195, wv.getSettings().getTextZoom());
    }

    @Test
    public void webViewActivityLoadsItsPath() {
        String path = "https://news.sina.cn/gn?vt=4";
        WebViewActivity ac = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("path", path)).setup().get();
        assertEquals(path, shadowOf((WebView) ac.findViewById(R.id.web_webview)).getLastLoadedUrl());
    }
}
