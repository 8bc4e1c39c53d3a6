/*
 * Provides SignCanvas, a fixed-size View that records finger strokes as one Path and can also
 * paint a Base64-encoded image scaled to its bounds. SignCanvas is a non-static inner class, so it
 * needs an enclosing CanvasView instance; getCanvas supplies one, which is why callers write new
 * CanvasView().getCanvas(...). Touches set isDraw. toData then turns the view's drawing cache into
 * a PNG data URL whose size comes from the DOM dimensions and dpi.
 */
package com.rennofen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CanvasView {

	protected class SignCanvas extends View {
		private Context context;

		/**
		 * Set by any touch, even a single tap with no movement. toData returns null while it is
		 * false.
		 */
		public boolean isDraw = false;

		private Paint paint;
		private Path path;

		private String imageData;

		private int dpi;
		private int domWidth;
		private int domHeight;
		private int canvasWidth;
		private int canvasHeight;

		public SignCanvas(Context context) {
			super(context);
		}

		public SignCanvas(Context context, String imageData, int dpi, int domWidth, int domHeight, int canvasWidth,
				int canvasHeight) {
			super(context);
			this.context = context;
			this.imageData = imageData;

			this.dpi = dpi;
			this.domWidth = domWidth;
			this.domHeight = domHeight;
			this.canvasWidth = canvasWidth;
			this.canvasHeight = canvasHeight;

			setDrawingCacheEnabled(true);
			setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

			paint = new Paint();
			path = new Path();

			paint.setStyle(Paint.Style.STROKE);
			// Integer division: a canvasWidth of 1080 over a domWidth of 300 gives 3, so strokes
			// are 4 px wide. domWidth must be non-zero.
			paint.setStrokeWidth((this.canvasWidth / this.domWidth)+1);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setAntiAlias(true); // 안티앨리어싱 사용 유무
			paint.setDither(true); // 원본 이미지와 화면에 그려진 이미지의 품질의 변조 유무
			paint.setFilterBitmap(true); // 이미지를 필터링 유무
		}

		// 리사이즈 오버라이드 서명 Canvas 사이즈값으로 변경
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's measure specs, so the view is always exactly canvasWidth by
			// canvasHeight px.
			setMeasuredDimension(canvasWidth, canvasHeight);
		}

		// 리사이즈 오버라이드
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// DOWN starts a new subpath, so separate strokes are not joined. MOVE extends it, and
			// UP and other actions only trigger a redraw.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			default:
				break;
			}

			invalidate();

			if (!isDraw) {
				this.isDraw = true;
			}

			return true;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			final int width = canvas.getWidth();
			final int height = canvas.getHeight();

			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawPath(path, paint);

			// The image is decoded and scaled on every redraw and is painted over the path.
			if (this.imageData != null) {
				// Base64 문자열을 디코드
				byte[] imageAsBytes = Base64.decode(this.imageData.getBytes(), Base64.DEFAULT);

				// 디코드 된 문자열을 비트맵으로 변환
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

				// 비트맵을 현재 캔버스 뷰 사이즈에 맞게 다시 생성
				Bitmap resize_bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

				canvas.drawBitmap(resize_bitmap, 0, 0, paint);
			}
		}

		public String toData() {
			if (!isDraw) {
				return null;
			}

			// 뷰를 캐시하여 비트맵으로 가져옴
			Bitmap origin = getDrawingCache();

			float deviceDpi = 96; // 현재 기기 dpi 기본 값을 윈도우 OS 디폴트 값인 96으로 설정
			float destDpi = dpi;
			// Output size is the DOM size scaled by dpi / 96, whatever the on-screen size. For
			// example, a 300x150 DOM at dpi 192 gives a 600x300 PNG.
			float destWidth = (domWidth * (destDpi / deviceDpi));
			float destHeight = (domHeight * (destDpi / deviceDpi));

			// 현재 기기에서의 DPI 변환값을 사이즈에 반영
			Bitmap resize_bitmap = Bitmap.createScaledBitmap(origin, (int)destWidth, (int)destHeight, true);

			// byte stream 생성
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Bitmap 내용을 PNG 형식으로 압축
			resize_bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bImage = baos.toByteArray();
			return "data:image/png;base64," + Base64.encodeToString(bImage, Base64.DEFAULT);
		}
	}

	public SignCanvas getCanvas(Context context, String imageData, int dpi, int domWidth, int domHeight, int canvasWidth,
			int canvasHeight) {
		return new SignCanvas(context, imageData, dpi, domWidth, domHeight, canvasWidth, canvasHeight);
	}
}
