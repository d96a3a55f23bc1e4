/*
 * Moves every engine call of MySyntherizer onto one private HandlerThread instead of the caller's
 * thread. The constructor starts the thread and queues init first; each override then posts a
 * Runnable that calls the superclass method. The single looper therefore runs the calls strictly
 * in posting order, always after init. release queues the engine release and then quits the
 * looper, which ends the thread.
 */
package com.calvovel.memlisten.ttscontrol;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Map;

/**
 * Sets the engine up and runs each call on its own worker thread, in call order.
 */
public class NonBlockSyntherizer extends MySyntherizer {
    private Handler worker;

    public NonBlockSyntherizer(Context context, final InitConfig initConfig, Handler mainHandler) {
        super(context, mainHandler);
        HandlerThread thread = new HandlerThread("NonBlockSyntherizer");
        thread.start();
        worker = new Handler(thread.getLooper());
        // Queued first, so any speak or setParams posted later waits until init has finished on
        // the worker.
        worker.post(new Runnable() {
            @Override
            public void run() {
                init(initConfig);
            }
        });
    }

    @Override
    public void speak(final String text) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Qualified super call: a plain speak() here would resolve to this override and
                // post itself again without end.
                NonBlockSyntherizer.super.speak(text);
            }
        });
    }

    @Override
    public void pause() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                NonBlockSyntherizer.super.pause();
            }
        });
    }

    @Override
    public void resume() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                NonBlockSyntherizer.super.resume();
            }
        });
    }

    @Override
    public void stop() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                NonBlockSyntherizer.super.stop();
            }
        });
    }

    @Override
    public void setParams(final Map<String, String> params) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                NonBlockSyntherizer.super.setParams(params);
            }
        });
    }

    @Override
    public void release() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                NonBlockSyntherizer.super.release();
                // Runs on the worker, so myLooper is the worker's looper; once it quits, later
                // posts to worker are not run and the thread ends.
                Looper.myLooper().quit();
            }
        });
    }
}
