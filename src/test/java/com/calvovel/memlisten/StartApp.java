/*
 * start is the only entry point. launch builds MainActivity and lets the main looper run for about
 * two seconds so posted work can finish. The decor view is then laid out and drawn into one
 * 720x1280 bitmap, and any dialog still showing is drawn centred over a dimmed layer. print walks
 * the same view tree depth-first and lists visible non-empty texts, so the console output matches
 * the picture.
 */
package com.calvovel.memlisten;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): does the host's part only. Starts the stand-in servers, launches MainActivity
 * under Robolectric, writes target/start-screen.png and prints the texts on the screen.
 * Run: mvn -q test -Dtest=StartApp
 * With -Dstart.days=N the app is started, its last update check is put N days back (as if the
 * phone had been off that long), and it is started again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIn.start();
        ActivityController<MainActivity> app = launch();
        // When the property is absent or 0, the app is launched only once.
        int days = Integer.getInteger("start.days", 0);
        if (days > 0) {
            VersionCheck check = new VersionCheck(app.get());
            check.doSysLoad();
            // The 24L literal makes the product long; in int arithmetic it would overflow past 24
            // days. For example, 3 days is 259,200,000 ms.
            check.nAskFileTime -= days * 24L * 60 * 60 * 1000;
            // Saved before the first activity is destroyed, so the second launch loads the earlier
            // time.
            check.doSysSave();
            app.pause().stop().destroy();
            app = launch();
        }
        View root = app.get().getWindow().getDecorView();
        // 720x1280 pixels is the configured 360x640 dp at xhdpi's factor of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but is no longer showing is not drawn.
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (top != null) {
            // AT_MOST lets the dialog take its natural size, up to 640 by 1280.
            top.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            // Dims the screen behind the dialog, then moves the origin so the dialog is centred;
            // for example, a 600-pixel-wide dialog starts at x 60.
            canvas.drawColor(0x99000000);
            canvas.translate((720 - top.getMeasuredWidth()) / 2f, (1280 - top.getMeasuredHeight()) / 2f);
            top.draw(canvas);
        }
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath() + "; it shows:");
        print(root);
        if (top != null) {
            System.out.println("and a dialog over it:");
            print(top);
        }
    }

    private static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Twenty rounds of idle plus a 100 ms sleep, about two seconds in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return app;
    }

    private static void print(View v) {
        // An invisible or gone view is skipped along with everything under it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
