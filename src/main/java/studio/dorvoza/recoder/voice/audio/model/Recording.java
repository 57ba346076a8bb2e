/*
 * Holds one entry of the recordings list: its file, whether it is selected, and its play time
 * already formatted as text. It is Serializable, so a list of these can be put into a Bundle, as
 * the playback arguments sent to the player screen are.
 */
package studio.dorvoza.recoder.voice.audio.model;

import java.io.File;
import java.io.Serializable;

/**
 * One recording file of the list, with its selection and its duration as display text.
 */
public class Recording implements Serializable {
    private final File file;
    private boolean selected;
    /**
     * Not final, so the text can be filled in through setDuration after the entry is built.
     */
    private String duration;
    private boolean playing;

    public Recording(File file, boolean selected, String duration, boolean playing) {
        this.file = file;
        this.selected = selected;
        this.duration = duration;
        this.playing = playing;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getDurationText() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
