/*
 * Checks DISSpinnerView and DISReticuleDrawable under Robolectric. Each test calls a view's
 * drawing method on a RecordingCanvas, which turns every canvas call into a string instead of
 * painting it, and then compares those strings. The spinner's animation advances only when the
 * main looper's clock is moved forward with frames. Views are sized with layout alone, which sets
 * the bounds that the centre and offset arithmetic uses.
 */
package com.talbemex.dis.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPath;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The spinner and the crosshair. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	/** A canvas that records what a view draws on it. */
	static class RecordingCanvas extends Canvas
	{
		/**
		 * One entry per intercepted call, in call order; the overrides below never call super, so
		 * nothing is painted on the backing bitmap.
		 */
		final List<String> drawn = new ArrayList<>();
		/**
		 * The last path passed to drawPath, kept so that its points can be read back through
		 * ShadowPath.
		 */
		Path path;

		RecordingCanvas()
		{
			super(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void rotate(float degrees)
		{
			drawn.add("rotate " + degrees);
		}

		@Override
		public void drawRect(Rect rect, Paint paint)
		{
			// Masking with 0xffffff drops the alpha so it is reported on its own; toHexString
			// drops leading zeros, so Color.BLUE prints as "ff".
			drawn.add("rect " + rect.toShortString() + " " + Integer.toHexString(paint.getColor() & 0xffffff) + " alpha " + paint.getAlpha());
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
		{
			drawn.add("bitmap " + dst.toShortString());
		}

		@Override
		public void drawPath(Path path, Paint paint)
		{
			this.path = path;
			drawn.add("path " + Integer.toHexString(paint.getColor()) + " " + paint.getStrokeWidth());
		}
	}

	/**
	 * JUnit creates a new test instance for each test method, so every test gets a fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Moves the main looper's clock forward by 50 ms per frame and runs every task that falls due
	 * in that time.
	 */
	private static void frames(int count)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * count));
	}

	@Test
	public void theSpinnerStepsItsRotationUntilStopped()
	{
		DISSpinnerView spinner = new DISSpinnerView(activity);
		spinner.setSingleImage(android.R.drawable.ic_popup_sync, 12, 30);
		activity.setContentView(spinner);
		spinner.Hide();
		spinner.Start();
		// Runs the tasks already due without moving the clock, so whatever Start posted has run
		// before visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		RecordingCanvas canvas = new RecordingCanvas();
		spinner.onDraw(canvas);
		frames(1);
		spinner.onDraw(canvas);
		frames(11);
		spinner.onDraw(canvas);
		// The expected angles step 30 degrees per 50 ms frame: 30 at first, 60 one frame later,
		// then 60 + 11 × 30 = 390, which is expected as 30, so twelve steps make a full turn.
		assertEquals("[rotate 30.0, rotate 60.0, rotate 30.0]", canvas.drawn.toString());

		spinner.Stop();
		// Stop is expected to leave the view shown until one more frame has passed.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		frames(1);
		assertEquals(View.INVISIBLE, spinner.getVisibility());
	}

	@Test
	public void theSpinnerDrawsItsBackgroundAndOverlay()
	{
		DISSpinnerView spinner = new DISSpinnerView(activity);
		spinner.SetBackgroundColor(Color.BLUE);
		spinner.SetBackgroundOpacity(0x80);
		spinner.SetOverlayImage(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
		spinner.layout(0, 0, 200, 200);
		spinner.Start();
		shadowOf(Looper.getMainLooper()).idle();
		RecordingCanvas canvas = new RecordingCanvas();
		spinner.onDraw(canvas);
		// Blue without its alpha prints as "ff", and an opacity of 0x80 is alpha 128, drawn over
		// the whole 200 × 200 layout.
		assertTrue(canvas.drawn.toString(), canvas.drawn.contains("rect [0,0][200,200] ff alpha 128"));
		// The 50 × 50 overlay is expected to be centred: (200 − 50) / 2 = 75 gives
		// [75,75][125,125].
		assertTrue(canvas.drawn.toString(), canvas.drawn.contains("bitmap [75,75][125,125]"));
	}

	@Test
	public void theCrosshairDrawsFourArmsAroundTheCentre()
	{
		DISReticuleDrawable crosshair = new DISReticuleDrawable(activity, null);
		crosshair.layout(0, 0, 400, 400);
		RecordingCanvas canvas = new RecordingCanvas();
		crosshair.draw(canvas);
		// A single path carries all four arms, and its colour is printed with the alpha byte,
		// unlike in drawRect.
		assertEquals("[path ffcccccc 2.0]", canvas.drawn.toString());
		// arms 50 px long, 44 px from the centre
		StringBuilder arms = new StringBuilder();
		// Each MOVE_TO starts an arm with a space and each following point joins it with a dash,
		// so the string reads as segments.
		for( ShadowPath.Point point : shadowOf(canvas.path).getPoints() )
			arms.append(point.getType() == ShadowPath.Point.Type.MOVE_TO ? " " : "-").append((int) point.getX()).append(",").append((int) point.getY());
		// With the centre at 200,200, the upper arm runs from 200 − 44 = 156 to 200 − 94 = 106,
		// and the other three mirror it.
		assertEquals(" 200,156-200,106 200,244-200,294 156,200-106,200 244,200-294,200", arms.toString());

		crosshair.setCenterOffset(0.25f, -0.1f);
		// The offset is a fraction of the view's size: 0.25 × 400 = 100 and −0.1 × 400 = −40.
		assertEquals(100f, crosshair.getX(), 0.01f);
		assertEquals(-40f, crosshair.getY(), 0.01f);
	}

	@Test
	public void theSpinnerMovesByItsCentreOffset()
	{
		DISSpinnerView spinner = new DISSpinnerView(activity);
		spinner.layout(0, 0, 300, 300);
		spinner.setCenterOffset(0.1f, 0);
		// 0.1 of the 300 px width gives 30.
		assertEquals(30f, spinner.getX(), 0.01f);
	}
}
