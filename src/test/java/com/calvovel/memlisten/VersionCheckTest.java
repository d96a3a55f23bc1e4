/*
 * Checks the app's start-up version and notice check on Robolectric. Each test writes an update
 * file with serve and backdates the saved check with ageSavedCheck, so the next start checks
 * again. It then starts MainActivity with start and inspects the latest SweetAlertDialog, what its
 * buttons start, Sysconfig.bCanShowAD and the banner views. The helpers share the temporary
 * StandIn.storageRoot and the cached file memlisten, and the tests always call serve, then
 * ageSavedCheck, then start.
 */
package com.calvovel.memlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvovel.memlisten.alertdlg.SweetAlertDialog;
import com.qq.e.ads.banner2.UnifiedBannerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * Eight comma-separated flags that form the update file's first line; the next constant
     * differs only in the fourth, which the tests tie to ads being off and no banner being placed.
     */
    private static final String NO_REVIEW = "false,false,false,false,false,false,false,false";
    private static final String IN_REVIEW = "false,false,false,true,false,false,false,false";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File cache;
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() {
        StandIn.start();
        StandIn.storageRoot = tmp.getRoot();
        cache = RuntimeEnvironment.getApplication().getCacheDir();
    }

    // Version line, notice line and link as the update file has them.
    private void serve(String review, String cur, String min, String notifyType, String notifyNo, String notice)
            throws Exception {
        File f = new File(tmp.getRoot(), "educationdata/update/sys_memlisten");
        f.getParentFile().mkdirs();
        // The lines are: the flags; cur, min, the version name and the package link joined by
        // Constants.SPLIT; notifyType, notifyNo and the notice text; the notice link. By these
        // tests the app's own version is at least 10 and below 11: cur 12 over min 5 asks to
        // update, min 11 forces the update, and cur 10 brings only the notice.
        String s = review + "\n" + String.join(Constants.SPLIT, cur, min, "V2.0", "http://example.com/app.apk") + "\n"
                + String.join(Constants.SPLIT, notifyType, notifyNo, notice) + "\nhttp://example.com/notice\n";
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    // The saved check, kept as it is but made 49 hours old.
    private void ageSavedCheck() {
        VersionCheck v = new VersionCheck(Robolectric.buildActivity(Activity.class).create().get());
        v.doSysLoad();
        // Just over two days old, so the next start runs the check again; start then waits for
        // this time to be replaced by a fresh one.
        v.nAskFileTime = System.currentTimeMillis() - 49L * 3600 * 1000;
        v.doSysSave();
    }

    private long savedTime() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(cache, "memlisten")))) {
            return in.readLong();
        }
    }

    // Starts the app and waits until the check it began is saved again (the dialog comes in the same step).
    private MainActivity start() throws Exception {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        // Up to 200 rounds of 50 ms, about 10 s, each idling the main looper so posted work runs;
        // an aged time of now minus 49 h keeps the loop going until the check saves a time within
        // the last hour.
        for (int i = 0; i < 200 && savedTime() < System.currentTimeMillis() - 3600 * 1000; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(SweetAlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // Opens an article that is not served and waits for its last retry, so no load is left running.
    private static int bannerViews() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), DetailNewsActivity.class);
        in.putExtra("path", "http://news.sina.cn/none.html");
        in.putExtra("title", "新闻");
        in.putExtra("newstype", 0);
        in.putExtra("autoplay", false);
        DetailNewsActivity a = Robolectric.buildActivity(DetailNewsActivity.class, in).setup().get();
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.news_webview));
        // Waits up to 10 s, until the WebView has been given the page with 请检查网络, which the helper
        // takes as the sign that loading has given up.
        for (int i = 0; i < 200 && !web.getLastLoadDataWithBaseURL().data.contains("请检查网络"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup banner = (ViewGroup) a.findViewById(R.id.dnews_banner);
        for (int i = 0; i < banner.getChildCount(); i++) {
            // Every child must be a banner, so the count is the number of banners placed: 1 with
            // ads on, 0 with them off.
            assertTrue(banner.getChildAt(i) instanceof UnifiedBannerView);
        }
        return banner.getChildCount();
    }

    @Test
    public void newVersionIsAskedUntilNotRemindedAndAdsShowOutsideReview() throws Exception {
        serve(NO_REVIEW, "12", "5", "0", "0", "");
        ageSavedCheck();
        start();
        SweetAlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("新版本更新提示", text(d, R.id.alert_title));
        assertEquals("有新的版本发布了，您需要更新吗？V2.0", text(d, R.id.alert_content));
        // Screen off and on twice before answering: still the one dialog.
        ctl.pause().resume().pause().resume();
        // Pausing and resuming keep this same dialog as the latest and show no second one.
        assertSame(d, dialog());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertTrue(Sysconfig.bCanShowAD);
        assertEquals(1, bannerViews());

        // The first cancel keeps the dialog open as a second question; that question's cancel,
        // 不提醒, closes it and stops this version from being asked again.
        d.findViewById(R.id.alert_cancel).performClick();
        assertEquals("下次提醒该版本吗！", text(d, R.id.alert_content));
        assertEquals("不提醒", text(d, R.id.alert_cancel));
        assertEquals("提醒", text(d, R.id.alert_confirm));
        d.findViewById(R.id.alert_cancel).performClick();
        assertFalse(d.isShowing());

        // Two days on, the same version is not asked again; a new notice still shows.
        serve(NO_REVIEW, "12", "5", "1", "3", "系统维护通知");
        ageSavedCheck();
        start();
        d = dialog();
        assertTrue(d.isShowing());
        assertEquals("系统维护通知", text(d, R.id.alert_content));
        assertEquals(View.GONE, d.findViewById(R.id.alert_cancel).getVisibility());
    }

    @Test
    public void versionBelowMinimumMustUpdate() throws Exception {
        serve(NO_REVIEW, "12", "11", "0", "0", "");
        ageSavedCheck();
        MainActivity a = start();
        SweetAlertDialog d = dialog();
        assertTrue(text(d, R.id.alert_content).startsWith("您的版本太低"));
        assertEquals(View.GONE, d.findViewById(R.id.alert_cancel).getVisibility());

        // Confirm starts an activity with the package link as its data and finishes MainActivity.
        d.findViewById(R.id.alert_confirm).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("http://example.com/app.apk", view.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void noticeWithLinkShowsOnceAndNoAdsInReview() throws Exception {
        serve(IN_REVIEW, "10", "5", "2", "7", "新书上架");
        ageSavedCheck();
        MainActivity a = start();
        SweetAlertDialog d = dialog();
        assertEquals("新书上架", text(d, R.id.alert_content));
        assertEquals("去看看", text(d, R.id.alert_confirm));
        assertEquals("退出", text(d, R.id.alert_cancel));
        assertFalse(Sysconfig.bCanShowAD);
        assertEquals(0, bannerViews());

        // Confirm views the update file's fourth line and closes the dialog.
        d.findViewById(R.id.alert_confirm).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/notice", view.getDataString());
        assertFalse(d.isShowing());

        // After aging and starting again, the latest dialog is still the old one, so notice 7
        // shows only once.
        ageSavedCheck();
        start();
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstStartDownloadsNothingAndHidesAds() throws Exception {
        serve(NO_REVIEW, "12", "5", "0", "0", "");
        // Set to true first, so the final assert shows that the first start turns ads off; with no
        // saved check, that start writes no update file and shows no dialog.
        Sysconfig.bCanShowAD = true;
        start();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(cache, "memlisten").exists());
        assertFalse(new File(cache, "sys_memlisten").exists());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(Sysconfig.bCanShowAD);
    }
}
