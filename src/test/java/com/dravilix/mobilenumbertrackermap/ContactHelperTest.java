/*
 * Checks ContactHelper's lookups with a US SIM. Foreign numbers get their region and carrier from
 * libphonenumber's data, and the Indian-carrier lookup returns a number without +91 untouched.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TrackerTestRunner.class)
public class ContactHelperTest {

    @Test
    public void otherCountriesGetLibphonenumbersPlaceAndCarrier() {
        Context app = DeviceStubs.register("us");
        MobileInfo mobile = ContactHelper.lookupInfoByNumber("+447400123456", app);
        assertEquals("United Kingdom", mobile.getTelCircle());
        assertEquals("Three", mobile.getCarrier());
        // A London number resolves to the city rather than the country.
        assertEquals("London", ContactHelper.lookupInfoByNumber("+442079460123", app).getTelCircle());
        MobileInfo given = new MobileInfo(); // a number without +91 comes back unchanged
        // The same object comes back, and no circle is filled in.
        assertSame(given, ContactHelper.lookupIndianCarrierInfo("09876543210", given, app));
        assertNull(given.getTelCircle());
    }
}
