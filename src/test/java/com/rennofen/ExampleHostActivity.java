/*
 * Hosts a WebView with JavaScript enabled and a FormFieldBridgeInterface registered under the name
 * "bridge". A successful REQUEST_SIGN result is handed back to that same bridge instance, so
 * onCreate must have run first to set the field.
 */
package com.rennofen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.rennofen.bridge.FormFieldBridgeInterface;

/** Example of a host app's part: a WebView with the bridge registered, and the canvas's result handed back. */
public class ExampleHostActivity extends Activity {
	/**
	 * Package-private so ExampleRun can read the registered interface and the last loaded URL from
	 * it.
	 */
	WebView webView;
	private FormFieldBridgeInterface bridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		bridge = new FormFieldBridgeInterface(this, webView);
		webView.addJavascriptInterface(bridge, "bridge");
		setContentView(webView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled canvas or any other request code never reaches the bridge.
		if (requestCode == FormFieldBridgeInterface.REQUEST_SIGN && resultCode == RESULT_OK) {
			bridge.onActivityResult(requestCode, resultCode, data);
		}
	}
}
