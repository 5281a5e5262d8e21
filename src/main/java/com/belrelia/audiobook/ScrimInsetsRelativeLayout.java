/*
 * A RelativeLayout that covers the parts of its area under system window insets with a scrim
 * drawable. It uses the ScrimInsetsFrameLayout styleable, so one XML attribute sets the scrim for
 * all such layouts. The insets saved by fitSystemWindows drive the four strips that draw paints
 * above the children.
 */
package com.belrelia.audiobook;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    private Rect insets;
    private Rect scratchRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the scrim from attribute index 0. A null TypedArray returns early and leaves no scrim.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }
        scrim = attributes.getDrawable(0);
        attributes.recycle();

        // Drawing is off at first; fitSystemWindows turns it on only when a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The translation offsets any scroll so the strips track the visible edges.
            // restoreToCount undoes it.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            // Bottom
            scratchRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            // Left
            scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Limiting the side strips to the band between the top and bottom insets avoids
            // painting the corners twice. With height 1920, top 63 and bottom 126, that band is y
            // 63 to 1794.
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            // Right
            scratchRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets. Without a super call no padding is applied, and true
        // marks the insets consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animating scrim invalidate this view; cleared again on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public static interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

}
