/*
 * Checks each news fetcher against served pages on Robolectric. A fetcher from NewsGet.newInstance
 * posts its answers to a main-looper Handler, which keeps copies in got. await runs one call and
 * waits for its message: what 1 carries a List<NewsInfo> or a NewsData, and what 2 marks a page
 * that lacks a needed part. Paging passes getNextData the count of items already received, and
 * each call on a fetcher waits until bAsking has cleared.
 */
package com.calvovel.memlisten.newsana;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvovel.memlisten.Constants;
import com.calvovel.memlisten.model.NewsData;
import com.calvovel.memlisten.model.NewsInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsGetTest {
    private final List<Message> got = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        StandIn.start();
    }

    private NewsGet fetcher(int type) {
        return NewsGet.newInstance(type, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles a message once handleMessage
                // returns, which would blank the stored one.
                got.add(Message.obtain(msg));
            }
        });
    }

    // Runs a call as the activities do and waits for its message and for the fetcher to be free again.
    private Message await(NewsGet g, Runnable call) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s. Waiting for bAsking to clear as well keeps the
        // next call from starting while this fetch still runs. The message at index n, the first
        // one after the call, is returned even if more follow.
        int n = got.size();
        call.run();
        for (int i = 0; i < 400 && (got.size() == n || g.bAsking); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", got.size() > n);
        return got.get(n);
    }

    @SuppressWarnings("unchecked")
    private List<NewsInfo> list(NewsGet g, Runnable call) throws InterruptedException {
        Message m = await(g, call);
        assertEquals(1, m.what);
        return (List<NewsInfo>) m.obj;
    }

    private NewsData article(NewsGet g, String url) throws InterruptedException {
        Message m = await(g, () -> g.getContentData(url));
        assertEquals(1, m.what);
        return (NewsData) m.obj;
    }

    /**
     * An empty im means the item has no picture, as the calls that pass "" show.
     */
    private static void row(NewsInfo n, String title, String source, String im) {
        assertEquals(title, n.sTitle);
        assertEquals(source, n.sSrc);
        assertEquals(im, n.imUrl);
    }

    @Test
    public void sinaPagesAndArticle() throws Exception {
        NewsGet g = fetcher(Constants.NEWSTYPE_SINA);
        String nxt = "https://interface.sina.cn/wap_api/layout_col.d.json?&showcid=56261&col=56261";
        // Offsets follow the items received so far: 6 on the first page, 6 more at offset 6, 3 at
        // offset 12, and at 15 an empty list marks the end, 15 items in all.
        List<NewsInfo> first = list(g, () -> g.getData("https://news.sina.cn/gn?vt=4&pos=8&cid=56261", 0));
        assertEquals(6, first.size());
        row(first.get(0), "社区老年食堂越开越多", "新华社", "https://news.sina.cn/pic/1.png");
        List<NewsInfo> second = list(g, () -> g.getNextData(nxt, 6));
        assertEquals(6, second.size());
        row(second.get(0), "全民阅读活动走进社区", "光明日报", "https://news.sina.cn/pic/11.png");
        assertEquals(3, list(g, () -> g.getNextData(nxt, 12)).size());
        assertTrue(list(g, () -> g.getNextData(nxt, 15)).isEmpty());
        NewsData d = article(g, first.get(4).sUrl);
        assertArrayEquals(new String[]{"本市近日优化调整了二十多条公交线路，在医院、公园和菜市场附近新增了站点。",
                "部分线路换上了低地板公交车，老人上下车更方便。"}, d.sParagraphs);
        // The article HTML gives the first item's picture with http, though the list gave it with
        // https.
        assertTrue(article(g, first.get(0).sUrl).sHtml.contains("src=\"http://news.sina.cn/pic/1.png\""));
    }

    // Pages served from files, each lacking a part its fetcher reads: a next-page headline without
    // pictures, a picture page without pictures and an article without its content list.
    @Test
    public void pagesLackingAPartStillGetAnAnswer() throws Exception {
        File root = StandIn.storageRoot;
        // Swapped for the temporary folder and restored in finally, so other tests keep their
        // pages; a sinacloud.net URL that names a file here gets that file's content, as these
        // calls show.
        StandIn.storageRoot = tmp.getRoot();
        try {
            // The item has no picture field, yet the answer is still what 1, with an empty im.
            Files.write(tmp.newFile("sina.json").toPath(), ("{\"result\":{\"data\":{\"list\":[{\"title\":\"无图新闻\","
                    + "\"URL\":\"https://news.sina.cn/detail-3.d.html\",\"source\":\"人民网\"}]}}}").getBytes("UTF-8"));
            Files.write(tmp.newFile("hqiu.html").toPath(), "<script>var imgData = {\"title\":\"图集\"}</script>".getBytes("UTF-8"));
            Files.write(tmp.newFile("ifeng.html").toPath(),
                    "<script>var allData = {\"docData\":{\"contentData\":{}}};var adData = {};</script>".getBytes("UTF-8"));
            NewsGet sina = fetcher(Constants.NEWSTYPE_SINA);
            row(list(sina, () -> sina.getNextData("http://sinacloud.net/sina.json?", 0)).get(0), "无图新闻", "人民网", "");
            NewsGet hqiu = fetcher(Constants.NEWSTYPE_HQIU);
            // Both article pages lack their picture or content part, and each gets what 2 rather
            // than no message.
            assertEquals(2, await(hqiu, () -> hqiu.getContentData("http://sinacloud.net/hqiu.html")).what);
            NewsGet ifeng = fetcher(Constants.NEWSTYPE_IFENG);
            assertEquals(2, await(ifeng, () -> ifeng.getContentData("http://sinacloud.net/ifeng.html")).what);
        } finally {
            StandIn.storageRoot = root;
        }
    }

    @Test
    public void huanqiuListAndArticle() throws Exception {
        NewsGet g = fetcher(Constants.NEWSTYPE_HQIU);
        List<NewsInfo> l = list(g, () -> g.getData("http://wap.huanqiu.com/", 0));
        // The list page gives 26 items; the check is on the second paragraph of the article.
        assertEquals(26, l.size());
        row(l.get(1), "多国迎来春季旅游高峰", "环球时报", "http://w.huanqiu.com/pic/2.png");
        assertEquals("当地旅游部门提醒游客错峰出行，提前预约门票，保管好随身财物。", article(g, l.get(1).sUrl).sParagraphs[1]);
    }

    @Test
    public void sohuPagesAndArticle() throws Exception {
        NewsGet g = fetcher(Constants.NEWSTYPE_SOHU);
        String nxt = "https://news.sina.cn/?vt=4&pos=108&his=0";
        // The same URL serves the first page and the next ones: 20 items, 6 more at offset 20,
        // then an empty list at 26.
        List<NewsInfo> first = list(g, () -> g.getData(nxt, 0));
        assertEquals(20, first.size());
        row(first.get(3), "今年夏粮丰收在望", "央视新闻", "http://m.sohu.com/pic/4.png");
        row(list(g, () -> g.getNextData(nxt, 20)).get(5), "老年大学报名火爆", "光明日报", "http://m.sohu.com/pic/26.png");
        assertTrue(list(g, () -> g.getNextData(nxt, 26)).isEmpty());
        NewsData d = article(g, first.get(3).sUrl);
        assertEquals(3, d.sParagraphs.length);
        assertTrue(d.sHtml.contains("src=\"http://m.sohu.com/pic/4.png\""));
    }

    @Test
    public void ifengPagesAndArticle() throws Exception {
        NewsGet g = fetcher(Constants.NEWSTYPE_IFENG);
        String nxt = "https://news.sina.cn/?vt=4&pos=108&his=0";
        List<NewsInfo> first = list(g, () -> g.getData("http://inews.ifeng.com/?srctag=zbs_home_zx1", 0));
        assertEquals(10, first.size());
        row(first.get(2), "医保个人账户可以家庭共济", "人民网", "");
        // 10 items on the first page, then 16, 26 in all.
        List<NewsInfo> second = list(g, () -> g.getNextData(nxt, 10));
        assertEquals(16, second.size());
        row(second.get(0), "全民阅读活动走进社区", "光明日报", "http://inews.ifeng.com/pic/11.png");
        int n = got.size();
        // Unlike the other fetchers, ifeng sends no message at all at the end, so await would fail
        // here; instead the test waits 300 ms and checks that got did not grow.
        g.getNextData(nxt, 26);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("isEnd stops paging", n, got.size());
        assertEquals("多地已开通医保个人账户家庭共济，职工医保个人账户里的钱可以给配偶、父母和子女使用。",
                article(g, first.get(2).sUrl).sParagraphs[0]);
    }

    @Test
    public void xinhuaPagesAndArticle() throws Exception {
        NewsGet g = fetcher(Constants.NEWSTYPE_XHW);
        String nxt = "https://news.sina.cn/?vt=4&pos=108&his=0";
        List<NewsInfo> first = list(g, () -> g.getData("http://m.xinhuanet.com/politics/index.htm", 0));
        assertEquals(12, first.size());
        // Items on the first page carry no source, while the next page's items do.
        row(first.get(0), "社区老年食堂越开越多", "", "http://m.xinhuanet.com/pic/1.png");
        row(list(g, () -> g.getNextData(nxt, 12)).get(0), "多地启动流感疫苗接种", "新华社", "");
        // 12 items at offset 12, then 2 at 24, ending at 26 with an empty list.
        assertEquals(2, list(g, () -> g.getNextData(nxt, 24)).size());
        assertTrue(list(g, () -> g.getNextData(nxt, 26)).isEmpty());
        NewsData d = article(g, first.get(0).sUrl);
        assertEquals(3, d.sParagraphs.length);
        // The article HTML gives the picture under /politics/, unlike the list's picture address.
        assertTrue(d.sHtml.contains("src=\"http://m.xinhuanet.com/politics/pic/1.png\""));
    }
}
