/*
 * Static helpers for activity windows: hiding and restoring the navigation bar, replacing a
 * toolbar's title with a centered TextView, reading the status bar height and sizing a full-width
 * banner.
 */
package com.calvovel.memlisten;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MyTool {

    /**
     * Immersive sticky mode: the navigation bar hides, comes back briefly on an edge swipe and
     * then hides again. The layout flags keep the content from resizing when the bar toggles.
     */
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    public static void hideBottomUIMenu(Activity ac) {
        ac.getWindow().getDecorView().setSystemUiVisibility(HIDE_FLAGS);
    }

    /**
     * A dialog has its own window, so the activity's flags don't reach it. The null check covers a
     * dialog that has no window.
     */
    public static void hideBottomUIMenu(Dialog dlg) {
        if (dlg.getWindow() != null)
            dlg.getWindow().getDecorView().setSystemUiVisibility(HIDE_FLAGS);
    }

    public static void showBottomUIMenu(Activity ac) {
        ac.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Call this after setSupportActionBar, as the activities do; otherwise getSupportActionBar is
     * null and the action bar's own title stays on. Each call adds another TextView, so call it
     * once per toolbar.
     */
    public static void setTitleCenter(Activity ac, Toolbar toolbar, String title) {
        toolbar.setTitle("");
        if (ac instanceof AppCompatActivity && ((AppCompatActivity) ac).getSupportActionBar() != null)
            ((AppCompatActivity) ac).getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleText = new TextView(ac);
        titleText.setTextColor(ContextCompat.getColor(ac, R.color.textColorTitle));
        titleText.setText(title);
        titleText.setTextSize(22);
        titleText.setGravity(Gravity.CENTER);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        titleText.setLayoutParams(params);
        toolbar.addView(titleText);
    }

    public static int getStatusHeight(Context context) {
        // Looks the platform dimension up by name and returns 0 when that resource doesn't exist.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // Banner ads are 6.4 times as wide as high; they span the screen width.
    public static FrameLayout.LayoutParams getUnifiedBannerLayoutParams(Activity ac) {
        Point size = new Point();
        ac.getWindowManager().getDefaultDisplay().getSize(size);
        // A screen 1080 px wide gives 1080 / 6.4 = 168.75, rounded to 169 px high.
        return new FrameLayout.LayoutParams(size.x, Math.round(size.x / 6.4F));
    }
}
