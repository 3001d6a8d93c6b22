package com.talbemex.dis.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbemex.disutils.DISDebugLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/********************************************************************
 *                                                                  *
 *      This class can display an animated "Spinner" (progress      *
 *      indicator) on a (single image) canvas.  The image is        *
 *      rotated in discrete steps (single images at arbitrary       *
 *      degrees) around the center axis to create the idea of       *
 *      rotation at a specified speed.                              *
 *                                                                  *
 ********************************************************************/
//when we draw to the canvas in this view we are allocating memory really fast
//so just ignore the warnings
@SuppressLint("DrawAllocation")
public class DISSpinnerView extends ImageView {
	public static enum MODE {CIRCLE_D};

    public static int ONE_SECOND_MILLISECS = 1000;

    private static final int HANDLE_SPINNER = 100;

    //how fast we draw the spinner
	private int CIRCLE_D_MILLISECS = ONE_SECOND_MILLISECS / 20;
	/**
	 * -1 means stopped. While spinning, the index runs 1 through mSteps.
	 */
	private int mSpinnerIndex = -1;
	/**
	 * 50 ms between frames (1000 / 20), about 20 frames a second.
	 */
	private int mMillisecs = CIRCLE_D_MILLISECS;
    
    private int mSingleImage;//resource id for the spinner background
    private int mSteps;//number of drawing steps for our spinner (for the circle spinner)
    private int mDegrees;//number of degrees per step (for the circle spinner)
    private ReentrantLock _lock = new ReentrantLock();
    private SpinnerHandler mHandler = new SpinnerHandler(this);

    /**
     * Runs on the main looper, so frames change the view on the UI thread. The weak reference lets
     * a collected view end the loop, because a missing view is never requeued.
     */
    static class SpinnerHandler extends Handler {
        private final WeakReference<DISSpinnerView> mSpinner;
        SpinnerHandler(DISSpinnerView spinner) {
            super(Looper.getMainLooper());
            mSpinner = new WeakReference<DISSpinnerView>(spinner);
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg == null)
                return;
            DISSpinnerView spinner = mSpinner.get();
            if (spinner == null)
                return;
            switch (msg.what) {
            case HANDLE_SPINNER:
                try {
                    spinner._lock.lock();
                    // Stop is acted on only here, at the next frame. StopTimer sets the index to
                    // -1, so this same frame hides the view.
                    if (spinner.mStopFlag) {  // is spinner supposed to stop now?
                        spinner.mStopFlag = false;
                        spinner.StopTimer();
                    }
                    if (spinner.mSpinnerIndex == -1)
                        spinner.Hide();  // stop -- either one frame duration after Stop was called
                    // or Start was called when drawing was already at a stop
                    else {
                        // Wraps before incrementing. With 12 steps the index runs 1..12, then back
                        // to 1. The 0 set by Start becomes 1 on the first frame.
                        if ((spinner.mSpinnerIndex < 0) || (spinner.mSpinnerIndex >= spinner.mSteps))
                            spinner.mSpinnerIndex = 0;  // reset to start of progression
                        spinner.mSpinnerIndex = spinner.mSpinnerIndex + 1;

                        spinner.Show();
                        spinner.invalidate();
                    }
                    spinner._lock.unlock();
                    // The next frame is posted mMillisecs later whatever the index, so a stopped
                    // spinner is hidden again on every tick.
                    spinner.updateSpinner(false);  // queue up the next one
                } catch (Exception e) {
                    DISDebugLog.Write("DMSSpinnerView.UpdateSpinnerRunnable.run", e);
                }
                break;
            default:
                super.dispatchMessage(msg);
            }
        }
    }

    public DISSpinnerView(Context context) {
        super(context);
    }

    public DISSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DISSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //imageId is a resource id that points to a drawable that can be drawn on the canvas.
    /** @param steps sets the number of steps through which the image will march in one complete revolution. */
	public void setSingleImage(int imageId, int steps, int degrees_per_step) {
    	 // The image id is applied only in Start. Steps and degrees are read on the next frame.
    	 mSingleImage = imageId;
         mSteps = steps;
         mDegrees = degrees_per_step;
    }

    private Bitmap mOverlayImage = null;
    private int mBackgroundColor = 0;
    private int mBackgroundOpacity = 0xFF;
    protected float mHOffset;
    protected float mVOffset;
    protected int mParentWidth;
    protected int mParentHeight;

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int w = right - left;
            int h = bottom - top;
            if (w == 0) w = right;
            if (h == 0) h = top;

            // A width of 300 is stored as 600, so an offset of 0.1 moves the view 30 px.
            mParentWidth = w*2;
            mParentHeight = h*2;
            updateLocation();
        }
    }

    public void setCenterOffset(float h, float v) {
        mHOffset = h;
        mVOffset = v;
        updateLocation();
        invalidate();
    }

    private void updateLocation() {
        // set the location in case the user is adjusting the center
        float l = getX();
        float t = getY();
        // Offsets are added to the current position on every call, not to a fixed origin.
        float newL = l + (mParentWidth * mHOffset / 2f);
        float newT = t + (mParentHeight * mVOffset / 2f);
        setX(newL);
        setY(newT);
    }
    public void SetBackgroundColor(int color) {
    	// Zero leaves the background unfilled. Both values are read only at the next redraw.
    	mBackgroundColor = color;
    }
    public void SetBackgroundOpacity(int opacity) {
    	mBackgroundOpacity = opacity;
    }
    @SuppressLint("DrawAllocation")
	@Override
    public void onDraw(Canvas canvas) {
        try {
            _lock.lock();

            // clear the background if we are not drawing with transparency
            if (mBackgroundColor != 0) {
                // Create background color (need something besides alpha)
                Paint background = new Paint();
                // setAlpha below replaces this colour's own alpha with mBackgroundOpacity.
                background.setColor(mBackgroundColor);
                background.setStyle(Paint.Style.FILL);
                background.setAlpha(mBackgroundOpacity);	// background area transparency

                // Create a rectangle the size of our canvas
                Rect backgroundBounds = new Rect(0,0, getWidth(), getHeight());
                canvas.drawRect(backgroundBounds, background);
            }

            // Draw a rotated version of our image above the background

            canvas.save();

            // Frame 3 with 30 degrees per step draws at 90 degrees.
            float deg = mDegrees * mSpinnerIndex;

            // Rotate about the view centre. The save and restore keep the overlay below unrotated.
            canvas.rotate(deg, getWidth()/2, getHeight()/2);

            super.onDraw(canvas);  // have the imageview draw what it does
            canvas.restore();   // restore for the canvas back to its original unrotated state

            // Draw the overlay image by itself to the canvas (in center)

            if (mOverlayImage != null && mSpinnerIndex != -1) {

                // The overlay is drawn only while spinning, at natural size and never rotated.
                int overlay_w = mOverlayImage.getWidth();
                int overlay_h = mOverlayImage.getHeight();

                if (overlay_w > 0 && overlay_h > 0) {

                    Rect src = new Rect(0, 0, overlay_w, overlay_h);

                    // Centres the overlay. A 200 px canvas with a 50 px overlay gives x = 75.
                    int dest_x = (canvas.getWidth() - overlay_w) / 2;
                    int dest_y = (canvas.getHeight() - overlay_h) / 2;

                    Rect dest = new Rect(dest_x, dest_y, dest_x + overlay_w, dest_y + overlay_h);

                    canvas.drawBitmap(mOverlayImage, src, dest, null);
                }
            }
            _lock.unlock();
        }
        catch (Exception e) {
            DISDebugLog.Write("DMSSpinnerView.onDraw", e);
        }
    }

    public void SetOverlayImage(Bitmap bmp) {
        try {
            _lock.lock();
            mOverlayImage = bmp;
            _lock.unlock();
            invalidate();
        }
        catch (Exception e) {
            DISDebugLog.Write("DMSSpinnerView.SetOverlayImage", e);
        }
    }
    /*
     * Start spinning this view.  A spinner view may represent different images
     * that rotated and the size of a fraction of the total parent screen space.
     * 
     * Start() launches a timer to manage the cadence of the spinner on the
     * screen.
     */

    public void Start() {
        try {
            // there may be unknown state left over from the previous timer
            // operation, so we force a stop on the current activity.

            StopTimer();

            // StopTimer above drops any queued frame, so only the frame posted here stays queued.
            _lock.lock();

            // (re)set the image

            setImageResource(mSingleImage);

            // Posted without delay. The first frame turns 0 into 1 and shows the view.
            mSpinnerIndex = 0;

            updateSpinner(true);  // queue up first spinning action
            _lock.unlock();
        }
        catch (Exception e) {
            DISDebugLog.Write("DMSSpinnerView.Start", e);
        }
    }

    /*
     * Stop() spinning the view.  The view may be in mid animation when Stop is
     * called so we have to finish the drawing before we stop.
     */
    private boolean mStopFlag = false;
    /**
     * Only sets a flag. The frame loop acts on it at its next tick, up to mMillisecs later.
     */
    public void Stop() {
        mStopFlag = true;
    }

    /*
     *      finally just kill the timer.  The timer may be forcefully closed when
     *      the activity is multiple states when its is commanded to shut down.
     */
    private void StopTimer() {
        // Drops queued frames and marks the spinner stopped. The lock is reentrant, so the handler
        // can call this while already holding it.
        try {
            _lock.lock();
            mHandler.removeMessages(HANDLE_SPINNER);
            mSpinnerIndex = -1;
            _lock.unlock();
        } catch (Exception e) {
            DISDebugLog.Write("DMSSpinnerView.StopTimer", e);
        }
    }

    /**
     * Immediate frames are sent with no delay, others after mMillisecs.
     */
    private void updateSpinner( boolean immediate ) {
        Message msg = mHandler.obtainMessage(HANDLE_SPINNER);
        if( immediate ) {
            msg.sendToTarget();
        } else {
            mHandler.sendMessageDelayed(msg, mMillisecs);
        }
    }
    /*
     * Used to show the spinner
     */
    public void Show() {
        if( !this.isShown() ) setVisibility(View.VISIBLE);
    }
    public void Hide() {
        if( this.isShown() ) setVisibility(View.INVISIBLE);
    }
}
