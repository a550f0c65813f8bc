/*
 * Walks through the help overlay shown over the player at first start: an intro, three phone steps
 * and an outro. The previous, next and close buttons change their labels and visibility from step
 * to step. Finishing the walkthrough leaves the live player running, and a later start of the app
 * does not show it again.
 */
package com.talnotor.vinson.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.talnotor.vinson.AppRun;
import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import org.junit.Test;

import nl.sbs.sbs6.utopia.R;

public class HelpWalkthroughTest extends AppTestBase {

    /**
     * Reads the current text of a TextView found by id in the activity.
     */
    private static String text(VinsonActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(VinsonActivity activity, int id) {
        // performClick would fire on a hidden view too, so visibility is checked first to prove
        // the button is actually offered.
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        activity.findViewById(id).performClick();
    }

    @Test
    public void theWalkthroughShowsOnceOverThePlayer() {
        VinsonActivity activity = AppRun.startToPlayer();
        // The overlay is added to the view tree later, so its info view is awaited rather than
        // read at once.
        AppRun.waitFor("the walkthrough", () -> activity.findViewById(R.id.help_overlay_info) != null);
        // The texts come from the served configuration, not from app resources.
        assertEquals(AppRun.servedText("help_intro"), text(activity, R.id.help_overlay_info));
        assertEquals(AppRun.servedText("help_nothanks"), text(activity, R.id.help_overlay_close));

        // Start moves to step one, where close changes from the no-thanks label to close and there
        // is no previous step.
        tap(activity, R.id.help_overlay_start);
        assertEquals(AppRun.servedText("help_phone_step1"), text(activity, R.id.help_overlay_info));
        assertEquals(AppRun.servedText("close"), text(activity, R.id.help_overlay_close));
        assertEquals(View.GONE, activity.findViewById(R.id.help_overlay_prev).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_swipe_left).getVisibility());
        tap(activity, R.id.help_overlay_next);
        assertEquals(AppRun.servedText("help_phone_step2"), text(activity, R.id.help_overlay_info));
        tap(activity, R.id.help_overlay_next);
        assertEquals(AppRun.servedText("help_phone_step3"), text(activity, R.id.help_overlay_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_tap).getVisibility());
        // Previous steps back from step three to step two.
        tap(activity, R.id.help_overlay_prev);
        assertEquals(AppRun.servedText("help_phone_step2"), text(activity, R.id.help_overlay_info));
        tap(activity, R.id.help_overlay_next);
        tap(activity, R.id.help_overlay_next);
        assertEquals(AppRun.servedText("help_outro"), text(activity, R.id.help_overlay_info));
        // The outro is the last page, so next is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.help_overlay_next).getVisibility());
        tap(activity, R.id.help_overlay_close);
        // Closing removes the overlay from the view tree while live_one keeps playing.
        assertNull(activity.findViewById(R.id.help_overlay_info));
        assertTrue(shadowOf(AppRun.video(activity)).getVideoURIString().contains("live_one"));

        // a new process: the singletons go, the app's files and preferences stay
        AppRun.close();
        AppRun.freshInstall();
        VinsonActivity again = AppRun.launch();
        // The player is awaited first, so the missing overlay is checked only after start-up has
        // had its chance to show it.
        AppRun.waitFor("the player", () -> shadowOf(AppRun.video(again)).getVideoURIString() != null);
        assertNull(again.findViewById(R.id.help_overlay_info));
    }
}
