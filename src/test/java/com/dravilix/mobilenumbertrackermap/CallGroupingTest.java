/*
 * Checks the grouping helpers the call log screens use on ContactInfo records, with the date in
 * epoch milliseconds passed through setType and the region passed as the tag. groupByTimeRange
 * files calls under range labels, and those ranges start at local midnight and end at the present.
 * extractNames, groupByName and sortByCount turn the tags into region groups ordered by size.
 */
package com.dravilix.mobilenumbertrackermap;

import static com.dravilix.mobilenumbertrackermap.CallLogTestViews.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.dravilix.mobilenumbertrackermap.calllog.CallGrouping;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(TrackerTestRunner.class)
public class CallGroupingTest {

    /**
     * Builds a call whose type field holds the date as decimal text, which is how these tests hand
     * dates to the grouping code. The tag may be null.
     */
    private static ContactInfo call(long date, String tag) {
        ContactInfo c = new ContactInfo();
        c.setType("" + date);
        c.setTag(tag);
        return c;
    }

    @Test
    public void timeRangesStartAtLocalMidnightAndEndNow() {
        // Each pair sits one millisecond either side of a range edge: today's midnight, then
        // midnight seven and thirty days back. A call therefore counts only when it falls after
        // the boundary.
        ContactInfo today = call(at(0, 0, 0) + 1, null), yesterday = call(at(0, 0, 0) - 1, null);
        ContactInfo week = call(at(7, 0, 0) + 1, null), month = call(at(7, 0, 0) - 1, null), old = call(at(30, 0, 0) - 1, null);
        // The last call lies a day in the future and must land in no group, not even All, because
        // every range ends at the present.
        List<ContactInfo> calls = asList(today, yesterday, week, month, old, call(System.currentTimeMillis() + DeviceStubs.DAY, null));

        // The option labels come from the app's resources, and the returned map is keyed by those
        // labels.
        HashMap<String, List<ContactInfo>> g =
                CallGrouping.groupByTimeRange(CallGrouping.getTimeWiseOptions(RuntimeEnvironment.getApplication()), calls);
        assertEquals(asList(today), g.get("Today"));
        assertEquals(asList(yesterday), g.get("Yesterday"));
        // Longer ranges include the shorter ones and keep the input order. The call one
        // millisecond after midnight seven days back still counts as within the last 7 days.
        assertEquals(asList(today, yesterday, week), g.get("Last 7 days"));
        assertEquals(asList(today, yesterday, week, month), g.get("Last 30 days"));
        assertEquals(asList(today, yesterday, week, month, old), g.get("All"));
        // a null option is skipped but keeps its place: the second option is still "yesterday"
        assertEquals(asList(yesterday), CallGrouping.groupByTimeRange(asList(null, "Y"), calls).get("Y"));
    }

    @Test
    public void regionsAreDistinctTagsGroupedAndSortedMostFirst() {
        // One call has a null tag, and B's two calls are not adjacent, so grouping has to collect
        // calls by tag value rather than by runs.
        ContactInfo a = call(1, "A"), b1 = call(2, "B"), none = call(3, null), b2 = call(4, "B");
        List<ContactInfo> calls = asList(a, b1, none, b2, call(5, "C"), call(6, "C"), call(7, "C"));

        // Names come back distinct and in first-seen order, and the null tag is dropped.
        List<String> names = CallGrouping.extractNames(calls);
        assertEquals(asList("A", "B", "C"), names);
        HashMap<String, List<ContactInfo>> groups = CallGrouping.groupByName(names, calls);
        assertEquals(asList(b1, b2), groups.get("B"));
        // Ordered by group size, largest first: C has three calls, B has two and A has one.
        assertEquals(asList("C", "B", "A"), CallGrouping.sortByCount(names, groups));
        // a null tag only matches the empty key; a null key gets no group
        HashMap<String, List<ContactInfo>> odd = CallGrouping.groupByName(asList("", null), calls);
        assertEquals(asList(none), odd.get(""));
        assertFalse(odd.containsKey(null));
        // A null call list yields an empty name list rather than an exception.
        assertTrue(CallGrouping.extractNames(null).isEmpty());
    }
}
