// Stand-in for the speech synthesis SDK's listener (com.baidu.tts.client), which no registry serves.
// The engine calls it on its own thread when an utterance starts and when it has been spoken.
package com.baidu.tts.client;

/**
 * The SDK's listener also has synthesis, progress and error callbacks, which this one lacks.
 */
public interface SpeechSynthesizerListener {
    void onSpeechStart(String utteranceId);

    void onSpeechFinish(String utteranceId);
}
