package butils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that, once set to full video, fills the space it is given instead of keeping the
 * video's own size.
 */
public class BlamVideoView extends VideoView {
    private boolean mIsFullVideo = false;

    public BlamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsFullVideo(boolean isFullVideo) {
        mIsFullVideo = isFullVideo;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsFullVideo) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
