/*
 * Links a report page in a WebView with the app. Page script calls loadImageIntoWebView to receive
 * the current frame as a base64 JPEG inside a JSON string, and calls saveReport to hand back the
 * finished report image. setContext and setWebView must be called first. The context must be an
 * Activity, since both methods cast it to one.
 */
package com.calnozo.wirelessusg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.settings.BitmapUtil;
import app.settings.ResourceValues;
import settings.ScriptHelper;

public class ReportBridge {

	private static WebView webView;
	private static Context appContext;
	private static ReportBridge instance;

	private ReportBridge() {
	}

	public static Bitmap decodeBitmap(String s) {
		// Keeps only the text after "base64,". For "data:image/jpeg;base64,AAAA" the marker is at
		// index 16, so decoding starts at index 23 with "AAAA".
		final String PREFIX = "base64,";
		s = s.substring(s.indexOf(PREFIX) + PREFIX.length());
		byte[] decodedByte = Base64.decode(s, 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

	public static String encodeBitmap(Bitmap b) {
		ByteArrayOutputStream byteArrayOS = null;
		String imageDataString = null;
		try {
			if (b != null) {
				byteArrayOS = new ByteArrayOutputStream();
				// Full-quality JPEG. NO_WRAP keeps the base64 text free of line breaks, so it can
				// sit inside a JavaScript string literal. A null bitmap gives null.
				b.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
				byteArrayOS.flush();
				byteArrayOS.close();
				imageDataString = Base64
						.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (byteArrayOS != null) {
				try {
					byteArrayOS.flush();
					byteArrayOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imageDataString;
	}

	public static ReportBridge getInstance() {
		if (instance == null) {
			instance = new ReportBridge();
		}
		return instance;
	}

	public static void setContext(final Context c) {
		appContext = c;
	}

	public static void setWebView(final WebView w) {
		webView = w;
	}

	@JavascriptInterface
	public void loadImageIntoWebView() {
		String[] args = new String[] { encodeBitmap(BitmapUtil
				.toBitmap(MainActivity.instance.imageFrame)) };
		ScriptHelper.prepare("loadRawImage", args);
		final String json = ScriptHelper.fetch("loadRawImage", args);
		((Activity) appContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:loadMTForJSWithJson('" + json + "')");
			}
		});
	}

	@JavascriptInterface
	public void saveReport(String imageString) {
		Bitmap b = decodeBitmap(imageString);
		// Saves the report as the selected name plus "_report.jpg", then closes the activity and
		// shows a toast confirming the save.
		MediaSaver.save(appContext, b, MainActivity.selectedName + "_report.jpg");
		((Activity) appContext).finish();
		Toast.makeText(MainActivity.instance, ResourceValues.reportSavedMessage,
				Toast.LENGTH_LONG).show();
	}

}
