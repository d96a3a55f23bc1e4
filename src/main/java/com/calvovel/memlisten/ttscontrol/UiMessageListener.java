/*
 * Forwards the engine's finish callback to the UI handler as a UI_PLAY_END message, and ignores
 * the start callback.
 */
package com.calvovel.memlisten.ttscontrol;

import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizerListener;

/**
 * Tells the UI handler (MainHandlerConstant.UI_PLAY_END) when an utterance has been spoken.
 */
public class UiMessageListener implements SpeechSynthesizerListener {
    private Handler mainHandler;

    public UiMessageListener(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    @Override
    public void onSpeechStart(String utteranceId) {
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        // obtainMessage puts the utterance id in obj, so the receiver can tell which utterance
        // ended.
        mainHandler.sendMessage(mainHandler.obtainMessage(MainHandlerConstant.UI_PLAY_END, utteranceId));
    }
}
