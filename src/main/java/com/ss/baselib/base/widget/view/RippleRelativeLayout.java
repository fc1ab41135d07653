/*
 * A RelativeLayout that paints a press ripple behind its children by handing its size, touches and
 * drawing to a MaterialBackgroundDetector. Its tint, and an option to clip the ripple to a
 * centered circle, come from the PreferenceItem attributes.
 */
package com.ss.baselib.base.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ss.baselib.R;

/**
 * 材料波纹效果
 */
public class RippleRelativeLayout extends RelativeLayout {

    private Context mContext;
    private boolean mIsCircle;
    private Path mPath;
    private final int DURATION=500;
    private MaterialBackgroundDetector mDetector;

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.PreferenceItem);
        // Defaults to a gray with alpha 141; the detector replaces the alpha with its own, so only
        // the RGB matters.
        int color = typedArray.getColor(R.styleable.PreferenceItem_pre_item_color, Color.argb(141,141,141,141));
        mIsCircle = typedArray.getBoolean(R.styleable.PreferenceItem_isDrawCircle,false);
        typedArray.recycle();
        // No click callback is given; applying the color turns on drawing for this layout, which
        // as a ViewGroup would otherwise skip onDraw.
        mDetector = new MaterialBackgroundDetector(context, this, null, color);
        mDetector.setDuration(DURATION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsCircle) {
            if (mPath == null) {
                mPath = new Path();
            }
            // The inscribed circle: half the smaller side, centered in the view; a failed clip is
            // ignored and drawing goes on.
            float mMaxRadius = (float) Math.min(
                    getMeasuredHeight(),
                    getMeasuredWidth())
                    / 2;
            mPath.reset();
            mPath.addCircle(getMeasuredWidth()/2f, getMeasuredHeight()/2f, mMaxRadius, Path.Direction.CW);
            try {
                canvas.clipPath(mPath);
            }catch (Exception e){
            }
        }
        // Drawn in onDraw, which runs before the children are drawn, so the ripple lies beneath
        // them.
        mDetector.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDetector.onSizeChanged(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // The detector returns the superclass result but forces true on ACTION_DOWN, so this
        // layout receives the whole gesture even without click listeners.
        return mDetector.onTouchEvent(event, handled);
    }
}
