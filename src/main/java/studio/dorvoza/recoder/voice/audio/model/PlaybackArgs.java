/*
 * Carries the recordings and the starting index to the player screen as a Serializable extra. The
 * constructor copies the list into an ArrayList, which is Serializable, so later changes to the
 * caller's list do not reach it.
 */
package studio.dorvoza.recoder.voice.audio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the list hands to the player screen: the recordings and the one to start from.
 */
public class PlaybackArgs implements Serializable {
    private final ArrayList<Recording> recordings;
    private final int position;

    public PlaybackArgs(List<Recording> recordings, int position) {
        this.recordings = new ArrayList<Recording>(recordings);
        this.position = position;
    }

    public List<Recording> getRecordings() {
        return recordings;
    }

    public int getPosition() {
        return position;
    }
}
