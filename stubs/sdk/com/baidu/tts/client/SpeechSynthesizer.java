// Stand-in for the speech synthesis SDK (com.baidu.tts.client), which no registry serves: a device-like
// engine written from the app's calls. speak(text) queues the text; the engine thread tells the listener
// that it started and, after MS_PER_CHAR per character, that it finished. pause holds the finish, resume
// lets it come, stop drops the queued and current utterances without a finish. Each utterance (with the
// voice settings it is spoken with) and each parameter set is logged to System.out.
package com.baidu.tts.client;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "default";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "speech_model_file";

    private static final long MS_PER_CHAR = 2;
    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<String, String>();
    private final LinkedList<String[]> queue = new LinkedList<String[]>();
    private Context context;
    private SpeechSynthesizerListener listener;
    private String appId;
    private Thread engine;
    private boolean paused;
    private int nextId;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) instance = new SpeechSynthesizer();
        return instance;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public synchronized void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The keys are only checked for being empty and then dropped; the SDK uses them to authorize
     * online synthesis.
     */
    public synchronized void setApiKey(String apiKey, String secretKey) {
        log("api key " + (apiKey == null || apiKey.isEmpty() || secretKey == null || secretKey.isEmpty() ? "missing" : "set"));
    }

    public synchronized int setParam(String key, String value) {
        params.put(key, value);
        log("set " + key + "=" + value);
        return 0;
    }

    /** Returns 0, or -1 when no context was given. A new init drops what an earlier one still had queued. */
    public synchronized int initTts(TtsMode mode) {
        if (context == null) return -1;
        queue.clear();
        paused = false;
        if (engine == null) {
            engine = new Thread(new Runnable() {
                @Override
                public void run() {
                    runEngine();
                }
            }, "tts-stand-in");
            engine.setDaemon(true);
            engine.start();
        }
        log("init " + mode + " for app " + appId);
        return 0;
    }

    public synchronized int speak(String text) {
        queue.add(new String[]{String.valueOf(++nextId), text});
        notifyAll();
        return 0;
    }

    public synchronized int pause() {
        paused = true;
        notifyAll();
        return 0;
    }

    public synchronized int resume() {
        paused = false;
        notifyAll();
        return 0;
    }

    public synchronized int stop() {
        queue.clear();
        paused = false;
        notifyAll();
        return 0;
    }

    public int release() {
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) instance = null;
        }
        synchronized (this) {
            queue.clear();
            engine = null;
            notifyAll();
        }
        log("released");
        return 0;
    }

    private synchronized void runEngine() {
        Thread me = Thread.currentThread();
        try {
            while (true) {
                while (engine == me && queue.isEmpty()) wait();
                if (engine != me) return;
                String[] u = queue.peek();
                log("speak #" + u[0] + " [voice " + params.get(PARAM_SPEAKER) + ", speed " + params.get(PARAM_SPEED)
                        + ", pitch " + params.get(PARAM_PITCH) + ", volume " + params.get(PARAM_VOLUME) + "]: " + u[1]);
                listener.onSpeechStart(u[0]);
                // No audio is made: an utterance lasts 2 ms per character, where the SDK plays the
                // synthesized speech.
                long left = u[1].length() * MS_PER_CHAR;
                while (queue.peek() == u && (paused || left > 0)) {
                    if (paused) {
                        wait();
                    } else {
                        long t = System.currentTimeMillis();
                        wait(left);
                        left -= System.currentTimeMillis() - t;
                    }
                }
                if (queue.peek() == u) {
                    queue.poll();
                    listener.onSpeechFinish(u[0]);
                } else {
                    log("dropped #" + u[0]);
                }
            }
        } catch (InterruptedException e) {
            engine = null;
        }
    }

    private static void log(String s) {
        System.out.println("TTS stand-in: " + s);
    }
}
