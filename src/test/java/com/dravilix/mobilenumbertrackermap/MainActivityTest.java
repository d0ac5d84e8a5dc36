/*
 * Checks the home screen's navigation and its exit flow. One test clicks, in order, the buttons in
 * the parent of the ad view and matches each started activity against an expected class. The
 * others press Back, which must start the exit prompt for a result instead of finishing. They then
 * run the prompt and hand its result code and intent back to home, which finishes only when the
 * prompt is left through its exit button.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedNumberListActivity;
import com.dravilix.mobilenumbertrackermap.mobilesearch.ContactScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(TrackerTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first eight children of this parent must be the buttons, in the same order as the
        // screens array.
        LinearLayout root = (LinearLayout) main.findViewById(R.id.adViewBottom).getParent();
        Class<?>[] screens = {TrackerSearchScreen.class, TrackerCallLogScreen.class, TrackerContactScreen.class,
                ContactScreen.class, BlockedNumberListActivity.class, CallRecordedListScreen.class,
                TrackerSettingScreen.class, HelpActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Button button = (Button) root.getChildAt(i);
            assertTrue(button.performClick());
            // The button's label is the failure message, so a mismatch names the button.
            assertEquals(button.getText().toString(), screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Back opens the exit prompt; the prompt's result goes back to MainActivity. */
    private static MainActivity leaveThroughPrompt(String how) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EndConfirmationActivity.class.getName(), prompt.intent.getComponent().getClassName());
        // The result must come back under this request code for home to act on it.
        assertEquals(111, prompt.requestCode);
        EndConfirmationActivity end = Robolectric.buildActivity(EndConfirmationActivity.class, prompt.intent).setup().get();
        // "back" presses Back on the prompt, and any other value clicks the exit or cancel button.
        if (how.equals("back")) {
            end.onBackPressed();
        } else {
            end.findViewById(how.equals("exit") ? R.id.btn_exit : R.id.btn_cancel).performClick();
        }
        assertTrue(end.isFinishing());
        // Delivers the prompt's result to home as if the prompt had returned.
        shadowOf(main).receiveResult(prompt.intent, shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
        return main;
    }

    @Test
    public void backThenExitClosesHome() {
        assertTrue(leaveThroughPrompt("exit").isFinishing());
    }

    @Test
    public void cancelOrBackOnThePromptKeepsHome() {
        assertFalse(leaveThroughPrompt("cancel").isFinishing());
        assertFalse(leaveThroughPrompt("back").isFinishing());
    }
}
