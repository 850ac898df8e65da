package com.calnozo.wirelessusg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity under Robolectric (its host) with the stand-in Wi-Fi probe on this machine.
 * MainScreen plays the host: it starts ProbeStandIn "SH-2R A-1234" (probe.host=127.0.0.1), names the Wi-Fi
 * network after it, builds MainActivity, which connects through its own path (initSdk, DeviceBus, ScanManager,
 * the codec), and taps Run as a user would. This then prints the texts on screen and writes the screen,
 * live image included, to target/start.png.
 * Run: mvn -B test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartMain {

    @Test
    public void start() throws Exception {
        try (MainScreen screen = MainScreen.live()) {
            screen.awaitFrames(15);
            View root = screen.main.getWindow().getDecorView();
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/start.png, " + screen.main.cineFrames.size() + " frames in the cine buffer");
        }
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
