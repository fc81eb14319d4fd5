package com.bridalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts BridaLio under Robolectric, its Android host here, lets the update check end and prints
 * what the screen shows. Not a test: the README's start command runs it beside the stubs/ server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBridaLio {
	@Test
	public void start() throws Exception {
		BridaLio activity = Robolectric.buildActivity(BridaLio.class).setup().get();
		final TextView text = (TextView) activity.findViewById(R.id.textView1);
		final String hello = activity.getString(R.string.hello);
		BridaLioTest.waitFor(() -> !hello.equals(text.getText().toString()));
		System.out.println("textView1: " + text.getText().toString().trim());
		System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
	}
}
