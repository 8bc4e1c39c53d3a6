/*
 * Builds a bottom-anchored screen in code with an optional header, a drawing area and reset and
 * confirm buttons, and returns the drawing to the caller as a PNG data URL in the image extra.
 * onCreate reads width, height, dpi and backgroundText from the launching intent. It then sizes
 * the canvas from the device's dp dimensions and the requested aspect ratio, and stacks header,
 * body and footer in one vertical layout. The body holds an optional background SignCanvas with
 * the drawing SignCanvas above it. Reset swaps in a fresh drawing canvas, and confirm finishes
 * with the result.
 */
package com.rennofen.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennofen.bridge.FormFieldBridgeInterface;

public class CanvasActivity extends Activity {
	private static final float HEADER_HEIGHT = 40F;
	private static final float FOOTER_HEIGHT = 60F;

	private Context context;
	private Intent intent;

	private int domWidth;
	private int domHeight;
	private int dpi;
	private String backgroundText;

	/**
	 * Canvas size in device pixels, filled by setCanvasSize and shared by both canvases and the
	 * main layout width.
	 */
	private int canvasWidth;
	private int canvasHeight;

	private LinearLayout mainLayout;
	private LinearLayout.LayoutParams mainLayoutParams;

	private TextView header;
	private LinearLayout.LayoutParams headerLayoutParams;

	private RelativeLayout bodyLayout;
	private RelativeLayout.LayoutParams bodyLayoutParams;

	private CanvasView.SignCanvas canvasView;
	private LinearLayout.LayoutParams canvasLayoutParams;

	private LinearLayout footerLayout;
	private LinearLayout.LayoutParams footerLayoutParams;

	private Button resetBtn;
	private LinearLayout.LayoutParams resetBtnLayoutParams;

	private Button confirmBtn;
	private LinearLayout.LayoutParams confirmBtnLayoutParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init must run first: requestWindowFeature only works before content is set, and the draw
		// methods use the sizes and backgroundText it fills in. drawMain must precede the others,
		// which add header, body and footer to mainLayout in that order.
		init();

		drawMain();
		// A background text, sent only by toPen, replaces the title header. toSign sends none, so
		// its screen shows the header.
		if (backgroundText == null)
			drawHeader();
		drawBody();
		drawFooter();

		setContentView(mainLayout, mainLayoutParams);
	}

	public void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setGravity(Gravity.BOTTOM);

		context = this;

		intent = getIntent();

		domWidth = intent.getExtras().getInt("width");
		domHeight = intent.getExtras().getInt("height");
		dpi = intent.getExtras().getInt("dpi");

		// getInt yields 0 for a missing extra, as with toPen, which sends no dpi, so 96 is used.
		// toData scales its output by dpi / 96, so 96 keeps the DOM size.
		if (dpi == 0) {
			dpi = 96;
		}

		backgroundText = intent.getStringExtra("backgroundText");

		setCanvasSize(domWidth, domHeight);
	}

	public void drawMain() {
		mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.WHITE);

		// The main layout is as wide as the canvas, so the MATCH_PARENT header and footer span
		// exactly the drawing width.
		mainLayoutParams = new LayoutParams(canvasWidth, LayoutParams.WRAP_CONTENT);
	}

	public void drawHeader() {
		header = new TextView(context);

		headerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) convertDpToPixel(context, HEADER_HEIGHT));

		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		header.setText("서명");
		header.setTextColor(Color.WHITE);
		header.setBackgroundColor(Color.parseColor("#777777"));
		header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		mainLayout.addView(header, headerLayoutParams);
	}

	public void drawBody() {
		bodyLayout = new RelativeLayout(context);
		bodyLayout.setBackgroundColor(Color.WHITE);

		bodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The background view is added before the drawing view, so the drawing canvas is drawn
		// above it and gets touches first. Both use the same canvas size.
		if (backgroundText != null) {
			CanvasView.SignCanvas background = new CanvasView().getCanvas(context, backgroundText, dpi, domWidth, domHeight,
					canvasWidth, canvasHeight);

			LinearLayout.LayoutParams backgroundLayoutParams = new LayoutParams(canvasWidth, canvasHeight);

			bodyLayout.addView(background, backgroundLayoutParams);
		}

		canvasView = new CanvasView().getCanvas(context, null, dpi, domWidth, domHeight, canvasWidth, canvasHeight);

		canvasLayoutParams = new LayoutParams(canvasWidth, canvasHeight);
		bodyLayout.addView(canvasView, canvasLayoutParams);

		mainLayout.addView(bodyLayout, bodyLayoutParams);
	}

	public void drawFooter() {
		footerLayout = new LinearLayout(context);
		footerLayout.setOrientation(LinearLayout.HORIZONTAL);
		footerLayout.setBackgroundColor(Color.WHITE);
		footerLayout.setWeightSum(1);

		footerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) convertDpToPixel(context, FOOTER_HEIGHT));

		resetBtn = new Button(context);
		resetBtn.setText("초기화");
		resetBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		resetBtn.setTextColor(Color.WHITE);
		resetBtn.setBackgroundColor(Color.parseColor("#d2d2d2"));

		// Zero width with weight 0.5 out of a weight sum of 1 splits the footer evenly between the
		// two buttons.
		resetBtnLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		resetBtnLayoutParams.weight = 0.5F;

		resetBtn.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the drawing canvas is replaced, so a background layer stays in place. This
				// runs on every touch event the button receives, not just ACTION_DOWN, and
				// consumes each one.
				bodyLayout.removeView(canvasView);

				canvasView = new CanvasView().getCanvas(context, null, dpi, domWidth, domHeight, canvasWidth,
						canvasHeight);
				canvasLayoutParams = new LayoutParams(canvasWidth, canvasHeight);

				if (canvasView.isDraw) {
					canvasView.isDraw = false;
				}

				bodyLayout.addView(canvasView, canvasLayoutParams);
				return true;
			}
		});

		confirmBtn = new Button(context);
		confirmBtn.setText("확인");
		confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		confirmBtn.setTextColor(Color.WHITE);
		confirmBtn.setBackgroundColor(Color.parseColor("#2d91ff"));

		confirmBtnLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		confirmBtnLayoutParams.weight = 0.5F;

		confirmBtn.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The result goes back in the launching intent itself, next to its width and
				// height extras. A null image from an untouched canvas reaches the bridge as a
				// JavaScript null.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String base64 = canvasView.toData();
					intent.putExtra("image", base64);
					setResult(RESULT_OK, intent);
					finish();
				}

				return true;
			}
		});

		footerLayout.addView(resetBtn, resetBtnLayoutParams);
		footerLayout.addView(confirmBtn, confirmBtnLayoutParams);

		mainLayout.addView(footerLayout, footerLayoutParams);
	}

	public void onBackPressed() {
		super.onBackPressed();

		// Clearing the flag lets the bridge accept the next toSign or toPen call. The cancel
		// result reuses the launching intent, which carries no image extra.
		if (FormFieldBridgeInterface.ACTIVE_STATE) {
			FormFieldBridgeInterface.ACTIVE_STATE = false;
		}

		setResult(RESULT_CANCELED, intent);
	}

	protected void onStop() {
		super.onStop();

		// Cleared here and in onDestroy as well, so the flag drops however the screen goes away,
		// including after confirm calls finish.
		if (FormFieldBridgeInterface.ACTIVE_STATE) {
			FormFieldBridgeInterface.ACTIVE_STATE = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (FormFieldBridgeInterface.ACTIVE_STATE) {
			FormFieldBridgeInterface.ACTIVE_STATE = false;
		}
	}

	// 배경 영역 터치 이벤트 방지
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
	}

	public static int getDeviceDpi(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();

		display.getMetrics(outMetrics);

		return outMetrics.densityDpi;
	}

	/**
	 * density = deviceDpi / 160. For example, 480 dpi gives 3, so the 40 dp header becomes 120 px
	 * and the 60 dp footer becomes 180 px.
	 */
	public static float convertDpToPixel(Context context, float dp) {
		int deviceDpi = getDeviceDpi(context);

		float density = deviceDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return dp * density;
	}

	/**
	 * Inverse of convertDpToPixel: at 480 dpi, 1080 px becomes 360 dp.
	 */
	public static float convertPixelesToDp(Context context, float pixels) {
		int deviceDpi = getDeviceDpi(context);

		float density = deviceDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return pixels / density;
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	public int getDeviceWidth() {
		final DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		return displayMetrics.widthPixels;
	}

	public int getDeviceHeight() {
		final DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		return displayMetrics.heightPixels;
	}

	/**
	 * Works in dp, then converts to px. Example at 480 dpi in portrait, 1080x1920 px: the device
	 * is 360x640 dp, maxWidth is 360 and the base height is 180. A 300x150 DOM is 100x50 dp, so
	 * width = 180*100/50 = 360, within the limit, giving 1080x540 px. domHeight must stay at least
	 * 1 after conversion to dp, since integer division by zero throws.
	 */
	public void setCanvasSize(int domWidth, int domHeight) {
		int deviceWidth = (int) convertPixelesToDp(context, getDeviceWidth());
		int deviceHeight = (int) convertPixelesToDp(context, getDeviceHeight());

		// 디바이스 가로/세로 값과 기기 회전 상태값을 기준으로 서명 Canvas 영역의 최대 width값 계산
		int orientation = getOrientation();
		// In landscape, the height reading sets both the width limit and the base height.
		int maxWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? deviceHeight : deviceWidth;

		// 기기 회전 상태값을 기준으로 캔버스 기본 높이값 계산
		canvasHeight = orientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (deviceHeight * 0.5)
				: (int) (deviceWidth * 0.5);

		// 서명 Canvas의 가로값을 기본 높이값을 기준으로 DOM의 width와 height 비율에 맞게 계산
		canvasWidth = canvasHeight * (int) convertPixelesToDp(context, domWidth)
				/ (int) convertPixelesToDp(context, domHeight);

		// 계산된 Canvas의 가로값과 기기 회전상태에 따른 서명영역 최대의 가로값을 비교하여
		// Canvas의 가로, 세로 최대값을 설정
		if (canvasWidth > maxWidth) {
			// Example: a 600x150 DOM gives 180*200/50 = 720 dp, over 360. The width is capped at
			// 360, and the height is recomputed from the raw DOM ratio, 360*150/600 = 90 dp.
			canvasWidth = maxWidth;
			canvasHeight = canvasWidth * domHeight / domWidth;
		}

		// 디바이스에 최적화된 px 값으로 변환
		canvasWidth = (int) convertDpToPixel(context, canvasWidth);
		canvasHeight = (int) convertDpToPixel(context, canvasHeight);
	}
}
