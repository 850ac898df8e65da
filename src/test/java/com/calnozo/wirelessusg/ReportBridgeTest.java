package com.calnozo.wirelessusg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportBridgeTest {

    // ShadowWebView runs no JavaScript: the test makes report.html's two calls on the registered object.
    @Test
    public void reportPageGetsTheImageAndSavesTheReportJpeg() throws Exception {
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/report.html")), StandardCharsets.UTF_8);
        assertTrue(page.contains("ReportBridge.loadImageIntoWebView()") && page.contains("ReportBridge.saveReport("));
        assertTrue(ReportBridge.class.getMethod("loadImageIntoWebView").isAnnotationPresent(JavascriptInterface.class));
        assertTrue(ReportBridge.class.getMethod("saveReport", String.class).isAnnotationPresent(JavascriptInterface.class));

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
        ReportBridge bridge = (ReportBridge) shadowOf(web).getJavascriptInterface("ReportBridge");
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.instance.imageFrame = new FrameLayout(report);
        MainActivity.instance.imageFrame.layout(0, 0, 40, 30);
        MainActivity.selectedName = "Doe";

        bridge.loadImageIntoWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        String prefix = "javascript:loadMTForJSWithJson('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        JSONObject call = new JSONObject(url.substring(prefix.length(), url.length() - 2).replace("\\\\", "\\"));
        assertEquals("loadRawImage", call.getString("function"));
        Bitmap shown = ReportBridge.decodeBitmap("base64," + call.getJSONArray("args").getString(0));
        assertEquals(40, shown.getWidth());

        ShadowContentResolver resolver = shadowOf(report.getContentResolver());
        resolver.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg);
        bridge.saveReport("data:image/jpeg;base64," + ReportBridge.encodeBitmap(Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888)));

        assertEquals("Doe_report.jpg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        byte[] bytes = jpeg.toByteArray();
        assertTrue(bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
        assertTrue(report.isFinishing());
    }
}
