package com.bridalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		BridaLioTest app = new BridaLioTest();
		app.start();
		System.out.println("textView1: " + app.version());
		System.out.println("WebView: " + shadowOf(app.web()).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
	}
}
