// Stand-in for the BubbleSeekBar library: outside code not part of this app.
package com.xw.repo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A seek bar over 0..100: draws a track and a thumb, follows touch drags and tells its listener. */
public class BubbleSeekBar extends View {

    /**
     * Max is fixed at 100 in this stub, unlike the library, which reads its min and max from
     * layout attributes, so a layout that sets another range still gets 0..100 here.
     */
    private static final float MAX = 100f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float progress;
    private OnProgressChangedListener listener;

    /**
     * This stub ignores the layout's seek-bar attributes and uses fixed colours and sizes, while
     * the library reads them from attrs; it also never draws the library's value bubble.
     */
    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        donePaint.setColor(Color.WHITE);
        donePaint.setStrokeWidth(3 * density);
        donePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getMax() {
        return MAX;
    }

    public float getProgressFloat() {
        return progress;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    /** Moves the thumb; the listener hears it with fromUser false. */
    public void setProgress(float value) {
        update(value, false);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener l) {
        listener = l;
    }

    private void update(float value, boolean fromUser) {
        progress = Math.max(0f, Math.min(MAX, value));
        invalidate();
        if (listener != null) listener.onProgressChanged(this, getProgress(), progress, fromUser);
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float left() {
        return getPaddingLeft() + thumbRadius();
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (thumbRadius() * 2 + 8 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = left() + (right() - left()) * progress / MAX;
        canvas.drawLine(left(), y, right(), y, trackPaint);
        canvas.drawLine(left(), y, x, y, donePaint);
        canvas.drawCircle(x, y, thumbRadius(), donePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float span = right() - left();
                float value = span <= 0 ? 0 : Math.max(0f, Math.min(MAX, (event.getX() - left()) / span * MAX));
                if (value != progress || event.getActionMasked() == MotionEvent.ACTION_DOWN) update(value, true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return true;
        }
    }

    /** Hears progress changes. */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser);
    }

    /** Listener with an empty body, for callers that override only what they need. */
    public static abstract class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void onProgressChanged(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
