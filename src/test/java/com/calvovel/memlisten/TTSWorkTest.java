/*
 * Exercises TTSWork's static speech API directly and through NewsActivity, reading the engine's
 * printed lines to see what was spoken and with which settings. setUp copies System.out into log
 * and initialises TTSWork. tearDown stops volume listening, removes the play-over callback and
 * clears TTS, because that state outlives a single test. The tests cover texts chained through
 * OnTTSPlayOver, pause, resume and stop, empty text, parameters kept across clearTts and initTTS,
 * listening for volume keys, and NewsActivity turning listening on when the screen goes off.
 */
package com.calvovel.memlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;

import com.baidu.tts.client.SpeechSynthesizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TTSWorkTest {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Application app;
    /**
     * Counts play-over callbacks; in the chaining test it is also the index of the next text.
     */
    private int overs;

    @Before
    public void setUp() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array method, so both write paths reach log and the
                // console exactly once.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                log.write(b, off, len);
                out.write(b, off, len);
            }
        }, true));
        app = RuntimeEnvironment.getApplication();
        TTSWork.initTTS(app);
    }

    @After
    public void tearDown() {
        TTSWork.stopListenVolumn();
        TTSWork.setTTSPlayOver(null);
        TTSWork.clearTts();
        System.setOut(out);
    }

    private void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 500 rounds of idle and a 10 ms sleep, about five seconds, before the final assert.
        for (int i = 0; i < 500 && !cond.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.call());
    }

    /**
     * Sleeps first so background work can post its results, then runs what was posted on the main
     * thread.
     */
    private void idleFor(long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * n copies of one character; the tests use 400, which is still being spoken 50 ms after speak.
     */
    private static String text(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append('读');
        return sb.toString();
    }

    @Test
    public void readsTextsOneAfterAnotherThroughPlayOver() throws Exception {
        final String[] texts = {"第一条新闻的标题", "第二条新闻的标题"};
        TTSWork.setTTSPlayOver(new TTSWork.OnTTSPlayOver() {
            @Override
            public void ttsPlayOver() {
                // Starts the next text from inside the previous one's end. The first end makes
                // overs 1 and speaks texts[1]; the second makes it 2, and nothing more is spoken.
                if (++overs < texts.length) TTSWork.speak(texts[overs]);
            }
        });
        // The log check expects "]: " directly before the text, so the spaces and newline around
        // it must be trimmed away.
        TTSWork.speak("  " + texts[0] + "\n");
        waitFor(() -> overs == 2);
        idleFor(200);
        assertEquals(2, overs);
        String s = log.toString("UTF-8");
        int first = s.indexOf("]: " + texts[0]);
        // The second title must appear after the first in the log.
        assertTrue(first >= 0 && s.indexOf("]: " + texts[1], first) > first);
    }

    @Test
    public void pauseHoldsTheEndAndStopDropsIt() throws Exception {
        TTSWork.setTTSPlayOver(() -> overs++);
        TTSWork.speak(text(400));
        Thread.sleep(50);
        // While paused, no end is reported and isSpeak is false; after resume the text finishes
        // and reports one end.
        TTSWork.pauseSpeak();
        idleFor(1200);
        assertEquals(0, overs);
        assertFalse(TTSWork.isSpeak());
        TTSWork.resumeSpeak();
        waitFor(() -> overs == 1);

        TTSWork.speak(text(400));
        Thread.sleep(50);
        // A stopped text never reports its end, so overs stays at 1.
        TTSWork.stopSpeak();
        idleFor(1200);
        assertEquals(1, overs);
    }

    @Test
    public void emptyTextEndsAtOnce() {
        TTSWork.setTTSPlayOver(() -> overs++);
        // Whitespace-only text reports its end inside speak itself, with nothing spoken.
        TTSWork.speak(" \n ");
        assertEquals(1, overs);
        assertFalse(TTSWork.isSpeak());
    }

    @Test
    public void savedSettingsReachTheEngineAndTheNextStart() throws Exception {
        TTSWork.tts_speed = 7;
        TTSWork.tts_tune = 2;
        TTSWork.tts_voice = 3;
        TTSWork.tts_volume = 4;
        TTSWork.saveTtsParam();
        TTSWork.setTTSPlayOver(() -> overs++);
        TTSWork.speak("设置");
        waitFor(() -> overs == 1);
        // The engine's log line must show the saved values, with tts_tune appearing as pitch.
        assertTrue(log.toString("UTF-8").contains("[voice 3, speed 7, pitch 2, volume 4]: 设置"));

        TTSWork.clearTts();
        // After zeroing, initTTS must reload the saved values, and getParams carries the voice and
        // speed as decimal strings.
        TTSWork.tts_speed = TTSWork.tts_tune = TTSWork.tts_voice = TTSWork.tts_volume = 0;
        TTSWork.initTTS(app);
        assertEquals(7, TTSWork.tts_speed);
        assertEquals(2, TTSWork.tts_tune);
        assertEquals(3, TTSWork.tts_voice);
        assertEquals(4, TTSWork.tts_volume);
        Map<String, String> p = TTSWork.getParams();
        assertEquals("3", p.get(SpeechSynthesizer.PARAM_SPEAKER));
        assertEquals("7", p.get(SpeechSynthesizer.PARAM_SPEED));
    }

    @Test
    public void volumeListeningStoppedAndStartedAgainAnswersAKeyOnce() throws Exception {
        final AtomicInteger ups = new AtomicInteger();
        TTSWork.OnTTSNotifyVolumn listen = new TTSWork.OnTTSNotifyVolumn() {
            @Override
            public void VolumnUp() {
                ups.incrementAndGet();
                try {
                    // as long as a screen's answer to the key may take
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }

            @Override
            public void VolumnDown() {
            }
        };
        // After starting, stopping and starting again, one volume rise must give exactly one
        // VolumnUp, even though the handler takes 300 ms.
        TTSWork.startListenVolumn(listen);
        TTSWork.stopListenVolumn();
        TTSWork.startListenVolumn(listen);
        int level = TTSWork.audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        TTSWork.audio.setStreamVolume(AudioManager.STREAM_MUSIC, level + 1, 0);
        Thread.sleep(900);
        assertEquals(1, ups.get());
        // Once the key is handled, the music volume is back at its earlier level.
        assertEquals(level, TTSWork.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void screenOffWhileReadingListensToVolumeKeys() throws Exception {
        StandIn.start();
        Intent in = new Intent(app, NewsActivity.class);
        in.putExtra("path", "https://news.sina.cn/gn?vt=4&pos=8&cid=56261");
        in.putExtra("jsnxtpath", "https://interface.sina.cn/wap_api/layout_col.d.json?&showcid=56261&col=56261");
        in.putExtra("title", "新浪国内新闻");
        in.putExtra("newstype", 0);
        ActivityController<NewsActivity> c = Robolectric.buildActivity(NewsActivity.class, in).setup();
        final ListView list = (ListView) c.get().findViewById(R.id.news_list);
        // Waits for the news list to fill, then one more second, after which reading has begun and
        // volume listening is still off.
        waitFor(() -> list.getCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TTSWork.isSpeak());
        assertFalse(TTSWork.isVolumnListeningStarted());

        // The screen-off broadcast is what turns volume listening on while reading goes on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TTSWork.isVolumnListeningStarted());
        c.pause().stop().destroy();
    }
}
