/*
 * Holds a resume point as a window index and a position in it. Equality and hashing use both
 * fields. It is written to a Parcel and read back in one fixed order, so a Container can keep it
 * in its map and hand it back to a player later.
 */
package com.ralsalia.gallery3d.tubeyeah.video.toro.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.C;

/**
 * Where a player stands: the window and the position in it to resume from. The no-argument form
 * has no window and no position; (0, C.TIME_UNSET) is a player that has not loaded its media yet.
 */
public class PlaybackInfo implements Parcelable {

    private int resumeWindow;
    private long resumePosition;

    public PlaybackInfo() {
        // C.INDEX_UNSET stands for no window, and PlaybackHandle.setPlaybackInfo does not seek for
        // an info with no window.
        this(C.INDEX_UNSET, C.TIME_UNSET);
    }

    public PlaybackInfo(int resumeWindow, long resumePosition) {
        this.resumeWindow = resumeWindow;
        this.resumePosition = resumePosition;
    }

    /**
     * Reads the int and then the long, the same order writeToParcel writes them; changing the
     * order on one side only would misread both fields.
     */
    protected PlaybackInfo(Parcel in) {
        resumeWindow = in.readInt();
        resumePosition = in.readLong();
    }

    public int getResumeWindow() {
        return resumeWindow;
    }

    public long getResumePosition() {
        return resumePosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaybackInfo)) {
            return false;
        }
        PlaybackInfo that = (PlaybackInfo) o;
        return resumeWindow == that.resumeWindow && resumePosition == that.resumePosition;
    }

    @Override
    public int hashCode() {
        // Folds the long's two 32-bit halves together, the same way Long.hashCode does, so two
        // infos that equals finds equal also get equal hashes.
        return 31 * resumeWindow + (int) (resumePosition ^ (resumePosition >>> 32));
    }

    @Override
    public String toString() {
        return "PlaybackInfo{resumeWindow=" + resumeWindow + ", resumePosition=" + resumePosition + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: int first, then long.
        dest.writeInt(resumeWindow);
        dest.writeLong(resumePosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaybackInfo> CREATOR = new Creator<PlaybackInfo>() {
        @Override
        public PlaybackInfo createFromParcel(Parcel in) {
            return new PlaybackInfo(in);
        }

        @Override
        public PlaybackInfo[] newArray(int size) {
            return new PlaybackInfo[size];
        }
    };
}
