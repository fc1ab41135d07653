/*
 * Draws a press highlight for a host view that passes its size, touches and drawing here: a faint
 * fill over the whole view plus a circle that grows from the touch point while its center drifts
 * toward the view center. A press posts a runnable that starts the growing animation 100 ms later.
 * A release runs a short expansion to half the diagonal together with a fade of alpha from 12 to
 * 0. ObjectAnimator drives setRadius and setAlpha by property name; they update shared fields and
 * invalidate the host, and draw reads those fields. The host must call onSizeChanged before
 * touches so the target radius is known.
 */
package com.ss.baselib.base.widget.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

public class MaterialBackgroundDetector {
    public static final int DEFAULT_COLOR = Color.BLACK;
    private static final String TAG = "Material";
    private static final boolean DBG = true;
    /**
     * Alpha from 0 to 255, applied to both the fill color and the circle color; the area inside
     * the circle is tinted by both layers and so looks darker.
     */
    private static final int DEFAULT_ALPHA = 12;
    private static final int DEFAULT_DURATION = 1000;
    private static final int DEFAULT_FAST_DURATION = 600;
    private static final int DEFAULT_TRANSPARENT_DURATION = 200;

    /**
     * True from an animator's start until its end; while it is set, draw keeps painting and a new
     * press does not rebuild the animator.
     */
    boolean mIsAnimation;
    /**
     * Set by draw once the overlay has been painted; setRadius then repaints only the circle's
     * bounding box instead of the whole view.
     */
    boolean mHasDrawMask;
    View mView;
    MaterialDetectorCallback mCallback;

    private float mRadius;

    private ObjectAnimator mAnimator;
    private Paint mCirclePaint;
    private int mColor;
    private float mViewRadius;
    private int mMinPadding;
    // 触摸点
    private float mX, mY;
    // 中心点
    private float mCenterX, mCenterY;
    // 宽／高
    private int mWidth, mHeight;
    private int mFocusColor;
    private int mCircleColor;
    private boolean mIsFocused;
    private boolean mIsPerformClick;
    private boolean mIsPerformLongClick;
    private int mDuration = DEFAULT_DURATION;
    /**
     * Stays false for the first 100 ms of a press, so a quick tap paints no fill and its release
     * animation is deferred to animatorRunnable; it becomes true when the radius animator starts
     * or when the runnable handles a release.
     */
    private boolean mIsNeedDraw;
    /**
     * Set on release so that a still-pending animatorRunnable knows the finger has already lifted.
     */
    private boolean mIsUpOrCancel = false;
    private Handler mHandler = new Handler();
    private Runnable animatorRunnable = new Runnable() {
        @Override
        public void run() {
            // 防止快速点击取消on up事件
            if (mIsUpOrCancel) {
                // The release path raises this zero radius to 10% of the view radius, so the
                // quick-tap ripple starts small and then expands.
                mRadius = 0;
                mIsNeedDraw = true;
                onUpOrCancelAnimation();
                mIsUpOrCancel = false;
            } else {
                mAnimator.start();
            }
        }
    };

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            mIsAnimation = true;
            mIsNeedDraw = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Also reached after cancel() on a started animator, because Animator calls
            // onAnimationEnd after onAnimationCancel; the full invalidate removes the overlay.
            mHasDrawMask = false;
            mIsAnimation = false;
            mView.invalidate();
            mIsUpOrCancel = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * The color is applied at once through setColor. The edge slop becomes the starting radius of
     * a press and the padding used when clamping the center.
     */
    public MaterialBackgroundDetector(Context context, View view, final MaterialDetectorCallback callback, int color) {
        mView = view;
        mCallback = callback;
        setColor(color);
        mMinPadding = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * Keeps the RGB of color and replaces only its alpha; for example, black with alpha 12 gives
     * 0x0C000000.
     */
    private int computeCircleColor(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private int computeFocusColor(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Runs only once mIsNeedDraw is true. The circle grows from its current size, at least 10% of
     * the view radius, to the full radius, and the time is proportional to the distance left: a
     * view radius of 100 and a current radius of 40 give (100-40)*600/100 = 360 ms, while a circle
     * already at full size gives 0 and no expansion. The fade runs either way.
     */
    private void onUpOrCancelAnimation() {
        mIsFocused = false;
        if (mIsNeedDraw) {
            cancelAnimator();
            // Pinning the touch point to the current center lets setRadius, driven by the new
            // animator's fraction, move the center on from here toward the view center instead of
            // jumping back to the first touch point.
            mX = mCenterX;
            mY = mCenterY;

            mRadius = Math.max(mRadius, .1f * mViewRadius);
            final int duration = (int) ((mViewRadius - mRadius) * DEFAULT_FAST_DURATION / mViewRadius);
            if (duration > 0) {
                mAnimator = ObjectAnimator.ofFloat(this, "radius", mRadius, mViewRadius);
                mAnimator.setDuration(duration);
                mAnimator.setInterpolator(mInterpolator);
                mAnimator.addListener(mAnimatorListener);
                mAnimator.start();
                if (DBG) {
                    Log.i(TAG, "UP,from:" + mRadius + ",to:" + mViewRadius);
                }
            }

            // The fade calls setAlpha on both colors from 12 down to 0 over 200 ms, so the overlay
            // can vanish before a longer expansion ends.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "alpha", DEFAULT_ALPHA, 0);
            alphaAnimator.setDuration(DEFAULT_TRANSPARENT_DURATION);
            alphaAnimator.setInterpolator(new AccelerateInterpolator());
            alphaAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mHasDrawMask = false;
                    mIsAnimation = false;
                    // Restores the default tint once the overlay is invisible, so the next press
                    // starts at full strength.
                    setAlpha(DEFAULT_ALPHA);
                    if (mIsPerformClick) {
                        if (mCallback != null) {
                            mCallback.performClickAfterAnimation(mView);
                        }
                        mIsPerformClick = false;
                    }
                    if (mIsPerformLongClick) {
                        if (mCallback != null) {
                            mCallback.performLongClickAfterAnimation(mView);
                        }
                        mIsPerformLongClick = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            alphaAnimator.start();
            mView.invalidate();
        }
    }

    /**
     * Creates the paint lazily on first use and afterwards only changes its color, so draw reads
     * the latest circle color.
     */
    private void resetPaint() {
        if (mCirclePaint == null) {
            mCirclePaint = new Paint();
        }
        mCirclePaint.setColor(mCircleColor);
    }

    /**
     * 设置颜色
     *
     * @param color
     */
    private void setColor(int color) {
        if (mColor != color) {
            Log.d(TAG, "ColorChanged");
            mColor = color;
            setAlpha(DEFAULT_ALPHA);
        }
    }

    /**
     * Used by the release path before it replaces mAnimator with a new one.
     */
    public void cancelAnimator() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    /**
     * 绘制图层
     *
     * @param canvas
     */
    public void draw(Canvas canvas) {
        // Paints only while pressed or animating. The full fill waits for mIsNeedDraw, while the
        // circle is drawn whenever this branch runs, at whatever radius setRadius last stored.
        if (mIsFocused || mIsAnimation) {
            Log.d(TAG, "DrawFocusColor");
            mHasDrawMask = true;
            if (mIsNeedDraw) {
                canvas.drawColor(mFocusColor);
            }

            canvas.drawCircle(mCenterX, mCenterY, mRadius, mCirclePaint);
        }
    }

    public void onSizeChanged(int w, int h) {
        mWidth = w;
        mHeight = h;
        // Each squared side is divided by 4 in integer arithmetic before the square root: a
        // 200x100 view gives sqrt(10000+2500), about 111.8, which is the distance from the center
        // to a corner.
        mViewRadius = (float) Math.sqrt(w * w / 4 + h * h / 4);
    }

    /**
     * Returns handle unchanged except on ACTION_DOWN, where it forces true so the host keeps
     * receiving the gesture and the release arrives here.
     */
    public boolean onTouchEvent(MotionEvent event, boolean handle) {
        boolean handled = handle;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            // 抬起时保留待执行的动画任务，由其处理快速点击
            if (action == MotionEvent.ACTION_CANCEL) {
                // A cancel drops the pending start, so a gesture taken over elsewhere gets no
                // delayed ripple.
                mHandler.removeCallbacks(animatorRunnable);
            }
            mIsUpOrCancel = true;
            // This has an effect only if the 100 ms delay has already passed; otherwise it returns
            // at once and animatorRunnable replays it.
            onUpOrCancelAnimation();
        } else if (action == MotionEvent.ACTION_DOWN) {
            mIsFocused = true;
            mIsUpOrCancel = false;
            mIsNeedDraw = false;
            // A press during a running animation keeps the current circle and only resets focus
            // and the fill flag.
            if (!mIsAnimation) {
                mX = event.getX();
                mY = event.getY();
                mCenterX = event.getX();
                mCenterY = event.getY();
                // Built here but started by animatorRunnable; the property name "radius" makes
                // each frame call setRadius.
                mAnimator = ObjectAnimator.ofFloat(this, "radius", mMinPadding, mViewRadius);
                mAnimator.setDuration(mDuration);
                mAnimator.setInterpolator(mInterpolator);
                mAnimator.addListener(mAnimatorListener);
                mHandler.postDelayed(animatorRunnable, 100);
                if (DBG) {
                    Log.e(TAG, "Down,from:" + 0 + ",to:" + mViewRadius);
                }
            }

            if (!handled) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * 设置图层透明度
     *
     * @param alpha
     */
    public void setAlpha(int alpha) {
        // ObjectAnimator calls this on each frame of the fade. Turning off willNotDraw is needed
        // for a ViewGroup host, whose onDraw would otherwise be skipped.
        mFocusColor = computeFocusColor(mColor, alpha);
        mCircleColor = computeCircleColor(mColor, alpha);
        resetPaint();
        mView.setWillNotDraw(false);
        mView.invalidate();
    }

    /**
     * 动画持续时长
     *
     * @param duration
     */
    public void setDuration(int duration) {
        // Applies only to press animators built after this call; the release expansion computes
        // its own time.
        mDuration = duration;
    }

    public void setMaterialDetectorCallback(MaterialDetectorCallback callback) {
        mCallback = callback;
    }

    /**
     * 圆形Radius动画控制
     *
     * @param radius
     */
    public void setRadius(float radius) {
        Log.e(TAG, "" + radius);
        // fraction is the progress of the current animator, or 0 when there is none. The center
        // moves linearly from the touch point toward the view center by that fraction, then its
        // offset is scaled by radius/(offset+slop), so it stays below the radius and the touch
        // point stays inside the circle. Example: touch (0,0), view 200x100, fraction 0.5, slop
        // 16, radius 40: the center (50,25) is 55.9 away, or 71.9 with slop, so it is scaled by
        // 40/71.9 to about (27.8,13.9).
        final float fraction =mAnimator==null? 0:mAnimator.getAnimatedFraction();
        mRadius = radius;
        mCenterX = mX+(mWidth/2-mX)*fraction;
        mCenterY = mY+(mHeight/2-mY)*fraction;

        float distance = (float) Math.sqrt((mCenterX-mX)*(mCenterX-mX)
                +(mCenterY-mY)*(mCenterY-mY))+mMinPadding;
        if (distance>radius) {
            mCenterX = mX+(mCenterX-mX)*radius/distance;
            mCenterY = mY+(mCenterY-mY)*radius/distance;
        }

        mView.setWillNotDraw(false);

        // Once the fill has been painted, only the circle's bounding box needs repainting; before
        // that, the whole view is invalidated so the fill appears.
        if (mHasDrawMask) {
            mView.invalidate((int) (mCenterX - mRadius),
                    (int) (mCenterY - mRadius), (int) (mCenterX + mRadius),
                    (int) (mCenterY + mRadius));
        } else {
            mView.invalidate();
        }
    }

    public interface MaterialDetectorCallback {
        void performClickAfterAnimation(View panel);

        void performLongClickAfterAnimation(View panel);
    }
}
