/*
 * Circular countdown indicator: a centred text label showing the remaining time over a layered
 * drawable of an arc beneath a half-transparent black circle. The constructor fixes the total
 * duration and derives a degrees-per-millisecond rate; each update call receives the elapsed
 * milliseconds, then rewrites the label and shrinks the arc sweep in proportion to the time left.
 */
package com.sponsorpay.view.countdowntimer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sponsorpay.view.SPDrawableLayout;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class CountdownView extends SPDrawableLayout {

    private Long totalDuration;
    private float degPerMs;
    private TextView timeText;
    private ArcDrawable arc;

    public CountdownView(final Context context, final Long totalDuration) {
        super(context);

        this.totalDuration = totalDuration;
        // A 30000 ms duration gives 0.012 degrees per ms, so the arc spans 360 at full time and 0
        // at the end; a duration of 0 makes the float rate infinite.
        degPerMs = 360f / this.totalDuration;

        timeText = new TextView(context);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        timeText.setLayoutParams(layoutParams);
        timeText.setGravity(Gravity.CENTER);
        timeText.setText(formatTime(this.totalDuration));
        timeText.setTextColor(Color.WHITE);
        timeText.setContentDescription("countdownTextView");

        // Circle diameter of 30 dp converted to pixels for the current screen density.
        final int size = getPixelsFromDip(30);

        final GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(Color.BLACK);
        backgroundDrawable.setShape(GradientDrawable.OVAL);
        // Alpha 128 of 255 makes the circle about half transparent.
        backgroundDrawable.setAlpha(128);
        backgroundDrawable.setSize(size, size);
        backgroundDrawable.setUseLevel(false);

        arc = new ArcDrawable();
        arc.setSweepAngle(360f);

        // Layers draw in array order, so the arc sits beneath the circle.
        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{arc, backgroundDrawable});
        setDrawableToImageView(layerDrawable);

        addView(timeText);
        this.setContentDescription("countdownView");
    }

    public final void update(final long ms) {
        // ms is elapsed time; once it passes the total, the label and arc stay at their last
        // values.
        final long currentTime = totalDuration - ms;

        if (currentTime >= 0) {
            timeText.setText(formatTime(currentTime));
            // 15000 ms left of 30000 gives 0.012 × 15000 = 180 degrees.
            final float angle = currentTime * degPerMs;
            arc.setSweepAngle(angle);
        }
    }

    private static String formatTime(final long ms) {
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        // Up to 59 s shows bare seconds (59999 ms gives "59"); beyond that minutes:seconds, so
        // 90000 ms gives "1:30". Minutes wrap at 60 and hours are dropped: 3700000 ms gives
        // "1:40".
        if (seconds > 59) {
            return String.format(Locale.ENGLISH, "%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1),
                    seconds % TimeUnit.MINUTES.toSeconds(1));
        }
        return Long.toString(seconds);
    }

}
