/*
 * Opens the help screen and checks that its image view holds a decoded GIF with a 120x60 frame,
 * and that clicking the second child of the same parent finishes the activity.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@RunWith(TrackerTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsHelpGifAndCloseFinishes() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        GifImageView view = help.findViewById(R.id.gifImageview);
        Bitmap frame = ((GifDrawable) view.getDrawable()).getBitmap();
        assertEquals("120x60", frame.getWidth() + "x" + frame.getHeight());

        // The close button is found by its position in the layout, not by id.
        Button close = (Button) ((android.view.ViewGroup) view.getParent()).getChildAt(1);
        close.performClick();
        assertTrue(help.isFinishing());
    }
}
