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
    public void usNumbersWithOrWithoutCodeGiveTheAreaCodesRow() {
        Context app = DeviceStubs.register("us");
        DeviceStubs.addContact("Alice Walker", "6502530000");
        for (String n : new String[] {"6502530000", "+16502530000"}) {
            MobileInfo info = ContactHelper.lookupContactInfo(app, n);
            assertEquals("Alice Walker", info.getContactName());
            assertEquals(n, info.getNumber());
            assertEquals("Mountain View", info.getCity());
            assertEquals("California", info.getTelCircle());
            assertEquals(37.3861, info.getLat(), 1e-6);
            assertEquals(-122.0839, info.getLon(), 1e-6);
        }
    }

    @Test
    public void indianNumbersOfBothLengthsGiveTheSeriesCircleAndProvider() {
        Context app = DeviceStubs.register("us");
        for (String n : new String[] {"+919876543210", "+91 9876543210"}) {
            MobileInfo info = ContactHelper.lookupInfoByNumber(n, app);
            assertEquals("Punjab", info.getTelCircle());
            assertEquals("Airtel", info.getCarrier());
            assertEquals(30.7333, info.getLat(), 1e-6);
            assertEquals(76.7794, info.getLon(), 1e-6);
        }
        MobileInfo given = new MobileInfo();
        assertSame(given, ContactHelper.lookupIndianCarrierInfo("09876543210", given, app));
        assertNull(given.getTelCircle());
    }

    @Test
    public void otherCountriesGetLibphonenumbersPlaceAndCarrier() {
        Context app = DeviceStubs.register("us");
        MobileInfo mobile = ContactHelper.lookupInfoByNumber("+447400123456", app);
        assertEquals("United Kingdom", mobile.getTelCircle());
        assertEquals("Three", mobile.getCarrier());
        assertEquals("London", ContactHelper.lookupInfoByNumber("+442079460123", app).getTelCircle());
    }
}
