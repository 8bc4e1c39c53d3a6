/*
 * Drives ExampleHostActivity through one signature under Robolectric. The bridge call starts a
 * canvas for a result, and a simulated stroke and confirm tap give a result intent. That intent is
 * fed back to the host, and the WebView's last loaded URL and the PNG's size are printed. Each
 * step reads what the step before it left in the shadows, so the order matters.
 */
package com.rennofen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.rennofen.bridge.FormFieldBridgeInterface;
import com.rennofen.view.CanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the example host app through one signature: mvn -q test -Dtest=ExampleRun */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void signAFormField() {
		// setup() runs onCreate, so webView and the bridge exist before the interface is looked
		// up.
		ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();

		// The page calls bridge.toSign(300, 100, 192, 'form1', 'sign1').
		FormFieldBridgeInterface bridge = (FormFieldBridgeInterface) shadowOf(host.webView).getJavascriptInterface("bridge");
		bridge.toSign(300, 100, 192, "form1", "sign1");

		// A person draws one stroke and taps "확인".
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		// The canvas is built from the intent the host started, so it gets the extras the bridge
		// put there.
		ActivityController<CanvasActivity> canvas = Robolectric.buildActivity(CanvasActivity.class, started).setup();
		View drawing = JobsTest.drawing(canvas.get());
		JobsTest.touch(drawing, MotionEvent.ACTION_DOWN, 10, 10);
		JobsTest.touch(drawing, MotionEvent.ACTION_MOVE, 200, 80);
		// Index 1 of the button row is the confirm button, which JobsTest checks reads "확인".
		JobsTest.touch(JobsTest.button(canvas.get(), 1), MotionEvent.ACTION_DOWN, 1, 1);

		Intent result = shadowOf(canvas.get()).getResultIntent();
		canvas.pause().stop().destroy();
		// This routes through the host's onActivityResult, which forwards only REQUEST_SIGN with
		// RESULT_OK.
		shadowOf(host).receiveResult(started, shadowOf(canvas.get()).getResultCode(), result);

		String url = shadowOf(host.webView).getLastLoadedUrl();
		String image = result.getStringExtra("image");
		// png asserts the data-URL prefix and decodes the base64 body into a Bitmap.
		Bitmap bitmap = JobsTest.png(image);
		System.out.println("WebView loaded: " + url.substring(0, 120) + "...");
		System.out.println("PNG: " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
