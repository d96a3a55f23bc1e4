/*
 * Hosts a three-tab pager for one book, opened with the book's path and name as intent extras. The
 * path goes into a static field that other code reads through getBookpath_intent. Pressing back
 * first cancels any position change on the position tab that has not been confirmed.
 */
package com.calvovel.memlisten;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.calvovel.memlisten.adapter.JumpAdapter;
import com.calvovel.memlisten.fragment.PageFragment;


public class JumpActivity extends AppCompatActivity {

    /**
     * Static, so it can be read without a reference to this activity. Each onCreate overwrites it
     * with the latest intent's path, and it is null when the extra is missing.
     */
    private static String bookpath_intent;
    private JumpAdapter jumpAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump);
        Intent intent = getIntent();
        bookpath_intent = intent.getStringExtra("bookpath");
        Toolbar toolbar = (Toolbar) findViewById(R.id.jump_toolbar);
        setSupportActionBar(toolbar);
        MyTool.setTitleCenter(this, toolbar, intent.getStringExtra("bookname"));
        jumpAdapter = new JumpAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.jump_viewpager);
        // All three tabs keep their views, so the position tab's Cancel and its saved place live
        // as long as this screen.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(jumpAdapter);
    }

    public static String getBookpath_intent() {
        return bookpath_intent;
    }

    @Override
    public void onBackPressed() {
        // Leaving without OK does what the position tab's Cancel does.
        PageFragment pageFragment = jumpAdapter.pageFragment;
        if (pageFragment != null && pageFragment.bModified) {
            // The simulated click runs the tab's own Cancel handler. It has to come before
            // super.onBackPressed, which finishes the activity.
            pageFragment.getView().findViewById(R.id.jumppage_cancel).performClick();
        }
        super.onBackPressed();
    }
}
