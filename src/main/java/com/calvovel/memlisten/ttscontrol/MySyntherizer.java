/*
 * Wraps the SDK's SpeechSynthesizer singleton. init wires the context, listener, app id, keys and
 * parameters onto it, then starts the engine in the configured mode, and only a zero result from
 * initTts posts INIT_SUCCESS to the main handler. The playback methods and setParams pass straight
 * through to the engine on whatever thread calls them, so init must have run first.
 * NonBlockSyntherizer builds on this by posting each call, in order, to one thread.
 */
package com.calvovel.memlisten.ttscontrol;

import android.content.Context;
import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizer;

import java.util.Map;

/**
 * Drives the SDK's engine on the calling thread; NonBlockSyntherizer moves every call off the UI thread.
 */
public class MySyntherizer {
    protected SpeechSynthesizer mSpeechSynthesizer;
    protected Context context;
    protected Handler mainHandler;

    protected MySyntherizer(Context context, Handler mainHandler) {
        this.context = context;
        this.mainHandler = mainHandler;
    }

    /**
     * Listener, ids, keys and parameters are set before initTts so the engine starts with them; a
     * non-zero result sends no message at all.
     */
    protected void init(InitConfig config) {
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(context);
        mSpeechSynthesizer.setSpeechSynthesizerListener(config.getListener());
        mSpeechSynthesizer.setAppId(config.getAppId());
        mSpeechSynthesizer.setApiKey(config.getAppKey(), config.getSecretKey());
        putParams(config.getParams());
        if (mSpeechSynthesizer.initTts(config.getTtsMode()) == 0) {
            mainHandler.sendEmptyMessage(MainHandlerConstant.INIT_SUCCESS);
        }
    }

    public void speak(String text) {
        mSpeechSynthesizer.speak(text);
    }

    public void pause() {
        mSpeechSynthesizer.pause();
    }

    public void resume() {
        mSpeechSynthesizer.resume();
    }

    public void stop() {
        mSpeechSynthesizer.stop();
    }

    public void setParams(Map<String, String> params) {
        putParams(params);
    }

    /**
     * Applies each entry with setParam in the map's iteration order; an empty map changes nothing,
     * and a null map fails on entrySet.
     */
    private void putParams(Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            mSpeechSynthesizer.setParam(e.getKey(), e.getValue());
        }
    }

    public void release() {
        mSpeechSynthesizer.release();
    }
}
