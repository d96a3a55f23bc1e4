// Stand-in for the speech synthesis SDK's engine mode (com.baidu.tts.client), which no registry serves.
// Only the mode the app chooses.
package com.baidu.tts.client;

public enum TtsMode {
    MIX
}
