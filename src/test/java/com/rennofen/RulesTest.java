/*
 * Checks two canvas rules on a fixed 360x640 dp xxhdpi screen, where one dp is 3 px. The first is
 * the drawing view's measured size for a given DOM width and height. The second is the thickness
 * of a stroke drawn on that view. canvasFor starts a CanvasActivity with only width and height
 * extras, takes its drawing view through JobsTest.drawing and tears the activity down. The tests
 * then measure, touch and draw the returned view.
 */
package com.rennofen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.rennofen.view.CanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The canvas size and stroke width that the jobs rest on; dpi scaling and id escaping are in JobsTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class RulesTest {

	private static View canvasFor(int domWidth, int domHeight) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CanvasActivity.class)
				.putExtra("width", domWidth).putExtra("height", domHeight);
		ActivityController<CanvasActivity> canvas = Robolectric.buildActivity(CanvasActivity.class, intent).setup();
		View view = JobsTest.drawing(canvas.get());
		canvas.pause().stop().destroy();
		return view;
	}

	/**
	 * Both sides are compared as one "WxH" string, so a failure shows both at once.
	 */
	private static void assertSize(int width, int height, View view) {
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void canvasSizeFollowsTheShorterSideAndTheDomAspect() {
		// setCanvasSize's javadoc: 480 dpi, 360 dp wide, DOM 300x100 clamps to 360x120 dp.
		assertSize(1080, 360, canvasFor(300, 100));
		// Unclamped: 180 dp high, 180*33/100 = 59 dp wide.
		assertSize(177, 540, canvasFor(100, 300));

		// Landscape 640x360 dp keeps 360 dp as the shorter side, so the same DOM size still gives
		// 1080x360 px.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xxhdpi");
		assertSize(1080, 360, canvasFor(300, 100));
	}

	@Test
	public void strokeWidthIsCanvasOverDomPlusOne() {
		View view = canvasFor(300, 100);
		// The stroke runs along y=180, half the 360 px height, from x=10 to 1000, so column 500
		// crosses it.
		JobsTest.touch(view, MotionEvent.ACTION_DOWN, 10, 180);
		JobsTest.touch(view, MotionEvent.ACTION_MOVE, 1000, 180);

		// The view is drawn into an offscreen bitmap so its pixels can be read.
		Bitmap drawn = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		float width = 0;
		// Summing alpha/255 down column 500 gives the stroke's thickness in pixels, with
		// anti-aliased edge pixels counted in part.
		for (int y = 0; y < drawn.getHeight(); y++) {
			width += Color.alpha(drawn.getPixel(500, y)) / 255f;
		}
		// 1080 / 300 + 1 = 4 px.
		assertEquals(4, width, 0.5);
	}
}
