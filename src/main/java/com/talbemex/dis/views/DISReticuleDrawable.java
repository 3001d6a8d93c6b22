/*
 * Draws a light-grey crosshair reticule of four short strokes around the view's centre and can
 * shift the view by a fractional offset. onLayout records a reference size of twice the new
 * bounds, and it and setCenterOffset both call drawReticule. drawReticule rebuilds the stroke path
 * from the current size, moves the view by the stored offsets scaled against that reference size,
 * then requests a redraw. onDraw clears the canvas and strokes the stored path.
 */
package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.disutils.DISDebugLog;

public class DISReticuleDrawable extends View {

	/**
	 * Divisor of the smaller view side that gives the gap between the centre and the start of each
	 * stroke.
	 */
	private final static int PADDING_FACTOR = 9;
	/**
	 * Divisor of the smaller view side that gives each stroke's length, applied in float
	 * arithmetic.
	 */
	private final static float LINE_FACTOR = 8f;
	private final static int STROKE_WIDTH=2;

    private Paint mPaint;
	private Path mReticulePath;

    private float mHOffset = 0f;
    private float mVOffset = 0f;
    private int mParentWidth;
    private int mParentHeight;


    public DISReticuleDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		mReticulePath = new Path();
		mPaint = new Paint();
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int w = right - left;
            int h = bottom - top;
            if (w == 0) w = right;
            if (h == 0) h = top;

            // Doubled so that the halving in drawReticule leaves a shift of one view width or
            // height per unit of offset.
            mParentWidth = w*2;
            mParentHeight = h*2;
            drawReticule();
        }
    }

    public void setCenterOffset(float h, float v) {
        mHOffset = h;
        mVOffset = v;
        drawReticule();
    }

    private void drawReticule() {
		/*
		 * Convert dp to pixels based on DPI.
		 */
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Rounds dp to the nearest pixel, so a density of 1.5 gives 2 * 1.5 + 0.5 = 3.5, truncated
		// to 3 px.
		int strokeWidthPixels = (int) (STROKE_WIDTH * scale + 0.5f);

		mPaint.setARGB(255, 204, 204, 204);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidthPixels);

		int w = getWidth();
		int h = getHeight();
		int centerX = w >> 1;
		int centerY = h >> 1;
		float padding;
		float lineLength;

		int dim_min = w;
		if (w > h) dim_min = h;

		// Integer division happens before the float assignment, so a smaller side of 100 gives a
		// padding of 11 while the line length is 12.5.
		padding = dim_min / PADDING_FACTOR;
		lineLength = (float) dim_min / LINE_FACTOR;

        DISDebugLog.Write("RET: w: "+w+", h: "+h+", cX: "+centerX+", cY: "+centerY);

        mReticulePath = new Path();
		mReticulePath.moveTo(centerX, centerY - padding);
		mReticulePath.lineTo(centerX, centerY - padding - lineLength); // top

		mReticulePath.moveTo(centerX, centerY + padding);
		mReticulePath.lineTo(centerX, centerY + padding + lineLength); // bottom

		mReticulePath.moveTo(centerX - padding, centerY);
		mReticulePath.lineTo(centerX - padding - lineLength, centerY); // left

		mReticulePath.moveTo(centerX + padding, centerY);
		mReticulePath.lineTo(centerX + padding + lineLength, centerY); // right

        // set the location in case the user is adjusting the center
        float l = getX();
        float t = getY();
        // With a reference width of 800 and an offset of 0.1, 800 * 0.1 / 2 = 40 px is added to
        // the current X.
        float newL = l + (mParentWidth * mHOffset / 2f);
        float newT = t + (mParentHeight * mVOffset / 2f);
        setX(newL);
        setY(newT);

        invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clears earlier pixels to transparent before the path is stroked.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.drawPath(mReticulePath, mPaint);
	}
}
