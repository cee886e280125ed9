/*
 * Draws a value from 0 to a maximum as a ring and lets a finger set it. A touch becomes an angle
 * measured clockwise from the top, which is scaled to the maximum and passed to setProgress.
 * setProgress clamps the value and redraws, and onDraw sweeps the red arc over a grey full ring by
 * the same fraction. A registered listener hears each touch-driven change with fromUser true, and
 * gets a separate call when the finger lifts.
 */
package com.evnovio.artone.artonemic.gui.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round seek bar. The progress is drawn as an arc clockwise from the top; a finger on the circle
 * sets the progress from its angle, e.g. the right side gives a quarter of max.
 */
public class CircularSeekBar extends View {

    private int mMax = 100;
    private int mProgress = 0;

    private OnCircularSeekBarChangeListener mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        // The finger left the bar.
        void onKeyUp();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(Color.RED);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
        // Re-clamps the current progress against the new max: progress 80 after setMax(50) becomes
        // 50.
        setProgress(mProgress);
    }

    public int getProgress() {
        return mProgress;
    }

    // Clamped to 0..max.
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, and the arc box is inset by it on every edge:
        // a 200x200 view gets a 20 px stroke and a box from 20 to 180.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mArcRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(mArcRect, 0, 360, false, mTrackPaint);
        // Canvas angles start at three o'clock, so -90 starts the sweep at the top; progress 25 of
        // 100 sweeps 90 degrees.
        canvas.drawArc(mArcRect, -90, 360f * mProgress / mMax, false, mProgressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // DOWN falls through to MOVE, so a single tap already sets the value; returning true
            // keeps the following moves and the lift coming here.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Angle clockwise from the top, 0..360.
                double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                        getHeight() / 2f - event.getY()));
                // atan2 returns -180..180, so the left half is shifted up: a touch straight left
                // of centre gives -90, then 270, which is 75 of 100.
                if (angle < 0) {
                    angle += 360;
                }
                setProgress((int) Math.round(angle / 360 * mMax));
                if (mListener != null) {
                    mListener.onProgressChanged(this, mProgress, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onKeyUp();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
