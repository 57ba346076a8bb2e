/*
 * Replacement for the level meter library's audio buffer listener (com.google.speech.levelmeter):
 * it is handed every buffer of 16-bit samples read from the microphone.
 */
package com.google.speech.levelmeter;

public interface AudioBufferListener {
    void onAudioBuffer(short[] data);
}
