package com.rennofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennofen.bridge.FormFieldBridgeInterface;
import com.rennofen.view.CanvasActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The library's jobs, from a form field's signature to one canvas at a time, driven as a host app drives them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Activity host;
	private WebView webView;
	private FormFieldBridgeInterface bridge;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new WebView(host);
		host.setContentView(webView);
		webView.addJavascriptInterface(new FormFieldBridgeInterface(host, webView), "bridge");
		bridge = (FormFieldBridgeInterface) shadowOf(webView).getJavascriptInterface("bridge");
	}

	/** The canvas that the bridge's last call started, or null when it started none. */
	private ActivityController<CanvasActivity> open() {
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		if (started == null) {
			return null;
		}
		assertEquals(FormFieldBridgeInterface.REQUEST_SIGN, started.requestCode);
		assertNotNull(host.getPackageManager().resolveActivity(started.intent, 0));
		ActivityController<CanvasActivity> canvas = Robolectric.buildActivity(CanvasActivity.class, started.intent).setup();
		assertTrue(canvas.get().getWindow().isFloating());
		assertEquals(Gravity.BOTTOM, canvas.get().getWindow().getAttributes().gravity);
		return canvas;
	}

	private static ViewGroup main(Activity canvas) {
		return (ViewGroup) ((ViewGroup) canvas.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ViewGroup body(Activity canvas) {
		return (ViewGroup) main(canvas).getChildAt(main(canvas).getChildCount() - 2);
	}

	static View drawing(Activity canvas) {
		return body(canvas).getChildAt(body(canvas).getChildCount() - 1);
	}

	static TextView button(Activity canvas, int index) {
		return (TextView) ((ViewGroup) main(canvas).getChildAt(main(canvas).getChildCount() - 1)).getChildAt(index);
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A horizontal stroke across the middle of the drawing canvas. */
	private static void stroke(Activity canvas) {
		View view = drawing(canvas);
		float y = view.getMeasuredHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, 5, y);
		touch(view, MotionEvent.ACTION_MOVE, view.getMeasuredWidth() - 5, y);
		touch(view, MotionEvent.ACTION_UP, view.getMeasuredWidth() - 5, y);
	}

	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Confirms, checks RESULT_OK, ends the canvas as Android does and hands the result to the bridge. */
	private String confirm(ActivityController<CanvasActivity> canvas) {
		tap(button(canvas.get(), 1));
		assertTrue(canvas.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(canvas.get()).getResultCode());
		Intent result = shadowOf(canvas.get()).getResultIntent();
		canvas.pause().stop().destroy();
		bridge.onActivityResult(FormFieldBridgeInterface.REQUEST_SIGN, Activity.RESULT_OK, result);
		return result.getStringExtra("image");
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	static Bitmap png(String image) {
		String prefix = "data:image/png;base64,";
		assertTrue(image, image.startsWith(prefix));
		byte[] bytes = Base64.decode(image.substring(prefix.length()), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** A PNG of the given size whose stroke runs across the middle: the centre is drawn, a corner is not. */
	private static void assertStroke(String image, int width, int height) {
		Bitmap png = png(image);
		assertEquals(width + "x" + height, png.getWidth() + "x" + png.getHeight());
		assertTrue(Color.alpha(png.getPixel(png.getWidth() / 2, png.getHeight() / 2)) > 0);
		assertEquals(0, Color.alpha(png.getPixel(0, 0)));
	}

	@Test
	public void signsAFormField() {
		bridge.toSign(300, 100, 192, "form'1", "sign 1");
		ActivityController<CanvasActivity> canvas = open();
		assertEquals("서명", ((TextView) main(canvas.get()).getChildAt(0)).getText().toString());
		assertEquals("초기화", button(canvas.get(), 0).getText().toString());
		assertEquals("확인", button(canvas.get(), 1).getText().toString());

		stroke(canvas.get());
		String image = confirm(canvas);

		assertStroke(image, 600, 200);
		assertEquals("javascript:var field = viewer.getForm('form\\u00271').get('sign\\u00201');"
				+ "var originValue = field.getValue();field.setValue('" + image + "');"
				+ "if(!((originValue === '' || originValue === null) && (field.getValue() === '' || field.getValue() === null))) {"
				+ "field.trigger('change');}", loaded());
	}

	@Test
	public void signsDirectly() {
		bridge.toSign(300, 100, 96);
		ActivityController<CanvasActivity> canvas = open();
		stroke(canvas.get());
		String image = confirm(canvas);

		assertStroke(image, 300, 100);
		assertEquals("javascript:viewer.setGroupSignInWindow('" + image + "');", loaded());
	}

	@Test
	public void pensOverABackground() {
		Bitmap red = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, out);

		bridge.toPen(300, 100, Base64.encodeToString(out.toByteArray(), Base64.DEFAULT), "form", "pen");
		ActivityController<CanvasActivity> canvas = open();
		assertEquals(2, main(canvas.get()).getChildCount());
		View background = body(canvas.get()).getChildAt(0);
		assertNotSame(background, drawing(canvas.get()));
		Bitmap shown = Bitmap.createBitmap(background.getMeasuredWidth(), background.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		background.draw(new Canvas(shown));
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		stroke(canvas.get());
		String image = confirm(canvas);

		assertStroke(image, 300, 100);
		assertTrue(loaded(), loaded().startsWith("javascript:var field = viewer.getForm('form').get('pen');"));
		assertTrue(loaded(), loaded().contains("field.setValue('" + image + "');"));
	}

	@Test
	public void resetGivesAnEmptyCanvas() {
		bridge.toSign(300, 100, 96, "form", "sign");
		ActivityController<CanvasActivity> canvas = open();
		stroke(canvas.get());
		View drawn = drawing(canvas.get());

		tap(button(canvas.get(), 0));

		assertNotSame(drawn, drawing(canvas.get()));
		assertEquals(1, body(canvas.get()).getChildCount());
		assertNull(confirm(canvas));
		assertTrue(loaded(), loaded().contains("field.setValue(null);"));
	}

	@Test
	public void confirmWithNothingDrawnGivesNull() {
		bridge.toSign(300, 100, 96);
		ActivityController<CanvasActivity> canvas = open();

		assertNull(confirm(canvas));
		assertEquals("javascript:viewer.setGroupSignInWindow(null);", loaded());
	}

	@Test
	public void backCancelsAndReleasesTheBridge() {
		bridge.toSign(300, 100, 96);
		ActivityController<CanvasActivity> canvas = open();

		canvas.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		canvas.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(canvas.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(canvas.get()).getResultCode());
		assertFalse(FormFieldBridgeInterface.ACTIVE_STATE);
		canvas.pause().stop().destroy();

		bridge.toSign(300, 100, 96);
		canvas = open();
		assertNotNull(canvas);
		canvas.pause().stop().destroy();
	}

	@Test
	public void oneCanvasAtATime() {
		bridge.toSign(300, 100, 96);
		ActivityController<CanvasActivity> canvas = open();

		bridge.toSign(300, 100, 96);
		bridge.toPen(300, 100, "", "form", "pen");
		assertNull(open());

		confirm(canvas);
		bridge.toPen(300, 100, null, "form", "pen");
		canvas = open();
		assertNotNull(canvas);
		canvas.pause().stop().destroy();
	}
}
