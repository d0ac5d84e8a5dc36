package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Help for the call log screens' tests. */
final class CallLogTestViews {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen and lets its loading tasks finish. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Visible texts in a view, joined by '|'. */
    static String text(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            s += s.isEmpty() || t.isEmpty() ? t : "|" + t;
        }
        return s;
    }

    /** Every row of the list, made and bound by the list's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter a = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int p = 0; p < a.getItemCount(); p++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(p));
            a.bindViewHolder(h, p);
            rows.add(h.itemView);
        }
        idle();
        return rows;
    }

    /** A row view bound to one row and, once that row's lookups are done, bound again to another. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static RecyclerView.ViewHolder rebound(RecyclerView list, int first, int then) {
        RecyclerView.Adapter a = list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(first));
        a.bindViewHolder(h, first);
        idle();
        a.bindViewHolder(h, then);
        return h;
    }

    /** A row view bound again to another row opens no map until that row's own lookup returns. */
    static void mapWaitsForTheRowsOwnLookup(Activity screen, RecyclerView list, int first, int then, String city) {
        View map = rebound(list, first, then).itemView.findViewById(R.id.imageView_map_view);
        map.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        idle();
        map.performClick();
        assertEquals(city, shadowOf(screen).getNextStartedActivity().getStringExtra("city"));
    }

    /** Each row's phoneId text, or all its text if it has none (a header). */
    static String summary(RecyclerView list, int phoneId) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) out.add(text(row.findViewById(phoneId) != null ? row.findViewById(phoneId) : row));
        return String.join(",", out);
    }

    /** Starts the splash with an intent the app sent; returns the one it sends on. */
    static Intent viaSplash(Intent sent) {
        TrackerSplashScreen splash = start(TrackerSplashScreen.class, sent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return shadowOf(splash).getNextStartedActivity();
    }

    /** hour:minute local time, daysBack days ago. */
    static long at(int daysBack, int hour, int minute) {
        return LocalDate.now().minusDays(daysBack).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Halfway between today's midnight and now. */
    static long earlierToday() {
        return (at(0, 0, 0) + System.currentTimeMillis()) / 2;
    }
}
