/*
 * Animates a 400-pixel stroke that runs clockwise around the view's border, together with a copy
 * mirrored through the view's center. Each onDraw works out where the segment ends from its start
 * point, bending it at a corner when it would run past one, draws it, and posts a message 10 ms
 * later. The handler then repaints and moves the start 50 pixels along the current edge. onLayout
 * records the size and restarts the stroke from the top-left corner, and both drawing and stepping
 * depend on the width and height it sets.
 */
package com.ss.baselib.base.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.ss.baselib.R;
import com.ss.baselib.base.util.LogUtil;

import java.lang.ref.WeakReference;

public class RectView extends View {
    private final static int MSG_ANIM = 1001;
    /**
     * Delay in milliseconds between finishing a draw and taking the next step.
     */
    private static int innerAnimTime = 10;
    /**
     * 绘制的颜色长度
     */
    private int mColorLength = 400;
    /**
     * 绘制的圆角
     */
    private int mRadius = 30;
    /**
     * 绘制的宽度
     */
    private int mPaintWidth = 15;
    /**
     * Set in onLayout; every edge test compares point coordinates with these values.
     */
    private int mWidth, mHeight;

    /**
     * Start of the moving segment; only addRect moves it, and correctPoint keeps it inside the
     * bounds.
     */
    private Point startPoint = new Point(0, 0);
    private Point endPoint = new Point(mColorLength, 0);
    /**
     * The corner the segment bends around, or (-1,-1) when the segment lies on one edge; onDraw
     * resets it each frame and tests x against -1.
     */
    private Point midPoint = new Point(-1, -1);

    /**
     * Mirrored points, rebuilt from the first segment as (width - x, height - y) in drawSecPath.
     */
    private Point startSecPoint = new Point(0, 0);
    private Point endSecPoint = new Point(mColorLength, 0);
    private Point midSecPoint = new Point(-1, -1);

    private Path mPath = new Path();
    /**
     * Holds only the part after the corner; mPath holds start to corner, or start to end when
     * there is no corner.
     */
    private Path mNextPath = new Path();

    /**
     * 当前线条在那个区域
     */
    private int currZone = 1;

    private volatile boolean isNeedUpdate = false;

    private Paint mPaint = new Paint();

    private Paint mSecPaint;

    private MyHandler mHandler;

    public RectView(Context context) {
        this(context, null);
    }

    public RectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both paints draw 15-pixel anti-aliased strokes in the accent color; mSecPaint is used only
     * for the part past the corner.
     */
    public RectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mPaintWidth);
        mPaint.setColor(getResources().getColor(R.color.colorAccent));

        mSecPaint = new Paint();
        mSecPaint.setStyle(Paint.Style.STROKE);
        mSecPaint.setAntiAlias(true);
        mSecPaint.setStrokeWidth(mPaintWidth);
        mSecPaint.setColor(getResources().getColor(R.color.colorAccent));
        mHandler = new MyHandler(this);
    }


    /**
     * 绘制关于视图中心对称的第二条线段
     */
    private void drawSecPath(Canvas canvas) {
        // Reflecting through the center keeps the copy on the border: a point on the top edge
        // lands on the bottom edge, so (100,0) in a 300x200 view becomes (200,200). midSecPoint is
        // refreshed only when there is a corner, which matches the check before lineTo.
        startSecPoint.x = mWidth - startPoint.x;
        startSecPoint.y = mHeight - startPoint.y;
        if (midPoint.x != -1) {
            midSecPoint.x = mWidth - midPoint.x;
            midSecPoint.y = mHeight - midPoint.y;
        }
        endSecPoint.x = mWidth - endPoint.x;
        endSecPoint.y = mHeight - endPoint.y;

        Path path = new Path();
        path.moveTo(startSecPoint.x, startSecPoint.y);
        if (midPoint.x != -1) {
            path.lineTo(midSecPoint.x, midSecPoint.y);
        }
        path.lineTo(endSecPoint.x, endSecPoint.y);
        canvas.drawPath(path, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clearing the corner first means a corner from the previous frame never bends a straight
        // segment.
        midPoint.y = -1;
        midPoint.x = -1;
        //横绘制，不判断是否有越界
        if (startPoint.y <= 0 && startPoint.x < mWidth) {
            // Length left for the right edge after the top-right corner: with width 300 and start
            // x 200, 400-100 = 300, so the segment bends at (300,0) and ends at (300,300).
            int remainH = mColorLength - (mWidth - startPoint.x);
            //y轴需要产生移动了。
            if (remainH > 0) {
                endPoint.y = remainH;
                endPoint.x = mWidth;

                midPoint.y = 0;
                midPoint.x = mWidth;
            }
            // 未跨界
            else {
                endPoint.y = 0;
                endPoint.x = startPoint.x + mColorLength;
            }
        }
        // 竖线绘制
        else if (startPoint.x >= mWidth && startPoint.y < mHeight) {
            // Same as the top edge, measured down to the bottom-right corner; any overflow
            // continues left along the bottom edge.
            int remainW = mColorLength - (mHeight - startPoint.y);
            if (remainW > 0) {
                endPoint.x = mWidth - remainW;
                endPoint.y = mHeight;

                midPoint.x = mWidth;
                midPoint.y = mHeight;
            } else {
                endPoint.x = mWidth;
                endPoint.y = startPoint.y + mColorLength;
            }

        }
        //下横
        else if (startPoint.y >= mHeight && startPoint.x <= mWidth && startPoint.x >= 0) {
            // On the bottom edge, the distance to the bottom-left corner is startPoint.x itself.
            int remainH = mColorLength - startPoint.x;
            if (remainH > 0) {
                endPoint.y = mHeight - remainH;
                endPoint.x = 0;

                midPoint.y = mHeight;
                midPoint.x = 0;
            } else {
                endPoint.y = mHeight;
                endPoint.x = startPoint.x - mColorLength;
            }
        }
        // 左竖
        else if (startPoint.x <= 0 && startPoint.y < mHeight) {
            // On the left edge, the distance to the top-left corner is startPoint.y; any overflow
            // continues right along the top edge.
            int remainW = mColorLength - (startPoint.y);
            if (remainW > 0) {
                endPoint.x = remainW;
                endPoint.y = 0;

                midPoint.x = 0;
                midPoint.y = 0;
            } else {
                endPoint.x = 0;
                endPoint.y = startPoint.y - mColorLength;
            }
        }
        Log.e("xyz", startPoint.toString() + "  " + midPoint.toString() + " " + endPoint.toString());
        mPath = new Path();
        mNextPath = new Path();
        mPath.moveTo(startPoint.x, startPoint.y);
        if (midPoint.x != -1) {
            mPath.lineTo(midPoint.x, midPoint.y);
            mNextPath.moveTo(midPoint.x, midPoint.y);
            mNextPath.lineTo(endPoint.x, endPoint.y);
        } else {
            mPath.lineTo(endPoint.x, endPoint.y);
        }
        canvas.drawPath(mPath, mPaint);
        canvas.drawPath(mNextPath, mSecPaint);
        drawSecPath(canvas);
        // Dropping pending messages first keeps a single step queued, so extra redraws from
        // elsewhere do not speed up the motion.
        mHandler.removeCallbacksAndMessages(null);
        LogUtil.e("xyz anni");
        mHandler.sendEmptyMessageDelayed(MSG_ANIM, innerAnimTime);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = right - left;
        mHeight = bottom - top;

        // Each layout restarts the stroke from the top-left corner with no bend.
        startPoint = new Point(0, 0);
        endPoint = new Point(mColorLength, 0);
        midPoint = new Point(-1, -1);

    }

    /**
     * Moves the start 50 pixels clockwise along its edge. The equality tests need the start
     * exactly on an edge, and correctPoint ensures this by clamping: with width 325, x 300 becomes
     * 350 and is clamped to 325, so the next call takes the right-edge branch. Each corner matches
     * exactly one branch, because the bottom branch excludes x = 0 and the left branch excludes y
     * = 0.
     */
    private void addRect() {

        if (startPoint.y == 0 && startPoint.x < mWidth) {
            startPoint.x += 50;
            currZone = 1;
        } else if (startPoint.x == mWidth && startPoint.y < mHeight) {
            startPoint.y += 50;
            currZone = 2;
        } else if (startPoint.y == mHeight && startPoint.x <= mWidth && startPoint.x > 0) {
            startPoint.x -= 50;
            currZone = 3;
        } else if (startPoint.x == 0 && startPoint.y > 0) {
            startPoint.y -= 50;
            currZone = 4;
        }

        correctPoint();
    }

    private int calArcLength(int needLength) {
        if (needLength > mRadius) {
            return mRadius;
        }
        return needLength;

    }

    private void correctPoint() {
        if (startPoint.x > mWidth) {
            startPoint.x = mWidth;
        }
        if (startPoint.y > mHeight) {
            startPoint.y = mHeight;
        }
        if (startPoint.x < 0) {
            startPoint.x = 0;
        }
        if (startPoint.y < 0) {
            startPoint.y = 0;
        }
    }

    private static class MyHandler extends Handler {

        private WeakReference<RectView> weakReference;

        public MyHandler(RectView mark) {
            weakReference = new WeakReference<>(mark);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // postInvalidate only schedules a redraw, so the start moved by addRect right after it
            // is what the next onDraw uses; nothing happens once the view has been collected.
            if (msg.what == MSG_ANIM) {
                if (weakReference != null && weakReference.get() != null) {
                    weakReference.get().postInvalidate();
                    weakReference.get().addRect();
                }
            }
        }
    }

}
