/*
 * Animates a page turn between two bitmaps that the caller supplies. calcCornerXY picks the
 * direction, then doTouchEvent takes MotionEvents: a drag moves the sliding page with the finger,
 * and a release or a move with no drag hands the rest of the turn to a Scroller. computeScroll
 * advances mOffset each frame until the Scroller ends, and onDraw stacks the two bitmaps by that
 * offset.
 */
package com.calvovel.memlisten;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Shows the page being read and slides it away to turn. The page that is turned from is in
 * mCurPageBitmap, the page turned to in mNextPageBitmap; between turns the latter is shown. A turn
 * to the next page slides the current page off to the left, a turn back slides the previous page
 * in from the left.
 */
public class PageWidget extends View {
    /**
     * Turn speed: 0 quick, 1 normal, 2 slow, 3 no animation.
     */
    public int pageAction = 1;
    /**
     * Indexed by pageAction, so pageAction must stay within 0..3. A duration of 0 ends the turn at
     * once.
     */
    private static final int[] DURATIONS = {300, 700, 1200, 0};
    private final int mWidth;
    private final int mHeight;
    private Bitmap mCurPageBitmap = null;
    private Bitmap mNextPageBitmap = null;
    private final Scroller mScroller;
    private final Paint mShadowPaint = new Paint();
    private boolean mForward = true;
    private boolean mTurning = false;
    private boolean mDragging = false;
    private float mDownX;
    /**
     * X position of the sliding page, from 0 (covering the screen) to -mWidth (fully off to the
     * left).
     */
    private int mOffset;

    public PageWidget(Context context, int w, int h) {
        super(context);
        mWidth = w;
        mHeight = h;
        mScroller = new Scroller(context);
        mShadowPaint.setColor(0x55000000);
    }

    /**
     * Only the references are kept, so drawing into these bitmaps later changes what the next
     * invalidate shows.
     */
    public void setBitmaps(Bitmap cur, Bitmap next) {
        mCurPageBitmap = cur;
        mNextPageBitmap = next;
    }

    /**
     * A touch on the right half turns forward, on the left half back.
     */
    public void calcCornerXY(float x, float y) {
        // Called before each turn. Clearing mDragging means a MOVE that arrives with no DOWN is
        // taken as a turn that runs by itself.
        mForward = x > mWidth / 2;
        mDragging = false;
    }

    public boolean doTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                mTurning = true;
                mDownX = e.getX();
                mOffset = mForward ? 0 : -mWidth;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    float dx = e.getX() - mDownX;
                    // On a 1080 px view, dragging 300 px left on a forward turn gives -300.
                    // Dragging 300 px right on a backward turn gives 300 - 1080 = -780. min(0, …)
                    // keeps the page from moving right of its resting place.
                    mOffset = mForward ? (int) Math.min(0, dx) : (int) Math.min(0, dx - mWidth);
                    invalidate();
                } else {
                    // a turn started by a key or by speech: no touch follows, so it runs to its end
                    mTurning = true;
                    mOffset = mForward ? 0 : -mWidth;
                    startAnimation();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    // The turn always completes from wherever the finger let go; it never snaps
                    // back.
                    startAnimation();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startAnimation() {
        int duration = DURATIONS[pageAction];
        // A forward turn ends at -mWidth with the page gone, a backward turn at 0 with the
        // previous page covering the screen. From -780 on a 1080 px view, a backward scroll runs
        // 780 px.
        int end = mForward ? -mWidth : 0;
        // With no animation mTurning clears at once, so onDraw shows mNextPageBitmap straight
        // away.
        if (duration == 0) {
            mTurning = false;
        } else {
            mScroller.startScroll(mOffset, 0, end - mOffset, 0, duration);
        }
        invalidate();
    }

    public boolean isAnimationOver() {
        // Also counts the turn as over when its time is up but computeScroll hasn't yet seen the
        // Scroller finish.
        return mScroller.isFinished() || mScroller.timePassed() >= mScroller.getDuration();
    }

    public void abortAnimation() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mTurning = false;
        mDragging = false;
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing. Each invalidate asks for another frame until the
        // Scroller ends.
        if (mScroller.computeScrollOffset()) {
            mOffset = mScroller.getCurrX();
            if (mScroller.isFinished()) {
                mTurning = false;
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNextPageBitmap == null) {
            return;
        }
        if (!mTurning) {
            canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
            return;
        }
        Bitmap under = mForward ? mNextPageBitmap : mCurPageBitmap;
        Bitmap over = mForward ? mCurPageBitmap : mNextPageBitmap;
        canvas.drawBitmap(under, 0, 0, null);
        canvas.drawBitmap(over, mOffset, 0, null);
        // An 8 px shadow along the right edge of the sliding page.
        canvas.drawRect(mOffset + mWidth, 0, mOffset + mWidth + 8, mHeight, mShadowPaint);
    }
}
