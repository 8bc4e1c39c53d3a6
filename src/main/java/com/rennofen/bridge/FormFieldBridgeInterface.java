/*
 * Exposes methods to a WebView's JavaScript that open CanvasActivity for a signature or pen
 * drawing, then write the returned image back into the page. toSign and toPen record the target
 * form and field ids, raise the shared ACTIVE_STATE flag and start the activity with REQUEST_SIGN.
 * While the flag is up, later calls are ignored. The host activity must forward its result to
 * onActivityResult, which builds a JavaScript snippet and runs it through loadUrl. CanvasActivity
 * clears the flag when it is backed out, stopped or destroyed.
 */
package com.rennofen.bridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.rennofen.view.CanvasActivity;

public class FormFieldBridgeInterface {

	public static final int REQUEST_SIGN = 555;

	/**
	 * Static and volatile, so every bridge instance shares one flag and each thread sees the
	 * latest value. While it is true, toSign and toPen return at once.
	 */
	public static volatile boolean ACTIVE_STATE = false;

	private Activity activity;
	private WebView webView;

	private String formId;
	private String fieldId;

	public FormFieldBridgeInterface() {

	}

	public FormFieldBridgeInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@JavascriptInterface
	public void toSign(int width, int height, int dpi, String formId, String fieldId) {
		if (ACTIVE_STATE) {
			return;
		}

		ACTIVE_STATE = true;

		this.formId = formId;
		this.fieldId = fieldId;

		Intent intent = new Intent(activity, CanvasActivity.class);

		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("dpi", dpi);

		activity.startActivityForResult(intent, REQUEST_SIGN);
	}

	@JavascriptInterface
	public void toSign(int width, int height, int dpi) {
		toSign(width, height, dpi, null, null);
	}

	@JavascriptInterface
	public void toPen(int width, int height, String backgroundText, String formId, String fieldId) {
		if (ACTIVE_STATE) {
			return;
		}

		ACTIVE_STATE = true;

		this.formId = formId;
		this.fieldId = fieldId;

		Intent intent = new Intent(activity, CanvasActivity.class);

		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("backgroundText", backgroundText);

		activity.startActivityForResult(intent, REQUEST_SIGN);
	}

	/**
	 * A missing image extra, such as when toData returned null because nothing was drawn, becomes
	 * the JavaScript literal null. Any other value is wrapped in single quotes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String data = intent.getStringExtra("image");

		String value = data != null ? "'" + data + "'" : "null";

		StringBuilder jsCode = new StringBuilder();

		// The five-argument calls set both ids and target a form field. The three-argument toSign
		// passes nulls and takes the else branch.
		if (formId != null && fieldId != null) {
			// 폼 셋팅용 서명필드

			jsCode.append("var field = viewer.getForm('");
			jsCode.append(escapeJsString(formId));
			jsCode.append("').get('");
			jsCode.append(escapeJsString(fieldId));
			jsCode.append("');");

			jsCode.append("var originValue = field.getValue();");

			jsCode.append("field.setValue(");
			jsCode.append(value);
			jsCode.append(");");

			// Fires change unless the field was empty or null both before and after. For example,
			// '' replaced by null fires nothing, while '' replaced by an image fires change.
			jsCode.append("if(!((originValue === '' || originValue === null) && (field.getValue() === '' || field.getValue() === null))) {");
			jsCode.append("field.trigger('change');");
			jsCode.append("}");

		} else {
			// 다이렉트 서명필드
			jsCode.append("viewer.setGroupSignInWindow(");
			jsCode.append(value);
			jsCode.append(");");
		}

		webView.loadUrl("javascript:" + jsCode.toString());
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
