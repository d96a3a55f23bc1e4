/*
 * Checks DialogCommon's close button when no exit name is given. The dialog is built over a plain
 * Activity with two file names, every click reported to the listener is recorded in got, and the
 * button must close the dialog without reporting anything.
 */
package com.calvovel.memlisten;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvovel.memlisten.ui.DialogCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogCommonTest {
    private final List<String> got = new ArrayList<>();

    private DialogCommon show(String exit) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogCommon dlg = new DialogCommon(activity, "书架", new String[]{"甲.txt", "乙.txt"}, exit, true);
        dlg.setClickListener((index, mesg, d) -> got.add(index + ":" + mesg));
        dlg.show();
        return dlg;
    }

    private static void click(DialogCommon dlg, int id) {
        dlg.findViewById(id).performClick();
        // Runs queued main-looper work two seconds ahead, so any delayed dismiss or callback has
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void withoutExitNameTheButtonOnlyCloses() {
        DialogCommon dlg = show(null);
        assertTrue(dlg.isShowing());
        click(dlg, R.id.commondlg_cancel);
        assertFalse(dlg.isShowing());
        assertTrue(got.isEmpty());
    }
}
