/*
 * Checks that ContactQueries adds the SIM country's dialing code to bare numbers and strips it
 * from numbers that carry it. Foreign and null numbers pass through unchanged.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TrackerTestRunner.class)
public class ContactQueriesTest {

    @Test
    public void countryCodeOfTheSimIsAddedToAndRemovedFromNumbers() {
        Context app = DeviceStubs.register("in");
        assertEquals("+919876543210", ContactQueries.addCountryCode("9876543210", app));
        // Numbers that already start with + are left alone.
        assertEquals("+442079460123", ContactQueries.addCountryCode("+442079460123", app));
        assertNull(ContactQueries.addCountryCode(null, app));
        assertEquals("9876543210", ContactQueries.removeCountryCode("+919876543210", app));
        assertEquals("+442079460123", ContactQueries.removeCountryCode("+442079460123", app));
        DeviceStubs.register("zz"); // no CountryCodes entry: a bare '+'
        // Re-registering on the same app context takes effect at once, so the country code is
        // looked up on every call.
        assertEquals("+9876543210", ContactQueries.addCountryCode("9876543210", app));
    }
}
