/*
 * Opens the block prompt with number, name and location extras, presses Yes or No, and follows it
 * to the blocked-number list, whose shown names tell what was stored. A last case reaches the
 * prompt from the number detail screen. answer() asserts that either button starts the list and
 * finishes the prompt. The database keeps its rows between answer() calls within one test, so a
 * later list also shows earlier entries.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.DeviceStubs;
import com.dravilix.mobilenumbertrackermap.NumberDetailScreen;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.TrackerTestRunner;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TrackerTestRunner.class)
public class BlockConfirmationActivityTest {

    private final Context app = DeviceStubs.register("us");

    /** Opens the prompt with the given extras, presses the answer and opens the list it starts. */
    private String answer(String name, String button) {
        Intent intent = new Intent(app, BlockConfirmationActivity.class)
                .putExtra("phoneNumber", "+16502530000").putExtra("name", name).putExtra("location", "California");
        BlockConfirmationActivity prompt = Robolectric.buildActivity(BlockConfirmationActivity.class, intent).setup().get();
        // Idling lets the prompt finish any work it posted before its number is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+16502530000", ((TextView) prompt.findViewById(R.id.textview_phone_number)).getText().toString());
        AddBlockContactActivityTest.click(prompt, button);
        // Both answers lead to the list; the check fails if any other screen was started.
        Intent next = shadowOf(prompt).getNextStartedActivity();
        assertEquals(BlockedNumberListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prompt.isFinishing());
        Activity list = Robolectric.buildActivity(BlockedNumberListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return AddBlockContactActivityTest.texts(list.findViewById(R.id.recyclerview_blocked_call_log_list), R.id.textview_contact_name);
    }

    @Test
    public void yesStoresTheNameAndOpensTheListShowingIt() {
        assertEquals("Alice", answer("Alice", "Yes"));
    }

    @Test
    public void noStoresNothingAndYesWithoutANameStoresTheNumber() {
        // No still opens the list, which shows nothing because nothing was stored.
        assertEquals("", answer("Alice", "No"));
        assertFalse(new CallLogDatabase(app).hasContactNamed("Alice"));
        // With no name given, the number itself is stored and shown as the name.
        assertEquals("+16502530000", answer(null, "Yes"));
        // An unknown number's detail sends an empty name: the prompt names the number.
        Activity detail = Robolectric.buildActivity(NumberDetailScreen.class,
                new Intent(app, NumberDetailScreen.class).putExtra("phoneNumber", "+17025550166")).setup().get();
        // Block on the detail of a number with no contact starts the prompt, which is then built
        // from that started intent.
        AddBlockContactActivityTest.click(detail, "Block");
        Activity prompt = Robolectric.buildActivity(BlockConfirmationActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("Are you sure you want to block +17025550166 ?",
                ((TextView) prompt.findViewById(R.id.textview_block_confirmation_msg)).getText().toString());
    }
}
