/*
 * Holds one subtitle line and moves it through a Parcel. writeToParcel writes the text, the start
 * and the end in that order, and CREATOR reads them back in the same order, so the two must change
 * together.
 */
package butils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle line of the full-screen video, shown from mStartTime to mEndTime (seconds); carried
 * to FullScreenVideoPlayer in the intent's extras.
 */
public class VideoSubtitle implements Parcelable {
    public String mText;
    public float mStartTime;
    public float mEndTime;

    public VideoSubtitle(String text, float startTime, float endTime) {
        mText = text;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only a string and two floats, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
        dest.writeFloat(mStartTime);
        dest.writeFloat(mEndTime);
    }

    public static final Parcelable.Creator<VideoSubtitle> CREATOR = new Parcelable.Creator<VideoSubtitle>() {
        @Override
        public VideoSubtitle createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the order writeToParcel
            // wrote them: text, then start, then end.
            return new VideoSubtitle(in.readString(), in.readFloat(), in.readFloat());
        }

        @Override
        public VideoSubtitle[] newArray(int size) {
            return new VideoSubtitle[size];
        }
    };
}
