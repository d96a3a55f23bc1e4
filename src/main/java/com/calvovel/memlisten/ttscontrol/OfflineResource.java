/*
 * Resolves absolute paths for the two offline model files under the app's files/tts folder, the
 * shared text model and the speech model named after voiceType, and fails construction at once if
 * either file is absent.
 */
package com.calvovel.memlisten.ttscontrol;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The offline model files in the app's files folder: one text model and a speech model per voice
 * (F, M, Y or X).
 */
public class OfflineResource {
    private String textFilename;
    private String modelFilename;

    public OfflineResource(Context context, String voiceType) throws IOException {
        File dir = new File(context.getFilesDir(), "tts");
        textFilename = existing(new File(dir, "text_model.dat"));
        modelFilename = existing(new File(dir, "speech_model_" + voiceType + ".dat"));
    }

    private static String existing(File f) throws IOException {
        // Only a regular file passes; a missing path or a directory throws FileNotFoundException,
        // so a built object always holds both paths. For example, voiceType F looks for
        // speech_model_F.dat.
        if (!f.isFile()) throw new FileNotFoundException("offline model missing: " + f);
        return f.getAbsolutePath();
    }

    public String getTextFilename() {
        return textFilename;
    }

    public String getModelFilename() {
        return modelFilename;
    }
}
