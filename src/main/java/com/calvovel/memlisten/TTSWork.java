/*
 * Wraps one shared speech synthesizer behind static methods that speak text, apply voice settings
 * kept in shared preferences, and report the end of playback. initTTS must run first: it stores
 * the context and audio manager, builds the handler that turns end-of-playback messages into
 * OnTTSPlayOver calls, and creates the synthesizer from preference-based parameters. saveTtsParam
 * writes the public tts_* fields back to preferences and pushes them to the running synthesizer.
 * Separately, a polling thread watches the music stream volume and reports volume key presses as
 * up or down events.
 */
package com.calvovel.memlisten;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.calvovel.memlisten.ttscontrol.AutoCheck;
import com.calvovel.memlisten.ttscontrol.InitConfig;
import com.calvovel.memlisten.ttscontrol.MainHandlerConstant;
import com.calvovel.memlisten.ttscontrol.MySyntherizer;
import com.calvovel.memlisten.ttscontrol.NonBlockSyntherizer;
import com.calvovel.memlisten.ttscontrol.OfflineResource;
import com.calvovel.memlisten.ttscontrol.UiMessageListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TTSWork {
    /**
     * Null before initTTS and after clearTts; speak, stopSpeak, pauseSpeak, resumeSpeak and
     * saveTtsParam dereference it without a check, so they need a live instance.
     */
    protected static  MySyntherizer synthesizer = null;
    protected static Handler ttsHandler;
    private static InitConfig initConfig;
    private static SpeechSynthesizerListener listener = null;
    public static int tts_speed = 3;
    public static int tts_volume = 9;
    public static int tts_tune = 5;
    public static int tts_voice = 0;
    private static OnTTSPlayOver mTTSPlayOver = null;
    private static OnTTSNotifyVolumn mTTSNotifyVolumn = null;
    /**
     * Acts as the run token for the polling thread: whichever thread is stored here is the only
     * one that keeps looping.
     */
    private static volatile Thread volumeChangeThread = null;
    /**
     * Records the last requested state (speak, pause, resume, stop), not actual playback; the
     * end-of-playback message does not reset it.
     */
    private static boolean bSpeak;
    public static int maxVolume;
    /**
     * The baseline volume the poller compares against and restores after each detected change.
     */
    private static int currentVolume;
    public static AudioManager audio;
    public static Context context;

    public interface OnTTSPlayOver{
        void ttsPlayOver();
    }

    /**
     * Stops any ongoing synthesis before swapping the callback; passing null silences
     * end-of-playback notices.
     */
    public static void setTTSPlayOver(OnTTSPlayOver listener){
        if (synthesizer != null)synthesizer.stop();
        mTTSPlayOver = listener;
    }

    /**
     * Must be called on a thread with a Looper, since the no-argument Handler binds to the calling
     * thread's looper. context is assigned before getParams, which reads preferences through it.
     */
    protected static void initTTS(Context cnt){
        bSpeak = false;
        context = cnt;
        audio = (AudioManager)cnt.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        ttsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                switch (what){
                    // The end of playback is the only message acted on. It forwards to the
                    // play-over listener if one is set.
                    case MainHandlerConstant.UI_PLAY_END:
                        if (mTTSPlayOver != null)mTTSPlayOver.ttsPlayOver();
                        break;
                }
            }
        };
        // The listener posts synthesizer events to ttsHandler, which is how UI_PLAY_END reaches
        // the callback.
        listener = new UiMessageListener(ttsHandler);

        Map<String, String> params = getParams();
        initConfig = new InitConfig(Constants.appId, Constants.appKey, Constants.secretKey, Constants.ttsMode, params, listener);
        synthesizer = new NonBlockSyntherizer(context, initConfig, ttsHandler);
    }

    /**
     * Releases the engine and nulls it; initTTS must run again before any speaking method is used.
     */
    public static void clearTts(){
        bSpeak = false;
        if (synthesizer != null) {
            synthesizer.release();
            synthesizer = null;
        }
    }

    private static void checkTTS(InitConfig initConfig){
        /* 此段代码仅为了检查参数，不是SDK必需步骤
         */

        AutoCheck.getInstance(context.getApplicationContext()).check(initConfig, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what equal to 100 are handled; the debug message is obtained
                // while holding the AutoCheck object's lock.
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        autoCheck.obtainDebugMessage();
                    }
                }
            }

        });
    }

    /**
     * Also refreshes the static tts_* fields from preferences, with defaults matching the field
     * initializers (3, 9, 5, 0).
     */
    protected static Map<String, String> getParams() {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        tts_speed = sp.getInt("tts_speed", 3);
        tts_volume = sp.getInt("tts_volume", 9);
        tts_tune = sp.getInt("tts_tune", 5);
        tts_voice = sp.getInt("tts_voice", 0);
        Map<String, String> params = new HashMap<String, String>();
        params.put(SpeechSynthesizer.PARAM_SPEAKER, String.valueOf(tts_voice));
        params.put(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(9));
        params.put(SpeechSynthesizer.PARAM_SPEED, String.valueOf(tts_speed));
        params.put(SpeechSynthesizer.PARAM_PITCH, String.valueOf(tts_tune));
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

        // If the offline resource fails to load, the model file entries are simply left out of the
        // map.
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(context, Constants.offlineVoice);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (offlineResource != null) {
            params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
            params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getModelFilename());
        }
        return params;

    }

    /**
     * Maps voice type 0 to 4 onto a resource name; any other value returns null, as does an
     * IOException.
     */
    private static OfflineResource newOfflineResource(int voicetype) {
        OfflineResource offlineResource = null;
        try {
            switch (voicetype) {
                case 0:
                    offlineResource = new OfflineResource(context, "F");
                    break;
                case 1:
                    offlineResource = new OfflineResource(context, "M");
                    break;
                case 2:
                    offlineResource = new OfflineResource(context, "Y");
                    break;
                case 3:
                    offlineResource = new OfflineResource(context, "X");
                    break;
                case 4:
                    offlineResource = new OfflineResource(context, "X");
                    break;
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return offlineResource;
    }

    /**
     * Persists first, then builds the same map as getParams but from the current field values,
     * including tts_volume. apply writes the preferences asynchronously.
     */
    public static void saveTtsParam(){
        synthesizer.stop();
        SharedPreferences sp = context.getSharedPreferences("config",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("tts_speed",tts_speed);
        editor.putInt("tts_volume",tts_volume);
        editor.putInt("tts_tune",tts_tune);
        editor.putInt("tts_voice",tts_voice);
        editor.apply();

        Map<String, String> params = new HashMap<String, String>();
        params.put(SpeechSynthesizer.PARAM_SPEAKER, String.valueOf(tts_voice));
        params.put(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(tts_volume));
        params.put(SpeechSynthesizer.PARAM_SPEED, String.valueOf(tts_speed));
        params.put(SpeechSynthesizer.PARAM_PITCH, String.valueOf(tts_tune));
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(context, Constants.offlineVoice);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (offlineResource != null) {
            params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
            params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getModelFilename());
        }

        synthesizer.setParams(params);
    }

    /**
     * Text is trimmed first, so whitespace-only input counts as empty. It fires the play-over
     * callback at once without touching the synthesizer, so a caller's chain of utterances keeps
     * going. A null argument throws on trim.
     */
    public static void speak(String txt){
        txt = txt.trim();

        if (txt.equals("")){
            if (mTTSPlayOver != null)mTTSPlayOver.ttsPlayOver();
        }
        else {
            bSpeak = true;
            synthesizer.speak(txt);
        }
    }
    public static void stopSpeak(){
        bSpeak = false;
        synthesizer.stop();
    }
    public static void pauseSpeak(){
        bSpeak = false;
        synthesizer.pause();
    }
    public static void resumeSpeak(){
        bSpeak = true;
        synthesizer.resume();
    }

    public static boolean isSpeak(){
        return bSpeak;
    }

    public interface OnTTSNotifyVolumn{
        void VolumnUp();
        void VolumnDown();
    };

    /**
     * Does not interrupt the thread; clearing the token makes its loop exit after the current
     * sleep.
     */
    public static void stopListenVolumn(){
        mTTSNotifyVolumn = null;
        volumeChangeThread = null;
    }

    public static boolean isVolumnListeningStarted(){
        return mTTSNotifyVolumn != null;
    }

    /**
     * A second call while a listener is set is ignored, so at most one poller runs per start.
     */
    public static void startListenVolumn(OnTTSNotifyVolumn listen){
        if (mTTSNotifyVolumn != null)return;
        mTTSNotifyVolumn = listen;
        // keep the volume away from both ends so that key presses in either direction are detectable
        currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: with maxVolume 15 and the stream at 15, the baseline becomes 13, leaving room
        // for an up press to register as 14.
        if (currentVolume == maxVolume){
            currentVolume -= 2;
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        else if (currentVolume == 0){
            currentVolume = 2;
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        volumeChangeThread = new Thread(){
            @Override
            public void run() {
                // Loop ends once this is no longer the current thread, after stopListenVolumn, a
                // new start or an interrupt, so stopping takes effect within about one sleep period.
                // It calls the listener it was started with, which a stop cannot clear under it.
                while (volumeChangeThread == this) {
                    int newVolume;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt ends listening entirely by clearing both the callback and
                        // the token.
                        mTTSNotifyVolumn = null;
                        volumeChangeThread = null;
                        return;
                    }
                    newVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // The token is checked again because a stop may happen during the sleep.
                    // Example: baseline 13, read 12, so VolumnDown is called and the stream is
                    // reset to 13.
                    if (newVolume != currentVolume && volumeChangeThread == this) {
                        if (currentVolume < newVolume) {
                            listen.VolumnUp();
                        } else {
                            listen.VolumnDown();
                        }
                        // restore the volume so the next key press is detected again
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
            }
        };
        volumeChangeThread.start();
    }



}
